/*
 * Stand-in for ShareSDK's ShareSDK entry class. Nothing is sent anywhere: initSDK only records
 * the application context, and as no platform plug-in is part of this build the platform list
 * is empty, so the share sheet offers nothing to post to.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	private static Context sContext;

	private ShareSDK() {
	}

	public static synchronized void initSDK(Context context) {
		Context app = context.getApplicationContext();
		sContext = app != null ? app : context;
	}

	/** The platforms content can be shared to: none here. */
	public static Platform[] getPlatformList() {
		return new Platform[0];
	}
}
