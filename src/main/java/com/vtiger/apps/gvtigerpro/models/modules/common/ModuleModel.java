/*
 * Models one app module as a row of the local vtiger_modules table, keeping its name, label, last
 * sync time, pull limit and sync token as values on the base model. Static methods build module
 * lists from a server JSON reply, reusing rows already stored offline, and keep a shared static
 * list that lookups load lazily from the store. Instances query the module's own offline table to
 * build record models, each copied from a per-module cached record template. Sync bookkeeping
 * writes the token and time to vtiger_modules first and then mirrors them in memory.
 */
package com.vtiger.apps.gvtigerpro.models.modules.common;

import com.vtiger.apps.gvtigerpro.common.ResultSet;
import com.vtiger.apps.gvtigerpro.common.Strings;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;
import com.vtiger.apps.gvtigerpro.manager.VtigerManager;
import com.vtiger.apps.gvtigerpro.models.filter.FilterModel;
import com.vtiger.apps.gvtigerpro.models.generic.BaseModel;
import com.vtiger.apps.gvtigerpro.models.generic.FieldModel;
import com.vtiger.apps.gvtigerpro.models.sync.SyncModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.codehaus.jackson.JsonNode;

public class ModuleModel extends BaseModel {
	/**
	 * Shared list of all modules, where null means not yet loaded. models(), modelWithName and
	 * modelWithRecordId fill it from the store on first use, while lastSyncTimeMax and moduleNames
	 * return a default instead of loading it.
	 */
	private static List<ModuleModel> cacheModels = null;
	/**
	 * Maps a module name to the modules that can be related to it. isRelatedTo and getRelatedTo
	 * look up the current module's name here, so a module missing from the keys reports false and
	 * a null list.
	 */
	final Map<String, List<String>> relatedTo = new HashMap<String, List<String>>() {{
		put("Accounts", Arrays.asList("Contacts","Potentials","Project","ModComments"));	
		put("Contacts", Arrays.asList("Project","Potentials","ModComments"));
		put("Project", Arrays.asList("ProjectTask","ModComments"));
		put("Leads",Arrays.asList("ModComments"));
		put("ProjectTask",Arrays.asList("ModComments"));
		put("Potentials",Arrays.asList("ModComments"));
		put("HelpDesk",Arrays.asList("ModComments"));
		put("Faq",Arrays.asList("ModComments"));
	}};	
	/**
	 * Keys join a parent and a child module name with a hyphen, e.g. Accounts-Contacts, and the
	 * value is the child field pointing back to the parent. Any pair not listed gives null.
	 */
	final Map<String, String> relatedModule_id = new HashMap<String, String>(){{
		put("Accounts-Contacts","account_id");
		put("Accounts-Potentials","related_to");
		put("Accounts-Project","linktoaccountscontacts");
		put("Accounts-ModComments","related_to");
		put("Contacts-Project","linktoaccountscontacts");
		put("Contacts-Potentials","related_to");
		put("Contacts-ModComments","related_to");
		put("Project-ProjectTask","projectid");
		put("Project-ModComments","related_to");
		put("Leads-ModComments","related_to");
		put("ProjectTask-ModComments","related_to");
		put("Potentials-ModComments","related_to");
		put("HelpDesk-ModComments","related_to");
		put("Faq-ModComments","related_to");
	}};
	/**
	 * True when the row is known to exist in vtiger_modules; save then skips both the existence
	 * check and the insert.
	 */
	protected boolean inDB;
	protected boolean dirty;
	public SyncModel syncModel;
	/**
	 * retrieveModelsOffline passes true so that rows loaded from the store are never inserted
	 * again. Every instance starts with a fresh SyncModel.
	 */
	protected ModuleModel(boolean fromDB) {
		inDB=fromDB;
		syncModel=new SyncModel();
	}
	
	public String getRelatedModule_id(String name){
		return relatedModule_id.get(name);		
	}
	
	public boolean isRelatedTo(){
		return relatedTo.containsKey(name());
	}
	
	public List<String> getRelatedTo(){
		return relatedTo.get(name());
	}
	
	public ModuleModel() {
		this(false);
	}
	
