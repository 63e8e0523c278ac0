/*
 * Popup that edits one field of a record in place. quickview_contentViewCell builds an editor that
 * matches the field type and keeps it in mTargetEditView; that call must come before Apply, since
 * getValue reads from that view. On Apply the transformed value is cleared and the editor's value
 * goes to updateValue. If updateValue reports a change, the record is flagged as modified offline,
 * and the parent view then reloads. The controller is its own picker datasource and delegate,
 * drawing rows from the field's valueOptions JSON array.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.common.editview;

import android.graphics.Color;
import android.view.View;

import com.vtiger.apps.gvtigerpro.common.Strings;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.libs.android.uikit.controllers.UIQuickTableViewController;
import com.vtiger.libs.android.uikit.controllers.UIViewController;
import com.vtiger.libs.android.uikit.views.UICheckBox;
import com.vtiger.libs.android.uikit.views.UIDateTimePickerView;
import com.vtiger.libs.android.uikit.views.UIPickerView;
import com.vtiger.libs.android.uikit.views.UIPickerViewCell;
import com.vtiger.libs.android.uikit.views.UIQuickView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;
import com.vtiger.libs.android.uikit.views.UITextField;
import com.vtiger.libs.android.uikit.views.UITextView;
import com.vtiger.libs.android.uikit.views.UIView;

import org.codehaus.jackson.JsonNode;

/**
 * Quick action controller to load the value from detail view cell
 * to edit view. 
 */
public class ModuleEditViewQuickActionController extends UIQuickTableViewController implements UIPickerView.Datasource, UIPickerView.Delegate {
	
	// ========================================
	// Properties
	// ========================================
	protected ModuleRecordModel mRecordModel;
	/**
	 * The field being edited; its type picks the editor, and its valueOptions feed the picker.
	 */
	protected ModuleFieldModel mFieldModel;
	/**
	 * Null until quickview_contentViewCell runs, in which case getValue returns null.
	 */
	protected UIView mTargetEditView;

	public ModuleEditViewQuickActionController(UIViewController parent, ModuleRecordModel recordModel, ModuleFieldModel fieldModel) {
		super(parent);
		this.mRecordModel = recordModel;
		this.mFieldModel = fieldModel;
	}

	/**
	 * Text editors, the date/time picker and the checkbox return their text, but a picker returns
	 * the whole option JsonNode at the selected row; any other view gives null.
	 */
	protected Object getValue() {
		if (mTargetEditView instanceof UITextField) {
			return ((UITextField) mTargetEditView).text();
		} else if (mTargetEditView instanceof UITextView) {
			return ((UITextView) mTargetEditView).text();
		} else if (mTargetEditView instanceof UIPickerView) {
			int selectedPosition = ((UIPickerView) mTargetEditView).selectedRow();
			return ((JsonNode) mFieldModel.valueOptions()).get(selectedPosition);
		} else if (mTargetEditView instanceof UIDateTimePickerView) {
			return ((UIDateTimePickerView) mTargetEditView).text();
		} else if (mTargetEditView instanceof UICheckBox) {
			return ((UICheckBox) mTargetEditView).text();
		} else {
			return null;
		}
	}

	/**
	 * Gives the title for the quick view.
	 */
	@Override
	public String quickview_titleText(UIQuickView quickView) {
		return mFieldModel.label();
	}

	/**
	 * Gives the content view cell for quick view.
	 */
	@Override
	public UIView quickview_contentViewCell(UIQuickView quickView) {
		// Multi-line text is tested before single-line text; the final fallback is an empty text
		// field that is not filled with the current value.
		if (mFieldModel.isMultiLineTextType()) {
			UITextView editTextView = new UITextView(mParentRef.get());
			editTextView.setText(mFieldModel.value());
			mTargetEditView = editTextView;
		} else if (mFieldModel.isSingleLineTextType()) {
			UITextField editTextField = new UITextField(mParentRef.get());
			editTextField.setText(mFieldModel.value());
			mTargetEditView = editTextField;
		} else if (mFieldModel.isPicklistType()) {
			UIPickerView pickerEditView = new UIPickerView(mParentRef.get(), this, this);
			pickerEditView.setTitle("Choose " + mFieldModel.label());
			// Starts the picker on the option matching the current value, or on row 0 if none
			// matches.
			int rowNumber = rowForPickerViewValue(mFieldModel.value(), mFieldModel.valueOptions());
			pickerEditView.setSelectedRow(rowNumber);
			mTargetEditView = pickerEditView;
		} else if (mFieldModel.isBooleanType()) {
			UICheckBox chkboxEditView = new UICheckBox(mParentRef.get());
			chkboxEditView.setChecked(Strings.toBoolean(mFieldModel.value()));
			mTargetEditView = chkboxEditView;
		} else if (mFieldModel.isDateTimeType()) {
			// Defaults to date and time, narrowed to date-only or time-only when the field says
			// so.
			UIDateTimePickerView.Type type = UIDateTimePickerView.Type.DateAndTime;
			if (mFieldModel.isDateType()) {
				type = UIDateTimePickerView.Type.DateOnly;
			} else if (mFieldModel.isTimeType()){
				type = UIDateTimePickerView.Type.TimeOnly;
			}
			UIDateTimePickerView dateView = new UIDateTimePickerView(mParentRef.get(), type);
			dateView.setTransformedValue(mFieldModel.getTransformedValue());
			dateView.setText(mFieldModel.valueLabel());
			mTargetEditView = dateView;
		} else {
			UITextField editTextField = new UITextField(mParentRef.get());
			mTargetEditView = editTextField;
		}
		
		// focus the target edit view
		mTargetEditView.view().requestFocusFromTouch();
		return mTargetEditView;
	}

