/*
 * Describes one hot-point entry by its item id, image file name and video file name, each starting
 * at 0 or an empty string rather than null.
 */
package com.sydara.dgwq.util;

/**
 * 热点（首页及培训页的轮播图）信息。
 */
public class HotPointItem {

	private int id = 0; //资讯编号
	private String imageFile = ""; //图片文件名
	private String videoFileName = ""; //视频文件名

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImageFile() {
		return imageFile;
	}

	public void setImageFile(String imageFile) {
		this.imageFile = imageFile;
	}

	public String getVideoFileName() {
		return videoFileName;
	}

	public void setVideoFileName(String videoFileName) {
		this.videoFileName = videoFileName;
	}
}
