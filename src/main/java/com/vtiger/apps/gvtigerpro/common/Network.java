/*
 * Checks connectivity through the platform's ConnectivityManager; having no active network, or one
 * not yet connected, counts as offline.
 */
package com.vtiger.apps.gvtigerpro.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state helpers.
 */
public class Network {

	/**
	 * @return true when there is no active network or it is not connected.
	 */
	public static boolean isOffline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info == null || !info.isConnected();
	}
}
