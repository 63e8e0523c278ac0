/*
 * Edits a comment by reusing the comment detail controller's fields and parent-record handling. It
 * sends row taps to the base edit-mode handler. It replaces the options menu with Save and Cancel,
 * which call the base class's save and cancel routines.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.comments.editview;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.comments.detailview.CommentsDetailViewController;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.views.UITableView;

public class CommentsEditViewController extends CommentsDetailViewController {

	/**
	 * These ids only need to match the checks in onOptionsItemSelected below. That override
	 * replaces the detail view's, so the Edit item is not handled here.
	 */
	static final int OPTION_MENU_SAVE_ID = 0;
	static final int OPTION_MENU_CANCEL_ID = 1;

	@Override
	public void tableview_didSelectRowAtIndexPath(UITableView tableView,
			UIIndexPath indexPath) {
		tableview_didSelectRowAtIndexPath_inEditView(tableView, indexPath);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Clearing first leaves Save and Cancel as the only items, whatever was added before.
		menu.clear();
		
		menu.add(Menu.NONE, OPTION_MENU_SAVE_ID, menu.size(),
				TR.translate("Save")).setIcon(R.drawable.editview_save)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// menu.size() is now 1, so Cancel is ordered after Save, which took order 0.
		menu.add(Menu.NONE, OPTION_MENU_CANCEL_ID, menu.size(),
				TR.translate("Cancel")).setIcon(R.drawable.editview_cancel)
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
		return true;
	}

}
