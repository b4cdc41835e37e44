/*
 * Serializable row for one building of an organisation, filled through setters; only name, opId
 * and floorCount can be read back.
 */
package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 院内楼宇。
 * One building of the hospital building reply (HospitalBuildingSearchActivity, "rows"[]).
 */
public class BuildingInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String opId;
	// 所属机构
	private String orgId;
	// 楼层数
	private int floorCount;
	private int sort;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOpId() {
		return opId;
	}

	public void setOpId(String opId) {
		this.opId = opId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	/**
	 * Returns 0 when no floor count was set, since the field is a plain int.
	 */
	public int getFloorCount() {
		return floorCount;
	}

	public void setFloorCount(int floorCount) {
		this.floorCount = floorCount;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
