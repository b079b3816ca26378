/*
 * Stand-in for the QQ SDK (connect.UserInfo), which cannot be had here; only the members this app
 * calls. There is no network and no signed-in QQ session here, so asking for the user's profile
 * ends at once with an error to the listener.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * Reads the signed-in QQ user's profile (nickname ...).
 */
public class UserInfo {

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(IUiListener listener) {
		if (listener != null) {
			listener.onError(new UiError(-1, "没有登录QQ", null));
		}
	}
}
