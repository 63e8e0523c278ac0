/*
 * A quick view controller whose content is a UITableView and which is itself the table's
 * datasource and delegate. It declares one cell type, the Subtitle style, drawn with a white
 * background and black text. The negative button is labeled with the translated "Cancel". The row
 * count is zero unless a subclass overrides tableview_numberOfRowsInSection.
 */
package com.vtiger.libs.android.uikit.controllers;

import android.graphics.Color;
import android.view.View;

import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.views.UIQuickView;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;
import com.vtiger.libs.android.uikit.views.UIView;

public class UIQuickTableViewController extends UIQuickViewController implements UITableView.Datasource, UITableView.Delegate
{
	@Override
	public boolean isBadge(UIIndexPath indexPath)
	{
		return false;
	}

	@Override
	public boolean isSubTitle(UIIndexPath indexPath)
	{
		return true;
	}

	@Override
	public boolean isSeparator(UIIndexPath indexPath)
	{
		return false;
	}

	@Override
	public boolean isValue1(UIIndexPath indexPath)
	{
		return false;
	}

	@Override
	public boolean isValue2(UIIndexPath indexPath)
	{
		return false;
	}

	@Override
	public int numberOfCellTypes()
	{
		return 1;
	}

	protected UITableView mTableView;

	public UIQuickTableViewController(UIViewController parent)
	{
		super(parent);
		// The table is built on the parent controller and not on this one; the superclass
		// constructor has already set mParentRef.
		mTableView = new UITableView(parent, this, this);
	}

	@Override
	public UIView quickview_contentViewCell(UIQuickView quickView)
	{
		// The table becomes the quick view's content area.
		return mTableView;
	}

	@Override
	public String quickview_negativeButtonTitle(UIQuickView quickView)
	{
		return TR.translate("Cancel");
	}

	@Override
	public int tableview_numberOfRowsInSection(UITableView tableView, int section)
	{
		// Zero rows, so the table stays empty until a subclass supplies a count.
		return 0;
	}

	@Override
	public UITableViewCell tableview_cellForRowAtIndexPath(
			UITableView tableview, UIIndexPath indexPath, View reuseView)
	{
		// Subtitle style matches isSubTitle returning true and the single cell type.
		UITableViewCell cell = getValidCell(reuseView,
				UITableViewCell.Style.Subtitle);
		cell.setBackgroundColor(Color.WHITE);
		cell.setFontColor(Color.BLACK);
		return cell;
	}

	/**
	 * New cells are built against the parent from mParentRef.
	 */
	public UITableViewCell getValidCell(View reusableView,
			UITableViewCell.Style style)
	{
		UITableViewCell cell;
		// A given view is reused when a cell of the same style is found on it, and then cleared of
		// old content; otherwise a new cell wraps that view and is tagged for later reuse.
		if (reusableView != null)
		{
			cell = UITableViewCell.getReusableCell(reusableView,
					style.toString());

			if (cell == null)
			{
				// mParentRef.get() returns null once the parent has been collected, so the parent
				// must still be alive when cells are built.
				cell = new UITableViewCell(this.mParentRef.get(), style,
						reusableView);

				// create a new cell, for an existing reusable object
				cell.setTag();
			} else
			{
				cell.clear();
			}
		} else
		{
			// create a new cell
			cell = new UITableViewCell(this.mParentRef.get(), style,
					reusableView);
			cell.setTag();
		}

		return cell;
	}

	/**
	 * Selecting a row does nothing here.
	 */
	@Override
	public void tableview_didSelectRowAtIndexPath(UITableView tableView,
			UIIndexPath indexPath)
	{
	}

}
