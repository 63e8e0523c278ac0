/*
 * Multi-line text input that reuses UITextField's EditText, with the line limit raised to
 * Integer.MAX_VALUE.
 */
package com.vtiger.libs.android.uikit.views;

import android.view.View;
import android.widget.EditText;

import com.vtiger.libs.android.uikit.controllers.UIViewController;

public class UITextView extends UITextField {

	public UITextView(UIViewController parent) {
		super(parent);
	}
	
	@Override
	public View init() {
		EditText tView = (EditText) super.init();
		tView.setMaxLines(Integer.MAX_VALUE);
		return tView;
	}
}
