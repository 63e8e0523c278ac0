/*
 * Talks to the CRM server through HTTP form posts and turns its JSON answers into the app's
 * models. Every operation goes through call, which sets the base URL from the active login when
 * needed, adds the session, posts the form, and either unwraps "result" or records the error code
 * and message in instance fields. loginAndFetchModules supplies the session and version that later
 * calls use; before it runs, calls send an empty session. Several operations read mLastErrorCode
 * right after call to tell a record the server no longer holds from other failures.
 */
package com.vtiger.apps.gvtigerpro.library;

import android.util.Base64;

import com.vtiger.apps.gvtigerpro.application.VtigerApp;
import com.vtiger.apps.gvtigerpro.common.IO;
import com.vtiger.apps.gvtigerpro.common.JSON;
import com.vtiger.apps.gvtigerpro.common.Log;
import com.vtiger.apps.gvtigerpro.common.Network;
import com.vtiger.apps.gvtigerpro.common.Strings;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.common.VersionComparator;
import com.vtiger.apps.gvtigerpro.models.alert.AlertModel;
import com.vtiger.apps.gvtigerpro.models.companydetails.CompanyDetailsModel;
import com.vtiger.apps.gvtigerpro.models.generic.FieldModel;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleBlockModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.apps.gvtigerpro.models.notification.NotificationModel;
import com.vtiger.apps.gvtigerpro.models.search.SearchModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Web service client of the CRM server (shared/PROTOCOL.md). Every call is a form POST to
 * "&lt;base&gt;/api" with operation, session and the operation's parameters, answered by
 * {"success":true,"result":…} or {"success":false,"error":{"code","message"}}.
 * <p>
 * Session, version and base URL are kept on this instance (VtigerManager holds one client).
 * A call that fails returns what its caller treats as failure (null, false or the record
 * unchanged) and keeps the error's code and message.
 */
public class VtigerWSClient {

	protected static final String TAG = "VtigerWSClient";

	public static final String ERROR_RECORD_NOT_FOUND = "RECORD_NOT_FOUND";

	/**
	 * When true, the raw response text of each call is logged under TAG.
	 */
	public boolean debug = false;

	protected String mBaseUrl = null;
	protected String mSession = null;
	protected String mVersion = null;
	/**
	 * mLastErrorCode holds the server's error code, or null for transport and format failures;
	 * mLastError holds the message that is shown to the user or stored as a login failure cause.
	 */
	protected String mLastErrorCode = null;
	protected String mLastError = null;

	public VtigerWSClient() {
	}

	// ------------------------------------------------------------------
	// State
	// ------------------------------------------------------------------

	protected boolean isOffline() {
		// Depends on VtigerApp.onCreate having stored the application context.
		return Network.isOffline(VtigerApp.applicationContext());
	}

	/**
	 * @return the server version given at login, null before an online login
	 */
	public String getVtigerVersion() {
		return mVersion;
	}

	/**
	 * The login URL as typed: http:// is prefixed when it has no scheme, trailing slashes are
	 * dropped.
	 */
	protected static String baseUrl(String url) {
		String base = (url == null) ? "" : url.trim();
		if (!base.matches("^[a-zA-Z][a-zA-Z0-9+.\\-]*://.*")) {
			base = "http://" + base;
		}
		// Stripping every trailing slash keeps call from producing a double slash when it appends
		// "/api".
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base;
	}

	// ------------------------------------------------------------------
	// Transport
	// ------------------------------------------------------------------

