/*
 * Wraps advice-related WebServiceSystem calls and turns the XML strings they return into
 * AdviceItem lists, a single AdviceData or a Boolean, each packed into a ResultData. XML is read
 * with an Android pull parser. The public fields carry paging metadata out of the last parsed
 * list: a caller reads TotalCount, KeyPattern and CurrentTime after getUserAdviceList returns.
 * Every service method resets TotalCount to 0 first, so a failed fetch leaves it at 0.
 */
package com.sydara.dgwq.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class AdviceSystem {
	/**
	 * Set only from the Items element's TotalCount attribute. KeyPattern and CurrentTime are never
	 * reset, so they keep values from the last document that carried them.
	 */
	public int TotalCount = 0;
	public String KeyPattern = "";
	public long CurrentTime = 0;
	// 创建日期 格式
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * 提交建议
	 * 
	 * @param nUserPNo
	 * @param nDeviceTypeID
	 * @param strContent
	 * @param deviceID
	 * @return
	 */
	public boolean postAdvice(int nUserPNo, int nDeviceTypeID,
			String strContent, String deviceID) {
		// A new WebServiceSystem is made for each call; no connection state is kept in this class.
		WebServiceSystem man = new WebServiceSystem();
		return man.postAdvice2(nUserPNo, nDeviceTypeID, strContent, deviceID);
	}

	/**
	 * 获取 用户已提交的全部建议
	 * 
	 * @param nUserPNo
	 * @param deviceID
	 * @param nPageSize
	 * @param nPageIndex
	 * @return
	 */
	public ResultData getUserAdviceList(int nUserPNo, String deviceID,
			int nPageSize, int nPageIndex) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData rd = man
				.getUserAdviceList(nUserPNo, deviceID, nPageSize, nPageIndex);
		TotalCount = 0;
		ResultData result;
		// On failure the data is an empty list, and the service's message and error code are
		// passed on. On success the message is "" and the code is 0.
		if (rd.isSucc()) {
			String strValue = rd.getData().toString();

			// readListXML returns null if parsing throws, so a successful result can still carry
			// null data.
			result = new ResultData(true, readListXML(strValue), "", 0);
		} else {
			result = new ResultData(false, new ArrayList<AdviceItem>(),
					rd.getExceptionMessage(), rd.getErrorCode());
		}
		return result;
	}

	/**
	 * 获取用户建议回复内容
	 * 
	 * @param nPNo
	 * @return
	 */
	public ResultData getAdviceByPNo(int nPNo) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData rd = man.getAdviceByPNo(nPNo);
		TotalCount = 0;
		ResultData result;
		if (rd.isSucc()) {
			String strValue = rd.getData().toString();

			// On success the data is an AdviceData, while on failure it is an empty list, so
			// callers must check isSucc before casting.
			result = new ResultData(true, readAdviceDataXML(strValue), "", 0);
		} else {
			result = new ResultData(false, new ArrayList<AdviceItem>(),
					rd.getExceptionMessage(), rd.getErrorCode());
		}
		return result;
	}
	/**
	 * 设置已阅标识
	 * @param nPNo
	 * @return
	 */
	public ResultData setAdviceReplyReadFlag(int nPNo) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData rd = man.setAdviceReplyReadFlag(nPNo);
		TotalCount = 0;
		ResultData result;
		if (rd.isSucc()) {
			String strValue = rd.getData().toString();

			// The data is a Boolean that is true only when the service text equals "true" ignoring
			// case; for example "TRUE" gives true and "1" gives false.
			result = new ResultData(true, strValue.equalsIgnoreCase("true"), "", 0);
		} else {
			result = new ResultData(false, false,
					rd.getExceptionMessage(), rd.getErrorCode());
		}
		return result;
	}

	public List<AdviceItem> readListXML(String strXml) {
		TotalCount = 0;
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			AdviceItem itemAdvice = null;
			List<AdviceItem> adviceItems = new ArrayList<AdviceItem>();
			// An Item start tag creates an item and its end tag adds it to the list, so items are
			// returned in document order. The Items element carries the paging metadata instead of
			// an entry.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("Item")) {
						itemAdvice = new AdviceItem();
						// A missing or non-numeric PNo throws NumberFormatException, which the
						// outer catch turns into a null return for the whole list.
						itemAdvice.setPno(new Integer(parser.getAttributeValue(
								null, "PNo")));
						itemAdvice.setSummary(parser.getAttributeValue(null,
								"Summary"));
						String strReplySummary=parser.getAttributeValue(null, "ReplySummary");
						if (strReplySummary==null){
							strReplySummary="";
						}
						itemAdvice.setReplySummary(strReplySummary);
						
						String strPostTime = parser.getAttributeValue(null,
								"PostTime");
						// The text must match yyyy-MM-dd HH:mm; any parse failure is swallowed and
						// postTime stays 0.
						if (strPostTime != null && strPostTime.length() > 0) {
							try {
								itemAdvice.setPostTime(timeFormat.parse(
										strPostTime).getTime());
							} catch (Exception e) {
							}
						}
						// These attributes are stored directly, so a missing one replaces the
						// empty-string default with null.
						itemAdvice.setReplyFlag(parser.getAttributeValue(null,
								"ReplyFlag"));
						
						itemAdvice.setReplyReadFlag(parser.getAttributeValue(null,
								"ReplyReadFlag"));
						itemAdvice.setCustomPostTime(parser.getAttributeValue(
								null, "CustomPostTime"));
					} else if (name.equalsIgnoreCase("Items")) {
						// TotalCount stays at the 0 set above when the attribute is absent.
						if (parser.getAttributeValue(null, "TotalCount") != null) {
							TotalCount = new Integer(parser.getAttributeValue(
									null, "TotalCount"));
						}
						if (parser.getAttributeValue(null, "KeyPattern") != null) {
							KeyPattern = parser.getAttributeValue(null,
									"KeyPattern");
						}
						if (parser.getAttributeValue(null, "CurrentTime") != null) {
							try {
								// CurrentTime uses a pattern with seconds, unlike PostTime; on
								// failure the trace is printed and the previous value is kept.
								SimpleDateFormat ctf = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								CurrentTime = ctf.parse(parser.getAttributeValue(null, "CurrentTime")).getTime();
							} catch (Exception ee) {
								ee.printStackTrace();
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equalsIgnoreCase("Item")
							&& itemAdvice != null) {
						adviceItems.add(itemAdvice);
						itemAdvice = null;
					}
					break;
				}
				eventType = parser.next();
			}
			inStream.close();
			return adviceItems;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only when parsing throws; a well-formed document without items yields an empty
		// list instead.
		return null;
	}

	public AdviceData readAdviceDataXML(String strXml) {
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			// Each Item start replaces this object, so only the last Item in the document is
			// returned, and null is returned if there is none. All fields except PNo are kept as
			// raw strings.
			AdviceData itemAdvice = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("Item")) {
						itemAdvice = new AdviceData();
						itemAdvice.setPno(new Integer(parser.getAttributeValue(
								null, "PNo")));
						itemAdvice.setPostTime(parser.getAttributeValue(null,
								"PostTime"));
						itemAdvice.setReplyFlag(parser.getAttributeValue(null,
								"ReplyFlag"));
						itemAdvice.setReplyReadFlag(parser.getAttributeValue(null,
								"ReplyReadFlag"));
						itemAdvice.setContent(parser
								.getAttributeValue(null, "Content"));
						itemAdvice.setReplyContent(parser.getAttributeValue(
								null, "ReplyContent"));
						itemAdvice.setReplyTime(parser.getAttributeValue(null,
								"ReplyTime"));
					}
					break;
				}
				eventType = parser.next();
			}
			inStream.close();
			return itemAdvice;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}
