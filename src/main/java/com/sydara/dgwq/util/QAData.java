/*
 * Pairs one option with its text result for a calculator list; id, option and result are stored as
 * given, defaulting to 0 and empty strings.
 */
package com.sydara.dgwq.util;

/**
 * 试用期、年休假计算器的选项及对应结果。
 */
public class QAData {

	private int id = 0; //编号
	private String title = ""; //选项
	private String result = ""; //结果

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

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
