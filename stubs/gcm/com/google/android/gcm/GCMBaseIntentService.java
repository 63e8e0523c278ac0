// Stand-in for Google's GCM client library (com.google.android.gcm, gcm.jar), which is not available
// here. Written from the app's calls only.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the app's GCM service. onHandleIntent dispatches the intents the push service (here
 * {@link GCMRegistrar}) sends:
 * <ul>
 * <li>"com.google.android.c2dm.intent.REGISTRATION" with extra "registration_id", "unregistered" or
 * "error" -&gt; onRegistered / onUnregistered / onError (the id is stored or cleared first);</li>
 * <li>"com.google.android.c2dm.intent.RECEIVE" -&gt; onMessage with the intent, whose extras are the
 * pushed data (for this app notificationid, message, module, record, optype).</li>
 * </ul>
 * Callbacks get the application context. onHandleIntent is public so tests can call it directly.
 */
public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		// The sender ids only name the worker thread: this stand-in has no server to check them against.
		super("GCMIntentService-" + String.join(",", senderIds));
	}

	@Override
	public void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (regId != null) {
				GCMRegistrar.storeRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (unregistered != null) {
				GCMRegistrar.storeRegistrationId(context, "");
				onUnregistered(context, unregistered);
			} else {
				// The error goes straight to onError here; the GCM library first passes
				// SERVICE_NOT_AVAILABLE to onRecoverableError and retries with backoff.
				onError(context, error != null ? error : "SERVICE_NOT_AVAILABLE");
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			// All RECEIVE intents reach onMessage, including deleted-messages notices, which the
			// library sends to onDeletedMessages.
			onMessage(context, intent);
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);
}
