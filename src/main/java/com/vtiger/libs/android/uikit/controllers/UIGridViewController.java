package com.vtiger.libs.android.uikit.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import com.vtiger.libs.android.uikit.UIGridIndex;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.views.UIGridView;
import com.vtiger.libs.android.uikit.views.UIGridViewCell;
import com.vtiger.libs.android.uikit.views.UIView;
import com.vtiger.libs.android.uikit.views.UIViewHeader;

import java.util.List;

/**
 * A View controller that contains a Grid View. Actual contents of the grid can
 * be customized using the data source.
 * 
 */
public class UIGridViewController extends UIViewHeaderController
		implements UIGridView.Datasource, UIGridView.Delegate
{

	protected UIGridView mGridView;
	/**
	 * Counts only newly built cells, never reused ones.
	 */
	protected int cellCounter = 0;

	@Override
	protected ViewGroup initLayout()
	{
		return new TableLayout(this);
	}

	/**
	 * Load the grid view, header view
	 */
	protected void loadViews()
	{
		super.loadViews();

		// gridViewItems() and numberOfColumnsInGridView() throw by default, so a subclass must
		// override both before loadViews() runs.
		mGridView = new UIGridView(this, this.gridViewItems(),
				UIGridView.Type.Grid, this.numberOfColumnsInGridView(),
				this, this);

		this.addView(mGridView);
	}

	/** UIGridView Datasource **/

	public int numberOfCellTypes()
	{
		// These datasource methods throw by default; a subclass must override any that the grid
		// view calls.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public boolean isDefault(UIIndexPath indexPath)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public List<UIView> gridViewItems()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public int numberOfColumnsInGridView()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected UIViewHeader initViewHeader()
	{
		// Header with an empty title.
		return new UIViewHeader(this, "");
	}

	/**
	 * A cell already attached to reusableView for this style is cleared and returned. Otherwise a
	 * new cell is built, counted and tagged. The style's string form is the reuse key.
	 */
	public UIGridViewCell getValidCell(View reusableView,
			UIGridViewCell.Style style)
	{
		UIGridViewCell cell;
		if (reusableView != null)
		{
			cell = UIGridViewCell.getReusableCell(reusableView, style.toString());

			if (cell == null)
			{
				cell = new UIGridViewCell(this, style, reusableView);
				// create a new cell, for an existing reusable object
				this.cellCounter++;
				cell.setTag();
			} else
			{
				cell.clear();
			}
		} else
		{
			// create a new cell
			cell = new UIGridViewCell(this, style, reusableView);
			this.cellCounter++;
			cell.setTag();
		}

		return cell;
	}

	/**
	 * Called when the Grid View is requesting for a cell for a given
	 * IndexPath. Customize this to customize the grid view cells
	 * 
	 * @param gridView
	 * @param indexPath
	 * @param reuseView
	 * @return the cell at the index path
	 */
	public UIGridViewCell tableview_cellForRowAtIndexPath(
			UIGridView gridView, UIIndexPath indexPath, View reuseView)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void gridView_Did_Select_GridItem(UIGridIndex indexPath)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
