/*
 * Carries the full record of one injury-visit request: who applied, the patient and hospital
 * details, a status held as both an id and a name, and lists of images and comments. Scalars
 * default to 0 or empty strings, and both lists start as empty ArrayLists, so a fresh object has
 * no null list. Dates and times are kept as plain strings with no parsing.
 */
package com.sydara.dgwq.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 工伤探视详细信息，含图片和评论。
 */
public class InjuryVisitData {

	private int pno = 0; //唯一编号
	private int userPNo = 0; //申请人编号
	private String org = ""; //所属工会
	private String hospitalizationDate = ""; //住院日期
	private String fullName = ""; //姓名
	private String mobile = ""; //手机
	private String hospital = ""; //医院
	private String createTime = ""; //申请时间
	/**
	 * Stored as a plain int; nothing here checks its range.
	 */
	private int age = 0; //年龄
	private String sex = ""; //性别
	private String bed = ""; //床号
	private String injuryDescription = ""; //伤情描述
	/**
	 * Kept beside statusName, and neither is derived from the other, so a caller must set both to
	 * keep them consistent.
	 */
	private int statusID = 0; //状态
	private String statusName = ""; //状态名称
	private String department = ""; //科室
	/**
	 * Has no setter: getImageItems returns this same list, so images are added through it and such
	 * changes show in this record.
	 */
	private List<AttachmentImageItem> imageItems = new ArrayList<AttachmentImageItem>(); //图片，解析时逐个加入
	/**
	 * The setter replaces the list outright, storing the given reference rather than a copy;
	 * passing null makes getCommentList return null.
	 */
	private List<CommentItem> commentList = new ArrayList<CommentItem>(); //评论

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

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getBed() {
		return bed;
	}

	public void setBed(String bed) {
		this.bed = bed;
	}

	public String getInjuryDescription() {
		return injuryDescription;
	}

	public void setInjuryDescription(String injuryDescription) {
		this.injuryDescription = injuryDescription;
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

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public List<AttachmentImageItem> getImageItems() {
		return imageItems;
	}

	public List<CommentItem> getCommentList() {
		return commentList;
	}

	public void setCommentList(List<CommentItem> commentList) {
		this.commentList = commentList;
	}
}
