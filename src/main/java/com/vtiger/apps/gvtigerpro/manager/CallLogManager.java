package com.vtiger.apps.gvtigerpro.manager;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.vtiger.apps.gvtigerpro.common.JSON;
import com.vtiger.apps.gvtigerpro.common.PhoneCallReceiver;
import com.vtiger.apps.gvtigerpro.common.ResultSet;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.libs.android.uikit.views.UITip;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.codehaus.jackson.JsonNode;

/**
 * Matches phone numbers against locally stored CRM records and logs calls as Calendar events. The
 * last match (module, id, label) is kept in instance fields and read by createCalendarEvent and
 * alertUser.
 */
public class CallLogManager {

	protected static CallLogManager singletonInstance = null;
	protected static ModuleModel calendarModel;
	protected String mModuleName;
	protected String mRecordId;
	protected String mRecordLabel;

	// singleton for object creation
	public static CallLogManager defaultManager() {
		if (singletonInstance == null) {
			singletonInstance = new CallLogManager();
		}
		return singletonInstance;
	}

	/**
	 * function to make a crm lookup for a particular phone number provided the module name in which we expect the number to be present
	 *
	 * @param	phoneNumber: phone number to be searched
	 * @param	moduleName: module name in which the lookup is to be performed
	 * @return	true if the number is present in the crm false otherwise
	 */
	public boolean performCRMLookup(String phoneNumber, String moduleName) {

		ModuleModel module = ModuleModel.modelWithName(moduleName);

		if (phoneNumber != null && phoneNumber.length() != 0 && module != null) {
			// filter out extra symbols and compare only the last 10 digits
			String inNumber = phoneNumber.replaceAll("\\D+", "");
			int comparedDigits = 10;
			// Example: "+91 98450-12345" becomes "919845012345", and its last ten digits are
			// "9845012345". Numbers shorter than ten digits are kept whole.
			inNumber = inNumber.substring(Math.max(0, inNumber.length() - comparedDigits));
			// get all phone fields of the module
			ResultSet rs = StoreManager.defaultStore().execute("SELECT * FROM vtiger_module_fields where uitype=11 and moduleId=?", new Object[] {module.getId()});
			List<String> fields = new ArrayList<String>();

			while (rs.next()) {
				fields.add(rs.getString("name"));
			}

			// search the module record table for a record that has this phone number in its fields
			rs = StoreManager.defaultStore().execute(String.format("SELECT * FROM %s", module.offlineTableName()));
			while (rs.next()) {
				for (int i = 0; i < fields.size(); i++) {
					String crmNum = rs.getString(fields.get(i));
					if (crmNum != null && crmNum.length() > 0) {
						crmNum = crmNum.replaceAll("\\D+", "");
						crmNum = crmNum.substring(Math.max(0, crmNum.length() - comparedDigits));
						if (crmNum.equals(inNumber) == true) {
							mRecordId = rs.getString("id");
							mRecordLabel = rs.getString("_recordLabel");
							mModuleName = moduleName;
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * to create a calendar event to link the number with a contact/lead/account
	 *
	 * @param	title: title of the event
	 * @param	startTime: starting time of the event
	 * @param	endTime: end time of the event
	 */
	public void createCalendarEvent(String title, Date startTime, Date endTime) {
		// The Calendar module is held in a static once found. A null result is looked up again on
		// the next call.
		if (calendarModel == null) {
			calendarModel = ModuleModel.modelWithName("Calendar");
		}

		// create a new calendar event with the title end time and start time .. assign it to the module and the contact
		if (calendarModel != null) {
			// Nothing is logged unless call logging is enabled for the active login.
			if (LoginModel.activeLogin().isCallLoggingEnabled()) {
				ModuleRecordModel recordModel = new ModuleRecordModel(calendarModel);
				recordModel = calendarModel.prepareRecordModelWithStructure(false);
				recordModel.setId("1x0");
				recordModel.setDefaults();
				recordModel.setOfflineModified(true);
				recordModel.load();

				// Needs an earlier successful performCRMLookup, because mModuleName is
				// dereferenced below. The title uses the local start time, before the UTC shift.
				title = title + mRecordLabel + " at " + startTime;
				startTime = convertToUtc(startTime);
				endTime = convertToUtc(endTime);

				String contactFieldName, accountFieldName;
				// A matched Contact goes into contact_id; a Lead or Account into parent_id. The
				// other field is left blank.
				if (mModuleName.equals("Contacts")) {
					contactFieldName = "contact_id";
					accountFieldName = "parent_id";
				} else {
					accountFieldName = "contact_id";
					contactFieldName = "parent_id";
				}

				HashMap<String, Object> inMap = new HashMap<String, Object>();
				inMap.put("value", mRecordId);
				inMap.put("label", mRecordLabel);
				JsonNode valNode = JSON.toJsonNode(inMap);

				inMap.put("value", "");
				inMap.put("label", "");
				JsonNode valNodeBlank = JSON.toJsonNode(inMap);

				// fieldsToBeSet and fieldValues are paired by index, so keep them the same length
				// and order.
				String[] fieldsToBeSet = { "subject", "eventstatus", "activitytype", contactFieldName, accountFieldName, "date_start", "time_start", "due_date", "time_end", "duration_hours",
						"recurringtype" };
				Object[] fieldValues = { title, "Held", "Mobile Call", valNode, valNodeBlank, getDate(startTime), getTime(startTime), getDate(endTime), getTime(endTime), "0", "None" };

				for (int i = 0; i < fieldsToBeSet.length; i++) {
					ModuleFieldModel field = (ModuleFieldModel) recordModel.field(fieldsToBeSet[i]);
					field.setValue(fieldValues[i]);
				}

				// Saving goes through the network client, so it runs off the main thread. The
				// saved result is not used.
				AsyncTask<ModuleRecordModel, Void, ModuleRecordModel> task = new AsyncTask<ModuleRecordModel, Void, ModuleRecordModel>() {

					@Override
					protected ModuleRecordModel doInBackground(ModuleRecordModel... records) {
						return VtigerManager.defaultManager().saveModuleRecord(records[0]);
					}

					@Override
					protected void onPostExecute(ModuleRecordModel result) {
					}
				};

				task.execute(recordModel);

			}
		}

	}

	/**
	 * Formats in the default time zone. Since the date was shifted by convertToUtc, this yields
	 * the UTC calendar date.
	 */
	public String getDate(Date inDate) {
		String outDate = null;
		if (inDate != null) {
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			outDate = dateFormat.format(inDate);
		}
		return outDate;
	}

	public String getTime(Date inDate) {
		String outTime = null;
		if (inDate != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(inDate);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minutes = calendar.get(Calendar.MINUTE);
			int seconds = calendar.get(Calendar.SECOND);

			// Parts are not zero-padded: 9:05:03 comes out as "9:5:3".
			outTime = hour + ":" + minutes + ":" + seconds;
		}
		return outTime;
	}

	public Date convertToUtc(Date inDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(inDate);

		TimeZone tz = calendar.getTimeZone();

		int offset = tz.getRawOffset();
		// DST is judged at the current moment, not at inDate, so a date on the other side of a DST
		// change is shifted by today's offset.
		if (tz.inDaylightTime(new Date())) {
			offset = offset + tz.getDSTSavings();
		}

		// Example: UTC+5:30 gives 19,800,000 ms, which is 5 hours and 30 minutes to subtract.
		// Negative offsets add instead, because integer division keeps the sign.
		int offsetHrs = offset / 1000 / 60 / 60;
		int offsetMins = offset / 1000 / 60 % 60;
		calendar.add(Calendar.HOUR_OF_DAY, (-offsetHrs));
		calendar.add(Calendar.MINUTE, (-offsetMins));

		return calendar.getTime();
	}

	/**
	 * function to look for a particular number in the phone book
	 *
	 * @param	phoneNumber: phone number to look up
	 * @return	true if the phone number is saved in the phone book false otherwise
	 */
	public boolean performPhonebookLookup(String phoneNumber) {

		if (phoneNumber != null && phoneNumber.length() != 0) {
			Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

			String[] projection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };

			Cursor cur = PhoneCallReceiver.getContext().getContentResolver().query(lookupUri, projection, null, null, null);

			if (cur != null) {
				// Only the existence of a match matters. The cursor is closed before returning.
				boolean found = cur.moveToFirst();
				cur.close();
				if (found) {
					return true;
				}
			}

		}
		return false;
	}

	public void alertUser(String message) {
		// Appends the label of the last CRM match, or "null" if there was none.
		message = message + " : " + mRecordLabel;
		UITip.showLongSpanTip(PhoneCallReceiver.getContext(), message);
	}

}