	/**
	 * Returns one model per element of the JSON array, in array order. A module whose id matches a
	 * stored row reuses that stored model, keeping its sync token and times. Otherwise a new
	 * unsaved model is built from the JSON. The offline list is read once before the loop, so each
	 * element costs one linear scan of it.
	 */
	public static List<ModuleModel> buildModelsUsingResponseJSON(JsonNode responseJSON) {
		List<ModuleModel> models = new ArrayList<ModuleModel>();
		
		List<ModuleModel> offlineModels = ModuleModel.retrieveModelsOffline();
		for(int index=0; index<responseJSON.size(); ++index) {
			JsonNode moduleJSON = responseJSON.get(index);

			String moduleId = moduleJSON.get("id").getValueAsText();
			ModuleModel model = null;
			for(ModuleModel m : offlineModels) {
				if(moduleId.equals(m.getId())) {
					model = m;
					break;
				}
			}
			if(model==null) {
				model = buildModelUsingResponseJSON(moduleJSON);
			}
			models.add(model);
		}
		// This only empties the temporary list; models already added to the result are unaffected.
		offlineModels.clear(); 

		return models;
	}
	
	/**
	 * Expects id, name and label keys on the node, because Jackson's get returns null for a
	 * missing key.
	 */
	protected static ModuleModel buildModelUsingResponseJSON(JsonNode responseJSON) {
		ModuleModel model = new ModuleModel();
		
		model.setId(responseJSON.get("id").getValueAsText());
		model.setValue(responseJSON.get("name").getValueAsText(), "name");
		model.setValue(responseJSON.get("label").getValueAsText(), "label");
		
		return model;
	}
	
	/**
	 * Each row of vtiger_modules becomes a model built with fromDB true, so save will not insert
	 * it again. The stored syncToken seeds the model's sync state.
	 */
	public static List<ModuleModel> retrieveModelsOffline() {
		List<ModuleModel> models = new ArrayList<ModuleModel>();
		
		StoreManager store = StoreManager.defaultStore();
		String query = "SELECT * FROM vtiger_modules";
		ResultSet rs   = store.execute(query);
		while(rs.next()) {
			ModuleModel model = new ModuleModel(true);
			model.setId(rs.getString("id")); 
			model.setValue(rs.getString("name"),"name"); 
			model.setValue(rs.getString("label"),"label");
			model.setValue(rs.getString("lastSyncTime"), "lastSyncTime","0");
			model.setValue(rs.getString("syncRecordsPullLimit"),"syncRecordsPullLimit");
			model.syncModel.setCurrentToken(rs.getString("syncToken"));

			model.setDirty(false);
			
			models.add(model);
		}
		rs.close();
		
		return models;
	}

	public String name() {return (String) get("name");} 
	public String label() {return (String) get("label");}
	public String moduleId() {
		// The stored id "18" is reported as "1", and every other id passes through unchanged.
		// save, getLabelFields and prepareRecordModelWithStructure all key on this value.
		return "18".equals(getId())? "1" : (String)getId();
	}
	/**
	 * Local table holding this module's records, e.g. vtiger_mod_Contacts for Contacts;
	 * filterRecords and isOfflineSetup use it.
	 */
	public String offlineTableName() {return "vtiger_mod_" + name();}
	public Long syncRecordsLimit() {
		// Falls back to 99 when no pull limit has been stored or set.
		return get("syncRecordsPullLimit") != null ? Strings.toLong(get("syncRecordsPullLimit")) : new Long(99);
	}
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	/**
	 * Only inserts. When the row is not known to exist, it looks up moduleId in vtiger_modules. If
	 * the row is found, it marks the model as stored and writes nothing; otherwise it inserts
	 * name, label and moduleId. An already stored model sends no query at all.
	 */
	public void save() {
		String query = "";
		List<Object> arguments = new ArrayList<Object>();
		
		boolean isUpdate = inDB;
		if(!inDB) {
			ResultSet rs = StoreManager.defaultStore().execute("SELECT 1 FROM vtiger_modules WHERE id=?", new String[] { moduleId() });
			if (rs.next()) {
				isUpdate  = true;
				inDB = isUpdate;
			}
			rs.close();
		}
		
		if(!isUpdate) {
			query = "INSERT INTO vtiger_modules (name,label,id) VALUES (?,?,?)";
			arguments.add(name());
			arguments.add(label());
			arguments.add(moduleId());
		}
		
		// An empty query means the row already exists, so nothing is sent.
		if(query.length() > 0) {
			ResultSet rs   = StoreManager.defaultStore().execute(query, arguments.toArray());
			rs.close();
		}
	}
	
	public boolean isOfflineSetup() {
		StoreManager store = StoreManager.defaultStore();
		return store.tableExists(offlineTableName(), true);
	}
	
