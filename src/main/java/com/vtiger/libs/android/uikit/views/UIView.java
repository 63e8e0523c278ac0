/*
 * Base for the kit's views. It keeps a weak reference to its controller, which also serves as the
 * Context, and builds its Android view with init followed by initView. Subclasses pass false for
 * isAutoInit when their own fields must be set before init runs, and then call doInit themselves.
 */
package com.vtiger.libs.android.uikit.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.vtiger.libs.android.uikit.UIObject;
import com.vtiger.libs.android.uikit.controllers.UIViewController;

import java.lang.ref.WeakReference;

public class UIView extends UIObject {
	
	protected WeakReference<UIViewController> mParentRef;
	protected WeakReference<LayoutInflater> mLayoutInflaterRef;
	
	protected View mView;
	
	public UIView(UIViewController parent) {
		this(parent, true);
	}
	
	public UIView(UIViewController parent, boolean isAutoInit) {
		mParentRef = new WeakReference<UIViewController>(parent);
		if (isAutoInit) {
			doInit();
		}
	}
	
	protected void doInit() {
		mView = init();
		initView();
	}
	
	public Context context() {
		// The controller itself is the Context; get() returns null once it has been collected.
		return mParentRef.get();
	}
	
	public LayoutInflater inflater() {
		// Looked up once and cached weakly for later calls.
		if (mLayoutInflaterRef == null) {
			mLayoutInflaterRef = new WeakReference<LayoutInflater>((LayoutInflater) mParentRef.get().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE));
		}
		return mLayoutInflaterRef.get();
	}
	
	public View init() {
		return new View(context());
	}
	
	protected void initView() { /* Nothing */ }
	
	public View view() {
		return mView;
	}
	
	public void removeFromSuperview() {
		mParentRef.get().removeView(this);
	}
	
	public void setId(int id) {
		mView.setId(id);
	}
	
	public void setEnabled(boolean isEnable) {
		mView.setEnabled(isEnable);
	}
	
	public void setBackgroundColor(int color) {
		mView.setBackgroundColor(color);
	}
}
