/*
 * A table view controller that uses a UISectionTableView, with itself as datasource and delegate.
 * Apart from initTableView, every method here throws UnsupportedOperationException. A subclass
 * must therefore override each one that its sectioned table relies on: the cell type checks, the
 * number of sections, the rows in each section, the header cells, the row cells and row selection.
 */
package com.vtiger.libs.android.uikit.controllers;

import android.view.View;

import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.views.UISectionTableView;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;

public class UISectionTableViewController extends UITableViewController
        implements UISectionTableView.Datasource, UISectionTableView.Delegate {

    /**
     * TableView Datasource Methods
     */
    @Override
    public boolean isSubTitle(UIIndexPath indexPath) {
        // Throws until a subclass answers, for each index path, whether the row uses subtitle
        // style.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isSeparator(UIIndexPath indexPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isValue1(UIIndexPath indexPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isValue2(UIIndexPath indexPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int numberOfCellTypes() {
        // A subclass must give the number of cell styles it uses, to match the style checks above.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public UITableViewCell sectionedtableView_getHeaderCellForSectionTemp(UITableView tableView, UIIndexPath indexPath, View reuseView) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public UITableViewCell tableview_cellForRowAtIndexPathTemp(UITableView tableView, UIIndexPath indexPath, View reuseView) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public UITableView initTableView() {
        // This controller fills both the datasource and the delegate roles of the sectioned table.
        return new UISectionTableView(this, this, this);
    }

    @Override
    public int getSectionRowSize(int section) {
        // Together with sectionedtableView_numberOfSections, this gives the table its shape; a
        // subclass supplies the rows of each section.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int sectionedtableView_numberOfSections() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public UITableViewCell sectionedtableView_getHeaderCellForSection(UITableView tableview, UIIndexPath indexPath, View reuseView) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public UITableViewCell tableview_cellForRowAtSectionedIndexPath(UITableView tableview, UIIndexPath indexPath, View reuseView) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void sectionedtableview_didSelectRowAtIndexPath(UITableView tableview, UIIndexPath indexPath) {
        // Row selection in a section throws here until a subclass handles it.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
