/*
 * Edit screen for an owner ("assigned to") field. A picker switches between the user and group
 * lists, and a table shows the owners of the chosen kind. On appear, initValues picks the starting
 * owner type from the field's current value and shows a progress view. loadOwners then fetches
 * owners in the background, and its callback stores users and groups as JSON text in mOwnersMap
 * and shows the current type's list. mChoosenValue, mFieldModel, mRecordModel and mPickerView are
 * inherited; a table tap replaces mChoosenValue with the tapped owner.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.common.editview;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;

import com.vtiger.apps.gvtigerpro.common.JSON;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.views.UIPickerView;
import com.vtiger.libs.android.uikit.views.UIPickerViewCell;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;
import com.vtiger.libs.android.uikit.views.UITableViewCell.Style;
import com.vtiger.libs.android.uikit.views.UITip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class AssignedToFieldEditViewController extends ModuleEditViewRefController {

	/**
	 * Maps "users" and "groups" to each owner's JSON text; filled only by loadOwnersCallback, so
	 * it is empty until the fetch succeeds.
	 */
	protected Map<String, ArrayList<String>> mOwnersMap = new HashMap<String, ArrayList<String>>();
	/**
	 * The list the table shows; null until owners load.
	 */
	protected ArrayList<String> mOwnersList;
	/**
	 * The order fixes the picker rows: row 0 is users, row 1 is groups.
	 */
	protected List<String> mOwnersKey = Arrays.asList("users", "groups");
	protected String mOwnerType = "users";
	
	protected void initValues() {
		mChoosenValue = (JsonNode) mFieldModel.value(true);
		if (mChoosenValue != null) {
			// A current value whose text contains "19x" is treated as a user; any other value as a
			// group.
			if (mChoosenValue.get("value").toString().contains("19x")) {
				mOwnerType = "users";
			} else {
				mOwnerType = "groups";
			}
		}
		progressview_show("Loading " + mOwnerType, TR.translate("in progress..."));
		// Maps the owner type to its picker row through mOwnersKey, so users gives 0 and groups
		// gives 1.
		mPickerView.setSelectedRow(mOwnersKey.indexOf(mOwnerType));
	}
	
	@Override
	public void viewWillAppear() {
		
		// initValues must run before loadOwners, so mOwnerType is set when the callback picks
		// which list to show.
		initValues();
		loadOwners();
	}
	
	// =======================================================
	// Picker view datasource delegate methods.
	// ========================================================
	/**
	 * returns the Number Of Rows for PickerView.
	 */
	public int pickerview_numberOfRows(UIPickerView pickerView) {
		return mOwnersKey.size();
	}
	
	public UIPickerViewCell pickerview_cellForRow(UIPickerView pickerView,
			int row, View reuseView, boolean forDropDownView) {
		// Drop-down rows use Default style; the closed picker label uses DropDownLabel.
		Style style = forDropDownView ? Style.Default : Style.DropDownLabel;
		UIPickerViewCell pickerViewCell = new UIPickerViewCell(this, style, reuseView);
		pickerViewCell.setTextLabel(mOwnersKey.get(row));
		pickerViewCell.setBackgroundColor(Color.WHITE);
		pickerViewCell.setFontColor(Color.BLACK);
		return pickerViewCell;
	}
	
	/**
	 * called when an item in picker view selected.
	 */
	@Override
	public void pickerview_didSelectRow(UIPickerView pickerView, int row) {
		mOwnerType = this.mOwnersKey.get(row);
		// Switches to the cached list for the picked type; before owners load this is null and the
		// table shows no rows.
		mOwnersList = mOwnersMap.get(mOwnerType);
		reload();
	}
	
	public void loadOwners() {
		
		// Load the owners of the module in the background
		new AsyncTask<Object, Object, Object>() {
			// The record's module model arrives as the single parameter; getOwners runs off the UI
			// thread.
			protected Object doInBackground(Object... params) {
				ModuleModel mm = (ModuleModel) params[0];
				return mm.getOwners();
			};
			
			protected void onPostExecute(Object result) {
				loadOwnersCallback(result);
			};
		}.execute(mRecordModel.moduleModel());
	}
	
	private void loadOwnersCallback(Object responseJson) {
		// A null response shows a tip and closes the screen, leaving the progress view to go with
		// it.
		if(responseJson != null) {
			
			// Create a temporary ArrayList to hold all options
			ArrayList<String> al = new ArrayList<String>();
			
			// Get the json node
			JsonNode moduleJsonUsers;
			moduleJsonUsers = ((JsonNode) responseJson).get("users");
			
			for (int i = 0; i < moduleJsonUsers.size(); ++i) {
				JsonNode option = moduleJsonUsers.get(i);
				// Each owner is kept as its JSON text, which the table methods parse back with
				// JSON.getJsonNode.
				al.add(option.toString());
			}
			mOwnersMap.put("users", al);
			
			// Get the json node
			JsonNode moduleJsonGroups = ((JsonNode) responseJson).get("groups");
			al = new ArrayList<String>();
			
			for (int i = 0; i < moduleJsonGroups.size(); ++i) {
				JsonNode option = moduleJsonGroups.get(i);
				al.add(option.toString());
			}
			mOwnersMap.put("groups", al);
			// load the owners list.
			mOwnersList = mOwnersMap.get(mOwnerType);
			reload();
			progressview_hide();
		} else {
			// show tip if unable to fetch
			UITip.showLongSpanTip(this, TR.translate("Unable to fetch users"));
			this.finish();
		}
		
	}
	
	/**
	 * Tableview Datasource Delegate Method
	 * Returns number of rows in tableview.
	 * 
	 * @param tableView The table requesting this information.
	 * @param section Section index is the key of list values.
	 * @return returns Number of rows to be displayed.
	 * 
	 */
	public int tableview_numberOfRowsInSection(UITableView tableView,
			int section) {
		// Zero rows until owners have loaded.
		return (mOwnersList == null ? 0 : mOwnersList.size());
	}
	
	public UITableViewCell tableview_cellForRowAtIndexPath(
			UITableView tableView, UIIndexPath indexPath, View reuseView) {

		UITableViewCell cell = new UITableViewCell(this, Style.Default, reuseView);
		// Get the user json node
		JsonNode jsonUser = JSON.getJsonNode(mOwnersList.get(indexPath.row()));
		cell.setTextLabel(jsonUser.get("label").getValueAsText());
		cell.setChecked(false);
		
		// isCurrent row
		if(mChoosenValue != null) {
			String selectedUsrName = mChoosenValue.get("value").getValueAsText();
			jsonUser = JSON.getJsonNode(mOwnersList.get(indexPath.row()));
			String usrName = jsonUser.get("value").getValueAsText();
			// A row is checked and drawn dark gray when its "value" equals the chosen owner's
			// "value".
			if(selectedUsrName.equals(usrName)) {
				cell.setBackgroundColor(Color.DKGRAY);
				cell.setChecked(true);
			}
		}
		return cell;
	}
	
	public void tableview_didSelectRowAtIndexPath(UITableView tableView,
			UIIndexPath indexPath) {
		mChoosenValue = null;
		// The tapped owner replaces the choice; reloadData redraws, so only that row stays
		// checked.
		mChoosenValue = JSON.getJsonNode(mOwnersList.get(indexPath.row()));
		tableView.reloadData();
	}
}
