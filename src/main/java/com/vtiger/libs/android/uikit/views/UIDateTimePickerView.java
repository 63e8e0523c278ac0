/*
 * Date, time or date-and-time picker that shows its platform pickers as rows of a one-column
 * GridView. setText parses strings like "y-m-d h:i" into the pickers. text() formats the pickers
 * back into zero-padded strings. When a DateTimeTZ is set as the transformed value, the date or
 * time part is combined with that value and passed through DateTimeTZConverter.getGmtDateTime
 * before it is returned.
 */
package com.vtiger.libs.android.uikit.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TimePicker;

import com.vtiger.apps.gvtigerpro.common.DateTimeTZ;
import com.vtiger.apps.gvtigerpro.common.DateTimeTZConverter;
import com.vtiger.libs.android.uikit.controllers.UIViewController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UIDateTimePickerView extends UIView {

    protected TimePicker mTimePicker;
    protected Type mType;
    protected DatePicker mDatePicker;
    /**
     * When set, this must be a DateTimeTZ, because text() casts it.
     */
    protected Object mTransformedValue = null;

    public static enum Type {

        DateAndTime,
        DateOnly,
        TimeOnly;
    }

    public UIDateTimePickerView(UIViewController parent, Type type) {

        // doInit runs only after the pickers for the chosen type have been created.
        super(parent, false);
        mType = type;

        if (type == Type.DateOnly) {

            mDatePicker = new DatePicker(context());

        } else if (type == Type.TimeOnly) {

			mTimePicker = new TimePicker(context());
			// The time picker uses 24-hour mode, matching the 0 to 23 hours that setText and
			// text() exchange.
			mTimePicker.setIs24HourView(Boolean.TRUE);

		} else {

            mDatePicker = new DatePicker(context());
            mTimePicker = new TimePicker(context());
            mTimePicker.setIs24HourView(Boolean.TRUE);
        }

        doInit();
    }

    public void setTransformedValue(Object transformedValue){
        mTransformedValue = transformedValue;
    }

    public Object getTransformedValue() {
        return mTransformedValue;
    }

    @Override
    public View init() {

        return new GridView(context());
    }

    @Override
    protected void initView() {

        GridView gridView = (GridView) view();
        gridView.setNumColumns(1);

        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // DateAndTime gives two rows, date first and time second. The other types give one
                // row.
                return (mType == Type.DateAndTime ? 2 : 1);
            }

            @Override
            public Object getItem(int i) {

                // Row 0 is the date picker unless the type is TimeOnly. Row 1 exists only for
                // DateAndTime.
                if (i == 0) {
                    if (mType == Type.DateAndTime || mType == Type.DateOnly) {
                        return mDatePicker;
                    } else {
                        return mTimePicker;
                    }

                } else if (i == 1 && mType == Type.DateAndTime) {
                    return mTimePicker;
                }

                return null;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup vg) {
                // Returns the picker itself and ignores the recycled view, so each row always
                // shows the same picker instance.
                return (View) getItem(i);
            }
        });
    }

    /**
     * The patterns are used with find(), so they can match anywhere in the string. For example,
     * "09:30:00" matched by timePattern gives hour 9 and minute 30, and the seconds are ignored.
     */
    static final Pattern datePattern = Pattern.compile("([0-9]+)-([0-9]+)-([0-9]+)");
    static final Pattern timePattern = Pattern.compile("([0-9]+):([0-9]+)");
    static final Pattern dateTimePattern = Pattern.compile("([0-9]+)-([0-9]+)-([0-9]+) ([0-9]+):([0-9]+)");

    public void setText(String value) {

        // Fields stay at -1 when their pattern does not match, which makes the picker updates
        // below skip them. A digit run too large for an int makes parseInt throw
        // NumberFormatException, and this method does not catch it.
        int y = -1, m = -1, d = -1, h = -1, i = -1;

        if (mType == Type.DateAndTime) {
            Matcher matcher = dateTimePattern.matcher(value);
            if (matcher.find()) {
                y = Integer.parseInt(matcher.group(1));
                m = Integer.parseInt(matcher.group(2));
                d = Integer.parseInt(matcher.group(3));
                h = Integer.parseInt(matcher.group(4));
                i = Integer.parseInt(matcher.group(5));
            }

        } else if (mType == Type.DateOnly) {
            Matcher matcher = datePattern.matcher(value);
            if (matcher.find()) {
                y = Integer.parseInt(matcher.group(1));
                m = Integer.parseInt(matcher.group(2));
                d = Integer.parseInt(matcher.group(3));
            }

        } else if (mType == Type.TimeOnly) {
            Matcher matcher = timePattern.matcher(value);
            if (matcher.find()) {
                h = Integer.parseInt(matcher.group(1));
                i = Integer.parseInt(matcher.group(2));
            }
        }

        // DatePicker months count from 0, so a parsed month of 1 is passed as 0. A date the picker
        // rejects throws IllegalArgumentException, which is ignored, and the previous date stays.
        if (mDatePicker != null && y > 0 && m > 0 && d > 0) {

            try {

                mDatePicker.updateDate(y, m-1, d);

            } catch (IllegalArgumentException iae) {
                // Ignore
            }
        }

        // Any hour and minute of 0 or more are passed on as they are, with no range check here.
        if (mTimePicker != null && h > -1 && i > -1) {

            mTimePicker.setCurrentHour(h);
            mTimePicker.setCurrentMinute(i);
        }
    }

    public String text() {

        String dateValue = null, timeValue = null;

        if (mDatePicker != null) {

            // The month is shifted back to count from 1, and the month and day are padded to two
            // digits. For example, month index 4 and day 7 become "05" and "07". The year is not
            // padded.
            int month = mDatePicker.getMonth() + 1;
            String dateString = String.format("%d-%s%d-%s%d",
                    mDatePicker.getYear(),
                    (month < 10 ? "0" : ""), month,
                    (mDatePicker.getDayOfMonth() < 10 ? "0" : ""), mDatePicker.getDayOfMonth());

            if (getTransformedValue() != null) {
                // The picked date is combined with the stored value's time for the conversion, and
                // only the date part of the result is kept.
                String localTime = ((DateTimeTZ) getTransformedValue()).getTime();
                dateValue = DateTimeTZConverter.getGmtDateTime(dateString, localTime).getDate();
            }
            else{
                dateValue = dateString;
            }

        }

        if (mTimePicker != null) {

            // For example, hour 9 and minute 5 format as "09:05".
            String timeString = String.format("%s%d:%s%d",
                    (mTimePicker.getCurrentHour() < 10 ? "0" : ""), mTimePicker.getCurrentHour(),
                    (mTimePicker.getCurrentMinute() < 10 ? "0" : ""), mTimePicker.getCurrentMinute());

            if (getTransformedValue() != null) {
                String localDate = ((DateTimeTZ) getTransformedValue()).getDate();
                // The stored value's date is combined with the picked time, and only the converted
                // time is kept.
                timeValue = DateTimeTZConverter.getGmtDateTime(localDate, timeString).getTime();
            }
            else{
                timeValue = timeString;
            }
        }

        if (dateValue != null && timeValue != null) {

            return (dateValue + " " + timeValue);
        }

        // For a single-picker type, this returns the one value that was set. Because the case with
        // both values returned above, the inner null branch is not taken.
        return (timeValue != null ?
                (dateValue == null ? timeValue: null) :
                dateValue);
    }
}
