/*
 * Checks adding a task and an event from the calendar list with Bogota as the default zone: each
 * form shows the fields of its kind, starts at the current time, and the local store ends up
 * holding the times in GMT. setUp logs in and opens Calendar, so each test starts from the list's
 * menu and takes the form as the activity the list starts next. Values are set through each
 * field's edit dialog, read back from the form rows with AppFlow.value, and the saved row is read
 * from vtiger_mod_Calendar by subject. The offline case drops the shadow network, saves, restores
 * it and synchronizes.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.listview;

import static com.vtiger.apps.gvtigerpro.AppFlow.labels;
import static com.vtiger.apps.gvtigerpro.AppFlow.menu;
import static com.vtiger.apps.gvtigerpro.AppFlow.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TimePicker;

import com.vtiger.apps.gvtigerpro.AppFlow;
import com.vtiger.apps.gvtigerpro.common.ResultSet;
import com.vtiger.apps.gvtigerpro.controllers.homeview.HomeViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.editview.CalendarEditViewController;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import crmserver.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class CalendarAddTest {

	private static final String BOGOTA = "America/Bogota"; // GMT-5 all year
	/**
	 * Labels that only events show; the task form must show none of them and the event form all
	 * four.
	 */
	private static final String[] EVENT_FIELDS = {"End Time", "Event Status", "Duration", "Duration Minutes"};

	private CrmServer server;
	private TimeZone zone;
	private HomeViewController home;
	private CalendarListViewController list;

	@Before
	public void setUp() throws Exception {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone(BOGOTA));
		server = AppFlow.server(50);
		home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		list = AppFlow.open(home, "Calendar");
	}

	@After
	public void tearDown() {
		server.stop();
		TimeZone.setDefault(zone);
	}

	@Test
	public void addTodoShowsTaskFieldsNowAsDefaultAndSendsPickedTimesInGmt() {
		menu(list, CalendarListViewController.OPTION_MENU_ADD_TODO);
		CalendarEditViewController form = AppFlow.next(list);

		List<String> labels = labels(form);
		assertTrue(labels.contains("Task Status"));
		for (String eventField : EVENT_FIELDS) {
			assertFalse(eventField, labels.contains(eventField));
		}
		LocalDateTime shown = LocalDateTime.parse(value(form, "Start Date") + " " + value(form, "Start Time"),
				DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm"));
		// The default start is the current Bogota time; the two-minute margin covers the time the
		// test itself takes.
		assertTrue(Duration.between(shown, LocalDateTime.now(ZoneId.of(BOGOTA))).abs().toMinutes() < 2);

		((EditText) edit(form, "Subject")).setText("Plan the fair");
		apply();
		// The time and date dialogs hold a GridView whose first adapter item is the picker.
		TimePicker time = (TimePicker) ((GridView) edit(form, "Start Time")).getAdapter().getItem(0);
		time.setHour(10);
		time.setMinute(15);
		apply();
		((DatePicker) ((GridView) edit(form, "Start Date")).getAdapter().getItem(0)).updateDate(2030, 4, 10);
		apply();
		// DatePicker months count from zero, so month 4 is May and the row reads 10-05-2030.
		assertEquals("10-05-2030", value(form, "Start Date"));
		assertEquals("10:15", value(form, "Start Time"));
		save(form);

		// The row holds the server's answer: what it stored, under its new id.
		assertTrue(stored("Plan the fair", "id").matches("1x\\d+"));
		// Local 10:15 on 10 May is stored as 15:15 GMT the same day, 0 shows nothing waits for
		// sync, and the task's id starts with 1x.
		assertEquals("0 Task 2030-05-10 15:15",
				stored("Plan the fair", "_offlineModified || ' ' || activitytype || ' ' || date_start || ' ' || time_start"));
	}

	@Test
	public void addEventOfflineShowsEventFieldsAndTheNextSyncSendsItsDefaultsInGmt() {
		setOffline(true);
		menu(list, CalendarListViewController.OPTION_MENU_ADD_EVENT);
		CalendarEditViewController form = AppFlow.next(list);

		List<String> labels = labels(form);
		for (String eventField : EVENT_FIELDS) {
			assertTrue(eventField, labels.contains(eventField));
		}
		assertFalse(labels.contains("Task Status"));
		((EditText) edit(form, "Subject")).setText("Visit the fair");
		apply();
		save(form);
		// Offline the event is kept under 18x0 with the offline flag set to 1.
		assertEquals("18x0 1", stored("Visit the fair", "id || ' ' || _offlineModified"));

		setOffline(false);
		AppFlow.synchronize(home);

		// After sync the row carries the server's id and the flag is back to 0.
		assertTrue(stored("Visit the fair", "id || ' ' || _offlineModified").matches("18x\\d+ 0"));
		DateTimeFormatter stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		LocalDateTime start = LocalDateTime.parse(stored("Visit the fair", "date_start || ' ' || time_start"), stamp);
		// No time was picked, so the start is the moment of creation in UTC, within two minutes;
		// the end follows one hour later, giving duration 1 and 0 minutes.
		assertTrue(Duration.between(start, LocalDateTime.now(ZoneOffset.UTC)).abs().toMinutes() < 2);
		assertEquals(start.plusHours(1).format(stamp) + " 1 0",
				stored("Visit the fair", "due_date || ' ' || time_end || ' ' || duration_hours || ' ' || duration_minutes"));
	}

	/**
	 * The subject is bound as a parameter and column is an SQL expression; returns null when no
	 * row has that subject.
	 */
	private static String stored(String subject, String column) {
		ResultSet rs = StoreManager.defaultStore().execute("SELECT " + column + " AS v FROM vtiger_mod_Calendar WHERE subject=?",
				new Object[] {subject});
		String value = rs.next() ? rs.getString("v") : null;
		rs.close();
		return value;
	}

	private static void save(Activity form) {
		// Option 0 is Save; a finishing form shows that no mandatory field stopped it.
		menu(form, 0);
		assertTrue(form.isFinishing());
	}

	/** Taps the form's row of the field and returns the view its edit dialog shows. */
	private static View edit(Activity form, String label) {
		// Finds the row by label, clicks it with the view its adapter builds for that position,
		// and returns the latest dialog's content view for the caller to fill.
		ListView rows = AppFlow.list(form);
		int position = labels(form).indexOf(label);
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	private static void apply() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
	}

	private static void setOffline(boolean offline) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline means no active network at all; online is a connected Wi-Fi network.
		shadowOf(manager).setActiveNetworkInfo(offline ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}
}
