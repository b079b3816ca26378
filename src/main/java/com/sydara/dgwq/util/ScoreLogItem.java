/*
 * Records one score change: the points, the raw time, the source name and a display-ready time
 * string. The two time forms are stored independently and must be set separately, and the score is
 * a plain int with no sign rule.
 */
package com.sydara.dgwq.util;

/**
 * 积分记录。
 */
public class ScoreLogItem {

	private int score = 0; //积分
	private String time = ""; //时间
	private String sourceName = ""; //积分来源
	private String customTime = ""; //时间-友好显示

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getCustomTime() {
		return customTime;
	}

	public void setCustomTime(String customTime) {
		this.customTime = customTime;
	}
}
