/*
 * Stand-in for the iFlytek speech SDK (InitListener), which cannot be had here; only the members
 * this app calls.
 */
package com.iflytek.cloud;

/**
 * Told when a speech component has finished starting; code 0 means success.
 */
public interface InitListener {

	void onInit(int code);
}
