/*
 * Single-method callback that receives a platform together with its share parameters.
 */
package com.sydanix.mobilehealth.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	public void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
