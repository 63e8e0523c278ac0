/*
 * Stores notification records in the local vtiger_notifications table and brings that table in
 * line with a list from the server. Each instance keeps its column values through BaseModel's
 * setValue/get. initWithResultSet fills it from a stored row, updateWithResponseJSON fills it from
 * a server entry, and save inserts or updates depending on whether a local id is set. A static
 * list (cachedModels) holds the result of retrieveModelsOffline until it is cleared.
 * buildModelsFromResponseJSON matches server entries to stored rows by notificationid so that
 * existing row ids are kept, and cleanUpLocalModels deletes stored rows whose notificationid the
 * server no longer lists.
 */
package com.vtiger.apps.gvtigerpro.models.notification;

import com.vtiger.apps.gvtigerpro.common.ResultSet;
import com.vtiger.apps.gvtigerpro.common.Strings;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;
import com.vtiger.apps.gvtigerpro.models.generic.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class NotificationModel extends BaseModel
{
    /**
     * These column names are shared by row loading and JSON loading; the local key "id" is kept
     * out and handled on its own.
     */
    final static String[] columns = new String[]
    {
        "notificationid","summary","module","message","active"
    };

    public String notificationId()
    {
        return (String)get("notificationid");
    }

    public String summary()
    {
        return (String)get("summary");
    }

    public String module()
    {
        return (String)get("module");
    }

    public String message()
    {
        return (String)get("message");
    }

    public Boolean isActive()
    {
        // The stored or parsed value is turned into a Boolean through Strings.toBoolean and is not
        // cast like the text getters.
        return Strings.toBoolean(get("active"));
    }

    public NotificationModel()
    {
        super();
    }
    
    //Offline Presistence
    public void initWithResultSet(final ResultSet rs)
    {
        for (String column : columns)
        {
            setValue(rs.getString(column), column);
        }
        // The local row id is read after the columns, which sets hasId(), so a later save()
        // updates this row.
        setValue(rs.getString("id"), "id");
    }

    /**
     * Leaves the id alone, so a model matched to a stored row keeps its row id while its columns
     * take the server values.
     */
    public void updateWithResponseJSON(JsonNode responseJSON)
    {
        for(String column : columns)
        {
            setValue(Strings.valueOf(responseJSON.get(column)), column);
        }
    }

    public void save()
    {
        boolean isUpdate = false;
        StoreManager defaultStore = StoreManager.defaultStore();
        String sql;
        // The first five parameters follow the placeholder order of both statements; on update,
        // the id becomes the sixth, for WHERE id=?.
        List<Object> parameters = new ArrayList<Object>();
        parameters.add(notificationId());
        parameters.add(summary());
        parameters.add(module());
        parameters.add(message());
        parameters.add(isActive());
        if(hasId())
        {
            isUpdate = true;
            sql = "UPDATE vtiger_notifications SET notificationid=?, summary=?, module=?, message=?, active=? WHERE id=?";
            parameters.add(getId());
        }
        else
        {
            sql = "INSERT INTO vtiger_notifications (notificationid,summary,module,message,active) VALUES(?,?,?,?,?)";
        }
        ResultSet rs = defaultStore.execute(sql, parameters.toArray());
        // Only an insert creates a row, so only then is the generated key stored; after that, save
        // on this model takes the UPDATE branch.
        if(!isUpdate)
        {
            setId(rs.lastInsertId());
        }
        rs.close();
    }

    public void erase()
    {
        // Does nothing for a model with no id; after the delete the id is cleared, so a later
        // save() inserts a new row.
        if(getId()!=null)
        {
            ResultSet rs = StoreManager.defaultStore().execute("DELETE FROM vtiger_notifications WHERE id=?",new Object[]{getId()});
            rs.close();
            setId(null);
        }
    }

    /**
     * Shared by all callers; null means not loaded yet.
     */
    protected static List<NotificationModel> cachedModels;

    public static List<NotificationModel> allDBModels()
    {
        // Loaded from the table on first use; after that the same list is returned until
        // clearCacheModels or clearAllDBModels sets it back to null.
        if (cachedModels==null)
            //retrieve all models
            cacheAllModels(retrieveModelsOffline());
        return cachedModels;
    }

    public static void cacheAllModels(List<NotificationModel> models)
    {
        // A null argument leaves the current cache in place.
        if (models!=null)
            cachedModels = models;
    }

    public static void clearCacheModels()
    {
        cachedModels = null;
    }

    public static void clearAllDBModels()
    {
        cachedModels = null;
        // Clears the cache before deleting every row, so the next allDBModels reads the now empty
        // table.
        ResultSet rs = StoreManager.defaultStore().execute("DELETE FROM vtiger_notifications");
        rs.close();
    }

    
    public static List<NotificationModel> buildModelsFromResponseJSON(JsonNode responseJSON)
    {
        List<NotificationModel> models = new ArrayList<NotificationModel>();

        // Stored rows are read once per call and searched linearly for each entry, so N entries
        // against M rows take up to N×M comparisons.
        List<NotificationModel> offlineModels = retrieveModelsOffline();
        for (int index = 0; index < responseJSON.size(); index++)
        {
            JsonNode notificationResponseJSON = responseJSON.get(index);
            NotificationModel notificationModel = null;
            // Each entry must carry notificationid; its text is matched against the stored models'
            // ids.
            String notificationId = notificationResponseJSON.get("notificationid").getValueAsText();
            
            for(NotificationModel lookupModel : offlineModels)
            {
                if(notificationId.equals(lookupModel.notificationId()))
                {
                    notificationModel = lookupModel;
                    break;
                }
            }

            // With no stored match the model has no id, so save() would insert it; the list
            // returned here is neither saved nor cached.
            if (notificationModel==null)
            {
                notificationModel = new NotificationModel();
            }
            notificationModel.updateWithResponseJSON(notificationResponseJSON);
           
            models.add(notificationModel);
        }

        return models;
    }

    public static List<NotificationModel> retrieveModelsOffline()
    {
        List<NotificationModel> models = new ArrayList<NotificationModel>();
        // get data from database
        ResultSet rs = StoreManager.defaultStore().execute("SELECT * FROM vtiger_notifications");

        while (rs.next())
        {
            NotificationModel model = new NotificationModel();
            model.initWithResultSet(rs);
            models.add(model);
        }
        rs.close();

        return models;
    }


    public static boolean isEnabled(String notificationId)
    {
        String sql = "SELECT * FROM vtiger_notifications where notificationid=?";
        ResultSet rs = StoreManager.defaultStore().execute(sql,new Object[]{notificationId});
        // True if at least one stored row has this notificationid; only the first row is checked
        // for.
        boolean enabled = rs.next();
        rs.close();
        return enabled;
    }
    
    public static void cleanUpLocalModels(List<NotificationModel> serverModels)
    {
        //clear old cache
        clearCacheModels();

        // Clearing first and then calling allDBModels forces a fresh read of the table, so the
        // loop below sees current rows and not an old cache.
        allDBModels();

        for(NotificationModel model:cachedModels)
        {
            String notificationId = model.notificationId();
            // For example, stored ids A, B, C against server ids A, C: only B is erased.
            if(!lookUpModel(serverModels, notificationId))
            {
                model.erase();
            }
        }
        // The erased models leave the cache too; allDBModels() reloads it.
        clearCacheModels();
    }

    /**
     * Linear search that calls equals on each server model's id, so every server model needs a
     * non-null notificationId.
     */
    public static boolean lookUpModel(List<NotificationModel> serverModels,String notificationId)
    {
        for(NotificationModel model:serverModels)
        {
            if(model.notificationId().equals(notificationId))
            {
                return true;
            }
        }
        return false;
    }
}
