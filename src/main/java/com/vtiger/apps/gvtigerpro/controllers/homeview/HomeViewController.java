/*
 * Drives the home screen: a table of five fixed shortcut rows, a non-selectable Modules header
 * row, then one row per module model, plus an options menu. viewDidLoad loads the module list that
 * the data-source methods read, and the row index alone decides which cell style is built and what
 * a tap opens. Tapping the Synchronize row launches SyncViewController with a request code, so
 * onActivityResult reloads the table once that screen returns sync_done. Menu titles are rebuilt
 * in onPrepareOptionsMenu from the login and company state that the menu actions change.
 */
package com.vtiger.apps.gvtigerpro.controllers.homeview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.application.VtigerApp;
import com.vtiger.apps.gvtigerpro.common.Date;
import com.vtiger.apps.gvtigerpro.common.IntentEx;
import com.vtiger.apps.gvtigerpro.common.Network;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.common.VT;
import com.vtiger.apps.gvtigerpro.controllers.alertview.AlertViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.ModuleViewFactory;
import com.vtiger.apps.gvtigerpro.controllers.notificationview.NotificationViewController;
import com.vtiger.apps.gvtigerpro.controllers.syncsettingsview.SyncSettingsViewController;
import com.vtiger.apps.gvtigerpro.controllers.toolview.ScanImageViewController;
import com.vtiger.apps.gvtigerpro.manager.NotificationManager;
import com.vtiger.apps.gvtigerpro.manager.VtigerManager;
import com.vtiger.apps.gvtigerpro.models.companydetails.CompanyDetailsModel;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.controllers.UITableViewController;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;
import com.vtiger.libs.android.uikit.views.UITip;

import java.util.List;

public class HomeViewController extends UITableViewController {
	
	// Option Menu codes
	static final int OPTION_MENU_SIGNOUT_ID = 0;
	/**
	 * Each ID must stay distinct, because onOptionsItemSelected tests them in a chain of
	 * independent ifs and would run every branch whose ID matched.
	 */
	static final int OPTION_MENU_SYNCHRONIZE = 1;
	static final int OPTION_MENU_SYNCHRONIZE_SETTINGS = 2;
	static final int CHANGE_THEME = 3;
	static final int OPTION_MENU_SEND_FEEDBACK = 4;
	static final int OPTION_MENU_LOG_PHONE_CALLS = 5;
	static final int OPTION_MENU_CUSTOMIZE_APP = 7;
	
	/**
	 * Set in viewDidLoad from the synced models, or from the offline copy if there are none; it
	 * may still be null, and the row-count method handles that case.
	 */
	protected List<ModuleModel> modules;
	/**
	 * Detail text of the Synchronize row, rebuilt each time that cell is drawn.
	 */
	protected String summaryTitle;
	
	// Fixed rows shown above the modules list
	final String[] mLabels = {
			TR.translate("Alerts"), 
			TR.translate("Today's Calendar"), 
			TR.translate("Notifications"), 
			TR.translate("Scan Business Card"), 
			TR.translate("Synchronize")};
	
	/**
	 * Parallel to mLabels: entry i is the icon for fixed row i, so both arrays must keep the same
	 * length and order, which the case numbers 0 to 4 in tableview_didSelectRowAtIndexPath also
	 * follow.
	 */
	final int[] mIconIds = {
			R.drawable.alert,
			R.drawable.calendar_cinverted, 
			R.drawable.notification, 
			R.drawable.camera_cinverted,
			R.drawable.sync_cinverted};
	
	int cellcounter = 0;
	
	Boolean debug = false;
	
	// ---------------------------------------------------------------------------------
	// Life Cycle methods
	// ---------------------------------------------------------------------------------
	
