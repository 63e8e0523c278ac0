/*
 * An action built on a module: it counts as module-typed only when its base object is a
 * ModuleModel, and takes its name and translated "View" label from that module.
 */
package com.vtiger.apps.gvtigerpro.models.modules.common;

import com.vtiger.apps.gvtigerpro.common.TR;

public class ModuleRelatedActionModel extends ActionModel {
	public ModuleRelatedActionModel(Object model) {
		super(model);
	}

	@Override
	public boolean isModuleType() {
		return this.baseModel instanceof ModuleModel;
	}

	@Override
	public String name() {
		return ((ModuleModel) this.baseModel).name();
	}

	@Override
	public String label() {
		return TR.translate("View ") + ((ModuleModel) this.baseModel).label();
	}

}
