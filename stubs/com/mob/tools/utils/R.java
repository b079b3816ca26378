/*
 * Stand-in for the MobTools helper that comes with the ShareSDK share SDK, which cannot be had here;
 * only the member this app calls.
 */
package com.mob.tools.utils;

import android.content.Context;

import java.io.File;

/**
 * Names the folder where the share SDK keeps its cached files.
 */
public class R {

	/** The cache folder, under the app's own cache directory (subFolder, if given, inside it). */
	public static String getCachePath(Context context, String subFolder) {
		File dir = new File(context.getCacheDir(), subFolder == null ? "ShareSDK" : "ShareSDK/" + subFolder);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
