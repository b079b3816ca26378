/*
 * CaseData is a plain holder for a full case as one screen shows it. It has the same id, title and
 * comment count as a CaseItem list row, but carries the full content in place of the summary.
 */
package com.sydara.dgwq.util;

/**
 * 案例详细内容。
 */
public class CaseData {

	private int id = 0; //编号
	private String title = ""; //标题
	private String content = ""; //内容
	/**
	 * The count is just a stored number, so adding a comment does not change it until the caller
	 * sets it again.
	 */
	private int commentCount = 0; //评论数

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
}
