/*
 * Wraps the law-related web service calls and parses their XML replies into law lists, single law
 * texts and comment-count maps. Each public fetch method creates a WebServiceSystem, makes one
 * call and, on success, passes the reply text to readListXML, readLawDataXML or
 * readCommentCountListXML. On failure it returns an empty list, LawData or Hashtable with the
 * service's message and error code. readListXML also writes TotalCount and KeyPattern, which
 * callers read after a list call.
 */
package com.sydara.dgwq.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class LawSystem {
	/**
	 * The paged searchLaw, searchLawContainItem, getLawDefaultList, getCommonLaw and
	 * getDeviceCommonLawList reset TotalCount to 0 before parsing, so afterwards a reply without
	 * the attribute reads 0. The two-argument searchLaw does not reset it, and this class assigns
	 * KeyPattern only in readListXML.
	 */
	public int TotalCount = 0;
    public String KeyPattern = "";
    /**
     * Unpaged full-text search; unlike the paged overload, it leaves the TotalCount from the
     * previous list call in place until the reply's Items element overwrites it.
     */
    public ResultData searchLaw(String strKeys,int nAreaID){
    	WebServiceSystem man = new WebServiceSystem();
    	ResultData rData = man.searchLawFullText(strKeys, nAreaID);
    	if(rData.isSucc()){
    		String strXml = rData.getData().toString();
    		return new ResultData(true, readListXML(strXml), "", 0);
    	}else{
    		return new ResultData(false, new ArrayList<Object>(), rData.getExceptionMessage(), rData.getErrorCode());
    	}
    }
    /**
     * Paged variant of searchLaw; nPageIndex goes straight to the service.
     */
    public ResultData searchLaw(String strKeys,int nAreaID,int nPageIndex){
    	WebServiceSystem man = new WebServiceSystem();
    	ResultData rData = man.searchLawFullText(strKeys, nAreaID,nPageIndex);
    	// The reset comes after the web call but before parsing, so TotalCount is 0 whenever the
    	// call fails or the reply lacks a TotalCount attribute.
    	TotalCount = 0;
    	if(rData.isSucc()){
    		String strXml = rData.getData().toString();
    		return new ResultData(true, readListXML(strXml), "", 0);
    	}else{
    		return new ResultData(false, new ArrayList<Object>(), rData.getExceptionMessage(), rData.getErrorCode());
    	}
    }
    public ResultData searchLawContainItem(String strKeys,int nAreaID,int nPageIndex){
    	TotalCount = 0;
    	WebServiceSystem man = new WebServiceSystem();
    	ResultData rData = man.searchLawContainItem(strKeys, nAreaID, nPageIndex);
    	if(rData.isSucc()){
    		String strXml = rData.getData().toString();
    		return new ResultData(true, readListXML(strXml), "", 0);
    	}else{
    		return new ResultData(false, new ArrayList<Object>(), rData.getExceptionMessage(), rData.getErrorCode());
    	}
    }
    public ResultData getLawDefaultList(int nAreaID){
    	TotalCount = 0;
    	WebServiceSystem man = new WebServiceSystem();
    	ResultData rData = man.getLawDefaultList(nAreaID);
    	if(rData.isSucc()){
    		String strXml = rData.getData().toString();
    		return new ResultData(true, readListXML(strXml), "", 0);
    	}else{
    		return new ResultData(false, new ArrayList<Object>(), rData.getExceptionMessage(), rData.getErrorCode());
    	}
    }
    public ResultData getCommonLaw(int nPageIndex){
    	WebServiceSystem man = new WebServiceSystem();
    	ResultData rData = man.getCommonLawList(nPageIndex);
    	TotalCount = 0;
    	if(rData.isSucc()){
    		String strXml = rData.getData().toString();
    		// These two list calls also hand back the raw XML as the fifth argument on success;
    		// the other list calls do not.
    		return new ResultData(true, readListXML(strXml), "", 0,strXml);
    	}else{
    		return new ResultData(false, new ArrayList<Object>(), rData.getExceptionMessage(), rData.getErrorCode());
    	}
    }
    public ResultData getDeviceCommonLawList(int nPageIndex){
    	WebServiceSystem man = new WebServiceSystem();
    	ResultData rData = man.getDeviceCommonLawList(nPageIndex);
    	TotalCount = 0;
    	if(rData.isSucc()){
    		String strXml = rData.getData().toString();
    		return new ResultData(true, readListXML(strXml), "", 0,strXml);
    	}else{
    		return new ResultData(false, new ArrayList<Object>(), rData.getExceptionMessage(), rData.getErrorCode());
    	}
    }
    /**
     * Single-law lookup without a key pattern; unlike the overload below, it does not pass the raw
     * XML back.
     */
    public ResultData getLaw(int nPKID){
    	WebServiceSystem man = new WebServiceSystem();
    	ResultData rData = man.getLawData(nPKID);
    	if(rData.isSucc()){
    		String strXml = rData.getData().toString();
    		return new ResultData(true, readLawDataXML(strXml), "", 0);
    	}else{
    		// Failures return an empty LawData rather than null, while a successful call whose
    		// reply cannot be parsed carries null data.
    		return new ResultData(false, new LawData(), rData.getExceptionMessage(), rData.getErrorCode());
    	}
    }
    public ResultData getLaw(int nPKID,String strKeyPattern){
    	WebServiceSystem man = new WebServiceSystem();
    	ResultData rData = man.getLawData(nPKID, strKeyPattern);
    	if(rData.isSucc()){
    		String strXml = rData.getData().toString();
    		return new ResultData(true, readLawDataXML(strXml), "", 0,strXml);
    	}else{
    		return new ResultData(false, new LawData(), rData.getExceptionMessage(), rData.getErrorCode(),"");
    	}
    }
    /**
     * getLawItemContent and getLawKuaiContent differ only in the service call; both parse with
     * readLawDataXML, so a reply in another layout yields null data.
     */
    public ResultData getLawItemContent(int nPNo,String strKeyPattern){
    	WebServiceSystem man = new WebServiceSystem();
    	ResultData rData = man.getLawItemData(nPNo, strKeyPattern);
    	if(rData.isSucc()){
    		String strXml = rData.getData().toString();
    		return new ResultData(true, readLawDataXML(strXml), "", 0,strXml);
    	}else{
    		return new ResultData(false, new LawData(), rData.getExceptionMessage(), rData.getErrorCode(),"");
    	}
    }
    public ResultData getLawKuaiContent(int nPNo,String strKeyPattern){
    	WebServiceSystem man = new WebServiceSystem();
    	ResultData rData = man.getLawKuaiData(nPNo, strKeyPattern);
    	if(rData.isSucc()){
    		String strXml = rData.getData().toString();
    		return new ResultData(true, readLawDataXML(strXml), "", 0,strXml);
    	}else{
    		return new ResultData(false, new LawData(), rData.getExceptionMessage(), rData.getErrorCode(),"");
    	}
    }
    /**
     * questionPNos is passed unchanged to the service; the reply maps each Item's PNo to its
     * comment count.
     */
    public ResultData getCommentCountList(String questionPNos){
    	WebServiceSystem man = new WebServiceSystem();
    	ResultData rData = man.getLawCommentCountList(questionPNos);
    	if(rData.isSucc()){
    		String strXml = rData.getData().toString();
    		return new ResultData(true, readCommentCountListXML(strXml), "", 0,strXml);
    	}else{
    		return new ResultData(false, new Hashtable<String, Integer>(), rData.getExceptionMessage(), rData.getErrorCode(),"");
    	}
    }
    /**
     * Returns a raw Hashtable keyed by the PNo string with Integer counts; a repeated PNo keeps
     * the later count.
     */
    public Hashtable readCommentCountListXML(String strXml) {
    	Hashtable clist = new Hashtable();
	    InputStream inStream =new ByteArrayInputStream(strXml.getBytes());
	    XmlPullParser parser = Xml.newPullParser();
	    try {
		    parser.setInput(inStream,"UTF-8");
		    int eventType;
		    eventType = parser.getEventType();

	        while (eventType!=XmlPullParser.END_DOCUMENT){
	        	switch(eventType){
	            	case XmlPullParser.START_TAG:
		            	String name = parser.getName();
		                if(name.equalsIgnoreCase("Item")){
		                	int nCommentCount = 0;
		                	String strCommentCount = parser.getAttributeValue(null, "CommentCount");
		                	// An absent or empty CommentCount counts as 0; for example <Item
		                	// PNo="7" CommentCount=""/> stores "7" -> 0, while a non-numeric value
		                	// throws and the method returns null.
		                	if(strCommentCount != null && strCommentCount.length() >0)
		                		nCommentCount = new Integer(strCommentCount);
		                	String strPNo = parser.getAttributeValue(null, "PNo");
		                	// Hashtable rejects null keys, so an Item without PNo throws here and
		                	// the method returns null instead of the map.
		                	clist.put(strPNo, nCommentCount);
		                }else if(name.equalsIgnoreCase("Items")){
		                }
		                break;
		       }
		       eventType = parser.next();
		      }
	         inStream.close();
	         return clist;
	      }catch (Exception e) {
	         e.printStackTrace();
	      }
	      return null;
	}
    /**
     * Follows the same streaming pattern as the other list parsers, but the list is created before
     * the try, so a parse error returns the items completed so far instead of null.
     */
    public List<LawItem> readListXML(String strXml) {
    	List<LawItem> menuItems = new ArrayList<LawItem>();
	    InputStream inStream =new ByteArrayInputStream(strXml.getBytes());
	    XmlPullParser parser = Xml.newPullParser();
	    try {
		    parser.setInput(inStream,"UTF-8");
		    int eventType;
		    eventType = parser.getEventType();
			LawItem currentLawItem=null;
	        while (eventType!=XmlPullParser.END_DOCUMENT){
	        	switch(eventType){
	            	case XmlPullParser.START_TAG:
		            	String name = parser.getName();
		                if(name.equalsIgnoreCase("Item")){
		                    currentLawItem = new LawItem();
		                    //  extract the data from xml file
		                    currentLawItem.setId(new Integer(parser.getAttributeValue(null, "ID")));
		                    currentLawItem.setTitle(parser.getAttributeValue(null, "Title"));
		                    currentLawItem.setSummary(parser.getAttributeValue(null, "Summary"));
		                    // Type and CommentCount are optional and set only when present; a
		                    // present but non-numeric value also stops parsing.
		                    if(parser.getAttributeValue(null, "Type") != null)
		                    	currentLawItem.setTypeID(new Integer(parser.getAttributeValue(null, "Type")));
		                    if(parser.getAttributeValue(null, "CommentCount") != null)
			                	currentLawItem.setCommentCount(new Integer(parser.getAttributeValue(null, "CommentCount")));
		                }else if(name.equalsIgnoreCase("Items")){
		                	if(parser.getAttributeValue(null, "TotalCount") != null)
			                	this.TotalCount = new Integer(parser.getAttributeValue(null, "TotalCount"));
		                	if(parser.getAttributeValue(null, "KeyPattern") != null)
		                		this.KeyPattern = parser.getAttributeValue(null, "KeyPattern");
		                }
		                break;
		            case XmlPullParser.END_TAG:
		            	// Items are added only at their closing tag, so an Item cut off by a parse
		            	// error is not included.
		            	if(parser.getName().equalsIgnoreCase("Item")&&currentLawItem!=null){
		                    menuItems.add(currentLawItem);
		                    currentLawItem = null;
		                }
		                break;
		       }
		       eventType = parser.next();
		      }
	         inStream.close();
	      }catch (Exception e) {
	         e.printStackTrace();
	      }
	      return menuItems;
	}
    /**
     * Returns the last "Item" parsed with the last non-blank text node as content, or null when none was
     * found or parsing failed.
     */
    public LawData readLawDataXML(String strXml){
    	InputStream inStream =new ByteArrayInputStream(strXml.getBytes());
	    XmlPullParser parser = Xml.newPullParser();
	    try {
		    parser.setInput(inStream,"UTF-8");
		    int eventType;
		    eventType = parser.getEventType();
			LawData currentItem=null;
	        while (eventType!=XmlPullParser.END_DOCUMENT){
	        	switch(eventType){
	            	case XmlPullParser.START_TAG:
		            	String name = parser.getName();
		                if(name.equalsIgnoreCase("Item")){
		                    currentItem = new LawData();
		                    //  extract the data from xml file
		                    currentItem.setId(new Integer(parser.getAttributeValue(null, "ID")));
		                    currentItem.setTitle(parser.getAttributeValue(null, "Title"));
		                    if(parser.getAttributeValue(null, "CommentCount") != null)
			                	currentItem.setCommentCount(new Integer(parser.getAttributeValue(null, "CommentCount")));
		                }
		                break;
		            // Each non-blank text node replaces the content; whitespace-only text is skipped.
		            case XmlPullParser.TEXT:
		            	if(currentItem != null && !parser.isWhitespace())
		                	currentItem.setContent(parser.getText());
		                break;
		       }
		       eventType = parser.next();
		      }
	         inStream.close();
	         return currentItem;
	      }catch (Exception e) {
	         e.printStackTrace();
	      }
	      return null;
    }
}
