/*
 * Loads case lists, case details and per-case comment counts from WebServiceSystem and turns each
 * XML reply into a CaseItem list, a CaseData or a PNo-to-count Hashtable, wrapped in a ResultData.
 * Each public loader follows the same path. It calls the service, and on success hands the reply's
 * string form to one of three pull-parser readers. On failure it returns a fresh list, CaseData or
 * Hashtable with the service's message and error code. readListXML also writes the Items element's
 * TotalCount and KeyPattern into this instance's public fields, so those are read on the same
 * object after a list call.
 */
package com.sydara.dgwq.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

//办案系统
public class CaseSystem {

	/**
	 * Filled by readListXML from the Items element's TotalCount attribute. The paged searchCase,
	 * getCaseList, getCaseDefaultList and getDeviceCommonCaseList reset it to 0 first, so with
	 * them a reply without that attribute leaves 0.
	 */
	public int TotalCount = 0;
	/**
	 * Set from the Items element's KeyPattern attribute when present; nothing in this class resets
	 * it, so it keeps the last value readListXML saw on this instance.
	 */
	public String KeyPattern = "";
	
    //搜索案例 所有
	public ResultData searchCase(String strKeys) {
		
        WebServiceSystem man = new WebServiceSystem();
        ResultData resultData = man.searchCase(strKeys);
        
        // On success the data is turned into a string and parsed into CaseItem objects; on failure
        // the data is a fresh empty list while the service's message and error code are passed on.
        if (resultData.isSucc()) {
        	
        	String strXml = resultData.getData().toString();
			ResultData result = new ResultData(true, readListXML(strXml), "", 0);
        	return result;
        }
        else {
        	ResultData result = new ResultData(false, new ArrayList<CaseItem>(), resultData.getExceptionMessage(), resultData.getErrorCode());
        
        	return result;
        }
	}

    //搜索案例 通过页数
	public ResultData searchCase(String strKeys, int pageIndex) {
		
		// Cleared before the request so that a reply whose Items element lacks TotalCount leaves 0
		// rather than the count from an earlier call.
		TotalCount = 0;
		
        WebServiceSystem man = new WebServiceSystem();
        ResultData resultData = man.searchCase(strKeys, pageIndex);
        
        if (resultData.isSucc()) {
        	
        	String strXml = resultData.getData().toString();
			ResultData result = new ResultData(true, readListXML(strXml), "", 0);
        	return result;
        }
        else {
        	ResultData result = new ResultData(false, new ArrayList<CaseItem>(), resultData.getExceptionMessage(), resultData.getErrorCode());
        
        	return result;
        }
	}

    //加载办案列表
	public ResultData getCaseList(int nPageIndex) {
		
        WebServiceSystem man = new WebServiceSystem();
        ResultData resultData = man.getCaseList(nPageIndex);
        
		TotalCount = 0;
		
        if (resultData.isSucc()) {
        	
        	String strXml = resultData.getData().toString();
        	// Unlike the search calls, the raw XML string is also passed as a fifth ResultData
        	// argument next to the parsed list.
        	ResultData result = new ResultData(true, readListXML(strXml), "", 0, strXml);
        	return result;
        }
        else {
        	ResultData result = new ResultData(false, new ArrayList<CaseItem>(), resultData.getExceptionMessage(), resultData.getErrorCode());
        
        	return result;
        }
	}
	
    //加载通用案例列表
	public ResultData getCaseDefaultList() {
		
		TotalCount = 0;
		
        WebServiceSystem man = new WebServiceSystem();
        ResultData resultData = man.getCaseDefaultList();
        
        if (resultData.isSucc()) {
        	
        	String strXml = resultData.getData().toString();
			ResultData result = new ResultData(true, readListXML(strXml), "", 0);
        	return result;
        }
        else {
        	ResultData result = new ResultData(false, new ArrayList<CaseItem>(), resultData.getExceptionMessage(), resultData.getErrorCode());
        
        	return result;
        }
	}

    //加载机型系统列表
	public ResultData getDeviceCommonCaseList(int nPageIndex) {
		
        WebServiceSystem man = new WebServiceSystem();
        ResultData resultData = man.getDeviceCommonCaseList(nPageIndex);
        
        TotalCount = 0;
        
        if (resultData.isSucc()) {
        	
        	String strXml = resultData.getData().toString();
			ResultData result = new ResultData(true, readListXML(strXml), "", 0, strXml);
        	return result;
        }
        else {
        	ResultData result = new ResultData(false, new ArrayList<CaseItem>(), resultData.getExceptionMessage(), resultData.getErrorCode());
        
        	return result;
        }
	}

