/*
 * Holds one question and its reply: ids, the poster's and replier's names and contact details,
 * area, source, status, flags and several times kept as text. getLastActionTimeLong is the only
 * method with logic; it turns the text form of lastActionTime into epoch milliseconds.
 */
package com.sydara.dgwq.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QuestionData {
	/**
	 * String fields start as empty strings and numeric fields at 0, so a fresh object returns no
	 * nulls. The Integer fields still accept null through their setters.
	 */
	private Integer pkid = 0;//pno
	private String title = "";//title
	private String reMobile = "";//手机号码 
	private String content = "";//提问内容
	private String postTime = "";//提问时间 
	private String replyFlag = "";//是否回复
	private String replyTime = "";//回复时间
	private String replyContent = "";//回复内容
	private Integer replyUserID = 0;//回复用户编号
	private String replyUserName = "";//真实姓名 
	private String accountName  = "";//登陆名 
	private String sourceTypeText = "";//来源分类名 
	private String replyUserMobile = "";//手机号码 
	private String replyUserEmail = "";//Email地址 
	private String replyUserPhone = "";//办公电话 
	private String areaName = "";//地区名 
	private Integer postUserID = 0;//提问用户编号
	private String lastUpdateTime  = "";//最后更新时间
	
	private int imageCount  = 0;//图片数量
	private String closeComment  = "";//不允许评论标志
	private String lastActionTime  = "";//最后回复或评论时间
	private int statusID  = 0;//状态ID
	
	/**
	 * Unlike the other text fields, this flag starts at "0" rather than empty.
	 */
	private String rewardLawyerFlag  = "0";//是否推荐律师

	public void setPkid(Integer pkid) {
		this.pkid = pkid;
	}
	public Integer getPkid() {
		return pkid;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return title;
	}

	public void setReMobile(String reMobile) {
		this.reMobile = reMobile;
	}
	public String getReMobile() {
		return reMobile;
	}

	public void setPostTime(String postTime) {
		this.postTime = postTime;
	}
	public String getPostTime() {
		return postTime;
	}

	public void setContent(String content) {
		this.content = content;
	}
	public String getContent() {
		return content;
	}

	public void setReplyFlag(String replyFlag) {
		this.replyFlag = replyFlag;
	}
	public String getReplyFlag() {
		return replyFlag;
	}

	public void setReplyTime(String replyTime) {
		this.replyTime = replyTime;
	}
	public String getReplyTime() {
		return replyTime;
	}

	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}
	public String getReplyContent() {
		return replyContent;
	}

	public void setReplyUserID(Integer replyUserID) {
		this.replyUserID = replyUserID;
	}
	public Integer getReplyUserID() {
		return replyUserID;
	}

	public String getAccountName() {
		return accountName;
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getSourceTypeText() {
		return sourceTypeText;
	}
	public void setSourceTypeText(String sourceTypeText) {
		this.sourceTypeText = sourceTypeText;
	}

	public String getReplyUserName() {
		return replyUserName;
	}
	public void setReplyUserName(String replyUserName) {
		this.replyUserName = replyUserName;
	}
	public String getReplyUserMobile() {
		return replyUserMobile;
	}
	public void setReplyUserMobile(String replyUserMobile) {
		this.replyUserMobile = replyUserMobile;
	}
	public String getReplyUserEmail() {
		return replyUserEmail;
	}
	public void setReplyUserEmail(String replyUserEmail) {
		this.replyUserEmail = replyUserEmail;
	}
	public String getReplyUserPhone() {
		return replyUserPhone;
	}
	public void setReplyUserPhone(String replyUserPhone) {
		this.replyUserPhone = replyUserPhone;
	}
	public String getAreaName() {
		return areaName;
	}
	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public Integer getPostUserID() {
		return postUserID;
	}
	public void setPostUserID(Integer postUserID) {
		this.postUserID = postUserID;
	}
	public String getLastUpdateTime() {
		return lastUpdateTime;
	}
	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public int getImageCount() {
		return imageCount;
	}
	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}
	
	public String getCloseComment(){
		return closeComment;
	}
	public void setCloseComment(String closeComment) {
		this.closeComment = closeComment;
	}
	public String getLastActionTime() {
		return lastActionTime;
	}
	public void setLastActionTime(String lastActionTime) {
		this.lastActionTime = lastActionTime;
	}
	public int getStatusID() {
		return statusID;
	}
	public void setStatusID(int statusID) {
		this.statusID = statusID;
	}
	
	
	/**
	 * Parses lastActionTime with the pattern yyyy-MM-dd HH:mm:ss in the device's default time zone
	 * and returns epoch milliseconds. The default empty string, null or any text not matching the
	 * pattern throws, is printed and gives 0, so 0 also means no valid time. SimpleDateFormat is
	 * lenient by default, so a month of 13 rolls into the next year instead of failing, and text
	 * after the seconds is ignored.
	 */
	public long getLastActionTimeLong(){
		long retValue = 0;
		try{
			// A new formatter is made on each call because SimpleDateFormat keeps parse state
			// between calls and is not thread-safe.
			SimpleDateFormat ctf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date submitDate = ctf.parse(lastActionTime);
			retValue = submitDate.getTime();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return retValue;
	}
	
	
	public String getRewardLawyerFlag() {
		return rewardLawyerFlag;
	}
	public void setRewardLawyerFlag(String rewardLawyerFlag) {
		this.rewardLawyerFlag = rewardLawyerFlag;
	}
	
}
