/*
 * Builds a list cell view for one of the Style values. init inflates a layout chosen by style, and
 * the setters find that layout's text, detail, badge, icon, check and toggle views by id. Text
 * colors follow ThemeManager's current theme. The constructor reuses a recycled view instead of
 * inflating only when the view's tag matches the style's tag string, and runs initView either way.
 */
package com.vtiger.libs.android.uikit.views;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.R;
import com.vtiger.apps.gvtigerpro.manager.ThemeManager;
import com.vtiger.libs.android.uikit.controllers.UIViewController;

public class UITableViewCell extends UILabel {

    public static enum Style {
        Default, Subtitle, Value1, Value2, DropDownLabel, DropDownItem, Badge, Header, CompoundButton
    }

    protected Style mStyle;

    //create combination of style and tag of view
    public UITableViewCell(UIViewController parent, Style cellStyle, View reuseView) {
        super(parent, false);
        mStyle = cellStyle;
        // Reuse needs a non-null view whose tag equals getTag(cellStyle), such as
        // "UITableViewCell-Subtitle" for Subtitle; in every other case a new view is inflated.
        if (reuseView == null || reuseView.getTag() == null || !getTag(cellStyle).equals(reuseView.getTag())) {
            doInit();
        } else {
            // On reuse init is skipped, so the recycled view keeps its old content until the
            // setters overwrite it.
            mView = reuseView;
            initView();
        }
    }

    public void setTag() {
        // Stores a UITableViewCellTag holding this cell and its style name, which getReusableCell
        // reads back.
        view().setTag(new UITableViewCellTag(this, mStyle.toString()));
    }

    protected Object getTag() {
        return view().getTag();
    }

    /**
     * Returns the object kept in the view's UITableViewCellTag as a cell, or null when the tag is
     * missing or of another type.
     */
    public static UITableViewCell getReusableCell(View view, String id) {
        UITableViewCell cell = null;
        if (view.getTag() instanceof UITableViewCellTag) {
            UITableViewCellTag tag = (UITableViewCellTag) view.getTag();
            cell = (UITableViewCell) tag.getView();
        }
        return cell;
    }

    protected String getTag(Style style) {
        return "UITableViewCell-" + style.toString();
    }


    public String getStyle() {
        return mStyle.toString();
    }


    @Override
    public View init() {
        // Default, Value1 and any style not tested below use simple_list_item_1.
        int resource = android.R.layout.simple_list_item_1;
        if (mStyle == Style.Subtitle) {
            resource = android.R.layout.simple_list_item_2;
        } else if (mStyle == Style.Value2) {
            resource = R.layout.uikit_list_item_icon_detail;
        } else if (mStyle == Style.DropDownLabel) {
            resource = android.R.layout.simple_spinner_item;
        } else if (mStyle == Style.DropDownItem) {
            resource = android.R.layout.simple_spinner_dropdown_item;
        } else if (mStyle == Style.Badge) {
            resource = R.layout.uikit_list_item_badge;
        } else if (mStyle == Style.Header) {
            resource = R.layout.uikit_list_item_header;
        } else if (mStyle == Style.CompoundButton) {
            resource = R.layout.uikit_list_item_toggle_button;
        }
        View view = inflater().inflate(resource, null);
        return view;
    }

    @Override
    public void setText(String text) {
        setTextLabel(text);
    }

    public void setFontColor(int color) {
        TextView tw;
        // Header layouts put their title under list_header_title rather than text1.
        if (mStyle == Style.Header) {
            tw = (TextView) mView.findViewById(R.id.list_header_title);
        } else {
            tw = textLabel();
        }
        tw.setTextColor(color);
        // The detail label is colored too when the layout has one.
        tw = detailTextLabel();
        if (tw != null) {
            tw.setTextColor(color);
        }
    }

    public void setTextLabel(String text) {
        int id = android.R.id.text1;
        if (mStyle == Style.Header) {
            id = R.id.list_header_title;
        }
        TextView tw = (TextView) mView.findViewById(id);
        tw.setText(text);

        // Setting the main text also blanks any detail text, so setDetailTextLabel must come after
        // setTextLabel.
        TextView detailTw = (TextView) mView.findViewById(android.R.id.text2);
        if (detailTw != null)
            detailTw.setText("");
        // Only the white and black themes set a color; under any other theme the text keeps its
        // current color.
        switch (ThemeManager.getCurrentTheme()) {
            case R.style.Theme_WhiteBackGround:
                tw.setTextColor(Color.BLACK);
                break;
            case R.style.Theme_BlackBackGround:
                tw.setTextColor(Color.WHITE);
                break;
        }
    }

