/*
 * Stand-in for the iFlytek speech SDK (RecognizerResult), which cannot be had here; only the
 * members this app calls.
 */
package com.iflytek.cloud;

/**
 * One piece of dictation result: the engine's JSON text.
 */
public class RecognizerResult {

	private final String resultString;

	public RecognizerResult(String resultString) {
		this.resultString = resultString;
	}

	public String getResultString() {
		return resultString;
	}
}
