/*
 * Bridges social-security screens and WebServiceSystem. A query is forwarded unchanged, and its
 * ResultData is returned as is. The query configuration arrives as an XML string, which
 * readConfigXML walks with a pull parser. Each Item element becomes one QueryConfigItem built from
 * its attributes, and the item is added to the list when its closing tag is reached.
 */
package com.sydara.dgwq.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class SocialSecuritySystem {
	
	public ResultData querySocialSecurity(int nAreaID, String strCardNo, String strNum, String strPwd, String strCheckCode, long nUserID, int nUserPNo) {
		WebServiceSystem man = new WebServiceSystem();
		return man.querySocialSecurity(nAreaID, strCardNo, strNum, strPwd, strCheckCode, nUserID, nUserPNo);
	}
	
	public List<QueryConfigItem> getSocialSecurityQueryConfig() {
		WebServiceSystem man = new WebServiceSystem();
		String strXML = man.getSocialSecurityQueryConfig();
		return this.readConfigXML(strXML);
	}
	
	/**
	 * Returns null, not an empty list, when parsing fails. A document with no Item elements
	 * returns an empty list.
	 */
	private List<QueryConfigItem> readConfigXML(String xml) {
		// This line is outside the try block, so a null xml throws here and reaches the caller
		// instead of producing null.
		InputStream inStream=new ByteArrayInputStream(xml.getBytes());
		XmlPullParser parser = Xml.newPullParser();

		try {
			parser.setInput(inStream, "UTF-8");	
			
			int eventType = parser.getEventType();  
		    QueryConfigItem currentQueryConfigItem = null;
		    
		    List<QueryConfigItem> menuItems = new ArrayList<QueryConfigItem>();
		    
		    while (eventType != XmlPullParser.END_DOCUMENT) {    	
		    	switch (eventType) {    	
			    	case XmlPullParser.START_TAG: 
		
						// Tag names are compared case-insensitively, and elements other than Item
						// are ignored.
						if(parser.getName().equalsIgnoreCase("Item")) {
							currentQueryConfigItem = new QueryConfigItem();
							// A missing or non-numeric AreaID makes this conversion throw. The
							// catch below then discards the whole list and returns null.
							currentQueryConfigItem.setAreaID(new Integer(parser.getAttributeValue(null, "AreaID")));	
							
							currentQueryConfigItem.setControlTitles(parser.getAttributeValue(null, "ControlTitles"));
							currentQueryConfigItem.setControlVisibleFlag(parser.getAttributeValue(null, "ControlVisibleFlag"));
							currentQueryConfigItem.setNotEmptyFlag(parser.getAttributeValue(null, "NotEmptyFlag"));
							currentQueryConfigItem.setControlRemarks(parser.getAttributeValue(null, "ControlRemarks"));
							currentQueryConfigItem.setCheckCodeFlag(parser.getAttributeValue(null, "CheckCodeFlag"));
						}
	
						break;
					case XmlPullParser.END_TAG:
						// The null check means an end tag is counted only after a matching start
						// tag has created an item.
						if(parser.getName().equalsIgnoreCase("Item") && currentQueryConfigItem!= null) 
						{ 
							menuItems.add(currentQueryConfigItem); 
				      	    currentQueryConfigItem = null; 	
						}
					break;
		    	}  	
		      
		    	eventType=parser.next(); 
		    }
		   
		inStream.close(); 
	
		return menuItems;
		
		} catch(Exception e) {
			e.printStackTrace();
			// Items parsed before the error are lost.
			return null;
		}
	}

}
