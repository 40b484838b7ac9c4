package com.welnetia.sdk.cloud;

import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.InventoryTransactionSummary;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDishCount;
import com.welnetia.sdk.printer.PrintJob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ReportDailySales {

    List<Order> lOrders;
    DishManager manager;

    Summary totalPaid;
    Summary totalPaid2;
    Summary totalAdjust;
    Summary totalCancelBill;

    int noPax;
    double[] salesByHour;
    HashMap<String, List<Order>> hWaiter;
    HashMap<String, List<Order>> hCashier;


    // Fills the summary placeholders of the report template s.
    private StringBuilder getReportSummary(String s, List<OrderDishCount> lTopDishes, List<InventoryTransactionSummary> summaryList, boolean shopHasPrinter) {
            
            // A value of -1 means no inventory summary was supplied, and the stock-low placeholder
            // then shows "--" instead of a count.
            int stockLow = -1;
            String topDishName="", topDishOrderedCount="",topWaiterName="",topWaiterTotal="",topCashierName="",topCashierTotal="";

            String averageDuration;

            if (summaryList != null) {
                stockLow = 0;
                for (int i=0; i<summaryList.size(); i++){
                    if (summaryList.get(i).isBelowLevel()) stockLow++;
                }
            }

            // total time from first creation until payment, over bills fully in status 7
            int iTotalPaidBill = 0;
            long totalPaidDish = 0;
            for (Order o: lOrders){
                List<OrderDetail> ld = o.getAll(false);
                for (OrderDetail d: ld){
                    // An order counts at most once, thanks to the break, and only when the order
                    // and one of its details are both in status 7. Its duration runs from the
                    // order's first creation to that detail's PAID modified time.
                    if (o.getStatus() == d.getStatus() && d.getStatus() == 7){
                        totalPaidDish += d.getModifiedTime("PAID") - o.getFirstCreateTime();
                        iTotalPaidBill ++;
                        break;
                    }
                }
            }

            long ave = 0;

            if (iTotalPaidBill == 0){
                ave = 0;
            } else {
                // This is the average in milliseconds, using integer division. For example, 3
                // bills totalling 5,400,000 ms give 1,800,000 ms.
                ave = totalPaidDish / iTotalPaidBill;
            }

            int topDishQty = 0;
            double topDishNetTotal =0;
            if (lTopDishes != null && lTopDishes.size() >0 ){
                for (OrderDishCount i: lTopDishes){

                    int qty = i.count;
                    double totalNetAmt = i.priceVal * i.count - i.discount;
                    // More units wins. On equal units, the higher net amount wins. For example, 5
                    // units at net 40 beats 5 units at net 30.
                    if (qty > topDishQty || (qty == topDishQty && totalNetAmt > topDishNetTotal)){
                        topDishQty = qty;
                        topDishNetTotal = totalNetAmt;

                        topDishName = PrintJob.getEnglishDishName(i.dishNameOnly);
                        topDishOrderedCount = manager.formatPrice(i.priceVal * i.count - i.discount, true);
                    }
                }
            }

            Set<String> staffList = hWaiter.keySet();
            ArrayList<String> sorted = new ArrayList<>(staffList);
            // Keys are sorted and the comparison below is strict, so on an equal total the
            // alphabetically first staff name stays on top.
            Collections.sort(sorted);
            Object [] topWaiter = null;
            for (String key: sorted) {


                List<Order> o = hWaiter.get(key);
                double dTotal = 0.0d;
                for (Order oI : o){
                    if (oI.getStatus() == 7){

                        oI.getTotalDishCount();

                        // The order discount is applied as a percentage of the printed subtotal.
                        // For example, a subtotal of 200 with discount 10 counts as 180.
                        double total = oI.getPrintedSubTotal() * (100.0 - oI.getDiscount()) / 100.0;
                        dTotal+=total;
                    }
                }

                if (topWaiter == null){
                    topWaiter = new Object[]{key, dTotal};
                } else {
                    if (dTotal > (Double) topWaiter[1]){
                        topWaiter[0] = key;
                        topWaiter[1] = dTotal;
                    }
                }
            }

            if (topWaiter != null){
                topWaiterName = String.valueOf(topWaiter[0]);
                topWaiterTotal = manager.formatPrice((double) topWaiter[1], true);
            }



            staffList = hCashier.keySet();
            sorted = new ArrayList<>(staffList);
            Collections.sort(sorted);
            Object [] topCashier = null;
            for (String key: sorted) {

                List<Order> o = hCashier.get(key);
                double dTotal = 0.0d;

                for (Order oI : o) {
                    if (oI.getStatus() == 7) {

                        oI.getTotalDishCount();

                        // Cashiers are ranked by the amount collected, while waiters are ranked by
                        // the discounted subtotal.
                        double total = oI.getCollectedAmount();
                        dTotal += total;
                    }
                }

                if (topCashier== null){
                    topCashier = new Object[]{key, dTotal};
                } else {
                    if (dTotal > (Double) topCashier[1]){
                        topCashier[0] = key;
                        topCashier[1] = dTotal;
                    }
                }
            }

            if (topCashier != null){
                topCashierName = String.valueOf(topCashier[0]);
                topCashierTotal = manager.formatPrice((double) topCashier[1], true);
            }



            // When the second paid summary holds any bills, its totals go on a second line under
            // the first.
            if (totalPaid2.count > 0){
                s = s.replace("<!--sales-->", manager.formatPrice(totalPaid.allTotal, true) + " / " + manager.formatPrice(totalPaid.allPaidTotal, false) + "<br>" +
                        manager.formatPrice(totalPaid2.allTotal, true) + " / " + manager.formatPrice(totalPaid2.allPaidTotal, false)
                );
            } else {
                // With nothing sold and nothing paid, a single zero amount is shown instead of the
                // "total / paid" pair.
                if (totalPaid.allPaidTotal == 0 && totalPaid.allTotal ==0){
                    s = s.replace("<!--sales-->", manager.formatPrice(0.0, true));
                } else {
                    s = s.replace("<!--sales-->", manager.formatPrice(totalPaid.allTotal, true) + " / " + manager.formatPrice(totalPaid.allPaidTotal, false));
                }
            }

            if (stockLow<0) s = s.replace("<!--stock-low-->", "--");
            else s = s.replace("<!--stock-low-->", String.valueOf(stockLow));

            if (totalPaid.allPaidTotal == 0 && totalPaid.itemCount ==0){
                s = s.replace("<!--paid-summary-->", "--");
            } else {

                s = s.replace("<!--paid-summary-->",
                        manager.formatPrice(totalPaid.allSubTotal - totalPaid.allDiscountDiscountByValue - totalPaid.allDiscount, true)  + "<br/>" + String.valueOf(totalPaid.itemCount) + " item(s)");
            }

            // The cancel line is shown only if there is a cancelled amount, a cancelled item, or a
            // cancelled bill.
            if (totalPaid.allCancelTotal == 0 && totalPaid.itemCancel ==0 && totalCancelBill.count <=0){
                s = s.replace("<!--cancel-summary-->", "--");
            } else {
                String sCancel1, sCancel2;

                if (totalCancelBill.count == 0)
                    sCancel1 = "0 (cancel bill)";
                else
                    sCancel1 = Integer.toString(totalCancelBill.count) + "/" + Integer.toString(totalCancelBill.itemCancel) + " (cancel bill/item)";

                if (totalPaid.itemCancel == 0)
                    sCancel2 = "0 (paid bill)";
                else
                    sCancel2 = Integer.toString(totalPaid.itemCancelBill+totalPaid2.itemCancelBill) + "/" + Integer.toString(totalPaid.itemCancel+totalPaid2.itemCancel) + " (paid bill/item)";

                s = s.replace("<!--cancel-summary-->", sCancel1 + "<br/>" + sCancel2);
            }

            // This check is on the paid-item count of adjusted bills, so reopen and cancel counts
            // alone do not show the line.
            if (totalAdjust.itemCount == 0 ){
                s = s.replace("<!--adjust-summary-->", "--");
            } else {
                String adj1, adj2, adj3;

                if (totalAdjust.count == 0)
                    adj1 = "No reopen bill";
                else if (totalAdjust.count == 1)
                    adj1 = "1 reopen bill";
                else
                    adj1 = totalAdjust.count + " reopen bills";

                if (totalAdjust.itemCancel== 0)
                    adj2 = "No cancel item";
                else if (totalAdjust.itemCancel== 1)
                    adj2 = "1 cancel item";
                else
                    adj2 =  totalAdjust.itemCancel + " cancel items";

                if (totalAdjust.itemCount == 0)
                    adj3 = adj2 + " / No paid item" ;
                else if (totalAdjust.itemCount == 1)
                    adj3 = adj2 + " / 1 paid item";
                else
                    adj3 =adj2 + " / " + totalAdjust.itemCount+ " paid items" ;

                s = s.replace("<!--adjust-summary-->", adj1 + "<br/>" + adj3);
            }

            if (totalPaid.allPaidTotal > 0){
                // The average bill size is only reached when the paid total is positive, and it
                // divides that total by the number of paid bills.
                double dAverageBillSize = totalPaid.allPaidTotal / (double) (totalPaid.count);
                s = s.replace("<!--average-bill-size-->",manager.formatPrice(dAverageBillSize, true));
            }else {
                s = s.replace("<!--average-bill-size-->", manager.formatPrice(0.0, true));
            }

            if (totalPaid.allPaidTotal > 0) {
                    double dAverageDailySalesPerHour = 0;
                    int hourLength = 0;
                    // Only hours with positive sales count as trading hours. For example, 300 paid
                    // over 3 such hours gives 100 per hour.
                    for (int i = 0; i < salesByHour.length; i++) {
                        if (salesByHour[i] > 0) {
                            hourLength++;
                        }
                    }

                    if (hourLength > 0) {
                        dAverageDailySalesPerHour = totalPaid.allPaidTotal / (double) hourLength;
                        String txt = manager.formatPrice(dAverageDailySalesPerHour, true) + " per hour";

                        // The per-pax figure is added only when the pax count exceeds the number
                        // of paid bills.
                        if (noPax > 0 && noPax > totalPaid.count) {
                            double dAveragePerPax = totalPaid.allPaidTotal / noPax;
                            txt += "<br/>" + manager.formatPrice(dAveragePerPax, true) + " per pax";
                        }

                        s = s.replace("<!--average-sales-hour-->", txt);
                    } else {
                        s = s.replace("<!--average-sales-hour-->", manager.formatPrice(0.0, true));
                    }
                }else{
                    s = s.replace("<!--average-sales-hour-->", manager.formatPrice(0.0, true));
                }


                // extract the hours, minutes and seconds
                long hours = TimeUnit.MILLISECONDS.toHours(ave);
                // The modulo keeps only the remainder within each unit. For example, 5,400,000 ms
                // gives 1 hour, 30 min and 0 sec.
                long mins = TimeUnit.MILLISECONDS.toMinutes(ave) % 60;
                long secs = TimeUnit.MILLISECONDS.toSeconds(ave) % 60;

            // The hour form is used only when both hours and minutes are non-zero. Otherwise
            // minutes are shown, then seconds, then "0 min" as the fallback.
            if (hours > 0 && mins > 0){
                 averageDuration = String.format("%s hour %s min", hours, mins);

            } else {
                if (mins > 0){
                    averageDuration = String.format("%s min", mins);
                } else if (secs > 0)
                    averageDuration = String.format("%s sec", secs);
                else
                    averageDuration ="0 min";
            }


            s = s.replace("<!--average-dining-duration-->", averageDuration);


            // Each "top" placeholder falls back to "---" when no candidate was found, so an empty
            // name or amount never reaches the template.
            if (!TextUtils.isEmpty(topDishName) && !TextUtils.isEmpty(topDishOrderedCount)) {
                s = s.replace("<!--top-selling-item-summary-->", topDishName + "<br/>" + topDishOrderedCount );
            }else{
                s = s.replace("<!--top-selling-item-summary-->", "---" );
            }

            if (!TextUtils.isEmpty(topWaiterName) && !TextUtils.isEmpty(topWaiterTotal)) {
                s = s.replace("<!--top-waiter-summary-->", topWaiterName + "<br/>" + topWaiterTotal );
            }else{
                s = s.replace("<!--top-waiter-summary-->", "---" );
            }

            if (!TextUtils.isEmpty(topCashierName) && !TextUtils.isEmpty(topCashierTotal)) {
                s = s.replace("<!--top-cashier-summary-->", topCashierName + "<br/>" + topCashierTotal );
            }else{
                s = s.replace("<!--top-cashier-summary-->", "---" );
            }


        return new StringBuilder(s);

    }

}
