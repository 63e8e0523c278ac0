/*
 * Keeps the device address book in step with app contacts through the Android contacts provider,
 * matching contacts by display name. save() is the entry point: queryWithName() builds a model
 * whose exists flag says whether a device contact with that name was found, and save() then either
 * creates a new raw contact with name and number rows or appends only the numbers the device
 * lacks. The update path chains fetchRawContactId() and fetchDevicePhoneBookContactNumbers(), both
 * of which look the contact up by name again. One shared instance holds the Context that every
 * resolver call uses.
 */
package com.vtiger.apps.gvtigerpro.manager;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.vtiger.apps.gvtigerpro.common.Log;
import com.vtiger.apps.gvtigerpro.models.phonebook.PhoneBookContactModel;

import java.util.ArrayList;
import java.util.List;

public class PhoneBookManager {

    /**
     * Every method reaches the content resolver through this field, so it must be non-null before
     * any of them run.
     */
    Context mContext;

    protected static PhoneBookManager singletonInstance = null;




    private PhoneBookManager(Context context) {
        super();
        this.mContext = context;
    }

    /**
     * Only the first call creates the instance; later calls return it unchanged and ignore their
     * context argument.
     */
    public static  PhoneBookManager defaultPhoneBookManager(Context context) {

        if (singletonInstance == null) {

                singletonInstance = new PhoneBookManager(context);

        }

        return singletonInstance;
    }
    /**
     * If this overload creates the instance, the context is null, so it should only run after the
     * Context overload has created the instance.
     */
    public static  PhoneBookManager defaultPhoneBookManager() {

        if (singletonInstance == null) {

            singletonInstance = new PhoneBookManager(null);

        }

        return singletonInstance;
    }

