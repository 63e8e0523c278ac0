/*
 * Lists calendar records that start or are due today, split into the user's own records and
 * everyone else's like the parent list. getFilterModel adds a today condition and a page limit to
 * the parent's filter model, setFilterModelWhereCriteria adds the date together with the
 * assigned-user match, and the menu toggle is retitled with Today's wording and handled in this
 * class.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.listview;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vtiger.apps.gvtigerpro.common.Date;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.models.filter.FilterModel;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;

public class TodaysCalendarListViewController extends CalendarListViewController {
	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		if(mSharedCalendar) {
			setActionBarTitle(TR.translate("Shared Today's Calendar"));
		} else {
			setActionBarTitle(TR.translate("My Today's Calendar"));
		}
	}

	@Override
	protected FilterModel getFilterModel() {
		FilterModel filterModel = super.getFilterModel();
		// Today is formatted yyyy-MM-dd from the current time; records match when either start or
		// due date equals it.
		String date = Date.toString(System.currentTimeMillis(), "yyyy-MM-dd");
		filterModel.addCriteria(String.format("(date_start='%s' OR due_date='%s')", date, date), FilterModel.CriteriaType.Where);
		// Pages hold 50 records: page 0 asks for 0,50 and page 2 for 100,50.
		int offset = mCurrentPage*50;
		int limit = 50;
		filterModel.addCriteria(String.format("%d,%d", offset, limit), FilterModel.CriteriaType.Limit);
		return filterModel;
	}

	@Override
	protected void setFilterModelWhereCriteria(FilterModel filterModel) {
		String date = Date.toString(System.currentTimeMillis(), "yyyy-MM-dd");
		String assignedToCondition;
		// As in the parent, shared mode negates the match on the user's id.
		if(mSharedCalendar) {
			assignedToCondition = "assigned_user_id not like '%\"19x" + LoginModel.activeLogin().userId() + "\",\"label\":%'";
		} else {
			assignedToCondition = "assigned_user_id like '%\"19x" + LoginModel.activeLogin().userId() + "\",\"label\":%'";
		}
		String where = String.format("(date_start='%s' OR due_date='%s') AND %s", date, date, assignedToCondition);
		filterModel.addCriteria(where, FilterModel.CriteriaType.Where);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.removeItem(OPTION_MENU_OVERDUE_CALENDAR_LIST_VIEW);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The toggle is rebuilt here with Today's wording, replacing the one the parent just added.
		menu.removeItem(OPTION_MENU_TOGGLE_LIST_VIEW);
		
		String title;
		if(mSharedCalendar) {
			title = TR.translate("My Today's Calendar");
		} else {
			title = TR.translate("Shared Today's Calendar");
		}
		
		// The toggle is titled with the mode it switches to.
		menu.add(4, OPTION_MENU_TOGGLE_LIST_VIEW, menu.size(), title);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// The parent ignores the toggle for subclasses because of its class-name check, so it is
		// handled here.
		if(item.getItemId() == OPTION_MENU_TOGGLE_LIST_VIEW) {
			if(mSharedCalendar) {
				setActionBarTitle(TR.translate("My Today's Calendar"));
				mSharedCalendar = false;
			} else {
				setActionBarTitle(TR.translate("Shared Today's Calendar"));
				mSharedCalendar = true;
			}
			mToggleMode = true;
			// The flag flips before initModels so the reload is built for the new mode.
			initModels();
		}
		return true;
	}
	
}
