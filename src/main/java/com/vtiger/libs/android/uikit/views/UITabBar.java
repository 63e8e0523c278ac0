/*
 * Shows bar button items in a GridView with one column per item, so they all sit on a single row;
 * the adapter returns each item's own view.
 */
package com.vtiger.libs.android.uikit.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.vtiger.libs.android.uikit.controllers.UIViewController;

import java.util.List;

public class UITabBar extends UIView {
    protected List<UIBarButtonItem> mItems;

    public UITabBar(UIViewController parent, List<UIBarButtonItem> items) {
        // Init is deferred so mItems is set before doInit builds the grid, whose column count and
        // adapter read it.
        super(parent, false);
        mItems = items;
        doInit();
    }

    public void hideItem(int index) {
        if (index < mItems.size()) {
            // INVISIBLE keeps the item's cell in the grid so the others do not shift; an index at
            // or past the size is ignored.
            mItems.get(index).view().setVisibility(View.INVISIBLE);
        }
    }

    public void showItem(int index) {
        if (index < mItems.size()) {
            mItems.get(index).view().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View init() {
        GridView gridView = new GridView(context());
        gridView.setNumColumns(mItems.size());
        gridView.setAdapter(new AdapterListener());
        return gridView;
    }

    class AdapterListener extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UIBarButtonItem barButtonItem = (UIBarButtonItem) getItem(position);
            // Returns the item's own view and ignores convertView, so views are not recycled.
            return barButtonItem.view();
        }
    }

}