	/**
	 * Posts one operation. The session is added for every operation but login.
	 *
	 * @return the "result" of a successful answer, or null on failure (see mLastError)
	 */
	protected JsonNode call(String operation, Map<String, String> params) {
		// Cleared first, so after a successful call no error from an earlier call is left for
		// callers that check mLastErrorCode.
		mLastErrorCode = null;
		mLastError = null;

		// When no login has run on this instance, the URL of the active login is used.
		if (mBaseUrl == null) {
			mBaseUrl = baseUrl(LoginModel.activeLogin().url());
		}

		// The LinkedHashMap puts operation and session first, and a params entry with the same key
		// replaces them in place.
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("operation", operation);
		if (!"login".equals(operation)) {
			// A null session is sent as an empty value, so the field is always present for
			// non-login operations.
			form.put("session", mSession == null ? "" : mSession);
		}
		if (params != null) {
			form.putAll(params);
		}

		String responseText = null;
		HttpURLConnection connection = null;
		try {
			StringBuffer body = new StringBuffer();
			for (Map.Entry<String, String> entry : form.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				// Keys and values are percent-encoded as UTF-8, and a null value is sent as an
				// empty string; for example, "a b" becomes "a+b" and "x&y" becomes "x%26y".
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
			// setFixedLengthStreamingMode needs the byte length, not the character length, and
			// then streams exactly that many bytes without buffering the body.
			byte[] bodyBytes = body.toString().getBytes("UTF-8");

			connection = (HttpURLConnection) new URL(mBaseUrl + "/api").openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// 30000 ms, or 30 seconds, to open the connection.
			connection.setConnectTimeout(30000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setFixedLengthStreamingMode(bodyBytes.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(bodyBytes);
			} finally {
				out.close();
			}
			// Any status other than 200 fails before the body is read, so error pages never reach
			// the JSON parser.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				return failure(null, TR.translate("Unable to reach the server") + ": HTTP " + status, null);
			}
			responseText = IO.readContents(connection.getInputStream());
		} catch (Exception e) {
			// Catching Exception turns URL, network, timeout and stream failures into one
			// user-facing message; the exception's message is appended, or its toString when it
			// has no message.
			String detail = (e.getMessage() == null) ? e.toString() : e.getMessage();
			return failure(null, TR.translate("Unable to reach the server") + ": " + detail, e);
		} finally {
			// disconnect runs on every exit, including the early failure returns inside the try.
			if (connection != null) {
				connection.disconnect();
			}
		}

		if (debug) {
			Log.msg(TAG, operation + " <- " + responseText);
		}

		JsonNode response = JSON.getJsonNode(responseText);
		if (response == null || !response.isObject()) {
			return failure(null, TR.translate("Invalid response from the server"), null);
		}
		// A missing "success" key reads as false through path and asBoolean, so such an answer is
		// treated as an error.
		if (!response.path("success").asBoolean()) {
			JsonNode error = response.path("error");
			String code = Strings.valueOf(error.get("code"));
			String message = Strings.valueOf(error.get("message"));
			// When the server sends a code but no message, the code is used as the message, for
			// example RECORD_NOT_FOUND.
			return failure(code, Strings.empty(message) ? code : message, null);
		}
		JsonNode result = response.get("result");
		// A successful answer must still carry a "result" key; an explicit JSON null counts as
		// present and is returned.
		if (result == null) {
			return failure(null, TR.translate("Invalid response from the server"), null);
		}
		return result;
	}

	/**
	 * Records the error for callers, logs it with its stack trace when there is an exception and
	 * as a debug line otherwise, and returns null so call sites can simply return its value.
	 */
	private JsonNode failure(String code, String message, Throwable t) {
		mLastErrorCode = code;
		mLastError = message;
		if (t != null) {
			Log.err(TAG, message, t);
		} else {
			Log.msg(TAG, "Call failed: " + (code == null ? "" : code + " ") + message);
		}
		return null;
	}

	protected static Map<String, String> params(String... keysAndValues) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// Reads the arguments in key-value pairs. A trailing key with no value is ignored, and a
		// repeated key keeps its last value at its first position.
		for (int index = 0; index + 1 < keysAndValues.length; index += 2) {
			params.put(keysAndValues[index], keysAndValues[index + 1]);
		}
		return params;
	}

	// ------------------------------------------------------------------
	// Records
	// ------------------------------------------------------------------

	/**
	 * A new record of the module, with a copy of its stored structure, filled from a record JSON
	 * ({"id","blocks":[{"label","fields":[{"name","value"}]}]}).
	 */
	protected ModuleRecordModel recordWithStructure(ModuleModel module, JsonNode recordJSON) {
		ModuleRecordModel record = ModuleRecordModel.getInstance(module);
		// load() copies the module's structure and marks it loaded, so a later load() (detail
		// view) keeps these values.
		record.load();
		record.updateValuesWithRecordJSON(recordJSON);
		return record;
	}

