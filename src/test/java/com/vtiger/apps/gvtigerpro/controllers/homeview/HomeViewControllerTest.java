/*
 * Covers the home screen's synchronize row and options menu after a full login to a local CRM
 * server. Every test starts logged in, and setUp keeps the active network info so a test can go
 * offline with null and come back later. The sync test prepares a record saved offline, a server
 * rename, a server delete and a local-only edit. It then checks how one sync reconciles them and
 * the time shown under row 4. Other tests cover the offline tip, an unreachable server, sign-out
 * and the feedback intent.
 */
package com.vtiger.apps.gvtigerpro.controllers.homeview;

import static com.vtiger.apps.gvtigerpro.AppFlow.synchronize;
import static com.vtiger.apps.gvtigerpro.controllers.homeview.LoginSyncTest.stored;
import static com.vtiger.apps.gvtigerpro.controllers.homeview.LoginSyncTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vtiger.apps.gvtigerpro.AppFlow;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.controllers.MainActivity;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;
import com.vtiger.apps.gvtigerpro.manager.VtigerManager;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import crmserver.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class HomeViewControllerTest {

	private CrmServer server;
	private MainActivity main;
	private HomeViewController home;
	private NetworkInfo network;

	@Before
	public void setUp() throws Exception {
		server = AppFlow.server(50);
		main = AppFlow.main();
		home = AppFlow.loginToHome(main, server, "admin", "admin");
		// Kept so the sync test can restore this exact network after going offline.
		network = connectivity().getActiveNetworkInfo();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void synchronizeRowPullsChangesSinceTokenPushesOfflineRecordsAndShowsSyncTime() {
		// With no active network, the record saved below is stored as an offline change.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		ModuleRecordModel record = ModuleModel.modelWithName("Accounts").prepareRecordModelWithStructure(true);
		record.setDefaults();
		((ModuleFieldModel) record.field("accountname")).setValue("Made Offline");
		// Saved while offline, so the next sync should push it.
		VtigerManager.defaultManager().saveModuleRecord(record);
		shadowOf(connectivity()).setActiveNetworkInfo(network);
		server.save("Accounts", "11x1", Map.of("accountname", "Acme Renamed"));
		server.delete("11x2");
		// Written straight to the store, so it is neither an offline record nor a server change.
		StoreManager.defaultStore().execute("UPDATE vtiger_mod_Accounts SET accountname='Changed here' WHERE id='11x3'").close();

		// The same 5 is asserted when the server is down, so this count does not depend on the
		// server answering.
		assertEquals(5, synchronize(home));

		assertEquals("Acme Renamed", value("Accounts", "11x1", "accountname"));
		assertNull(value("Accounts", "11x2", "accountname"));
		// The server has no change for 11x3, so the sync keeps the local edit.
		assertEquals("Changed here", value("Accounts", "11x3", "accountname"));
		// After the push, the offline row carries an id of 11x followed by at least two digits,
		// the first one nonzero, and its offline flag is 0, for example '11x53 0'.
		assertTrue(stored("Accounts", "accountname=?", "id || ' ' || _offlineModified", "Made Offline").matches("11x[1-9]\\d+ 0"));
		String today = new SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date());
		// The sync row's subtitle shows the day as dd-MM-yyyy and a 12-hour time with AM or PM.
		assertTrue(detail(4), detail(4).matches(today + " \\d\\d:\\d\\d:\\d\\d (AM|PM)"));
	}

	@Test
	public void synchronizeRowOfflineShowsTipAndOfflineSummary() {
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		ListView rows = AppFlow.list(home);
		// Row 4 is the synchronize row; performItemClick passes 4 as both position and id.
		rows.performItemClick(rows.getAdapter().getView(4, null, rows), 4, 4);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals("Device has no network access.", ShadowToast.getTextOfLatestToast());
		assertEquals("offline", detail(4));
	}

	@Test
	public void syncEndsWhenTheServerCannotBeReached() {
		server.stop();
		// An unreachable server still ends the sync with the same result as a normal run.
		assertEquals(5, synchronize(home));
	}

	@Test
	public void signoutClearsPasswordAndReturnsToLoginForm() {
		// The menu is created first so clickMenuItem can find the sign-out item.
		home.onCreateOptionsMenu(new RoboMenu(home));
		shadowOf(home).clickMenuItem(HomeViewController.OPTION_MENU_SIGNOUT_ID);
		assertTrue(home.isFinishing());
		// Sign-out blanks the saved password but keeps the login row, which the username check
		// below relies on.
		assertEquals("", value("login", "1", "password"));
		new Instrumentation().callActivityOnResume(main);
		assertEquals("", ((EditText) main.findViewById(R.id.login_password)).getText().toString());
		assertEquals("admin", ((EditText) main.findViewById(R.id.login_username)).getText().toString());
	}

	@Test
	public void feedbackOpensMailIntent() {
		home.onCreateOptionsMenu(new RoboMenu(home));
		shadowOf(home).clickMenuItem(HomeViewController.OPTION_MENU_SEND_FEEDBACK);
		Intent mail = shadowOf(home).getNextStartedActivity();
		// Feedback goes out as a VIEW intent with a mailto URI.
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:support@crm.example", mail.getDataString());
	}

	/**
	 * Builds the row's view afresh from the adapter and reads its text2 subtitle.
	 */
	private String detail(int row) {
		ListView rows = AppFlow.list(home);
		return ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(android.R.id.text2)).getText().toString();
	}

	/**
	 * The application-wide manager, so the shadow's active network also applies to the code under
	 * test.
	 */
	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
