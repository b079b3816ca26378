/*
 * Plain record for one list entry: a type id, a title, a logo resource id, a remark and a second
 * resource id. Title and remark start empty, both resource ids start at -1 and typeID at 0 until
 * the setters change them.
 */
package com.sydara.dgwq.util;

public class PointSourceItem {
	private int typeID;//类型ID
	private String title = "";//标题文字
	private int logoResourceID = -1;//标识图标资源
	private String remark = "";//说明
	private int nextResourceID = -1;//资源ID
	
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
	public int getNextResourceID() {
		return nextResourceID;
	}
	public void setNextResourceID(int nextResourceID) {
		this.nextResourceID = nextResourceID;
	} 
}
