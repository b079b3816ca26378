package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import javax.imageio.ImageIO;

import server.StandInServer.Part;
import server.StandInServer.Req;

/**
 * Stand-in for the app's back-end web service, which cannot be had here: its methods. Each public
 * method {@code String name(Req)} answers the web method of that name (overloads share one method
 * and differ in the fields sent), computing the reply from the Store and the request, in the form
 * the app's parser reads (no surrounding whitespace). To add a web method, add one such method.
 */
class Endpoints {
	private static final String[] PARAMETER_FIELDS = { "version", "apkUrl", "imageUrl", "recommendDownloadUrl", "shareUrl",
			"about", "msgReceiveNum", "openArea", "lawSearchResultUrl", "showAd", "askCount" };
	private static final int DATA_TYPE_ITEM = 2001, DATA_TYPE_QUESTION = 1007, DATA_TYPE_LAW = 100, DATA_TYPE_CASE = 2;
	private final Store store;
	private final SecureRandom random = new SecureRandom();

	Endpoints(Store store) {
		this.store = store;
	}

	// ---------------------------------------------------------------- accounts and tokens

	public String getRegCheckCode(Req r) {
		String user = r.s("user").trim();
		return store.find("user", "UserName", user) != null ? errorCode(2) : sendCode(user, "注册");
	}

