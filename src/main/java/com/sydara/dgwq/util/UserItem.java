/*
 * One user-list row with number, name and score; it holds no rank position, so a row's rank is
 * only its index in its list.
 */
package com.sydara.dgwq.util;

/**
 * 用户列表项（积分排行、在线用户）。
 */
public class UserItem {

	private int pno = 0; //用户编号
	private String userName = ""; //用户名
	private int score = 0; //积分

	public int getPno() {
		return pno;
	}

	public void setPno(int pno) {
		this.pno = pno;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
}
