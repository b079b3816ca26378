/*
 * Sends chat messages and fetches a user's chat history through WebServiceSystem, wrapping each
 * reply in a ResultData. postChat expects the reply to be a numeric chat ID, while the two fetch
 * calls hand the reply's XML to readXML, which turns Item elements into ChatItem objects. readXML
 * also stores the Items element's TotalCount and CurrentTime in this instance's public fields,
 * which keep their last values between calls.
 */
package com.sydara.dgwq.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

//聊天系统
public class ChatSystem {

	//对话状态
	/*
	 * 发送中
	 */
	public static final int Status_Posting = 0;

	/*
	 * 发送成功
	 * */
	public static final int Status_PostSucc = 1;
	/*
	 * 发送失败
	 * */
	public static final int Status_PostFail = 2;
	
	//对话来源
	/*
	 * 用户
	 * */
	public static final int SourceType_User = 1;
	
	/*
	 * 客服
	 * */
	public static final int SourceType_Service = 2;
	
	/**
	 * Updated only when an Items element carries the attribute; nothing in this class resets it.
	 */
	public int TotalCount = 0;
	/**
	 * Server time from the Items element's CurrentTime, as epoch milliseconds; left unchanged if
	 * the attribute is absent or does not parse.
	 */
	public long CurrentTime = 0;
	
    //发送信息
	public ResultData postChat(int userPNo, String chat) {
		
	    WebServiceSystem man = new WebServiceSystem();
	    ResultData resultData = man.postChat(userPNo, chat);
	    ResultData dataResult;
	    
	    if (resultData.isSucc()) {
	    	
	    	String strResult = resultData.getData().toString();
	    	
	    	// A non-numeric reply leaves -1. For example, a reply of 42 gives success with data
	    	// 42, while a reply of 0 or a text message fails with that text as the message.
	    	int nChatID = -1;
	    	try
	    	{
	    		nChatID = Integer.parseInt(strResult); 
	    	}
	    	catch(Exception e)
	    	{
	    		
	    	}

	        if (nChatID > 0) {
	        	dataResult = new ResultData(true, nChatID, "", 0);
	        }
	        else {
	        	dataResult = new ResultData(false, nChatID, strResult, 0);
	        }
	    }
	    else {
	    	// A transport failure carries Boolean false as data rather than a chat ID.
	    	dataResult = new ResultData(false, false, resultData.getExceptionMessage(), resultData.getErrorCode());
	    }
	    
	    return dataResult;
	    
	}	

    //获取用户未下载的信息
	public ResultData getUnDownloadChat(int userPNo, long lastMsgID) {
		
	    WebServiceSystem man = new WebServiceSystem();
	    ResultData resultData = man.getUnDownloadChat(userPNo, lastMsgID);
	    
	    if (resultData.isSucc()) {
	    	
	    	String strXml = resultData.getData().toString();
	    	
			List<ChatItem> items = readXML(strXml);
			// readXML returns null on a parse exception; that case is reported as failure with an
			// empty list, so the data is never null here.
			ResultData result = new ResultData(items != null, items != null ? items : new ArrayList<ChatItem>(), "", 0);
	    	return result;
	    }
	    else {
	    	ResultData result = new ResultData(resultData.isSucc(), new ArrayList<ChatItem>(), resultData.getExceptionMessage(), resultData.getErrorCode());
	        
	    	return result;
	    }
	}
	
    //获取用户所有信息
	public ResultData getUserAllChat(int userPNo) {
		
	    WebServiceSystem man = new WebServiceSystem();
	    ResultData resultData = man.getUserAllChat(userPNo);
	    
	    if (resultData.isSucc()) {
	    	
	    	String strXml = resultData.getData().toString();
	    	
			List<ChatItem> items = readXML(strXml);
			ResultData result = new ResultData(items != null, items != null ? items : new ArrayList<ChatItem>(), "", 0);
	    	return result;
	    }
	    else {
	    	ResultData result = new ResultData(resultData.isSucc(), new ArrayList<ChatItem>(), resultData.getExceptionMessage(), resultData.getErrorCode());
	        
	    	return result;
	    }
	}
	
	/**
	 * Creates a ChatItem at each Item start tag and adds it at the matching end tag. PKID and
	 * SourceType go through new Integer, so a missing or non-numeric value, or a PKID outside int
	 * range, throws and the whole parse returns null. A bad CreateTime only prints its exception
	 * and leaves postTime at 0.
	 */
	public List<ChatItem> readXML(String strXML) {
		
		List<ChatItem> itemList = new ArrayList<ChatItem>();
		ChatItem itemObj = null;
		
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

						itemObj = new ChatItem();
						
						itemObj.setPkid(new Integer(xmlPullParser.getAttributeValue(null, "PKID")));
						
						itemObj.setSourceType(new Integer(xmlPullParser.getAttributeValue(null, "SourceType")));
						
						itemObj.setContent(xmlPullParser.getAttributeValue(null, "Content"));
						
						try {  
							// SimpleDateFormat uses the device's default time zone, so the
							// millisecond value depends on that setting.
							SimpleDateFormat ctf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
							long createDt = ctf.parse(xmlPullParser.getAttributeValue(null, "CreateTime")).getTime();
							
							itemObj.setPostTime(createDt);
							
				        } catch (Exception ee) {  
				            ee.printStackTrace();
				        }  

					}
					else if (tag.equalsIgnoreCase("Items")) {
						
						if (xmlPullParser.getAttributeValue(null, "TotalCount") != null) {
							TotalCount = new Integer(xmlPullParser.getAttributeValue(null, "TotalCount"));
						}
						
						if (xmlPullParser.getAttributeValue(null, "CurrentTime") != null) {
							try {  
								SimpleDateFormat ctf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
								long createDt = ctf.parse(xmlPullParser.getAttributeValue(null, "CurrentTime")).getTime();
								
								CurrentTime = createDt;
								
					        } catch (Exception ee) {  
					            ee.printStackTrace();
					        }  
							
						}
					}

					break;
				case XmlPullParser.END_TAG:

					if (xmlPullParser.getName().equalsIgnoreCase("Item")
							&& itemObj != null) {
						itemList.add(itemObj);
						itemObj = null;
					}
					break;
				}
		
				event = xmlPullParser.next();
			}
		
			inStream.close();
			return itemList;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}	
}
