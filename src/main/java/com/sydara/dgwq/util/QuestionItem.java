/*
 * Holds one question's data for list display: raw millisecond times beside preformatted display
 * strings, reply and comment details, a status, a cache marker and a list of integer ids. Apart
 * from getLastActionTimeLong, every member is a plain getter or setter. That method parses the
 * lastActionTime string into epoch milliseconds.
 */
package com.sydara.dgwq.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class QuestionItem {

	private int pkid;
	private String title = "";
	private String summary = "";
	private long postTime = 0; //问题创建时间-long类型
	private String customPostTime = ""; //问题创建时间-友好显示
	private String replyFlag = "";
	private int replyUserID = 0;
	private long replyTime = 0;
	private String customReplyTime = ""; //回复时间-友好显示
	private int commentCount = 0;
	private long lastCommentTime = 0; //最近一条评论时间-long类型
	private String customLastCommentTime = ""; //最近一条评论时间-友好显示
	private boolean cacheFlag = false; //用于定义是否是缓存数据
	private String lastActionTime = ""; //问题最近一次更新时间，格式 yyyy-MM-dd HH:mm:ss
	private int statusID = 0; //状态
	/**
	 * Starts as an empty list. The getter returns this same instance and the setter stores the
	 * caller's reference, so changes made through either reference are seen by this item.
	 */
	private List<Integer> lSetID = new ArrayList<Integer>();
	
	public void setPkid(int pkid) {
		this.pkid = pkid;
	}
	
	public int getPkid() {
		return pkid;
	}
	
	public void setTitle(String t) {
		this.title = t;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setSummary(String s) {
		this.summary = s;
	}
	
	public String getSummary() {
		return this.summary;
	}
	
	public void setPostTime(long t) {
		this.postTime = t;
	}
	
	public long getPostTime() {
		return this.postTime;
	}
	
	public void setReplyFlag(String f) {
		this.replyFlag = f;
	}
	
	public String getReplyFlag() {
		return this.replyFlag;
	}
	
	public void setReplyUserID(int id) {
		this.replyUserID = id;
	}
	
	public int getReplyUserID() {
		return this.replyUserID;
	}

	public long getReplyTime() {
		return replyTime;
	}

	public void setReplyTime(long replyTime) {
		this.replyTime = replyTime;
	}

	public String getCustomPostTime() {
		return customPostTime;
	}

	public void setCustomPostTime(String customPostTime) {
		this.customPostTime = customPostTime;
	}

	public String getCustomReplyTime() {
		return customReplyTime;
	}

	public void setCustomReplyTime(String customReplyTime) {
		this.customReplyTime = customReplyTime;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public long getLastCommentTime() {
		return lastCommentTime;
	}

	public void setLastCommentTime(long lastCommentTime) {
		this.lastCommentTime = lastCommentTime;
	}

	public String getCustomLastCommentTime() {
		return customLastCommentTime;
	}

	public void setCustomLastCommentTime(String customLastCommentTime) {
		this.customLastCommentTime = customLastCommentTime;
	}

	public boolean isCacheFlag() {
		return cacheFlag;
	}

	public void setCacheFlag(boolean cacheFlag) {
		this.cacheFlag = cacheFlag;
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
	 * Parses lastActionTime with the yyyy-MM-dd HH:mm:ss pattern in the device's default time
	 * zone. Any failure is printed and the method returns 0. A missing seconds part, a null value
	 * or the default empty string all fail to parse, so an item whose action time was never set
	 * yields 0.
	 */
	public long getLastActionTimeLong() {
		long tt = 0;
		try {
			// A new SimpleDateFormat is built on each call, so no formatter state is shared
			// between threads; SimpleDateFormat is not thread-safe.
			SimpleDateFormat ctf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			tt = ctf.parse(this.lastActionTime).getTime();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return tt;
	}

	public List<Integer> getlSetID() {
		return lSetID;
	}

	public void setlSetID(List<Integer> lSetID) {
		this.lSetID = lSetID;
	}

}
