/*
 * Follows phone state broadcasts through ringing, off hook and idle. The caller's number and the
 * time the call was answered are kept in static fields between broadcasts, because each broadcast
 * may reach a new receiver instance. On ringing, the number is checked against local Contacts,
 * Leads and Accounts and against the phone book. On idle, an answered call is logged and both
 * fields are cleared for the next call.
 */
package com.vtiger.apps.gvtigerpro.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.vtiger.apps.gvtigerpro.manager.CallLogManager;

import java.util.Date;

/**
 * Declared in the manifest for phone state changes. An incoming call from a number that a Contact,
 * Lead or Account holds locally, and that the phone book does not hold, shows a tip; when a call
 * with such a number ends, CallLogManager logs it as a Calendar event.
 */
public class PhoneCallReceiver extends BroadcastReceiver {

	private static Context context;
	private static String number;
	private static Date callStart;

	/**
	 * @return the context of the last phone state change received, used by CallLogManager.
	 */
	public static Context getContext() {
		return context;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		context = ctx;
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// The number comes with the states that carry it; it is kept until the call ends.
		if (intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) != null) {
			number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		}
		CallLogManager manager = CallLogManager.defaultManager();
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			if (performCRMLookup(manager) && !manager.performPhonebookLookup(number)) {
				manager.alertUser(TR.translate("Incoming call"));
			}
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			callStart = new Date();
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			// Only a call that was taken (off hook) is logged.
			if (callStart != null && performCRMLookup(manager)) {
				manager.createCalendarEvent(TR.translate("Call with "), callStart, new Date());
			}
			// Clearing both fields keeps a number or a start time from carrying over into the next
			// call.
			number = null;
			callStart = null;
		}
	}

	private static boolean performCRMLookup(CallLogManager manager) {
		// The modules are tried in this order, and the short-circuit stops at the first module
		// that holds the number.
		return manager.performCRMLookup(number, "Contacts") || manager.performCRMLookup(number, "Leads")
				|| manager.performCRMLookup(number, "Accounts");
	}
}
