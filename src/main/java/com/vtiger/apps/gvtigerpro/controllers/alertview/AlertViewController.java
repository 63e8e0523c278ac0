/*
 * Shows the user's alerts in a table and then refreshes each one in turn from the server. Each
 * time the screen appears, it reads the stored alerts on a background task and fills the table. It
 * then starts a refresh chain: backgroundLoad fetches one alert's details, and its callback saves
 * the result, advances mModelIndex and starts the next fetch. Only one fetch is in flight at a
 * time. mAlertModels, mModelIndex and mRefreshing are shared by the load, refresh and table
 * methods, and are touched on the UI thread in the AsyncTask callbacks. Tapping an alert opens the
 * module list for its category and hands the alert over through ObjReference.
 */
package com.vtiger.apps.gvtigerpro.controllers.alertview;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.common.IntentEx;
import com.vtiger.apps.gvtigerpro.common.Network;
import com.vtiger.apps.gvtigerpro.common.ObjReference;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.ModuleViewFactory;
import com.vtiger.apps.gvtigerpro.manager.VtigerManager;
import com.vtiger.apps.gvtigerpro.models.alert.AlertModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.controllers.UITableViewController;
import com.vtiger.libs.android.uikit.views.UIProgressView;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;
import com.vtiger.libs.android.uikit.views.UITip;

import java.util.List;

public class AlertViewController extends UITableViewController
{
	/**
	 * Action bar item ids; onOptionsItemSelected dispatches on them.
	 */
	static final int OPTIONS_MENU_EDIT_ID = 1;
	static final int OPTIONS_MENU_REFRESH_ID = 2;
	
	protected List<AlertModel> mAlertModels;
	/**
	 * Index into mAlertModels of the alert the refresh chain fetches next; once it reaches size()
	 * the chain ends.
	 */
	protected int mModelIndex = 0;
	/** True while a fetch of the refresh chain is in flight. */
	protected boolean mRefreshing = false;

	/**
	 * Raw AsyncTask, hence the unchecked cast of the result back to a list of alerts. Called from
	 * viewWillAppear, so every return to the screen reloads the list and starts a fresh refresh.
	 */
	@SuppressWarnings("unchecked")
	protected void loadModels()
	{
		progressview_show(TR.translate("Loading"), TR.translate("in progress..."));
		new AsyncTask()
		{
			@Override
			protected Object doInBackground(Object... params)
			{
				return AlertModel.retrieveModelsOffline();
			}
			@Override
			protected void onPostExecute(Object result)
			{
				loadModelsCallback((List<AlertModel>)result);
			}
		}.execute();
	}
	
	/**
	 * The stored values are drawn before the refresh starts, so the table shows cached data while
	 * each alert is updated one by one.
	 */
	protected void loadModelsCallback(List<AlertModel> models)
	{
		progressview_hide();
		mAlertModels = models;
		reload();
		performRefreshAction();
	}
	
	protected void backgroundLoad()
	{
		// With a null or empty list, or after the last alert, this goes straight to the else
		// branch, which ends the chain.
		if (mAlertModels != null && mModelIndex < mAlertModels.size()) {
			AlertModel model = mAlertModels.get(mModelIndex);
			// The progress message names the alert being fetched, so it changes at each step.
			progressview_show(TR.translate("Refreshing"), model.name());
			mRefreshing = true;
			new AsyncTask<AlertModel, Object, AlertModel>()
			{
				@Override
				protected AlertModel doInBackground(AlertModel... params)
				{
					// Network call off the UI thread; the callback treats a null result as a
					// failed fetch.
					return VtigerManager.defaultManager().alertDetailsWithMessage(params[0]);
				}
				@Override
				protected void onPostExecute(AlertModel resultModel)
				{
					backgroundLoadCallback(resultModel);
				}
			}.execute(model);
		} else {
			// End of chain: clearing the flag lets the next refresh start directly instead of
			// going through the -1 index.
			mRefreshing = false;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			progressview_hide();
		}
	}
	
	/**
	 * A null result is not saved, but the index still advances, so one failed alert does not stop
	 * the rest. Calling backgroundLoad from here is what keeps the fetches sequential.
	 */
	protected void backgroundLoadCallback(AlertModel resultModel)
	{
		if (resultModel != null) {
			resultModel.save();
			resultModel.updateRefreshedOn(System.currentTimeMillis());
			reload();
		}
		mModelIndex++;
		backgroundLoad();
	}
	
// Overridden Methods
	public void viewDidLoad()
	{
		super.viewDidLoad();		
		setActionBarTitle("Alerts");
	}

