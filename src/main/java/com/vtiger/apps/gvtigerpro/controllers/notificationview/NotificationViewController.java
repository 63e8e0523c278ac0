/*
 * Runs a push-notification settings screen. Section 0 holds one master toggle; while it is on,
 * each module that has workflows gets its own section of per-workflow toggles. Turning the master
 * on, or opening the screen while it is on, fetches workflows in the background, prunes stored
 * models, groups them by module label and reloads the table. Per-row toggles save or erase one
 * model locally, and turning the master off erases all of them. The static flag
 * mNotificationsEnabled decides how many sections exist, and mKeysForNotificationMap gives the
 * order in which sections map to the lists in mNotificationsMap.
 */
package com.vtiger.apps.gvtigerpro.controllers.notificationview;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.manager.VtigerManager;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.apps.gvtigerpro.models.notification.NotificationModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.controllers.UIPagedTableViewController;
import com.vtiger.libs.android.uikit.views.UISectionTableView;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;
import com.vtiger.libs.android.uikit.views.UITip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationViewController extends UIPagedTableViewController implements UISectionTableView.Datasource, UISectionTableView.Delegate
{
	/**
	 * Being static, the master switch is shared by every instance of this controller and starts
	 * false each time the process starts.
	 */
	protected static boolean mNotificationsEnabled = false;
	protected HashMap<String, List<NotificationModel>> mNotificationsMap = new HashMap<String, List<NotificationModel>>();
	/**
	 * HashMap keeps no order, so this list holds the module labels in section order; section n
	 * reads key n-1.
	 */
	protected List<String> mKeysForNotificationMap = new ArrayList<String>();

	// //////////////////////////////////////////////
	// //{{ UIVIEEWCONTROLLER OVERRIDES
	// //////////////////////////////////////////////

	@Override
	public void viewDidLoad()
	{
		super.viewDidLoad();

		setActionBarTitle("Notifications");
	}

	@Override
	public void viewWillAppear()
	{
		super.viewWillAppear();

		// While on, the list is fetched again each time the screen appears; while off and online,
		// a tip asks the user to turn notifications on.
		if (mNotificationsEnabled)
		{
			loadModels();
		}
		else if (!mNotificationsEnabled && !LoginModel.activeLogin().isOffline())
		{
			progressview_hide();
			UITip.showShortSpanTip(this, TR.translate("Turn on notifications to get Vtiger updates"));
		}
	}

	@Override
	public UITableView initTableView()
	{
		// This controller serves as both datasource and delegate of the sectioned table.
		return new UISectionTableView(this, this, this);
	}

	protected void loadModels()
	{
		// The progress view shown here is hidden only in loadNotificationsCallback, whether or not
		// models arrive.
		progressview_show(TR.translate("Loading Notifications"), TR.translate("in progress..."));

		// The server fetch runs off the UI thread; onPostExecute runs back on the UI thread, so
		// the callback may touch the table.
		new AsyncTask<Object, Object, List<NotificationModel>>()
		{
			@Override
			protected List<NotificationModel> doInBackground(Object... params)
			{
				return VtigerManager.defaultManager().fetchNotificationWorkflows();
			}

			@Override
			protected void onPostExecute(List<NotificationModel> result)
			{
				loadNotificationsCallback(result);
			}

		}.execute();
	}

	protected void loadNotificationsCallback(List<NotificationModel> serverModels)
	{
		// A null or empty result leaves the current map as it was and only shows a tip.
		if (serverModels != null && serverModels.size() > 0)
		{
			// Cleanup Database from unused model
			NotificationModel.cleanUpLocalModels(serverModels);

			// Init map from server models
			initNotificationsMap(serverModels);
			// The reload comes after the map is rebuilt, so section and row counts read the new
			// keys.
			reload();
		}
		else
		{
			// Tell the user that the server has no notifications
			UITip.showShortSpanTip(this, TR.translate("No notifcations found at Vtiger server"));
		}

		progressview_hide();
	}

	public void initNotificationsMap(List<NotificationModel> notificationModels)
	{
		// Both collections are cleared together so the keys and the map never refer to lists from
		// an earlier fetch.
		mKeysForNotificationMap.clear();
		mNotificationsMap.clear();

		List<String> modulesList = ModuleModel.moduleNames();
		
		if (modulesList != null)
		{
			// Create a map of module label and its appropriate notifications
			for (String module : modulesList)
			{
				// A module with no matching workflows gets no section, because only non-empty
				// lists are added below.
				List<NotificationModel> moduleWiseNotifications = notificationsForModule(module, notificationModels);

				if (!moduleWiseNotifications.isEmpty())
				{
					String moduleLabel = ModuleModel.modelWithName(module).label();
					// Keys are added in moduleNames order, so the sections follow that order.
					mKeysForNotificationMap.add(moduleLabel);
					mNotificationsMap.put(moduleLabel, moduleWiseNotifications);
				}
			}
		}
	}

	public List<NotificationModel> notificationsForModule(String moduleName, List<NotificationModel> allNotificationModels)
	{
		List<NotificationModel> notificationList = new ArrayList<NotificationModel>();
		for(NotificationModel model : allNotificationModels)
		{
			// For "Calendar", models whose module is "Events" or "Calendar" both qualify; for
			// example, an Events workflow is listed under Calendar and not under an Events
			// section.
			if (moduleName.equals("Calendar") && (model.get("module").equals("Events") || model.get("module").equals("Calendar")))
			{
				notificationList.add(model);
			}
			// The second test excludes "Calendar", so no model is added twice by both branches.
			if (model.get("module").equals(moduleName) && !moduleName.equals("Calendar"))
			{
				notificationList.add(model);		
			}
		}
	
		return notificationList;
	}
	// //////////////////////////////////////////////
	// //{{ UITABLEVIEW SETTINGS
	// //////////////////////////////////////////////

	@Override
	public int numberOfCellTypes()
	{
		// The table uses two cell styles here: Header and CompoundButton.
		return 2;
	}

	// /////////////////////////////////////////////
	// //{{ UITABLEVIEW:DATASOURCE ACCESSORIES
	// /////////////////////////////////////////////

	@Override
	public int sectionedtableView_numberOfSections()
	{
		// When off, only the toggle section exists; when on, with three module keys, there are
		// four sections.
		return !mNotificationsEnabled ? 1 : mKeysForNotificationMap.size() + 1;
	}

	@Override
	public int getSectionRowSize(int sectionNumber)
	{
		// Section 0 has the single toggle row; for section 2 this reads the list under key 1.
		return sectionNumber == 0 ? 1 : mNotificationsMap.get(mKeysForNotificationMap.get(sectionNumber - 1)).size();
	}
	
	@Override
	public int tableview_numberOfRowsInSection(UITableView tableView, int section)
	{
		return section == 0 ? 1 : mNotificationsMap.get(mKeysForNotificationMap.get(section - 1)).size() + 1;
	}

	@Override
	public UITableViewCell sectionedtableView_getHeaderCellForSection(UITableView tableView, UIIndexPath indexPath, View reuseView)
	{
		UITableViewCell cell = new UITableViewCell(this, UITableViewCell.Style.Header, reuseView);

		if (indexPath.section() == 0)
		{
			// A 1-by-1 layout keeps the toggle section's header at a single pixel, so it takes up
			// no visible space.
			cell.view().setLayoutParams(new AbsListView.LayoutParams(1, 1));
		}
		else if (!mNotificationsMap.isEmpty())
		{
			cell.setTextLabel(mKeysForNotificationMap.get(indexPath.section() - 1));
			cell.setFontColor(Color.WHITE);
			cell.setBackground();
		}
		return cell;
	}

	@Override
	public UITableViewCell tableview_cellForRowAtIndexPath(UITableView tableView, UIIndexPath indexPath, View reuseView)
	{
		UITableViewCell cell = null;
		if (indexPath.row() == 0 && indexPath.section() == 0)
		{
			// Cell with toggle button to turn on/off the notifications
			cell = new UITableViewCell(this, UITableViewCell.Style.CompoundButton, reuseView);
			cell.setTextLabel(TR.translate("Push Notifications"));

			final ToggleButton toggle = (ToggleButton) cell.getCompoundButton();
			toggle.setChecked(mNotificationsEnabled);
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						if (LoginModel.activeLogin().isOffline())
						{
							UITip.showShortSpanTip(NotificationViewController.this, TR.translate("Device has no network access."));
							// Unchecking from inside this listener does not fire it again (the button
							// does not nest its callbacks), so the stored choices stay.
							toggle.setChecked(false);
						}
						else
						{
							// The flag is set before loading, so once the later reload runs, the
							// section count includes the module sections.
							mNotificationsEnabled = true;
							enableNotifications();
						}
					}
					else
					{
						// The flag is cleared before disableNotifications reloads, so the table
						// falls back to the toggle section alone.
						mNotificationsEnabled = false;
						disableNotifications();
					}
				}
			});
		}
		else
		{
			cell = new UITableViewCell(this, UITableViewCell.Style.CompoundButton, reuseView);

			int rowIndex = indexPath.row();
			int section = indexPath.section();

			// Section numbers are one ahead of key indexes, because section 0 is the toggle.
			List<NotificationModel> modelsList = mNotificationsMap.get(mKeysForNotificationMap.get(section - 1));

			final NotificationModel model = modelsList.get(rowIndex);
			cell.setTextLabel(model.summary());

			ToggleButton toggle = (ToggleButton) cell.getCompoundButton();
			// The row's checked state comes from the local store, looked up by notification ID,
			// and not from the fetched list.
			toggle.setChecked(NotificationModel.isEnabled(model.notificationId()));
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						// Checking saves this model locally, which is what isEnabled later reads
						// for this row; unchecking erases it.
						model.save();
					}
					else
					{
						model.erase();
					}
				}
			});
		}

		return cell;
	}

	@Override
	public void sectionedtableview_didSelectRowAtIndexPath(UITableView tableView, UIIndexPath indexPath)
	{}

	public void enableNotifications()
	{
		loadModels();
	}

	public void disableNotifications()
	{
		// Stored models are erased, but the in-memory map is kept; the table hides it because the
		// section count drops to one while the flag is off.
		NotificationModel.clearAllDBModels();
		reload();
	}
}
