/*
 * Tests push notifications end to end against a fake CRM server: login, subscribing the device,
 * choosing workflows on the notifications screen, and handling incoming pushes. Each test starts a
 * fresh server in setUp and stops it in tearDown. The local loginToHome drives the login and the
 * first sync, and push and runStartedService run GCMIntentService synchronously on a given intent.
 * devices() reads the server's private map of registered devices, so tests can check subscribing
 * and unsubscribing.
 */
package com.vtiger.apps.gvtigerpro.controllers.notificationview;

import static com.vtiger.apps.gvtigerpro.AppFlow.list;
import static com.vtiger.apps.gvtigerpro.AppFlow.row;
import static com.vtiger.apps.gvtigerpro.AppFlow.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.vtiger.apps.gvtigerpro.AppFlow;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.controllers.MainActivity;
import com.vtiger.apps.gvtigerpro.controllers.homeview.HomeViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.leads.detailview.LeadsDetailViewController;
import com.vtiger.apps.gvtigerpro.gcm.service.GCMIntentService;
import com.vtiger.apps.gvtigerpro.models.notification.NotificationModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import crmserver.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private CrmServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = AppFlow.server(50);
		app = RuntimeEnvironment.getApplication();
		// The device id is pinned so that devices() can look up the subscription under a known
		// key.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-6");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void switchesLoadWorkflowsByModuleAndStoreTheChosenOnes() {
		HomeViewController home = loginToHome(AppFlow.main());
		tap(home, 2);
		NotificationViewController view = AppFlow.next(home);
		// With notifications switched off, opening the screen shows this hint, and only the two
		// rows above the workflow list are shown.
		assertEquals("Turn on notifications to get Vtiger updates", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list(view).getAdapter().getCount());
		// Stored before the master switch is turned on, so the test can show that switching on
		// removes choices the server no longer lists.
		NotificationModel dropped = new NotificationModel(); // a choice of a workflow the server has since dropped
		dropped.setValue("9", "notificationid");
		dropped.save();

		// Turning on the master switch at row 1 loads the server's workflows under module header
		// rows, giving 8 rows. It also deletes every stored choice, including the dropped one, so
		// no workflow starts out enabled.
		flip(view, 1);
		assertEquals(8, list(view).getAdapter().getCount());
		assertFalse(NotificationModel.isEnabled("9"));
		assertTrue(NotificationModel.allDBModels().isEmpty());
		assertEquals("Leads", ((TextView) row(view, 2).findViewById(R.id.list_header_title)).getText().toString());
		assertEquals("New lead assigned", text(row(view, 3)));
		assertEquals("Opportunity closed", text(row(view, 5)));
		assertEquals("Event reminder", text(row(view, 7)));
		assertFalse(toggle(view, 3).isChecked());

		// Rows 3 and 7 are switched on once and row 5 twice. Only workflows "1" and "2" stay
		// stored, and "3" ends off, so each flip writes or deletes its choice at once.
		flip(view, 3);
		flip(view, 7);
		flip(view, 5);
		flip(view, 5);
		assertTrue(NotificationModel.isEnabled("1"));
		assertTrue(NotificationModel.isEnabled("2"));
		assertFalse(NotificationModel.isEnabled("3"));
		assertTrue(toggle(view, 7).isChecked());

		// Turning the master switch off shrinks the list back to its two rows and forgets the
		// stored workflows.
		flip(view, 1);
		assertEquals(2, list(view).getAdapter().getCount());
		assertFalse(NotificationModel.isEnabled("1"));
		assertFalse(NotificationModel.isEnabled("2"));
	}

	@Test
	public void homeSubscribesAndResetupUnsubscribes() {
		MainActivity main = AppFlow.main();
		HomeViewController home = loginToHome(main);
		// Logging in starts the subscription service, and running it registers this device with a
		// non-empty token.
		runStartedService();
		assertEquals(Collections.singleton("device-6"), devices().keySet());
		assertTrue(devices().get("device-6").length() > 0);

		// The home screen's first menu item finishes home. The main screen's first item then asks
		// for confirmation, and after a positive answer the next service run leaves the server
		// with no devices.
		home.onCreateOptionsMenu(new RoboMenu(home));
		shadowOf(home).clickMenuItem(0);
		assertTrue(home.isFinishing());
		assertTrue(main.onPrepareOptionsMenu(new RoboMenu(main)));
		shadowOf(main).clickMenuItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
		runStartedService();
		assertTrue(devices().isEmpty());
	}

	@Test
	public void anotherServerHidesTheRowAndDoesNotSubscribe() {
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		// Logging in through AppFlow.loginToHome starts no service, and the notifications row is
		// collapsed to a height of 1 pixel instead of being removed.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, row(home, 2).getLayoutParams().height);
		assertTrue(devices().isEmpty());
	}

	@Test
	public void aPushForAStoredWorkflowStoresTheRecordAndNotifiesWithItsDetailView() {
		HomeViewController home = loginToHome(AppFlow.main());
		tap(home, 2);
		NotificationViewController view = AppFlow.next(home);
		// Only workflow "1" is enabled, so the push below for workflow "3" must post nothing.
		flip(view, 1);
		flip(view, 3);

		// Renaming the lead on the server checks that the push refetches the record instead of
		// reusing the local copy.
		server.save("Leads", "10x7", Map.of("lastname", "Brownstone"));
		push("3", "Potentials", "13x10");
		push("1", "Leads", "10x7");
		// Only the push for the stored workflow posted a notification.
		List<Notification> posted = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		// The notification's content intent opens the lead's detail view, whose title shows the
		// name fetched from the server.
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		LeadsDetailViewController detail = Robolectric.buildActivity(LeadsDetailViewController.class, open).setup().get();
		assertEquals("Alice Brownstone", detail.getTitle().toString());

		// The Leads row is found by scanning down from row 6, so the test does not depend on how
		// many module rows come before it.
		int leadsRow = 6;
		while (!"Leads".equals(text(row(home, leadsRow)))) {
			leadsRow++;
		}
		tap(home, leadsRow);
		Activity leads = AppFlow.next(home);
		// The lead's old name is gone and its new name appears exactly once, so the pushed record
		// replaced the local row instead of adding a second one.
		int brownstones = 0;
		for (int i = 0; i < list(leads).getAdapter().getCount(); i++) {
			String label = text(row(leads, i));
			assertFalse(label, label.equals("Alice Brown"));
			brownstones += label.equals("Alice Brownstone") ? 1 : 0;
		}
		assertEquals(1, brownstones);
		assertTrue(leadLabels(home, leadsRow).contains("Bob Green"));

		// A pushed record that the server no longer holds is not shown, and its local row goes.
		server.delete("10x8");
		// A push for a record deleted on the server posts no new notification, and the lead
		// disappears from the local list.
		push("1", "Leads", "10x8");
		assertEquals(1, shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
		assertFalse(leadLabels(home, leadsRow).contains("Bob Green"));
	}

	/**
	 * Opens the Leads list from home and returns every row label, so a test can check whether a
	 * record is still shown.
	 */
	private static List<String> leadLabels(HomeViewController home, int leadsRow) {
		tap(home, leadsRow);
		Activity leads = AppFlow.next(home);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list(leads).getAdapter().getCount(); i++) {
			labels.add(text(row(leads, i)));
		}
		return labels;
	}

	/**
	 * Logs in at a path under the fake server, waits for the sync activity that login starts,
	 * returns its result to the main activity, and returns the home screen that follows. Only
	 * logins made this way show the notifications row and start the subscription service in these
	 * tests.
	 */
	private HomeViewController loginToHome(MainActivity main) {
		AppFlow.pressLogin(main, server.url() + "/od1.crm.example", "admin", "admin");
		Intent started = shadowOf(main).peekNextStartedActivity();
		Activity sync = AppFlow.next(main);
		AppFlow.returnResult(main, sync, started);
		return AppFlow.next(main);
	}

	/**
	 * Builds the same intent a GCM push would deliver, with the workflow id, module, record id and
	 * an update operation, and handles it on the calling thread so its effects can be asserted
	 * right away.
	 */
	private void push(String notificationId, String module, String record) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("notificationid", notificationId)
				.putExtra("message", "Changed").putExtra("module", module).putExtra("record", record).putExtra("optype", "update");
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	/**
	 * Takes the next service intent the app started and runs it on GCMIntentService directly,
	 * because Robolectric only records started services and does not run them.
	 */
	private void runStartedService() {
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> devices() {
		try {
			java.lang.reflect.Field field = CrmServer.class.getDeclaredField("devices");
			field.setAccessible(true);
			return (Map<String, String>) field.get(server);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static ToggleButton toggle(Activity activity, int position) {
		return (ToggleButton) row(activity, position).findViewById(R.id.compoundbutton);
	}

	/**
	 * Clicks the row's toggle, then idles so its background work has finished before the next
	 * assertion.
	 */
	private static void flip(Activity activity, int position) {
		toggle(activity, position).performClick();
		AppFlow.idle();
	}

	/**
	 * Reads the label in a row's standard text1 view.
	 */
	private static String text(View row) {
		return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
	}
}
