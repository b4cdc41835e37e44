/*
 * Static helpers for screens: a connectivity check, a mapping from sex codes to Chinese words, and
 * masking of ID numbers for display.
 */
package com.sydanix.mobilehealth.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

/**
 * 通用工具类
 */
public class Util {

	/**
	 * 网络是否可用（有已连接的活动网络）
	 */
	@SuppressWarnings("deprecation")
	public static boolean netWorkAvaiable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService can return null when the service is missing; that counts as no network.
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 性别代码转文字："1" 男，"0"、"2" 女，其他返回空串。
	 */
	public static String tranSex(String sex) {
		if ("1".equals(sex)) {
			return "男";
		} else if ("2".equals(sex) || "0".equals(sex)) {
			return "女";
		}
		return "";
	}

	/**
	 * 身份证号脱敏：只保留最后 4 位，前面每位换成 *，如 "110101199003071234" 得到
	 * "**************1234"。不足 5 位时整串换成 *，null 返回 null。
	 */
	public static String maskStartIdCard(String idCard) {
		if (idCard == null) {
			return null;
		}
		if (TextUtils.isEmpty(idCard)) {
			return idCard;
		}
		// Strings of 5 or more characters keep their last 4; shorter ones keep none, so "1234"
		// becomes "****" and substring(length) appends nothing.
		int keep = idCard.length() > 4 ? 4 : 0;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < idCard.length() - keep; i++) {
			sb.append('*');
		}
		sb.append(idCard.substring(idCard.length() - keep));
		return sb.toString();
	}
}
