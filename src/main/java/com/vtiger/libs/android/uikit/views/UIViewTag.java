/*
 * Holds a UIView together with a style string, which getType() returns under the name type.
 */
package com.vtiger.libs.android.uikit.views;

import com.vtiger.libs.android.uikit.UIObject;

class UIViewTag extends UIObject {
    protected UIView view;
    protected String style;

    public UIViewTag(UIView view, String type) {
        super();
        this.view = view;
        style = type;
    }

    public UIView getView() {
        return view;
    }

    public String getType() {
        return style;
    }


};
