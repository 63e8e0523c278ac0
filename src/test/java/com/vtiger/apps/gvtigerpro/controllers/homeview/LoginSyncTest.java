/*
 * Checks the sync that runs at login and later paged pulls against a local CRM server, which each
 * test starts with its own arguments or data. Tests log in through AppFlow, change per-module pull
 * limits through ModuleModel and make changes on the server. They then sync again and read the
 * local tables. The package-level helpers moduleRows, count, value and stored are also imported by
 * HomeViewControllerTest. All of them go through stored, which queries a module table or the login
 * table and returns the first value or null.
 */
package com.vtiger.apps.gvtigerpro.controllers.homeview;

import static com.vtiger.apps.gvtigerpro.AppFlow.synchronize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.vtiger.apps.gvtigerpro.AppFlow;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.common.ResultSet;
import com.vtiger.apps.gvtigerpro.controllers.MainActivity;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;
import com.vtiger.apps.gvtigerpro.models.app.AppModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import crmserver.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class LoginSyncTest {

	private CrmServer server;

	/**
	 * Each test starts its own server, so tearDown stops the one that test created.
	 */
	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loginSyncsEveryModuleAndShowsHome() throws Exception {
		server = AppFlow.server(50);
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");

		// Home lists 6 fixed rows before the modules. Module rows show labels, so Accounts appears
		// as Organizations, Potentials as Opportunities and ModComments as Comments.
		assertEquals("[Organizations, Contacts, Leads, Opportunities, Calendar, Comments]", moduleRows(home).subList(0, 6).toString());
		assertEquals("3 3 3 2 6 3", count("Accounts") + " " + count("Contacts") + " " + count("Leads") + " "
				+ count("Potentials") + " " + count("Calendar") + " " + count("ModComments"));
		assertEquals("Globex Inc", value("Accounts", "11x2", "accountname"));
		// After an online login, the current and offline credentials hold the same url, username
		// and password, and the user id is 1.
		assertEquals(server.url() + " admin admin " + server.url() + " admin admin 1 dd-MM-yyyy",
				value("login", "1", "url || ' ' || username || ' ' || password || ' ' || offlineurl || ' ' || offlineusername"
						+ " || ' ' || offlinepassword || ' ' || userid || ' ' || dateFormat"));
	}

	@Test
	public void pagedPullHonoursPullLimitsAndResumesWhereItStopped() throws Exception {
		server = AppFlow.server(1);
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		// Even with this server, login pulls every record of each module.
		assertEquals(3, count("Accounts"));
		assertEquals(6, count("Calendar"));

		// A limit of 0 stops Contacts from pulling at all, so 12x4 keeps its old last name.
		ModuleModel.modelWithName("Contacts").updateSyncRecordsPullLimit(0L);
		// With a limit of 1 and three renamed accounts, one sync applies only the first rename and
		// leaves 11x2 and 11x3 waiting.
		ModuleModel.modelWithName("Accounts").updateSyncRecordsPullLimit(1L);
		server.save("Contacts", "12x4", Map.of("lastname", "Smythe"));
		for (String id : new String[] {"11x1", "11x2", "11x3"}) {
			server.save("Accounts", id, Map.of("accountname", "Renamed " + id));
		}
		synchronize(home);
		assertEquals("Smith", value("Contacts", "12x4", "lastname"));
		assertEquals("Renamed 11x1", value("Accounts", "11x1", "accountname"));
		assertEquals("Globex Inc", value("Accounts", "11x2", "accountname"));

		// Raising the limit lets the next sync resume where the last one stopped and pick up the
		// two remaining renames.
		ModuleModel.modelWithName("Accounts").updateSyncRecordsPullLimit(99L);
		synchronize(home);
		assertEquals("Renamed 11x2", value("Accounts", "11x2", "accountname"));
		assertEquals("Renamed 11x3", value("Accounts", "11x3", "accountname"));
	}

	@Test
	public void eachSyncOfAModuleCountsItsPullLimitFromZero() throws Exception {
		server = AppFlow.server(1);
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		// Worked count: 3 stored accounts plus 2 of the 3 new ones gives 5. Then 1 left over plus
		// 2 more makes 3 pending, of which 2 arrive, giving 7. If the count carried over between
		// syncs, the second sync would pull none.
		ModuleModel.modelWithName("Accounts").updateSyncRecordsPullLimit(2L);
		for (String name : new String[] {"Umbrella", "Cyberdyne", "Tyrell"}) {
			server.save("Accounts", "", Map.of("accountname", name));
		}
		synchronize(home); // two of the three, then the limit stops the pull
		assertEquals(5, count("Accounts"));

		for (String name : new String[] {"Wonka", "Stark"}) {
			server.save("Accounts", "", Map.of("accountname", name));
		}
		synchronize(home); // the next sync counts from 0: two again
		assertEquals(7, count("Accounts"));
	}

	@Test
	public void leavingTheSyncBeforeItIsDoneShowsTheLoginFormAgain() throws Exception {
		server = AppFlow.server(50);
		// Saved before setup, so the activity starts with the terms already agreed.
		AppModel.activeModel().setTosAgreed(true).save();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		AppFlow.pressLogin(main, server.url(), "admin", "admin");
		// The sync activity returns RESULT_CANCELED, as when the user backs out of it.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		controller.pause().resume();
		assertNotNull(main.findViewById(R.id.login_button));
	}

	@Test
	public void aUserWithNoModulesStillGetsThroughTheSyncToHome() throws Exception {
		ObjectMapper json = new ObjectMapper();
		// The bundled server data is copied, with empty module and record arrays, into a temp file
		// that is removed when the JVM exits.
		ObjectNode data = (ObjectNode) json.readTree(new File("stubs/crm-server/data.json"));
		data.putArray("modules");
		data.putArray("records");
		File file = File.createTempFile("data", ".json");
		file.deleteOnExit();
		json.writeValue(file, data);
		server = AppFlow.server(50, file);
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		assertNotNull(home);
	}

	/**
	 * Skips the 6 fixed rows above the module rows and reads each text1 label.
	 */
	static List<String> moduleRows(HomeViewController home) {
		ListView rows = AppFlow.list(home);
		List<String> labels = new ArrayList<String>();
		for (int row = 6; row < rows.getAdapter().getCount(); row++) {
			labels.add(((TextView) rows.getAdapter().getView(row, null, rows).findViewById(android.R.id.text1)).getText().toString());
		}
		return labels;
	}

	static int count(String module) {
		// A where clause of 1 matches every row, so this counts the whole module table.
		return Integer.parseInt(stored(module, "1", "COUNT(*)"));
	}

	/** A column of a stored row: a module's record, or ("login", id) the saved login. */
	static String value(String module, String id, String column) {
		return stored(module, "id=?", column, id);
	}

	static String stored(String module, String where, String column, Object... args) {
		// The name login selects the saved-login table; any other name selects a module table with
		// the vtiger_mod_ prefix.
		String table = "login".equals(module) ? "vtiger_login" : "vtiger_mod_" + module;
		// The column text is spliced in and aliased as v, so an expression such as COUNT(*) or a
		// || concatenation is read back under one name. The args bind the where clause's ? marks.
		ResultSet rs = StoreManager.defaultStore().execute("SELECT " + column + " AS v FROM " + table + " WHERE " + where, args);
		String value = rs.next() ? rs.getString("v") : null;
		rs.close();
		return value;
	}
}
