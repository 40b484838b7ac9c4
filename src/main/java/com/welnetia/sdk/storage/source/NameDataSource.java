/*
 * Keeps an in-memory list of Name rows from the shared custom table, restricted to one category
 * value, and writes changes back through SQLite. The constructor loads that list and lets a
 * subclass seed it through initialise when the category has no rows; initialise runs while the
 * constructor holds the database open. Most public mutators open the database, change rows,
 * re-read the list into the same List object and close again, while deleteString and
 * getLastModifiedTime expect the database to be open already. Changes not marked skipSync call
 * PrefManager.setMenuCloudVer when a DishManager instance exists.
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
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.sqlite.CafeSQLiteHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

public abstract class NameDataSource {
    static final String TAG = NameDataSource.class.toString();
    /**
     * Non-null only between open() and close(); close() nulls it so the next open() fetches a
     * fresh writable handle.
     */
    private SQLiteDatabase database;
    private CafeSQLiteHelper dbHelper;
    /**
     * The order here fixes the indexes cursorToName reads: 0 id, 1 name, 2 order, 3 others.
     */
    final String[] allColumns = { CafeSQLiteHelper.COLUMN_ID, CafeSQLiteHelper.COLUMN_NAME, CafeSQLiteHelper.COLUMN_ORDER, CafeSQLiteHelper.COLUMN_OTHERS};

    /**
     * Written into the category column of every row this source inserts or updates, and used to
     * filter getAll, getId and getCount.
     */
    private String category = null;
    /**
     * Cached rows for this category in listAllSortOrder order; refreshInternal refills this same
     * object, so a list handed out by get() sees later reloads.
     */
    private List<Name> listString = null;

    /**
     * If the category has no rows after the first load, the subclass's initialise runs before
     * close, so it can write through the still-open database.
     */
    public NameDataSource(Context context, String type)
    {
        dbHelper = new CafeSQLiteHelper(context);
        category = type;
        open();
        listString = getAll();
        if( listString.size()<=0 )
        {
            initialise(context);
        }
        close();
    }

    public List<Name> get() {return listString;}

    /**
     * Copies just the names, in cached order, without touching the database.
     */
    public List<String> listNameByString()
    {
        List<String> liststring = new ArrayList<String>(listString.size());
        for(Name item : listString)
        {
            liststring.add(item.getName());
        }
        return liststring;
    }

    /**
     * Opens its own connection, deletes the row by id whatever its category, and reloads the cache
     * before closing.
     */
    public void remove(long id, boolean skipSync)
    {
        try
        {
            open();
            deleteString(id, skipSync);
            refreshInternal();
        }
        catch(Exception e)
        {}
        finally
        {
            close();
        }
    }

    public boolean add(String value, boolean refresh, boolean skipSync)
    {
        Name item = new Name(value);
        int order = 0;
        if(listString!=null)
        {
            // The new item goes after the cached ones: with 3 cached rows it gets order 3, and
            // with no cache it gets 0.
            order = listString.size();
        }
        item.setOrder(order);
        return add(item, refresh, skipSync);
    }

    /**
     * Linear scan of the cache for an exact, case-sensitive match; returns the first hit or null.
     */
    public Name findId(String value)
    {
        for(Name item : listString)
        {
            if( item.getName().compareTo(value)==0 )
            {
                return item;
            }
        }
        return null;
    }

    /**
     * Same scan as findId, but compares value with Category.getDisplayNameOnly of each stored name
     * rather than with the stored name itself.
     */
    public Name findIdWithoutFilter(String value)
    {
        for(Name item : listString)
        {
            String filterOut = Category.getDisplayNameOnly(item.getName());
            if( filterOut.compareTo(value)==0 )
            {
                return item;
            }
        }
        return null;
    }

    /**
     * Searches the cache only, so a row added with refresh false is not found until the next
     * reload.
     */
    public Name findName(long id)
    {
        for(Name item : listString)
        {
            if( item.getId()==id )
            {
                return item;
            }
        }
        return null;
    }

    public String getPrintableName(long id)
    {
        // Returned as-is when the id is not in the cache.
        String strName = "unknown";
        Name item = findName( id );

        if( item!=null )
        {
            strName = item.getName();
        }

        return strName;
    }

    /**
     * Needs an open database; getAll catches its own errors, so a failed query leaves the cache
     * empty or partly filled rather than throwing.
     */
    private void refreshInternal()
    {
        listString.clear();
        listString.addAll(getAll());
    }

    public void refresh()
    {
        try
        {
            open();
            refreshInternal();
        }
        catch(Exception e)
        {
            Log.e(TAG, "refresh throws Exception:" + e.getMessage());
        }
        finally
        {
            close();
        }
    }

    /**
     * Returns false only when an exception reaches this method; an insert or update that changes
     * no row is only logged inside addString, so that case still returns true. With refresh false
     * the cache is not reloaded.
     */
    public boolean add(Name item, boolean refresh, boolean skipSync)
    {
        boolean result = true;

        try
        {
            open();
            addString(item, skipSync);
            if(refresh)
            {
                refreshInternal();
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "add throws Exception:" + e.getMessage());
            result = false;
        }
        finally
        {
            close();
        }

        return result;
    }

    /**
     * Reuses a still-open handle, so nested calls within one operation do not reopen it.
     */
    public void open() throws SQLException {
        if( database==null || !database.isOpen() )
        {
            database = dbHelper.getWritableDatabase();
        }
    }

    public void close() {
        if( database!=null )
        {
            database.close();
            database = null;
        }
    }

    public SQLiteDatabase getDatabase()
    {
        return database;
    }

    public abstract void initialise(Context context);

    /**
     * Expects an open database. A negative id means a new item, unless a row with the same name
     * already exists in this category; the item then takes that row's id and the insert becomes an
     * update, so a name is stored once per category.
     */
    private void addString(Name item, boolean skipSync) throws JSONException {
        if( item.getId()<0 )
        {
            Name firstItem = getId(item.getName());
            if( firstItem!=null )
            {
                item.setId(firstItem.getId());
            }
        }

        ContentValues values = new ContentValues();
        values.put(CafeSQLiteHelper.COLUMN_NAME, item.getName());
        values.put(CafeSQLiteHelper.COLUMN_CATEGORY, category);
        values.put(CafeSQLiteHelper.COLUMN_ORDER, item.getOrder());
        // Every write stamps the current time, which listAllSortOrder uses to order rows with
        // equal sort_order and getLastModifiedTime reads.
        values.put(CafeSQLiteHelper.COLUMN_MODIFIED_DATE, System.currentTimeMillis());
        values.put(CafeSQLiteHelper.COLUMN_OTHERS, item.getOthers());

        if( item.getId()>=0 )
        {
            // The update matches by id alone, not by category.
            if( database.update(CafeSQLiteHelper.TABLE_CUSTOM, values, CafeSQLiteHelper.COLUMN_ID + "="+item.getId(), null)<=0 )
            {
                Log.e(TAG, "Update custom has failed:" + item.getName());
            }
        }
        else
        {
            long insertId = database.insert(CafeSQLiteHelper.TABLE_CUSTOM, null, values);
            if (insertId < 0 ) {
                Log.e(TAG, "Insert custom has failed:" + item.getName());
            }
            else
            {
                // Writes the new row id back into the caller's Name so later writes update this
                // row instead of inserting again.
                item.setId(insertId);
            }
        }

        if(!skipSync)
        {
            // The sync call is skipped when no DishManager instance exists, since its context is
            // needed.
            if(DishManager.getInstance()!=null)
            {
                PrefManager.setMenuCloudVer( DishManager.getInstance().getContext() );
            }
        }
    }

    /**
     * Empties the whole custom table, every category included, then reloads this cache, which is
     * then empty; unlike the other deletes it always calls setMenuCloudVer, with no skipSync
     * option.
     */
    public void deleteAll()
    {
        open();
        if(database!=null)
        {
            database.delete(CafeSQLiteHelper.TABLE_CUSTOM, null, null);
            refreshInternal();
            close();
            if(DishManager.getInstance()!=null)
            {
                PrefManager.setMenuCloudVer( DishManager.getInstance().getContext() );
            }
        }
    }

    /**
     * Expects open() to have been called; deletes by id regardless of category and leaves the
     * cache untouched.
     */
    public void deleteString(long rowId, boolean skipSync)
    {
        database.delete(CafeSQLiteHelper.TABLE_CUSTOM, CafeSQLiteHelper.COLUMN_ID + " = " + rowId, null);
        if(!skipSync)
        {
            if(DishManager.getInstance()!=null)
            {
                PrefManager.setMenuCloudVer( DishManager.getInstance().getContext() );
            }
        }
    }

    /**
     * Returns the row with this id, or null when none exists or the query fails; expects an open
     * database.
     */
    private Name getName(long rowId)
    {
        Name item = null;
        Cursor cursor = null;
        try
        {
            String selecteString = CafeSQLiteHelper.COLUMN_ID + " = ? ";
            String[] selectArg = {Long.toString(rowId)};
            cursor = database.query(CafeSQLiteHelper.TABLE_CUSTOM, allColumns, selecteString, selectArg, null, null, null);
            if( cursor.moveToFirst() )
            {
                item = cursorToName(cursor);
            }
        }
        catch( Exception e)
        {
            Log.d(TAG, "getAllCustomName exception:" + e.getMessage());
        }
        finally
        {
            if (cursor!=null){
                cursor.close();
                cursor = null;
            }
        }

        return item;
    }

    /**
     * Counts rows of this category only, opening and closing the database itself. With a null
     * category the bound NULL makes "= ?" true for no row, so the count is 0. Any failure returns
     * -1.
     */
    public long getCount()
    {
        long result = -1;
        SQLiteStatement dbstatement = null;
        try
        {
            open();
            String strSQL = "SELECT COUNT(*) FROM " + CafeSQLiteHelper.TABLE_CUSTOM + " WHERE " + CafeSQLiteHelper.COLUMN_CATEGORY + " = ?";
            dbstatement = database.compileStatement(strSQL);
            if( category!=null )
            {
                dbstatement.bindString(1, category);
            }
            else
            {
                dbstatement.bindNull(1);
            }
            result = dbstatement.simpleQueryForLong();
        }
        catch( Exception e)
        {
            Log.d(TAG, "getLastModifiedTime " + e.getClass().toString() + ":" + e.getMessage());
            result = -1;
        }
        finally
        {
            if( dbstatement!=null)
            {
                dbstatement.close();
                dbstatement = null;
            }
            try{
                close();
            }
            catch( Exception e)
            {

            }
        }
        return result;
    }

    /**
     * Finds the row with this exact name in this category, which addString uses to turn a repeat
     * insert into an update; expects an open database and returns null when absent or on error.
     */
    private Name getId(String strName)
    {
        Name item = null;
        Cursor cursor = null;
        try
        {
            String selecteString = CafeSQLiteHelper.COLUMN_NAME + " = ? AND " + CafeSQLiteHelper.COLUMN_CATEGORY + " = ?";
            String[] selectArg = {strName, category};
            cursor = database.query(CafeSQLiteHelper.TABLE_CUSTOM, allColumns, selecteString, selectArg, null, null, null);
            if( cursor.moveToFirst() )
            {
                item = cursorToName(cursor);
            }
        }
        catch( Exception e)
        {
            Log.d(TAG, "getAllCustomName exception:" + e.getMessage());
        }
        finally
        {
            if (cursor!=null){
                cursor.close();
                cursor = null;
            }
        }

        return item;
    }

    private List<Name> getAll() {
        List<Name> items = new ArrayList<Name>();
        Cursor cursor = null;
        try
        {
            String selectString = CafeSQLiteHelper.COLUMN_CATEGORY + " = ?";
            String[] selectArg = {category};

            cursor = database.query(CafeSQLiteHelper.TABLE_CUSTOM, allColumns, selectString, selectArg, null, null, listAllSortOrder());

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // adds nothing.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Name item = cursorToName(cursor);
                items.add(item);
                cursor.moveToNext();
            }
        }
        catch( Exception e)
        {
            // An exception midway returns the rows read so far instead of failing.
            Log.d(TAG, "getAllCustomName exception:" + e.getMessage());
        }
        finally
        {
            if (cursor!=null){
                cursor.close();
                cursor = null;
            }
        }

        return items;
    }

    private Name cursorToName(Cursor cursor) {
        long id = cursor.getLong(0);
        String strName = cursor.getString(1);
        int order = cursor.getInt(2);
        String others = cursor.getString(3);
        return new Name(id, strName, order, others);
    }

    /**
     * Deletes each row of this category whose id is missing from ids: rows 1, 2 and 3 with ids {1,
     * 3} remove row 2. skipSync is passed to each deletion, yet setMenuCloudVer is still called
     * once afterwards whenever a row was removed.
     */
    public void clean(HashSet<Long> ids, boolean skipSync) {
        open();
        boolean modified = false;
        List<Name> listNames = getAll();
        for(Name item : listNames)
        {
            if( !ids.contains(item.getId()) )
            {
                deleteString(item.getId(), skipSync);
                modified = true;
            }
        }
        refreshInternal();
        close();
        if(modified)
        {
            if(DishManager.getInstance()!=null)
            {
                PrefManager.setMenuCloudVer( DishManager.getInstance().getContext() );
            }
        }
    }

    /**
     * Lowest sort_order first; rows with equal order list the most recently modified first, so two
     * order-0 rows stamped 200 and 100 come out as 200, then 100.
     */
    public String listAllSortOrder()
    {
        return CafeSQLiteHelper.COLUMN_ORDER + " ASC," + CafeSQLiteHelper.COLUMN_MODIFIED_DATE + " DESC";
    }

    /**
     * Counts rows in every category, unlike getCount.
     */
    public long getTotalCount() {
        long result = -1;
        SQLiteStatement dbstatement = null;
        try
        {
            open();
            String strSQL = "SELECT COUNT(*) FROM " + CafeSQLiteHelper.TABLE_CUSTOM;
            dbstatement = database.compileStatement(strSQL);
            result = dbstatement.simpleQueryForLong();
        }
        catch( Exception e)
        {
            Log.d(TAG, "getLastModifiedTime " + e.getClass().toString() + ":" + e.getMessage());
            result = -1;
        }
        finally
        {
            if( dbstatement!=null)
            {
                dbstatement.close();
                dbstatement = null;
            }
            try{
                close();
            }
            catch( Exception e)
            {

            }
        }
        return result;
    }

    /**
     * Takes the latest modified date over the whole table, all categories. It does not open the
     * database: called while closed, the null handle throws and the method returns -1.
     */
    public long getLastModifiedTime() {
        long result = -1;

        SQLiteStatement dbstatement = null;
        try
        {
            String strSQL = "SELECT MAX(" + CafeSQLiteHelper.COLUMN_MODIFIED_DATE + ") FROM " + CafeSQLiteHelper.TABLE_CUSTOM;

            dbstatement = database.compileStatement(strSQL);
            result = dbstatement.simpleQueryForLong();
        }
        catch( Exception e)
        {
            Log.d(TAG, "getLastModifiedTime " + e.getClass().toString() + ":" + e.getMessage());
            result = -1;
        }
        finally
        {
            if( dbstatement!=null)
            {
                dbstatement.close();
                dbstatement = null;
            }
        }

        return result;
    }
}
