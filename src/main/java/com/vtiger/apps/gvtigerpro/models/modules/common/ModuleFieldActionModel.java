/*
 * Exposes a ModuleFieldModel as an action by forwarding name, label, value label, action URL and
 * the phone, website, email and other type checks to it, while always reporting itself as not a
 * module type.
 */
package com.vtiger.apps.gvtigerpro.models.modules.common;

public class ModuleFieldActionModel extends ActionModel {

    /**
     * Every delegating method casts the argument to ModuleFieldModel, so passing any other object
     * fails with ClassCastException on the first such call.
     */
    public ModuleFieldActionModel(Object moduleFieldModel) {
        super(moduleFieldModel);
    }

    @Override
    public Object getBaseModel() {
        return this.baseModel;
    }

    @Override
    public String name() {
        return ((ModuleFieldModel) baseModel).name();
    }

    @Override
    public String label() {
        return ((ModuleFieldModel) baseModel).label();
    }

    @Override
    public String valueLabel() {
        return ((ModuleFieldModel) baseModel).valueLabel();
    }

    @Override
    public String actionURLString() {
        return ((ModuleFieldModel) baseModel).actionURLString();
    }

    @Override
    public boolean isModuleType() {
        return false;
    }

    @Override
    public boolean isPhoneType() {
        return ((ModuleFieldModel) baseModel).isPhoneType();
    }

    @Override
    public boolean isWebsiteType() {
        return ((ModuleFieldModel) baseModel).isWebsiteType();
    }

    @Override
    public boolean isEmailType() {
        return ((ModuleFieldModel) baseModel).isEmailType();
    }

    @Override
    public boolean isSkypeType() {
        return ((ModuleFieldModel) baseModel).isSkypeType();
    }
}
