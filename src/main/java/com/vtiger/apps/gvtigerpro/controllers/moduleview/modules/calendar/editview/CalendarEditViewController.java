/*
 * Calendar edit screen built on the detail view controller: row taps go to the edit-view selection
 * handler, and the options menu holds only Save and Cancel, whose selection calls performSave or
 * performCancel.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.editview;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.detailview.CalendarDetailViewController;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.views.UITableView;

public class CalendarEditViewController extends CalendarDetailViewController {
	static final int OPTION_MENU_SAVE_ID = 0;
	static final int OPTION_MENU_CANCEL_ID = 1;

	@Override
	public void tableview_didSelectRowAtIndexPath(UITableView tableView,
			UIIndexPath indexPath) {
		tableview_didSelectRowAtIndexPath_inEditView(tableView, indexPath);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first drops any items added before, so Save and Cancel are the only entries;
		// passing menu.size() as the order puts Save at 0 and Cancel at 1.
		menu.clear();
		menu.add(Menu.NONE, OPTION_MENU_SAVE_ID, menu.size(), TR.translate("Save"))
			.setIcon(R.drawable.editview_save)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add(Menu.NONE, OPTION_MENU_CANCEL_ID, menu.size(), TR.translate("Cancel"))
			.setIcon(R.drawable.editview_cancel)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == OPTION_MENU_SAVE_ID) { performSave(); }
		if(item.getItemId() == OPTION_MENU_CANCEL_ID) { performCancel(); }
		
		// Reports every item as handled, matched or not.
		return true;
	}
}
