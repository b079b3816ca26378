/*
 * Collects what a profile screen needs for one user into one mutable holder: score and rank,
 * per-category counts, login names, contact details, registration date and the bind-mobile flag.
 * Only the score and the counts use -1 as a sentinel; the strings default to empty and userPNo to
 * 0, so an empty string cannot be told apart from a blank value that was actually received.
 * Setters store values as given with no range check, so a negative number other than -1 also
 * passes through.
 */
package com.sydara.dgwq.util;

/**
 * 用户信息：积分、各项数量、个人资料及联系方式。
 * 各项数量默认为 -1，表示没有取到，显示时不覆盖原来的内容。
 */
public class UserInfo {

	private int userPNo = 0; //用户编号
	/**
	 * The score shares the -1 default with the counts, so display code must treat -1 as unknown
	 * rather than as a negative balance.
	 */
	private int score = -1; //积分
	/**
	 * The rank is text, not a number, and has no -1 sentinel; only its empty default marks it as
	 * unknown.
	 */
	private String scoreRank = ""; //积分排名
	private int favoriteCount = -1; //收藏数
	private int questionCount = -1; //问题数
	private int commentCount = -1; //评论数
	private int callLicenseCount = -1; //客户服务号数
	private int pushCount = -1; //推送信息数
	/**
	 * Stored apart from pushCount; the class never checks that the unread count stays at or below
	 * the total.
	 */
	private int unReadPushCount = -1; //未读推送信息数
	private int adviceCount = -1; //留言数
	/**
	 * Like the unread push count, it is set independently of adviceCount, with no check between
	 * the two.
	 */
	private int adviceReplyUnReadCount = -1; //未读留言回复数
	private String userName = ""; //用户名
	private String realName = ""; //姓名
	private String mobile = ""; //手机
	private String email = ""; //电子邮件
	private String phone = ""; //电话
	private String qq = ""; //QQ
	private String address = ""; //地址
	private String createDate = ""; //注册时间
	/**
	 * Named like the flag in UserBaseInfo, but the two objects are filled independently and
	 * neither class keeps them in sync.
	 */
	private boolean mustBindMobile = false; //是否必须绑定手机

	public int getUserPNo() {
		return userPNo;
	}

	public void setUserPNo(int userPNo) {
		this.userPNo = userPNo;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getScoreRank() {
		return scoreRank;
	}

	public void setScoreRank(String scoreRank) {
		this.scoreRank = scoreRank;
	}

	public int getFavoriteCount() {
		return favoriteCount;
	}

	public void setFavoriteCount(int favoriteCount) {
		this.favoriteCount = favoriteCount;
	}

	public int getQuestionCount() {
		return questionCount;
	}

	public void setQuestionCount(int questionCount) {
		this.questionCount = questionCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public void setCallLicenseCount(int callLicenseCount) {
		this.callLicenseCount = callLicenseCount;
	}

	public int getPushCount() {
		return pushCount;
	}

	public void setPushCount(int pushCount) {
		this.pushCount = pushCount;
	}

	public int getUnReadPushCount() {
		return unReadPushCount;
	}

	public void setUnReadPushCount(int unReadPushCount) {
		this.unReadPushCount = unReadPushCount;
	}

	public int getAdviceCount() {
		return adviceCount;
	}

	public void setAdviceCount(int adviceCount) {
		this.adviceCount = adviceCount;
	}

	public int getAdviceReplyUnReadCount() {
		return adviceReplyUnReadCount;
	}

	public void setAdviceReplyUnReadCount(int adviceReplyUnReadCount) {
		this.adviceReplyUnReadCount = adviceReplyUnReadCount;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public boolean isMustBindMobile() {
		return mustBindMobile;
	}

	public void setMustBindMobile(boolean mustBindMobile) {
		this.mustBindMobile = mustBindMobile;
	}
}