    public void createContact(PhoneBookContactModel model) {

        // The whole list goes to the provider in one applyBatch call, so the name and number rows
        // are written together with the raw contact.
        ArrayList <ContentProviderOperation > operationList = new ArrayList <ContentProviderOperation > ();

        // The raw contact carries no account type or name, and it must stay at index 0 because the
        // rows below refer back to it.
        operationList.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());
        // withValueBackReference(..., 0) fills RAW_CONTACT_ID with the id produced by operation 0
        // of this batch, linking this row to the raw contact inserted just above.
        operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
                .withValue(Phone.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, model.getContactName())
                .build());
        // Each number becomes its own Phone row typed TYPE_OTHER; an empty number list yields a
        // contact with only a name row.
        for (int i = 0;i < model.getPhoneNumber().size();i++)
        {
            operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                    .withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, model.getPhoneNumber().get(i))
                    .withValue(Phone.TYPE, Phone.TYPE_OTHER)
                    .build());
        }

        // Failures are only logged, so the caller cannot tell whether the contact was written.
        try{
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
        }catch (RemoteException e) {
            Log.msg("CreatePhoneBookContact", e.getMessage());
        }catch (OperationApplicationException e) {
            Log.msg("CreatePhoneBookContact", e.getMessage());

        }

    }

    public List<String> fetchDevicePhoneBookContactNumbers(String contactName){

        List<String> phoneBookNumbers = new ArrayList<String>();

        ContentResolver cr = mContext.getContentResolver();
        // Matching is exact on display name, so every contact with that name adds its numbers to
        // the result.
        Cursor phoneCursor = cr.query(Phone.CONTENT_URI, null, Phone.DISPLAY_NAME + " = ?", new String[] {contactName}, null);

        while (phoneCursor.moveToNext())
        {
            // "data1" is the generic data column that Phone.NUMBER maps to, so this reads the
            // stored number.
            String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex("data1"));
            phoneBookNumbers.add(phoneNumber);
        }


        phoneCursor.close();
        return phoneBookNumbers;
    }


    /**
     * Finds aggregate contacts by display name, then the raw contacts of each one, writing the ids
     * onto the model passed in and returning that same instance. When several rows match, the ids
     * from the last row read remain.
     */
    public  PhoneBookContactModel fetchRawContactId(PhoneBookContactModel model)
    {
        String selection = Data.DISPLAY_NAME + " = ? ";
        String[] selectionArgs = new String[] {model.getContactName()};
        Cursor rawContactCursor = mContext.getContentResolver().query(Contacts.CONTENT_URI, null, selection, selectionArgs, null);
        String contactId;
        while (rawContactCursor.moveToNext()) {
            contactId = rawContactCursor.getString(rawContactCursor.getColumnIndex("_id"));
            model.setContactId(contactId);
            if (contactId != null)
            {
                Cursor rawContactIdCursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI, null, RawContacts.CONTACT_ID +" = ?", new String[] {contactId}, null);
                while (rawContactIdCursor.moveToNext())
                {
                    String rawContactId = rawContactIdCursor.getString(rawContactIdCursor.getColumnIndex(RawContacts._ID));
                    model.setRawContactId(rawContactId);
                }

                rawContactIdCursor.close();
            }
        }

        rawContactCursor.close();

        return model;
    }
    /**
     * Appends numbers missing from the device contact as Phone rows on the raw contact found by
     * name. Example: the device holds [A] and the model holds [A, B], so only B is inserted. Each
     * number goes in its own batch, so a failure is logged and the loop moves on to the next
     * number.
     */
    public void updateContact(PhoneBookContactModel model)
    {
        ContentValues values = new ContentValues();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        values.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.TYPE, Phone.TYPE_OTHER);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        // Fills in the raw contact id that the new rows are attached to.
        model = fetchRawContactId(model);
        values.put(Data.RAW_CONTACT_ID, model.getRawContactId());

        List<String> phoneBookNumbers = new ArrayList<String>();

        // Only add numbers the device contact doesn't already have
        phoneBookNumbers = fetchDevicePhoneBookContactNumbers(model.getContactName());

        for (int i = 0;i< model.getPhoneNumber().size();i++){

            if(!phoneBookNumbers.contains(model.getPhoneNumber().get(i)))
            {
                try{
                    // Cleared each time so every batch holds exactly one insert; the shared
                    // ContentValues only has DATA1 replaced per number.
                    ops.clear();
                    values.put(Data.DATA1, model.getPhoneNumber().get(i));
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValues(values);
                    ops.add(builder.build());
                    mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                } catch (RemoteException e) {
                    Log.msg("UpdatePhoneBookContact", e.getMessage());

                }catch (OperationApplicationException e) {
                    Log.msg("UpdatePhoneBookContact", e.getMessage());

                }
            }
        }




    }
    public void save(PhoneBookContactModel model) {

        // The exists flag comes from queryWithName(): true when a device contact with this name
        // was found.
        if(model.exists())
        {
            updateContact(model);
        }
        else{
            createContact(model);
        }

    }

    /**
     * Scans every device contact and compares names ignoring case; the first match returns a model
     * flagged as existing. Example: a query for "john smith" matches a device contact named "John
     * Smith".
     */
    public PhoneBookContactModel queryWithName(String queryContactName, List<String>queryPhoneNumbers){

        PhoneBookContactModel model;
        Cursor cur = mContext.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null);
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String contactName = cur.getString(cur.getColumnIndex(Phone.DISPLAY_NAME));
                if((contactName != null) && (contactName.equalsIgnoreCase(queryContactName)))
                {
                    model = new PhoneBookContactModel(true);
                    // The device's spelling of the name, which the update looks the contact up by
                    model.initialize(contactName, queryPhoneNumbers);
                    cur.close();
                    return model;
                }
                else{
                    continue;
                }
            }

        }
        // No name matched, so the model is flagged as new and keeps the caller's spelling, which
        // makes save() create a contact.
        cur.close();
        model = new PhoneBookContactModel(false);
        model.initialize(queryContactName, queryPhoneNumbers);

        return model;







    }


}