	/**
	 * Called after view is loaded
	 */
	@Override
	public void viewDidLoad() {
		// First .. Show Organization Name in actionbar title
		CompanyDetailsModel comp = CompanyDetailsModel.activeModel();
		// A customized app shows the saved organization name and icon; otherwise the default title
		// is used.
		if (comp.appCustomized()) {
			setActionBarTitle(comp.organizationName());
			refreshActionBarIcon();
		}
		else 
			setActionBarTitle("Vtiger");
		
		LoginModel login = LoginModel.activeLogin();
		
		// Push notifications are subscribed only for logins on one hosted server address whose
		// server version compares at or above a minimum; the Notifications row applies the same
		// test to hide itself.
		if (login.url().contains("od1.crm.example") && VtigerManager.defaultManager().compareVersion("6.14.5") >= 0) {
			
			// Subscribe for push notifications
			NotificationManager nm = NotificationManager.defaultManager();
			nm.subscribeNotifications(VtigerApp.applicationContext());
		}
		
		this.modules = ModuleModel.models();
		
		if (this.modules == null)
			this.modules = ModuleModel.retrieveModelsOffline();
		
		// Show Home button on action bar.
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}
	
	// ---------------------------------------------------------------------------------
	// UITableView DataSource methods implementation
	// ---------------------------------------------------------------------------------
	
	/*
	 (non-Javadoc)
	 * @see com.vtiger.libs.android.uikit.controllers.UITableViewController#tableview_numberOfRowsInSection(com.vtiger.libs.android.uikit.views.UITableView, int)
	 */
	@Override
	public int tableview_numberOfRowsInSection(UITableView tableView, int section) {
		// The row count is the fixed rows, one header row, then the modules: with 3 modules that
		// is 5 + 1 + 3 = 9 rows. When modules is null, only the fixed rows and the header appear,
		// and a tip asks the user to synchronize.
		if (this.modules != null)
			return (this.mLabels.length + this.modules.size() + 1);
		UITip.showLongSpanTip(this, TR.translate("Synchronize with the vtiger server"));
		return (this.mLabels.length + 1);
	}

	/*
	 (non-Javadoc)
	 * @see com.vtiger.libs.android.uikit.controllers.UITableViewController#tableview_cellForRowAtIndexPath(com.vtiger.libs.android.uikit.views.UITableView, com.vtiger.libs.android.uikit.UIIndexPath, android.view.View)
	 */
	@Override
	public UITableViewCell tableview_cellForRowAtIndexPath(UITableView tableView, UIIndexPath indexPath, View reuseView) {
		UITableViewCell cell = null;
		// Rows 0 to 4 are the fixed shortcuts, row 5 (mLabels.length) is the Modules header, and
		// every later row is a module.
		if (indexPath.row() < this.mLabels.length) {
			cell = getValidCell(reuseView, UITableViewCell.Style.Value2);
			
			cell.setTextLabel(this.mLabels[indexPath.row()]);
			cell.setImageView(this.mIconIds[indexPath.row()]);
			
			// Rows are matched by translated label, so these strings must equal the corresponding
			// mLabels entries exactly.
			if (this.mLabels[indexPath.row()].equals(TR.translate("Notifications"))) {
				LoginModel login = LoginModel.activeLogin();
				// Hide the notifications row where the server does not support it
				if (!login.url().contains("od1.crm.example") || VtigerManager.defaultManager().compareVersion("6.14.5") < 0) {
					// A fresh cell squeezed to 1x1 pixels replaces the configured one, so the row
					// still exists and later row indexes stay the same, but it is effectively
					// invisible.
					cell = new UITableViewCell(this, UITableViewCell.Style.Value2, reuseView);
					cell.view().setLayoutParams(new AbsListView.LayoutParams(1, 1));
				}
			}				

			if (this.mLabels[indexPath.row()].equals(TR.translate("Synchronize"))) {
				
				// Shows "offline", or the newest last-sync time across modules, formatted with the
				// user's date format plus a 12-hour clock with seconds and AM/PM.
				if (LoginModel.activeLogin().isOffline())
					this.summaryTitle = TR.translate("offline");
				else
					this.summaryTitle = Date.toString(ModuleModel.lastSyncTimeMax(), LoginModel.activeLogin().dateFormat()+" hh:mm:ss aa");
				cell.setDetailTextLabel(summaryTitle);
			}
		}
		else if (indexPath.row() == this.mLabels.length) {
			// The header is disabled and styled as background so it cannot be pressed;
			// tableview_didSelectRowAtIndexPath also ignores this row.
			cell = getValidCell(reuseView, UITableViewCell.Style.Header);
			cell.setTextLabel(TR.translate("Modules"));
			cell.view().setEnabled(false);
			cell.setBackground();
		}
		else {
			// Module rows start after the header: with 5 fixed rows, row 6 maps to modules.get(0)
			// and row 8 to modules.get(2).
			ModuleModel model = modules.get(indexPath.row() - mLabels.length - 1);
			cell = getValidCell(reuseView, UITableViewCell.Style.Value1);
			cell.setTextLabel(model.label());
		}
		return cell;
	}

