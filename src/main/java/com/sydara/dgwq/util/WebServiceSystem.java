/*
 * Every public method is a one-line wrapper that names an endpoint and lists its fields as
 * alternating name and value arguments. call, upload and text choose the reply shape, and all
 * three lead into post, which builds the whole body in memory, sends it with a fixed length and
 * turns the HTTP result into a ResultData. The only shared state is the static AccessToken and
 * ServerAddress, read on every request, so changing either affects all instances at once. Boolean
 * wrappers pass the text reply through isTrue, and the integer wrapper parses it.
 */
package com.sydara.dgwq.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * The app's web-service client: every method is an HTTP POST to ServerAddress + method name, with
 * its parameters (and access_token) as UTF-8 form fields, or as multipart/form-data parts plus the
 * existing files when it takes a String[] of file paths. The reply body is the data string;
 * a transport failure gives ResultData(false, "", message, 999000), and "" for String methods.
 */
public class WebServiceSystem {
	/**
	 * Read by each post, so a token set after login applies to every later request from any
	 * instance; an empty token is still sent as an empty access_token field.
	 */
	public static String AccessToken = "";
	/**
	 * Method names are appended with no separator, so the address must end with /; the property is
	 * read once, when the class initializes, so it has to be set before then.
	 */
	public static String ServerAddress = System.getProperty("dgwq.server", "http://127.0.0.1:8700/");

	/**
	 * Multipart framing needs CRLF line endings; a bare newline does not delimit parts.
	 */
	private static final String CRLF = "\r\n";

	private ResultData call(String method, Object... nameValues) {
		// Passing null files selects the url-encoded form in post.
		return post(method, null, null, nameValues);
	}

	private ResultData upload(String method, String fileField, String[] files, Object... nameValues) {
		// A null file array becomes an empty one, so the request stays multipart even with no
		// files, unlike call.
		return post(method, fileField, files == null ? new String[0] : files, nameValues);
	}

	private String text(String method, Object... nameValues) {
		ResultData rd = call(method, nameValues);
		// A failure and an empty successful reply both give "", so String callers cannot tell them
		// apart.
		return rd.isSucc() ? rd.getData().toString() : "";
	}

