package com.sydanix.mobilehealth.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelecomUtil {

	private static final String REG_CHINA_MOBILE = "^((13[456789])|(14[7])|(15[012789])|(18[278]))[0-9]{8}$"; // 中国移动
	private static final String REG_CHINA_UNICON = "^((13[012])|(14[5])|(15[56])|(18[56]))[0-9]{8}$"; // 中国联通
	private static final String REG_CHINA_TELCOM = "^((13[3])|(15[3])|(17[07])|(18[019]))[0-9]{8}$"; // 中国电信

	private static Pattern DIGIT_PATTERN = Pattern.compile("\\d*");
	private static String VALID_NUMBER_REGEX = "[()+\\-0-9]+";

	/**
	 * This method is to identify the carrier of the SIM card by its IMSI
	 * 
	 * @param context
	 * @return
	 */
	public static int getTelcomNetType(Context context) {
		/**
		 * 0 indicate China Mobile 1 indicate China Unicom 2 indicate China
		 * Telecom other types -1 will be returned
		 */
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String IMSI = telManager.getSubscriberId();
		if (IMSI != null) {
			// Matches the IMSI operator prefix. It returns 0, 1 or 2 as listed above, and -1 if
			// the IMSI is null or unknown.
			if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
				return 0;
			} else if (IMSI.startsWith("46001")) {
				return 1;
			} else if (IMSI.startsWith("46003")) {
				return 2;
			}
		}
		return -1;
	}

	public static String getImsi(Context context) {
		TelephonyManager telphonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telphonyManager.getSubscriberId();
		return imsi;
	}

	public static String getImei(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		return imei;
	}

	/**
	 * is valid cell phone number of China Telecom, China Mobile or China Unicom
	 * 
	 * @param phoneNumber
	 * @return
	 */
	public static boolean isValidCellPhoneNumer(String phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber)) {
			return false;
		}
		// Only digits, brackets, plus and minus are allowed. Spaces and other characters make the
		// number fail here.
		boolean isPhoneNumber = Pattern.matches(VALID_NUMBER_REGEX, phoneNumber);
		if (!isPhoneNumber) {
			return false;
		}

		// Joins every run of digits, e.g. "+86 (138)0013-8000" becomes "8613800138000". trim86
		// then cuts it to the 11 digits "13800138000".
		Matcher m = DIGIT_PATTERN.matcher(phoneNumber);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			sb.append(m.group());
		}
		phoneNumber = trim86(sb.toString());
		if (phoneNumber.length() != 11) {
			return false;
		}
		boolean isChinaMobile = false;
		boolean isChinaTelcom = isChinaTelcom(phoneNumber);
		if (!isChinaTelcom) {
			isChinaMobile = isChinaMobile(phoneNumber);
		}

		// The mobile flag also carries the Unicom result. A number is valid if any one of the
		// three patterns matches.
		if (!isChinaMobile) {
			isChinaMobile = isChinaUnicon(phoneNumber);
		}

		return isChinaTelcom || isChinaMobile;
	}

	/**
	 * trim 86 prefix of a number code
	 * 
	 * @param numberCode
	 * @return
	 */
	public static String trim86(String numberCode) {

		// Only a leading "86" is removed. replaceFirst works here because the first "86" is the
		// prefix.
		if (numberCode.startsWith("86")) {
			numberCode = numberCode.replaceFirst("86", "");
		}
		return numberCode;
	}

	/**
	 * 只保留数字并去掉 86 前缀
	 * 
	 * @param data
	 * @return
	 */
	public static String trimToDigitAnd86(String data) {
		// A null argument throws here, since there is no empty check as in isValidCellPhoneNumer.
		Matcher m = DIGIT_PATTERN.matcher(data);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			sb.append(m.group());
		}
		data = sb.toString();
		return trim86(data);
	}

	/**
	 * 中国电信
	 * 
	 * @param phoneNumber
	 * @return
	 */
	public static boolean isChinaTelcom(String phoneNumber) {
		if (phoneNumber.matches(REG_CHINA_TELCOM)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 中国移动
	 * 
	 * @param phoneNumber
	 * @return
	 */
	public static boolean isChinaMobile(String phoneNumber) {
		if (phoneNumber.matches(REG_CHINA_MOBILE)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 中国联通
	 * 
	 * @param phoneNumber
	 * @return
	 */
	public static boolean isChinaUnicon(String phoneNumber) {
		if (phoneNumber.matches(REG_CHINA_UNICON)) {
			return true;
		} else {
			return false;
		}
	}

}
