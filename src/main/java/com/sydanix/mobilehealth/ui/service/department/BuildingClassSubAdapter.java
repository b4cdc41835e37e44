/*
 * Passes the rooms table and floor index unchanged to ClassSubAdapter, which does all the work;
 * this class adds no behavior of its own.
 */
package com.sydanix.mobilehealth.ui.service.department;

import android.content.Context;

/**
 * Room column of the hospital building search: the rooms of floor {@code position} of the table
 * the search builds (at least 30 slots a floor, empty slots at the end).
 */
public class BuildingClassSubAdapter extends ClassSubAdapter {

	public BuildingClassSubAdapter(Context context, String[][] rooms, int position) {
		super(context, rooms, position);
	}
}
