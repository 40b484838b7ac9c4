/*
 * Builds a stock summary for one inventory item over the window from cutOffTime to endTime. The
 * constructor runs every transaction query once through the helper and caches the totals and
 * last-event times in fields. The getters only combine those cached numbers, so a summary does not
 * change if the data changes later. Each numeric getter can pass its result through convert, which
 * rescales it to the item's display unit. The static list method builds one summary per item, and
 * toJSON exports the raw, unconverted figures.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.storage.source.InventoryDataSource;
import com.welnetia.sdk.storage.source.InventoryTransactionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryTransactionSummary {
    public interface Key {
        public static final String REPORT_STOCK_NAME = "name";
        public static final String REPORT_STOCK_ID = "id";
        public static final String REPORT_LAST_STOCK_BALANCE = "lastBalance";
        public static final String REPORT_PAST_BALANCE = "pastBalance";
        public static final String REPORT_EXPECTED_BALANCE = "expectedBalance";
        public static final String REPORT_ACTUAL_BALANCE = "actualBalance";
        public static final String REPORT_STOCK_DISCREPANCY = "stockDiscrepancy";
        public static final String REPORT_TODAY_STOCK_TAKE = "todayStockTake";
        public static final String REPORT_TODAY_OUT = "todayOut";
        public static final String REPORT_TODAY_IN = "todayIn";
        public static final String REPORT_LAST_STOCK_TIME = "stockTakeLastTime";
        public static final String REPORT_LAST_STOCK_IN_TIME = "stockTakeLastInTime";
        public static final String REPORT_LAST_STOCK_OUT_TIME = "stockTakeLastOutTime";
        public static final String REPORT_LAST_STOCK_USER = "stockTakeLastUser";
        public static final String REPORT_BELOW_LEVEL = "below";
        public static final String REPORT_WARNING = "warning";
    }

    /**
     * Baseline quantity taken from the latest balance snapshot. It stays 0 when there is no
     * snapshot, so the balances are then built from movements alone.
     */
    private double lastPastBalance = 0;
    private InventoryTransaction lastPastTransaction;
    private long lastStockTakeTime = 0;
    private long lastStockInTime = 0;
    private long lastStockOutTime = 0;
    private long lastStockPurchaseTime = 0;

    private double pastIn = 0;
    private double pastOut = 0;
    private double todayIn = 0;
    private double todayOut = 0;

    private double todaySalesIn = 0;
    private double todaySalesOut = 0;


    /**
     * These hold the same window queries as todayIn and todayOut, but with the helper's final flag
     * cleared. Getters read them when hasStockTake is false.
     */
    private double todayInOnlyWithoutStock = 0;
    private double todayOutOnlyWithoutStock = 0;

    /**
     * Net of the stock-take rows in the window: the usage of type 2 rows is added and the usage of
     * any other type is subtracted.
     */
    private double todayStockDifferent = 0;
    private String lastStockTakeUser = null;

    private boolean todayStockTake = false;

    /**
     * Summed over every pending row the helper returns for the item. The query takes no time
     * bounds, so these totals ignore cutOffTime and endTime.
     */
    private double pendingPrepareTotal = 0;
    private double pendingOtherTotal = 0;

    Inventory inventory;

    /**
     * Window bounds, set once in the constructor and used by every query in update.
     */
    long cutOffTime;
    long endTime;

    InventoryTransactionHelper transactionDB;

    /**
     * Every figure is unadjusted. The expected balance passes hasStockTake false and the actual
     * balance passes true, so the two differ only by which in/out totals are used.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put(Key.REPORT_STOCK_NAME, getStockName(false));
        jobj.put(Key.REPORT_STOCK_ID, getStockId());
        jobj.put(Key.REPORT_PAST_BALANCE, getPastBalance(false));
        jobj.put(Key.REPORT_TODAY_OUT, getTodayOut(false,false));
        jobj.put(Key.REPORT_TODAY_IN, getTodayIn(false,false));
        jobj.put(Key.REPORT_EXPECTED_BALANCE, getBalance(false,false));
        jobj.put(Key.REPORT_TODAY_STOCK_TAKE, isTodayStockTake());
        jobj.put(Key.REPORT_ACTUAL_BALANCE, getBalance(false,true));
        jobj.put(Key.REPORT_STOCK_DISCREPANCY, getTodayStockDiscrepancy(false));
        jobj.put(Key.REPORT_LAST_STOCK_TIME, getStockTakeLastTime());
        jobj.put(Key.REPORT_LAST_STOCK_IN_TIME, getStockInLastTime());
        jobj.put(Key.REPORT_LAST_STOCK_OUT_TIME, getStockOutLastTime());
        jobj.put(Key.REPORT_LAST_STOCK_USER, getStockTakeLastUser());
        jobj.put(Key.REPORT_BELOW_LEVEL, getBelowLevel(false));
        jobj.put(Key.REPORT_WARNING, isBelowLevel());
        return jobj;
    }

    /**
     * update runs here, so all queries are paid at construction and the transaction helper must be
     * ready before a summary is created.
     */
    public InventoryTransactionSummary(InventoryTransactionHelper dataSource, Inventory stock, long cutoff, long endTime) {
        this.inventory = stock;
        this.cutOffTime = cutoff;
        this.endTime = endTime;
        transactionDB = dataSource;
        update();
    }

    private void update() {
        // When there is no snapshot, lastPastTime stays 0 and lastPastBalance stays 0, and the
        // past in/out queries below run with a time of 0.
        lastPastTransaction = transactionDB.getLastPastBalance(inventory.getId());

        long lastPastTime = 0;
        if (lastPastTransaction != null) {
            lastPastTime = lastPastTransaction.getUsageTime();
            lastPastBalance = lastPastTransaction.getUsage();
            // Stock-take time and user start out from the snapshot's extra JSON. The two steps
            // below can override them in turn: first the last stock take up to endTime, then any
            // later row inside the window.
            lastStockTakeTime = lastPastTransaction.getOthers().optLong(Key.REPORT_LAST_STOCK_TIME, 0);
            lastStockTakeUser = lastPastTransaction.getOthers().optString(Key.REPORT_LAST_STOCK_USER, null);
        }

        // The search starts from 0, so a stock take made before cutOffTime still sets the last
        // time and user.
        InventoryTransaction t = transactionDB.getLastStockTake(inventory.getId(), 0, endTime);
        if (t != null) {
            lastStockTakeTime = t.getUsageTime();
            lastStockTakeUser = t.getUser();
        }

        t = transactionDB.getLastStockIn(inventory.getId(), cutOffTime, endTime);
        if (t != null) {
            lastStockInTime = t.getUsageTime();
        }

        t = transactionDB.getLastStockOut(inventory.getId(), cutOffTime, endTime);
        if (t != null) {
            lastStockOutTime = t.getUsageTime();
        }

        t = transactionDB.getLastPurchase(inventory.getId(), cutOffTime, endTime);
        if (t != null) {
            lastStockPurchaseTime = t.getUsageTime();
        }

        // Movements between the snapshot and the cut-off bring the snapshot baseline forward to
        // the start of the window.
        pastIn = transactionDB.getUsageCountPast(inventory.getId(), cutOffTime, lastPastTime, true, true);
        pastOut = transactionDB.getUsageCountPast(inventory.getId(), cutOffTime, lastPastTime, false, true);

        todayIn = transactionDB.getUsageCountToday(inventory.getId(), cutOffTime, endTime, true, true);
        todayOut = transactionDB.getUsageCountToday(inventory.getId(), cutOffTime, endTime, false, true);

        todaySalesOut = transactionDB.getUsageSalesCount(inventory.getId(), cutOffTime, endTime, false, false);
        todaySalesIn = transactionDB.getUsageSalesCount(inventory.getId(), cutOffTime, endTime, false, true);



        todayInOnlyWithoutStock = transactionDB.getUsageCountToday(inventory.getId(), cutOffTime, endTime, true, false);
        todayOutOnlyWithoutStock = transactionDB.getUsageCountToday(inventory.getId(), cutOffTime, endTime, false, false);

        // Any stock-take row in the window sets todayStockTake. For example, a type 2 row with
        // usage 5 and another row with usage 3 leave todayStockDifferent at 2.
        List<InventoryTransaction> l = transactionDB.getStockTake(inventory.getId(), cutOffTime, endTime);

        if (l != null && !l.isEmpty()) {
            Iterator<InventoryTransaction> i = l.iterator();
            while (i.hasNext()) {
                t = i.next();
                todayStockTake = true;
                if (t.getType() == 2) {
                    todayStockDifferent += t.getUsage();
                } else {
                    todayStockDifferent -= t.getUsage();
                }
                // Only a strictly later row replaces the user, so when two rows share a time the
                // earlier one in list order is kept.
                if (t.getUsageTime() > lastStockTakeTime) {
                    lastStockTakeUser = t.getUser();
                    lastStockTakeTime = t.getUsageTime();
                }
            }
        }

        l = transactionDB.getPending(inventory.getId());
        if (l != null && !l.isEmpty()) {
            Iterator<InventoryTransaction> i = l.iterator();
            while (i.hasNext()) {
                t = i.next();
                // type 1101 counts as pending prepare, everything else as other pending
                if(t.getType() == InventoryTransaction.TYPE.PENDING_TRANSFER){
                    pendingPrepareTotal += t.getUsage();
                } else {
                    pendingOtherTotal += t.getUsage();
                }
            }
        }

    }


    public Inventory getInventory() {
        return inventory;
    }

    /**
     * A printType of exactly 1102 selects the other-pending total. Any other value, including 0,
     * falls back to the prepare total.
     */
    public double getPendingTotal(boolean adjust, int printType) {
        double pending = pendingPrepareTotal;
        if (printType == 1102) {
            pending = pendingOtherTotal;
        }
        return convert(adjust, pending);
    }

    public String getPendingTotal(int printType) {
        double pending = pendingPrepareTotal;
        if (printType == 1102) {
            pending = pendingOtherTotal;
        }
        return getDualDisplay(
                pending,
                1
        );
    }

    public String getStockName(boolean withUnit) {
        if (withUnit) {
            return inventory.getNameWithUnit(withUnit);
        }else{
            return inventory.getName();
        }
    }

    public String getCategory() {
        return inventory.getCategory();
    }

    public String getSupplier() {
        return inventory.getSupplier();
    }

    public long getStockId() {
        return inventory.getId();
    }

    /**
     * The value is divided by the display ratio only when adjust is true and a display unit is
     * set. For example, 1200 with a ratio of 1000 gives 1.2; with no display unit the value is
     * returned unchanged.
     */
    private double convert(boolean adjust, double tmp) {
        if (adjust) {
            if (!TextUtils.isEmpty(inventory.getDisplayUnit())) {
                tmp = tmp / inventory.getDisplayRatio();
            }
        }
        return tmp;
    }

    public double getPastBalance(boolean adjust) {
        // Example: a snapshot balance of 10, pastIn of 4 and pastOut of 2 give 12 at the cut-off.
        double tmp = lastPastBalance + pastIn - pastOut;
        return convert(adjust, tmp);
    }

    public double getTodayIn(boolean adjust, boolean hasStockTake) {
        // hasStockTake chooses between the totals queried with the helper's final flag set
        // (todayIn) and cleared (todayInOnlyWithoutStock).
        double tmp = hasStockTake ? todayIn : todayInOnlyWithoutStock;
        return convert(adjust, tmp);
    }

    public String getTodayIn(boolean hasStockTake) {
        double tmp = hasStockTake ? todayIn : todayInOnlyWithoutStock;
        return getDualDisplay(
                tmp,
                1
        );
    }

    private String getDualDisplay(double tmp, int type) {
        return inventory.getDualDisplay(tmp, type);
    }

    public double getTodaySalesOut(boolean adjust) {
        return convert(adjust, todaySalesOut);
    }
    public double getTodaySalesIn(boolean adjust) {
        return convert(adjust, todaySalesIn);
    }
    public double getTodaySales(boolean adjust) {
        // Net sales is the out total minus the in total, so it goes negative when more comes back
        // in than goes out.
        double tmp = todaySalesOut - todaySalesIn;
        return convert(adjust, tmp);
    }

    public double getTodayOut(boolean adjust, boolean hasStockTake) {
        double tmp = hasStockTake ? todayOut : todayOutOnlyWithoutStock;
        return convert(adjust, tmp);
    }

    public String getTodayOut(boolean hasStockTake) {
        double tmp = hasStockTake ? todayOut : todayOutOnlyWithoutStock;
        return getDualDisplay(
                tmp,
                1
        );
    }

    public double getBalance(boolean adjust, boolean hasStockTake) {
        // Example with hasStockTake true: a baseline of 10, pastIn 4, pastOut 2, todayIn 5 and
        // todayOut 3 give 10 + 9 - 5 = 14.
        double tmp = hasStockTake ? (lastPastBalance + (pastIn + todayIn) - (pastOut + todayOut)) : (lastPastBalance + (pastIn + todayInOnlyWithoutStock) - (pastOut + todayOutOnlyWithoutStock));
        return convert(adjust, tmp);
    }

    public String getBalance(boolean hasStockTake) {
        double tmp = hasStockTake ? (lastPastBalance + (pastIn + todayIn) - (pastOut + todayOut)) : (lastPastBalance + (pastIn + todayInOnlyWithoutStock) - (pastOut + todayOutOnlyWithoutStock));
        return getDualDisplay(
                tmp,
                1
        );
    }

    public boolean isTodayStockTake() {
        return todayStockTake;
    }

    public boolean isBelowLevel() {
        // The check is negated rather than written as <, so a NaN balance counts as below. A
        // balance of 3 against qtyBelow 5 is below, and a balance equal to qtyBelow is not.
        return !(getBalance(false,true) >= inventory.qtyBelow);
    }

    public double getBelowLevel(boolean adjust) {
        double tmp = inventory.qtyBelow;
        return convert(adjust, tmp);
    }


    public double getTodayStockDiscrepancy(boolean adjust) {
        return convert(adjust, todayStockDifferent);
    }

    public long getStockInLastTime() {
        return lastStockInTime;
    }

    public long getStockOutLastTime() {
        return lastStockOutTime;
    }

    public long getStockPurchaseLastTime() {
        return lastStockPurchaseTime;
    }

    public long getStockTakeLastTime() {
        return lastStockTakeTime;
    }

    public String getStockTakeLastUser() {
        return lastStockTakeUser;
    }

    /**
     * Each summary runs all of its queries in its constructor, so the time taken grows with the
     * number of items; the elapsed milliseconds are logged.
     */
    public static List<InventoryTransactionSummary> list(DishManager dm, List<Inventory> l, long cutOffTime, long endTime) {
        long timestart = System.currentTimeMillis();
        List<InventoryTransactionSummary> summaryList = new ArrayList<InventoryTransactionSummary>();
        InventoryDataSource inventoryDataSource = dm.getInventoryDataSource();
        InventoryTransactionHelper transactionDataSource = inventoryDataSource.getTransactionDataSource();

        // A null list means every item from the data source; an empty list gives an empty result.
        if (l == null) {
            l = inventoryDataSource.listStock();
        }
        Iterator<Inventory> it = l.iterator();
        Inventory i;
        InventoryTransactionSummary summary;
        while (it.hasNext()) {
            i = it.next();
            summary = new InventoryTransactionSummary(transactionDataSource, i, cutOffTime, endTime);
            summaryList.add(summary);
        }
        long timestampEnd = System.currentTimeMillis();
        Log.d("***TIME TAKEN*** ", "INVENTORY LIST: " + (timestampEnd-timestart));
        return summaryList;
    }

}
