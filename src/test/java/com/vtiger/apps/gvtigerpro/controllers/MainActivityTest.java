/*
 * Checks MainActivity's first-start flow. With no stored agreement it shows a terms view, made of
 * a web view and an Accept button, and no login form. Accept stores the agreement and puts the
 * login form in place. After a fresh process state the agreement is read back from the database
 * and the form shows straight away. assertLoginForm checks the form's labels, version text and
 * hints.
 */
package com.vtiger.apps.gvtigerpro.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.TestSupport;
import com.vtiger.apps.gvtigerpro.models.app.AppModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void freshProcess() throws Exception {
		// Static models are cleared, so the activity must read the agreement from this test's new
		// database.
		TestSupport.resetProcessState();
	}

	@Test
	public void firstStartShowsTermsThenAcceptShowsLoginForm() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// No login button yet, because the terms view takes the place of the whole form.
		assertNull(activity.findViewById(R.id.login_button));
		ViewGroup terms = (ViewGroup) activity.findViewById(android.R.id.content);
		// The terms container is the content's first child, holding the web view at index 0 and
		// the Accept button at index 1; these casts fail if that layout changes.
		ViewGroup table = (ViewGroup) terms.getChildAt(0);
		assertTrue(table.getChildAt(0) instanceof WebView);
		Button accept = (Button) table.getChildAt(1);
		assertEquals("Accept", accept.getText().toString());

		accept.performClick();

		// Accepting both records the agreement and swaps the same activity's content to the login
		// form.
		assertTrue(AppModel.activeModel().tosAgreed());
		assertLoginForm(activity);
	}

	@Test
	public void secondStartGoesStraightToLoginForm() throws Exception {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup table = (ViewGroup) ((ViewGroup) first.findViewById(android.R.id.content)).getChildAt(0);
		table.getChildAt(1).performClick();

		// A new process: the agreement comes back from the database.
		TestSupport.resetProcessState();
		// second shares first's database but starts with cleared statics, so only the stored
		// agreement can skip the terms.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertLoginForm(second);
	}

	static void assertLoginForm(MainActivity activity) {
		assertEquals("URL", text(activity, R.id.login_url_label));
		assertEquals("Username", text(activity, R.id.login_username_label));
		assertEquals("Password", text(activity, R.id.login_password_label));
		assertEquals("Login", text(activity, R.id.login_button));
		assertEquals("App Version 1.0", text(activity, R.id.appversion));
		assertEquals("crm.example", ((EditText) activity.findViewById(R.id.login_url)).getHint().toString());
		assertEquals("crmuser", ((EditText) activity.findViewById(R.id.login_username)).getHint().toString());
		assertEquals("password", ((EditText) activity.findViewById(R.id.login_password)).getHint().toString());
	}

	static String text(MainActivity activity, int id) {
		View view = activity.findViewById(id);
		// Throws ClassCastException when id is not a TextView; a Button works because it is one.
		return ((TextView) view).getText().toString();
	}
}
