/*
 * A table view controller whose table is a UIPagedTableView, with itself as data source and
 * delegate. pagedtableview_hasNextPage answers false here. The next-page cell, next-page selection
 * and isSubTitle methods throw UnsupportedOperationException until a subclass overrides them.
 */
package com.vtiger.libs.android.uikit.controllers;

import android.view.View;

import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.views.UIPagedTableView;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;

public class UIPagedTableViewController extends UITableViewController implements UIPagedTableView.Datasource, UIPagedTableView.Delegate
{
	@Override
	public boolean isSubTitle(UIIndexPath indexPath)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	public UITableView initTableView()
	{
		// This controller fills both the datasource and the delegate roles of the paged table.
		return new UIPagedTableView(this,this,this);
	}
	
	@Override
	public boolean pagedtableview_hasNextPage()
	{
		// Reports no further page unless a subclass overrides this.
		return false;
	}
	
	@Override
	public UITableViewCell pagedtableview_cellForNextPageAtIndexPath(UITableView tableview,
	 	UIIndexPath indexPath, View reuseView)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	public void pagedtableview_didSelectNextPageAtIndexPath(UITableView tableView, UIIndexPath indexPath)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
