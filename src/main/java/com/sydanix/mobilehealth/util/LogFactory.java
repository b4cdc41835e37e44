/*
 * Hands out a new Log bound to the given class on each call.
 */
package com.sydanix.mobilehealth.util;

public class LogFactory {

	public static Log getLog(Class<?> clazz) {
		Log log = new Log(clazz);
		return log;
	}

}
