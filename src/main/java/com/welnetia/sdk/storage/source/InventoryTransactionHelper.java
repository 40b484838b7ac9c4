/*
 * Records inventory usage transactions in the SQLite table "usage", answers stock questions from
 * them, and feeds them to two-way sync. save(DishManager, ...) turns an order item into one row
 * per inventory-type usage, then queues the dish id for a stock-level check that a background
 * worker takes from a shared queue. Every write stamps modified_date from a per-instance counter
 * that only goes up. Rows with modified_date >= sync_date are pending upload until updateToCloud
 * marks them. Most deletes are soft, setting status -1000 and delete_date, so queries that need
 * status>=-100 and delete_date=0 skip them. compress folds older history into one balance row.
 */
package com.welnetia.sdk.storage.source;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryTransaction;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.network.Utils;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryTransactionHelper implements Sync2WaysAdaptor<InventoryTransaction>  {
	final static String TAG = "Inventory Helper";

	/**
	 * Single handle used by every query and write here; updateDatabase swaps it, and later calls
	 * use the new one.
	 */
	private SQLiteDatabase database = null;
	/**
	 * Last modified_date handed out by either write path (save or soft delete). Each new stamp is
	 * greater than the previous one, even when the wall clock stands still or goes back.
	 */
	long lastModifiedTime = 0;

	public void updateDatabase(SQLiteDatabase db){
		database = db;
	}
	public InventoryTransactionHelper(SQLiteDatabase db) {
		database = db;
	}
	/**
	 * Dish ids waiting for a stock-level check. The same object is the monitor the worker waits on
	 * and that checkSockLevel and stopInventoryRunnable notify.
	 */
	ConcurrentLinkedQueue<Long> queueDishStockCheck = new ConcurrentLinkedQueue<Long>();
	/**
	 * Loop flag for the worker; once set to true, the worker leaves its loop the next time it
	 * wakes.
	 */
	AtomicBoolean bExit = new AtomicBoolean(false);
	
	/**
	 * Worker loop: takes one dish id per pass, asks the cloud manager to check that dish's stock,
	 * then sleeps on the queue monitor while the queue is empty. Any exception, including an
	 * interrupt during wait, ends the thread after logging.
	 */
	class InventoryRunnable implements Runnable{

		@Override
		public void run() {
			try {
				DishManager dishmanager = DishManager.getInstance();
				CloudManager cloudmanager = dishmanager.getCloudManager();
				if (dishmanager != null && cloudmanager != null ){
					do{
						if( !queueDishStockCheck.isEmpty() ){
							// poll can return null only when the queue is empty, which the isEmpty
							// check just above rules out for this single consumer.
							long dish_id = queueDishStockCheck.poll();
							Dish dish = dishmanager.getDish(dish_id);
							if (dish != null) cloudmanager.runCheckStockLevel(dish, null);
						}
		
						// The emptiness check and wait share the monitor, so an add-and-notify
						// from checkSockLevel cannot slip in between them.
						synchronized(queueDishStockCheck){
							if (queueDishStockCheck.isEmpty()){
								queueDishStockCheck.wait();
							}
						}
					}while( !bExit.get() );
				}
			} catch (Exception e) {
				Log.e(TAG, "InventoryRunnable has encountered exception:" + e.getMessage());
			}
			Log.d(TAG, "InventoryRunnable has exited.");
		}
		
	}
	
	/**
	 * Enqueues a dish for the worker, but only when a cloud manager is present and logged in, and
	 * the dish exists with a positive stock alert. A dish already waiting is not added twice; the
	 * worker is still notified, so a sleeping worker wakes either way.
	 */
	public void checkSockLevel(long dishId){
		DishManager dishmanager = DishManager.getInstance();
		if( dishmanager == null )
			return;
		CloudManager cloudmanager = dishmanager.getCloudManager();
		if (cloudmanager == null || !cloudmanager.isLogin()){
			DishManager.eventWarning(TAG, "Auto Stock Level is only available for active user.");
			return;
		}
		Dish dish = dishmanager.getDish(dishId);
		if( dish == null || dish.getStockAlert() <= 0 )
			return;
		if ( !queueDishStockCheck.contains(Long.valueOf(dishId)) ){
			synchronized(queueDishStockCheck){
				queueDishStockCheck.add( Long.valueOf(dishId) );
				queueDishStockCheck.notify();
			}
			Log.d(TAG, "Add/Notify to stock low check:" + dishId);
		}else{
			synchronized(queueDishStockCheck){
				queueDishStockCheck.notify();
			}
			Log.d(TAG, "Notify to stock low check:" + dishId);
		}
	}
	
	/**
	 * Starts the low-priority "StockCheck" worker thread when the cloud user is logged in.
	 * Otherwise it sets the exit flag and starts nothing.
	 */
	public void startInventoryRunnable() {
		DishManager dishmanager = DishManager.getInstance();
		CloudManager cloudmanager = dishmanager.getCloudManager();
		if (dishmanager == null || cloudmanager == null || !cloudmanager.isLogin()){
			bExit.set(true);
			return;
		}
		Thread thread = new Thread(new InventoryRunnable());
		thread.setName("StockCheck");
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Sets the exit flag first, then wakes the worker, so the worker sees the flag when it returns
	 * from wait and ends.
	 */
	private void stopInventoryRunnable(){
		bExit.set(true);
		synchronized(queueDishStockCheck){
			queueDishStockCheck.notify();
		}
	}
	/**
	 * Projection used by most queries. cursorToTransaction reads columns by position in exactly
	 * this order, so both must change together. The order differs from the CREATE TABLE order in
	 * deleteAll.
	 */
	public final String[] allColumns = {
			"_id", "inv_id", "usage",
			"usage_date", "type", "status", "ref", "others",
			"modified_date", "sync_date", "cloud", "total_price", "delete_date"
	};

	public void close() {
		stopInventoryRunnable();
	}
	/**
	 * Turns one order item into inventory transactions, one per usage of inventory type, guarded
	 * by this instance's lock. Existing rows referenced by the item's global id decide whether
	 * anything is written. Returns true when nothing needs recording, and false as soon as one row
	 * fails to save. Rows saved earlier in the same call are kept.
	 */
	public boolean save(DishManager dishmanager, List<Usage> usage, OrderDetail item, long time) {
		 synchronized(this) {
		 int statusCode = item.getStatus();
		 boolean isFound = true;
		 // Duplicate guard: with a sales row already present, a cancel or refund is skipped only
		 // if its own reversal row exists, and any other status is skipped outright. With no sales
		 // row, a cancel or refund has nothing to reverse and is skipped; any other status goes
		 // ahead.
		 if( isExist(InventoryTransaction.TYPE.OUT_SALES, Long.toString(item.getGlobalId()) ) ){
			 if( statusCode == OrderDetail.STATUS.CANCEL ) 
				 isFound = isExist(InventoryTransaction.TYPE.IN_CANCEL, Long.toString(item.getGlobalId()) );
			 else if ( statusCode == OrderDetail.STATUS.REFUND ) 
				 isFound = isExist(InventoryTransaction.TYPE.IN_REFUND, Long.toString(item.getGlobalId()) );
		 }else
			 isFound = ( statusCode == OrderDetail.STATUS.CANCEL || statusCode == OrderDetail.STATUS.REFUND );
		 if( isFound )
			 return true;
		 boolean outcome = false;
		 ArrayList<Long> listUsage = new ArrayList<Long>();
		 InventoryDataSource invDB = dishmanager.getInventoryDataSource();
		 for (Usage Item : usage) {
			 if( Item.getType() == Usage.TYPE_INVENTORY ){
				 InventoryTransaction newTran = new InventoryTransaction();
				 newTran.setInventoryId( Item.getId() );
				 // A positive comment weight scales the quantity. For example, usage value 0.2,
				 // quantity 3 and weight 1.5 give 0.2 * 4.5 = 0.9 units.
				 double val = item.getCommentWeight();
				 double qty = item.getQuantity();
				 if( val > 0 )
					qty *= val;
				 newTran.setUsage( Item.getValue() * qty );
				 newTran.setUsageTime(time);
				 if( statusCode == OrderDetail.STATUS.CANCEL )
					 newTran.setType(InventoryTransaction.TYPE.IN_CANCEL);
				 else if ( statusCode == OrderDetail.STATUS.REFUND )
					 newTran.setType(InventoryTransaction.TYPE.IN_REFUND);
				 else 
					newTran.setType(InventoryTransaction.TYPE.OUT_SALES);
				 newTran.setStatus(statusCode);
				 newTran.setReference( Long.toString(item.getGlobalId()) );
				 newTran.setOrder_OrderNo(item.getReceiptNo());
				 newTran.setOrder_OrderPriceVal(item.getPriceValue());
				 // The order total uses the plain quantity, not the weighted one. For example,
				 // unit price 4.0 and quantity 3 give 12.0.
				 val = item.getPriceValue();	//per unit price
				 int qty2 = item.getQuantity();
				 val *= qty2;
				 newTran.setTotalPriceVal(val);
				 newTran.setDevice( PrefManager.getDevice() );
				 //total cost from the inventory's unit cost price
				 Inventory inv = invDB.get(Item.getId());
				 // Cost is unit cost times the usage computed above. For example, 2.5 * 0.9 =
				 // 2.25. A zero on either side gives 0, and with no inventory record the cost is
				 // left unset.
				 if( inv != null ){
					 val = inv.getUnitCostPrice();
					 if( val == 0 || newTran.getUsage() == 0 )
						 val = 0;
					 else
						 val = val * newTran.getUsage();
					 newTran.setTotalCostPriceVal( val );
				 }
				 // Passing false means a local write. In client mode that save refuses local
				 // writes, so this method returns false once it reaches an inventory-type usage.
				 outcome = save(newTran, false );				 
				 if( outcome )
					 listUsage.add(newTran.getId());
				 else
					 return false;
			 }
		 }
		 // outcome stays false when the usage list has no inventory-type entries, so then no id
		 // list is stored and no stock check is queued.
		 if(outcome) {
			 // Status 8 stores the new row ids as cancel ids, status 9 as refund ids, and any
			 // other status as out ids.
			 if( statusCode == 8 ) item.setUsageCancelIDs( listUsage );
			 else if( statusCode == 9 ) item.setUsageRefundIDs( listUsage );
			 else item.setUsageOutIDs( listUsage );			 
			 checkSockLevel( item.getDishId() );
		 }
		 return true;
		 }
	 }
	/**
	 * True when a live row (delete_date 0, status >= -100) has this type and reference. A query
	 * error is logged and also yields false.
	 */
	private boolean isExist(int type, String ref){
		 Cursor cursor = null;
		 try {
			String sql = "delete_date=0 AND status>=-100 AND type = " + type + " AND ref"
					+ "=?";
			cursor = database.query("usage", new String[]{"_id"},
					sql, new String[]{ref}, null, null, null);
			if( cursor == null ) return false;
			return cursor.moveToFirst();
		 }catch(Exception e){
			 DishManager.eventError(TAG, "isExist "+e.getClass().toString()+":"+e.getMessage());
		 }finally {
			 if (cursor != null) 
					cursor.close();
		 }
		 return false;
	}
	 
	 /**
	  * Finds inventory/ref pairs with more than one unsent (modified_date >= sync_date) row of
	  * type 201. For each pair with a non-empty ref, it hard-deletes the extra rows through
	  * deleteExceptFirstRow. Errors are logged, not thrown.
	  */
	 public void autoClean(){
		 Cursor cursor = null;
		 try{
			String[] swap = new String[3];
			swap[0] = "inv_id";
			swap[1] = "ref";
			swap[2] = "count(inv_id)";
			 cursor =  database.query("usage", swap, 
					  "(status>=-100) AND (type = 201) AND (modified_date>=sync_date)",
					  null, "inv_id,ref", "count(inv_id)>1", null);
			 cursor.moveToFirst();
			 while (!cursor.isAfterLast()) {
				 long invId = cursor.getLong(0);
				 String ref = cursor.getString(1);
				 if( !TextUtils.isEmpty(ref) ){
					 int count = cursor.getInt(2);
					 deleteExceptFirstRow(invId, ref);
					 DishManager.eventInfo(TAG, "Detect duplicate transaction("+count+") inv="+invId+"; ref:"+ref);
				 }
				 cursor.moveToNext();
			 }
		 }
		 catch(Exception e){
			 DishManager.eventError(TAG, "autoClean "+e.getClass().toString()+":"+e.getMessage());
		 }finally {
			 if (cursor != null) 
				cursor.close();
		 }
	 }
	 
	 /**
	  * Rows come back in _id order. The first moveToNext skips the lowest-id row, so it is always
	  * kept. Each later row is removed outright, not soft-deleted, but only when its order number
	  * is positive.
	  */
	 private void deleteExceptFirstRow(long invId, String ref){
		 Cursor cursor = null;
		 try{
			cursor =  database.query("usage", allColumns, 
					  "modified_date>=sync_date AND status>=-100 AND type = 201 AND inv_id=? AND ref=?",
					  new String[] {Long.toString(invId), ref},
					  null, null, "_id ASC");

			 cursor.moveToFirst();
			 cursor.moveToNext();
			 while (!cursor.isAfterLast()) {
				 InventoryTransaction item = cursorToTransaction(cursor);
				 if ( item.getOrder_OrderNo() > 0){
					 long id = item.getId();
					 delete( id );
					 Log.d(TAG, "delete inventory transaction id="+id);
				 }
				 cursor.moveToNext();
			 }
		 }
		 catch(Exception e){
			 DishManager.eventError(TAG, "deleteExceptFirstRow "+e.getClass().toString()+":"+e.getMessage());
		 }finally {
			 if (cursor != null) 
				cursor.close();
		 }
	 }
	 /**
	  * Lists live rows of type 204 whose ref equals this item's reference. It returns an empty
	  * list on error.
	  */
	 public List<InventoryTransaction> getChild(InventoryTransaction item) {
		 Cursor cursor = null;
		 List<InventoryTransaction> list = new ArrayList<InventoryTransaction>();
		 try {
			 String s = "type = 204 AND ref = ? AND delete_date = 0";
			 cursor = database.query("usage", allColumns, s, new String[]{item.getReference()}, null, null, null);
			 cursor.moveToFirst();
			 while (!cursor.isAfterLast()) {
				 list.add(cursorToTransaction(cursor));
				 cursor.moveToNext();
			 }	 
		 } catch(Exception e){
			 DishManager.eventError(TAG, "getChild "+e.getClass().toString()+":"+e.getMessage());
		 }finally {
			 if (cursor != null) 
					cursor.close();
		 }
		 return list;
	 }

	 /**
	  * Soft delete: sets status -1000 and delete_date on both the object and the row, and stamps
	  * modified_date from the monotonic counter so sync treats the row as changed. When sync is
	  * true, it then asks the manager for a two-way sync.
	  */
	 private void delete(InventoryTransaction item, boolean sync ){
		 ContentValues values = new ContentValues();
		 item.setStatus(-1000);
		 values.put("status", Integer.valueOf(item.getStatus()));		 
		 item.setDelete(System.currentTimeMillis());
		 values.put("delete_date", item.getDelete());
		 long now = System.currentTimeMillis();
		 // Bumps past the last stamp when the clock has not moved beyond it, so this change sorts after the last one.
		 if( now <= lastModifiedTime )	lastModifiedTime = lastModifiedTime+1;
		 else lastModifiedTime = now;
		 values.put("modified_date", lastModifiedTime);
		 long id = item.getId();
         int rows = database.update("usage", values, "_id = " + id, null);
		 if (rows <= 0) DishManager.eventError(TAG, "delete usage has failed for id:"+id);
		 if( sync ){
			DishManager dishmanager = DishManager.getInstance();
			if (dishmanager != null) dishmanager.TwoWaySync();
		 }
	 }
	 
	 /**
	  * Hard delete: the row is removed at once and leaves nothing behind to sync.
	  */
	 private void delete(long id) {
		 database.delete("usage", "_id = " + id, null);
	 }
	 
	 /**
	  * Drops and recreates the table, losing every row. _id autoincrement means new ids never
	  * reuse ones issued in this table instance.
	  */
	 public void deleteAll() {
		 database.execSQL("DROP TABLE IF EXISTS usage");
		 database.execSQL("create table usage("
			 		    + "_id integer primary key autoincrement, " 
			 		    + "inv_id integer, " 
			 		    + "usage numeric, " 
			 		    + "usage_date integer, " 
			 		    + "type integer, " 
			 		    + "status integer, "
			 		    + "ref text, " 
			 		    + "others text, "
			 		    + "cloud text,  "
			 		    + "sync_date integer, "
			 		    + "total_price numeric,"
			 		    + "modified_date integer,"
			 		    + "delete_date integer"
			 		    + ");");
		 DishManager.eventInfo(TAG, "Reset the Inventory Usage Table");
	 }
	 
	 /**
	  * Clears every cloud id and sets sync_date to 1. Every row with modified_date >= 1 then
	  * counts as pending upload again. Returns the number of rows updated.
	  */
	 public int resetCloudId() {
		 ContentValues values = new ContentValues();
		 values.put("cloud", "");
		 values.put("sync_date", Integer.valueOf(1));
         int rows = database.update("usage", values, null, null);
		 if (rows < 0) DishManager.eventError(TAG, "resetCloudId has failed");
		 return rows;
	 }
	 
	 /**
	  * Soft-deletes each live row of this inventory without syncing per row, then asks for one
	  * two-way sync at the end.
	  */
	 public void deleteByInventory(Inventory item) {
		 long id = item.getId();
		 String sql = "inv_id = " + id + " AND delete_date = 0";
			 
		 Cursor cursor = null;
		 try{
			 cursor = database.query("usage", allColumns, sql, null, null, null, null);
			 if (cursor != null){
				 InventoryTransaction item_tran;
				 // moveToNext from the initial before-first position lands on the first row, the
				 // same as moveToFirst.
				 cursor.moveToNext();
				 while (!cursor.isAfterLast()) {
					 item_tran = cursorToTransaction(cursor);
					 if( item_tran != null )
						 delete( item_tran, false );
					 cursor.moveToNext();
				 }	
			 }
			DishManager dishmanager = DishManager.getInstance();
			if (dishmanager != null) dishmanager.TwoWaySync();
		} catch (Exception e) {
			DishManager.eventError(TAG, "deleteChild "+e.getClass().toString()+":"+e.getMessage());
		}finally {
			if (cursor != null) 
					cursor.close();
		}
	 }

	/**
	 * Looks up the row with this _id, deleted or not. It returns null when there is no such row or
	 * the query fails.
	 */
	public InventoryTransaction get( long id )  {
		Cursor cursor = null;
		InventoryTransaction inv = null;
		try {
			cursor = database.query("usage", allColumns, "_id = " + id, null, null, null, null);
			if( cursor.moveToFirst() ){
				inv = cursorToTransaction(cursor);
			}
		} catch (Exception e) {
            DishManager.eventError(TAG, "InventoryTransaction " + e.getClass().toString()+":"+e.getMessage());
            return null;
		}finally {
			if (cursor != null) 
					cursor.close();
		}
		return inv;
	}
	
	/**
	 * Newest live row of type 100..104 for the inventory within (startTime, endTime]. A bound of 0
	 * drops that side of the range. Returns null if none is found or on error.
	 */
	public InventoryTransaction getLastStockIn( long id, long startTime, long endTime )  {
		Cursor cursor = null;
		InventoryTransaction inv = null;
		try {
			StringBuilder sql = new StringBuilder();			
			sql.append("delete_date=0 AND status>=-100 AND inv_id=" + id );
			if( startTime != 0 )
				sql.append(" AND usage_date>"+startTime);
			if( endTime != 0 )
				sql.append(" AND usage_date<="+endTime);
			sql.append(" AND type>=100");
			sql.append(" AND type<=104");
			
			cursor = database.query("usage", allColumns, sql.toString(), null, null, null, "usage_date DESC", "1");
			if( cursor.moveToFirst() ){
				inv = cursorToTransaction(cursor);
			}
		} catch (Exception e) {
            DishManager.eventError(TAG, "getLastStockTake " + e.getClass().toString()+":"+e.getMessage());
            return null;
		}finally {
			if (cursor != null) 
					cursor.close();
		}
		return inv;
	}
	
	/**
	 * Same lookup as getLastStockIn, for types 200..204.
	 */
	public InventoryTransaction getLastStockOut( long id, long startTime, long endTime )  {
		Cursor cursor = null;
		InventoryTransaction inv = null;
		try {
			StringBuilder sql = new StringBuilder();			
			sql.append("delete_date=0 AND status>=-100 AND inv_id=" + id );
			if( startTime != 0 )
				sql.append(" AND usage_date>"+startTime);
			if( endTime != 0 )
				sql.append(" AND usage_date<="+endTime);
			sql.append(" AND type>=200");
			sql.append(" AND type<=204");
			
			cursor = database.query("usage", allColumns, sql.toString(), null, null, null, "usage_date DESC", "1");
			if( cursor.moveToFirst() ){
				inv = cursorToTransaction(cursor);
			}
		} catch (Exception e) {
            DishManager.eventError(TAG, "getLastStockTake " + e.getClass().toString()+":"+e.getMessage());
            return null;
		}finally {
			if (cursor != null) 
					cursor.close();
		}
		return inv;
	}
	
	/**
	 * Same lookup for type 102 only.
	 */
	public InventoryTransaction getLastPurchase( long id, long startTime, long endTime )  {
		Cursor cursor = null;
		InventoryTransaction inv = null;
		try {
			StringBuilder sql = new StringBuilder();			
			sql.append("delete_date=0 AND status>=-100 AND inv_id=" + id );
			if( startTime != 0 )
				sql.append(" AND usage_date>"+startTime);
			if( endTime != 0 )
				sql.append(" AND usage_date<="+endTime);
			sql.append(" AND type==102");
			cursor = database.query("usage", allColumns, sql.toString(), null, null, null, "usage_date DESC", "1");		
			if( cursor.moveToFirst() ){
				inv = cursorToTransaction(cursor);
			}
		} catch (Exception e) {
            DishManager.eventError(TAG, "getLastPurchase " + e.getClass().toString()+":"+e.getMessage());
            return null;
		}finally {
			if (cursor != null) 
					cursor.close();
		}
		return inv;
	}
	
	/**
	 * Same lookup for types 0..99. compress uses it with start 0 to find the latest such row at or
	 * before the cut off.
	 */
	public InventoryTransaction getLastStockTake( long id, long startTime, long endTime )  {
		Cursor cursor = null;
		InventoryTransaction inv = null;
		try {
			StringBuilder sql = new StringBuilder();			
			sql.append("delete_date=0 AND status>=-100 AND inv_id=" + id );
			if( startTime != 0 )
				sql.append(" AND usage_date>"+startTime);
			if( endTime != 0 )
				sql.append(" AND usage_date<="+endTime);
			sql.append(" AND type>=0");
			sql.append(" AND type<100");
			
			cursor = database.query("usage", allColumns, sql.toString(), null, null, null, "usage_date DESC","1");
			if( cursor.moveToFirst() ){
				inv = cursorToTransaction(cursor);
			}
		} catch (Exception e) {
            DishManager.eventError(TAG, "getLastStockTake " + e.getClass().toString()+":"+e.getMessage());
            return null;
		}finally {
			if (cursor != null) 
					cursor.close();
		}
		return inv;
	}
	 
	/**
	 * All live rows of types 0..99 in (startTime, endTime], newest first. Unlike the getLast
	 * lookups, both bounds always apply, so 0 is taken literally. Returns null on error.
	 */
	public List<InventoryTransaction> getStockTake( long id, long startTime, long endTime )  {
		 List<InventoryTransaction> listInv = new ArrayList<InventoryTransaction>();
		 Cursor cursor = null;
		 try {
			 StringBuilder sql = new StringBuilder();			
			 sql.append("delete_date=0 AND status>=-100 AND inv_id=" + id );
			 sql.append(" AND usage_date>"+startTime);
			 sql.append(" AND usage_date<="+endTime);
			sql.append(" AND type>=0");
			sql.append(" AND type<100");
			 
			cursor = database.query("usage", allColumns, sql.toString(), null, null, null, "usage_date DESC");
			cursor.moveToNext();
			while (!cursor.isAfterLast()) {
				InventoryTransaction inv = cursorToTransaction(cursor);
		    	listInv.add(inv);
		    	cursor.moveToNext();
		    }	 
		} catch(Exception e){
			 DishManager.eventError(TAG, "getStockTake "+e.getClass().toString()+":"+e.getMessage());
			 return null;
		}finally {
			 if (cursor != null) 
					cursor.close();
		}
		return listInv;
	}
		
	/**
	 * Hard-deletes every row of the inventory, deleted or not, with usage_date strictly before the
	 * cut off. The balance row compress writes at exactly cutOffTime therefore survives.
	 */
	private int deleteAllAfter( long id, long cutOffTime){
		return database.delete("usage", "inv_id = " + id + " AND usage_date < " + cutOffTime, null);
	}
	/**
	 * Replaces an inventory's history up to cutOffTime with one type -1 balance row and deletes
	 * the older rows. It returns false when the last balance is later than the cut off, when
	 * saving fails, or on any exception. It returns true when there is nothing to fold.
	 */
	public boolean compress(long id, long cutOffTime) {
		try{
			InventoryTransaction pastBalance = getLastPastBalance( id );
			Double beginUsage = 0.d;
			long lastCompressedTime = 0;
			long lastStockTakeTime = 0;
			String lastStockTakeUser = null;
			// The previous balance row gives the starting quantity and the lower bound of the
			// window. It also gives the last recorded take time and user, carried in its others
			// JSON, in case no newer type 0..99 row exists.
			if( pastBalance != null ){
				lastCompressedTime = pastBalance.getUsageTime(); 
				beginUsage = pastBalance.getUsage();
				lastStockTakeTime = pastBalance.getOthers().optLong("stockTakeLastTime", 0);
				lastStockTakeUser = pastBalance.getOthers().optString("stockTakeLastUser", null);
				if( lastCompressedTime > cutOffTime ){
					DishManager.eventWarning(TAG, "Clean Up: the last Compress Time is greater than Cut Off Time for stock id "+Long.toString(id));
					return false;
				}
			}
			InventoryTransaction lastStockTake = getLastStockTake( id, 0, cutOffTime );
			if( lastStockTake != null ){
				lastStockTakeTime = lastStockTake.getUsageTime();
				lastStockTakeUser = lastStockTake.getUser();
			}
			// Both sums cover (lastCompressedTime, cutOffTime] and include type 1 for stock in and
			// type 2 for stock out, with isTypeImportant true.
			Double stockIn = getUsageCountPast(id, cutOffTime, lastCompressedTime, true, true );
			Double stockOut = getUsageCountPast(id, cutOffTime, lastCompressedTime, false, true );
			
			if( stockIn == 0 && stockOut == 0 && lastStockTake == null ){
				//compression is not required. 
				return true;
			}
			InventoryTransaction stockTake = new InventoryTransaction();
			if( !TextUtils.isEmpty(lastStockTakeUser))
				stockTake.getOthers().put("stockTakeLastUser", lastStockTakeUser);
			stockTake.setInventoryId(id);
			stockTake.getOthers().put("stockTakeLastTime", lastStockTakeTime);
			stockTake.setUsageTime(cutOffTime);				
			// For example, previous balance 50, stock in 30 and stock out 12 give a new balance of
			// 68, dated at the cut off.
			stockTake.setUsage( beginUsage+stockIn-stockOut );
			stockTake.setType( -1 );
			// Old rows are removed only after the balance row is stored, so a failed save leaves
			// the history intact.
			if( save( stockTake, false ) ){
				deleteAllAfter(id, cutOffTime);
				return true;
			}
			return false;			
		}catch( Exception e ){
			DishManager.eventError(TAG, "Compress Inventory "+e.getClass().toString()+":"+e.getMessage());
		}
		return false;
	}

	/**
	 * Newest live type -1 row for the inventory, which is the balance compress writes. Returns
	 * null when there is none or on error.
	 */
	public InventoryTransaction getLastPastBalance(long id) {
		Cursor cursor = null;
		InventoryTransaction inv = null;
		try {
			StringBuilder sql = new StringBuilder();			
			sql.append("delete_date=0 AND status>=-100 AND type=-1 AND inv_id=" + id );
			
			cursor = database.query("usage", allColumns, sql.toString(), null, null, null, "usage_date DESC", "1");
			if (cursor == null) return null;
			if( cursor.moveToFirst() ){
				inv = cursorToTransaction(cursor);
			}				
		} catch (Exception e) {
		  DishManager.eventError(TAG, "getLastPastBalance "+e.getClass().toString()+":"+e.getMessage());
		  return null;
		}finally {
			if (cursor != null) 
				cursor.close();
		}
		return inv;
			
	}
	
	/**
	 * Sum over (lastCompress, pivotTime]; lastCompress 0 leaves the window open below.
	 */
	public double getUsageCountPast( long id, long pivotTime, long lastCompress, boolean isStockIn, boolean isTypeImportant  ){
		return getUsageCount( id, pivotTime, lastCompress, true, isStockIn,  isTypeImportant );
	}
	
	/**
	 * Sum over (pivotTime, lastCompress]; lastCompress 0 leaves the window open above.
	 */
	public double getUsageCountToday( long id, long pivotTime, long lastCompress, boolean isStockIn, boolean isTypeImportant   ){
		return getUsageCount( id, pivotTime, lastCompress, false, isStockIn, isTypeImportant  );
	}
	
	/**
	 * Sums live usage for one inventory, rounded to 2 decimals by SQLite. Stock in means types
	 * 100..199, stock out 200..999, and isTypeImportant adds type 1 or type 2 to that set. Returns
	 * 0 when no result row comes back or on error.
	 */
	private double getUsageCount( long id, long pivotTime, long abortTime, boolean getPast, boolean isStockIn, boolean isTypeImportant ){
		 StringBuilder sql = new StringBuilder();			
		 sql.append("delete_date=0 AND status>=-100 AND inv_id=" + id);
		 if( getPast ){
			 sql.append(" AND usage_date<="+pivotTime);
			 if( abortTime!= 0 )
				 sql.append(" AND usage_date>"+abortTime);
		 }else{
			 sql.append(" AND usage_date>"+pivotTime);
			 if( abortTime != 0 )
				 sql.append(" AND usage_date<="+abortTime);
		 }
			
		 if( isStockIn ){
			 if( isTypeImportant )
				 sql.append(" AND (type=1 OR ");
			 else
				 sql.append(" AND (");
			 sql.append(" (type>=100");
			 sql.append(" AND type<200))");
		 }else{
			 if( isTypeImportant )
				 sql.append(" AND (type=2 OR ");
			 else
				 sql.append(" AND (");
			 sql.append("type>=200");
			 sql.append(" AND type<1000)");
		 }			 
		Cursor cursor = null;
		try {
			cursor = database.query("usage", new String[]{"Round(sum(usage),2)"}, sql.toString(), null, null, null, null);
			if( cursor != null ){
				cursor.moveToFirst();
				if( !cursor.isAfterLast() ){
					return cursor.getDouble(0);					
				}
			}			
		} catch(Exception e){
			DishManager.eventError(TAG, "getUsageCount "+e.getClass().toString()+":"+e.getMessage());
		}finally {
			if (cursor != null) 
				cursor.close();
		}
		return 0;
	}
	
	/**
	 * Same time windows as getUsageCount, summing types 105 and 106 when isCancel is set,
	 * otherwise type 201 only.
	 */
	public double getUsageSalesCount( long id, long pivotTime, long lastCompress, boolean getPast, boolean isCancel ){
		 StringBuilder sql = new StringBuilder();			
		 sql.append("delete_date=0 AND status>=-100 AND inv_id=" + id);
		 if( getPast ){
			 sql.append(" AND usage_date<="+pivotTime);
			 if( lastCompress != 0 )
				 sql.append(" AND usage_date>"+lastCompress);
		 }else{
			 sql.append(" AND usage_date>"+pivotTime);
			 if( lastCompress != 0 )
				 sql.append(" AND usage_date<="+lastCompress);
		 }
			 
		 if( isCancel ){
			 sql.append(" AND (");
			 sql.append(" (type=105");
			 sql.append(" OR type=106))");
		 }else{
			 sql.append(" AND (");
			 sql.append("type=201)");
		 }
			 		 
		Cursor cursor = null;
		try {
			cursor = database.query("usage", new String[]{"Round(sum(usage),2)"}, sql.toString(), null, null, null, null);
			if( cursor != null ){
				cursor.moveToFirst();
				if( !cursor.isAfterLast() )
					return cursor.getDouble(0);					
			}			
		} catch(Exception e){
			DishManager.eventError(TAG, "getUsageCount "+e.getClass().toString()+":"+e.getMessage());
		}finally {
			if (cursor != null) 
				cursor.close();
		}
		return 0;
	}

	/**
	 * Live rows of types above 1000 for the inventory, newest first. These are outside every range
	 * the sums and the getTransaction lists use.
	 */
	public List<InventoryTransaction> getPending(long id) {
		List<InventoryTransaction> list = new ArrayList<InventoryTransaction>();
		 Cursor cursor = null;
		 try {
			 String s = "delete_date=0 AND status>=-100 AND inv_id=" + id;
			 cursor = database.query("usage", allColumns,s+ " AND type>1000", null, null, null, "usage_date DESC");
			 cursor.moveToFirst();
			 while (!cursor.isAfterLast()) {
				 list.add(cursorToTransaction(cursor));
				 cursor.moveToNext();
			 }
		 } catch (Exception ex) {
			 DishManager.eventError(TAG, "getPending "+ex.getClass().toString()+":"+ex.getMessage());
		}finally {
			 if (cursor != null) 
					cursor.close();
		}		
		return list;
	}
	 
	/**
	 * Live rows of types below 1000, newest first, within (fromDate, toDate]. A bound of 0 or less
	 * is dropped. The result includes type -1 balance rows.
	 */
	public List<InventoryTransaction> getTransaction( long id, long fromDate, long toDate  )  {
		 List<InventoryTransaction> listInv = new ArrayList<InventoryTransaction>();
		 Cursor cursor = null;
		 try {
			StringBuilder sql = new StringBuilder();			
			sql.append("delete_date=0 AND status>=-100 AND inv_id=" + id );
			sql.append(" AND type<1000");
			if( fromDate > 0 ){
				sql.append(" AND usage_date>"+fromDate);
			}
			if( toDate > 0 ){
				sql.append(" AND usage_date<="+toDate);
			}
					
			cursor = database.query("usage", allColumns, sql.toString() , null, null, null, "usage_date DESC");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
		    	listInv.add(cursorToTransaction(cursor));
		    	cursor.moveToNext();
		    }	 
		 } catch(Exception e){
			 DishManager.eventError(TAG, "get by Inventory "+e.getClass().toString()+":"+e.getMessage());
		}finally {
			 if (cursor != null) 
					cursor.close();
		}
		return listInv;
	}
	 
	 /**
	  * Like getTransaction but with only a lower bound, so everything after fromDate is listed.
	  */
	 public List<InventoryTransaction> getToday( long id, long fromDate  )  {
		 List<InventoryTransaction> listInv = new ArrayList<InventoryTransaction>();
		 Cursor cursor = null;
		 try {
			StringBuilder sql = new StringBuilder();			
			sql.append("delete_date=0 AND status>=-100 AND inv_id=" + id );
			sql.append(" AND type<1000");
			if( fromDate > 0 ){
				sql.append(" AND usage_date>"+fromDate);
			}		
			cursor = database.query("usage", allColumns, sql.toString() , null, null, null, "usage_date DESC");			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				listInv.add(cursorToTransaction(cursor));
				cursor.moveToNext();
			}	 
		 } catch(Exception e){
			 DishManager.eventError(TAG, "get by Inventory "+e.getClass().toString()+":"+e.getMessage());
		}finally {
			 if (cursor != null) 
					cursor.close();
		}
		return listInv;
	}

	@Override
	public synchronized boolean save(InventoryTransaction item, boolean bsync) {
		 if( PrefManager.isClient() ){
			 if( !bsync ){ //no change is allowed in client mode
				 DishManager.eventError(TAG, "Save Inventory Transaction directly from client is not allowed.");
				 return false;
			 	}
		 }else {
			 bsync=false;
		 }
		 if( item.getId() <= 0 ){
			long shiftTime = PrefManager.getOpeningTimeOfTheDay(DishManager.getInstance().getContext(), false);
			item.setShift(shiftTime);
		 }
		 ContentValues values = new ContentValues();		
		 values.put("inv_id", item.getInventoryId());
		 values.put("usage", item.getUsage() );
		 values.put("usage_date", item.getUsageTime());		 
		 values.put("type", item.getType());
		 values.put("status", item.getStatus());
		 values.put("ref", item.getReference());
		 values.put("others", item.getOther());
		 values.put("total_price", item.getTotalOrderPriceVal());
		 
		 values.put("sync_date", item.getSync());		 
		 values.put("delete_date", item.getDelete());
		 if( bsync ){
			 values.put("modified_date", item.getModify() );					
		 }else{
			 long now = System.currentTimeMillis();
			 // For example, with the last stamp at 5000 and the clock at 4990, the row gets 5001,
			 // keeping stamps strictly increasing for upload order.
			 if( now <= lastModifiedTime ) now = lastModifiedTime+1;
			 lastModifiedTime = now;			 
			 values.put("modified_date", lastModifiedTime );
		 }
		 long id = item.getId();
		 // A synced row whose id is not present locally is inserted with that explicit _id rather
		 // than updated, so ids stay aligned with the sender.
		 if( bsync && id > 0 ){
			 InventoryTransaction invCloud = get(id);
			 if( invCloud == null ){
				 values.put("_id", id);
				 id = 0;
			 }
		 }
		 if( id > 0){
	         int rows = database.update("usage", values, "_id = " + id, null);
			 if (rows <= 0){
				 DishManager.eventError(TAG, "Update usage has failed for id:"+id);
				 // A failed update marks the item's modify value as -1.
				 item.setModify( -1 );
				 return false;
			 }
		 }else{
			 id = database.insert("usage", null, values);
			 if (id <= 0) {
				 DishManager.eventError(TAG, "Insert usage has failed for transaction");
				 return false;
			 }
		 }
		 if( id > 0 ){
    		 item.setId(id);
    		 return true;
    	 }
		 return false;
	}

	 @Override
	 public long getLastModifyTime( boolean bforce ) {
		 SQLiteStatement s = null;
		 try {
			String sql = "";
			if( !bforce ) 
				sql = " WHERE modified_date < " + System.currentTimeMillis();
			s = database.compileStatement("SELECT MAX(modified_date) FROM usage" + sql);
			return s.simpleQueryForLong();
		} catch(Exception ex) {
			Log.d(TAG, "getLastModifyTime "+ex.getClass().toString()+":"+ex.getMessage());
		}finally {
			if( s != null ) s.close();
		}
		return -1;
	}
	 
	/**
	 * Number of rows still pending upload, meaning modified_date >= sync_date. Returns -1 on
	 * error.
	 */
	public int getCountSendToCloudCount() {
		 Cursor cursor = null;
		 try{
			 cursor = database.query("usage", new String[]{"count(_id)"}, 
					 "modified_date>=sync_date",
					 null, null, null, null, null);
			 if( cursor != null ){
				 cursor.moveToFirst();
				 if( !cursor.isAfterLast() ){
					 return cursor.getInt(0);
				 }
			 }
		 }
		 catch( Exception e ){
			 Log.d(TAG, "getCountSendToCloudCount "+e.getClass().toString()+":"+e.getMessage());
		 }finally {
			 if (cursor != null) 
					cursor.close();
		 }
		 return -1;
	 }

	/**
	 * Up to N pending rows, oldest modified_date first, so uploads go out in change order.
	 */
	public synchronized List<InventoryTransaction> getNextSendToCloud(int N) {
		Cursor cursor=null;
		List<InventoryTransaction> list = new ArrayList<InventoryTransaction>();		
		try{
			cursor = database.query("usage", allColumns, "modified_date>=sync_date", 
					null, null, null, "modified_date ASC", Integer.toString(N));
			cursor.moveToFirst();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				list.add(cursorToTransaction(cursor));
				cursor.moveToNext();
			}
		}
		catch( Exception e ){
			 DishManager.eventError(TAG, "getNextSendToCloud "+e.getClass().toString()+":"+e.getMessage());
		}finally {
			 if (cursor != null) 
					cursor.close();
		}
		return list;
	}

	/**
	 * Sets sync_date one past the item's modified stamp, which takes the row out of the pending
	 * set. A later local change gets a larger stamp, because the counter only grows past the wall
	 * clock, so the row becomes pending again.
	 */
	public synchronized boolean updateToCloud(InventoryTransaction item, String cloudId) {
		ContentValues values = new ContentValues();
		long id = item.getId();
		values.put("sync_date", Long.valueOf(item.getModify()+1));
		values.put("cloud", cloudId);				
		 if( id <= 0){
			 DishManager.eventError(TAG, "updateToCloud usage has failed for inventory:"+item.getInventoryId());
			 return false;
		 }else{			
	         int rows = database.update("usage", values, "_id = " + id, null);
			 if (rows <= 0){
				 DishManager.eventError(TAG, "updateToCloud usage has failed for id:"+id);
				 return false;
			 }
		 }
		 return true;
	}

	/**
	 * Maps positions 0..12 of allColumns to the transaction fields. The cursor must be built with
	 * allColumns.
	 */
	private InventoryTransaction cursorToTransaction(Cursor cursor) throws JSONException {
	    InventoryTransaction InventoryTransaction = new InventoryTransaction();
	    InventoryTransaction.setId(cursor.getLong( 0 ));
	    InventoryTransaction.setInventoryId(cursor.getLong( 1 ));
	    InventoryTransaction.setUsage(cursor.getDouble( 2 ));
	    InventoryTransaction.setUsageTime(cursor.getLong( 3 ));
	    InventoryTransaction.setType(cursor.getInt( 4 ));
	    InventoryTransaction.setStatus(cursor.getInt( 5 ));
	    InventoryTransaction.setReference(cursor.getString( 6));
	    InventoryTransaction.setOther( cursor.getString( 7 ) );
	    InventoryTransaction.setModify( cursor.getLong( 8 ) );
	    InventoryTransaction.setSync( cursor.getLong( 9 ) );
	    InventoryTransaction.setCloud( cursor.getString( 10 ) );
	    InventoryTransaction.setTotalPriceVal( cursor.getDouble( 11 ) );
	    InventoryTransaction.setDelete( cursor.getLong( 12 ) );
	    return InventoryTransaction;
	}
	 
	@Override
	public boolean delete(InventoryTransaction item, boolean bSoft, boolean bProcess ) {
		try {
			if( bSoft ){
				delete(item,bProcess);
				return true;
			}
			else {
				long id = item.getId();
				delete(id);
			} 
			return true;
		}catch( Exception e) {
			DishManager.eventError(TAG, "delete usage has failed for id:" + e.getMessage());
			return false;
		}
	}
	@Override
	public boolean cleanUp(int days) {
		// The cut off is days before now. For example, 7 days is 604,800,000 ms. Soft-deleted rows
		// whose delete_date is below the cut off are removed.
		long timestamp = System.currentTimeMillis() - days*24L*60*60*1000;
		database.delete("usage", "delete_date > 0 AND delete_date < " + timestamp, null);
		return true;
	}
	
	@Override
	public synchronized List<InventoryTransaction> getNextToSendToClient(long modifiedAfter) {
		Cursor cursor = null;
		List<InventoryTransaction> list = new ArrayList<InventoryTransaction>();		
		try{
			cursor = database.query("usage", allColumns, "modified_date>" + modifiedAfter, 
					null, null, null, "modified_date ASC", PrefManager.getSyncLimit());
			if( cursor != null ){
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					list.add(cursorToTransaction(cursor));
					cursor.moveToNext();
				}
			}
		}
		catch( Exception e ){
			Log.d(TAG, "getNextSendToClient "+e.getClass().toString()+":"+e.getMessage());
		}finally {
			if (cursor != null) 
					cursor.close();
		}
		return list;
	}

	@Override
	public JSONObject getListAsObject(List<InventoryTransaction> list) throws JSONException {
		return Utils.getListTransactionDetailAsObject(list);
	}
	
	/**
	 * Lists every row, deleted ones included, whose usage_date falls on today's local date, newest
	 * first.
	 */
	public List<InventoryTransaction> getInventoryTransactionByDate() {
		List<InventoryTransaction> list = new ArrayList<InventoryTransaction>();
		Calendar calendarStart = Calendar.getInstance();
		// Covers local midnight today up to, but not including, the next midnight. Calendar rolls
		// DATE+1 over into the next month or year. Milliseconds are not cleared by set, so both
		// bounds clear them separately.
		calendarStart.set(calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DATE), 0, 0, 0);
		calendarStart.set(Calendar.MILLISECOND, 0);
		Calendar calendarEnd = Calendar.getInstance();
		calendarEnd.set(calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DATE)+1, 0, 0, 0);
		calendarEnd.set(Calendar.MILLISECOND, 0);
		
		long timeEnd = calendarEnd.getTimeInMillis();
		long timeStart = calendarStart.getTimeInMillis();
		
		 Cursor cursor = null;
		 try {
			String s = "usage_date>=" + timeStart + " AND usage_date<" + timeEnd;
			cursor = database.query("usage", allColumns,
					s, null, null, null, "usage_date DESC");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				list.add(cursorToTransaction(cursor));
				cursor.moveToNext();
			}
		} catch (Exception ex) {
			DishManager.eventError(TAG, "get Inventory Transaction By Date "+ex.getClass().toString()+":"+ex.getMessage());
		}finally {
			 if (cursor != null) 
					cursor.close();
		}		
		return list;
	}
}
