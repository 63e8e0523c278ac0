/*
 * Lists overdue calendar records: tasks due today or earlier that are neither Completed nor
 * Cancelled, and other activities ending before now that are neither Held nor Cancelled, grouped
 * by start date with the oldest first. mAssignedToCondition holds the assigned-user part of the
 * where clause; it is set in viewDidLoad and rebuilt whenever the menu toggle flips between the
 * user's own records and everyone else's.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.listview;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vtiger.apps.gvtigerpro.common.DateTimeTZConverter;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.models.filter.FilterModel;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;

import java.util.Collections;

public class OverdueCalendarListViewController extends CalendarListViewController {
	protected String mAssignedToCondition;
	protected static final int OPTION_MENU_CALENDAR_LIST_VIEW = 108;

	@Override
	public void viewDidLoad() {
		// The parent sets a title first; the one set here replaces it.
		super.viewDidLoad();
		if(mSharedCalendar) {
			this.setActionBarTitle(TR.translate("Shared Overdue Calendar"));
			mAssignedToCondition = "not like '%\"19x" + LoginModel.activeLogin().userId() + "\",\"label\":%'";
		} else {
			this.setActionBarTitle(TR.translate("My Overdue Calendar"));
			mAssignedToCondition = "like '%\"19x" + LoginModel.activeLogin().userId() + "\",\"label\":%'";
		}
	}

	@Override
	protected void setFilterModelWhereCriteria(FilterModel filterModel) {
		long millis = System.currentTimeMillis();
		String dateTime = DateTimeTZConverter.getGmtDateTime(millis);
		// The GMT date-time string is split at its space into date and time; tasks compare only
		// due_date, while an event due today counts only once its time_end is earlier than the
		// current time.
		String[] split = dateTime.split(" ");
		String date = split[0];
		String time = split[1];
		filterModel.addCriteria(String.format("((" +
				"(activitytype='Task' AND due_date<='%s' AND taskstatus NOT IN ( 'Completed' ,'Cancelled' )) " +
				" OR " +
				"(activitytype!='Task' AND (due_date<'%s' OR (due_date='%s' AND time_end<'%s')) AND eventstatus NOT IN ( 'Held' , 'Cancelled' ))" +
				") AND assigned_user_id %s)",
				date, date, date, time, mAssignedToCondition), FilterModel.CriteriaType.Where);
	}
	@Override
	protected void setFilterModelOrderByCriteria(FilterModel filterModel) {
		// Oldest first, matching the ascending key sort below.
		filterModel.addCriteria("date_start ASC", FilterModel.CriteriaType.OrderBy);
	}

	@Override
	protected void sortKeysForRecordMap() {
		Collections.sort(mKeysForRecordMap);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		menu.removeItem(OPTION_MENU_ADD_TODO);
		menu.removeItem(OPTION_MENU_ADD_EVENT);
		
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeItem(OPTION_MENU_TOGGLE_LIST_VIEW);
		menu.removeItem(OPTION_MENU_OVERDUE_CALENDAR_LIST_VIEW);
		
		String title;
		if(mSharedCalendar) {
			title = TR.translate("My Overdue Calendar");
		} else {
			title = TR.translate("Shared Overdue Calendar");
		}
		
		menu.add(5, OPTION_MENU_TOGGLE_LIST_VIEW, menu.size(), title);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The parent's toggle branch skips this subclass by its class-name check, so the toggle
		// and its condition are handled here.
		super.onOptionsItemSelected(item);
		if(item.getItemId() == OPTION_MENU_TOGGLE_LIST_VIEW) {
			if(mSharedCalendar) {
				setActionBarTitle(TR.translate("My Overdue Calendar"));
				mAssignedToCondition = "like '%\"19x" + LoginModel.activeLogin().userId() + "\",\"label\":%'";
				mSharedCalendar = false;
			} else {
				setActionBarTitle(TR.translate("Shared Overdue Calendar"));
				mAssignedToCondition = "NOT like '%\"19x" + LoginModel.activeLogin().userId() + "\",\"label\":%'";
				mSharedCalendar = true;
			}
			mToggleMode = true;
			initModels();
		}
		return true;
	}
}
