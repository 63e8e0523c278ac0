/*
 * Provides the Accounts edit screen on top of the Accounts detail layout. Row taps go to the
 * edit-view selection handler instead of the detail one. The options menu is replaced with Save
 * and Cancel, which call performSave and performCancel.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.accounts.editview;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.accounts.detailview.AccountsDetailViewController;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.views.UITableView;

public class AccountsEditViewController extends AccountsDetailViewController {

	/**
	 * onOptionsItemSelected compares menu item ids against these, so the two values must stay
	 * distinct.
	 */
	final static int OPTION_MENU_SAVE_ID = 0;
	final static int OPTION_MENU_CANCEL_ID = 1;

	@Override
	public void tableview_didSelectRowAtIndexPath(UITableView tableView,
			UIIndexPath indexPath) {
		tableview_didSelectRowAtIndexPath_inEditView(tableView, indexPath);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Let's clean up all other default menu items
		menu.clear();
		// After the clear, menu.size() gives Save order 0 and Cancel order 1.
		menu.add(0, OPTION_MENU_SAVE_ID, menu.size(), TR.translate("Save"))
				.setIcon(R.drawable.editview_save)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, OPTION_MENU_CANCEL_ID, menu.size(), TR.translate("Cancel"))
				.setIcon(R.drawable.editview_cancel)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == OPTION_MENU_SAVE_ID) {
			performSave();
		}

		if (item.getItemId() == OPTION_MENU_CANCEL_ID) {
			performCancel();
		}
		// Every item is reported as handled, even one whose id matches neither action.
		return true;
	}
}
