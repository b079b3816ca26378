/*
 * AdviceData is a plain holder for one message and its reply, with no logic. Every field starts as
 * 0 or "", so an unfilled object returns no nulls unless a setter was given null. The reply fields
 * stay empty until a reply exists.
 */
package com.sydara.dgwq.util;

/**
 * 留言详细信息：一条留言及其回复的内容。
 * PostTime 与 ReplyTime 保留服务器给出的文本。
 */
public class AdviceData {

	private int pno = 0; //唯一编号
	private String postTime = ""; //留言时间
	/**
	 * Both flags are strings, so callers compare them with the text "1" instead of testing a
	 * boolean. Any other value, including the default "", counts as not set.
	 */
	private String replyFlag = ""; //是否回复标识，"1" 为已回复
	private String replyReadFlag = ""; //回复确认标识，"1" 为已读
	private String content = ""; //留言内容
	private String replyContent = ""; //回复内容
	private String replyTime = ""; //回复时间

	public int getPno() {
		return pno;
	}

	public void setPno(int pno) {
		this.pno = pno;
	}

	public String getPostTime() {
		return postTime;
	}

	public void setPostTime(String postTime) {
		this.postTime = postTime;
	}

	public String getReplyFlag() {
		return replyFlag;
	}

	public void setReplyFlag(String replyFlag) {
		this.replyFlag = replyFlag;
	}

	public String getReplyReadFlag() {
		return replyReadFlag;
	}

	public void setReplyReadFlag(String replyReadFlag) {
		this.replyReadFlag = replyReadFlag;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getReplyContent() {
		return replyContent;
	}

	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}

	public String getReplyTime() {
		return replyTime;
	}

	public void setReplyTime(String replyTime) {
		this.replyTime = replyTime;
	}
}
