/*
 * Makes a picker row cell, built exactly like a table cell from a style and an optional view to
 * reuse.
 */
package com.vtiger.libs.android.uikit.views;

import android.view.View;

import com.vtiger.libs.android.uikit.controllers.UIViewController;

public class UIPickerViewCell extends UITableViewCell {

	public UIPickerViewCell(UIViewController parent, Style cellStyle,
			View reuseView) {
		super(parent, cellStyle, reuseView);
	}	
}