	protected List<ModuleRecordModel> recordsWithStructure(ModuleModel module, JsonNode recordsJSON) {
		List<ModuleRecordModel> records = new ArrayList<ModuleRecordModel>();
		// A null array, such as a missing "updated" key, yields an empty list instead of null.
		for (int index = 0; recordsJSON != null && index < recordsJSON.size(); ++index) {
			records.add(recordWithStructure(module, recordsJSON.get(index)));
		}
		return records;
	}

	/**
	 * The server no longer holds the record: mark it and erase its local row.
	 */
	protected void markDeletedAtServer(ModuleRecordModel record) {
		// The flag is set before erase, so callers still holding this model can read why the
		// record went away.
		record.setValue(Boolean.TRUE, "deletedAtServer");
		record.erase();
	}

	// ------------------------------------------------------------------
	// Operations
	// ------------------------------------------------------------------

	/**
	 * Logs in, fills the login (user id, date format, offline credentials), stores and caches the
	 * modules.
	 *
	 * @return List&lt;ModuleModel&gt;, or null on failure with "failureCause" set on the active login
	 */
	public Object loginAndFetchModules(LoginModel login) {
		// The old session and version are cleared first, so a failed login never leaves an earlier
		// session in use.
		mSession = null;
		mVersion = null;
		mBaseUrl = baseUrl(login.url());

		JsonNode result = call("login", params("username", login.username(), "password", login.password()));
		if (result == null) {
			// The failure cause is written to LoginModel.activeLogin(), which may be a different
			// object from the login argument.
			LoginModel.activeLogin().setValue(mLastError, "failureCause");
			return null;
		}

		// This session string is the one call sends with every later operation.
		mSession = Strings.valueOf(result.get("session"));
		mVersion = Strings.valueOf(result.get("version"));

		login.setUserId(Strings.valueOf(result.get("userid")));
		login.setDateFormat(Strings.valueOf(result.get("dateFormat")));
		login.setOfflineUrl(login.url());
		login.setOfflineUsername(login.username());
		login.setOfflinePassword(login.password());

		List<ModuleModel> modules = ModuleModel.buildModelsUsingResponseJSON(result.get("modules"));
		ModuleModel.saveOffline(modules);
		ModuleModel.cacheAllModels(modules);
		return modules;
	}

	public List<AlertModel> fetchAllAlerts() {
		JsonNode result = call("alerts", null);
		return (result == null) ? null : AlertModel.buildModelsFromResponseJSON(result);
	}

	/**
	 * Updates the given alert in place (it keeps its local id).
	 *
	 * @return the alert, or null on failure
	 */
	public AlertModel alertDetailsWithMessage(AlertModel alert) {
		JsonNode result = call("alertDetails", params("alertid", alert.alertId()));
		if (result == null) {
			return null;
		}
		alert.updateWithResponseJSON(result);
		return alert;
	}

	/**
	 * @return the alert's records (each with the module's structure), or null on failure
	 */
	public List<ModuleRecordModel> fetchRecordsWithGrouping(ModuleModel module, AlertModel alert) {
		JsonNode result = call("alertRecords", params("alertid", alert.alertId()));
		return (result == null) ? null : recordsWithStructure(module, result);
	}

	/**
	 * For an id "&lt;module&gt;x0": describes the module and returns its structure (null on failure).
	 * Otherwise fetches the record into the given model and sets Boolean "recordLoaded"; the model
	 * is returned in both cases. A record the server does not hold is marked "deletedAtServer" and
	 * its local row is erased.
	 */
	public ModuleRecordModel fetchRecordWithGrouping(ModuleRecordModel recordModel) {
		ModuleModel module = recordModel.moduleModel();
		// Starting at false means the fetch path returns a model marked unloaded after any
		// failure.
		recordModel.setValue(Boolean.FALSE, "recordLoaded");

		// For example, "12x0" takes this branch, while "12x345" goes on to fetchRecord.
		if (Strings.matches("[0-9]+x0", recordModel.getId())) {
			JsonNode result = call("describe", params("module", module.name()));
			if (result == null) {
				return null;
			}
			// The structure is a fresh model, so on this path the caller gets back a different
			// object than the one it passed in.
			ModuleRecordModel structure = ModuleRecordModel.getInstance(module);
			structure.initWithResponseJSON(result);
			// Fields from the describe answer carry no block label; set it as the stored ones have.
			for (String label : blockLabels(result)) {
				ModuleBlockModel block = structure.block(label);
				for (FieldModel field : block.fields()) {
					((ModuleFieldModel) field).setBlockLabel(label);
				}
			}
			structure.setValue(Boolean.TRUE, "recordLoaded");
			return structure;
		}

		JsonNode result = call("fetchRecord", params("module", module.name(), "record", recordModel.getId().toString()));
		if (result == null) {
			// Only RECORD_NOT_FOUND erases the local row; network and other server errors leave
			// the record as it was.
			if (ERROR_RECORD_NOT_FOUND.equals(mLastErrorCode)) {
				markDeletedAtServer(recordModel);
			}
			return recordModel;
		}
		recordModel.load();
		recordModel.updateValuesWithRecordJSON(result);
		recordModel.setValue(Boolean.TRUE, "recordLoaded");
		return recordModel;
	}

