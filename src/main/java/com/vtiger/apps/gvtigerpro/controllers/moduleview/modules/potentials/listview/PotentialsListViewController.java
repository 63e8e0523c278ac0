/*
 * Lists potentials with each record's label as the title and its sales stage below it. Sales stage
 * is also the only field offered for filters. Rows with no sales-stage field, or an empty record
 * list, are drawn by the parent list controller.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.potentials.listview;

import android.view.View;

import com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview.ModuleListViewController;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;

import java.util.Arrays;
import java.util.List;

public class PotentialsListViewController extends ModuleListViewController
{
	@Override
	protected List<String> getFilterSelectFieldNames()
	{
		// Only the sales_stage field is offered when choosing a filter.
		return Arrays.asList(new String[]
			{
				"sales_stage", //$NON-NLS-1$
			});
	}
	
	@Override
	public UITableViewCell tableview_cellForRowAtIndexPath(UITableView tableView, UIIndexPath indexPath, View reuseView)
	{
		// The record list is checked for entries before it is indexed by row, so an empty list
		// never reaches get().
		if (targetRecordModels().size() > 0)
		{
			ModuleRecordModel model = targetRecordModels().get(indexPath.row());
			UITableViewCell aCell = getValidCell(reuseView, UITableViewCell.Style.Subtitle);
			aCell.setTextLabel(model.recordLabel());
			// When this is null, the branch is skipped and the parent draws the row without a
			// stage subtitle.
			ModuleFieldModel fieldModel = (ModuleFieldModel) model.field("sales_stage");
			if (fieldModel != null)
			{
				aCell.setDetailTextLabel(String.format("%s",
						((ModuleFieldModel) model.field("sales_stage")).valueLabel()));
				return aCell;
			}
		}

		// This covers both the empty list and a record lacking sales_stage.
		return super.tableview_cellForRowAtIndexPath(tableView, indexPath, reuseView);
	}

	
}
