/*
 * Stand-in for the QQ SDK (connect.auth.QQToken), which cannot be had here; only the members this
 * app calls: the app only passes it on to UserInfo.
 */
package com.tencent.connect.auth;

/**
 * The app id of a QQ session.
 */
public class QQToken {

	private final String appId;

	public QQToken(String appId) {
		this.appId = appId;
	}
}
