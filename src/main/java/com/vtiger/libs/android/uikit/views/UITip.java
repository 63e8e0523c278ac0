/*
 * Shows toast messages. The two direct methods must run on the main thread, while
 * longSpanTipFromBgThread hands showLongSpanTip to the main looper so worker threads can use it
 * too.
 */
package com.vtiger.libs.android.uikit.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short messages shown as toasts.
 */
public class UITip {

	/** Shows the message for a long period. Call on the main thread. */
	public static void showLongSpanTip(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/** Shows the message for a short period. Call on the main thread. */
	public static void showShortSpanTip(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/** Shows the message for a long period; may be called from any thread. */
	public static void longSpanTipFromBgThread(final Context context, final String message) {
		// A new Handler bound to the main looper queues the toast, and the call returns at once,
		// before the toast is shown.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				showLongSpanTip(context, message);
			}
		});
	}
}
