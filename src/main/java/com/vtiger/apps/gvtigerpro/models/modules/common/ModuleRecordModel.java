/*
 * Represents one record of a module: field values grouped into blocks, with a structure taken from
 * server JSON or local describe tables and values kept in a per-module offline table. Structure
 * comes from initWithResponseJSON or retrieveStructure, and saveStructure writes the table and
 * describe rows that retrieveStructure later reads back. load copies a prepared structure and then
 * reads stored values, save inserts or updates the row, and erase deletes it. The blocks list and
 * the inherited fields list hold the same field objects, and the key/value store holds bookkeeping
 * such as _offlineid, _recordLabel and labelFieldnames.
 */
package com.vtiger.apps.gvtigerpro.models.modules.common;

import com.vtiger.apps.gvtigerpro.common.Date;
import com.vtiger.apps.gvtigerpro.common.DateTimeTZ;
import com.vtiger.apps.gvtigerpro.common.DateTimeTZConverter;
import com.vtiger.apps.gvtigerpro.common.JSON;
import com.vtiger.apps.gvtigerpro.common.Log;
import com.vtiger.apps.gvtigerpro.common.ResultSet;
import com.vtiger.apps.gvtigerpro.common.Strings;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;
import com.vtiger.apps.gvtigerpro.manager.VtigerManager;
import com.vtiger.apps.gvtigerpro.models.generic.FieldModel;
import com.vtiger.apps.gvtigerpro.models.generic.RecordModel;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class ModuleRecordModel extends RecordModel {

	/**
	 * Set once load or retrieveStructure has built blocks and fields; load and setDefaults check
	 * it so the structure is not rebuilt.
	 */
	protected boolean _hasStructure = false;
	/**
	 * Cleared by a successful save.
	 */
	protected boolean _dirty = false;
	/**
	 * Each block keeps its own field list, while the inherited fields list fixes the column order
	 * used by createSQL and save.
	 */
	protected List<ModuleBlockModel> blocks = new ArrayList<ModuleBlockModel>();
	protected ModuleModel moduleModel;

	protected ModuleRecordModel() {
		super();
	}

	public ModuleRecordModel(ModuleModel module) {
		this();
		this.moduleModel = module;
	}

	/**
	 * Creates an empty record of the given module, with an id of the form
	 * "&lt;moduleId&gt;x0" marking it as not yet saved on the server.
	 */
	public static ModuleRecordModel getInstance(ModuleModel module) {

		ModuleRecordModel record = new ModuleRecordModel(module);
		record.moduleModel = module;
		// For example, moduleId "12" gives "12x0", which save and erase recognise through the
		// pattern [0-9]+x0 as a record not yet on the server.
		record.setId(String.format("%sx0", module.moduleId()));
		return record;
	}

	public ModuleModel moduleModel() {
		return this.moduleModel;
	}

	@Override
	public Object mutableCopy() {

		// The copy shares the module model and receives copied blocks, copied fields and the label
		// field names; it sets no id or offline id here.
		ModuleRecordModel mutableRecordModel = new ModuleRecordModel(
				this.moduleModel);

		// Blocks must be copied before fields, because addField(field, blockLabel) attaches a
		// field only to a block that already exists; otherwise every field would be dropped.
		Iterator<ModuleBlockModel> iterator = this.blocks.iterator();
		while (iterator.hasNext()) {
			ModuleBlockModel blockModel = iterator.next();
			mutableRecordModel
					.addBlock((ModuleBlockModel) blockModel.mutableCopy());
		}
		Iterator<FieldModel> fieldsIterator = this.fields.iterator();
		while (fieldsIterator.hasNext()) {
			FieldModel fieldModel = fieldsIterator.next();
			ModuleFieldModel mutableFieldModel = (ModuleFieldModel) fieldModel
					.mutableCopy();
			mutableRecordModel.addField(mutableFieldModel,
					mutableFieldModel.blockLabel());
		}
		// labelFields() falls back to the module's label fields when none are stored, so the copy
		// always receives a value when one is available.
		mutableRecordModel.setLabelFields(labelFields());
		return mutableRecordModel;
	}

	/**
	 * Fills this record with the blocks and fields described in the JSON
	 * response containing the fields structure of a module.
	 */
	public void initWithResponseJSON(JsonNode responseJSON) {
		setValue(responseJSON.get("labelFields"), "labelFieldnames");
		JsonNode blocksJSON = responseJSON.get("blocks");
		// Fields go straight into their block and into the record list through the one-argument
		// addField, so the block does not have to be registered yet; it is added after its fields.
		for (int bindex = 0; bindex < blocksJSON.size(); ++bindex) {
			JsonNode blockJSON = blocksJSON.get(bindex);
			ModuleBlockModel blockModel = new ModuleBlockModel();
			blockModel.setLabel(blockJSON.get("label").getValueAsText());
			JsonNode fieldsJSON = blockJSON.get("fields");
			for (int findex = 0; findex < fieldsJSON.size(); ++findex) {
				JsonNode fieldJSON = fieldsJSON.get(findex);
				ModuleFieldModel fieldModel = ModuleFieldModel
						.initWithResponseJSON(fieldJSON);
				blockModel.addField(fieldModel);
				addField(fieldModel);
			}
			addBlock(blockModel);
		}
	}

	/**
	 * The value is stored as 1 or 0 to match the INT column _offlineModified created by createSQL.
	 */
	public void setOfflineModified(boolean status) {
		if (status == true) {
			setValue(1, "_offlineModified");
		} else {
			setValue(0, "_offlineModified");
		}
	}

	/**
	 * Fields are matched by name, so names that are not in this record's structure are ignored and
	 * no field is added. The id is replaced last with the one in the response.
	 */
	public void updateValuesWithRecordJSON(JsonNode responseJSON) {
		JsonNode blocksJSON = responseJSON.get("blocks");
		for (int bindex = 0; bindex < blocksJSON.size(); ++bindex) {
			JsonNode fieldsJSON = blocksJSON.get(bindex).get("fields");
			for (int findex = 0; findex < fieldsJSON.size(); ++findex) {
				JsonNode fieldJSON = fieldsJSON.get(findex);
				ModuleFieldModel fieldModel = (ModuleFieldModel) this
						.field(fieldJSON.get("name").getValueAsText());
				if (fieldModel != null) {
					fieldModel.updateWithResponseJSON(fieldJSON);
				}
			}
		}
		setId(responseJSON.get("id").getValueAsText());
	}

	/**
	 * Only fields that have a matching column are copied. Reference fields are read as JSON nodes
	 * because save writes them as JSON text. The offline id, id and record label are then taken
	 * from the row.
	 */
	public void updateValuesWithResultSet(ResultSet rs) {
		ModuleFieldModel fieldModel;
		for (FieldModel fieldobj : fields) {
			fieldModel = (ModuleFieldModel) fieldobj;
			if (rs.hasColumn(fieldModel.name())) {
				if (fieldModel.isReferenceType()) {
					fieldModel.setValue(rs.getJsonNode(fieldModel.name()));
				} else {
					fieldModel.setValue(rs.getString(fieldModel.name()));
				}
			}
		}
		setValue(rs.getString("_offlineid"), "_offlineid");
		setId(rs.getString("id"));
		setValue(rs.getString("_recordLabel"), "_recordLabel");
	}

	/**
	 * Loads the structure when it is missing, then sets every field to its default. For Calendar
	 * records it also fills start with the current time and end with one hour later.
	 */
	public void setDefaults() {
		if (_hasStructure == false) {
			_hasStructure = load();
		}
		for (FieldModel fieldobj : fields) {
			ModuleFieldModel fieldModel = (ModuleFieldModel) fieldobj;
			fieldModel.setValue(fieldModel.defaultValue(true));
		}
		if ("Calendar".equalsIgnoreCase(this.moduleModel.name())) {
			long startDateTimeInMillis = System.currentTimeMillis();
			// 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
			long endDateTimeInMillis = startDateTimeInMillis + (60 * 60 * 1000);

			// getGmtDateTime returns date and time separated by a space, so index 0 is the date
			// and index 1 is the time.
			String[] eventStart = DateTimeTZConverter
					.getGmtDateTime(startDateTimeInMillis).split(" ");
			String[] eventDue = DateTimeTZConverter
					.getGmtDateTime(endDateTimeInMillis).split(" ");

			ModuleFieldModel field;
			// When compareVersion("5.3.0") is zero or more, the GMT parts are used; otherwise
			// Date.toString formats the same instant as yyyy-MM-dd and HH:mm.
			if (VtigerManager.defaultManager().compareVersion("5.3.0") >= 0) {
				field = (ModuleFieldModel) field("date_start");
				field.setValue(eventStart[0]);

			} else {
				field = (ModuleFieldModel) field("date_start");
				field.setValue(Date.toString(startDateTimeInMillis,
						"yyyy-MM-dd"));
			}
			if (VtigerManager.defaultManager().compareVersion("5.3.0") >= 0) {
				field = (ModuleFieldModel) field("time_start");
				field.setValue(eventStart[1]);

			} else {
				field = (ModuleFieldModel) field("time_start");
				field.setValue(Date.toString(startDateTimeInMillis,
						"HH:mm"));
			}
			if (VtigerManager.defaultManager().compareVersion("5.3.0") >= 0) {
				field = (ModuleFieldModel) field("due_date");
				field.setValue(eventDue[0]);

			} else {
				field = (ModuleFieldModel) field("due_date");
				field.setValue(Date.toString(endDateTimeInMillis,
						"yyyy-MM-dd"));
			}
			if (VtigerManager.defaultManager().compareVersion("5.3.0") >= 0) {
				field = (ModuleFieldModel) field("time_end");
				field.setValue(eventDue[1]);

			} else {
				field = (ModuleFieldModel) field("time_end");
				field.setValue(Date.toString(endDateTimeInMillis,
						"HH:mm"));
			}
		}

	}

	/**
	 * Leaves the stored values as they are and only attaches converted DateTimeTZ values. It runs
	 * only when compareVersion("5.3.0") is zero or more.
	 */
	public void transformValues() {
		if (VtigerManager.defaultManager().compareVersion("5.3.0") >= 0) {

			if ("Calendar".equalsIgnoreCase(this.moduleModel.name())) {
				ModuleFieldModel dateStartField = (ModuleFieldModel) field("date_start");
				ModuleFieldModel timeStartField = (ModuleFieldModel) field("time_start");
				// A date and time pair is converted only when both fields exist and both are
				// non-empty; one DateTimeTZ object is shared by the pair.
				if(dateStartField != null && timeStartField != null && !Strings.empty(dateStartField.value()) && !Strings.empty(timeStartField.value())){
					DateTimeTZ transformedValue = DateTimeTZConverter
							.getUserPrefferedDate(dateStartField.value(), timeStartField.value());
					dateStartField.setTransformedValue(transformedValue);
					timeStartField.setTransformedValue(transformedValue);
				}

				ModuleFieldModel dateEndField = (ModuleFieldModel) field("due_date");
				ModuleFieldModel timeEndField = (ModuleFieldModel) field("time_end");
				// Records whose id begins with "1x" keep their end date and time unconverted.
				if(!this.getId().toString().startsWith("1x")){
					if(dateEndField != null && timeEndField != null && !Strings.empty(dateEndField.value()) && !Strings.empty(timeEndField.value())){
						DateTimeTZ  transformedValue = DateTimeTZConverter
								.getUserPrefferedDate(dateEndField.value(), timeEndField.value());
						dateEndField.setTransformedValue(transformedValue);
						timeEndField.setTransformedValue(transformedValue);
					}
				}
			}
			ModuleFieldModel createdtimeField = (ModuleFieldModel) field("createdtime");
			ModuleFieldModel modifiedtimeField = (ModuleFieldModel) field("modifiedtime");

			// Both timestamps must be present and non-empty before either one is converted.
			if(createdtimeField != null && modifiedtimeField != null
					&& createdtimeField.value() !=null && modifiedtimeField.value()!= null
					&& !createdtimeField.value().equals("") && !modifiedtimeField.value().equals("")){
				DateTimeTZ transformedValue = DateTimeTZConverter
						.getUserPrefferedDate(createdtimeField.value());
				createdtimeField.setTransformedValue(transformedValue);

				transformedValue = DateTimeTZConverter.getUserPrefferedDate(modifiedtimeField
						.value());
				modifiedtimeField.setTransformedValue(transformedValue);
			}
		}
	}

	/**
	 * Works in the opposite direction to transformValues: it converts the Calendar start and end
	 * pairs to GMT and overwrites the field values themselves. All four fields must exist, since
	 * they are used without null checks.
	 */
	public void transformDateTimeToGMT() {
		if ("Calendar".equalsIgnoreCase(this.moduleModel.name())) {
			ModuleFieldModel dateStartField = (ModuleFieldModel) field("date_start");
			ModuleFieldModel timeStartField = (ModuleFieldModel) field("time_start");
			DateTimeTZ transformedValue = DateTimeTZConverter.getGmtDateTime(
					dateStartField.value(), timeStartField.value());
			dateStartField.setTransformedValue(transformedValue);
			timeStartField.setTransformedValue(transformedValue);
			ModuleFieldModel field = (ModuleFieldModel) field("date_start");
			field.setValue(transformedValue.getDate());

			field = (ModuleFieldModel) field("time_start");
			field.setValue(transformedValue.getTime());

			ModuleFieldModel dateEndField = (ModuleFieldModel) field("due_date");
			ModuleFieldModel timeEndField = (ModuleFieldModel) field("time_end");
			transformedValue = DateTimeTZConverter.getGmtDateTime(
					dateEndField.value(), timeEndField.value());
			dateEndField.setTransformedValue(transformedValue);
			timeEndField.setTransformedValue(transformedValue);
			field = (ModuleFieldModel) field("due_date");
			field.setValue(transformedValue.getDate());

			field = (ModuleFieldModel) field("time_end");
			field.setValue(transformedValue.getTime());

		}
	}

	/**
	 * Has an effect only while no structure is set. It clears blocks and fields, copies them from
	 * the module's prepared record, and reads values for records that are already saved. The
	 * result stays true in every path.
	 */
	public boolean load() {
		boolean result = true;
		if (this._hasStructure == false) {
			this.fields.clear();
			this.blocks.clear();
			ModuleRecordModel recordModelWithStructure = moduleModel
					.prepareRecordModelWithStructure(true);
			Iterator<ModuleBlockModel> iterator = recordModelWithStructure.blocks
					.iterator();
			while (iterator.hasNext()) {
				ModuleBlockModel blockModel = iterator.next();
				ModuleBlockModel mutableBlockModel = (ModuleBlockModel) blockModel
						.mutableCopy();
				this.addBlock(mutableBlockModel);
			}
			Iterator<FieldModel> fieldsIterator = recordModelWithStructure.fields
					.iterator();
			while (fieldsIterator.hasNext()) {
				FieldModel fieldModel = fieldsIterator.next();
				ModuleFieldModel mutableFieldModel = (ModuleFieldModel) fieldModel
						.mutableCopy();
				this.addField(mutableFieldModel,
						mutableFieldModel.blockLabel());
			}
			this.setLabelFields(recordModelWithStructure.labelFields());
			// A new record has no offline id, so no stored row can match; the lookup needs both
			// the id and the offline id to match.
			if (!this.isNew()) {
				ResultSet rs = StoreManager.defaultStore()
						.execute(
								String.format(
										"SELECT * FROM %s WHERE id=? AND _offlineid=?",
										this.moduleModel.offlineTableName()),
								new Object[] { this.getId(),
										this.getOfflineId() });
				if (rs.next()) {
					this.updateValuesWithResultSet(rs);
				}
				rs.close();
			}
			// Later calls return at once, while reload refreshes only the values.
			_hasStructure = true;
		}
		return result;
	}

	/**
	 * Re-reads values into the existing fields and leaves the structure untouched; new records are
	 * skipped.
	 */
	public void reload() {
		if (!this.isNew()) {
			ResultSet rs = StoreManager.defaultStore().execute(
					String.format(
							"SELECT * FROM %s WHERE id=? AND _offlineid=?",
							this.moduleModel.offlineTableName()),
					new Object[] { this.getId(), this.getOfflineId() });
			if (rs.next()) {
				this.updateValuesWithResultSet(rs);
			}
			rs.close();
		}
	}

	/**
	 * Loads the stored values of the record with the given offline id.
	 * 
	 * @param offlineId
	 * @return whether a stored record was found
	 */
	public boolean retrieveValuesWithOfflineId(Long offlineId) {
		// Matches on the offline id alone, unlike load and reload, which also require the id to
		// match.
		ResultSet rs = StoreManager.defaultStore().execute(
				String.format("SELECT * FROM %s WHERE _offlineid=?",
						this.moduleModel.offlineTableName()),
				new Object[] { offlineId });
		boolean retrieved = false;
		if (rs.next()) {
			this.updateValuesWithResultSet(rs);
			retrieved = true;
		}
		rs.close();
		return (retrieved);
	}

	/**
	 * Returns the first block whose label matches, or null; model is reset after each miss so that
	 * running through the whole list yields null.
	 */
	public ModuleBlockModel block(String label) {
		ModuleBlockModel model = null;
		Iterator<ModuleBlockModel> iterator = this.blocks.iterator();
		while (iterator.hasNext()) {
			model = iterator.next();
			if (label.equals(model.label())) {
				break;
			}
			model = null;
		}
		return model;
	}

	public void addBlock(ModuleBlockModel block) {
		this.blocks.add(block);
	}

	/**
	 * A field whose block label matches no block is dropped from both the block and the record
	 * list. The indexOf check keeps one entry per field object in the record list.
	 */
	public void addField(ModuleFieldModel field, String blockLabel) {
		for (ModuleBlockModel blockModel : this.blocks) {
			if (blockLabel.equals(blockModel.label())) {
				blockModel.addField(field);
				if (this.fields.indexOf(field) == -1) {
					this.addField(field);
				}
				break;
			}
		}
	}

	/**
	 * Builds one column per field in list order, followed by fixed bookkeeping columns. For
	 * example, a single field lastname of type T gives "CREATE TABLE tbl (lastname T,id
	 * VARCHAR(20), ...)". The AUTOINCREMENT primary key _offlineid supplies the lastInsertId that
	 * save stores.
	 */
	public String createSQL() {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE " + moduleModel.offlineTableName() + " (");
		ModuleFieldModel fieldModel;
		for (FieldModel field : this.fields) {
			fieldModel = (ModuleFieldModel) field;
			sql.append(String.format("%s %s,", fieldModel.name(),
					fieldModel.sqlType()));
		}
		sql.append("id VARCHAR(20), _offlineModified INT, _offlineDeleted INT, _recordLabel VARCHAR(50),"
				+ "_offlineid INTEGER PRIMARY KEY AUTOINCREMENT, _offlineSyncTime INTEGER");
		sql.append(")");
		return sql.toString();
	}

	/**
	 * Creates the offline table, then writes the describe row, one row per block and one row per
	 * field, which is the layout retrieveStructure reads back.
	 */
	public void saveStructure() {
		String sql;
		sql = createSQL();
		StoreManager.defaultStore().execute(sql);

		sql = "INSERT INTO vtiger_module_describe (moduleId, labelFieldnames) VALUES (?,?)";

		// A NullPointerException during the describe insert is logged, and the block and field
		// rows are still written.
		try {
			ResultSet rs = StoreManager.defaultStore().execute(
					sql,
					new String[] { moduleModel.moduleId(),
							get("labelFieldnames", "").toString() });
			rs.close();
		} catch (NullPointerException e) {
			Log.msg("ModuleRecordModel ", e.getMessage());
		}
		for (ModuleBlockModel blockModel : this.blocks) {
			sql = "INSERT INTO vtiger_module_blocks (moduleId, label) VALUES (?,?)";
			ResultSet rs = StoreManager.defaultStore().execute(sql,
					new String[] { moduleModel.moduleId(), blockModel.label() });
			rs.close();
			ModuleFieldModel fieldModel;
			List<FieldModel> blockFields = blockModel.fields();
			for (FieldModel field : blockFields) {
				fieldModel = (ModuleFieldModel) field;
				sql = "INSERT INTO vtiger_module_fields (moduleId, blockLabel, name, label, uitype, mandatory, nullable, editable, defaultValue, valueOptions, refersTo)"
						+ " VALUES (?,?,?,?,?,?,?,?,?,?,?)";
				List<Object> parameters = new ArrayList<Object>();
				parameters.add(moduleModel.moduleId());
				parameters.add(blockModel.label());
				parameters.add(fieldModel.name());
				parameters.add(fieldModel.label());
				parameters.add(fieldModel.uitype());
				parameters.add(fieldModel.mandatory());
				parameters.add(fieldModel.nullable());
				parameters.add(fieldModel.editable());
				String defaultValueString;
				Object defaultValue = fieldModel.defaultValue(true);
				// Reference defaults are stored as JSON text and other defaults as Strings.valueOf
				// text; valueOptions and refersTo are JSON text, or null when absent.
				if (defaultValue != null && fieldModel.isReferenceType()) {
					defaultValueString = JSON.toJSONString(defaultValue);
				} else {
					defaultValueString = Strings.valueOf(defaultValue);
				}
				parameters.add(defaultValueString);

				Object valueOptions = fieldModel.valueOptions();
				String valueOptionsString = (valueOptions == null) ? null : JSON
						.toJSONString(valueOptions);
				parameters.add(valueOptionsString);
				Object refersTo = fieldModel.refersTo();
				parameters.add((refersTo == null) ? null : JSON
						.toJSONString(refersTo));

				StoreManager.defaultStore().execute(sql, parameters.toArray())
						.close();
			}
		}
	}

	/**
	 * Rebuilds the structure from the describe tables, but only when the module's offline table
	 * exists, and returns whether it did.
	 */
	public boolean retrieveStructure() {
		boolean retrieve = false; // Whether retrieved from db table or not

		// Only when the module's offline table exists
		if (StoreManager.defaultStore().tableExists(
				this.moduleModel.offlineTableName(), true)) {
			ResultSet rs = StoreManager.defaultStore().execute(
					"SELECT * FROM vtiger_module_describe WHERE moduleId=?",
					new String[] { moduleModel.moduleId() });
			if (rs.next()) {
				setValue(rs.getJsonNode("labelFieldnames"), "labelFieldnames");
			}
			rs.close();
			// Blocks are read before fields so that addField can find the block each field belongs
			// to.
			rs = StoreManager
					.defaultStore()
					.execute(
							"SELECT * FROM vtiger_module_blocks WHERE moduleId=?",
							new String[] { moduleModel.moduleId() });
			while (rs.next()) {
				ModuleBlockModel blockModel = new ModuleBlockModel();
				blockModel.setLabel(rs.getString("label"));
				this.addBlock(blockModel);
			}
			rs.close();
			// ORDER BY rowid returns fields in the order saveStructure inserted them, which keeps
			// the field order the same as the table's columns.
			rs = StoreManager
					.defaultStore()
					.execute(
							"SELECT * FROM vtiger_module_fields WHERE moduleId=? ORDER BY rowid",
							new String[] { moduleModel.moduleId() });
			while (rs.next()) {
				ModuleFieldModel fieldModel = ModuleFieldModel
						.initWithResultSet(rs);

				this.addField(fieldModel, fieldModel.blockLabel());
			}
			rs.close();
			_hasStructure = true;
			retrieve = true;
		}

		return (retrieve);
	}

	public Object getOfflineId() {
		return get("_offlineid");
	}

	public void setOfflineId(String id) {
		setValue(id, "_offlineid");
	}

	public Object offlineModified() {
		return get("_offlineModified");
	}

	/**
	 * New means no offline id, that is, never stored locally, whatever id the server has given.
	 */
	public boolean isNew() {
		return getOfflineId() == null;
	}

	public void setLabelFields(Object value) {
		setValue(value, "labelFieldnames");
	}

	public JsonNode labelFields() {
		JsonNode result = (JsonNode) get("labelFieldnames");
		if (result == null) {
			result = this.moduleModel.getLabelFields();
		}
		return result;
	}

	/**
	 * A new record rebuilds its label on every call; a saved record reuses the cached
	 * _recordLabel.
	 */
	public String recordLabel() {
		return recordLabel(isNew());
	}

	public boolean isDeleted() {
		// Returns false when the key is absent; a stored value must be a Boolean.
		return ((Boolean) get("deletedAtServer", false));
	}

	/**
	 * Joins the value labels of the label fields with single spaces, skipping missing fields and
	 * fields without a value. For example, label fields ["firstname","lastname"] with only
	 * firstname set to "Ann" give "Ann". When nothing is found, the translated "Untitled" is used.
	 * The result is cached under _recordLabel.
	 */
	public String recordLabel(boolean force) {
		if (get("_recordLabel") == null || force) {
			JsonNode labelFieldNames = labelFields();
			String fieldname;
			ModuleFieldModel fieldModel;
			StringBuffer label = new StringBuffer();

			for (int index = 0; (labelFieldNames != null)
					&& (index < labelFieldNames.size()); ++index) {
				fieldname = labelFieldNames.get(index).getValueAsText();
				fieldModel = (ModuleFieldModel) field(fieldname);
				if (fieldModel != null && fieldModel.hasValue()) {
					if (label.length() > 0) {
						label.append(" ");
					}
					label.append(fieldModel.valueLabel());
				}
			}
			if (label.length() == 0) {
				label.append(TR.translate("Untitled"));
			}

			setValue(label.toString(), "_recordLabel");
		}

		return ((String) get("_recordLabel"));
	}

	/**
	 * Refreshes the label, then chooses between update and insert. A server id with an offline id
	 * of 0 is looked up by id and updated if found. A server id with any other offline id is
	 * updated. An "x0" id with an offline id is updated only if its row exists. Everything else is
	 * inserted.
	 */
	public void save() {
		boolean isUpdate = false;
		String sql;
		ResultSet rs;
		StoreManager defaultStore = StoreManager.defaultStore();
		recordLabel(true);
		if (Strings.matches("[0-9]+x0", this.getId()) == false) { // Edited
																	// existing
																	// record?
			if (Strings.toLong(getOfflineId()).longValue() == 0L) {
				rs = defaultStore.execute(String.format(
						"SELECT _offlineid FROM %s WHERE id=?",
						this.moduleModel.offlineTableName()),
						new Object[] { this.getId() });
				if (rs.next()) {
					setOfflineId(rs.getString("_offlineid"));
					isUpdate = true;
				}
				rs.close();
			} else {
				isUpdate = true;
			}
		} else if (getOfflineId() != null) {
			rs = defaultStore.execute(String.format(
					"SELECT 1 FROM %s WHERE _offlineid=?",
					this.moduleModel.offlineTableName()),
					new Object[] { this.getOfflineId() });
			if (rs.next()) {
				isUpdate = true;
			}
			rs.close();
		}
		List<String> columns = new ArrayList<String>();
		List<String> qmarks = new ArrayList<String>();
		List<Object> parameters = new ArrayList<Object>();
		ModuleFieldModel fieldModel;
		// Every field becomes a column in list order, with value(true) as its parameter; id is
		// appended after the fields.
		for (int index = 0; index < fields.size(); ++index) {
			fieldModel = (ModuleFieldModel) fields.get(index);
			columns.add(fieldModel.name());
			qmarks.add("?");
			Object valueObject = fieldModel.value(true);
			// Reference fields are stored as JSON text
			if (fieldModel.isReferenceType()) {
				valueObject = JSON.toJSONString(valueObject);
			}
			parameters.add(valueObject);
		}
		columns.add("id");
		qmarks.add("?");
		parameters.add(getId());
		if (isUpdate) {
			// Strings.implode(columns, "=?,") joined with the "=?" in the format gives, for
			// columns [a, b, id], "SET a=?,b=?,id=?, _offlineModified=?...". Parameters must
			// follow the same order: fields, id, _offlineModified, _recordLabel, _offlineid, then
			// modifiedtime.
			sql = String.format(
					"UPDATE %s SET %s=?, _offlineModified=?, _recordLabel=? WHERE _offlineid=?",
					this.moduleModel.offlineTableName(), Strings.implode(
							columns, "=?,"));
			parameters.add(this.offlineModified());
			parameters.add(recordLabel());
			parameters.add(getOfflineId());
			// When online, skip the update if the stored modifiedtime already matches
			if (!LoginModel.activeLogin().isOffline()) {
				if (columns.indexOf("modifiedtime") != -1
						&& this.field("modifiedtime") != null) {
					// With this condition, no row changes when the stored modifiedtime already
					// equals the record's modifiedtime.
					sql += " AND (modifiedtime is NULL OR modifiedtime <> ?)";
					parameters.add(((ModuleFieldModel) this
							.field("modifiedtime")).value());
				}
			}

		} else {
			columns.add("_offlineModified");
			qmarks.add("?");
			parameters.add(this.offlineModified());
			columns.add("_recordLabel");
			qmarks.add("?");
			parameters.add(this.recordLabel());
			sql = String.format("INSERT INTO %s (%s) VALUES (%s)",
					this.moduleModel.offlineTableName(),
					Strings.implode(columns, ","), Strings.implode(qmarks, ","));
		}
		// On failure the error is logged and no offline id or dirty flag changes. After a
		// successful insert, the new row's id becomes the offline id, so later saves update that
		// row.
		rs = defaultStore.execute(sql, parameters.toArray());
		if (defaultStore.hadError()) {
			Log.msg("ModuleRecordModel.save", String.format(
					"ERROR saving record: %s", defaultStore.lastError()
							.getMessage()));
		} else {
			if (isUpdate == false) {
				setOfflineId(Long.toString(rs.lastInsertId()));
			}
			_dirty = false;
		}
		rs.close();
		columns.clear();
		qmarks.clear();
		parameters.clear();
	}

	/**
	 * Removes every stored row carrying this id; a record not yet on the server, whose id
	 * "&lt;moduleId&gt;x0" all such records share, only by its offline id.
	 */
	public void erase() {
		// Erase from local storage using id
		boolean unsynced = Strings.matches("[0-9]+x0", this.getId());
		// An "x0" id is shared by every record not yet on the server, so such records are matched
		// by their offline id instead.
		ResultSet rs = StoreManager.defaultStore().execute(
				String.format("DELETE FROM %s WHERE %s=?",
						this.moduleModel.offlineTableName(), unsynced ? "_offlineid" : "id"),
				new Object[] { unsynced ? this.getOfflineId() : this.getId() });
		rs.close();
	}

	/**
	 * Maps field names to their values, leaving out fields without a value.
	 * 
	 * @return the map of non-null field values
	 */
	public HashMap<String, String> valuesMap() {
		ModuleFieldModel fieldModel;
		String fieldValue;
		HashMap<String, String> notNullValues = new HashMap<String, String>();
		// Uses value() rather than value(true); an empty string is kept and only null is left out.
		for (FieldModel field : fields) {
			fieldModel = (ModuleFieldModel) field;
			fieldValue = fieldModel.value();
			if (fieldValue != null) {
				notNullValues.put(fieldModel.name(), fieldValue);
			}
		}
		return (notNullValues);
	}

}
