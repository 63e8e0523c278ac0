/*
 * Lets the user pick a record for a reference field. A picker along the bottom lists the module
 * names the field can refer to, and choosing one loads that module's records off the UI thread
 * into the table between the picker and the Apply/Cancel bar. The record and field arrive through
 * ObjReference under the intent's unique id and are popped in viewDidLoad before anything reads
 * mFieldModel. Tapping a table row only replaces mChoosenValue with a value/label JSON node; the
 * field itself changes only when Apply is pressed.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.common.editview;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vtiger.apps.gvtigerpro.common.IntentEx;
import com.vtiger.apps.gvtigerpro.common.JSON;
import com.vtiger.apps.gvtigerpro.common.ObjReference;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.controllers.UITabBarViewController;
import com.vtiger.libs.android.uikit.views.UIBarButtonItem;
import com.vtiger.libs.android.uikit.views.UIButton;
import com.vtiger.libs.android.uikit.views.UIPickerView;
import com.vtiger.libs.android.uikit.views.UIPickerViewCell;
import com.vtiger.libs.android.uikit.views.UITabBar;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;
import com.vtiger.libs.android.uikit.views.UITableViewCell.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class ModuleEditViewRefController extends UITabBarViewController implements
		UIPickerView.Datasource, UIPickerView.Delegate  {

	protected UIPickerView			mPickerView;
	protected ModuleRecordModel		mRecordModel;
	protected ModuleFieldModel		mFieldModel;
	protected ModuleModel			mChoosenModel;
	/**
	 * Pending choice as a JSON node with "value" (record id) and "label"; null until the field has
	 * a value or a row is tapped.
	 */
	protected JsonNode				mChoosenValue;
	
	/**
	 * Records of mChoosenModel; null until the first background load finishes, which keeps the
	 * table empty.
	 */
	protected List<ModuleRecordModel>	mChooseRecords;
	
	/**
	 * List of module names the field may refer to; picker rows index straight into it.
	 */
	protected JsonNode refersTo() {
		return (JsonNode) mFieldModel.refersTo();
	}
	
	protected void initValues() {
		mChoosenValue = (JsonNode) mFieldModel.value(true);
		// Without a current value, the first module in refersTo() is preselected; with one, the
		// module is derived from the stored record id.
		if (mChoosenValue == null) {
			JsonNode refers = refersTo();
			if (refers != null)
				mChoosenModel = ModuleModel.modelWithName(refers.get(0).getValueAsText());
		} else
			mChoosenModel = ModuleModel.modelWithRecordId(mChoosenValue.get("value").getValueAsText());
		
		JsonNode refers = refersTo();
		// With no chosen model the index stays 0; a name that is not found gives -1 and the picker
		// keeps its row. Example: refersTo is ["Accounts","Contacts"] and the field has no value,
		// so Accounts is chosen and row 0 is selected.
		int selectedIndex = 0;
		if (mChoosenModel != null)
			selectedIndex = JSON.indexOf(mChoosenModel.name(), refers);
		if (selectedIndex > -1)
			mPickerView.setSelectedRow(selectedIndex);
	}
	
	
	protected void loadModuleRecords(ModuleModel model) {
		mChoosenModel = model;
		
		Toast message = initPopupMessage();
		message.setText(mChoosenModel.label() + "\n" + TR.translate("loading..."));
		message.setGravity(Gravity.TOP, 0, 80);
		message.show();
		
		// Records are fetched off the UI thread, and onPostExecute runs back on the UI thread, so
		// the callback may touch views. The model passed to execute is the one just stored in
		// mChoosenModel.
		new AsyncTask<ModuleModel, Object, List<ModuleRecordModel> >() {
			@Override
			protected List<ModuleRecordModel> doInBackground(
					ModuleModel... params) {
				return params[0].filterRecords(null, false);
			}
			
			protected void onPostExecute(List<ModuleRecordModel> result) {
				loadModuleRecordsCallback(result);
			}
		}.execute(mChoosenModel);
	}
	
	protected void loadModuleRecordsCallback(List<ModuleRecordModel> values) {
		mChooseRecords = values;
		// Redraws so tableview_numberOfRowsInSection picks up the new list.
		reload();
	}
	
	protected void performActionCancel() {
		finish();
	}
	
	protected void performActionApply() {
		// With nothing chosen, Apply just closes. A chosen value that differs from the field's
		// marks the record modified; an unchanged one leaves the flag as it was.
		if (mChoosenValue != null && mFieldModel.updateValue(mChoosenValue))
			mRecordModel.setOfflineModified(true);
		finish();
	}
	
	
	
	
	
	@Override
	public void viewDidLoad() {
		// The pops use the same "record" and "field" keys the caller pushed under this intent's
		// unique id. They run before super.viewDidLoad(), so both fields are set for the view
		// setup and for initValues.
		mRecordModel = (ModuleRecordModel) 
			ObjReference.pop(IntentEx.uniqueid(getIntent()), "record");
		mFieldModel = (ModuleFieldModel)
			ObjReference.pop(IntentEx.uniqueid(getIntent()), "field");
		super.viewDidLoad();
	}
	
	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
		// Runs on every appearance, so the picker row is reset from the field's stored value each
		// time.
		initValues();
	}

	@Override
	protected UITabBar initTabBar() {
		List<UIBarButtonItem> items = new ArrayList<UIBarButtonItem>();
		
		UIBarButtonItem button = new UIBarButtonItem(this);
		button.setText(TR.translate("Apply"));
		button.setDelegate(new UIButton.ControlEvent() {
			@Override
			public void onTouchUpInside(UIButton sender) {
				performActionApply();
			}
		});
		items.add(button);
		
		UIBarButtonItem button2 = new UIBarButtonItem(this);
		button2.setText(TR.translate("Cancel"));
		button2.setDelegate(new UIButton.ControlEvent() {
			@Override
			public void onTouchUpInside(UIButton sender) {
				performActionCancel();
			}
		});
		items.add(button2);
		
		UITabBar tabBar = new UITabBar(this, items);
		tabBar.view().setPadding(0, 10, 0, 2); // left, top, right, bottom
		return tabBar;
	}
	
	
	@Override
	protected ViewGroup initLayout() {
		return new RelativeLayout(this);
	}
	
	@Override
	protected void loadViews() {
		RelativeLayout.LayoutParams params;
		mTabBar = initTabBar();
		// Ids 1, 2 and 3 tie the layout rules together: the table sits below id 1 (the tab bar)
		// and above id 3 (the picker), so changing an id means changing the matching rule.
		mTabBar.view().setId(1);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(mTabBar, params);
		
		mPickerView = new UIPickerView(this, this, this);
		mPickerView.setTitle(mFieldModel.label());
		mPickerView.view().setId(3);
		mPickerView.view().setMinimumHeight(5);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(mPickerView, params);
		
		mTableView = initTableView();
		mTableView.view().setId(2);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, 1);
		params.addRule(RelativeLayout.ABOVE, 3);
		addView(mTableView, params);
	}

	
	@Override
	public int pickerview_numberOfRows(UIPickerView pickerView) {
		return refersTo().size();
	}


	@Override
	public UIPickerViewCell pickerview_cellForRow(UIPickerView pickerView,
			int row, View view, boolean isDropDownOrClosedView) {
		// isDropDownOrClosedView true gives Style.Default; false gives Style.DropDownLabel.
		Style defaultStyle = 
			(isDropDownOrClosedView) ? Style.Default : Style.DropDownLabel;
		UIPickerViewCell cell = 
			new UIPickerViewCell(this, defaultStyle, view);
		cell.setTextLabel(refersTo().get(row).getValueAsText());
		cell.setBackgroundColor(Color.WHITE);
		cell.setFontColor(Color.BLACK);
		return cell;
	}

	@Override
	public void pickerview_didSelectRow(UIPickerView pickerView,
			int row) {
		String name = refersTo().get(row).getValueAsText();
		ModuleModel moduleModel = 
			ModuleModel.modelWithName(name);
		// Picking a module replaces the record list once the new records arrive. mChoosenValue is
		// kept, so a check mark shows only if its id is among the new records.
		loadModuleRecords(moduleModel);
	}

	@Override
	public void pickerview_nothingSelected(UIPickerView pickerView) {
		
	}
	
	
	@Override
	public int numberOfCellTypes() {	// Set Cell Types Count: (1)
		return 1;
	}


	@Override
	public int tableview_numberOfRowsInSection(UITableView tableView,
			int section) {
		return mChooseRecords == null ? 0 : mChooseRecords.size();
	}


	@Override
	public UITableViewCell tableview_cellForRowAtIndexPath(
			UITableView tableView, UIIndexPath indexPath, View reusedView) {
		ModuleRecordModel recordModel = mChooseRecords.get(indexPath.row());
		UITableViewCell cell = new UITableViewCell(this, Style.Default, reusedView);
		cell.setTextLabel(recordModel.recordLabel());
		cell.setChecked(false);
		// A row is checked and darkened when its getId() equals the "value" text of the pending
		// choice.
		if (
				(mChoosenValue != null)
				&&
				mChoosenValue.get("value")
					.getValueAsText()
					.equals(mChooseRecords.get(indexPath.row()).getId())) {
			cell.setBackgroundColor(Color.DKGRAY);
			cell.setChecked(true);
		}
		return cell;
	}


	@Override
	public void tableview_didSelectRowAtIndexPath(UITableView tableView,
			UIIndexPath indexPath) {
		ModuleRecordModel recordModel = mChooseRecords.get(indexPath.row());
		HashMap<String, String> update = new HashMap<String, String>();
		update.put("value", recordModel.getId().toString());
		update.put("label", recordModel.recordLabel());
		// The node is rebuilt as {"value": id, "label": recordLabel}, the same shape initValues
		// reads. reloadData then moves the check mark. Nothing reaches the field until Apply.
		mChoosenValue = null;
		mChoosenValue = JSON.toJsonNode(update);
		tableView.reloadData();
	}
	

}
