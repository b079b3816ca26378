/*
 * Holds the outcome of a login as plain fields with getters and setters; no method checks or
 * combines the values. The defaults make an untouched instance read as a failed login with user
 * number 0, empty strings and error code 0.
 */
package com.sydara.dgwq.util;

public class LoginResult {
	/**
	 * Overall success flag, kept apart from postSucc; each has its own setter and neither is
	 * derived from the other.
	 */
	private boolean succ = false;
	private int pno = 0;
	private String loginGUID = "";
	private String userName = "";
	private boolean lawyer = false;
	private boolean postSucc = false;
	/**
	 * 0 by default, so a zero code alone does not show that a login succeeded; check isSucc as
	 * well.
	 */
	private int errorCode = 0;
	private boolean mustBindMobile = false;
	private String accessToken = "";
	private int expiresIn = 0;
	private String refreshToken = "";

	public void setSucc(boolean succ) {
		this.succ = succ;
	}

	public boolean isSucc() {
		return succ;
	}

	public void setPno(int pno) {
		this.pno = pno;
	}

	public int getPno() {
		return pno;
	}

	public void setLoginGUID(String loginGUID) {
		this.loginGUID = loginGUID;
	}

	public String getLoginGUID() {
		return loginGUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isLawyer() {
		return lawyer;
	}

	public void setLawyer(boolean lawyer) {
		this.lawyer = lawyer;
	}

	public boolean isPostSucc() {
		return postSucc;
	}

	public void setPostSucc(boolean postSucc) {
		this.postSucc = postSucc;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public boolean isMustBindMobile() {
		return mustBindMobile;
	}

	public void setMustBindMobile(boolean mustBindMobile) {
		this.mustBindMobile = mustBindMobile;
	}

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

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
}
