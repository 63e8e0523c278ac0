/*
 * Shows a comment record's details and serves as the base for the comment edit view. On load, a
 * parent record stored under this intent's unique id is written into the comment's related_to
 * field as a value/label pair. The field list comes from the base class, minus parent_comments,
 * and the customer and userid rows are drawn as hidden cells. The Edit menu item passes the record
 * to the edit controller through ObjReference, keyed by the new intent's id.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.comments.detailview;

import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.vtiger.apps.gvtigerpro.common.IntentEx;
import com.vtiger.apps.gvtigerpro.common.JSON;
import com.vtiger.apps.gvtigerpro.common.ObjReference;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview.ModuleDetailViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.comments.editview.CommentsEditViewController;
import com.vtiger.apps.gvtigerpro.models.generic.FieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;

import java.util.HashMap;
import java.util.Map;

public class CommentsDetailViewController extends ModuleDetailViewController {

	/**
	 * Parent record looked up at load. It stays null when nothing was stored under "parentRecord",
	 * and then related_to is left untouched.
	 */
	ModuleRecordModel mParentRecord;

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		mParentRecord = (ModuleRecordModel) ObjReference.pop(
				IntentEx.uniqueid(getIntent()), "parentRecord");

		if (mParentRecord != null) {
			// related_to takes a JSON object with "value" (the parent id as a string) and "label"
			// (its record label). setValue is given "value" as the key to read.
			Map<String, Object> related_to = new HashMap<String, Object>();
			related_to.put("value", mParentRecord.getId().toString());
			related_to.put("label", mParentRecord.recordLabel());
			mRecordModel.field("related_to").setValue(
					JSON.toJsonNode(related_to), "value");
		}
	}

	@Override
	protected void prepareDetailViewFieldGroupsBasic() {
		super.prepareDetailViewFieldGroupsBasic();

		// This runs after super has filled mFieldGroups, so any parent_comments entry it added is
		// taken out again.
		for (FieldModel fieldModel : mRecordModel.fields()) {

			ModuleFieldModel field = (ModuleFieldModel) fieldModel;

			if (field.name().equalsIgnoreCase("parent_comments")) {
				mFieldGroups.remove(field);
			}
		}

	}

	@Override
	public UITableViewCell tableview_cellForRowAtIndexPath(
			UITableView tableView, UIIndexPath indexPath, View reuseView) {

		UITableViewCell cell = null;
		// The row index reads mFieldGroups directly, so rows line up one-to-one with the field
		// list.
		ModuleFieldModel fieldModel = mFieldGroups.get(indexPath.row());

		// Customer and user fields are shown as hidden cells
		if (fieldModel.name().equals("customer")
				|| fieldModel.name().equals("userid")) {

			// A real cell is still returned for these rows, only hidden, so the row count stays
			// equal to mFieldGroups.size().
			cell = new UITableViewCell(this, UITableViewCell.Style.Subtitle,
					reuseView);
			cell.hide();
		} else {
			cell = super.tableview_cellForRowAtIndexPath(tableView, indexPath,
					reuseView);
		}

		return cell;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Edit opens the edit view. Record and flag are pushed under the new intent's id before
		// it starts. Every item returns true.
		if (item.getItemId() == OPTION_MENU_EDIT_ID) {
			IntentEx intent = new IntentEx(this, CommentsEditViewController.class);
			ObjReference.push(intent.uniqueid(), "record", mRecordModel);
			ObjReference.push(intent.uniqueid(), "parentIsDetailView", true);
			startActivity(intent);
		}
		return true;
	}

}
