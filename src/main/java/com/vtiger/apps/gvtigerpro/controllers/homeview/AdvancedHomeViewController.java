/*
 * Builds the home screen as a two-column grid. Two fixed tiles, Alerts and Today's Calendar, come
 * first, followed by one tile per module from ModuleModel.models(). Grid positions map by index:
 * positions from mLabels.length onward are offsets into the module list. The same mapping is used
 * to draw cells and to choose the screen a tap opens. A header shows the last sync time, or that
 * the login is offline, and the options menu offers sign out, a forced sync and sync settings.
 */
package com.vtiger.apps.gvtigerpro.controllers.homeview;

import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.common.Date;
import com.vtiger.apps.gvtigerpro.common.IntentEx;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.controllers.alertview.AlertViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.ModuleViewFactory;
import com.vtiger.apps.gvtigerpro.controllers.syncsettingsview.SyncSettingsViewController;
import com.vtiger.apps.gvtigerpro.manager.ImageManager;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.libs.android.uikit.UIGridIndex;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.controllers.UIGridViewController;
import com.vtiger.libs.android.uikit.views.TodaysCalendarGridViewCell;
import com.vtiger.libs.android.uikit.views.UIGridView;
import com.vtiger.libs.android.uikit.views.UIGridViewCell;
import com.vtiger.libs.android.uikit.views.UIView;
import com.vtiger.libs.android.uikit.views.UIViewHeader;

import java.util.ArrayList;
import java.util.List;

public class AdvancedHomeViewController extends UIGridViewController       
{
	static final int OPTION_MENU_SIGNOUT_ID = 0;
	static final int OPTION_MENU_SYNCHRONIZE = 1;
	static final int OPTION_MENU_SYNCHRONIZE_SETTINGS=2;
	/**
	 * Filled in viewDidLoad; its order fixes the order of the module tiles and the index mapping
	 * used on selection.
	 */
	protected List<ModuleModel> modules;
	/**
	 * Shared reference reused for each plain tile built in gridViewItems.
	 */
	UIGridViewCell gridViewCell = null;	

	/**
	 * Fixed tiles in grid order; index 1 is the calendar tile, which gets its own cell type.
	 */
	final String mLabels[] = new String[] { TR.translate("Alerts"), TR.translate("Today's Calendar")};
	final int mIconIds[] = new int[] { R.drawable.alerts_home_screen, R.drawable.todays_calendar_home_screen ,R.drawable.sync_cinverted,R.drawable.sync_settings };
	
// Overridden Methods
	public void viewDidLoad()
	{		
		modules = ModuleModel.models();
	}
	
	public List<UIView> gridViewItems()
	{
		List<UIView> gridList = new ArrayList<UIView>();
			// Fixed tiles first. The calendar tile at index 1 is a TodaysCalendarGridViewCell
			// showing today's day of month ("dd") instead of an icon, and the continue skips the
			// plain cell for it.
			for(int i=0;i<mLabels.length;i++)
			{
				if(i==1)
				{
						TodaysCalendarGridViewCell todaysCalendarGridViewCell =new TodaysCalendarGridViewCell(this, UIGridViewCell.Style.Default);
						todaysCalendarGridViewCell.setLabel(mLabels[i]);
						todaysCalendarGridViewCell.setTodaysCalendarBackGroundImage();
						todaysCalendarGridViewCell.setTodaysCalendarImageText(Date.toString(System.currentTimeMillis(), "dd"));
						gridList.add(todaysCalendarGridViewCell);
				}
				if(i==1)continue;
				gridViewCell = new UIGridViewCell(this, UIGridViewCell.Style.Default);
				gridViewCell.setLabel(mLabels[i]);
				gridViewCell.setImageView(mIconIds[i]);
				gridList.add(gridViewCell);
			}
			// Module tiles follow, so module i sits at grid position i + mLabels.length; the first
			// module is at position 2.
			for (int i = 0; i < modules.size(); i++) {
				gridViewCell = new UIGridViewCell(this, UIGridViewCell.Style.Default);
				ModuleModel module = modules.get(i);
				gridViewCell.setLabel(TR.translate(module.label()));
				gridViewCell.setImageView(ImageManager.imageForModule(this, module.name()));
				gridList.add(gridViewCell);
			}
		return gridList;
	}
	
