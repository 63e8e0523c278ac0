/*
 * Simple alert built on UIQuickView, which is both its data source and its delegate. It supplies
 * the title, a message cell and button captions chosen by its Type, and either button hides the
 * alert.
 */
package com.vtiger.libs.android.uikit.views;

import com.vtiger.libs.android.uikit.controllers.UIViewController;

public class UIAlertView implements UIQuickView.Datasource, UIQuickView.Delegate {

    public enum Type {

        Default,
        OK,
        OKCancel,
        Cancel;
    }

    protected String mTitle, mMessage;
    protected UIQuickView mQuickView;
    /**
     * Stays null when the one-argument constructor is used, and then neither button caption is
     * returned.
     */
    protected Type mType;

    public UIAlertView(UIViewController parent) {

        mQuickView = new UIQuickView(parent, this, this);
    }

    public UIAlertView(UIViewController parent, Type type) {

        this(parent);
        mType = type;
    }

    public void setTitle(String title) {

        mTitle = title;
    }

    public void setMessage(String message) {

        mMessage = message;
    }

    public void show() {

        mQuickView.show();
    }

    public void hide() {

        mQuickView.hide();
    }

    // Datasource Implementation
    @Override
    public String quickview_titleText(UIQuickView quickview) {

        return mTitle;
    }

    @Override
    public UIView quickview_contentViewCell(UIQuickView quickview) {

        UITableViewCell cell = null;

        // Without a message, no content cell is built and the quick view is given null.
        if (mMessage != null) {

            cell = new UITableViewCell(mQuickView.parent(), UITableViewCell.Style.Subtitle, null);
            cell.setTextLabel(mMessage);
	    }

        return cell;
    }

    @Override
    public String quickview_positiveButtonTitle(UIQuickView quickview) {

        // OK and OKCancel return "Ok". Default, Cancel and a null type return null, which means no
        // positive button.
        return (mType == Type.OK || mType == Type.OKCancel) ? "Ok" : null;
    }

    @Override
    public String quickview_negativeButtonTitle(UIQuickView quickview) {

        // With OKCancel, both captions are returned, so both buttons appear.
        return (mType == Type.Cancel || mType == Type.OKCancel) ? "Cancel" : null;
    }

    // Delegate Implementation
    @Override
    public void quickview_positiveButtonClicked(UIQuickView quickview) {

        hide();
    }

    @Override
    public void quickview_negativeButtonClicked(UIQuickView quickview) {

        hide();
    }

    // Helper functions
    public static UIAlertView createOK(UIViewController parent, String title, String message) {

        // Returns an OK-only alert. The caller still has to call show.
        UIAlertView instance = new UIAlertView(parent, UIAlertView.Type.OK);
        instance.setTitle(title);
        instance.setMessage(message);
        return instance;
    }
}
