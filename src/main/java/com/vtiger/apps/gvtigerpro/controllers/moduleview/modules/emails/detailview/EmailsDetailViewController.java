/*
 * Shows an email record's details as a one-column table. On the first preparation it collects a
 * fixed list of field names from the record in a fixed order and hands that list to the basic
 * preparation in the parent class. Each row then shows a field's value as plain text, with the
 * field's label below it.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.emails.detailview;

import android.text.Html;
import android.view.View;

import com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview.ModuleDetailViewController;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;

public class EmailsDetailViewController extends ModuleDetailViewController
{
	@Override
	protected void prepareDetailViewFieldGroups()
	{
		// The list is filled only while it is empty, so a repeated call keeps the rows already
		// built instead of adding the same fields twice.
		if (mFieldGroups.size() <= 0)
		{
			String[] fieldnames = 
				{ 
					"from_email",
					"subject", 
					"description",
					"date_start", 
					"time_start", 
					"ccmail", 
					"bccmail",
					"saved_toid", 
					"filename",
					"access_count",
					"parent_id",
					"email_flag", 
				};
			for (int index = 0; index < fieldnames.length; index++)
			{
				// A name the record does not carry returns null and is skipped, so the row count
				// equals the number of listed fields that are present.
				ModuleFieldModel fieldModel = (ModuleFieldModel) mRecordModel.field(fieldnames[index]);
				if(fieldModel != null)
				{
					mFieldGroups.add(fieldModel);					
				}
			}
			// This runs after the list is filled, so the parent class works on the chosen fields.
			super.prepareDetailViewFieldGroupsBasic();
		}
	}

	@Override
	public UITableViewCell tableview_cellForRowAtIndexPath(UITableView tableView, UIIndexPath indexPath, View reuseView)
	{
		ModuleFieldModel model = mFieldGroups.get(indexPath.row());
		UITableViewCell cell = getValidCell(reuseView, UITableViewCell.Style.Subtitle);
		// The value is parsed as HTML and turned back into plain text, so markup in a value shows
		// as its text and not as tags.
		cell.setTextLabel(Html.fromHtml(model.valueLabel()).toString());
		cell.setDetailTextLabel(model.label());
		return cell;
	}
}
