package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 楼层科室。
 * One room/department of a building's floor reply (HospitalBuildingSearchActivity, "rows"[]):
 * floor is 1-based.
 */
public class FloorInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	// 所在楼层
	private int floor;
	private int sort;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 1-based, so subtract 1 to index a 0-based list; floor 3 is index 2.
	 */
	public int getFloor() {
		return floor;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
