/*
 * Marks a cell's view with its cell object and style name.
 */
package com.vtiger.libs.android.uikit.views;

public class UITableViewCellTag extends UIViewTag {
	public UITableViewCellTag(UIView view, String type) {
		super(view, type);
	}
}
