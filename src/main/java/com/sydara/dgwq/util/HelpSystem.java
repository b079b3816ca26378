/*
 * Fetches the help list from the web service and turns its XML reply into a list of
 * question/answer items. getHelpList makes the call and, on success, hands the reply text to
 * readListXML. On failure it returns an empty list with the service's message and error code.
 * While parsing, readListXML also copies TotalCount and KeyPattern from the Items element into
 * public fields, so read those only after a call.
 */
package com.sydara.dgwq.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class HelpSystem {
	/**
	 * Both fields keep their last value when a reply's Items element lacks the attribute; nothing
	 * in this class resets them.
	 */
	public int TotalCount = 0;
    public String KeyPattern = "";
    
    public ResultData getHelpList(){
    	WebServiceSystem man = new WebServiceSystem();
    	ResultData rData = man.getHelpList();
    	if(rData.isSucc()){
    		String strXml = rData.getData().toString();
    		// A parse failure makes readListXML return null, so a success result can carry null
    		// data.
    		return new ResultData(true, readListXML(strXml), "", 0);
    	}else{
    		return new ResultData(false, new ArrayList<Object>(), rData.getExceptionMessage(), rData.getErrorCode());
    	}
    }
    
    private List<HelpItem> readListXML(String strXml) {
	    InputStream inStream =new ByteArrayInputStream(strXml.getBytes());
	    XmlPullParser parser = Xml.newPullParser();
	    try {
		    parser.setInput(inStream,"UTF-8");
		    int eventType;
		    eventType = parser.getEventType();
			HelpItem currentHelpItem=null;
			List<HelpItem> menuItems = new ArrayList<HelpItem>();
	        while (eventType!=XmlPullParser.END_DOCUMENT){
	        	switch(eventType){
	            	case XmlPullParser.START_TAG:
		            	String name = parser.getName();
		                if(name.equalsIgnoreCase("Item")){
		                    currentHelpItem = new HelpItem();
		                    //  extract the data from xml file
		                    currentHelpItem.setQuestion(parser.getAttributeValue(null, "Question"));
		                    currentHelpItem.setAnswer(parser.getAttributeValue(null, "Answer"));
		                }else if(name.equalsIgnoreCase("Items")){
		                	if(parser.getAttributeValue(null, "TotalCount") != null)
			                	this.TotalCount = new Integer(parser.getAttributeValue(null, "TotalCount"));
		                	if(parser.getAttributeValue(null, "KeyPattern") != null)
		                		this.KeyPattern = parser.getAttributeValue(null, "KeyPattern");
		                }
		                break;
		            case XmlPullParser.END_TAG:
		            	// An item is added only at its closing tag; for example <Items><Item
		            	// Question="q" Answer="a"/></Items> yields one item, because a
		            	// self-closing tag still produces an end event.
		            	if(parser.getName().equalsIgnoreCase("Item")&&currentHelpItem!=null){
		                    menuItems.add(currentHelpItem);
		                    currentHelpItem = null;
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
}
