package com.sydara.dgwq.util;

/**
 * 问题类别（带图标）。
 */
public class QuestionTypeItem {

	private int typeID = 0; //类别编号
	private String typeName = ""; //类别名称
	private String logoName = ""; //图标名称
	private String remark = ""; //说明
	private int resourceID = 0; //背景图资源编号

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

	public String getLogoName() {
		return logoName;
	}

	public void setLogoName(String logoName) {
		this.logoName = logoName;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getResourceID() {
		return resourceID;
	}

	public void setResourceID(int resourceID) {
		this.resourceID = resourceID;
	}
}
