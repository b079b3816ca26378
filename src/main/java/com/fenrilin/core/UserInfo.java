/*
 * Holds a user's platform, nickname and user id, set through setters and passed between components
 * as a Parcelable. Identity is platform plus user id: equals and hashCode ignore the nickname, so
 * the same user with a changed nickname still matches.
 */
package com.fenrilin.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用于存放用户基本信息
 * 
 */
public class UserInfo implements Parcelable {
	private PlatformType platform;
	private String nickname;
	private String userId;

	public void setPlatform(PlatformType platform) {
		this.platform = platform;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes nickname, then user id, then platform as a nested Parcelable; any reader must
		// follow this order.
		dest.writeString(nickname);
		dest.writeString(userId);
		dest.writeParcelable(platform, flags);
	}

	public static Parcelable.Creator CREATOR = new UserInfoCreator();

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserInfo other = (UserInfo) obj;
		// Platform is compared by reference, which works because enum constants are singletons,
		// and two null platforms count as equal.
		if (platform != other.platform)
			return false;
		if (userId == null) {
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((platform == null) ? 0 : platform.hashCode());
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "UserInfo [platform=" + platform + ", nickname=" + nickname
				+ ", userId=" + userId + "]";
	}

}