    //加载办案详情
	public ResultData getCase(int nPKID, String strDeviceID) {
		
        WebServiceSystem man = new WebServiceSystem();
        ResultData resultData = man.getDataStoreData(nPKID, strDeviceID);
        
        if (resultData.isSucc()) {
        	
        	String strXml = resultData.getData().toString();
			// readCaseDataXML yields the last Item in the reply, or null when the reply has no
			// Item element.
			ResultData result = new ResultData(true, readCaseDataXML(strXml), "", 0);
        	return result;
        }
        else {
        	ResultData result = new ResultData(false, new CaseData(), resultData.getExceptionMessage(), resultData.getErrorCode());
        
        	return result;
        }
	}
	
	//加载办案详情 带关键字
	public ResultData getCase(int nPKID, String strDeviceID, String strKeyPattern) {
		
        WebServiceSystem man = new WebServiceSystem();
        ResultData resultData = man.getDataStoreData(nPKID, strDeviceID, strKeyPattern);
        
        if (resultData.isSucc()) {
        	
        	String strXml = resultData.getData().toString();
			// This overload passes an extra string argument: the raw XML on success and an empty
			// string on failure.
			ResultData result = new ResultData(true, readCaseDataXML(strXml), "", 0, strXml);
        	return result;
        }
        else {
        	ResultData result = new ResultData(false, new CaseData(), resultData.getExceptionMessage(), resultData.getErrorCode(), "");
        
        	return result;
        }
	}

    //加载案例评论数量
	public ResultData getCommentCountList(String strPnos) {
		
        WebServiceSystem man = new WebServiceSystem();
        ResultData resultData = man.getCaseCommentCountList(strPnos);
        
        if (resultData.isSucc()) {
        	
        	String strXml = resultData.getData().toString();
        	// The data becomes a Hashtable from each Item's PNo to its comment count.
        	ResultData result = new ResultData(true, readCommentCountListXML(strXml), "", 0, strXml);
        	return result;
        }
        else {
        	ResultData result = new ResultData(false, new Hashtable<String, Integer>(), resultData.getExceptionMessage(), resultData.getErrorCode(), "");
        
        	return result;
        }
	}
	
