/*
 * Header-screen controller: it uses a LinearLayout root and, on the first loadView, adds the
 * UIViewHeader from initViewHeader.
 */
package com.vtiger.libs.android.uikit.controllers;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vtiger.libs.android.uikit.views.UIViewHeader;

public class UIViewHeaderController extends UIViewController {
	
	protected UIViewHeader mViewHeader;
	
	@Override
	protected ViewGroup initLayout() {
		return new LinearLayout(this);
	}
	
    @Override
    public void loadView() {
        // Guards against a second header being added when loadView runs again on resume.
        if(!isViewLoaded()) {
		    super.loadView();
		    loadViews();
        }
    }
    
	protected void loadViews() {
        mViewHeader = initViewHeader();
        addView(mViewHeader);
	}
	
	protected UIViewHeader initViewHeader(){
		return new UIViewHeader(this, null);
	}
}
