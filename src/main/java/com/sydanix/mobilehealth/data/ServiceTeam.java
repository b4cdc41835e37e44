/*
 * Carries one joined team as fields that are set one at a time. teamIm, name, iconUrl and info can
 * be read back. The dates, memberLimit and status are only written in this class.
 */
package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 服务团队。
 * One team of the user's joined service teams (MyJoinServiceTeamActivity, "data"[]). teamIm is the
 * team's IM address; dates are milliseconds.
 */
public class ServiceTeam implements Serializable {

	private static final long serialVersionUID = 1L;

	private String teamIm;
	private String name;
	private String iconUrl;
	private String info;
	/**
	 * The three times are long because current epoch milliseconds exceed the int range. A time the
	 * reply omits stays 0, not null.
	 */
	private long createTime;
	private long startDate;
	private long endDate;
	/**
	 * memberLimit and status are ints, so an unset value reads as 0.
	 */
	private int memberLimit;
	private int status;

	public String getTeamIm() {
		return teamIm;
	}

	public void setTeamIm(String teamIm) {
		this.teamIm = teamIm;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public void setMemberLimit(int memberLimit) {
		this.memberLimit = memberLimit;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
