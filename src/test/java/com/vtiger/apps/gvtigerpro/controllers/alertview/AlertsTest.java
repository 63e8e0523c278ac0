/*
 * Drives the alert screens against the CRM server with a page size of 50. It covers choosing
 * alerts on the edit screen, the counts shown on the alert list, a refresh after a new lead is
 * saved on the server, opening an alert's records, the no-network toasts, and a second refresh
 * while a fetch is still in flight. Each test logs in through AppFlow, and
 * alertsWithTheFirstChosen prepares one chosen alert.
 */
package com.vtiger.apps.gvtigerpro.controllers.alertview;

import static com.vtiger.apps.gvtigerpro.AppFlow.list;
import static com.vtiger.apps.gvtigerpro.AppFlow.menu;
import static com.vtiger.apps.gvtigerpro.AppFlow.row;
import static com.vtiger.apps.gvtigerpro.AppFlow.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.vtiger.apps.gvtigerpro.AppFlow;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.controllers.homeview.HomeViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview.ModuleListViewController;
import com.vtiger.apps.gvtigerpro.models.alert.AlertModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import crmserver.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	private CrmServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new server and fresh process state; tearDown stops the server so the
		// next test starts clean.
		server = AppFlow.server(50);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void editStoresAlertsThatShowTheirCountsAndOpenTheirRecords() {
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");

		tap(home, 0);
		AlertViewController alerts = AppFlow.next(home);
		// With no alerts stored, the list shows a single placeholder row.
		assertEquals("No alert configured.", text(row(alerts, 0), android.R.id.text1));

		menu(alerts, AlertViewController.OPTIONS_MENU_EDIT_ID);
		AlertViewEditController edit = AppFlow.next(alerts);
		// The edit list shows the three alerts the server offers.
		assertEquals(3, list(edit).getAdapter().getCount());
		assertEquals("Hot leads", text(row(edit, 0), android.R.id.text1));
		assertEquals(R.drawable.uikit_btn_radio_off, icon(row(edit, 0)));
		// The taps go 0, 2, 1, 2, so row 2 is turned on and then off again and rows 0 and 1 end up
		// chosen. Each tap is stored at once, which gives two saved alerts even before Done.
		tap(edit, 0);
		tap(edit, 2);
		tap(edit, 1);
		tap(edit, 2);
		assertEquals(R.drawable.uikit_btn_radio_on, icon(row(edit, 0)));
		assertEquals(R.drawable.uikit_btn_radio_off, icon(row(edit, 2)));
		assertEquals(2, AlertModel.retrieveModelsOffline().size());
		menu(edit, AlertViewEditController.OPTION_MENU_DONE_ID);
		assertTrue(edit.isFinishing());

		tap(home, 0);
		alerts = AppFlow.next(home);
		assertEquals(2, list(alerts).getAdapter().getCount());
		assertEquals("Hot leads", text(row(alerts, 0), android.R.id.text1));
		// The badge shows the alert's record count as fetched from the server.
		assertEquals("2", text(row(alerts, 0), R.id.badge_text));
		assertEquals("Tasks not started", text(row(alerts, 1), android.R.id.text1));

		Map<String, String> lead = new HashMap<>();
		lead.put("lastname", "Newcomer");
		lead.put("company", "Fresh Ltd");
		lead.put("leadstatus", "Hot");
		// Saved on the server alone; the app sees the new lead only through the refresh below.
		server.save("Leads", "", lead);
		menu(alerts, AlertViewController.OPTIONS_MENU_REFRESH_ID);
		// The extra hot lead raises the count from 2 to 3, and the refresh also stores 3 as the
		// model's message.
		assertEquals("3", text(row(alerts, 0), R.id.badge_text));
		assertEquals("3", AlertModel.retrieveModelsOffline().get(0).message());

		tap(alerts, 0);
		ModuleListViewController leads = AppFlow.next(alerts);
		assertEquals(3, list(leads).getAdapter().getCount());
		// Opening an alert's records finishes the alert screen, and the lead list shows all three
		// matching leads.
		assertTrue(alerts.isFinishing());
	}

	@Test
	public void offlineEditAndAlertRowsOnlyTellThereIsNoNetwork() {
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		AlertViewController alerts = alertsWithTheFirstChosen(home);

		ConnectivityManager connectivity = (ConnectivityManager) alerts.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		menu(alerts, AlertViewController.OPTIONS_MENU_EDIT_ID);
		assertEquals("Device has no network access", ShadowToast.getTextOfLatestToast());
		// Reset so that each later toast check sees only the toast from its own action.
		ShadowToast.reset();
		tap(alerts, 0);
		assertEquals("Device has no network access", ShadowToast.getTextOfLatestToast());
		// The row tap starts nothing and leaves the screen open.
		assertNull(shadowOf(alerts).getNextStartedActivity());
		assertFalse(alerts.isFinishing());
		ShadowToast.reset();
		tap(home, 0);
		// Home's alert row applies the same network check before it starts anything.
		assertEquals("Device has no network access", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void refreshDuringAFetchKeepsOneFetchInFlightAndTheEndLetsTheScreenSleep() {
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		AlertViewController alerts = alertsWithTheFirstChosen(home);

		List<Runnable> fetches = new ArrayList<>();
		// Tasks are collected instead of run, so the first refresh's fetch is still pending when
		// the second refresh comes.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		menu(alerts, AlertViewController.OPTIONS_MENU_REFRESH_ID);
		menu(alerts, AlertViewController.OPTIONS_MENU_REFRESH_ID);
		// Only one fetch is queued, because a refresh made while a fetch is pending starts none.
		assertEquals(1, fetches.size());
		// Tasks run inline again before the held fetch runs, so anything it starts also finishes
		// at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		fetches.get(0).run();
		AppFlow.idle();
		assertEquals("2", text(row(alerts, 0), R.id.badge_text));
		// Once the fetch has ended, the keep-screen-on flag is no longer set.
		assertEquals(0, alerts.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/** Chooses the first alert on the edit screen, then opens the alerts again from home. */
	private static AlertViewController alertsWithTheFirstChosen(HomeViewController home) {
		tap(home, 0);
		AlertViewController alerts = AppFlow.next(home);
		menu(alerts, AlertViewController.OPTIONS_MENU_EDIT_ID);
		AlertViewEditController edit = AppFlow.next(alerts);
		tap(edit, 0);
		// Done saves the choice and finishes edit; home then opens a new alerts screen that lists
		// the chosen alert.
		menu(edit, AlertViewEditController.OPTION_MENU_DONE_ID);
		tap(home, 0);
		return AppFlow.next(home);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int icon(View row) {
		// getCreatedFromResId gives the resource the radio icon was built from, which tells the on
		// and off states apart.
		return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}
}
