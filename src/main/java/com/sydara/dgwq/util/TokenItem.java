/*
 * Holds a token reply: the access token, its lifetime in seconds, the owning user number and a
 * refresh token. Nothing here records when the token was issued, so expiresIn alone cannot tell
 * whether the token has already run out.
 */
package com.sydara.dgwq.util;

/**
 * 访问令牌。
 */
public class TokenItem {

	private String accessToken = ""; //访问令牌
	private int expiresIn = 0; //有效期（秒）
	private int userPNo = 0; //用户编号
	private String refreshToken = ""; //刷新令牌

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public int getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(int expiresIn) {
		this.expiresIn = expiresIn;
	}

	public int getUserPNo() {
		return userPNo;
	}

	public void setUserPNo(int userPNo) {
		this.userPNo = userPNo;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
}
