/*
 * Carries the outcome of a service call: a success flag, a result object of any type, a message,
 * an integer error code and an optional raw XML string.
 */
package com.sydara.dgwq.util;

public class ResultData {

	private boolean succ = false;
	private String exceptionMessage = "";
	/**
	 * Both constructors overwrite this default. Because it is an Integer, a caller may also store
	 * null here.
	 */
	private Integer errorCode = -1;
	private String dataXml = "";
	private Object data;
	
	public ResultData(boolean succ, Object data, String message, Integer errcode) {
		this.succ = succ;
		this.data = data;
		this.exceptionMessage = message;
		this.errorCode = errcode;
	}
	
	/**
	 * Same as the four-argument constructor but also keeps the raw XML; the other constructor
	 * leaves dataXml as "".
	 */
	public ResultData(boolean succ, Object data, String message, Integer errcode, String xml) {
		this.succ = succ;
		this.data = data;
		this.exceptionMessage = message;
		this.errorCode = errcode;
		this.dataXml = xml;
	}
	
	public boolean isSucc() {
		return succ;
	}
	
	public Object getData() {
		return data;
	}
	
	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	/**
	 * The error code is the only field that can change after construction.
	 */
	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}
	
	public String getXml() {
		return this.dataXml;
	}
}
