package com.sydanix.mobilehealth.util;

import java.util.regex.Pattern;

/**
 * 数字工具类
 */
public class NumberUtils {

	/**
	 * 可选正负号的整数或小数，如 "12"、"-0.5"、"3."、".5"。
	 */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("^[-+]?(\\d+(\\.\\d*)?|\\.\\d+)$");

	/**
	 * 是否为十进制数字；为 true 时 Double.parseDouble 一定能解析。null 和空串返回 false。
	 */
	public static boolean isNumber(String str) {
		if (str == null) {
			return false;
		}
		// Surrounding spaces are ignored; " 12 " matches, and Double.parseDouble trims them as
		// well. The empty string has no digit and fails.
		return NUMBER_PATTERN.matcher(str.trim()).matches();
	}
}
