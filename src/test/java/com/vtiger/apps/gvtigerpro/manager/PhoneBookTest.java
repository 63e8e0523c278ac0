/*
 * Tests copying CRM contacts to and from the device's phone book. DeviceContacts is an in-memory
 * SQLite provider registered under the contacts authority in setUp, and it serves raw contacts,
 * data rows and views shaped like the platform's. Each test logs in, opens the Contacts list,
 * stores the activity's resolver in the resolver field, and seeds or reads device contacts through
 * it. The tests cover adding a contact, updating one that already exists (even when its name
 * differs in letter case), and importing a device contact into the create form.
 */
package com.vtiger.apps.gvtigerpro.manager;

import static com.vtiger.apps.gvtigerpro.AppFlow.find;
import static com.vtiger.apps.gvtigerpro.AppFlow.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.vtiger.apps.gvtigerpro.AppFlow;
import com.vtiger.apps.gvtigerpro.controllers.homeview.HomeViewController;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import crmserver.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {

	private CrmServer server;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		server = AppFlow.server(50);
		// Registered before login so that every phone book access during the test reaches this
		// provider.
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void addToPhoneBookCreatesTheContactThenAddsTheNumbersItLacks() {
		Activity list = openContacts();
		resolver = list.getContentResolver();
		Activity detail = open(list, "John Smith");
		RoboMenu menu = new RoboMenu(detail);
		detail.onCreateOptionsMenu(menu);
		detail.onPrepareOptionsMenu(menu);
		assertEquals("Add To Phone Book", menu.findItem(1).getTitle().toString());
		shadowOf(detail).clickMenuItem(1);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("John Smith"));
		// A new device contact gets both of the record's numbers, read back in number order.
		assertEquals(List.of("+1 555 0101", "+1 555 0199"), numbers("John Smith"));

		// Phone.NUMBER is the data1 column, so this deletes the data row holding that number.
		resolver.delete(Data.CONTENT_URI, Phone.NUMBER + " = ?", new String[] { "+1 555 0199" });
		detail = open(list, "John Smith");
		shadowOf(detail).clickMenuItem(1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// When the contact already exists, the app asks before updating. A positive answer adds
		// back only the missing number and finishes the detail screen.
		assertEquals("Contact Already Exists Do you Want To Update ?", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
		assertEquals(List.of("+1 555 0101", "+1 555 0199"), numbers("John Smith"));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void addToPhoneBookUpdatesTheContactTheDeviceSpellsInOtherCase() {
		Activity list = openContacts();
		resolver = list.getContentResolver();
		// An empty ContentValues can still be inserted because the provider passes "_id" as the
		// null-column hack.
		long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		insert(raw, StructuredName.CONTENT_ITEM_TYPE, "john smith");
		insert(raw, Phone.CONTENT_ITEM_TYPE, "+1 555 0101");

		shadowOf(open(list, "John Smith")).clickMenuItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
		// The existing lower-case contact is updated rather than duplicated, so names are matched
		// without regard to case and the device's spelling is kept.
		assertEquals(List.of("+1 555 0101", "+1 555 0199"), numbers("john smith"));
	}

	@Test
	public void importContactOpensTheCreateFormWithTheDeviceContact() {
		Activity list = openContacts();
		resolver = list.getContentResolver();
		long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		insert(raw, StructuredName.CONTENT_ITEM_TYPE, "Anna Maria Lee");
		insert(raw, Phone.CONTENT_ITEM_TYPE, "+1 555 0401");
		insert(raw, Phone.CONTENT_ITEM_TYPE, "+1 555 0402");
		insert(raw, Email.CONTENT_ITEM_TYPE, "anna.lee@example.com");

		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		assertEquals("Import Contact", menu.findItem(107).getTitle().toString());
		shadowOf(list).clickMenuItem(107);
		Intent pick = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, raw)));
		AppFlow.idle();
		Activity create = AppFlow.next(list);
		assertEquals("ContactsEditViewController", create.getClass().getSimpleName());
		// The name is split into first and last words, and both phones and the email reach the
		// form.
		for (String value : new String[] { "Anna", "Lee", "+1 555 0401", "+1 555 0402", "anna.lee@example.com" }) {
			assertNotNull(value, find(create.getWindow().getDecorView(), value));
		}
	}

	private Activity openContacts() {
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		tapRow(home.getWindow().getDecorView(), "Contacts", false);
		return AppFlow.next(home);
	}

	private Activity open(Activity list, String label) {
		tapRow(list.getWindow().getDecorView(), label, true);
		return AppFlow.next(list);
	}

	private void insert(long raw, String mimetype, String data1) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, raw);
		values.put(Data.MIMETYPE, mimetype);
		values.put(Data.DATA1, data1);
		resolver.insert(Data.CONTENT_URI, values);
	}

	/**
	 * Returns the numbers of the device contact with this display name, sorted by number, and an
	 * empty list when there is none.
	 */
	private List<String> numbers(String name) {
		List<String> numbers = new ArrayList<>();
		try (Cursor cursor = resolver.query(Phone.CONTENT_URI, null, Phone.DISPLAY_NAME + " = ?", new String[] { name }, Phone.NUMBER)) {
			while (cursor.moveToNext()) {
				numbers.add(cursor.getString(cursor.getColumnIndexOrThrow(Phone.NUMBER)));
			}
		}
		return numbers;
	}

	/** The device's contacts: raw contacts and their data rows, a contact for each raw contact. */
	public static class DeviceContacts extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A database created with a null path lives only in memory, so each registration
			// starts with an empty phone book.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
			// A contact's display_name is the data1 of its structured name row, and
			// has_phone_number is true when any phone row exists.
			db.execSQL("CREATE VIEW contacts AS SELECT _id, (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
					+ StructuredName.CONTENT_ITEM_TYPE + "') AS display_name, EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
					+ Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM raw_contacts r");
			db.execSQL("CREATE VIEW raw AS SELECT _id, _id AS contact_id FROM raw_contacts");
			// The contact_id and display_name columns are added to every data row, which lets
			// phone and email queries filter by name.
			db.execSQL("CREATE VIEW data_view AS SELECT d.*, raw_contact_id AS contact_id, display_name FROM data d JOIN contacts c ON c._id = raw_contact_id");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			List<String> path = uri.getPathSegments();
			// The first path segment picks the view: "contacts" and "raw_contacts" map to their
			// views, and any other segment maps to data_view.
			String table = path.get(0).equals("contacts") ? "contacts" : path.get(0).equals("raw_contacts") ? "raw" : "data_view";
			if (path.size() > 1 && table.equals("contacts")) {
				// For a single contact, the id from the Uri replaces any selection the caller
				// passed.
				selection = "_id = " + Long.parseLong(path.get(1));
			} else if (path.size() > 1) {
				// A second data segment narrows the query by mimetype: "phones" selects phone rows
				// and anything else selects email rows. The caller's selection is ANDed in
				// parentheses, so a display_name = ? filter applies to phone rows only.
				String mimetype = path.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE;
				selection = "mimetype = '" + mimetype + "'" + (selection == null ? "" : " AND (" + selection + ")");
			}
			return db.query(table, projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Rows go into the table named by the first path segment, and the returned Uri carries
			// the new row id.
			return ContentUris.withAppendedId(uri, db.insertOrThrow(uri.getPathSegments().get(0), "_id", values));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete(uri.getPathSegments().get(0), selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
