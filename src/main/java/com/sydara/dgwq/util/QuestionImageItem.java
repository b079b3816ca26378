/*
 * Serializable record of one image attached to a question: its own pno, the owning question's pno,
 * an attachment id and a file extension, all 0 or empty until set. Being Serializable, it can
 * travel in a Bundle or Intent as a serializable extra.
 */
package com.sydara.dgwq.util;

import java.io.Serializable;

//问题图片对象
public class QuestionImageItem   implements Serializable {
	private int pno = 0;
	private int questionPNo = 0;

	private int attachmentID = 0;
	private String extension = "";
	
	public int getPno() {
		return pno;
	}
	public void setPno(int pno) {
		this.pno = pno;
	}

	public int getQuestionPNo() {
		return questionPNo;
	}
	public void setQuestionPNo(int questionPNo) {
		this.questionPNo = questionPNo;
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
