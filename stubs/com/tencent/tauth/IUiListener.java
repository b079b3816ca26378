/*
 * Stand-in for the QQ SDK (tauth.IUiListener), which cannot be had here; only the members this app
 * calls.
 */
package com.tencent.tauth;

/**
 * Told how a QQ call (sign-in, user info) ended. On success the answer is an org.json.JSONObject.
 */
public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
