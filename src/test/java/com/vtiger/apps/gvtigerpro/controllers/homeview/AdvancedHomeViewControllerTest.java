/*
 * Checks the grid home screen after a real login and sync. It covers the last-sync caption, the
 * Alerts and Today's Calendar tiles, one tile per module with its label and icon, the screen each
 * tile opens, and the menu items that force a sync, open sync settings and sign out. The grid is
 * built from an explicit intent with home as its context, and the helpers read the intent each
 * action started.
 */
package com.vtiger.apps.gvtigerpro.controllers.homeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.vtiger.apps.gvtigerpro.AppFlow;
import com.vtiger.apps.gvtigerpro.common.IntentEx;
import com.vtiger.apps.gvtigerpro.common.ResultSet;
import com.vtiger.apps.gvtigerpro.controllers.alertview.AlertViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.listview.CalendarListViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.listview.TodaysCalendarListViewController;
import com.vtiger.apps.gvtigerpro.controllers.syncsettingsview.SyncSettingsViewController;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import crmserver.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class AdvancedHomeViewControllerTest {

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
	public void gridShowsTilesThatOpenTheirScreensAndTheMenuSyncsAndSignsOut() {
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		AdvancedHomeViewController grid = Robolectric.buildActivity(AdvancedHomeViewController.class,
				new IntentEx(home, AdvancedHomeViewController.class)).setup().get();
		// Idled so that work posted while the grid was built has run before its views are read.
		AppFlow.idle();

		// The expected caption is formatted from ModuleModel.lastSyncTimeMax() with the same
		// 12-hour pattern, so it matches whatever time the sync stored.
		String synced = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa").format(new java.util.Date(ModuleModel.lastSyncTimeMax()));
		assertTrue(texts(grid.getWindow().getDecorView()).contains("Last sync at " + synced));
		GridView tiles = AppFlow.find(grid.getWindow().getDecorView(), GridView.class);
		List<ModuleModel> modules = ModuleModel.models();
		// Two fixed tiles come first, followed by one tile per module, so module i sits at
		// position 2 + i.
		assertEquals(2 + modules.size(), tiles.getAdapter().getCount());
		assertEquals("Alerts", text(tile(tiles, 0)));
		// The calendar tile shows today's day of the month before its label, for example '05 |
		// Today's Calendar'.
		assertEquals(new SimpleDateFormat("dd").format(new java.util.Date()) + " | Today's Calendar", text(tile(tiles, 1)));
		for (int i = 0; i < modules.size(); i++) {
			TextView tile = (TextView) tile(tiles, 2 + i).findViewById(com.vtiger.apps.gvtigerpro.R.id.textView);
			assertEquals(modules.get(i).label(), tile.getText().toString());
			// Index 1 of getCompoundDrawables is the top drawable, so every module tile needs an
			// icon above its label.
			assertNotNull(modules.get(i).label(), tile.getCompoundDrawables()[1]);
		}

		assertEquals(AlertViewController.class.getName(), tap(grid, tiles, 0).getComponent().getClassName());
		assertEquals(TodaysCalendarListViewController.class.getName(), tap(grid, tiles, 1).getComponent().getClassName());
		// The Calendar module's tile opens the calendar list screen.
		assertEquals(CalendarListViewController.class.getName(),
				tap(grid, tiles, 2 + modules.indexOf(ModuleModel.modelWithName("Calendar"))).getComponent().getClassName());

		Intent sync = menu(grid, AdvancedHomeViewController.OPTION_MENU_SYNCHRONIZE);
		assertEquals(SyncViewController.class.getName(), sync.getComponent().getClassName());
		// The menu's sync starts with force set to true.
		assertTrue(sync.getBooleanExtra("force", false));
		assertEquals(SyncSettingsViewController.class.getName(),
				menu(grid, AdvancedHomeViewController.OPTION_MENU_SYNCHRONIZE_SETTINGS).getComponent().getClassName());
		menu(grid, AdvancedHomeViewController.OPTION_MENU_SIGNOUT_ID);
		assertTrue(grid.isFinishing());
		ResultSet rs = StoreManager.defaultStore().execute("SELECT password FROM vtiger_login");
		assertTrue(rs.next());
		// Signing out keeps the login row but empties its password.
		assertEquals("", rs.getString("password"));
		rs.close();
	}

	private static Intent menu(AdvancedHomeViewController grid, int id) {
		grid.onCreateOptionsMenu(new RoboMenu(grid));
		grid.onPrepareOptionsMenu(new RoboMenu(grid));
		shadowOf(grid).clickMenuItem(id);
		// Takes the started intent off the list, so the next menu or tap call sees only the intent
		// it started itself.
		return shadowOf(grid).getNextStartedActivity();
	}

	private static Intent tap(AdvancedHomeViewController grid, GridView tiles, int position) {
		// Not idled, because the started intent is read right after the click.
		tiles.performItemClick(tile(tiles, position), position, position);
		return shadowOf(grid).getNextStartedActivity();
	}

	private static View tile(GridView tiles, int position) {
		return tiles.getAdapter().getView(position, null, tiles);
	}

	private static String text(View view) {
		return String.join(" | ", texts(view));
	}

	private static List<String> texts(View view) {
		List<String> texts = new java.util.ArrayList<String>();
		// Unlike AppFlow's row texts, hidden TextViews count here too; only empty ones are
		// skipped.
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
