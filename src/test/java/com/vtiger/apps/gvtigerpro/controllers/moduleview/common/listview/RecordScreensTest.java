/*
 * Drives the app's record screens end to end under Robolectric against a CrmServer started for
 * each test and logged into as admin, then checks what the screens show and what the server or the
 * local models hold afterwards. Each test walks the UI as a user would: helpers read a screen's
 * ListView into strings of visible texts, tap the row whose value or label matches, fill the
 * latest AlertDialog and press its buttons, and each step ends with AppFlow.idle. A screen opened
 * by a tap is obtained with AppFlow.start from the activity that launched it, so each step depends
 * on the previous one's launch. Server-side checks go through fetch, which asks the server with
 * the app's own client; offline cases take the shadow network away and restore it before
 * synchronizing.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview;

import static com.vtiger.apps.gvtigerpro.AppFlow.find;
import static com.vtiger.apps.gvtigerpro.AppFlow.menu;
import static com.vtiger.apps.gvtigerpro.AppFlow.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vtiger.apps.gvtigerpro.AppFlow;
import com.vtiger.apps.gvtigerpro.controllers.homeview.HomeViewController;
import com.vtiger.apps.gvtigerpro.manager.VtigerManager;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import crmserver.CrmServer;

/** Record screens reached from home: module row, list, record, Details; then Edit, Create and Save. */
@RunWith(RobolectricTestRunner.class)
public class RecordScreensTest {

	/**
	 * A new server per test, stopped in tearDown; tests change its records both through the app
	 * and directly with save and delete.
	 */
	private CrmServer server;
	/**
	 * The home screen after login; every navigation in these tests starts from its rows.
	 */
	private HomeViewController home;

