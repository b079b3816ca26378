/*
 * Plain holder of an icon entry: a type id, a title and two resource ids, each read and written
 * through its own getter and setter.
 */
package com.sydara.dgwq.util;

public class IconItem {
	private int typeID = 0;
	private String title = "";
	/**
	 * Both resource ids stay -1 until their setters run.
	 */
	private int logoResourceID = -1;
	private int nextResourceID = -1;
	public void setTypeID(int typeID){
		this.typeID = typeID;
	}
	public int getTypeID(){
		return typeID;
	}
	public void setTitle(String title){
		this.title = title;
	}
	public String getTitle(){
		return title;
	}
	public void setLogoResourceID(int logoResourceID){
		this.logoResourceID = logoResourceID;
	}
	public int getLogoResourceID(){
		return logoResourceID;
	}
	public int getNextResourceID() {
		return nextResourceID;
	}
	public void setNextResourceID(int nextResourceID) {
		this.nextResourceID = nextResourceID;
	}
}
