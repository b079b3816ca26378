/*
 * CommonReplyItem is a plain holder for one ready-made reply text and the category number it
 * belongs to.
 */
package com.sydara.dgwq.util;

/**
 * 律师常用回复。
 */
public class CommonReplyItem {

	private int typeID = 0; //类别编号
	private String content = ""; //回复内容

	public int getTypeID() {
		return typeID;
	}

	public void setTypeID(int typeID) {
		this.typeID = typeID;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
