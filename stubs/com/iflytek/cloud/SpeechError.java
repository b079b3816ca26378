/*
 * Stand-in for the iFlytek speech SDK (SpeechError), which cannot be had here; only the members
 * this app calls.
 */
package com.iflytek.cloud;

/**
 * A speech error and its code (for example 20001: no network; 20006: recording failed).
 */
public class SpeechError extends Exception {

	private final int errorCode;

	public SpeechError(int errorCode) {
		super("speech error " + errorCode);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
