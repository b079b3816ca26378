/*
 * Holds four values, pno, commentPKID, attachmentID and an extension string, through getters and
 * setters, with no checks or derived values.
 */
package com.sydara.dgwq.util;

public class CommentImageItem {

	private int pno = 0; //	PNo	int
	private int commentPKID = 0; //	CommentPKID	int
	private int attachmentID = 0; //	AttachmentID	int
	/**
	 * Starts as an empty string rather than null.
	 */
	private String extension = ""; //	Extension	string
	
	public CommentImageItem()
	{
		
	}
	
	public int getPno() {
		return pno;
	}
	public void setPno(int pno) {
		this.pno = pno;
	}
	public int getCommentPKID() {
		return commentPKID;
	}
	public void setCommentPKID(int commentPKID) {
		this.commentPKID = commentPKID;
	}
	public int getAttachmentID() {
		return attachmentID;
	}
	public void setAttachmentID(int attachmentID) {
		this.attachmentID = attachmentID;
	}
	public String getExtension() {
		return extension;
	}
	public void setExtension(String extension) {
		this.extension = extension;
	}
	
	
}
