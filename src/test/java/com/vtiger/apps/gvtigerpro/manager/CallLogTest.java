/*
 * Tests phone call logging, driven by phone state broadcasts. An incoming number from a known CRM
 * record shows a toast and, while logging is on, is saved as a "Mobile Call" event linked to that
 * record. The logging switch is a home menu item whose title and the stored logPhoneCalls flag
 * follow each other. call sends the ringing, off-hook and idle states in order, and stored reads
 * the newest logged call.
 */
package com.vtiger.apps.gvtigerpro.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.vtiger.apps.gvtigerpro.AppFlow;
import com.vtiger.apps.gvtigerpro.common.ResultSet;
import com.vtiger.apps.gvtigerpro.controllers.homeview.HomeViewController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import crmserver.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

	/**
	 * The menu item id of the call log switch on the home screen.
	 */
	private static final int LOG_PHONE_CALLS = 5;
	/**
	 * Newest first, so stored reads the call logged last.
	 */
	private static final String MOBILE_CALLS = "vtiger_mod_Calendar WHERE activitytype='Mobile Call' ORDER BY _offlineid DESC";

	private CrmServer server;

	@Before
	public void setUp() throws Exception {
		server = AppFlow.server(50);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void callWithAContactIsLoggedOnlyWhileCallLoggingIsOn() {
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		// Logging starts out on, so the first click turns it off and stores "0".
		assertEquals("Disable call log", menuTitle(home));
		shadowOf(home).clickMenuItem(LOG_PHONE_CALLS);
		assertEquals("0", stored("logPhoneCalls", "vtiger_login"));
		assertEquals("Enable call log", menuTitle(home));

		// John Smith's mobile, written otherwise; the phone book does not hold it.
		call(home, "+1 (555) 0199");
		// The caller is still announced while logging is off, but no call event is saved.
		assertEquals("Incoming call : John Smith", ShadowToast.getTextOfLatestToast());
		assertNull(stored("id", MOBILE_CALLS));

		shadowOf(home).clickMenuItem(LOG_PHONE_CALLS);
		assertEquals("1", stored("logPhoneCalls", "vtiger_login"));
		call(home, "+1 (555) 0199");
		// The event id comes from the server, so the call was saved remotely before it was stored
		// locally.
		assertTrue(stored("id", MOBILE_CALLS).startsWith("18x")); // saved at the server
		assertTrue(stored("subject", MOBILE_CALLS).startsWith("Call with John Smith at "));
		assertEquals("Held", stored("eventstatus", MOBILE_CALLS));
		assertTrue(stored("contact_id", MOBILE_CALLS).startsWith("{\"value\":\"12x4\""));
		assertFalse(stored("assigned_user_id", MOBILE_CALLS).isEmpty());
	}

	@Test
	public void otherNumbersAreMatchedOrLeftAlone() {
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		call(home, "+1 555 0999"); // nobody's
		// An unmatched number gives neither a toast nor a logged call.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(stored("id", MOBILE_CALLS));

		call(home, "+1 (555) 0100"); // Acme Corporation's phone: an Account is the event's Related To
		assertEquals("Incoming call : Acme Corporation", ShadowToast.getTextOfLatestToast());
		assertTrue(stored("subject", MOBILE_CALLS).startsWith("Call with Acme Corporation at "));
		// A number that belongs to an account links the event through parent_id rather than
		// contact_id.
		assertTrue(stored("parent_id", MOBILE_CALLS).startsWith("{\"value\":\"11x1\""));
		// contact_id may be null here, so String.valueOf turns it into "null" instead of throwing.
		assertFalse(String.valueOf(stored("contact_id", MOBILE_CALLS)).contains("11x1"));

		// A number the phone book holds gives no tip, but the call is still logged.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public void close() {
			}
		});
		// The toast record is cleared so the null check below only sees toasts from this call.
		ShadowToast.reset();
		call(home, "+1 555 0199");
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(stored("subject", MOBILE_CALLS).startsWith("Call with John Smith at "));
	}

	/** The phone rings with the number, is taken and hung up. */
	private static void call(Context context, String number) {
		// All three states are sent in this order because logging follows a whole call, from
		// ringing through off-hook to idle.
		broadcast(context, TelephonyManager.EXTRA_STATE_RINGING, number);
		broadcast(context, TelephonyManager.EXTRA_STATE_OFFHOOK, number);
		broadcast(context, TelephonyManager.EXTRA_STATE_IDLE, number);
	}

	private static void broadcast(Context context, String state, String number) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		context.sendBroadcast(intent);
		// Idling after each broadcast lets the receiver finish its work before the next state
		// arrives.
		AppFlow.idle();
	}

	private static String menuTitle(HomeViewController home) {
		// A fresh menu is created and prepared each time, so the title reflects the current
		// logging flag.
		RoboMenu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		return menu.findItem(LOG_PHONE_CALLS).getTitle().toString();
	}

	private static String stored(String column, String tableWhere) {
		// tableWhere carries its own filter and order, and only the first row's column is
		// returned, or null when there are no rows.
		ResultSet rs = StoreManager.defaultStore().execute("SELECT " + column + " FROM " + tableWhere);
		String value = rs.next() ? rs.getString(column) : null;
		rs.close();
		return value;
	}
}
