/*
 * Holds the full detail of one job posting: where and what the job is, the company, when and from
 * where it was published, its content and a comment count. Every field starts as 0 or an empty
 * string, and all values are stored exactly as set, with no parsing of the time or the link.
 */
package com.sydara.dgwq.util;

/**
 * 招聘信息详细内容。
 */
public class JobData {

	private int id = 0; //编号
	private String cityName = ""; //城市
	private String jobName = ""; //职位
	private String companyName = ""; //公司
	private String publicTime = ""; //发布时间
	private String sourceName = ""; //来源
	private String sourceUrl = ""; //来源链接
	private String jobContent = ""; //职位内容
	/**
	 * A stored number only; nothing here counts or updates it when comments change.
	 */
	private int commentCount = 0; //评论数

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getPublicTime() {
		return publicTime;
	}

	public void setPublicTime(String publicTime) {
		this.publicTime = publicTime;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public String getJobContent() {
		return jobContent;
	}

	public void setJobContent(String jobContent) {
		this.jobContent = jobContent;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
}