	/** With checkCode: {"ErrorCode":n} (1 wrong code, 2 exists, 3 bad name); without: "true"/"false". */
	public String registerUser(Req r) {
		String user = r.s("user").trim();
		boolean withCode = r.has("checkCode");
		int err = user.isEmpty() || user.contains("|") || r.s("pwd").isEmpty() ? 3
				: store.find("user", "UserName", user) != null ? 2
				: withCode && !takeCode(user, r.s("checkCode")) ? 1 : 0;
		if (err == 0) {
			Map<String, String> u = store.insert("user", "UserName", user, "Pwd", r.s("pwd"), "DeviceID", r.s("deviceID"),
					"AreaID", r.i("areaID"), "RealName", "", "Sex", "", "Score", 0, "Lawyer", store.content("lawyer", 5, user) != null ? 1 : 0, "MustBindMobile", 0,
					"CreateDate", time("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
			addScore(u, Integer.parseInt(store.param("registerScore")), "注册");
		}
		return withCode ? errorCode(err) : String.valueOf(err == 0);
	}

	/** The login reply: success||PNo||LoginGUID||lawyer||name||error||MustBindMobile||token||expires||refresh. */
	public String checkUserLogin(Req r) {
		Map<String, String> u = store.find("user", "UserName", r.s("user").trim());
		int err = u == null ? 1 : !u.get("Pwd").equals(r.s("pwd")) ? 2 : 0;
		if (err != 0)
			return "false||0||||0||" + r.s("user").trim() + "||" + err;
		String guid = r.b("bRemember") ? store.insert("loginGuid", "Guid", newToken(), "UserName", u.get("UserName")).get("Guid") : "";
		String[] t = issueTokens(u, r.s("deviceID"));
		return loginReply(u, guid) + "||" + t[0] + "||" + t[1] + "||" + t[2];
	}

	public String checkRememberUserLogin(Req r) {
		Map<String, String> g = store.find("loginGuid", "Guid", r.s("loginGuid"));
		Map<String, String> u = g == null || !g.get("UserName").equals(r.s("loginName")) ? null
				: store.find("user", "UserName", g.get("UserName"));
		return u == null ? "false||0||||0||" + r.s("loginName") + "||1" : loginReply(u, g.get("Guid"));
	}

	/** Token JSON, or errcode 1 when the name or the (encoded) password is wrong. */
	public String createToken(Req r) {
		Map<String, String> u = store.find("user", "UserName", r.s("loginName").trim());
		if (u == null || !u.get("Pwd").equals(r.s("pwd")))
			return tokenError(1, "用户名或密码错误");
		String[] t = issueTokens(u, r.s("deviceID"));
		return tokenJson(t[0], t[1], u.get("PNo"), t[2]);
	}

	/** A new access token for a refresh token; errcode 3 unknown token, 5 other device, 6 expired. */
	public String refreshToken(Req r) {
		Map<String, String> t = store.find("refreshToken", "Token", r.s("refreshToken"));
		if (t == null || r.s("refreshToken").isEmpty())
			return tokenError(3, "refresh_token无效");
		if (!t.get("DeviceID").equals(r.s("deviceID")))
			return tokenError(5, "设备信息不符");
		if (Long.parseLong(t.get("Expires")) < System.currentTimeMillis()) {
			store.rows("refreshToken").remove(t);
			return tokenError(6, "refresh_token已过期");
		}
		return tokenJson(newAccessToken(t.get("UserPNo")), store.param("tokenSeconds"), t.get("UserPNo"), t.get("Token"));
	}

	/** The profile of the user whose access_token came with the request. */
	public String getUserBaseInfo(Req r) {
		Map<String, String> t = store.find("accessToken", "Token", r.s("access_token"));
		int err = t == null || r.s("access_token").isEmpty() ? 3 : Long.parseLong(t.get("Expires")) < System.currentTimeMillis() ? 6 : 0;
		Map<String, String> u = err == 0 ? store.find("user", "PNo", t.get("UserPNo")) : null;
		if (u == null)
			return "{\"ErrorCode\":" + (err == 0 ? 5 : err)
					+ ",\"PNo\":0,\"UserName\":\"\",\"RealName\":\"\",\"Score\":0,\"MustBindMobile\":\"0\",\"Sex\":\"\",\"AreaName\":\"\",\"AreaID\":0}";
		String[] area = store.content("area", 0, u.get("AreaID"));
		return "{\"ErrorCode\":0,\"PNo\":" + u.get("PNo") + ",\"UserName\":" + q(u.get("UserName")) + ",\"RealName\":"
				+ q(u.get("RealName")) + ",\"Score\":" + u.get("Score") + ",\"MustBindMobile\":" + q(u.get("MustBindMobile"))
				+ ",\"Sex\":" + q(u.get("Sex")) + ",\"AreaName\":" + q(area == null ? "" : area[2]) + ",\"AreaID\":"
				+ u.get("AreaID") + "}";
	}

	/** score||favorites||questions||comments||call licences||pushes||unread pushes||advice||unread advice replies||name||real name */
	public String getUserInfo(Req r) {
		Map<String, String> u = store.find("user", "PNo", r.i("userPNo"));
		if (u == null)
			return "";
		String p = u.get("PNo");
		int pushes = 0, unreadPushes = 0, unreadReplies = 0;
		for (Map<String, String> push : store.rows("push"))
			if (push.get("UserPNo").equals("0") || push.get("UserPNo").equals(p)) {
				pushes++;
				boolean read = false;
				for (Map<String, String> log : store.where("pushRead", "PushPNo", push.get("PNo")))
					read |= log.get("UserPNo").equals(p);
				unreadPushes += read ? 0 : 1;
			}
		for (Map<String, String> a : store.where("advice", "UserPNo", p))
			unreadReplies += a.get("ReplyFlag").equals("1") && !a.get("ReplyReadFlag").equals("1") ? 1 : 0;
		return u.get("Score") + "||" + store.count("favorite", "UserPNo", p) + "||" + store.count("question", "UserPNo", p) + "||"
				+ store.count("comment", "UserPNo", p) + "||" + store.count("callLicense", "UserPNo", p) + "||" + pushes + "||"
				+ unreadPushes + "||" + store.count("advice", "UserPNo", p) + "||" + unreadReplies + "||" + u.get("UserName")
				+ "||" + u.get("RealName");
	}

	// ---------------------------------------------------------------- device, logs, area look-ups

	public String addRunLog(Req r) {
		store.insert("runLog", "DeviceID", r.s("deviceID"), "DeviceVer", r.s("deviceVer"), "AppVer", r.s("appVer"),
				"UserPNo", r.i("userPNo"), "PackageName", r.s("packageName"), "Time", now());
		return "true";
	}

	public String addDeviceSetup(Req r) {
		for (Map<String, String> s : store.where("deviceSetup", "DeviceID", r.s("deviceID")))
			if (s.get("AppID").equals(r.s("appID")))
				return "true";
		store.insert("deviceSetup", "DeviceID", r.s("deviceID"), "AppID", r.i("appID"), "Time", now());
		return "true";
	}

	public String addDeviceLocation(Req r) {
		store.insert("deviceLocation", "DeviceID", r.s("deviceID"), "UserPNo", r.i("userPNo"), "Latitude", r.s("latitude"),
				"Longitude", r.s("longitude"), "Radius", r.s("radius"), "Address", r.s("address"), "Province",
				r.s("province"), "City", r.s("city"), "District", r.s("district"), "Time", now());
		return "true";
	}

	/** "ID||Title" of the city (else province) named in the address; "0||" when none is. */
	public String getAreaIDAndNameByLocation(Req r) {
		String address = r.s("address");
		String[] found = null;
		for (String[] a : store.content("area"))
			if (address.contains(a[2]) && (found == null || found[1].equals("6")))
				found = a;
		return found == null ? "0||" : found[0] + "||" + found[2];
	}

	/** "ID||Title" of the area whose "ip" prefix the caller's address starts with; "0||" when none. */
	public String getAreaIDAndNameByIP(Req r) {
		for (String[] ip : store.content("ip"))
			if (r.remoteIP.startsWith(ip[0])) {
				String[] a = store.content("area", 0, ip[1]);
				if (a != null)
					return a[0] + "||" + a[2];
			}
		return "0||";
	}

	public String checkADShow(Req r) {
		return String.valueOf(store.param("showAd").equals("1"));
	}

	public String addTrace(Req r) {
		store.insert("trace", "DeviceID", r.s("Deviceid"), "UserPNo", r.i("Userpno"), "ClassName", r.s("Classname"),
				"Parameters", r.s("Parameters"), "Time", now());
		return "true";
	}

	// ---------------------------------------------------------------- parameters, scores, constants

	/** The 11 parameter fields (see PARAMETER_FIELDS), "-" for an empty one. */
	public String getParameter(Req r) {
		StringJoiner j = new StringJoiner("||");
		for (String name : PARAMETER_FIELDS) {
			String v = address(r, store.param(name));
			j.add(v.isEmpty() ? "-" : v);
		}
		return j.toString();
	}

	/** The 11 parameter fields, then the start remark (constant 111400) as <Remark>text</Remark>. */
	public String getStartParameterAndRemark(Req r) {
		return getParameter(r) + "||<Remark>" + esc(constText(111400)) + "</Remark>";
	}

	/** AskScore||RecommendDownloadScore||RegisterScore||CallLawyerScore */
	public String getAllScore(Req r) {
		return store.param("askScore") + "||" + store.param("recommendDownloadScore") + "||" + store.param("registerScore")
				+ "||" + store.param("callLawyerScore");
	}

	public String getAbout(Req r) {
		return constText(111700);
	}

	public String getConstContent(Req r) {
		String[] c = store.content("const", 0, r.s("pno").trim());
		return c == null ? "<Item PNo=\"" + r.i("pno") + "\"></Item>" : constItem(c);
	}

	public String getConstContentMore(Req r) {
		StringBuilder sb = new StringBuilder("<Items>");
		for (String pno : r.s("pnos").split(",")) {
			String[] c = store.content("const", 0, pno.trim());
			if (c != null)
				sb.append(constItem(c));
		}
		return sb.append("</Items>").toString();
	}

	public String getConstContentAll(Req r) {
		StringBuilder sb = new StringBuilder("<Items>");
		for (String[] c : store.content("const"))
			sb.append(constItem(c));
		return sb.append("</Items>").toString();
	}

	// ---------------------------------------------------------------- menus, areas

	public String getAllMenu(Req r) {
		return menus(null);
	}

	public String getMenuByPID(Req r) {
		return menus(r.s("nPID").trim());
	}

	/** All areas: provinces under PID 6, cities under their province. */
	public String getArea(Req r) {
		StringBuilder sb = new StringBuilder("<Items>");
		for (String[] a : store.content("area"))
			sb.append("<Item").append(attrs("ID", a[0], "Title", a[2], "PID", a[1])).append("/>");
		return sb.append("</Items>").toString();
	}

	/** The cities grouped by the first letter of their pinyin: {"A":[{"ID":n,"Title":"…"}],…,"Z":[…]}. */
	public String getAreaGroup(Req r) {
		StringJoiner groups = new StringJoiner(",", "{", "}");
		for (char letter = 'A'; letter <= 'Z'; letter++) {
			StringJoiner cities = new StringJoiner(",", "[", "]");
			for (String[] a : store.content("area"))
				if (!a[1].equals("6") && a[3].equalsIgnoreCase(String.valueOf(letter)))
					cities.add("{\"ID\":" + a[0] + ",\"Title\":" + q(a[2]) + "}");
			groups.add("\"" + letter + "\":" + cities);
		}
		return groups.toString();
	}

	// ---------------------------------------------------------------- hot points, data items

	/** Without pid: the home banner (hot lines of pid 0); with pid: that column's. */
	public String getHotPointList(Req r) {
		StringBuilder sb = new StringBuilder("<Items>");
		for (String[] h : store.content("hot"))
			if (h[0].equals(String.valueOf(r.i("pid"))))
				sb.append("<Item").append(attrs("ID", h[1], "ImageFile", h[2], "VideoFileName", h[3])).append("/>");
		return sb.append("</Items>").toString();
	}

	/** The items of a column (pid), of a subclass (0 = all) and for an area (0 = all), newest first, paged. */
	public String getDataItemList(Req r) {
		int areaID = r.i("areaID");
		String[] area = store.content("area", 0, String.valueOf(areaID));
		List<String[]> found = new ArrayList<>();
		for (String[] d : store.content("data"))
			if (d[1].equals(String.valueOf(r.i("pid"))) && (r.i("subClassID") == 0 || d[2].equals(r.s("subClassID").trim()))
					&& (areaID == 0 || d[3].equals("0") || d[3].equals(String.valueOf(areaID)) || area != null && d[3].equals(area[1])))
				found.add(d);
		found.sort((a, b) -> b[6].compareTo(a[6]));
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", found.size(), "KeyPattern", "",
				"CurrentTime", now())).append(">");
		for (String[] d : page(found, r.i("pageSize"), r.i("pageIndex")))
			sb.append("<Item").append(attrs("ID", d[0], "Title", d[4], "Summary", d[5], "CreateDate", d[6], "SmallImage", d[7],
					"TypeID", DATA_TYPE_ITEM, "VideoFileName", d[8], "CommentCount", commentCount(DATA_TYPE_ITEM, d[0]))).append("/>");
		return sb.append("</Items>").toString();
	}

