/*
 * Generic list row of id, title and date text; the date is kept as the given string and never
 * parsed, and all fields default to 0 or empty.
 */
package com.sydara.dgwq.util;

/**
 * 列表项：编号、标题、日期。
 */
public class TitleDateItem {

	private int id = 0; //编号
	private String title = ""; //标题
	private String date = ""; //日期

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

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
