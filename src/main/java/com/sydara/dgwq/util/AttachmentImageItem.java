/*
 * Serializable holder for the identifiers and file extension of one attachment image, filled by
 * AttachmentImageSystem.setImageValue from the attributes of an XML element. Fields default to 0
 * and "" until they are set.
 */
package com.sydara.dgwq.util;

import java.io.Serializable;

/**
 * 附件图片下载
 */
public class AttachmentImageItem implements Serializable{
	/**
	 * Taken from the PNo attribute.
	 */
	private int pno = 0;
	// 档案信息编号
	private int dataPNo = 0;
	// 模块编号
	private int dataTypeID = 0;
	// 附件编号
	private int attachmentID = 0;
	// 附件 扩展名
	private String extension = "";

	public int getPno() {
		return pno;
	}

	public void setPno(int pno) {
		this.pno = pno;
	}

	public int getDataPNo() {
		return dataPNo;
	}

	public void setDataPNo(int dataPNo) {
		this.dataPNo = dataPNo;
	}
	public int getAttachmentID() {
		return attachmentID;
	}

	public void setAttachmentID(int attachmentID) {
		this.attachmentID = attachmentID;
	}

	public String getExtension() {
		return extension;
	}

	/**
	 * Stored as given, so it becomes null when the Extension attribute is absent.
	 */
	public void setExtension(String extension) {
		this.extension = extension;
	}

	public int getDataTypeID() {
		return dataTypeID;
	}

	public void setDataTypeID(int dataTypeID) {
		this.dataTypeID = dataTypeID;
	}

}
