package com.vtiger.libs.android.uikit.views;

/**
 * A view tag that pairs a grid cell with its style name.
 */
public class UIGridViewCellTag extends UIViewTag {
	public UIGridViewCellTag(UIView view, String type) {
		super(view, type);
	}
}
