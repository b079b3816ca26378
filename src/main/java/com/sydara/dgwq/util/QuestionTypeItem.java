/*
 * Describes a question category by number, name, icon name, remark and background resource number;
 * it exposes getters only, so the object is read but never changed through its own methods.
 */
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

	public String getTypeName() {
		return typeName;
	}

	public String getLogoName() {
		return logoName;
	}

	public String getRemark() {
		return remark;
	}

	public int getResourceID() {
		return resourceID;
	}
}
