/*
 * Wraps a platform Button. The button registers itself as its own click listener and forwards each
 * click to an optional ControlEvent delegate. It stores its text on the Button widget.
 */
package com.vtiger.libs.android.uikit.views;

import android.view.View;
import android.widget.Button;

import com.vtiger.libs.android.uikit.controllers.UIViewController;

public class UIButton extends UILabel implements View.OnClickListener {

    public interface ControlEvent {

        void onTouchUpInside(UIButton sender);
    }
    /**
     * While this is null, clicks are ignored.
     */
    protected ControlEvent mDelegate;

    public UIButton(UIViewController parent) {

        super(parent);
    }

    @Override
    public void onClick(View v) {

        if (mDelegate != null) {

            mDelegate.onTouchUpInside(this);
        }
    }

    public void setDelegate(ControlEvent delegate) {

        mDelegate = delegate;
    }

    @Override
    public View init() {

        Button button = new Button(context());
        // The listener is registered when the button is created, so every click reaches onClick.
        button.setOnClickListener(this);

        return button;
    }

    @Override
    public void setText(String text) {

        Button button = (Button) view();
        button.setText(text);
    }

    @Override
    public String text() {

        Button button = (Button) view();
        return button.getText().toString();
    }
}