	public void viewWillAppear()
	{
		super.viewWillAppear();
		loadModels();
	}
	
	public void viewDidUnload()
	{
		// After this, the row count is 0 until loadModels runs again.
		if (mAlertModels != null) {
			mAlertModels.clear();
			mAlertModels = null;
		}
		super.viewDidUnload();
	}

	public void loadView()
	{
		super.loadView();
		mProgressView = new UIProgressView(this);
	}
	
	/**
	 * Restarts the sequential refresh from the first alert. With a fetch in flight, its callback
	 * advances the index to 0 and goes on from there.
	 */
	protected void performRefreshAction()
	{
		// Example: while the fetch for index 2 is in flight, the index becomes -1; that fetch's
		// callback raises it to 0 and the chain restarts from the first alert.
		mModelIndex = mRefreshing ? -1 : 0;
		if (!mRefreshing)
			backgroundLoad();
	}
	
	// OptionMenu Related
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Cleared first so repeated calls do not add the items twice.
		menu.clear();
		menu.add(Menu.NONE, OPTIONS_MENU_EDIT_ID, menu.size(), TR.translate("Edit")).
			setIcon(R.drawable.detailview_edit).
			setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, OPTIONS_MENU_REFRESH_ID, menu.size(), TR.translate("Refresh")).
			setIcon(R.drawable.alertview_refresh).
			setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == OPTIONS_MENU_EDIT_ID) {
			// The edit screen fetches alerts from the server, so it is not opened offline; a tip
			// is shown instead.
			if (!Network.isOffline(this)) {				
				Intent intent = new Intent(this, AlertViewEditController.class);
		        startActivity(intent);
			} else {
				UITip.showLongSpanTip(this, TR.translate("Device has no network access"));
			}
		} else if (item.getItemId() == OPTIONS_MENU_REFRESH_ID) {
			performRefreshAction();
		}
		return true;
	}
	
// Delegates & DataSources Methods
	public int tableview_numberOfRowsInSection(UITableView tableView, int section)
	{
		// Null means not loaded yet, so no rows. A loaded but empty list still gives one row for
		// the placeholder message: 0 alerts give 1 row, 3 alerts give 3.
		return mAlertModels == null ? 0 : Math.max(1, mAlertModels.size());
	}
	
	public boolean isSeparator(UIIndexPath indexPath)
	{
		return false;
	}
	
	public boolean isSubTitle(UIIndexPath indexPath)
	{
		return true;
	}
	
	public boolean isValue1(UIIndexPath indexPath)
	{
		return false;
	}
	
	public boolean isValue2(UIIndexPath indexPath)
	{
		return false;
	}
	
	public boolean isBadge(UIIndexPath indexPath)
	{
		return true;
	}

	public int numberOfCellTypes()
	{
		return 1;
	}

	public UITableViewCell tableview_cellForRowAtIndexPath(UITableView tableView, UIIndexPath indexPath, View reuseView)
	{
		UITableViewCell cell;
		// Matches the single placeholder row counted for an empty list.
		if (mAlertModels == null || mAlertModels.size() == 0) {
			// No Alerts configured for this user
			cell = new UITableViewCell(this, UITableViewCell.Style.Subtitle, reuseView);
			cell.setTextLabel(TR.translate("No alert configured."));
			cell.setDetailTextLabel(TR.translate("To manage alerts use edit option from menu."));
		} else {
			cell = new UITableViewCell(this, UITableViewCell.Style.Badge, reuseView);
			AlertModel model = mAlertModels.get(indexPath.row());
			cell.setTextLabel(model.name());
			cell.setBadgeLabel(model.message(), cell.badgeColor());
		}
		return cell;
	}

	public void tableview_didSelectRowAtIndexPath(UITableView tableView, UIIndexPath indexPath)
	{
		// Ignores taps before loading and on the placeholder row.
		if (mAlertModels != null && mAlertModels.size() != 0) {
			if (Network.isOffline(this)) {
				UITip.showLongSpanTip(this, TR.translate("Device has no network access"));
			} else {
				AlertModel alertModel = mAlertModels.get(indexPath.row());
				ModuleModel moduleModel = ModuleModel.modelWithName(alertModel.category());
				IntentEx intent = ModuleViewFactory.getController(this, ModuleViewFactory.ControllerType.List, moduleModel, null);
				// The alert reaches the started controller through ObjReference under the intent's
				// unique id rather than as an intent extra. finish() then closes this screen.
				ObjReference.push(intent.uniqueid(), "alert", alertModel);
				startActivity(intent);
				finish();
			}
		}
	}
}
