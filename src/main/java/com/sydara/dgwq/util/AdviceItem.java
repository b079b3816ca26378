/*
 * Plain data holder for one advice entry in the user's list, filled by AdviceSystem.readListXML
 * from the attributes of an Item element. String fields start as empty strings and postTime starts
 * at 0, but setters store whatever they are given, including null.
 */
package com.sydara.dgwq.util;

/**
 * 
 * @更新列表信息内容
 * 
 */
public class AdviceItem {
	// 唯一编号
	private int pno = 0;
	// 摘要信息
	private String summary = "";
	// 留言时间
	private long postTime = 0;
	// 是否回复标识
	private String replyFlag = "";
	// 留言时间 可动态设置格式
	private String customPostTime = "";
	//回复摘要
	private String replySummary="";
	//回复确认标识
	private String replyReadFlag="";
	public int getPno() {
		return pno;
	}

	public void setPno(int pno) {
		this.pno = pno;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * Milliseconds since the epoch as set by readListXML; 0 means PostTime was missing or did not
	 * match the expected pattern.
	 */
	public long getPostTime() {
		return postTime;
	}

	public void setPostTime(long postTime) {
		this.postTime = postTime;
	}

	public String getReplyFlag() {
		return replyFlag;
	}

	public void setReplyFlag(String replyFlag) {
		this.replyFlag = replyFlag;
	}

	/**
	 * A preformatted display string taken as-is from the CustomPostTime attribute, independent of
	 * postTime.
	 */
	public String getCustomPostTime() {
		return customPostTime;
	}

	public void setCustomPostTime(String customPostTime) {
		this.customPostTime = customPostTime;
	}

	public String getReplySummary() {
		return replySummary;
	}

	public void setReplySummary(String replySummary) {
		this.replySummary = replySummary;
	}

	public String getReplyReadFlag() {
		return replyReadFlag;
	}

	public void setReplyReadFlag(String replyReadFlag) {
		this.replyReadFlag = replyReadFlag;
	}
}
