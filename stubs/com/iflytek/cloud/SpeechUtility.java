/*
 * Stand-in for the iFlytek speech SDK (SpeechUtility), which cannot be had here; only the members
 * this app calls. There is no speech engine here: creating the utility only keeps its parameters.
 */
package com.iflytek.cloud;

import android.content.Context;

/**
 * The speech service of the process, created once with the app's parameters ("appid=...").
 */
public class SpeechUtility {

	private static SpeechUtility utility = null;

	private final String params;

	private SpeechUtility(String params) {
		this.params = params;
	}

	public static synchronized SpeechUtility createUtility(Context context, String params) {
		utility = new SpeechUtility(params);
		return utility;
	}
}
