/*
 * ConstContentItem is a plain holder for one piece of fixed text, looked up by its number. The
 * accessors are spelled getPNo and setPNo for the field pNo.
 */
package com.sydara.dgwq.util;

/**
 * 服务器端的常量内容（说明、热线、备注等），以 PNo 区分。
 */
public class ConstContentItem {

	private int pNo = 0; //编号
	private String content = ""; //内容

	public int getPNo() {
		return pNo;
	}

	public void setPNo(int pNo) {
		this.pNo = pNo;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
