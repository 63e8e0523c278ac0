/*
 * Posts status-bar notifications for changed records and starts registration with Google Cloud
 * Messaging, through one shared instance. subscribeNotifications starts a background registration
 * when no stored id is found. The id itself comes later through the GCM callbacks, not as a return
 * value. showNotification builds a notification that opens the record's detail screen when tapped,
 * and takes its inputs as a five-slot array.
 */
package com.vtiger.apps.gvtigerpro.manager;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.common.IntentEx;
import com.vtiger.apps.gvtigerpro.common.Log;
import com.vtiger.apps.gvtigerpro.common.ObjReference;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.ModuleViewFactory;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;

public class NotificationManager {
	private static NotificationManager singletonInstance = null;
	public boolean debug = false;
	/**
	 * Post-incremented on each notification, so ids run 0, 1, 2 and a new notification does not
	 * replace an earlier one.
	 */
	private int notificationCount = 0;

	public static NotificationManager defaultManager() {
		if (singletonInstance == null) {
			singletonInstance = new NotificationManager();
		}
		return singletonInstance;
	}

	/**
	 * method to register a device with GCM service if it isn't registered yet
	 *
	 * @param context
	 */
	public void subscribeNotifications(Context context) {
		String registrationId = null;
		try {
			// If this throws, registrationId stays null and registration is started below.
			registrationId = GCMRegistrar.getRegistrationId(context);
		} catch (Exception e) {
			if (debug) {
				Log.err("NotificationManager.subscribeNotification", e.getLocalizedMessage(), e);
			}
		}
		// Registers when no id was read or GCMRegistrar reports the device as not registered.
		if (registrationId == null || !GCMRegistrar.isRegistered(context)) {
			registerWithGCM(context);
		}
	}

	public void unSubscribeNotifications(Context context) {
		GCMRegistrar.unregister(context);
	}

	/**
	 * called if required to re - register with GCM service
	 *
	 * @param context
	 */
	public void registerWithGCM(Context context) {
		// Runs the checks and the register call off the calling thread; any exception, including a
		// failed device or manifest check, is swallowed.
		new AsyncTask<Context, Void, Object>() {

			@Override
			protected Object doInBackground(Context... context) {
				// this call isnt blocking .. just registered and then wait till broadcast message is recieved
				String registrationId = null;
				try {
					String senderId[] = { "GCM_SENDER_ID" };
					// check the devices compatibility
					GCMRegistrar.checkDevice(context[0]);

					// check the manifest for the set permissions
					GCMRegistrar.checkManifest(context[0]);

					GCMRegistrar.register(context[0], senderId);

				} catch (Exception ex) {
					if (debug) {
						android.util.Log.d("gvtiger", "exception thrown:" + ex.getMessage());
					}

				}
				// Always null: registrationId is never assigned, because the id is delivered to
				// the intent service's onRegistered.
				return registrationId;
			}

		}.execute(context, null, null);
	}

	/**
	 * Slots are operation, context, record, module and message, as filled by
	 * GCMIntentService.onMessage; a slot of another type throws ClassCastException.
	 */
	public void showNotification(Object[] arguments) {
		long when = System.currentTimeMillis();

		String operation = (String) arguments[0];
		Context context = (Context) arguments[1];
		ModuleRecordModel recordToShow = (ModuleRecordModel) arguments[2];
		ModuleModel module = (ModuleModel) arguments[3];
		String message = (String) arguments[4];
		// setup the notification here
		android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.vtiger_cloud, "record " + operation, when);

		IntentEx intent = ModuleViewFactory.getController(context, ModuleViewFactory.ControllerType.Detail, module, recordToShow, (Object) null);
		// Request code 0 with FLAG_CANCEL_CURRENT cancels any existing matching pending intent
		// before a new one is made.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Record id and record are stored under this intent's unique id, tying them to this
		// launch.
		ObjReference.push(intent.uniqueid(), "recordId", recordToShow.getId());
		ObjReference.push(intent.uniqueid(), "record", recordToShow);

		notification.setLatestEventInfo(context, message, module.label(), pendingIntent);

		/* the notification is dismissed once the user taps it */
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		/* sound & lights turned on */
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;

		notificationManager.notify(notificationCount++, notification);
	}
}
