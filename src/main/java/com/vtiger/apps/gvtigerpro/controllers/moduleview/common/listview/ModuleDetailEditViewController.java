/*
 * Shared base for a record's detail and edit screens. It decides whether the record's module may
 * be edited, saves the record in the background after a mandatory-field check, and asks before
 * discarding offline changes on cancel. Tapping a field in edit mode opens either a separate
 * reference editor, which receives the record and field through ObjReference, or an inline
 * quick-action popup. Subclasses override validateMandatoryValues and the row hooks.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview;

import android.os.AsyncTask;

import com.vtiger.apps.gvtigerpro.common.IntentEx;
import com.vtiger.apps.gvtigerpro.common.Network;
import com.vtiger.apps.gvtigerpro.common.ObjReference;
import com.vtiger.apps.gvtigerpro.common.Strings;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.ModuleViewFactory;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.common.editview.AssignedToFieldEditViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.common.editview.ModuleEditViewQuickActionController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.common.editview.ModuleEditViewRefController;
import com.vtiger.apps.gvtigerpro.manager.VtigerManager;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.controllers.UITableViewController;
import com.vtiger.libs.android.uikit.controllers.UIViewController;
import com.vtiger.libs.android.uikit.views.UIAlertView;
import com.vtiger.libs.android.uikit.views.UIQuickView;
import com.vtiger.libs.android.uikit.views.UITableView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModuleDetailEditViewController extends UITableViewController {
	public boolean relatedTo_Mode = false;
	/**
	 * Modules listed here are never editable through isRecordEditable, whatever each field's own
	 * editable flag says.
	 */
	protected List<String> mEditDisallowedModules = Arrays.asList("Quotes", "SalesOrder", "PurchaseOrder", "Invoice", "PBXManager",
			"SMSNotifier","Emails","Documents","PriceBooks");
	protected ModuleRecordModel		mRecordModel;
	protected List<ModuleFieldModel>	mFieldGroups = new ArrayList<ModuleFieldModel>();
	protected Object mRecordId = null;
	
	protected boolean isRecordEditable() {
		return (!mEditDisallowedModules.contains(mRecordModel.moduleModel().name().toString()));
	}

	
	@Override
	public void tableview_didSelectRowAtIndexPath(UITableView tableView, UIIndexPath indexPath) {
		
	}
	
	/**
	 * Null means every mandatory field is filled. This base check always passes; subclasses return
	 * the first failing field.
	 */
	protected ModuleFieldModel validateMandatoryValues() {
		return null;
	}
	
	
	
	public void performSave() {
		ModuleFieldModel invalidField = validateMandatoryValues();
		if (invalidField != null) {
			UIAlertView.createOK(this, invalidField.label(), "Cannot be empty!")
				.show();
		} else 	{
			progressview_show(TR.translate("Saving"), TR.translate("please wait..."));
			// The offline flag is set from the current network state so it is in place before
			// saveModuleRecord runs on the background thread.
			LoginModel.activeLogin().setOffline(Network.isOffline(this));
			new AsyncTask<ModuleRecordModel, Void, ModuleRecordModel>() {
				@Override
				protected ModuleRecordModel doInBackground(ModuleRecordModel... params) {
					return VtigerManager.defaultManager().saveModuleRecord(params[0]);
				}
				
				@Override
				protected void onPostExecute(ModuleRecordModel result) {
					performSaveCallback(result);
				}
			}.execute(mRecordModel);
		}
	}
	
	private void performSaveCallback(ModuleRecordModel savedRecordModel) {
		progressview_hide();
		try {
			// The flag is popped, then pushed again under the new detail intent so that screen's
			// back handling can read it. If it was never pushed, unboxing null throws and the
			// catch skips straight to finish().
			boolean parentDetailView = (Boolean)
				ObjReference.pop(IntentEx.uniqueid(getIntent()), "parentIsDetailView");   
			IntentEx nextIntent = ModuleViewFactory.getController(
					this, 
					ModuleViewFactory.ControllerType.Detail, 
					savedRecordModel.moduleModel(), 
					savedRecordModel);
			ObjReference.push(IntentEx.uniqueid(nextIntent), "parentIsDetailView", parentDetailView);
			// The detail view is opened only when the save returned the same record object and the
			// parent is not already a detail view. In every case this screen finishes.
			if ((savedRecordModel == mRecordModel) && (!parentDetailView)) {
				startActivity(nextIntent);
			}
		} catch (Exception e) { 
		}
		finish();
	}
	
	
	public void performCancel() {
		performModifiedCheckBeforeCancel();
	}
	
	
	private void performModifiedCheckBeforeCancel() {
		// Only a record flagged as offline-modified prompts the user; an unflagged one closes at
		// once.
		if(Strings.toBoolean(Strings.valueOf(mRecordModel.offlineModified()))) {
	        CancelModifiedRecordAlertView alert = new CancelModifiedRecordAlertView(this);
	        alert.show();
		} else {
			finish();
		}
	}
	
	class CancelModifiedRecordAlertView extends UIAlertView {
		public CancelModifiedRecordAlertView(UIViewController parent) {
			super(parent, UIAlertView.Type.OKCancel);
			this.setTitle(TR.translate("Record has been modified"));
			this.setMessage(TR.translate("Ignore the changes and move back?"));
		}
		/**
		 * Only the positive button is overridden: OK also finishes the enclosing controller,
		 * leaving without saving.
		 */
		@Override
		public void quickview_positiveButtonClicked(UIQuickView sender) {
			super.quickview_positiveButtonClicked(sender);
			ModuleDetailEditViewController.this.finish();
		}
	}
	

	public void tableview_didSelectRowAtIndexPath_inDetailView(UITableView tableView, UIIndexPath indexPath) {
		
	}
	
	public void tableview_didSelectRowAtIndexPath_inEditView(UITableView tableView, UIIndexPath indexPath) {
		ModuleFieldModel fieldModel = mFieldGroups.get(indexPath.row());
		// Nothing happens when the module is blocked or the field is read-only.
		if (isRecordEditable() && fieldModel.editable()) {
			if (fieldModel.isReferenceType()) {
				IntentEx intent = null;
				if (fieldModel.isAssignedToType()) {
					intent = new IntentEx(this, AssignedToFieldEditViewController.class);
				} else {
					intent = new IntentEx(this, ModuleEditViewRefController.class);
				}
				// These keys match the pops in the reference editor's viewDidLoad.
				ObjReference.push(intent.uniqueid(), "record", mRecordModel);
				ObjReference.push(intent.uniqueid(), "field", fieldModel);
				// Marks that a reference editor is open; ModuleDetailViewController.viewWillAppear
				// checks this before reloading the record from storage.
				relatedTo_Mode = true;
				startActivity(intent);
			} else {
				// Plain fields are edited in place through a popup bound to this record and field.
				ModuleEditViewQuickActionController quickActionController = 
					new ModuleEditViewQuickActionController(this, mRecordModel, fieldModel);
				quickActionController.show();
			}
		}
	}

}
