/*
 * Lets the user choose how many records a module syncs, from a fixed list shown in a picker inside
 * a quick view. When the view is built, the picker opens on the row that matches the module's
 * current limit. When the user confirms, the chosen row is turned back into a number and stored on
 * the model. The model's sync token is then set to "0" and the parent screen reloads.
 */
package com.vtiger.apps.gvtigerpro.controllers.syncsettingsview;

import android.graphics.Color;
import android.view.View;

import com.vtiger.apps.gvtigerpro.controllers.moduleview.common.editview.ModuleEditViewQuickActionController;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.libs.android.uikit.controllers.UIViewController;
import com.vtiger.libs.android.uikit.views.UIPickerView;
import com.vtiger.libs.android.uikit.views.UIPickerViewCell;
import com.vtiger.libs.android.uikit.views.UIQuickView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;
import com.vtiger.libs.android.uikit.views.UIView;

import java.util.Arrays;
import java.util.List;

public class SyncSettingsEditViewQuickActionController extends ModuleEditViewQuickActionController {
    ModuleModel mModel;
    /**
     * Picker rows in display order. The picker reports a row index, so each index maps straight to
     * one of these strings. "ALL" becomes 100000 on save and is mapped back from 100000 on load.
     */
    List<String> syncValues = Arrays.asList("0","100","200","300","400","500","ALL");
    
    /**
     * The model must be a ModuleModel; any other type fails this cast with a ClassCastException.
     */
    public SyncSettingsEditViewQuickActionController(UIViewController parent, Object model) {
        super(parent, null, null);
        mModel = (ModuleModel)model;    
    }

   
    @Override
    public UIView quickview_contentViewCell(UIQuickView quickView) {
        UIPickerView pickerEditView = new UIPickerView(mParentRef.get(), this, this);
        pickerEditView.setTitle("Choose " );
        // For example, a stored limit of 300 selects row 3, and 100000 selects row 6 ("ALL").
        int rowNumber = rowForPickerViewValue(mModel.syncRecordsLimit().toString());
        pickerEditView.setSelectedRow(rowNumber);
        // Kept so that quickview_positiveButtonClicked can read the selected row when the user
        // confirms.
        mTargetEditView = pickerEditView;
        return mTargetEditView;
    }

    @Override
    public String quickview_titleText(UIQuickView quickView) {
        return "Number Of Records To Sync";
    }
    
    @Override
    public void quickview_positiveButtonClicked(UIQuickView quickView) {
        
        int pickerID = ((UIPickerView) mTargetEditView).selectedRow();
        long syncLimit;
        
        // a limit of 100000 stands for syncing all records
        if(syncValues.get(pickerID).equals("ALL")) {
            syncLimit = 100000L;
        } else {
            syncLimit = Long.parseLong(syncValues.get(pickerID));
        }
        
        mModel.updateSyncRecordsPullLimit(syncLimit);
        // The token is reset in the same step as the new limit, before the parent reloads.
        mModel.syncModel.setCurrentToken("0");
        mParentRef.get().reload();
    }

    @Override
    public int pickerview_numberOfRows(UIPickerView pickerView) {
        return syncValues.size();
    }

    @Override
    public UIPickerViewCell pickerview_cellForRow(UIPickerView pickerView, int row, View reuseView, boolean forDropDownView) {
        UIPickerViewCell cell = new UIPickerViewCell(mParentRef.get(), forDropDownView?UITableViewCell.Style.DropDownItem:UITableViewCell.Style.DropDownLabel, reuseView);
        cell.setTextLabel(syncValues.get(row));
        cell.setBackgroundColor(Color.WHITE);
        cell.setFontColor(Color.BLACK);
        return cell;
    }

    /**
     * Left empty on purpose: the selection is read only when the positive button is pressed.
     */
    @Override
    public void pickerview_didSelectRow(UIPickerView pickerView, int row) {
       
    }
    
    /**
     * Converts a stored limit to a picker row. A value of 100000 is first rewritten to "ALL". A
     * value not in the list, such as "250" or "99", falls back to row 0, which is "0".
     */
    public int rowForPickerViewValue(String pickerValue) {
        
        if (pickerValue.equals(Long.toString(100000L))) {
            pickerValue = "ALL";
        }
        for (int i = 0; i < syncValues.size(); i++) {
            if (syncValues.get(i).equals(pickerValue))
                return i;
        }

        return 0;
    }
}