	public String getDataItem(Req r) {
		String[] d = store.content("data", 0, r.s("id").trim());
		if (d == null)
			return "<Items></Items>";
		return "<Items><Item" + attrs("ID", d[0], "Title", d[4], "Summary", d[5], "Time", d[6], "BigImage", d[7],
				"CommentCount", commentCount(DATA_TYPE_ITEM, d[0])) + "><Content>" + esc(d[9]) + "</Content></Item></Items>";
	}

	// ---------------------------------------------------------------- advice, help, agreement

	/** Feedback from the user, or from the device when nUserPNo < 1; "false" when it is empty. */
	public String postAdvice2(Req r) {
		if (r.s("strContent").trim().isEmpty())
			return "false";
		store.insert("advice", "UserPNo", Math.max(r.i("nUserPNo"), 0), "DeviceID", r.s("deviceID"), "DeviceTypeID",
				r.i("nDeviceTypeID"), "Content", r.s("strContent"), "PostTime", System.currentTimeMillis(), "ReplyFlag", 0,
				"ReplyReadFlag", 0, "ReplyContent", "", "ReplyTime", "");
		return "true";
	}

	/** The feedback of the user (of the device when nUserPNo < 1), newest first, paged. */
	public String getUserAdviceList(Req r) {
		List<Map<String, String>> list = r.i("nUserPNo") > 0 ? store.where("advice", "UserPNo", r.i("nUserPNo"))
				: store.where("advice", "DeviceID", r.s("deviceID"));
		Collections.reverse(list);
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", list.size(), "KeyPattern", "", "CurrentTime",
				now())).append(">");
		for (Map<String, String> a : page(list, r.i("nPageSize"), r.i("nPageIndex"))) {
			long t = Long.parseLong(a.get("PostTime"));
			sb.append("<Item").append(attrs("PNo", a.get("PNo"), "Summary", cut(a.get("Content")), "ReplySummary",
					cut(a.get("ReplyContent")), "PostTime", time("yyyy-MM-dd HH:mm", t), "ReplyFlag", a.get("ReplyFlag"),
					"ReplyReadFlag", a.get("ReplyReadFlag"), "CustomPostTime", custom(t))).append("/>");
		}
		return sb.append("</Items>").toString();
	}

	public String getHelpList(Req r) {
		List<String[]> help = store.content("help");
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", help.size(), "KeyPattern", "")).append(">");
		for (String[] h : help)
			sb.append("<Item").append(attrs("Question", h[0], "Answer", h[1])).append("/>");
		return sb.append("</Items>").toString();
	}

	public String getServiceAgreement(Req r) {
		return "<Items ErrorCode=\"0\"><Item>" + esc(store.content("agreement").get(0)[0]) + "</Item></Items>";
	}

	/** The body of the APK that the "apkUrl" parameter points at. */
	byte[] apkFile() {
		return ("Stand-in APK file, version " + store.param("version")).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The picture of a hot point or data item that data.txt gives an image file, else null. Staff's real
	 * pictures cannot be had here, so it is drawn as a plain placeholder in a colour of its own.
	 */
	byte[] itemImage(String id) throws IOException {
		String[] hot = store.content("hot", 1, id), data = store.content("data", 0, id);
		String file = hot != null ? hot[2] : data != null ? data[7] : "";
		if (file.isEmpty())
			return null;
		BufferedImage img = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((file.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
		g.fillRect(0, 0, 320, 160);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- questions, comments, favourites

	/** A question (StatusID 1) by userPNo, paid with askScore points, its image parts kept; ErrorCode 2: too few points. */
	public String addQuestion(Req r) {
		Map<String, String> u = store.find("user", "PNo", r.i("userPNo"));
		int cost = Integer.parseInt(store.param("askScore"));
		if (u == null || Integer.parseInt(u.get("Score")) < cost)
			return errorCode(2);
		long now = System.currentTimeMillis();
		String pno = store.insert("question", "UserPNo", u.get("PNo"), "Title", r.s("title"), "Content", r.s("content"), "AreaID",
				r.i("areaID"), "TypeID", r.i("typeID"), "DeviceID", r.s("deviceID"), "StatusID", 1, "PostTime", now,
				"LastActionTime", now, "ReplyUserPNo", 0, "ReplyContent", "", "ReplyTime", "", "CloseComment", 0,
				"RewardLawyerFlag", 0).get("PNo");
		for (Part p : r.files)
			if (p.name.equals("aImages"))
				store.insert("questionImage", "QuestionPNo", pno, "Extension", extension(p.fileName), "Data",
						Base64.getEncoder().encodeToString(p.data));
		addScore(u, -cost, "提问");
		return errorCode(0);
	}

	/** The user's questions, newest first. */
	public String getUserQuestionList(Req r) {
		List<Map<String, String>> list = store.where("question", "UserPNo", r.i("userPNo"));
		Collections.reverse(list);
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", list.size(), "KeyPattern", "", "CurrentTime", now(),
				"AllowModifySeconds", modifySeconds())).append(">");
		for (Map<String, String> q : list) {
			long t = Long.parseLong(q.get("PostTime"));
			sb.append("<Item").append(attrs("PNo", q.get("PNo"), "Title", q.get("Title"), "Summary", cut(q.get("Content")), "PostTime",
					time("yyyy-MM-dd HH:mm", t), "ReplyFlag", q.get("ReplyUserPNo").equals("0") ? 0 : 1, "ReplyUserID",
					q.get("ReplyUserPNo").equals("0") ? "" : q.get("ReplyUserPNo"), "ReplyTime", q.get("ReplyTime"), "CommentCount",
					commentCount(DATA_TYPE_QUESTION, q.get("PNo")), "CustomPostTime", custom(t), "CustomReplyTime", "", "StatusID",
					q.get("StatusID"), "LastActionTime", time("yyyy-MM-dd HH:mm:ss", Long.parseLong(q.get("LastActionTime")))))
					.append("/>");
		}
		return sb.append("</Items>").toString();
	}

	/** The question with its images and the comments on it (other users' private ones left out). */
	public String getQuestionAll(Req r) {
		Map<String, String> q = store.find("question", "PNo", r.i("pkid"));
		StringBuilder sb = new StringBuilder("<Items").append(attrs("CurrentTime", now(), "AllowModifySeconds", modifySeconds(),
				"AllowModifySeconds_Comment", modifySeconds())).append(">");
		if (q != null) {
			Map<String, String> u = store.find("user", "PNo", q.get("UserPNo")), lawyer = store.find("user", "PNo", q.get("ReplyUserPNo"));
			List<Map<String, String>> images = store.where("questionImage", "QuestionPNo", q.get("PNo"));
			String[] area = store.content("area", 0, q.get("AreaID"));
			String last = time("yyyy-MM-dd HH:mm:ss", Long.parseLong(q.get("LastActionTime")));
			sb.append("<Item").append(attrs("PNo", q.get("PNo"), "Title", q.get("Title"), "PostTime",
					time("yyyy-MM-dd HH:mm", Long.parseLong(q.get("PostTime"))), "ReplyFlag", lawyer == null ? 0 : 1, "Content",
					q.get("Content"), "ReMobile", "", "ReplyContent", q.get("ReplyContent"), "ReplyTime", q.get("ReplyTime"),
					"AccountID", q.get("UserPNo"), "ReplyUserID", lawyer == null ? "" : lawyer.get("PNo"), "AccountName",
					u == null ? "" : u.get("UserName"), "SourceTypeText", "", "ReplyUserName", lawyer == null ? "" : lawyer.get("RealName"),
					"ReplyUserEmail", "", "ReplyUserMobile", "", "ReplyUserPhone", "", "AreaName", area == null ? "" : area[2],
					"LastUpdateTime", last, "ImageCount", images.size(), "CloseComment", q.get("CloseComment"), "StatusID",
					q.get("StatusID"), "LastActionTime", last, "RewardLawyerFlag", q.get("RewardLawyerFlag"))).append("/>");
			for (Map<String, String> i : images)
				sb.append("<ImageItem").append(attrs("PNo", i.get("PNo"), "QuestionPNo", q.get("PNo"), "AttachmentID", i.get("PNo"),
						"Extension", i.get("Extension"))).append("/>");
			appendComments(sb, "CommentItem", comments(DATA_TYPE_QUESTION, q.get("PNo"), r.i("userPNo")), r.i("userPNo"));
		}
		return sb.append("</Items>").toString();
	}

	/** Withdraws the poster's draft, or question still within AllowModifySeconds: ErrorCode 3 none, 2 not allowed. */
	public String cancelQuestion(Req r) {
		Map<String, String> q = store.find("question", "PNo", r.i("questionPNo"));
		if (q == null)
			return errorCode(3);
		boolean modifiable = q.get("StatusID").equals("2") || q.get("StatusID").equals("1")
				&& System.currentTimeMillis() - Long.parseLong(q.get("LastActionTime")) <= modifySeconds() * 1000L;
		if (!q.get("UserPNo").equals(String.valueOf(r.i("userPNo"))) || !modifiable)
			return errorCode(2);
		store.rows("question").remove(q);
		return errorCode(0);
	}

	/** A comment by nUserPNo on the target (nDataTypeID, nDestPNo), with its image parts. */
	public String addComment(Req r) {
		String pno = store.insert("comment", "DataTypeID", r.i("nDataTypeID"), "DestPNo", r.i("nDestPNo"), "UserPNo", r.i("nUserPNo"),
				"Content", r.s("strContent"), "PrivateFlag", r.i("nPrivateFlag"), "PushFlag", r.i("nPushFlag"), "AgreeCount", 0,
				"CreateTime", System.currentTimeMillis()).get("PNo");
		for (Part p : r.files)
			if (p.name.equals("files"))
				store.insert("commentImage", "CommentPKID", pno, "Extension", extension(p.fileName));
		return errorCode(0);
	}

	/** The comments on the target, oldest first, paged, with their images; other users' private ones left out. */
	public String getCommentByDestPNo(Req r) {
		List<Map<String, String>> list = comments(r.i("nDataTypeID"), r.s("nDestPNo").trim(), r.i("requestUserPNo"));
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", list.size(), "DataTitle",
				destTitle(r.i("nDataTypeID"), r.s("nDestPNo").trim()), "CurrentTime", now(), "AllowModifySeconds", modifySeconds()))
				.append(">");
		appendComments(sb, "Item", page(list, 0, r.i("nPageIndex")), r.i("requestUserPNo"));
		return sb.append("</Items>").toString();
	}

	public String isInFavorite(Req r) {
		for (Map<String, String> f : store.where("favorite", "UserPNo", r.i("nUserPNo")))
			if (f.get("DataTypeID").equals(String.valueOf(r.i("nDataTypeID"))) && f.get("DataPNo").equals(String.valueOf(r.i("nDataPNo"))))
				return "true";
		return "false";
	}

	// ---------------------------------------------------------------- laws, cases, points

	/** All laws of data.txt, paged. */
	public String getDeviceCommonLawList(Req r) {
		List<String[]> laws = store.content("law");
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", laws.size(), "KeyPattern", "")).append(">");
		for (String[] l : page(laws, 0, r.i("nPageIndex")))
			sb.append("<Item").append(attrs("ID", l[0], "Title", l[2], "Summary", l[3], "Type", l[1], "CommentCount",
					commentCount(DATA_TYPE_LAW, l[0]))).append("/>");
		return sb.append("</Items>").toString();
	}

	/** All cases of data.txt, paged. */
	public String getDeviceCommonCaseList(Req r) {
		List<String[]> cases = store.content("case");
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", cases.size(), "KeyPattern", "")).append(">");
		for (String[] c : page(cases, 0, r.i("nPageIndex")))
			sb.append("<Item").append(attrs("ID", c[0], "Title", c[1], "Summary", c[2], "CommentCount", commentCount(DATA_TYPE_CASE,
					c[0]))).append("/>");
		return sb.append("</Items>").toString();
	}

	public String getLawCommentCountList(Req r) {
		return commentCounts(DATA_TYPE_LAW, r.s("questionPNos"));
	}

	public String getCaseCommentCountList(Req r) {
		return commentCounts(DATA_TYPE_CASE, r.s("strPnos"));
	}

	/** The daily sign-in points (param signScore): "false" when the user has signed in today already. */
	public String signScore(Req r) {
		Map<String, String> u = store.find("user", "PNo", r.i("userPNo"));
		if (u == null)
			return "false";
		for (Map<String, String> s : store.where("scoreLog", "UserPNo", u.get("PNo")))
			if (s.get("SourceName").equals("签到") && s.get("Time").startsWith(time("yyyy-MM-dd", System.currentTimeMillis())))
				return "false";
		addScore(u, Integer.parseInt(store.param("signScore")), "签到");
		return "true";
	}

	// ---------------------------------------------------------------- helpers

	private String loginReply(Map<String, String> u, String guid) {
		return "true||" + u.get("PNo") + "||" + guid + "||" + u.get("Lawyer") + "||" + u.get("UserName") + "||0||"
				+ u.get("MustBindMobile").equals("1");
	}

	/** {access token, expires in seconds, refresh token}, the refresh token bound to the device. */
	private String[] issueTokens(Map<String, String> u, String deviceID) {
		long expires = System.currentTimeMillis() + Long.parseLong(store.param("refreshTokenDays")) * 86400000L;
		String refresh = store.insert("refreshToken", "Token", newToken(), "UserPNo", u.get("PNo"), "DeviceID", deviceID,
				"Expires", expires).get("Token");
		return new String[] { newAccessToken(u.get("PNo")), store.param("tokenSeconds"), refresh };
	}

	private String newAccessToken(String userPNo) {
		long expires = System.currentTimeMillis() + Long.parseLong(store.param("tokenSeconds")) * 1000L;
		return store.insert("accessToken", "Token", newToken(), "UserPNo", userPNo, "Expires", expires).get("Token");
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String tokenJson(String access, String expiresIn, String userPNo, String refresh) {
		return "{\"access_token\":" + q(access) + ",\"expires_in\":" + expiresIn + ",\"userpno\":" + userPNo
				+ ",\"refresh_token\":" + q(refresh) + "}";
	}

	private static String tokenError(int code, String msg) {
		return "{\"errcode\":" + code + ",\"errmsg\":" + q(msg) + "}";
	}

	private static String errorCode(int code) {
		return "{\"ErrorCode\":" + code + ",\"errmsg\":\"\"}";
	}

	/** Sends a numeric code "by SMS" (the console); at most one a minute to the same mobile (else 4). */
	private String sendCode(String to, String purpose) {
		long now = System.currentTimeMillis();
		String[] last = store.codes.get(to);
		if (last != null && now - Long.parseLong(last[1]) < 60000)
			return errorCode(4);
		String code = String.valueOf(100000 + random.nextInt(900000));
		store.codes.put(to, new String[] { code, String.valueOf(now), "" });
		System.out.println("[stand-in server] SMS to " + to + ": " + purpose + "校验码 " + code);
		return errorCode(0);
	}

	/** True, and the code spent, when it is the unused code sent to that mobile in the last 10 minutes. */
	private boolean takeCode(String to, String code) {
		String[] c = store.codes.get(to);
		boolean ok = c != null && c[2].isEmpty() && c[0].equals(code.trim())
				&& System.currentTimeMillis() - Long.parseLong(c[1]) < 600000;
		if (ok)
			c[2] = "used";
		return ok;
	}

	private void addScore(Map<String, String> u, int score, String source) {
		u.put("Score", String.valueOf(Integer.parseInt(u.get("Score")) + score));
		store.insert("scoreLog", "UserPNo", u.get("PNo"), "Score", score, "SourceName", source, "Time", now());
	}

	private int modifySeconds() {
		return Integer.parseInt(store.param("allowModifySeconds"));
	}

	/** ".jpg" of "a.jpg", "" when the name has no dot. */
	private static String extension(String fileName) {
		return fileName.lastIndexOf('.') < 0 ? "" : fileName.substring(fileName.lastIndexOf('.'));
	}

	/** The comments on a target, oldest first, without other users' private ones. */
	private List<Map<String, String>> comments(int dataTypeID, String destPNo, int requestUserPNo) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> c : store.where("comment", "DestPNo", destPNo))
			if (c.get("DataTypeID").equals(String.valueOf(dataTypeID))
					&& (c.get("PrivateFlag").equals("0") || c.get("UserPNo").equals(String.valueOf(requestUserPNo))))
				list.add(c);
		return list;
	}

	/** Appends the comments as tag elements, then their images; StatusID 1 marks the requester's own still editable ones. */
	private void appendComments(StringBuilder sb, String tag, List<Map<String, String>> list, int requestUserPNo) {
		StringBuilder images = new StringBuilder();
		for (Map<String, String> c : list) {
			Map<String, String> u = store.find("user", "PNo", c.get("UserPNo"));
			List<Map<String, String>> ci = store.where("commentImage", "CommentPKID", c.get("PNo"));
			long t = Long.parseLong(c.get("CreateTime"));
			boolean editable = c.get("UserPNo").equals(String.valueOf(requestUserPNo))
					&& System.currentTimeMillis() - t <= modifySeconds() * 1000L;
			sb.append('<').append(tag).append(attrs("PKID", c.get("PNo"), "DestTitle", destTitle(Integer.parseInt(c.get("DataTypeID")),
					c.get("DestPNo")), "CreateDate", time("yyyy-MM-dd HH:mm:ss", t), "Content", c.get("Content"), "DataTypeName",
					c.get("DataTypeID").equals(String.valueOf(DATA_TYPE_QUESTION)) ? "提问" : "", "UserName",
					u == null ? "" : u.get("UserName"), "CustomCreateDate", custom(t), "UserPNo", c.get("UserPNo"), "DataTypeID",
					c.get("DataTypeID"), "DestPNo", c.get("DestPNo"), "AgreeCount", c.get("AgreeCount"), "UserType",
					u != null && u.get("Lawyer").equals("1") ? 2 : 1, "PrivateFlag", c.get("PrivateFlag"), "PushFlag", c.get("PushFlag"),
					"StatusID", editable ? 1 : 0, "LastActionTime", time("yyyy-MM-dd HH:mm:ss", t), "ImageCount", ci.size())).append("/>");
			for (Map<String, String> i : ci)
				images.append("<CommentImageItem").append(attrs("PNo", i.get("PNo"), "CommentPKID", c.get("PNo"), "AttachmentID",
						i.get("PNo"), "Extension", i.get("Extension"))).append("/>");
		}
		sb.append(images);
	}

	/** The title of a comment target (a question or a data item); "" for other kinds. */
	private String destTitle(int dataTypeID, String destPNo) {
		Map<String, String> q = dataTypeID == DATA_TYPE_QUESTION ? store.find("question", "PNo", destPNo) : null;
		String[] d = dataTypeID == DATA_TYPE_ITEM ? store.content("data", 0, destPNo) : null;
		return q != null ? q.get("Title") : d != null ? d[4] : "";
	}

	/** [CNT] XML: the comment count of each id of the comma list. */
	private String commentCounts(int dataTypeID, String pnos) {
		StringBuilder sb = new StringBuilder("<Items>");
		for (String p : pnos.split(","))
			if (!p.trim().isEmpty())
				sb.append("<Item").append(attrs("PNo", p.trim(), "CommentCount", commentCount(dataTypeID, p.trim()))).append("/>");
		return sb.append("</Items>").toString();
	}

	private int commentCount(int dataTypeID, String destPNo) {
		int n = 0;
		for (Map<String, String> c : store.where("comment", "DestPNo", destPNo))
			n += c.get("DataTypeID").equals(String.valueOf(dataTypeID)) ? 1 : 0;
		return n;
	}

	private String constText(int pno) {
		String[] c = store.content("const", 0, String.valueOf(pno));
		return c == null ? "" : c[1];
	}

	private static String constItem(String[] c) {
		return "<Item PNo=\"" + c[0] + "\">" + esc(c[1]) + "</Item>";
	}

	/** The menu XML of all items (pid null) or of one parent; HasChild is 1 when some item names it as PID. */
	private String menus(String pid) {
		StringBuilder sb = new StringBuilder("<Items>");
		for (String[] m : store.content("menu"))
			if (pid == null || m[1].equals(pid))
				sb.append("<Item").append(attrs("ID", m[0], "PID", m[1], "Title", m[2], "Type", m[3], "HasChild",
						store.content("menu", 1, m[0]) != null ? 1 : 0, "DataID", m[4], "Note", m[5], "Url", m[6], "ImageFile",
						m[7])).append("/>");
		return sb.append("</Items>").toString();
	}

	/** A value beginning with "/" is a path of this server: the address the client used goes in front. */
	private static String address(Req r, String value) {
		return value.startsWith("/") ? r.base + value : value;
	}

	/** Page pageIndex (from 1) of pageSize items (20 when not given). */
	private static <T> List<T> page(List<T> all, int pageSize, int pageIndex) {
		int size = pageSize < 1 ? 20 : pageSize, from = (Math.max(pageIndex, 1) - 1) * size;
		return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + size));
	}

	private static String cut(String s) {
		return s.length() > 40 ? s.substring(0, 40) + "…" : s;
	}

	private static String now() {
		return time("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
	}

	private static String time(String format, long ms) {
		return new SimpleDateFormat(format).format(new Date(ms));
	}

	/** Display text of a past time: 刚刚, n分钟前, n小时前, else the date and time. */
	private static String custom(long ms) {
		long minutes = (System.currentTimeMillis() - ms) / 60000;
		return minutes < 1 ? "刚刚" : minutes < 60 ? minutes + "分钟前" : minutes < 1440 ? minutes / 60 + "小时前" : time("MM-dd HH:mm", ms);
	}

	/** XML attributes from name/value pairs. */
	private static String attrs(Object... nameValues) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2)
			sb.append(' ').append(nameValues[i]).append("=\"").append(esc(String.valueOf(nameValues[i + 1]))).append('"');
		return sb.toString();
	}

	/** XML text or attribute escape; line breaks as character references so attributes keep them. */
	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\r", "&#13;")
				.replace("\n", "&#10;");
	}

	/** A JSON string literal. */
	private static String q(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return sb.append('"').toString();
	}

	// ---------------------------------------------------------------- asking lawyers (issue 11)

	/**
	 * Questions by keyword (in title or content; "" all), answered only (replyFlag 1), of a poster or lawyer or of all but
	 * them (-1 any), with CloseComment closeFlag (-1 any); newest first, paged.
	 */
	public String searchQuestion(Req r) {
		String key = r.s("key").trim();
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> q : store.rows("question"))
			if ((key.isEmpty() || q.get("Title").contains(key) || q.get("Content").contains(key))
					&& (r.i("replyFlag") != 1 || !q.get("ReplyUserPNo").equals("0"))
					&& askOf(q.get("ReplyUserPNo"), r, "replyUserID", "exceptReplyUser") && askOf(q.get("UserPNo"), r, "postUserID",
							"exceptPostUser") && (r.i("closeFlag") < 0 || q.get("CloseComment").equals(r.s("closeFlag").trim())))
				found.add(q);
		Collections.reverse(found);
		return askList(found, r.i("pageIndex"), key);
	}

	public String getQuestionCommentCountList(Req r) {
		return commentCounts(DATA_TYPE_QUESTION, r.s("questionPNos"));
	}

	/** Other questions whose title shares two characters in a row with the question's title, newest first, paged. */
	public String getRelationQuestionListPage(Req r) {
		Map<String, String> q = store.find("question", "PNo", r.i("questionPNo"));
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> o : store.rows("question"))
			for (int i = 0; q != null && o != q && i + 2 <= q.get("Title").length(); i++)
				if (o.get("Title").contains(q.get("Title").substring(i, i + 2))) {
					found.add(o);
					break;
				}
		Collections.reverse(found);
		return askList(found, r.i("pageIndex"), "");
	}

	/** The owner puts a question still open to changes into edit mode (StatusID 2); ErrorCode 3 none, 2 not allowed. */
	public String startEditQuestion(Req r) {
		Map<String, String> q = store.find("question", "PNo", r.i("questionPNo"));
		int err = askChangeable(q, r.i("userPNo"));
		if (err == 0)
			q.put("StatusID", "2");
		return errorCode(err);
	}

	/** New title, content and image set of the owner's question still open to changes; it is posted again (StatusID 1). */
	public String updateQuestion(Req r) {
		Map<String, String> q = store.find("question", "PNo", r.i("questionPNo"));
		int err = askChangeable(q, r.i("userPNo"));
		if (err == 0) {
			q.putAll(Map.of("Title", r.s("title"), "Content", r.s("content"), "StatusID", "1", "LastActionTime",
					String.valueOf(System.currentTimeMillis())));
			store.rows("questionImage").removeAll(store.where("questionImage", "QuestionPNo", q.get("PNo")));
			for (Part p : r.files)
				store.insert("questionImage", "QuestionPNo", q.get("PNo"), "Extension", extension(p.fileName), "Data",
						Base64.getEncoder().encodeToString(p.data));
		}
		return errorCode(err);
	}

	public String getRewardLawyerFlag(Req r) {
		Map<String, String> q = store.find("question", "PNo", r.i("questionPNo"));
		return q == null ? errorCode(3) : "{\"ErrorCode\":0,\"errmsg\":\"\",\"RewardLawyerFlag\":" + q(q.get("RewardLawyerFlag")) + "}";
	}

	/** A lawyer's answer: "true", or 3 no such question, 2 not a lawyer, 1 answered already. */
	public String replyQuestion2(Req r) {
		Map<String, String> q = store.find("question", "PNo", r.i("questionPNo")), u = store.find("user", "PNo", r.i("replyUserPNo"));
		if (q == null)
			return "3";
		if (u == null || !u.get("Lawyer").equals("1"))
			return "2";
		if (!q.get("ReplyUserPNo").equals("0"))
			return "1";
		q.putAll(Map.of("ReplyUserPNo", u.get("PNo"), "ReplyContent", r.s("replyContent"), "ReplyTime", now()));
		return "true";
	}

	/** The comments the user wrote, newest first, paged. */
	public String getCommentByUserPNo(Req r) {
		List<Map<String, String>> list = store.where("comment", "UserPNo", r.i("nUserPNo"));
		Collections.reverse(list);
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", list.size(), "CurrentTime", now())).append(">");
		appendComments(sb, "Item", page(list, 0, r.i("nPageIndex")), r.i("nUserPNo"));
		return sb.append("</Items>").toString();
	}

	/** Adds the target to the user's favourites (the device's when not logged in); "true". */
	public String addToFavorite(Req r) {
		if (isInFavorite(r).equals("false"))
			store.insert("favorite", "UserPNo", Math.max(r.i("nUserPNo"), 0), "DeviceID", r.s("strDeviceID"), "DataTypeID",
					r.i("nDataTypeID"), "DataPNo", r.i("nDataPNo"));
		return "true";
	}

	public String deleteFavoriteByUserPNo(Req r) {
		for (Map<String, String> f : store.where("favorite", "UserPNo", r.i("nUserPNo")))
			if (f.get("DataTypeID").equals(String.valueOf(r.i("nDataTypeID"))) && f.get("DataPNo").equals(String.valueOf(r.i("nDataPNo"))))
				return String.valueOf(store.rows("favorite").remove(f));
		return "false";
	}

	/**
	 * A tip order of the token's user (total_fee in fen) for the lawyer who answered the question, unpaid until a
	 * payment is reported; the WeChat Pay prepay parameters of the order. errorcode 1 not logged in, 3 no such answer.
	 */
	public String rewardLawyer(Req r) {
		Map<String, String> t = store.find("accessToken", "Token", r.s("access_token"));
		Map<String, String> q = store.find("question", "PNo", r.i("questionPNo")), l = store.find("user", "PNo", r.i("lawyerPNo"));
		int err = t == null || r.s("access_token").isEmpty() ? 1 : q == null || l == null || r.i("total_fee") < 1 ? 3 : 0;
		if (err != 0)
			return "{\"errorcode\":" + err + ",\"errmsg\":" + q(err == 1 ? "未登录" : "没有此回复") + "}";
		Map<String, String> o = store.insert("reward", "UserPNo", t.get("UserPNo"), "TotalFee", r.i("total_fee"), "LawyerPNo",
				l.get("PNo"), "QuestionPNo", q.get("PNo"), "TradeStatusID", 0, "PayTime", "", "CreateTime", now());
		String nonce = newToken(), stamp = String.valueOf(System.currentTimeMillis() / 1000), prepay = "wx" + stamp + o.get("PNo");
		return "{\"errorcode\":0,\"errmsg\":\"\",\"appid\":\"YOUR_WEIXIN_APP_ID\",\"partnerid\":\"1900000109\",\"prepayid\":" + q(prepay)
				+ ",\"package\":\"Sign=WXPay\",\"noncestr\":" + q(nonce) + ",\"timestamp\":" + q(stamp) + ",\"sign\":"
				+ q(Integer.toHexString((prepay + nonce + stamp).hashCode()).toUpperCase()) + "}";
	}

	/** The token user's tip orders, newest first, paged. */
	public String getRewardLawyerListByUser(Req r) {
		Map<String, String> t = store.find("accessToken", "Token", r.s("access_token"));
		List<Map<String, String>> list = t == null || r.s("access_token").isEmpty() ? new ArrayList<>()
				: store.where("reward", "UserPNo", t.get("UserPNo"));
		Collections.reverse(list);
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", list.size())).append(">");
		for (Map<String, String> o : page(list, 0, r.i("pageIndex"))) {
			Map<String, String> l = store.find("user", "PNo", o.get("LawyerPNo")), q = store.find("question", "PNo", o.get("QuestionPNo"));
			boolean paid = o.get("TradeStatusID").equals("1");
			sb.append("<Item").append(attrs("PNo", o.get("PNo"), "UserPNo", o.get("UserPNo"), "Title", "打赏律师", "TotalFee",
					o.get("TotalFee"), "LawyerPNo", o.get("LawyerPNo"), "LawyerUserName", l == null ? "" : l.get("RealName").isEmpty()
							? l.get("UserName") : l.get("RealName"), "QuestionPNo", o.get("QuestionPNo"), "QuestionTitle",
					q == null ? "" : q.get("Title"), "TradeStatusID", o.get("TradeStatusID"), "TradeStatusName", paid ? "已支付" : "未支付",
					"PayTime", o.get("PayTime"), "CreateTime", o.get("CreateTime"))).append("/>");
		}
		return sb.append("</Items>").toString();
	}

	/** The picture file sent with a question, by its image's PNo (QuestionImage.ashx?pno=), or null. */
	byte[] askImage(String pno) {
		Map<String, String> i = store.find("questionImage", "PNo", pno.trim());
		return i == null || i.get("Data") == null ? null : Base64.getDecoder().decode(i.get("Data"));
	}

	/** True when the user field is "any" (-1), the user's, or (except) anyone else's. */
	private static boolean askOf(String userPNo, Req r, String field, String exceptField) {
		return r.i(field) == -1 || userPNo.equals(r.s(field).trim()) != r.b(exceptField);
	}

	/** 0 when the user's question is a draft or within AllowModifySeconds of its last action; 3 none, 2 not allowed. */
	private int askChangeable(Map<String, String> q, int userPNo) {
		if (q == null)
			return 3;
		boolean modifiable = q.get("StatusID").equals("2") || q.get("StatusID").equals("1")
				&& System.currentTimeMillis() - Long.parseLong(q.get("LastActionTime")) <= modifySeconds() * 1000L;
		return q.get("UserPNo").equals(String.valueOf(userPNo)) && modifiable ? 0 : 2;
	}

	/** A page (from 1, 20 a page) of questions as the question lists read them. */
	private String askList(List<Map<String, String>> list, int pageIndex, String keyPattern) {
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", list.size(), "KeyPattern", keyPattern, "CurrentTime",
				now(), "AllowModifySeconds", modifySeconds())).append(">");
		for (Map<String, String> q : page(list, 0, pageIndex)) {
			long t = Long.parseLong(q.get("PostTime"));
			boolean replied = !q.get("ReplyUserPNo").equals("0");
			sb.append("<Item").append(attrs("PNo", q.get("PNo"), "Title", q.get("Title"), "Summary", cut(q.get("Content")), "PostTime",
					time("yyyy-MM-dd HH:mm", t), "ReplyFlag", replied ? 1 : 0, "ReplyUserID", replied ? q.get("ReplyUserPNo") : "",
					"ReplyTime", q.get("ReplyTime"), "CommentCount", commentCount(DATA_TYPE_QUESTION, q.get("PNo")), "CustomPostTime",
					custom(t), "CustomReplyTime", "", "StatusID", q.get("StatusID"), "LastActionTime",
					time("yyyy-MM-dd HH:mm:ss", Long.parseLong(q.get("LastActionTime"))))).append("/>");
		}
		return sb.append("</Items>").toString();
	}
}
