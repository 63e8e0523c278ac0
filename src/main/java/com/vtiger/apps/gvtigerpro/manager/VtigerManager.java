/*
 * Gives app code one shared front for server operations. Every method forwards straight to a
 * single VtigerClient, whose login, sync, record, alert, search, scan, notification and
 * company-detail calls are passed through unchanged. The only logic of its own is the guard in
 * setDebug and the version comparison, which pairs the client's reported server version with
 * VersionComparator.
 */
package com.vtiger.apps.gvtigerpro.manager;

import com.vtiger.apps.gvtigerpro.common.VersionComparator;
import com.vtiger.apps.gvtigerpro.library.VtigerClient;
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

public class VtigerManager {

    /**
     * Set only inside defaultManager(), so every forwarding method relies on instances obtained
     * there.
     */
    protected VtigerClient client;
    
    public void setDebug(boolean debug) {
        // Guarded so that toggling debug before a client exists does nothing rather than fail.
        if(client != null)
            client.debug = debug;
    }
    
    public Object loginAndFetchModules(LoginModel loginModel){
        return client.loginAndFetchModules(loginModel);
    }
    
    public ModuleRecordModel fetchRecordWithGrouping(ModuleRecordModel recordModel){
        return client.fetchRecordWithGrouping(recordModel);
    }
    
    /**
     * The client's server version is the first argument and the given version the second; the
     * meaning of the sign comes from VersionComparator.
     */
    public int compareVersion(String version) {
        return VersionComparator.compare(client.getVtigerVersion(), version);
    }
    
    public Map<String, Object> syncModuleRecords(ModuleModel module) {
        return client.syncModuleRecords(module);
    }
    
    public ModuleRecordModel saveModuleRecord(ModuleRecordModel recordModel){
        return client.saveModuleRecord(recordModel);
    }
    
    public List<AlertModel> fetchAllAlerts(){
        return client.fetchAllAlerts();
    }
    
    public AlertModel alertDetailsWithMessage(AlertModel alertModel){
        return client.alertDetailsWithMessage(alertModel);
    }
    
    public List<ModuleRecordModel> fetchRecordsWithGrouping(ModuleModel module, AlertModel alert){
        return client.fetchRecordsWithGrouping(module, alert);
    }

    public JsonNode scanImage(File scannedImage){
        return client.scanImage(scannedImage);
    }

    public List<ModuleRecordModel> searchModuleRecords(SearchModel searchModel){
        return  client.searchModuleRecords(searchModel);
    }
    
    private static VtigerManager singletonInstance = null;
    /**
     * Created on first call together with its client; every later call returns that same pair.
     */
    public static VtigerManager defaultManager() {
        if(singletonInstance == null) {
            singletonInstance = new VtigerManager();
            singletonInstance.client = new VtigerClient();
        }
        return singletonInstance;
    }

    public boolean registerNotificationService(String token, String deviceId){
        return  client.registerNotificationService(token, deviceId);
    }

    public boolean unRegisterNotificationService(String deviceId){
        return  client.unRegisterNotificationService(deviceId);
    }

    public List<NotificationModel> fetchNotificationWorkflows(){
        return client.fetchNotificationWorkflows();
    }

    public JsonNode fetchModuleOwners(String moduleName) {
        return  client.fetchModuleOwners(moduleName);
    }
    
    public CompanyDetailsModel fetchCompanyDetails(){
    	return client.fetchCompanyDetails();
    }
}
