package com.sydanix.mobilehealth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用配置存储（SharedPreferences）。
 * Keys in use: user_info (UserInfo JSON), location (JSON: city, area_code, place, lan, lon),
 * need_first_location, app_first_install, publish_org_code, prepay_id, temp_photo, my_photo.
 * <p>
 * The methods without a Context use the application context handed to init (InitAppActivity),
 * or to any getString(Context, ...) call made before it.
 */
public class AppPreference {

	private static final String PREF_NAME = "mobile_health_pref";

	private static Context sContext;

	public static void init(Context context) {
		// Keeps the application context rather than an Activity, so the static field does not hold
		// a finished screen. The context passed in is used only if there is no application
		// context.
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	private static SharedPreferences getPreferences(Context context) {
		// The first getString call with a context also initialises the class, whichever comes
		// first.
		if (sContext == null && context != null) {
			init(context);
		}
		// Methods without a context throw here if they are called before any context has been
		// given.
		if (sContext == null) {
			throw new IllegalStateException("AppPreference.init(Context) has not been called");
		}
		return sContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	/**
	 * A null value removes the key, so a later getString returns its default.
	 */
	public static void putString(String key, String value) {
		// apply() writes to disk in the background; the new value can be read at once.
		getPreferences(null).edit().putString(key, value).apply();
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return getPreferences(null).getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		getPreferences(null).edit().putBoolean(key, value).apply();
	}
}
