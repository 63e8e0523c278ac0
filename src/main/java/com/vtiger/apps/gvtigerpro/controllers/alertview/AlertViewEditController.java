/*
 * Lets the user switch alerts on and off. Each time the screen appears, it fetches the full alert
 * list from the server on a background task. Each alert is listed with a radio icon that is on
 * when the model has an id. A tap toggles that state by erasing or saving the model, then redraws
 * the table. Done just goes back.
 */
package com.vtiger.apps.gvtigerpro.controllers.alertview;

import android.os.AsyncTask;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.manager.VtigerManager;
import com.vtiger.apps.gvtigerpro.models.alert.AlertModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.controllers.UITableViewController;
import com.vtiger.libs.android.uikit.views.UIPickerViewCell;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;
import com.vtiger.libs.android.uikit.views.UITip;

import java.util.List;

public class AlertViewEditController extends UITableViewController
{
	final static int OPTION_MENU_DONE_ID = 0;
	protected List<AlertModel> mAlertModels;

	/**
	 * Raw AsyncTask; the unchecked cast restores the list type. Called from viewWillAppear, so
	 * each return to the screen fetches again.
	 */
	@SuppressWarnings("unchecked")
	protected void loadAlerts()
	{
		progressview_show(TR.translate("Fetching"), TR.translate("in progress..."));
		new AsyncTask()
		{
			@Override
			protected Object doInBackground(Object... params)
			{
				return VtigerManager.defaultManager().fetchAllAlerts();
			}
			@Override
			protected void onPostExecute(Object result)
			{
				loadAlertsCallback((List<AlertModel>)result);
			}
		}.execute();
	}
	
	protected void loadAlertsCallback(List<AlertModel> result)
	{
		progressview_hide();
		// An empty list is handled like a failed fetch: a tip is shown and the screen is finished.
		if (result == null || result.isEmpty()) {
			UITip.showLongSpanTip(this, TR.translate("Network issue, unable to fetch alerts."));
			finish();
		}
		mAlertModels = result;
		reload();
	}
	
// Overridden Methods
	public void viewWillAppear()
	{
		super.viewWillAppear();
		loadAlerts();
	}
	
	public int tableview_numberOfRowsInSection(UITableView tableView, int section)
	{
		// Zero rows until the fetch returns, so the cell and selection callbacks run only once
		// mAlertModels is set.
		return mAlertModels == null ? 0 : mAlertModels.size();
	}

	public boolean isSubTitle(UIIndexPath indexPath)
	{
		return false;
	}

	public boolean isSeparator(UIIndexPath indexPath)
	{
		return false;
	}

	public boolean isValue1(UIIndexPath indexPath)
	{
		return false;
	}

	public boolean isValue2(UIIndexPath indexPath)
	{
		return true;
	}
	

	public int numberOfCellTypes()
	{
		return 1;
	}

	public UITableViewCell tableview_cellForRowAtIndexPath(UITableView tableView, UIIndexPath indexPath, View reuseView)
	{
		AlertModel model = mAlertModels.get(indexPath.row());
		UITableViewCell cell = new UIPickerViewCell(this, UITableViewCell.Style.Value2, reuseView);
		cell.setTextLabel(model.name());
		cell.setDetailTextLabel(model.description());
		// The icon reflects hasId(), which is the state the tap handler toggles.
		if (model.hasId()) {
			cell.setImageView(R.drawable.uikit_btn_radio_on);
		} else {
			cell.setImageView(R.drawable.uikit_btn_radio_off);
		}
		return cell;
	}

	public void tableview_didSelectRowAtIndexPath(UITableView tableView, UIIndexPath indexPath)
	{
		AlertModel model = mAlertModels.get(indexPath.row());
		// A model with an id is erased and one without is saved; reload() then redraws every icon
		// from the new hasId() values.
		if (model.hasId()) {
			model.erase();
		} else {
			model.save();
		}
		reload();
	}
	
	//OptionMenu Related
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, OPTION_MENU_DONE_ID, menu.size(), TR.translate("Done")).
			setIcon(R.drawable.editview_save).
			setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == OPTION_MENU_DONE_ID) {
			// Done behaves like back; each choice was already saved or erased when tapped, so
			// nothing more is stored here.
			onBackPressed();
		}
		return true;
	}
}
