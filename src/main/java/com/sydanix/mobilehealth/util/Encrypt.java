/*
 * Hashes UTF-8 text with MD5 and writes the 16 digest bytes as 32 lowercase hex characters.
 */
package com.sydanix.mobilehealth.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 加密工具类
 */
public class Encrypt {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * MD5 摘要：UTF-8 编码后计算，返回 32 位小写十六进制字符串；null 返回 null。
	 */
	public static String md5(String text) {
		if (text == null) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(text.getBytes("UTF-8"));
			char[] out = new char[bytes.length * 2];
			for (int i = 0; i < bytes.length; i++) {
				// The mask after the shift drops sign extension: byte 0xAB is -85, -85 >> 4 is -6,
				// and -6 & 0x0f is 10, giving 'a', then 0xAB & 0x0f gives 'b'.
				out[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
