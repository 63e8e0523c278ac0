/*
 * Shows an AlertDialog whose title, content view and button labels come from a datasource, and
 * reports button presses to a delegate. The dialog is built on the first show and kept until hide
 * discards it, so the next show asks the datasource again. Each part is optional: a null value
 * leaves it out.
 */
package com.vtiger.libs.android.uikit.views;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.vtiger.libs.android.uikit.controllers.UIViewController;

public class UIQuickView extends UIView implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	protected Datasource mDatasource;
	protected Delegate mDelegate;
	protected AlertDialog mAlertDialog;
	
	public interface Datasource {
		public String quickview_titleText(UIQuickView quickView);
		public UIView quickview_contentViewCell(UIQuickView quickView);
		public String quickview_positiveButtonTitle(UIQuickView quickView);
		public String quickview_negativeButtonTitle(UIQuickView quickView);
	}
	
	public interface Delegate {
		public void quickview_positiveButtonClicked(UIQuickView quickView);
		public void quickview_negativeButtonClicked(UIQuickView quickView);		
	}
	
	public UIQuickView(UIViewController parent, Datasource dataSource, Delegate delegate) {
		// The view is not built here; the dialog is created later by show.
		super(parent, false);
		mDatasource = dataSource;
		mDelegate = delegate;
	}
	
	UIViewController parent() {
		return mParentRef.get();
	}
	
	protected void positiveButtonClicked() {
		if (mDelegate != null) {
			mDelegate.quickview_positiveButtonClicked(this);
		}
	}
	
	protected void negativeButtonClicked() {
		if (mDelegate != null) {
			mDelegate.quickview_negativeButtonClicked(this);
		}
	}
	
	public void show() {		
		// Calling show again without hide reuses the same dialog, so changes in the datasource are
		// not picked up.
		if (mAlertDialog == null) {
			mAlertDialog = new AlertDialog.Builder(context()).create();
			mAlertDialog.setCancelable(true);
			mAlertDialog.setOnCancelListener(this);

			String titleText = null;
			String positiveButtonTitle = null;
			String negativeButtonTitle = null;
			UIView contentView = null;
			// With no datasource the dialog has no title, content or buttons.
			if (mDatasource != null) {
				titleText = mDatasource.quickview_titleText(this);
				contentView = mDatasource.quickview_contentViewCell(this);
				positiveButtonTitle = mDatasource.quickview_positiveButtonTitle(this);
				negativeButtonTitle = mDatasource.quickview_negativeButtonTitle(this);
			}
			
			if (titleText != null) {
				mAlertDialog.setTitle(titleText);
			}
			if (contentView != null) {
				mAlertDialog.setView(contentView.view());
			}
			
			if (positiveButtonTitle != null) {
				// Both buttons report to onClick on this object, which tells them apart by the
				// button constant.
				mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonTitle, this);
			}
			if (negativeButtonTitle != null) {
				mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonTitle, this);
			}
		}		
		mAlertDialog.show();
	}
	
	public void hide() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			// Dropping the reference makes the next show rebuild the dialog.
			mAlertDialog = null;
		}
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int whichButton) {
		if (whichButton == DialogInterface.BUTTON_POSITIVE) {
			positiveButtonClicked();
		} else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
			negativeButtonClicked();
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialogInterface) {
		// Canceling, for example with the back key, reports a negative click, so the delegate
		// cannot tell a cancel from the negative button.
		negativeButtonClicked();
	}	
}
