package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 上传的报告/病历图片。
 * One entry of a report's or record's "imageList"[] (opId, refId, path = image URL, mediaId,
 * category).
 */
public class HealthUploadFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String opId;
	// 所属报告/病历
	private String refId;
	// 图片地址
	private String path;
	private String mediaId;
	/**
	 * Integer rather than int, so a reply without category leaves null, which is distinct from 0.
	 */
	private Integer category;

	public void setOpId(String opId) {
		this.opId = opId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public void setCategory(Integer category) {
		this.category = category;
	}
}
