/*
 * Holds one entrust record as a flat, mutable bean. Scalar fields cover its text, people, status,
 * ratings, location and times, and three lists hold attached images, chat comments and per-lawyer
 * items. Every String and List field starts non-null and every int has a set default, so a new
 * object can be read before any setter runs. Getters and setters only read or replace a field.
 * There is no validation, no derived value and no required call order.
 */
package com.sydara.dgwq.util;

import java.util.ArrayList;
import java.util.List;

public class EntrustData {
	
	/**
	 * pno and entrustPNo are separate ids that both start at 0. Neither is derived from the other,
	 * and an unset id reads the same as a stored 0.
	 */
	private int pno = 0;
	private int entrustPNo = 0;
	private String content = "";
	/**
	 * postTime is text here, while EntrustItem keeps its postTime as a long. This class does no
	 * conversion between the two forms.
	 */
	private String postTime = "";
	private int relationQuestionPNo = 0;
	private String relationQuestionTitle = "";
	private String relationQuestionContent = "";
	private int entrustUserPNo = 0;
	private String entrustUserName = "";
	private String entrustRealName = "";
	/**
	 * Entrust status is held twice, as an id and a display name. The two setters update them
	 * independently, so a caller that changes one must also set the other to keep them in step.
	 */
	private int entrustStatusID = 0;
	private String entrustStatusName = "";
	/**
	 * The lawyer-side status follows the same id-plus-name rule as the entrust status above. Each
	 * half must be set on its own.
	 */
	private int entrustLawyerStatusID = 0;
	private String entrustLawyerStatusName = "";
	private String planContent = "";
	/**
	 * payMoney, lawyerPoint and customerPoint start at -1, not 0 like the other ints. Until a
	 * setter runs they read as -1, so a stored 0 stays distinct from the default.
	 */
	private int payMoney = -1;
	private String lawyerComment = "";
	private int lawyerPoint = -1;
	private String customerComment = "";
	private int customerPoint = -1;
	private int lawyerPNo = 0;
	private String lawyerRealName = "";
	private String lawyerUserName = "";
	private int areaID = 0;
	private String areaName = "";
	private String happenPosition = "";
	private String typeName = "";
	/**
	 * publicFlag, userNewFlag and lawyerNewFlag are plain ints with no range check. Any value
	 * passed to their setters is stored as given.
	 */
	private int publicFlag = 0;
	private String address = "";
	/**
	 * The time fields are free text, and this class imposes no format on them. The same-named
	 * acceptTime in EntrustItem is parsed with the pattern yyyy-MM-dd HH:mm:ss.
	 */
	private String acceptTime = "";
	private String customAcceptTime = "";
	private String completeTime = "";
	private String closeTime = "";
	/**
	 * Coordinates are held as strings, not numbers. Nothing here parses or range-checks them.
	 */
	private String latitude = "";
	private String longitude = "";
	/**
	 * These counts are stored values, not computed from lawyerItems, so they can differ from that
	 * list's size.
	 */
	private int acceptLawyerCount = 0;
	private int allLawyerCount = 0;
	/**
	 * commentCount is a long. Like the lawyer counts, it is not derived from the size of
	 * chatItems.
	 */
	private long commentCount = 0;
	private int userNewFlag = 0;
	private int lawyerNewFlag = 0;
	
	private String lawyerPhotoName = "";
	
	/**
	 * Each list starts as its own empty ArrayList, so its getter returns a usable list even if no
	 * setter has run.
	 */
	private List<EntrustImageItem> imageItems = new ArrayList<EntrustImageItem>();
	private List<CommentItem> chatItems = new ArrayList<CommentItem>();
	private List<EntrustItem> lawyerItems = new ArrayList<EntrustItem>();
	
	/**
	 * nickName is separate from entrustUserName and entrustRealName, and no getter falls back from
	 * one to another.
	 */
	private String nickName = "";
	
	public int getPno() {
		return pno;
	}

