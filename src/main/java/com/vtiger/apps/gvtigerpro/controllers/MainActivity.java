/*
 * Entry activity: each resume shows the terms of service until they are accepted, then a login
 * form filled from the active LoginModel. The login button copies the fields into that model and
 * starts the login activity. A login_done result saves the login and starts the sync activity, and
 * sync_done opens the home view. The showTOSOrLoginScreen flag decides whether a resume rebuilds
 * those screens or shows a progress layout while child activities run. The options menu offers a
 * Resetup that clears cached models and notifications, reinitialises the store schema and returns
 * to the login form.
 */
package com.vtiger.apps.gvtigerpro.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.vtiger.apps.gvtigerpro.Config;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.application.VtigerApp;
import com.vtiger.apps.gvtigerpro.common.IO;
import com.vtiger.apps.gvtigerpro.common.Log;
import com.vtiger.apps.gvtigerpro.common.Network;
import com.vtiger.apps.gvtigerpro.common.Strings;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.common.VT;
import com.vtiger.apps.gvtigerpro.components.UIActivityController;
import com.vtiger.apps.gvtigerpro.controllers.homeview.HomeViewController;
import com.vtiger.apps.gvtigerpro.controllers.homeview.SyncViewController;
import com.vtiger.apps.gvtigerpro.controllers.loginview.LoginViewController;
import com.vtiger.apps.gvtigerpro.manager.NotificationManager;
import com.vtiger.apps.gvtigerpro.manager.PhoneBookManager;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;
import com.vtiger.apps.gvtigerpro.models.app.AppModel;
import com.vtiger.apps.gvtigerpro.models.companydetails.CompanyDetailsModel;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;

public class MainActivity extends UIActivityController {
	public static Context applicationContext;

	/**
	 * True makes onResume rebuild the terms or login screen; the login button sets it to false
	 * while the login activity runs.
	 */
	protected boolean showTOSOrLoginScreen = true;

