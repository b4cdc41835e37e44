/*
 * Portrait grid adapter: it differs from the base only in having four columns, which PlatformPage
 * passes to the grid, so 8 entries make two full rows.
 */
package com.sydanix.mobilehealth.onekeyshare.themes.classic.port;

import com.sydanix.mobilehealth.onekeyshare.themes.classic.PlatformPage;
import com.sydanix.mobilehealth.onekeyshare.themes.classic.PlatformPageAdapter;

import java.util.ArrayList;

/**
 * Platform grid for the portrait sheet: four cells a row.
 */
public class PlatformPageAdapterPort extends PlatformPageAdapter {

	private static final int COLUMNS = 4;

	public PlatformPageAdapterPort(PlatformPage page, ArrayList<Object> visibleList) {
		super(page, visibleList);
	}

	@Override
	public int getColumnCount() {
		return COLUMNS;
	}
}
