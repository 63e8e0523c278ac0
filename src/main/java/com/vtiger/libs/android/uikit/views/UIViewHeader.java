/*
 * Builds a header row as a TextView inflated from the uikit_uiview_header layout, showing the text
 * given to the constructor.
 */
package com.vtiger.libs.android.uikit.views;

import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.vtiger.libs.android.uikit.controllers.UIViewController;

public class UIViewHeader extends UIView {
    protected String mHeader;

    public UIViewHeader(UIViewController parent, String header) {
        super(parent, false);
        // Stored before doInit() so that init() can read it if it runs from there.
        mHeader = header;
        doInit();
    }

    @Override
    public View init() {
        int resourceId = R.layout.uikit_uiview_header;
        // Inflated with no parent root, so the view is not attached here; the cast needs the
        // layout's root to be a TextView.
        TextView view = (TextView) inflater().inflate(resourceId, null);
        view.setText(mHeader);
        return view;
    }

};
