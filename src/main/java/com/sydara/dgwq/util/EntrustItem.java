/*
 * Holds one row of an entrust list as a mutable bean, with summary, status, people, location,
 * counts and new-flags for a single entrust or per-lawyer entry. Most accessors only read or
 * replace a field. Two getters compute their result. getLawyerName swaps two specific stored names
 * for fixed display strings. getAcceptTimeLong parses the acceptTime text into epoch milliseconds
 * and returns 0 when that text does not parse.
 */
package com.sydara.dgwq.util;

import java.text.SimpleDateFormat;

public class EntrustItem {
	private int entrustPNo = 0;
	private int entrustLawyerPNo = 0;
	private String summary = "";
	/**
	 * postTime is already numeric, whereas acceptTime below is text that getAcceptTimeLong
	 * converts on each call.
	 */
	private long postTime = 0;
	private String status = "";
	/**
	 * customPostTime and customAcceptTime are independent text fields. Nothing here formats them
	 * from postTime or acceptTime.
	 */
	private String customPostTime = "";
	private long commentCount = 0;
	private String typeName = "";
	private String happenPosition = "";
	private int userPNo = 0;
	private String userName = "";
	private String realName = "";
	private int entrustStatusID = 0;
	private int entrustLawyerStatusID = 0;
	private String entrustLawyerStatusName = "";
	/**
	 * lostTime and remainTimeText are set separately, and no method derives the text from the
	 * number. Callers must keep both in step.
	 */
	private int lostTime = 0;
	private String remainTimeText = "";

	/**
	 * These fields mirror same-named fields in EntrustData but are stored separately in this
	 * class.
	 */
	private String address = "";
	private String planContent = "";
	private String acceptTime = "";
	private String customAcceptTime = "";
	
	private String lawyerName = "";
	private int acceptLawyerCount = 0;
	private int allLawyerCount = 0;
	private String latitude = "";
	private String longitude = "";
	
	/**
	 * These are three independent int flags. newFlag is not computed from userNewFlag or
	 * lawyerNewFlag.
	 */
	private int userNewFlag = 0;
	private int lawyerNewFlag = 0;
	private int newFlag = 0;

	private String lawyerPhotoName = "";
	
	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public long getPostTime() {
		return postTime;
	}

	public void setPostTime(long postTime) {
		this.postTime = postTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCustomPostTime() {
		return customPostTime;
	}

	public void setCustomPostTime(String customPostTime) {
		this.customPostTime = customPostTime;
	}

	public long getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(long commentCount) {
		this.commentCount = commentCount;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getHappenPosition() {
		return happenPosition;
	}

	public void setHappenPosition(String happenPosition) {
		this.happenPosition = happenPosition;
	}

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

	public int getEntrustLawyerStatusID() {
		return entrustLawyerStatusID;
	}

	public void setEntrustLawyerStatusID(int entrustLawyerStatusID) {
		this.entrustLawyerStatusID = entrustLawyerStatusID;
	}

	public int getEntrustLawyerPNo() {
		return entrustLawyerPNo;
	}

	public void setEntrustLawyerPNo(int entrustLawyerPNo) {
		this.entrustLawyerPNo = entrustLawyerPNo;
	}

	public int getEntrustStatusID() {
		return entrustStatusID;
	}

	public void setEntrustStatusID(int entrustStatusID) {
		this.entrustStatusID = entrustStatusID;
	}

	public int getEntrustPNo() {
		return entrustPNo;
	}

	public void setEntrustPNo(int entrustPNo) {
		this.entrustPNo = entrustPNo;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPlanContent() {
		return planContent;
	}

	public void setPlanContent(String planContent) {
		this.planContent = planContent;
	}

	public String getAcceptTime() {
		return acceptTime;
	}

	public void setAcceptTime(String acceptTime) {
		this.acceptTime = acceptTime;
	}

	public String getCustomAcceptTime() {
		return customAcceptTime;
	}

	public void setCustomAcceptTime(String customAcceptTime) {
		this.customAcceptTime = customAcceptTime;
	}

	public String getEntrustLawyerStatusName() {
		return entrustLawyerStatusName;
	}

	public void setEntrustLawyerStatusName(String entrustLawyerStatusName) {
		this.entrustLawyerStatusName = entrustLawyerStatusName;
	}

	/**
	 * Compares the stored name, ignoring case, against two fixed values and returns a fixed
	 * display string for each match. Any other value, including the empty default, comes back
	 * unchanged. The setter still stores the raw value, so this getter and the field can disagree.
	 */
	public String getLawyerName() {
		if (lawyerName.equalsIgnoreCase("10000000000"))
			return "张三";
		else if (lawyerName.equalsIgnoreCase("sample_user_b"))
			return "李四";
		return lawyerName;
	}

	public void setLawyerName(String lawyerName) {
		this.lawyerName = lawyerName;
	}
	
	/**
	 * Parses acceptTime with the pattern yyyy-MM-dd HH:mm:ss in the default time zone and returns
	 * epoch milliseconds. The empty default, or any text that does not match, throws inside the
	 * try. The stack trace is then printed and 0 is returned.
	 */
	public long getAcceptTimeLong(){
		long startTime = 0;
		try{
			// A new formatter is built on each call, so no SimpleDateFormat instance is shared
			// between calls or threads.
			SimpleDateFormat ctf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			startTime = ctf.parse(this.acceptTime).getTime();
		}catch (Exception e) {
			e.printStackTrace();
		}
		// 0 is both the starting value and the failure value, so a caller cannot tell a failed
		// parse from a time exactly at the epoch.
		return startTime;
	}

	public int getLostTime() {
		return lostTime;
	}

	public void setLostTime(int lostTime) {
		this.lostTime = lostTime;
	}

	public String getRemainTimeText() {
		return remainTimeText;
	}

	public void setRemainTimeText(String remainTimeText) {
		this.remainTimeText = remainTimeText;
	}

	public int getAcceptLawyerCount() {
		return acceptLawyerCount;
	}

	public void setAcceptLawyerCount(int acceptLawyerCount) {
		this.acceptLawyerCount = acceptLawyerCount;
	}

	public int getAllLawyerCount() {
		return allLawyerCount;
	}

	public void setAllLawyerCount(int allLawyerCount) {
		this.allLawyerCount = allLawyerCount;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public int getUserNewFlag() {
		return userNewFlag;
	}

	public void setUserNewFlag(int userNewFlag) {
		this.userNewFlag = userNewFlag;
	}

	public int getLawyerNewFlag() {
		return lawyerNewFlag;
	}

	public void setLawyerNewFlag(int lawyerNewFlag) {
		this.lawyerNewFlag = lawyerNewFlag;
	}

	public int getNewFlag() {
		return newFlag;
	}

	public void setNewFlag(int newFlag) {
		this.newFlag = newFlag;
	}
	
	public String getLawyerPhotoName() {
		return lawyerPhotoName;
	}

	public void setLawyerPhotoName(String lawyerPhotoName) {
		this.lawyerPhotoName = lawyerPhotoName;
	}
}