	public static void saveOffline(List<ModuleModel> models) {
		for(ModuleModel model : models) {
			model.save();
		}
	}
	
	/**
	 * Writes the next token and the current time only when the next token differs from the current
	 * one. Objects.equals treats two nulls as equal, so that case writes nothing. Returns true
	 * when a write happened.
	 */
	public boolean updateSyncToken() {
		boolean updated = false;
		
		Long currentSyncToken = this.syncModel.currentToken();
		Long nextSyncToken = this.syncModel.nextToken();
		
		if(!Objects.equals(currentSyncToken, nextSyncToken)) {

			// Update sync token and time
			Long currentSyncTime = new Long(System.currentTimeMillis());
			
			// The row is updated before the in-memory token and time, so memory only advances
			// after the store call returns.
			ResultSet rs = StoreManager.defaultStore().execute("UPDATE vtiger_modules SET syncToken=?, lastSyncTime=? WHERE id=?", new Object[]{nextSyncToken, currentSyncTime, getId()});
			rs.close();

			this.syncModel.updateCurrentToken();
			this.setLastSyncTime(currentSyncTime);
			updated = true;
		}
		return updated;
	}
	
	/**
	 * Persists the time, then mirrors it in the model's values so getLastSyncTime returns it
	 * without a reload.
	 */
	public void updateLastSyncTime(Long value) {
		ResultSet rs = StoreManager.defaultStore().execute("UPDATE vtiger_modules SET lastSyncTime=? WHERE id=?", new Object[]{value, getId()});
		rs.close();
		this.setLastSyncTime(value);
	}
	
	/**
	 * After this call, syncRecordsLimit returns the new limit instead of the default 99.
	 */
	public void updateSyncRecordsPullLimit(Long limit) {
		ResultSet rs = StoreManager.defaultStore().execute("UPDATE vtiger_modules SET syncRecordsPullLimit=? WHERE id=?", new Object[]{limit, getId()});
		rs.close();
		this.setSyncRecordsPullLimit(limit); 
	}

	protected void setSyncRecordsPullLimit(Object value) {
		setValue(value, "syncRecordsPullLimit");
	}
	
	protected void setLastSyncTime(Object value) {
		setValue(value, "lastSyncTime");
	}
	
	public Long getLastSyncTime() {
		return Strings.toLong(get("lastSyncTime"));
	}
	
	/**
	 * Largest last sync time across the cached modules, or 0 when the cache has not been loaded.
	 */
	public static long lastSyncTimeMax() {
		long max = 0;
		if(cacheModels != null) {
			for(ModuleModel model : cacheModels) {
				if(max < model.getLastSyncTime()) {
					max = model.getLastSyncTime();
				}
			}
		}
		return max;
	}
	
	/**
	 * Searches the cached list by exact, case-sensitive name and returns null when no module
	 * matches.
	 */
	public static ModuleModel modelWithName(String name) {
		if(cacheModels == null) {
			cacheModels = retrieveModelsOffline();
		}
		if(cacheModels != null) {
			for(ModuleModel model : cacheModels) {
				if(name.equals(model.name())) {
					return model;
				}
			}
		}
		return null;
	}
	
	/**
	 * The text before the first x selects the module, so 12x345 matches the module whose getId is
	 * 12. The comparison uses getId, not moduleId.
	 */
	public static ModuleModel modelWithRecordId(String recordId) {
		if(cacheModels == null) {
			cacheModels = retrieveModelsOffline();
		}
		if(cacheModels != null) {
			String[] recordIdComponents = recordId.split("x");
			for(ModuleModel model : cacheModels) {
				if(model.getId().equals(recordIdComponents[0])) {
					return model;
				}
			}
		}
		return null;
	}
	
	public static List<ModuleModel> models() {
		if(cacheModels == null) {
			cacheModels = retrieveModelsOffline();
		}
		return cacheModels;
	}

	/**
	 * A null argument leaves the current cache in place.
	 */
	public static void cacheAllModels(List<ModuleModel> models) {
		if(models != null) {
			cacheModels = models;
		}
	}

