package com.vtiger.libs.android.uikit.controllers;

import android.view.Gravity;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * An Activity base that keeps one Toast, shown at the top of the screen, for short popup messages;
 * the Toast is created on first use and reused after that.
 */
public class UIResponder extends SherlockActivity
{
    Toast mToast;

    public Toast initPopupMessage()
    {
        if (mToast==null)
        {
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.TOP, 0, 0);
        }
        return mToast;
    }

    public void showPopupMessage(String notice)
    {
        initPopupMessage();
        // Any message already showing is cancelled first, so repeated calls replace it and do not
        // queue.
        hidePopupMessage();
        if (mToast!=null)
        {
            // A null notice keeps the previous text, which is empty the first time.
            if (notice!=null)
            {
                mToast.setText(notice);
            }
            mToast.show();
        }
    }

    public void hidePopupMessage()
    {
        if (mToast!=null)
            mToast.cancel();
    }

}