	@Before
	public void setUp() throws Exception {
		server = AppFlow.server(50);
		home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void detailViewsShowFieldsInTheirOrderDatesInLoginFormatAndOpenReferences() {
		Activity contact = openRecord("Contacts", "John Smith").get();
		// Each row reads value then label, as in "Smith|Last Name"; the first five rows must
		// follow the module's field order.
		List<String> rows = rows(root(contact));
		assertEquals("[Mr.|Salutation, Smith|Last Name, John|First Name, Acme Corporation|Organization Name, "
				+ "Purchasing Manager|Title]", rows.subList(0, 5).toString());
		// The birthdate shows in the day-month-year display form; Created Time is matched by
		// pattern because its value depends on when the server stored the record.
		assertTrue(rows.toString(), rows.contains("12-04-1975|Birthdate"));
		assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d\\|Created Time")));

		// Tapping a reference row opens the referenced record, here the contact's organization, as
		// a new screen.
		tap(root(contact), "Organization Name");
		Activity account = start(contact).get();
		assertEquals("Acme Corporation", account.getTitle().toString());
		assertEquals("[Acme Corporation|Organization Name, Manufacturing|Industry, 1200000.00|Annual Revenue, "
				+ "1 Main Street|Billing Address]", rows(root(account)).subList(0, 4).toString());

		Activity lead = openRecord("Leads", "Alice Brown").get();
		assertEquals("[Ms.|Salutation, Brown|Last Name, Alice|First Name, Brown Bakery|Company, Hot|Lead Status]",
				rows(root(lead)).subList(0, 5).toString());

		Activity comment = openRecord("Comments", "Sent the first draft of the contract.").get();
		assertEquals("[Sent the first draft of the contract.|Comment, Acme Corporation|Related To, Administrator|Assigned To]",
				rows(root(comment)).subList(0, 3).toString());

		Activity email = openRecord("Email", "Contract draft").get();
		assertEquals("[admin@crm.example|From, Contract draft|Subject, Please find the draft attached.|Description, "
				+ "2024-03-05|Date Sent, legal@acme.example|CC, John Smith|Related To]", rows(root(email)).subList(0, 6).toString());
		// The menu is filled by calling onCreateOptionsMenu directly, so its size is exactly what
		// that method adds.
		RoboMenu menu = new RoboMenu(email);
		email.onCreateOptionsMenu(menu);
		assertEquals(0, menu.size()); // emails cannot be edited here
	}

	@Test
	public void editChangesEachFieldByItsTypeAndSaveStoresTheRecordOnTheServer() {
		// Mary Jones is the record fetched as 12x5 after Save below.
		ActivityController<Activity> detail = openRecord("Contacts", "Mary Jones");
		menu(detail.get(), 0); // Edit
		ActivityController<Activity> edit = start(detail.get());

		type(edit.get(), "Title", "VP Engineering");
		// The description keeps its line break through the save, as the server copy shows.
		type(edit.get(), "Description", "Met at the fair.\nCall in May.");
		tap(root(edit.get()), "Lead Source");
		// Row 1 of the picklist's spinner is the value saved as Web Site.
		choose(dialogRoot(), 1); // Web Site
		apply();
		// A checkbox dialog; checked is stored on the server as "1".
		tap(root(edit.get()), "Do Not Call");
		((CheckBox) find(dialogRoot(), CheckBox.class)).setChecked(true);
		apply();
		// DatePicker months count from zero, so updateDate(1980, 1, 3) is 3 February and is saved
		// as 1980-02-03.
		tap(root(edit.get()), "Birthdate");
		((DatePicker) find(dialogRoot(), DatePicker.class)).updateDate(1980, 1, 3);
		apply();

		tap(root(edit.get()), "Organization Name"); // refers to Accounts: pick the module, then the record
		Activity ref = start(edit.get()).get();
		// Row 0 of the module spinner lists the organizations; Initech is then saved in account_id
		// as 11x3.
		choose(root(ref), 0);
		tap(root(ref), "Initech");
		press(root(ref), "Apply");
		// The picker finishes itself on Apply, handing the choice back to the edit screen.
		assertTrue(ref.isFinishing());

		tap(root(edit.get()), "Assigned To"); // users and groups from the server
		Activity owner = start(edit.get()).get();
		assertTrue(rows(root(owner)).toString(), rows(root(owner)).containsAll(List.of("Administrator", "Jane Doe")));
		// Row 1 of the owner screen's spinner offers Team Selling, which is saved in
		// assigned_user_id as 20x2.
		choose(root(owner), 1);
		tap(root(owner), "Team Selling");
		press(root(owner), "Apply");
		// Runs the edit screen's pause and resume steps, as returning from the owner screen would,
		// before its menu is used.
		edit.pause().resume();

		menu(edit.get(), 1); // Cancel after changes asks first
		assertEquals("Ignore the changes and move back?", dialogText());
		// The negative answer keeps the edit screen and its changes, so Save can follow.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		menu(edit.get(), 0); // Save
		assertTrue(edit.get().isFinishing());
		// Read back from the server rather than the local copy, so the assertions prove the save
		// reached it.
		ModuleRecordModel saved = fetch("12x5");
		assertEquals("VP Engineering", value(saved, "title"));
		assertEquals("Met at the fair.\nCall in May.", value(saved, "description"));
		assertEquals("Web Site", value(saved, "leadsource"));
		assertEquals("1", value(saved, "donotcall"));
		assertEquals("1980-02-03", value(saved, "birthday"));
		assertEquals("11x3", value(saved, "account_id"));
		assertEquals("20x2", value(saved, "assigned_user_id"));
		// After resuming, the detail screen shows the organization picked in the edit screen.
		detail.pause().resume();
		assertTrue(rows(root(detail.get())).contains("Initech|Organization Name"));
	}

	@Test
	public void createAsksForMandatoryFieldsAndBeforeCancellingChangesThenSavesOnline() {
		tap(root(home), "Organizations");
		Activity list = start(home).get();
		menu(list, 100); // Create
		// The list finishes as it starts the create screen, so that screen is taken from the list.
		assertTrue(list.isFinishing());
		Activity create = start(list).get();

		// Saving with the mandatory Organization Name empty shows this alert instead of leaving
		// the form.
		menu(create, 0); // Save
		assertEquals("Cannot be empty!", dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		type(create, "Organization Name", "Umbrella Corp");
		menu(create, 1); // Cancel
		assertEquals("Ignore the changes and move back?", dialogText());
		// After a change Cancel asks first; the negative answer leaves the form open, as the next
		// line checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(create.isFinishing());

		// Saved online, so the form opens the new record's detail screen, titled by its label.
		menu(create, 0); // Save
		assertTrue(create.isFinishing());
		Activity detail = start(create).get();
		assertEquals("Umbrella Corp", detail.getTitle().toString());
		// The id is looked up by label in the local Accounts model; an id from the server has the
		// 11x prefix and a number from 1 up.
		String id = ModuleModel.modelWithName("Accounts").filterRecords(null, true).stream()
				.filter(r -> r.recordLabel().equals("Umbrella Corp")).findFirst().get().getId().toString();
		assertTrue(id, id.matches("11x[1-9][0-9]*"));
		assertEquals("Umbrella Corp", value(fetch(id), "accountname"));
	}

	@Test
	public void savedOfflineTheRecordIsKeptLocallyAndTheNextSyncPushesIt() {
		tap(root(home), "Leads");
		Activity list = start(home).get();
		menu(list, 100); // Create
		Activity create = start(list).get();
		type(create, "Last Name", "Walker");
		type(create, "Company", "Nomad Ltd");
		// Takes the device off the network and keeps the previous NetworkInfo to restore after
		// saving.
		NetworkInfo online = network(null);
		menu(create, 0); // Save
		// Offline, the lead is stored locally under 10x0; sync later replaces it with 10x followed
		// by a number from 1 up.
		assertEquals("10x0", lead("Walker").getId());

		network(online);
		tap(root(home), "Synchronize");
		// Synchronize starts another activity; its intent is taken and its result handed back to
		// home with AppFlow.returnResult, as the finished screen would.
		Intent started = shadowOf(home).peekNextStartedActivity();
		AppFlow.returnResult(home, start(home).get(), started);
		String id = lead("Walker").getId().toString();
		assertTrue(id, id.matches("10x[1-9][0-9]*"));
		assertEquals("Nomad Ltd", value(fetch(id), "company"));
	}

	@Test
	public void aFieldAppliedUnchangedAfterAChangeKeepsTheEditSoCancelAsksAndSyncPushesIt() {
		ActivityController<Activity> detail = openRecord("Contacts", "Mary Jones");
		menu(detail.get(), 0); // Edit
		Activity edit = start(detail.get()).get();
		type(edit, "Title", "Head of Sales");
		tap(root(edit), "Last Name");
		// Applying Last Name without a change must not undo the Title edit or clear the changed
		// state, which the Cancel prompt below proves.
		apply(); // unchanged
		tap(root(edit), "Organization Name");
		press(root(start(edit).get()), "Apply"); // unchanged

		menu(edit, 1); // Cancel
		assertEquals("Ignore the changes and move back?", dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Saved offline this time, so only the later AppFlow.synchronize can carry the new title
		// to the server.
		NetworkInfo online = network(null);
		menu(edit, 0); // Save, kept locally
		network(online);
		AppFlow.synchronize(home);
		assertEquals("Head of Sales", value(fetch("12x5"), "title"));
	}

	@Test
	public void anEmptyReferenceShowsNoLabelOpensNothingAndIsPickedFromTheFieldsFirstModule() {
		// A contact with no organization, added on the server and pulled by sync; its list row
		// reads "Aino Virtanen|" because the empty second text still counts.
		server.save("Contacts", "", Map.of("firstname", "Aino", "lastname", "Virtanen"));
		AppFlow.synchronize(home);
		tap(root(home), "Contacts");
		Activity list = start(home).get();
		assertTrue(rows(root(list)).toString(), rows(root(list)).contains("Aino Virtanen|"));

		tap(root(list), "Aino Virtanen");
		apply(); // Details
		Activity detail = start(list).get();
		tap(root(detail), "Organization Name");
		// An empty reference starts no activity when tapped.
		assertNull(shadowOf(detail).getNextStartedActivity());

		menu(detail, 0); // Edit
		Activity edit = start(detail).get();
		tap(root(edit), "Organization Name");
		Activity ref = start(edit).get(); // on Accounts, the only module it refers to
		// The picker lists the three organizations straight away, with no module to choose first.
		assertEquals("[Acme Corporation, Globex Inc, Initech]", rows(root(ref)).toString());
	}

	@Test
	public void aCommentMadeFromARecordsCommentsListIsRelatedToThatRecord() {
		tap(root(home), "Organizations");
		Activity accounts = start(home).get();
		tap(root(accounts), "Globex Inc");
		// Tapping an organization row shows an actions dialog whose View Comments row opens that
		// record's comments list.
		tap(dialogRoot(), "View Comments");
		Activity comments = start(accounts).get();
		menu(comments, 100); // Create
		Activity create = start(comments).get();
		// The new comment's Related To is filled with the record whose comments list it came from.
		assertTrue(rows(root(create)).contains("Globex Inc|Related To"));
		type(create, "Comment", "Renewal due in June.");
		menu(create, 0); // Save

		String id = ModuleModel.modelWithName("ModComments").filterRecords(null, true).stream()
				.filter(r -> r.recordLabel().equals("Renewal due in June.")).findFirst().get().getId().toString();
		// Globex Inc is 11x2, so the server stored the comment against it.
		assertEquals("11x2", value(fetch(id), "related_to"));
	}

	@Test
	public void aRecordTheServerNoLongerHoldsIsDroppedWhenSaved() {
		tap(root(home), "Organizations");
		ActivityController<Activity> list = start(home);
		tap(root(list.get()), "Initech");
		apply(); // Details
		ActivityController<Activity> detail = start(list.get());
		// The record is deleted on the server while its detail screen is open, before any edit.
		server.delete("11x3");

		menu(detail.get(), 0); // Edit
		Activity edit = start(detail.get()).get();
		type(edit, "Phone", "+1 555 0399");
		menu(edit, 0); // Save
		assertTrue(edit.isFinishing());
		// Saving the edit still finishes the screen, and the local copy is dropped because the
		// server no longer holds the record.
		assertNull(ModuleModel.modelWithName("Accounts").filterRecordWithId("11x3", true));

		detail.pause().resume();
		// Resumed, the detail screen finds its record gone and closes; the resumed list no longer
		// shows it.
		assertTrue(detail.get().isFinishing());
		list.pause().resume();
		assertFalse(rows(root(list.get())).toString(), rows(root(list.get())).contains("Initech"));
	}

	// ---- driving the screens as a user would

	/** Home → module row → list → record row → Details; returns the record's detail screen. */
	private ActivityController<Activity> openRecord(String moduleLabel, String recordLabel) {
		tap(root(home), moduleLabel);
		Activity list = start(home).get();
		tap(root(list), recordLabel);
		// A record tap may show an actions dialog; Details is pressed only when one is showing,
		// and the detail screen is then the next activity the list started.
		AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
		if (actions != null && actions.isShowing()) {
			apply(); // Details
		}
		return start(list);
	}

	/** Taps the field row with that label, types the text into its edit box and applies it. */
	private static void type(Activity activity, String label, String text) {
		// The edit dialog's first EditText takes the text, so the field must use a text dialog.
		tap(root(activity), label);
		((EditText) find(dialogRoot(), EditText.class)).setText(text);
		apply();
	}

	/** Presses the positive button (Apply, Details) of the dialog on screen. */
	private static void apply() {
		// Acts on the latest dialog, so it must be called while the intended dialog is the newest
		// one shown; AppFlow.idle then lets the work queued by the click run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
	}

	/**
	 * Selects row on the first spinner under root and calls its listener directly, so the
	 * selection handler runs now rather than waiting for the spinner's own notification.
	 */
	private static void choose(View root, int row) {
		Spinner spinner = (Spinner) find(root, Spinner.class);
		spinner.setSelection(row);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, row, row);
		AppFlow.idle();
	}

	/**
	 * Clicks the first button under root whose text equals text exactly; the test fails when none
	 * does.
	 */
	private static void press(View root, String text) {
		for (View button : all(root, Button.class)) {
			if (((Button) button).getText().toString().equals(text)) {
				button.performClick();
				AppFlow.idle();
				return;
			}
		}
		throw new AssertionError("No button " + text);
	}

	/** The record as the server holds it, fetched with the app's own client. */
	private static ModuleRecordModel fetch(String id) {
		// Builds a record of the module the id belongs to and fills it from the server, so the
		// result is the server's copy and not the local store's.
		ModuleRecordModel record = ModuleRecordModel.getInstance(ModuleModel.modelWithRecordId(id));
		record.setId(id);
		return VtigerManager.defaultManager().fetchRecordWithGrouping(record);
	}

	/** Sets the device's network: null takes it off; returns the one it had. */
	private static NetworkInfo network(NetworkInfo info) {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns the previous active network so a test can restore it; a null info leaves no
		// active network, which the app treats as offline.
		NetworkInfo was = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(info);
		return was;
	}

	/**
	 * The first local Leads record whose lastname field equals lastname; get() fails the test when
	 * none matches.
	 */
	private static ModuleRecordModel lead(String lastname) {
		return ModuleModel.modelWithName("Leads").filterRecords(null, true).stream()
				.filter(r -> lastname.equals(value(r, "lastname"))).findFirst().get();
	}

	private static String value(ModuleRecordModel record, String field) {
		// Returns the stored value, as in "1980-02-03" for a date or "1" for a checkbox, not the
		// displayed form.
		return ((ModuleFieldModel) record.field(field)).value();
	}

	private static View root(Activity activity) {
		// The decor view, so searches cover the whole window and not only the content.
		return activity.getWindow().getDecorView();
	}

	private static View dialogRoot() {
		// The latest dialog's decor view; helpers search it for the pickers and edit boxes.
		return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
	}

	/** The message of the alert on screen. */
	private static String dialogText() {
		// Fails unless the latest alert is still showing; then returns the first text ending in
		// "!" or "?", such as "Cannot be empty!", or all texts so a failed comparison shows them.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		List<String> texts = new ArrayList<String>();
		texts(dialogRoot(), texts);
		return texts.stream().filter(t -> t.endsWith("!") || t.endsWith("?")).findFirst().orElse(texts.toString());
	}

	/**
	 * Depth-first search; a matching view is added without searching inside it.
	 */
	private static List<View> all(View view, Class<?> type) {
		List<View> found = new ArrayList<View>();
		if (type.isInstance(view)) {
			found.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The texts of each row of the list under root, joined by "|". */
	private static List<String> rows(View root) {
		// Uses the first ListView under root; getView with a null view builds every row afresh, so
		// rows off screen are read too.
		ListView list = (ListView) find(root, ListView.class);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			List<String> texts = new ArrayList<String>();
			texts(adapter.getView(i, null, list), texts);
			rows.add(String.join("|", texts));
		}
		return rows;
	}

	private static void texts(View view, List<String> texts) {
		// Only visible TextViews count, so hidden texts don't shift the positions that tap matches
		// against "|".
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Taps the row whose first text or whose label (last text) is text. */
	private static void tap(View root, String text) {
		// Matches the whole row, its first text or its last text: "Organization Name" taps "Acme
		// Corporation|Organization Name" and "Aino Virtanen" taps "Aino Virtanen|"; the first
		// matching row is clicked by position through the ListView's shadow.
		List<String> rows = rows(root);
		for (int i = 0; i < rows.size(); i++) {
			String row = rows.get(i);
			if (row.equals(text) || row.startsWith(text + "|") || row.endsWith("|" + text)) {
				shadowOf((ListView) find(root, ListView.class)).performItemClick(i);
				AppFlow.idle();
				return;
			}
		}
		throw new AssertionError("No row " + text + " in " + rows);
	}
}
