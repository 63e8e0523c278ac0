/*
 * Grid cell for a today's-calendar tile. It inflates its own layout and writes a calendar text and
 * a separate label into two text views. Its image setters do nothing.
 */
package com.vtiger.libs.android.uikit.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.vtiger.libs.android.uikit.controllers.UIViewController;

public class TodaysCalendarGridViewCell extends UIGridViewCell {

    public TodaysCalendarGridViewCell(UIViewController parent, Style cellStyle) {
        super(parent, cellStyle);
    }

    /**
     * The inherited image setters are overridden with empty bodies, so calls to set an icon have
     * no effect on this cell.
     */
    @Override
    public void setImageView(int resourceID) {
    }

    @Override
    public void setImageView(Drawable drawable) {
    }

    public void setTodaysCalendarImageText(String todaysCalendarText) {
        // Looks up the text view inside mView, the layout that init inflated.
        TextView textView = (TextView) mView.findViewById(R.id.todaysCalendarTextView);
        textView.setText(todaysCalendarText);
    }

    public void setTodaysCalendarBackGroundImage() {
        TextView textView = (TextView) mView.findViewById(R.id.todaysCalendarTextView);
        textView.setBackgroundResource(R.drawable.todays_calendar_home_screen);
    }

    @Override
    public View init() {
        // The layout is inflated with no parent, so it gets no layout parameters from any
        // container.
        int layoutID = R.layout.todayscalendar_grid_item;
        View view = inflater().inflate(layoutID, null);
        return view;
    }
    @Override
    public void setLabel(String label) {
        // The label goes to its own text view, apart from the calendar text.
        TextView textView = (TextView) mView.findViewById(R.id.todaysCalendarTextViewLabel);
        textView.setText(label);
    }
}
