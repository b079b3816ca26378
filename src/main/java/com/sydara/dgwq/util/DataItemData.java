/*
 * DataItemData is a plain holder for the full view of one content item, filled by
 * DataItemSystem.readItemDataXML from the Item element, its Content child and its ImageItem
 * children.
 */
package com.sydara.dgwq.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 资讯详细内容。
 */
public class DataItemData {

	private String title = ""; //标题
	private String content = ""; //内容
	private String time = ""; //发布时间
	private String summary = ""; //摘要
	private String bigImage = ""; //大图文件名，空串表示没有图片
	private int commentCount = 0; //评论数
	/**
	 * The list is created once and exposed only through its getter, so it is never null.
	 * readItemDataXML adds attachment images to it directly.
	 */
	private List<AttachmentImageItem> imageItems = new ArrayList<AttachmentImageItem>(); //附件图片

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getBigImage() {
		return bigImage;
	}

	public void setBigImage(String bigImage) {
		this.bigImage = bigImage;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public List<AttachmentImageItem> getImageItems() {
		return imageItems;
	}
}
