/*
 * Stand-in for the QQ SDK (tauth.UiError), which cannot be had here; only the members this app
 * calls: the app only receives it.
 */
package com.tencent.tauth;

/**
 * Why a QQ call failed.
 */
public class UiError {

	public final int errorCode;
	public final String errorMessage;
	public final String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
