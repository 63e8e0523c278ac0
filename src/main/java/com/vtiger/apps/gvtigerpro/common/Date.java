/*
 * Converts between millisecond timestamps and date or time text in the device's default zone. Each
 * method builds a new SimpleDateFormat per call, and the parser picks its pattern from the number
 * of colon-separated parts in the time.
 */
package com.vtiger.apps.gvtigerpro.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date helpers working in the device's time zone.
 */
public class Date {

	/**
	 * Formats a point in time with a SimpleDateFormat pattern, e.g. "yyyy-MM-dd" or "kk:mm".
	 */
	public static String toString(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new java.util.Date(millis));
	}

	/**
	 * Parses a date ("yyyy-MM-dd") and a time ("HH:mm:ss" or "HH:mm") given in the device's zone.
	 * An empty or null time counts as "00:00:00".
	 * @throws IllegalArgumentException when the text cannot be parsed
	 */
	public static long toTimeInMillis(String date, String time) {
		if (Strings.empty(time)) {
			time = "00:00:00";
		}
		try {
			// Two parts, such as "09:30", select the minutes pattern; any other count, such as
			// "09:30:15", expects seconds.
			SimpleDateFormat format = new SimpleDateFormat(time.split(":").length == 2
					? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss", Locale.US);
			return format.parse(date + " " + time).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid date or time: " + date + " " + time, e);
		}
	}
}
