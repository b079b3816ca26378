/*
 * Stand-in for the QQ SDK (tauth.Tencent), which cannot be had here; only the members this app
 * calls. There is no QQ app here: a sign-in ends at once, with the QQ identity (openid) that the
 * setting "dgwq.qq.openid" (a system property) gives, or with an error to its listener when none
 * is set. No session is kept between sign-ins.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import com.tencent.connect.auth.QQToken;

import java.util.Collections;

import org.json.JSONObject;

/**
 * The app's handle on QQ sign-in.
 */
public class Tencent {

	/** Error code given when QQ cannot be reached. */
	private static final int ERROR_NO_QQ = -1;

	private final QQToken token;

	private Tencent(String appId) {
		this.token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/** True when a signed-in session is held; none is kept here, so never. */
	public boolean isSessionValid() {
		return false;
	}

	/**
	 * Signs in through the QQ app: the listener gets {"openid": ...} from the setting, or an error
	 * when the setting is empty. Returns 0, or the error code.
	 */
	public int login(Activity activity, String scope, IUiListener listener) {
		String openid = System.getProperty("dgwq.qq.openid", "");
		if (openid.length() < 1) {
			listener.onError(new UiError(ERROR_NO_QQ, "没有安装QQ", null));
			return ERROR_NO_QQ;
		}
		// Only openid is given, and at once; QQ answers later, and its JSON also carries
		// access_token and expires_in.
		listener.onComplete(new JSONObject(Collections.singletonMap("openid", openid)));
		return 0;
	}

	public QQToken getQQToken() {
		return token;
	}
}
