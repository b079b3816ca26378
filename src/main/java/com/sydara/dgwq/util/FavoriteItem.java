/*
 * Plain bean for one favorite entry, filled by FavoriteSystem.readXML from the attributes of an
 * Item element. pkid, dataPNo and dataTypeID come from numeric attributes, and title, summary and
 * dataTypeName from text ones. Until set, the ints are 0 and the strings are empty.
 */
package com.sydara.dgwq.util;

public class FavoriteItem {

	private String title = "";
	private String summary = "";
	private int dataPNo;
	private int dataTypeID;
	private String dataTypeName = "";
	private int pkid;

	public void setPkid(int pkid) {
		this.pkid = pkid;
	}

	public int getPkid() {
		return pkid;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSummary() {
		return summary;
	}

	public void setDataPNo(int dataPNo) {
		this.dataPNo = dataPNo;
	}

	public int getDataPNo() {
		return dataPNo;
	}

	public void setDataTypeID(int dataTypeID) {
		this.dataTypeID = dataTypeID;
	}

	public int getDataTypeID() {
		return dataTypeID;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

}
