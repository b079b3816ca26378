/*
 * Holds one node of a menu tree received as flat items: each node names its parent through pid,
 * which matches another node's id. All fields are stored exactly as set, starting at 0, false or
 * an empty string.
 */
package com.sydara.dgwq.util;

/**
 * 菜单项（服务器下发的菜单树中的一个节点）。
 * 注意与 android.view.MenuItem 同名。
 */
public class MenuItem {

	private int id = 0; //编号
	private int pid = 0; //上级编号
	private String title = ""; //名称
	private int typeid = 0; //类别
	/**
	 * Not computed here: a node that has children still reads false if the caller never sets it.
	 */
	private boolean hasChild = false; //是否有下级菜单
	private int dataid = 0; //数据编号
	private String note = ""; //说明
	private String url = ""; //链接
	private String imageFile = ""; //图标文件名

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTypeid() {
		return typeid;
	}

	public void setTypeid(int typeid) {
		this.typeid = typeid;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}

	public void setDataid(int dataid) {
		this.dataid = dataid;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImageFile() {
		return imageFile;
	}

	public void setImageFile(String imageFile) {
		this.imageFile = imageFile;
	}
}
