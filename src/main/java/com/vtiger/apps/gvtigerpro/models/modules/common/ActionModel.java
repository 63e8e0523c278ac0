/*
 * Wraps an arbitrary model for an action; the name, label and URL methods throw
 * UnsupportedOperationException unless a subclass overrides them, and every type flag defaults to
 * false.
 */
package com.vtiger.apps.gvtigerpro.models.modules.common;

public class ActionModel {

    /**
     * Typed as Object; subclasses cast it to the model kind they expect.
     */
    protected Object baseModel;

    public ActionModel(Object model) {
        baseModel = model;
    }

    public Object getBaseModel() {
        return baseModel;
    }

    public String name() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String label() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String valueLabel() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String actionURLString() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isModuleType() {
        return false;
    }

    public boolean isPhoneType() {
        return false;
    }

    public boolean isWebsiteType() {
        return false;
    }

    public boolean isEmailType() {
        return false;
    }

    public boolean isSkypeType() {
        return false;
    }
}