	public void setPno(int pno) {
		this.pno = pno;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPostTime() {
		return postTime;
	}

	public void setPostTime(String postTime) {
		this.postTime = postTime;
	}

	public int getRelationQuestionPNo() {
		return relationQuestionPNo;
	}

	public void setRelationQuestionPNo(int relationQuestionPNo) {
		this.relationQuestionPNo = relationQuestionPNo;
	}

	public String getRelationQuestionTitle() {
		return relationQuestionTitle;
	}

	public void setRelationQuestionTitle(String relationQuestionTitle) {
		this.relationQuestionTitle = relationQuestionTitle;
	}

	public int getAreaID() {
		return areaID;
	}

	public void setAreaID(int areaID) {
		this.areaID = areaID;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getHappenPosition() {
		return happenPosition;
	}

	public void setHappenPosition(String happenPosition) {
		this.happenPosition = happenPosition;
	}

	public String getRelationQuestionContent() {
		return relationQuestionContent;
	}

	public void setRelationQuestionContent(String relationQuestionContent) {
		this.relationQuestionContent = relationQuestionContent;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getEntrustPNo() {
		return entrustPNo;
	}

	public void setEntrustPNo(int entrustPNo) {
		this.entrustPNo = entrustPNo;
	}

	public int getEntrustUserPNo() {
		return entrustUserPNo;
	}

	public void setEntrustUserPNo(int entrustUserPNo) {
		this.entrustUserPNo = entrustUserPNo;
	}

	public String getEntrustUserName() {
		return entrustUserName;
	}

	public void setEntrustUserName(String entrustUserName) {
		this.entrustUserName = entrustUserName;
	}

	public String getEntrustRealName() {
		return entrustRealName;
	}

	public void setEntrustRealName(String entrustRealName) {
		this.entrustRealName = entrustRealName;
	}

	public int getEntrustStatusID() {
		return entrustStatusID;
	}

	public void setEntrustStatusID(int entrustStatusID) {
		this.entrustStatusID = entrustStatusID;
	}

	public String getEntrustStatusName() {
		return entrustStatusName;
	}

	public void setEntrustStatusName(String entrustStatusName) {
		this.entrustStatusName = entrustStatusName;
	}

	public int getEntrustLawyerStatusID() {
		return entrustLawyerStatusID;
	}

	public void setEntrustLawyerStatusID(int entrustLawyerStatusID) {
		this.entrustLawyerStatusID = entrustLawyerStatusID;
	}

	public String getEntrustLawyerStatusName() {
		return entrustLawyerStatusName;
	}

	public void setEntrustLawyerStatusName(String entrustLawyerStatusName) {
		this.entrustLawyerStatusName = entrustLawyerStatusName;
	}

	public String getPlanContent() {
		return planContent;
	}

	public void setPlanContent(String planContent) {
		this.planContent = planContent;
	}

	public int getPayMoney() {
		return payMoney;
	}

	public void setPayMoney(int payMoney) {
		this.payMoney = payMoney;
	}

	public String getLawyerComment() {
		return lawyerComment;
	}

	public void setLawyerComment(String lawyerComment) {
		this.lawyerComment = lawyerComment;
	}

	public int getLawyerPoint() {
		return lawyerPoint;
	}

	public void setLawyerPoint(int lawyerPoint) {
		this.lawyerPoint = lawyerPoint;
	}

	public String getCustomerComment() {
		return customerComment;
	}

	public void setCustomerComment(String customerComment) {
		this.customerComment = customerComment;
	}

	public int getCustomerPoint() {
		return customerPoint;
	}

	public void setCustomerPoint(int customerPoint) {
		this.customerPoint = customerPoint;
	}

	public int getLawyerPNo() {
		return lawyerPNo;
	}

	public void setLawyerPNo(int lawyerPNo) {
		this.lawyerPNo = lawyerPNo;
	}

	public String getLawyerRealName() {
		return lawyerRealName;
	}

	public void setLawyerRealName(String lawyerRealName) {
		this.lawyerRealName = lawyerRealName;
	}

	public String getLawyerUserName() {
		return lawyerUserName;
	}

	public void setLawyerUserName(String lawyerUserName) {
		this.lawyerUserName = lawyerUserName;
	}

	public int getPublicFlag() {
		return publicFlag;
	}

	public void setPublicFlag(int publicFlag) {
		this.publicFlag = publicFlag;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAcceptTime() {
		return acceptTime;
	}

	public void setAcceptTime(String acceptTime) {
		this.acceptTime = acceptTime;
	}

	public String getCustomAcceptTime() {
		return customAcceptTime;
	}

	public void setCustomAcceptTime(String customAcceptTime) {
		this.customAcceptTime = customAcceptTime;
	}

	public String getCompleteTime() {
		return completeTime;
	}

	public void setCompleteTime(String completeTime) {
		this.completeTime = completeTime;
	}
	
	public String getCloseTime() {
		return closeTime;
	}

	public void setCloseTime(String closeTime) {
		this.closeTime = closeTime;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public int getAcceptLawyerCount() {
		return acceptLawyerCount;
	}

	public void setAcceptLawyerCount(int acceptLawyerCount) {
		this.acceptLawyerCount = acceptLawyerCount;
	}

	public int getAllLawyerCount() {
		return allLawyerCount;
	}

	public void setAllLawyerCount(int allLawyerCount) {
		this.allLawyerCount = allLawyerCount;
	}

	public long getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(long commentCount) {
		this.commentCount = commentCount;
	}
	
	public int getUserNewFlag() {
		return userNewFlag;
	}

	public void setUserNewFlag(int userNewFlag) {
		this.userNewFlag = userNewFlag;
	}

	public int getLawyerNewFlag() {
		return lawyerNewFlag;
	}

	public void setLawyerNewFlag(int lawyerNewFlag) {
		this.lawyerNewFlag = lawyerNewFlag;
	}

	public String getLawyerPhotoName() {
		return lawyerPhotoName;
	}

	public void setLawyerPhotoName(String lawyerPhotoName) {
		this.lawyerPhotoName = lawyerPhotoName;
	}

	/**
	 * Returns the held list itself, not a copy. Adding to or clearing the result changes this
	 * object's images directly.
	 */
	public List<EntrustImageItem> getImageItems() {
		return imageItems;
	}

	/**
	 * Stores the given reference as is. Later changes the caller makes to that list show up here,
	 * and passing null makes getImageItems return null.
	 */
	public void setImageItems(List<EntrustImageItem> imageItems) {
		this.imageItems = imageItems;
	}	
	
	/**
	 * The chat list follows the same live-reference rule as the image list: the caller gets the
	 * stored list, not a copy.
	 */
	public List<CommentItem> getChatItems() {
		return chatItems;
	}

	/**
	 * Keeps the caller's list without copying, as setImageItems does.
	 */
	public void setChatItems(List<CommentItem> chatItems) {
		this.chatItems = chatItems;
	}

	/**
	 * Returns the stored list of EntrustItem rows directly, so edits to it change this object.
	 */
	public List<EntrustItem> getLawyerItems() {
		return lawyerItems;
	}

	/**
	 * The lawyer list holds EntrustItem rows. The reference is stored without copying, as with the
	 * other two lists.
	 */
	public void setLawyerItems(List<EntrustItem> lawyerItems) {
		this.lawyerItems = lawyerItems;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
}
