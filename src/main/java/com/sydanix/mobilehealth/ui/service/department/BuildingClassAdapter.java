package com.sydanix.mobilehealth.ui.service.department;

import android.content.Context;

/**
 * Floor column of the hospital building search (ui.main.HospitalBuildingSearchActivity): the
 * floor labels "第N层" with the selected floor highlighted, laid out like the department picker.
 */
public class BuildingClassAdapter extends ClassAdapter {

	/**
	 * The floors array follows the ClassAdapter rule: rows end at the first null.
	 */
	public BuildingClassAdapter(Context context, String[] floors) {
		super(context, floors);
	}
}
