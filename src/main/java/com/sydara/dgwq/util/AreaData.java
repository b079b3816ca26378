/*
 * AreaData is a plain holder for a region. It serves both the region tree, through id and pid, and
 * the rows of the city letter index, through letter and headText. Setters store values as given.
 */
package com.sydara.dgwq.util;

/**
 * 地区（省、市、区）信息，也是城市字母索引列表的行数据。
 */
public class AreaData {

	/**
	 * id starts at 0 but pid starts as null, so callers can tell "no parent set" apart from a
	 * parent numbered 0.
	 */
	private Integer id = 0; //编号
	/**
	 * 上级编号。未设定时为 null（城市分组数据不带 PID）。
	 */
	private Integer pid;
	private String title = ""; //名称
	private String letter = ""; //分组字母，或 "热门"、"定位"
	private String headText = ""; //分组标题，空串表示不显示标题

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getPid() {
		return pid;
	}

	public void setPid(Integer pid) {
		this.pid = pid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	public String getHeadText() {
		return headText;
	}

	public void setHeadText(String headText) {
		this.headText = headText;
	}
}
