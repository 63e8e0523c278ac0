package com.vtiger.apps.gvtigerpro;

/**
 * Application-wide settings.
 */
public class Config {

	/** The device's ANDROID_ID, set by MainActivity.captureHardwareId(). */
	public static String HARDWARE_ID;
}
