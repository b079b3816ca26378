/*
 * Stand-in for the QQ SDK (connect.UserInfo), which cannot be had here; only the members this app
 * calls. The signed-in QQ user's profile is the nickname that the setting "dgwq.qq.nickname" (a
 * system property) gives, while "dgwq.qq.openid" names a QQ user; without one the listener gets an
 * error.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Reads the signed-in QQ user's profile (nickname ...).
 */
public class UserInfo {

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(IUiListener listener) {
		if (System.getProperty("dgwq.qq.openid", "").length() < 1) {
			listener.onError(new UiError(-1, "没有登录QQ", null));
			return;
		}
		// Only the nickname is given, and synchronously; the QQ SDK answers later, with more
		// profile fields.
		listener.onComplete(new JSONObject(Collections.singletonMap("nickname", System.getProperty("dgwq.qq.nickname", ""))));
	}
}
