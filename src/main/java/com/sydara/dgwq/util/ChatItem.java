/*
 * Holds one chat message. ChatSystem.readXML fills pkid, sourceType, content and postTime from an
 * Item element and leaves chatID, status and customPostTime at their defaults.
 */
package com.sydara.dgwq.util;

public class ChatItem {

	private long pkid = 0; //	PKID	long
	private int chatID = 0; //	ChatID	int
	private int sourceType = 0; //	SourceType	int
	private int status = 0; //	Status	int
	/**
	 * Epoch milliseconds when set by ChatSystem.readXML; stays 0 if CreateTime fails to parse.
	 */
	private long postTime = 0; //	CreateTime	long
	private String customPostTime = ""; //	CustomCreateTime	string
	private String content = ""; //	Content	string
	
	public ChatItem()
	{
		
	}
	
	public long getPkid() {
		return pkid;
	}
	public void setPkid(long pkid) {
		this.pkid = pkid;
	}
	public int getChatID() {
		return chatID;
	}
	public void setChatID(int chatID) {
		this.chatID = chatID;
	}
	public int getSourceType() {
		return sourceType;
	}
	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public long getPostTime() {
		return postTime;
	}
	public void setPostTime(long postTime) {
		this.postTime = postTime;
	}
	public String getCustomPostTime() {
		return customPostTime;
	}
	public void setCustomPostTime(String customPostTime) {
		this.customPostTime = customPostTime;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	
}
