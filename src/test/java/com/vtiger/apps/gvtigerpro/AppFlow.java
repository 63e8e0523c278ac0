/*
 * Test helpers that walk the app through its screens under Robolectric. server resets static
 * state, makes AsyncTasks run inline and starts the CRM server. main, pressLogin, loginToHome and
 * synchronize then step through the flow: each screen is built by start or next from the intent
 * the previous screen launched, and each result goes back through returnResult. The view helpers
 * find lists and text in view trees and read or tap rows by position or by shown text. Each action
 * ends with idle, so posted main-looper work has run before any assertion.
 */
package com.vtiger.apps.gvtigerpro;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vtiger.apps.gvtigerpro.controllers.MainActivity;
import com.vtiger.apps.gvtigerpro.controllers.homeview.HomeViewController;
import com.vtiger.apps.gvtigerpro.controllers.homeview.SyncViewController;
import com.vtiger.apps.gvtigerpro.models.app.AppModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import crmserver.CrmServer;

/**
 * Drives the app as a user would, under Robolectric, against the CRM server stand-in: AsyncTasks
 * run at once, and each activity that one starts is built from the Intent it started it with.
 */
public final class AppFlow {

	public static CrmServer server(int pageSize) throws Exception {
		// The relative path resolves against the working directory, so tests must run from the
		// module root.
		return server(pageSize, new File("stubs/crm-server/data.json"));
	}

	public static CrmServer server(int pageSize, File data) throws Exception {
		TestSupport.resetProcessState();
		// Must be set before any task starts; a test may later swap in its own executor, as
		// AlertsTest does to hold fetches.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return CrmServer.start(0, pageSize, data);
	}

