/*
 * Shows one scanned content string in an editable text view, with the original text as the title.
 * Apply writes the edited text into the field model's "content" and reloads the parent.
 */
package com.vtiger.apps.gvtigerpro.controllers.toolview;

import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.models.generic.FieldModel;
import com.vtiger.libs.android.uikit.controllers.UIQuickTableViewController;
import com.vtiger.libs.android.uikit.controllers.UIViewController;
import com.vtiger.libs.android.uikit.views.UIQuickView;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITextView;
import com.vtiger.libs.android.uikit.views.UIView;

public class ScanImageQuickActionController extends UIQuickTableViewController implements UITableView.Datasource, UITableView.Delegate {

    /**
     * Set only in quickview_contentViewCell, so getValue depends on that method having run first.
     */
    protected UITextView mTargetEditView;
    protected String mContent;
    protected FieldModel mFieldModel;
    
    public ScanImageQuickActionController(UIViewController parent, String data, FieldModel fieldModel) {
        super(parent);
        mContent = data;
        mFieldModel = fieldModel;
    }

    /**
     * Returns the text as it is currently edited, not the original mContent.
     */
    protected Object getValue() {
        return mTargetEditView.text();
    }

    @Override
    public String quickview_titleText(UIQuickView quickView) {
        return mContent;
    }

    @Override
    public UIView quickview_contentViewCell(UIQuickView quickView) {
        UITextView textView = new UITextView(mParentRef.get());
        textView.setText(mContent);
        mTargetEditView = textView;
        return mTargetEditView;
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
        mFieldModel.setValue(getValue(), "content");
        // The reload lets the parent table show the edited content.
        mParentRef.get().reload();
    }
}
