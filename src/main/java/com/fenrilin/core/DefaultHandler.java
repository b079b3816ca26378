/*
 * Implements every BShareHandler callback by only writing a debug log line under the tag
 * "sharekit". It keeps no state, so parceling writes nothing.
 */
package com.fenrilin.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class DefaultHandler implements BShareHandler {

	@Override
	public void onStamp(long stamp) {
		Log.d("sharekit", "stamp=" + stamp);
	}

	@Override
	public void onShareStats(long stamp, int success, int failure, int needAuth) {
		Log.d("sharekit", "stamp=" + stamp + ",success=" + success + ",failure"
				+ failure + ",needAuth=" + needAuth);
	}

	@Override
	public void onVerifySuccess(PlatformType platform, TokenInfo info) {
		Log.d("sharekit", "verify success");
	}

	@Override
	public void onResult(PlatformType platform, ShareResult result) {
		// Calls toString on the result, so a null result throws NullPointerException; onShareItem
		// does the same with its item.
		Log.d("sharekit", result.toString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static Parcelable.Creator CREATOR = new DefaultHandlerCreator();

	@Override
	public void onShareItem(PlatformType platform, BSShareItem item) {
		Log.d("sharekit", item.toString());
	}

	@Override
	public void onVerifyError(PlatformType err) {
		Log.d("sharekit", "verify error");
	}

}
