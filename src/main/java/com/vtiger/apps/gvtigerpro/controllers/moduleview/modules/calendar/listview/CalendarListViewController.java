package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.listview;

import android.graphics.Color;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vtiger.apps.gvtigerpro.common.IntentEx;
import com.vtiger.apps.gvtigerpro.common.Log;
import com.vtiger.apps.gvtigerpro.common.ObjReference;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.ModuleViewFactory;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview.ModuleListViewController;
import com.vtiger.apps.gvtigerpro.models.filter.FilterModel;
import com.vtiger.apps.gvtigerpro.models.generic.FieldModel;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.views.UISectionTableView;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CalendarListViewController extends ModuleListViewController 
	implements UISectionTableView.Datasource, UISectionTableView.Delegate {
	
	protected static final int OPTION_MENU_OVERDUE_CALENDAR_LIST_VIEW = 107;
	protected static final int OPTION_MENU_ADD_TODO = 108;
	protected static final int OPTION_MENU_ADD_EVENT = 109;
	/**
	 * Date keys of mRecordsMap in display order, so section n shows the records under the nth key;
	 * null until initRecordsMap first runs.
	 */
	List<String> mKeysForRecordMap;
	/**
	 * False lists records assigned to the logged-in user, true lists records assigned to anyone
	 * else; it drives the title, the where clause and the menu wording.
	 */
	protected boolean mSharedCalendar = false;
	int mCellCounter = 0;
	/**
	 * Start-date label to the records on that date, in the order targetRecordModels returned them.
	 */
	HashMap<String, List<ModuleRecordModel>> mRecordsMap;

	public CalendarListViewController() {
		mRecordsMap = new HashMap<String, List<ModuleRecordModel>>();
	}
	
	public boolean isSeparator(UIIndexPath indexPath) { return false; }

	public boolean isValue1(UIIndexPath indexPath) { return false; }

	public boolean isValue2(UIIndexPath indexPath) { return false; }

	public int numberOfCellTypes() { return 2; }

	@Override
	protected List<String> filterSelectFields() {
		// date_start is the grouping key and time_start fills each row's subtitle, so both must be
		// fetched.
		String[] fieldsToSelect = { "date_start", "time_start", "due_date", "time_end", "createdtime", "modifiedtime" };
		return Arrays.asList(fieldsToSelect);
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		if(mSharedCalendar) {
			this.setActionBarTitle(TR.translate("Shared Calendar"));
		} else {
			this.setActionBarTitle(TR.translate("My Calendar"));
		}
	}

	@Override
	public void viewDidUnload() {
		super.viewDidUnload();
		// With retained state the grouping survives; otherwise it is dropped, and the null check
		// covers an unload before initRecordsMap ever built the key list.
		if(!mRetainState) {
			mRecordsMap.clear();
			if(mKeysForRecordMap != null) {
				mKeysForRecordMap.clear();
			}
		}
	}

	@Override
	public UITableView initTableView() {
		return new UISectionTableView(this, this, this);
	}

	@Override
	protected void initModelsCallback(List<ModuleRecordModel> result) {
		super.initModelsCallback(result);
		mListRecords = result;
	}
	
	/**
	 * Appends each target record to the list for its date_start label and then rebuilds the key
	 * list; it never clears the map, so callers empty it first, as reload() does, or records would
	 * be listed twice.
	 */
	public void initRecordsMap() {
		for(ModuleRecordModel recordModel : targetRecordModels()) {
			recordModel.transformValues();
			String dateValue = ((ModuleFieldModel)
					recordModel.field("date_start")).valueLabel();
			List<ModuleRecordModel> recordModelGroupItems;
			// group records by date
			
			if(mRecordsMap.containsKey(dateValue)) {
				recordModelGroupItems = mRecordsMap.get(dateValue);
			} else {
				recordModelGroupItems = new ArrayList<ModuleRecordModel>();
			}
				
			recordModelGroupItems.add(recordModel);
			mRecordsMap.put(dateValue, recordModelGroupItems);
		}
		mKeysForRecordMap = new ArrayList<String>(mRecordsMap.keySet());
		sortKeysForRecordMap();
	}
	
	/**
	 * Keys are yyyy-MM-dd strings, as getDataForHeaderCell parses them, so reverse string order
	 * puts the newest date first.
	 */
	protected void sortKeysForRecordMap() {
		Comparator<String> comparator = Collections.reverseOrder();
		Collections.sort(mKeysForRecordMap, comparator);
	}

	@Override
	protected void setFilterModelOrderByCriteria(FilterModel filterModel) {
		filterModel.addCriteria("date_start DESC", FilterModel.CriteriaType.OrderBy);
	}

	public int sectionedtableView_numberOfSections() {
		// An empty map still yields one section so its header can say no records were found;
		// getSectionRowSize gives that section zero rows.
		return mRecordsMap.isEmpty() ? 1 : mRecordsMap.size();
	}

	public UITableViewCell sectionedtableView_getHeaderCellForSection(
			UITableView tableView, UIIndexPath indexPath, View reuseView) {
		UITableViewCell cell;
		if(mRecordsMap.isEmpty()) {
			cell = this.getValidCell(reuseView, UITableViewCell.Style.Header);
			cell.setTextLabel(TR.translate("No records found."));
		} else {
			cell = this.getValidCell(reuseView, UITableViewCell.Style.Header);
			cell.setTextLabel(getDataForHeaderCell(indexPath.section()));
			cell.setFontColor(Color.WHITE);
			cell.setBackground();
		}
		
		return cell;
	}

	
	/**
	 * Turns the section's key into a weekday name, two spaces, and the date in the login's date
	 * format, falling back to MM-dd-yyyy when that format is null or empty.
	 */
	public String getDataForHeaderCell(int sectionNumber) {
		// get the date of the records by the given sectionNumber 
		String recordsMapKey = mKeysForRecordMap.get(sectionNumber);
		
		Date date = null;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd").parse(recordsMapKey);
		} catch (ParseException e) {
			Log.msg("gvtiger", e.getMessage());
		}
		
		// getWeekdays is indexed from 1 for Sunday with slot 0 empty, while Date.getDay counts
		// Sunday as 0, hence the +1: a Wednesday has getDay 3 and reads slot 4.
		String[] daysString = new DateFormatSymbols().getWeekdays();
		
		String activeDateFormat = LoginModel.activeLogin().dateFormat();
		if(activeDateFormat == null || activeDateFormat.length() == 0) {
			return daysString[date.getDay()+1] + "  " + 
					new SimpleDateFormat("MM-dd-yyyy").format(date);
		} else {
			return daysString[date.getDay()+1] + "  " + 
					new SimpleDateFormat(activeDateFormat).format(date);
		}
	}
	
	/**
	 * Section number picks the date key, the key picks the day's list and the row index picks the
	 * record.
	 */
	public String getDataForNormalCell(int rowIndex, int sectionNumber) {
		//Get the record Model at the given rowIndex at the sectionNumber.
		return mRecordsMap.get(getRecordsMapKey(sectionNumber)).get(rowIndex).recordLabel();
	}
	
	public String getTimeForNormalCell(int rowIndex, int sectionNumber) {
		//Get the record Model at the given rowIndex at the sectionNumber.
		return ((ModuleFieldModel)mRecordsMap.get(getRecordsMapKey(sectionNumber)).get(rowIndex)
				.field("time_start")).valueLabel();
	}
	
	public String getRecordsMapKey(int sectionNumber) {
		// get the date of the records by the given sectionNumber 
		return mKeysForRecordMap.get(sectionNumber);
	}

	public UITableViewCell tableview_cellForRowAtIndexPath(UITableView tableView,
			UIIndexPath indexPath, View reuseView) {
		String message = getDataForNormalCell(indexPath.row(),indexPath.section());
		UITableViewCell cell = this.getValidCell(reuseView, UITableViewCell.Style.Subtitle);
		cell.setTextLabel(message);
		cell.setDetailTextLabel(getTimeForNormalCell(indexPath.row(),indexPath.section()));
		return cell;
	}

	/**
	 * With no records the single placeholder section has no rows; otherwise the row count is the
	 * size of that date's list.
	 */
	public int getSectionRowSize(int sectionNumber) { 
		return mRecordsMap.isEmpty() ? 0 :
				mRecordsMap.get(mKeysForRecordMap.get(sectionNumber)).size();
		
	}

	public void sectionedtableview_didSelectRowAtIndexPath(UITableView tableView,
			UIIndexPath indexPath) {
		//Get the record Model at the given rowIndex at the sectionNumber.
		super.presentDetailView(mRecordsMap.get(mKeysForRecordMap.get(indexPath.section())).get(indexPath.row()));
	}

	public void tableview_didHoldRowAtIndexPath(UITableView tableView,
			UIIndexPath indexPath) {
	}
	@Override
	public void reload() {
		// initRecordsMap appends, so old groups are cleared first; a non-empty map means the key
		// list already exists, which keeps the second clear off a null list.
		if(mRecordsMap.size() > 0) {
			mRecordsMap.clear();
			mKeysForRecordMap.clear();
		}
		initRecordsMap();
		super.reload();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.removeItem(OPTION_MENU_CREATE_ID);
		
		menu.add(Menu.NONE, OPTION_MENU_ADD_TODO, menu.size(), "Add Todo");
		menu.add(Menu.NONE, OPTION_MENU_ADD_EVENT, menu.size(), "Add Event");
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Both items are removed before being added again so each appears once however often the
		// menu is prepared; the toggle is titled with the mode it switches to.
		menu.removeItem(OPTION_MENU_TOGGLE_LIST_VIEW);
		menu.removeItem(OPTION_MENU_OVERDUE_CALENDAR_LIST_VIEW);

		String title;
		if(mSharedCalendar) {
			title = TR.translate("My Calendar");
		} else {
			title = TR.translate("Shared Calendar");
		}
		
		menu.add(Menu.NONE, OPTION_MENU_TOGGLE_LIST_VIEW, menu.size(), title);
		menu.add(Menu.NONE, OPTION_MENU_OVERDUE_CALENDAR_LIST_VIEW, menu.size(), 
								TR.translate("Overdue Calendar"));
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Only this exact class handles the list-view toggle here. Subclasses call super and handle it
		// themselves, so the exact-name check stops the toggle from running twice.
		boolean classNameEndsWith = getClass().getName().endsWith(".CalendarListViewController");
		if(item.getItemId() == OPTION_MENU_TOGGLE_LIST_VIEW && classNameEndsWith) {
			if(mSharedCalendar) {
				setActionBarTitle(TR.translate("My Calendar"));
				mSharedCalendar = false;
			} else {
				setActionBarTitle(TR.translate("Shared Calendar"));
				mSharedCalendar = true;
			}
			// The flag flips before initModels reloads, so the new query is built by
			// setFilterModelWhereCriteria for the new mode.
			mToggleMode = true;
			initModels();
		} else if(item.getItemId() == OPTION_MENU_OVERDUE_CALENDAR_LIST_VIEW) {
			IntentEx intent = new IntentEx(this, OverdueCalendarListViewController.class);
			// The Calendar module is handed to the new screen through ObjReference under the
			// intent's unique id.
			ObjReference.push(intent.uniqueid(), "module", 
					ModuleModel.modelWithName("Calendar"));
			startActivity(intent);
		} else if(item.getItemId() == OPTION_MENU_ADD_TODO) {
			addCalendarRecord("todo");
		} else if(item.getItemId() == OPTION_MENU_ADD_EVENT) {
			addCalendarRecord("event");
		}
		return true;
	}
	
	@Override
	protected void setFilterModelWhereCriteria(FilterModel filterModel) {
		if(mSharedCalendar) {
			// Matches the login's user id inside the assigned_user_id text, written with the 19x
			// prefix and followed by a label key; shared mode uses NOT like, so the two modes
			// split records between this user and everyone else.
			String whereCondition = "assigned_user_id NOT like '%\"19x" + LoginModel.activeLogin().userId() + "\",\"label\":%'";
			filterModel.addCriteria(whereCondition, FilterModel.CriteriaType.Where);
		} else {
			String whereCondition = "assigned_user_id like '%\"19x" + LoginModel.activeLogin().userId() + "\",\"label\":%'";
			filterModel.addCriteria(whereCondition, FilterModel.CriteriaType.Where);
		}
	}

	@Override
	protected void refreshRecordList() {
		mListRecords = mModule.filterRecords(getFilterModel(), false);
	}
	
	protected void addCalendarRecord(String activityType) {
		ModuleRecordModel recordModel = mModule.prepareRecordModelWithStructure(false);
		recordModel.setDefaults();
		recordModel.setOfflineModified(true);
		
		if(activityType.equals("todo")) {
			FieldModel activityTypeField = recordModel.field("activitytype");
			if(activityTypeField != null) {
				((ModuleFieldModel)activityTypeField).setValue("Task");
			}
			recordModel.setId("1x0");
			recordModel = removeEventFields(recordModel);
		} else {
			recordModel.setId("18x0");
			recordModel = removeTodoFields(recordModel);
		}

		IntentEx intent = ModuleViewFactory.getController(this, ModuleViewFactory.ControllerType.Create, mModule, recordModel, mParentRecord);
		startActivity(intent);
		finish();
	}
	
	protected ModuleRecordModel removeEventFields(ModuleRecordModel recordModel) {
		List<FieldModel> fields = recordModel.fields();
		String[] eventSpecificFields = mModule.eventSpecificFields();
		// After a deletion k steps back so the field now in slot k is checked: with fields a, b, c
		// and b event-specific, b goes at k=1, then c is read at 1.
		for (int k =0 ; k < fields.size(); k++) {
			ModuleFieldModel fieldModel = (ModuleFieldModel) fields.get(k);
			for(String eventSpecificField : eventSpecificFields) {
				if(fieldModel.name().equals(eventSpecificField)) {
					recordModel.deleteField(k);
					k--;
				}
			}
		}
		return recordModel;
	}
	
	protected ModuleRecordModel removeTodoFields(ModuleRecordModel recordModel) {
		List<FieldModel> fields = recordModel.fields();
		String[] todoSpecificFields = mModule.todoSpecificFields();
		for (int k =0 ; k < fields.size(); k++) {
			ModuleFieldModel fieldModel = (ModuleFieldModel) fields.get(k);
			for(String todoSpecificField : todoSpecificFields) {
				if(fieldModel.name().equals(todoSpecificField)) {
					recordModel.deleteField(k);
					k--;
				}
			}
		}
		return recordModel;
	}

}
