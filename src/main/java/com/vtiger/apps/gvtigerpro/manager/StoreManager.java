/*
 * Owns the app's single SQLite database and gives all callers one execute() entry point that runs
 * SQL with string arguments and returns a ResultSet. Errors are not thrown; they are recorded and
 * read back through hadError() and lastError(). initSchema() runs whenever the database is created
 * or opened, creating missing vtiger_ tables and adding later columns to older ones. A small cache
 * of table names serves existence checks and is cleared and refilled on a miss. defaultStore()
 * hands out the shared instance, and its creation order matters because schema setup calls back
 * into defaultStore().
 */
package com.vtiger.apps.gvtigerpro.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.vtiger.apps.gvtigerpro.application.VtigerApp;
import com.vtiger.apps.gvtigerpro.common.Log;
import com.vtiger.apps.gvtigerpro.common.ResultSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StoreManager extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "gVtiger.db";
	private static final int DATABASE_VERSION = 1; 

	/**
	 * Reset at the start of every execute(), so hadError() only reflects the most recent
	 * statement.
	 */
	protected Throwable exception;
	/**
	 * Assigned by the open helper callbacks; it stays null until getWritableDatabase() has run.
	 */
	SQLiteDatabase database = null;
	public boolean debug = false;
	
	/**
	 * Holds only tables whose names match 'vtiger_%', as filled by getTables().
	 */
	List<String> tablesCache = new ArrayList<String>();
	
	
	public StoreManager(Context context, String name,SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public void finalize() throws Throwable {
		
		if(database != null) {
			database.close();
			database = null;
		}
		
		super.finalize();
	} 
	
	
	public Throwable lastError() {
		return exception;
	}
	
	public boolean hadError() {
		return (exception != null);
	}
	
	protected void clearError() {
		exception = null;
	}
	
	protected void setError(Throwable ex) {
		exception = ex;
	}
	
	protected boolean tableExists(String tableName) {
		return tableExists(tableName, true);
	}

	/**
	 * With the cache, a name not found triggers one full refresh before the answer is given, so
	 * tables created since the last refresh are still found. Without the cache, sqlite_master is
	 * queried directly.
	 */
	public boolean tableExists(String tableName, boolean fromCache) {
		boolean exists = true;
		if(fromCache) {
			if(tablesCache.indexOf(tableName) == -1) {
				getTables();
			}
			exists = (tablesCache.indexOf(tableName) != -1);
		} else {
			ResultSet rs = execute("SELECT 1 FROM sqlite_master WHERE tbl_name=? and type='table'",new String[]  {tableName});
			exists = rs.next();	rs.close(); 
		}
		return exists;
	}
	
	protected void tableDropped(String tableName) {
		tablesCache.remove(tableName);
	}
	
	/**
	 * Clears and refills the cache, then returns that same list, so callers that drop tables while
	 * looping must iterate over a copy. The query goes through defaultStore(), not necessarily
	 * this instance.
	 */
	public List<String> getTables() {
		
		tablesCache.clear();
		ResultSet rs = StoreManager.defaultStore().execute("SELECT tbl_name FROM sqlite_master WHERE type='table' and tbl_name like 'vtiger_%'");
		while(rs.next()) tablesCache.add(rs.getString("tbl_name"));
		rs.close();
		
		return tablesCache;
	}
	
	/**
	 * A SELECT on a missing column fails inside execute(), which records the error instead of
	 * throwing, so the result is decided by hasColumn() on whatever comes back. Both names are
	 * concatenated into the SQL, so they must be plain identifiers.
	 */
	public boolean columnExists(String colName, String tablename) {
		boolean exists = false;
		ResultSet rs = null;
		try {
			rs = StoreManager.defaultStore().execute("SELECT " + colName + " FROM " + tablename);
			if(rs.hasColumn(colName)) {
				rs.close();
				exists = true;
			} else {
				rs.close();
			}
		} catch(Exception e) {
			if(rs != null) rs.close();
		}
		return exists;
	}
	
	/**
	 * Can be run repeatedly: each table is created only if absent. Tables from older installs get
	 * later columns through ALTER TABLE, with defaults so existing rows stay valid.
	 */
	public void initSchema() {
		
		if (!tableExists("vtiger_app")) {
			ResultSet rs = execute("CREATE TABLE vtiger_app (id INTEGER PRIMARY KEY AUTOINCREMENT, tosAgreed INT(1), tosAgreedOn LONG)");
			rs.close();
		} 
		if (!tableExists("vtiger_login")) {
			ResultSet rs = execute("CREATE TABLE vtiger_login (" + 
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"url VARCHAR(50), username VARCHAR(35), password VARCHAR(25), rememberme INTEGER, " +
				"offlineurl VARCHAR(50), offlineusername VARCHAR(35), offlinepassword VARCHAR(25)," +
				"userid INTEGER, lastAction VARCHAR(255), " + 
				"syncAfterLogin INT(1) DEFAULT 1, " +
				"logPhoneCalls INT(1) DEFAULT 1, " +
				"dateFormat VARCHAR(20)" +
				")");
			
			rs.close();
		} else {
			// An existing vtiger_login may lack logPhoneCalls; the new column defaults to 1.
			if(!columnExists("logPhoneCalls","vtiger_login")) {
				ResultSet rs = execute("ALTER TABLE vtiger_login ADD COLUMN logPhoneCalls INT(1) DEFAULT 1");
				rs.close();
			}
			
		}
		// Checked separately from the branch above, so a table just created there (already holding
		// dateFormat) and an older table both pass through here safely.
		if(tableExists("vtiger_login")) {
			if(!columnExists("dateFormat","vtiger_login")) {
				ResultSet rs = execute("ALTER TABLE vtiger_login ADD COLUMN dateFormat VARCHAR(20)");
				rs.close();
			}
		}
		if(!tableExists("vtiger_alerts")) {
			ResultSet rs = execute("CREATE TABLE vtiger_alerts (" + 
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"alertid VARCHAR(50), " + 
				"name VARCHAR(50), " + 
				"category VARCHAR(25), " +
				"description VARCHAR(255), " +
				"recordsLinked INT(1), " +
				"message VARCHAR(50), " + 
				"refreshRate INTEGER, " +
				"refreshedOn INTEGER" +
				")");
			rs.close();
		}
		if(!tableExists("vtiger_modules")) {
			ResultSet rs = execute("CREATE TABLE vtiger_modules (" +
					"id INTEGER PRIMARY KEY, " +
					"name VARCHAR(50), " +
					"label VARCHAR(50), " +
					"lastSyncTime DECIMAL, " +
					"syncToken DECIMAL," +
					"syncRecordsPullLimit INTEGER NOT NULL DEFAULT 100" +
					")");
			rs.close();
		} else if(!columnExists("syncRecordsPullLimit", "vtiger_modules")) { 
			ResultSet rs = execute("ALTER TABLE vtiger_modules ADD COLUMN syncRecordsPullLimit INTEGER NOT NULL DEFAULT 100");
			rs.close();
		}
		
		if(!tableExists("vtiger_module_describe")) {
			ResultSet rs = execute("CREATE TABLE vtiger_module_describe (" +
					"moduleId INTEGER, " +
					"labelFieldnames VARCHAR(250)" +
					")");
			rs.close();	
		}
		if(!tableExists("vtiger_module_blocks")) {
			ResultSet rs = execute("CREATE TABLE vtiger_module_blocks (" +
					"moduleId INTEGER, " +
					"label VARCHAR(50), " +
					"PRIMARY KEY (moduleId, label)" +
					")");
			rs.close();
		}
		if(!tableExists("vtiger_module_fields")) {
			ResultSet rs = execute("CREATE TABLE vtiger_module_fields (" +
					"moduleId INTEGER, " +
					"blockLabel VARCHAR(50), " +
					"name VARCHAR(50), " +
					"label VARCHAR(50), " +
					"uitype INT, " +
					"mandatory INT, " +
					"nullable INT, " +
					"editable INT, " +
					"defaultValue VARCHAR(255), " +
					"valueOptions TEXT, " +
					"refersTo TEXT, " + 
					" PRIMARY KEY (moduleId, name)" +
					")");
			rs.close();
		}
		
		if(!tableExists("vtiger_notifications")) {
			ResultSet rs = execute("CREATE TABLE vtiger_notifications (" + 
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"notificationid VARCHAR(50), " + 
				"summary VARCHAR(300), " + 
				"module VARCHAR(50) ," + 
				"message VARCHAR(300), " + 
				"active INT(1)" +
				")");
			rs.close();
			
		}
		
		if(!tableExists("vtiger_settings_companydetails")) {
			ResultSet rs = execute("CREATE TABLE vtiger_settings_companydetails (" + 
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"organizationname VARCHAR(50), " +
				"address VARCHAR(500), " + 
				"city VARCHAR(50) ," +
				"state VARCHAR(50), " +
				"country VARCHAR(50), " +
				"code VARCHAR(50), " + 
				"phone VARCHAR(50), " + 
				"fax VARCHAR(50), " + 
				"website VARCHAR(50), " + 
				"logoname VARCHAR(50), " + 
				"logo BLOB, " + 
				"customized INT(1) DEFAULT 0" + 
				")");
			
			rs.close();
		}
		
	}
	
	public void reinitSchema(boolean preserveTOSAgreed) {
		// Copied because tableDropped() removes entries from the cached list while this loop is
		// running.
		List<String> tables = new ArrayList<String>(getTables());
		for(String table : tables) {
			
			// When preserveTOSAgreed is set, vtiger_app survives, so its terms-agreement row is
			// kept; initSchema() then recreates everything else.
			if(preserveTOSAgreed && "vtiger_app".equals(table)) continue;
			
			ResultSet rs = execute(String.format("DROP TABLE %s", table));
			rs.close();
			tableDropped(table); 
		} 
		initSchema();
	}
	
	public ResultSet execute(String queryString) {
		return execute(queryString, null);
	}
	
	/**
	 * Converts each argument with toString() and leaves nulls as null, e.g. {7, null} becomes
	 * {"7", null}.
	 */
	public ResultSet execute(String queryString, Object[] arguments) {
		String args[] = null;
		if(arguments != null) {
			args = new String[arguments.length];
			for(int index = 0,len = arguments.length; index < len; ++index) {
				if(arguments[index] != null) {
					args[index] = arguments[index].toString();
				}
			}
		}
		return execute(queryString, args);
	}
	
	/**
	 * The lowercased copy is used only to classify the statement; the original text is what runs.
	 * Statements starting with "select" return a cursor. Those starting with "insert" are compiled
	 * and return the new row id. Anything else, including text with leading spaces, goes to
	 * execSQL with a null cursor and an id of -1.
	 */
	public ResultSet execute(String queryString, String args[]) {
		Cursor cursor = null;
		clearError();
		String query = queryString.toLowerCase();
		long lastInsertId = -1;
		try {
			if(debug) {
				Log.msg("StoreManager.execute: ", queryString);
				if(args != null) {
					Log.msg("StoreManager.execute(arguments)", Arrays.asList(args).toString());
				}
			}
			if(query.indexOf("select") == 0) {
				cursor = database.rawQuery(queryString, args);
			} else if(query.indexOf("insert") == 0) {
				SQLiteStatement stmt = database.compileStatement(queryString);
				try {
					if(args != null) {
						for(int index = 0; index < args.length; ++index) {
							String arg = args[index];
							if(arg == null) {
								// SQLite bind positions are 1-based, hence index+1.
								stmt.bindNull(index+1);
							} else {
								stmt.bindString(index+1, arg);
							}
						}
					}
					lastInsertId = stmt.executeInsert();
					stmt.clearBindings();
				} finally {
					stmt.close();
				}
			} else {
				if(args == null) {
					database.execSQL(queryString);
				} else {
					database.execSQL(queryString, args);
				}
			}
			return new ResultSet(cursor, lastInsertId);
		} catch(Throwable ex) {
			// Every Throwable is captured here, so callers must check hadError(); the returned
			// ResultSet has no cursor.
			setError(ex);
		}
		return new ResultSet(null, lastInsertId);
	}
	
	/**
	 * Takes ContentValues so non-string values such as the logo BLOB can be stored, which the
	 * string-argument execute() cannot bind. It returns the new row id, or -1 on failure.
	 */
	public long insertWithImage (String tablename, ContentValues cv) {
		return database.insert(tablename, null, cv);
	}
	
	/**
	 * The where clause is used exactly as given, with no bound arguments.
	 */
	public long updateWithImage(String tableName, ContentValues cv, String where) {
		return database.update(tableName, cv, where, null);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		database = db;
		initSchema();
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		database = db;
		initSchema();
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		database = db;
	}
	protected static StoreManager defaultInstance = null;
	/**
	 * defaultInstance is assigned before getWritableDatabase() because that call fires onCreate or
	 * onOpen, whose initSchema() reaches getTables() and then defaultStore(). That call must find
	 * this same instance rather than build another one.
	 */
	public static StoreManager defaultStore(Context context) { 
		if(defaultInstance == null) {
			defaultInstance = new StoreManager(context, DATABASE_NAME, null, DATABASE_VERSION);
			defaultInstance.getWritableDatabase();
		}
		return defaultInstance;
	} 
	public static StoreManager defaultStore() {
		return defaultStore(VtigerApp.applicationContext());
	}
}
