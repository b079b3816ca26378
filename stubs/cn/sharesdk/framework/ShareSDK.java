/*
 * Stand-in for the ShareSDK share SDK (ShareSDK), which cannot be had here; only the members this
 * app calls. There is no share service here: starting and stopping it does nothing.
 */
package cn.sharesdk.framework;

import android.content.Context;

/**
 * Starts and stops the share service.
 */
public class ShareSDK {

	private ShareSDK() {
	}

	/**
	 * Prepares nothing, unlike ShareSDK's, which sets up its share platforms.
	 */
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}
}
