package com.vtiger.libs.android.uikit.views;

import com.vtiger.libs.android.uikit.controllers.UIViewController;

/**
 * Bar-button variant of UIButton that adds nothing to it.
 */
public class UIBarButtonItem extends UIButton {

	public UIBarButtonItem(UIViewController parent) {
		super(parent);
	}
	
}
