/*
 * Checks the calendar detail and edit screens for the fields of each record kind and for the event
 * duration saved after an edit, with the default zone set to Bogota so displayed and stored times
 * differ by five hours. Each test logs in, opens Calendar, opens a record from its list and
 * reaches the edit screen through the Edit option. Saving is checked either in the local store
 * through stored or by the alert that stops it. The default zone is restored in tearDown, since
 * other tests read it.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.detailview;

import static com.vtiger.apps.gvtigerpro.AppFlow.labels;
import static com.vtiger.apps.gvtigerpro.AppFlow.list;
import static com.vtiger.apps.gvtigerpro.AppFlow.menu;
import static com.vtiger.apps.gvtigerpro.AppFlow.open;
import static com.vtiger.apps.gvtigerpro.AppFlow.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.vtiger.apps.gvtigerpro.AppFlow;
import com.vtiger.apps.gvtigerpro.common.ResultSet;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.editview.CalendarEditViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.listview.CalendarListViewController;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import crmserver.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class CalendarDetailTest {

	/**
	 * Labels that only events show: a task's detail lacks all four and an event's shows all four.
	 */
	private static final String[] EVENT_FIELDS = {"End Time", "Event Status", "Duration", "Duration Minutes"};

	private CrmServer server;
	private TimeZone zone;

	@Before
	public void setUp() throws Exception {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota")); // GMT-5 all year
		server = AppFlow.server(50);
	}

	@After
	public void tearDown() {
		server.stop();
		TimeZone.setDefault(zone);
	}

	@Test
	public void detailShowsTheKindsFieldsAndEditSavesTheEventsDuration() {
		CalendarListViewController list = open(AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin"), "Calendar");
		List<String> labels = labels(open(list, "Send proposal to Acme"));
		assertTrue(labels.contains("Task Status"));
		for (String eventField : EVENT_FIELDS) {
			assertFalse(eventField, labels.contains(eventField));
		}

		CalendarDetailViewController event = open(list, "Lunch with Peter");
		labels = labels(event);
		assertFalse(labels.contains("Task Status"));
		for (String eventField : EVENT_FIELDS) {
			assertTrue(eventField, labels.contains(eventField));
		}
		// The stored start is five hours later in GMT; the edit below derives the duration from
		// it.
		assertEquals("07:00", value(event, "Start Time"));
		menu(event, CalendarDetailViewController.OPTION_MENU_EDIT_ID);
		CalendarEditViewController edit = AppFlow.next(event);

		ListView rows = list(edit);
		int position = labels(edit).indexOf("End Time");
		// The row is clicked with the view its adapter builds for that position, so the click
		// handler gets the End Time row.
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The time dialog's view is a GridView whose first adapter item is the TimePicker.
		TimePicker end = (TimePicker) ((GridView) shadowOf(picker).getView()).getAdapter().getItem(0);
		end.setHour(9);
		end.setMinute(45);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
		assertEquals("09:45", value(edit, "End Time"));
		menu(edit, 0); // Save
		assertTrue(edit.isFinishing());
		// 09:45 in Bogota is stored as 14:45; from the 07:00 start that gives 2 hours 45 minutes;
		// the leading 0 is the offline flag, clear because the save went online.
		assertEquals("0 14:45 2 45", stored("_offlineModified || ' ' || time_end || ' ' || duration_hours || ' ' || duration_minutes"));
	}

	@Test
	public void saveOfAnEventWithoutStatusStopsAtTheStatus() {
		// Empties the status of 18x16, the record opened below as Lunch with Peter, before login
		// pulls it.
		server.save("Calendar", "18x16", Map.of("eventstatus", ""));
		CalendarListViewController list = open(AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin"), "Calendar");
		CalendarDetailViewController event = open(list, "Lunch with Peter");
		menu(event, CalendarDetailViewController.OPTION_MENU_EDIT_ID);
		CalendarEditViewController edit = AppFlow.next(event);
		menu(edit, 0); // Save

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The alert names the field in its title and the rule in text1, and the form stays open
		// with no activity started.
		assertEquals("Event Status", shadowOf(alert).getTitle().toString());
		assertEquals("Cannot be empty!", ((TextView) shadowOf(alert).getView().findViewById(android.R.id.text1)).getText().toString());
		assertFalse(edit.isFinishing());
		assertNull(shadowOf(edit).getNextStartedActivity());
	}

	private static String stored(String column) {
		// Reads the local row of 18x16; column is an SQL expression, so several columns joined
		// with ' ' come back as one string, or null when the row is missing.
		ResultSet rs = StoreManager.defaultStore().execute("SELECT " + column + " AS v FROM vtiger_mod_Calendar WHERE id='18x16'");
		String value = rs.next() ? rs.getString("v") : null;
		rs.close();
		return value;
	}
}
