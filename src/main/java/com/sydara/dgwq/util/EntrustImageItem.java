/*
 * Serializable record of one image attached to an entrust. It links its own pno and the owning
 * entrustPNo to an attachment id and a file extension, with the ints starting at 0 and the
 * extension at an empty string.
 */
package com.sydara.dgwq.util;

import java.io.Serializable;

public class EntrustImageItem implements Serializable {
	private int pno = 0;
	private int entrustPNo = 0;
	private int attachmentID = 0;
	private String extension = "";
	

	public int getPno() {
		return pno;
	}

	public void setPno(int pno) {
		this.pno = pno;
	}

	public int getEntrustPNo() {
		return entrustPNo;
	}

	public void setEntrustPNo(int entrustPNo) {
		this.entrustPNo = entrustPNo;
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
