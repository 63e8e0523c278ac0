/*
 * A view backed by a plain TextView, with text read and written by casting view() to TextView.
 */
package com.vtiger.libs.android.uikit.views;

import android.view.View;
import android.widget.TextView;

import com.vtiger.libs.android.uikit.controllers.UIViewController;

public class UILabel extends UIView{

	public UILabel(UIViewController parent) {
		super(parent);
	}
	
	/**
	 * Passing false leaves the view unbuilt, so a subclass can set its fields before it calls
	 * doInit.
	 */
	public UILabel(UIViewController parent, boolean doInit) {
		super(parent, doInit);
	}
	
	@Override
	public View init() {
		return new TextView(context());
	}
	
	public void setText(String text) {
		TextView textView = (TextView)view();
		textView.setText(text);
	}
	
	public String text() {
		TextView textView = (TextView)view();
		return textView.getText().toString();
	}
}
