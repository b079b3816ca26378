/*
 * Wraps the question-related web calls made through WebServiceSystem and turns each raw response
 * into a ResultData. Responses arrive in three shapes: a plain "true" or numeric string, a JSON
 * object with ErrorCode and errmsg, or an XML document of Items/Item elements that the read*XML
 * methods walk with an Android pull parser. Parsing also writes list-level attributes into the
 * public fields TotalCount, KeyPattern, CurrentTime, ErrorCode and the allow-modify seconds.
 * Callers therefore read those fields from the same instance right after the call that filled
 * them. Every web call creates its own WebServiceSystem, so the only state kept between calls is
 * in those fields and the shared date format.
 */
package com.sydara.dgwq.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class QuestionSystem {

	/**
	 * Named StatusID values; the parsers copy the StatusID attribute onto QuestionItem and
	 * QuestionData as a raw integer without mapping it through these names.
	 */
	public static final int StatusID_Complete = 0;
	public static final int StatusID_QuestionAllowModify = 1;
	public static final int StatusID_QuestionEdit = 2;			// 编辑中
	public static final int StatusID_QuestionComplete = 3;		// 已解决
	public static final int StatusID_ReplyEdit = 4;
	public static final int StatusID_ReplyAllowModify = 5;
	

	/**
	 * Total from the most recently parsed list. readListXML and readCommonReplyListXML take it
	 * from the Items TotalCount attribute, and readOnlineUserListXML takes it from Items Count.
	 * readListXML, readOnlineUserListXML and several list fetches reset it to 0 first;
	 * readCommonReplyListXML does not, so a reply list without TotalCount leaves the earlier value
	 * in place.
	 */
	public int TotalCount = 0;
	/**
	 * Set only when a readListXML response has an Items KeyPattern attribute; it is not reset, so
	 * it keeps the value from the last response that carried one.
	 */
	public String KeyPattern = "";
	/**
	 * Server clock in epoch milliseconds, parsed with second precision from the Items CurrentTime
	 * attribute by readListXML and readQuestionAllDataXML; a missing or unparseable value leaves
	 * the previous number.
	 */
	public long CurrentTime = 0;
	/**
	 * Starts at -1 and is written only by readOnlineUserListXML from the Items ErrorCode
	 * attribute; addQuestionOnline treats 0 as success.
	 */
	public int ErrorCode = -1;
	/**
	 * Minute-precision pattern for the item times in readListXML; parse reads from the start of
	 * the string and ignores trailing text, so a value that also carries seconds still parses,
	 * with the seconds dropped.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Default of 60 that is replaced whenever an Items element carries AllowModifySeconds, in
	 * readListXML, readQuestionDataXML or readQuestionAllDataXML.
	 */
	public int AllowModifySeconds = 60;
	/**
	 * Only readQuestionAllDataXML updates this value, from Items AllowModifySeconds_Comment; it
	 * also copies the value into the returned QuestionAllData.
	 */
	public int AllowModifySeconds_Comment = 60;
	
	/**
	 * ErrorCode_Succ is the code the ResultData carries on success in postQuestion,
	 * addQuestionOnline and deleteQuestionOnline.
	 */
	public static final int ErrorCode_Succ = 0;
	public static final int ErrorCode_OperateFail = 1;
	public static final int ErrorCode_NotAllowOperate = 2;
	public static final int ErrorCode_DataNotExist = 3;
	
	/**
	 * These share the numbers 1 to 3 with the ErrorCode_ constants above, so a code has to be read
	 * against the call that produced it; replyQuestion passes the server's numeric reply through
	 * as the error code.
	 */
	public static final int ErrorCode_Reply_Replyed = 1;
	public static final int ErrorCode_Reply_NoLawyer = 2;
	public static final int ErrorCode_Reply_NoQuestion = 3;
	
	/**
	 * 发表问题
	 */
	public ResultData postQuestion(String strTitle, String strContent, int nUserPNo,
			String deviceID, int areaID, String imageIDs) {
		// The web call's data is a bare string. "true" (any case) means the question was posted,
		// and any other text is read as a numeric error code.
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.postQuestion(strTitle, strContent, nUserPNo, deviceID, areaID, imageIDs);
		if (result.isSucc()) {
			String strResult = result.getData().toString();
			if (strResult.equalsIgnoreCase("true")) {
				result = new ResultData(true, true, "", ErrorCode_Succ);
			} else {
				// A reply of "2" gives error code 2 with the message "2". Non-numeric text keeps
				// -1 and becomes the message, so the caller can still show it.
				int errorCode = -1;
				try {
					errorCode = Integer.parseInt(strResult);
				} catch (Exception e) {
				}
				result = new ResultData(false, false, strResult, errorCode);
			}
		} else {
			// A transport failure passes through the lower layer's exception message and code
			// unchanged, with false as the data.
			result = new ResultData(false, false, result.getExceptionMessage(), result.getErrorCode());
		}
		return result;
	}


	/**
	 * These post codes reuse the values 1 and 2 that ErrorCode_OperateFail and
	 * ErrorCode_NotAllowOperate also use.
	 */
	public final static int ErrorCode_Post_Fast = 1; 			// 发表帖子、评论过快，请稍后发帖
	public final static int ErrorCode_Post_NoScore = 2; 		// 剩余积分不足以发帖，或者可点评剩余次数。
	
	public ResultData addQuestion(String strTitle, String strContent, int nUserPNo,
			String deviceID, int areaID, String[] aImages, int typeID) {
		WebServiceSystem man = new WebServiceSystem();
		// Unlike postQuestion, this call returns a JSON object. {"ErrorCode":0,"errmsg":""} counts
		// as success, and any other ErrorCode is a failure.
		ResultData result = man.addQuestion(strTitle, strContent, nUserPNo, deviceID, areaID, aImages, typeID);
		if (result.isSucc()) {
			String strResult = result.getData().toString();
			String errmsg = "";
			int nErrorCode = -1;
			// ErrorCode is read before errmsg, so {"ErrorCode":1} with no errmsg still yields code
			// 1 and an empty message. Unparseable text or a missing ErrorCode keeps -1, which
			// counts as a failure.
			try {
				JSONObject json = new JSONObject(strResult);
				nErrorCode = json.getInt("ErrorCode");
				errmsg = json.getString("errmsg");
			} catch (Exception e) {
			}
			boolean succ = (nErrorCode == 0);
			// The same success flag is passed as both the first and the second constructor
			// argument.
			result = new ResultData(succ, succ, errmsg, nErrorCode);
		} else {
			result = new ResultData(false, false, result.getExceptionMessage(), result.getErrorCode());
		}
		return result;
	}

	/**
	 * 获取用户讨论的问题列表
	 */
	public ResultData getUserQuestionList(int nUserPNo) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.getUserQuestionList(nUserPNo);
		if (result.isSucc()) {
			String strXml = result.getData().toString();
			// readListXML returns null when the XML fails to parse, so a transport success can
			// still carry null data; it also resets and refills TotalCount.
			result = new ResultData(true, readListXML(strXml), "", 0);
		} else {
			// On failure, callers get an empty QuestionItem list rather than null, so they can
			// iterate it without a check.
			result = new ResultData(false, new ArrayList<QuestionItem>(), result.getExceptionMessage(), result.getErrorCode());
		}
		return result;
	}
	
	/**
	 * 获取律师与讨论用户的问题列表
	 */
	public ResultData getQuestionListByLawyer(int nUserPNo, int nPageIndex) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.getQuestionListByLawyer(nUserPNo, nPageIndex);
		// Reset before looking at the response so that a failed fetch reports a total of 0 rather
		// than the previous page's total.
		TotalCount = 0;
		if (result.isSucc()) {
			String strXml = result.getData().toString();
			result = new ResultData(true, readListXML(strXml), "", 0);
		} else {
			result = new ResultData(false, new ArrayList<QuestionItem>(), result.getExceptionMessage(), result.getErrorCode());
		}
		return result;
	}
	
	/**
	 * 获取问题上传的图片列表
	 */
	public ResultData getQuestionImageList(int nQuestionPNo) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.getQuestionImageList(nQuestionPNo);
		if (result.isSucc()) {
			String strXml = result.getData().toString();
			// The image list is built by readImageListXML, which returns null on a parse error; a
			// transport failure gives an empty QuestionImageItem list instead.
			result = new ResultData(true, readImageListXML(strXml), "", 0);
		} else {
			result = new ResultData(false, new ArrayList<QuestionImageItem>(), result.getExceptionMessage(), result.getErrorCode());
		}
		return result;
	}
	
	/**
	 * 获取相关问题列表
	 */
	public ResultData getRelationQuestionList(int nQuestionPNo) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.getRelationQuestionList(nQuestionPNo);
		TotalCount = 0;
		if (result.isSucc()) {
			String strXml = result.getData().toString();
			result = new ResultData(true, readListXML(strXml), "", 0);
		} else {
			result = new ResultData(false, new ArrayList<QuestionItem>(), result.getExceptionMessage(), result.getErrorCode());
		}
		return result;
	}
	
	/**
	 * 分页获取相关问题列表
	 */
	public ResultData getRelationQuestionListPage(int nQuestionPNo, int nPageIndex) {
		WebServiceSystem man = new WebServiceSystem();
		// Same flow as getRelationQuestionList, with the page index passed to the server; the
		// TotalCount parsed from Items describes all pages.
		ResultData result = man.getRelationQuestionListPage(nQuestionPNo, nPageIndex);
		TotalCount = 0;
		if (result.isSucc()) {
			String strXml = result.getData().toString();
			result = new ResultData(true, readListXML(strXml), "", 0);
		} else {
			result = new ResultData(false, new ArrayList<QuestionItem>(), result.getExceptionMessage(), result.getErrorCode());
		}
		return result;
	}
	
	/**
	 * 获取其他问题列表
	 */
	public ResultData getOtherQuestionListPage(int nUserPNo, int nExceptQuestionPNo,
			int nPageIndex, int nPageSize) {
		WebServiceSystem man = new WebServiceSystem();
		// nExceptQuestionPNo and nPageSize go to the server as given; nothing on this side
		// enforces the page size or leaves out the excluded question.
		ResultData result = man.getOtherQuestionListPage(nUserPNo, nExceptQuestionPNo, nPageIndex, nPageSize);
		TotalCount = 0;
		if (result.isSucc()) {
			String strXml = result.getData().toString();
			result = new ResultData(true, readListXML(strXml), "", 0);
		} else {
			result = new ResultData(false, new ArrayList<QuestionItem>(), result.getExceptionMessage(), result.getErrorCode());
		}
		return result;
	}
	
	/**
	 * 搜索问题列表
	 */
	public ResultData search(String strKey, int nReplyFlag, int nReplyUserID, boolean bExceptReplyUser,
			int nPostUserID, boolean bExceptPostUser, int nPageIndex, int closeFlag) {
		// Reset before the request, so the total stays 0 when the search fails.
		TotalCount = 0;
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.searchQuestion(strKey, nReplyFlag, nReplyUserID, bExceptReplyUser,
				nPostUserID, bExceptPostUser, nPageIndex, closeFlag);
		if (result.isSucc()) {
			String strXml = result.getData().toString();
			// The raw XML is attached as a fifth argument, next to the parsed list, so callers can
			// reuse the response text.
			result = new ResultData(true, readListXML(strXml), "", 0, strXml);
		} else {
			result = new ResultData(false, new ArrayList<QuestionItem>(), result.getExceptionMessage(), result.getErrorCode());
		}
		return result;
	}
	
	/**
	 * 回复问题，帖子
	 */
	public ResultData replyQuestion(int nReplyUserPNo, int nQuestionPNo, 
			String strReplyContent) {
		WebServiceSystem man = new WebServiceSystem();
		// This calls replyQuestion2 on the service and reads its answer with the same
		// "true"-or-number string protocol as postQuestion.
		ResultData result = man.replyQuestion2(nReplyUserPNo, nQuestionPNo, strReplyContent);
		if (result.isSucc()) {
			String strResult = result.getData().toString();
			if (strResult.equalsIgnoreCase("true")) {
				result = new ResultData(true, true, "", 0);
			} else {
				int errorCode = -1;
				try {
					errorCode = Integer.parseInt(strResult);
				} catch (Exception e) {
				}
				result = new ResultData(false, false, strResult, errorCode);
			}
		} else {
			result = new ResultData(false, false, result.getExceptionMessage(), result.getErrorCode());
		}
		return result;
	}
	
	/**
	 * 解答预约
	 */
	public boolean bookQuestion(int nReplyUserPNo, int nQuestionPNo) {
		WebServiceSystem man = new WebServiceSystem();
		// The answer is trimmed before the comparison, so "true" with surrounding whitespace
		// counts as booked and anything else is false.
		String strResult = man.bookQuestion(nReplyUserPNo, nQuestionPNo);
		return strResult.trim().equalsIgnoreCase("true");
	}
	
	/**
	 * 取消解答预约
	 */
	public boolean unBookQuestion(int nQuestionPNo) {
		WebServiceSystem man = new WebServiceSystem();
		// Like bookQuestion, only a trimmed "true" (any case) reports success; the question number
		// is the only argument sent.
		String strResult = man.unBookQuestion(nQuestionPNo);
		return strResult.trim().equalsIgnoreCase("true");
	}
	
	/**
	 * 获取问题详细
	 */
	public ResultData getQuestion(int nPKID, int requestUserPNo) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.getQuestion(nPKID, requestUserPNo);
		if (result.isSucc()) {
			String strXml = result.getData().toString();
			// readQuestionDataXML keeps the last Item in the document and returns null if there is
			// none or the parse fails; the raw XML travels with it.
			result = new ResultData(true, readQuestionDataXML(strXml), "", 0, strXml);
		} else {
			// On failure the data is an empty QuestionData and the raw text is "", so callers
			// reading it need no null check.
			result = new ResultData(false, new QuestionData(), result.getExceptionMessage(), result.getErrorCode(), "");
		}
		return result;
	}
	
	public ResultData getQuestionAll(int nPKID, int userPNo) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.getQuestionAll(nPKID, userPNo);
		if (result.isSucc()) {
			String strXml = result.getData().toString();
			// readQuestionAllDataXML returns its QuestionAllData even after a parse error, so
			// success here can carry a partly filled object.
			result = new ResultData(true, readQuestionAllDataXML(strXml), "", 0, strXml);
		} else {
			result = new ResultData(false, new QuestionAllData(), result.getExceptionMessage(), result.getErrorCode(), "");
		}
		return result;
	}
	
	public ResultData getCommonReplyList(int userPNo) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.getCommonReplyList(userPNo);
		if (result.isSucc()) {
			String strXml = result.getData().toString();
			// Each CommonReplyItem's content is the text inside its Item element; see
			// readCommonReplyListXML for how items are closed off.
			result = new ResultData(true, readCommonReplyListXML(strXml), "", 0, strXml);
		} else {
			result = new ResultData(false, new ArrayList<CommonReplyItem>(), result.getExceptionMessage(), result.getErrorCode(), "");
		}
		return result;
	}
	
	public ResultData getCommonReplyList(int userPNo, int pageIndex) {
		WebServiceSystem man = new WebServiceSystem();
		// Paged form of the overload above, with identical parsing; TotalCount is refilled only if
		// the response's Items element carries it.
		ResultData result = man.getCommonReplyList(userPNo, pageIndex);
		if (result.isSucc()) {
			String strXml = result.getData().toString();
			result = new ResultData(true, readCommonReplyListXML(strXml), "", 0, strXml);
		} else {
			result = new ResultData(false, new ArrayList<CommonReplyItem>(), result.getExceptionMessage(), result.getErrorCode(), "");
		}
		return result;
	}
	
	/**
	 * 获取用户有待点评的帖子列表
	 */
	public ResultData getCommentQuestionList(int nUserPNo, int nPageIndex) {
		WebServiceSystem man = new WebServiceSystem();
		// TotalCount is cleared first, then readListXML resets it again and reads it from the
		// response.
		ResultData result = man.getCommentQuestionList(nUserPNo, nPageIndex);
		TotalCount = 0;
		if (result.isSucc()) {
			String strXml = result.getData().toString();
			result = new ResultData(true, readListXML(strXml), "", 0);
		} else {
			result = new ResultData(false, new ArrayList<QuestionItem>(), result.getExceptionMessage(), result.getErrorCode());
		}
		return result;
	}
	
	/**
	 * 获取问题列表点评数量
	 */
	public ResultData getCommentCountList(String questionPNos) {
		WebServiceSystem man = new WebServiceSystem();
		// questionPNos is sent as one string and is not split or checked here.
		ResultData result = man.getQuestionCommentCountList(questionPNos);
		if (result.isSucc()) {
			String strXml = result.getData().toString();
			// On success the data is a Hashtable keyed by the PNo string, but on failure it is an
			// empty ArrayList, so callers must check isSucc before casting the data.
			result = new ResultData(true, readCommentCountListXML(strXml), "", 0, strXml);
		} else {
			result = new ResultData(false, new ArrayList<QuestionItem>(), result.getExceptionMessage(), result.getErrorCode(), "");
		}
		return result;
	}
	
	/**
	 * 关闭主题点评。
	 */
	public ResultData closeQuestionComment(int nQuestionPNo) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.closeQuestionComment(nQuestionPNo);
		if (result.isSucc()) {
			String strXml = result.getData().toString();
			// Success only when the body equals "true", ignoring case but not trimmed, unlike
			// bookQuestion; the raw string itself is the data.
			result = new ResultData(strXml.equalsIgnoreCase("true"), strXml, "", 0);
		} else {
			result = new ResultData(false, result.getData(), result.getExceptionMessage(), result.getErrorCode());
		}
		return result;
	}
	
	/**
	 * 主题进入预约状态
	 */
	public ResultData addQuestionOnline(int nQuestionPNo, int nUserPNo) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.addQuestionOnline(nQuestionPNo, nUserPNo);
		if (result.isSucc()) {
			String strXml = result.getData().toString();
			// readOnlineUserListXML sets ErrorCode from the response
			List<UserItem> lUser = readOnlineUserListXML(strXml);
			// The ResultData code is ErrorCode_Succ even when ErrorCode is non-zero; the failure
			// shows only in the first argument. The list is null if parsing failed.
			result = new ResultData(ErrorCode == 0, lUser,
					"", ErrorCode_Succ);
		} else {
			result = new ResultData(false, new ArrayList<UserItem>(),
					result.getExceptionMessage(), result.getErrorCode());
		}
		return result;
	}
	
	/**
	 * 用户主动退出预约状态
	 */
	public ResultData deleteQuestionOnline(int nQuestionPNo, int nUserPNo) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.deleteQuestionOnline(nQuestionPNo, nUserPNo);
		if (result.isSucc()) {
			String strXml = result.getData().toString();
			// Same "true" check as closeQuestionComment, with the raw answer string as the data.
			result = new ResultData(strXml.equalsIgnoreCase("true"), strXml,"", ErrorCode_Succ);
		} else {
			result = new ResultData(false, result.getData(), result.getExceptionMessage(), result.getErrorCode());
		}
		return result;
	}
	
	
	
	public boolean questionReplyed(int questionPNo) {
		WebServiceSystem man = new WebServiceSystem();
		// The boolean comes straight from the service; no ResultData wrapping or error code is
		// available here.
		return man.questionReplyed(questionPNo);
	}
	
	/**
	 * 撤回主题。
	 */
	public ResultData cancelQuestion(int questionPNo, int userPNo) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.cancelQuestion(questionPNo, userPNo);
		if (result.isSucc()) {
			String strJson = result.getData().toString();
			String errmsg = "";
			int nErrorCode = -1;
			try {
				JSONObject json = new JSONObject(strJson);
				nErrorCode = json.getInt("ErrorCode");
				errmsg = json.getString("errmsg");
			} catch (Exception e) {
			}
			boolean succ = (nErrorCode == 0);
			// Unlike addQuestion, the first argument is the transport result, true on this branch.
			// A server refusal such as {"ErrorCode":2,"errmsg":"..."} therefore yields isSucc
			// true, data false and code 2; callers must check the data as well as isSucc.
			result = new ResultData(result.isSucc(), succ,
					errmsg, nErrorCode);
		} else {
			// isSucc() is false on this branch, so the transport failure shows in both the first
			// argument and the data.
			result = new ResultData(result.isSucc(), false, result.getExceptionMessage(), result.getErrorCode());
		}
		return result;
	}
	
	/**
	 * 进入编辑模式。
	 */
	public ResultData startEditQuestion(int questionPNo, int userPNo) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.startEditQuestion(questionPNo, userPNo);
		if (result.isSucc()) {
			String strJson = result.getData().toString();
			String errmsg = "";
			int nErrorCode = -1;
			try {
				JSONObject json = new JSONObject(strJson);
				nErrorCode = json.getInt("ErrorCode");
				errmsg = json.getString("errmsg");
			} catch (Exception e) {
			}
			boolean succ = (nErrorCode == 0);
			// Same split as cancelQuestion: the transport success goes first and the server's
			// ErrorCode decides the boolean data.
			result = new ResultData(result.isSucc(), succ,
					errmsg, nErrorCode);
		} else {
			result = new ResultData(result.isSucc(), false,
					result.getExceptionMessage(), result.getErrorCode());
		}
		return result;
	}
	
	/**
	 * 更新帖子内容。
	 */
	public ResultData updateQuestion(int questionPNo, int userPNo, String title, String content, String[] files ) {
		WebServiceSystem man = new WebServiceSystem();
		// files are handed to the service as given; the JSON reply is read the same way as in
		// cancelQuestion.
		ResultData result = man.updateQuestion(questionPNo, userPNo, title, content, files);
		if (result.isSucc()) {
			String strJson = result.getData().toString();
			String errmsg = "";
			int nErrorCode = -1;
			try {
				JSONObject json = new JSONObject(strJson);
				nErrorCode = json.getInt("ErrorCode");
				errmsg = json.getString("errmsg");
			} catch (Exception e) {
			}
			boolean succ = (nErrorCode == 0);
			result = new ResultData(result.isSucc(), succ,
					errmsg, nErrorCode);
		} else {
			result = new ResultData(result.isSucc(), false, result.getExceptionMessage(), result.getErrorCode());
		}
		return result;
	}
	
	/**
	 * 获取主题的 RewardLawyerFlag 标志，为 "1" 时返回 true
	 */
	public ResultData getRewardLawyerFlag(int questionPNo ) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.getRewardLawyerFlag(questionPNo);
		if (result.isSucc()) {
			String strJson = result.getData().toString();
			String errmsg = "";
			String flag = "";
			int nErrorCode = -1;
			try {
				// The fields are read in order ErrorCode, errmsg, RewardLawyerFlag. If errmsg is
				// missing, the exception skips the flag, so {"ErrorCode":0,"RewardLawyerFlag":"1"}
				// still gives false.
				JSONObject json = new JSONObject(strJson);
				nErrorCode = json.getInt("ErrorCode");
				errmsg = json.getString("errmsg");
				flag = json.getString("RewardLawyerFlag");
			} catch (Exception e) {
			}
			// True needs both an ErrorCode of 0 and a flag equal to "1"; for example, ErrorCode 0
			// with flag "0" gives false with code 0.
			boolean succ = (nErrorCode == 0) && flag.equalsIgnoreCase("1");
			result = new ResultData(result.isSucc(), succ,
					errmsg, nErrorCode);
		} else {
			result = new ResultData(result.isSucc(), false, result.getExceptionMessage(), result.getErrorCode());
		}
		return result;
	}
	
	/**
	 * Builds one QuestionItem per Item element and reads list-wide values from the Items element
	 * into the instance fields. The result is null if any exception escapes during parsing.
	 */
	public List<QuestionItem> readListXML(String strXml) {
		TotalCount = 0;
		// getBytes() encodes with the platform default charset, which is UTF-8 on Android and
		// matches the encoding passed to setInput.
		InputStream in = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		List<QuestionItem> list = null;
		try {
			parser.setInput(in, "UTF-8");
			int eventType = parser.getEventType();
			QuestionItem currentQuestionItem = null;
			list = new ArrayList<QuestionItem>();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("Item")) {
						currentQuestionItem = new QuestionItem();
						// PNo must be a valid integer; a missing or non-numeric value throws,
						// which drops the whole list through the outer catch.
						currentQuestionItem.setPkid(new Integer(parser.getAttributeValue(null, "PNo")));
						currentQuestionItem.setTitle(parser.getAttributeValue(null, "Title"));
						currentQuestionItem.setSummary(parser.getAttributeValue(null, "Summary"));
						String postTime = parser.getAttributeValue(null, "PostTime");
						// An empty or unparseable PostTime leaves the item's post time unset
						// instead of failing the list.
						if (postTime != null && postTime.length() > 0) {
							try {
								currentQuestionItem.setPostTime(timeFormat.parse(postTime).getTime());
							} catch (Exception e) {}
						}
						currentQuestionItem.setReplyFlag(parser.getAttributeValue(null, "ReplyFlag"));
						// ReplyUserID must be present but may be blank. A missing attribute gives
						// null, trim() then throws, and the method returns null.
						String strReplyUserID = parser.getAttributeValue(null, "ReplyUserID").trim();
						if (strReplyUserID.length() > 0) {
							currentQuestionItem.setReplyUserID(new Integer(strReplyUserID));
						}
						String replyTime = parser.getAttributeValue(null, "ReplyTime");
						if (replyTime != null && replyTime.length() > 0) {
							try {
								currentQuestionItem.setReplyTime(timeFormat.parse(replyTime).getTime());
							} catch (Exception e) {}
						}
						String strCommentCount = parser.getAttributeValue(null, "CommentCount");
						if (strCommentCount != null && strCommentCount.length() > 0) {
							// A non-numeric CommentCount throws here and, unlike the time fields,
							// fails the whole parse.
							currentQuestionItem.setCommentCount(new Integer(strCommentCount));
						}
						currentQuestionItem.setCustomPostTime(parser.getAttributeValue(null, "CustomPostTime"));
						currentQuestionItem.setCustomReplyTime(parser.getAttributeValue(null, "CustomReplyTime"));
						
						String lastCommentTime = parser.getAttributeValue(null, "LastCommentTime");
						if (lastCommentTime != null && lastCommentTime.length() > 0) {
							try {
								currentQuestionItem.setLastCommentTime(timeFormat.parse(lastCommentTime).getTime());
							} catch (Exception e) {}
						}
						String customLastCommentTime = parser.getAttributeValue(null, "CustomLastCommentTime");
						if (customLastCommentTime != null && customLastCommentTime.length() > 0) {
							currentQuestionItem.setCustomLastCommentTime(customLastCommentTime);
						}
						
						// StatusID, LastActionTime and SetIDs are optional: each is read only when
						// present and non-blank after trimming.
						if (parser.getAttributeValue(null, "StatusID") != null) {
							String strStatusID = parser.getAttributeValue(null, "StatusID").trim();
							if (strStatusID.length() > 0) {
								currentQuestionItem.setStatusID(new Integer(strStatusID));
							}
						}
						if (parser.getAttributeValue(null, "LastActionTime") != null) {
							String strLastActionTime = parser.getAttributeValue(null, "LastActionTime").trim();
							if (strLastActionTime.length() > 0) {
								currentQuestionItem.setLastActionTime(strLastActionTime);
							}
						}
						if (parser.getAttributeValue(null, "SetIDs") != null) {
							String strSetIDs = parser.getAttributeValue(null, "SetIDs").trim();
							if (strSetIDs.length() > 0) {
								List<Integer> lSetIDs = new ArrayList<Integer>();
								// SetIDs is a ";"-separated list. For example, "3;7;x" yields [3,
								// 7], because entries that fail to parse are skipped one by one.
								String[] aSetIDs = strSetIDs.split(";");
								for (String item : aSetIDs) {
									try {
										lSetIDs.add(Integer.parseInt(item));
									} catch (Exception e) {
									}
								}
								currentQuestionItem.setlSetID(lSetIDs);
							}
						}
					} else if (name.equalsIgnoreCase("Items")) {
						if (parser.getAttributeValue(null, "TotalCount") != null) {
							// A non-numeric TotalCount throws and fails the whole list, unlike
							// CurrentTime and AllowModifySeconds, whose errors are caught here.
							TotalCount = new Integer(parser.getAttributeValue(null, "TotalCount"));
						}
						if (parser.getAttributeValue(null, "KeyPattern") != null) {
							KeyPattern = parser.getAttributeValue(null, "KeyPattern");
						}
						if (parser.getAttributeValue(null, "CurrentTime") != null) {
							try {
								// CurrentTime needs the seconds pattern, which differs from
								// timeFormat's minute pattern used for item times.
								SimpleDateFormat ctf 
									= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								CurrentTime = ctf.parse(parser.getAttributeValue(null, "CurrentTime")).getTime();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						if (parser.getAttributeValue(null, "AllowModifySeconds") != null) {
							try {
								AllowModifySeconds = Integer.parseInt(parser.getAttributeValue(null, "AllowModifySeconds"));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					} 
					break;
				case XmlPullParser.END_TAG:
					// An item joins the list only at its own closing tag, so an item left open by
					// a truncated document is not added.
					if (parser.getName().equalsIgnoreCase("Item")) {
						if (currentQuestionItem != null) {
							list.add(currentQuestionItem);
							currentQuestionItem = null;
						}
					}
					break;
				}
				eventType = parser.next();
			}
			in.close();
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure discards the items gathered so far, so callers get null rather than a
			// partial list.
			list = null;
		}
		return list;
	}
	
	/**
	 * Maps each Item's PNo string to its comment count, with Items attributes ignored. A missing
	 * or empty CommentCount counts as 0. A repeated PNo keeps the last count, and a missing PNo
	 * makes Hashtable.put throw, so the method returns null.
	 */
	public Hashtable readCommentCountListXML(String strXml) {
		Hashtable table = new Hashtable();
		InputStream in = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(in, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("Item")) {
						int nCommentCount = 0;
						String strCommentCount = parser.getAttributeValue(null, "CommentCount");
						if (strCommentCount != null && strCommentCount.length() > 0) {
							nCommentCount = new Integer(strCommentCount);
						}
						String strPNo = parser.getAttributeValue(null, "PNo");
						table.put(strPNo, nCommentCount);
					} else if (name.equalsIgnoreCase("Items")) {
						
					} 
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = parser.next();
			}
			in.close();
			return table;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Every Item element replaces the previous result, so only the last one is returned. The
	 * result is null when the document has no Item or the parse fails.
	 */
	public QuestionData readQuestionDataXML(String strXml) {
		InputStream in = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(in, "UTF-8");
			int eventType = parser.getEventType();
			QuestionData currentQuestionItem = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("Item")) {
						currentQuestionItem = createQuestionData(parser);
					} else if (name.equalsIgnoreCase("Items")) {
						// Only AllowModifySeconds is read from Items here; TotalCount and
						// CurrentTime are left untouched.
						if (parser.getAttributeValue(null, "AllowModifySeconds") != null) {
							try {
								AllowModifySeconds = Integer.parseInt(parser.getAttributeValue(null, "AllowModifySeconds"));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					} 
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = parser.next();
			}
			in.close();
			return currentQuestionItem;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Collects the question, its images, its comments and the comments' images from one document
	 * into a QuestionAllData. CommentSystem fills each comment and comment image from the parser's
	 * attributes. Each kind of element is added to its list at its own closing tag.
	 */
	public QuestionAllData readQuestionAllDataXML(String strXml) {
		QuestionAllData allData = new QuestionAllData();
		CommentSystem manComment = new CommentSystem();
		InputStream in = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(in, "UTF-8");
			int eventType = parser.getEventType();
			QuestionData currentQuestionItem = null;
			QuestionImageItem currentQuestionImageItem = null;
			List<QuestionImageItem> lImage = new ArrayList<QuestionImageItem>();
			List<CommentItem> lComment = new ArrayList<CommentItem>();
			CommentImageItem currentCommentImageItem = null;
			List<CommentImageItem> lCommentImage = new ArrayList<CommentImageItem>();
			// This starts as an empty CommentItem rather than null; each CommentItem start tag
			// replaces it before any closing tag adds it.
			CommentItem currentCommentItem = new CommentItem();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("Item")) {
						currentQuestionItem = createQuestionData(parser);
						// The question data is stored on the result immediately, so it survives
						// even if a later element throws.
						allData.setQuestionData(currentQuestionItem);
					} else if (name.equalsIgnoreCase("CommentItem")) {
						currentCommentItem = new CommentItem();
						manComment.setCommentValue(parser, currentCommentItem);
					} else if (name.equalsIgnoreCase("ImageItem")) {
						currentQuestionImageItem = createQuestionImage(parser);
					} else if (name.equalsIgnoreCase("CommentImageItem")) {
						currentCommentImageItem = manComment.createCommentImage(parser);
					} else if (name.equalsIgnoreCase("Items")) {
						if (parser.getAttributeValue(null, "CurrentTime") != null) {
							try {
								SimpleDateFormat ctf 
									= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								CurrentTime = ctf.parse(parser.getAttributeValue(null, "CurrentTime")).getTime();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						if (parser.getAttributeValue(null, "AllowModifySeconds") != null) {
							try {
								AllowModifySeconds = Integer.parseInt(parser.getAttributeValue(null, "AllowModifySeconds"));
								allData.setAllowModifySeconds_Question(AllowModifySeconds);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						if (parser.getAttributeValue(null, "AllowModifySeconds_Comment") != null) {
							try {
								AllowModifySeconds_Comment = Integer.parseInt(parser.getAttributeValue(null, "AllowModifySeconds_Comment"));
								allData.setAllowModifySeconds_Comment(AllowModifySeconds_Comment);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					} 
					break;
				case XmlPullParser.END_TAG:
				case XmlPullParser.TEXT:
					// TEXT events have no name, so compare null-safely
					if ("ImageItem".equalsIgnoreCase(parser.getName())) {
						if (currentQuestionImageItem != null) {
							lImage.add(currentQuestionImageItem);
							currentQuestionImageItem = null;
						}
					} else if ("CommentItem".equalsIgnoreCase(parser.getName())) {
						if (currentCommentItem != null) {
							lComment.add(currentCommentItem);
							currentCommentItem = null;
						}
					} else if ("CommentImageItem".equalsIgnoreCase(parser.getName())) {
						if (currentCommentImageItem != null) {
							lCommentImage.add(currentCommentImageItem);
							currentCommentImageItem = null;
						}
					}
					break;
				}
				eventType = parser.next();
			}
			in.close();
			// After parsing, the comment images are handed to CommentSystem together with the
			// comments, so it can attach them before the lists are stored.
			manComment.setCommentItemImage(lComment, lCommentImage);
			allData.setImageList(lImage);
			allData.setCommentList(lComment);
			return allData;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return allData;
	}
	
	/**
	 * Reads one question element's attributes into a QuestionData. Unlike readListXML, it keeps
	 * PostTime, ReplyTime and LastUpdateTime as strings. PNo, AccountID and ReplyUserID must be
	 * present; a missing one throws and ends the caller's parse.
	 */
	private QuestionData createQuestionData(XmlPullParser parser) {
		QuestionData currentQuestionItem = new QuestionData();
		currentQuestionItem.setPkid(new Integer(parser.getAttributeValue(null, "PNo")));
		currentQuestionItem.setTitle(parser.getAttributeValue(null, "Title"));
		currentQuestionItem.setPostTime(parser.getAttributeValue(null, "PostTime"));
		currentQuestionItem.setReplyFlag(parser.getAttributeValue(null, "ReplyFlag"));
		currentQuestionItem.setContent(parser.getAttributeValue(null, "Content"));
		currentQuestionItem.setReMobile(parser.getAttributeValue(null, "ReMobile"));
		currentQuestionItem.setReplyContent(parser.getAttributeValue(null, "ReplyContent"));
		currentQuestionItem.setReplyTime(parser.getAttributeValue(null, "ReplyTime"));
		// A blank AccountID or ReplyUserID leaves the id unset, while a missing attribute throws.
		String strPostUserID = parser.getAttributeValue(null, "AccountID").trim();
		if (strPostUserID.length() > 0) {
			currentQuestionItem.setPostUserID(new Integer(strPostUserID));
		}
		String strReplyUserID = parser.getAttributeValue(null, "ReplyUserID").trim();
		if (strReplyUserID.length() > 0) {
			currentQuestionItem.setReplyUserID(new Integer(strReplyUserID));
		}
		currentQuestionItem.setAccountName(parser.getAttributeValue(null, "AccountName"));
		currentQuestionItem.setSourceTypeText(parser.getAttributeValue(null, "SourceTypeText"));
		currentQuestionItem.setReplyUserName(parser.getAttributeValue(null, "ReplyUserName"));
		currentQuestionItem.setReplyUserEmail(parser.getAttributeValue(null, "ReplyUserEmail"));
		currentQuestionItem.setReplyUserMobile(parser.getAttributeValue(null, "ReplyUserMobile"));
		currentQuestionItem.setReplyUserPhone(parser.getAttributeValue(null, "ReplyUserPhone"));
		currentQuestionItem.setAreaName(parser.getAttributeValue(null, "AreaName"));
		
		String lastUpdateTime = parser.getAttributeValue(null, "LastUpdateTime");
		if (lastUpdateTime != null && lastUpdateTime.trim().length() > 0) {
			currentQuestionItem.setLastUpdateTime(lastUpdateTime);
		}
		
		String strImageCount = parser.getAttributeValue(null, "ImageCount");
		// The blank check looks at the trimmed value, but the number is parsed from the untrimmed
		// string.
		if (strImageCount != null && strImageCount.trim().length() > 0) {
			currentQuestionItem.setImageCount(new Integer(strImageCount));
		}
		currentQuestionItem.setCloseComment(parser.getAttributeValue(null, "CloseComment"));
		
		if (parser.getAttributeValue(null, "StatusID") != null) {
			String strStatusID = parser.getAttributeValue(null, "StatusID").trim();
			if (strStatusID.length() > 0) {
				currentQuestionItem.setStatusID(new Integer(strStatusID));
			}
		}
		if (parser.getAttributeValue(null, "LastActionTime") != null) {
			String strLastActionTime = parser.getAttributeValue(null, "LastActionTime").trim();
			if (strLastActionTime.length() > 0) {
				currentQuestionItem.setLastActionTime(strLastActionTime);
			}
		}
		// The flag is stored trimmed whenever the attribute exists, even if it is empty.
		if (parser.getAttributeValue(null, "RewardLawyerFlag") != null) {
			String strRewardLawyerFlag = parser.getAttributeValue(null, "RewardLawyerFlag").trim();
			currentQuestionItem.setRewardLawyerFlag(strRewardLawyerFlag);
		}
		
		return currentQuestionItem;
	}
	
	/**
	 * Each Item's TypeID becomes the reply type and the text inside the element becomes its
	 * content. TypeID must be present, because its length is read without a null check.
	 */
	public List<CommonReplyItem> readCommonReplyListXML(String strXml) {
		InputStream in = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		List<CommonReplyItem> list = null;
		try {
			parser.setInput(in, "UTF-8");
			int eventType = parser.getEventType();
			CommonReplyItem currentQuestionItem = null;
			list = new ArrayList<CommonReplyItem>();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("Item")) {
						currentQuestionItem = new CommonReplyItem();
						String typeID = parser.getAttributeValue(null, "TypeID");
						if (typeID.length() > 0) {
							currentQuestionItem.setTypeID(new Integer(typeID));
						}
					} else if (name.equalsIgnoreCase("Items")) {
						if (parser.getAttributeValue(null, "TotalCount") != null) {
							TotalCount = new Integer(parser.getAttributeValue(null, "TotalCount"));
						}
					} 
					break;
				// With <Item TypeID="2">Thanks</Item>, the start tag creates the item and the text
				// sets "Thanks" and adds it, so the closing tag finds nothing to add. An empty
				// <Item TypeID="1"/> has no text and is added at its closing tag with no content.
				// Whitespace between items is ignored, because no item is open then.
				case XmlPullParser.TEXT:
					if (currentQuestionItem != null) {
						currentQuestionItem.setContent(parser.getText());
					}
					// falls through: the item is complete once its text is read
				case XmlPullParser.END_TAG:
					if (currentQuestionItem != null) {
						list.add(currentQuestionItem);
						currentQuestionItem = null;
					}
					break;
				}
				eventType = parser.next();
			}
			in.close();
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Unlike the other list readers, this leaves TotalCount alone; every Item goes through
	 * createQuestionImage.
	 */
	public List<QuestionImageItem> readImageListXML(String strXml) {
		InputStream in = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		List<QuestionImageItem> list = null;
		try {
			parser.setInput(in, "UTF-8");
			int eventType = parser.getEventType();
			QuestionImageItem currentQuestionItem = null;
			list = new ArrayList<QuestionImageItem>();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("Item")) {
						currentQuestionItem = createQuestionImage(parser);
					} else if (name.equalsIgnoreCase("Items")) {
					} 
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equalsIgnoreCase("Item")) {
						if (currentQuestionItem != null) {
							list.add(currentQuestionItem);
							currentQuestionItem = null;
						}
					}
					break;
				}
				eventType = parser.next();
			}
			in.close();
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * PNo, QuestionPNo and AttachmentID must all be valid integers; a missing or bad value throws,
	 * and the calling reader then returns null or, in readQuestionAllDataXML, stops early.
	 */
	private QuestionImageItem createQuestionImage(XmlPullParser parser) {
		QuestionImageItem currentQuestionItem = new QuestionImageItem();
		currentQuestionItem.setPno(new Integer(parser.getAttributeValue(null, "PNo")));
		currentQuestionItem.setQuestionPNo(new Integer(parser.getAttributeValue(null, "QuestionPNo")));
		currentQuestionItem.setAttachmentID(new Integer(parser.getAttributeValue(null, "AttachmentID")));
		currentQuestionItem.setExtension(parser.getAttributeValue(null, "Extension"));
		return currentQuestionItem;
	}
	
	/**
	 * Builds one UserItem per Item element and stores Items Count in TotalCount and Items
	 * ErrorCode in the ErrorCode field, which addQuestionOnline reads after this returns.
	 */
	public List<UserItem> readOnlineUserListXML(String strXml) {
		TotalCount = 0;
		InputStream in = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(in, "UTF-8");
			int eventType = parser.getEventType();
			UserItem currentItem = null;
			List<UserItem> list = new ArrayList<UserItem>();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("Item")) {
						currentItem = new UserItem();
						currentItem.setPno(new Integer(parser.getAttributeValue(null, "UserPNo")));
						String userName = parser.getAttributeValue(null, "UserName");
						String realName = parser.getAttributeValue(null, "RealName");
						// A non-empty RealName is shown in preference to UserName; otherwise
						// UserName is used, even if it is null.
						if (realName != null && realName.length() > 0) {
							currentItem.setUserName(realName);
						} else {
							currentItem.setUserName(userName);
						}
					} else if (name.equalsIgnoreCase("Items")) {
						if (parser.getAttributeValue(null, "Count") != null) {
							// A non-numeric Count or ErrorCode throws and makes the method return
							// null.
							TotalCount = new Integer(parser.getAttributeValue(null, "Count"));
						}
						if (parser.getAttributeValue(null, "ErrorCode") != null) {
							ErrorCode = new Integer(parser.getAttributeValue(null, "ErrorCode"));
						}
					} 
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equalsIgnoreCase("Item")) {
						if (currentItem != null) {
							list.add(currentItem);
							currentItem = null;
						}
					}
					break;
				}
				eventType = parser.next();
			}
			in.close();
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
