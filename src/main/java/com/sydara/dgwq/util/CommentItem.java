/*
 * Holds one comment's fields as callers set them, with two helpers that turn the createDate and
 * lastActionTime strings into epoch milliseconds. Both helpers parse with the yyyy-MM-dd HH:mm:ss
 * pattern in the device's default time zone. Both return 0 when parsing fails, which includes the
 * empty-string default.
 */
package com.sydara.dgwq.util;

import java.text.SimpleDateFormat;
import java.util.List;

public class CommentItem {

	private int pkid; // PKID int
	private String destTitle = ""; //DestTitle	string
	private String userName = ""; // UserName string
	private int userPNo; // UserPNo int
	private String content = ""; // Content string
	private String dataTypeName = ""; // DataTypeName string
	private String createDate = ""; // CreateDate string
	private String customCreateDate = ""; // CustomCreateDate string
	private int dataTypeID; // DataTypeID int
	private int destPNo; // DestPNo int
	private int agreeCount = 0; // AgreeCount int
	private boolean argeeFlag = false; // ArgeeFlag boolean
	private int userType = -1; //	UserType	int
	private boolean isPrivate = false; //	IsPrivate	boolean
	private String lawyerPhotoName = ""; // LawyerPhotoName string
	private String lastActionTime = ""; // LastActionTime string
	private int statusID = 0;
	private boolean isPush = false;
	
	/**
	 * Kept separately from imageList; nothing in this class keeps the count and the list size in
	 * step.
	 */
	private int imageCount = 0; //	ImageCount	int
	/**
	 * Null until setImageList is called; the setter stores the given list reference as is.
	 */
	private List<CommentImageItem> imageList;
	
	public CommentItem() {

	}

	public void setPkid(int pkid) {
		this.pkid = pkid;
	}

	public int getPkid() {
		return this.pkid;
	}

	public void setDestTitle(String destTitle) {
		this.destTitle = destTitle;
	}

	public String getDestTitle() {
		return this.destTitle;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setUserPNo(int userPNo) {
		this.userPNo = userPNo;
	}

	public int getUserPNo() {
		return this.userPNo;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return this.content;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public String getDataTypeName() {
		return this.dataTypeName;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getCreateDate() {
		return this.createDate;
	}
	
	/**
	 * Text that does not start with the yyyy-MM-dd HH:mm:ss layout, such as the default empty
	 * string or a null set through the setter, makes parsing throw, so the stack trace is printed
	 * and the result is 0. Trailing text after a valid prefix is ignored by parse.
	 */
	public long getCreateDateLong() {
		
		long lResult = 0;
		
		try {  
			SimpleDateFormat ctf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
			lResult = ctf.parse(createDate).getTime();
			
		} catch (Exception ex) {  
			
			ex.printStackTrace();
			
		}
	    return lResult;
	}
	
	public String getCustomCreateDate() {
		return this.customCreateDate;
	}
	
	public void setCustomCreateDate(String customCreateDate) {
		this.customCreateDate = customCreateDate;
	}

	public int getDataTypeID() {
		return dataTypeID;
	}

	public void setDataTypeID(int dataTypeID) {
		this.dataTypeID = dataTypeID;
	}

	public int getDestPNo() {
		return destPNo;
	}

	public void setDestPNo(int destPNo) {
		this.destPNo = destPNo;
	}

	public int getAgreeCount() {
		return agreeCount;
	}

	public void setAgreeCount(int agreeCount) {
		this.agreeCount = agreeCount;
	}

	public boolean isArgeeFlag() {
		return argeeFlag;
	}

	public void setArgeeFlag(boolean argeeFlag) {
		this.argeeFlag = argeeFlag;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public String getLawyerPhotoName() {
		return lawyerPhotoName;
	}

	public void setLawyerPhotoName(String lawyerPhotoName) {
		this.lawyerPhotoName = lawyerPhotoName;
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
	 * Same parsing as getCreateDateLong, applied to lastActionTime, including the result of 0 on
	 * any failure.
	 */
	public long getLastActionTimeLong() {
		
		long lResult = 0;
		
		try {  
			SimpleDateFormat ctf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
			lResult = ctf.parse(lastActionTime).getTime();
			
		} catch (Exception ex) {  
			
			ex.printStackTrace();
			
		}
	    return lResult;
	}

	public boolean isPush() {
		return isPush;
	}

	public void setPush(boolean isPush) {
		this.isPush = isPush;
	}

	public int getImageCount() {
		return imageCount;
	}

	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

	public List<CommentImageItem> getImageList() {
		return imageList;
	}

	public void setImageList(List<CommentImageItem> imageList) {
		this.imageList = imageList;
	}

	
}
