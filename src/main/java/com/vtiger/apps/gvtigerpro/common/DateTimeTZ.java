/*
 * Holds an instant and a zone and renders them as US-locale date, time or date-time text in that
 * zone. A formatter is created on every call, so nothing is kept between calls but the two final
 * fields.
 */
package com.vtiger.apps.gvtigerpro.common;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A point in time together with the time zone its date and time are shown in. Instances come from
 * DateTimeTZConverter.
 */
public class DateTimeTZ {

	private final long mMillis;
	private final TimeZone mTimeZone;

	DateTimeTZ(long millis, TimeZone timeZone) {
		mMillis = millis;
		mTimeZone = timeZone;
	}

	/** @return the date as "yyyy-MM-dd". */
	public String getDate() {
		return format("yyyy-MM-dd");
	}

	/** @return the time as "HH:mm" (24-hour). */
	public String getTime() {
		return format("HH:mm");
	}

	/** @return the date and time as "yyyy-MM-dd HH:mm". */
	public String getDateTime() {
		return format("yyyy-MM-dd HH:mm");
	}

	private String format(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		// Without this, the instant would be shown in the device's default zone instead of the
		// zone it was built with.
		format.setTimeZone(mTimeZone);
		return format.format(new java.util.Date(mMillis));
	}
}
