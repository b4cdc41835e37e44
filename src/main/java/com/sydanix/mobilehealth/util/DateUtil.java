/*
 * Formats and parses dates with fixed patterns and a Chinese locale, and builds the short relative
 * time text for lists, comparing calendar days in the device's default time zone.
 */
package com.sydanix.mobilehealth.util;

import android.content.Context;

import com.sydanix.mobilehealth.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtil {

	/**
	 * 当前日期，格式 yyyy-MM-dd
	 */
	public static String getCurrDate() {
		return getDateStr(new Date(), "yyyy-MM-dd");
	}

	/**
	 * 当前日期时间，格式 yyyyMMddHHmmss；只含数字，可直接用作文件名。
	 */
	public static String getCurrDateTime() {
		return getDateStr(new Date(), "yyyyMMddHHmmss");
	}

	/**
	 * 按格式输出日期。A null date throws a NullPointerException.
	 */
	public static String getDateStr(Date date, String pattern) {
		// A new formatter per call means no SimpleDateFormat instance is shared between callers.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
		return format.format(date);
	}

	/**
	 * 按格式解析日期，无法解析时返回 null。
	 */
	public static Date toDate(String dateStr, String pattern) {
		if (dateStr == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
		try {
			// DateFormat.parse reads from the start of the text and ignores anything after the
			// match; only text that fails at the start returns null.
			return format.parse(dateStr);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 会话列表、消息中显示的时间：今天只显示 HH:mm，昨天显示“昨天 HH:mm”，今年内显示 MM-dd，更早显示 yyyy-MM-dd。
	 * 
	 * @param millis
	 *            毫秒时间戳
	 */
	public static String getDateText(Context context, long millis) {
		Calendar now = Calendar.getInstance();
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(millis);

		Date date = time.getTime();
		if (isSameDay(now, time)) {
			return getDateStr(date, "HH:mm");
		}

		Calendar yesterday = Calendar.getInstance();
		// Calendar.add carries into the year, so on the first day of a year this yesterday is the
		// last day of the previous year.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (isSameDay(yesterday, time)) {
			return context.getString(R.string.util_date_yesterday) + " " + getDateStr(date, "HH:mm");
		}

		if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR)) {
			return getDateStr(date, "MM-dd");
		}
		return getDateStr(date, "yyyy-MM-dd");
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