	/**
	 * Gives the positive button title for quick view.
	 */
	@Override
	public String quickview_positiveButtonTitle(UIQuickView quickView) {
		return TR.translate("Apply");
	}

	/**
	 * Gives the negative button title for quick view.
	 */
	@Override
	public String quickview_negativeButtonTitle(UIQuickView quickView) {
		return TR.translate("Close");
	}
	
	/**
	 * Called if the positive button clicked for the
	 * quick view.
	 */
	@Override
	public void quickview_positiveButtonClicked(UIQuickView quickView) {
		
		// re-initialize the transformed value.
		mFieldModel.setTransformedValue(null);

		// Get the value
		Object value = getValue();

		// Update the field model with the given value and set the record model
		// modified if the field value is different from previous one and set
		// the new value in UI.

		if (mFieldModel.updateValue(value)) mRecordModel.setOfflineModified(true);

		// reload the parent view of the quick view
		mParentRef.get().reload();
	}
	
	// ======================================================
	// Picklist

	@Override
	public int pickerview_numberOfRows(UIPickerView pickerView) {
		// One row per entry in the valueOptions array.
		JsonNode valueOptions = (JsonNode) mFieldModel.valueOptions();
		return valueOptions.size();
	}

	@Override
	public UIPickerViewCell pickerview_cellForRow(UIPickerView pickerView,
			int row, View reuseView, boolean forDropDownView) {
		JsonNode valueOptions = (JsonNode) mFieldModel.valueOptions();
		// Open drop-down rows use DropDownItem; the closed label uses DropDownLabel.
		UIPickerViewCell pickerViewCell = new UIPickerViewCell(mParentRef.get(),
				forDropDownView ? UITableViewCell.Style.DropDownItem : UITableViewCell.Style.DropDownLabel, reuseView);

		String cellLabel = valueOptions.get(row).get("label").getValueAsText();
		// An option with an empty label shows a translated "Select an option" placeholder.
		if (cellLabel == null || cellLabel.isEmpty()) {
			cellLabel = TR.translate("Select an option");
		}
		pickerViewCell.setTextLabel(cellLabel);
		pickerViewCell.setBackgroundColor(Color.WHITE);
		pickerViewCell.setFontColor(Color.BLACK);

		return pickerViewCell;
	}

	/**
	 * Selecting a row does nothing at once; the selected row is read only when Apply is pressed.
	 */
	@Override
	public void pickerview_didSelectRow(UIPickerView pickerView, int row) {
	}

	@Override
	public void pickerview_nothingSelected(UIPickerView pickerView) {
	}

	/**
	 * Returns the index of the first option whose "value" equals pickerValue; duplicates resolve
	 * to the earliest, and no match or an empty array gives 0.
	 */
	public int rowForPickerViewValue(String pickerValue, Object valueOptions) {
		// find the row for the given value otherwise send row number 0 for the same.
		int rowNum = 0;
		JsonNode jsonValueOptions = (JsonNode) valueOptions;
		for (int i = 0; i < jsonValueOptions.size(); i++) {
			// toString on a text node includes its quotes, so one leading and one trailing quote
			// are stripped; for example a node "Hot" prints as "\"Hot\"" and becomes Hot, which
			// then matches a pickerValue of Hot.
			String optionValue = jsonValueOptions.get(i).get("value").toString().replaceAll("^\"|\"$", "");
			if (optionValue.equals(pickerValue)) {
				rowNum = i;
				break;
			}
		}
		return rowNum;
	}
	
}