    public void setDetailTextLabel(String text) {
        TextView tw;
        tw = (TextView) mView.findViewById(android.R.id.text2);
        if (tw != null) {
            tw.setText(text);
        }
        // Same theme rule as setTextLabel, with a fixed detail color for each of the two themes; a
        // layout without text2 is left alone.
        switch (ThemeManager.getCurrentTheme()) {
            case R.style.Theme_WhiteBackGround:
                if (tw != null)
                    tw.setTextColor(Color.parseColor("#0c50b1"));
                break;
            case R.style.Theme_BlackBackGround:
                if (tw != null)
                    tw.setTextColor(Color.parseColor("#a8c8f6"));
                break;
        }
    }

    public TextView textLabel() {
        return (TextView) mView.findViewById(android.R.id.text1);
    }

    public TextView detailTextLabel() {
        return (TextView) mView.findViewById(android.R.id.text2);
    }

    public void setBadgeLabel(String text, int color) {
        TextView tw = (TextView) mView.findViewById(R.id.badge_text);
        if (tw != null) {
            tw.setText(text);
            // The color comes from the theme through badgeColor.
            tw.setTextColor(badgeColor());
        }
    }

    /**
     * Both themes give the same color; any other theme leaves 0.
     */
    public int badgeColor() {
        int color = 0;
        switch (ThemeManager.getCurrentTheme()) {
            case R.style.Theme_WhiteBackGround:
                color = Color.parseColor("#5d94d6");
                break;
            case R.style.Theme_BlackBackGround:
                color = Color.parseColor("#5d94d6");
                break;
        }

        return color;
    }


    public TextView badgeLabel() {
        return (TextView) mView.findViewById(R.id.badge_text);
    }

    public void setImageView(int resId) {
        int id = android.R.id.icon;
        // Value2's layout names its icon R.id.icon, other styles look up android.R.id.icon, and a
        // layout without an icon is skipped.
        if (mStyle == Style.Value2) {
            id = R.id.icon;
        }
        ImageView image = (ImageView) mView.findViewById(id);
        if (image != null)
            image.setImageResource(resId);
    }

    public void setImageView(Drawable drawable) {
        int id = android.R.id.icon;
        if (mStyle == Style.Value2) {
            id = R.id.icon;
        }
        ImageView image = (ImageView) mView.findViewById(id);
        if (image != null)
            image.setImageDrawable(drawable);
    }

    public void setChecked(boolean checked) {
        // Only the dropdown item layout's text1 is a CheckedTextView, so other styles ignore the
        // call.
        if (mStyle == Style.DropDownItem) {
            CheckedTextView tw = (CheckedTextView) mView.findViewById(android.R.id.text1);
            tw.setChecked(checked);
        }
    }

    public void setBackground() {
        int id = mStyle == Style.Header ? R.id.list_header_title : android.R.id.text1;
        TextView tv = (TextView) mView.findViewById(id);
        // Only Header cells get a background here, picked by theme.
        if (mStyle == Style.Header) {
            switch (ThemeManager.getCurrentTheme()) {
                case R.style.Theme_WhiteBackGround:
                    tv.setBackgroundResource(R.drawable.uikit_list_item_header_white_background);
                    break;
                case R.style.Theme_BlackBackGround:
                    tv.setBackgroundResource(R.drawable.uikit_list_item_header_black_background);
                    break;
            }
        }
    }

    public void clear() {
        // Resets the content a recycled cell would carry over; styles other than Subtitle, Value2
        // and Header are left untouched.
        switch (mStyle) {
            case Subtitle:
                setBackgroundColor(Color.TRANSPARENT);
                setTextLabel("");
                setDetailTextLabel("");
                break;
            case Value2:
                // Passes resource id 0 to blank the icon.
                setImageView(0);
                setTextLabel("");
                break;
            case Header:
                setBackgroundColor(Color.TRANSPARENT);
                setTextLabel("");
        }
    }

    public CompoundButton getCompoundButton() {
        // The cast needs the view under compoundbutton to be a ToggleButton; returns null when the
        // layout has no such id.
        return (ToggleButton) mView.findViewById(R.id.compoundbutton);
    }

    public void hide() {
        // Shrinks the row to 1 by 1 pixels instead of removing it, so list positions stay the
        // same.
        view().setLayoutParams(new AbsListView.LayoutParams(1, 1));
    }
}
