/*
 * Stand-in for the WeChat Open SDK's WXAPIFactory: makes the IWXAPI stand-in, which keeps the
 * registered app id and talks to no WeChat client.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.text.TextUtils;

public final class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new LocalWXAPI(appId);
	}

	private static final class LocalWXAPI implements IWXAPI {

		private String mAppId;

		LocalWXAPI(String appId) {
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			// Any non-empty id is accepted and the context is ignored, so nothing reaches a WeChat
			// client, unlike the SDK, which registers with the installed WeChat app.
			if (TextUtils.isEmpty(appId)) {
				return false;
			}
			mAppId = appId;
			return true;
		}
	}
}
