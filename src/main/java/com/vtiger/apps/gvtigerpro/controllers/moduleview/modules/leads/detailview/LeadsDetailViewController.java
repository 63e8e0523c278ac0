/*
 * Picks the fields a lead's detail view shows, in a fixed order: salutation, names, company and
 * status. The rest of the screen behaviour comes from the parent controller.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.leads.detailview;

import com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview.ModuleDetailViewController;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;

public class LeadsDetailViewController extends ModuleDetailViewController
{

	@Override
	protected void prepareDetailViewFieldGroups()
	{
		if (mFieldGroups.size() <= 0)
		{
			String[] fieldnames = 
				{ 
					"salutationtype",
					"lastname", 
					"firstname",
					"company",
					"leadstatus",
				};
			for (int index = 0; index < fieldnames.length; index++)
			{
				// Names missing from the record give null and are left out; the list is built only
				// once, while it is still empty.
				ModuleFieldModel fieldModel = (ModuleFieldModel) mRecordModel.field(fieldnames[index]);
				if(fieldModel != null)
				{
					mFieldGroups.add(fieldModel);					
				}
			}
			super.prepareDetailViewFieldGroupsBasic();
		}
	}
}
