/*
 * Static helpers that turn loosely typed values, including Jackson JsonNode, into strings, numbers
 * and booleans, join lists, and prefix contact values into tel:, mailto:, skype: and http forms. A
 * value counts as empty when it is null or its toString is "", and most helpers use that test
 * through empty() before doing any work.
 */
package com.vtiger.apps.gvtigerpro.common;

import java.net.URLEncoder;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class Strings {

	/**
	 * Null entries are skipped without adding a separator, so [a, null, b] joined with "," gives
	 * "a,b"; an empty list gives "".
	 */
	public static String implode(List values, String separator) {
		StringBuffer valueString = new StringBuffer();
		boolean written = false;
		for (int index = 0; index < values.size(); ++index) {
			Object value = values.get(index);
			// Exclude null values
			if (value != null) {
				if (written)
					valueString.append(separator);
				valueString.append(value.toString());
				written = true;
			}
		}
		return valueString.toString();

	}

	public static boolean empty(Object value) {
		return (value == null || "".equals(value.toString()));
	}

	public static String valueOf(Object value) {
		// JsonNode values give their text value through getValueAsText instead of their toString
		// rendering; any other non-null value uses toString.
		return (value == null ? null : value instanceof JsonNode ? ((JsonNode) value).getValueAsText() : value
				.toString());
	}

	public static boolean matches(String regex, Object value) {
		// String.matches needs the whole text to match, not just a part of it; null never matches.
		return (value == null) ? false : value.toString().matches(regex);
	}

	public static String encodeURIComponent(String value) {
		String result = null;
		try {
			// URLEncoder does form encoding, so a space becomes "+" rather than "%20"; if encoding
			// throws, null is returned.
			result = URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
		}

		return result;
	}

	public static Long toLong(Object object) {
		String value = (object == null ? "" : object.toString());
		// Null and "" both map to 0; any other text that is not a whole number makes parseLong
		// throw NumberFormatException.
		return empty(value) ? new Long(0) : Long.valueOf(Long.parseLong(value));
	}

	public static boolean toBoolean(Object value) {
		boolean result = false;
		if (!empty(value)) {
			// "1" and "0" are compared against the object itself, so only a String matches them:
			// an Integer 1 falls through to parseBoolean("1") and gives false.
			if ("1".equals(value))
				result = true;
			else if ("0".equals(value))
				result = false;
			else
				result = Boolean.parseBoolean(value.toString());
		}
		return result;
	}

	public static String valueOf(String value, String onEmptyValue) {
		return (empty(value) ? onEmptyValue : value);
	}
	
	public static String convertToPhoneAppURL(String value) {
		String phonePrefix="tel:";
		String output;
		if (!empty(value)) {
			// Spaces and parentheses are removed but dashes are kept, so "(555) 123-4567" becomes
			// "tel:555123-4567".
			output = String.format("%s%s", phonePrefix, value.replaceAll("[ \\(\\)]", "").trim()); 
		} else {
			// Null or "" is returned unchanged, with no prefix.
			output = value;
		}
		return output;
	}

	public static String convertToMailAppURL(String value) {
		String mailPrefix="mailto:";
		String output;
		if (!empty(value)) {
			output = String.format("%s%s", mailPrefix, value.trim()); 
		} else {
			output = value;
		}
		return output;
	}
	
	public static String convertToSkypeAppURL(String value) {
		String skypePrefix="skype:";
		String output;
		if (!empty(value)) {
			output = String.format("%s%s", skypePrefix, value.trim()); 
		} else {
			output = value;
		}
		return output;
	}
	
	public static String convertToSafariAppURL(String value) {
		String httpPrefix="http://";
		String output;
		if (!empty(value)) {
			if (value.startsWith("http://") || value.startsWith("https://")) { httpPrefix = ""; }
			output = String.format("%s%s", httpPrefix, value.trim()); 
		} else {
			output = value;
		}
		return output;
	}

}
