/*
 * Drives a quick-view popup for one list record: it shows the record's title, one row per
 * available action, and a Details button. The constructor builds a ModuleViewModel from the record
 * and takes its action list once. Row count, cell building and selection all index that same list,
 * so it must stay unchanged while the popup is shown. Choosing a row either opens a related
 * module's list for this record or opens the action's URL in an external viewer. viewDidUnload
 * drops the list and the view model, and the other methods fall back when these are null.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.common.IntentEx;
import com.vtiger.apps.gvtigerpro.common.Log;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.ModuleViewFactory;
import com.vtiger.apps.gvtigerpro.models.modules.common.ActionModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldActionModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRelatedActionModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleViewModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.controllers.UIQuickTableViewController;
import com.vtiger.libs.android.uikit.controllers.UIViewController;
import com.vtiger.libs.android.uikit.views.UIQuickView;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;

import java.util.List;

public class ModuleListViewQuickActionController extends UIQuickTableViewController {
	
	/**
	 * The actions shown as rows, in row order. It is null after viewDidUnload.
	 */
	protected List<ActionModel> mActionFields;
	protected ModuleRecordModel mRecordModel;
	
	/**
	 * Supplies the title and the actions, and gives the detail view its record.
	 */
	protected ModuleViewModel mViewModel;
	
	public ModuleListViewQuickActionController(UIViewController parent,
			ModuleRecordModel recordModel) {
		super(parent);
		mViewModel = new ModuleViewModel(recordModel);
		mActionFields = mViewModel.actionModels();
		mRecordModel = recordModel;
	}
	
	public boolean hasActions() {
		// Returns false for a null list as well as an empty one. This lets
		// tableview_numberOfRowsInSection return 0 after unload instead of dereferencing null.
		return (mActionFields != null && mActionFields.size() > 0);
	}
	
	protected void trigger_parentPresentDetailView() {		
		// Only a ModuleListViewController parent can present the detail view. With any other
		// parent, or after unload, nothing happens.
		if(mViewModel != null && mParentRef.get() instanceof ModuleListViewController) {
			((ModuleListViewController)mParentRef.get()).presentDetailView(mViewModel.recordModel());
		}
	}
	
	@Override
	public void viewDidUnload() {
		if(mActionFields != null) {
			// Emptying and dropping the list makes hasActions return false from here on. Dropping
			// the view model makes the title fall back to the base class.
			mActionFields.clear();
			mActionFields = null;
		}
		mViewModel = null;
		super.viewDidUnload();
	}

	@Override
	public String quickview_titleText(UIQuickView sender) {
		return mViewModel != null ? mViewModel.title() : super.quickview_titleText(sender);
	}
	
	@Override
	public String quickview_positiveButtonTitle(UIQuickView sender) {
		return TR.translate("Details");
	}
	
	@Override
	public void quickview_positiveButtonClicked(UIQuickView sender) {
		// Present details view on positive button clicked event
		trigger_parentPresentDetailView();
		// The detail view is requested before the base handler runs.
		super.quickview_positiveButtonClicked(sender);
	}
	
	@Override
	public int tableview_numberOfRowsInSection(UITableView tableView,
			int section) {
		return (hasActions() ? mActionFields.size() : 0);
	}
	
	@Override
	public UITableViewCell tableview_cellForRowAtIndexPath(
			UITableView tableView, UIIndexPath indexPath, View reuseView) {
		// A new cell object is created for each row, built over reuseView.
		UITableViewCell cell = new UITableViewCell(mParentRef.get(), UITableViewCell.Style.Value2, reuseView);
		// Every row holds either a field action or a related action. Anything that is not a
		// ModuleFieldActionModel is cast to ModuleRelatedActionModel.
		if(mActionFields.get(indexPath.row()) instanceof ModuleFieldActionModel){
			ModuleFieldActionModel actionModel = (ModuleFieldActionModel)mActionFields.get(indexPath.row());			
			cell.setText(actionModel.valueLabel());
			
			cell.setBackgroundColor(Color.WHITE);
			cell.setFontColor(Color.BLACK);
			
			// The checks run in this order and the first match sets the icon. An image id of 0
			// means no icon.
			if (actionModel.isPhoneType()) { 
				cell.setImageView(R.drawable.iconround32_call_black);
			}
			else if (actionModel.isEmailType()) {
				cell.setImageView(R.drawable.iconround32_mail_black);
			}
			else if (actionModel.isWebsiteType()) {
				cell.setImageView(R.drawable.iconround32_safari_black);
			}
			else if (actionModel.isSkypeType()) {
				cell.setImageView(R.drawable.iconround32_skype_black);
			}
			else {
				cell.setImageView(0);
			}
			
		} else {
			ModuleRelatedActionModel relatedActionModel = (ModuleRelatedActionModel)mActionFields.get(indexPath.row());			
			
			// Module names are matched ignoring case. Accounts explicitly gets no icon, and a name
			// not listed here leaves the image unset.
			if(relatedActionModel.name().equalsIgnoreCase("ModComments")) {
				cell.setImageView(R.drawable.comments);
			} else if(relatedActionModel.name().equalsIgnoreCase("ProjectTask")) {
				cell.setImageView(R.drawable.project_tasks);
			} else if(relatedActionModel.name().equalsIgnoreCase("Potentials")) {
				cell.setImageView(R.drawable.potentials);
			} else if(relatedActionModel.name().equalsIgnoreCase("Contacts")) {
				cell.setImageView(R.drawable.contacts);
			} else if(relatedActionModel.name().equalsIgnoreCase("Accounts")) {
				cell.setImageView(0);
			} else if(relatedActionModel.name().equalsIgnoreCase("Project")) {
				cell.setImageView(R.drawable.projects);
			}
			
			cell.setText(relatedActionModel.label());
			cell.setBackgroundColor(Color.WHITE);
			cell.setFontColor(Color.BLACK);
		}
		return cell;
	}
	
	@Override
	public void tableview_didSelectRowAtIndexPath(UITableView tableView,
			UIIndexPath indexPath) {
		ActionModel actionModel = mActionFields.get(indexPath.row());
		// For a module action the base model is cast to ModuleModel. The factory's List controller
		// for that module is then started, with this record passed along.
		if(actionModel.isModuleType()) {
			ModuleModel module = (ModuleModel)actionModel.getBaseModel();
			IntentEx intent = ModuleViewFactory.getController(mParentRef.get().getApplicationContext(), ModuleViewFactory.ControllerType.List, module, mRecordModel);
			mParentRef.get().startActivity(intent);
		} else {	
			// Any other action's URL string goes into an ACTION_VIEW intent. Any exception, such
			// as a parse failure or no activity to handle the intent, is logged with the URL and
			// message and not rethrown.
			try {
				Intent intent =  new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(actionModel.actionURLString()));
				mParentRef.get().startActivity(intent);
			} catch(Exception ex) {
				Log.msg("QuickAction", String.format("URL: %s, ERROR: %s", actionModel.actionURLString(), ex.getMessage()));
			}
		}
	}
}
