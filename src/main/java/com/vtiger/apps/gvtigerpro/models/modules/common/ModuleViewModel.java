/*
 * Wraps a ModuleRecordModel to give one record's display data: the title from its record label,
 * the value label of any named field, and a list of action models. actionModels first adds one
 * field action for each field with a non-empty value of phone, email, website or Skype type, in
 * field order. It then adds one related action for each name in the module's related-to list that
 * ModuleModel.modelWithName resolves. load just delegates to the record model.
 */
package com.vtiger.apps.gvtigerpro.models.modules.common;

import com.vtiger.apps.gvtigerpro.common.Strings;
import com.vtiger.apps.gvtigerpro.models.generic.FieldModel;

import java.util.ArrayList;
import java.util.List;

public class ModuleViewModel
{
    protected ModuleRecordModel mRecordModel;

    public ModuleViewModel(ModuleRecordModel recordModel)
    {
        this.mRecordModel = recordModel;
    }

    public ModuleRecordModel recordModel()
    {
        return this.mRecordModel;
    }

    public boolean load()
    {
        return this.mRecordModel.load();
    }

    public String valueLabel(String name)
    {
        // The cast requires the field returned for this name to be a ModuleFieldModel; the label
        // comes from that field and not from the raw value.
        ModuleFieldModel fieldModel = (ModuleFieldModel)this.mRecordModel.field(name);
        return fieldModel.valueLabel();
    }

    public String title()
    {
        return this.mRecordModel.recordLabel();
    }

    public String subtitle()
    {
        // Gives no subtitle here, so any caller that shows one must handle null.
        return null;
    }

    public List<ActionModel> actionModels()
    {
        List<ActionModel> models = new ArrayList<ActionModel>();
        ModuleFieldModel fieldModel;
        for(FieldModel model : this.mRecordModel.fields())
        {
            fieldModel = (ModuleFieldModel)model;

            ModuleFieldActionModel actionModel = new ModuleFieldActionModel(fieldModel);
            // The empty test is on the raw value; after that, only contact-style fields go on, so
            // a non-empty plain text field is skipped at the next check.
            if(Strings.empty(fieldModel.value()))
                continue;

            if(!(fieldModel.isPhoneType()||fieldModel.isEmailType()||fieldModel.isWebsiteType()||fieldModel.isSkypeType()))
                continue;

            models.add(actionModel);
        }

        // Related actions always come after all field actions, in getRelatedTo() order; names that
        // modelWithName maps to null add nothing.
        if(this.mRecordModel.moduleModel().isRelatedTo())
        {
            List<String> relatedToModules = this.mRecordModel.moduleModel().getRelatedTo();
            for(String name : relatedToModules)
            {
                ModuleModel module = ModuleModel.modelWithName(name);
                if(module == null) continue;
                ModuleRelatedActionModel actionModel = new ModuleRelatedActionModel(module);
                models.add(actionModel);
            }
        }
        return models;
    }

    public ArrayList<String> getPhoneNumbers()
    {
        ArrayList<String> phoneNumbers = new ArrayList<String>();
        ModuleFieldModel fieldModel;
        for(FieldModel model : this.mRecordModel.fields())
        {
            fieldModel =(ModuleFieldModel)model;

            if(!fieldModel.isPhoneType()) continue;
            if(Strings.empty(fieldModel.value())) continue;

            // Emptiness is checked on the raw value, but the list holds display labels, in field
            // order.
            phoneNumbers.add(fieldModel.valueLabel());
        }
        return phoneNumbers;
    }

}
