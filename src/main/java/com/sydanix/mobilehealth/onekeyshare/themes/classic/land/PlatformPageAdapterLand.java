/*
 * Landscape grid adapter: it differs from the base only in having six columns, which PlatformPage
 * passes to the grid, so 8 entries fill one row of 6 and a second row of 2.
 */
package com.sydanix.mobilehealth.onekeyshare.themes.classic.land;

import com.sydanix.mobilehealth.onekeyshare.themes.classic.PlatformPage;
import com.sydanix.mobilehealth.onekeyshare.themes.classic.PlatformPageAdapter;

import java.util.ArrayList;

/**
 * Platform grid for the landscape sheet: a wider row, six cells.
 */
public class PlatformPageAdapterLand extends PlatformPageAdapter {

	private static final int COLUMNS = 6;

	public PlatformPageAdapterLand(PlatformPage page, ArrayList<Object> visibleList) {
		super(page, visibleList);
	}

	@Override
	public int getColumnCount() {
		return COLUMNS;
	}
}
