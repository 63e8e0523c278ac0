/*
 * Controls a dialog-like UIQuickView. It holds the parent controller weakly and acts as the quick
 * view's datasource and delegate. show calls viewWillAppear and then shows the view, while hide
 * hides the view and then unloads it. Both buttons hide. The datasource methods return null here
 * for subclasses to override.
 */
package com.vtiger.libs.android.uikit.controllers;

import android.view.ViewGroup;

import com.vtiger.libs.android.uikit.views.UIQuickView;
import com.vtiger.libs.android.uikit.views.UIView;

import java.lang.ref.WeakReference;

public class UIQuickViewController extends UIViewController implements UIQuickView.Datasource, UIQuickView.Delegate
{
	protected WeakReference<UIViewController> mParentRef;
	protected UIQuickView mQuickView;

	public UIQuickViewController(UIViewController parent)
	{
		// A WeakReference does not keep the parent controller reachable; the quick view is built
		// on the parent taken from it.
		mParentRef = new WeakReference<UIViewController>(parent);
		mQuickView = new UIQuickView(mParentRef.get(), this, this);
	}

	@Override
	protected ViewGroup initLayout()
	{
		// No layout of its own; the quick view supplies the content.
		return null;
	}
	
	@Override
	public void loadView()
	{
		// Loads only once; calls after the view is loaded do nothing.
		if (!this.isViewLoaded())
			super.loadView();
	}

	@Override
	public void viewDidUnload()
	{
		// mParentRef stays set, so a hidden quick view can be shown again and build its cells.
		super.viewDidUnload();
	}

	public void show()
	{
		// viewWillAppear runs before the quick view is made visible.
		this.viewWillAppear();
		this.mQuickView.show();
	}

	public void hide()
	{
		this.mQuickView.hide();
		// Ensure the view is unloaded when a quickview is hidden
		this.viewDidUnload();
	}

	/**
	 * UIQuickView Datasource
	 */

	public String quickview_titleText(UIQuickView quickView)
	{
		return null;
	}

	public UIView quickview_contentViewCell(UIQuickView quickView)
	{
		return null;
	}

	public String quickview_positiveButtonTitle(UIQuickView quickView)
	{
		return null;
	}

	public String quickview_negativeButtonTitle(UIQuickView quickView)
	{
		return null;
	}

	/**
	 * UIQuickView Delegate
	 */
	public void quickview_positiveButtonClicked(UIQuickView quickView)
	{
		// Both buttons only hide, which also unloads the view; subclasses add any action.
		this.hide();
	}

	public void quickview_negativeButtonClicked(UIQuickView quickView)
	{
		this.hide();
	}
}