	/**
	 * Parses Item elements into a PNo-to-CommentCount map and ignores the Items wrapper and any
	 * other tag. A missing or empty CommentCount counts as 0, and a repeated PNo keeps the last
	 * count. Any exception is printed and makes the method return null. This includes a null PNo,
	 * which Hashtable rejects as a key, and a non-numeric count.
	 */
	public Hashtable<String, Integer> readCommentCountListXML(String strXML) {
		
		Hashtable<String, Integer> tableResult = new Hashtable<String, Integer>();
		
		InputStream inStream = new ByteArrayInputStream(strXML.getBytes());
		XmlPullParser xmlPullParser = Xml.newPullParser();
		
		try {
			xmlPullParser.setInput(inStream, "UTF-8");
			
			int event = xmlPullParser.getEventType();
			
			while (event != XmlPullParser.END_DOCUMENT) {
				
				switch (event) {
		
				case XmlPullParser.START_TAG:
					
					String tag = xmlPullParser.getName();
					
					if (tag.equalsIgnoreCase("Item")) {

						int nCommentCount = 0;
						if (xmlPullParser.getAttributeValue(null, "CommentCount") != null
								&& xmlPullParser.getAttributeValue(null, "CommentCount").length() > 0) {
							nCommentCount = new Integer(xmlPullParser.getAttributeValue(null, "CommentCount"));
						}
						String strPno = xmlPullParser.getAttributeValue(null, "PNo");
						
						tableResult.put(strPno, nCommentCount);
					}
					else if (tag.equalsIgnoreCase("Items")) {
					}

					break;
				}
		
				event = xmlPullParser.next();
			}
		
			inStream.close();
			return tableResult;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}

	/**
	 * Builds one CaseItem per Item element: it is created at the start tag from ID, Title, Summary
	 * and an optional CommentCount, and added to the list only at the matching end tag. ID and
	 * CommentCount go through new Integer, so a missing ID or a non-numeric value throws, and the
	 * catch returns null instead of a partial list.
	 */
	public List<CaseItem> readListXML(String strXML) {
		
		List<CaseItem> menuList = new ArrayList<CaseItem>();
		CaseItem menuItem = null;
		
		InputStream inStream = new ByteArrayInputStream(strXML.getBytes());
		XmlPullParser xmlPullParser = Xml.newPullParser();
		
		try {
			xmlPullParser.setInput(inStream, "UTF-8");
			
			int event = xmlPullParser.getEventType();
			
			while (event != XmlPullParser.END_DOCUMENT) {
				
				switch (event) {
		
				case XmlPullParser.START_TAG:
					
					String tag = xmlPullParser.getName();
					
					if (tag.equalsIgnoreCase("Item")) {

						menuItem = new CaseItem();
						
						menuItem.setId(new Integer(xmlPullParser.getAttributeValue(null, "ID")));
						
						menuItem.setTitle(xmlPullParser.getAttributeValue(null, "Title"));
						
						menuItem.setSummary(xmlPullParser.getAttributeValue(null, "Summary"));
						
						if (xmlPullParser.getAttributeValue(null, "CommentCount") != null) {
							menuItem.setCommentCount(new Integer(xmlPullParser.getAttributeValue(null, "CommentCount")));
						}
					}
					else if (tag.equalsIgnoreCase("Items")) {
						
						// The Items wrapper carries list-wide values; each attribute overwrites
						// its field only when it is present.
						if (xmlPullParser.getAttributeValue(null, "TotalCount") != null) {
							TotalCount = new Integer(xmlPullParser.getAttributeValue(null, "TotalCount"));
						}
						
						if (xmlPullParser.getAttributeValue(null, "KeyPattern") != null) {
							KeyPattern = xmlPullParser.getAttributeValue(null, "KeyPattern");
						}
					}

					break;
				case XmlPullParser.END_TAG:

					// Clearing menuItem after the add means a second Item end tag without a new
					// start tag adds nothing.
					if (xmlPullParser.getName().equalsIgnoreCase("Item")
							&& menuItem != null) {
						menuList.add(menuItem);
						menuItem = null;
					}
					break;
				}
		
				event = xmlPullParser.next();
			}
		
			inStream.close();
			return menuList;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	/**
	 * Reads one CaseData from the reply: ID, Title and an optional CommentCount come from the Item
	 * start tag, and text events inside an open Item become its content. With several Item
	 * elements each replaces the previous one, so the last is returned. With none, or on any parse
	 * exception, the result is null.
	 */
	public CaseData readCaseDataXML(String strXML) {
		
		CaseData menuItem = null;
		boolean bInItem = false;
		
		InputStream inStream = new ByteArrayInputStream(strXML.getBytes());
		XmlPullParser xmlPullParser = Xml.newPullParser();
		
		try {
			xmlPullParser.setInput(inStream, "UTF-8");
			
			int event = xmlPullParser.getEventType();
			
			while (event != XmlPullParser.END_DOCUMENT) {
				
				switch (event) {
		
				case XmlPullParser.START_TAG:
					
					String tag = xmlPullParser.getName();
					
					if (tag.equalsIgnoreCase("Item")) {

						menuItem = new CaseData();
						// bInItem limits content to text between an Item's start and end tags;
						// text after the end tag is ignored even though menuItem stays set.
						bInItem = true;
						
						menuItem.setId(new Integer(xmlPullParser.getAttributeValue(null, "ID")));
						
						menuItem.setTitle(xmlPullParser.getAttributeValue(null, "Title"));
						
						if (xmlPullParser.getAttributeValue(null, "CommentCount") != null) {
							menuItem.setCommentCount(new Integer(xmlPullParser.getAttributeValue(null, "CommentCount")));
						}
					}
					break;
				case XmlPullParser.TEXT:
					// 文本内容作为案例正文
					if (menuItem != null
							&& bInItem) {
						// setContent replaces rather than appends, so if the Item's text arrives
						// in several events, for example around a child element, only the last one
						// remains.
						menuItem.setContent(xmlPullParser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					if (xmlPullParser.getName().equalsIgnoreCase("Item")) {
						bInItem = false;
					}
					break;
				}
		
				event = xmlPullParser.next();
			}
		
			inStream.close();
			return menuItem;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}

}