	public UIGridViewCell tableview_cellForRowAtIndexPath(UIGridView gridView, UIIndexPath indexPath, View reuseView) {
		
		UIGridViewCell cell = null;
		
		// Same mapping as gridViewItems: rows below mLabels.length are fixed tiles, and the rest
		// index modules at row - mLabels.length, so row 5 gives modules.get(3).
		if(indexPath.row() < mLabels.length)
		{
			if(indexPath.row()==1)
			{
					// The calendar cell is built new each time instead of taken from reuseView,
					// and each build increments cellCounter.
					TodaysCalendarGridViewCell cell1 =new TodaysCalendarGridViewCell(this, UIGridViewCell.Style.Default);
					cell=cell1;
					cellCounter++;
					cell1.setLabel(mLabels[indexPath.row()]);
					cell1.setTodaysCalendarBackGroundImage();
					cell1.setTodaysCalendarImageText(Date.toString(System.currentTimeMillis(), "dd"));
			}
			else
			{
				 cell = getValidCell(reuseView, UIGridViewCell.Style.Default);
				 cell.setLabel(mLabels[indexPath.row()]);
				 cell.setImageView(ImageManager.drawableFromResId(this, mIconIds[indexPath.row()]));
			}
		} else {
			cell = getValidCell(reuseView, UIGridViewCell.Style.Default);
			ModuleModel module = modules.get(indexPath.row() - mLabels.length);
			cell.setLabel(TR.translate(module.label()));
			cell.setImageView(ImageManager.imageForModule(this, module.name()));
		}
		return cell;
	}
	
	public int numberOfColumnsInGridView()
	{
		// Two tiles per row.
		return 2;
	}
	
	public boolean isDefault(UIIndexPath indexPath)
	{
		return true;
	}
	
	public int numberOfCellTypes()
	{
		return 1;
	}
	
	//OVERRIDDEN THE BACK BUTTON FUNCTIONALITY
	public void onBackPressed() {
		// Replaces the inherited back handling without calling it, so back only prints the count
		// and resets it. The post-increment prints the value before adding one, and the reset then
		// discards the increment.
		System.out.println("Total Number Of cells ---> "+cellCounter++);
		cellCounter=0;
	}
	
	@Override
	protected UIViewHeader initViewHeader()
	{
		String synchronizeSummary;
		// An offline login shows "offline"; otherwise ModuleModel.lastSyncTimeMax() is shown in
		// 12-hour form with AM/PM.
		if (LoginModel.activeLogin().isOffline()) {
			synchronizeSummary = TR.translate("offline");
		} else {
			synchronizeSummary = Date.toString(ModuleModel.lastSyncTimeMax(), "yyyy-MM-dd hh:mm:ss aa");
		}
		return new UIViewHeader(this, TR.translate("Last sync at ")+synchronizeSummary);
	}

	public void gridView_Did_Select_GridItem(UIGridIndex index) {
		IntentEx intent = null;
		// Positions 0 and 1 are the fixed tiles; any other position is a module at index -
		// mLabels.length, so position 3 opens modules.get(1).
		switch (index.getIndex()) {
		case 0:
			intent = new IntentEx(this, AlertViewController.class);
			break;

		case 1:
			// Today's Calendar opens the Calendar module in its today-list mode rather than the
			// plain list.
			intent = ModuleViewFactory.getController(this, ModuleViewFactory.ControllerType.CalendarListToday,
					ModuleModel.modelWithName("Calendar"), null);
			break;
		default:
			ModuleModel module = modules.get(index.getIndex()-mLabels.length);
			intent = ModuleViewFactory.getController(this, ModuleViewFactory.ControllerType.List, module, null);
			break;
		}
		if (intent != null)
			startActivity(intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs on each preparation of the menu, so clearing first keeps the items from repeating.
		menu.clear();
		menu.add(Menu.NONE, OPTION_MENU_SIGNOUT_ID, menu.size(), TR.translate("Signout")).setIcon(R.drawable.signout);
		menu.add(1, OPTION_MENU_SYNCHRONIZE, menu.size(), TR.translate("Synchronize")).setIcon(R.drawable.sync);
		menu.add(2, OPTION_MENU_SYNCHRONIZE_SETTINGS, menu.size(), TR.translate("Sync Settings")).setIcon(R.drawable.sync_settings);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == OPTION_MENU_SIGNOUT_ID) {
			// Signing out blanks the active login's stored password and saves it before closing
			// the screen.
			LoginModel loginModel = LoginModel.activeLogin();
			loginModel.setPassword("");
			loginModel.save();
			finish();
		}
		if(item.getItemId() == OPTION_MENU_SYNCHRONIZE)
		{
			IntentEx intent = new IntentEx(this, SyncViewController.class);
			// Unlike a plain launch, the sync screen gets the boolean extra "force" set to true.
			intent.putExtra("force",true);
			startActivity(intent);
		}
		if (item.getItemId()== OPTION_MENU_SYNCHRONIZE_SETTINGS) {
			IntentEx intent = new IntentEx(this, SyncSettingsViewController.class);
			startActivity(intent);
		}
		return true;
	}
}