	/** files == null: a url-encoded form; otherwise multipart with each existing file as a fileField part. */
	private ResultData post(String method, String fileField, String[] files, Object... nameValues) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(ServerAddress + method).openConnection();
			// 10 s to connect and 30 s per read; a timeout throws and becomes a 999000 failure
			// below.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// The body is built fully in memory first so that its exact length is known for
			// setFixedLengthStreamingMode; uploaded files therefore sit in memory whole.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (files == null) {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// access_token always comes first; names are appended raw and only values are
				// URL-encoded.
				StringBuilder sb = new StringBuilder("access_token=").append(URLEncoder.encode(value(AccessToken), "UTF-8"));
				// Arguments come in pairs, the name at the even index and the value after it; an
				// odd count makes nameValues[i + 1] throw, which the catch turns into a failure.
				// With an empty token, ("user", "a b", "bRemember", true) gives
				// access_token=&user=a+b&bRemember=true.
				for (int i = 0; i < nameValues.length; i += 2)
					sb.append('&').append(nameValues[i]).append('=').append(URLEncoder.encode(value(nameValues[i + 1]), "UTF-8"));
				body.write(sb.toString().getBytes("UTF-8"));
			} else {
				// The time-based boundary only needs to be unlikely to occur inside any part.
				String boundary = "----dgwq" + System.currentTimeMillis();
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				part(body, boundary, "access_token", null, value(AccessToken).getBytes("UTF-8"));
				// Names are cast to String here, so a non-String name throws ClassCastException
				// and becomes a failure result.
				for (int i = 0; i < nameValues.length; i += 2)
					part(body, boundary, (String) nameValues[i], null, value(nameValues[i + 1]).getBytes("UTF-8"));
				// Paths that name no regular file, including null (tried as ""), are skipped
				// silently; each remaining file becomes its own part under the same fileField
				// name.
				for (String path : files) {
					File f = new File(path == null ? "" : path);
					if (f.isFile())
						part(body, boundary, fileField, f.getName(), readAll(new FileInputStream(f)));
				}
				// The closing delimiter adds -- after the boundary; without it the body has no
				// marked end.
				body.write(("--" + boundary + "--" + CRLF).getBytes("UTF-8"));
			}
			// Must be set before getOutputStream; it fixes the Content-Length and stops the
			// connection from buffering the body a second time.
			conn.setFixedLengthStreamingMode(body.size());
			OutputStream out = conn.getOutputStream();
			body.writeTo(out);
			out.close();
			// getResponseCode completes the request and waits for the status line.
			int status = conn.getResponseCode();
			// Only 200 counts as success; any other status becomes a failure whose message carries
			// the code and reason phrase, e.g. "HTTP 500 Internal Server Error".
			if (status != HttpURLConnection.HTTP_OK)
				return new ResultData(false, "", "HTTP " + status + " " + conn.getResponseMessage(), 999000);
			// The reply body is decoded as UTF-8, whatever charset the response declares.
			return new ResultData(true, new String(readAll(conn.getInputStream()), "UTF-8"), "", 0);
		} catch (Exception e) {
			// Every exception, from a malformed URL to a read timeout, yields the same 999000
			// code, with e.toString() as the message.
			return new ResultData(false, "", e.toString(), 999000);
		} finally {
			// disconnect runs on every path, after the reply, if any, has been read fully.
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String value(Object v) {
		// null becomes an empty field; numbers and booleans use toString, e.g. 42 and true.
		return v == null ? "" : v.toString();
	}

	private static void part(ByteArrayOutputStream body, String boundary, String name, String fileName, byte[] data) throws Exception {
		// Each part starts with --boundary and a Content-Disposition line; file parts add a
		// filename and a Content-Type line.
		StringBuilder head = new StringBuilder("--").append(boundary).append(CRLF)
				.append("Content-Disposition: form-data; name=\"").append(name).append('"');
		if (fileName != null) {
			// The type is guessed from the file name's extension, e.g. image/jpeg for a.jpg;
			// unknown names fall back to application/octet-stream.
			String type = URLConnection.guessContentTypeFromName(fileName);
			head.append("; filename=\"").append(fileName).append('"').append(CRLF)
				.append("Content-Type: ").append(type == null ? "application/octet-stream" : type);
		}
		// The blank line separates headers from data, and the CRLF after the data ends the part
		// before the next boundary.
		head.append(CRLF).append(CRLF);
		body.write(head.toString().getBytes("UTF-8"));
		body.write(data);
		body.write(CRLF.getBytes("UTF-8"));
	}

	private static byte[] readAll(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Reads in 8 KB chunks until read returns -1; the stream is closed in finally even
			// when reading fails.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static boolean isTrue(String reply) {
		// Trimmed and case-insensitive, so "True\n" counts; the "" that text gives on failure
		// reads as false.
		return reply.trim().equalsIgnoreCase("true");
	}

	/**
	 * bRemember is sent as the text true or false, and the whole reply is returned as ResultData
	 * data for the caller to parse.
	 */
	public ResultData checkUserLogin(String user, String pwd, boolean bRemember, String deviceID) {
		return call("checkUserLogin", "user", user, "pwd", pwd, "bRemember", bRemember, "deviceID", deviceID);
	}

	public ResultData qqLogin(String openID, String nickname, int appID, String deviceID) {
		return call("qqLogin", "openID", openID, "nickname", nickname, "appID", appID, "deviceID", deviceID);
	}

	/**
	 * The code is passed through as given; no exchange happens on the client.
	 */
	public ResultData weixinLogin(String code, int appID, String deviceID) {
		return call("weixinLogin", "code", code, "appID", appID, "deviceID", deviceID);
	}

	/**
	 * bindMobileByQQ and bindMobileByWeixin send the same four fields to different endpoints.
	 */
	public ResultData bindMobileByQQ(int userPNo, String mobile, int appID, String checkCode) {
		return call("bindMobileByQQ", "userPNo", userPNo, "mobile", mobile, "appID", appID, "checkCode", checkCode);
	}

	public ResultData bindMobileByWeixin(int userPNo, String mobile, int appID, String checkCode) {
		return call("bindMobileByWeixin", "userPNo", userPNo, "mobile", mobile, "appID", appID, "checkCode", checkCode);
	}

	/**
	 * This overload sends no checkCode and returns only the reply text, "" on failure; the
	 * five-argument overload calls the same endpoint with a checkCode and returns ResultData.
	 */
	public String registerUser(String user, String pwd, String deviceID, int areaID) {
		return text("registerUser", "user", user, "pwd", pwd, "deviceID", deviceID, "areaID", areaID);
	}

	public ResultData registerUser(String user, String pwd, String deviceID, int areaID, String checkCode) {
		return call("registerUser", "user", user, "pwd", pwd, "deviceID", deviceID, "areaID", areaID, "checkCode", checkCode);
	}

	/**
	 * Check-code requests return ResultData only; no code is kept on the client.
	 */
	public ResultData getRegCheckCode(String user) {
		return call("getRegCheckCode", "user", user);
	}

	public ResultData getBindMobileCheckCode(String mobile, int appID) {
		return call("getBindMobileCheckCode", "mobile", mobile, "appID", appID);
	}

	public ResultData getChangeUserNameCheckCode(String user) {
		return call("getChangeUserNameCheckCode", "user", user);
	}

	public ResultData changeUserName(String loginName, String pwd, String newLoginName, String checkCode) {
		return call("changeUserName", "loginName", loginName, "pwd", pwd, "newLoginName", newLoginName, "checkCode", checkCode);
	}

	/**
	 * Every contact field is always sent, so a null argument goes out as an empty value instead of
	 * being left out.
	 */
	public ResultData updateUserContact(int userPNo, String realName, String mobile, String email, String phone, String qq, String address) {
		return call("updateUserContact", "userPNo", userPNo, "realName", realName, "mobile", mobile, "email", email,
				"phone", phone, "qq", qq, "address", address);
	}

	/**
	 * Returns the raw reply text, where "" may mean failure or an empty reply.
	 */
	public String logoutUser(String loginName, String loginGuid) {
		return text("logoutUser", "loginName", loginName, "loginGuid", loginGuid);
	}

	public ResultData checkRememberUserLogin(String loginName, String loginGuid) {
		return call("checkRememberUserLogin", "loginName", loginName, "loginGuid", loginGuid);
	}

	/**
	 * Same endpoint as the three-argument overload below; the two requests differ only in which
	 * fields are present.
	 */
	public ResultData resetUserPassword(String user) {
		return call("resetUserPassword", "user", user);
	}

	/**
	 * checkCode is an int here, so leading zeros are gone before sending: a typed 0123 goes out as
	 * 123.
	 */
	public ResultData changeUserPasswordByReset(int resetPNo, int checkCode, String newPwd) {
		return call("changeUserPasswordByReset", "resetPNo", resetPNo, "checkCode", checkCode, "newPwd", newPwd);
	}

	public ResultData resetUserPassword(String loginName, int checkCode, String newPwd) {
		return call("resetUserPassword", "loginName", loginName, "checkCode", checkCode, "newPwd", newPwd);
	}

	public ResultData getResetPasswordCheckCode(String user) {
		return call("getResetPasswordCheckCode", "user", user);
	}

	public String getUserPassword(String user) {
		return text("getUserPassword", "user", user);
	}

	public String changeUserPassword(String user, String oldPwd, String newPwd) {
		return text("changeUserPassword", "user", user, "oldPwd", oldPwd, "newPwd", newPwd);
	}

	/**
	 * Returns the reply text without interpreting it, so the caller does the comparison.
	 */
	public String isExistUser(String user) {
		return text("isExistUser", "user", user);
	}

	public String isLawyer(int userPNo) {
		return text("isLawyer", "userPNo", userPNo);
	}

	public String signScore(int userPNo) {
		return text("signScore", "userPNo", userPNo);
	}

	public String shareScore(int userPNo) {
		return text("shareScore", "userPNo", userPNo);
	}

	/**
	 * score goes out as decimal text with no range check here.
	 */
	public String addUserScore(int userPNo, int score) {
		return text("addUserScore", "userPNo", userPNo, "score", score);
	}

	public ResultData getUserInfo(int userPNo) {
		return call("getUserInfo", "userPNo", userPNo);
	}

	/** The user is the one the access token belongs to. */
	public ResultData getUserBaseInfo() {
		return call("getUserBaseInfo");
	}

	public ResultData getUserScoreRank(int userPNo) {
		return call("getUserScoreRank", "userPNo", userPNo);
	}

	public ResultData getUserContactInfo(int userPNo) {
		return call("getUserContactInfo", "userPNo", userPNo);
	}

	/**
	 * Page size comes before page index here, the reverse of getAllCallLicense; on the wire the
	 * field names, not the order, carry the meaning.
	 */
	public ResultData getDeviceUserScoreLog(int userPNo, int pageSize, int pageIndex) {
		return call("getDeviceUserScoreLog", "userPNo", userPNo, "pageSize", pageSize, "pageIndex", pageIndex);
	}

	public ResultData getTopScoreUser() {
		return call("getTopScoreUser");
	}

	public ResultData insertUserCallLicense(int userPNo) {
		return call("insertUserCallLicense", "userPNo", userPNo);
	}

	public ResultData getUserCallLicense(int userPNo, int typeID) {
		return call("getUserCallLicense", "userPNo", userPNo, "typeID", typeID);
	}

	public ResultData getAllCallLicense(int pageIndex, int pageSize) {
		return call("getAllCallLicense", "pageIndex", pageIndex, "pageSize", pageSize);
	}

	public ResultData getCallLicenseByPNo(int pno) {
		return call("getCallLicenseByPNo", "pno", pno);
	}

	public ResultData closeCallLicense(int pno, int closeUserPNo) {
		return call("closeCallLicense", "pno", pno, "closeUserPNo", closeUserPNo);
	}

	/**
	 * Exchanges login name and password for a token reply; the result is not stored in AccessToken
	 * here, so callers must set it themselves.
	 */
	public ResultData createToken(String loginName, String pwd, String deviceID) {
		return call("createToken", "loginName", loginName, "pwd", pwd, "deviceID", deviceID);
	}

	/**
	 * Also leaves AccessToken untouched; storing the new token is up to the caller.
	 */
	public ResultData refreshToken(String refreshToken, String deviceID) {
		return call("refreshToken", "refreshToken", refreshToken, "deviceID", deviceID);
	}

	/**
	 * imageIDs travels as one text field, unlike addQuestion, which uploads the image files
	 * themselves.
	 */
	public ResultData postQuestion(String title, String content, int userPNo, String deviceID, int areaID, String imageIDs) {
		return call("postQuestion", "title", title, "content", content, "userPNo", userPNo, "deviceID", deviceID,
				"areaID", areaID, "imageIDs", imageIDs);
	}

	/**
	 * Images go out as parts named aImages, while the other upload methods use files; each
	 * endpoint has its own part name.
	 */
	public ResultData addQuestion(String title, String content, int userPNo, String deviceID, int areaID, String[] aImages, int typeID) {
		return upload("addQuestion", "aImages", aImages, "title", title, "content", content, "userPNo", userPNo,
				"deviceID", deviceID, "areaID", areaID, "typeID", typeID);
	}

	public ResultData getUserQuestionList(int userPNo) {
		return call("getUserQuestionList", "userPNo", userPNo);
	}

	public ResultData getQuestionListByLawyer(int userPNo, int pageIndex) {
		return call("getQuestionListByLawyer", "userPNo", userPNo, "pageIndex", pageIndex);
	}

	public ResultData getQuestionImageList(int questionPNo) {
		return call("getQuestionImageList", "questionPNo", questionPNo);
	}

	public ResultData getRelationQuestionList(int questionPNo) {
		return call("getRelationQuestionList", "questionPNo", questionPNo);
	}

	public ResultData getRelationQuestionListPage(int questionPNo, int pageIndex) {
		return call("getRelationQuestionListPage", "questionPNo", questionPNo, "pageIndex", pageIndex);
	}

	public ResultData getOtherQuestionListPage(int userPNo, int exceptQuestionPNo, int pageIndex, int pageSize) {
		return call("getOtherQuestionListPage", "userPNo", userPNo, "exceptQuestionPNo", exceptQuestionPNo,
				"pageIndex", pageIndex, "pageSize", pageSize);
	}

	/**
	 * Booleans go out as true or false, and every filter is always sent, even when it is zero or
	 * false.
	 */
	public ResultData searchQuestion(String key, int replyFlag, int replyUserID, boolean exceptReplyUser, int postUserID,
			boolean exceptPostUser, int pageIndex, int closeFlag) {
		return call("searchQuestion", "key", key, "replyFlag", replyFlag, "replyUserID", replyUserID,
				"exceptReplyUser", exceptReplyUser, "postUserID", postUserID, "exceptPostUser", exceptPostUser,
				"pageIndex", pageIndex, "closeFlag", closeFlag);
	}

	public ResultData replyQuestion2(int replyUserPNo, int questionPNo, String replyContent) {
		return call("replyQuestion2", "replyUserPNo", replyUserPNo, "questionPNo", questionPNo, "replyContent", replyContent);
	}

	public ResultData getQuestion(int pkid, int requestUserPNo) {
		return call("getQuestion", "pkid", pkid, "requestUserPNo", requestUserPNo);
	}

	public ResultData getQuestionAll(int pkid, int userPNo) {
		return call("getQuestionAll", "pkid", pkid, "userPNo", userPNo);
	}

	public ResultData getCommonReplyList(int userPNo) {
		return call("getCommonReplyList", "userPNo", userPNo);
	}

	public ResultData getCommonReplyList(int userPNo, int pageIndex) {
		return call("getCommonReplyList", "userPNo", userPNo, "pageIndex", pageIndex);
	}

	public ResultData getCommentQuestionList(int userPNo, int pageIndex) {
		return call("getCommentQuestionList", "userPNo", userPNo, "pageIndex", pageIndex);
	}

	/**
	 * questionPNos is one text field, so any list separator must be built by the caller.
	 */
	public ResultData getQuestionCommentCountList(String questionPNos) {
		return call("getQuestionCommentCountList", "questionPNos", questionPNos);
	}

	public ResultData closeQuestionComment(int questionPNo) {
		return call("closeQuestionComment", "questionPNo", questionPNo);
	}

	public ResultData addQuestionOnline(int questionPNo, int userPNo) {
		return call("addQuestionOnline", "questionPNo", questionPNo, "userPNo", userPNo);
	}

	public ResultData deleteQuestionOnline(int questionPNo, int userPNo) {
		return call("deleteQuestionOnline", "questionPNo", questionPNo, "userPNo", userPNo);
	}

	public String bookQuestion(int replyUserPNo, int questionPNo) {
		return text("bookQuestion", "replyUserPNo", replyUserPNo, "questionPNo", questionPNo);
	}

	public String unBookQuestion(int questionPNo) {
		return text("unBookQuestion", "questionPNo", questionPNo);
	}

	/** True when the reply is "true". */
	public boolean questionReplyed(int questionPNo) {
		// A transport failure also yields false, the same as any reply other than true.
		return isTrue(text("questionReplyed", "questionPNo", questionPNo));
	}

	public ResultData cancelQuestion(int questionPNo, int userPNo) {
		return call("cancelQuestion", "questionPNo", questionPNo, "userPNo", userPNo);
	}

	public ResultData startEditQuestion(int questionPNo, int userPNo) {
		return call("startEditQuestion", "questionPNo", questionPNo, "userPNo", userPNo);
	}

	/**
	 * files may be null, which still sends a multipart body with no file parts.
	 */
	public ResultData updateQuestion(int questionPNo, int userPNo, String title, String content, String[] files) {
		return upload("updateQuestion", "files", files, "questionPNo", questionPNo, "userPNo", userPNo,
				"title", title, "content", content);
	}

	public ResultData getRewardLawyerFlag(int questionPNo) {
		return call("getRewardLawyerFlag", "questionPNo", questionPNo);
	}

	/** The number in the reply, 0 when there is none. */
	public int getIncomeTaxStart() {
		try {
			// A failure gives "", which fails to parse and returns 0, as does any non-integer
			// reply such as 5000.00.
			return Integer.parseInt(text("getIncomeTaxStart").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Amounts stay strings, so whatever decimal format the caller used is sent unchanged.
	 */
	public ResultData computeIncomeTax(String salary, String subFee, String start) {
		return call("computeIncomeTax", "salary", salary, "subFee", subFee, "start", start);
	}

	public ResultData computeYearAwardTax(String yearAward, String monthBase) {
		return call("computeYearAwardTax", "yearAward", yearAward, "monthBase", monthBase);
	}

	public ResultData queryZFGJJ(int areaID, String cardNo, String num, String numType) {
		return call("queryZFGJJ", "areaID", areaID, "cardNo", cardNo, "num", num, "numType", numType);
	}

	public ResultData queryMinimumWage(int areaID) {
		return call("queryMinimumWage", "areaID", areaID);
	}

	/**
	 * Returns the list as raw reply text for the caller to parse.
	 */
	public String getTryoutTimeList() {
		return text("getTryoutTimeList");
	}

	public String getYearHolidayDayList() {
		return text("getYearHolidayDayList");
	}

	public ResultData getArea() {
		return call("getArea");
	}

	public ResultData getAreaGroup() {
		return call("getAreaGroup");
	}

	public ResultData getConstContent(int pno) {
		return call("getConstContent", "pno", pno);
	}

	public ResultData getConstContentMore(String pnos) {
		return call("getConstContentMore", "pnos", pnos);
	}

	public ResultData getConstContentAll() {
		return call("getConstContentAll");
	}

	public String getMobileCaseSearchUrl() {
		return text("getMobileCaseSearchUrl");
	}

	public String getMobileLawSearchUrl() {
		return text("getMobileLawSearchUrl");
	}

	public String getMobileLawSearchResultUrl() {
		return text("getMobileLawSearchResultUrl");
	}

	public String getMobileCaseSearchResultUrl() {
		return text("getMobileCaseSearchResultUrl");
	}

	public String getMobileQuestionReceiveNum() {
		return text("getMobileQuestionReceiveNum");
	}

	public String getRegReceiveNum() {
		return text("getRegReceiveNum");
	}

	public String getMobileQuestionTelNum() {
		return text("getMobileQuestionTelNum");
	}

	public ResultData getParameter() {
		return call("getParameter");
	}

	public ResultData getStartParameterAndRemark() {
		return call("getStartParameterAndRemark");
	}

	public ResultData getStartParameter() {
		return call("getStartParameter");
	}

	public ResultData getOnlineLawyerParameter() {
		return call("getOnlineLawyerParameter");
	}

	public ResultData getOnlineLawyerParameterAndRemark() {
		return call("getOnlineLawyerParameterAndRemark");
	}

	public ResultData getAllScore() {
		return call("getAllScore");
	}

	public String getAbout() {
		return text("getAbout");
	}

	/**
	 * Field names go out exactly as written, prefixes included, e.g. nUserPNo=5; the file parts
	 * follow the text fields in the body.
	 */
	public ResultData addEntrust(int nUserPNo, int nAreaID, String strContent, String[] files, String areaName, String nickName) {
		return upload("addEntrust", "files", files, "nUserPNo", nUserPNo, "nAreaID", nAreaID, "strContent", strContent,
				"areaName", areaName, "nickName", nickName);
	}

	public ResultData addEntrustAction(int nUserPNo, int nEntrustPNo, int nActionType, String strActionContent) {
		return call("addEntrustAction", "nUserPNo", nUserPNo, "nEntrustPNo", nEntrustPNo, "nActionType", nActionType,
				"strActionContent", strActionContent);
	}

	public ResultData acceptEntrust(int nPNo, String strPlanContent) {
		return call("acceptEntrust", "nPNo", nPNo, "strPlanContent", strPlanContent);
	}

	/**
	 * completeEntrust and closeEntrust send identical field sets and differ only in endpoint.
	 */
	public ResultData completeEntrust(int nPNo, int nLawyerPoint, String strLawyerComment, int nPayMoney, int nPublicFlag) {
		return call("completeEntrust", "nPNo", nPNo, "nLawyerPoint", nLawyerPoint, "strLawyerComment", strLawyerComment,
				"nPayMoney", nPayMoney, "nPublicFlag", nPublicFlag);
	}

	public ResultData closeEntrust(int nPNo, int nLawyerPoint, String strLawyerComment, int nPayMoney, int nPublicFlag) {
		return call("closeEntrust", "nPNo", nPNo, "nLawyerPoint", nLawyerPoint, "strLawyerComment", strLawyerComment,
				"nPayMoney", nPayMoney, "nPublicFlag", nPublicFlag);
	}

	public ResultData customerCommentLawyer(int nPNo, int nCustomerPoint, String strCustomerComment) {
		return call("customerCommentLawyer", "nPNo", nPNo, "nCustomerPoint", nCustomerPoint,
				"strCustomerComment", strCustomerComment);
	}

	public ResultData addEntrustCall(int pno, String callNumber, int userPNo) {
		return call("addEntrustCall", "pno", pno, "callNumber", callNumber, "userPNo", userPNo);
	}

	public ResultData getEntrustList(int nPageIndex) {
		return call("getEntrustList", "nPageIndex", nPageIndex);
	}

	public ResultData getOpenEntrustList(int userPNo, int nPageIndex) {
		return call("getOpenEntrustList", "userPNo", userPNo, "nPageIndex", nPageIndex);
	}

	public ResultData getEntrustLawyerList(int userPNo, int statusID, int nPageIndex) {
		return call("getEntrustLawyerList", "userPNo", userPNo, "statusID", statusID, "nPageIndex", nPageIndex);
	}

	public ResultData getEntrustLawyerListByEntrustPNo(int entrustPNo) {
		return call("getEntrustLawyerListByEntrustPNo", "entrustPNo", entrustPNo);
	}

	public ResultData getUserEntrustList(int nUserPNo, int nPageIndex) {
		return call("getUserEntrustList", "nUserPNo", nUserPNo, "nPageIndex", nPageIndex);
	}

	public ResultData getEntrustByPNo(int nPNo, int userPNo) {
		return call("getEntrustByPNo", "nPNo", nPNo, "userPNo", userPNo);
	}

	public ResultData getEntrustLawyerByPNo(int nPNo) {
		return call("getEntrustLawyerByPNo", "nPNo", nPNo);
	}

	public ResultData getEntrustLawyerChat(int nPNo) {
		return call("getEntrustLawyerChat", "nPNo", nPNo);
	}

	public ResultData getEntrustImageList(int nEntrustPNo) {
		return call("getEntrustImageList", "nEntrustPNo", nEntrustPNo);
	}

	public ResultData removeUserNewFlag(int nPNo) {
		return call("removeUserNewFlag", "nPNo", nPNo);
	}

	public ResultData removeLawyerNewFlag(int nPNo) {
		return call("removeLawyerNewFlag", "nPNo", nPNo);
	}

	public ResultData removeNewFlag(int nPNo) {
		return call("removeNewFlag", "nPNo", nPNo);
	}

	/**
	 * The shorter overload leaves nPageIndex out entirely instead of sending a default.
	 */
	public ResultData searchLawFullText(String strKeys, int nAreaID) {
		return call("searchLawFullText", "strKeys", strKeys, "nAreaID", nAreaID);
	}

	public ResultData searchLawFullText(String strKeys, int nAreaID, int nPageIndex) {
		return call("searchLawFullText", "strKeys", strKeys, "nAreaID", nAreaID, "nPageIndex", nPageIndex);
	}

	public ResultData searchLawContainItem(String strKeys, int nAreaID, int nPageIndex) {
		return call("searchLawContainItem", "strKeys", strKeys, "nAreaID", nAreaID, "nPageIndex", nPageIndex);
	}

	public ResultData getLawDefaultList(int nAreaID) {
		return call("getLawDefaultList", "nAreaID", nAreaID);
	}

	public ResultData getCommonLawList(int nPageIndex) {
		return call("getCommonLawList", "nPageIndex", nPageIndex);
	}

	public ResultData getDeviceCommonLawList(int nPageIndex) {
		return call("getDeviceCommonLawList", "nPageIndex", nPageIndex);
	}

	public ResultData getLawData(int nPKID) {
		return call("getLawData", "nPKID", nPKID);
	}

	/**
	 * Adds strKeyPattern to the one-argument overload's request; that overload sends no pattern
	 * field at all.
	 */
	public ResultData getLawData(int nPKID, String strKeyPattern) {
		return call("getLawData", "nPKID", nPKID, "strKeyPattern", strKeyPattern);
	}

	public ResultData getLawItemData(int nPNo, String strKeyPattern) {
		return call("getLawItemData", "nPNo", nPNo, "strKeyPattern", strKeyPattern);
	}

	public ResultData getLawKuaiData(int nPNo, String strKeyPattern) {
		return call("getLawKuaiData", "nPNo", nPNo, "strKeyPattern", strKeyPattern);
	}

	public ResultData getLawCommentCountList(String questionPNos) {
		return call("getLawCommentCountList", "questionPNos", questionPNos);
	}

	/**
	 * As with postQuestion, images travel as IDs in one field; addComment below uploads files
	 * instead.
	 */
	public ResultData postComment(int nDataTypeID, int nDestPNo, int nUserPNo, String strContent, int nPrivateFlag, int nPushFlag,
			String imageIDs) {
		return call("postComment", "nDataTypeID", nDataTypeID, "nDestPNo", nDestPNo, "nUserPNo", nUserPNo,
				"strContent", strContent, "nPrivateFlag", nPrivateFlag, "nPushFlag", nPushFlag, "imageIDs", imageIDs);
	}

	public ResultData addComment(int nDataTypeID, int nDestPNo, int nUserPNo, String strContent, int nPrivateFlag, int nPushFlag,
			String[] files) {
		return upload("addComment", "files", files, "nDataTypeID", nDataTypeID, "nDestPNo", nDestPNo, "nUserPNo", nUserPNo,
				"strContent", strContent, "nPrivateFlag", nPrivateFlag, "nPushFlag", nPushFlag);
	}

	public ResultData getCommentCount(int nDataTypeID, int nDestPNo, int userPNo) {
		return call("getCommentCount", "nDataTypeID", nDataTypeID, "nDestPNo", nDestPNo, "userPNo", userPNo);
	}

	public ResultData addCommentArgeeCount(int nPKID) {
		return call("addCommentArgeeCount", "nPKID", nPKID);
	}

	public ResultData getCommentByUserPNo(int nUserPNo, int nPageIndex) {
		return call("getCommentByUserPNo", "nUserPNo", nUserPNo, "nPageIndex", nPageIndex);
	}

	public ResultData getCommentByDestPNo(int nDataTypeID, int nDestPNo, int requestUserPNo, int nPageIndex) {
		return call("getCommentByDestPNo", "nDataTypeID", nDataTypeID, "nDestPNo", nDestPNo, "requestUserPNo", requestUserPNo,
				"nPageIndex", nPageIndex);
	}

	public ResultData getCommentAttitudeInfo(int nUserPNo, String strDeviceID, int nDestType, int nDestPNo) {
		return call("getCommentAttitudeInfo", "nUserPNo", nUserPNo, "strDeviceID", strDeviceID, "nDestType", nDestType,
				"nDestPNo", nDestPNo);
	}

	public ResultData addCommentAttitude(int nUserPNo, String strDeviceID, int nDestType, int nDestPNo, int nAttitude) {
		return call("addCommentAttitude", "nUserPNo", nUserPNo, "strDeviceID", strDeviceID, "nDestType", nDestType,
				"nDestPNo", nDestPNo, "nAttitude", nAttitude);
	}

	public ResultData cancelComment(int pkid, int nUserPNo) {
		return call("cancelComment", "pkid", pkid, "nUserPNo", nUserPNo);
	}

	public ResultData startEditComment(int pkid, int nUserPNo) {
		return call("startEditComment", "pkid", pkid, "nUserPNo", nUserPNo);
	}

	/** files may be null (no file parts are sent then). */
	public ResultData updateComment(int pkid, int nUserPNo, String content, int privateFlag, int pushFlag, String[] files) {
		return upload("updateComment", "files", files, "pkid", pkid, "nUserPNo", nUserPNo, "content", content,
				"privateFlag", privateFlag, "pushFlag", pushFlag);
	}

	public ResultData searchLawyer(String strKeys, int nPageSize, int nPageIndex) {
		return call("searchLawyer", "strKeys", strKeys, "nPageSize", nPageSize, "nPageIndex", nPageIndex);
	}

	public ResultData getLawyerData(String license, String strKeyPattern) {
		return call("getLawyerData", "license", license, "strKeyPattern", strKeyPattern);
	}

	public ResultData getLawyerDataByUserPNo(int userPNo) {
		return call("getLawyerDataByUserPNo", "userPNo", userPNo);
	}

	public ResultData getLawyerRequestInfo(int userPNo) {
		return call("getLawyerRequestInfo", "userPNo", userPNo);
	}

	/**
	 * Every text field is sent even when empty, and the file parts follow them in the body.
	 */
	public ResultData addLawyer(String name, String mobile, String license, String qualification, String address,
			String organization, String description, String[] files) {
		return upload("addLawyer", "files", files, "name", name, "mobile", mobile, "license", license,
				"qualification", qualification, "address", address, "organization", organization, "description", description);
	}

	public ResultData updateLawyer(int pno, String name, String mobile, String license, String qualification, String address,
			String organization, String description, String[] files) {
		return upload("updateLawyer", "files", files, "pno", pno, "name", name, "mobile", mobile, "license", license,
				"qualification", qualification, "address", address, "organization", organization, "description", description);
	}

	public ResultData getLawyerByUser() {
		return call("getLawyerByUser");
	}

	/**
	 * total_fee goes out as an integer string, e.g. 100.
	 */
	public ResultData rewardLawyer(int total_fee, int lawyerPNo, int questionPNo) {
		return call("rewardLawyer", "total_fee", total_fee, "lawyerPNo", lawyerPNo, "questionPNo", questionPNo);
	}

	public ResultData getRewardLawyerListByUser(int pageIndex) {
		return call("getRewardLawyerListByUser", "pageIndex", pageIndex);
	}

	public ResultData searchCase(String strKeys) {
		return call("searchCase", "strKeys", strKeys);
	}

	public ResultData searchCase(String strKeys, int pageIndex) {
		return call("searchCase", "strKeys", strKeys, "pageIndex", pageIndex);
	}

	public ResultData getCaseList(int nPageIndex) {
		return call("getCaseList", "nPageIndex", nPageIndex);
	}

	public ResultData getCaseDefaultList() {
		return call("getCaseDefaultList");
	}

	public ResultData getDeviceCommonCaseList(int nPageIndex) {
		return call("getDeviceCommonCaseList", "nPageIndex", nPageIndex);
	}

	public ResultData getDataStoreData(int nPKID, String strDeviceID) {
		return call("getDataStoreData", "nPKID", nPKID, "strDeviceID", strDeviceID);
	}

	public ResultData getDataStoreData(int nPKID, String strDeviceID, String strKeyPattern) {
		return call("getDataStoreData", "nPKID", nPKID, "strDeviceID", strDeviceID, "strKeyPattern", strKeyPattern);
	}

	public ResultData getCaseCommentCountList(String strPnos) {
		return call("getCaseCommentCountList", "strPnos", strPnos);
	}

	/**
	 * The reply text is returned without interpretation.
	 */
	public String addToFavorite(int nUserPNo, String strDeviceID, int nDataTypeID, int nDataPNo) {
		return text("addToFavorite", "nUserPNo", nUserPNo, "strDeviceID", strDeviceID, "nDataTypeID", nDataTypeID,
				"nDataPNo", nDataPNo);
	}

	public String isInFavorite(int nUserPNo, int nDataTypeID, int nDataPNo) {
		return text("isInFavorite", "nUserPNo", nUserPNo, "nDataTypeID", nDataTypeID, "nDataPNo", nDataPNo);
	}

	public String deleteFavoriteByDeviceID(String strDeviceID, int nDataTypeID, int nDataPNo) {
		return text("deleteFavoriteByDeviceID", "strDeviceID", strDeviceID, "nDataTypeID", nDataTypeID, "nDataPNo", nDataPNo);
	}

	public String deleteFavoriteByUserPNo(int nUserPNo, int nDataTypeID, int nDataPNo) {
		return text("deleteFavoriteByUserPNo", "nUserPNo", nUserPNo, "nDataTypeID", nDataTypeID, "nDataPNo", nDataPNo);
	}

	public ResultData getFavoriteByUserPNo(int nUserPNo) {
		return call("getFavoriteByUserPNo", "nUserPNo", nUserPNo);
	}

	public ResultData getFavoriteByUserPNo(int nUserPNo, int nPageIndex) {
		return call("getFavoriteByUserPNo", "nUserPNo", nUserPNo, "nPageIndex", nPageIndex);
	}

	public ResultData getFavoriteByDeviceID(String strDeviceID) {
		return call("getFavoriteByDeviceID", "strDeviceID", strDeviceID);
	}

	/**
	 * nSex and nAge go out as decimal text; strHospitalizationDate is sent exactly as the caller
	 * formatted it.
	 */
	public ResultData addInjuryVisit(String strOrg, String strHospitalizationDate, String strFullName, int nSex, int nAge,
			String strMobile, String strHospital, String strBed, String strInjuryDescription, String strDepartment, String[] files) {
		return upload("addInjuryVisit", "files", files, "strOrg", strOrg, "strHospitalizationDate", strHospitalizationDate,
				"strFullName", strFullName, "nSex", nSex, "nAge", nAge, "strMobile", strMobile, "strHospital", strHospital,
				"strBed", strBed, "strInjuryDescription", strInjuryDescription, "strDepartment", strDepartment);
	}

	public ResultData getInjuryVisitListByUserPNo() {
		return call("getInjuryVisitListByUserPNo");
	}

	public ResultData getInjuryVisitByPNo(int pno) {
		return call("getInjuryVisitByPNo", "pno", pno);
	}

	public ResultData getInjuryVisitHospitalList() {
		return call("getInjuryVisitHospitalList");
	}

	/** True when the reply is "true". */
	public boolean postAdvice2(int nUserPNo, int nDeviceTypeID, String strContent, String deviceID) {
		// A transport failure and a reply other than true both give false.
		return isTrue(text("postAdvice2", "nUserPNo", nUserPNo, "nDeviceTypeID", nDeviceTypeID, "strContent", strContent,
				"deviceID", deviceID));
	}

	public ResultData getUserAdviceList(int nUserPNo, String deviceID, int nPageSize, int nPageIndex) {
		return call("getUserAdviceList", "nUserPNo", nUserPNo, "deviceID", deviceID, "nPageSize", nPageSize,
				"nPageIndex", nPageIndex);
	}

	public ResultData getAdviceByPNo(int nPNo) {
		return call("getAdviceByPNo", "nPNo", nPNo);
	}

	public ResultData setAdviceReplyReadFlag(int nPNo) {
		return call("setAdviceReplyReadFlag", "nPNo", nPNo);
	}

	public ResultData postChat(int userPNo, String chat) {
		return call("postChat", "userPNo", userPNo, "chat", chat);
	}

	/**
	 * lastMsgID is a long and goes out as full decimal text, e.g. 9876543210.
	 */
	public ResultData getUnDownloadChat(int userPNo, long lastMsgID) {
		return call("getUnDownloadChat", "userPNo", userPNo, "lastMsgID", lastMsgID);
	}

	public ResultData getUserAllChat(int userPNo) {
		return call("getUserAllChat", "userPNo", userPNo);
	}

	public ResultData getPushListPage(int nUserPNo, int nPageSize, int nPageIndex) {
		return call("getPushListPage", "nUserPNo", nUserPNo, "nPageSize", nPageSize, "nPageIndex", nPageIndex);
	}

	public ResultData getPushData(int pno) {
		return call("getPushData", "pno", pno);
	}

	public ResultData insertPushReadLog(int pushPNo, int userPNo) {
		return call("insertPushReadLog", "pushPNo", pushPNo, "userPNo", userPNo);
	}

	public ResultData getMenuByPID(int nPID) {
		return call("getMenuByPID", "nPID", nPID);
	}

	public ResultData getAllMenu() {
		return call("getAllMenu");
	}

	public ResultData getVideoPosition(int userPNo, int videoPNo) {
		return call("getVideoPosition", "userPNo", userPNo, "videoPNo", videoPNo);
	}

	public ResultData addVideoPosition(int userPNo, int videoPNo, int position) {
		return call("addVideoPosition", "userPNo", userPNo, "videoPNo", videoPNo, "position", position);
	}

	public ResultData searchJob(String strCity, String strKeys, int nPageIndex) {
		return call("searchJob", "strCity", strCity, "strKeys", strKeys, "nPageIndex", nPageIndex);
	}

	public ResultData getJobData(int nPKID, String strKeyPattern) {
		return call("getJobData", "nPKID", nPKID, "strKeyPattern", strKeyPattern);
	}

	/**
	 * strPwd and strCheckCode travel in the same form body as the other fields.
	 */
	public ResultData querySocialSecurity(int nAreaID, String strCardNo, String strNum, String strPwd, String strCheckCode,
			long nUserID, int nUserPNo) {
		return call("querySocialSecurity", "nAreaID", nAreaID, "strCardNo", strCardNo, "strNum", strNum, "strPwd", strPwd,
				"strCheckCode", strCheckCode, "nUserID", nUserID, "nUserPNo", nUserPNo);
	}

	public String getSocialSecurityQueryConfig() {
		return text("getSocialSecurityQueryConfig");
	}

	public ResultData getHelpList() {
		return call("getHelpList");
	}

	public ResultData getServiceAgreement() {
		return call("getServiceAgreement");
	}

	/**
	 * Field names keep their mixed case on the wire, e.g. Deviceid and Userpno.
	 */
	public ResultData addTrace(String Deviceid, int Userpno, String Classname, String Parameters) {
		return call("addTrace", "Deviceid", Deviceid, "Userpno", Userpno, "Classname", Classname, "Parameters", Parameters);
	}

	public ResultData addDeviceSetup(String deviceID, int appID) {
		return call("addDeviceSetup", "deviceID", deviceID, "appID", appID);
	}

	public ResultData addRunLog(String deviceID, String deviceVer, String appVer, int userPNo, String packageName) {
		return call("addRunLog", "deviceID", deviceID, "deviceVer", deviceVer, "appVer", appVer, "userPNo", userPNo,
				"packageName", packageName);
	}

	/**
	 * Doubles are sent through Double.toString, so very small values use exponent form: 0.00001
	 * goes out as 1.0E-5.
	 */
	public ResultData addDeviceLocation(String deviceID, int userPNo, double latitude, double longitude, double radius,
			String address, String province, String city, String district) {
		return call("addDeviceLocation", "deviceID", deviceID, "userPNo", userPNo, "latitude", latitude, "longitude",
				longitude, "radius", radius, "address", address, "province", province, "city", city, "district", district);
	}

	public ResultData getAreaIDAndNameByLocation(String address) {
		return call("getAreaIDAndNameByLocation", "address", address);
	}

	public ResultData getAreaIDAndNameByIP() {
		return call("getAreaIDAndNameByIP");
	}

	public ResultData checkADShow(int appID) {
		return call("checkADShow", "appID", appID);
	}

	/**
	 * All six integer fields are always sent; a 0 goes out as 0 rather than being left out.
	 */
	public ResultData getDataItemList(int pid, int subClassID, int areaID, int pageSize, int pageIndex, int userPNo) {
		return call("getDataItemList", "pid", pid, "subClassID", subClassID, "areaID", areaID, "pageSize", pageSize,
				"pageIndex", pageIndex, "userPNo", userPNo);
	}

	public ResultData getDataItem(int id, String keyPattern) {
		return call("getDataItem", "id", id, "keyPattern", keyPattern);
	}

	public ResultData getDataItemRelationListPage(int pno, int pageIndex) {
		return call("getDataItemRelationListPage", "pno", pno, "pageIndex", pageIndex);
	}

	public ResultData addDataItemReadLog(int dataID, int userPNo) {
		return call("addDataItemReadLog", "dataID", dataID, "userPNo", userPNo);
	}

	public ResultData getDataItemCommentCountList(String pnos) {
		return call("getDataItemCommentCountList", "pnos", pnos);
	}

	public ResultData searchDataItem(int pid, String keys, int pageIndex) {
		return call("searchDataItem", "pid", pid, "keys", keys, "pageIndex", pageIndex);
	}

	/**
	 * This overload sends no pid field at all, while the one below always sends it.
	 */
	public ResultData getHotPointList() {
		return call("getHotPointList");
	}

	public ResultData getHotPointList(int pid) {
		return call("getHotPointList", "pid", pid);
	}

	/**
	 * The whole log text travels as one URL-encoded form value.
	 */
	public ResultData addCrashLog(int userPNo, String deviceID, String content) {
		return call("addCrashLog", "userPNo", userPNo, "deviceID", deviceID, "content", content);
	}
}
