/*
 * Holds the login settings persisted in the vtiger_login table, plus flags kept only in memory
 * such as offline mode and logged-in state. activeLogin lazily builds one shared instance and
 * fills it from row id=1 via retrieveOffline, and invalidateActiveModel drops it so the next call
 * reloads. save writes the column values back, inserting when no id is set and updating otherwise,
 * and some getters reread the row on demand.
 */
package com.vtiger.apps.gvtigerpro.models.login;

import com.vtiger.apps.gvtigerpro.common.ResultSet;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;
import com.vtiger.apps.gvtigerpro.models.generic.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class LoginModel extends BaseModel {

    /**
     * Order matters: save binds these values to the SQL placeholders in exactly this order, and
     * retrieveOffline copies each one present in the row.
     */
    protected static String[] columns = new String[]{"url", "username", "password", "offlineurl", "offlineusername", "offlinepassword", "userid", "dateFormat"};
    protected boolean mIsOffline;
    private static LoginModel singletonInstance = null;

    public boolean isOffline() {
        return mIsOffline;
    }

    public void setOffline(boolean offline) {
        this.mIsOffline = offline;
    }

    public String url() {
        // The null check is still needed because get returns a stored null rather than the
        // default, e.g. after setUrl(null).
        String urlVal = (String) get("url", "");
        if (urlVal != null) {
            urlVal = urlVal.trim();
        }
        return urlVal;
    }

    public void setUrl(String url) {
        setValue(url, "url");
    }

    public String username() {
        String username = (String) get("username", "");
        if (username != null) {
            username = username.trim();
        }
        return username;
    }

    public void setUsername(String username) {
        setValue(username, "username");
    }

    public String password() {
        String password = (String) get("password", "");
        if (password != null) {
            password = password.trim();
        }
        return password;
    }

    public void setPassword(String password) {
        setValue(password, "password");
    }

    public String offlineUrl() {
        return (String) get("offlineurl");
    }

    public void setOfflineUrl(String offlineurl) {
        setValue(offlineurl, "offlineurl");
    }

    public String offlineUsername() {
        return (String) get("offlineusername");
    }

    public void setOfflineUsername(String offlineusername) {
        setValue(offlineusername, "offlineusername");
    }

    public String offlinePassword() {
        return (String) get("offlinepassword");
    }

    public void setOfflinePassword(String offlinepassword) {
        setValue(offlinepassword, "offlinepassword");
    }

    public boolean shouldSyncAfterLogin() {
        Boolean syncAfterLogin = (Boolean) get("syncAfterLogin");
        return syncAfterLogin == null ? false : syncAfterLogin;
    }

    public boolean isCallLoggingEnabled() {
        retrieveOffline();
        Integer logPhoneCalls = (Integer) get("logPhoneCalls");
        // Rereads the row on every call; a missing value counts as enabled, and only a stored 0 or
        // negative number disables logging.
        return logPhoneCalls == null || logPhoneCalls > 0;
    }

    public boolean isTimeForSync(long lastSyncTime) {
        // True once more than 43,200,000 ms (twelve hours) have passed since lastSyncTime.
        return (System.currentTimeMillis() - lastSyncTime) > 43200000L;
    }

    public boolean verifyAuthOffline() {
        // Compares the trimmed entered credentials with the stored offline ones; any unset offline
        // value makes the result false.
        return url().equals(offlineUrl()) && username().equals(offlineUsername()) && password().equals(offlinePassword());
    }

    public void retrieveOffline() {
        String sqlQuery = "SELECT * FROM vtiger_login WHERE id=1";
        ResultSet rs = StoreManager.defaultStore().execute(sqlQuery);
        if (rs.next()) {
            for (String column : columns) {
                // Columns absent from the row are skipped, so the in-memory values for them stay
                // as they were.
                if (rs.hasColumn(column)) {
                    setValue(rs.getString(column), column);
                }
            }
            setId(rs.getString("id"));
            setValue(rs.getString("lastAction"), "lastAction");
            setValue(rs.getBoolean("syncAfterLogin"), "syncAfterLogin");
            // A failure reading logPhoneCalls is swallowed, leaving the previous value in place.
            try {
                setValue(rs.getInt("logPhoneCalls"), "logPhoneCalls");
            } catch (Exception excpt) {
            }
        }
        rs.close();
    }

    public void save() {
        String sqlQuery;
        boolean isUpdate = false;
        //Check whether the records exists or not.
        if (getId() != null) {
            isUpdate = true;
        }
        List<Object> arguments = new ArrayList<Object>();
        for (int index = 0; index < columns.length; index++) {
            arguments.add(get(columns[index]));
        }
        if (isUpdate) {
            sqlQuery = "UPDATE vtiger_login SET url=?, username=?, password=?, offlineurl=?, offlineusername=?, offlinepassword=?, userid=?, dateFormat=? WHERE id=?";
            // The id is appended last to fill the WHERE placeholder after the eight column values.
            arguments.add(getId());
        } else {
            sqlQuery = "INSERT INTO vtiger_login (url, username, password, offlineurl, offlineusername, offlinepassword, userid, dateFormat) VALUES(?,?,?,?,?,?,?,?)";
        }
        ResultSet rs = StoreManager.defaultStore().execute(sqlQuery, arguments.toArray());
        if (!isUpdate) {
            // Keeping the new id makes the next save an update instead of a second insert.
            setId(rs.lastInsertId());
        }
        rs.close();
        arguments.clear();
    }

    public void toggleCallLogging(boolean isEnabled) {
        List<Object> arguments;
        String sqlQuery;
        arguments = new ArrayList<Object>();
        if (isEnabled) {
            setValue(1, "logPhoneCalls");
        } else {
            setValue(0, "logPhoneCalls");
        }
        // Binds the 1 or 0 just stored and updates the row whose id this model holds.
        arguments.add(get("logPhoneCalls", "1"));
        arguments.add(getId());
        sqlQuery = "UPDATE vtiger_login SET logPhoneCalls=? WHERE id=?";

        ResultSet rs = StoreManager.defaultStore().execute(sqlQuery, arguments.toArray());
        rs.close();
        arguments.clear();
    }

    /**
     * Creates the shared instance and loads it from the stored row only on first use; later calls
     * return the same object until invalidateActiveModel clears it.
     */
    public static LoginModel activeLogin() {
        if (singletonInstance == null) {
            singletonInstance = new LoginModel();
            singletonInstance.retrieveOffline();
        }
        return singletonInstance;
    }

    public static void invalidateActiveModel() {
        singletonInstance = null;
    }

    public void setUserId(String userId) {
        setValue(userId, "userid");
    }

    public String userId() {
        return (String) get("userid");
    }

    public void userLoggedIn(boolean status) {
        setValue(status, "loggedin");
    }

    public boolean isUserLoggedIn() {
        // Compared against Boolean.TRUE so an unset flag reads as false.
        return Boolean.TRUE.equals(get("loggedin"));
    }

    public void setDateFormat(String dateFormat) {
        setValue(dateFormat, "dateFormat");
    }

    public String dateFormat() {
        // Falls back to reloading the stored row once when no format is held in memory.
        String dateFormat = (String) get("dateFormat");
        if (dateFormat == null) {
            retrieveOffline();
            dateFormat = (String) get("dateFormat");
        }
        return dateFormat;
    }
}
