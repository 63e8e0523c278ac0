/*
 * Holds the company profile in vtiger_settings_companydetails as one shared instance, created
 * lazily by activeModel. Values have mixed types: logo is a byte array, customized is an Integer,
 * and the other columns are strings. Both the store path and the JSON path keep these types. A
 * JSON response is merged into the shared instance. save writes every column through
 * ContentValues, and its insert or update choice depends on whether an id is set.
 */
package com.vtiger.apps.gvtigerpro.models.companydetails;

import android.content.ContentValues;
import android.util.Base64;

import com.vtiger.apps.gvtigerpro.common.ResultSet;
import com.vtiger.apps.gvtigerpro.common.Strings;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;
import com.vtiger.apps.gvtigerpro.models.generic.BaseModel;

import org.codehaus.jackson.JsonNode;

public class CompanyDetailsModel extends BaseModel {
	
	// Cached active object
	private static CompanyDetailsModel singleton = null;
	
	// Columns reference
    final static String[] columns = new String[] { "organizationname", "address", "city", "state", "country", "code", "phone", "fax", "website", "logoname", "logo", "customized" };
    
    // Shortcuts
    public String organizationName() {
    	return (String)get("organizationname");
    }
    
    public String address() {
    	return (String)get("address");
    }
    
    public String city() {
    	return (String)get("city");
    }
    
    public String state() {
    	return (String)get("state");
    }
    
    public String country() {
    	return (String)get("country");
    }
    
    public String code() {
    	return (String)get("code");
    }
    
    public String phone() {
    	return (String)get("phone");
    }
    
    public String fax() {
    	return (String)get("fax");
    }
    
    public String website() {
    	return (String)get("website");
    }
    
    public String logoName() {
    	return (String)get("logoname");
    }
    
    public byte[] logo(){
        return (byte[])get("logo");
    }
    
    public boolean appCustomized() {
    	// The cast relies on customized always being held as an Integer, as setAppCustomized and
    	// both loaders set it.
    	Integer value = (Integer)get("customized");
        return (value != null && value > 0);
    }
    
    public void setAppCustomized(boolean customized) {
    	if(customized) {
    		setValue(Integer.valueOf(1), "customized");
    	}else{
    		setValue(Integer.valueOf(0), "customized");
    	}
    }
    
    // Model Implementation 
    public void retrieveModelsOffline() {
        // Each row is applied to this same model in turn, so with several rows the last row's
        // values remain.
        ResultSet rs = StoreManager.defaultStore().execute("SELECT * FROM vtiger_settings_companydetails");
        while (rs.next()) {
            this.initWithResultSet(rs);
        }
        rs.close();
    }
	
    public void initWithResultSet(ResultSet rs){
        for (String column : columns) {
        	if(column.equals("logo")) {
        		// The logo is read as raw bytes, not text.
        		byte[] value = rs.getBlob(column);
        		this.setValue(value, column);
        	}else if (column.equals("customized")) {
        		this.setValue(rs.getInt(column), column);
        	} else {
	            this.setValue(rs.getString(column), column);
        	}
        }
        // The row key is read apart from columns because it is not part of the written values.
        this.setValue(rs.getString("id"),"id");
    }
    
    public void updateWithResponseJSON(JsonNode responseJSON){
        for (String column : columns) {
        	if(column.equals("logo")) {
        		// The logo arrives as Base64 text.
        		this.setValue(Base64.decode(Strings.valueOf(responseJSON.get(column)), Base64.DEFAULT), column);
        	}else if (column.equals("customized")) {
        		// Held as an Integer, as initWithResultSet holds it; absent stays null.
        		this.setValue(responseJSON.get(column) == null ? null : Integer.valueOf(responseJSON.get(column).getValueAsInt()), column);
        	}else{
	            String value = Strings.valueOf(responseJSON.get(column));
	            this.setValue(value, column);
        	}
        }
    }
    
    public void save() {
        StoreManager defaultStore = StoreManager.defaultStore();
        ContentValues values = new ContentValues();

        // Prepare values according to their types
        for (String column : columns) {
            if(column.equals("logo")) {
                // The logo goes in as a blob; insertWithImage and updateWithImage receive it
                // alongside the text values.
                values.put(column, (byte[])get(column));
            }else{
                // The other values are written as text, customized included, so Integer 1 becomes
                // "1".
                values.put(column, get(column).toString());
            }
        }
        
        String tableName = "vtiger_settings_companydetails";
        
        // Build transaction
        if (this.hasId()) {// Edit
            // The id is joined into the where clause as text, not bound as an argument.
            defaultStore.updateWithImage(tableName, values, "id=" + this.getId());
        } else { // Add
            long lastinsertId = defaultStore.insertWithImage(tableName, values);
            // Keeping the new key sends later save calls to the update branch.
            this.setId(lastinsertId);
        }
    }
    
    
    static public CompanyDetailsModel buildModelsFromResponseJSON(JsonNode responseJSON){
    	// Merges into the cached instance, loading the stored row first if needed, so the local id
    	// survives and a later save updates that row.
    	CompanyDetailsModel model = activeModel();
        model.updateWithResponseJSON(responseJSON);
        return model;
    }
    
    static public CompanyDetailsModel activeModel() {
    	if(singleton == null) {
    		singleton = new CompanyDetailsModel();
    		singleton.retrieveModelsOffline();
    	}
    	return singleton;
    }
}
