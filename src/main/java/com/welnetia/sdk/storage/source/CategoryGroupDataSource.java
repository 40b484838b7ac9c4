/*
 * Keeps the links between dishes and categories in the cateogry table of the CafeSQLiteHelper
 * database, and builds category groups from them. The query and save methods use the database
 * field directly, so open() must run before them. deleteAll() alone opens and closes its own
 * connection, which leaves the field null afterwards. saveCategory() compares a dish's category
 * list with the stored links through getByDish(), add() and delete(). getCategory() walks the
 * linked categories in custom.sort_order and asks getDishByCategory() for each category's dish
 * ids.
 */
package com.welnetia.sdk.storage.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.CategoryGroup;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.storage.sqlite.CafeSQLiteHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryGroupDataSource {
    static final String TAG = CategoryGroupDataSource.class.toString();

    // Database fields

    private SQLiteDatabase database = null;
    private CafeSQLiteHelper dbHelper = null;

    public CategoryGroupDataSource(Context context) {
        dbHelper = new CafeSQLiteHelper(context);
    }

    /**
     * Gets a writable connection only when none is held or the held one is closed, so repeated
     * calls reuse one connection.
     */
    public synchronized void open() throws SQLException {
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
            database.disableWriteAheadLogging();
        }
    }

    /**
     * Closes the current helper through destroy() and builds a new one for the given context; once
     * the held connection is no longer open, open() fetches a new one from the new helper.
     */
    public synchronized void reopen(Context context) {
        destroy();
        dbHelper = new CafeSQLiteHelper(context);
    }

    /**
     * Closes the connection and releases one more reference before clearing the field, so a later
     * open() fetches a new connection.
     */
    public synchronized void close() {
        if (database != null) {
            database.close();
            database.releaseReference();
            database = null;
        }
    }

    public synchronized void destroy() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Each linked category id is stored as both key and value, so saveCategory() can strike off
     * the ids it keeps; on a query error the error is logged and the map may be empty or partial.
     */
    private HashMap<Long, Long> getByDish(Dish dish){
        HashMap<Long, Long> hmap = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = database.query("cateogry",
                    new String[] {"cat_id"}, "dish_id=" + dish.getId(), null,
                    null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Long catId = cursor.getLong(0);
                hmap.put(catId, catId);
                cursor.moveToNext();
            }
        } catch(Exception ex){
            Log.d(TAG, "getByDish exception:" + ex.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return hmap;
    }

    /**
     * Makes the stored links match dish.getListCategories(). For example, stored {3, 5} with
     * listed {5, 7} removes 5 from the map, inserts 7, then deletes the leftover 3. A repeated id
     * in the list is inserted again on its later occurrence, because the map only shrinks during
     * the loop.
     */
    public void saveCategory(Dish dish){
        //get existing category
        HashMap<Long, Long> hmap = getByDish(dish);
        Long dishId = dish.getId();
        for(Category cat: dish.getListCategories()){
            Long catId = cat.getId();
            if(hmap.containsKey(catId)){
                hmap.remove(catId);
            } else {
                add(dishId, catId);
            }
        }

        // What is left in the map was stored but is no longer listed.
        for(Long oldId: hmap.values()){
            delete(dishId, oldId);
        }
    }

    /**
     * Inserts one link with status, sort_order and sync_date at 0 and modified_date at the current
     * time; returns false when insert() gives a non-positive row id (-1 on failure).
     */
    private boolean add(Long dishId, Long catId) {
        ContentValues values = new ContentValues();
        values.put("dish_id", dishId);
        values.put("cat_id", catId);
        values.put("status", 0);
        values.put("sort_order", 0);
        values.put("sync_date", 0);
        values.put("modified_date", System.currentTimeMillis());

        long insertId = database.insert("cateogry", null, values);
        if (insertId <= 0) {
            Log.e(TAG, "add cateogry has failed");
            return false;
        }
        return true;
    }

    /**
     * Stays -1 when compiling or running the count throws.
     */
    public long getTotalCount() {
        long count = -1;
        SQLiteStatement statement = null;
        try {
            String query = "SELECT COUNT(*) FROM cateogry";

            statement = database.compileStatement(query);
            count = statement.simpleQueryForLong();
        } catch (Exception e) {
            Log.d(TAG,
                    "getLastModifiedTime " + e.getClass().toString() + ":"
                            + e.getMessage());
        } finally {
            if (statement != null) {
                statement.close();
            }
        }

        return count;
    }

    public long getLastModifiedTime() {
        long time = -1;
        SQLiteStatement statement = null;
        try {
            String query = "SELECT MAX(modified_date) FROM cateogry";

            statement = database.compileStatement(query);
            time = statement.simpleQueryForLong();
        } catch (Exception e) {
            Log.d(TAG,
                    "getLastModifiedTime " + e.getClass().toString() + ":"
                            + e.getMessage());
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return time;
    }

    public void deleteDish(Long dishId){
        database.delete("cateogry", "dish_id=" + dishId, null);
    }

    private void delete(Long dishId, Long catId) {
        database.delete("cateogry", "cat_id=" + catId + " AND dish_id=" + dishId, null);
    }

    /**
     * Any connection the caller opened earlier is closed here too, so open() is needed again
     * before further calls.
     */
    public void deleteAll() {
        open();
        if (database != null) {
            database.delete("cateogry", null, null);

            close();
        }
    }


    /**
     * GROUP BY collapses a category's many link rows into one, and the join keeps only categories
     * that have a row in custom. Each category runs its own dish query, and an error ends the
     * walk, returning the groups built so far.
     */
    public List<CategoryGroup> getCategory(boolean hideDishOOS) {
        List<CategoryGroup> listCategory = new ArrayList<CategoryGroup>();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT cat_id"
                    + " FROM  cateogry INNER JOIN custom"
                    + " ON cateogry.cat_id=custom._id GROUP BY cateogry.cat_id ORDER BY custom.sort_order ASC";
            cursor = database.rawQuery(selectQuery, null);
            // looping through all rows and adding to list
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Category category = new Category(cursor.getLong(0));
                CategoryGroup group = new CategoryGroup(category, getDishByCategory(category, hideDishOOS));
                // Groups whose getCount() is not positive are left out.
                if(group.getCount() > 0) {
                    listCategory.add(group);
                }
                cursor.moveToNext();
            }
        } catch(Exception ex){
            Log.d(TAG, "getCategory exception:" + ex.getMessage());
        } finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return listCategory;
    }

    private List<Long> getDishByCategory(Category cat, boolean hideDishOOS) {
        List<Long> list = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT dish_id");
            sql.append(" FROM  cateogry INNER JOIN ");
            sql.append("dishes");
            sql.append(" ON cateogry.dish_id=dishes._id");
            sql.append(" WHERE cateogry.cat_id=" + cat.getId());
            // Only dishes with status 1 are kept; DishDataSource.saveDish() writes 1 for enabled
            // dishes.
            if(hideDishOOS){
                sql.append(" AND dishes.status=1");
            }
            sql.append(" ORDER BY dishes.sort_order ASC");
            cursor = database.rawQuery(sql.toString(), null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(cursor.getLong(0));
                cursor.moveToNext();
            }
        }catch(Exception ex){
            Log.d(TAG, "getDishByCategory exception:" + ex.getMessage());
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

}
