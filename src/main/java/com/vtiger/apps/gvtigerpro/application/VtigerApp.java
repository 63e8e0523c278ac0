/*
 * Keeps the application context in a static field as soon as the process starts, so code with no
 * activity at hand, such as the network check in the web service client, can still reach a
 * context.
 */
package com.vtiger.apps.gvtigerpro.application;

import android.app.Application;
import android.content.Context;

/**
 * The application class named in the manifest. It keeps the application context for code that
 * runs without an activity at hand.
 */
public class VtigerApp extends Application {

	private static Context sApplicationContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sApplicationContext = getApplicationContext();
	}

	/**
	 * @return the application context, or null before onCreate has run.
	 */
	public static Context applicationContext() {
		return sApplicationContext;
	}
}
