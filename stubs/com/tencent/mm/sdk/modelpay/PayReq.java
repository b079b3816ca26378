/*
 * Stand-in for the WeChat SDK (modelpay.PayReq), which cannot be had here; only the members this
 * app calls.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.openapi.BaseReq;

/**
 * WeChat Pay request, filled from the prepay data the server made.
 */
public class PayReq extends BaseReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String packageValue;
	public String nonceStr;
	public String timeStamp;
	public String sign;
}
