package com.sydanix.mobilehealth.data.news;

import java.io.Serializable;

/**
 * 医院新闻/就医指南。
 * One news or guide item of a hospital (HospitalNewsActivity, HospitalGuideActivity, "rows"[]),
 * passed to the detail screens as a Serializable extra.
 */
public class MedicalNews implements Serializable {

	private static final long serialVersionUID = 1L;

	private String opId;
	private String newsTitle;
	// 正文
	private String newsInfo;
	private String createTime;

	public String getOpId() {
		return opId;
	}

	public void setOpId(String opId) {
		this.opId = opId;
	}

	public String getNewsTitle() {
		return newsTitle;
	}

	public void setNewsTitle(String newsTitle) {
		this.newsTitle = newsTitle;
	}

	/**
	 * The body travels inside the Serializable extra, so a long article enlarges the Intent, and
	 * Binder transactions are limited to about 1 MB.
	 */
	public String getNewsInfo() {
		return newsInfo;
	}

	public void setNewsInfo(String newsInfo) {
		this.newsInfo = newsInfo;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
