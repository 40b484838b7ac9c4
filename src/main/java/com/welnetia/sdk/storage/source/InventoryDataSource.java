/*
 * Reads and writes rows of the "inventory" table through CafeSQLiteHelper and tracks which rows
 * still have to go to clients and to the cloud. Most database calls run while holding the monitor
 * of the field active, so open(), reopen() and destroy() cannot swap the handle out during those
 * queries; save() and the sync-batch methods also synchronize on the instance. The modified_date
 * that save() stamps drives both sync paths. getNextSendToClient() pages through rows changed
 * after a given time, while getNextSendToCloud() and updateToCloud() use sync_date to mark rows as
 * sent. Stock methods read rows of type 2 and cash methods rows of type 1.
 */
package com.welnetia.sdk.storage.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnProgressListener;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.sqlite.CafeSQLiteHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryDataSource {
	static final String TAG = "InventoryDataSource";

	public final String[] allColumns = new String[] { "_id", "name", "below", "type", "status",
			"modified_date", "sync_date", "others", "cloud" };

	// Database fields
	private SQLiteDatabase database = null;
	private CafeSQLiteHelper dbHelper = null;
	private InventoryTransactionHelper transaction = null;

	/**
	 * Last modified_date given out by a local save(); it keeps local stamps strictly increasing
	 * within this instance.
	 */
	long lastModifiedTime = 0;

	/**
	 * Lock object for database access; only its monitor is used here.
	 */
	Boolean active = new Boolean(true);

	public InventoryDataSource(Context context) {
		dbHelper = new CafeSQLiteHelper(context);
		open();
	}

	public void open() throws SQLException {
		synchronized (active) {
			// Also reopens when the handle exists but has been closed. The transaction helper is
			// kept across reopens and only pointed at the new database, so callers that got it
			// from getTransactionDataSource() keep the same object.
			if (database == null || !database.isOpen()) {
				database = dbHelper.getWritableDatabase();
				if (transaction != null)
					transaction.updateDatabase(database);
				else
					transaction = new InventoryTransactionHelper(database);
			}
		}
	}
	
	public void deleteAll() {
		// attention, this also deletes all transaction history
		if ( transaction != null ) {
			// Transaction rows are cleared first, then every inventory row, cash and stock alike.
			transaction.deleteAll();
		}
		
		if (database != null) {
			synchronized (active) {
				database.delete("inventory", null, null);
			}
		}
	}

	public void reopen(Context context) {
		synchronized (active) {
			// destroy() closes the transaction helper, the database and the old helper, leaving
			// database null, so open() then obtains a fresh handle from the new helper. All of it
			// runs under the active lock, so locked queries can't run in between.
			destroy();
			dbHelper = new CafeSQLiteHelper(context);
			open();
		}
	}

	public void destroy() {
		synchronized (active) {
			transaction.close();
			if (database != null) {
				database.close();
				database.releaseReference();
				database = null;
			}
			dbHelper.close();
		}
	}

	public InventoryTransactionHelper getTransactionDataSource() {
		return transaction;
	}

	/**
	 * Inserts when the inventory has no positive id and updates the row with that id otherwise. A
	 * local save stamps modified_date with the current time, bumped to lastModifiedTime + 1 if the
	 * clock hasn't advanced: two saves at 1000 ms get 1000 and 1001. A remote update keeps the
	 * sender's modified_date.
	 */
	public synchronized void save(Context context, Inventory inventory, boolean remoteUpdate) {
		ContentValues values = new ContentValues();
		values.put("name", inventory.getName());
		values.put("below", inventory.getQtyBelow(false));
		values.put("type", inventory.getType());
		values.put("status", inventory.getStatus());
		values.put("others", inventory.getOther());
		values.put("sync_date", inventory.getSync());

		if (remoteUpdate) {
			values.put("modified_date", inventory.getModify());
		} else {
			long now = System.currentTimeMillis();
			if (now <= lastModifiedTime) {
				now = lastModifiedTime + 1;
			}
			lastModifiedTime = now;
			values.put("modified_date", now);
		}

		long id = inventory.getId();
		// Setting _id and resetting id to 0 forces the insert branch with an explicit key, so the
		// row keeps the id it was sent with.
		if (remoteUpdate && id > 0) { // Remote update, keep the given id if it is not stored yet
			Inventory old = get(id);
			if (old == null) { // does not has this ID, need to insert
				values.put("_id", id);
				id = 0;
			}
		}
		if (id <= 0) {
			synchronized (active) {
				id = database.insert("inventory", null, values);
			}
			// insert returns -1 on failure; the error is logged and the method goes on, and the
			// object's id is left unchanged because only positive ids are written back below.
			if (id <= 0) {
				DishManager.eventError("InventoryDataSource",
						"Insert inventory has failed for inventory:" + inventory.getName());
			}
		} else {
			int count;
			synchronized (active) {
				count = database.update("inventory", values,
						"_id" + " = " + id, null);
			}
			// When no row matched, the object's modify is set to -1 and the method returns before
			// any client notification.
			if (count <= 0) {
				DishManager.eventError("InventoryDataSource", "Update inventory has failed for id:"
						+ id);
				inventory.setModify(-1);
				return;
			}
		}

		if (id > 0) {
			inventory.setId(id);
		}

		// 链入新插入或更新的数据，通知同步线程
		if (!PrefManager.isClient() && !remoteUpdate) { // 只有非client更新的数据才会通知client同步
			if (DishManager.getInstance() != null) {
				DishManager.getInstance().notifyClientDishChange();
			}
		}
	}

	public void delete(Inventory inventory) {
		long id = inventory.getId();
		// Only the inventory row is removed here; transaction history is not touched.
		database.delete("inventory", "_id" + " = " + id,
				null);
	}

	/**
	 * Returns null when no row has this id or the query throws; errors are reported through
	 * DishManager.eventError.
	 */
	public Inventory get(long id) {
		Inventory newInventory = null;
		Cursor cursor = null;
		try {
			synchronized (active) {
				cursor = database.query("inventory", allColumns,
						"_id" + " = " + id, null, null, null, null);
			}

			if (cursor.moveToFirst()) { // has entries
				newInventory = cursorToInventory(cursor);
			}
		} catch (Exception e) {
			DishManager.eventError("InventoryDataSource", "getInventory " + e.getClass().toString()
					+ ":" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return newInventory;
	}

	/**
	 * Looks up a stock row (type 2) by exact name, bound as an argument. If several stock rows
	 * share a name, the first one SQLite returns is used. Returns null when none is found or on
	 * error.
	 */
	public Inventory get(String name) {
		Inventory newInventory = null;
		Cursor cursor = null;
		try {
			synchronized (active) {
				cursor = database.query("inventory", allColumns,
						"name" + "=? AND "
								+ "type" + "=" + Integer.toString(2),
						new String[] { name }, null, null, null);
			}
			if (cursor.moveToFirst()) { // has entries
				newInventory = cursorToInventory(cursor);
			}
		} catch (Exception e) {
			DishManager.eventError("InventoryDataSource", "get " + e.getClass().toString() + ":"
					+ e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return newInventory;
	}

	/**
	 * Same lookup as get(String), but over type 1 rows.
	 */
	public Inventory getCash(String name) {
		Inventory newInventory = null;
		Cursor cursor = null;
		try {
			synchronized (active) {
				cursor = database.query("inventory", allColumns,
						"name" + "=? AND "
								+ "type" + "=" + Integer.toString(1),
						new String[] { name }, null, null, null);
			}
			if (cursor.moveToFirst()) { // has entries
				newInventory = cursorToInventory(cursor);
			}
		} catch (Exception e) {
			DishManager.eventError("InventoryDataSource", "getCash " + e.getClass().toString() + ":"
					+ e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return newInventory;
	}

	public List<Inventory> listCash() {
		List<Inventory> list = new ArrayList<Inventory>();

		Cursor cursor = null;
		try {
			synchronized (active) {
				cursor = database.query("inventory", allColumns,
						"type" + "=" + Integer.toString(1), null, null,
						null, "name" + " ASC");
			}
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Inventory inventory = cursorToInventory(cursor);
				list.add(inventory);
				cursor.moveToNext();
			}

		} catch (Exception e) {
			DishManager.eventError("InventoryDataSource", "listCash " + e.getClass().toString()
					+ ":" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}

	/**
	 * Returns the distinct non-empty categories of stock rows, in HashMap iteration order rather
	 * than by name. Returns null, not an empty list, when there is no stock.
	 */
	public List<String> listCategory() {
		List<Inventory> items = listStock();
		if (items == null || items.isEmpty()) {
			return null;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		for (Inventory item : items) {
			String c = item.getCategory();
			if (!TextUtils.isEmpty(c)) {
				if (!map.containsKey(c)) {
					map.put(c, c);
				}
			}
		}
		return new ArrayList<String>(map.values());
	}

	/**
	 * Same as listCategory(), but over suppliers.
	 */
	public List<String> listSupplier() {
		List<Inventory> items = listStock();
		if (items == null || items.isEmpty()) {
			return null;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		for (Inventory item : items) {
			String c = item.getSupplier();
			if (!TextUtils.isEmpty(c)) {
				if (!map.containsKey(c)) {
					map.put(c, c);
				}
			}
		}
		return new ArrayList<String>(map.values());
	}

	public List<Inventory> listStock() {
		List<Inventory> list = new ArrayList<Inventory>();

		Cursor cursor = null;
		try {
			synchronized (active) {
				cursor = database.query("inventory", allColumns,
						"type" + "=" + Integer.toString(2), null, null,
						null, "name" + " ASC");
			}

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Inventory inventory = cursorToInventory(cursor);
				list.add(inventory);
				cursor.moveToNext();
			}

		} catch (Exception e) {
			DishManager.eventError("InventoryDataSource", "listStock " + e.getClass().toString()
					+ ":" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return list;
	}

	/**
	 * Returns the newest modified_date, or -1 if the query throws. With checkNow false only rows
	 * stamped before the current time count, so a stamp that is ahead of the clock, such as a
	 * lastModifiedTime + 1 bump, is left out.
	 */
	public long getLastModifyTime(boolean checkNow) {
		SQLiteStatement statement = null;
		long time = -1;
		try {
			synchronized (active) {
				String where = "";
				if (!checkNow) {
					where = " WHERE " + "modified_date" + " < "
							+ System.currentTimeMillis();
				}
				String sql = "SELECT MAX(" + "modified_date" + ")"
						+ " FROM " + "inventory" + where;
				statement = database.compileStatement(sql);
			}
			time = statement.simpleQueryForLong();
		} catch (Exception e) {
			Log.d(TAG, "getLastModifyTime " + e.getClass().toString() + ":" + e.getMessage());
		} finally {
			if (statement != null)
				statement.close(); // Remember to close statement to release
									// reference
		}
		return time;
	}

	/**
	 * Returns up to PrefManager.getSyncLimit() rows modified strictly after modifyAfter, oldest
	 * first, so a caller can pass the last row's modified_date back to get the next batch. An
	 * error is logged and the rows read so far are returned.
	 */
	public synchronized List<Inventory> getNextSendToClient(long modifyAfter) {
		Cursor cursor = null;
		List<Inventory> inventory = new ArrayList<Inventory>();
		try {
			synchronized (active) {
				cursor = database.query("inventory", allColumns,
						"modified_date" + ">" + modifyAfter, null, null,
						null, "modified_date" + " ASC",
						PrefManager.getSyncLimit());
			}

			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					inventory.add(cursorToInventory(cursor));
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "getNextSendToClient " + e.getClass().toString() + ":" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return inventory;
	}

	/**
	 * Marks every row as pending for the cloud by zeroing sync_date and clearing cloud, so
	 * getNextSendToCloud() returns them all again. Returns 1 unless update reports a negative
	 * count, and 0 in that case.
	 */
	public int resetSendToCloud() {
		ContentValues cv = new ContentValues();
		cv.put("sync_date", 0);
		cv.put("cloud", "");

		int count = 0;
		synchronized (active) {
			count = database.update("inventory", cv, null, null);
		}
		if (count < 0) {
			DishManager.eventError("InventoryDataSource", "resetSendToCloud inventory has failed");
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Counts rows that match the same pending test as getNextSendToCloud(), without its limit.
	 * Returns -1 when the query throws or yields no row.
	 */
	public int getCountSendToCloudCount() {
		Cursor cursor = null;
		try {
			synchronized (active) {
				cursor = database.query("inventory", new String[] { "count("
						+ "_id" + ")" },
						"modified_date" + ">="
								+ "sync_date" + " OR "
								+ "sync_date" + "<=0 OR "
								+ "modified_date" + "<=0", null, null, null,
						null, null);
			}

			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int count = cursor.getInt(0);
					return count;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "getCountSendToCloudCount " + e.getClass().toString() + ":" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return -1;
	}

	/**
	 * A row is pending when modified_date >= sync_date or either stamp is zero or less. Returns at
	 * most PrefManager.getSyncLimit() such rows, oldest change first. A row stays pending until
	 * updateToCloud() moves its sync_date past its modified_date.
	 */
	public synchronized List<Inventory> getNextSendToCloud() {
		Cursor cursor = null;
		List<Inventory> inventory = new ArrayList<Inventory>();
		try {
			synchronized (active) {
				cursor = database.query("inventory", allColumns,
						"modified_date" + ">="
								+ "sync_date" + " OR "
								+ "sync_date" + "<=0 OR "
								+ "modified_date" + "<=0", null, null, null,
						"modified_date" + " ASC", PrefManager.getSyncLimit());
			}

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				inventory.add(cursorToInventory(cursor));
				cursor.moveToNext();
			}

		} catch (Exception e) {
			DishManager.eventError("InventoryDataSource",
					"getNextSendToCloud " + e.getClass().toString() + ":" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return inventory;
	}

	/**
	 * Records a finished cloud send by setting sync_date to modify + 1, which makes modified_date
	 * >= sync_date false. Example: modify 5000 gives sync_date 5001, and a later save stamping
	 * 5001 or more makes the row pending again. An object with no modify time is first stamped
	 * with the current time. Returns false for a non-positive id or when no row was updated.
	 */
	public synchronized boolean updateToCloud(Inventory inventory, String cloud) {
		ContentValues values = new ContentValues();
		long id = inventory.getId();

		// modify date is only set when it has not been set yet
		if (inventory.getModify() <= 0) {
			inventory.setModify(System.currentTimeMillis());
			values.put("modified_date", inventory.getModify());
		}

		values.put("sync_date", inventory.getModify() + 1);
		values.put("cloud", cloud);

		if (id <= 0) {
			DishManager.eventError("InventoryDataSource",
					"updateToCloud inventory has failed for inventory:" + inventory.getName());
			return false;
		}

		int count = 0;
		synchronized (active) {
			count = database.update("inventory", values,
					"_id" + " = " + id, null);
		}
		if (count <= 0) {
			DishManager.eventError("InventoryDataSource", "updateToCloud inventory has failed for id:"
					+ id);
			return false;
		}

		return true;
	}

	/**
	 * The column indexes follow the order of allColumns, so changing that array means changing
	 * these reads.
	 */
	private Inventory cursorToInventory(Cursor cursor) throws JSONException {
		Inventory inventory = new Inventory();
		inventory.setId(cursor.getLong(0));
		inventory.setName(cursor.getString(1));
		inventory.setQtyBelow(cursor.getFloat(2));
		inventory.setType(cursor.getInt(3));
		inventory.setStatus(cursor.getInt(4));
		inventory.setModify(cursor.getLong(5));
		inventory.setSync(cursor.getLong(6));
		inventory.setOther(cursor.getString(7));
		inventory.setCloud(cursor.getString(8));
		return inventory;
	}
	
	/**
	 * Remote export stock as a JSON array
	 */
	public JSONArray remoteExport() {
		// Serializes every stock row. If toJSON throws, the loop stops and the array holds only
		// the rows before it.
		List<Inventory> list = listStock();
		JSONArray array = new JSONArray();
		
		try {
			for ( Inventory inv : list ) {
				array.put(inv.toJSON());
			}
		} catch ( Exception e ) {
			Log.d(TAG, "remoteExport has encountered "+e.getClass().toString() +":"+ e.getMessage());
		}
		return array;
	}
	
	/**
	 * Passes each JSON object, together with this data source, to Inventory.remoteImport and
	 * collects the ids of the rows that come back. Returns false if any object failed or a JSON
	 * error was thrown. Stock rows whose id was not imported are deleted only when nothing failed
	 * and batchJob is set, so a partial import never removes existing stock.
	 */
	public boolean remoteImport( JSONArray count, boolean batchJob, OnProgressListener progress ) {
		HashSet<Long> ids = new HashSet<Long>();
		try {
			int failed = 0;
			for ( int i = 0; i < count.length(); i++ ) {
				JSONObject jsonObj = count.getJSONObject(i);
				Inventory inv = Inventory.remoteImport(this, jsonObj);
				
				if ( inv == null ) {
					failed++;
				} else {
					if ( progress != null ) {
						// Progress is counted from 1, for example "(3/10)" for the third object.
						progress.notifyProgress("Import/Update stock ("+ Integer.toString(i+1) +"/"+ Integer.toString(count.length()) +") - "+ inv.getName());
					}
					ids.add(inv.getId());
				}
			}
			
			if ( failed == 0 && batchJob ) {	// batch import removes stock missing from the import
				// clean up stock not in imported records
				List<Inventory> dishes = listStock();
				for ( Inventory d : dishes ) {
					long id = d.getId();
					if ( !ids.contains(id) ) {
						delete(d);
						DishManager.eventInfo("InventoryDataSource", "Cleanup Inventory: "+ d.getName());
					}
				}
				return true;
			} else if ( failed !=  0 ) {
				return false;
			} else {
				return true;
			}
		} catch ( Exception e ) {
			DishManager.eventError("InventoryDataSource", "remoteImport has encountered "+ e.getClass().toString() +":"+ e.getMessage());
		}
		return false;
	}
	
}