	public void prepareTOSView() {
		try {
			String tosContents = IO.readContents(getAssets().open("TermsOfService.html"));
			WebView tosView = new WebView(this);
			float tosHeight = (float) .85;
			// A height of 0 with weights .85 and .15 splits the vertical space 85:15 between the
			// page and the Accept button.
			TableLayout.LayoutParams tosParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, tosHeight);
			tosView.setLayoutParams(tosParams);
			tosView.setAnimation(null);
			tosView.loadData(tosContents, "text/html", "utf-8");
			Button acceptButton = new Button(this);
			float buttonHeight = (float) .15;
			TableLayout.LayoutParams buttonParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, buttonHeight);
			acceptButton.setLayoutParams(buttonParams);
			acceptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The agreement is saved before the login form is shown, so later resumes skip
					// the terms.
					AppModel.activeModel().setTosAgreed(true).save();
					prepareLoginView();
				}
			});
			acceptButton.setText(TR.translate("Accept"));

			TableLayout layout = new TableLayout(this);
			layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			layout.addView(tosView);
			layout.addView(acceptButton);
			setContentView(layout);
		} catch (Exception ex) {
			// Any failure while building the terms screen is only logged, and the current content
			// view stays.
			Log.msg("MainActivity", "Failed to read TermsOfService.html");
		}
	}

	public String vtigerAndroidAppVersion() {
		String appVersion = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The translated label is followed by versionName; the result stays "" if the package
			// lookup fails.
			appVersion = TR.translate("App Version ") + info.versionName;
		} catch (Exception ex) {
			Log.msg("MainActivity", "Failed to read App Version " + ex.getMessage());
		}
		return appVersion;
	}

	protected void prepareLoginView() {
		setContentView(R.layout.login);

		// Load the company logo
		CompanyDetailsModel apcModel = CompanyDetailsModel.activeModel();
		// The logo is drawn only for a customized app, and the decoded image is scaled to exactly
		// 180x80 whatever its aspect ratio.
		if(apcModel.appCustomized()){
			byte[] encodedImage = apcModel.logo();
			Bitmap tempBM = BitmapFactory.decodeByteArray(encodedImage, 0,
					encodedImage.length);
			int width = 180;
			int height = 80; 
			Bitmap logo = Bitmap.createScaledBitmap(tempBM, width, height, true);
			ImageView img = (ImageView)findViewById(R.id.imageView1);
			img.setImageBitmap(logo);
		}

		// Setup values on various text fields.
		LoginModel loginModel = LoginModel.activeLogin();
		boolean loginModelHasId = loginModel.hasId();
		setValueForId(loginModel.url(), R.id.login_url);
		setValueForId(loginModel.username(), R.id.login_username);
		setValueForId(loginModel.password(), R.id.login_password);
		setValueForId(vtigerAndroidAppVersion(), R.id.appversion);

		setValueForId(TR.translate("URL"), R.id.login_url_label);
		setValueForId(TR.translate("Username"), R.id.login_username_label);
		setValueForId(TR.translate("Password"), R.id.login_password_label);
		setValueForId(TR.translate("Login"), R.id.login_button);

		// Setup the screen values depending on login model
		// Show readonly information only if there is a loginModel.id
		if (!Strings.empty(loginModel.url())) {
			// A filled field is locked only for a stored login (hasId); an empty field gets a
			// sample hint instead.
			if (loginModelHasId) {
				setReadonlyForId(R.id.login_url);
			}
		} else {
			setHintForId(R.id.login_url, "crm.example");
		}
		if (!Strings.empty(loginModel.username())) {
			if (loginModelHasId) {
				setReadonlyForId(R.id.login_username);
			}
		} else {
			setHintForId(R.id.login_username, "crmuser");
		}
		if (!Strings.empty(loginModel.password())) {
			if (loginModelHasId) {
				setReadonlyForId(R.id.login_password);
			}
		} else {
			setHintForId(R.id.login_password, "password");
		}

		// Initialize login button listener
		Button loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginModel loginModel = LoginModel.activeLogin();
				readLoginFromScreen(loginModel);

				// Cleared so the resume that follows the login activity shows the progress layout
				// instead of rebuilding the form.
				showTOSOrLoginScreen = false;

				// Perform Login with updated credentials
				Intent i = new Intent(MainActivity.this, LoginViewController.class);
				// The outcome arrives in onActivityResult under request code login_start.
				startActivityForResult(i, VT.activity.login_start);
			}
		});

		// Determine if we are offline, except on the emulator
		if (!"sdk".equalsIgnoreCase(Build.PRODUCT)) {
			// The offline state is stored on the login model, except when Build.PRODUCT is "sdk".
			loginModel.setOffline(Network.isOffline(this));
		}
	}

	protected void readLoginFromScreen(LoginModel loginModel) {
		// getValueById gives null for a field that is missing or not an EditText, and that null is
		// stored on the model.
		loginModel.setUrl(getValueById(R.id.login_url));
		loginModel.setUsername(getValueById(R.id.login_username));
		loginModel.setPassword(getValueById(R.id.login_password));
	}

	protected void performResetup() {
		// Caches are cleared and the active login invalidated before the store schema is
		// reinitialised, so the login form rebuilt at the end reads fresh models.
		ModuleModel.clearRecordModelsCache();
		ModuleModel.clearCachedModels();

		LoginModel.invalidateActiveModel();
		StoreManager.defaultStore().reinitSchema(true);
		NotificationManager.defaultManager().unSubscribeNotifications(VtigerApp.applicationContext());
		CompanyDetailsModel.activeModel().setAppCustomized(false);
		prepareLoginView();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        //Removing title bar from activity.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 

        // Initialize database represented by the default store.
        StoreManager.defaultStore(this).getTables();
        //Initialize phone book manager for the first time
        PhoneBookManager.defaultPhoneBookManager(this);
        captureHardwareId();
        // Translations load here, before onResume builds any translated screen.
        TR.init(this);
    }

	/**
	 * Only returns the application context; nothing is assigned.
	 */
	public Context setApplicationContext(){
		return super.getApplicationContext();
	}

    @Override
	protected void onResume() {
        super.onResume();
        if (showTOSOrLoginScreen) {
			// Determine if the terms of service has been accepted.
			AppModel appModel = AppModel.activeModel();
			if (!appModel.tosAgreed()) {
				prepareTOSView();
			} else {
				prepareLoginView();
			}
		} else {
            // Shown while the login or sync flow started from this activity is still running.
            setContentView(R.layout.progress);
		}
	}

    @Override
	protected void onPause() {
        super.onPause();
        // Replacing the content on pause means the form is always rebuilt from the models on
        // resume.
        setContentView(R.layout.progress);
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == VT.activity.login_start) {
			if (resultCode == VT.activity.login_done) {
				// Save the login info
				LoginModel.activeLogin().save();
				// Marked as logged in only after the login has been saved.
				LoginModel.activeLogin().userLoggedIn(true);

				Intent i = new Intent(this, SyncViewController.class);
				startActivityForResult(i, VT.activity.sync_start);
			} else {
				LoginModel loginModel = LoginModel.activeLogin();
				// A stored login keeps its URL and username but loses its password, so the user
				// must type it again before the form is rebuilt.
				if (loginModel.hasId()) {
					loginModel.setPassword("");
				}
				showTOSOrLoginScreen = true;
				prepareLoginView();
			}
		} else if (requestCode == VT.activity.sync_start) {
			// Handle the resulting code appropriately.
			if (resultCode == VT.activity.sync_done) {
				// Sync done. Go to Home Page
				Intent i = new Intent(this, HomeViewController.class);
				// Started without a result code, so returning from home only triggers onResume.
				startActivity(i);
			}
			// Reset so that coming back from home, or from a sync left before it was done, shows
			// the terms or login screen again.
			showTOSOrLoginScreen = true;
		}
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;

		// The menu is rebuilt each time it opens.
		menu.clear();

		LoginModel loginModel = LoginModel.activeLogin();
		// Whatever is typed on screen is copied into the active login each time the menu opens,
		// while the login form is shown.
		if (findViewById(R.id.login_url) != null)
			readLoginFromScreen(loginModel);
		// Resetup is offered only for a stored login that passes the offline check; otherwise
		// false is returned and no menu shows.
		if (loginModel.hasId() && loginModel.verifyAuthOffline()) {
			menu.add(0, 0, menu.size(), TR.translate("Resetup"))
			.setIcon(android.R.drawable.ic_menu_delete);
			result = super.onCreateOptionsMenu(menu);
		}

		return result;
	}

    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Id 0 is the Resetup item added in onPrepareOptionsMenu.
		if (item.getItemId() == 0) {
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(TR.translate("Resetup"));
			alertDialog.setMessage(TR.translate("Existing data will be deleted. Proceed?"));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, TR.translate("OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Data is removed only after the user confirms with OK; Cancel only closes the
					// dialog.
					performResetup();
				}
			});
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, TR.translate("Cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
		}
		// Every item is reported as handled, including ids other than 0.
		return true;
	}
	public void captureHardwareId(){
		String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// The device's ANDROID_ID is kept in the global Config.HARDWARE_ID field for other code to
		// read.
		Config.HARDWARE_ID = androidId;
	}

}
