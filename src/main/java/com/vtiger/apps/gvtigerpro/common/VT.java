/*
 * Integer codes that activities pass to each other as request and result codes for the login,
 * sync, camera, gallery and phonebook steps.
 */
package com.vtiger.apps.gvtigerpro.common;

public final class VT {
	public static final class activity {
		public static final int login_start = 1;
		public static final int login_done = 2;
		public static final int login_failed = 3;

		public static final int sync_start = 4;
		public static final int sync_done = 5;

		public static final int gallery_view = 16;
		public static final int camera_start = 17;
		public static final int photo_capture = 18;
		public static final int phonebook_view = 19;
	}
}
