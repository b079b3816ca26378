/*
 * Runs job searches and single-job lookups through the web service and parses the XML replies.
 * searchJob sends its reply to readListXML, which builds a JobItem for each Item element. getJob
 * sends its reply to readJobDataXML, which builds one JobData from attributes plus text content.
 * Each call uses a fresh WebServiceSystem, and failures return an empty object with the service's
 * message and error code. TotalCount and KeyPattern are filled only as a side effect of
 * readListXML.
 */
package com.sydara.dgwq.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class JobSystem {
	/**
	 * Updated only when an Items element carries the attribute, so a reply without it leaves the
	 * value from an earlier search.
	 */
	public int TotalCount = 0;
    public String KeyPattern = "";
    public ResultData searchJob(String strCity,String strKeys,int nPageIndex){
    	WebServiceSystem man = new WebServiceSystem();
    	ResultData rData = man.searchJob(strCity, strKeys, nPageIndex);
    	if(rData.isSucc()){
    		String strXml = rData.getData().toString();
    		return new ResultData(true, readListXML(strXml), "", 0);
    	}else{
    		return new ResultData(false, new ArrayList<Object>(), rData.getExceptionMessage(), rData.getErrorCode());
    	}
    }
    public ResultData getJob(int nPKID,String strKeyPattern){
    	WebServiceSystem man = new WebServiceSystem();
    	ResultData rData = man.getJobData(nPKID, strKeyPattern);
    	if(rData.isSucc()){
    		String strXml = rData.getData().toString();
    		// The raw reply text is passed along as the fifth argument, next to the parsed
    		// JobData, which is null when parsing failed.
    		return new ResultData(true, readJobDataXML(strXml), "", 0,strXml);
    	}else{
    		// The failure path uses an empty JobData and an empty string instead of null.
    		return new ResultData(false, new JobData(), rData.getExceptionMessage(), rData.getErrorCode(),"");
    	}
    }
    /**
     * Builds the list while streaming. The START_TAG of an Item creates an item from its
     * attributes, and its END_TAG adds it; element names match ignoring case.
     */
    public List<JobItem> readListXML(String strXml) {
	    InputStream inStream =new ByteArrayInputStream(strXml.getBytes());
	    XmlPullParser parser = Xml.newPullParser();
	    try {
		    parser.setInput(inStream,"UTF-8");
		    int eventType;
		    eventType = parser.getEventType();
			JobItem currentJobItem=null;
			List<JobItem> menuItems = new ArrayList<JobItem>();
	        while (eventType!=XmlPullParser.END_DOCUMENT){
	        	switch(eventType){
	            	case XmlPullParser.START_TAG:
		            	String name = parser.getName();
		                if(name.equalsIgnoreCase("Item")){
		                    currentJobItem = new JobItem();
		                    //  extract the data from xml file
		                    currentJobItem.setId(new Integer(parser.getAttributeValue(null, "ID")));
		                    currentJobItem.setCityName(parser.getAttributeValue(null, "CityName"));
		                    currentJobItem.setJobName(parser.getAttributeValue(null, "JobName"));
		                    currentJobItem.setCompanyName(parser.getAttributeValue(null, "CompanyName"));
		                    currentJobItem.setPublicTime(parser.getAttributeValue(null, "PublicTime"));
		                    currentJobItem.setSummary(parser.getAttributeValue(null, "Summary"));
		                }else if(name.equalsIgnoreCase("Items")){
		                	if(parser.getAttributeValue(null, "TotalCount") != null)
			                	this.TotalCount = new Integer(parser.getAttributeValue(null, "TotalCount"));
		                	if(parser.getAttributeValue(null, "KeyPattern") != null)
		                		this.KeyPattern = parser.getAttributeValue(null, "KeyPattern");
		                }
		                break;
		            case XmlPullParser.END_TAG:
		            	// The null check skips a closing Item whose item was already added, as
		            	// happens when Item elements nest.
		            	if(parser.getName().equalsIgnoreCase("Item")&&currentJobItem!=null){
		                    menuItems.add(currentJobItem);
		                    currentJobItem = null;
		                }
		                break;
		       }
		       eventType = parser.next();
		      }
	         inStream.close();
	         return menuItems;
	      }catch (Exception e) {
	         e.printStackTrace();
	      }
	      return null;
	}
    /**
     * Expects one Item: a later Item start replaces the object built so far. The returned value is
     * whichever was built last, or null when none appeared or parsing threw.
     */
    public JobData readJobDataXML(String strXml){
    	InputStream inStream =new ByteArrayInputStream(strXml.getBytes());
	    XmlPullParser parser = Xml.newPullParser();
	    try {
		    parser.setInput(inStream,"UTF-8");
		    int eventType;
		    eventType = parser.getEventType();
			JobData currentItem=null;
	        while (eventType!=XmlPullParser.END_DOCUMENT){
	        	switch(eventType){
	            	case XmlPullParser.START_TAG:
		            	String name = parser.getName();
		                if(name.equalsIgnoreCase("Item")){
		                    currentItem = new JobData();
		                    //  extract the data from xml file
		                    currentItem.setId(new Integer(parser.getAttributeValue(null, "ID")));
		                    currentItem.setCityName(parser.getAttributeValue(null, "CityName"));
		                    currentItem.setJobName(parser.getAttributeValue(null, "JobName"));
		                    currentItem.setCompanyName(parser.getAttributeValue(null, "CompanyName"));
		                    currentItem.setPublicTime(parser.getAttributeValue(null, "PublicTime"));
		                    currentItem.setSourceName(parser.getAttributeValue(null, "SourceName"));
		                    currentItem.setSourceUrl(parser.getAttributeValue(null, "SourceUrl"));
		                    currentItem.setPublicTime(parser.getAttributeValue(null, "PublicTime"));
		                    // CommentCount is optional; when it is absent the JobData keeps its
		                    // own default.
		                    if(parser.getAttributeValue(null, "CommentCount") != null)
			                	currentItem.setCommentCount(new Integer(parser.getAttributeValue(null, "CommentCount")));
		                }
		                break;
		            // Every non-whitespace text node after the item start overwrites the content,
		            // so the last such text node wins.
		            case XmlPullParser.TEXT:
		            	if(currentItem != null && !parser.isWhitespace())
		                	currentItem.setJobContent(parser.getText());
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
