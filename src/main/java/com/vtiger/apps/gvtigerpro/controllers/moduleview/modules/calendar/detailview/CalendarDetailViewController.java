/*
 * Shows calendar records, treating an id that starts with "1x" as a task and any other id as an
 * event. It builds the row list from basic, time and info fields and then removes the fields
 * specific to the other kind. During mandatory-field validation it also derives an event's
 * duration from its start and end. For tasks it hides the activitytype row, and its Edit action
 * opens CalendarEditViewController.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.detailview;

import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.vtiger.apps.gvtigerpro.common.Date;
import com.vtiger.apps.gvtigerpro.common.IntentEx;
import com.vtiger.apps.gvtigerpro.common.ObjReference;
import com.vtiger.apps.gvtigerpro.common.Strings;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview.ModuleDetailViewController;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.editview.CalendarEditViewController;
import com.vtiger.apps.gvtigerpro.models.generic.FieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;

import java.util.Arrays;
import java.util.List;

public class CalendarDetailViewController extends ModuleDetailViewController {

	@Override	
	protected void prepareDetailViewFieldGroups() {
		// Builds the list only the first time, while it is still empty.
		if(mFieldGroups.size() <= 0) {
			List<String> basicFields, timeFields;
			// A task gets taskstatus and only start and due times. An event gets activitytype,
			// eventstatus, an end time and duration fields.
			if(mRecordModel.getId().toString().startsWith("1x")) {
				basicFields = Arrays.asList(new String[] {
					"subject", "location", "taskstatus", "taskpriority",
				});
				
				timeFields = Arrays.asList(new String[] {
						"date_start", "time_start", "due_date",
				});
				
			} else {
				basicFields = Arrays.asList(new String[] {
						"subject", "activitytype", "location", "eventstatus", "taskpriority",
					});
				
				timeFields = Arrays.asList(new String[] {
						"date_start", "time_start", "due_date", "time_end", "duration_hours",
						"duration_minutes",
				});
			}
			
			List<String> infoFields = Arrays.asList(new String[] {					
					"parent_id", "contact_id",
			});
			
			
			// The loop order fixes the row order: basic fields, then time fields, then info
			// fields. Fields that the record lacks are skipped.
			for(String name : basicFields) {
				ModuleFieldModel fieldModel = (ModuleFieldModel)mRecordModel.field(name);
				if(fieldModel != null) {
					mFieldGroups.add(fieldModel);
				}
			}
			
			for(String name : timeFields) {
				ModuleFieldModel fieldModel = (ModuleFieldModel)mRecordModel.field(name);
				if(fieldModel != null) {
					mFieldGroups.add(fieldModel);
				}
			}
			
			for(String name : infoFields) {
				ModuleFieldModel fieldModel = (ModuleFieldModel)mRecordModel.field(name);
				if(fieldModel != null) {
					mFieldGroups.add(fieldModel);
				}
			}
			
			// The base preparation runs before the pruning below, so any fields it adds are pruned
			// too.
			super.prepareDetailViewFieldGroupsBasic();			
			
			if(mRecordModel.getId().toString().startsWith("1x")) {
				// Remove event specific fields from field groups for a task
				for(int i = 0; i < mFieldGroups.size(); i++) {
					ModuleFieldModel fieldModel = mFieldGroups.get(i);					
					String eventSpecificFields[] = mRecordModel.moduleModel().eventSpecificFields();
					for(String name : eventSpecificFields) {
						if(fieldModel.name().equalsIgnoreCase(name)) {
							mFieldGroups.remove(fieldModel);
							i--;
						}
					}
				}
			} else {
				// Remove task specific fields from field groups for an event
				for(int i = 0; i < mFieldGroups.size(); i++) {
					ModuleFieldModel fieldModel = mFieldGroups.get(i);					
					String todoSpecificFields[] = mRecordModel.moduleModel().todoSpecificFields();
					for(String name : todoSpecificFields) {
						if(fieldModel.name().equalsIgnoreCase(name)) {
							mFieldGroups.remove(fieldModel);
							i--;
						}
					}
				}
			}			
		}
	}
	
	@Override
	protected ModuleFieldModel validateMandatoryValues() {
		// Both status fields are left out of the generic mandatory loop. Afterwards only the one
		// for the record's kind is checked.
		ModuleFieldModel eventStatusFieldModel = (ModuleFieldModel)mRecordModel.field("eventstatus");
		ModuleFieldModel taskStatusFieldModel = (ModuleFieldModel)mRecordModel.field("taskstatus");
		
		String dateStartString = (String) mRecordModel.field("date_start").value();
		String timeStartString = (String) mRecordModel.field("time_start").value();
		String dateEndString   = (String) mRecordModel.field("due_date").value();
		String timeEndString   = null;
		
		// Only time_end may be missing. A missing field ends in the NullPointerException caught
		// here, which leaves timeEndString null.
		try {
			timeEndString = (String) mRecordModel.field("time_end").value();
		} catch (NullPointerException ex){
			// Record has no time_end field
		}
				
		// A missing time counts as midnight.
		if ( Strings.empty(timeStartString) ) {
			timeStartString = "00:00:00";
		}
		
		if ( Strings.empty(timeEndString) ) {
			timeEndString   = "00:00:00";
		}
		
		if (!Strings.empty(dateStartString) && !Strings.empty(timeStartString)) {
			if(! mRecordModel.getId().toString().startsWith("1x")) {
				long dateTimeEndMillis     = Date.toTimeInMillis(dateEndString, timeEndString);
				long dateTimeStartMillis   = Date.toTimeInMillis(dateStartString, timeStartString);
				
				// This is the event length in seconds.
				long diffTimeInterval = (dateTimeEndMillis - dateTimeStartMillis) / 1000;
				
				// Time intervals not divisible by 10 are rounded to a number divisible by 10
				if(diffTimeInterval % 10 != 0) {
					// A positive remainder always rounds up to the next multiple of 10. For
					// example, 3607 gives (3607+5)/10 = 361.2, which rounds to 361, so the result
					// is 3610.
					diffTimeInterval = (long)(Math.round((diffTimeInterval+5d)/10d)*10d);
				}
				
				// For example, 5430 s gives 1 hour and (5430 % 3600) / 60 = 30 minutes. For 3610 s
				// it gives 1 hour and 0 minutes.
				long durationHours      = diffTimeInterval / 3600;
				long durationMinutes    = (diffTimeInterval % 3600) / 60;
							
				((ModuleFieldModel)mRecordModel.field("duration_hours")).setValue(Long.toString(durationHours));
				((ModuleFieldModel)mRecordModel.field("duration_minutes")).setValue(Long.toString(durationMinutes));
			}
		}
		
		// Returns the first mandatory field without a value, in the order given by fields().
		for(FieldModel field : mRecordModel.fields()) {
			ModuleFieldModel model = (ModuleFieldModel)field;			
			if(model.mandatory() && model.hasValue() == false && model != eventStatusFieldModel && model != taskStatusFieldModel) {
				return model;
			}
		}
		// A null return means every check passed.
		if(mRecordModel.getId().toString().startsWith("1x")) {
			// Verify task status field
			if(! taskStatusFieldModel.hasValue()) {
				return taskStatusFieldModel;
			}
		} else {
			// Verify event status field
			if(! eventStatusFieldModel.hasValue()) {
				return eventStatusFieldModel;
			}
		}
		return null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Edit opens the calendar edit view. The record and the parentIsDetailView flag are
		// handed over through ObjReference, keyed by the intent's unique id. Every item is
		// reported as handled.
		if(item.getItemId() == OPTION_MENU_EDIT_ID) {			
			IntentEx intent = new IntentEx(this, CalendarEditViewController.class);
			ObjReference.push(intent.uniqueid(), "record", mRecordModel);
			ObjReference.push(intent.uniqueid(), "parentIsDetailView", true);
			startActivity(intent);
		}
		return true;
	}
	
	@Override
	public UITableViewCell tableview_cellForRowAtIndexPath(
			UITableView tableView, UIIndexPath indexPath, View reuseView) {
		UITableViewCell cell;
		
		ModuleFieldModel model = mFieldGroups.get(indexPath.row());
		
		// For a task the activitytype row is replaced by a hidden cell. Every other row is built
		// by the base class.
		if(mRecordModel.getId().toString().startsWith("1x")) {
			if(model.name().equals("activitytype")) {
				cell = new UITableViewCell(this, UITableViewCell.Style.Subtitle, reuseView);
				cell.hide();
				
				return cell;
			}
		}
		
		cell = super.tableview_cellForRowAtIndexPath(tableView, indexPath, reuseView);
		
		return cell;
	}
}
