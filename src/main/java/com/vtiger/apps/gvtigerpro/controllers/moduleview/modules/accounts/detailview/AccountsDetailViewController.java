/*
 * Lays out the Accounts detail view. On first preparation it adds the listed account fields that
 * the record has, in the listed order, and then calls the base class's basic preparation.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.accounts.detailview;

import com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview.ModuleDetailViewController;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;

public class AccountsDetailViewController extends ModuleDetailViewController {
	
	@Override
	protected void prepareDetailViewFieldGroups() {
		// Runs only while the list is empty, so a repeated call adds no duplicates.
		if(mFieldGroups.size() <= 0) {
			String[] fieldnames = new String[] { 
					"accountname", "account_id", "industry", "tickersymbol", "annual_revenue",
					"bill_street", "bill_city", "bill_state", "bill_code", "bill_country", "bill_pobox",
					"ship_street", "ship_city", "ship_state", "ship_code", "ship_country", "ship_pobox", 
			};
			for (int index = 0; index < fieldnames.length; index++) {
				ModuleFieldModel fieldModel = (ModuleFieldModel)mRecordModel.field(fieldnames[index]);
				// Names that the record has no field for are skipped, so there is no row for them.
				if(fieldModel != null) {
					mFieldGroups.add(fieldModel);
				}
			}		
			
			super.prepareDetailViewFieldGroupsBasic();
		}
	}

}
