/*
 * Feeds outgoing sync payloads to a sender one batch at a time, from four sources in fixed
 * priority: order details, then a single dish, then inventory, then inventory transactions.
 * getNext either returns the batch already held or fetches a new one using that source's watermark
 * time, and holds it. moveNext moves the watermark to the held batch's last item and drops the
 * batch, so a batch keeps being returned until the caller confirms it. reset replaces all four
 * watermarks and discards any held batch.
 */
package com.welnetia.sdk.network;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryTransaction;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.setting.PrefManager;

import java.util.List;

import org.json.JSONObject;

public class ControllerWorkerQueue implements WorkerQueueInterface {
	DishManager manager;
    public ControllerWorkerQueue(DishManager manager, long lastOrderRemoteSyncTime, long lastDishRemoteSyncTime, long lastInventoryRemoteSyncTime, long lastTransactionRemoteSyncTime) {
        this.manager = manager;
        reset(lastOrderRemoteSyncTime, lastDishRemoteSyncTime, lastInventoryRemoteSyncTime, lastTransactionRemoteSyncTime);
    }

    /**
     * One pending batch and one watermark per source; getNext sets at most one pending field
     * before returning, so only one is non-null at a time.
     */
    List<OrderDetail> mListCurOrderDetail;
    long mLastOrderRemoteSyncTime;

    Dish mCurDish;
    long mLastDishRemoteSyncTime;

    List<Inventory> mListCurInventory;
    long mLastInventoryRemoteSyncTime;

    List<InventoryTransaction>  mListCurTransaction;
    long mLastTransactionRemoteSyncTime;


    @Override
    public JSONObject getNext() throws Exception {
        // A held batch is returned again unchanged, so a failed send is retried with the same data
        // until moveNext runs.
        if(mListCurOrderDetail != null) {
            return Utils.getListOrderDetailAsObject(mListCurOrderDetail);
        }

        if(mCurDish != null) {
            JSONObject result = mCurDish.toJSON();
            result.put("_action",  "dish");
            return result;
        }

        if(mListCurInventory != null) {
            return Utils.getListInventoryDetailAsObject(mListCurInventory);
        }

        if(mListCurTransaction != null) {
            return Utils.getListTransactionDetailAsObject(mListCurTransaction);
        }

        // When the pending-removal report preference is on, the day's opening time goes to the
        // order query with the watermark; otherwise 0 is passed.
        long startTimeClearTemp = PrefManager.getReportPendingRemove(manager.getApplicationContext()) ? PrefManager.getOpeningTimeOfTheDay(manager.getApplicationContext(), false) : 0;
        List<OrderDetail> orders = manager.getOrderDataSource().getNextSendToClient(mLastOrderRemoteSyncTime, startTimeClearTemp);
        // Null or empty results fall through to the next source, so a stored list is never empty.
        if(orders != null && orders.size() != 0) {
            mListCurOrderDetail = orders;
            return Utils.getListOrderDetailAsObject(orders);
        }

        Dish dish = DishManager.getInstance().getDishNextSendToClient(mLastDishRemoteSyncTime);
        if(dish != null) {
            mCurDish = dish;
            JSONObject result = mCurDish.toJSON();
            result.put("_action",  "dish");
            return result;
        }

        List<Inventory> listInventory = manager.getInventoryDataSource().getNextSendToClient(mLastInventoryRemoteSyncTime);
        if(listInventory != null && listInventory.size() != 0) {
            mListCurInventory = listInventory;
            return Utils.getListInventoryDetailAsObject(mListCurInventory);
        }

        List<InventoryTransaction> listTransaction = manager.getInventoryDataSource().getTransactionDataSource().getNextToSendToClient(mLastTransactionRemoteSyncTime);
        if(listTransaction != null && listTransaction.size() != 0) {
            mListCurTransaction = listTransaction;
            return Utils.getListTransactionDetailAsObject(mListCurTransaction);
        }

        // Null means no source returned anything for its current watermark.
        return null;
    }

    @Override
    public void moveNext() {
        if( mListCurOrderDetail != null && mListCurOrderDetail.size() != 0) {
            // The watermark becomes the sync time of the list's last element; e.g. orders with
            // sync times 100, 140, 170 set it to 170, which the next getNext passes to the order
            // query.
            mLastOrderRemoteSyncTime = mListCurOrderDetail.get(mListCurOrderDetail.size() - 1).getSyncTime();
            mListCurOrderDetail = null;
        }

        if(mCurDish != null) {
            mLastDishRemoteSyncTime = mCurDish.getSyncTime();
            mCurDish = null;
        }

        if(mListCurInventory != null && mListCurInventory.size() != 0) {
            // Inventory and transactions advance by modify time instead of sync time.
            mLastInventoryRemoteSyncTime = mListCurInventory.get(mListCurInventory.size() - 1).getModify();
            mListCurInventory = null;
        }

        if(mListCurTransaction != null && mListCurTransaction.size() != 0) {
            mLastTransactionRemoteSyncTime = mListCurTransaction.get(mListCurTransaction.size() - 1).getModify();
            mListCurTransaction = null;
        }
    }

    @Override
    public void reset(long lastOrderRemoteSyncTime, long lastDishRemoteSyncTime, long lastInventoryRemoteSyncTime, long lastTransactionRemoteSyncTime) {
        // Held batches are dropped without moving watermarks, so their items can be fetched again
        // by the next getNext.
        mListCurOrderDetail = null;
        mLastOrderRemoteSyncTime = lastOrderRemoteSyncTime;
        mCurDish = null;
        mLastDishRemoteSyncTime = lastDishRemoteSyncTime;
        mListCurInventory = null;
        mLastInventoryRemoteSyncTime = lastInventoryRemoteSyncTime;
        mListCurTransaction = null;
        mLastTransactionRemoteSyncTime = lastTransactionRemoteSyncTime;
    }
}
