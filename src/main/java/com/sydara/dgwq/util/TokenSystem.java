/*
 * Exchanges login credentials or a refresh token for a TokenItem through WebServiceSystem. Both
 * methods follow the same path. If the service call fails, its message and code are passed
 * through. If it succeeds, the data is read as JSON. When the JSON has an access_token, a
 * TokenItem is filled from four fields. Otherwise errcode and errmsg become the failure result.
 * Each failure result carries Boolean.FALSE as its data, and only a success holds a TokenItem.
 */
package com.sydara.dgwq.util;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenSystem {

	/**
	 * The service's own errcode values are passed through unchanged. For example,
	 * {"errcode":1,"errmsg":"x"} yields a failed result with code 1, the same value as
	 * ErrorCode_LoginFail.
	 */
	public final static int ErrorCode_Succ = 0;
	public final static int ErrorCode_LoginFail = 1;
	public final static int ErrorCode_OutOfLimit = 2;
	public final static int ErrorCode_TokenError = 3;
	public final static int ErrorCode_CreateTokenError = 4;
	public final static int ErrorCode_InfoError = 5;
	public final static int ErrorCode_TokenTimeout = 6;
	
	public ResultData createToken(String loginName, String pwd, String deviceID) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData rr = man.createToken(loginName, pwd, deviceID);
		if(rr.isSucc()) {
			// Only JSONException is caught below. A successful result with null data would throw
			// here and reach the caller.
			String strResult = rr.getData().toString();
			try {
				JSONObject jsResult = new JSONObject(strResult);
				if(jsResult.has("access_token")) {
					TokenItem data = new TokenItem();
					data.setAccessToken(jsResult.getString("access_token"));
					// All four fields are required once access_token is present. A missing
					// expires_in, userpno or refresh_token throws JSONException and yields code
					// 999001.
					data.setExpiresIn(jsResult.getInt("expires_in"));
					data.setUserPNo(jsResult.getInt("userpno"));
					data.setRefreshToken(jsResult.getString("refresh_token"));
					rr = new ResultData(true, data, "", Integer.valueOf(ErrorCode_Succ));
				} else {
					int errorCode = jsResult.getInt("errcode");
					String errmsg = jsResult.getString("errmsg");
					rr = new ResultData(false, Boolean.valueOf(false), errmsg, Integer.valueOf(errorCode));
				}
				
			} catch(JSONException ej) {
				ej.printStackTrace();
				// 999001 marks a body that could not be read as the expected JSON. It is separate
				// from the service's own codes.
				rr = new ResultData(false, Boolean.valueOf(false), ej.getMessage(), Integer.valueOf(999001));
			}
		} else {
			// The result is rebuilt with Boolean.FALSE as data, so the original data and any XML
			// are dropped. Only the message and code survive.
			rr = new ResultData(false, Boolean.valueOf(false), rr.getExceptionMessage(), rr.getErrorCode());
		}
		return rr;
	}
	
	/**
	 * Same flow as createToken, but the service call is made with the stored refresh token instead
	 * of the login name and password.
	 */
	public ResultData refreshToken(String refresh_token, String deviceID) {
		WebServiceSystem man = new WebServiceSystem();
		ResultData rr = man.refreshToken(refresh_token, deviceID);
		if(rr.isSucc()) {
			String strResult = rr.getData().toString();
			try {
				JSONObject jsResult = new JSONObject(strResult);
				if(jsResult.has("access_token")) {
					TokenItem data = new TokenItem();
					data.setAccessToken(jsResult.getString("access_token"));
					data.setExpiresIn(jsResult.getInt("expires_in"));
					data.setUserPNo(jsResult.getInt("userpno"));
					data.setRefreshToken(jsResult.getString("refresh_token"));
					rr = new ResultData(true, data, "", Integer.valueOf(ErrorCode_Succ));
				} else {
					int errorCode = jsResult.getInt("errcode");
					String errmsg = jsResult.getString("errmsg");
					rr = new ResultData(false, Boolean.valueOf(false), errmsg, Integer.valueOf(errorCode));
				}
				
			} catch(JSONException ej) {
				ej.printStackTrace();
				// Uses the same 999001 code as createToken, so callers cannot tell which method
				// hit a malformed response from the code alone.
				rr = new ResultData(false, Boolean.valueOf(false), ej.getMessage(), Integer.valueOf(999001));
			}
		} else {
			rr = new ResultData(false, Boolean.valueOf(false), rr.getExceptionMessage(), rr.getErrorCode());
		}
		return rr;
	}
}
