/*
 * Stand-in for the WeChat SDK (openapi.IWXAPIEventHandler), which cannot be had here; only the
 * members this app calls.
 */
package com.tencent.mm.sdk.openapi;

/**
 * Receives WeChat's answers through IWXAPI.handleIntent.
 */
public interface IWXAPIEventHandler {

	void onResp(BaseResp resp);
}
