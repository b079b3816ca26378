/*
 * Checked exception that carries one of the message constants below, plus an error code. The
 * constructor keeps the message in its own field rather than passing it to Exception, and
 * getMessage returns that field.
 */
package com.sydara.dgwq.downapk;

public class MyException extends Exception {
	
	private static final long serialVersionUID = -8256105445733852263L;

	public static final String	EXCEPTION_URL = "URL id adnormal";
	
	public static final String	EXCEPTION_NO_SUCH_CONTENTTYPE = "no such contenttype";
	
	public static final String	EXCEPTION_IO = "IO error occurred";
	
	public static final String	EXCEPTION_HTTP = "HTTP return error";
	
	public static final String	EXCEPTION_DOWNLOAD_DATA_ERROR = "download data error";

	public static final String	EXCEPTION_IS_DERICTORY = "this is a derictory";

	public static final String	EXCEPTION_NO_SUCH_FILE = "no such file";
	
	public static final String	EXCEPTION_DOWNLOAD_HEAD_ERROR = "download head error";


	
	public static final String	EXCEPTION_RETURN_ERROR = "return error";
	
	private String message;
	/**
	 * Stays 0 unless setErrorCode is called.
	 */
	private int errorCode;
	public int getErrorCode() {
			return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public MyException(String message){
		this.message = message;
		
	}
	
	public String getMessage(){
		return this.message;
	}

}
