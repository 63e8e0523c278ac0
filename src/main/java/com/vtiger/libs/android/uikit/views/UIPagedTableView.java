/*
 * Extends the table with one extra row after the datasource's rows whenever the datasource reports
 * a next page. That row gets its cell from the paged datasource, and clicks on it go to the paged
 * delegate. Both the datasource and the delegate are cast to the paged interfaces, so they must
 * implement them.
 */
package com.vtiger.libs.android.uikit.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.controllers.UIPagedTableViewController;

public class UIPagedTableView extends UITableView {

	public UIPagedTableView(UIPagedTableViewController parent) {
		super(parent);
	}
	
	public UIPagedTableView(UIPagedTableViewController parent, UIPagedTableView.Datasource datasource,
			UIPagedTableView.Delegate delegate) {
		super(parent, datasource, delegate);
		
	}
	
	public static interface Delegate extends UITableView.Delegate {
		public void pagedtableview_didSelectNextPageAtIndexPath(
				UITableView tableView, UIIndexPath indexPath);
	}
	
	public static interface Datasource extends UITableView.Datasource {
		public boolean pagedtableview_hasNextPage();
		public UITableViewCell pagedtableview_cellForNextPageAtIndexPath(
				UITableView tableView, UIIndexPath indexPath, View reuseView);
	}
	
	@Override
	protected AdapterListener getAdapterListener() {
		return new ExAdapterListener(this);
	}
		
	class ExAdapterListener extends UITableView.AdapterListener {
		/**
		 * Row count from the datasource, refreshed on each getCount. getView and onItemClick
		 * compare positions against it, so it is only correct after getCount has run.
		 */
		protected int actualSize;
		public ExAdapterListener(UIPagedTableView pagedTableView) {
			super(pagedTableView);
		}
		
		@Override
		public int getCount() {
			int count = 0;
			UIPagedTableView.Datasource pageDatasource = null;			
			if ((pageDatasource = (UIPagedTableView.Datasource)tableViewRef.get().dataSource()) != null) {
				actualSize = pageDatasource.tableview_numberOfRowsInSection(tableViewRef.get(), 0);
				// For example, 20 rows with a next page gives a count of 21, and position 20,
				// which equals actualSize, is the next-page row.
				count = actualSize + (pageDatasource.pagedtableview_hasNextPage() ? 1: 0);
			}
			return count;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			UIPagedTableView.Datasource pageDatasource = null;			
			if ((pageDatasource = (UIPagedTableView.Datasource)tableViewRef.get().dataSource()) == null) {
				// no datasource: hand back the view as given
			} else if (actualSize == position) {
				UIIndexPath indexPath = UIIndexPath.indexPathForRowInSection(position, 0);
				UITableViewCell cell = pageDatasource.pagedtableview_cellForNextPageAtIndexPath(tableViewRef.get(), indexPath, convertView);
				// The cell itself is stored as the view's tag so the view can be matched back to
				// it.
				cell.view().setTag(cell);				
				convertView = cell.view();
			} else {
				// All other positions are handled by the plain table adapter.
				convertView = super.getView(position, convertView, parent);
			}
			return convertView;
		}
		
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			UIPagedTableView.Delegate pagedDelegate = null;
			// With no delegate, no click is handled at all, on normal rows as well as on the
			// next-page row.
			if ((pagedDelegate = (UIPagedTableView.Delegate)tableViewRef.get().delegate()) != null) {
				if (actualSize == position) {
					UIIndexPath indexPath = UIIndexPath.indexPathForRowInSection(position, 0);
					pagedDelegate.pagedtableview_didSelectNextPageAtIndexPath(tableViewRef.get(), indexPath);
					return;
				} else {
					super.onItemClick(adapter, view, position, id);
				}
			}
		}
	}
}
