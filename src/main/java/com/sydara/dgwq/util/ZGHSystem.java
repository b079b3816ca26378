/*
 * Wraps the injury-visit web-service calls and turns their replies into app objects. Each fetch
 * method creates a WebServiceSystem and calls the matching remote method. On success it passes the
 * returned text to one of three XmlPullParser loops; on failure it copies the service's exception
 * message and error code into a failed ResultData. The add call instead reads a JSON reply and
 * treats ErrorCode 0 as success. The list parsers also write the shared TotalCount and KeyPattern
 * fields from the root Items element, so those fields hold whatever the most recently parsed list
 * reported.
 */
package com.sydara.dgwq.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class ZGHSystem {
	/**
	 * Pattern for the list CreateTime attribute (year-month-day, then hour:minute). A value that
	 * does not parse with it leaves the item's create time at its default.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Set from the Items element's TotalCount by both readListXML and readHospitalListXML. It is
	 * left unchanged when the attribute is absent, so it can still hold an earlier list's count.
	 */
	public int TotalCount=0;
	/**
	 * Set only by readListXML, from Items/KeyPattern, with the same carry-over when the attribute
	 * is absent.
	 */
	public String KeyPattern="";
	public long CurrentTime=0;
	
	public ZGHSystem(){
		
	}
	
	/**
	 * Submits a new injury visit with the given files and reduces the JSON reply to success or
	 * failure.
	 */
	public ResultData addInjuryVisit(String strOrg, String strHospitalizationDate, String strFullName
			,int nSex,int nAge,String strMobile,String strHospital,String strBed,String strInjuryDescription
			,String strDepartment,String[] files) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.addInjuryVisit(strOrg, strHospitalizationDate, strFullName, nSex, nAge, strMobile, strHospital, strBed, strInjuryDescription, strDepartment, files);

		// 处理返回的数据
		ResultData result;
		if (data.isSucc()) {
			String strResult = data.getData().toString();
			// -1 is the fallback code. If the reply is not JSON or lacks ErrorCode, the empty
			// catch leaves -1 and the result is a failure. If ErrorCode parses but errmsg is
			// missing, the code is kept and the message stays empty.
			int nErrorCode = -1;
			String errmsg = "";
			try {
				// 解析JSON
				JSONObject json = new JSONObject(strResult);

				// 提取状态值
				nErrorCode = json.getInt("ErrorCode");

				// 提取消息
				errmsg = json.getString("errmsg");

			} catch (Exception e) {

			}
			// Only ErrorCode 0 counts as success. For example, {"ErrorCode":3,"errmsg":"x"} gives
			// a failed result carrying "x" and 3.
			result = new ResultData(nErrorCode == 0 ? true : false, nErrorCode == 0 ? true : false, errmsg, nErrorCode);
			return result;

		} else {
			// On a transport-level failure the service's own message and code pass through
			// unchanged.
			result = new ResultData(false, false, data.getExceptionMessage(), data.getErrorCode());

		}

		return result;
	
		
	}

	public ResultData getInjuryVisitListByUserPNo() {
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.getInjuryVisitListByUserPNo();
		
		// 处理返回的数据
		ResultData result;
		if (data.isSucc()) {
			String strXml = data.getData().toString();

			// The parsed list goes in the data slot and the raw XML is kept as the last argument.
			// A reply that fails to parse still counts as success, with an empty or partial list.
			result = new ResultData(true, readListXML(strXml), "", 0, strXml);
		} else {
			result = new ResultData(false, false, data.getExceptionMessage(), data.getErrorCode(), "");
		}

		return result;
	}
	public ResultData getInjuryVisitByPNo(int pno) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.getInjuryVisitByPNo(pno);
		
		// 处理返回的数据
		ResultData result;
		if (data.isSucc()) {
			String strXml = data.getData().toString();

			// readInjuryVisitDataXML returns null on any parse error, so a successful result here
			// can carry null data.
			result = new ResultData(true, readInjuryVisitDataXML(strXml), "", 0, strXml);
		} else {
			result = new ResultData(false, false, data.getExceptionMessage(), data.getErrorCode(), "");
		}

		return result;
	}
	public ResultData getInjuryVisitHospitalList() {
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.getInjuryVisitHospitalList();
		
		// 处理返回的数据
		ResultData result;
		if (data.isSucc()) {
			String strXml = data.getData().toString();

			result = new ResultData(true, readHospitalListXML(strXml), "", 0, strXml);
		} else {
			result = new ResultData(false, false, data.getExceptionMessage(), data.getErrorCode(), "");
		}

		return result;
	}
	
	/**
	 * Builds one InjuryVisitItem per Item element and adds it only at its closing tag. Any
	 * exception stops the loop and returns the items completed so far.
	 */
	public List<InjuryVisitItem> readListXML(String strXml) {
		List<InjuryVisitItem> menuItems = new ArrayList<InjuryVisitItem>();
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			InjuryVisitItem currentItem = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// Tag names are matched case-insensitively, so "item" or "ITEM" also start a
					// record.
					if (name.equalsIgnoreCase("Item")) {
						currentItem = new InjuryVisitItem();

						// PNo and UserPNo are required. A missing or non-numeric value makes new
						// Integer throw, which ends the whole parse.
						currentItem.setPno(new Integer(parser.getAttributeValue(null, "PNo")));
						currentItem.setUserPNo(new Integer(parser.getAttributeValue(null, "UserPNo")));
						currentItem.setOrg(parser.getAttributeValue(null, "Org"));

						currentItem.setHospitalizationDate(parser.getAttributeValue(null, "HospitalizationDate"));
						currentItem.setFullName(parser.getAttributeValue(null, "FullName"));
						currentItem.setMobile(parser.getAttributeValue(null, "Mobile"));
						currentItem.setHospital(parser.getAttributeValue(null, "Hospital"));
						
						String postTime = parser.getAttributeValue(null, "CreateTime");
						// An empty or missing CreateTime is skipped. An unparsable one is
						// swallowed so the rest of the item still loads.
						if (postTime != null && postTime.length() > 0) {
							try {
								currentItem.setCreateTime(timeFormat.parse(postTime).getTime());
							} catch (Exception e) {
							}
						}
						currentItem.setCustomCreateTime(parser.getAttributeValue(null, "CustomCreateTime"));
						currentItem.setSummary(parser.getAttributeValue(null, "Summary"));
						

						String statusID = parser.getAttributeValue(null, "StatusID");
						// StatusID is optional, but a non-numeric value throws out of the whole
						// parse.
						if (statusID != null && statusID.length() > 0) {
							currentItem.setStatusID(new Integer(statusID));
						}

						currentItem.setStatusName(parser.getAttributeValue(null, "StatusName"));


					} else if (name.equalsIgnoreCase("Items")) {
						if (parser.getAttributeValue(null, "TotalCount") != null) {
							TotalCount = new Integer(parser.getAttributeValue(null, "TotalCount"));
						}
						if (parser.getAttributeValue(null, "KeyPattern") != null) {
							KeyPattern = parser.getAttributeValue(null, "KeyPattern");
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// The null check ignores an Item close that has no open record, because
					// currentItem is cleared after each add.
					if (parser.getName().equalsIgnoreCase("Item") && currentItem != null) {

						menuItems.add(currentItem);
						currentItem = null;
					}
					break;
				}
				eventType = parser.next();
			}
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return menuItems;
	}
	
	/**
	 * Builds a single InjuryVisitData from the Item element and attaches ImageItem children as its
	 * images. CommentItem and CommentImageItem elements go into separate lists that are joined
	 * after the document is read. Returns null if anything throws.
	 */
	public InjuryVisitData readInjuryVisitDataXML(String strXml) {
		CommentSystem manComment = new CommentSystem();

		AttachmentImageSystem manAtta = new AttachmentImageSystem();
		InjuryVisitData currentItem = null;
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();

			// Comments and comment images are gathered flat, in document order;
			// setCommentItemImage pairs them only once parsing ends.
			CommentItem commentItem = null;
			List<CommentItem> commentItems = new ArrayList<CommentItem>();

			CommentImageItem commentImageItem = null;
			List<CommentImageItem> commentImageItems = new ArrayList<CommentImageItem>();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("Item")) {
						currentItem = new InjuryVisitData();

						currentItem.setPno(new Integer(parser.getAttributeValue(null, "PNo")));
						currentItem.setUserPNo(new Integer(parser.getAttributeValue(null, "UserPNo")));
						currentItem.setOrg(parser.getAttributeValue(null, "Org"));

						currentItem.setHospitalizationDate(parser.getAttributeValue(null, "HospitalizationDate"));
						currentItem.setFullName(parser.getAttributeValue(null, "FullName"));
						currentItem.setMobile(parser.getAttributeValue(null, "Mobile"));
						currentItem.setHospital(parser.getAttributeValue(null, "Hospital"));
						
						currentItem.setCreateTime(parser.getAttributeValue(null, "CreateTime"));
						
						String strAge = parser.getAttributeValue(null, "Age");
						if(strAge!=null &&strAge.trim().length()>0){
							// The age must be digits only. The blank check trims, but new Integer
							// does not, so "30 " throws and the method returns null.
							currentItem.setAge(new Integer(strAge));
						}
												
						currentItem.setSex(parser.getAttributeValue(null, "Sex"));
						
						currentItem.setBed(parser.getAttributeValue(null, "Bed"));
						currentItem.setInjuryDescription(parser.getAttributeValue(null, "InjuryDescription"));
						

						String statusID = parser.getAttributeValue(null, "StatusID");
						if (statusID != null && statusID.length() > 0) {
							currentItem.setStatusID(new Integer(statusID));
						}

						currentItem.setStatusName(parser.getAttributeValue(null, "StatusName"));
						
						currentItem.setDepartment(parser.getAttributeValue(null, "Department"));
						
					} else if (name.equalsIgnoreCase("ImageItem")) {
						AttachmentImageItem attaTemp = new AttachmentImageItem();
						manAtta.setImageValue(parser, attaTemp);

						// An ImageItem must follow its Item element. Before one, currentItem is
						// null, and the resulting exception makes the method return null.
						currentItem.getImageItems().add(attaTemp);
					} else if (name.equalsIgnoreCase("CommentItem")) {
						commentItem = new CommentItem();
						
						manComment.setCommentValue(parser, commentItem);
						
					} else if (name.equalsIgnoreCase("CommentImageItem")) {
						commentImageItem = manComment.createCommentImage(parser);
					}
					break;
				case XmlPullParser.END_TAG:
					 // Entries are added on their closing tags, so a CommentImageItem nested
					 // inside a CommentItem still lands in its own list.
					 if (parser.getName().equalsIgnoreCase("CommentItem") && commentItem != null) {
						commentItems.add(commentItem);
						commentItem = null;
					} else if (parser.getName().equalsIgnoreCase("CommentImageItem") && commentImageItem != null) {
						commentImageItems.add(commentImageItem);
						commentImageItem = null;
					}
					break;
				}
				eventType = parser.next();
			}
			inStream.close();

			// Runs after the loop so every comment and image is available. If the document had no
			// Item, currentItem is null here and the method returns null.
			manComment.setCommentItemImage(commentItems, commentImageItems);
			currentItem.setCommentList(commentItems);
			
			
		} catch (Exception e) {
			e.printStackTrace();
			// Drops any partly built record so callers see null instead of half-filled data.
			currentItem = null;
		}

		return currentItem;
	}

	/**
	 * Returns the Hospital attribute of each Item that has a non-empty value, in document order.
	 */
	public List<String> readHospitalListXML(String strXml) {
		List<String> menuItems = new ArrayList<String>();
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		
		try {
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			String strHospital = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("Item")) {
						
						// Reassigned at every Item start, so an Item without the attribute sets
						// null and is skipped rather than repeating the previous name.
						strHospital = parser.getAttributeValue(null, "Hospital");
						
					} else if (name.equalsIgnoreCase("Items")) {
						if (parser.getAttributeValue(null, "TotalCount") != null) {
							TotalCount = new Integer(parser.getAttributeValue(null, "TotalCount"));
						}

					}
					break;
				case XmlPullParser.END_TAG:
					// For example, <Item Hospital="A"/><Item/> yields just ["A"].
					if (parser.getName().equalsIgnoreCase("Item") && strHospital != null && strHospital.length()>0) {

						menuItems.add(strHospital);
						
					}
					break;
				}
				eventType = parser.next();
			}
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return menuItems;
	}
}
