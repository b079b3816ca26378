/*
 * Stand-in for the WeChat SDK (openapi.BaseResp), which cannot be had here; only the members this
 * app calls.
 */
package com.tencent.mm.sdk.openapi;

/**
 * WeChat's answer to a request. errCode: 0 success, -2 cancelled by the user, -4 denied.
 */
public abstract class BaseResp {

	public int errCode;
}
