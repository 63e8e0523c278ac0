/*
 * Handles Google Cloud Messaging callbacks for the vtiger server. A registration is reported to
 * the server and marked with GCMRegistrar only when the server accepts it. Unregistration clears
 * that mark and then tells the server. A message for a logged-in user with that notification
 * enabled has its record fetched, saved locally and passed to
 * NotificationManager.showNotification.
 */
package com.vtiger.apps.gvtigerpro.gcm.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.vtiger.apps.gvtigerpro.Config;
import com.vtiger.apps.gvtigerpro.application.VtigerApp;
import com.vtiger.apps.gvtigerpro.common.Log;
import com.vtiger.apps.gvtigerpro.manager.NotificationManager;
import com.vtiger.apps.gvtigerpro.manager.VtigerManager;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.apps.gvtigerpro.models.notification.NotificationModel;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Gates every log call in this class; while false, errors and outcomes pass silently.
	 */
	protected boolean debug = false;

	public GCMIntentService() {
		// Sender id for the base class; NotificationManager.registerWithGCM registers with the
		// same string.
		super("GCM_SENDER_ID");
	}

	@Override
	protected void onError(Context context, String errorId) {
		if (debug) {
			Log.msg("vtiger", "### GCM service onERror");
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		if (debug) {
			Log.msg("vtiger", "### GCM service onRegistered");
		}
		// Reads the id GCMRegistrar has stored rather than the registrationId argument; an empty
		// string means none is stored, and the server step is skipped.
		String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.length() != 0) {
			VtigerManager manager = VtigerManager.defaultManager();
			if (manager.registerNotificationService(regId, Config.HARDWARE_ID)) {
				// Set only after the server accepts the id, so a failed call leaves the device
				// marked as not registered on the server.
				GCMRegistrar.setRegisteredOnServer(VtigerApp.applicationContext(), true);
				if (debug) {
					Log.msg("gvtiger", "@@@ Subscription successfull");
				}
			} else {
				if (debug) {
					Log.msg("gvtiger", "@@@ Subscription failed. Try later");
				}
			}
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// Cleared before the server call, whatever that call returns.
		GCMRegistrar.setRegisteredOnServer(VtigerApp.applicationContext(), false);
		VtigerManager manager = VtigerManager.defaultManager();
		if (manager.unRegisterNotificationService(Config.HARDWARE_ID)) {
			if (debug) {
				Log.msg("gvtiger", "@@@ unrigistered with Vtiger server succuessfully");
			}
		} else {
			if (debug) {
				Log.msg("gvtiger", "@@@ unrigistered with Vtiger server failed.");
			}
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		if (debug) {
			Log.msg("vtiger", "### Intent Service RECIEVED A MESSAGE");
		}
		Bundle extras = intent.getExtras();

		String notificationId = extras.getString("notificationid");
		String message = extras.getString("message");

		try {
			LoginModel activeLogin = LoginModel.activeLogin();
			if (activeLogin.isUserLoggedIn() && NotificationModel.isEnabled(notificationId)) {

				String strModule = extras.getString("module");
				// A missing module extra throws here and is caught below, dropping the message;
				// Events records are looked up under the Calendar module.
				if (strModule.equals("Events")) {
					strModule = "Calendar";
				}
				ModuleModel module = ModuleModel.modelWithName(strModule);
				if (module != null) {
					String recordId = extras.getString("record");
					String operation = extras.getString("optype");

					ModuleRecordModel recordToShow = ModuleRecordModel.getInstance(module);

					recordToShow.setId(recordId);
					recordToShow = VtigerManager.defaultManager().fetchRecordWithGrouping(recordToShow);

					// A null recordLoaded value throws on unboxing and is caught below, so no
					// notification is shown.
					if ((Boolean) recordToShow.get("recordLoaded")) {
						recordToShow.save();
						// The slot order is fixed: showNotification casts each slot by index.
						Object[] arguments = new Object[5];
						arguments[0] = operation;
						arguments[1] = context;
						arguments[2] = recordToShow;
						arguments[3] = module;
						arguments[4] = message;

						NotificationManager.defaultManager().showNotification(arguments);
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends handling of this message without a notification.
			if (debug) {
				Log.err("GCMIntentService.onMessage", e.getMessage(), e);
			}
		}
	}

}
