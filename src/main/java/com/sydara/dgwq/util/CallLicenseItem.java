/*
 * CallLicenseItem is a plain holder for one service number record: its owner, its type, its
 * status, and when and by whom it was used. Every numeric field starts at 0 and every text field
 * at "". Each id is stored separately from its display name, and each raw date separately from its
 * friendly form.
 */
package com.sydara.dgwq.util;

/**
 * 客户服务号信息。
 */
public class CallLicenseItem {

	/**
	 * pno identifies the service number record itself, while userPNo identifies the user it
	 * belongs to.
	 */
	private int pno = 0; //唯一编号
	private int userPNo = 0; //所属用户编号
	private String userName = ""; //所属用户名
	private String license = ""; //服务号
	private int typeID = 0; //类别编号
	private String typeName = ""; //类别名称
	/**
	 * statusID and statusName are independent fields, so setting one does not update the other,
	 * and callers must keep them consistent.
	 */
	private int statusID = 0; //状态：1 有效，2 已用
	private String statusName = ""; //状态名称
	private String remark = ""; //备注
	private String createDate = ""; //创建时间，格式 yyyy-MM-dd HH:mm:ss
	private String closeDate = ""; //使用（关闭）时间，格式 yyyy-MM-dd HH:mm:ss
	/**
	 * The friendly date strings are stored separately, so changing createDate or closeDate does
	 * not refresh them.
	 */
	private String customCreateDate = ""; //创建时间-友好显示
	private String customCloseDate = ""; //使用时间-友好显示
	private String closeUserName = ""; //使用人
	private int closeUserPNo = 0; //使用人编号

	public int getPno() {
		return pno;
	}

	public void setPno(int pno) {
		this.pno = pno;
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

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public int getTypeID() {
		return typeID;
	}

	public void setTypeID(int typeID) {
		this.typeID = typeID;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(String closeDate) {
		this.closeDate = closeDate;
	}

	public String getCustomCreateDate() {
		return customCreateDate;
	}

	public void setCustomCreateDate(String customCreateDate) {
		this.customCreateDate = customCreateDate;
	}

	public String getCustomCloseDate() {
		return customCloseDate;
	}

	public void setCustomCloseDate(String customCloseDate) {
		this.customCloseDate = customCloseDate;
	}

	public String getCloseUserName() {
		return closeUserName;
	}

	public void setCloseUserName(String closeUserName) {
		this.closeUserName = closeUserName;
	}

	public void setCloseUserPNo(int closeUserPNo) {
		this.closeUserPNo = closeUserPNo;
	}
}
