/*
 * Tests shared helpers on fresh process state. It covers the store's ResultSet over an inserted
 * alert row and over a failed query, IO.readIni's handling of sections, and conversions between
 * GMT and the device zone. setUp pins the default zone to Asia/Kolkata so the expected local times
 * are fixed, and tearDown restores the earlier zone for the other tests in the JVM.
 */
package com.vtiger.apps.gvtigerpro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vtiger.apps.gvtigerpro.TestSupport;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {

	private TimeZone zone;

	@Before
	public void setUp() throws Exception {
		// Reset first, so no store or cached model left by an earlier test is reused.
		TestSupport.resetProcessState();
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void resultSetReadsRowsOfTheStoreAndEmptyResults() {
		StoreManager store = StoreManager.defaultStore();
		ResultSet insert = store.execute("INSERT INTO vtiger_alerts (alertid, name, recordsLinked, description) VALUES (?,?,?,?)",
				new Object[] {"5", "Open tickets", "1", "{\"value\":\"11x1\",\"label\":\"Acme\"}"});
		// An insert gives no rows but reports the new row's id, which the query below uses as id.
		assertTrue(insert.lastInsertId() > 0);
		assertFalse(insert.next());

		ResultSet rs = store.execute("SELECT * FROM vtiger_alerts WHERE id=?", new Object[] {insert.lastInsertId()});
		assertTrue(rs.next());
		assertEquals("Open tickets", rs.getString("name"));
		// alertid was bound as the string "5", yet it reads back as the int 5.
		assertEquals(5, rs.getInt("alertid"));
		// The string "1" reads back as true.
		assertTrue(rs.getBoolean("recordsLinked"));
		assertEquals("Acme", rs.getJsonNode("description").get("label").getTextValue());
		// category was never set, and getJsonNode gives null for it instead of throwing.
		assertNull(rs.getJsonNode("category"));
		assertTrue(rs.hasColumn("refreshRate"));
		assertFalse(rs.hasColumn("nosuchcolumn"));
		assertFalse(rs.next());
		rs.close();

		// A failed statement gives an empty result that can still be walked and closed.
		ResultSet failed = store.execute("SELECT * FROM no_such_table");
		assertTrue(store.hadError());
		assertFalse(failed.next());
		failed.close();
	}

	@Test
	public void readIniTakesOnlyTheNamedSection() throws Exception {
		// Lines before the first section, lines starting with ';' or '#', and other sections are
		// all skipped. Only the first '=' splits a line, so 'URL=Server = address' keeps 'Server =
		// address', and the spaces around keys and values are trimmed.
		String ini = "; comment\nTop = no\n[main]\nLogin = Sign in\n# note\nURL=Server = address\n[other]\nLogin = no\n";
		Map<String, String> map = IO.readIni(new ByteArrayInputStream(ini.getBytes("UTF-8")), "main");
		assertEquals(2, map.size());
		assertEquals("Sign in", map.get("Login"));
		assertEquals("Server = address", map.get("URL"));
	}

	@Test
	public void datesConvertBetweenGmtAndTheDeviceZone() {
		// Kolkata is GMT+05:30: late evening GMT is the next day on the device.
		DateTimeTZ local = DateTimeTZConverter.getUserPrefferedDate("2024-03-01 20:15:00");
		// 20:15 GMT plus 5:30 is 25:45, which wraps to 01:45 on the next day, 2024-03-02.
		assertEquals("2024-03-02", local.getDate());
		assertEquals("01:45", local.getTime());
		assertEquals("2024-03-02 01:45", local.getDateTime());

		DateTimeTZ gmt = DateTimeTZConverter.getGmtDateTime(local.getDate(), local.getTime());
		// The way back lands at minute precision, since getDateTime has no seconds.
		assertEquals("2024-03-01 20:15", gmt.getDateTime());

		long millis = Date.toTimeInMillis("2024-03-02", "01:45:00");
		// Millis read as device time convert to a GMT string that includes seconds.
		assertEquals("2024-03-01 20:15:00", DateTimeTZConverter.getGmtDateTime(millis));
		// An empty time counts as midnight.
		assertEquals(Date.toTimeInMillis("2024-03-02", "00:00:00"), Date.toTimeInMillis("2024-03-02", ""));
		// kk is the 1–24 hour field, so 01:45 stays 01.
		assertEquals("2024-03-02 01:45", Date.toString(millis, "yyyy-MM-dd kk:mm"));
	}
}
