/*
 * Portrait form of the classic platform page, reusing all of PlatformPage apart from two points.
 * onCreate asks for portrait orientation before the parent's own setup runs. newAdapter builds a
 * PlatformPageAdapterPort over the visible list.
 */
package com.sydanix.mobilehealth.onekeyshare.themes.classic.port;

import com.sydanix.mobilehealth.onekeyshare.OnekeyShareThemeImpl;
import com.sydanix.mobilehealth.onekeyshare.themes.classic.PlatformPage;
import com.sydanix.mobilehealth.onekeyshare.themes.classic.PlatformPageAdapter;

import java.util.ArrayList;

public class PlatformPagePort extends PlatformPage {

    public PlatformPagePort(OnekeyShareThemeImpl impl) {
        super(impl);
    }

    public void onCreate() {
        requestPortraitOrientation();
        super.onCreate();
    }

    protected PlatformPageAdapter newAdapter(ArrayList<Object> visibleList) {
        return new PlatformPageAdapterPort(this, visibleList);
    }

}