	private static List<String> blockLabels(JsonNode describeJSON) {
		List<String> labels = new ArrayList<String>();
		JsonNode blocks = describeJSON.get("blocks");
		for (int index = 0; blocks != null && index < blocks.size(); ++index) {
			labels.add(blocks.get(index).get("label").getValueAsText());
		}
		return labels;
	}

	/**
	 * One page of changes since the module's current sync token.
	 *
	 * @return "updated" (List&lt;ModuleRecordModel&gt;), "deleted" (List&lt;String&gt;),
	 *         "nextSyncToken" and "nextPage" (String); null on failure
	 */
	public Map<String, Object> syncModuleRecords(ModuleModel module) {
		Long currentToken = module.syncModel.currentToken();
		// A null or zero token is sent as an empty syncToken; for example, token 0 gives "" and
		// 1375 gives "1375".
		String syncToken = (currentToken == null || currentToken.longValue() == 0L) ? "" : currentToken.toString();
		Long page = module.syncModel.nextPage();

		// A missing page is sent as "0", and the mode comes from the module.
		JsonNode result = call("sync", params("module", module.name(), "syncToken", syncToken,
				"page", (page == null) ? "0" : page.toString(), "mode", module.syncMode()));
		if (result == null) {
			return null;
		}

		List<ModuleRecordModel> updated = recordsWithStructure(module, result.get("updated"));
		List<String> deleted = new ArrayList<String>();
		JsonNode deletedJSON = result.get("deleted");
		// Deleted entries are record ids read as text; a null array gives an empty list.
		for (int index = 0; deletedJSON != null && index < deletedJSON.size(); ++index) {
			deleted.add(deletedJSON.get(index).getValueAsText());
		}

		Map<String, Object> modified = new HashMap<String, Object>();
		modified.put("updated", updated);
		modified.put("deleted", deleted);
		// The token and page are passed on as text; this method does not update module.syncModel
		// itself.
		modified.put("nextSyncToken", Strings.valueOf(result.get("nextSyncToken")));
		modified.put("nextPage", Strings.valueOf(result.get("nextPage")));
		return modified;
	}

	/**
	 * Sends the record (id "" when it is not on the server yet). On success the record takes the
	 * server's answer (new id, modifiedtime…) and replaces its local row. On failure it is
	 * returned unchanged; RECORD_NOT_FOUND marks it "deletedAtServer" and erases its local row.
	 */
	public ModuleRecordModel saveModuleRecord(ModuleRecordModel record) {
		ModuleModel module = record.moduleModel();
		// For example, "12x0" is sent as "", while "12x345" is sent unchanged.
		String recordId = Strings.matches("[0-9]+x0", record.getId()) ? "" : String.valueOf(record.getId());

		// The values may come from a GMT copy, but the server's answer is written into the
		// original record below.
		HashMap<String, String> values = valuesInGMT(record).valuesMap();

		// The values map travels as a single JSON text field inside the form.
		JsonNode result = call("saveRecord", params("module", module.name(), "record", recordId,
				"values", JSON.toJSONString(values)));
		if (result == null) {
			if (ERROR_RECORD_NOT_FOUND.equals(mLastErrorCode)) {
				markDeletedAtServer(record);
			}
			return record;
		}

		record.updateValuesWithRecordJSON(result);
		// The offline-modified flag is cleared before save, so the stored row no longer counts as
		// changed locally.
		record.setOfflineModified(false);
		// The record keeps its offline id, so save() updates the row it was stored in (also one
		// created offline with an id "<module>x0").
		record.save();
		return record;
	}

