// Stand-in for Google's GCM client library (com.google.android.gcm, gcm.jar), which is not available
// here. Written from the app's calls only; it talks to no server.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import java.util.UUID;

/**
 * Keeps the registration id in the app's SharedPreferences and hands registration results to the
 * app's GCM service the way the push service would, by starting it with a REGISTRATION intent.
 * <p>
 * The service is found as the first service declared in the app's manifest whose class extends
 * {@link GCMBaseIntentService} (for this app com.vtiger.apps.gvtigerpro.gcm.service.GCMIntentService).
 * If none is declared, "&lt;package&gt;.GCMIntentService" is used, as the real library does by default.
 */
public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** GCM needs API 8 (Froyo); there is nothing else to check without Google's services. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** Nothing to check: this stand-in needs no permissions or receivers. */
	public static void checkManifest(Context context) {
	}

	/**
	 * Makes a new registration id from the sender ids and a random UUID, stores it and delivers it
	 * to the app's service ("registration_id" extra). Without sender ids it delivers the error
	 * "INVALID_SENDER" instead.
	 */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			deliver(context, EXTRA_ERROR, "INVALID_SENDER");
			return;
		}
		// The id is made and delivered at once here; the GCM library instead sends a request to
		// Google's service, whose answer arrives later as a REGISTRATION intent.
		String regId = String.join(",", senderIds) + ":" + UUID.randomUUID();
		storeRegistrationId(context, regId);
		deliver(context, EXTRA_REGISTRATION_ID, regId);
	}

	/** Forgets the stored id and delivers the "unregistered" extra (holding the old id) to the app's service. */
	public static void unregister(Context context) {
		String old = getRegistrationId(context);
		storeRegistrationId(context, "");
		deliver(context, EXTRA_UNREGISTERED, old);
	}

	/** The stored registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		// The GCM library also returns "" once the app's version differs from the one the id was
		// stored under; this stub keeps the id across app updates.
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	/** "" clears the id (and the on-server flag, which belongs to the old id). */
	static void storeRegistrationId(Context context, String regId) {
		SharedPreferences.Editor editor = prefs(context).edit().putString(KEY_REG_ID, regId);
		if (regId.length() == 0) {
			editor.putBoolean(KEY_ON_SERVER, false);
		}
		editor.commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static void deliver(Context context, String key, String value) {
		String pkg = context.getPackageName();
		Intent intent = new Intent(ACTION_REGISTRATION).setClassName(pkg, serviceClassName(context)).putExtra(key, value);
		context.startService(intent);
	}

	private static String serviceClassName(Context context) {
		String pkg = context.getPackageName();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SERVICES);
			if (info.services != null) {
				for (ServiceInfo service : info.services) {
					try {
						if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(service.name, false, context.getClassLoader()))) {
							return service.name;
						}
					} catch (ClassNotFoundException ignored) {
					}
				}
			}
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return pkg + ".GCMIntentService";
	}
}
