/*
 * Field models are built by the static factories, which store the name, label and value under keys
 * of the same names for the accessors below to read.
 */
package com.vtiger.apps.gvtigerpro.models.generic;

public class FieldModel extends BaseModel {
    public static enum ContentType {

        None, SingleLineText, MultiLineText,
        Password, Email, URL
    }

    /**
     * Uses an empty label when none is given.
     */
    public static FieldModel modelWithName(String name, Object value) {
        return modelWithName(name, value, "");
    }

    public static FieldModel modelWithName(String name, Object value, String label) {
        FieldModel modelObject = new FieldModel();
        modelObject.setValue(name, "name");
        modelObject.setValue(label, "label");
        modelObject.setValue(value, "value");
        return modelObject;
    }

    public String name() {
        return (String) get("name");
    }

    public String label() {
        return (String) get("label");
    }

    public Object value() {
        return get("value");
    }
}