	/**
	 * Empties the shared list before dropping it, so a caller still holding the list from models()
	 * sees it become empty. The next lookup reloads from the store.
	 */
	public static void clearCachedModels() {
		if(cacheModels != null) {
			cacheModels.clear();
			cacheModels = null;
		}
	}
	/**
	 * Template record models keyed by module name. They are stored and handed out only as mutable
	 * copies, so callers never change the template itself.
	 */
	private static Map<String,ModuleRecordModel> cacheRecordModels = new HashMap<String, ModuleRecordModel>();
	protected ModuleRecordModel retrieveCachedRecordModel() {
		ModuleRecordModel model = cacheRecordModels.get(name());
		return (model != null)? (ModuleRecordModel)model.mutableCopy() : null;
	}
	protected void cacheRecordModel(ModuleRecordModel recordModel) {
		cacheRecordModels.put(name(), (ModuleRecordModel)recordModel.mutableCopy());
	}
	public static void clearRecordModelsCache() {
		if(cacheRecordModels != null) {
			cacheRecordModels.clear();
		}
	}

	/**
	 * A cached template, when present, is copied regardless of withStructure. Otherwise a fresh
	 * record model is made, and its structure is loaded and cached only when withStructure is
	 * true. The id is reset to moduleId plus x0, e.g. 12x0, so a copy never carries an earlier
	 * record's id.
	 */
	public ModuleRecordModel prepareRecordModelWithStructure(boolean withStructure) {
		ModuleRecordModel recordModel = retrieveCachedRecordModel();
		if (recordModel == null) {
			recordModel = ModuleRecordModel.getInstance(this);
			if (withStructure) {
				recordModel.retrieveStructure();
				cacheRecordModel(recordModel);
			}
		}
		recordModel.setId(String.format("%sx0", this.moduleId()));
		return recordModel;
	}
	
	/**
	 * Structure is not needed here, because only the id is set before erase.
	 */
	public void deleteRecordModelWithId(String recordId) {
		ModuleRecordModel recordModel = prepareRecordModelWithStructure(false);
		recordModel.setId(recordId);
		recordModel.erase();
	}
	
	/**
	 * Turns every row of the module's offline table into a record model. With structure, all
	 * columns and the full field layout are loaded. Without it, only the filter's select fields
	 * plus id, _offlineid and _recordLabel are read, and just those fields are copied into each
	 * record. The filter supplies the WHERE, ORDER BY and LIMIT clauses, in that order, and the
	 * bound values.
	 */
	public List<ModuleRecordModel> filterRecords(FilterModel filterModel, boolean withStructure) {
		StoreManager store = StoreManager.defaultStore();

		List<ModuleRecordModel> records = new ArrayList<ModuleRecordModel>();
		StringBuffer query = new StringBuffer();
		StringBuffer columnsToSelect = new StringBuffer();
		if(withStructure) {
			columnsToSelect.append("*");
		} else {
			if(filterModel != null && filterModel.selectFields() != null) {
				for(String fieldname : filterModel.selectFields()) {
					columnsToSelect.append(fieldname).append(",");
				}
			}
			// Each select field is followed by a comma, so this fixed tail completes the list,
			// e.g. lastname,id, _offlineid, _recordLabel.
			columnsToSelect.append("id, _offlineid, _recordLabel");
		}
		if(filterModel != null) {
			query.append(String.format("SELECT %s FROM %s", columnsToSelect.toString(), this.offlineTableName()));
			String whereClause = filterModel.criteria(FilterModel.CriteriaType.Where);
			String orderByClause = filterModel.criteria(FilterModel.CriteriaType.OrderBy);
			String limitClause = filterModel.criteria(FilterModel.CriteriaType.Limit);
			if(whereClause != null) {
				query.append(" WHERE ").append(whereClause);
			}
			if(orderByClause != null) {
				query.append(" ORDER BY ").append(orderByClause);
			}
			if(limitClause != null) {
				query.append(" LIMIT ").append(limitClause);
			}
		} else {
			query.append(String.format("SELECT %s FROM %s", columnsToSelect.toString(), this.offlineTableName()));
		}
		
		ResultSet rs = null; 
		List<Object> params = null;
		
		// Without criteria values, the query runs with no bound parameters.
		params = (filterModel != null)? filterModel.criteriaValues() : null;
		if(params == null){
			rs = store.execute(query.toString());
		} else {
			rs = store.execute(query.toString(), params.toArray());
		}
		
		ModuleRecordModel cachedRecordModelWithStructure = null;
		while(rs.next()) {
			ModuleRecordModel recordModel = this.prepareRecordModelWithStructure(withStructure);
			if(!withStructure) {
				if(filterModel != null && filterModel.selectFields() != null) {
					// The structured template is loaded once and reused for every row.
					if(cachedRecordModelWithStructure == null) {
						cachedRecordModelWithStructure = this.prepareRecordModelWithStructure(true);
					}
					for(String fieldname : filterModel.selectFields()) {
						ModuleFieldModel selectFieldModel = (ModuleFieldModel) cachedRecordModelWithStructure.field(fieldname);
						if (selectFieldModel != null) {
							// The field's block is created on the record when it is missing, so
							// addField has a block with that label to go into.
							ModuleBlockModel blockModelOfField = recordModel.block(selectFieldModel.blockLabel());
							if (blockModelOfField == null) {
								blockModelOfField = new ModuleBlockModel();
								blockModelOfField.setLabel(selectFieldModel.blockLabel());
								recordModel.addBlock(blockModelOfField);
							}
							// Each record gets its own copy of the field, so row values do not
							// leak into the template.
							recordModel.addField((ModuleFieldModel)selectFieldModel.mutableCopy(), selectFieldModel.blockLabel());
						}
					}
				}
			}
			// Values are filled only after the selected fields exist on the record.
			recordModel.updateValuesWithResultSet(rs);
			records.add(recordModel);
		}
		rs.close();

		return records;
	}
	
	
	/**
	 * Builds a LIKE search query over all non-reference fields of the module.
	 */
	public String prepareSearchQuery(final String rawSearchText) {
		ModuleRecordModel recordModel = prepareRecordModelWithStructure(true);
		
		StringBuffer query = new StringBuffer();
		// Single quotes are doubled so the text stays inside the quoted pattern, e.g. O'Neil
		// becomes O''Neil.
		String searchText = rawSearchText.replaceAll("'", "''");
		query.append(String.format("SELECT * FROM %s WHERE ", name()));
		
		boolean firstField = true;
		for(FieldModel field : recordModel.fields()) {
			ModuleFieldModel fieldModel = (ModuleFieldModel)field;
			if(fieldModel.isReferenceType() == false) {
				if(firstField) {firstField = false;} else {query.append(" OR ");}
				// Each field adds a condition such as lastname LIKE '%abc%'; the %% in the format
				// yields a literal percent sign.
				query.append(String.format("%s LIKE '%%%s%%'", fieldModel.name(), searchText));
			}
		}
		
		query.append(";");
		return query.toString();
	}
	