	/**
	 * The record whose values are sent. Calendar values are held in GMT from server version 5.3.0
	 * on (sync stores the server's GMT values, edits and defaults are converted to GMT); below that
	 * the app holds them in local time, so a copy is converted with transformDateTimeToGMT and
	 * the record itself is left as it is.
	 */
	protected ModuleRecordModel valuesInGMT(ModuleRecordModel record) {
		// The module name check ignores case, and the version test uses the version from the last
		// login on this client.
		if (!"Calendar".equalsIgnoreCase(record.moduleModel().name())
				|| VersionComparator.compare(getVtigerVersion(), "5.3.0") >= 0) {
			return record;
		}
		ModuleRecordModel copy = (ModuleRecordModel) record.mutableCopy();
		copy.setId(record.getId());
		for (FieldModel field : record.fields()) {
			ModuleFieldModel copyField = (ModuleFieldModel) copy.field(field.name());
			if (copyField != null) {
				// value(true) is read from each original field and set on the copy's field of the
				// same name; fields the copy lacks are skipped.
				copyField.setValue(((ModuleFieldModel) field).value(true));
			}
		}
		try {
			copy.transformDateTimeToGMT();
		} catch (RuntimeException e) {
			// A task has no time_end, or a date is empty: send the values as they are.
			Log.err(TAG, "transformDateTimeToGMT", e);
			return record;
		}
		return copy;
	}

	/**
	 * @return the image's text lines, an array of {"content"}; null on failure
	 */
	public JsonNode scanImage(File imageFile) {
		String image;
		try {
			// The whole file is buffered in memory and then Base64-encoded with NO_WRAP, so it
			// fits in one form field without line breaks.
			InputStream in = new FileInputStream(imageFile);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			image = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			// A read failure is recorded like a call failure, with no error code and the exception
			// message, before any request is made.
			mLastErrorCode = null;
			mLastError = e.getMessage();
			Log.err(TAG, "scanImage: cannot read " + imageFile, e);
			return null;
		}
		return call("scanImage", params("image", image));
	}

	/**
	 * Runs the module's search query (ModuleModel.prepareSearchQuery) on the server.
	 *
	 * @return the matching records, or null on failure
	 */
	public List<ModuleRecordModel> searchModuleRecords(SearchModel search) {
		ModuleModel module = search.moduleModel();
		// A null next page is sent as "0", as in sync.
		Integer page = search.nextPage();
		JsonNode result = call("query", params("module", module.name(), "query", search.query(),
				"page", (page == null) ? "0" : page.toString()));
		return (result == null) ? null : recordsWithStructure(module, result);
	}

	public boolean registerNotificationService(String token, String deviceId) {
		JsonNode result = call("registerDevice", params("token", token, "device", deviceId));
		// Success needs both a successful call and a result that reads as true; any other result,
		// such as an object, counts as false.
		return result != null && result.asBoolean();
	}

	public boolean unRegisterNotificationService(String deviceId) {
		JsonNode result = call("unregisterDevice", params("device", deviceId));
		return result != null && result.asBoolean();
	}

	public List<NotificationModel> fetchNotificationWorkflows() {
		JsonNode result = call("notifications", null);
		return (result == null) ? null : NotificationModel.buildModelsFromResponseJSON(result);
	}

	/**
	 * @return {"users":[{value,label}],"groups":[…]}, or null on failure
	 */
	public JsonNode fetchModuleOwners(String moduleName) {
		// Unlike most operations, the answer is returned as a raw node for the caller to read.
		return call("owners", params("module", moduleName));
	}

	/**
	 * Fills the active company details model (logo decoded from Base64); nothing is saved here.
	 *
	 * @return the model, or null on failure
	 */
	public CompanyDetailsModel fetchCompanyDetails() {
		JsonNode result = call("companyDetails", null);
		return (result == null) ? null : CompanyDetailsModel.buildModelsFromResponseJSON(result);
	}
}
