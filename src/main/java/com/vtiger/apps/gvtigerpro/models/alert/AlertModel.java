/*
 * Represents one alert row as key-value pairs. It is loaded from the vtiger_alerts table in the
 * default store, or merged in from a JSON array response, and is written back with save and erase.
 * The static helpers work together: retrieveModelsOffline reads every stored row,
 * buildModelsFromResponseJSON pairs each JSON entry with a stored model by alertid, and allModels
 * lazily fills the shared cache, which cacheAllModels can replace. needsRefresh compares the
 * elapsed time with refreshRate, and updateRefreshedOn then stores the new timestamp.
 */
package com.vtiger.apps.gvtigerpro.models.alert;

import com.vtiger.apps.gvtigerpro.common.ResultSet;
import com.vtiger.apps.gvtigerpro.common.Strings;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;
import com.vtiger.apps.gvtigerpro.models.generic.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class AlertModel extends BaseModel {
    
    /**
     * Shared by all callers and null until allModels or cacheAllModels sets it; save and erase do
     * not change its contents.
     */
    protected static List<AlertModel> cachedModels;
    
    // Columns reference
    final static String[] columns = new String[] { "alertid", "name", "category", "description", "recordsLinked", "message", "refreshRate", "refreshedOn"};
    
    public String alertId(){
        return (String)get("alertid");
    }
    
    public String name(){
        return (String)get("name");
    }
    
    public String category(){
        return (String)get("category");
    }
    
    public String message(){
        return (String)get("message");
    }
    
    public String description(){
        return (String)get("description");
    }
    
    public boolean recordsLinked(){
        return Strings.toBoolean(get("recordsLinked"));
    }
    
    public Object interval(){
        return get("refreshInterval");
    }
    
    public Object refreshRate(){
        return get("refreshRate");
    }
    
    public long refreshedOn() {
        return Strings.toLong(get("refreshedOn"));
    }
    
    public void updateRefreshedOn(long newValue) {
        // Writes only when the value differs, which avoids a store round trip. The in-memory value
        // follows the stored one.
        if(this.refreshedOn() != newValue) {
            // Matches the row by alertid, not by the local id column, so a model loaded from the
            // store can be updated here.
            ResultSet rs = StoreManager.defaultStore().execute("UPDATE vtiger_alerts SET refreshedOn=? WHERE alertid=?", new Object[]{new Long(newValue), this.alertId()});
            rs.close();
            // Kept as text, the same form initWithResultSet reads from the column, so
            // refreshedOn() parses both alike.
            this.setValue(Long.toString(newValue), "refreshedOn");
        }
    }
    
    public boolean needsRefresh(){
        long now = System.currentTimeMillis();
        long last = refreshedOn();
        // Compared in milliseconds and strictly greater: with refreshedOn 1000 and refreshRate
        // "60000", the result is false at now 61000 and true at 61001.
        return  (now - last) > Strings.toLong(refreshRate());
    }
    
    // Model Implementation 

    public void initWithResultSet(ResultSet rs){
        // Every column, refreshedOn included, is held as a String.
        for (String column : columns) {
            this.setValue(rs.getString(column), column);
        }
        // The local row key is read apart from columns, because alertid is a separate
        // column.
        this.setValue(rs.getString("id"),"id");
    }
    
    public void updateWithResponseJSON(JsonNode responseJSON){
        for (String column : columns) {
            // The response carries no id key, so a model that already has a local id keeps it
            // after the merge.
            String value = Strings.valueOf(responseJSON.get(column));
            this.setValue(value, column);
        }
    }

    public void save(){
        boolean isUpdate = false;
        
        StoreManager defaultStore = StoreManager.defaultStore();
        
        List<Object> parameters = new ArrayList<Object>();

        // Build parameters 1 by 1
        parameters.add(alertId());
        parameters.add(name());
        parameters.add(category());
        parameters.add(description());
        parameters.add(Boolean.toString(recordsLinked()));
        parameters.add(message());
        // refreshedOn is not part of this write; only updateRefreshedOn stores it.
        parameters.add(refreshRate());
        
        // Build transaction
        String sql = null;
        if (hasId()) {// Edit
            isUpdate = true;
            sql = "UPDATE vtiger_alerts SET alertid=?, name=?, category=?, description=?, recordsLinked=?, message=?, refreshRate=? WHERE id=?";
            parameters.add(this.getId());
        } else {
            sql = "INSERT INTO vtiger_alerts (alertid,name,category,description,recordsLinked,message,refreshRate) VALUES(?,?,?,?,?,?,?)";
        }

        ResultSet rs = defaultStore.execute(sql, parameters.toArray());

        // Set last inserted id
        if (!isUpdate) {
            // Recording the new key makes later save calls take the UPDATE branch.
            this.setId(rs.lastInsertId());
        }
        
        // Close resultSet
        rs.close();
    }
    
    public void erase() {
        if(this.getId() != null) {
            // Delete locally
            ResultSet rs = StoreManager.defaultStore().execute("DELETE FROM vtiger_alerts WHERE id=?", new Object[]{this.getId()});
            rs.close();
            
            // Clear id
            this.setId(null);
        }        
    }

    // Model collection helpers
    static public List<AlertModel> allModels() {
        // The store is read only on the first call; after that the same list instance is returned.
        if(cachedModels == null) {
            cacheAllModels(AlertModel.retrieveModelsOffline());
        }
        return cachedModels;
    }
    
    static public void cacheAllModels(List<AlertModel> models) {
        // A null argument is ignored, so the previous cache stays.
        if(models != null) {
            cachedModels = models;
        }
    }
    
    static public List<AlertModel> buildModelsFromResponseJSON(JsonNode responseJSON){
        List<AlertModel> models = new ArrayList<AlertModel>();
        // The stored rows are loaded once per call. Each JSON entry that matches one by alertid
        // reuses that model with its local id. Others become new models without an id. Stored
        // alerts missing from the response are only left out of the result, not deleted.
        List<AlertModel> offlineModels = AlertModel.retrieveModelsOffline();
        for (int index = 0; index < responseJSON.size(); index++) {
            JsonNode alertResponseJSON = responseJSON.get(index);
            AlertModel alertModel = null;
            String alertId = alertResponseJSON.get("alertid").getValueAsText();
            for (AlertModel lookupModel : offlineModels) {
                if(alertId.equals(lookupModel.alertId()) ) {
                    alertModel = lookupModel;
                    break;
                }
            }
            if ( alertModel == null ) {
                alertModel = new AlertModel();
            }
            alertModel.updateWithResponseJSON(alertResponseJSON);
            models.add(alertModel);
        }
        return models;
    }
    
    static public List<AlertModel> retrieveModelsOffline() {
        List<AlertModel> models = new ArrayList<AlertModel>();
        // SELECT * also returns the id column that initWithResultSet reads.
        ResultSet rs = StoreManager.defaultStore().execute("SELECT * FROM vtiger_alerts");
        while (rs.next()) {
            AlertModel model = new AlertModel();
            model.initWithResultSet(rs);
            models.add(model);
        }
        rs.close();
        return models;
    }
    
}
