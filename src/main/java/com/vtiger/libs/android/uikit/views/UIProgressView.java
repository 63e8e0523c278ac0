/*
 * Wraps a ProgressDialog created on the parent controller, which serves as its Context. Touching
 * outside does not dismiss it. show and hide log any exception instead of passing it on, so a
 * failed show or dismiss does not reach the caller.
 */
package com.vtiger.libs.android.uikit.views;

import android.app.ProgressDialog;

import com.vtiger.apps.gvtigerpro.common.Log;
import com.vtiger.libs.android.uikit.controllers.UIViewController;

import java.lang.ref.WeakReference;

public class UIProgressView {

	public interface Delegate {
		public void progressview_init();
		public void progressview_show(String title, String message);
		public void progressview_hide();
	}
	
	protected ProgressDialog mProgressDialog;
	protected WeakReference<UIViewController> mParentRef;
	
	public UIProgressView(UIViewController parent) {
		mParentRef = new WeakReference<UIViewController>(parent);
		mProgressDialog = new ProgressDialog(parent);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}
	
	public void setTitle(String title) {
		// A null title or message is shown as an empty string, not passed to the dialog as null.
		String txt = title == null ? "" : title;
		mProgressDialog.setTitle(txt);
	}
	
	public void setMessage(String message) {
		String txt = message == null ? "" : message;
		mProgressDialog.setMessage(txt);
	}
	
	public void show() {
		try {
			mProgressDialog.show();
		} catch(Exception e) {
			Log.err("UIProgressView", "show()", e);
		}
	}
	
	public void hide() {
		try {
			mProgressDialog.dismiss();
		} catch(Exception e) {
			Log.err("UIProgressView", "hide()", e);
		}
	}
	
	public boolean isShown() {		
		return mProgressDialog.isShowing();
	}

}
