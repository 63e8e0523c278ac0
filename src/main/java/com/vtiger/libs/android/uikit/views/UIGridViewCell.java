/*
 * Builds a grid cell by inflating the uikit_grid_item layout, where one text view shows both the
 * label and an image drawn above it. A cell can take over a reuse view instead of inflating a new
 * one, and its style decides what clear resets.
 */
package com.vtiger.libs.android.uikit.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.vtiger.libs.android.uikit.controllers.UIViewController;

public class UIGridViewCell extends UILabel {

	protected Style mStyle;
	
	public static enum Style {
		Default,
		notification
	}
	
	public UIGridViewCell(UIViewController parent, Style cellStyle, View reuseView) {
		super(parent, false);
		mStyle = cellStyle;
		// The reuse view is kept only if its tag equals the string from getTag for this style. In
		// that case initView runs on it and init is skipped, so nothing is inflated; in every
		// other case, a null view or tag included, doInit builds a fresh view.
		if (reuseView != null && reuseView.getTag() != null && getTag(cellStyle).equals((reuseView.getTag()))) {
			mView = reuseView;
			initView();
		} else { 
			doInit();
		}
	}
	
	public UIGridViewCell(UIViewController parent, Style cellStyle) {
		this(parent, cellStyle, null);
	}
	
	protected String getTag(Style style) {
		return "UIGridViewCell-"+style.toString();
	}
	
	@Override
	public View init() {
		int resourceId = R.layout.uikit_grid_item;
		View view = inflater().inflate(resourceId, null);
		return view;
	}
	
	public void setTag() {
		view().setTag(new UIGridViewCellTag(this, mStyle.toString()));
	}
	
	public String getStyle() {
		return mStyle.toString();
	}	
	
	/**
	 * Returns the cell stored in a UIGridViewCellTag on the view, or null for any other tag.
	 */
	public static UIGridViewCell getReusableCell(View view, String targetType) {
		UIGridViewCell cell;
		if (view.getTag() instanceof UIGridViewCellTag) {
			UIGridViewCellTag tag = (UIGridViewCellTag)view.getTag();
			cell = (UIGridViewCell)tag.getView();
		} else {
			cell = null;
		}
		return cell;
	}
	
	public void setLabel(String label) {
		TextView textView = (TextView)mView.findViewById(R.id.textView);
		textView.setText(label);		
	}
	
	public void setImageView(int resourceID) {
	}
		
	public void setImageView(Drawable drawable) {
		TextView textView = (TextView)mView.findViewById(R.id.textView);
		textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
	}
	
	//Use this to be sure no residuals are left 
	public void clear() {
		// Only the Default style is reset; other styles are left unchanged.
		switch(mStyle) {
		case Default:
		setImageView((Drawable) null);
		setImageView(0);
		setLabel("");
		break;
		default:
		break;
		}
	}
}
