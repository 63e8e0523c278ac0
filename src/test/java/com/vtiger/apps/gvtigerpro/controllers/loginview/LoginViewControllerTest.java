/*
 * Tests the login screen against a local CRM server. It covers rejected and incomplete forms,
 * logins without a network, and resetting the app from MainActivity's menu. Offline cases clear
 * the active network info on the application's connectivity manager. The reset test reads the
 * store directly through count, which takes a table name and an optional where clause.
 */
package com.vtiger.apps.gvtigerpro.controllers.loginview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.vtiger.apps.gvtigerpro.AppFlow;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.TestSupport;
import com.vtiger.apps.gvtigerpro.common.ResultSet;
import com.vtiger.apps.gvtigerpro.controllers.MainActivity;
import com.vtiger.apps.gvtigerpro.controllers.homeview.HomeViewController;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import crmserver.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class LoginViewControllerTest {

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
	public void rejectedLoginsShowWhyAndReturnToTheForm() {
		MainActivity main = AppFlow.main();
		AppFlow.pressLogin(main, server.url(), "admin", "wrong");
		assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());
		// After a rejected password the form stays up and no sync activity starts.
		assertNotNull(main.findViewById(R.id.login_button));
		assertNull(shadowOf(main).peekNextStartedActivity());

		// Each entry holds url, username, password and the field the toast should name; a username
		// of a single space counts as empty.
		String[][] forms = {{"", "admin", "admin", "url"}, {server.url(), " ", "admin", "username"}, {server.url(), "admin", "", "password"}};
		for (String[] form : forms) {
			// Cleared each round so showedToast sees only this attempt's toast.
			ShadowToast.reset();
			AppFlow.pressLogin(main, form[0], form[1], form[2]);
			assertTrue(ShadowToast.showedToast("Please enter " + form[3]));
			assertNotNull(main.findViewById(R.id.login_button));
		}
	}

	@Test
	public void offlineLoginNeedsASavedLogin() {
		setOffline();
		MainActivity main = AppFlow.main();
		// No earlier login is stored in this test, so there is nothing to fall back on offline.
		AppFlow.pressLogin(main, server.url(), "admin", "admin");
		assertEquals("Device has no network access.", ShadowToast.getTextOfLatestToast());
		assertNotNull(main.findViewById(R.id.login_button));
	}

	@Test
	public void savedLoginReachesHomeOffline() throws Exception {
		AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		// The first login ran online; the second runs offline after a process state reset, so it
		// reaches home from what was stored.
		TestSupport.resetProcessState();
		setOffline();

		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		assertEquals("Organizations", ModuleModel.modelWithName("Accounts").label());
		// The list has 6 fixed rows plus one per stored module, for example 12 rows for 6 modules.
		assertEquals(6 + ModuleModel.models().size(), home.tableview_numberOfRowsInSection(null, 0));
	}

	@Test
	public void resetupDeletesStoredDataKeepsTermsAndRedrawsForm() {
		MainActivity main = AppFlow.main();
		AppFlow.loginToHome(main, server, "admin", "admin");
		RoboMenu menu = new RoboMenu(main);
		// Prepare fills the menu before item 0 is chosen. The dialog's positive button confirms
		// the reset.
		main.onPrepareOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(0));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs queued work so the reset finishes before the store is read.
		AppFlow.idle();

		assertFalse(StoreManager.defaultStore().tableExists("vtiger_mod_Accounts", false));
		assertEquals(0, count("vtiger_login"));
		assertEquals(0, count("vtiger_modules"));
		// Exactly one app row remains with the terms agreed, so the reset keeps that choice.
		assertEquals(1, count("vtiger_app WHERE tosAgreed='true'"));
		EditText url = (EditText) main.findViewById(R.id.login_url);
		assertEquals("", url.getText().toString());
		assertEquals("crm.example", url.getHint().toString());
	}

	private static int count(String from) {
		// The from text is placed after FROM, so callers may append a WHERE clause. COUNT(*)
		// always yields one row, so the result of next is not checked.
		ResultSet rs = StoreManager.defaultStore().execute("SELECT COUNT(*) AS n FROM " + from);
		rs.next();
		int n = rs.getInt("n");
		rs.close();
		return n;
	}

	private static void setOffline() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how these tests make the device offline.
		shadowOf(manager).setActiveNetworkInfo(null);
	}
}
