/*
 * Copies the attributes of the parser's current element into an AttachmentImageItem. The caller
 * must have positioned the parser on a start tag that carries those attributes.
 */
package com.sydara.dgwq.util;

import org.xmlpull.v1.XmlPullParser;

/**
 * 附件 操作类
 */
public class AttachmentImageSystem {
	/**
	 * 读取附件图片的基本信息
	 * 
	 * @param parser
	 *            XML解析器
	 * @param image
	 *            附件图片信息
	 */
	public void setImageValue(XmlPullParser parser,
			AttachmentImageItem image) {
		// A null parser or item is ignored without any change.
		if (parser == null || image == null) {
			return;
		}
		// Each numeric attribute goes through new Integer, so a missing or non-numeric value
		// throws NumberFormatException to the caller, and fields set before that point stay set.
		image.setPno(new Integer(parser.getAttributeValue(null, "PNo")));
		String strTemp = parser.getAttributeValue(null, "DataPNo");
		image.setDataPNo(new Integer(strTemp));
		strTemp = parser.getAttributeValue(null, "DataTypeID");
		image.setDataTypeID(new Integer(strTemp));
				
		strTemp = parser.getAttributeValue(null, "AttachmentID");
		image.setAttachmentID(new Integer(strTemp));
		image.setExtension(parser.getAttributeValue(null, "Extension"));
		
	}
}
