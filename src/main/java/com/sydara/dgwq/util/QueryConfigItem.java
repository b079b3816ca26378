/*
 * Plain holder for one area's form settings: control titles, visibility, required flags and help
 * text, plus a verification-code flag, all kept as raw strings.
 */
package com.sydara.dgwq.util;

public class QueryConfigItem {
	/**
	 * No field has an initial value, so every getter, including the one for the Integer areaID,
	 * returns null until its setter runs.
	 */
	private Integer areaID;//地区ID
	private String controlTitles;//修改后的控件描述 
	private String controlVisibleFlag;//控件可见标志
	private String notEmptyFlag;//是否必填写项 
	private String controlRemarks;//控件说明(帮助) 
	private String checkCodeFlag;//是否验证验证码标志

	public void setAreaID(Integer areaID) {
		this.areaID = areaID;
	}
	public Integer getAreaID() {
		return areaID;
	}

	public void setControlTitles(String controlTitles) {
		this.controlTitles = controlTitles;
	}
	public String getControlTitles() {
		return controlTitles;
	}

	public void setControlVisibleFlag(String controlVisibleFlag) {
		this.controlVisibleFlag = controlVisibleFlag;
	}
	public String getControlVisibleFlag() {
		return controlVisibleFlag;
	}

	public String getNotEmptyFlag() {
		return notEmptyFlag;
	}
	public void setNotEmptyFlag(String notEmptyFlag) {
		this.notEmptyFlag = notEmptyFlag;
	}
	public String getControlRemarks() {
		return controlRemarks;
	}
	public void setControlRemarks(String controlRemarks) {
		this.controlRemarks = controlRemarks;
	}

	public String getCheckCodeFlag() {
		return checkCodeFlag;
	}
	public void setCheckCodeFlag(String checkCodeFlag) {
		this.checkCodeFlag = checkCodeFlag;
	}
}
