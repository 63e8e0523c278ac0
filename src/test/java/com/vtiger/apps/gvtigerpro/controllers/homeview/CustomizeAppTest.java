/*
 * Drives the app through Robolectric against a local CRM server to check the customize-app menu
 * item. The first test logs in step by step: it captures the sync intent, moves to the sync
 * activity, hands that activity's result back to MainActivity and then reaches home. It then turns
 * customization on and off, checking the title, the stored company row and the login logo. The
 * second test shows that the item is absent after a normal login. The helpers read the menu, a
 * freshly started login screen and the company-details table.
 */
package com.vtiger.apps.gvtigerpro.controllers.homeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.vtiger.apps.gvtigerpro.AppFlow;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.common.ResultSet;
import com.vtiger.apps.gvtigerpro.controllers.MainActivity;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import crmserver.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class CustomizeAppTest {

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
	public void customizeShowsTheCompanyAndRemovingRestoresThePlainTitle() {
		MainActivity main = AppFlow.main();
		AppFlow.pressLogin(main, server.url() + "/od1.crm.example", "admin", "admin");
		// Peeked, not taken, before AppFlow.next, so the same intent can be handed back with the
		// sync result.
		Intent started = shadowOf(main).peekNextStartedActivity();
		Activity sync = AppFlow.next(main);
		AppFlow.returnResult(main, sync, started);
		HomeViewController home = AppFlow.next(main);
		assertEquals("Vtiger", home.getTitle().toString());

		assertEquals("Customize App", menuTitle(home));
		// The same menu id both customizes and removes. Only customizing shows a confirmation
		// dialog, so the removal below clicks no dialog.
		shadowOf(home).clickMenuItem(HomeViewController.OPTION_MENU_CUSTOMIZE_APP);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs queued work so the toast, title and stored row are updated before the asserts.
		AppFlow.idle();
		assertEquals("App customized successfully", ShadowToast.getTextOfLatestToast());
		assertEquals("Example Sales Ltd", home.getTitle().toString());
		assertEquals("Example Sales Ltd", stored("organizationname"));
		assertEquals("1", stored("customized"));
		// The logo comes from a newly started login screen, so this checks what persists beyond
		// the current activity.
		Bitmap logo = ((BitmapDrawable) loginLogo().getDrawable()).getBitmap();
		assertEquals(180, logo.getWidth());
		assertEquals(80, logo.getHeight());

		assertEquals("Remove Customization", menuTitle(home));
		shadowOf(home).clickMenuItem(HomeViewController.OPTION_MENU_CUSTOMIZE_APP);
		assertEquals("Vtiger", home.getTitle().toString());
		assertEquals("0", stored("customized"));
		// After removal the logo is the packaged drawable resource again rather than a bitmap.
		assertEquals(R.drawable.vtiger_cloud, shadowOf(loginLogo().getDrawable()).getCreatedFromResId());
	}

	@Test
	public void customizeIsNotOfferedForAnotherServer() {
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		// Null means menuTitle found no item with that id after prepare.
		assertNull(menuTitle(home));
	}

	/** Opens the home menu as the user does and returns the customization item's title. */
	private static String menuTitle(HomeViewController home) {
		// A fresh menu on each call: create adds the item and prepare sets its title from the
		// current state, so calling both mirrors opening the menu.
		RoboMenu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		return menu.findItem(HomeViewController.OPTION_MENU_CUSTOMIZE_APP) == null ? null
				: menu.findItem(HomeViewController.OPTION_MENU_CUSTOMIZE_APP).getTitle().toString();
	}

	/** The logo on the login screen of the app started anew. */
	private static ImageView loginLogo() {
		return (ImageView) AppFlow.main().findViewById(R.id.imageView1);
	}

	private static String stored(String column) {
		// The column is spliced into the SQL text. Only the first row is read, and null is
		// returned when the table has no row.
		ResultSet rs = StoreManager.defaultStore().execute("SELECT " + column + " FROM vtiger_settings_companydetails");
		String value = rs.next() ? rs.getString(column) : null;
		rs.close();
		return value;
	}
}
