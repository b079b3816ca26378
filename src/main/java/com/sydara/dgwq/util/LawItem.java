/*
 * Holds one row of the law list: id, title, summary, a type code and a comment count.
 */
package com.sydara.dgwq.util;

/**
 * 法律法规列表项。
 */
public class LawItem {

	private int id = 0; //编号
	private String title = ""; //标题
	private String summary = ""; //摘要
	private int typeID = 0; //类别：2 为法条，其它为法规
	/**
	 * A boxed Integer: the setter accepts null, and a caller unboxing a null from the getter into
	 * an int gets a NullPointerException.
	 */
	private Integer commentCount = 0; //评论数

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

	public int getTypeID() {
		return typeID;
	}

	public void setTypeID(int typeID) {
		this.typeID = typeID;
	}

	public Integer getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(Integer commentCount) {
		this.commentCount = commentCount;
	}
}
