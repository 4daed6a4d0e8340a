/*
 * Formats a date with a pattern supplied by the caller, building a new SimpleDateFormat on each
 * call.
 */
package com.quanetia.dev.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String getDateString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
