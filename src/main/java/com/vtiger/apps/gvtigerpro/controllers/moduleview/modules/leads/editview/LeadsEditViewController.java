/*
 * Reuses the lead detail layout as an edit screen. Row taps go to the parent's edit-mode handler
 * instead of the detail handler. The action bar gets Save and Cancel items, which call the
 * parent's performSave and performCancel.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.leads.editview;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.leads.detailview.LeadsDetailViewController;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.views.UITableView;

public class LeadsEditViewController extends LeadsDetailViewController
{

	@Override
	public void tableview_didSelectRowAtIndexPath(UITableView tableView, UIIndexPath indexPath)
	{
		// This routes taps to edit-mode handling, so selecting a row edits that field instead of
		// running the detail view's own selection.
		tableview_didSelectRowAtIndexPath_inEditView(tableView, indexPath);
	}

	// //{{ UINAVIGATION BUTTON CODES
	static final int OPTION_MENU_SAVE_ID = 0;
	static final int OPTION_MENU_CANCEL_ID = 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is cleared first, so items left by an earlier menu are not shown next to Save
		// and Cancel.
		menu.clear();
		// Passing menu.size() as the order puts each item after the ones already added: Save gets
		// 0, Cancel gets 1.
		menu.add(0, OPTION_MENU_SAVE_ID, menu.size(), TR.translate("Save")).setIcon(R.drawable.editview_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, OPTION_MENU_CANCEL_ID, menu.size(), TR.translate("Cancel")).setIcon(R.drawable.editview_cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The item ID is matched against the constants given in onCreateOptionsMenu; any other ID
		// does nothing, but the method still returns true.
		if (item.getItemId() == OPTION_MENU_SAVE_ID)
		{
			performSave();
		}
		if (item.getItemId() == OPTION_MENU_CANCEL_ID)
		{
			performCancel();
		}
		return true;
	}
}
