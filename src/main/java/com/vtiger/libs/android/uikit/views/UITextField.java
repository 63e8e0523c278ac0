/*
 * Single-line text input: the view is an EditText limited to one line, and setText, text and
 * setHint read and write it directly.
 */
package com.vtiger.libs.android.uikit.views;

import android.view.View;
import android.widget.EditText;

import com.vtiger.libs.android.uikit.controllers.UIViewController;

public class UITextField extends UILabel {
	
	public UITextField(UIViewController parent) {
		super(parent);
	}
	
	@Override
	public View init() {
		EditText tf = new EditText(context());
		// One line here; UITextView lifts this limit.
		tf.setMaxLines(1);
		return tf;
	}
	
	@Override
	public void setText(String text) {
		EditText tf = (EditText) view();
		tf.setText(text);
	}
	
	@Override
	public String text() {
		EditText tf = (EditText) view();
		String text = tf.getText().toString();
		return text;
	}
	
	public void setHint(String text) {
		EditText tf = (EditText) view();
		tf.setHint(text);
	}
}
