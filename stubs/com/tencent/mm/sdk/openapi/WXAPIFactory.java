/*
 * Stand-in for the WeChat SDK (openapi.WXAPIFactory), which cannot be had here; only the members
 * this app calls. WeChat is installed here only when the setting "dgwq.weixin.code" (a system
 * property) names the sign-in code it hands out: then a sign-in request (SendAuth.Req) is answered
 * as WeChat answers it, by starting the app's wxapi.WXEntryActivity with that code. No other request
 * (pay) is sent, so nothing is ever paid.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelmsg.SendAuth;

/**
 * Makes the app's IWXAPI handle.
 */
public class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// appId and checkSignature are ignored here.
		return new WeixinAPI(context);
	}

	/**
	 * The handle on this phone's WeChat, which is there only when the setting gives a code.
	 */
	private static class WeixinAPI implements IWXAPI {

		private final Context context;

		WeixinAPI(Context context) {
			this.context = context;
		}

		private static String code() {
			return System.getProperty("dgwq.weixin.code", "");
		}

		@Override
		public boolean registerApp(String appId) {
			return isWXAppInstalled();
		}

		@Override
		public boolean isWXAppInstalled() {
			return code().length() > 0;
		}

		@Override
		public boolean isWXAppSupportAPI() {
			return isWXAppInstalled();
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (!isWXAppInstalled() || !(req instanceof SendAuth.Req)) {
				return false;
			}
			Intent i = new Intent();
			i.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("weixin.errCode", 0);
			i.putExtra("weixin.code", code());
			context.startActivity(i);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			// Never reads the intent or calls the handler, while the WeChat SDK parses the answer
			// from the intent and passes it to onResp.
			return false;
		}
	}
}
