/*
 * Wraps favorite operations on the web service. Each public method builds a new WebServiceSystem,
 * makes the matching call and turns the reply into a boolean or a ResultData. The three list
 * methods pass the returned XML text to readXML, which turns each Item element into a FavoriteItem
 * and copies the Items element's TotalCount into the public TotalCount field. That field is the
 * only state kept between calls, so read it after the list call whose count it should reflect.
 */
package com.sydara.dgwq.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class FavoriteSystem {
	/**
	 * Starts at 0. It keeps its last value when a reply has no TotalCount attribute, so it can
	 * still hold a count from an earlier call on this instance.
	 */
	public int TotalCount = 0;

	public boolean addToFavorite(int nUserPNo, String strDeviceID,
			int nDataTypeID, int nDataPNo) {
		WebServiceSystem man = new WebServiceSystem();
		String strResult = man.addToFavorite(nUserPNo, strDeviceID,
				nDataTypeID, nDataPNo);

		// Only the reply text true, in any letter case and with surrounding whitespace, counts as
		// success. For example, " TRUE" gives true, while "1", "false" or an empty string give
		// false.
		if (strResult.toLowerCase().trim().equals("true")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isInFavorite(int nUserPNo, int nDataTypeID, int nDataPNo) {
		WebServiceSystem man = new WebServiceSystem();
		String strResult = man.isInFavorite(nUserPNo, nDataTypeID,
				nDataPNo);

		if (strResult.toLowerCase().trim().equals("true")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean deleteFavoriteByDeviceID(String strDeviceID,
			int nDataTypeID, int nDataPNo) {
		WebServiceSystem man = new WebServiceSystem();
		String strResult = man.deleteFavoriteByDeviceID(strDeviceID,
				nDataTypeID, nDataPNo);

		if (strResult.toLowerCase().trim().equals("true")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean deleteFavoriteByUserPNo(int nUserPNo, int nDataTypeID,
			int nDataPNo) {
		WebServiceSystem man = new WebServiceSystem();
		String strResult = man.deleteFavoriteByUserPNo(nUserPNo,
				nDataTypeID, nDataPNo);

		if (strResult.toLowerCase().trim().equals("true")) {
			return true;
		} else {
			return false;
		}
	}

	public ResultData getFavoriteByUserPNo(int nUserPNo) {
		ResultData data;
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.getFavoriteByUserPNo(nUserPNo);
		// On success the reply data is turned into text and parsed. The new ResultData carries the
		// FavoriteItem list, an empty message and code 0. If readXML fails it returns null, and
		// that null becomes the payload of a result still marked successful.
		if (result.isSucc() == true) {
			String strXml = result.getData().toString();
			data = new ResultData(true, this.readXML(strXml), "", 0);
		} else {
			// On failure the caller gets an empty list rather than null, with the service's
			// message and error code passed through.
			data = new ResultData(false, new ArrayList(),
					result.getExceptionMessage(), result.getErrorCode());
		}
		return data;
	}

	/**
	 * Handles the reply the same way as the unpaged call. Only the page index passed to the
	 * service differs.
	 */
	public ResultData getFavoriteByUserPNo(int nUserPNo, int nPageIndex) {
		ResultData data;
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.getFavoriteByUserPNo(nUserPNo, nPageIndex);
		if (result.isSucc() == true) {
			String strXml = result.getData().toString();
			data = new ResultData(true, this.readXML(strXml), "", 0);
		} else {
			data = new ResultData(false, new ArrayList(),
					result.getExceptionMessage(), result.getErrorCode());
		}
		return data;
	}

	public ResultData getFavoriteByDeviceID(String strDeviceID) {
		ResultData data;
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.getFavoriteByDeviceID(strDeviceID);
		if (result.isSucc() == true) {
			String strXml = result.getData().toString();
			data = new ResultData(true, this.readXML(strXml), "", 0);
		} else {
			data = new ResultData(false, new ArrayList(),
					result.getExceptionMessage(), result.getErrorCode());
		}
		return data;
	}

	/**
	 * Walks the XML with a pull parser. A start tag named Item, in any case, begins a new
	 * FavoriteItem filled from its attributes, and the matching end tag adds it to the list. A
	 * start tag named Items updates TotalCount. For example, <Items TotalCount="12"><Item PKID="5"
	 * DataPNo="31" DataTypeID="2"/></Items> sets TotalCount to 12 and returns one item with pkid
	 * 5. A self-closing Item works because the parser reports both a start and an end tag for it.
	 */
	private List<FavoriteItem> readXML(String strXml) {
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());

		XmlPullParser parser = Xml.newPullParser();

		FavoriteItem userData = null;

		try {
			parser.setInput(inStream, "UTF-8");

			int event = parser.getEventType();

			List<FavoriteItem> list = new ArrayList<FavoriteItem>();

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:

					String nodeName = parser.getName();

					if (nodeName.equalsIgnoreCase("Item")) {
						userData = new FavoriteItem();

						// A missing or non-numeric PKID, DataPNo or DataTypeID makes new Integer
						// throw. The catch below then drops every item read so far, and the method
						// returns null.
						userData.setPkid(new Integer(parser.getAttributeValue(
								null, "PKID")));
						userData.setDataPNo(new Integer(parser
								.getAttributeValue(null, "DataPNo")));
						// An absent text attribute yields null, which replaces the empty-string
						// default in FavoriteItem.
						userData.setTitle(parser.getAttributeValue(
								null, "Title"));
						userData.setSummary(parser.getAttributeValue(null,
								"Summary"));
						userData.setDataTypeID(new Integer(parser.getAttributeValue(
								null, "DataTypeID")));
						userData.setDataTypeName(parser.getAttributeValue(null,
								"DataTypeName"));

					} else if (nodeName.equalsIgnoreCase("Items")) {
						if (parser.getAttributeValue(null, "TotalCount") != null)
							this.TotalCount = new Integer(parser.getAttributeValue(
									null, "TotalCount"));
					}
					break;

				case XmlPullParser.END_TAG:
					if (parser.getName().equalsIgnoreCase("Item")) {
						// Clearing userData after adding it means a later Item end tag with no new
						// start tag cannot add the same object twice.
						if (userData != null) {
							list.add(userData);

							userData = null;
						}
					}
					break;
				}

				event = parser.next();
			}

			// Reached only when the parser gets to the end of the document without throwing.
			inStream.close();

			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
