/*
 * Holds the authorisation result for one platform, parsed from a JSON string: app key, token,
 * token secret, expiry, user id and platform. Any missing key becomes an empty string, or a null
 * platform, and any JSON error surfaces as a RuntimeException. Equality and hash use only the
 * token. It is Parcelable, and writeToParcel sets the field order.
 */
package com.fenrilin.core;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 存放从后台返回的验证信息
 * 
 */
public class TokenInfo implements Parcelable {
	String appKey;
	String token;
	String tokenSecret;
	String expiredTime;
	String userId;
	PlatformType platform;

	/**
	 * Package-private and leaves every field null; getUserId later turns a null user id into "".
	 */
	TokenInfo() {
	}

	public TokenInfo(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			parseJson(jsonObject);
		} catch (JSONException e) {
			// Malformed JSON is rethrown unchecked, so callers of this constructor have no
			// JSONException to catch.
			throw new RuntimeException(e.getCause());
		}
	}

	private void parseJson(JSONObject jObject) {
		if (jObject == null)
			throw new RuntimeException(
					"invalid json object, the object is empty or null!");
		try {
			// Each key is checked with has first, so an absent key gives "" instead of an
			// exception. Note that the expiry is read from key "expired" and the user id from
			// "userID".
			this.appKey = jObject.has("appKey") ? jObject.getString("appKey")
					: "";
			this.token = jObject.has("token") ? jObject.getString("token") : "";
			this.tokenSecret = jObject.has("tokenSecret") ? jObject
					.getString("tokenSecret") : "";
			this.expiredTime = jObject.has("expired") ? jObject
					.getString("expired") : "";
			// The platformId string is mapped through PlatformType.fromPlatformId; a missing key
			// leaves platform null.
			this.platform = jObject.has("platformId") ? PlatformType
					.fromPlatformId(jObject.getString("platformId")) : null;
			this.userId = jObject.has("userID") ? jObject.getString("userID")
					: "";
		} catch (JSONException e) {
			throw new RuntimeException(
					"invalid json object, no required value!");
		}
	}

	public String getUserId() {
		userId = userId == null ? "" : userId;
		return userId;
	}

	public PlatformType getPlatform() {
		return platform;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TokenInfo other = (TokenInfo) obj;
		// Two instances with the same token string are equal even across platforms; hashCode
		// hashes the same field.
		if (token == null) {
			if (other.token != null)
				return false;
		} else if (!token.equals(other.token))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((token == null) ? 0 : token.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "TokenInfo [appKey=" + appKey + ", token=" + token
				+ ", tokenSecret=" + tokenSecret + ", expiredTime="
				+ expiredTime + ", userID=" + userId + ", platform=" + platform
				+ "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appKey);
		dest.writeString(token);
		dest.writeString(tokenSecret);
		dest.writeString(expiredTime);
		dest.writeString(userId);
		// Platform is written as a nested Parcelable, unlike BSShareItem, which writes an ordinal.
		dest.writeParcelable(platform, flags);
	}

	public static Parcelable.Creator CREATOR = new TokenInfoCreator();

}
