/*
 * Turns the inherited detail screen into a record editor: row taps go to the edit-view selection
 * handler, and the Save and Cancel menu items start saving or leaving. Saving checks mandatory
 * fields, shows a progress view and saves the record on an AsyncTask, whose result returns on the
 * UI thread to performSaveCallback. The callback moves the "parentIsDetailView" flag, kept in
 * ObjReference under the intent's unique id, onto a new detail intent and starts it only when the
 * parent was not a detail view. Cancel asks for confirmation only when the record is marked as
 * offline-modified.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview;

import android.os.AsyncTask;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.common.IntentEx;
import com.vtiger.apps.gvtigerpro.common.Network;
import com.vtiger.apps.gvtigerpro.common.ObjReference;
import com.vtiger.apps.gvtigerpro.common.Strings;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.ModuleViewFactory;
import com.vtiger.apps.gvtigerpro.manager.VtigerManager;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.controllers.UIViewController;
import com.vtiger.libs.android.uikit.views.UIAlertView;
import com.vtiger.libs.android.uikit.views.UIQuickView;
import com.vtiger.libs.android.uikit.views.UITableView;

/**
 * 
 * Extension of ModuleDetailViewController with editable details 
 *
 */
public class ModuleEditViewController extends ModuleDetailViewController {
	
	/**
	 * Confirmation shown on cancel when the record has unsaved changes; the positive button also
	 * finishes the enclosing editor.
	 */
	class CancelModifiedRecordAlertView extends UIAlertView {
		public CancelModifiedRecordAlertView(UIViewController parent) {
			super(parent, Type.OKCancel);
			setTitle(TR.translate("Record has been modified"));
			setMessage(TR.translate("Ignore the changes and move back?"));
		}
		
		@Override
		public void quickview_positiveButtonClicked(UIQuickView quickView) {
			super.quickview_positiveButtonClicked(quickView);
			ModuleEditViewController.this.finish();
		}
	}
	
	/**
	 * Item ids that onOptionsItemSelected compares against; the two values must stay distinct.
	 */
	static final int OPTION_MENU_SAVE_ID   = 0;
	static final int OPTION_MENU_CANCEL_ID = 1;
	
	@Override
	public void tableview_didSelectRowAtIndexPath(UITableView tableView, UIIndexPath indexPath) {
		tableview_didSelectRowAtIndexPath_inEditView(tableView, indexPath);
	}
	
	@Override
	public void performSave() {
		// A non-null result is a mandatory field with no value; its label heads the alert and no
		// save is started.
		ModuleFieldModel fieldModel = validateMandatoryValues();
		if(fieldModel != null) {
			UIAlertView alert = UIAlertView.createOK(this, fieldModel.label(), "Cannot be empty!");
			alert.show();
			return;
		}
		
		// Perform actual record save
		progressview_show(TR.translate("Saving"), TR.translate("please wait..."));
		// Records the current connectivity on the active login before the background save begins.
		LoginModel.activeLogin().setOffline(Network.isOffline(this)); // check network connection
		new AsyncTask<ModuleRecordModel, Void, ModuleRecordModel>() {
			@Override
			protected ModuleRecordModel doInBackground(ModuleRecordModel... params) {
				// Runs off the UI thread; the returned model, which can be null, is handed to
				// onPostExecute on the UI thread.
				return VtigerManager.defaultManager().saveModuleRecord(params[0]);
			}
			@Override
			protected void onPostExecute(ModuleRecordModel result) {
				performSaveCallback(result);
			}
		}.execute(mRecordModel);
	}
	private void performSaveCallback(ModuleRecordModel model) {
		progressview_hide();
		// Go back to previous controller
		// If parent controller was same ModuleDetailViewController stay here.
		// else open a new ModuleDetailViewController
		try {
			// Pop removes the flag stored for this editor's intent; if none is stored, unboxing
			// the cast throws and the catch skips to finish.
			boolean parentIsDetailView = (Boolean) ObjReference.pop(IntentEx.uniqueid(this.getIntent()), "parentIsDetailView");
			IntentEx intent = ModuleViewFactory.getController(this, ModuleViewFactory.ControllerType.Detail, model.moduleModel(), model);
			// Stores the flag again under the new intent's id so the next detail view can read it.
			ObjReference.push(IntentEx.uniqueid(intent), "parentIsDetailView", parentIsDetailView);
			if(model != null && !parentIsDetailView) {
				// Show the proper detail view (Actual object might have changed from 'Leads' to 'Contacts' etc..)
				startActivity(intent);
			}
		} catch(Exception e) { /* ignore */ }
		// Runs whether or not the block above threw, so the editor always closes after a save.
		finish(); // this controller is no longer required, remove from controller stack
	}
	@Override
	public void performCancel() {
		performModifiedCheckBeforeCancel();
	}
	private void performModifiedCheckBeforeCancel() {
		// The offlineModified value goes through a string before it is read as a boolean.
		if(Strings.toBoolean(Strings.valueOf(mRecordModel.offlineModified()))) {
			CancelModifiedRecordAlertView alert = new CancelModifiedRecordAlertView(this);
			alert.show();
		} else {
			finish(); // this controller is no longer required, remove from controller stack
		}
	}
	
	/***
	 * Support for Contextual Option Menu Items
	 ***/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first keeps items from piling up when the menu is rebuilt; menu.size() as the
		// order appends each item after the previous one.
		menu.clear();
		menu.add(0, OPTION_MENU_SAVE_ID, menu.size(), TR.translate("Save"))
			.setIcon(R.drawable.editview_save)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, OPTION_MENU_CANCEL_ID, menu.size(), TR.translate("Cancel"))
			.setIcon(R.drawable.editview_cancel)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == OPTION_MENU_SAVE_ID)   performSave();
		if(item.getItemId() == OPTION_MENU_CANCEL_ID) performCancel();
		// Reports every item as handled, including ids other than Save and Cancel.
		return true;
	}
}
