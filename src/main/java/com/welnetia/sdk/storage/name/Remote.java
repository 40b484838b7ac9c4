/*
 * Moves rows of the "custom" table to and from JSON. remoteExport opens the store, turns every row
 * into a JSON object through cursorToJSONObject and closes it again. remoteImport saves each
 * incoming object that has a "cat" key under its incoming id and collects the ids it saved. When
 * clean is set and no save failed, it deletes local rows whose ids were not saved. It then closes
 * the store and, if DishManager has an instance, refreshes the five name stores held there.
 */
package com.welnetia.sdk.storage.name;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnProgressListener;
import com.welnetia.sdk.storage.source.NameDataSource;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Remote    extends NameDataSource {
    static final String TAG = "Remote";
    /**
     * cursorToJSONObject reads these columns by position 0 to 6, so their order must match the
     * reads there.
     */
    final String[] allColumns = {"_id", "name", "category", "sort_order", "sync_date", "modified_date", "others"};

    public Remote(Context context) {
        super(context,"");
    }

    private JSONObject get(long id){
        Cursor cursor = null;
        JSONObject returnID = null;
        try{
            cursor = getDatabase().query("custom", allColumns,
                "_id = ?",new String[] { Long.toString(id)}, null, null, null);
            // No matching row yields null; any exception is logged and also yields null.
            cursor.moveToFirst();
            if (cursor.isAfterLast()){
                return null;
            }

            returnID = cursorToJSONObject(cursor);
            return returnID;
        } catch (Exception ex){
            Log.d(TAG, "getRemote exception:" +  ex.getMessage());
            return returnID;
        } finally {
            if (cursor!=null)
                cursor.close();
        }
    }

    /**
     * Returns every row that was read before a failure; if the query fails, the result is an empty
     * array.
     */
    private JSONArray getRemote(){
        JSONArray returnID = new JSONArray();
        Cursor cursor = null;
        try{
            cursor = getDatabase().query("custom", allColumns,null,null, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                JSONObject obj = cursorToJSONObject(cursor);
                if (obj!=null)
                    returnID.put(obj);

                cursor.moveToNext();
            }
        } catch (Exception ex){
            Log.d(TAG, "getRemote exception:" +  ex.getMessage());
        } finally {
            if (cursor!=null)
                cursor.close();
        }

        return returnID;
    }

    private JSONObject cursorToJSONObject(Cursor cursor)
            throws JSONException {
        // Column names become shorter JSON keys: sort_order becomes "order", category "cat",
        // modified_date "modify" and others "other".
        long id = cursor.getLong(0);
        String name = cursor.getString(1);
        String category = cursor.getString(2);
        int order = cursor.getInt(3);
        long sync = cursor.getLong(4);
        long mod = cursor.getLong(5);
        String  other = cursor.getString(6);

        JSONObject obj = new JSONObject();
        obj.put("id",id);
        obj.put("order",order);
        obj.put("name",name);
        obj.put("cat",category);
        obj.put("sync",sync);
        obj.put("modify", mod);
        obj.put("other",other);

        return obj;
    }

    private long save(JSONObject obj) throws JSONException {
        JSONObject existing;

        // A missing id becomes 0 and counts as a new row; name, cat and order are required, and
        // getString and getInt throw JSONException when they are absent.
        long id = obj.optLong("id", 0);
        String name = obj.getString("name").trim();
        String category = obj.getString("cat").trim();
        int order = obj.getInt("order");
        long   mod =obj.optLong("modify",0);
        // A "list_dish" value takes the place of "other" when both are present.
        String other = obj.has("list_dish")?obj.getString("list_dish"):obj.optString("other");

        long ex_modify=0;
        if (id>0){
            existing = get(id);
            ex_modify = (existing!=null) ? existing.optLong("modify",0) : 0;
        } else {
            existing = null;
        }

        ContentValues values = new ContentValues();
        values.put("name",name);
        values.put("category",category);
        values.put("sort_order",order);
        values.put("others",other);
        // The newer timestamp wins: if the stored modify is 500 and the incoming one is 300, 500
        // is written.
        if (ex_modify > mod){
            values.put("modified_date",ex_modify);
        } else {
             values.put("modified_date",mod);
        }

        if (existing!=null){
            // A failed update is only logged; the id is still returned as saved.
            if (getDatabase().update("custom", values, "_id"
                    + "=" + id, null) <= 0 )
                Log.e(TAG, "save custom has failed:" + name);
        } else {
            //use the remote ID instead of creating a new one locally
            values.put("_id", id);

            // Insert returns -1 on failure, and the SQLException thrown here is counted as an
            // error by remoteImport.
            long conflict = getDatabase().insert("custom",null,values);
            if (conflict == -1)
                throw new SQLException("remote save has failed:" + name);
            // When the database stores the row under another id, that id is returned, so
            // remoteImport's id set records the row that was really written.
            if (conflict!=id){
                //the ID is duplicated !!! save but with warning
                DishManager.eventWarning(TAG,"remote save has conflicted in ID. New ID:" + conflict + " ,Existing ID:" + id);
                id = conflict;
            }
        }

        return id;
    }

    public JSONArray remoteExport(){
        try {
            // Open and close bracket the read, so the store is closed even when reading throws.
            open();
            return getRemote();
        }
        finally {
            close();
        }
    }

    public boolean remoteImport(JSONArray obj, boolean clean, OnProgressListener callback){
        int err = 0;

        try {
            open();
            HashSet<Long> idSet = new HashSet<Long>();
            for(int i=0;i<obj.length();i++){
                JSONObject object;

                try{
                    object = obj.getJSONObject(i);
                    // Objects without "cat" are skipped without counting an error and are not
                    // added to the id set. The progress total counts them anyway.
                    if (object!=null && object.has("cat")){
                        long id = save(object);
                        idSet.add(id);
                        if (callback!=null) callback.notifyProgress("Importing name " + Integer.toString(i+1)+ " out of " + Integer.toString(obj.length()));
                    }
                } catch (Exception ex){
                    //there is error no deleting!!!
                    ++err;
                    DishManager.eventInfo(TAG, "remoteImport delete add has encountered " + ex.getClass().toString() +":" + ex.getMessage());
                }
            }

            // Deletion runs only with clean set and no failed save. Otherwise the method returns
            // false here, with the finally block still closing the store and refreshing.
            if (err==0 && clean) {
                //only delete previous!
                JSONArray doc = getRemote();
                for (int i=0;i<doc.length();i++)
                    try{
                        JSONObject object = doc.getJSONObject(i);
                        long id = object.optLong("id", 0);
                        // With local ids 1, 2 and 3 and imported ids 1 and 3, only row 2 is
                        // deleted; rows read with id 0 are never deleted.
                        if (id != 0 && !idSet.contains(id))
                            deleteString(id, true);
                    } catch (Exception ex){
                        DishManager.eventInfo(TAG, "remoteImport delete has encountered " + ex.getClass().toString() +":" + ex.getMessage());

                        ++err;
                    }
            } else {
                return false;
            }
        }
        finally {
            // Runs on both return paths and on exceptions, so the store is always closed before
            // the name stores refresh.
            close();

            DishManager manager = DishManager.getInstance();
            if (manager!=null){
                manager.categoryName.refresh();
                manager.ratingName.refresh();
                manager.departmentName.refresh();
                manager.pricesName.refresh();
                manager.setName.refresh();
            }
        }

        // True only when every save and every delete succeeded.
        return (err==0);
    }



   @Override
    public void initialise(Context context) {

    }

    @Override
    public String listAllSortOrder(){
            // Sorts by ascending sort_order, with ties put higher _id first.
            return "sort_order ASC,_id DESC";
    }
}
