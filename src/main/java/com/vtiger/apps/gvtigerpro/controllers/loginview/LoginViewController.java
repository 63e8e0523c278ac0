/*
 * Runs a login for the active credentials when this screen is shown, then closes it and reports
 * the outcome to the calling screen as the activity result. viewDidLoad first checks that url,
 * username and password are filled in. If one is blank, it shows a tip and finishes with
 * login_failed. viewWillAppear shows a progress view and starts loginAction. loginAction runs the
 * network login in the background and passes its result to loginActionCallback, which maps a null
 * result to login_failed and any other result to login_done.
 */
package com.vtiger.apps.gvtigerpro.controllers.loginview;

import android.content.Intent;
import android.os.AsyncTask;

import com.vtiger.apps.gvtigerpro.common.Log;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.common.VT;
import com.vtiger.apps.gvtigerpro.manager.VtigerManager;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;
import com.vtiger.libs.android.uikit.controllers.UIViewController;
import com.vtiger.libs.android.uikit.views.UITip;

public class LoginViewController extends UIViewController {
	
	Boolean debug = false;
	
	/**
	 * Authenticate the vtiger authentication credential
	 */
	protected void loginAction() {
		// The login and module fetch run off the UI thread; onPostExecute hands the result back on
		// the UI thread, so loginActionCallback can touch views and finish the screen.
		new AsyncTask<Object, Object, Object>() {
			protected Object doInBackground(Object... params) {
				VtigerManager vm = VtigerManager.defaultManager();
				LoginModel loginModel = LoginModel.activeLogin();
				return vm.loginAndFetchModules(loginModel);
			}
			
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				loginActionCallback(result);
			};
		}.execute();
	}
	
	protected void loginActionCallback(Object result) {
		int resultCode =  VT.activity.login_done;
		Intent resultIntent = new Intent();
		
		// A null result means the login failed; the reason is read from the "failureCause" entry
		// of the active login model.
		if(result == null) {
			try{
				String message = LoginModel.activeLogin().get("failureCause").toString();
				if(message != null && message.length() > 0){
					UITip.showLongSpanTip(this, message);
				}
				
			}catch (Exception e){
				// Any exception while reading or showing the failure cause is swallowed, so the
				// failure result is still set; it is logged only when debug is true.
				if(debug){
					Log.err(getClass().getName(), "loginActionCallback", e);
				}
			}
			resultCode = VT.activity.login_failed;
		}
		
		// The result must be set before finish() so the caller receives the code.
		setResult(resultCode, resultIntent);
		this.finish();
	}
	
	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
		// Show the progress view
		progressview_show(TR.translate("Login"), TR.translate("in progress..."));
		loginAction();
	}
	
	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		validateCredentials();
	}
	
	public void validateCredentials() {
		String[] credentials = {"url", "username", "password"};
		LoginModel login = LoginModel.activeLogin();
		for(int i = 0; i < credentials.length; i++) {
			String value = login.get(credentials[i]).toString();
			// A value counts as present only if it has non-whitespace text; for example "  " trims
			// to length 0 and fails.
			if (value != null && !value.equals("") && value.trim().length() !=0){
				continue;
			} else {
				UITip.showLongSpanTip(this, TR.translate("Please enter " + credentials[i]));
				int resultCode =  VT.activity.login_failed;
				Intent resultIntent = new Intent();
				setResult(resultCode, resultIntent);
				this.finish();
				// Stops at the first blank credential, so only one tip is shown.
				break;
			}
		}
	}
}
