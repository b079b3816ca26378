/*
 * Holds one row of a job list: id, city, job, company, publish time and a short summary, each
 * starting at 0 or an empty string.
 */
package com.sydara.dgwq.util;

/**
 * 招聘信息列表项。
 */
public class JobItem {

	private int id = 0; //编号
	private String cityName = ""; //城市
	private String jobName = ""; //职位
	private String companyName = ""; //公司
	private String publicTime = ""; //发布时间
	/**
	 * Stands in the list where JobData has the full content; the two classes are separate and
	 * nothing here copies values between them.
	 */
	private String summary = ""; //摘要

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

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}
