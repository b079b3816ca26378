/*
 * Answers each web method from the Store: rows are string maps found by field, each given a PNo on
 * insert; data.txt content lines are string arrays read by index; and replies are built by hand as
 * "||"-joined text, as XML through attrs and esc, or as JSON through q. Logins issue access tokens
 * lasting tokenSeconds and refresh tokens bound to a device, and tokenUser maps an access_token
 * back to its user. Sent codes and drawn check codes share store.codes, keyed by mobile, name or
 * uid. The push table gets data.txt's messages only on the first pushes() call, so each method
 * that reads the table calls pushes() first.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
	private static final int DATA_TYPE_ITEM = 2001, DATA_TYPE_QUESTION = 1007, DATA_TYPE_LAW = 100, DATA_TYPE_CASE = 2,
			DATA_TYPE_LAW_ITEM = 500, DATA_TYPE_JOB = 4000, DATA_TYPE_INJURY_VISIT = 2060, DATA_TYPE_ENTRUST_CHAT = 2050;
	private static final int TOP_SCORE_USERS = 100;
	private final Store store;
	private final SecureRandom random = new SecureRandom();
	private boolean pushesLoaded = false;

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
			String[] lawyer = store.content("lawyer", 5, user);
			Map<String, String> u = store.insert("user", "UserName", user, "Pwd", r.s("pwd"), "DeviceID", r.s("deviceID"),
					"AreaID", r.i("areaID"), "RealName", lawyer == null ? "" : lawyer[1], "Sex", "", "Score", 0, "Lawyer", lawyer != null ? 1 : 0, "MustBindMobile", 0,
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
		for (Map<String, String> push : pushes())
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

	public String getMobileLawSearchUrl(Req r) {
		return address(r, store.param("mobileLawSearchUrl"));
	}

	public String getMobileCaseSearchUrl(Req r) {
		return address(r, store.param("mobileCaseSearchUrl"));
	}

	/** Keeps a crash log the app sends; "true" lets it delete the file. */
	public String addCrashLog(Req r) {
		store.insert("crashLog", "UserPNo", r.i("userPNo"), "DeviceID", r.s("deviceID"), "Content", r.s("content"), "Time", now());
		return "true";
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
		String[] d = store.content("data", 0, r.s("id").trim()), keys = patternKeys(r.s("keyPattern"));
		if (d == null)
			return "<Items></Items>";
		return "<Items><Item" + attrs("ID", d[0], "Title", mark(d[4], keys), "Summary", d[5], "Time", d[6], "BigImage", d[7],
				"CommentCount", commentCount(DATA_TYPE_ITEM, d[0])) + "><Content>" + esc(mark(d[9], keys))
				+ "</Content></Item></Items>";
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
	 * The picture of a hot point or data item that data.txt gives an image file, else null: a placeholder,
	 * as staff's real pictures cannot be had here.
	 */
	byte[] itemImage(String id) throws IOException {
		String[] hot = store.content("hot", 1, id), data = store.content("data", 0, id);
		String file = hot != null ? hot[2] : data != null ? data[7] : "";
		return file.isEmpty() ? null : placeholder(file);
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
				store.insert("commentImage", "CommentPKID", pno, "Extension", extension(p.fileName), "Data",
						Base64.getEncoder().encodeToString(p.data));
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
					typeName(c.get("DataTypeID")), "UserName",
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

	/** The title of a comment target (a question, data item, law, case or job); "" for other kinds. */
	private String destTitle(int dataTypeID, String destPNo) {
		String[] t = target(dataTypeID, destPNo);
		return t != null ? t[0] : "";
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

	// ---------------------------------------------------------------- calculators and look-ups (tools)

	/** The income-tax threshold (param incomeTaxStart). */
	public String getIncomeTaxStart(Req r) {
		return store.param("incomeTaxStart");
	}

	/** Monthly income tax: (salary - subFee - start) taxed by the taxrate table, two decimals. */
	public String computeIncomeTax(Req r) {
		double taxable = Double.parseDouble(r.s("salary")) - Double.parseDouble(r.s("subFee")) - Double.parseDouble(r.s("start"));
		return money(tax(taxable, taxable));
	}

	/**
	 * Tax on a one-off year-end bonus: the bonus, less what the month's wage falls short of the threshold,
	 * taxed at the rate of one twelfth of it (taxrate table), the quick deduction taken once.
	 */
	public String computeYearAwardTax(Req r) {
		double bonus = Double.parseDouble(r.s("yearAward")), month = Double.parseDouble(r.s("monthBase"));
		double taxable = bonus - Math.max(0, Double.parseDouble(store.param("incomeTaxStart")) - month);
		return money(tax(taxable, taxable / 12));
	}

	/** The annual-leave table (holiday lines): Title the case, Type its days. */
	public String getYearHolidayDayList(Req r) {
		return qaItems("holiday");
	}

	/** The probation table (tryout lines): Title the contract term, Type the longest probation. */
	public String getTryoutTimeList(Req r) {
		return qaItems("tryout");
	}

	/** The minimum-wage text of the area (minwage lines), "" when it has none. */
	public String queryMinimumWage(Req r) {
		String[] w = store.content("minwage", 0, r.s("areaID").trim());
		return w == null ? "" : w[1];
	}

	/** The housing-fund account of the area with that number (of numType) and ID card, "" when there is none. */
	public String queryZFGJJ(Req r) {
		for (String[] a : store.content("gjj"))
			if (a[0].equals(r.s("areaID").trim()) && a[1].equals(r.s("numType")) && a[2].equals(r.s("num").trim())
					&& a[3].equalsIgnoreCase(r.s("cardNo").trim()))
				return "姓名：" + a[4] + "\r\n" + (a[1].equals("0") ? "社保号：" : "账号：") + a[2] + "\r\n账户余额：" + a[5]
						+ "元\r\n月缴存额：" + a[6] + "元\r\n缴存至：" + a[7];
		return "";
	}

	// ---------------------------------------------------------------- social security

	/** The query form of each area that can be queried (sbconfig lines), its lists joined by "||". */
	public String getSocialSecurityQueryConfig(Req r) {
		StringBuilder sb = new StringBuilder("<Items>");
		for (String[] c : store.content("sbconfig"))
			sb.append("<Item").append(attrs("AreaID", c[0], "ControlTitles", c[1].replace(",", "||"), "ControlVisibleFlag",
					c[2].replace(",", "||"), "CheckCodeFlag", c[3])).append("/>");
		return sb.append("</Items>").toString();
	}

	/**
	 * The account (sb line) of the area whose shown fields and password (the encoded form the app sends)
	 * match, with its monthly records (sbpay lines); "" when none matches. An area asking for a check code
	 * needs the one last drawn for the session uid.
	 */
	public String querySocialSecurity(Req r) {
		String area = r.s("nAreaID").trim();
		String[] c = store.content("sbconfig", 0, area), code = store.codes.get(r.s("nUserID").trim());
		if (c == null)
			return "";
		if (c[3].equals("1") && (code == null || !code[0].equalsIgnoreCase(r.s("strCheckCode").trim())))
			return "验证码错误，请刷新验证码后重新输入。";
		for (String[] a : store.content("sb"))
			if (a[0].equals(area) && a[1].equalsIgnoreCase(r.s("strCardNo").trim()) && a[2].equals(r.s("strNum").trim())
					&& a[3].equals(r.s("strPwd"))) {
				StringBuilder sb = new StringBuilder("姓名：" + a[4] + "\n参保单位：" + a[5]);
				for (String[] p : store.content("sbpay"))
					if (p[0].equals(a[1]))
						sb.append("\n").append(p[1]).append("：缴费基数").append(p[2]).append("元，养老").append(p[3]).append("元，医疗")
								.append(p[4]).append("元，失业").append(p[5]).append("元");
				return sb.toString();
			}
		return "";
	}

	/** The check-code picture of SBCheckCode.aspx?uid=: four new random digits, kept for that uid. */
	byte[] sbCheckCode(Req r) throws IOException {
		String code = String.valueOf(1000 + random.nextInt(9000));
		store.codes.put(r.s("uid").trim(), new String[] { code, String.valueOf(System.currentTimeMillis()), "" });
		BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 30);
		g.setColor(Color.DARK_GRAY);
		g.drawString(code, 20, 20);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The tax on taxable at the rate of the taxrate line whose upper limit (empty: none) holds rateBase; 0 when not positive. */
	private double tax(double taxable, double rateBase) {
		if (taxable <= 0)
			return 0;
		for (String[] t : store.content("taxrate"))
			if (t[0].isEmpty() || rateBase <= Double.parseDouble(t[0]))
				return taxable * Double.parseDouble(t[1]) / 100 - Double.parseDouble(t[2]);
		throw new IllegalStateException("data.txt has no top taxrate line");
	}

	private static String money(double amount) {
		return String.format("%.2f", amount);
	}

	/** Q&A table XML: Item ID, Title (the question) and Type (the answer) of each line of the kind. */
	private String qaItems(String kind) {
		StringBuilder sb = new StringBuilder("<Items>");
		for (String[] q : store.content(kind))
			sb.append("<Item").append(attrs("ID", q[0], "Title", q[1], "Type", q[2])).append("/>");
		return sb.append("</Items>").toString();
	}

	// ---------------------------------------------------------------- work-injury visits (ZGHSystem)

	/** A visit application by the access token's user, with its image parts; status the first "visitStatus" of data.txt. ErrorCode 3: no valid token. */
	public String addInjuryVisit(Req r) {
		Map<String, String> u = tokenUser(r);
		if (u == null)
			return errorCode(3);
		String[] status = store.content("visitStatus").get(0);
		String pno = store.insert("injuryVisit", "UserPNo", u.get("PNo"), "Org", r.s("strOrg"), "HospitalizationDate",
				r.s("strHospitalizationDate"), "FullName", r.s("strFullName"), "Sex", r.i("nSex"), "Age", r.i("nAge"), "Mobile",
				r.s("strMobile"), "Hospital", r.s("strHospital"), "Bed", r.s("strBed"), "InjuryDescription",
				r.s("strInjuryDescription"), "Department", r.s("strDepartment"), "StatusID", status[0], "CreateTime",
				System.currentTimeMillis()).get("PNo");
		for (Part p : r.files)
			if (p.name.equals("files"))
				store.insert("injuryVisitImage", "DataPNo", pno, "Extension", extension(p.fileName), "Data",
						Base64.getEncoder().encodeToString(p.data));
		return errorCode(0);
	}

	/** All of the access token's user's visit applications, newest first. */
	public String getInjuryVisitListByUserPNo(Req r) {
		Map<String, String> u = tokenUser(r);
		List<Map<String, String>> list = u == null ? new ArrayList<Map<String, String>>() : store.where("injuryVisit", "UserPNo", u.get("PNo"));
		Collections.reverse(list);
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", list.size(), "KeyPattern", "")).append(">");
		for (Map<String, String> v : list) {
			long t = Long.parseLong(v.get("CreateTime"));
			sb.append("<Item").append(attrs("PNo", v.get("PNo"), "UserPNo", v.get("UserPNo"), "Org", v.get("Org"), "HospitalizationDate",
					v.get("HospitalizationDate"), "FullName", v.get("FullName"), "Mobile", v.get("Mobile"), "Hospital", v.get("Hospital"),
					"CreateTime", time("yyyy-MM-dd HH:mm", t), "CustomCreateTime", custom(t), "Summary", cut(v.get("InjuryDescription")),
					"StatusID", v.get("StatusID"), "StatusName", visitStatusName(v))).append("/>");
		}
		return sb.append("</Items>").toString();
	}

	/** One visit application, then its images, then the follow-ups on it (type 2060) with theirs. */
	public String getInjuryVisitByPNo(Req r) {
		Map<String, String> v = store.find("injuryVisit", "PNo", r.i("pno")), u = tokenUser(r);
		int userPNo = u == null ? 0 : Integer.parseInt(u.get("PNo"));
		StringBuilder sb = new StringBuilder("<Items").append(attrs("CurrentTime", now(), "AllowModifySeconds", modifySeconds())).append(">");
		if (v != null) {
			sb.append("<Item").append(attrs("PNo", v.get("PNo"), "UserPNo", v.get("UserPNo"), "Org", v.get("Org"), "HospitalizationDate",
					v.get("HospitalizationDate"), "FullName", v.get("FullName"), "Mobile", v.get("Mobile"), "Hospital", v.get("Hospital"),
					"CreateTime", time("yyyy-MM-dd HH:mm", Long.parseLong(v.get("CreateTime"))), "Age", v.get("Age"), "Sex",
					v.get("Sex").equals("1") ? "男" : "女", "Bed", v.get("Bed"), "InjuryDescription", v.get("InjuryDescription"),
					"StatusID", v.get("StatusID"), "StatusName", visitStatusName(v), "Department", v.get("Department"))).append("/>");
			for (Map<String, String> i : store.where("injuryVisitImage", "DataPNo", v.get("PNo")))
				sb.append("<ImageItem").append(attrs("PNo", i.get("PNo"), "DataPNo", v.get("PNo"), "DataTypeID", DATA_TYPE_INJURY_VISIT,
						"AttachmentID", i.get("PNo"), "Extension", i.get("Extension"))).append("/>");
			appendComments(sb, "CommentItem", comments(DATA_TYPE_INJURY_VISIT, v.get("PNo"), userPNo), userPNo);
		}
		return sb.append("</Items>").toString();
	}

	/** The hospitals of data.txt. */
	public String getInjuryVisitHospitalList(Req r) {
		List<String[]> hospitals = store.content("hospital");
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", hospitals.size())).append(">");
		for (String[] h : hospitals)
			sb.append("<Item").append(attrs("Hospital", h[0])).append("/>");
		return sb.append("</Items>").toString();
	}

	/** The user whose unexpired access_token came with the request, or null. */
	private Map<String, String> tokenUser(Req r) {
		Map<String, String> t = r.s("access_token").isEmpty() ? null : store.find("accessToken", "Token", r.s("access_token"));
		return t == null || Long.parseLong(t.get("Expires")) < System.currentTimeMillis() ? null : store.find("user", "PNo", t.get("UserPNo"));
	}

	private String visitStatusName(Map<String, String> visit) {
		String[] s = store.content("visitStatus", 0, visit.get("StatusID"));
		return s == null ? "" : s[1];
	}

	// ---------------------------------------------------------------- points, feedback replies, system messages, chat

	/** The share bonus (param recommendDownloadScore) for each share; "false" when no user is given. */
	public String shareScore(Req r) {
		Map<String, String> u = store.find("user", "PNo", r.i("userPNo"));
		if (u == null)
			return "false";
		addScore(u, Integer.parseInt(store.param("recommendDownloadScore")), "分享");
		return "true";
	}

	/** The user's points history, newest first, paged. */
	public String getDeviceUserScoreLog(Req r) {
		List<Map<String, String>> list = store.where("scoreLog", "UserPNo", r.i("userPNo"));
		Collections.reverse(list);
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", list.size(), "CurrentTime", now())).append(">");
		for (Map<String, String> s : page(list, r.i("pageSize"), r.i("pageIndex")))
			sb.append("<Item").append(attrs("Score", s.get("Score"), "Time", s.get("Time"), "SourceName", s.get("SourceName"),
					"CustomTime", custom(ms(s.get("Time"))))).append("/>");
		return sb.append("</Items>").toString();
	}

	/** The users with the most points (at most TOP_SCORE_USERS), most first. */
	public String getTopScoreUser(Req r) {
		List<Map<String, String>> users = new ArrayList<>(store.rows("user"));
		users.sort((a, b) -> Integer.parseInt(b.get("Score")) - Integer.parseInt(a.get("Score")));
		List<Map<String, String>> top = users.subList(0, Math.min(users.size(), TOP_SCORE_USERS));
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", top.size())).append(">");
		for (Map<String, String> u : top)
			sb.append("<Item").append(attrs("Score", u.get("Score"), "UserName", u.get("UserName"))).append("/>");
		return sb.append("</Items>").toString();
	}

	/** score||the percentage of the other users who have fewer points; "" for no user. */
	public String getUserScoreRank(Req r) {
		Map<String, String> u = store.find("user", "PNo", r.i("userPNo"));
		if (u == null)
			return "";
		int score = Integer.parseInt(u.get("Score")), lower = 0, others = store.rows("user").size() - 1;
		for (Map<String, String> o : store.rows("user"))
			lower += Integer.parseInt(o.get("Score")) < score ? 1 : 0;
		return score + "||" + (others < 1 ? 0 : lower * 100 / others);
	}

	/** One feedback item with its reply. */
	public String getAdviceByPNo(Req r) {
		Map<String, String> a = store.find("advice", "PNo", r.i("nPNo"));
		if (a == null)
			return "<Items></Items>";
		return "<Items><Item" + attrs("PNo", a.get("PNo"), "PostTime", time("yyyy-MM-dd HH:mm", Long.parseLong(a.get("PostTime"))),
				"ReplyFlag", a.get("ReplyFlag"), "ReplyReadFlag", a.get("ReplyReadFlag"), "Content", a.get("Content"), "ReplyContent",
				a.get("ReplyContent"), "ReplyTime", a.get("ReplyTime")) + "/></Items>";
	}

	/** Back office: staff reply (strContent) to feedback nPNo; "false" when there is none. */
	public String replyAdvice(Req r) {
		Map<String, String> a = store.find("advice", "PNo", r.i("nPNo"));
		if (a == null)
			return "false";
		a.put("ReplyFlag", "1");
		a.put("ReplyReadFlag", "0");
		a.put("ReplyContent", r.s("strContent"));
		a.put("ReplyTime", time("yyyy-MM-dd HH:mm", System.currentTimeMillis()));
		return "true";
	}

	/** The system messages for the user (those to all users and to him), newest first, paged, with his read flag. */
	public String getPushListPage(Req r) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> p : pushes())
			if (p.get("UserPNo").equals("0") || p.get("UserPNo").equals(String.valueOf(r.i("nUserPNo"))))
				list.add(0, p);
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", list.size(), "KeyPattern", "")).append(">");
		for (Map<String, String> p : page(list, r.i("nPageSize"), r.i("nPageIndex"))) {
			boolean read = false;
			for (Map<String, String> log : store.where("pushRead", "PushPNo", p.get("PNo")))
				read |= log.get("UserPNo").equals(String.valueOf(r.i("nUserPNo")));
			sb.append("<Item").append(attrs("PNo", p.get("PNo"), "DestTypeID", p.get("DestTypeID"), "Title", p.get("Title"), "Summary",
					cut(p.get("Content")), "CreateDate", p.get("CreateDate"), "CustomCreateDate", custom(ms(p.get("CreateDate"))),
					"ReadFlag", read ? 1 : 0)).append("/>");
		}
		return sb.append("</Items>").toString();
	}

	/** One system message, its content as the element's text. */
	public String getPushData(Req r) {
		pushes();
		Map<String, String> p = store.find("push", "PNo", r.i("pno"));
		if (p == null)
			return "<Items></Items>";
		return "<Items><Item" + attrs("PNo", p.get("PNo"), "DestTypeID", p.get("DestTypeID"), "Title", p.get("Title"), "CreateDate",
				p.get("CreateDate"), "CustomCreateDate", custom(ms(p.get("CreateDate")))) + ">" + esc(p.get("Content")) + "</Item></Items>";
	}

	/** Records that the user read the message, once. */
	public String insertPushReadLog(Req r) {
		pushes();
		if (store.find("push", "PNo", r.i("pushPNo")) == null)
			return "false";
		for (Map<String, String> log : store.where("pushRead", "PushPNo", r.i("pushPNo")))
			if (log.get("UserPNo").equals(String.valueOf(r.i("userPNo"))))
				return "true";
		store.insert("pushRead", "PushPNo", r.i("pushPNo"), "UserPNo", r.i("userPNo"), "Time", now());
		return "true";
	}

	/** The user's message to customer service (SourceType 1): its new id. */
	public String postChat(Req r) {
		if (r.s("chat").trim().isEmpty())
			return "0";
		return store.insert("chat", "UserPNo", r.i("userPNo"), "SourceType", 1, "Content", r.s("chat"), "CreateTime",
				System.currentTimeMillis()).get("PNo");
	}

	/** Back office: customer service's message to user userPNo (SourceType 2): its new id, which its push carries. */
	public String replyChat(Req r) {
		return store.insert("chat", "UserPNo", r.i("userPNo"), "SourceType", 2, "Content", r.s("chat"), "CreateTime",
				System.currentTimeMillis()).get("PNo");
	}

	/** Customer service's messages to the user newer than lastMsgID (his own the device has), oldest first. */
	public String getUnDownloadChat(Req r) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> c : store.where("chat", "UserPNo", r.i("userPNo")))
			if (c.get("SourceType").equals("2") && Long.parseLong(c.get("PNo")) > r.l("lastMsgID"))
				list.add(c);
		return chats(list);
	}

	/** The user's whole chat with customer service, both ways, oldest first. */
	public String getUserAllChat(Req r) {
		return chats(store.where("chat", "UserPNo", r.i("userPNo")));
	}

	private String chats(List<Map<String, String>> list) {
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", list.size(), "CurrentTime", now())).append(">");
		for (Map<String, String> c : list)
			sb.append("<Item").append(attrs("PKID", c.get("PNo"), "SourceType", c.get("SourceType"), "Content", c.get("Content"),
					"CreateTime", time("yyyy-MM-dd HH:mm:ss", Long.parseLong(c.get("CreateTime"))))).append("/>");
		return sb.append("</Items>").toString();
	}

	/** The push table, which first gets the system messages of data.txt (to all users). */
	private List<Map<String, String>> pushes() {
		if (!pushesLoaded)
			for (String[] p : store.content("push"))
				store.insert("push", "UserPNo", 0, "DestTypeID", 0, "Title", p[0], "CreateDate", p[1], "Content", p[2]);
		pushesLoaded = true;
		return store.rows("push");
	}

	/** The time of a "yyyy-MM-dd HH:mm:ss" text in ms. */
	private static long ms(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(time, e);
		}
	}

	// ---------------------------------------------------------------- reading, comments, ratings, favourites (articles)

	/** Counts a read of data item dataID (by userPNo, 0 when not logged in). */
	public String addDataItemReadLog(Req r) {
		store.insert("readLog", "DataID", r.i("dataID"), "UserPNo", r.i("userPNo"), "Time", now());
		return "true";
	}

	public String getLawData(Req r) {
		return lawData(r.s("nPKID").trim(), r.s("strKeyPattern"), DATA_TYPE_LAW);
	}

	/** A law item or interpretation (the Type 2 laws), opened as dataType 500. */
	public String getLawItemData(Req r) {
		return lawData(r.s("nPNo").trim(), r.s("strKeyPattern"), DATA_TYPE_LAW_ITEM);
	}

	/** A case with its full text; the searched words marked when a key pattern is sent. */
	public String getDataStoreData(Req r) {
		String[] c = store.content("case", 0, r.s("nPKID").trim()), t = c == null ? null : store.content("casetext", 0, c[0]);
		String[] keys = patternKeys(r.s("strKeyPattern"));
		if (c == null)
			return "<Items></Items>";
		return "<Items><Item" + attrs("ID", c[0], "Title", mark(c[1], keys), "CommentCount", commentCount(DATA_TYPE_CASE, c[0])) + ">"
				+ esc(mark(t == null ? c[2] : t[1], keys)) + "</Item></Items>";
	}

	/** A job vacancy with the address of the site it was posted on. */
	public String getJobData(Req r) {
		String[] j = store.content("job", 0, r.s("nPKID").trim()), keys = patternKeys(r.s("strKeyPattern"));
		if (j == null)
			return "<Items></Items>";
		return "<Items><Item" + attrs("ID", j[0], "CityName", j[1], "JobName", mark(j[2], keys), "CompanyName", j[3], "PublicTime", j[4],
				"SourceName", j[6], "SourceUrl", j[7], "CommentCount", commentCount(DATA_TYPE_JOB, j[0])) + ">"
				+ esc(mark(j[8], keys).replace("\n", "\r\n")) + "</Item></Items>";
	}

	/** The comments on the target that the user may see. */
	public String getCommentCount(Req r) {
		return String.valueOf(comments(r.i("nDataTypeID"), r.s("nDestPNo").trim(), r.i("userPNo")).size());
	}

	public String addCommentArgeeCount(Req r) {
		Map<String, String> c = store.find("comment", "PNo", r.i("nPKID"));
		if (c == null)
			return "false";
		c.put("AgreeCount", String.valueOf(Integer.parseInt(c.get("AgreeCount")) + 1));
		return "true";
	}

	/** Withdraws the owner's comment within AllowModifySeconds (or while being edited). */
	public String cancelComment(Req r) {
		Map<String, String> c = store.find("comment", "PNo", r.i("pkid"));
		int err = ownComment(c, r.i("nUserPNo"));
		if (err == 0) {
			store.rows("comment").remove(c);
			store.rows("commentImage").removeAll(store.where("commentImage", "CommentPKID", c.get("PNo")));
		}
		return errorCode(err);
	}

	public String startEditComment(Req r) {
		Map<String, String> c = store.find("comment", "PNo", r.i("pkid"));
		int err = ownComment(c, r.i("nUserPNo"));
		if (err == 0)
			c.put("Editing", "1");
		return errorCode(err);
	}

	/** New content and flags for the owner's comment; with files, they are its new images. */
	public String updateComment(Req r) {
		Map<String, String> c = store.find("comment", "PNo", r.i("pkid"));
		int err = ownComment(c, r.i("nUserPNo"));
		if (err == 0) {
			c.putAll(Map.of("Content", r.s("content"), "PrivateFlag", String.valueOf(r.i("privateFlag")), "PushFlag",
					String.valueOf(r.i("pushFlag")), "Editing", "0"));
			if (!r.files.isEmpty())
				store.rows("commentImage").removeAll(store.where("commentImage", "CommentPKID", c.get("PNo")));
			for (Part p : r.files)
				store.insert("commentImage", "CommentPKID", c.get("PNo"), "Extension", extension(p.fileName), "Data",
						Base64.getEncoder().encodeToString(p.data));
		}
		return errorCode(err);
	}

	/** A comment by nUserPNo on the target: "true", or "1" when the user's last comment is under 10 s old. */
	public String postComment(Req r) {
		for (Map<String, String> c : store.where("comment", "UserPNo", r.i("nUserPNo")))
			if (System.currentTimeMillis() - Long.parseLong(c.get("CreateTime")) < 10000)
				return "1";
		store.insert("comment", "DataTypeID", r.i("nDataTypeID"), "DestPNo", r.i("nDestPNo"), "UserPNo", r.i("nUserPNo"), "Content",
				r.s("strContent"), "PrivateFlag", r.i("nPrivateFlag"), "PushFlag", r.i("nPushFlag"), "AgreeCount", 0, "CreateTime",
				System.currentTimeMillis());
		Map<String, String> el = r.i("nDataTypeID") == DATA_TYPE_ENTRUST_CHAT ? store.find("entrustLawyer", "PNo", r.i("nDestPNo")) : null;
		if (el != null) {	// the chat on an entrust-lawyer record marks the record new for the other side
			Map<String, String> e = store.find("entrust", "PNo", el.get("EntrustPNo"));
			boolean byUser = e.get("UserPNo").equals(String.valueOf(r.i("nUserPNo")));
			el.put(byUser ? "UserNewFlag" : "LawyerNewFlag", "1");
			if (!byUser)
				e.put("NewFlag", "1");
		}
		return "true";
	}

	/** The target's likes and dislikes, and the vote of the user (of the device when nUserPNo < 1). */
	public String getCommentAttitudeInfo(Req r) {
		int good = 0, bad = 0;
		for (Map<String, String> a : attitudes(r.i("nDestType"), r.i("nDestPNo"))) {
			good += a.get("Attitude").equals("1") ? 1 : 0;
			bad += a.get("Attitude").equals("2") ? 1 : 0;
		}
		Map<String, String> mine = attitude(r);
		return "<Items><Item" + attrs("GoodCount", good, "BadCount", bad, "Attitude", mine == null ? 0 : mine.get("Attitude"))
				+ "/></Items>";
	}

	/** Records a vote (1 like, 2 dislike) once per user or device and target: "1" added, "0" voted before. */
	public String addCommentAttitude(Req r) {
		if (attitude(r) != null)
			return "0";
		store.insert("commentAttitude", "DestType", r.i("nDestType"), "DestPNo", r.i("nDestPNo"), "UserPNo", Math.max(r.i("nUserPNo"), 0),
				"DeviceID", r.s("strDeviceID"), "Attitude", r.i("nAttitude"));
		return "1";
	}

	/** Adds the target to the user's favourites (the device's when not logged in), with its title and summary. */
	public String addToFavorite(Req r) {
		String[] t = target(r.i("nDataTypeID"), r.s("nDataPNo").trim());
		if (t == null)
			return "false";
		if (isInFavorite(r).equals("false"))
			store.insert("favorite", "UserPNo", Math.max(r.i("nUserPNo"), 0), "DeviceID", r.s("strDeviceID"), "DataTypeID",
					r.i("nDataTypeID"), "DataPNo", r.i("nDataPNo"), "Title", t[0], "Summary", t[1]);
		return "true";
	}

	public String deleteFavoriteByUserPNo(Req r) {
		for (Map<String, String> f : store.where("favorite", "UserPNo", r.i("nUserPNo")))
			if (f.get("DataTypeID").equals(String.valueOf(r.i("nDataTypeID"))) && f.get("DataPNo").equals(String.valueOf(r.i("nDataPNo"))))
				return String.valueOf(store.rows("favorite").remove(f));
		return "false";
	}

	/** The user's favourites, newest first, paged. */
	public String getFavoriteByUserPNo(Req r) {
		List<Map<String, String>> list = store.where("favorite", "UserPNo", r.i("nUserPNo"));
		Collections.reverse(list);
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", list.size())).append(">");
		for (Map<String, String> f : page(list, 0, r.i("nPageIndex")))
			sb.append("<Item").append(attrs("PKID", f.get("PNo"), "DataPNo", f.get("DataPNo"), "Title", f.get("Title"), "Summary",
					f.get("Summary"), "DataTypeID", f.get("DataTypeID"), "DataTypeName", typeName(f.get("DataTypeID")))).append("/>");
		return sb.append("</Items>").toString();
	}

	private String lawData(String id, String keyPattern, int dataType) {
		String[] l = store.content("law", 0, id), t = l == null ? null : store.content("lawtext", 0, l[0]), keys = patternKeys(keyPattern);
		if (l == null)
			return "<Items></Items>";
		return "<Items><Item" + attrs("ID", l[0], "Title", mark(l[2], keys), "CommentCount", commentCount(dataType, l[0])) + ">"
				+ esc(mark(t == null ? l[3] : t[1], keys)) + "</Item></Items>";
	}

	/** The keys of a search's KeyPattern (the keys joined by "|"). */
	private static String[] patternKeys(String keyPattern) {
		return keys(keyPattern.replace('|', ' '));
	}

	/** {title, summary} of a question, data item, law, case or job; null when there is none. */
	private String[] target(int dataTypeID, String pno) {
		Map<String, String> q = dataTypeID == DATA_TYPE_QUESTION ? store.find("question", "PNo", pno) : null;
		String[] d = dataTypeID == DATA_TYPE_ITEM ? store.content("data", 0, pno) : null;
		String[] l = dataTypeID == DATA_TYPE_LAW || dataTypeID == DATA_TYPE_LAW_ITEM ? store.content("law", 0, pno) : null;
		String[] c = dataTypeID == DATA_TYPE_CASE ? store.content("case", 0, pno) : null;
		String[] j = dataTypeID == DATA_TYPE_JOB ? store.content("job", 0, pno) : null;
		return q != null ? new String[] { q.get("Title"), cut(q.get("Content")) } : d != null ? new String[] { d[4], d[5] }
				: l != null ? new String[] { l[2], l[3] } : c != null ? new String[] { c[1], c[2] }
				: j != null ? new String[] { j[2] + " " + j[3], j[5] } : null;
	}

	private static String typeName(String dataTypeID) {
		switch (Integer.parseInt(dataTypeID)) {
		case DATA_TYPE_QUESTION:
			return "提问";
		case DATA_TYPE_LAW:
		case DATA_TYPE_LAW_ITEM:
			return "法规";
		case DATA_TYPE_CASE:
			return "案例";
		case DATA_TYPE_JOB:
			return "职位";
		default:
			return "资讯";
		}
	}

	/** 0 when the user owns the comment and may still change it; 3 no such comment, 2 not allowed. */
	private int ownComment(Map<String, String> c, int userPNo) {
		if (c == null)
			return 3;
		boolean inTime = System.currentTimeMillis() - Long.parseLong(c.get("CreateTime")) <= modifySeconds() * 1000L;
		return c.get("UserPNo").equals(String.valueOf(userPNo)) && (inTime || "1".equals(c.get("Editing"))) ? 0 : 2;
	}

	private List<Map<String, String>> attitudes(int destType, int destPNo) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> a : store.where("commentAttitude", "DestPNo", destPNo))
			if (a.get("DestType").equals(String.valueOf(destType)))
				list.add(a);
		return list;
	}

	private Map<String, String> attitude(Req r) {
		for (Map<String, String> a : attitudes(r.i("nDestType"), r.i("nDestPNo")))
			if (r.i("nUserPNo") > 0 ? a.get("UserPNo").equals(String.valueOf(r.i("nUserPNo")))
					: a.get("UserPNo").equals("0") && a.get("DeviceID").equals(r.s("strDeviceID")))
				return a;
		return null;
	}

	/** The words of a search, split on blanks. */
	private static String[] keys(String text) {
		return text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+");
	}

	/** The text with each key marked in red, as HTML. */
	private static String mark(String text, String[] keys) {
		for (String k : keys)
			text = text.replace(k, "<font color=\"red\">" + k + "</font>");
		return text;
	}

	// ---------------------------------------------------------------- lawyers

	/** Lawyers (data.txt and applications), keyword in name, area, organization or address; by area, paged. */
	public String searchLawyer(Req r) {
		String keys = r.s("strKeys").trim();
		List<String[]> found = new ArrayList<>();
		for (String[] l : lawyers())
			if (keys.isEmpty() || (l[1] + areaName(l[3]) + l[6] + l[7]).contains(keys))
				found.add(l);
		found.sort((a, b) -> a[3].compareTo(b[3]));
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", found.size())).append(">");
		for (String[] l : page(found, r.i("nPageSize"), r.i("nPageIndex")))
			sb.append("<Item").append(attrs("RealName", l[1], "License", l[0], "AreaName", areaName(l[3]), "Summary", cut(l[11]),
					"Gender", l[2], "Grade", l[4], "PhotoFileName", l[10])).append("/>");
		return sb.append("</Items>").toString();
	}

	public String getLawyerData(Req r) {
		return lawyerData(lawyer(0, r.s("license").trim()));
	}

	public String getLawyerDataByUserPNo(Req r) {
		return lawyerData(lawyer(12, String.valueOf(r.i("userPNo"))));
	}

	/** The lawyer application of the token's user, with its three images (1 photo, 2 licence, 3 qualification). */
	public String getLawyerByUser(Req r) {
		Map<String, String> u = tokenUser(r), a = u == null ? null : store.find("lawyerApply", "UserPNo", u.get("PNo"));
		if (a == null)
			return "<Items></Items>";
		String[] ids = new String[3], files = new String[3];
		for (int type = 1; type <= 3; type++) {
			Map<String, String> i = lawyerImage(a.get("PNo"), type);
			ids[type - 1] = i == null ? "" : i.get("PNo");
			files[type - 1] = i == null ? "" : "Lawyer_" + a.get("PNo") + "_" + type + "_" + i.get("PNo") + i.get("Extension");
		}
		return "<Items><Item" + attrs("PNo", a.get("PNo"), "RealName", a.get("RealName"), "Mobile", a.get("Mobile"), "License",
				a.get("License"), "Organization", a.get("Organization"), "QualificationNumber", a.get("Qualification"), "Address",
				a.get("Address"), "CreateTime", a.get("CreateTime"), "PhotoID", ids[0], "LicenseImageID", ids[1], "QualificationImageID",
				ids[2], "PhotoFileName", files[0], "LicenseImageFileName", files[1], "QualificationImageFileName", files[2]) + ">"
				+ esc(a.get("Description")) + "</Item></Items>";
	}

	/** A lawyer application of the token's user; ErrorCode 1 missing data, 2 licence exists, 6 images missing. */
	public String addLawyer(Req r) {
		Map<String, String> u = tokenUser(r);
		int err = u == null || lawyerFieldMissing(r) ? 1 : lawyer(0, r.s("license").trim()) != null ? 2 : r.files.size() < 3 ? 6 : 0;
		if (err == 0) {
			Map<String, String> a = store.insert("lawyerApply", "UserPNo", u.get("PNo"), "CreateTime", now());
			saveLawyer(a, r);
		}
		return errorCode(err);
	}

	/** Updates application pno of the token's user (3 not the owner); an image part replaces the image of its place. */
	public String updateLawyer(Req r) {
		Map<String, String> u = tokenUser(r), a = store.find("lawyerApply", "PNo", r.i("pno"));
		String[] other = lawyer(0, r.s("license").trim());
		int err = u == null || a == null || lawyerFieldMissing(r) ? 1 : !a.get("UserPNo").equals(u.get("PNo")) ? 3
				: other != null && !other[13].equals(a.get("PNo")) ? 2 : 0;
		if (err == 0)
			saveLawyer(a, r);
		return errorCode(err);
	}

	/**
	 * The picture a download page asks for: LawyerImage.aspx (License or UserPNo), LawyerAllImage.ashx
	 * (pno, TypeID), EntrustImage.ashx, QuestionImage.ashx, CommentImage.ashx or, for a visit application, AttachmentImage.ashx
	 * (pno); null when there is none. Uploaded pictures are answered
	 * as they were sent; the lawyers of data.txt get a placeholder drawn for their photo file.
	 */
	byte[] uploadedImage(String page, Req r) throws IOException {
		Map<String, String> i = null;
		if (page.equals("LawyerImage.aspx")) {
			String[] l = r.has("License") ? lawyer(0, r.s("License")) : lawyer(12, r.s("UserPNo"));
			if (l == null || !l[13].isEmpty())
				i = l == null ? null : lawyerImage(l[13], 1);
			else
				return l[10].isEmpty() ? null : placeholder(l[10]);
		} else if (page.equals("LawyerAllImage.ashx"))
			i = lawyerImage(r.s("pno"), r.i("TypeID"));
		else if (page.equals("EntrustImage.ashx"))
			i = store.find("entrustImage", "PNo", r.s("pno"));
		else if (page.equals("QuestionImage.ashx"))
			i = store.find("questionImage", "PNo", r.s("pno").trim());
		else if (page.equals("CommentImage.ashx"))
			i = store.find("commentImage", "PNo", r.s("pno"));
		else if (page.equals("AttachmentImage.ashx") && r.i("DataTypeID") == DATA_TYPE_INJURY_VISIT)
			i = store.find("injuryVisitImage", "PNo", r.s("pno"));
		return i == null ? null : Base64.getDecoder().decode(i.get("Data"));
	}

	// ---------------------------------------------------------------- phone consultation (call licences)

	public String getMobileQuestionTelNum(Req r) {
		return store.param("askTelNum");
	}

	/** A consultation password for CallLawyerScore points: the password, or -1 when the points are too few. */
	public String insertUserCallLicense(Req r) {
		Map<String, String> u = store.find("user", "PNo", r.i("userPNo"));
		int cost = Integer.parseInt(store.param("callLawyerScore"));
		if (u == null)
			return "0";
		if (Integer.parseInt(u.get("Score")) < cost)
			return "-1";
		addScore(u, -cost, "电话咨询");
		String license = String.valueOf(100000 + random.nextInt(900000));
		store.insert("callLicense", "UserPNo", u.get("PNo"), "License", license, "TypeID", 1, "StatusID", 1, "CreateDate",
				System.currentTimeMillis(), "CloseDate", "", "CloseUserPNo", "");
		return license;
	}

	/** The user's passwords of the type; a lawyer gets the callers' passwords. Newest first. */
	public String getUserCallLicense(Req r) {
		Map<String, String> u = store.find("user", "PNo", r.i("userPNo"));
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> c : store.where("callLicense", "TypeID", r.i("typeID")))
			if (u != null && (u.get("Lawyer").equals("1") || c.get("UserPNo").equals(u.get("PNo"))))
				list.add(0, c);
		return callLicenses(list, list);
	}

	public String getAllCallLicense(Req r) {
		List<Map<String, String>> list = new ArrayList<>(store.rows("callLicense"));
		Collections.reverse(list);
		return callLicenses(list, page(list, r.i("pageSize"), r.i("pageIndex")));
	}

	public String getCallLicenseByPNo(Req r) {
		List<Map<String, String>> list = store.where("callLicense", "PNo", r.i("pno"));
		return callLicenses(list, list);
	}

	/** A lawyer marks a valid password used: "true", else "false". */
	public String closeCallLicense(Req r) {
		Map<String, String> c = store.find("callLicense", "PNo", r.i("pno")), lawyer = store.find("user", "PNo", r.i("closeUserPNo"));
		if (c == null || lawyer == null || !lawyer.get("Lawyer").equals("1") || licenseStatus(c) != 1)
			return "false";
		c.put("StatusID", "2");
		c.put("CloseDate", String.valueOf(System.currentTimeMillis()));
		c.put("CloseUserPNo", lawyer.get("PNo"));
		return "true";
	}

	// ---------------------------------------------------------------- entrusts

	/**
	 * An entrust (StatusID 1) of nUserPNo with its image parts; the lawyers of its area (all, when none
	 * is there) are notified. ErrorCode 1: the same content again within a minute; 3: no such user.
	 */
	public String addEntrust(Req r) {
		Map<String, String> u = store.find("user", "PNo", r.i("nUserPNo"));
		if (u == null)
			return errorCode(3);
		long now = System.currentTimeMillis();
		for (Map<String, String> e : store.where("entrust", "UserPNo", u.get("PNo")))
			if (e.get("Content").equals(r.s("strContent")) && now - Long.parseLong(e.get("PostTime")) < 60000)
				return errorCode(1);
		String pno = store.insert("entrust", "UserPNo", u.get("PNo"), "AreaID", r.i("nAreaID"), "AreaName", r.s("areaName"),
				"NickName", r.s("nickName"), "Content", r.s("strContent"), "StatusID", 1, "PostTime", now, "NewFlag", 0).get("PNo");
		for (Part p : r.files)
			store.insert("entrustImage", "EntrustPNo", pno, "Extension", extension(p.fileName), "Data",
					Base64.getEncoder().encodeToString(p.data));
		List<String[]> notified = new ArrayList<>();
		for (String[] l : store.content("lawyer"))
			if (l[3].equals(String.valueOf(r.i("nAreaID"))))
				notified.add(l);
		for (String[] l : notified.isEmpty() ? store.content("lawyer") : notified)
			store.insert("entrustLawyer", "EntrustPNo", pno, "License", l[0], "StatusID", 1, "PlanContent", "", "AcceptTime", "",
					"UserNewFlag", 1, "LawyerNewFlag", 0);
		return errorCode(0);
	}

	/** The lawyer of the token accepts the entrust-lawyer record nPNo with a plan: "true", else "false". */
	public String acceptEntrust(Req r) {
		Map<String, String> u = tokenUser(r), el = store.find("entrustLawyer", "PNo", r.i("nPNo"));
		String[] l = el == null ? null : lawyer(0, el.get("License"));
		if (u == null || l == null || !l[12].equals(u.get("PNo")) || !el.get("StatusID").equals("1"))
			return "false";
		el.put("StatusID", "3");
		el.put("PlanContent", r.s("strPlanContent"));
		el.put("AcceptTime", String.valueOf(System.currentTimeMillis()));
		el.put("LawyerNewFlag", "1");
		store.find("entrust", "PNo", el.get("EntrustPNo")).put("NewFlag", "1");
		return "true";
	}

	/** The entrusts offered to lawyer userPNo that the lawyer has not answered yet, newest first, paged. */
	public String getOpenEntrustList(Req r) {
		Map<String, String> u = store.find("user", "PNo", r.i("userPNo"));
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> el : store.rows("entrustLawyer")) {
			String[] l = lawyer(0, el.get("License"));
			if (u != null && l[12].equals(u.get("PNo")) && el.get("StatusID").equals("1"))
				list.add(0, el);
		}
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", list.size(), "KeyPattern", "", "CurrentTime", now()))
				.append(">");
		for (Map<String, String> el : page(list, 20, r.i("nPageIndex")))
			sb.append("<Item").append(entrustLawyerAttrs(store.find("entrust", "PNo", el.get("EntrustPNo")), el)).append("/>");
		return sb.append("</Items>").toString();
	}

	public String getEntrustList(Req r) {
		List<Map<String, String>> list = new ArrayList<>(store.rows("entrust"));
		Collections.reverse(list);
		return entrustList(list, r.i("nPageIndex"));
	}

	public String getUserEntrustList(Req r) {
		List<Map<String, String>> list = store.where("entrust", "UserPNo", r.i("nUserPNo"));
		Collections.reverse(list);
		return entrustList(list, r.i("nPageIndex"));
	}

	/** The entrust with its images and the lawyers who replied. */
	public String getEntrustByPNo(Req r) {
		Map<String, String> e = store.find("entrust", "PNo", r.i("nPNo"));
		StringBuilder sb = new StringBuilder("<Items").append(attrs("CurrentTime", now())).append(">");
		if (e != null) {
			Map<String, String> u = store.find("user", "PNo", e.get("UserPNo"));
			sb.append("<Item").append(attrs("PNo", e.get("PNo"), "PostTime", time("yyyy-MM-dd HH:mm", Long.parseLong(e.get("PostTime"))),
					"Content", e.get("Content"), "HappenPosition", e.get("AreaName"), "QuestionTitle", "", "QuestionContent", "",
					"TypeName", "委托律师", "UserName", u.get("UserName"), "RealName", u.get("RealName"), "UserPNo", u.get("PNo"),
					"NickName", e.get("NickName"), "StatusID", e.get("StatusID"), "AcceptLawyerCount", replied(e).size(),
					"AllLawyerCount", store.count("entrustLawyer", "EntrustPNo", e.get("PNo")))).append("/>");
			for (Map<String, String> i : store.where("entrustImage", "EntrustPNo", e.get("PNo")))
				sb.append("<ImageItem").append(attrs("PNo", i.get("PNo"), "EntrustPNo", e.get("PNo"), "AttachmentID", i.get("PNo"),
						"Extension", i.get("Extension"))).append("/>");
			for (Map<String, String> el : replied(e))
				sb.append("<LawyerItem").append(entrustLawyerAttrs(e, el)).append("/>");
		}
		return sb.append("</Items>").toString();
	}

	public String getEntrustLawyerListByEntrustPNo(Req r) {
		Map<String, String> e = store.find("entrust", "PNo", r.i("entrustPNo"));
		List<Map<String, String>> list = e == null ? new ArrayList<>() : replied(e);
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", list.size(), "KeyPattern", "", "CurrentTime", now()))
				.append(">");
		for (Map<String, String> el : list)
			sb.append("<Item").append(entrustLawyerAttrs(e, el)).append("/>");
		return sb.append("</Items>").toString();
	}

	/** One entrust-lawyer record with its entrust and its chat (comments of type 2050). */
	public String getEntrustLawyerByPNo(Req r) {
		Map<String, String> el = store.find("entrustLawyer", "PNo", r.i("nPNo"));
		StringBuilder sb = new StringBuilder("<Items").append(attrs("CurrentTime", now())).append(">");
		if (el != null) {
			Map<String, String> e = store.find("entrust", "PNo", el.get("EntrustPNo")), u = store.find("user", "PNo", e.get("UserPNo"));
			String[] l = lawyer(0, el.get("License"));
			Map<String, String> lu = store.find("user", "PNo", l[12]);
			List<Map<String, String>> chat = comments(DATA_TYPE_ENTRUST_CHAT, el.get("PNo"), 0);
			String accept = el.get("AcceptTime").isEmpty() ? "" : time("yyyy-MM-dd HH:mm:ss", Long.parseLong(el.get("AcceptTime")));
			sb.append("<Item").append(attrs("PNo", el.get("PNo"), "EntrustPNo", e.get("PNo"), "PostTime",
					time("yyyy-MM-dd HH:mm", Long.parseLong(e.get("PostTime"))), "Content", e.get("Content"), "HappenPosition",
					e.get("AreaName"), "QuestionTitle", "", "QuestionContent", "", "TypeName", "委托律师", "EntrustUserPNo", u.get("PNo"),
					"UserName", u.get("UserName"), "EntrustLawyerStatusID", el.get("StatusID"), "EntrustLawyerStatusName",
					entrustLawyerStatus(el), "EntrustStatusID", e.get("StatusID"), "EntrustStatusName", "委托中", "PlanContent",
					el.get("PlanContent"), "PayMoney", 0, "LawyerComment", "", "LawyerPoint", 0, "CustomerComment", "", "CustomerPoint", 0,
					"LawyerPNo", l[12], "LawyerRealName", l[1], "LawyerUserName", lu == null ? "" : lu.get("UserName"), "PublicFlag", 0,
					"Address", l[7], "AcceptTime", accept, "CustomAcceptTime", accept.isEmpty() ? "" : custom(Long.parseLong(el.get("AcceptTime"))),
					"CloseTime", "", "CompleteTime", "", "Latitude", l[8], "Longitude", l[9], "CommentCount", chat.size(), "UserNewFlag",
					el.get("UserNewFlag"), "LawyerNewFlag", el.get("LawyerNewFlag"), "LawyerPhotoName", l[10])).append("/>");
			appendComments(sb, "ChatItem", chat, 0);
		}
		return sb.append("</Items>").toString();
	}

	public String getEntrustLawyerChat(Req r) {
		List<Map<String, String>> chat = comments(DATA_TYPE_ENTRUST_CHAT, String.valueOf(r.i("nPNo")), 0);
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", chat.size(), "DataTitle", "", "CurrentTime", now(),
				"AllowModifySeconds", modifySeconds())).append(">");
		appendComments(sb, "Item", chat, 0);
		return sb.append("</Items>").toString();
	}

	public String addEntrustCall(Req r) {
		store.insert("entrustCall", "EntrustLawyerPNo", r.i("pno"), "CallNumber", r.s("callNumber"), "UserPNo", r.i("userPNo"), "Time", now());
		return "true";
	}

	public String removeNewFlag(Req r) {
		return setFlag(store.find("entrust", "PNo", r.i("nPNo")), "NewFlag");
	}

	public String removeLawyerNewFlag(Req r) {
		return setFlag(store.find("entrustLawyer", "PNo", r.i("nPNo")), "LawyerNewFlag");
	}

	private String setFlag(Map<String, String> row, String flag) {
		if (row == null)
			return "false";
		row.put(flag, "0");
		return "true";
	}

	private String areaName(String areaID) {
		String[] a = store.content("area", 0, areaID);
		return a == null ? "" : a[2];
	}

	/**
	 * The lawyers as data.txt's fields (License, RealName, Gender, AreaID, Grade, Mobile, Organization,
	 * Address, Latitude, Longitude, PhotoFile, Description), then [12] the PNo of the user registered with
	 * that mobile ("0" when none) and [13] the PNo of the application ("" for data.txt's lawyers).
	 */
	private List<String[]> lawyers() {
		List<String[]> list = new ArrayList<>();
		for (String[] l : store.content("lawyer")) {
			Map<String, String> u = store.find("user", "UserName", l[5]);
			String[] x = Arrays.copyOf(l, 14);
			x[12] = u == null ? "0" : u.get("PNo");
			x[13] = "";
			list.add(x);
		}
		for (Map<String, String> a : store.rows("lawyerApply")) {
			Map<String, String> u = store.find("user", "PNo", a.get("UserPNo")), photo = lawyerImage(a.get("PNo"), 1);
			list.add(new String[] { a.get("License"), a.get("RealName"), u.get("Sex"), u.get("AreaID"), "", a.get("Mobile"),
					a.get("Organization"), a.get("Address"), "", "", photo == null ? "" : "LawyerPhoto_" + photo.get("PNo") + photo.get("Extension"),
					a.get("Description"), a.get("UserPNo"), a.get("PNo") });
		}
		return list;
	}

	/** The first lawyer whose field i (see lawyers()) equals value, or null. */
	private String[] lawyer(int i, String value) {
		for (String[] l : lawyers())
			if (l[i].equals(value))
				return l;
		return null;
	}

	private String lawyerData(String[] l) {
		return l == null ? "<Items></Items>" : "<Items><Item" + attrs("RealName", l[1], "AreaName", areaName(l[3]), "License", l[0],
				"Gender", l[2], "Grade", l[4], "AreaID", l[3], "PhotoFileName", l[10]) + ">" + esc(l[11]) + "</Item></Items>";
	}

	private Map<String, String> lawyerImage(String applyPNo, int type) {
		for (Map<String, String> i : store.where("lawyerImage", "LawyerPNo", applyPNo))
			if (i.get("TypeID").equals(String.valueOf(type)))
				return i;
		return null;
	}

	private static boolean lawyerFieldMissing(Req r) {
		return r.s("name").trim().isEmpty() || r.s("mobile").trim().isEmpty() || r.s("license").trim().isEmpty()
				|| r.s("qualification").trim().isEmpty();
	}

	/** Stores the fields of the request in the application, and its image parts in the order photo, licence, qualification. */
	private void saveLawyer(Map<String, String> a, Req r) {
		a.put("RealName", r.s("name").trim());
		a.put("Mobile", r.s("mobile").trim());
		a.put("License", r.s("license").trim());
		a.put("Qualification", r.s("qualification").trim());
		a.put("Organization", r.s("organization"));
		a.put("Address", r.s("address"));
		a.put("Description", r.s("description"));
		for (int type = 1; type <= Math.min(3, r.files.size()); type++) {
			Part p = r.files.get(type - 1);
			store.rows("lawyerImage").remove(lawyerImage(a.get("PNo"), type));
			store.insert("lawyerImage", "LawyerPNo", a.get("PNo"), "TypeID", type, "Extension", extension(p.fileName), "Data",
					Base64.getEncoder().encodeToString(p.data));
		}
	}

	/** A plain placeholder picture in a colour of its own, for content whose real picture cannot be had. */
	private static byte[] placeholder(String file) throws IOException {
		BufferedImage img = new BufferedImage(110, 150, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((file.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
		g.fillRect(0, 0, 110, 150);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** 1 valid, 2 used, 3 expired (a valid password lasts two days). */
	private static int licenseStatus(Map<String, String> c) {
		int status = Integer.parseInt(c.get("StatusID"));
		return status == 1 && System.currentTimeMillis() - Long.parseLong(c.get("CreateDate")) > 2 * 86400000L ? 3 : status;
	}

	private String callLicenses(List<Map<String, String>> all, List<Map<String, String>> shown) {
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", all.size(), "CurrentTime", now())).append(">");
		for (Map<String, String> c : shown) {
			Map<String, String> u = store.find("user", "PNo", c.get("UserPNo")), closer = store.find("user", "PNo", c.get("CloseUserPNo"));
			long created = Long.parseLong(c.get("CreateDate"));
			String closed = c.get("CloseDate").isEmpty() ? "" : time("yyyy-MM-dd HH:mm:ss", Long.parseLong(c.get("CloseDate")));
			int status = licenseStatus(c);
			sb.append("<Item").append(attrs("PNo", c.get("PNo"), "UserPNo", c.get("UserPNo"), "UserName", u == null ? "" : u.get("UserName"),
					"License", c.get("License"), "TypeID", c.get("TypeID"), "TypeName", "电话咨询", "StatusID", status, "StatusName",
					status == 1 ? "有效" : status == 2 ? "已用" : "已过期", "Remark", "", "CreateDate", time("yyyy-MM-dd HH:mm:ss", created),
					"CloseDate", closed, "CustomCreateDate", custom(created), "CustomCloseDate", closed.isEmpty() ? ""
							: custom(Long.parseLong(c.get("CloseDate"))), "CloseUserName", closer == null ? "" : closer.get("UserName"),
					"CloseUserPNo", c.get("CloseUserPNo"))).append("/>");
		}
		return sb.append("</Items>").toString();
	}

	/** The entrust-lawyer records of the entrust whose lawyer has replied (accepted it). */
	private List<Map<String, String>> replied(Map<String, String> e) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> el : store.where("entrustLawyer", "EntrustPNo", e.get("PNo")))
			if (!el.get("StatusID").equals("1"))
				list.add(el);
		return list;
	}

	private static String entrustLawyerStatus(Map<String, String> el) {
		return el.get("StatusID").equals("1") ? "等待回复" : "已接受";
	}

	/** [E-LAWYER] attributes; UserPNo is the lawyer's user. */
	private String entrustLawyerAttrs(Map<String, String> e, Map<String, String> el) {
		String[] l = lawyer(0, el.get("License"));
		long post = Long.parseLong(e.get("PostTime"));
		String accept = el.get("AcceptTime").isEmpty() ? "" : time("yyyy-MM-dd HH:mm:ss", Long.parseLong(el.get("AcceptTime")));
		return attrs("EntrustPNo", e.get("PNo"), "EntrustLawyerPNo", el.get("PNo"), "Summary", cut(e.get("Content")), "EntrustStatusID",
				e.get("StatusID"), "EntrustLawyerStatusID", el.get("StatusID"), "EntrustLawyerStatusName", entrustLawyerStatus(el),
				"PostTime", time("yyyy-MM-dd HH:mm", post), "Status", entrustLawyerStatus(el), "CustomPostTime", custom(post), "CommentCount",
				commentCount(DATA_TYPE_ENTRUST_CHAT, el.get("PNo")), "TypeName", "委托律师", "HappenPosition", e.get("AreaName"), "UserName",
				l[1], "UserPNo", l[12], "Address", l[7], "PlanContent", el.get("PlanContent"), "AcceptTime", accept, "CustomAcceptTime",
				accept.isEmpty() ? "" : custom(Long.parseLong(el.get("AcceptTime"))), "LawyerName", l[1], "Latitude", l[8], "Longitude", l[9],
				"UserNewFlag", el.get("UserNewFlag"), "LawyerNewFlag", el.get("LawyerNewFlag"), "LawyerPhotoName", l[10]);
	}

	/** [E-USER] list, page nPageIndex of 20. */
	private String entrustList(List<Map<String, String>> list, int pageIndex) {
		StringBuilder sb = new StringBuilder("<Items").append(attrs("TotalCount", list.size(), "KeyPattern", "", "CurrentTime", now()))
				.append(">");
		for (Map<String, String> e : page(list, 20, pageIndex)) {
			Map<String, String> u = store.find("user", "PNo", e.get("UserPNo"));
			long post = Long.parseLong(e.get("PostTime"));
			sb.append("<Item").append(attrs("PNo", e.get("PNo"), "Summary", cut(e.get("Content")), "PostTime", time("yyyy-MM-dd HH:mm", post),
					"Status", "委托中", "CustomPostTime", custom(post), "CommentCount", 0, "TypeName", "委托律师", "HappenPosition",
					e.get("AreaName"), "UserName", u.get("UserName"), "RealName", e.get("NickName"), "UserPNo", u.get("PNo"), "StatusID",
					e.get("StatusID"), "AcceptLawyerCount", replied(e).size(), "AllLawyerCount", store.count("entrustLawyer", "EntrustPNo",
					e.get("PNo")), "NewFlag", e.get("NewFlag"), "LawyerPhotoName", "")).append("/>");
		}
		return sb.append("</Items>").toString();
	}

	// ---------------------------------------------------------------- accounts: QQ/WeChat, mobile, names, passwords, contact

	/** A QQ user is found or made by openid (name "qq" and its PNo, the nickname as real name, a mobile still to bind). */
	public String qqLogin(Req r) {
		return thirdPartyLogin("QQOpenID", r.s("openID"), "qq", r.s("nickname"), r.s("deviceID"));
	}

	/** A WeChat user is found or made by the code the WeChat stand-in hands out, which stands for the WeChat identity. */
	public String weixinLogin(Req r) {
		// The code itself is stored as the identity here, while WeChat's sign-in has the server
		// trade each single-use code for the user's openid, so a new code comes with every
		// sign-in.
		return thirdPartyLogin("WeixinID", r.s("code"), "wx", "", r.s("deviceID"));
	}

	public String getBindMobileCheckCode(Req r) {
		return sendCode(r.s("mobile").trim(), "绑定手机");
	}

	public String bindMobileByQQ(Req r) {
		return bindMobile(r, "QQOpenID");
	}

	public String bindMobileByWeixin(Req r) {
		return bindMobile(r, "WeixinID");
	}

	/** The new login name gets the code; 2 when a user has that name. */
	public String getChangeUserNameCheckCode(Req r) {
		String user = r.s("user").trim();
		return store.find("user", "UserName", user) != null ? errorCode(2) : sendCode(user, "修改登录名");
	}

	/** {"ErrorCode":n,"errmsg":..,"LoginGUID":..}: 1 wrong code, 2 name taken, 5 wrong login name or password. */
	public String changeUserName(Req r) {
		Map<String, String> u = store.find("user", "UserName", r.s("loginName").trim());
		String name = r.s("newLoginName").trim();
		int err = u == null || !u.get("Pwd").equals(r.s("pwd")) ? 5 : store.find("user", "UserName", name) != null ? 2
				: !takeCode(name, r.s("checkCode")) ? 1 : 0;
		if (err != 0)
			return "{\"ErrorCode\":" + err + ",\"errmsg\":\"\"}";
		u.put("UserName", name);
		String guid = store.insert("loginGuid", "Guid", newToken(), "UserName", name).get("Guid");
		return "{\"ErrorCode\":0,\"errmsg\":\"\",\"LoginGUID\":" + q(guid) + "}";
	}

	public String updateUserContact(Req r) {
		Map<String, String> u = store.find("user", "PNo", r.i("userPNo"));
		if (u == null)
			return "false";
		for (String[] f : new String[][] { { "RealName", "realName" }, { "Mobile", "mobile" }, { "Email", "email" },
				{ "Phone", "phone" }, { "QQ", "qq" }, { "Address", "address" } })
			u.put(f[0], r.s(f[1]).trim());
		return "true";
	}

	/** The contact details stored by updateUserContact ("" where none). */
	public String getUserContactInfo(Req r) {
		Map<String, String> u = store.find("user", "PNo", r.i("userPNo"));
		if (u == null)
			return "<Items></Items>";
		StringBuilder sb = new StringBuilder("<Items><Item").append(attrs("PNo", u.get("PNo"), "CreateDate", u.get("CreateDate"),
				"MustBindMobile", u.get("MustBindMobile")));
		for (String f : new String[] { "UserName", "RealName", "Mobile", "Email", "Phone", "QQ", "Address" })
			sb.append(attrs(f, u.getOrDefault(f, "")));
		return sb.append("/></Items>").toString();
	}

	/** Ends that remembered login: "true" when the GUID was the name's. */
	public String logoutUser(Req r) {
		Map<String, String> g = store.find("loginGuid", "Guid", r.s("loginGuid"));
		if (g == null || !g.get("UserName").equals(r.s("loginName")))
			return "false";
		store.rows("loginGuid").remove(g);
		return "true";
	}

	/**
	 * With checkCode (loginName, checkCode, newPwd): {"ErrorCode":n}, 2 no such user, 4 wrong code. Without (user):
	 * a code goes to the mobile or e-mail and the reset record number comes back; -2 no such user, -6 too frequent.
	 */
	public String resetUserPassword(Req r) {
		if (r.has("checkCode")) {
			Map<String, String> u = loginUser(r.s("loginName"));
			int err = u == null ? 2 : !takeCode(r.s("loginName").trim(), r.s("checkCode")) ? 4 : 0;
			if (err == 0)
				u.put("Pwd", r.s("newPwd"));
			return errorCode(err);
		}
		Map<String, String> u = loginUser(r.s("user"));
		if (u == null)
			return "-2";
		if (!sendCode(r.s("user").trim(), "重置密码").equals(errorCode(0)))
			return "-6";
		return store.insert("passwordReset", "UserPNo", u.get("PNo"), "LoginName", r.s("user").trim(), "Time", now()).get("PNo");
	}

	/** 2 when no user has that login name (or e-mail), 4 too frequent. */
	public String getResetPasswordCheckCode(Req r) {
		return loginUser(r.s("user")) == null ? errorCode(2) : sendCode(r.s("user").trim(), "重置密码");
	}

	public String changeUserPassword(Req r) {
		Map<String, String> u = store.find("user", "UserName", r.s("user").trim());
		if (u == null || !u.get("Pwd").equals(r.s("oldPwd")) || r.s("newPwd").isEmpty())
			return "false";
		u.put("Pwd", r.s("newPwd"));
		return "true";
	}

	private String thirdPartyLogin(String idField, String id, String prefix, String nickname, String deviceID) {
		if (id.trim().isEmpty())
			return "false||0||||0||||1";
		Map<String, String> u = store.find("user", idField, id);
		if (u == null) {
			u = store.insert("user", "UserName", "", "Pwd", "", "DeviceID", deviceID, "AreaID", 0, "RealName", nickname, "Sex", "",
					"Score", 0, "Lawyer", 0, "MustBindMobile", 1, "CreateDate", now(), idField, id);
			u.put("UserName", prefix + u.get("PNo"));
		}
		u.put("DeviceID", deviceID);
		String guid = store.insert("loginGuid", "Guid", newToken(), "UserName", u.get("UserName")).get("Guid");
		String[] t = issueTokens(u, deviceID);
		return loginReply(u, guid) + "||" + t[0] + "||" + t[1] + "||" + t[2];
	}

	/**
	 * The mobile, with the code sent to it, becomes the QQ/WeChat user's login name; 4 wrong code, 2 taken, 1 no such
	 * user. The call names no device: the tokens are bound to the one of the user's last QQ/WeChat sign-in.
	 */
	private String bindMobile(Req r, String idField) {
		Map<String, String> u = store.find("user", "PNo", r.i("userPNo"));
		String mobile = r.s("mobile").trim();
		int err = u == null || u.get(idField) == null ? 1 : store.find("user", "UserName", mobile) != null ? 2
				: !takeCode(mobile, r.s("checkCode")) ? 4 : 0;
		if (err != 0)
			return "false||0||||0||" + mobile + "||" + err;
		u.put("UserName", mobile);
		u.put("MustBindMobile", "0");
		String guid = store.insert("loginGuid", "Guid", newToken(), "UserName", mobile).get("Guid");
		String[] t = issueTokens(u, u.get("DeviceID"));
		return loginReply(u, guid) + "||" + t[0] + "||" + t[1] + "||" + t[2];
	}

	/** The user of a login name, or of an e-mail stored with the contact details. */
	private Map<String, String> loginUser(String name) {
		Map<String, String> u = store.find("user", "UserName", name.trim());
		return u != null || name.trim().isEmpty() ? u : store.find("user", "Email", name.trim());
	}

	// ---------------------------------------------------------------- search, case library, laws, news, training, jobs

	/** Data items (of column pid; -1 all columns) whose stored texts hold every key, newest first, paged, keys marked. */
	public String searchDataItem(Req r) {
		String[] keys = keys(r.s("keys"));
		List<String[]> found = new ArrayList<>();
		for (String[] d : store.content("data"))
			if ((r.i("pid") == -1 || d[1].equals(r.s("pid").trim())) && holdsAll(keys, d, 4))
				found.add(d);
		found.sort((a, b) -> b[6].compareTo(a[6]));
		StringBuilder sb = listHead(found.size(), keys);
		for (String[] d : page(found, 0, r.i("pageIndex")))
			sb.append(dataRow(d, keys));
		return sb.append("</Items>").toString();
	}

	/** The other items of the item's column, newest first, in pages of 5 (the links an article shows). */
	public String getDataItemRelationListPage(Req r) {
		String[] item = store.content("data", 0, r.s("pno").trim());
		List<String[]> found = new ArrayList<>();
		for (String[] d : store.content("data"))
			if (item != null && d[1].equals(item[1]) && !d[0].equals(item[0]))
				found.add(d);
		found.sort((a, b) -> b[6].compareTo(a[6]));
		StringBuilder sb = listHead(found.size(), new String[0]);
		for (String[] d : page(found, 5, r.i("pageIndex")))
			sb.append(dataRow(d, new String[0]));
		return sb.append("</Items>").toString();
	}

	public String getDataItemCommentCountList(Req r) {
		return commentCounts(DATA_TYPE_ITEM, r.s("pnos"));
	}

	/** Cases whose fields or full text (casetext) hold every key, paged, keys marked. */
	public String searchCase(Req r) {
		String[] keys = keys(r.s("strKeys"));
		List<String[]> found = new ArrayList<>();
		for (String[] c : store.content("case")) {
			String[] text = store.content("casetext", 0, c[0]);
			if (holdsAll(keys, c, 1) || text != null && holdsAll(keys, text, 1))
				found.add(c);
		}
		return caseList(found, keys, r.i("pageIndex"));
	}

	/** All cases, paged. */
	public String getCaseList(Req r) {
		return caseList(store.content("case"), new String[0], r.i("nPageIndex"));
	}

	/** The default cases: the first page of all. */
	public String getCaseDefaultList(Req r) {
		return caseList(store.content("case"), new String[0], 1);
	}

	/** Laws whose fields, or one of whose items (the lines of its lawtext), hold every key, paged, keys marked. */
	public String searchLawContainItem(Req r) {
		String[] keys = keys(r.s("strKeys"));
		List<String[]> found = new ArrayList<>();
		for (String[] l : store.content("law")) {
			String[] text = store.content("lawtext", 0, l[0]);
			boolean hit = holdsAll(keys, l, 2);
			for (String item : text == null ? new String[0] : text[1].split("\n"))
				hit |= holdsAll(keys, new String[] { item }, 0);
			if (hit)
				found.add(l);
		}
		return lawList(found, keys, r.i("nPageIndex"));
	}

	/** The default laws: the first page of all. */
	public String getLawDefaultList(Req r) {
		return lawList(store.content("law"), new String[0], 1);
	}

	/** {"Position":ms} the user (0 a guest) last saved for the video, 0 when none. */
	public String getVideoPosition(Req r) {
		Map<String, String> p = videoPosition(r.i("userPNo"), r.i("videoPNo"));
		return "{\"Position\":" + (p == null ? 0 : p.get("Position")) + "}";
	}

	public String addVideoPosition(Req r) {
		Map<String, String> p = videoPosition(r.i("userPNo"), r.i("videoPNo"));
		if (p == null)
			store.insert("videoPosition", "UserPNo", r.i("userPNo"), "VideoPNo", r.i("videoPNo"), "Position", r.i("position"));
		else
			p.put("Position", String.valueOf(r.i("position")));
		return errorCode(0);
	}

	/** Jobs in the city (by name) whose stored texts hold every key, newest first, paged, keys marked. */
	public String searchJob(Req r) {
		String[] keys = keys(r.s("strKeys"));
		List<String[]> found = new ArrayList<>();
		for (String[] j : store.content("job"))
			if (j[1].equals(r.s("strCity").trim()) && holdsAll(keys, j, 2))
				found.add(j);
		found.sort((a, b) -> b[4].compareTo(a[4]));
		StringBuilder sb = listHead(found.size(), keys);
		for (String[] j : page(found, 0, r.i("nPageIndex")))
			sb.append("<Item").append(attrs("ID", j[0], "CityName", j[1], "JobName", mark(j[2], keys), "CompanyName", mark(j[3], keys),
					"PublicTime", j[4], "Summary", mark(j[5], keys))).append("/>");
		return sb.append("</Items>").toString();
	}

	/** A training video the app plays: a stand-in file for each video file name data.txt gives, else null. */
	byte[] videoFile(String name) {
		for (String[] d : store.content("data"))
			if (!name.isEmpty() && d[8].equals(name))
				return ("Stand-in video " + name).getBytes(StandardCharsets.UTF_8);
		return null;
	}

	/** True when every key is in one of the record's fields from index from on. */
	private static boolean holdsAll(String[] keys, String[] rec, int from) {
		String text = String.join("\n", Arrays.copyOfRange(rec, from, rec.length));
		for (String k : keys)
			if (!text.contains(k))
				return false;
		return keys.length > 0;
	}

	/** <Items TotalCount KeyPattern CurrentTime>; the KeyPattern is the keys joined by "|". */
	private static StringBuilder listHead(int total, String[] keys) {
		return new StringBuilder("<Items").append(attrs("TotalCount", total, "KeyPattern", String.join("|", keys), "CurrentTime",
				now())).append(">");
	}

	private String dataRow(String[] d, String[] keys) {
		return "<Item" + attrs("ID", d[0], "Title", mark(d[4], keys), "Summary", mark(d[5], keys), "CreateDate", d[6], "SmallImage",
				d[7], "TypeID", DATA_TYPE_ITEM, "VideoFileName", d[8], "CommentCount", commentCount(DATA_TYPE_ITEM, d[0])) + "/>";
	}

	private String caseList(List<String[]> cases, String[] keys, int pageIndex) {
		StringBuilder sb = listHead(cases.size(), keys);
		for (String[] c : page(cases, 0, pageIndex))
			sb.append("<Item").append(attrs("ID", c[0], "Title", mark(c[1], keys), "Summary", mark(c[2], keys), "CommentCount",
					commentCount(DATA_TYPE_CASE, c[0]))).append("/>");
		return sb.append("</Items>").toString();
	}

	private String lawList(List<String[]> laws, String[] keys, int pageIndex) {
		StringBuilder sb = listHead(laws.size(), keys);
		for (String[] l : page(laws, 0, pageIndex))
			sb.append("<Item").append(attrs("ID", l[0], "Title", mark(l[2], keys), "Summary", mark(l[3], keys), "Type", l[1],
					"CommentCount", commentCount(DATA_TYPE_LAW, l[0]))).append("/>");
		return sb.append("</Items>").toString();
	}

	private Map<String, String> videoPosition(int userPNo, int videoPNo) {
		for (Map<String, String> p : store.where("videoPosition", "UserPNo", userPNo))
			if (p.get("VideoPNo").equals(String.valueOf(videoPNo)))
				return p;
		return null;
	}

	// ---------------------------------------------------------------- asking lawyers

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

	/**
	 * A tip order of the token's user (total_fee in fen) for the lawyer who answered the question, unpaid until a
	 * payment is reported; the WeChat Pay prepay parameters of the order. errorcode 1 not logged in, 3 no such answer.
	 */
	public String rewardLawyer(Req r) {
		Map<String, String> u = tokenUser(r);
		Map<String, String> q = store.find("question", "PNo", r.i("questionPNo")), l = store.find("user", "PNo", r.i("lawyerPNo"));
		int err = u == null ? 1 : q == null || l == null || r.i("total_fee") < 1 ? 3 : 0;
		if (err != 0)
			return "{\"errorcode\":" + err + ",\"errmsg\":" + q(err == 1 ? "未登录" : "没有此回复") + "}";
		Map<String, String> o = store.insert("reward", "UserPNo", u.get("PNo"), "TotalFee", r.i("total_fee"), "LawyerPNo",
				l.get("PNo"), "QuestionPNo", q.get("PNo"), "TradeStatusID", 0, "PayTime", "", "CreateTime", now());
		// The prepay id, nonce and sign are made up here: in WeChat Pay the prepay id comes from
		// WeChat's unified order, and sign is the MD5 or HMAC-SHA256 signature of these parameters
		// under the merchant key, not a Java hash code.
		String nonce = newToken(), stamp = String.valueOf(System.currentTimeMillis() / 1000), prepay = "wx" + stamp + o.get("PNo");
		return "{\"errorcode\":0,\"errmsg\":\"\",\"appid\":\"YOUR_WEIXIN_APP_ID\",\"partnerid\":\"1900000109\",\"prepayid\":" + q(prepay)
				+ ",\"package\":\"Sign=WXPay\",\"noncestr\":" + q(nonce) + ",\"timestamp\":" + q(stamp) + ",\"sign\":"
				+ q(Integer.toHexString((prepay + nonce + stamp).hashCode()).toUpperCase()) + "}";
	}

	/** The token user's tip orders, newest first, paged. */
	public String getRewardLawyerListByUser(Req r) {
		Map<String, String> u = tokenUser(r);
		List<Map<String, String>> list = u == null ? new ArrayList<>() : store.where("reward", "UserPNo", u.get("PNo"));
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
