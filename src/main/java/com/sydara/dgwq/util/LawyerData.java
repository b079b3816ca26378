/*
 * Holds a lawyer's full profile, both as shown and as sent when a lawyer applies or edits. Each of
 * the three images appears twice, as an attachment id number and as a file name, while files holds
 * local paths still to be uploaded. The id and name of each image, and the area name and area id,
 * are separate fields: setting one never updates the other, so the caller keeps them in step.
 */
package com.sydara.dgwq.util;

/**
 * 律师资料，用于显示，也是律师加入/修改时提交的内容。
 */
public class LawyerData {

	private int pno = 0; //唯一编号
	private int userPNo = 0; //用户编号
	private String name = ""; //姓名
	private String mobile = ""; //手机
	private String license = ""; //执业证号
	private String organization = ""; //执业机构
	private String qualification = ""; //资格证号
	private String address = ""; //地址
	private String description = ""; //简介
	private String createTime = ""; //申请时间
	private String areaName = ""; //地区
	private int areaID = 0; //地区编号
	private String gender = ""; //性别
	private int grade = 0; //等级
	/**
	 * Stays 0 until set, as do the other two image ids, so 0 is what an unset image id reads as.
	 */
	private int photoID = 0; //照片附件编号
	private int licenseImageID = 0; //执业证图片附件编号
	private int qualificationImageID = 0; //资格证图片附件编号
	/**
	 * Holds the name the image is stored under, kept apart from photoID; the two are set by
	 * separate calls.
	 */
	private String photoFileName = ""; //照片文件名
	private String licenseImageFileName = ""; //执业证图片文件名
	private String qualificationImageFileName = ""; //资格证图片文件名
	/**
	 * Starts as a zero-length array, not null; the setter stores the given array itself, so later
	 * writes to its elements show here, and an array with fewer than three entries is kept as is.
	 */
	private String[] files = new String[0]; //待上传的图片路径：照片、执业证、资格证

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getQualification() {
		return qualification;
	}

	public void setQualification(String qualification) {
		this.qualification = qualification;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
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

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public int getPhotoID() {
		return photoID;
	}

	public void setPhotoID(int photoID) {
		this.photoID = photoID;
	}

	public int getLicenseImageID() {
		return licenseImageID;
	}

	public void setLicenseImageID(int licenseImageID) {
		this.licenseImageID = licenseImageID;
	}

	public int getQualificationImageID() {
		return qualificationImageID;
	}

	public void setQualificationImageID(int qualificationImageID) {
		this.qualificationImageID = qualificationImageID;
	}

	public String getPhotoFileName() {
		return photoFileName;
	}

	public void setPhotoFileName(String photoFileName) {
		this.photoFileName = photoFileName;
	}

	public String getLicenseImageFileName() {
		return licenseImageFileName;
	}

	public void setLicenseImageFileName(String licenseImageFileName) {
		this.licenseImageFileName = licenseImageFileName;
	}

	public String getQualificationImageFileName() {
		return qualificationImageFileName;
	}

	public void setQualificationImageFileName(String qualificationImageFileName) {
		this.qualificationImageFileName = qualificationImageFileName;
	}

	/**
	 * Returns that same array, so changing an element through it changes this record.
	 */
	public String[] getFiles() {
		return files;
	}

	public void setFiles(String[] files) {
		this.files = files;
	}
}
