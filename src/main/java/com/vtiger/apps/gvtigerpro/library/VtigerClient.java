package com.vtiger.apps.gvtigerpro.library;

import android.content.Context;

import com.vtiger.apps.gvtigerpro.application.VtigerApp;
import com.vtiger.apps.gvtigerpro.common.Network;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.models.alert.AlertModel;
import com.vtiger.apps.gvtigerpro.models.companydetails.CompanyDetailsModel;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.apps.gvtigerpro.models.notification.NotificationModel;
import com.vtiger.apps.gvtigerpro.models.search.SearchModel;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Client for the vtiger web services; calls are passed to the ws client class unless the device is offline
 *
 */
public class VtigerClient extends VtigerWSClient {

	/**
	 * Set lazily by saveModuleRecord and fetchCompanyDetails from the application context.
	 */
	protected Context mContext = null;

	/**
	 * Call this method for login and fetching modules about a particular login instance
	 * 
	 * @param login : an instance of login model
	 */
	@Override
	public Object loginAndFetchModules(LoginModel login) {
		Object modules = null;
		if (login.isOffline()) {
			// Offline login succeeds only when the stored credentials verify and the login has an
			// id. The module list then comes from local storage.
			if (login.verifyAuthOffline() && login.hasId()) {
				List<ModuleModel> offlineModules = ModuleModel.retrieveModelsOffline();
				modules = offlineModules;
				ModuleModel.cacheAllModels(offlineModules);
			} else if (!login.hasId()) {
				LoginModel.activeLogin().setValue(TR.translate("Device has no network access."), "failureCause");
			} else {
				LoginModel.activeLogin().setValue(TR.translate("Enter valid credentials"), "failureCause");
			}
		} else {
			modules = super.loginAndFetchModules(login);
		}
		// This is null when an offline login fails, or whatever the web service client returned
		// when online.
		return modules;
	}

	/**
	 * Call this method for fetching all the alerts pertaining to a particular login
	 * 
	 * @return list of alert models, null when offline
	 */
	@Override
	public List<AlertModel> fetchAllAlerts() {
		Context context = VtigerApp.applicationContext();
		List<AlertModel> alerts = null;
		// Offline, the caller gets null, not an empty list.
		if (Network.isOffline(context) == false) {
			alerts = super.fetchAllAlerts();
		}
		return alerts;
	}

	/**
	 * Call this method to get the alert information associated with a particular alert message
	 * 
	 * @param alert: alert model object
	 * @return alert model object
	 */
	@Override
	public AlertModel alertDetailsWithMessage(AlertModel alert) {
		Context context = VtigerApp.applicationContext();
		AlertModel result = null;
		if (Network.isOffline(context) == false) {
			result = super.alertDetailsWithMessage(alert);
		}
		return result;
	}

	/**
	 * Call this method for getting details of a particular record belonging to a module
	 * 
	 * @param recordModel: a record model object
	 * @return record model object with all the information present
	 */
	@Override
	public ModuleRecordModel fetchRecordWithGrouping(ModuleRecordModel recordModel) {
		ModuleRecordModel result;
		if (isOffline() == false) {
			result = super.fetchRecordWithGrouping(recordModel);
		} else {
			result = recordModel;
		}

		return result;
	}

	/**
	 * this method fetches data for syncing of vtiger data with offline storage
	 * 
	 * @param module: module to be synced
	 * @return sync result, null when offline
	 */
	@Override
	public Map<String, Object> syncModuleRecords(ModuleModel module) {
		Map<String, Object> result = null;

		if (isOffline() == false) {
			result = super.syncModuleRecords(module);
		}

		return result;
	}

	/**
	 * Call this method for saving a record model belonging to a module
	 * 
	 * @param record: a record model object to be saved
	 * @return record model object
	 */
	@Override
	public ModuleRecordModel saveModuleRecord(ModuleRecordModel record) {
		// The record is saved locally before any network check, so an edit persists offline and is
		// stored even if the server call then fails.
		record.save();
		if (mContext == null) {
			mContext = VtigerApp.applicationContext();
		}

		// Offline, this returns the same locally saved record.
		return Network.isOffline(mContext) ? record : super.saveModuleRecord(record);
	}

	/**
	 * this method sends an image file to be scanned
	 * 
	 * @param	imageFile: image file to be scanned
	 * @return JsonNode of the scan response, null when offline
	 */
	@Override
	public JsonNode scanImage(File imageFile) {
		Context context = VtigerApp.applicationContext();
		JsonNode result = null;
		if (Network.isOffline(context) == false) {
			result = super.scanImage(imageFile);
		}
		return result;
	}

	@Override
	public List<ModuleRecordModel> searchModuleRecords(SearchModel search) {
		List<ModuleRecordModel> result = null;

		// There is no local search fallback here. Offline returns null.
		if (isOffline() == false) {
			result = super.searchModuleRecords(search);
		}

		return result;
	}

	@Override
	public boolean registerNotificationService(String token, String deviceId) {
		boolean result = false;
		if (isOffline() == false) {
			result = super.registerNotificationService(token, deviceId);
		} else {
			// Offline registration reports false, so GCMIntentService leaves the on-server flag
			// unset.
			result = false;
		}
		return result;
	}

	@Override
	public boolean unRegisterNotificationService(String deviceId) {
		boolean result = false;
		if (isOffline() == false) {
			result = super.unRegisterNotificationService(deviceId);
		} else {
			// Offline unregistration also reports false. GCMIntentService has already cleared its
			// on-server flag by then.
			result = false;
		}
		return result;
	}

	@Override
	public List<NotificationModel> fetchNotificationWorkflows() {
		List<NotificationModel> result = null;
		if (isOffline() == false) {
			result = super.fetchNotificationWorkflows();
		}
		return result;
	}

	@Override
	public JsonNode fetchModuleOwners(String moduleName) {
		JsonNode result = null;
		if (isOffline() == false) {
			result = super.fetchModuleOwners(moduleName);
		}
		return result;
	}

	@Override
	public CompanyDetailsModel fetchCompanyDetails() {
		if (mContext == null) {
			mContext = VtigerApp.applicationContext();
		}

		// Offline yields null rather than cached details.
		return Network.isOffline(mContext) ? null : super.fetchCompanyDetails();
	}
}
