/*
 * Walks through the module list screens as a user would, on a local CRM server that each test
 * seeds with save calls. The helpers fall into two groups. The user steps log in, open a module
 * from home by its label, use menus and dialogs, and tap rows. The readers turn a ListView's
 * adapter rows into text. Tests cover paging with a load-more row, per-module subtitles, local and
 * server search, sorting, and the quick-action dialog with its intents, related lists and detail
 * view.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vtiger.apps.gvtigerpro.AppFlow;
import com.vtiger.apps.gvtigerpro.controllers.homeview.HomeViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.accounts.detailview.AccountsDetailViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.contacts.listview.ContactsListViewcontroller;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.leads.listview.LeadsListViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.potentials.listview.PotentialsListViewController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import crmserver.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class ModuleListTest {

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
	public void moduleRowOpensItsRecordsNewestFirstAndLoadsMore() throws Exception {
		// 50 new accounts plus the 3 already on the server make 53 in all.
		for (int i = 0; i < 50; i++) {
			server.save("Accounts", "", Collections.singletonMap("accountname", String.format("Bulk %02d", i)));
		}
		Thread.sleep(1100); // the stand-in stamps modifiedtime to the second
		// Saved last, after the pause, so 11x3 has the newest modified time and heads the list.
		server.save("Accounts", "11x3", Collections.singletonMap("phone", "+1 555 0399"));
		ModuleListViewController list = openModule("Organizations");

		assertEquals(ModuleListViewController.class, list.getClass());
		List<String> rows = rows(list);
		// The first page holds 50 records plus one row for loading more, 51 rows in all.
		assertEquals(51, rows.size());
		assertEquals("Initech", rows.get(0));
		assertEquals("Load more..", rows.get(50));

		tap(list, 50);
		rows = rows(list);
		// After loading more, the load-more row is gone and all 53 accounts show.
		assertEquals(53, rows.size());
		assertTrue(rows.containsAll(Arrays.asList("Acme Corporation", "Globex Inc", "Bulk 00", "Bulk 49")));
	}

	@Test
	public void contactLeadAndOpportunityRowsShowTheirSubtitle() throws Exception {
		HomeViewController home = home();
		ModuleListViewController contacts = openModule(home, "Contacts");
		assertEquals(ContactsListViewcontroller.class, contacts.getClass());
		// Each row is read as title / subtitle, from text1 and text2.
		assertTrue(rowsWithSubtitle(contacts).contains("John Smith / Acme Corporation"));

		ModuleListViewController leads = openModule(home, "Leads");
		assertEquals(LeadsListViewController.class, leads.getClass());
		assertTrue(rowsWithSubtitle(leads).contains("Alice Brown / Brown Bakery"));

		ModuleListViewController potentials = openModule(home, "Opportunities");
		assertEquals(PotentialsListViewController.class, potentials.getClass());
		assertTrue(rowsWithSubtitle(potentials).contains("Acme Website Redesign / Negotiation"));
	}

	@Test
	public void searchFiltersByLabelAddsServerMatchesAndCloses() throws Exception {
		HomeViewController home = home();
		// Saved after login, so it is on the server but not in the local store.
		server.save("Accounts", "", Collections.singletonMap("accountname", "Acme Labs"));
		ModuleListViewController list = openModule(home, "Organizations");

		search(list, "glob");
		// Local search matches part of the label regardless of case.
		assertEquals(Arrays.asList("Globex Inc"), rows(list));
		search(list, "nothing like it");
		// With no match, the list shows a single placeholder row.
		assertEquals(Arrays.asList("No records found."), rows(list));

		search(list, "acme");
		assertEquals(Arrays.asList("Acme Corporation"), rows(list));
		// The server search adds the account that exists only on the server.
		menu(list, ModuleListViewController.OPTION_MENU_SEARCH_SERVER_ID);
		assertTrue(rows(list).contains("Acme Labs"));

		menu(list, ModuleListViewController.OPTION_MENU_SEARCH_CLOSE_ID);
		// Closing the search brings back the 3 stored accounts.
		assertEquals(3, rows(list).size());
	}

	@Test
	public void sortByNameCreatedAndModifiedTime() throws Exception {
		// The pauses give the new account and the edit of 11x1 distinct second stamps, so each
		// sort has one clear first row.
		Thread.sleep(1100); // the stand-in stamps times to the second
		server.save("Accounts", "", Collections.singletonMap("accountname", "Zeta Works"));
		Thread.sleep(1100);
		server.save("Accounts", "11x1", Collections.singletonMap("phone", "+1 555 0111"));
		ModuleListViewController list = openModule("Organizations");

		// Sort dialog rows: 0 sorts by name ascending, 1 by created time newest first, 2 by
		// modified time newest first.
		sortBy(list, 0);
		assertEquals(Arrays.asList("Acme Corporation", "Globex Inc", "Initech", "Zeta Works"), rows(list));
		sortBy(list, 1);
		assertEquals("Zeta Works", rows(list).get(0));
		sortBy(list, 2);
		assertEquals("Acme Corporation", rows(list).get(0));
	}

	@Test
	public void quickActionsOpenContactAppsRelatedListsAndDetails() throws Exception {
		// save returns the new record's id, which becomes the contact's account reference.
		String slashed = server.save("Accounts", "", Collections.singletonMap("accountname", "Hansen/Berg AS"));
		Map<String, String> contact = new HashMap<>();
		contact.put("lastname", "Berg");
		contact.put("account_id", slashed);
		server.save("Contacts", "", contact);
		HomeViewController home = home();
		ModuleListViewController accounts = openModule(home, "Organizations");
		// Tapping a record opens the quick-action dialog rather than the detail view.
		tap(accounts, rows(accounts).indexOf("Acme Corporation"));
		AlertDialog quick = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("+1 555 0100", "info@acme.example", "www.acme.example",
				"View Contacts", "View Opportunities", "View Comments"), rows(dialogList(quick)));

		// The phone link drops the spaces from the number, and the website link gains an http
		// scheme.
		assertEquals("tel:+15550100", viewUriAfterTap(accounts, quick, 0));
		assertEquals("mailto:info@acme.example", viewUriAfterTap(accounts, quick, 1));
		assertEquals("http://www.acme.example", viewUriAfterTap(accounts, quick, 2));

		// Row 3 is View Contacts and row 5 is View Comments; each opens a related list as a new
		// activity.
		tapRow(dialogList(quick), 3);
		ModuleListViewController related = AppFlow.next(accounts);
		assertEquals(Arrays.asList("John Smith"), rows(related));
		tapRow(dialogList(quick), 5);
		related = AppFlow.next(accounts);
		assertEquals(Arrays.asList("Sent the first draft of the contract."), rows(related));

		// The dialog's positive button opens the detail view of the tapped record.
		quick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
		Intent detail = shadowOf(accounts).getNextStartedActivity();
		assertEquals(AccountsDetailViewController.class.getName(), detail.getComponent().getClassName());

		int initech = rows(accounts).indexOf("Initech");
		ListView view = AppFlow.list(accounts);
		// A long press skips the dialog and opens the detail view directly. The listener is called
		// by hand with the row as both position and id.
		view.getOnItemLongClickListener().onItemLongClick(view, null, initech, initech);
		assertEquals(AccountsDetailViewController.class.getName(),
				shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());

		ModuleListViewController contacts = openModule(home, "Contacts");
		tap(contacts, rows(contacts).indexOf("John Smith"));
		quick = ShadowAlertDialog.getLatestAlertDialog();
		// Found by label, because a contact's quick actions differ from an account's and a fixed
		// index would not hold.
		int skype = rows(dialogList(quick)).indexOf("john.smith");
		assertEquals("skype:john.smith", viewUriAfterTap(contacts, quick, skype));

		tap(accounts, initech);
		quick = ShadowAlertDialog.getLatestAlertDialog();
		// An account with no related opportunities gets the placeholder row.
		tapRow(dialogList(quick), rows(dialogList(quick)).indexOf("View Opportunities"));
		assertEquals(Arrays.asList("No records found."), rows(AppFlow.next(accounts)));

		tap(accounts, rows(accounts).indexOf("Hansen/Berg AS")); // the label as the stored reference has it
		quick = ShadowAlertDialog.getLatestAlertDialog();
		tapRow(dialogList(quick), rows(dialogList(quick)).indexOf("View Contacts"));
		// The related list resolves a reference whose label contains a slash.
		assertEquals(Arrays.asList("Berg"), rows(AppFlow.next(accounts)));
	}

	// ---- the user's steps

	private HomeViewController home() {
		return AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
	}

	private ModuleListViewController openModule(String label) {
		return openModule(home(), label);
	}

	private ModuleListViewController openModule(HomeViewController home, String label) {
		// indexOf returns -1 for a missing label, which tapRow rejects.
		tap(home, rows(home).indexOf(label));
		return AppFlow.next(home);
	}

	private void menu(Activity activity, int id) {
		// Fails the test if the activity does not handle the item.
		assertTrue(AppFlow.menu(activity, id));
	}

	private void search(ModuleListViewController list, String term) {
		menu(list, ModuleListViewController.OPTION_MENU_SEARCH_ID);
		// The search field is found by view id 1 inside the dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(1)).setText(term);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
	}

	private void sortBy(ModuleListViewController list, int row) {
		menu(list, ModuleListViewController.OPTION_MENU_SORT_ID);
		tapRow(dialogList(ShadowAlertDialog.getLatestAlertDialog()), row);
	}

	private String viewUriAfterTap(Activity parent, AlertDialog quick, int row) {
		// Each tap must start a VIEW intent, whose data URI is returned for checking.
		tapRow(dialogList(quick), row);
		Intent intent = shadowOf(parent).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	private void tap(Activity activity, int row) {
		tapRow(AppFlow.list(activity), row);
	}

	private static void tapRow(ListView view, int row) {
		// Guards against a -1 from indexOf, so a missing row fails here rather than tapping a bad
		// position.
		assertTrue(row >= 0);
		AppFlow.tap(view, row);
	}

	// ---- what the user sees

	private static List<String> rows(Activity activity) {
		return rows(AppFlow.list(activity));
	}

	private static List<String> rows(ListView view) {
		List<String> rows = new ArrayList<>();
		// Views are built fresh from the adapter, so every row is read, not only those on screen.
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			rows.add(text(view.getAdapter().getView(i, null, view), android.R.id.text1));
		}
		return rows;
	}

	private static List<String> rowsWithSubtitle(Activity activity) {
		ListView view = AppFlow.list(activity);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			View row = view.getAdapter().getView(i, null, view);
			rows.add(text(row, android.R.id.text1) + " / " + text(row, android.R.id.text2));
		}
		return rows;
	}

	private static String text(View row, int id) {
		TextView text = row.findViewById(id);
		// A row without the given view yields null, which rowsWithSubtitle writes out as the text
		// null.
		return text == null ? null : text.getText().toString();
	}

	private static ListView dialogList(AlertDialog dialog) {
		assertNotNull(dialog);
		// The shadow's view is the dialog's item list.
		return (ListView) shadowOf(dialog).getView();
	}
}
