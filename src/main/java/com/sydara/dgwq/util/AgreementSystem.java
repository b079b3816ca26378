package com.sydara.dgwq.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Fetches the service terms through WebServiceSystem and pulls the text of the Item element out of
 * the returned XML. The ErrorCode field carries the Items element's ErrorCode attribute from
 * readAgreementXML back to getServiceAgreement, which reports it instead of the service's code.
 */
public class AgreementSystem {
	/**
	 * Kept across calls and overwritten only when an Items element has an ErrorCode attribute, so
	 * an older value can be reported again.
	 */
	private int ErrorCode = 0;
	/**
	 * 获取服务条款
	 * @return
	 */
	public ResultData getServiceAgreement() {
		WebServiceSystem man = new WebServiceSystem();

		ResultData rd = man.getServiceAgreement();
		String content = "";
		int nErrorCode = rd.getErrorCode();
		String exceptMsg = rd.getExceptionMessage();
		if (rd.isSucc()) {
			String xml = rd.getData().toString();
			content = readAgreementXML(xml);
			// On success the parsed error code replaces the service's code, while the message
			// still comes from the service.
			nErrorCode = ErrorCode;
		}
		ResultData result = new ResultData(rd.isSucc(), content, exceptMsg,
				nErrorCode);

		return result;
	}
	public String readAgreementXML(String strXml) {
		InputStream inStream = new ByteArrayInputStream(strXml.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();

			boolean isContent = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("Item")) {
						isContent = true;
					} else if (name.equalsIgnoreCase("Items")) {
						String errCode = parser.getAttributeValue(null, "ErrorCode");
						if (parser.getAttributeValue(null, "ErrorCode") != null) {
							ErrorCode = Integer.parseInt(errCode);
							// A nonzero code stops parsing at once and yields empty content.
							if (ErrorCode!=0){
								return "";
							}
						}
					}
					break;
				case XmlPullParser.TEXT:
					if (isContent) {
						// Only the first text event after an Item start tag is returned; any later
						// text is ignored.
						return parser.getText();
					}
					break;
				}
				eventType = parser.next();
			}
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Empty when no Item text is found or parsing throws.
		return "";
	}

}
