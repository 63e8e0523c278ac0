/*
 * Extends the table controller so that a tab bar is placed in the same table layout ahead of the
 * table view.
 */
package com.vtiger.libs.android.uikit.controllers;

import android.view.ViewGroup;
import android.widget.TableLayout;

import com.vtiger.libs.android.uikit.views.UITabBar;

public class UITabBarViewController extends UITableViewController {

    protected UITabBar mTabBar;

    @Override
    protected ViewGroup initLayout() {
        return new TableLayout(this);
    }

    @Override
    protected void loadViews() {
        // The tab bar is added before super.loadViews runs, so it is the layout's first child and
        // the table view comes after it.
        mTabBar = initTabBar();
        addView(mTabBar);

        super.loadViews();
    }

    protected UITabBar initTabBar() {
        return new UITabBar(this, null);
    }
}
