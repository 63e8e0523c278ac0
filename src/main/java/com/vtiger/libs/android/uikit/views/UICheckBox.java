/*
 * Wraps a platform CheckBox. Its visible label reads ON or OFF to match the checked state, and
 * text() reports "1" or "0" for use as a field value.
 */
package com.vtiger.libs.android.uikit.views;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.vtiger.libs.android.uikit.controllers.UIViewController;

/**
 * Custom check-box that maps itself to OFF (0) and ON (1) values.
 */
public class UICheckBox extends UIView implements CompoundButton.OnCheckedChangeListener {

    public UICheckBox(UIViewController parent) {

        super(parent);
    }

    @Override
    public View init() {

        return new CheckBox(context());
    }

    public void setChecked(boolean checked) {
        CheckBox cb = (CheckBox) view();

        cb.setChecked(checked);
        // setChecked updates the label itself. The change listener is attached only after that, so
        // user toggles update the label only once setChecked has been called.
        setText();

        cb.setOnCheckedChangeListener(this);
    }

    public void setText() {

        CheckBox cb = (CheckBox) view();
        cb.setText((cb.isChecked() ? "ON" : "OFF"));
    }

    /**
     * Returns "1" or "0" rather than the visible ON or OFF label.
     */
    public String text() {

        CheckBox cb = (CheckBox) view();
        return (cb.isChecked() ? "1" : "0");
    }

    @Override
    public void onCheckedChanged(CompoundButton cb, boolean checked) {

        setText();
    }
}
