/*
 * Builds an IntentEx for the screen that should display a module, choosing a module-specific
 * controller class from the module name and the requested ControllerType. Where no specific class
 * matches, it falls back to the generic list, detail or edit controller. Objects the target screen
 * needs are not put into intent extras. Instead they are pushed into ObjReference under the
 * intent's uniqueid, with keys such as "module", "record", "parentRecord" and
 * "parentIsDetailView". getControllerByFieldModel resolves the record that a reference field
 * points to and reuses getController to open its detail screen.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview;

import android.content.Context;

import com.vtiger.apps.gvtigerpro.common.IntentEx;
import com.vtiger.apps.gvtigerpro.common.ObjReference;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview.ModuleDetailViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview.ModuleEditViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview.ModuleListViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.accounts.detailview.AccountsDetailViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.accounts.editview.AccountsEditViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.detailview.CalendarDetailViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.editview.CalendarEditViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.listview.CalendarListViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.listview.TodaysCalendarListViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.comments.detailview.CommentsDetailViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.comments.editview.CommentsEditViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.contacts.detailview.ContactsDetailViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.contacts.editview.ContactsEditViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.contacts.listview.ContactsListViewcontroller;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.emails.detailview.EmailsDetailViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.leads.detailview.LeadsDetailViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.leads.editview.LeadsEditViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.leads.listview.LeadsListViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.potentials.listview.PotentialsListViewController;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;

import org.codehaus.jackson.JsonNode;

/**
 * Basic Factory class to manage all kind of the module view
 * controller. This class generates an object according to the
 * type and module model it is initialized with.
 */
public class ModuleViewFactory {
	
	// ===============================================================
	// Inner types
	// ================================================================
	
	/**
	 * Different controller type.
	 */
	public enum ControllerType { Create, Detail, List, QuickAction,
								 CalendarListAll, CalendarListMonthly,
								 CalendarListDay, CalendarListToday};
	
	// ===============================================================
	// Public static methods.
	// ================================================================

