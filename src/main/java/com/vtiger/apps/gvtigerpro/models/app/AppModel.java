/*
 * Keeps the app's terms-of-service agreement flag and its time in vtiger_app. activeModel creates
 * and loads one shared instance on its first call. Callers change it with setTosAgreed and then
 * call save to persist it.
 */
package com.vtiger.apps.gvtigerpro.models.app;

import com.vtiger.apps.gvtigerpro.common.ResultSet;
import com.vtiger.apps.gvtigerpro.common.Strings;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;
import com.vtiger.apps.gvtigerpro.models.generic.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class AppModel extends BaseModel{
	private static AppModel singleton = null;
	
	public void retrieve() {
		// Reads the fixed row with key 1. If that row is absent, the model keeps no id and no
		// values, and save will insert.
		ResultSet rs = StoreManager.defaultStore().execute("SELECT * FROM vtiger_app WHERE id=1");
		if(rs.next()) {
			this.setId(rs.getString("id"));
			this.setValue(rs.getString("tosAgreed"), "tosAgreed");
			this.setValue(rs.getString("tosAgreedOn"), "tosAgreedOn");
		}
		rs.close();
	}
	
	public void save() {
		boolean isUpdate = false;
		
		if(this.getId() != null) {
			isUpdate = true;
		}
		
		List<Object> arguments = new ArrayList<Object>();
		// Values that were never set are written as "0".
		arguments.add(get("tosAgreed", "0"));
		arguments.add(get("tosAgreedOn", "0"));
		
		String sql = "";
		if(isUpdate) {
			sql = "UPDATE vtiger_app SET tosAgreed=?, tosAgreedOn=? WHERE id=?";
			// The WHERE key is the literal 1, the same row retrieve reads.
			arguments.add("1");
		}else {
			sql = "INSERT INTO vtiger_app (tosAgreed, tosAgreedOn) VALUES(?,?)";
		}
		
		ResultSet rs = StoreManager.defaultStore().execute(sql, arguments.toArray());
		if(!isUpdate) {
			this.setId(rs.lastInsertId());
		}
		rs.close();
	}

	public boolean tosAgreed() {
		// parseBoolean is true only for "true" in any case, so a stored "1" reads as false.
		return Boolean.parseBoolean((String)this.get("tosAgreed"));
	}
	
	public AppModel setTosAgreed(boolean agreed) {
		this.setValue(Boolean.toString(agreed), "tosAgreed");
		
		if(agreed) {
			// The agreement time is stored in milliseconds as text.
			this.setValue(Long.toString(System.currentTimeMillis()), "tosAgreedOn");
		}else{
			this.setValue("0", "tosAgreedOn");
		}
		
		return this;
	}
	
	public long tosAgreedOn() {
		return Strings.toLong(this.get("tosAgreedOn"));
	}
	
	static public AppModel activeModel() {
		if(singleton == null) {
			singleton = new AppModel();
			singleton.retrieve();
		}
		
		return singleton;
	}
}