	public static void idle() {
		// Runs every task already posted to the main looper, such as Handler posts and work queued
		// when a task finishes.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds and shows the activity that from last started. */
	public static <T extends Activity> T next(Activity from) {
		ActivityController<T> controller = start(from);
		return controller.get();
	}

	/** Builds and shows the activity that from last started, keeping its controller. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> start(Activity from) {
		// getNextStartedActivity removes the intent from the list, so each started activity can be
		// built only once. Callers that also need the intent peek at it first. When nothing was
		// started, intent is null and the next line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			// The class comes from the intent's component, so an intent without an explicit
			// component cannot be built here.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup takes the activity through create, start, resume and visible, so the screen is
			// fully shown before idle runs.
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			idle();
			return controller;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Hands the finished child's result to the parent that started it for requestCode. */
	public static void returnResult(Activity parent, Activity child, Intent started) {
		ShadowActivity shadow = shadowOf(child);
		// receiveResult matches started against the requests the parent made, so it must be the
		// very intent the parent launched. The child's result code and data are passed on as they
		// are.
		shadowOf(parent).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
		idle();
	}

	/** Starts MainActivity with the terms agreed. */
	public static MainActivity main() {
		// Storing the agreement before the build skips the terms screen that a first start shows.
		AppModel.activeModel().setTosAgreed(true).save();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	/** Types the login and presses Login; returns the finished LoginViewController. */
	public static Activity pressLogin(MainActivity main, String url, String user, String password) {
		((EditText) main.findViewById(R.id.login_url)).setText(url);
		((EditText) main.findViewById(R.id.login_username)).setText(user);
		((EditText) main.findViewById(R.id.login_password)).setText(password);
		main.findViewById(R.id.login_button).performClick();
		// Peeked rather than taken, so next can still build the login screen from it and
		// returnResult receives the same intent.
		Intent started = shadowOf(main).peekNextStartedActivity();
		Activity login = next(main);
		returnResult(main, login, started);
		return login;
	}

	/** Logs in from MainActivity, runs the sync it starts, and opens home. */
	public static HomeViewController loginToHome(MainActivity main, CrmServer server, String user, String password) {
		pressLogin(main, server.url(), user, password);
		// After the login result, main starts the sync screen; once the sync result is handed
		// back, main starts home.
		Intent started = shadowOf(main).peekNextStartedActivity();
		Activity sync = next(main);
		returnResult(main, sync, started);
		HomeViewController home = next(main);
		return home;
	}

	/** Taps home's Synchronize row and hands the finished sync back to home; returns the sync's result code. */
	public static int synchronize(HomeViewController home) {
		ListView rows = list(home);
		// Row 4 of home's list is Synchronize; the same number is passed as both the position and
		// the id.
		rows.performItemClick(rows.getAdapter().getView(4, null, rows), 4, 4);
		Intent started = shadowOf(home).peekNextStartedActivity();
		SyncViewController sync = next(home);
		returnResult(home, sync, started);
		return shadowOf(sync).getResultCode();
	}

	/** Builds the activity's options menu, picks the item id and idles; returns whether the item was handled. */
	public static boolean menu(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		// Both menu callbacks fill a fresh RoboMenu, so the item exists before clickMenuItem looks
		// it up.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		boolean handled = shadowOf(activity).clickMenuItem(id);
		idle();
		return handled;
	}

	/** The first view of the type under view, depth first; null if there is none. */
	public static <T extends View> T find(View view, Class<T> type) {
		// The view itself is tested before its children, and children are searched in index order,
		// so the first match in depth-first order wins.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first list on the activity's screen. */
	public static ListView list(Activity activity) {
		return find(activity.getWindow().getDecorView(), ListView.class);
	}

	/** The view the activity's list shows at position. */
	public static View row(Activity activity, int position) {
		ListView list = list(activity);
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the row at position of the activity's list. */
	public static void tap(Activity activity, int position) {
		tap(list(activity), position);
	}

	/** Taps the row at position of the list. */
	public static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** The first TextView under view that shows text, rows of lists and grids included; null if there is none. */
	public static View find(View view, String text) {
		// The match is exact against the whole shown text, unlike open, which matches a prefix.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		// Each adapter row is also built with getView and searched, so rows not attached as
		// children are still found. Rows that are attached get searched twice, which costs only
		// time.
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View found = find(adapter.getView(i, null, (ViewGroup) view), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Taps (or holds) the first row that shows text in the first list under root that has one. */
	public static void tapRow(View root, String text, boolean hold) {
		ListView list = rowList(root, text);
		// Fails the test, with text as the message, when no list under root shows it.
		assertNotNull(text, list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (find(list.getAdapter().getView(i, null, list), text) != null) {
				if (hold) {
					// Calls the long-click listener directly with a null view, so a list without
					// such a listener throws; the position also serves as the id.
					list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
				} else {
					// Clicks with a null view, so an item listener that reads the clicked view
					// receives null.
					list.performItemClick(null, i, i);
				}
				idle();
				return;
			}
		}
	}

	private static ListView rowList(View view, String text) {
		// Uses the text form of find, which also searches adapter rows, so a list counts as soon
		// as any of its rows shows the text.
		if (view instanceof ListView && find(view, text) != null) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = rowList(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Taps the row of the screen's list whose texts start with text and builds the screen it starts. */
	public static <T extends Activity> T open(Activity from, String text) {
		ListView list = list(from);
		List<String> rows = rows(from);
		int position = 0;
		// Stops at the first row that starts with text. With no such row, get throws
		// IndexOutOfBoundsException.
		while (!rows.get(position).startsWith(text)) {
			position++;
		}
		// No idle here, because next idles after it builds the new screen.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return next(from);
	}

	/** The shown texts of each row of the screen's list, joined by " | ". */
	public static List<String> rows(Activity activity) {
		ListView list = list(activity);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			List<String> texts = new ArrayList<String>();
			texts(list.getAdapter().getView(i, null, list), texts);
			rows.add(String.join(" | ", texts));
		}
		return rows;
	}

	private static void texts(View view, List<String> texts) {
		// Only visible, non-empty TextViews count, so hidden or blank labels do not shift the ' |
		// ' parts that labels and value split on.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** The field labels of a form's rows: the last text of each. */
	public static List<String> labels(Activity form) {
		List<String> labels = rows(form);
		// lastIndexOf("| ") + 1 keeps one leading space, which trim then drops. For example, 'Acme
		// | Account Name' gives 'Account Name'. A row with a single text has no '| ', so the index
		// is -1 + 1 = 0 and the whole row is kept.
		labels.replaceAll(row -> row.substring(row.lastIndexOf("| ") + 1).trim());
		return labels;
	}

	/** The value a form's row shows for the field label. */
	public static String value(Activity form, String label) {
		// Takes the first part, so 'Acme | Account Name' gives 'Acme'. An unknown label gives
		// indexOf -1, and get throws.
		return rows(form).get(labels(form).indexOf(label)).split(" \\| ")[0];
	}

}
