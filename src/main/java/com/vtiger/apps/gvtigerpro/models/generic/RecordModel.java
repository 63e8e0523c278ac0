/*
 * Keeps a record's fields in an ordered list alongside the inherited property map; lookups walk
 * the list comparing each field's name.
 */
package com.vtiger.apps.gvtigerpro.models.generic;

import java.util.ArrayList;
import java.util.List;

public class RecordModel extends BaseModel {

    protected List<FieldModel> fields = new ArrayList<FieldModel>();

    public List<FieldModel> fields() {
        return fields;
    }

    public void addField(FieldModel model) {
        fields.add(model);
    }

    public void deleteField(int position) {
        fields.remove(position);
    }

    /**
     * Returns the first field whose name matches, or null; addField allows duplicates, so later
     * ones with the same name are never found here, and a null name argument throws.
     */
    public FieldModel field(String name) {
        FieldModel fieldModel = null;
        for (FieldModel field : fields) {
            if (name.equals(field.name())) {
                fieldModel = field;
                break;
            }
        }
        return fieldModel;
    }

    public boolean fieldExists(String name) {
        boolean exists = false;
        for (FieldModel field : fields) {
            if (name.equals(field.name())) {
                exists = true;
                break;
            }
        }
        return exists;
    }
}
