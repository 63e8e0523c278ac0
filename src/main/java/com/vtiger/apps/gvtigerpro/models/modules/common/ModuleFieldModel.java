/*
 * Describes one field of a module record, built either from a server JSON response or from a
 * stored result-set row, and holds its current value. Nearly every type check parses the numeric
 * uitype and matches it against fixed codes; valueLabel, editable, sqlType and actionURLString
 * combine those checks to decide how the value is shown, stored or acted on. Values may be plain
 * strings or JsonNode objects with value and label children, and the accessors unwrap those nodes
 * unless asked for the raw form.
 */
package com.vtiger.apps.gvtigerpro.models.modules.common;

import com.vtiger.apps.gvtigerpro.common.DateTimeTZ;
import com.vtiger.apps.gvtigerpro.common.JSON;
import com.vtiger.apps.gvtigerpro.common.ResultSet;
import com.vtiger.apps.gvtigerpro.common.Strings;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.models.generic.FieldModel;

import java.util.HashMap;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class ModuleFieldModel extends FieldModel {

    /**
     * Columns copied verbatim as strings from a result-set row into keys of the same names.
     */
    static final String[] columnNames = new String[]{"moduleId",
        "blockLabel", "name", "label", "uitype", "mandatory", "nullable", "editable"};
    /**
     * When set, it replaces the raw value as the source for valueLabel; mutableCopy leaves it null
     * on the copy.
     */
    protected Object transformedValue = null;

    public static ModuleFieldModel initWithResponseJSON(JsonNode responseJSON) {
        ModuleFieldModel model = new ModuleFieldModel();
        model.updateWithResponseJSON(responseJSON);
        return model;
    }

    public Object getTransformedValue() {
        return transformedValue;
    }

    public void setTransformedValue(Object value) {
        transformedValue = value;
    }

    public static ModuleFieldModel initWithResultSet(ResultSet rs) {
        ModuleFieldModel modelObject = new ModuleFieldModel();
        for (int iter = 0; iter < columnNames.length; iter++) {
            modelObject.setValue(rs.getString(columnNames[iter]), columnNames[iter]);
        }
        // This runs after the loop so isReferenceType can read the uitype just copied; reference
        // defaults are parsed as JSON, others kept as text, and empty strings leave the key unset.
        String defaultValueString = rs.getString("defaultValue");
        if (!Strings.empty(defaultValueString)) {
            if (modelObject.isReferenceType()) {
                modelObject.setValue(JSON.getJsonNode(defaultValueString), "defaultValue");
            } else {
                modelObject.setValue(defaultValueString, "defaultValue");
            }
        }
        String valueOptionsString = rs.getString("valueOptions");
        if (!Strings.empty(valueOptionsString)) {
            modelObject.setValue(JSON.getJsonNode(valueOptionsString), "valueOptions");
        }
        String refersToString = rs.getString("refersTo");
        if (!Strings.empty(refersToString)) {
            modelObject.setValue(JSON.getJsonNode(refersToString), "refersTo");
        }
        return modelObject;
    }

    public void updateWithResponseJSON(JsonNode responseJSON) {
        // Every top-level key is copied: arrays and objects stay JsonNode and scalars become their
        // text, so a numeric uitype arrives as a string that the type checks then parse.
        for (Iterator<String> it = responseJSON.getFieldNames(); it.hasNext();) {
            String key = it.next();
            JsonNode valueNode = responseJSON.get(key);
            if (valueNode.isArray() || valueNode.isObject()) {
                setValue(valueNode, key);
            } else {
                setValue(valueNode.getValueAsText(), key);
            }
        }
        // The nested type object's defaultValue, picklistValues and refersTo are lifted to
        // top-level keys, with picklistValues renamed to valueOptions so both construction paths
        // use the same keys.
        JsonNode typeJSON = responseJSON.get("type");
        if (typeJSON != null) {
            if (typeJSON.get("defaultValue") != null) {
                setValue(typeJSON.get("defaultValue"), "defaultValue");
            }
            if (typeJSON.get("picklistValues") != null) {
                setValue(typeJSON.get("picklistValues"), "valueOptions");
            }
            if (typeJSON.get("refersTo") != null) {
                setValue(typeJSON.get("refersTo"), "refersTo");
            }
        }
    }

    @Override
    public Object mutableCopy() {
        ModuleFieldModel mutableFieldModel = new ModuleFieldModel();
        // HashMap.clone copies the map but not the objects in it, so JsonNode values are shared
        // with the original; the value is then cleared to an empty string, which needs uitype
        // present because setValue checks the picklist type.
        mutableFieldModel.values = (HashMap) values.clone();
        mutableFieldModel.setValue("");
        return mutableFieldModel;
    }

    @Override
    public String label() {
        super.label();
        // Three field names in the Task Information block get fixed translated labels; every other
        // label has &amp; turned into &, e.g. "Sales &amp; Marketing" becomes "Sales & Marketing".
        if ("Task Information".equals(blockLabel())) {
            if ("date_start".equals(name())) {
                return TR.translate("Start Date");
            } else if ("taskstatus".equals(name())) {
                return TR.translate("Task Status");
            } else if ("eventstatus".equals(name())) {
                return TR.translate("Event Status");
            }
        }
        return super.label().replace("&amp;", "&");
    }

    public boolean hasValue() {
        return !Strings.empty(value());
    }

    @Override
    public String value() {
        // Uses the unwrapped value, so a field stored as a JsonNode yields its value child as
        // text.
        Object value = value(false);
        return value == null ? null : value.toString();
    }

    public Object value(boolean raw) {
        Object value = get("value");
        // With raw false, a JsonNode is reduced to its value child through Strings.valueOf; raw
        // true returns the stored object as is.
        if (!raw && value instanceof JsonNode) {
            value = Strings.valueOf(((JsonNode) value).get("value"));
        }
        return value;
    }

    public String valueLabel() {
        String valueLabelString;
        Object valueLabelObject;
        // transformedValue takes precedence; otherwise the raw stored value is used so a JsonNode
        // keeps its label child.
        if (transformedValue == null) {
            valueLabelObject = value(true);
        } else {
            valueLabelObject = transformedValue;
        }
        if (valueLabelObject instanceof JsonNode) {
            valueLabelString = Strings.valueOf(((JsonNode) valueLabelObject).get("label"));
        } else if (isBooleanType()) {
            valueLabelString = Strings.toBoolean(value()) ? "ON" : "OFF";
        } else if (valueLabelObject instanceof DateTimeTZ) {
            // Date checks run before time and generic datetime; a DateTimeTZ on a non-datetime
            // field falls through to toString.
            if (isDateTimeType() && isDateType()) {
                return ((DateTimeTZ) valueLabelObject).getDate();
            } else if (isDateTimeType() && isTimeType()) {
                return ((DateTimeTZ) valueLabelObject).getTime();
            } else if (isDateTimeType()) {
                return ((DateTimeTZ) valueLabelObject).getDateTime();
            }
            valueLabelString = valueLabelObject == null ? "" : valueLabelObject.toString();
        } else {
            valueLabelString = valueLabelObject == null ? "" : valueLabelObject.toString();
        }
        return valueLabelString;
    }

    public void setValue(Object value) {
        // For picklists a JsonNode is flattened to its value child, so only that string is stored;
        // other types store the object unchanged.
        if (isPicklistType() && value instanceof JsonNode) {
            setValue(Strings.valueOf(((JsonNode) value).get("value")), "value");
        } else {
            setValue(value, "value");
        }
    }

    public boolean updateValue(Object newvalue) {
        Object value = value(true);
        boolean valueHasChanged = false;
        // Compares against the raw old value: both null gives false, old "a" and new "a" gives
        // false, and old null with new "x" or old "a" with new null gives true. The new value is
        // stored either way.
        if (value != null || newvalue != null) {
            if (newvalue == null || !newvalue.equals(value)) {
                valueHasChanged = true;
            }
        }
        setValue(newvalue);
        return valueHasChanged;
    }

    public Object defaultValue(boolean raw) {
        Object value = get("defaultValue");
        // Unlike value(false), returns the value child node itself without converting it to a
        // string.
        if (!raw && value instanceof JsonNode) {
            value = ((JsonNode) value).get("value");
        }
        return value;
    }

    public Object defaultLabel() {
        Object defaultValue = get("defaultValue");
        if (defaultValue instanceof JsonNode) {
            defaultValue = ((JsonNode) defaultValue).get("label");
        }
        return defaultValue;
    }

    public void setBlockLabel(String blockLabel) {
        setValue(blockLabel, "blockLabel");
    }

    public String blockLabel() {
        return Strings.valueOf(get("blockLabel"));
    }

    public String uitype() {
        // Requires a uitype to be stored, and the type checks below parse it with
        // Integer.parseInt, so a non-numeric uitype throws NumberFormatException.
        return get("uitype").toString();
    }

    public boolean mandatory() {
        return Strings.toBoolean(get("mandatory"));
    }

    public boolean nullable() {
        return Strings.toBoolean(get("nullable"));
    }

    public boolean editable() {
        // These uitypes are never editable whatever the stored flag says; they are the codes
        // matched by isAutoGenerated, isOwnerType, isImageType and isAutoTimestamp.
        switch (Integer.parseInt(uitype())) {
          case 4:
          case 52:
          case 69:
          case 70:
            return false;
          default:
            return Strings.toBoolean(get("editable"));
        }
    }

    public Object valueOptions() {
        return get("valueOptions");
    }

    public Object refersTo() {
        return get("refersTo");
    }

    public String actionURLString() {
        String fieldValue = value();
        // Checks phone, email, the uitype 85 kind and website in that order and converts the value
        // with the matching Strings helper; any other type gives null.
        return isPhoneType() ? Strings.convertToPhoneAppURL(fieldValue) : isEmailType() ? Strings.convertToMailAppURL(fieldValue) : isSkypeType() ? Strings.convertToSkypeAppURL(fieldValue) : isWebsiteType() ? Strings.convertToSafariAppURL(fieldValue) : null;
    }

    public String sqlType() {
        // Example: uitype 19 gives TEXT, uitype 5 gives DATETIME because date types count as
        // datetime, and uitype 1 gives VARCHAR(255).
        return isMultiLineTextType() ? "TEXT" : isDateTimeType() ? "DATETIME" : "VARCHAR(255)";
    }

    public boolean isPhoneType() {
        return Integer.parseInt(uitype()) == 11;
    }

    public boolean isEmailType() {
        return Integer.parseInt(uitype()) == 13;
    }

    public boolean isSkypeType() {
        return Integer.parseInt(uitype()) == 85;
    }

    public boolean isWebsiteType() {
        return Integer.parseInt(uitype()) == 17;
    }

    public boolean isCurrencyType() {
        return Integer.parseInt(uitype()) == 71;
    }

    public boolean isNumberType() {
        return Integer.parseInt(uitype()) == 9;
    }

    public boolean isBooleanType() {
        switch (Integer.parseInt(uitype())) {
          case 56:
          case 156:
            return true;
          default:
            return false;
        }
    }

    public boolean isSingleLineTextType() {
        switch (Integer.parseInt(uitype())) {
          case 1:
          case 2:
          case 3:
          case 55:
          case 255:
            return true;
          default:
            // Other uitypes still count when they are one of the typed single-line kinds, e.g.
            // uitype 11 through isPhoneType; isPasswordType is always false here.
            return isSkypeType() || isEmailType() || isPhoneType() || isWebsiteType() || isCurrencyType() || isNumberType() || isPasswordType();
        }
    }

    public boolean isMultiLineTextType() {
        switch (Integer.parseInt(uitype())) {
          case 19:
          case 20:
          case 21:
          case 22:
            return true;
          default:
            return false;
        }
    }

    public boolean isPicklistType() {
        switch (Integer.parseInt(uitype())) {
          case 15:
          case 16:
            return true;
          default:
            return false;
        }
    }

    public boolean isReferenceType() {
        switch (Integer.parseInt(uitype())) {
          case 52:
          case 53:
          case 57:
          case 58:
          case 59:
          case 66:
          case 75:
          case 76:
          case 77:
          case 78:
          case 80:
          case 81:
          case 101:
          case 116:
          case 117:
          case 357:
          case 26:
          case 73:
          case 50:
          case 51:
            return true;
          default:
            // Multi-reference uitypes 10 and 68 also count as references.
            return isMultiReferenceType();
        }
    }

    public boolean isMultiReferenceType() {
        switch (Integer.parseInt(uitype())) {
          case 10:
          case 68:
            return true;
          default:
            return false;
        }
    }

    public boolean isDateTimeType() {
        // Covers uitype 70 plus the date codes 5, 6 and 23 and the time code 252.
        return Integer.parseInt(uitype()) == 70 || isDateType() || isTimeType();
    }

    public boolean isDateType() {
        switch (Integer.parseInt(uitype())) {
          case 5:
          case 6:
          case 23:
            return true;
          default:
            return false;
        }
    }

    public boolean isTimeType() {
        switch (Integer.parseInt(uitype())) {
          case 252:
            return true;
          default:
            return false;
        }
    }

    public boolean isImageType() {
        return Integer.parseInt(uitype()) == 69;
    }

    public boolean isPasswordType() {
        return false;
    }

    public boolean isAutoTimestamp() {
        // Because editable always returns false for uitype 70, this is true for every uitype 70
        // field.
        return Integer.parseInt(uitype()) == 70 && !editable();
    }

    public boolean isAutoGenerated() {
        return Integer.parseInt(uitype()) == 4;
    }

    public boolean isOwnerType() {
        switch (Integer.parseInt(uitype())) {
          case 52:
          case 53:
            return true;
          default:
            return false;
        }
    }

    public boolean isCurrencyReferenceType() {
        return Integer.parseInt(uitype()) == 117;
    }

    public boolean isFolderType() {
        return Integer.parseInt(uitype()) == 26;
    }

    public boolean isAssignedToType() {
        return Integer.parseInt(uitype()) == 53;
    }
}
