/*
 * Home-screen tool entry that pairs a numeric id with its display name; the two default to 0 and
 * empty.
 */
package com.sydara.dgwq.util;

/**
 * 首页工具列表项。
 */
public class ToolsItem {

	private int id = 0; //工具编号
	private String title = ""; //名称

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
}
