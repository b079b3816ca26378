/*
 * Stand-in for the Baidu location SDK (BDLocationListener), which cannot be had here; only the
 * members this app calls.
 */
package com.baidu.location;

/**
 * Receives each location fix from a LocationClient.
 */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
