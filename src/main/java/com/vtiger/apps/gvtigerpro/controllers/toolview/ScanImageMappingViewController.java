/*
 * Lets the user map pieces of scanned content onto fields of a record before the record is
 * created. viewDidLoad fetches the target record, the content record and the list of field options
 * stored under the intent's unique id. The table shows each content field together with the label
 * of the field it is mapped to. A tap opens MappingQuickView to edit the text and pick a target
 * field, and a long press opens ScanImageQuickActionController to edit the text only. "Next"
 * copies the mapped content into the record and opens the create screen.
 */
package com.vtiger.apps.gvtigerpro.controllers.toolview;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

import com.vtiger.apps.gvtigerpro.common.IntentEx;
import com.vtiger.apps.gvtigerpro.common.ObjReference;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.ModuleViewFactory;
import com.vtiger.apps.gvtigerpro.models.generic.FieldModel;
import com.vtiger.apps.gvtigerpro.models.generic.RecordModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.controllers.UIQuickViewController;
import com.vtiger.libs.android.uikit.controllers.UITabBarViewController;
import com.vtiger.libs.android.uikit.controllers.UIViewController;
import com.vtiger.libs.android.uikit.views.UIBarButtonItem;
import com.vtiger.libs.android.uikit.views.UIButton;
import com.vtiger.libs.android.uikit.views.UIGridView;
import com.vtiger.libs.android.uikit.views.UIQuickView;
import com.vtiger.libs.android.uikit.views.UITabBar;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;
import com.vtiger.libs.android.uikit.views.UITextField;
import com.vtiger.libs.android.uikit.views.UITip;
import com.vtiger.libs.android.uikit.views.UIView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScanImageMappingViewController extends UITabBarViewController implements UITableView.ClickHoldDelegate {

    protected ModuleRecordModel mRecord;
    protected RecordModel mContentRecord;
    protected List<HashMap<String, String>> mFields;
    MappingQuickView mappingQuickView;
    
    /**
     * Called by MappingQuickView after Apply. It hides the quick view and drops the reference,
     * then reloads so the detail labels show the new mappings.
     */
    public void mappingActionCompleted() {
        if (mappingQuickView != null) {
            mappingQuickView.hide();
            mappingQuickView = null;
        }
        reload();
    }

    /**
     * A content field counts as mapped when its value holds a target field name. For example, with
     * 3 content fields of which 2 are mapped, 2 values are copied and the create screen opens.
     * With none mapped, a tip is shown and the user stays on this screen.
     */
    public void performCreateNew() {
    	mRecord.load();
    	int mappedFieldCount = 0;
    	for(FieldModel field : mContentRecord.fields()){
    		if(field.value() != null){
    			// Looks up the record field by the name held in the content field's value. The
    			// cast assumes the record returns a ModuleFieldModel.
    			ModuleFieldModel fieldModel = (ModuleFieldModel) mRecord.field((String)field.value());
    			fieldModel.setValue(field.get("content"));
    			mappedFieldCount++;
    		}
    	}
    	
    	if(mappedFieldCount > 0){
    		ModuleModel module = mRecord.moduleModel();
            IntentEx intent = ModuleViewFactory.getController(this, ModuleViewFactory.ControllerType.Create, module, mRecord);
            startActivity(intent);
            // Closes this screen, so going back from the create screen does not return here.
            finish();
    	}
    	else{
    		UITip.showLongSpanTip(this, TR.translate("Map at least one field to proceed"));
    	}
    }

    public void performCancel() {
        finish();
    }

    @Override
    public void viewDidLoad() {
        // Android requires window features to be requested before content is added, so this call
        // comes ahead of super.viewDidLoad. The three objects are also fetched first, so the table
        // callbacks have data.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        long intentUID = IntentEx.uniqueid(getIntent());
        // Each object is fetched under the intent's unique id with a fixed key, and the sender
        // must have stored it under the same key.
        mRecord = (ModuleRecordModel) ObjReference.pop(intentUID, "record");
        mContentRecord = (RecordModel)ObjReference.pop(intentUID, "content");
        mFields = (List<HashMap<String, String>>)ObjReference.pop(intentUID, "fields");
        super.viewDidLoad();
    }

    @Override
    protected UITabBar initTabBar() {
        List<UIBarButtonItem> items = new ArrayList<UIBarButtonItem>();
        UIBarButtonItem item = new UIBarButtonItem(this);
        item.setText("Next");
        item.setDelegate(new UIButton.ControlEvent() {

                @Override
                public void onTouchUpInside(UIButton sender) {
                    performCreateNew();
                }
            });
        items.add(item);
        UIBarButtonItem cancelItem = new UIBarButtonItem(this);
        cancelItem.setText("Cancel");
        cancelItem.setDelegate(new UIButton.ControlEvent() {

                @Override
                public void onTouchUpInside(UIButton sender) {
                    performCancel();
                }
            });
        items.add(cancelItem);
        UITabBar tabBar = new UITabBar(this, items);
        tabBar.view().setPadding(0, 10, 0, 2);
        return tabBar;
    }

    @Override
    public int tableview_numberOfRowsInSection(UITableView tableView, int section) {
        return mContentRecord.fields().size();
    }

    @Override
    public UITableViewCell tableview_cellForRowAtIndexPath(UITableView tableView, UIIndexPath indexPath, View reuseView) {
        UITableViewCell cell;
        cell = new UITableViewCell(this, UITableViewCell.Style.Subtitle, reuseView);
        FieldModel fieldModel = mContentRecord.fields().get(indexPath.row());
        cell.setTextLabel((String)fieldModel.get("content"));
        String fieldLabel = fieldModel.label();
        // An empty label means no target field has been chosen yet.
        if (fieldLabel.length() == 0) {
            fieldLabel = TR.translate("not yet mapped");
        }
        cell.setDetailTextLabel(fieldLabel);
        return cell;
    }

    @Override
    public void tableview_didSelectRowAtIndexPath(UITableView tableView, UIIndexPath indexPath) {
        mappingQuickView = new MappingQuickView(this, mContentRecord.fields().get(indexPath.row()));
        mappingQuickView.show();
    }

    @Override
    public void tableview_didHoldRowAtIndexPath(UITableView tableView, UIIndexPath indexPath) {
        ScanImageQuickActionController quickViewController = new ScanImageQuickActionController(this, (String) mContentRecord.fields().get(indexPath.row()).get("content"), mContentRecord.fields().get(indexPath.row()));
        quickViewController.show();
    }

    @Override
    public int numberOfCellTypes() {
        return 1;
    }

    /**
     * Edits one content field: a text field for its content and a list of target fields taken from
     * mFields. The previous label and value are saved when the view is built, so Close can restore
     * them. A tap on a row changes the field model at once.
     */
    class MappingQuickView extends UIQuickViewController implements UITableView.Datasource, UITableView.Delegate {

        protected FieldModel mFieldModel;
        protected UITableView mOptionsTableView;
        protected UITextField mTextField;
        protected Object mFieldModelPreLabel;
        protected Object mFieldModelPreValue;

        @Override
        public boolean isBadge(UIIndexPath indexPath) {
            return false;
        }

        @Override
        public boolean isSubTitle(UIIndexPath indexPath) {
            return true;
        }

        @Override
        public boolean isSeparator(UIIndexPath indexPath) {
            return false;
        }

        @Override
        public boolean isValue1(UIIndexPath indexPath) {
            return false;
        }

        @Override
        public boolean isValue2(UIIndexPath indexPath) {
            return false;
        }

        @Override
        public int numberOfCellTypes() {
            return 1;
        }

        /**
         * Not supported; calling it throws UnsupportedOperationException.
         */
        public UITableViewCell tableview_cellData(UITableViewCell cell, UIIndexPath indexPath) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public MappingQuickView(UIViewController parent, FieldModel fieldModel) {
            super(parent);
            this.mFieldModel = fieldModel;
            this.mFieldModelPreLabel = fieldModel.label();
            this.mFieldModelPreValue = fieldModel.value();
            mOptionsTableView = new UITableView(mParentRef.get(), this, this);
            mTextField = new UITextField(mParentRef.get());
            mTextField.setText((String) mFieldModel.get("content"));
        }

        @Override
        public String quickview_positiveButtonTitle(UIQuickView quickView) {
            return TR.translate("Apply");
        }

        @Override
        public String quickview_negativeButtonTitle(UIQuickView quickView) {
            return TR.translate("Close");
        }

        @Override
        public void quickview_positiveButtonClicked(UIQuickView quickView) {
            // Only the edited text is written here, because row taps have already set the mapping.
            // The view is then closed and the table reloads.
            mFieldModel.setValue(mTextField.text(), "content");
            mappingActionCompleted();
            return;
        }

        @Override
        public void quickview_negativeButtonClicked(UIQuickView quickView) {
            // Restores the mapping saved when the view opened. The edited text is discarded, since
            // content is never written on this path.
            mFieldModel.setValue(mFieldModelPreValue, "value");
            mFieldModel.setValue(mFieldModelPreLabel, "label");
        }

        @Override
        public UIView quickview_contentViewCell(UIQuickView quickView) {
            List<UIView> gridViewItems = new ArrayList<UIView>();
            gridViewItems.add(mTextField);
            gridViewItems.add(mOptionsTableView);
            // Stacks the text field above the options list in a single column.
            return new UIGridView(mParentRef.get(), gridViewItems, UIGridView.Type.List, 1);
        }

        @Override
        public int tableview_numberOfRowsInSection(UITableView tableView, int section) {
            return mFields.size();
        }

        @Override
        public UITableViewCell tableview_cellForRowAtIndexPath(UITableView tableView, UIIndexPath indexPath, View reuseView) {
            UITableViewCell cell;
            cell = new UITableViewCell(mParentRef.get(), UITableViewCell.Style.Default, reuseView);
            cell.setTextLabel(mFields.get(indexPath.row()).get("label"));
            cell.setBackgroundColor(Color.WHITE);
            cell.setFontColor(Color.BLACK);
            // Highlights the option whose "value" equals the current mapping. For example, if the
            // field maps to the value stored in row 2, row 2 turns gray. Nothing is highlighted
            // while the mapping is null.
            if (mFieldModel.value() != null) {
                if (mFields.get(indexPath.row()).get("value").equals(mFieldModel.value())) {
                    cell.setBackgroundColor(Color.GRAY);
                }
            }
            return cell;
        }

        @Override
        public void tableview_didSelectRowAtIndexPath(UITableView tableView, UIIndexPath indexPath) {
            // Value and label are set together so that both the highlight and the parent's detail
            // label stay consistent. reloadData moves the gray highlight to the chosen row.
            mFieldModel.setValue(mFields.get(indexPath.row()).get("value"), "value");
            mFieldModel.setValue(mFields.get(indexPath.row()).get("label"), "label");
            tableView.reloadData();
            return;
        }
    }
}
