/*
 * Stand-in for the WeChat SDK (modelmsg.SendAuth), which cannot be had here; only the members this
 * app calls.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;

/**
 * WeChat sign-in: the request the app sends, and the answer WeChat sends back.
 */
public final class SendAuth {

	private SendAuth() {
	}

	/**
	 * Sign-in request.
	 */
	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	/**
	 * Sign-in answer, read from the Intent extras WeChat sends back: errCode under
	 * "weixin.errCode" (int) and the sign-in code under "weixin.code"
	 * (String). No extras leave errCode 0 and code null.
	 */
	public static class Resp extends BaseResp {

		public String code;

		public Resp(Bundle bundle) {
			if (bundle != null) {
				errCode = bundle.getInt("weixin.errCode");
				code = bundle.getString("weixin.code");
			}
		}
	}
}
