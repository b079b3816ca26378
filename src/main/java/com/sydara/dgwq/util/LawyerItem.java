/*
 * Holds one row of the lawyer list: name, license number, area, summary, gender, grade and photo
 * file name. It carries no numeric id field, unlike LawyerData.
 */
package com.sydara.dgwq.util;

/**
 * 律师列表项。
 */
public class LawyerItem {

	private String name = ""; //姓名
	private String license = ""; //执业证号
	private String areaName = ""; //地区
	private String summary = ""; //简介
	private String gender = ""; //性别
	private int grade = 0; //等级
	/**
	 * Defaults to the empty string, so a row built without a photo already reads as having none.
	 */
	private String photoFileName = ""; //照片文件名，空串表示没有照片

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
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

	public String getPhotoFileName() {
		return photoFileName;
	}

	public void setPhotoFileName(String photoFileName) {
		this.photoFileName = photoFileName;
	}
}