	public static IntentEx getController(Context context, ControllerType type, ModuleModel moduleModel, Object initModel, Object... args) {
		// Handles only List, Detail, Create and CalendarListToday; for QuickAction,
		// CalendarListAll, CalendarListMonthly and CalendarListDay no branch matches and null is
		// returned.
		String moduleName; 
		IntentEx refIntent = null;
		
		// Get the view controller for list view
		if(type == ControllerType.List){
			moduleName = moduleModel.name();
			// List and Detail compare module names case-sensitively, while Create uses
			// equalsIgnoreCase except for Calendar; for example "leads" opens the generic list
			// controller but LeadsEditViewController for Create.
			if ("Calendar".equals(moduleName)){
				refIntent = getIntent(context, CalendarListViewController.class);
			}else if ("Leads".equals(moduleName)) {
				refIntent = getIntent(context, LeadsListViewController.class);
			}else if ("Contacts".equals(moduleName)) {
				refIntent = getIntent(context, ContactsListViewcontroller.class);
			}else if ("Potentials".equals(moduleName)) {
				refIntent = getIntent(context, PotentialsListViewController.class);
			}else{
				refIntent = getIntent(context, ModuleListViewController.class);
			}
			//set the objects on the reference intent
			ObjReference.push(refIntent.uniqueid(), "module", moduleModel);
			// For lists, initModel is stored as the parent record that the list belongs to, not as
			// a record to show.
			ObjReference.push(refIntent.uniqueid(), "parentRecord", initModel);
			
		}else if(type == ControllerType.Detail){
			moduleName = moduleModel.name();
			if("Calendar".equals(moduleName)){
				refIntent = getIntent(context, CalendarDetailViewController.class);
			}else if ("Accounts".equals(moduleName)) {
				refIntent = getIntent(context, AccountsDetailViewController.class);
			}else if ("ModComments".equals(moduleName)) {
				refIntent = getIntent(context, CommentsDetailViewController.class);
				
				// push the entity record model in reference
				if(args.length > 0) {
					// Only for comments is the first extra argument used, as the record the
					// comment belongs to; with no extra arguments nothing is pushed under
					// "parentRecord".
					ObjReference.push(refIntent.uniqueid(), "parentRecord", args[0]);
				}
			
			}else if ("Contacts".equals(moduleName)) {
				refIntent = getIntent(context, ContactsDetailViewController.class);
				
			}else if("Leads".equals(moduleName)){
				refIntent = getIntent(context, LeadsDetailViewController.class);
			}else if("Emails".equals(moduleName)){
				refIntent = getIntent(context, EmailsDetailViewController.class);

			}else{
				refIntent = getIntent(context, ModuleDetailViewController.class);
			}
			// Every detail screen receives initModel under "record", whatever class was chosen.
			ObjReference.push(refIntent.uniqueid(), "record", initModel);
		}else if(type == ControllerType.Create){
			moduleName = moduleModel.name();
			if ("Accounts".equalsIgnoreCase(moduleName)) {
				refIntent = getIntent(context, AccountsEditViewController.class);
					
			}else if("Contacts".equalsIgnoreCase(moduleName)){
				refIntent = getIntent(context, ContactsEditViewController.class);

			}else if("Leads".equalsIgnoreCase(moduleName)){
				refIntent = getIntent(context, LeadsEditViewController.class);			
			}else if("ModComments".equalsIgnoreCase(moduleName)){
				refIntent = getIntent(context, CommentsEditViewController.class);
				
				// push the entity record model in reference
				if(args.length > 0) {
					ObjReference.push(refIntent.uniqueid(), "parentRecord", args[0]);
				}
			}else if("Calendar".equals(moduleName)){
				refIntent = getIntent(context, CalendarEditViewController.class);
				
			}else{
				refIntent = getIntent(context, ModuleEditViewController.class);
			}
			ObjReference.push(refIntent.uniqueid(), "record", initModel);
			// Edit screens opened through Create are marked as not launched from a detail view.
			ObjReference.push(refIntent.uniqueid(), "parentIsDetailView", false);
		}else if(type == ControllerType.CalendarListToday){
			// This branch never reads the module name, so any module gets the today calendar list;
			// only "module" is pushed, with no parent record.
			refIntent = getIntent(context, TodaysCalendarListViewController.class);
			ObjReference.push(refIntent.uniqueid(), "module", moduleModel);
		}
		return refIntent;
	}
	
	/**
	 * Takes a raw Class so any controller type can be passed without generics.
	 */
	protected static IntentEx getIntent(Context context, @SuppressWarnings("rawtypes") Class klass) {
		return new IntentEx(context, klass);
	}

	/**
	 * Returns null unless the field is a reference field that is not an owner, currency-reference
	 * or folder field, and its value is a JsonNode whose "value" text is non-empty.
	 */
	public static IntentEx getControllerByFieldModel(Context context, ModuleFieldModel fieldModel) {
		IntentEx rv = null;
		if (fieldModel != null && fieldModel.isReferenceType() 
				&& !fieldModel.isOwnerType() && !fieldModel.isCurrencyReferenceType()
				&& !fieldModel.isFolderType()) {
			
			// assign the value object
			Object valueObject = fieldModel.value(true);
			
			// cast the object to json node type
			if (valueObject instanceof JsonNode) {
				
				// The inner "value" node holds the referenced record id; the record's module is
				// found from that id, and the record is then filtered out of that module.
				valueObject = ((JsonNode) valueObject).get("value");
				String value = ((JsonNode) valueObject).getValueAsText();

				// return if value is null
				if(value == null || value.length() == 0) {
					return rv;
				}
				
				// get the module model of the id
				ModuleModel moduleModel = ModuleModel.modelWithRecordId(value);
				
				boolean withStructure = true;
				// The cast (Object) null passes a one-element args array holding null, so a
				// comments detail screen gets a null "parentRecord"; the id is also pushed under
				// "recordId" on the returned intent.
				ModuleRecordModel recordModel = moduleModel.filterRecordWithId(value, withStructure);
				
				// get the intent
				rv = getController(context, ControllerType.Detail, moduleModel, recordModel, (Object) null);
				
				// push the recordID in the reference of intent
				ObjReference.push(rv.uniqueid(), "recordId", value);
			}
		}
		// Null when any of the checks above fails.
		return rv;
	}
}
