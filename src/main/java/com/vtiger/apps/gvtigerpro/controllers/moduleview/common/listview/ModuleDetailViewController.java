/*
 * Shows one record as a table of field values, with field labels as subtitles, and offers an Edit
 * action for modules that allow editing. The record, or only its id, is popped from ObjReference
 * in viewDidLoad, and field rows are ordered once so that mandatory editable fields come first.
 * Date and datetime values are reformatted to the login's date format; other values are
 * HTML-decoded. The parentIsDetailView flag passed along by the save flow decides whether Back
 * returns to the module's list view.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview;

import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.common.IntentEx;
import com.vtiger.apps.gvtigerpro.common.ObjReference;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.ModuleViewFactory;
import com.vtiger.apps.gvtigerpro.models.generic.FieldModel;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;
import com.vtiger.libs.android.uikit.views.UITableViewCell.Style;
import com.vtiger.libs.android.uikit.views.UITip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ModuleDetailViewController extends ModuleDetailEditViewController {
	public static final int OPTION_MENU_EDIT_ID = 0;
    	
	protected boolean isRecordEditable() {		
		return (!mEditDisallowedModules.contains(mRecordModel.moduleModel().name().toString()));
	}
	
	
	
	@Override
	public boolean isSubTitle(UIIndexPath indexPath) {
		return true;
	}
	
	@Override
	public int numberOfCellTypes() {	// Set Cell Types Count: (1)
		return 1;
	}
	
	
	@Override 
	public void viewDidLoad() {
		mRecordId = ObjReference.pop(IntentEx.uniqueid(getIntent()), "recordId");
		mRecordModel = (ModuleRecordModel) 
				ObjReference.pop(IntentEx.uniqueid(getIntent()), "record");
		// A missing record with a known id shows a tip and dismisses. If both are missing, nothing
		// is set up and super.viewDidLoad() is not called.
		if (mRecordModel == null) {
			if (mRecordId != null) {
				UITip.showLongSpanTip(this, TR.translate("Record not found in the local database.Connect to server"));
				dismissModalViewController(this);
			}
		} else {
			// Values are loaded and transformed, and field rows are built, before
			// super.viewDidLoad(), so the table has its data from the start.
			mRecordModel.load();
			mRecordModel.transformValues();
			prepareDetailViewFieldGroups();
			super.viewDidLoad();
			setActionBarTitle(mRecordModel.recordLabel());
		}
	}
	
	
	
	@Override public void reload() {
		// The null guard covers a screen whose viewDidLoad found no record.
		if (mRecordModel != null)
			mRecordModel.transformValues();
		super.reload();
	}
	
	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
		if(mRecordModel != null){
			// A record deleted while this screen was hidden closes it.
			if (mRecordModel.isDeleted()) {
				finish();
			} else {
				setActionBarTitle(mRecordModel.recordLabel());
				
				// When a reference editor was opened from here (relatedTo_Mode true), the stored
				// copy is not reloaded, so the in-memory value the editor set is kept for display.
				if (!relatedTo_Mode) {
					mRecordModel.reload();
					relatedTo_Mode = false;
				}
				reload();
			}
		}
	}
	
	
	@Override
	public int tableview_numberOfRowsInSection(UITableView tableView, int section) {
		return mFieldGroups.size();
	} 

	@SuppressWarnings("deprecation")
	@Override
	public UITableViewCell tableview_cellForRowAtIndexPath(UITableView tableView,
			UIIndexPath indexPath, View reusedView) {
		ModuleFieldModel fieldModel = mFieldGroups.get(indexPath.row());
		UITableViewCell cell = getValidCell(
				reusedView,
				Style.Subtitle);
		// Date and datetime fields that are not time types go through convertToVtigerDateFormat,
		// and any exception, such as a parse failure, shows the raw label instead. Other values
		// are HTML-decoded, and a null label gives null text.
		if ((fieldModel.isDateType()) || (fieldModel.isDateTimeType())) {
			if (!fieldModel.isTimeType()) {
				try {
					cell.setTextLabel(convertToVtigerDateFormat(fieldModel));
				} catch (Exception e) {
					cell.setTextLabel(fieldModel.valueLabel());
				}
			} else {
				String nonDateTime = fieldModel.valueLabel();
				if (nonDateTime != null) {
					Spanned decoded = Html.fromHtml(nonDateTime);
					cell.setTextLabel(decoded.toString());
				} else {
					cell.setTextLabel(null);
				}
			}
		} else {
			String otherString = fieldModel.valueLabel();
			if (otherString != null) {
				Spanned decoded = Html.fromHtml(otherString);
				cell.setTextLabel(decoded.toString());
			} else {
				cell.setTextLabel(null);
			}
		}
		cell.setDetailTextLabel(fieldModel.label());
		return cell;
	}
	
	
	
	@Override
	public void tableview_didSelectRowAtIndexPath(
			UITableView tableView, UIIndexPath indexPath) {
		
		ModuleFieldModel fieldModel = mFieldGroups.get(indexPath.row());
		IntentEx nextIntent = ModuleViewFactory.getControllerByFieldModel(this, fieldModel);
		// Fields the factory maps to their own screen open that screen; the rest fall to the
		// detail-view hook, which is empty in the base class.
		if (nextIntent != null) {
			startActivity(nextIntent);
		} else {
			tableview_didSelectRowAtIndexPath_inDetailView(tableView, indexPath);
		}
	}
	
	
	
	
	/**
	 * === DETAIL VIEW SETTINGS DETAIL === 
	 */
	
	
	protected void prepareDetailViewFieldGroups() {
		// Rows are built only while the list is empty, so repeated calls never duplicate them.
		if (mFieldGroups.size() == 0) {
			prepareDetailViewFieldGroupsBasic();
		}
	}
	
	
	protected void prepareDetailViewFieldGroupsBasic() {
		// Three passes give a stable order, with contains() keeping each field once: mandatory
		// editable fields, then other editable ones, then the rest. Example: A is mandatory and
		// editable, B is read-only and C is editable, which gives A, C, B.
		for (FieldModel fieldModel : mRecordModel.fields()) {
			ModuleFieldModel moduleField = ((ModuleFieldModel)fieldModel);
			if (moduleField.mandatory() && moduleField.editable()) {
				if (!mFieldGroups.contains(moduleField))
					mFieldGroups.add(moduleField);
			}
		}
		for (FieldModel fieldModel : mRecordModel.fields()) {
			ModuleFieldModel moduleField = ((ModuleFieldModel)fieldModel);
			if (moduleField.editable()) {
				if (!mFieldGroups.contains(moduleField))
					mFieldGroups.add(moduleField);
			}
		}
		for (FieldModel fieldModel : mRecordModel.fields()) {
			ModuleFieldModel moduleField = ((ModuleFieldModel)fieldModel);
			if (!mFieldGroups.contains(moduleField))
				mFieldGroups.add(moduleField);
		}
	}

	@Override
	protected ModuleFieldModel validateMandatoryValues() {	
		// Fields are checked in fields() order, and the first mandatory one without a value is
		// returned for the alert.
		for (FieldModel fieldModel : mRecordModel.fields()) {
			ModuleFieldModel moduleField = ((ModuleFieldModel)fieldModel);
			if (moduleField.mandatory() && (!moduleField.hasValue())) {
				return moduleField;
			}
		}
		return null;
	}
	
	
	
	/**
	 * === DETAIL VIEW ACTIONBAR SETTINGS DETAIL === 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		if(mRecordModel != null){
			// Edit is offered only when the record label is not "Untitled" in any letter case and
			// the module is editable. Returning false when there is no record hides the menu.
			if ((!(mRecordModel.recordLabel().equalsIgnoreCase("Untitled")))&&isRecordEditable()) {
				
				MenuItem actionItem = menu.add(Menu.NONE, OPTION_MENU_EDIT_ID, menu.size(), TR.translate("Edit"));
				actionItem.setIcon(R.drawable.detailview_edit);
				actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == OPTION_MENU_EDIT_ID) {
			IntentEx intent = new IntentEx(this, ModuleEditViewController.class);
			ObjReference.push(intent.uniqueid(), "record", mRecordModel);
			// true makes the edit screen's save callback skip opening another detail view, so
			// saving returns here.
			ObjReference.push(intent.uniqueid(), "parentIsDetailView",true);
			startActivity(intent);
		}
		// Every item reports as handled, including items other than Edit.
		return true;
	}
	
	

	/**
	 * Returns the raw value when the login has no date format or the field is neither date nor
	 * datetime. A ParseException goes to the caller. Datetime input uses "yyyy-MM-dd HH:mm" and is
	 * rendered as serverFormat plus " HH:mm".
	 */
	public String convertToVtigerDateFormat(ModuleFieldModel fieldModel) throws ParseException {
	    Date date = null;
	    LoginModel login = LoginModel.activeLogin();
	    // A null or empty format leaves the raw value as it is, though the value is still parsed
	    // first and a bad value still throws.
	    String serverFormat = login.dateFormat();
	    SimpleDateFormat sdf2=null;
	    String newdate=fieldModel.valueLabel();
	    if(fieldModel.isDateType()){
    	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	    date = sdf.parse(fieldModel.valueLabel());
    	    if ((serverFormat != null) && (!serverFormat.isEmpty())) {
    	    	sdf2 = new SimpleDateFormat(serverFormat);
    	    	newdate = sdf2.format(date);
    	    }
	    }else if(fieldModel.isDateTimeType()){
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    	    date = sdf.parse(fieldModel.valueLabel());
    	    if ((serverFormat != null) && (!serverFormat.isEmpty())) {
    	    	// The time part is appended to the login format: "dd-MM-yyyy" becomes "dd-MM-yyyy
    	    	// HH:mm", so the minutes survive the conversion.
    	    	sdf2 = new SimpleDateFormat(serverFormat + " HH:mm");
    	    	newdate = sdf2.format(date);
    	    }
	    }
	   	
	    return newdate; 
	}
	
	@Override
	public void onBackPressed() {
		Object parentIsDetailView = ObjReference.pop(IntentEx.uniqueid(getIntent()), "parentIsDetailView");
		// The pop consumes the flag. When it is absent or true, Back just finishes. When it is
		// false, as pushed by a save from a screen that was not a detail view, the module's list
		// view opens before this screen finishes.
		boolean backFromEdit = (parentIsDetailView == null) ? false : (Boolean)parentIsDetailView;
		if (parentIsDetailView != null) {
			if(!backFromEdit){
	 			IntentEx nextIntent =ModuleViewFactory.getController(
						this, 
						ModuleViewFactory.ControllerType.List, 
						mRecordModel.moduleModel(), 
						null);
				startActivity(nextIntent);																
			}
		}
		finish();
	}	
}
