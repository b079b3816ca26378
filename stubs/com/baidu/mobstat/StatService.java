/*
 * Stand-in for the Baidu mobile statistics SDK (StatService), which cannot be had here; only the
 * members this app calls. Nothing is counted or sent: there is no statistics service here.
 */
package com.baidu.mobstat;

import android.content.Context;

/**
 * Page statistics: a screen reports when it comes to the front (onResume) and when it leaves it
 * (onPause).
 */
public class StatService {

	private StatService() {
	}

	/** An activity (or other Context) comes to the front. */
	public static void onResume(Context context) {
	}

	/** An activity (or other Context) leaves the front. */
	public static void onPause(Context context) {
	}

	/** A support fragment comes to the front. */
	public static void onResume(android.support.v4.app.Fragment fragment) {
	}

	/** A support fragment leaves the front. */
	public static void onPause(android.support.v4.app.Fragment fragment) {
	}
}
