/*
 * Stores dishes in the dishes table of the CafeSQLiteHelper database. Each row keeps the dish's
 * full JSON in others, next to name, sort_order, status, and the modified and sync times used for
 * syncing. saveDish() writes rows and sets sync_date differently on a client and on a host;
 * getNextSendToClient() and getLastSyncTime() read those values back. cursorToDish() rebuilds each
 * Dish from its JSON and then overrides id and times from their columns. The two cached lists are
 * filled only through their setters and are cleared by every save and delete; deleteAll() opens
 * and closes its own connection, while other queries need open() first.
 */
package com.welnetia.sdk.storage.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.sqlite.CafeSQLiteHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DishDataSource {
    static final String TAG = DishDataSource.class.toString();
    // Database fields

    private SQLiteDatabase database = null;
    private CafeSQLiteHelper dbHelper = null;
    /**
     * Positions here are the indexes cursorToDish() reads: 0 _id, 1 modified_date, 2 others, 3
     * sync_date.
     */
    final String[] allColumns = {"_id", "modified_date",
            "others", "sync_date"};

    /**
     * The last modified stamp handed out by saveDish() in this instance, kept so each save gets a
     * strictly larger one.
     */
    long lastModifiedTime = 0;

    /**
     * Dish lists held for callers; this class never fills them itself and resets both to null on
     * any change.
     */
    List<Dish> cacheEnableDish = null;
    List<Dish> cacheDish = null;

    public DishDataSource(Context context) {
        dbHelper = new CafeSQLiteHelper(context);
    }

    /**
     * Closes the connection and builds a new helper for the given context, so the next open() gets
     * its connection from the new helper.
     */
    public void reopen(Context context){
        close();
        dbHelper = new CafeSQLiteHelper(context);
    }

    public void open() throws SQLException {
        if(database == null || database.isOpen() == false) {
            database = dbHelper.getWritableDatabase();
        }
    }

    public synchronized void close() {
        if(database != null) {
            database.close();
            database.releaseReference();
            database = null;
        }
    }
    public synchronized void destroy(){
        dbHelper.close();
    }

    /**
     * On success, the resulting id and modified time are written back into the dish; a failed
     * update sets its modified time to -1 instead.
     */
    public void saveDish(Dish dish, boolean fromHost) throws JSONException {
        resetCache();
        ContentValues values = new ContentValues();
        values.put("name", dish.getName());
        values.put("sort_order", Long.valueOf(dish.getOrder()));
        values.put("others", dish.toJSON().toString());

        int status = dish.isEnable() ? 1 : 0;
        long modifiedTime = System.currentTimeMillis();
        // Two saves in one millisecond, both at 1000, would share a stamp, so the second gets
        // 1001.
        if(modifiedTime <= lastModifiedTime) modifiedTime = lastModifiedTime + 1;
        lastModifiedTime = modifiedTime;
        // On a client, a row from the host keeps the host's sync time and a local edit gets 0;
        // otherwise the sync time equals the new modified time, which lets getNextSendToClient()
        // find the row after a given time.
        if (PrefManager.isClient()) {
            if(fromHost)
                values.put("sync_date", dish.getSyncTime());
            else
                values.put("sync_date", 0);
        } else {
            values.put("sync_date", modifiedTime);
        }
        values.put("status", status);
        values.put("modified_date", modifiedTime);

        long dishId = dish.getId();
        // A dish from the host whose id is not stored yet is inserted with that id as _id, so ids
        // match on both sides; zeroing dishId sends it down the insert path.
        if(fromHost && dishId > 0 && getDish(dish.getId()) == null){
            //sync data
            values.put("_id", dish.getId());
            dishId = 0;
        }
        if(dishId <= 0) {
            long insertId = database.insert("dishes", null, values);
            // On a failed insert dishId stays non-positive, so the final block leaves the dish
            // unchanged.
            if(insertId <= 0){
                Log.e(TAG, "Insert dishes has failed for dish:" + dish.getName());
            }
            dishId = insertId;
        }else {
            long ret = database.update("dishes", values, "_id"
                    + " = " + dishId, null);
            // An update count of zero means no row has this id.
            if(ret <= 0 ){
                Log.e(TAG, "Update dishes has failed for id:" + dishId);
                dish.setModifiedTime(-1);
                return;
            }
        }
        if (dishId > 0) {
            dish.setId(dishId);
            dish.setModifiedTime(modifiedTime);
        }
    }


    public long getTotalCount() {
        long count = -1;
        SQLiteStatement statement = null;
        try {
            String query = "SELECT COUNT(*) FROM dishes";

            statement = database.compileStatement(query);
            count = statement.simpleQueryForLong();
        } catch (Exception e) {
            Log.d(TAG,
                    "getTotalCount " + e.getClass().toString() + ":"
                            + e.getMessage());
        } finally {
            if (statement != null) {
                statement.close();
            }
        }

        return count;
    }


    /**
     * Returns the highest sync_date, or -1 when the statement throws; with hadSending false, only
     * sync times earlier than the current clock count.
     */
    public long getLastSyncTime(boolean hadSending) {
        long time = -1;
        SQLiteStatement statement = null;
        try {
            String selectSend = "";
            if(!hadSending){
                selectSend = " WHERE sync_date < " + System.currentTimeMillis();
            }
            String query = "SELECT MAX(sync_date) FROM dishes" + selectSend;
            statement = database.compileStatement(query);
            time = statement.simpleQueryForLong();

        } catch (Exception e) {
            Log.d(TAG,
                    "getLastSyncTime " + e.getClass().toString() + ":"
                            + e.getMessage());
        } finally {
            if (statement != null) {
                statement.close();
            }
        }

        return time;
    }

    public long getLastModifiedTime() {
        long time = -1;
        SQLiteStatement statement = null;
        try {
            String query = "SELECT MAX(modified_date) FROM dishes";

            statement = database.compileStatement(query);
            time = statement.simpleQueryForLong();
        } catch (Exception e) {
            Log.d(TAG,
                    "getLastSyncTime " + e.getClass().toString() + ":"
                            + e.getMessage());
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return time;
    }

    /**
     * Returns the largest sort_order cast to int, or 0 when the statement throws.
     */
    public int getMaxOrder() {
        int maxOrder = 0;
        SQLiteStatement statement = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT MAX(").append("sort_order").append(")");
            sql.append(" FROM ").append("dishes");
            statement = database.compileStatement(sql.toString());
            maxOrder = (int)statement.simpleQueryForLong();
        } catch (Exception ex) {
            Log.d(TAG,"getMaxOrder exception:" + ex.getMessage());
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return maxOrder;
    }

    /**
     * clearUsage() runs on the dish before its row is removed by id.
     */
    public void deleteDish(Dish dish) {
        resetCache();
        long id = dish.getId();
        dish.clearUsage();
        database.delete("dishes", "_id"
                + " = " + id, null);
    }

    public void deleteAll() {
        resetCache();
        open();
        if (database != null) {
            database.delete("dishes", null, null);
        }
        close();
    }


    /**
     * Returns null when no row matches or reading throws, including a JSON parse error in others;
     * saveDish() relies on this null to spot dishes new from the host.
     */
    public Dish getDish(long id) {
        Cursor cursor = null;
        try {
            cursor = database.query("dishes",
                    allColumns, "_id"
                            + " = " + id, null, null, null, null);

            if (cursor.moveToFirst()) {
                return cursorToDish(cursor);
            }
        } catch (Exception ex) {
            Log.d(TAG,"getAllDishes exception:" + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public void resetCache(){
        cacheEnableDish = null;
        cacheDish = null;
    }
    public List<Dish> getCacheEnableDish() {
        return cacheEnableDish;
    }

    public void setCacheEnableDish(List<Dish> cacheEnableDish) {
        this.cacheEnableDish = cacheEnableDish;
    }

    public List<Dish> getCacheDish() {
        return cacheDish;
    }

    public void setCacheDish(List<Dish> cacheDish) {
        this.cacheDish = cacheDish;
    }

    /**
     * Returns dishes with status 1 in sort_order; errors go to DishManager.eventError(), and the
     * dishes read so far are returned.
     */
    public List<Dish> getEnableDishes() {
        List<Dish> listDish = new ArrayList<Dish>();
        Cursor cursor = null;
        try {
            cursor = database.query("dishes",
                    allColumns, "status=1", null, null, null,
                    "sort_order ASC");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Dish dish = cursorToDish(cursor);
                listDish.add(dish);
                cursor.moveToNext();
            }
        } catch(Exception ex){
            DishManager.eventError(TAG, "getAllDishes exception:" + ex.getMessage());
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return listDish;
    }

    /**
     * Like getEnableDishes() but without the status filter.
     */
    public List<Dish> getAllDishes() {
        List<Dish> listDish = new ArrayList<Dish>();
        Cursor cursor = null;
        try {
            cursor = database.query("dishes",
                    allColumns, null, null, null, null,
                    "sort_order ASC");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Dish dish = cursorToDish(cursor);
                listDish.add(dish);
                cursor.moveToNext();
            }
        } catch(Exception ex){
            DishManager.eventError(TAG,"getAllDishes encountered " + ex.getClass().toString()
                    + ":" + ex.getMessage());
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return listDish;
    }
    //return need sync data
    public synchronized Dish getNextSendToClient(long lastSync) {
        // Picks the single dish with the smallest sync_date above lastSync, or null when none is
        // left; passing each result's sync time back as lastSync steps through changed dishes in
        // sync order.
        Dish dish = null;
        Cursor cursor = null;
        try {
            cursor = database.query("dishes",
                    allColumns, "sync_date"
                            + ">" + lastSync, null, null, null,
                    "sync_date ASC", "1");

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                dish = cursorToDish(cursor);
            }
        } catch (Exception e) {
            Log.d(TAG,
                    "getNextSendToClient " + e.getClass().toString() + ":"
                            + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return dish;
    }

    /**
     * The JSON is applied first, then id, modified time and sync time from their columns override
     * it; updateUsage() runs last on the filled dish.
     */
    private Dish cursorToDish(Cursor cursor) throws JSONException {
        Dish dish = new Dish();

        JSONObject jobject = new JSONObject(cursor.getString(2));
        dish.fromJSON(jobject);
        dish.setId(cursor.getLong(0));
        dish.setModifiedTime(cursor.getLong(1));
        dish.setSyncTime(cursor.getLong(3));
        dish.updateUsage();
        return dish;
    }
}
