/*
 * Lists leads like the contacts list but puts the company under each record's label. The filter
 * choice is limited to the company field. When there are no records, or a record has no company
 * field, the parent list builds the cell instead.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.leads.listview;

import android.view.View;

import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.contacts.listview.ContactsListViewcontroller;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;

import java.util.Arrays;
import java.util.List;

public class LeadsListViewController extends ContactsListViewcontroller
{
	// //{{ SCAFFOLDING CODES
	
	@Override
	protected List<String> getFilterSelectFieldNames()
	{
		// This single-element list is the only field offered for choosing a filter.
		return Arrays.asList(new String[]
			{
				"company", //$NON-NLS-1$
			});
	}
	
	// //}} END OF SCAFFOLDING CODES

	@Override
	public UITableViewCell tableview_cellForRowAtIndexPath(UITableView tableView, UIIndexPath indexPath, View reuseView)
	{
		// With no target records, indexing by row would fail, so the call goes straight to the
		// parent.
		if (targetRecordModels().size() > 0)
		{
			ModuleRecordModel model = targetRecordModels().get(indexPath.row());
			UITableViewCell aCell = getValidCell(reuseView, UITableViewCell.Style.Subtitle);
			aCell.setTextLabel(model.recordLabel());
			// A record without a company field falls through to the parent cell, which then
			// decides that row's look.
			ModuleFieldModel fieldModel = (ModuleFieldModel) model.field("company");
			if (fieldModel != null)
			{
				aCell.setDetailTextLabel(String.format("%s",
						((ModuleFieldModel) model.field("company")).valueLabel()));
				return aCell;
			}
		}

		// This builds the cell when the list is empty or the company field is missing.
		return super.tableview_cellForRowAtIndexPath(tableView, indexPath, reuseView);
	}
}
