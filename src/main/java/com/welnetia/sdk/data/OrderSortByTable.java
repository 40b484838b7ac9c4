/*
 * Groups orders into GroupTable buckets, each keyed by table number, by table note, or by the
 * fixed SMS and Star keys. The constructor reads the display and reporting settings once and files
 * each order under its key. When not grouping by note, it also files labelled orders under the
 * starred bucket. addPaidOrder later applies the same key rules to paid orders, so they join the
 * same buckets. clear empties the map and zeroes both payment totals.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class OrderSortByTable {
    public static String TABLE_ALERT = "Alert";
    public static String TABLE_STARRED = "Star";
    public static String TABLE_SMS = "SMS";
    public static String TABLE_NOTI = "Noti";

    public double paymentPending = 0;
    public double paymentPaid = 0;

    /**
     * Read in the constructor and passed to every GroupTable this instance creates, including
     * those made in addPaidOrder.
     */
    int holdFire = 0;
    boolean showBookmarkAsTable = false;
    HashMap<String, GroupTable> hTableMaps = new HashMap<String, GroupTable>();

    public OrderSortByTable(List<Order> lOrders, boolean groupbyNote){
        DishManager dm = DishManager.getInstance();
        boolean reportPendingRemove = PrefManager.getReportPendingRemove(dm.getContext());
        holdFire = PrefManager.getHoldFire(dm.getContext());
        showBookmarkAsTable = PrefManager.getShowBookmarkPaidOrder(dm.getContext());
        long timeOfTheDay = PrefManager.getOpeningTimeOfTheDay(dm.getContext(), true);

        for (Order o : lOrders) {
            // Only cancelled orders without a label are skipped; labelled cancelled orders go on.
            if (o.getStatus() == OrderDetail.STATUS.CANCEL && o.getLabel() == OrderDetail.LABEL.NONE)
                continue;

            TableInfo info = o.getTable();
            String tableInfo = info.getTableNo();
            // Orders from sources "s", "i" or "f", and "t" orders with no table number, share the
            // SMS key.
            if (info.getSource().compareTo("s") == 0 ||
                info.getSource().compareTo("i") == 0 ||
                    info.getSource().compareTo("f") == 0  ||
                    (info.getSource().compareTo("t") == 0 && TextUtils.isEmpty(info.getTableNo()))) {
                tableInfo = TABLE_SMS;
            }
            // A non-empty note replaces the key. Otherwise the key gets a "t:" prefix, so table 5
            // becomes "t:5" and cannot clash with a note that reads "5".
            if(groupbyNote) {
                if (!TextUtils.isEmpty(info.getTableNote())) {
                    tableInfo = info.getTableNote();
                } else {
                    tableInfo = "t:" + tableInfo;
                }
            }
            // Orders up to billed status are listed. With pending removal on, only orders first
            // created after the day's opening time count. Other labelled orders are still listed
            // when bookmarks show as tables.
            if (o.getStatus() <= OrderDetail.STATUS.BILLED && (!reportPendingRemove || o.getFirstCreateTime() > timeOfTheDay)) {
                GroupTable tbl = hTableMaps.get(tableInfo);
                if (tbl == null) {
                    tbl = new GroupTable(tableInfo, holdFire);
                    hTableMaps.put(tableInfo, tbl);
                }
                tbl.add(this, o, showBookmarkAsTable);
            } else if (showBookmarkAsTable) {
                if (o.getLabel() != OrderDetail.LABEL.NONE) {
                    GroupTable tbl = hTableMaps.get(tableInfo);
                    if (tbl == null) {
                        tbl = new GroupTable(tableInfo, holdFire);
                        hTableMaps.put(tableInfo, tbl);
                    }
                    tbl.add(this, o, showBookmarkAsTable);
                }
            }
            if (!groupbyNote) {//starred only for tables
                if(o.getLabel()!=OrderDetail.LABEL.NONE) {
                    GroupTable tbl = hTableMaps.get(TABLE_STARRED);
                    if (tbl == null) {
                        tbl = new GroupTable(TABLE_STARRED, holdFire);
                        hTableMaps.put(TABLE_STARRED, tbl);
                    }
                    // Passes null as the owner, not this, when filing into the starred bucket.
                    tbl.add(null, o, showBookmarkAsTable);
                }
            }
        }
    }

    public double getPaymentPending() {
        return paymentPending;
    }

    public double getPaymentPaid() {
        return paymentPaid;
    }

    /**
     * Returns the live map, so changes made by the caller reach this instance.
     */
    public HashMap<String, GroupTable> listTablemap() {
        return hTableMaps;
    }

    /**
     * Derives keys exactly as the constructor does, so each paid order lands in the same bucket as
     * its table's open orders.
     */
    public void addPaidOrder(List<Order> lOrders, boolean groupByNote) {
        for (Order o : lOrders) {
            if(o.getStatus()==OrderDetail.STATUS.PAID)
            {
                TableInfo info = o.getTable();
                String tableInfo =  info.getTableNo();
                if (info.getSource().compareTo("i") == 0 || info.getSource().compareTo("s") == 0 ||
                        info.getSource().compareTo("f") == 0 ||
                        (info.getSource().compareTo("t") == 0 && TextUtils.isEmpty(info.getTableNo())))
                {
                    tableInfo = TABLE_SMS;
                }
                if(groupByNote) {
                    if (!TextUtils.isEmpty(info.getTableNote())) {
                        tableInfo = info.getTableNote();
                    } else {
                        tableInfo = "t:" + tableInfo;
                    }
                }
                if(o.getStatus()==OrderDetail.STATUS.PAID) {
                    GroupTable tbl = hTableMaps.get(tableInfo);
                    if (tbl == null) {
                        tbl = new GroupTable(tableInfo, holdFire);
                        hTableMaps.put(tableInfo, tbl);
                    }
                    tbl.add(this, o, showBookmarkAsTable);
                }
            }
        }

    }

    public GroupTable get(String tableNo) {
        return hTableMaps.get(tableNo);
    }

    /**
     * Copies the keys in HashMap order, which is unspecified.
     */
    public List<String> listTables() {
        List<String> lNo = new ArrayList<String>();
        if(hTableMaps!=null) {
            Set<String> keys = hTableMaps.keySet();
            lNo = new ArrayList<>(keys);
       }
        return lNo;
    }
    public void clear() {
        hTableMaps.clear();
        paymentPending = 0;
        paymentPaid = 0;
    }
}
