package com.vtiger.apps.gvtigerpro.controllers.alertview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vtiger.apps.gvtigerpro.AppFlow;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.controllers.homeview.HomeViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview.ModuleListViewController;
import com.vtiger.apps.gvtigerpro.models.alert.AlertModel;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import crmserver.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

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
	public void editStoresAlertsThatShowTheirCountsAndOpenTheirRecords() {
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");

		tap(home, 0);
		AlertViewController alerts = AppFlow.next(home);
		assertEquals("No alert configured.", text(row(alerts, 0), android.R.id.text1));

		clickMenu(alerts, AlertViewController.OPTIONS_MENU_EDIT_ID);
		AlertViewEditController edit = AppFlow.next(alerts);
		assertEquals(3, list(edit).getAdapter().getCount());
		assertEquals("Hot leads", text(row(edit, 0), android.R.id.text1));
		assertEquals(R.drawable.uikit_btn_radio_off, icon(row(edit, 0)));
		tap(edit, 0);
		tap(edit, 2);
		tap(edit, 1);
		tap(edit, 2);
		assertEquals(R.drawable.uikit_btn_radio_on, icon(row(edit, 0)));
		assertEquals(R.drawable.uikit_btn_radio_off, icon(row(edit, 2)));
		assertEquals(2, AlertModel.retrieveModelsOffline().size());
		clickMenu(edit, AlertViewEditController.OPTION_MENU_DONE_ID);
		assertTrue(edit.isFinishing());

		tap(home, 0);
		alerts = AppFlow.next(home);
		assertEquals(2, list(alerts).getAdapter().getCount());
		assertEquals("Hot leads", text(row(alerts, 0), android.R.id.text1));
		assertEquals("2", text(row(alerts, 0), R.id.badge_text));
		assertEquals("Tasks not started", text(row(alerts, 1), android.R.id.text1));

		Map<String, String> lead = new HashMap<>();
		lead.put("lastname", "Newcomer");
		lead.put("company", "Fresh Ltd");
		lead.put("leadstatus", "Hot");
		server.save("Leads", "", lead);
		clickMenu(alerts, AlertViewController.OPTIONS_MENU_REFRESH_ID);
		assertEquals("3", text(row(alerts, 0), R.id.badge_text));
		assertEquals("3", AlertModel.retrieveModelsOffline().get(0).message());

		tap(alerts, 0);
		ModuleListViewController leads = AppFlow.next(alerts);
		assertEquals(3, list(leads).getAdapter().getCount());
		assertTrue(alerts.isFinishing());
	}

	@Test
	public void offlineEditAndAlertRowsOnlyTellThereIsNoNetwork() {
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		tap(home, 0);
		AlertViewController alerts = AppFlow.next(home);
		clickMenu(alerts, AlertViewController.OPTIONS_MENU_EDIT_ID);
		AlertViewEditController edit = AppFlow.next(alerts);
		tap(edit, 0);
		clickMenu(edit, AlertViewEditController.OPTION_MENU_DONE_ID);
		tap(home, 0);
		alerts = AppFlow.next(home);

		ConnectivityManager connectivity = (ConnectivityManager) alerts.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		clickMenu(alerts, AlertViewController.OPTIONS_MENU_EDIT_ID);
		assertEquals("Device has no network access", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		tap(alerts, 0);
		assertEquals("Device has no network access", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(alerts).getNextStartedActivity());
		assertFalse(alerts.isFinishing());
		ShadowToast.reset();
		tap(home, 0);
		assertEquals("Device has no network access", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	private static void clickMenu(Activity activity, int id) {
		activity.onCreateOptionsMenu(new RoboMenu(activity));
		shadowOf(activity).clickMenuItem(id);
		AppFlow.idle();
	}

	private static ListView list(Activity activity) {
		return find(activity.getWindow().getDecorView());
	}

	private static ListView find(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View row(Activity activity, int position) {
		ListView list = list(activity);
		return list.getAdapter().getView(position, null, list);
	}

	private static void tap(Activity activity, int position) {
		ListView list = list(activity);
		list.performItemClick(row(activity, position), position, position);
		AppFlow.idle();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}
}
