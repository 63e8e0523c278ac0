/*
 * Moves date-time text between the device's zone and GMT. Each method parses the text in one zone
 * through the private parse helper, then wraps the instant in a DateTimeTZ that formats it in the
 * other zone. For example, "10:00" read in a zone two hours ahead of GMT gives a GMT DateTimeTZ
 * whose getTime is "08:00", and getUserPrefferedDate reverses that step.
 */
package com.vtiger.apps.gvtigerpro.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts dates and times between GMT, as the server stores them, and the device's time zone.
 * Dates are "yyyy-MM-dd"; times may be "HH:mm:ss" or "HH:mm", and an empty time counts as
 * midnight.
 */
public class DateTimeTZConverter {

	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	/**
	 * @return the point in time as "yyyy-MM-dd HH:mm:ss" in GMT.
	 */
	public static String getGmtDateTime(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(GMT);
		return format.format(new java.util.Date(millis));
	}

	/**
	 * Converts a date and time given in the device's zone to GMT.
	 */
	public static DateTimeTZ getGmtDateTime(String date, String time) {
		return new DateTimeTZ(parse(date, time, TimeZone.getDefault()), GMT);
	}

	/**
	 * Converts a date and time given in GMT to the device's zone.
	 */
	public static DateTimeTZ getUserPrefferedDate(String date, String time) {
		return new DateTimeTZ(parse(date, time, GMT), TimeZone.getDefault());
	}

	/**
	 * Converts a GMT "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd HH:mm") value to the device's zone.
	 */
	public static DateTimeTZ getUserPrefferedDate(String dateTime) {
		// Splits on the first space only; text without a space gives a single part, so the time is
		// null and parse treats it as midnight.
		String[] parts = dateTime.trim().split(" ", 2);
		return getUserPrefferedDate(parts[0], parts.length > 1 ? parts[1].trim() : null);
	}

	private static long parse(String date, String time, TimeZone timeZone) {
		if (Strings.empty(time)) {
			time = "00:00:00";
		}
		SimpleDateFormat format = new SimpleDateFormat(time.split(":").length == 2
				? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss", Locale.US);
		// The parse zone decides which instant the text means; the zone given to DateTimeTZ then
		// decides how that instant is shown.
		format.setTimeZone(timeZone);
		try {
			return format.parse(date + " " + time).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid date or time: " + date + " " + time, e);
		}
	}
}
