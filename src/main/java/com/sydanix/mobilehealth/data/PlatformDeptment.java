package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 平台标准科室。
 * One department of the platform department dictionary (URI_FETCH_PLATFORM_DETP and the department
 * class reply, "rows"[]). A child's parentId is its parent's code. PlatformDeptChooserActivity
 * returns the chosen one (code, name) as a Serializable extra.
 */
public class PlatformDeptment implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	/**
	 * Holds the parent's code, not its opId or deptId, so match children against getCode().
	 */
	private String parentId;
	/**
	 * A separate ID from code. The chooser hands back code and name, not this.
	 */
	private String deptId;
	// 是否停用
	private int isStop;
	private String opId;
	// 拼音码
	private String pym;
	private int sort;
	// 五笔码
	private String wbm;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	/**
	 * An int flag as the server sends it, unlike the text flags in CardInfoVO.
	 */
	public void setIsStop(int isStop) {
		this.isStop = isStop;
	}

	public void setOpId(String opId) {
		this.opId = opId;
	}

	public void setPym(String pym) {
		this.pym = pym;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public void setWbm(String wbm) {
		this.wbm = wbm;
	}
}
