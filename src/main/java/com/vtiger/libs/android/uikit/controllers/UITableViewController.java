/*
 * Activity base for list screens: it builds a table layout once, puts one UITableView in it and
 * serves as that view's data source and delegate. The first loadView call creates the layout and
 * then calls loadViews. reload redraws the rows. Subclasses override the row-count and cell
 * callbacks, and getValidCell gives them a cell to fill, either reused or newly built. Each
 * cell-kind query answers false unless a subclass overrides it.
 */
package com.vtiger.libs.android.uikit.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;

public class UITableViewController extends UIViewController implements UITableView.Datasource, UITableView.Delegate {

    protected UITableView mTableView;

    @Override
    public boolean isSubTitle(UIIndexPath indexPath) {
        return false;
    }

    @Override
    public boolean isSeparator(UIIndexPath indexPath) {
        return false;
    }

    @Override
    public boolean isValue1(UIIndexPath indexPath) {
        return false;
    }

    @Override
    public boolean isValue2(UIIndexPath indexPath) {
        return false;
    }

    @Override
    public boolean isBadge(UIIndexPath indexPath) {
        return false;
    }

    @Override
    public int numberOfCellTypes() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected ViewGroup initLayout() {
        return new TableLayout(this);
    }


    @Override
    public void loadView() {

        // The isViewLoaded guard makes loadViews run only on the first call, so later calls from
        // onResume add no second table view.
        if (!isViewLoaded()) {
            super.loadView();
            loadViews();
        }
    }

    protected void loadViews() {

        mTableView = initTableView();
        addView(mTableView);
    }

    public UITableView initTableView() {

        return new UITableView(this, this, this);
    }

    @Override
    public void reload() {

        // If reload comes before loadView, the table view is built here. addView still needs
        // mViewGroup to exist at this point.
        if (mTableView == null) {
            loadViews();
        }

        mTableView.view().setEnabled(false);
        mTableView.reloadData();
        mTableView.view().setEnabled(true);
    }

    @Override
    public int tableview_numberOfRowsInSection(UITableView tableView, int section) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public UITableViewCell tableview_cellForRowAtIndexPath(UITableView tableView, UIIndexPath indexPath, View reuseView) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void tableview_didSelectRowAtIndexPath(UITableView tableView, UIIndexPath indexPath) {
    }

    /**
     * Returns a cell of the requested style. When reuseView is null, a new cell is always built.
     * Otherwise the style's name is used as the key for finding an existing cell.
     */
    public UITableViewCell getValidCell(View reuseView, UITableViewCell.Style style) {

        UITableViewCell cell = null;
        if (reuseView != null) {
            cell = UITableViewCell.getReusableCell(reuseView, style.toString());
            // No cell with that key is attached to reuseView, so a new cell wraps reuseView and
            // setTag records it for the next lookup.
            if (cell == null) {
                cell = new UITableViewCell(this, style, reuseView);
                cell.setTag();
            } else {
                // A reused cell still holds the previous row's content, so clear wipes it before
                // the caller fills it again.
                cell.clear();
            }
        } else {
            cell = new UITableViewCell(this, style, reuseView);
            cell.setTag();
        }

        return cell;
    }
}
