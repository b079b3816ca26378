/*
 * Loads menu definitions from the web service as XML, parses them into MenuItem objects and offers
 * lookups over a list that is already loaded. Both fetch methods store the raw reply in strXml
 * before parsing, so GetXML returns the text of the last successful fetch on this instance, or an
 * empty string before any. The list helpers work only on a list the caller passes in, such as the
 * one from getAllMenu, and make no web calls.
 */
package com.sydara.dgwq.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class MenuSystem {
	/**
	 * Raw XML of the most recent successful fetch; the readXML parameter of the same name hides
	 * this field inside that method.
	 */
	String strXml = "";

	/**
	 * Server query for the children of nPID; on failure the data is an empty list.
	 */
	public ResultData getMenuByPID(int nPID) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData dataWS = man.getMenuByPID(nPID);

		ResultData data = null;
		if (dataWS.isSucc()) {
			strXml = dataWS.getData().toString();

			data = new ResultData(true, readXML(strXml), "", 0);
		} else {
			data = new ResultData(false, new ArrayList<MenuItem>(),
					dataWS.getExceptionMessage(), dataWS.getErrorCode());
		}

		return data;
	}
	
	/**
	 * Local filter that returns, in list order, each item whose pid equals nPID. Example: items
	 * with pids 0, 0 and 3 and nPID 0 give the first two; a null or empty list gives an empty
	 * list, never null.
	 */
	public List<MenuItem> getMenuByPID(int nPID,List<MenuItem> allMenu){
		List<MenuItem> result = new ArrayList<MenuItem>();
		if(allMenu != null && allMenu.size()>=1){
			for(MenuItem item:allMenu){
				if(item.getPid() == nPID){
					result.add(item);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Linear scan that returns the first item with the given id, or null when nothing matches or
	 * the list is null or empty.
	 */
	public MenuItem getMenuByID(int nID,List<MenuItem> allMenu){
		if(allMenu != null && allMenu.size()>=1){
			for(MenuItem item:allMenu){
				if(item.getId() == nID){
					return item;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns false both when the id is not found and when the item's child flag is unset.
	 */
	public boolean hasChild(int nID,List<MenuItem> menus){
		MenuItem item = getMenuByID(nID,menus);
		if(item == null) return false;
		
		return item.isHasChild();
	}

	/**
	 * Fetches the whole menu in one call; the resulting list can be passed to the local helpers.
	 */
	public ResultData getAllMenu() {
		WebServiceSystem man = new WebServiceSystem();
		ResultData dataWS = man.getAllMenu();

		ResultData data = null;
		if (dataWS.isSucc()) {
			strXml = dataWS.getData().toString();

			data = new ResultData(true, readXML(strXml), "", 0);
		} else {
			data = new ResultData(false, new ArrayList<MenuItem>(),
					dataWS.getExceptionMessage(), dataWS.getErrorCode());
		}

		return data;
	}

	public String GetXML() {
		return strXml;
	}

	/**
	 * Builds one MenuItem per Item element and adds it at the end tag. ID, PID, Type and HasChild
	 * are required: if one is missing the parse throws, the error is printed and null is returned.
	 */
	public List<MenuItem> readXML(String strXml) {
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		org.xmlpull.v1.XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			MenuItem currentMenuItem = null;
			List<MenuItem> menuItems = new ArrayList<MenuItem>();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equalsIgnoreCase("Item")) {
						currentMenuItem = new MenuItem();
						currentMenuItem.setId(new Integer(parser
								.getAttributeValue(null, "ID")));
						currentMenuItem.setPid(new Integer(parser
								.getAttributeValue(null, "PID")));
						currentMenuItem.setTitle(parser.getAttributeValue(null,
								"Title"));
						currentMenuItem.setTypeid(new Integer(parser
								.getAttributeValue(null, "Type")));
						// The flag is true only for the text 1, so values such as 0 or an empty
						// string give false.
						currentMenuItem.setHasChild(parser.getAttributeValue(
								null, "HasChild").equalsIgnoreCase("1"));
						// DataID, Note and Url are optional and read only when present; a blank
						// DataID keeps the item's default.
						if (parser.getAttributeValue(null, "DataID") != null) {
							String strDataID = parser.getAttributeValue(null,
									"DataID").trim();
							if (strDataID.length() > 0) {
								currentMenuItem.setDataid(new Integer(
										strDataID));
							}
						}
						if (parser.getAttributeValue(null, "Note") != null) {
							String strNote = parser
									.getAttributeValue(null, "Note").trim();
							currentMenuItem.setNote(strNote);
						}
						if (parser.getAttributeValue(null, "Url") != null) {
							String strUrl = parser.getAttributeValue(null,
									"Url").trim();
							currentMenuItem.setUrl(strUrl);
						}
						// ImageFile is copied as given and may be null.
						currentMenuItem.setImageFile(parser.getAttributeValue(
								null, "ImageFile"));
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equalsIgnoreCase("Item")
							&& currentMenuItem != null) {
						menuItems.add(currentMenuItem);
						currentMenuItem = null;
					}
					break;
				}
				eventType = parser.next();
			}
			inStream.close();
			return menuItems;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
