/*
 * Checks the three calendar lists reached from home, Calendar, its overdue view and Today's
 * Calendar: what they list, under which day headers, in which order and at which local times. Each
 * test sets the default zone before logging in, since the times shown depend on it, and may change
 * server records first so that login pulls the changed data. Rows come from AppFlow.rows as one
 * string per row, headers are built by header, and records of one day are compared sorted, so
 * their order within a day is not checked. Option 105 switches a list to its shared variant, as
 * its title shows.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.listview;

import static com.vtiger.apps.gvtigerpro.AppFlow.menu;
import static com.vtiger.apps.gvtigerpro.AppFlow.open;
import static com.vtiger.apps.gvtigerpro.AppFlow.rows;
import static org.junit.Assert.assertEquals;

import com.vtiger.apps.gvtigerpro.AppFlow;
import com.vtiger.apps.gvtigerpro.controllers.homeview.HomeViewController;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import crmserver.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class CalendarListTest {

	private CrmServer server;
	private TimeZone zone;
	/**
	 * Today in UTC; header offsets count days from it.
	 */
	private final LocalDate today = LocalDate.now(ZoneOffset.UTC);

	@Before
	public void setUp() throws Exception {
		zone = TimeZone.getDefault();
		server = AppFlow.server(50);
	}

	@After
	public void tearDown() {
		server.stop();
		TimeZone.setDefault(zone);
	}

	@Test
	public void calendarRowListsMyRecordsByDateNewestFirstInDeviceTimeAndSharedOnToggle() {
		// Bogota is five hours behind GMT, so Lunch with Peter shows 07:00 here and 12:00 in the
		// GMT tests.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota")); // GMT-5 all year
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		CalendarListViewController list = open(home, "Calendar");

		assertEquals("My Calendar", list.getSupportActionBar().getTitle());
		List<String> rows = rows(list);
		// Newest day first: today's header, then two days back, then five days back, each followed
		// by its records.
		assertEquals(header(0), rows.get(0));
		assertEquals(Arrays.asList("Meeting with John | 18:00", "Prepare quarterly report | 03:00"), sorted(rows.subList(1, 3)));
		assertEquals(Arrays.asList(header(-2), "Lunch with Peter | 07:00", header(-5), "Send proposal to Acme | 04:00"),
				rows.subList(3, 7));
		assertEquals(7, rows.size());

		menu(list, 105);
		assertEquals("Shared Calendar", list.getSupportActionBar().getTitle());
		rows = rows(list);
		assertEquals(Arrays.asList(header(0), "Call back Mary | 09:00", "Demo for Globex | 17:00"),
				Arrays.asList(rows.get(0), sorted(rows.subList(1, 3)).get(0), sorted(rows.subList(1, 3)).get(1)));
		assertEquals(3, rows.size());
	}

	@Test
	public void overdueListsOpenTasksDueAndEventsEndedOldestFirstWithItsOwnToggle() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		// An event of today that ended in its first second, one that is held, a task completed.
		server.save("Calendar", "18x15", Map.of("time_start", "00:00:00", "time_end", "00:00:01"));
		server.save("Calendar", "18x17", Map.of("eventstatus", "Held"));
		server.save("Calendar", "1x12", Map.of("taskstatus", "Completed"));
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		CalendarListViewController list = open(home, "Calendar");
		menu(list, CalendarListViewController.OPTION_MENU_OVERDUE_CALENDAR_LIST_VIEW);
		OverdueCalendarListViewController overdue = AppFlow.next(list);

		assertEquals("My Overdue Calendar", overdue.getSupportActionBar().getTitle());
		List<String> rows = rows(overdue);
		// Oldest day first here: two days back comes before today, and the event that ended at
		// 00:00:01 today is the row at 00:00.
		assertEquals(Arrays.asList(header(-2), "Lunch with Peter | 12:00", header(0)), rows.subList(0, 3));
		assertEquals(Arrays.asList("Meeting with John | 00:00", "Prepare quarterly report | 08:00"), sorted(rows.subList(3, 5)));
		assertEquals(5, rows.size());

		menu(overdue, 105);
		assertEquals("Shared Overdue Calendar", overdue.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList(header(0), "Call back Mary | 14:00"), rows(overdue));
	}

	@Test
	public void todaysCalendarRowListsRecordsStartingOrDueToday() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		// A record due today is listed though it starts earlier, under the header of its start
		// day, as the header(-5) row shows.
		server.save("Calendar", "1x12", Map.of("due_date", today.toString()));
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		TodaysCalendarListViewController todays = open(home, "Today's Calendar");

		assertEquals("My Today's Calendar", todays.getSupportActionBar().getTitle());
		List<String> rows = rows(todays);
		assertEquals(Arrays.asList(header(0), "Meeting with John | 23:00", "Prepare quarterly report | 08:00", header(-5),
				"Send proposal to Acme | 09:00"), Arrays.asList(rows.get(0), sorted(rows.subList(1, 3)).get(0),
				sorted(rows.subList(1, 3)).get(1), rows.get(3), rows.get(4)));
		assertEquals(5, rows.size());

		menu(todays, 105);
		assertEquals("Shared Today's Calendar", todays.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Call back Mary | 14:00", "Demo for Globex | 22:00"), sorted(rows(todays).subList(1, 3)));
	}

	private String header(int days) {
		LocalDate date = today.plusDays(days);
		// Full day name in the default locale, two spaces, then dd-MM-yyyy.
		return date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault()) + "  "
				+ date.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
	}

	private static List<String> sorted(List<String> rows) {
		// Sorts a copy so the rows list stays as the screen gave it; a null comparator sorts the
		// strings in natural order.
		List<String> copy = new ArrayList<String>(rows);
		copy.sort(null);
		return copy;
	}
}
