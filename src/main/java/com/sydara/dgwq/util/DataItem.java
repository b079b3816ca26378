/*
 * DataItem is a plain holder for one list row of news, video or community content.
 * DataItemSystem.readXML fills it from an Item element's attributes. Text fields default to "" and
 * numbers to 0, so a row parsed without optional attributes still returns no nulls.
 */
package com.sydara.dgwq.util;

/**
 * 资讯列表项（新闻、培训视频、社区等）。
 */
public class DataItem {

	private int id = 0; //编号
	/**
	 * readXML sets typeid and commentCount only when the TypeID or CommentCount attribute is
	 * present, so rows without them keep 0.
	 */
	private int typeid = 0; //数据类别
	private String title = ""; //标题
	private String summary = ""; //摘要
	private String createDate = ""; //发布时间
	/**
	 * getAttr turns a missing SmallImage into "", so an empty string is what marks a row with no
	 * picture.
	 */
	private String smallImage = ""; //小图文件名，空串表示没有图片
	private int commentCount = 0; //评论数
	private String videoFileName = ""; //视频文件名
	private String readFlag = ""; //已读标识，"1" 为已读

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTypeid() {
		return typeid;
	}

	public void setTypeid(int typeid) {
		this.typeid = typeid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getSmallImage() {
		return smallImage;
	}

	public void setSmallImage(String smallImage) {
		this.smallImage = smallImage;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public String getVideoFileName() {
		return videoFileName;
	}

	public void setVideoFileName(String videoFileName) {
		this.videoFileName = videoFileName;
	}

	public void setReadFlag(String readFlag) {
		this.readFlag = readFlag;
	}
}
