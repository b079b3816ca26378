/*
 * Pairs a hot-point image's position with the local file it was saved to; index starts at 0 and
 * file as an empty string.
 */
package com.sydara.dgwq.util;

/**
 * 热点图片已下载到本地的通知：第 index 张图片对应的文件。
 */
public class HotPointFile {

	private int index = 0; //图片序号
	private String file = ""; //本地文件路径

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}
}
