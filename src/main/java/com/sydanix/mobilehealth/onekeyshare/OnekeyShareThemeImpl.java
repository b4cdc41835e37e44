package com.sydanix.mobilehealth.onekeyshare;

import android.content.Context;
import android.content.res.Configuration;

import com.sydanix.mobilehealth.onekeyshare.themes.classic.PlatformPage;
import com.sydanix.mobilehealth.onekeyshare.themes.classic.land.PlatformPageLand;
import com.sydanix.mobilehealth.onekeyshare.themes.classic.port.PlatformPagePort;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

/**
 * The classic share sheet theme: holds the content of one share and shows the platform page that
 * fits the screen's orientation (PlatformPageLand or PlatformPagePort).
 */
public class OnekeyShareThemeImpl {

	/**
	 * Holds the caller's map itself, not a copy, so later changes to that map show in the sheet.
	 */
	private HashMap<String, Object> mShareParamsMap = new HashMap<String, Object>();

	void setShareParamsMap(HashMap<String, Object> shareParamsMap) {
		mShareParamsMap = shareParamsMap;
	}

	/** The content being shared, keyed as ShareSDK keys it ("title", "text", "url", ...). */
	public HashMap<String, Object> getShareParamsMap() {
		return mShareParamsMap;
	}

	/** The platforms the sheet lists. */
	public Platform[] getPlatformList() {
		return ShareSDK.getPlatformList();
	}

	/**
	 * Any orientation other than landscape, including an undefined one, gets the portrait page.
	 */
	public void show(Context context) {
		int orientation = context.getResources().getConfiguration().orientation;
		PlatformPage page;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			page = new PlatformPageLand(this);
		} else {
			page = new PlatformPagePort(this);
		}
		page.show(context);
	}
}