	/**
	 * Quotes the id into a WHERE clause, with single quotes doubled, and limits the query to one
	 * row. Returns the first match, or null when there is none.
	 */
	public ModuleRecordModel filterRecordWithId(Object id, boolean withStructure) {
		FilterModel filter = new FilterModel();
		filter.addCriteria("id='"+String.valueOf(id).replace("'", "''")+"'", FilterModel.CriteriaType.Where);
		filter.addCriteria("1", FilterModel.CriteriaType.Limit);
		
		List<ModuleRecordModel> recordModels = filterRecords(filter, withStructure);
		return (recordModels.size() > 0)? recordModels.get(0) : null;
	}
	
	public String syncMode() {
		return "PUBLIC";
	}
	
	public int pageCount() {
		// Calendar pages by its pull limit, which defaults to 99; every other module uses 50.
		return (name().equals("Calendar"))? this.syncRecordsLimit().intValue() : 50;
	}
	
	/**
	 * Returns null, not an empty list, when the cache has not been loaded.
	 */
	public static List<String> moduleNames() {
		List<String> names = null;
		if(cacheModels != null) {
			names = new ArrayList<String>();
			for(ModuleModel model: cacheModels) {
				names.add(model.name());
			}
		}
		return names;
	}
	
	/**
	 * Reads labelFieldnames from the describe rows for moduleId. With several rows the last one
	 * read wins, and with none the result is null.
	 */
	public JsonNode getLabelFields(){
		ResultSet rs = StoreManager.defaultStore().execute("select * from vtiger_module_describe where moduleId=?", new Object[]{this.moduleId()});
		JsonNode result = null; 
		while(rs.next()){
			result = rs.getJsonNode("labelFieldnames");
		}
		rs.close();
		return result;
	}
	
	public JsonNode getOwners(){
		return VtigerManager.defaultManager().fetchModuleOwners(this.name());		
	}

	/**
	 * A new array is built on each call, so callers may change it freely.
	 */
	public String[] eventSpecificFields() {
		return new String[] { "time_end", "eventstatus", "duration_hours", "duration_minutes" };
	}

	public String[] todoSpecificFields() {
		return new String[] { "taskstatus" };
	}
}
