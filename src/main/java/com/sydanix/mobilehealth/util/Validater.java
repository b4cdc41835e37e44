/*
 * Validates resident ID numbers: 18-character ones by digits, birth date and weighted check
 * character, 15-character ones by digits and birth date.
 */
package com.sydanix.mobilehealth.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 表单校验工具类
 */
public class Validater {

	/** 18 位身份证前 17 位的加权因子 */
	private static final int[] ID_WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	/** 加权和对 11 取余后对应的校验码 */
	private static final char[] ID_CHECK_CODES = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };

	/**
	 * 居民身份证号校验。18 位：前 17 位数字，出生日期有效且不晚于今天，末位校验码符合 GB 11643
	 * （x 不区分大小写）；15 位（老证）：全数字，出生日期 yyMMdd 有效。
	 */
	public static boolean isValidIdCard(String idCard) {
		if (idCard == null) {
			return false;
		}
		// Trimming and upper-casing let surrounding spaces and a lowercase x pass.
		String id = idCard.trim().toUpperCase(Locale.US);
		if (id.length() == 18) {
			if (!id.matches("\\d{17}[\\dX]")) {
				return false;
			}
			if (!isValidBirthday(id.substring(6, 14), "yyyyMMdd")) {
				return false;
			}
			// The regex guarantees 17 leading digits, so charAt minus '0' is each digit; a
			// weighted sum of 35 gives 35 % 11 = 2, so the last character must be 'X'.
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
			}
			return ID_CHECK_CODES[sum % 11] == id.charAt(17);
		} else if (id.length() == 15) {
			if (!id.matches("\\d{15}")) {
				return false;
			}
			return isValidBirthday("19" + id.substring(6, 12), "yyyyMMdd");
		}
		return false;
	}

	private static boolean isValidBirthday(String birthday, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
		// Strict parsing rejects dates like month 13 instead of rolling them over; a parsed date
		// must then lie after 1899-12-31 and not in the future.
		format.setLenient(false);
		try {
			Date date = format.parse(birthday);
			return !date.after(new Date()) && date.after(format.parse("18991231"));
		} catch (ParseException e) {
			return false;
		}
	}
}
