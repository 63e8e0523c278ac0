/*
 * Forwards debug and error messages to the platform log; String.valueOf turns a null message into
 * the text "null" instead of passing null on.
 */
package com.vtiger.apps.gvtigerpro.common;

/**
 * Thin wrapper over android.util.Log.
 */
public class Log {

	/** Logs a debug message. */
	public static void msg(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	/** Logs an error message with its cause. */
	public static void err(String tag, String msg, Throwable t) {
		android.util.Log.e(tag, String.valueOf(msg), t);
	}
}
