/*
 * Holds one help entry as a question and its answer, both starting as empty strings rather than
 * null.
 */
package com.sydara.dgwq.util;

/**
 * 帮助信息：一问一答。
 */
public class HelpItem {

	private String question = ""; //问题
	private String answer = ""; //回答

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}
}
