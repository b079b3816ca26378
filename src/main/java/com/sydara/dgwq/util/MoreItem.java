/*
 * Plain data holder for one entry: a type id, a title, a logo given as a file name or a resource
 * id, a remark with its own resource id, and a new-entry flag, each stored through a simple setter
 * with no checks.
 */
package com.sydara.dgwq.util;

public class MoreItem {
	private int typeID;
	private String title = "";
	private String logoFileName = "";
	/**
	 * Both resource ids start at -1 until a setter stores another value; typeID starts at 0.
	 */
	private int logoResourceID = -1;
	private String remark = "";
	private boolean newFlag = false;
	private int remarkLogoResourceID = -1;

	public void setTypeID(int typeID) {
		this.typeID = typeID;
	}

	public int getTypeID() {
		return typeID;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setLogoFileName(String logoFileName) {
		this.logoFileName = logoFileName;
	}

	public String getLogoFileName() {
		return logoFileName;
	}

	public void setLogoResourceID(int logoResourceID) {
		this.logoResourceID = logoResourceID;
	}

	public int getLogoResourceID() {
		return logoResourceID;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isNewFlag() {
		return newFlag;
	}

	public void setNewFlag(boolean newFlag) {
		this.newFlag = newFlag;
	}

	public int getRemarkLogoResourceID() {
		return remarkLogoResourceID;
	}

	public void setRemarkLogoResourceID(int remarkLogoResourceID) {
		this.remarkLogoResourceID = remarkLogoResourceID;
	}
}
