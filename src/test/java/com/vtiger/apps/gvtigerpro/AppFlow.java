package com.vtiger.apps.gvtigerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.vtiger.apps.gvtigerpro.controllers.MainActivity;
import com.vtiger.apps.gvtigerpro.controllers.homeview.HomeViewController;
import com.vtiger.apps.gvtigerpro.models.app.AppModel;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import crmserver.CrmServer;

/**
 * Drives the app as a user would, under Robolectric, against the CRM server stand-in: AsyncTasks
 * run at once, and each activity that one starts is built from the Intent it started it with.
 */
public final class AppFlow {

	public static CrmServer server(int pageSize) throws Exception {
		TestSupport.resetProcessState();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return CrmServer.start(0, pageSize, new File("stubs/crm-server/data.json"));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds and shows the activity that from last started. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Hands the finished child's result to the parent that started it for requestCode. */
	public static void returnResult(Activity parent, Activity child, Intent started) {
		ShadowActivity shadow = shadowOf(child);
		shadowOf(parent).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
		idle();
	}

	/** Starts MainActivity with the terms agreed. */
	public static MainActivity main() {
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
		Intent started = shadowOf(main).peekNextStartedActivity();
		Activity login = next(main);
		returnResult(main, login, started);
		return login;
	}

	/** Logs in from MainActivity, runs the sync it starts, and opens home. */
	public static HomeViewController loginToHome(MainActivity main, CrmServer server, String user, String password) {
		pressLogin(main, server.url(), user, password);
		Intent started = shadowOf(main).peekNextStartedActivity();
		Activity sync = next(main);
		returnResult(main, sync, started);
		HomeViewController home = next(main);
		return home;
	}

}
