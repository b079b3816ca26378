/*
 * Carries one visit record as private fields, each with a getter and setter and no other logic.
 * Strings start empty and numbers at zero, so an unset field reads as that default rather than
 * null, unless a setter stores null.
 */
package com.sydara.dgwq.util;

public class InjuryVisitItem {
	/**
	 * pno and userPNo are separate integers, and the code enforces no link between them.
	 */
	private int pno = 0;
	private int userPNo = 0;
	private String org = "";
	private String hospitalizationDate = "";
	private String fullName = "";
	private String mobile = "";
	private String hospital = "";
	/**
	 * createTime and customCreateTime are separate fields; setting one does not change the other.
	 */
	private long createTime = 0L;
	private String customCreateTime = "";
	private String summary = "";
	/**
	 * statusID and statusName are likewise independent; neither setter touches the other field.
	 */
	private int statusID = 0;
	private String statusName = "";
	public int getUserPNo() {
		return userPNo;
	}
	public void setUserPNo(int userPNo) {
		this.userPNo = userPNo;
	}
	public String getOrg() {
		return org;
	}
	public void setOrg(String org) {
		this.org = org;
	}
	public String getHospitalizationDate() {
		return hospitalizationDate;
	}
	public void setHospitalizationDate(String hospitalizationDate) {
		this.hospitalizationDate = hospitalizationDate;
	}
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getHospital() {
		return hospital;
	}
	public void setHospital(String hospital) {
		this.hospital = hospital;
	}
	public int getPno() {
		return pno;
	}
	public void setPno(int pno) {
		this.pno = pno;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public String getCustomCreateTime() {
		return customCreateTime;
	}
	public void setCustomCreateTime(String customCreateTime) {
		this.customCreateTime = customCreateTime;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public int getStatusID() {
		return statusID;
	}
	public void setStatusID(int statusID) {
		this.statusID = statusID;
	}
	public String getStatusName() {
		return statusName;
	}
	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}
}
