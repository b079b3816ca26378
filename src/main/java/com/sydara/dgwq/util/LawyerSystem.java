/*
 * Wraps lawyer calls on WebServiceSystem and turns their raw replies into app objects: XML replies
 * are parsed with an Android pull parser into a list of LawyerItem, a single LawyerData or a list
 * of RewardLawyerData, and JSON replies to add, update and reward calls are read with org.json.
 * Each public call creates a new WebServiceSystem, makes one request and wraps the outcome in a
 * new ResultData, copying the web layer's message and error code on failure. The two list parsers
 * also store the Items element's TotalCount in the public TotalCount field, so its value belongs
 * to whichever list call ran last on this instance.
 */
package com.sydara.dgwq.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class LawyerSystem {
	/**
	 * Error codes for callers; addLawyer and updateLawyer pass the server's ErrorCode through
	 * unchanged, so a reply with ErrorCode 2 equals ErrorCode_ExistLicense.
	 */
	public static final int ErrorCode_ExistLicense = 2;
	public static final int ErrorCode_ImageError = 6;
	public static final int ErrorCode_MissData = 1;
	public static final int ErrorCode_NotOwner = 3;
	/**
	 * Total row count from the last paged list; it starts at 0 and keeps its previous value when
	 * the Items element has no TotalCount attribute.
	 */
	public int TotalCount = 0;

	/**
	 * Passes the keywords and paging values straight to the web service and parses a successful
	 * reply with readXML, so the success flag reflects only the web call and the list is null if
	 * parsing throws. On failure an empty list is returned, so callers can iterate without a null
	 * check.
	 */
	public ResultData searchLawyer(String strKeys, int nPageSize,
			int nPageIndex) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData dataWS = man.searchLawyer(strKeys, nPageSize, nPageIndex);

		ResultData data = null;
		if (dataWS.isSucc()) {
			String strXml = dataWS.getData().toString();
			data = new ResultData(true, readXML(strXml), "", 0);
		} else {
			data = new ResultData(false, new ArrayList<LawyerItem>(),
					dataWS.getExceptionMessage(), dataWS.getErrorCode());
		}

		return data;
	}

	/**
	 * Looks up one lawyer by license; success wraps the LawyerData from readLawyerDataXML, and
	 * failure wraps a blank LawyerData with the web layer's message and code.
	 */
	public ResultData getLawyerData(String license, String strKeyPattern) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData dataWS = man.getLawyerData(license, strKeyPattern);

		ResultData data = null;
		if (dataWS.isSucc()) {
			String strXml = dataWS.getData().toString();

			data = new ResultData(true, readLawyerDataXML(strXml), "", 0);
		} else {
			data = new ResultData(false, new LawyerData(),
					dataWS.getExceptionMessage(), dataWS.getErrorCode());
		}

		return data;
	}

	/**
	 * Same flow as getLawyerData, but the record is found by a user number.
	 */
	public ResultData getLawyerDataByUserPNo(int userPNo) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData dataWS = man.getLawyerDataByUserPNo(userPNo);

		ResultData data = null;
		if (dataWS.isSucc()) {
			String strXml = dataWS.getData().toString();

			data = new ResultData(true, readLawyerDataXML(strXml), "", 0);
		} else {
			data = new ResultData(false, new LawyerData(),
					dataWS.getExceptionMessage(), dataWS.getErrorCode());
		}

		return data;
	}

	/**
	 * Returns the web layer's ResultData unchanged, with no parsing, so its data is whatever
	 * WebServiceSystem put there.
	 */
	public ResultData GetLawyerRequestInfo(int userPNo) {
		WebServiceSystem man = new WebServiceSystem();
		return man.getLawyerRequestInfo(userPNo);
	}

	/**
	 * Sends each profile field and the files from the LawyerData, then reads a JSON reply holding
	 * ErrorCode and errmsg; the call counts as successful only when ErrorCode is 0.
	 */
	public ResultData addLawyer(LawyerData lawyer) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData dataWS = man.addLawyer(lawyer.getName(), lawyer.getMobile(),
				lawyer.getLicense(), lawyer.getQualification(),
				lawyer.getAddress(), lawyer.getOrganization(),
				lawyer.getDescription(), lawyer.getFiles());

		ResultData data = null;
		if (dataWS.isSucc()) {
			String result = dataWS.getData().toString();
			// -1 stays when the reply is not JSON or lacks ErrorCode, which makes the call fail.
			// Example: {"ErrorCode":0,"errmsg":""} gives ResultData(true, true, "", 0), and
			// {"ErrorCode":3,"errmsg":"x"} gives ResultData(false, false, "x", 3).
			int nErrorCode = -1;
			String errmsg = "";
			// ErrorCode is read before errmsg, so a reply with ErrorCode but no errmsg keeps the
			// code, leaves the message empty, and the exception is swallowed.
			try {
				JSONObject jsonObject = new JSONObject(result);
				nErrorCode = jsonObject.getInt("ErrorCode");
				errmsg = jsonObject.getString("errmsg");
			} catch (Exception ex) {
			}
			boolean bSucc = false;
			if (nErrorCode == 0)
				bSucc = true;
			// The success boolean is also the data payload.
			data = new ResultData(bSucc, bSucc, errmsg, nErrorCode);
		} else {
			data = new ResultData(false, false, dataWS.getExceptionMessage(),
					dataWS.getErrorCode());
		}

		return data;
	}

	/**
	 * Same as addLawyer, but it also sends the record number from getPno; the reply is read the
	 * same way.
	 */
	public ResultData updateLawyer(LawyerData lawyer) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData dataWS = man.updateLawyer(lawyer.getPno(),
				lawyer.getName(), lawyer.getMobile(), lawyer.getLicense(),
				lawyer.getQualification(), lawyer.getAddress(),
				lawyer.getOrganization(), lawyer.getDescription(),
				lawyer.getFiles());

		ResultData data = null;
		if (dataWS.isSucc()) {
			String result = dataWS.getData().toString();
			int nErrorCode = -1;
			String errmsg = "";
			try {
				JSONObject jsonObject = new JSONObject(result);
				nErrorCode = jsonObject.getInt("ErrorCode");
				errmsg = jsonObject.getString("errmsg");
			} catch (Exception ex) {
			}
			boolean bSucc = false;
			if (nErrorCode == 0)
				bSucc = true;
			data = new ResultData(bSucc, bSucc, errmsg, nErrorCode);
		} else {
			data = new ResultData(false, false, dataWS.getExceptionMessage(),
					dataWS.getErrorCode());
		}

		return data;
	}

	/**
	 * Fetches the current user's lawyer record; readLawyerJoinDataXML fills the fuller field set,
	 * including mobile, address and the image IDs.
	 */
	public ResultData getLawyerDataByUser() {
		WebServiceSystem man = new WebServiceSystem();
		ResultData dataWS = man.getLawyerByUser();

		ResultData data = null;
		if (dataWS.isSucc()) {
			String strXml = dataWS.getData().toString();

			data = new ResultData(true, readLawyerJoinDataXML(strXml), "", 0);
		} else {
			data = new ResultData(false, new LawyerData(),
					dataWS.getExceptionMessage(), dataWS.getErrorCode());
		}

		return data;
	}

	/**
	 * Requests a payment order for a reward; when the JSON reply's errorcode is 0, the seven
	 * fields from appid to sign are copied into a WeixinPayData that becomes the data.
	 */
	public ResultData rewardLawyer(int total_fee, int lawyerPNo,
			int questionPNo) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData dataWS = man.rewardLawyer(total_fee, lawyerPNo, questionPNo);

		ResultData data = null;
		if (dataWS.isSucc()) {
			int nErrorCode = -1;
			String result = dataWS.getData().toString();
			String errmsg = "";
			WeixinPayData weixinPayData = new WeixinPayData();
			try {
				JSONObject jsonObject = new JSONObject(result);
				// This reply uses the lowercase key errorcode, unlike the ErrorCode key in
				// addLawyer; a non-zero code reads errmsg instead of the payment fields.
				nErrorCode = jsonObject.getInt("errorcode");
				if (nErrorCode == 0) {
					weixinPayData.setAppid(jsonObject.getString("appid"));
					weixinPayData
							.setPartnerid(jsonObject.getString("partnerid"));
					weixinPayData.setPrepayid(jsonObject.getString("prepayid"));
					weixinPayData.setPackage(jsonObject.getString("package"));
					weixinPayData.setNoncestr(jsonObject.getString("noncestr"));
					weixinPayData.setTimestamp(jsonObject.getString("timestamp"));
					weixinPayData.setSign(jsonObject.getString("sign"));
				} else {
					errmsg = jsonObject.getString("errmsg");
				}
			} catch (Exception ex) {
			}
			// If a payment field is missing, getString throws after nErrorCode is already 0, so
			// the result is still successful with a partly filled WeixinPayData.
			boolean bSucc = false;
			if (nErrorCode == 0)
				bSucc = true;
			data = new ResultData(bSucc, weixinPayData, errmsg, nErrorCode);
		} else {
			// A failed web call puts false, not a WeixinPayData, in the data slot, so check isSucc
			// before casting.
			data = new ResultData(false, false, dataWS.getExceptionMessage(),
					dataWS.getErrorCode());
		}

		return data;
	}

	/**
	 * Pages through reward records by pageIndex only; readRewardLawyerListXML also updates
	 * TotalCount.
	 */
	public ResultData getRewardLawyerListByUser(int pageIndex) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData dataWS = man.getRewardLawyerListByUser(pageIndex);

		ResultData data = null;
		if (dataWS.isSucc()) {
			String strXml = dataWS.getData().toString();

			data = new ResultData(true, readRewardLawyerListXML(strXml), "", 0);
		} else {
			data = new ResultData(false, new ArrayList<RewardLawyerData>(),
					dataWS.getExceptionMessage(), dataWS.getErrorCode());
		}

		return data;
	}

	/**
	 * Builds one LawyerItem per Item element: attributes are read at its start tag and the item is
	 * added at its matching end tag, so an Item that never closes is left out. Any exception,
	 * including a failed Integer conversion, is printed and null is returned.
	 */
	private List<LawyerItem> readXML(String strXml) {
		// getBytes uses the platform default charset, which on Android is UTF-8, the same encoding
		// given to setInput.
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		org.xmlpull.v1.XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			LawyerItem currentItem = null;
			List<LawyerItem> items = new ArrayList<LawyerItem>();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String startName = parser.getName();
					if (startName.equalsIgnoreCase("Item")) {
						currentItem = new LawyerItem();
						currentItem.setName(parser.getAttributeValue(null,
								"RealName"));
						currentItem.setLicense(parser.getAttributeValue(null,
								"License"));
						currentItem.setAreaName(parser.getAttributeValue(null,
								"AreaName"));
						currentItem.setSummary(parser.getAttributeValue(null,
								"Summary"));
						currentItem
								.setGender(parser.getAttributeValue(null, "Gender"));
						String strGrade = parser.getAttributeValue(null,
								"Grade");
						// Grade is set only when non-empty; otherwise the LawyerItem keeps its own
						// default.
						if (strGrade.length() > 0) {
							currentItem.setGrade(new Integer(strGrade));
						}
						String strPhotoFileName = parser.getAttributeValue(
								null, "PhotoFileName");
						// PhotoFileName is optional and copied only when present and non-empty.
						if (strPhotoFileName != null
								&& strPhotoFileName.length() > 0) {
							currentItem.setPhotoFileName(strPhotoFileName);
						}
					} else if (startName.equalsIgnoreCase("Items")) {
						// The Items wrapper carries the total row count: <Items TotalCount="37">
						// sets TotalCount to 37 even if this page holds 10 items.
						if (parser.getAttributeValue(null, "TotalCount") != null)
							TotalCount = new Integer(parser.getAttributeValue(
									null, "TotalCount"));
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equalsIgnoreCase("Item")
							&& currentItem != null) {
						items.add(currentItem);
						// Cleared so a later end tag cannot add the same object twice.
						currentItem = null;
					}
					break;
				}
				eventType = parser.next();
			}
			inStream.close();
			return items;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Expects one Item element; if there are several, each start tag replaces currentItem and the
	 * last one is returned. Attributes fill the fields and the element's text becomes the
	 * description.
	 */
	public LawyerData readLawyerDataXML(String strXml) {
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			LawyerData currentItem = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equalsIgnoreCase("Item")) {
						currentItem = new LawyerData();
						currentItem.setName(parser.getAttributeValue(null,
								"RealName"));
						currentItem.setAreaName(parser.getAttributeValue(null,
								"AreaName"));
						currentItem.setLicense(parser.getAttributeValue(null,
								"License"));
						currentItem
								.setGender(parser.getAttributeValue(null, "Gender"));
						// Grade and AreaID are trimmed and parsed only when non-empty, so a blank
						// attribute keeps the default, while a non-numeric one throws and the
						// method returns null.
						String strGrade = parser.getAttributeValue(null,
								"Grade").trim();
						if (strGrade.length() > 0) {
							currentItem.setGrade(new Integer(strGrade));
						}
						String strAreaID = parser.getAttributeValue(null,
								"AreaID").trim();
						if (strAreaID.length() > 0) {
							currentItem.setAreaID(new Integer(strAreaID));
						}
						String strPhotoFileName = parser.getAttributeValue(
								null, "PhotoFileName");
						if (strPhotoFileName != null
								&& strPhotoFileName.length() > 0) {
							currentItem.setPhotoFileName(strPhotoFileName);
						}
					}
					break;
				// Whitespace-only text between tags is skipped; any other text event overwrites
				// the description, so the last non-blank text after the Item start wins.
				case XmlPullParser.TEXT:
					if (currentItem != null && !parser.isWhitespace()) {
						currentItem.setDescription(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = parser.next();
			}
			inStream.close();
			return currentItem;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Like readLawyerDataXML but fills the fuller record: PNo is parsed with no blank check, the
	 * three image IDs are parsed only when non-blank, and the three file names are copied as
	 * given, which may be null.
	 */
	public LawyerData readLawyerJoinDataXML(String strXml) {
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			LawyerData currentItem = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equalsIgnoreCase("Item")) {
						currentItem = new LawyerData();
						currentItem.setPno(new Integer(parser.getAttributeValue(null,
								"PNo")));
						currentItem.setName(parser.getAttributeValue(null,
								"RealName"));
						currentItem.setMobile(parser.getAttributeValue(null,
								"Mobile"));
						currentItem.setLicense(parser.getAttributeValue(null,
								"License"));
						currentItem.setOrganization(parser.getAttributeValue(
								null, "Organization"));
						currentItem.setQualification(parser.getAttributeValue(
								null, "QualificationNumber"));
						currentItem.setAddress(parser.getAttributeValue(null,
								"Address"));
						currentItem.setCreateTime(parser.getAttributeValue(null,
								"CreateTime"));
						String strPhotoID = parser.getAttributeValue(null,
								"PhotoID").trim();
						if (strPhotoID.length() > 0) {
							currentItem.setPhotoID(new Integer(strPhotoID));
						}
						String strLicenseImageID = parser.getAttributeValue(
								null, "LicenseImageID").trim();
						if (strLicenseImageID.length() > 0) {
							currentItem.setLicenseImageID(new Integer(
									strLicenseImageID));
						}
						String strQualificationImageID = parser.getAttributeValue(
								null, "QualificationImageID").trim();
						if (strQualificationImageID.length() > 0) {
							currentItem.setQualificationImageID(new Integer(
									strQualificationImageID));
						}
						currentItem.setPhotoFileName(parser.getAttributeValue(
								null, "PhotoFileName"));
						currentItem.setLicenseImageFileName(parser.getAttributeValue(
								null, "LicenseImageFileName"));
						currentItem.setQualificationImageFileName(parser.getAttributeValue(
								null, "QualificationImageFileName"));
					}
					break;
				case XmlPullParser.TEXT:
					if (currentItem != null && !parser.isWhitespace()) {
						currentItem.setDescription(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = parser.next();
			}
			inStream.close();
			return currentItem;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Pairs start and end tags as readXML does, building RewardLawyerData items. PNo, UserPNo,
	 * TotalFee, LawyerPNo, QuestionPNo and TradeStatusID are converted with no blank check, so one
	 * missing or non-numeric value makes the whole list null.
	 */
	private List<RewardLawyerData> readRewardLawyerListXML(String strXml) {
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		org.xmlpull.v1.XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			RewardLawyerData currentItem = null;
			List<RewardLawyerData> items = new ArrayList<RewardLawyerData>();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String startName = parser.getName();
					if (startName.equalsIgnoreCase("Item")) {
						currentItem = new RewardLawyerData();
						currentItem.setPno(new Integer(parser.getAttributeValue(null,
								"PNo")));
						currentItem.setUserPNo(new Integer(parser.getAttributeValue(null,
								"UserPNo")));
						currentItem.setTitle(parser.getAttributeValue(null,
								"Title"));
						currentItem.setTotalFee(new Integer(parser.getAttributeValue(null,
								"TotalFee")));
						currentItem.setLawyerPNo(new Integer(parser.getAttributeValue(
								null, "LawyerPNo")));
						currentItem.setLawyerUserName(parser.getAttributeValue(null,
								"LawyerUserName"));
						currentItem.setQuestionPNo(new Integer(parser.getAttributeValue(
								null, "QuestionPNo")));
						currentItem.setQuestionTitle(parser.getAttributeValue(null,
								"QuestionTitle"));
						currentItem.setTradeStatusID(new Integer(parser.getAttributeValue(
								null, "TradeStatusID")));
						currentItem.setTradeStatusName(parser.getAttributeValue(null,
								"TradeStatusName"));
						currentItem.setPayTime(parser.getAttributeValue(null,
								"PayTime"));
						currentItem.setCreateTime(parser.getAttributeValue(null,
								"CreateTime"));
					} else if (startName.equalsIgnoreCase("Items")) {
						// Stores the server's total in TotalCount for paging, as readXML does.
						if (parser.getAttributeValue(null, "TotalCount") != null)
							TotalCount = new Integer(parser.getAttributeValue(
									null, "TotalCount"));
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equalsIgnoreCase("Item")
							&& currentItem != null) {
						items.add(currentItem);
						currentItem = null;
					}
					break;
				}
				eventType = parser.next();
			}
			inStream.close();
			return items;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
