/*
 * Tracks one image through upload: its original path, compressed path, thumbnail, status code, the
 * id sent back and a progress value, all set and read by callers.
 */
package com.sydara.dgwq.util;

import android.graphics.Bitmap;

/**
 * 待上传的图片：原图、压缩图、缩略图、上传状态及服务器返回的编号。
 */
public class ImageUploadItem {

	private String fileName = ""; //原图路径
	private String zoomFileName = ""; //压缩后的图片路径，上传的是这个文件
	/**
	 * Has no default, so getBmp returns null until setBmp is called.
	 */
	private Bitmap bmp; //缩略图
	private int status = 0; //上传状态：0 未上传，1 已上传，2 上传中，-1 上传失败
	/**
	 * Stays 0 until set; nothing here ties it to status.
	 */
	private int uploadResultID = 0; //上传后服务器返回的附件编号
	/**
	 * Stored as given; nothing here keeps it within 0 to 100.
	 */
	private int progress = 0; //上传进度（百分比）

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getZoomFileName() {
		return zoomFileName;
	}

	public void setZoomFileName(String zoomFileName) {
		this.zoomFileName = zoomFileName;
	}

	public Bitmap getBmp() {
		return bmp;
	}

	public void setBmp(Bitmap bmp) {
		this.bmp = bmp;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getUploadResultID() {
		return uploadResultID;
	}

	public void setUploadResultID(int uploadResultID) {
		this.uploadResultID = uploadResultID;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
}
