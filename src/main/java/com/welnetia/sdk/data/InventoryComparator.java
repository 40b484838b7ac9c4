/*
 * The sort code passed to the constructor selects the key: 1 or -1 stock name, 2 or -2 today's in,
 * 3 or -3 today's out, 4 or -4 balance, and 5, -5, 6 and -6 pending totals for two fixed codes.
 * When neither item has a summary, only -1 reverses the category-and-name order.
 */
package com.welnetia.sdk.data;

import com.welnetia.sdk.storage.source.InventoryTransactionHelper;

import java.util.Comparator;

/**
 * Orders items by the InventoryTransactionSummary stored in their tag, or by category and name
 * when both items lack one; items with a summary come before items without one.
 */
public class InventoryComparator implements Comparator<Inventory> {

    InventoryTransactionHelper transactionDB;
    int sort;
    long cutOffTime;

    public InventoryComparator(int sort) {
        this.sort = sort;
    }
    @Override
    public int compare(Inventory c1, Inventory c2) {

        InventoryTransactionSummary c1sum = null, c2sum = null;

        // A tag of any other type, such as the Usage that InventoryList stores, counts as no
        // summary.
        if(c1.getTag() != null && c1.getTag() instanceof InventoryTransactionSummary) {
            c1sum = (InventoryTransactionSummary)c1.getTag();
        }
        if(c2.getTag() != null && c2.getTag() instanceof InventoryTransactionSummary) {
            c2sum = (InventoryTransactionSummary)c2.getTag();
        }

        if((c1sum != null) && (c2sum != null)) {
            // negative sort values are ascending, positive ones descending
            switch (sort) {
                case -1:
                    return c1sum.getStockName(false).compareTo(c2sum.getStockName(false));
                case -2:
                    return new Double(c1sum.getTodayIn(false, true)).compareTo(new Double(c2sum.getTodayIn(false, true)));
                case -3:
                    return new Double(c1sum.getTodayOut(false, true)).compareTo(new Double(c2sum.getTodayOut(false, true)));
                case -4:
                    return new Double(c1sum.getBalance(false, true)).compareTo(new Double(c2sum.getBalance(false, true)));
                case -5:
                    return new Double(c1sum.getPendingTotal(false, 1101)).compareTo(new Double(c2sum.getPendingTotal(false, 1101)));
                case -6:
                    return new Double(c1sum.getPendingTotal(false, 1102)).compareTo(new Double(c2sum.getPendingTotal(false, 1102)));


                case 2:
                    return new Double(c2sum.getTodayIn(false, true)).compareTo(new Double(c1sum.getTodayIn(false, true)));
                case 3:
                    return new Double(c2sum.getTodayOut(false, true)).compareTo(new Double(c1sum.getTodayOut(false, true)));
                case 4:
                    return new Double(c2sum.getBalance(false, true)).compareTo(new Double(c1sum.getBalance(false, true)));
                case 5:
                    return new Double(c2sum.getPendingTotal(false, 1101)).compareTo(new Double(c1sum.getPendingTotal(false, 1101)));
                case 6:
                    return new Double(c2sum.getPendingTotal(false, 1102)).compareTo(new Double(c1sum.getPendingTotal(false, 1102)));
                // Any code not listed, including 1 as used by InventoryList and 0, sorts by stock
                // name descending.
                default:
                    return c2sum.getStockName(false).compareTo(c1sum.getStockName(false));
            }
        }
        else if((c1sum == null) != (c2sum == null)) {
            // items carrying a summary come before items without one
            return (c1sum != null) ? -1 : 1;
        }
        else {
            // Joining category and name with a comma groups items by category first, for example
            // "Dairy,Milk" before "Dairy,Yogurt" before "Fruit,Apple".
            String n1 = c1.getCategory() + "," + c1.getName();
            String n2 = c2.getCategory() + "," + c2.getName();
            if(sort != -1) {
                return n1.compareTo(n2);
            }
            else {
                return n2.compareTo(n1);
            }
        }
    }
}
