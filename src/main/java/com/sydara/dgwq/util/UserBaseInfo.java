/*
 * Holds the logged-in user's basic profile: numbers, names, score, sex, area and whether the
 * mobile must be bound. Every field starts at 0, an empty string or false, so an object that was
 * never filled reads as user 0, which callers can test through getUserPNo() == 0 before trusting
 * the rest.
 */
package com.sydara.dgwq.util;

/**
 * 当前登录用户的基本资料。
 */
public class UserBaseInfo {

	private int userPNo = 0; //用户编号，0 表示没有取到
	private String userName = ""; //用户名
	private String realName = ""; //姓名
	private int score = 0; //积分
	private boolean mustBindMobile = false; //是否必须绑定手机
	private String sex = ""; //性别
	/**
	 * Area name and area number are set separately, and nothing here keeps one consistent with the
	 * other.
	 */
	private String areaName = ""; //地区
	private int areaID = 0; //地区编号

	public int getUserPNo() {
		return userPNo;
	}

	public void setUserPNo(int userPNo) {
		this.userPNo = userPNo;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public boolean isMustBindMobile() {
		return mustBindMobile;
	}

	public void setMustBindMobile(boolean mustBindMobile) {
		this.mustBindMobile = mustBindMobile;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public int getAreaID() {
		return areaID;
	}

	public void setAreaID(int areaID) {
		this.areaID = areaID;
	}
}
