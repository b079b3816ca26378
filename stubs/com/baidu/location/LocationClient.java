/*
 * Stand-in for the Baidu location SDK (LocationClient), which cannot be had here; only the members
 * this app calls. This device has no location hardware and no network location service, so
 * start() finds no fix and the listener is not called.
 */
package com.baidu.location;

import android.content.Context;

/**
 * Locates the phone and reports each fix to the registered listener.
 */
public class LocationClient {

	private final Context context;
	private BDLocationListener listener = null;
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	public void setLocOption(LocationClientOption option) {
		// Stored but never read, unlike Baidu's client, which locates by these settings.
		this.option = option;
	}

	/** Starts locating; there is nothing here to locate with, so no fix follows. */
	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}
}
