/*
 * Holds the full detail of one push message as plain mutable fields. Every field starts at 0 or an
 * empty string, so an object that was never filled still returns no null text. The raw createDate
 * and the display-ready customCreateDate are stored side by side, and nothing here derives one
 * from the other, so whoever fills the object must set both.
 */
package com.sydara.dgwq.util;

/**
 * 推送信息详细内容。
 */
public class PushData {

	private int pno = 0; //唯一编号
	private int destTypeID = 0; //目标类别
	private String title = ""; //标题
	private String createDate = ""; //推送时间
	private String customCreateDate = ""; //推送时间-友好显示
	private String content = ""; //内容

	public int getPno() {
		return pno;
	}

	public void setPno(int pno) {
		this.pno = pno;
	}

	public void setDestTypeID(int destTypeID) {
		this.destTypeID = destTypeID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getCustomCreateDate() {
		return customCreateDate;
	}

	public void setCustomCreateDate(String customCreateDate) {
		this.customCreateDate = customCreateDate;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
