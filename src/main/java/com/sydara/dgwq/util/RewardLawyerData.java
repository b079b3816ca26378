/*
 * Serializable value holder for one fee record. It links a record number and user number to a
 * title, a total fee, a lawyer's number and username, and a question's number and title. It also
 * stores a trade status as both an id and a display name, plus pay and creation times. Every field
 * starts at 0 or "", so an object built with the no-argument constructor and only partly filled
 * still returns non-null strings.
 */
package com.sydara.dgwq.util;

import java.io.Serializable;

public class RewardLawyerData implements Serializable {

	private int pno = 0;
	private int userPNo = 0;
	private String title = "";
	/**
	 * Held as a plain int; nothing here fixes its unit or checks its sign.
	 */
	private int totalFee = 0;
	private int lawyerPNo = 0;
	private String lawyerUserName = "";
	private int questionPNo = 0;
	private String questionTitle = "";
	/**
	 * The id and the name are set separately, and nothing here keeps them matched.
	 */
	private int tradeStatusID = 0;
	private String tradeStatusName = ""; 
	/**
	 * Both times are kept as strings exactly as supplied and are never parsed in this class.
	 */
	private String payTime = "";
	private String createTime = "";
	
	public RewardLawyerData() {
		
	}
	
	public int getPno() {
		return pno;
	}
	
	public void setPno(int v) {
		this.pno = v;
	}
	
	public int getUserPNo() {
		return userPNo;
	}
	
	public void setUserPNo(int v) {
		this.userPNo = v;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String t) {
		this.title = t;
	}
	
	public int getTotalFee() {
		return totalFee;
	}
	
	public void setTotalFee(int v) {
		this.totalFee = v;
	}
	
	public int getLawyerPNo() {
		return lawyerPNo;
	}
	
	public void setLawyerPNo(int v) {
		this.lawyerPNo = v;
	}
	
	public String getLawyerUserName() {
		return this.lawyerUserName;
	}
	
	public void setLawyerUserName(String s) {
		this.lawyerUserName = s;
	}
	
	public int getQuestionPNo() {
		return this.questionPNo;
	}
	
	public void setQuestionPNo(int v) {
		this.questionPNo = v;
	}
	
	public String getQuestionTitle() {
		return this.questionTitle;
	}
	
	public void setQuestionTitle(String s) {
		this.questionTitle = s;
	}
	
	public int getTradeStatusID() {
		return tradeStatusID;
	}
	
	public void setTradeStatusID(int v) {
		this.tradeStatusID = v;
	}
	
	public String getTradeStatusName() {
		return this.tradeStatusName;
	}
	
	public void setTradeStatusName(String s) {
		this.tradeStatusName = s;
	}
	
	public String getPayTime() {
		return this.payTime;
	}
	
	public void setPayTime(String s) {
		this.payTime = s;
	}
	
	public String getCreateTime() {
		return this.createTime;
	}
	
	public void setCreateTime(String s) {
		this.createTime = s;
	}
}
