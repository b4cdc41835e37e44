/*
 * Stand-in for the Baidu Map SDK's SDKInitializer. There is no key check and no native map engine
 * to load: initialize only records the application context the SDK was started with.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context sContext;

	private SDKInitializer() {
	}

	public static synchronized void initialize(Context context) {
		Context app = context.getApplicationContext();
		sContext = app != null ? app : context;
	}
}
