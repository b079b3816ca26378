/*
 * CaseItem is a plain holder for one row in the case list. It shares id, title and comment count
 * with CaseData, and carries only a summary, not the full text.
 */
package com.sydara.dgwq.util;

/**
 * 案例列表项。
 */
public class CaseItem {

	private int id = 0; //编号
	private String title = ""; //标题
	private String summary = ""; //摘要
	/**
	 * This holds whatever count was last set. Nothing here keeps it in step with the case's detail
	 * data.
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

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
}
