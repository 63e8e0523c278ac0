/*
 * Tags each explicit intent with a process-wide, ever-increasing long id taken from an atomic
 * counter, so objects parked in ObjReference under that id can be picked up by the activity the
 * intent starts.
 */
package com.vtiger.apps.gvtigerpro.common;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An explicit intent that carries a unique id as its long extra "uniqueid". Objects for the started
 * activity are handed over through ObjReference under that id.
 */
public class IntentEx extends Intent {

	private static final String EXTRA_UNIQUEID = "uniqueid";

	/** Seeded with the clock so ids are not reused after a process restart; never 0. */
	private static final AtomicLong sLastId = new AtomicLong(System.currentTimeMillis());

	public IntentEx(Context context, Class<?> klass) {
		super(context, klass);
		putExtra(EXTRA_UNIQUEID, sLastId.incrementAndGet());
	}

	/** @return this intent's unique id. */
	public long uniqueid() {
		return uniqueid(this);
	}

	/** @return the "uniqueid" extra of the intent, or 0 when it has none. */
	public static long uniqueid(Intent intent) {
		// Works on any intent, including the one a started activity receives, because the id
		// travels as an ordinary extra.
		return intent.getLongExtra(EXTRA_UNIQUEID, 0);
	}
}
