package com.sydanix.mobilehealth.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sydanix.mobilehealth.AppPreference;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 应用版本信息。
 * The latest app release as the server describes it ("data" of the version check: versionCode,
 * versionName, info, appUrl), filled by JsonUtil.toBean through the setters. The latest version
 * code seen and the latest release are kept in AppPreference, so the "new version" hint survives a
 * restart.
 */
public class VersionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These key names must stay the same, or values saved by earlier runs are no longer found.
	 */
	private static final String PREF_LAST_VERSION_CODE = "last_version_code";
	private static final String PREF_LAST_VERSION_INFO = "last_version_info";

	/**
	 * Lives only as long as the process. hasNewVersion restores it from PREF_LAST_VERSION_INFO.
	 */
	private static VersionInfo sVersionInfo;

	private int versionCode;
	private String versionName;
	// 更新说明
	private String info;
	// 安装包下载地址
	private String appUrl;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	/**
	 * 保存服务器上的最新版本号
	 */
	public static void saveLastVersion(int versionCode) {
		// Stored as text. hasNewVersion parses it back and answers false when the text is not a
		// number.
		AppPreference.putString(PREF_LAST_VERSION_CODE, String.valueOf(versionCode));
	}

	/**
	 * 保存最新版本信息 (kept in memory and in AppPreference as JSON)
	 */
	public static void setVersionInfo(VersionInfo versionInfo) {
		sVersionInfo = versionInfo;
		// Stays null when versionInfo is null or the JSON cannot be built, and that null is what
		// gets stored.
		String value = null;
		if (versionInfo != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("versionCode", versionInfo.versionCode);
				json.put("versionName", versionInfo.versionName);
				json.put("info", versionInfo.info);
				json.put("appUrl", versionInfo.appUrl);
				value = json.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		AppPreference.putString(PREF_LAST_VERSION_INFO, value);
	}

	/**
	 * The release last given to setVersionInfo, or the one saved by an earlier run once
	 * hasNewVersion has read it back; null when none is known.
	 */
	public static VersionInfo getVersionInfo() {
		return sVersionInfo;
	}

	/**
	 * 是否有新版本: the saved latest version code is above this installation's versionCode. Also
	 * reads back the saved release for getVersionInfo when this run has none yet.
	 */
	public static boolean hasNewVersion(Context context) {
		// Loaded before the version check, so getVersionInfo is filled even when this method
		// returns false early.
		if (sVersionInfo == null) {
			sVersionInfo = loadVersionInfo(context);
		}
		String last = AppPreference.getString(context, PREF_LAST_VERSION_CODE, "");
		// Nothing saved yet means no new version is known.
		if (TextUtils.isEmpty(last)) {
			return false;
		}
		int lastCode;
		try {
			lastCode = Integer.parseInt(last);
		} catch (NumberFormatException e) {
			return false;
		}
		int currentCode;
		try {
			currentCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		// Strictly greater: a saved 12 against an installed 11 is true, while 12 against 12 is
		// false.
		return lastCode > currentCode;
	}

	private static VersionInfo loadVersionInfo(Context context) {
		String value = AppPreference.getString(context, PREF_LAST_VERSION_INFO, "");
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(value);
			VersionInfo versionInfo = new VersionInfo();
			// optInt gives 0 when the key is missing.
			versionInfo.versionCode = json.optInt("versionCode");
			// JSONObject.put with a null value removes the key, so a null field comes back as null
			// through this fallback rather than "".
			versionInfo.versionName = json.optString("versionName", null);
			versionInfo.info = json.optString("info", null);
			versionInfo.appUrl = json.optString("appUrl", null);
			return versionInfo;
		} catch (JSONException e) {
			// Corrupt saved JSON is treated the same as nothing saved.
			return null;
		}
	}
}
