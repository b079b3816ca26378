/*
 * Stand-in for the QQ SDK (tauth.Tencent), which cannot be had here; only the members this app
 * calls. There is no QQ app and no network here: no session is ever valid, and a sign-in ends at
 * once with an error to its listener.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import com.tencent.connect.auth.QQToken;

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

	/** True when a signed-in session is held; no sign-in can happen here, so never. */
	public boolean isSessionValid() {
		return false;
	}

	/**
	 * Signs in through the QQ app; here there is none, so the listener gets an error. Returns the
	 * error code.
	 */
	public int login(Activity activity, String scope, IUiListener listener) {
		if (listener != null) {
			listener.onError(new UiError(ERROR_NO_QQ, "没有安装QQ", null));
		}
		return ERROR_NO_QQ;
	}

	public QQToken getQQToken() {
		return token;
	}
}