	/*
	 (non-Javadoc)
	 * @see com.vtiger.libs.android.uikit.controllers.UITableViewController#isSeparator(com.vtiger.libs.android.uikit.UIIndexPath)
	 */
	@Override
	public boolean isSeparator(UIIndexPath indexPath) {
		// Together with isValue1 and isValue2, this places every row in exactly one of three
		// groups: fixed rows are Value2, the header row is the separator, and module rows are
		// Value1.
		return (indexPath.row() == this.mLabels.length);
	}
	
	/*
	 (non-Javadoc)
	 * @see com.vtiger.libs.android.uikit.controllers.UITableViewController#isValue1(com.vtiger.libs.android.uikit.UIIndexPath)
	 */
	@Override
	public boolean isValue1(UIIndexPath indexPath) {
		return (indexPath.row() > this.mLabels.length);
	}
	
	/*
	 (non-Javadoc)
	 * @see com.vtiger.libs.android.uikit.controllers.UITableViewController#isValue2(com.vtiger.libs.android.uikit.UIIndexPath)
	 */
	@Override
	public boolean isValue2(UIIndexPath indexPath) {
		return (indexPath.row() < this.mLabels.length);
	}
	
	/*
	 (non-Javadoc)
	 * @see com.vtiger.libs.android.uikit.controllers.UITableViewController#numberOfCellTypes()
	 */
	@Override
	public int numberOfCellTypes() {
		// Matches the three cell styles (Value2, Header, Value1) built in
		// tableview_cellForRowAtIndexPath.
		return 3;
	}
	
	// ---------------------------------------------------------------------------------
	// UITableView Delegates methods implementation
	// ---------------------------------------------------------------------------------
	
	/*
	 (non-Javadoc)
	 * @see com.vtiger.libs.android.uikit.controllers.UITableViewController#tableview_didSelectRowAtIndexPath(com.vtiger.libs.android.uikit.views.UITableView, com.vtiger.libs.android.uikit.UIIndexPath)
	 */
	@Override
	public void tableview_didSelectRowAtIndexPath(UITableView tableView, UIIndexPath indexPath) {
		IntentEx intent = null;
		// Only the Synchronize row sets this flag; it makes the launch use startActivityForResult
		// with sync_start, so onActivityResult can reload the table.
		boolean syncRequested = false;
		if (indexPath.row() == mLabels.length) {
			// skip - this is the separator
		} else {
			// Case numbers follow mLabels order: 0 Alerts, 1 Today's Calendar, 2 Notifications, 3
			// Scan Business Card, 4 Synchronize.
			switch (indexPath.row()) {
				// Alerts and the card scanner need the network, so a tap while offline only shows
				// a tip and opens nothing.
				case 0:
					// Check if network access is available
					if (Network.isOffline(this)) {
						UITip.showLongSpanTip(this, TR.translate("Device has no network access"));
					}
					else
						intent = new IntentEx(this, AlertViewController.class);
					break;
					
				case 1:
					// Opens today's calendar list through the factory, using the module model
					// named Calendar.
					intent = ModuleViewFactory.getController(this, ModuleViewFactory.ControllerType.CalendarListToday, ModuleModel.modelWithName("Calendar"), null);
					break;
					
				case 2:
					intent = new IntentEx(this, NotificationViewController.class);
					break;

				case 3:
					// Check if network access is available
					if (Network.isOffline(this)) {
						UITip.showLongSpanTip(this, TR.translate("Device has no network access"));
					}
					else
						intent = new IntentEx(this, ScanImageViewController.class);
					break;
					
				case 4:
					LoginModel login = LoginModel.activeLogin();
					// The login's offline flag is refreshed from the current network state before
					// deciding; when offline, the reload redraws the Synchronize row with
					// "offline" as its detail.
					login.setOffline(Network.isOffline(this));
					syncRequested = true;
					
					if (login.isOffline()) {
						UITip.showShortSpanTip(this, TR.translate("Device has no network access."));
						reload();
					}
					else {
						intent = new IntentEx(this, SyncViewController.class);
						// The force extra makes SyncViewController run a full sync even when one
						// is not yet due.
						intent.putExtra("force", true);
					}
					break;

				default: // MODULES
					// Uses the same row-to-module offset as tableview_cellForRowAtIndexPath.
					ModuleModel model = modules.get(indexPath.row() - mLabels.length - 1);
					intent = ModuleViewFactory.getController(this, ModuleViewFactory.ControllerType.List, model, null);
					break;					
			}
			if (intent != null && !syncRequested)
				startActivity(intent);
			else if (intent != null && syncRequested)
				startActivityForResult(intent, VT.activity.sync_start);
		}
	}
	
