/*
 * A block of module fields whose label lives in the inherited map under "label".
 */
package com.vtiger.apps.gvtigerpro.models.modules.common;

import com.vtiger.apps.gvtigerpro.models.generic.RecordModel;

public class ModuleBlockModel extends RecordModel {

  @Override
  public Object mutableCopy() {
    ModuleBlockModel mutableBlockModel = new ModuleBlockModel();
    String blockLabel = label();
    mutableBlockModel.setLabel(blockLabel);
    return mutableBlockModel;
  }

  public String label() {
    return (String) get("label");
  }

  public void setLabel(String label) {
    setValue(label, "label");
  }
}
