/*
 * Landscape form of the classic platform page, reusing all of PlatformPage apart from two points.
 * onCreate asks for landscape orientation before the parent's own setup runs. newAdapter builds a
 * PlatformPageAdapterLand over the visible list.
 */
package com.sydanix.mobilehealth.onekeyshare.themes.classic.land;

import com.sydanix.mobilehealth.onekeyshare.OnekeyShareThemeImpl;
import com.sydanix.mobilehealth.onekeyshare.themes.classic.PlatformPage;
import com.sydanix.mobilehealth.onekeyshare.themes.classic.PlatformPageAdapter;

import java.util.ArrayList;

public class PlatformPageLand extends PlatformPage {

    public PlatformPageLand(OnekeyShareThemeImpl impl) {
        super(impl);
    }

    public void onCreate() {
        requestLandscapeOrientation();
        super.onCreate();
    }

    protected PlatformPageAdapter newAdapter(ArrayList<Object> visibleList) {
        return new PlatformPageAdapterLand(this, visibleList);
    }

}
