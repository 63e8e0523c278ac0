/*
 * Tests the sync settings screen, where each module's record pull limit is chosen in a dialog. The
 * test shows that the chosen limit is stored, that it resets the module's sync token, and that it
 * decides whether the next sync pulls that module. The helpers pick, row and badge drive and read
 * the settings list, and stored reads single values from the app's database.
 */
package com.vtiger.apps.gvtigerpro.controllers.syncsettingsview;

import static com.vtiger.apps.gvtigerpro.AppFlow.find;
import static com.vtiger.apps.gvtigerpro.AppFlow.synchronize;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vtiger.apps.gvtigerpro.AppFlow;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.common.ResultSet;
import com.vtiger.apps.gvtigerpro.controllers.MainActivity;
import com.vtiger.apps.gvtigerpro.controllers.homeview.HomeViewController;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import crmserver.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class SyncSettingsTest {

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
	public void pickedLimitIsStoredResetsTheTokenAndRulesTheNextSync() {
		MainActivity main = AppFlow.main();
		HomeViewController home = AppFlow.loginToHome(main, server, "admin", "admin");
		home.onCreateOptionsMenu(new RoboMenu(home));
		// The menu must be created first so the shadow can click its items.
		shadowOf(home).clickMenuItem(2); // Sync Settings
		SyncSettingsViewController settings = AppFlow.next(home);
		ListView list = find(settings.getWindow().getDecorView(), ListView.class);
		// Row positions are looked up by label, so the test does not depend on module order.
		int contacts = row(list, "Contacts");
		assertEquals("100", badge(list, contacts));
		assertEquals("100", badge(list, row(list, "Calendar")));

		// Choosing 0 resets the module's sync token to 0 and stores "0" as its limit.
		pick(list, contacts, "0");
		ModuleModel module = ModuleModel.modelWithName("Contacts");
		assertEquals(0L, module.syncModel.currentToken().longValue());
		assertEquals("0", badge(list, contacts));
		assertEquals("0", stored("syncRecordsPullLimit", "vtiger_modules WHERE name", "Contacts"));

		// A module with limit 0 is left out of the next sync; the others are pulled.
		server.save("Contacts", "12x4", Map.of("lastname", "Smythe"));
		server.save("Accounts", "11x1", Map.of("accountname", "Acme Ltd"));
		synchronize(home);
		// Contacts keeps its earlier last name because a limit of 0 leaves the module out of the
		// sync, while the new account is still pulled.
		assertEquals("Smith", stored("lastname", "vtiger_mod_Contacts WHERE id", "12x4"));
		assertEquals("Acme Ltd", stored("accountname", "vtiger_mod_Accounts WHERE id", "11x1"));

		// "ALL" is shown on the badge but stored as 100000. After that, the next sync pulls the
		// changed contact.
		pick(list, contacts, "ALL");
		assertEquals("ALL", badge(list, contacts));
		assertEquals("100000", stored("syncRecordsPullLimit", "vtiger_modules WHERE name", "Contacts"));
		synchronize(home);
		assertEquals("Smythe", stored("lastname", "vtiger_mod_Contacts WHERE id", "12x4"));
	}

	/** Taps the module's row and applies the value chosen in the picker. */
	private static void pick(ListView list, int row, String value) {
		// A fresh row view is built for the click because the ListView in the test is never laid
		// out.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		AppFlow.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Spinner spinner = find(dialog.getWindow().getDecorView(), Spinner.class);
		// The spinner is searched by the label shown in each cell, and the last match wins. If no
		// cell matches, the selection is left as it was before the dialog is confirmed.
		for (int i = 0; i < spinner.getCount(); i++) {
			View cell = spinner.getAdapter().getView(i, null, spinner);
			if (value.equals(((TextView) cell.findViewById(android.R.id.text1)).getText().toString())) {
				spinner.setSelection(i);
			}
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
	}

	/**
	 * Returns the first row whose text1 equals label, and fails the test if no row matches.
	 */
	private static int row(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(text(list, i, android.R.id.text1))) {
				return i;
			}
		}
		throw new AssertionError("no row " + label);
	}

	private static String badge(ListView list, int row) {
		return text(list, row, R.id.badge_text);
	}

	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * tableWhere ends with the key column, such as "vtiger_modules WHERE name", so appending "=?"
	 * binds key as the value. Only the first row is read, and null is returned when nothing
	 * matches.
	 */
	private static String stored(String column, String tableWhere, String key) {
		ResultSet rs = StoreManager.defaultStore().execute("SELECT " + column + " FROM " + tableWhere + "=?", new Object[] { key });
		String value = rs.next() ? rs.getString(column) : null;
		rs.close();
		return value;
	}
}
