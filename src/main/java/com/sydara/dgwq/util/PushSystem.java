/*
 * Fetches push messages through WebServiceSystem and turns the returned XML into a PushItem list
 * or a single PushData. Each result is wrapped in a ResultData carrying a success flag, an error
 * message and an error code. readListXML also writes the list's TotalCount and KeyPattern into
 * this object's public fields, so a caller reads them from the same PushSystem instance after
 * getPushListPage returns. Parse errors are printed and give null instead of an exception.
 */
package com.sydara.dgwq.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class PushSystem {
	
	/**
	 * Set only when an Items tag carries the attribute. Otherwise the value from an earlier call
	 * on this instance stays.
	 */
	public int TotalCount = 0;
	public String KeyPattern = "";
	
	//Web服务：获取推送列表（分页）
	public ResultData getPushListPage(int nUserPNo, int nPageSize, int nPageIndex) {
		ResultData retValue;
		//Web服务对象
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.getPushListPage(nUserPNo, nPageSize, nPageIndex);
		if (data.isSucc()) {
			String strXml = data.getData().toString();
			// If parsing throws, readListXML returns null, so a success result can still carry
			// null data.
			retValue = new ResultData(true, readListXML(strXml), "", 0 );
		} else {
			// On failure the data is an empty list, never null, and the service's message and code
			// are passed through.
			retValue = new ResultData(false, new ArrayList<PushItem>(), data.getExceptionMessage(), data.getErrorCode());				
		}
		return retValue;
	}
	
	//Web服务：获取推送内容
	public ResultData getPushData(int pno) {
		ResultData retValue;
		//Web服务对象
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.getPushData(pno);
		if (data.isSucc()) {
			String strXml = data.getData().toString();
			// The raw XML is passed along with the parsed PushData. readPushDataXML gives null
			// when the XML has no Item or parsing fails.
			retValue = new ResultData(true, readPushDataXML(strXml), "", 0, strXml );
		} else {
			retValue = new ResultData(false, new PushData(), data.getExceptionMessage(), data.getErrorCode(), "" );				
		}
		return retValue;
	}

	//Web服务：插入推送阅读日志
	public ResultData insertReadLog(int pushPNo, int userPNo) {
		ResultData retValue;
		//Web服务对象
		WebServiceSystem man = new WebServiceSystem();
		ResultData data = man.insertPushReadLog(pushPNo,userPNo);
		if (data.isSucc()) {
			String strResult = data.getData().toString();
			// The data is true only when the service text equals "true" ignoring case. Any other
			// text, such as "1", gives false while the result still reports success.
			retValue = new ResultData(true, strResult.equalsIgnoreCase("true") , "", 0, strResult );
		} else {
			retValue = new ResultData(false, false, data.getExceptionMessage(), data.getErrorCode(), "" );				
		}
		return retValue;
	}


	//函数：获取推送列表（xml序列）
	public List<PushItem> readListXML(String strXml) {
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		try {
			parser.setInput(inStream, "UTF-8"); // 设置输入流 并指明编码方式
			int eventType = parser.getEventType();
			PushItem currentPushItem = null;

			List<PushItem> menuItems = new ArrayList<>();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = "";
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						nodeName = parser.getName();
						if (nodeName.equalsIgnoreCase("Item")){
							currentPushItem = new PushItem();
							// A missing or non-numeric PNo throws NumberFormatException, which
							// ends the whole parse with null and drops the items already read.
							currentPushItem.setPno(new Integer(parser.getAttributeValue(null, "PNo")));
							String destTypeID = parser.getAttributeValue(null, "DestTypeID");
							// DestTypeID and ReadFlag are optional. When one is absent or empty,
							// the item keeps whatever value PushItem gives it by default.
							if(destTypeID != null && destTypeID.length() > 0) {
								currentPushItem.setDestTypeID(new Integer(destTypeID));
							}
							currentPushItem.setTitle(parser.getAttributeValue(null, "Title"));
							currentPushItem.setSummary(parser.getAttributeValue(null, "Summary"));
							currentPushItem.setCreateDate(parser.getAttributeValue(null, "CreateDate"));
							currentPushItem.setCustomCreateDate(parser.getAttributeValue(null, "CustomCreateDate"));
							String strReadFlag = parser.getAttributeValue(null, "ReadFlag");
							if(strReadFlag != null && strReadFlag.length() > 0) {
								currentPushItem.setReadFlag(new Integer(strReadFlag));
							}
						} else if(nodeName.equalsIgnoreCase("Items")){
							if(parser.getAttributeValue(null, "TotalCount") != null){
								// A non-numeric TotalCount also throws and ends the parse with
								// null.
								TotalCount = new Integer(parser.getAttributeValue(null, "TotalCount"));
							}
							if(parser.getAttributeValue(null, "KeyPattern") != null){
								KeyPattern = parser.getAttributeValue(null, "KeyPattern");
							}
						}
						break;
					case XmlPullParser.END_TAG:
						nodeName = parser.getName();
						// Items are added at their end tag, in document order.
						if (nodeName.equalsIgnoreCase("Item")) {
							if(currentPushItem != null){
								menuItems.add(currentPushItem);
								currentPushItem = null;
							}
						}
						break;
				}
				eventType = parser.next();
			} 
			inStream.close();
			return menuItems;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	

	//函数：获取推送内容（xml序列）
	public PushData readPushDataXML(String strXml) {
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		try {
			parser.setInput(inStream, "UTF-8"); // 设置输入流 并指明编码方式
			int eventType = parser.getEventType();
			PushData currentItem = null;
			
			// Each Item start tag replaces currentItem, so with several Items only the last is
			// returned, and with none the result is null.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName= "";
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						nodeName = parser.getName();
						if (nodeName.equalsIgnoreCase("Item")){
							currentItem = new PushData();
							currentItem.setPno(new Integer(parser.getAttributeValue(null, "PNo")));
							String destTypeID = parser.getAttributeValue(null, "DestTypeID");
							if(destTypeID != null && destTypeID.length() > 0) {
								currentItem.setDestTypeID(new Integer(destTypeID));
							}
							currentItem.setTitle(parser.getAttributeValue(null, "Title"));
							currentItem.setCreateDate(parser.getAttributeValue(null, "CreateDate"));
							currentItem.setCustomCreateDate(parser.getAttributeValue(null, "CustomCreateDate"));
						} 
						break;
					// Every text event after an Item start that is not only whitespace
					// overwrites content. The last such text wins.
					case XmlPullParser.TEXT:
						if(currentItem != null && !parser.isWhitespace()){
							currentItem.setContent(parser.getText());
						}
						break;
				}
				eventType = parser.next();
			} 
			inStream.close();
			return currentItem;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