	// ---------------------------------------------------------------------------------
	// Menu Options items selections
	// ---------------------------------------------------------------------------------
	
	/*
	 (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// do nothing (on home page)
		return;
	}
	
	/**
	 * Each branch tests a distinct ID, and the method returns true for every item, so the
	 * selection is always consumed here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == OPTION_MENU_SIGNOUT_ID) {
	    	LoginModel login = LoginModel.activeLogin();
	    	// Sign-out clears the stored password and saves it, then marks the login as logged out
	    	// and closes the home screen.
	    	login.setPassword("");
	    	login.save();
	    	login.userLoggedIn(false);
			finish();
	    }
	    if (item.getItemId() == OPTION_MENU_SYNCHRONIZE) {
			IntentEx intent = new IntentEx(this, SyncViewController.class);
			intent.putExtra("force", true);
			startActivity(intent);
	    }
	    if (item.getItemId() == OPTION_MENU_SYNCHRONIZE_SETTINGS) {
	    	IntentEx intent = new IntentEx(this, SyncSettingsViewController.class);
			startActivity(intent);
        }
	    if (item.getItemId() == OPTION_MENU_SEND_FEEDBACK) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("mailto:support@crm.example"));
            i.putExtra(Intent.EXTRA_SUBJECT, "Vtiger Android app feedback ");
            startActivity(i);
    	}
	    if (item.getItemId() == OPTION_MENU_LOG_PHONE_CALLS) {
			LoginModel login = LoginModel.activeLogin();
	    	// Flips call logging; onPrepareOptionsMenu rebuilds the item's title from this flag
	    	// the next time the menu opens.
	    	if (login.isCallLoggingEnabled())
	    		login.toggleCallLogging(false);
	    	else 
	    		login.toggleCallLogging(true);
	    }
	    if (item.getItemId() == OPTION_MENU_CUSTOMIZE_APP) {
	    	CompanyDetailsModel company = CompanyDetailsModel.activeModel();
	    	// Removing customization saves the flag as off and restores the default title and
	    	// icon; otherwise doCustomization asks for confirmation and fetches company details in
	    	// the background.
	    	if (company.appCustomized()) {
	    		progressview_show(TR.translate("Removing Customization"), TR.translate("in progress..."));
	    		company.setAppCustomized(false);
	    		company.save();
	    		setActionBarTitle("Vtiger");
				refreshActionBarIcon();
	    		UITip.showLongSpanTip(this, TR.translate("Customization removed"));
	    	} 
	    	else
	    		doCustomization();
	    	progressview_hide();
	    	reload();
	    }
	    
    	return true; 
	}
	
	// ---------------------------------------------------------------------------------
	// Action Bar..
	// ---------------------------------------------------------------------------------
	
	/*
	 (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String title;
		// Clearing first keeps items from being added twice if the menu is created again.
		menu.clear();
		// Create signout option
		title = TR.translate("Signout");
		// Passing menu.size() as the order places each item after the ones already added.
		menu.add(0, OPTION_MENU_SIGNOUT_ID, menu.size(), title).setIcon(R.drawable.signout_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		// Create synchronize settings option
		title = TR.translate("Sync Settings");
		menu.add(2, OPTION_MENU_SYNCHRONIZE_SETTINGS, menu.size(), title).setIcon(R.drawable.sync_settings);
		
		title = TR.translate("Feedback");
		menu.add(4, OPTION_MENU_SEND_FEEDBACK, menu.size(), title);
		
	    return true;
	}
	
	/*
	 (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
    	// Runs before each display; the call-log and customize items are removed and re-added, so
    	// their titles follow the current state without duplicates.
    	menu.removeItem(OPTION_MENU_LOG_PHONE_CALLS);
    	String title;
    	if (LoginModel.activeLogin().isCallLoggingEnabled()) 
			title = TR.translate("Disable call log"); 
		else
			title = TR.translate("Enable call log");
		menu.add(5, OPTION_MENU_LOG_PHONE_CALLS, menu.size(), title);
		menu.removeItem(OPTION_MENU_CUSTOMIZE_APP);
		
		// Customization
		LoginModel login = LoginModel.activeLogin();
		// The customize item appears only for the same hosted server address, and requires a
		// higher minimum server version than push notifications do.
		if (login.url().contains("od1.crm.example") && VtigerManager.defaultManager().compareVersion("6.14.14") >= 0){
			CompanyDetailsModel company = CompanyDetailsModel.activeModel();
			if (company.appCustomized()) {
				title = TR.translate("Remove Customization");
	    	} 
	    	else
	    		title = TR.translate("Customize App");
			menu.add(7, OPTION_MENU_CUSTOMIZE_APP, menu.size(), title);
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refresh after synchronization has finished
		if (requestCode == VT.activity.sync_start && resultCode == VT.activity.sync_done) { reload(); }
	}
	
	// ---------------------------------------------------------------------------------
	// Implementation
	// ---------------------------------------------------------------------------------
	
	protected void doCustomization() {
		// An offline device only gets a tip; online, a confirmation dialog is shown, and Cancel
		// does nothing.
		if (Network.isOffline(this) == false) {
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(TR.translate("Customization"));
			dialog.setMessage(TR.translate("Your company details will be used in the app. Proceed?"));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, TR.translate("OK"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					progressview_show(TR.translate("Customizing"), TR.translate("in progress..."));
					// The company details request runs on a background thread; onPostExecute runs
					// on the UI thread, where the title, the saved flag and the icon are updated.
					new AsyncTask<Object, Object, CompanyDetailsModel>() {
						@Override
						protected CompanyDetailsModel doInBackground(Object... params) {
							VtigerManager wsm = VtigerManager.defaultManager();
							return wsm.fetchCompanyDetails();
						}
						
						@Override
						protected void onPostExecute(final CompanyDetailsModel company) {
							// A null result means the fetch failed, so nothing is saved and the
							// customization state is left unchanged.
							if (company != null) {
								setActionBarTitle(company.organizationName());
								company.setAppCustomized(true);
								company.save();
								refreshActionBarIcon();
								UITip.longSpanTipFromBgThread(VtigerApp.applicationContext(), TR.translate("App customized successfully"));
							}
							else {
								UITip.longSpanTipFromBgThread(VtigerApp.applicationContext(), TR.translate("Unable to connect vtiger server"));
							}
							progressview_hide();
						}
					}.execute(new Object[]{null});
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, TR.translate("Cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Nothing to do
				}
			});
			dialog.show();
		}
		else
			UITip.showLongSpanTip(this, TR.translate("Device has no network access"));
	}

}
