/*
 * CommentAttitudeData is a plain holder for a comment's vote totals and the viewer's own vote.
 */
package com.sydara.dgwq.util;

/**
 * 评论的顶/踩数量，以及当前用户的态度。
 */
public class CommentAttitudeData {

	private int goodCount = 0; //顶的数量
	private int badCount = 0; //踩的数量
	/**
	 * The counts and the attitude are independent fields, so changing the attitude does not adjust
	 * goodCount or badCount.
	 */
	private int attitude = 0; //当前用户的态度：0 未表态，1 顶，2 踩

	public int getGoodCount() {
		return goodCount;
	}

	public void setGoodCount(int goodCount) {
		this.goodCount = goodCount;
	}

	public int getBadCount() {
		return badCount;
	}

	public void setBadCount(int badCount) {
		this.badCount = badCount;
	}

	public int getAttitude() {
		return attitude;
	}

	public void setAttitude(int attitude) {
		this.attitude = attitude;
	}
}
