/*
 * Sorts one day's orders into status buckets, per-staff and per-agent maps, payment-type amount
 * maps, Summary totals and an hourly sales array, then renders those totals as plain text,
 * standalone HTML or a filled HTML template. The constructor does all of the grouping through a
 * single groupOrder pass, so it must finish before any report method is called; most renderers
 * read the fields it filled rather than scanning the orders again. Cash declarations are built
 * right after grouping because each payment's net sales come from getAmountByPayment, which reads
 * the payment maps that groupOrder filled. Template renderers cut the text between a start comment
 * marker and the matching end marker, then either fill that slice with rows or drop it.
 */
package com.welnetia.sdk.cloud;

import android.content.Context;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cashDrawer.CashDrawer;
import com.welnetia.sdk.cashDrawer.UserCashDrawerCount;
import com.welnetia.sdk.data.Declaration;
import com.welnetia.sdk.data.Employee;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryTransaction;
import com.welnetia.sdk.data.InventoryTransactionSummary;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDishCount;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.source.InventoryDataSource;
import com.welnetia.sdk.storage.source.InventoryTransactionHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import com.welnetia.sdk.data.OrderDetailSort;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Comparator;
import com.welnetia.sdk.printer.PrintJob;
import java.util.concurrent.TimeUnit;
import android.text.TextUtils;
import java.util.Locale;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.data.TaxAmount;

/**
 * Builds a daily sales report from the orders between openTime and closeTime. It can render as
 * plain text, as a standalone HTML document, or as HTML filled into a template marked with start
 * and end comment markers.
 *
 * Builds the plain-text and HTML daily sales report from the precomputed Summary totals, plus the
 * cash drawer and declaration section.
 */
public class ReportDailySales {

    /**
     * Log tag passed to DishManager.eventError when getDeclaration fails.
     */
    static final String TAG = "ReportDailySales";

    /**
     * The steps run in a fixed order: the formatter, the tax setting and the tax percent strings
     * are set first because Summary.update reads them during groupOrder, and every list, map and
     * Summary must exist before groupOrder adds to it. Declarations come after grouping because
     * they read the payment maps. The employee list and the cash drawer log are loaded last.
     */
    public ReportDailySales(Context context, List<Order> lOrders, long openTime, long closeTime) {
        // Start time for the timing message logged at the end of the constructor.
        long t1 = System.currentTimeMillis();
        this.context = context;
        this.lOrders = lOrders;
        manager = DishManager.getInstance();

        // Shared currency formatter; Summary.update and the agent summaries pass it to
        // getPriceFormatted so their stored amounts match what prints.
        formatter = manager.getCurrencyFormat(false);
        // Non-zero means each order's tax is broken down by rate from its payment cache; zero
        // means one rate per tax, keyed by tax1Per or tax2Per.
        variousTax = PrefManager.getVariousItemTax(manager.getContext());
        // These formatted percent strings are the map keys used for tax totals when variousTax is
        // zero, so each rate shows up as a single entry.
        tax1Per = manager.formatPercent(PrefManager.getTax1Percentage(manager.getContext()));
        tax2Per = manager.formatPercent(PrefManager.getTax2Percentage(manager.getContext()));

        // lPaid gets every PAID order whatever its paid category, lPaid2 gets only category 1, and
        // lRefund gets REFUND orders.
        lPaid = new ArrayList<Order>();
        lPaid2 = new ArrayList<Order>();
        lRefund = new ArrayList<Order>();

        // Each Summary here is a running total: groupOrder builds a one-order Summary and merges
        // it in with add. The names are labels only.
        totalCancelBill = new Summary("Cancel Bill");
        totalAdjust = new Summary("Adjust");
        totalPaid = new Summary("Paid");
        totalPaid2 = new Summary("Paid-Hold");
        totalRefund = new Summary("Refund");

        // Maps from a staff name or an agent code to that person's orders or order details, all
        // filled in groupOrder.
        hCashier = new HashMap<String, List<Order>>();
        hWaiter = new HashMap<String, List<Order>>();
        hAgentCode = new HashMap<String, List<OrderDetail>>();
        // Four maps from payment type name to Amount, split into direct and indirect and into paid
        // and refund.
        hPaidDirect = new HashMap<String, Amount>();
        hPaidIndirect = new HashMap<String, Amount>();
        hRefundDirect = new HashMap<String, Amount>();
        hRefundIndirect = new HashMap<String, Amount>();
        lOthers = new ArrayList<Order>();
        lCancelBill = new ArrayList<Order>();

        // One slot per hour counted from openTime, so slot 0 covers the first hour after opening
        // rather than midnight.
        salesByHour = new double[24];

        this.openTime = openTime;
        this.closeTime = closeTime;

        // Must run before getDeclaration, which asks getAmountByPayment for totals that only exist
        // once the orders are grouped.
        groupOrder();

        // May be null when the lookup throws; every reader checks for null.
        declarationList = this.getDeclaration();
        lEmployee = Employee.listActivity(context, openTime, closeTime);
        // Loaded only after getDeclaration has run, so mOpenCashDrawer is still at its initial
        // value while the declarations are built.
        mOpenCashDrawer = CashDrawer.getCashDrawerLog(null, openTime, closeTime);

        long t2 = System.currentTimeMillis();
        // Logs how long the constructor took, in milliseconds.
        Log.d("***TIME TAKEN*** ", "ReportDailySales: " + (t2 - t1));
    }

    public long getOpenTime() {
        return openTime;
    }

    public long getCloseTime() {
        return closeTime;
    }

    /**
     * For each payment type that has denominations, finds the cash inventory record with the same
     * name, creating and saving one when none exists, and attaches a new Declaration to it. A
     * second pass fills each declaration with that payment's net sales and with the inventory
     * transactions between openTime and closeTime. Any exception is reported through eventError
     * and turns into a null result.
     */
    public List<Inventory> getDeclaration() {
        try {
            InventoryDataSource ids = manager.getInventoryDataSource();
            InventoryTransactionHelper itds = ids.getTransactionDataSource();

            // The payment types that have denominations decide which inventories are returned; a
            // null list gives an empty result, not null.
            List<PaymentSetting> lPayment = PaymentSetting.getPaymentWithDenomination();
            // New records are added to this list as they are created, so a later payment setting
            // with the same name reuses that record instead of saving a second one.
            List<Inventory> lOldInventory = ids.listCash();
            List<Inventory> lInventory = new ArrayList<Inventory>();
            if (lPayment != null) {
                for (PaymentSetting p : lPayment) {
                    String payment = p.getName(false);

                    Inventory i = null;

                    // Linear search for an exact name match; the first inventory with that name
                    // wins.
                    for (Inventory t : lOldInventory) {
                        if (t.getName().compareTo(payment) == 0) {
                            i = t;
                            break;
                        }
                    }

                    // Creation only happens for names not found among the existing cash
                    // inventories, so repeated report builds do not keep saving new records.
                    if (i == null) {
                        // no cash inventory yet for this payment, create one
                        i = new Inventory(1);
                        i.setName(payment);
                        ids.save(context, i, false);
                        lOldInventory.add(i);
                    }

                    // A new Declaration replaces whatever was attached before, so the amounts
                    // always come from this report's time window.
                    Declaration d = new Declaration(p);
                    i.setDeclaration(d);

                    lInventory.add(i);
                }
            }
            // Second pass, run only after every inventory has its declaration, so the sales
            // figures and transactions are applied to the objects in the returned list.
            for (Inventory i : lInventory) {
                Declaration d = i.getDeclaration();
                if (d != null) {
                    //payment
                    d.setSalesAmount(getAmountByPayment(i.getName()).getTotal(),
                            getOpenCashDrawerCount());

                    // Only this inventory's transactions that fall inside the report window are
                    // read.
                    List<InventoryTransaction> lTransaction = itds.
                            getTransaction(i.getId(), openTime, closeTime);

                    if (lTransaction != null) {
                        // When several transactions share a type, the later one overwrites the
                        // earlier, so the last declaration or float in the list is the one kept;
                        // all the other types gather in lOut.
                        for (InventoryTransaction o : lTransaction) {
                            // 2: declaration, 0: float, 1: sales adjustment, others: cash out
                            if (o.getType() == InventoryTransaction.TYPE_DECLARATION.DECLARE) {
                                d.declareTransaction = o;
                                d.setDeclarationAmount(o.getTotalOrderPriceVal());
                            } else if (o.getType() == InventoryTransaction.TYPE_DECLARATION.FLOAT) {
                                d.floatTransaction = o;
                                d.setFloatAmount(o.getTotalOrderPriceVal());
                            } else if (o.getType() == InventoryTransaction.TYPE_DECLARATION.SALES) {
                                d.salesTransaction = o;
                            } else {
                                d.lOut.add(o);
                            }
                        }

                        // Runs once, after every out transaction has been collected, so the
                        // declaration's out totals reflect the whole list; it is skipped when the
                        // transaction lookup returns null.
                        d.updateOut();
                    }
                }
            }

            return lInventory;
        } catch (Exception e) {
            // Logs the exception class and message before giving up with null.
            DishManager.eventError(TAG, "Encountered " + e.getClass().
                    getSimpleName() + ":" + e.getMessage());

            return null;
        }
    }

    /**
     * Returns the drawer log loaded in the constructor; it is null before that assignment.
     */
    public List<UserCashDrawerCount> getOpenCashDrawerCount() {
        return mOpenCashDrawer;
    }

    /**
     * Sum of guests over every PAID order, both paid categories, added in groupOrder; used for the
     * per-pax averages.
     */
    int noPax;
    /**
     * Count of PAID orders, incremented next to noPax.
     */
    int noTbl;
    /**
     * One payment type's running totals, filled by addPaymentType. All fields start at zero, so a
     * new Amount also works as an empty row when a type has no matching refund.
     */
    public class Amount {
        /**
         * The bill discount share given to this payment type.
         */
        Double amountBillDisc = 0d;
        /**
         * The printed-total share given to this payment type.
         */
        Double gross = 0d;

        /**
         * The collected-amount share given to this payment type.
         */
        Double total = 0d;
        /**
         * Number of additions, one per payment entry, so a bill split across two entries of the
         * same type counts twice.
         */
        int no = 0;

        public Amount(){}

        /**
         * Collected total; getDeclaration uses it, net of refunds, as the payment's sales amount.
         */
        public Double getTotal(){
            return total;
        }

        /**
         * Number of payment entries added, not the number of distinct orders.
         */
        public int getNoOfBill(){
            return no;
        }
    }
    Context context;
    DishManager manager;
    DecimalFormat formatter;
    int variousTax  = 0;
    String tax1Per;
    String tax2Per;
    List<Order> lOrders;
    /**
     * Stays null until the constructor loads the cash drawer log.
     */
    List<UserCashDrawerCount> mOpenCashDrawer = null;

    /**
     * Keyed by the user on the first order detail whose status matches its order's status.
     */
    HashMap<String, List<Order>> hWaiter;
    /**
     * Holds order details rather than orders, keyed by each detail's own agent code.
     */
    HashMap<String, List<OrderDetail>> hAgentCode;
    /**
     * Keyed by the name of whoever set the detail to PAID, or the detail's user when that name is
     * empty.
     */
    HashMap<String, List<Order>> hCashier;
    /**
     * Paid and refund amounts per payment type for direct payments; addPaymentType decides which
     * map each share goes into.
     */
    HashMap<String, Amount> hPaidDirect;
    HashMap<String, Amount> hPaidIndirect;
    /**
     * Refund amounts per payment type; getAmountByPayment subtracts them from the paid totals.
     */
    HashMap<String, Amount> hRefundDirect;
    HashMap<String, Amount> hRefundIndirect;

    /**
     * Valid cancelled bills only; cancelled orders that fail isValidCancel go to lOthers instead.
     */
    Summary totalCancelBill;
    Summary totalAdjust;
    /**
     * PAID orders whose paid category is not 1.
     */
    Summary totalPaid;
    /**
     * PAID orders with paid category 1, reported as the second sales type.
     */
    Summary totalPaid2;
    /**
     * REFUND orders, whatever their paid category.
     */
    Summary totalRefund;

    /**
     * The same cancelled orders that were merged into totalCancelBill.
     */
    List<Order> lCancelBill;
    /**
     * Orders that are neither PAID, REFUND nor a valid CANCEL.
     */
    List<Order> lOthers;
    /**
     * Every PAID order, including those also in lPaid2.
     */
    List<Order> lPaid;
    List<Order> lPaid2;
    List<Order> lRefund;

    /**
     * Printed totals of PAID orders, indexed by whole hours since openTime.
     */
    double[] salesByHour;

    /**
     * One inventory per denominated payment, each with a Declaration; null if getDeclaration
     * threw.
     */
    List<Inventory> declarationList;
    /**
     * Employee activity between openTime and closeTime.
     */
    List<Employee> lEmployee;

    /**
     * Report window in epoch milliseconds; sales by hour and declaration transactions are measured
     * against it.
     */
    long openTime;
    long closeTime;

    /**
     * Separators for the plain-text layout.
     */
    static final String STR_LINE = "\n----------------------------";
    static final String STR_LINE2 = "\n============================";

    /**
     * The size argument becomes the sales type of the summary: 0 prints every sales type plus the
     * direct, indirect and optional cashier tables, while 1, 2 and 3 print only the matching
     * summary block.
     */
    public StringBuilder getReportText(int size) {
        StringBuilder sb = new StringBuilder();

        // Passing false picks the plain-text branch of getReport_PaymentDetailSummary; true would
        // give an HTML table.
        sb.append(getReport_PaymentDetailSummary(false, size));
        // The payment type and cashier sections appear only in the full report.
        if (size == 0) {
            sb.append(getReport_PaymentDetailPaymentType(false, "Payment Type (Direct Revenue)", hPaidDirect, hRefundDirect));
            sb.append("\n" + getReport_PaymentDetailPaymentType(false, "Payment Type (Indirect Revenue)", hPaidIndirect, hRefundIndirect));
            // The cashier table follows the same report preference that the HTML reports use.
            if (PrefManager.getReportSetting(context, "cashier")) {
                sb.append("\n" + getReport_RoleSummary(false, "Cashier", hCashier, true));
            }
        }
        return sb;
    }
    /**
     * Lists only payment types and cashiers whose bill discount is above zero, in plain text.
     */
    public StringBuilder getReportText_Discount() {
        StringBuilder sb = new StringBuilder();
        // The direct and indirect maps go into one table, direct rows first.
        sb.append(getReport_PaymentDetailPaymentTypeDiscount(false, hPaidDirect, hPaidIndirect));
        sb.append(getReport_RoleSummaryDiscount(false, "Cashier", hCashier, true));
        return sb;
    }

    /**
     * Receipt numbers of the orders left in lOthers; a set, so duplicate receipt numbers show
     * once.
     */
    public HashSet<Long> getOthersOrderNo(){
        HashSet<Long> listOfId = new HashSet<>();
        for(Order order : lOthers){
            listOfId.add(order.getReceiptNo());
        }
        return listOfId;
    }

    /**
     * Receipt numbers of the valid cancelled bills.
     */
    public HashSet<Long> getCancelBillOrderNo(){
        HashSet<Long> listOfId = new HashSet<>();
        for(Order order : lCancelBill){
            listOfId.add(order.getReceiptNo());
        }
        return listOfId;
    }

    /**
     * Agent summary table followed by one detail table per agent code, in plain text.
     */
    public StringBuilder getReportAgentText() {
        StringBuilder sb = new StringBuilder();
        sb.append(getReport_RoleSummary2(false, "Agent", hAgentCode, false));
        sb.append(getReport_Role2(false, "Agent", hAgentCode));
        return sb;
    }

    /**
     * Waiter summary table followed by one detail table per waiter, in plain text.
     */
    public StringBuilder getReportWaiterText() {
        StringBuilder sb = new StringBuilder();
        sb.append(getReport_RoleSummary(false, "Waiter", hWaiter, false));
        sb.append(getReport_Role(false, "Waiter", hWaiter));
        return sb;
    }

    /**
     * Walks the template section by section. Each section is the slice from its start marker up
     * to, but not including, its end marker; that slice is either cut out or replaced by the
     * rendered rows. Every marker pair must be present, because indexOf returns -1 for a missing
     * marker and substring then throws. String.replace swaps every copy of the slice text, not
     * just the first.
     */
    public StringBuilder getReportHTML(String format, List<OrderDishCount> lDish,
                                       List<InventoryTransactionSummary> lITS,
                                       boolean isSetSalesReport, boolean isVerifyPremiumPlan){

        //Summary
        int iPosfrom = format.indexOf("<!--start-report-summary-->");
        // The end index stops before the end marker, so the end marker stays in the output while
        // the start marker goes with the slice.
        int iPosto = format.indexOf("<!--end-report-summary-->");

        String dividerSummary = "";
        // isSetSalesReport forces the summary and the sales by hour sections even when the stored
        // preference turns them off.
        if (!isSetSalesReport && !PrefManager.getReportSetting(context, "summary")) {
            format = format.replace(format.substring(iPosfrom, iPosto), "");
        } else {
            dividerSummary = format.substring(iPosfrom, iPosto);
            // The summary slice is filled in place by the placeholder-based getReportSummary.
            StringBuilder divider = getReportSummary(dividerSummary, lDish, lITS, true);
            format = format.replace(dividerSummary, divider);
        }

        //Sale by hour
        iPosfrom = format.indexOf("<!--start-sale-by-hour-table-->");
        iPosto = format.indexOf("<!--end-sale-by-hour-table-->");

        String dividerSaleByHour = "";
        // Same keep-or-cut rule as the summary, this time for the hourly table.
        if (!isSetSalesReport && !PrefManager.getReportSetting(context, "sales")) {
            format = format.replace(format.substring(iPosfrom, iPosto), "");
        } else {
            dividerSaleByHour = format.substring(iPosfrom, iPosto);
            StringBuilder divider = getReportHTMLSalesByHour(dividerSaleByHour);
            format = format.replace(dividerSaleByHour, divider);
        }

        // With the premium check set, only the order detail block is cut and an error message goes
        // in its place; the payment, staff, declaration and employee markers are left as they are
        // in the template.
        if (isVerifyPremiumPlan){
            //Order detail
            iPosfrom = format.indexOf("<!--start-order-detail-report-->");
            iPosto = format.indexOf("<!--end-order-detail-report-->");
            format = format.replace(format.substring(iPosfrom, iPosto), "");

            //error message
            if(this.manager.getCloudManager() != null && this.manager.getCloudManager().getCurrentUser() != null){
                format = format.replace("<!--error-message-->", "<br/><h3>...some data has been missing, " +
                        "renew/upgrade your Premium Plan to show FULL Daily Sales Report and to ensure no interruption to your operation</h3><br/>");
            }else {
                format = format.replace("<!--error-message-->", "<br/><h3>...some data has been missing, " +
                        "login to your account to show FULL Daily Sales Report and to ensure no interruption to your operation</h3><br/>");
            }

        }else{

            // --start payment--

            iPosfrom = format.indexOf("<!--start-paid-order-table-->");
            // All four payment sections are governed by the same "payment" preference.
            iPosto = format.indexOf("<!--end-paid-order-table-->");

            String dividerPaidOrder = "";
            if (!isSetSalesReport && !PrefManager.getReportSetting(context, "payment")) {
                format = format.replace(format.substring(iPosfrom, iPosto), "");
            } else {
                dividerPaidOrder = format.substring(iPosfrom, iPosto);
                // The first paid table covers category 0 bills, with refund blocks removed when
                // there are no refunds.
                StringBuilder divider = getReportPaymentDetailSummary(dividerPaidOrder, lDish, true);
                format = format.replace(dividerPaidOrder, divider);
            }

            iPosfrom = format.indexOf("<!--start-paid-order-table_2-->");
            iPosto = format.indexOf("<!--end-paid-order-table_2-->");
            String dividerPaidOrder2 = "";
            if (!isSetSalesReport && !PrefManager.getReportSetting(context, "payment")) {
                format = format.replace(format.substring(iPosfrom, iPosto), "");
            } else {
                dividerPaidOrder2 = format.substring(iPosfrom, iPosto);
                // For category 1 bills; an empty builder comes back when there are none, so the
                // block disappears.
                StringBuilder divider = getReportPaymentDetailSummary2(dividerPaidOrder2, lDish, true);
                format = format.replace(dividerPaidOrder2, divider);
            }

            //--direct payment type--
            iPosfrom = format.indexOf("<!--start-direct-payment-type-table-->");
            // The direct and indirect tables use the same renderer, told apart by the sType text
            // that forms their marker names.
            iPosto = format.indexOf("<!--end-direct-payment-type-table-->");

            String direct = "";
            if (!isSetSalesReport && !PrefManager.getReportSetting(context, "payment")) {
                format = format.replace(format.substring(iPosfrom, iPosto), "");
            } else {
                direct = format.substring(iPosfrom, iPosto);
                // When both direct maps are empty, the renderer still returns the slice with
                // dashes in the totals rather than cutting it.
                StringBuilder directByPayment = getReportPaymentDetailPaymentType(direct, true, "direct", hPaidDirect, hRefundDirect);
                // replace direct
                format = format.replace(direct, directByPayment);
            }

            //--indirect payment type--
            iPosfrom = format.indexOf("<!--start-indirect-payment-type-table-->");
            iPosto = format.indexOf("<!--end-indirect-payment-type-table-->");
            String indirect = "";
            if (!isSetSalesReport && !PrefManager.getReportSetting(context, "payment")) {
                format = format.replace(format.substring(iPosfrom, iPosto), "");
            } else {
                indirect = format.substring(iPosfrom, iPosto);
                // When both indirect maps are empty the renderer returns an empty builder, so the
                // indirect slice is cut.
                StringBuilder indirectByPayment = getReportPaymentDetailPaymentType(indirect, true, "indirect", hPaidIndirect, hRefundIndirect);
                // replace indirect
                format = format.replace(indirect, indirectByPayment);
            }

            //-- end payment --

            //PAID ORDER LIST
            String divider = "";
            // Order lists depend only on the "order" preference; isSetSalesReport does not force
            // them.
            if (PrefManager.getReportSetting(context, "order")) {
                iPosfrom = format.indexOf("<!--start-paid-orders-table-->");
                iPosto = format.indexOf("<!--end-paid-orders-table-->");
                // The three list tables reuse divider for each slice in turn.
                divider = format.substring(iPosfrom, iPosto);

                // lPaid holds both paid categories, so this list shows category 1 bills as well.
                CharSequence replace = HTMLWriter.addTablePaidOrderList(
                        divider, context, "", lPaid);
                format = format.replace(divider, replace);

                //REFUND ORDER LIST
                iPosfrom = format.indexOf("<!--start-refund-orders-table-->");
                iPosto = format.indexOf("<!--end-refund-orders-table-->");
                divider = format.substring(iPosfrom, iPosto);
                replace = HTMLWriter.addTableRefundOrderList(
                        divider, context, "", lRefund);
                format = format.replace(divider, replace);

                //PENDING/CANCEL ORDER LIST
                iPosfrom = format.indexOf("<!--start-pending-cancel-orders-table-->");
                iPosto = format.indexOf("<!--end-pending-cancel-orders-table-->");
                divider = format.substring(iPosfrom, iPosto);

                replace = HTMLWriter.addTableProgressOrderList(
                        divider, context, "", lOthers);
                format = format.replace(divider, replace);
            } else {
                // Preference off: all three order-list slices are cut.
                iPosfrom = format.indexOf("<!--start-paid-orders-table-->");
                iPosto = format.indexOf("<!--end-paid-orders-table-->");
                format = format.replace(format.substring(iPosfrom, iPosto), "");

                iPosfrom = format.indexOf("<!--start-refund-orders-table-->");
                iPosto = format.indexOf("<!--end-refund-orders-table-->");
                format = format.replace(format.substring(iPosfrom, iPosto), "");

                iPosfrom = format.indexOf("<!--start-pending-cancel-orders-table-->");
                iPosto = format.indexOf("<!--end-pending-cancel-orders-table-->");
                format = format.replace(format.substring(iPosfrom, iPosto), "");
            }


            //CASHIER SALES TABLE
            divider = "";
            // Cashier rows show the collected amount because isPrintedTotal is true.
            if (PrefManager.getReportSetting(context, "cashier")) {
                iPosfrom = format.indexOf("<!--start-cashier-sales-table-->");
                iPosto = format.indexOf("<!--end-cashier-sales-table-->");
                divider = format.substring(iPosfrom, iPosto);
                // The type string "cashier" names the row markers and the name placeholder inside
                // the slice.
                StringBuilder cashierSales = getReportRoleSummary(divider, true, "cashier", hCashier, true);
                format = format.replace(divider, cashierSales);
            } else {
                iPosfrom = format.indexOf("<!--start-cashier-sales-table-->");
                iPosto = format.indexOf("<!--end-cashier-sales-table-->");
                format = format.replace(format.substring(iPosfrom, iPosto), "");
            }

            //WAITER SALES TABLE
            if (PrefManager.getReportSetting(context, "waiter")) {

                // The waiter summary and the waiter detail sections are kept or cut together.
                iPosfrom = format.indexOf("<!--start-waiter-sales-table-->");
                iPosto = format.indexOf("<!--end-waiter-sales-table-->");
                dividerSummary = format.substring(iPosfrom, iPosto);
                // With isPrintedTotal false, each waiter's amount is the subtotal after the bill
                // percentage discount.
                StringBuilder waiterReport = getReportRoleSummary(dividerSummary, true, "waiter", hWaiter, false);
                format = format.replace(dividerSummary, waiterReport);

                iPosfrom = format.indexOf("<!--start-waiter-sales-detail-table-->");
                iPosto = format.indexOf("<!--end-waiter-sales-detail-table-->");
                divider = format.substring(iPosfrom, iPosto);
                // The detail slice is repeated once per waiter and filled with merged paid items.
                StringBuilder detailReport = getReportRole(divider, true, "waiter", hWaiter);
                format = format.replace(divider, detailReport);
            } else {
                iPosfrom = format.indexOf("<!--start-waiter-sales-table-->");
                iPosto = format.indexOf("<!--end-waiter-sales-table-->");
                format = format.replace(format.substring(iPosfrom, iPosto), "");

                iPosfrom = format.indexOf("<!--start-waiter-sales-detail-table-->");
                iPosto = format.indexOf("<!--end-waiter-sales-detail-table-->");
                format = format.replace(format.substring(iPosfrom, iPosto), "");
            }

            //AGENT SALES TABLE
            if (PrefManager.getReportSetting(context, "agent")) {

                // Agent sections use the detail-based renderers, since hAgentCode holds order
                // details.
                iPosfrom = format.indexOf("<!--start-agent-sales-table-->");
                iPosto = format.indexOf("<!--end-agent-sales-table-->");
                dividerSummary = format.substring(iPosfrom, iPosto);
                // Counts bills and guests per receipt rather than per detail.
                StringBuilder agentReport = getReportRoleSummary2(dividerSummary, true, "agent", hAgentCode, false);
                format = format.replace(dividerSummary, agentReport);

                iPosfrom = format.indexOf("<!--start-agent-sales-detail-table-->");
                iPosto = format.indexOf("<!--end-agent-sales-detail-table-->");
                divider = format.substring(iPosfrom, iPosto);
                // Agent details are listed one per stored detail, without merging the same dish.
                StringBuilder detailReport = getReportRole2(divider, true, "agent", hAgentCode);
                format = format.replace(divider, detailReport);
            } else {
                iPosfrom = format.indexOf("<!--start-agent-sales-table-->");
                iPosto = format.indexOf("<!--end-agent-sales-table-->");
                format = format.replace(format.substring(iPosfrom, iPosto), "");

                iPosfrom = format.indexOf("<!--start-agent-sales-detail-table-->");
                iPosto = format.indexOf("<!--end-agent-sales-detail-table-->");
                format = format.replace(format.substring(iPosfrom, iPosto), "");
            }

            //Declaration
            iPosfrom = format.indexOf("<!--start-declaration-table-->");
            // The declaration section is not tied to any preference; it is cut only when there is
            // no declaration data.
            iPosto = format.indexOf("<!--end-declaration-table-->");
            String divDeclaration = format.substring(iPosfrom, iPosto);
            // A null list, meaning getDeclaration failed, cuts the slice just as an empty list
            // does.
            if (declarationList != null && !declarationList.isEmpty()) {
                StringBuilder declaration = getReportDeclarationSummary(divDeclaration, declarationList);
                format = format.replace(divDeclaration, declaration);
            } else {
                // The slice is replaced with nothing, leaving only the end marker.
                format = format.replace(divDeclaration, "");
            }

            //open drawer
            iPosfrom = format.indexOf("<!--start-open-cashdrawer-table-->");
            // The variable is reused for the open cash drawer slice.
            iPosto = format.indexOf("<!--end-open-cashdrawer-table-->");
            divDeclaration = format.substring(iPosfrom, iPosto);
            // An empty slice happens when the two markers are adjacent; then there is nothing to
            // fill or cut.
            if (divDeclaration != null && !divDeclaration.isEmpty()) {
                // Rows are built only when the drawer log has entries.
                if (mOpenCashDrawer != null && !mOpenCashDrawer.isEmpty()) {
                    StringBuilder drawerReport = getReportOpenDrawerSummary(divDeclaration, mOpenCashDrawer);
                    format = format.replace(divDeclaration, drawerReport);
                } else {
                    format = format.replace(divDeclaration, "");
                }
            }

            //Employee
            iPosfrom = format.indexOf("<!--start-employee-table-->");
            // One row per employee activity entry; the slice is cut when there is no activity.
            iPosto = format.indexOf("<!--end-employee-table-->");
            divDeclaration = format.substring(iPosfrom, iPosto);
            if (lEmployee != null && !lEmployee.isEmpty()) {
                StringBuilder employee = getEmployeeSummary(divDeclaration, lEmployee);
                format = format.replace(divDeclaration, employee);
            } else {
                format = format.replace(divDeclaration, "");
            }
        }

        // Wraps the finished template; the original template string passed in is not changed.
        return new StringBuilder(format);
    }

    // Daily Report
    public StringBuilder getReportHTML(List<OrderDishCount> lDish,
                                       List<InventoryTransactionSummary> lITS,
                                       boolean isSetSalesReport,
                                       boolean isVerifyPremiumPlan) {
        // Builds the HTML from fixed headings and HTMLWriter tables instead of a template, in a
        // set order: summary, sales by hour, then either the premium message or the payment, order
        // and staff sections.
        StringBuilder sb = new StringBuilder();

        // As with the template version, isSetSalesReport forces the summary and the hourly table
        // regardless of preferences.
        if (isSetSalesReport || PrefManager.getReportSetting(context, "summary")) {
            sb.append(HTMLWriter.addHeader1("Report Summary"));
            sb.append(getReportSummary(lDish, lITS, true));
        }

        CharSequence divider;
        // divider is reused to hold each header or table before it is appended.
        if (isSetSalesReport || PrefManager.getReportSetting(context, "sales")) {
            divider = HTMLWriter.addHeader1("Sales by Hour");
            sb.append(divider);
            sb.append(getReportHTML_SalesByHour());
        }

        // With the premium check set, nothing after the message is rendered.
        if (isVerifyPremiumPlan) {
            //error message
            if(this.manager.getCloudManager() != null && this.manager.getCloudManager().getCurrentUser() != null){
                sb.append("<br/><h3>...some data has been missing, " +
                        "renew/upgrade your Premium Plan to show FULL Daily Sales Report and to ensure no interruption to your operation</h3><br/>");
            }else {
                sb.append("<br/><h3>...some data has been missing, " +
                        "login to your account to show FULL Daily Sales Report and to ensure no interruption to your operation</h3><br/>");
            }

        } else {
            // Payment details come in three parts: the paid, refund and net summary, then the
            // direct and indirect payment type tables.
            if (isSetSalesReport || PrefManager.getReportSetting(context, "payment")) {
                divider = HTMLWriter.addHeader1("Payment Details");
                sb.append(divider);
                // true picks the HTML table branch, which ignores the sales type.
                sb.append(getReport_PaymentDetailSummary(true, 0));

                // Empty maps give an empty builder, so a table with no payment types adds nothing.
                divider = getReport_PaymentDetailPaymentType(true, "Payment Type (Direct Revenue)", hPaidDirect, hRefundDirect);
                sb.append(divider);

                divider = getReport_PaymentDetailPaymentType(true, "Payment Type (Indirect Revenue)", hPaidIndirect, hRefundIndirect);
                sb.append(divider);
            }

            // Order lists need their own preference and are not forced by isSetSalesReport.
            if (PrefManager.getReportSetting(context, "order")) {
                sb.append(HTMLWriter.addHeader1("Order Details"));
                divider = HTMLWriter.addTablePaidOrderList(context, "Paid Order", lPaid);
                sb.append(divider);

                divider = HTMLWriter.addTableRefundOrderList(context, "Refund Order", lRefund);
                sb.append(divider);

                divider = HTMLWriter.addTableProgressOrderList(context, "Others Order", lOthers);
                sb.append(divider);
            }

            // Cashier summary uses the collected actual totals.
            if (PrefManager.getReportSetting(context, "cashier")) {
                sb.append(getReport_RoleSummary(true, "Cashier", hCashier, true));
            }

            // Waiter summary followed by a detail table per waiter.
            if (PrefManager.getReportSetting(context, "waiter")) {
                sb.append(getReport_RoleSummary(true, "Waiter", hWaiter, false));
                sb.append(getReport_Role(true, "Waiter", hWaiter));
            }

            // Agent summary and per-agent details come from order details grouped by agent code.
            if (PrefManager.getReportSetting(context, "agent")) {
                sb.append(getReport_RoleSummary2(true, "Agent", hAgentCode, false));
                sb.append(getReport_Role2(true, "Agent", hAgentCode));
            }
        }

        return sb;
    }
	

	/**
	 * Turns salesByHour into labelled time ranges starting at openTime. Each hour with sales gets
	 * its own range, from its start to 59 minutes later, and each run of empty hours collapses
	 * into one range with a zero value. Example: open 10:00, sales in slots 0 and 3, close 14:30
	 * gives 10:00-10:59, 11:00-12:59 at zero, 13:00-13:59, then 14:00-14:59 at zero once the
	 * calendar passes the close.
	 */
	private StringBuilder getReportHTML_SalesByHour() {
		List<String> header = new ArrayList<String>();
		List<Double> data = new ArrayList<Double>();
		SimpleDateFormat sdf = HTMLWriter.getTimeFormatter();
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(openTime));
		// Adds zero hours, so the calendar stays exactly at openTime.
		c.add(Calendar.HOUR,0);
		// The largest hourly value, handed to the table writer with the rows.
		Double maxv = 0d;

		// Start of the current run of empty hours; null while no such run is open.
		Date start=null;
		// At most 24 steps, one per slot, ending early once the calendar passes closeTime.
		for (int i = 0; i < 24; i++) {

			if (salesByHour[i] != 0) {
				// A run of empty hours is still open, so it is closed first as one zero-valued
				// range ending one minute before this hour.
				if (start!=null)
				{
					// Steps back a minute to label the end of the empty run, then forward again to
					// restore the hour boundary.
					c.add(Calendar.MINUTE,-1);
					header.add(sdf.format(start.getTime()) + "-"
							+ sdf.format(c.getTime()));					
					c.add(Calendar.MINUTE,1);
					data.add(0d);
				}
				// From here start marks the beginning of this hour's own range.
				start = c.getTime();
				// Moves to minute 59 to label the end of the hour; the next add of one minute
				// reaches the next hour boundary.
				c.add(Calendar.MINUTE,59);
							
				header.add(sdf.format(start.getTime()) + "-"
						+ sdf.format(c.getTime()));
				c.add(Calendar.MINUTE,1);//skip current
				data.add(new Double(salesByHour[i]));
				if (salesByHour[i] > maxv)
					maxv = salesByHour[i];
				// Closes the range so the next empty hour starts a fresh run.
				start = null;
			} else {
				// Only the first empty hour of a run records the start time; later ones extend it.
				if (start==null)
					start = c.getTime();
				c.add(Calendar.HOUR,1);
			}
			// Stops once the next boundary lies after closeTime, so hours after the close get no
			// row.
			if (c.getTimeInMillis()>closeTime)
				break;
		}
		
		// A trailing run of empty hours is closed here, ending one minute before the calendar
		// position.
		if (start!=null)
		{
			c.add(Calendar.MINUTE,-1);
			header.add(sdf.format(start.getTime()) + "-"
					+ sdf.format(c.getTime()));
			data.add(0d);
		}

		// The title argument is null, so the table is written without one.
		return HTMLWriter.addTableSalesByHour(manager, null, maxv,
				header, data);
	}

	/**
	 * Same range-building walk as getReportHTML_SalesByHour, but the template slice is passed to
	 * the table writer so it can fill the template rather than build a bare table.
	 */
	private StringBuilder getReportHTMLSalesByHour(String title) {
		List<String> header = new ArrayList<String>();
		List<Double> data = new ArrayList<Double>();
		SimpleDateFormat sdf = HTMLWriter.getTimeFormatter();
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(openTime));
		// Zero-hour add, kept in step with the other method; the calendar stays at openTime.
		c.add(Calendar.HOUR,0);
		Double maxv = 0d;

		Date start=null;
		for (int i = 0; i < 24; i++) {

			if (salesByHour[i] != 0) {
				if (start!=null)
				{
					c.add(Calendar.MINUTE,-1);
					header.add(sdf.format(start.getTime()) + "-"
							+ sdf.format(c.getTime()));					
					c.add(Calendar.MINUTE,1);
					data.add(0d);
				}
				start = c.getTime();
				c.add(Calendar.MINUTE,59);
							
				header.add(sdf.format(start.getTime()) + "-"
						+ sdf.format(c.getTime()));
				c.add(Calendar.MINUTE,1);//skip current
				data.add(new Double(salesByHour[i]));
				if (salesByHour[i] > maxv)
					maxv = salesByHour[i];
				start = null;
			} else {
				if (start==null)
					start = c.getTime();
				c.add(Calendar.HOUR,1);
			}
			if (c.getTimeInMillis()>closeTime)
				break;
		}
		
		if (start!=null)
		{
			c.add(Calendar.MINUTE,-1);
			header.add(sdf.format(start.getTime()) + "-"
					+ sdf.format(c.getTime()));
			data.add(0d);
		}

		// Passes the template slice first and a null second argument, then the same maximum,
		// labels and values.
		return HTMLWriter.addTableSalesByHour(manager, title, null, maxv, header, data);
	}
	
	// Merges details with the same dish, price, name and discount, summing their quantities
	private List<OrderDetail> goupOrderDetail(List<Order> list) {
		// Example: two PAID details of dish 5 at price 3.5 with the same name and a 10 percent
		// discount, quantities 2 and 1, share one key and become a single detail with quantity 3.
		HashMap<String, OrderDetail> map = new HashMap<String, OrderDetail>();
		for (Order order : list) {
			// Reads every order's detail list; only PAID details with a positive quantity are
			// merged.
			for (OrderDetail cart : order.getAll(false)) {
				// Cancelled and other non-paid details never reach the totals.
				if (cart.getStatus() != OrderDetail.STATUS.PAID)
					continue;
				// Zero or negative quantities are skipped, so they never create a row.
				if (cart.getQuantity() > 0) {
					// The discount is formatted as a percent string, so discounts that format the
					// same fall into one key.
					String key = Long.toString(cart.getDishId()) + " "
							+ Double.toString(cart.getPriceValue()) + " "
							+ cart.getDishName() + " "+manager.formatPercent(cart.getDiscount());
					// Existing key: only the quantity grows; price, name and discount already
					// match by construction.
					if (map.containsKey(key)) {
						OrderDetail temp = map.get(key);
						temp.setQuantity(temp.getQuantity()
								+ cart.getQuantity());
					} else {
						// The detail is cloned before its quantity changes, so adding quantities
						// never alters the order's own detail.
						OrderDetail temp = cart.clone();
						temp.setQuantity(cart.getQuantity());
						map.put(key, temp);
					}
				}
			}
		}

		// HashMap values have no order, so the list is sorted by dish sequence before it is
		// returned.
		ArrayList<OrderDetail> items = new ArrayList<OrderDetail>(map.values());
		// Sorts in place by dish sequence; the last two flags are passed straight through to
		// OrderDetailSort.
		new OrderDetailSort(OrderDetailSort.SORT.DISH_SEQUENCE, true, false)
				.sortForOrder(items);
		return items;
	}

	/**
	 * One table per key, keys in alphabetical order. Each key's orders are first merged by
	 * goupOrderDetail, then each paid item becomes a row and a final row carries the key with the
	 * total quantity and amount. Amount is price times quantity less the bill percentage, for
	 * example 4.00 times 3 at 10 percent gives 10.80.
	 */
	private StringBuilder getReport_Role(boolean html, String title,
			HashMap<String, List<Order>> the_list) {
		StringBuilder _html = new StringBuilder();
		// A null or empty map gives an empty builder.
		if (the_list != null && !the_list.isEmpty()) {
			String[] header = { "Item Name", "Price", "Qty",						
					"Discount on Bill", "Amount" };

			// Keys are copied into a list so they can be sorted; the map itself is left as it is.
			Set<String> keys = the_list.keySet();
			ArrayList<String> sorted = new ArrayList<String>(keys);

			Collections.sort(sorted);
			for (String key : sorted) {
				List<String> itemName = new ArrayList<String>();
				List<String> qty = new ArrayList<String>();
				List<String> unitPrice = new ArrayList<String>();
				List<String> bill_discount = new ArrayList<String>();
				List<String> amount = new ArrayList<String>();

				// The orders recorded for this staff member in groupOrder.
				List<Order> listorder = the_list.get(key);
				int totalItems = 0;
				double totalAmount = 0;
				// Merging runs per key, so the same dish sold by two people stays in two tables.
				List<OrderDetail> items = goupOrderDetail(listorder);
				for (OrderDetail od : items) {
					// goupOrderDetail only returns PAID details, so this check never removes
					// anything here.
					if (od.getStatus() != OrderDetail.STATUS.PAID)
						continue;
					itemName.add(od.getDishName());
					qty.add(Integer.toString(od.getQuantity()));
					double ba = 0;
					// Compares the two doubles exactly; any difference from the original price
					// adds the original after an "@" so a price override stays visible.
					if (od.getPriceValue()==od.getOriginalPriceVal(null))
						unitPrice.add(manager.formatPrice(od.getPriceValue(),false));
					else
					{
						// Text tables break the line before the original price, while HTML keeps
						// it on the same line.
						if (!html)
							unitPrice.add(manager.formatPrice(od.getPriceValue(),false)+"\n[@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
						else
							unitPrice.add(manager.formatPrice(od.getPriceValue(),false)+" [@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
					}
					// HTML always shows the percentage; text leaves zero discounts blank and shows
					// any other as a bracketed negative.
					if (html)
						bill_discount.add(manager.formatPercent(od.getDiscount()));
					else if (od.getDiscount()==0)
						bill_discount.add("");
					else
						bill_discount.add("["+"-"+manager.formatPercent(od.getDiscount())+"]");
					// Worked case: price 2.50, quantity 4, discount 20 gives 2.50 * 4 * 80 / 100 =
					// 8.00.
					ba = od.getPriceValue()*od.getQuantity()*(100-od.getDiscount())/100.0;
					amount.add(manager.formatPrice(ba, false));
					totalItems+=od.getQuantity();
					totalAmount+=ba;
				}
				// The total row is labelled "Total(key)" in HTML and just the key in text, and is
				// added after all item rows.
				if (html)
					itemName.add("Total"+"("+key + ")");
				else
					itemName.add(key);
				// Blank cells keep every column list the same length as itemName.
				unitPrice.add("");
				qty.add(Integer.toString(totalItems));
				bill_discount.add("");
				amount.add(manager.formatPrice(totalAmount, false));
				// HTML tables take the key as their title; text tables get an empty title because
				// the key already appears on the total row.
				if (html)
					_html.append(HTMLWriter.addTableByCol(key, header, itemName,
						unitPrice, qty, bill_discount, amount, true));
				else
					_html.append(TextWriter.addTableByCol("", header, itemName,
							unitPrice, qty, bill_discount, amount));					
			}
		}
		
		return _html;
	}
	

	/**
	 * Same table layout as getReport_Role, but the map already holds order details, so nothing is
	 * merged and the same dish can take several rows for one key.
	 */
	private StringBuilder getReport_Role2(boolean html, String title,
			HashMap<String, List<OrderDetail>> the_list) {
		StringBuilder _html = new StringBuilder();
		// A null or empty map returns an empty builder.
		if (the_list != null && !the_list.isEmpty()) {
			String[] header = { "Item Name", "Price", "Qty",						
					"Discount on Bill", "Amount" };

			Set<String> keys = the_list.keySet();
			ArrayList<String> sorted = new ArrayList<String>(keys);

			Collections.sort(sorted);
			for (String key : sorted) {
				List<String> itemName = new ArrayList<String>();
				List<String> qty = new ArrayList<String>();
				List<String> unitPrice = new ArrayList<String>();
				List<String> bill_discount = new ArrayList<String>();
				List<String> amount = new ArrayList<String>();


				int totalItems = 0;
				double totalAmount = 0;
				// Details are used as stored, including non-paid ones, which are then skipped
				// below.
				List<OrderDetail> items = the_list.get(key);
				// Only PAID details make rows and count toward the totals.
				for (OrderDetail od : items) {
					if (od.getStatus() != OrderDetail.STATUS.PAID)
						continue;
					itemName.add(od.getDishName());
					qty.add(Integer.toString(od.getQuantity()));
					double ba = 0;
					if (od.getPriceValue()==od.getOriginalPriceVal(null))
						unitPrice.add(manager.formatPrice(od.getPriceValue(),false));
					else
					{
						if (!html)
							unitPrice.add(manager.formatPrice(od.getPriceValue(),false)+"\n[@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
						else
							unitPrice.add(manager.formatPrice(od.getPriceValue(),false)+" [@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
					}
					if (html)
						bill_discount.add(manager.formatPercent(od.getDiscount()));
					else if (od.getDiscount()==0)
						bill_discount.add("");
					else
						bill_discount.add("["+"-"+manager.formatPercent(od.getDiscount())+"]");
					// Same amount rule as getReport_Role: price times quantity, less the
					// percentage.
					ba = od.getPriceValue()*od.getQuantity()*(100-od.getDiscount())/100.0;
					amount.add(manager.formatPrice(ba, false));
					totalItems+=od.getQuantity();
					totalAmount+=ba;
				}
				if (html)
					itemName.add("Total"+"("+key + ")");
				else
					itemName.add(key);
				unitPrice.add("");
				qty.add(Integer.toString(totalItems));
				bill_discount.add("");
				amount.add(manager.formatPrice(totalAmount, false));
				if (html)
					_html.append(HTMLWriter.addTableByCol(key, header, itemName,
						unitPrice, qty, bill_discount, amount, true));
				else
					_html.append(TextWriter.addTableByCol("", header, itemName,
							unitPrice, qty, bill_discount, amount));					
			}
		}
		
		return _html;
	}
	

	/**
	 * Fills the template once per key, keys in alphabetical order. In each copy the role
	 * placeholder becomes the key, and the item slice between the detail-item markers is replaced
	 * by one filled row per merged paid item, followed by the total quantity and net amount.
	 * Dollar-discount details, complimentary items and ordinary items each get their own row
	 * format.
	 */
	private StringBuilder getReportRole(String templateContent, boolean html, String role,
			HashMap<String, List<Order>> the_list) {
		StringBuilder _html = new StringBuilder();
		if (the_list != null && !the_list.isEmpty()) {
			Set<String> keys = the_list.keySet();
			ArrayList<String> sorted = new ArrayList<String>(keys);

			Collections.sort(sorted);
			for (String key : sorted) {
				// A fresh copy of the template per key, so one key's values never leak into
				// another's.
				String obj = new String(templateContent);
				// The role name builds the placeholder, for example "<!--waiter-->" when role is
				// "waiter".
				obj = obj.replace("<!--"+role+"-->", key);

				StringBuilder html_item = new StringBuilder();
				int totalItems = 0;
				double totalAmount = 0;
				// Merged by dish, price, name and discount before the rows are built.
				List<OrderDetail> items = goupOrderDetail(the_list.get(key));
				for (OrderDetail od : items) {
					if (od.getStatus() != OrderDetail.STATUS.PAID)
						continue;
					// The item slice is cut from this key's copy on each pass; the same markers
					// are used later to swap the whole slice for the built rows.
					String sub = obj.substring(obj.indexOf("<!--start-"+role+"-sales-detail-item-->"),obj.indexOf("<!--end-"+role+"-sales-detail-item-->"));
					String tmp;
					
					double nsp = 0;
					// A price at or below zero with a non-zero original price marks either the
					// bill's dollar discount detail or a complimentary item.
					if (od.getPriceValue()<=0 && od.getOriginalPriceVal(null) !=0)
					{
						// The dollar discount detail uses its own label, and its negative price
						// flows into the net amount.
						if (od.getDishId()==OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)
						{
							tmp = sub.replace("<!--item-name-->", "Dollar Discount");
							tmp = !html?
									tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(od.getPriceValue(),false))
									:tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(od.getPriceValue(),false));
							// Example: price -5.00 and quantity 1 give a net of -5.00, which
							// lowers the key's total.
							nsp = od.getPriceValue()*od.getQuantity();
							tmp = tmp.replace("<!--net-sales-price-->",""+manager.formatPrice(nsp,false));
						}
						else
						{						
							// Complimentary rows show zero with the original price in brackets,
							// and leave nsp at zero, so they add nothing to the total.
							tmp = sub.replace("<!--item-name-->", od.getDishName()+" (Complimentary)");
							tmp = !html?
									tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(0d,false)+"\n[@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]")
									:tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(0d,false)+" [@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
							
							// The net column also shows the original price, as information only.
							tmp = tmp.replace("<!--net-sales-price-->",""+manager.formatPrice(0d,false)+" [@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
						}
					}
					else	
					{							
						tmp = sub.replace("<!--item-name-->", od.getDishName());
						// An unchanged price prints alone; a changed price shows the original
						// after "@".
						if (od.getPriceValue()==od.getOriginalPriceVal(null))
							tmp = tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(od.getPriceValue(),false));
						else
						{
							tmp = !html?
									tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(od.getPriceValue(),false)+"\n[@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]")
									:tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(od.getPriceValue(),false)+" [@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
						}
						// Ordinary rows: net is price times quantity less the bill percentage, for
						// example 6.00 * 2 at 10 percent = 10.80.
						nsp = od.getPriceValue()*od.getQuantity()*(100-od.getDiscount())/100.0;
						tmp = tmp.replace("<!--net-sales-price-->",""+manager.formatPrice(nsp,false));
					}

					// Quantity is filled for all three row kinds.
					tmp = tmp.replace("<!--qty-->", ""+od.getQuantity());
					// HTML shows a dollar discount as "$" with the negated price, for example -5.0
					// becomes "$5.0"; text checks for a zero percentage first, so a dollar
					// discount with no percentage prints blank there.
					if (html)
					{
						if (od.getDishId()==OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)					
							tmp = tmp.replace("<!--bill-discount-->", "$"+(-od.getPriceValue()));
						else
							tmp = tmp.replace("<!--bill-discount-->", manager.formatPercent(od.getDiscount()));
					}
					else if (od.getDiscount()==0)
						tmp = tmp.replace("<!--bill-discount-->", "");
					else if (od.getDishId()==OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)	
						tmp = tmp.replace("<!--bill-discount-->", "[-$"+(od.getPriceValue())+"]");
					else
						tmp = tmp.replace("<!--bill-discount-->","["+"-"+manager.formatPercent(od.getDiscount())+"]");
					// Rows are gathered here and written into the template only after every item
					// has been handled.
					html_item.append(tmp);


					totalItems += od.getQuantity();
					totalAmount += nsp;
				}
				
				
				// Swaps the key's item slice for the built rows, then fills the total
				// placeholders. With no paid items the slice becomes empty and the totals read
				// zero.
				_html.append(obj
						.replace(obj.substring(obj.indexOf("<!--start-"+role+"-sales-detail-item-->"),obj.indexOf("<!--end-"+role+"-sales-detail-item-->")), html_item)
						.replace(
								"<!--total-qty-->",
								String.valueOf(totalItems))
						.replace(
								"<!--total-net-sales-price-->",
								manager.formatPrice(totalAmount, false)));
			}
			
			
		}
		return _html;
	}

	/**
	 * Agent version of getReportRole: one template copy per agent code, with rows built straight
	 * from the stored details without merging. It has only two row kinds, complimentary and
	 * ordinary, and no dollar discount label.
	 */
	private StringBuilder getReportRole2(String templateContent, boolean html, String role,
			HashMap<String, List<OrderDetail>> the_list) {
		StringBuilder _html = new StringBuilder();
		if (the_list != null && !the_list.isEmpty()) {
			Set<String> keys = the_list.keySet();
			ArrayList<String> sorted = new ArrayList<String>(keys);

			Collections.sort(sorted);
			for (String key : sorted) {
				String obj = new String(templateContent);
				obj = obj.replace("<!--"+role+"-->", key);

				StringBuilder html_item = new StringBuilder();
				int totalItems = 0;
				double totalAmount = 0;
				// Stored details are used directly, so the same dish can appear in several rows
				// under one agent.
				List<OrderDetail> items = the_list.get(key);
				for (OrderDetail od : items) {
					if (od.getStatus() != OrderDetail.STATUS.PAID)
						continue;
					String sub = obj.substring(obj.indexOf("<!--start-"+role+"-sales-detail-item-->"),obj.indexOf("<!--end-"+role+"-sales-detail-item-->"));
					String tmp;
					
					double nsp = 0;
					// Any detail at or below zero with a non-zero original price is shown as
					// complimentary here, including a dollar discount detail.
					if (od.getPriceValue()<=0 && od.getOriginalPriceVal(null) !=0)
					{						
						tmp = sub.replace("<!--item-name-->", od.getDishName()+" (Complimentary)");
						tmp = !html?
								tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(0d,false)+"\n[@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]")
								:tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(0d,false)+" [@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
						
						tmp = tmp.replace("<!--net-sales-price-->",""+manager.formatPrice(0d,false)+" [@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
						
					}
					else	
					{							
						tmp = sub.replace("<!--item-name-->", od.getDishName());
						if (od.getPriceValue()==od.getOriginalPriceVal(null))
							tmp = tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(od.getPriceValue(),false));
						else
						{
							tmp = !html?
									tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(od.getPriceValue(),false)+"\n[@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]")
									:tmp.replace("<!--price-after-item-discount-->",""+manager.formatPrice(od.getPriceValue(),false)+" [@"+manager.formatPrice(od.getOriginalPriceVal(null),false)+"]");
						}
						nsp = od.getPriceValue()*od.getQuantity()*(100-od.getDiscount())/100.0;
						tmp = tmp.replace("<!--net-sales-price-->",""+manager.formatPrice(nsp,false));
					}

					tmp = tmp.replace("<!--qty-->", ""+od.getQuantity());
					// HTML always shows the percentage; text shows it bracketed unless it is zero.
					if (html)
						tmp = tmp.replace("<!--bill-discount-->", manager.formatPercent(od.getDiscount()));
					else if (od.getDiscount()==0)
						tmp = tmp.replace("<!--bill-discount-->", "");
					else
						tmp = tmp.replace("<!--bill-discount-->","["+"-"+manager.formatPercent(od.getDiscount())+"]");
					html_item.append(tmp);


					totalItems += od.getQuantity();
					totalAmount += nsp;
				}
				
				
				_html.append(obj
						.replace(obj.substring(obj.indexOf("<!--start-"+role+"-sales-detail-item-->"),obj.indexOf("<!--end-"+role+"-sales-detail-item-->")), html_item)
						.replace(
								"<!--total-qty-->",
								String.valueOf(totalItems))
						.replace(
								"<!--total-net-sales-price-->",
								manager.formatPrice(totalAmount, false)));
			}
			
			
		}
		return _html;
	}
	


	/**
	 * Lists payment types whose bill discount is above zero, taking the first map's rows and then
	 * the second's, each in HashMap order. Returns an empty builder only when both maps are null
	 * or empty. The text table leaves out the bill count column.
	 */
	private StringBuilder getReport_PaymentDetailPaymentTypeDiscount(
			boolean html, HashMap<String, Amount> hm,HashMap<String, Amount> hm2) {
		StringBuilder _html = new StringBuilder();
		// A non-empty second map keeps going even if the first is null or empty.
		if (hm == null || hm.isEmpty()) {
			if (hm2==null || hm2.isEmpty())
				return _html;
		}
		
		// Only the HTML form gets a heading; the text table carries its own title.
		if (html)
			_html.append(HTMLWriter.addHeader1("Payment Type Bill Discount"));
		
		// Column headers for the HTML table; the text branch supplies its own shorter set.
		String[] headers = {"Payment Type","No of Bill","Bill Disc","Collected (Total)"};

		List<String> labels = new ArrayList<String>();
		List<String> records = new ArrayList<String>();
		List<String> bill_discounts = new ArrayList<String>();
		List<String> totals = new ArrayList<String>();
		

		// Each map is null-checked on its own, so either one may be missing.
		if (hm != null) {
			Iterator<Map.Entry<String, Amount>> it = hm.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Amount> pairs = it.next();
				Amount value = pairs.getValue();
				// Types with no bill discount are skipped, so a map full of undiscounted payments
				// adds no rows.
				if (value.amountBillDisc<=0)
					continue;
				labels.add(pairs.getKey());
				records.add(Integer.toString(value.no));
				bill_discounts.add(manager.formatPrice(value.amountBillDisc, false));
				totals.add(manager.formatPrice(value.total, false));
			}
		}
		
		if (hm2 != null) {
			Iterator<Map.Entry<String, Amount>> it = hm2.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Amount> pairs = it.next();
				Amount value = pairs.getValue();
				if (value.amountBillDisc<=0)
					continue;
				labels.add(pairs.getKey());
				records.add(Integer.toString(value.no));
				bill_discounts.add(manager.formatPrice(value.amountBillDisc, false));
				totals.add(manager.formatPrice(value.total, false));
			}
		}
		
		
		// HTML gets four columns with the bill count; text gets payment type, discount and
		// collected only.
		if (html)
			_html.append(HTMLWriter.addTableByCol(null,
					headers, labels, records,
					bill_discounts, totals, null,false));
		else
			_html.append(TextWriter.addTableByCol("Payment Type Bill Disc",
					new String[]{"Payment Type","Bill Disc","Collected"}, labels,
					bill_discounts,totals,false));
		
		
		return _html;
	}

	/**
	 * Orders inventories by name in reverse alphabetical order; the declaration summary uses it to
	 * sort its rows.
	 */
	public class NameComparator implements Comparator<Inventory>
	{
		@Override
		public int compare(Inventory obj1, Inventory obj2)
		{
			// Descending order by name
			String sortKey1 = obj1.getName();
			String sortKey2 = obj2.getName();
			// The arguments are swapped, which reverses the order: "Cash" sorts before "Card".
			return sortKey2.compareTo(sortKey1);
		}
	}

	/**
	 * One row per staff member whose paid bills carry a bill discount. Each row counts the paid
	 * bills and sums their discount and their amount. The amount is the collected actual total
	 * when acutalAmount is set; otherwise it is the subtotal less the bill percentage, for example
	 * 50.00 at 10 percent gives 45.00.
	 */
	private StringBuilder getReport_RoleSummaryDiscount(boolean isHtml, String type, HashMap<String, List<Order>> distinctRoles, boolean acutalAmount) {
    	StringBuilder buf= new StringBuilder();

		if (distinctRoles == null || distinctRoles.isEmpty())
			return buf;
        if (isHtml)
        	buf.append(HTMLWriter.addHeader1(type + " Bill Discount"));
        // The fourth header changes to "Collected (Total)" when actual amounts are summed.
        String columnName[] = new String[]{type, "No of Bill", "Bill Disc","Collected"};
        if (acutalAmount) {
        	columnName[3] = "Collected (Total)";
        }
        // Staff names are sorted alphabetically before rows are built.
        Set<String> keys = distinctRoles.keySet();

        List<String> roles = new ArrayList<String>(keys); // collectionFromMap
        java.util.Collections.sort(roles);

        List<String> data_Col0 = new ArrayList<String>();//roles
        List<String> data_Col = new ArrayList<String>();//no of bill
        List<String> data_Col2 = new ArrayList<String>();//bill discount
        List<String> data_Col3 = new ArrayList<String>();//collected
		for (String role : roles) {
            // Totals start fresh for each staff member.
            Double billDiscount = 0.0;
            Double amount = 0.0;
            int qty = 0;
            for (Order order : distinctRoles.get(role)) {
            	// only paid orders are counted
            	if (order.getStatus() != OrderDetail.STATUS.PAID) {
            		continue;
            	}
            	qty ++;
            	billDiscount += order.getDiscountAmount();
            	// The choice between the collected total and the discounted subtotal is made per
            	// order.
            	if (acutalAmount)
            		amount += order.getPrintedActualTotal();
            	else
                	amount +=  order.getPrintedSubTotal() * (100-order.getDiscount()) / 100.0;
        	}
            // Staff without any bill discount get no row, so the table may come out empty.
            if (billDiscount>0) {
            	data_Col0.add(role);
				data_Col.add(Integer.toString(qty));
            	data_Col2.add(manager.formatPrice(billDiscount, false));//Bill discount
            	data_Col3.add(manager.formatPrice(amount, false));//Collected
        	}

		}
		// The HTML table keeps four columns; the text version below leaves out the bill count.
		if (isHtml)
        	buf.append(HTMLWriter.addTableByCol(null, columnName, data_Col0, data_Col, data_Col2,data_Col3, null, false));
        else {
        	// The text headers are rebuilt with three columns to match the three data lists
        	// passed.
        	columnName = new String[]{type,"Bill Disc","Amount"};
            if (acutalAmount) {
            	columnName[2] = "Collected";
            }
            buf.append(TextWriter.addTableByCol(type + " Bill Disc Summary", columnName, data_Col0, data_Col2,data_Col3, false));
        }
		return buf;
    }

	/**
	 * One row per staff member, names sorted, whether or not any of their orders were paid. Item
	 * counts and amounts come only from PAID orders, while the order count is the full list size,
	 * which includes refunds. Example: two paid orders with 3 and 2 items and one refund give 3
	 * orders and 5 items.
	 */
	private StringBuilder getReport_RoleSummary(boolean isHtml, String type, HashMap<String, List<Order>> distinctRoles, boolean acutalAmount) {
    	StringBuilder buf= new StringBuilder();
        if (distinctRoles == null || distinctRoles.isEmpty())
        	return buf;
        if (isHtml)
        	buf.append(HTMLWriter.addHeader1(type + " Sales Details"));
        // Column four reads "Collected (Total)" when actual totals are summed.
        String columnName[] = new String[]{type, "No of Order", "No of Items","Amount"};
        if (acutalAmount) {
        	columnName[3] = "Collected (Total)";
        }
        Set<String> keys = distinctRoles.keySet();

        List<String> roles = new ArrayList<String>(keys); // collectionFromMap
        java.util.Collections.sort(roles);

        List<String> data_Col0 = new ArrayList<String>();//roles
        List<String> data_Col = new ArrayList<String>();//no. of order
        List<String> data_Col2 = new ArrayList<String>();//qty
        List<String> data_Col3 = new ArrayList<String>();//amt
		// Every staff member gets a row, even when all of their orders are refunds.
		for (String role : roles) {
			int qty = 0;
            Double amount = 0.0;
            List<Order> orders = distinctRoles.get(role);
            for (Order order : orders) {
            	// Refunds are left out of the item and amount totals only.
            	if (order.getStatus() != OrderDetail.STATUS.PAID) {
                    continue;
                }
                // Item count comes from each paid order's total dish count.
                qty += order.getTotalDishCount();
                // The actual-total flag decides whether the collected figure or the discounted
                // subtotal is summed.
                if (acutalAmount)
                	amount += order.getPrintedActualTotal();
                else
                	amount +=  order.getPrintedSubTotal() * (100-order.getDiscount()) / 100.0;

        	}

        	data_Col0.add(role);
        	// Counts every order in the list, not just the paid ones summed above.
        	data_Col.add(Integer.toString(orders.size()));
        	data_Col2.add(Integer.toString(qty));
        	data_Col3.add(manager.formatPrice(amount, false));

		}
		// The text table leaves out the order count column.
		if (isHtml)
        	buf.append(HTMLWriter.addTableByCol(null, columnName, data_Col0, data_Col, data_Col2,data_Col3, null, false));
        else {
        	// Three text headers to match the three data lists passed.
        	columnName = new String[]{type,"No of Items","Amount"};
            if (acutalAmount) {
            	columnName[2] = "Collected";
            }
            buf.append(TextWriter.addTableByCol(type + " Sales Summary", columnName, data_Col0, data_Col2,data_Col3, false));
        }
    	return buf;
    }
	/**
	 * Fills one template row per staff member, names sorted, with bill count, item count, bill
	 * discount, gross total and amount from their PAID orders. When an order has no percentage
	 * discount but does have a non-cancelled dollar discount detail, that detail supplies both the
	 * discount and the amount adjustment. Example: subtotal 100.00 with a -10.00 dollar discount
	 * gives a discount of 10.00 and an amount of 90.00.
	 */
	private StringBuilder getReportRoleSummary(String htmlRoleTemplate, boolean acutalAmount, String type, HashMap<String, List<Order>> distinctRoles, boolean isPrintedTotal) {
    	StringBuilder buf= new StringBuilder();
        if (distinctRoles == null || distinctRoles.isEmpty())
        	return buf;

        // Names are sorted so the rows come out in alphabetical order.
        Set<String> keys = distinctRoles.keySet();
        List<String> roles = new ArrayList<String>(keys);
        java.util.Collections.sort(roles);

		StringBuilder roleBuf = new StringBuilder();
		// Totals are reset for each staff member.
		for (String role : roles) {
			int noQty = 0;
			double billDisc = 0;
			double grossTotal = 0;
            double amount = 0;
            List<Order> orders = distinctRoles.get(role);
            // Only PAID orders add to the sums; the bill count still uses the full list.
            for (Order order : orders) {
            	if (order.getStatus() != OrderDetail.STATUS.PAID) {
                    continue;
                }

            	// Item count from the order's own dish count.
            	noQty += order.getTotalDishCount();

            	// a discount by value without a percentage discount is counted from its virtual order detail
            	Double orderCountAsZeroBillDisc = 0.0;
            	boolean countAsZeroBillDisc = false;
            	// The dollar discount path is taken only when the percentage is exactly zero and
            	// such a detail exists.
            	if (order.getDiscount() == 0 && order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)!=null) {
            		countAsZeroBillDisc = true;
            		orderCountAsZeroBillDisc = order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL).getPriceValue();
            		// The detail's price is negative, so multiplying by -1 adds a positive
            		// discount: -10.00 adds 10.00.
            		billDisc += -1 * orderCountAsZeroBillDisc;
            	} else
            		billDisc += order.getDiscountAmount();

            	// Gross always uses the printed total, whichever amount rule applies.
            	grossTotal += order.getPrintedTotal();
            	// The cashier table passes true and gets the collected amount; the waiter table
            	// gets the subtotal-based amount.
            	if (isPrintedTotal) {
            		amount += order.getCollectedAmount();
            	} else {
            		// Adding the negative detail price removes the dollar discount: 100.00 +
            		// (-10.00) = 90.00; otherwise the percentage is applied, for example 100.00 at
            		// 15 percent = 85.00.
            		if (countAsZeroBillDisc)
                		amount += order.getPrintedSubTotal() + orderCountAsZeroBillDisc;
            		else
            			amount += order.getPrintedSubTotal() * (100-order.getDiscount()) / 100.0;
            	}
        	}

        	//get each row template
        	String rowTemp = htmlRoleTemplate.substring(htmlRoleTemplate.indexOf("<!--start-"+type + "-sales-item-->"), htmlRoleTemplate.indexOf("<!--end-"+type+"-sales-item-->"));
        	// Placeholders are named after the type, so "cashier" fills "<!--cashier-->" in the
        	// row.
        	rowTemp = rowTemp.replace("<!--"+type+"-->", role);
        	// The bill count is the full list size, so refunded orders are counted as well.
        	rowTemp = rowTemp.replace("<!--no-of-bill-->", String.valueOf(orders.size()));
        	rowTemp = rowTemp.replace("<!--no-of-items-->", String.valueOf(noQty));
        	rowTemp = rowTemp.replace("<!--bill-discount-->", manager.formatPrice(billDisc, false));
        	rowTemp = rowTemp.replace("<!--total-gross-->", manager.formatPrice(grossTotal, false));
        	rowTemp = rowTemp.replace("<!--total-amount-->", manager.formatPrice(amount, false));

			roleBuf.append(rowTemp);
		}
		// The item slice is swapped for the built rows; with no rows the result stays empty.
		if (roleBuf.length() > 0) {
			String subTemplate = htmlRoleTemplate.substring(htmlRoleTemplate.indexOf("<!--start-"+type + "-sales-item-->"), htmlRoleTemplate.indexOf("<!--end-"+type+"-sales-item-->"));
			buf.append(htmlRoleTemplate.replace(subTemplate, roleBuf));
		}
        return buf;
    }

	/**
	 * One template row per non-null activity entry of every employee, giving user id, date, time
	 * and action. The result is empty when there are no employees or no entries.
	 */
	private StringBuilder getEmployeeSummary(String htmlTimestampTemplate, List<Employee> employees) {
    	StringBuilder buf= new StringBuilder();
        // Both formatters use the device's default locale and time zone.
        SimpleDateFormat formatterDate = new SimpleDateFormat("MMM-dd");
        SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm");

        // An empty or null list gives an empty builder, and the caller then cuts the slice.
        if (employees == null || employees.isEmpty())
        	return buf;

		StringBuilder itemBuf = new StringBuilder();
		for (Employee emp : employees) {
			// Each history entry becomes its own row, so one employee can take several rows.
			for(Employee.Info employeeHistory : emp.getHistory()) {
				// Null entries are skipped without a row.
				if (employeeHistory == null)
					continue;
				// The entry's timestamp is in epoch milliseconds.
				Date date = new java.util.Date(employeeHistory.getTimeStamp());
				String sDate = formatterDate.format(date);
				String sTime = formatterTime.format(date);

				String id = emp.getUserId();
				String action = employeeHistory.getAction();

	        	//get each row of the template
	        	String rowTemp = htmlTimestampTemplate.substring(htmlTimestampTemplate.indexOf("<!--start-employee-summary-item-->"), htmlTimestampTemplate.indexOf("<!--end-employee-summary-item-->"));
	        	rowTemp = rowTemp.replace("<!--id-->", id);
	        	rowTemp = rowTemp.replace("<!--date-->", sDate);
	        	rowTemp = rowTemp.replace("<!--time-->", sTime);
	        	rowTemp = rowTemp.replace("<!--action-->", action);
				itemBuf.append(rowTemp);
			}
		}
		// Rows are written into the template only when at least one was built.
		if (itemBuf.length() > 0) {
			String subTemplate = htmlTimestampTemplate.substring(htmlTimestampTemplate.indexOf("<!--start-employee-summary-item-->"), htmlTimestampTemplate.indexOf("<!--end-employee-summary-item-->"));
			buf.append(htmlTimestampTemplate.replace(subTemplate, itemBuf));
		}
        return buf;
    }

	/**
	 * The printed gross total of paid bills outside category 1; category 1 bills are held in
	 * totalPaid2 and are not included.
	 */
	public double getTotalPaid() {
		return totalPaid.allTotal;
	}
	/**
	 * Builds one template row per inventory that has a declaration, then fills the declaration
	 * detail table. The list is sorted in place, in reverse name order, so the caller's list, here
	 * declarationList, keeps that order afterwards. Each row's note compares the declared amount
	 * with the expected amount, unless the recorded sales no longer match the current sales.
	 */
	private StringBuilder getReportDeclarationSummary(String htmlDeclarationTemplate, List<Inventory> invs) {
    	StringBuilder buf= new StringBuilder();

        // A null or empty list gives an empty builder.
        if (invs == null || invs.isEmpty())
        	return buf;

        //sort by name
        Collections.sort(invs, new NameComparator());

		// Rows are collected first and written into the template in one replace.
		StringBuilder itemBuf = new StringBuilder();
		for (Inventory inv : invs) {
			String name = inv.getName();
			Declaration declaration = inv.getDeclaration();
			// Inventories without a declaration are skipped.
			if (declaration == null)
				continue;

			// Current sales for this payment type.
			String strOutAmt = manager.formatPrice(declaration.getSalesAmount(), false);
			// Slot 0 is the main out amount; slots 2 and 1 are shown after it as "+" and "-" only
			// when either is non-zero, as raw numbers without currency formatting.
			String strEftInAmt = manager.formatPrice(declaration.getOutAmount(0), false);
			if (declaration.getOutAmount(1).doubleValue()!=0 || declaration.getOutAmount(2).doubleValue()!=0)
				strEftInAmt+="<br>(+" + declaration.getOutAmount(2) + " / -" + declaration.getOutAmount(1) + ")";

			// The expected total in the payment's currency format.
			String strTotalAmt = manager.formatPrice(declaration.getExpectedAmount(), false);
			// "No declare" stays when no float transaction was found in the window.
			String strFloatAmt = "No declare";
			if (declaration.getFloatAmount()!=null)
				strFloatAmt = manager.formatPrice(declaration.getFloatAmount(), false);
			String strDeclarationAmt = "No declare";
			String note = "";
			// A note is written only when there is a declaration; otherwise the row shows "No
			// declare" with an empty note.
			if (declaration.getDeclarationAmount()!=null) {
				Double recordedSales = declaration.getRecordedSalesAmount();
				// Passes true to formatPrice here, while the other columns pass false.
				strDeclarationAmt = manager.formatPrice(declaration.getDeclarationAmount(), true);

				// warn when the sales changed after declaring, otherwise compare the declaration with the expected amount
				if (recordedSales!=null && recordedSales.doubleValue()!=declaration.getSalesAmount().doubleValue())
					note = "Sales (" + manager.formatPrice(recordedSales, false) + ") has been modified after Declaration.";
				else if (declaration.getDeclarationAmount().doubleValue()==declaration.getExpectedAmount().doubleValue()) {
					// Exact double equality marks a tally; any difference picks MORE or LESS.
					note = "Tally";
				} else if (declaration.getDeclarationAmount().doubleValue()>declaration.getExpectedAmount().doubleValue()) {
					// Example: declared 105.00 against an expected 100.00 gives "Not tally.
					// Declaration is MORE - 5.00".
					double diff = declaration.getDeclarationAmount().doubleValue() - declaration.getExpectedAmount().doubleValue();
					note = "Not tally. Declaration is MORE - " + manager.formatPrice(diff, false);
				} else {
					// Example: declared 95.00 against an expected 100.00 gives "Declaration is
					// LESS - 5.00".
					double diff = declaration.getExpectedAmount().doubleValue() - declaration.getDeclarationAmount().doubleValue();
					note = "Not tally. Declaration is LESS - " + manager.formatPrice(diff, false);
				}
			}

        	//get each row of the template
        	String rowTemp = htmlDeclarationTemplate.substring(htmlDeclarationTemplate.indexOf("<!--start-declaration-summary-item-->"), htmlDeclarationTemplate.indexOf("<!--end-declaration-summary-item-->"));
        	// Each placeholder is filled once per row copy.
        	rowTemp = rowTemp.replace("<!--payment-name-->", name);
        	rowTemp = rowTemp.replace("<!--open-balance-->", strFloatAmt);
        	rowTemp = rowTemp.replace("<!--total-sales-->", strOutAmt);
        	rowTemp = rowTemp.replace("<!--total-payment-->", strEftInAmt);
        	rowTemp = rowTemp.replace("<!--expected-total-->", strTotalAmt);
        	rowTemp = rowTemp.replace("<!--declaration-->", strDeclarationAmt);
        	rowTemp = rowTemp.replace("<!--note-->", note);
			itemBuf.append(rowTemp);
		}

		// With no rows the whole section is left empty and the caller cuts it.
		if (itemBuf.length() > 0) {

			// The item slice must be swapped before the detail table is looked up, since both are
			// searched in the same template string.
			String subTemplate = htmlDeclarationTemplate.substring(htmlDeclarationTemplate.indexOf("<!--start-declaration-summary-item-->"), htmlDeclarationTemplate.indexOf("<!--end-declaration-summary-item-->"));
			htmlDeclarationTemplate = htmlDeclarationTemplate.replace(subTemplate, itemBuf);

			//detail table
			subTemplate = htmlDeclarationTemplate.substring(htmlDeclarationTemplate.indexOf("<!--start-declaration-detail-table-->"), htmlDeclarationTemplate.indexOf("<!--end-declaration-detail-table-->"));
			// HTMLWriter builds the detail table from the same sorted inventory list.
			String table = HTMLWriter.addTableDeclaration(subTemplate, invs);
			htmlDeclarationTemplate = htmlDeclarationTemplate.replace(subTemplate, table);

			buf.append(htmlDeclarationTemplate);
		}
        return buf;
    }


	/**
	 * One template row per user in the drawer log, giving their auto, manual and other open
	 * counts.
	 */
	private StringBuilder getReportOpenDrawerSummary(String htmlUserCashDrawerCount, List<UserCashDrawerCount> items) {
    	StringBuilder buf= new StringBuilder();

        if (items == null || items.isEmpty())
        	return buf;

		StringBuilder itemBuf = new StringBuilder();
		// Every entry makes a row; nothing is filtered out.
		for (UserCashDrawerCount item : items) {

        	//get each row of the template
        	String rowTemp = htmlUserCashDrawerCount.substring(htmlUserCashDrawerCount.indexOf("<!--start-open-cashdrawer-item-->"), htmlUserCashDrawerCount.indexOf("<!--end-open-cashdrawer-item-->"));
        	// The counts are written as plain integers.
        	rowTemp = rowTemp.replace("<!--user-name-->", item.getUser());
        	rowTemp = rowTemp.replace("<!--auto-->", Integer.toString(item.getAuto()));
        	rowTemp = rowTemp.replace("<!--manual-->", Integer.toString(item.getManual()));
        	rowTemp = rowTemp.replace("<!--others-->", Integer.toString(item.getUnknown()));
			itemBuf.append(rowTemp);
		}

		// The rows replace the item slice only when at least one was built.
		if (itemBuf.length() > 0) {

			String subTemplate = htmlUserCashDrawerCount.substring(htmlUserCashDrawerCount.indexOf("<!--start-open-cashdrawer-item-->"), htmlUserCashDrawerCount.indexOf("<!--end-open-cashdrawer-item-->"));
			htmlUserCashDrawerCount = htmlUserCashDrawerCount.replace(subTemplate, itemBuf);

			buf.append(htmlUserCashDrawerCount);
		}
        return buf;
    }

	/**
	 * Agent table built from details: one row per agent code, codes sorted. Each PAID detail adds
	 * its quantity and its gross less the percentage. Gross is price times quantity passed through
	 * getPriceFormatted; for example quantity 2 at 7.50 gives 15.00, and a 20 percent discount
	 * leaves 12.00.
	 */
	private StringBuilder getReport_RoleSummary2(boolean isHtml, String type, HashMap<String, List<OrderDetail>> distinctRoles, boolean acutalAmount) {
    	StringBuilder buf= new StringBuilder();
        if (distinctRoles == null || distinctRoles.isEmpty())
        	return buf;
        if (isHtml)
        	buf.append(HTMLWriter.addHeader1(type + " Sales Details"));
        String columnName[] = new String[]{type, "No of Order", "No of Items","Amount"};
        if (acutalAmount) {
        	columnName[3] = "Collected (Total)";
        }
        Set<String> keys = distinctRoles.keySet();

        List<String> roles = new ArrayList<String>(keys); // collectionFromMap
        java.util.Collections.sort(roles);

        List<String> data_Col0 = new ArrayList<String>();//roles
        List<String> data_Col = new ArrayList<String>();//no. of order
        List<String> data_Col2 = new ArrayList<String>();//qty
        List<String> data_Col3 = new ArrayList<String>();//amt
		for (String role : roles) {
			int qty = 0;
            double amount = 0;
            List<OrderDetail> orderDetails = distinctRoles.get(role);
            // Only PAID details add to the quantity and amount.
            for (OrderDetail orderDetail : orderDetails) {
            	if (orderDetail.getStatus() != OrderDetail.STATUS.PAID) {
                    continue;
                }
                // Quantity sums detail quantities, not orders.
                qty += orderDetail.getQuantity();
                // Gross is normalised through the shared currency formatter before the discount is
                // taken.
                double gross = manager.getPriceFormatted(formatter, orderDetail.getQuantity() * orderDetail.getPriceValue());
                double discount = 0;
                // A zero percentage skips the multiplication and leaves the discount at zero.
                if (orderDetail.getDiscount()!=0)
                    discount = orderDetail.getDiscount() * gross / 100.0;
                amount += gross - discount;

        	}

        	data_Col0.add(role);
        	// Counts every stored detail, not just PAID ones.
        	data_Col.add(Integer.toString(orderDetails.size()));
        	data_Col2.add(Integer.toString(qty));
        	data_Col3.add(manager.formatPrice(amount, false));

		}
		// The text table leaves out the detail count column.
		if (isHtml)
        	buf.append(HTMLWriter.addTableByCol(null, columnName, data_Col0, data_Col, data_Col2,data_Col3, null, false));
        else {
        	columnName = new String[]{type,"No of Items","Amount"};
            if (acutalAmount) {
            	columnName[2] = "Collected";
            }
            buf.append(TextWriter.addTableByCol(type + " Sales Summary", columnName, data_Col0, data_Col2,data_Col3, false));
        }
    	return buf;
    }

	/**
	 * Fills one template row per agent code, with bill count, guests, items, discount, gross and
	 * amount. Bills are counted as distinct receipt numbers among the agent's PAID details, and
	 * each receipt's guests are added once, from its first detail.
	 */
	private StringBuilder getReportRoleSummary2(String htmlRoleTemplate, boolean acutalAmount, String type, HashMap<String, List<OrderDetail>> distinctRoles, boolean isPrintedTotal) {
    	StringBuilder buf= new StringBuilder();
        if (distinctRoles == null || distinctRoles.isEmpty())
        	return buf;

        Set<String> keys = distinctRoles.keySet();
        List<String> roles = new ArrayList<String>(keys);
        java.util.Collections.sort(roles);

		StringBuilder roleBuf = new StringBuilder();
		// Totals and the receipt map are reset for each agent code.
		for (String role : roles) {
			int noQty = 0;
			int paxTotal = 0;
			int noOfBill = 0;
			// pax is counted once per receipt
			HashMap<Long,Integer> paxTotalByReceiptNo = new HashMap<Long,Integer>();

			double billDisc = 0;
			double grossTotal = 0;
            double amount = 0;
            List<OrderDetail> orderDetails = distinctRoles.get(role);
            for (OrderDetail orderDetail : orderDetails) {
            	if (orderDetail.getStatus() != OrderDetail.STATUS.PAID) {
                    continue;
                }

            	// Example: three PAID details on receipts 101, 101 and 102 with pax 2, 2 and 4
            	// give paxTotal 6 and a bill count of 2, since the second detail on 101 only
            	// updates the map value.
            	if (paxTotalByReceiptNo.containsKey(orderDetail.getReceiptNo()))
            		paxTotalByReceiptNo.put(orderDetail.getReceiptNo(), paxTotalByReceiptNo.get(orderDetail.getReceiptNo()) + orderDetail.getPax());
            	else {
            		paxTotalByReceiptNo.put(orderDetail.getReceiptNo(), orderDetail.getPax());
            		// Only the first detail of a receipt adds to paxTotal.
            		paxTotal += orderDetail.getPax();
            	}

            	noQty += orderDetail.getQuantity();
            	// Gross per detail is normalised through the currency formatter.
            	double gross = manager.getPriceFormatted(formatter, orderDetail.getQuantity() * orderDetail.getPriceValue());
            	double discount = 0;
                // The percentage discount is worked out on that detail's normalised gross.
                if (orderDetail.getDiscount()!=0)
                    discount += gross * orderDetail.getDiscount()/100.0;

            	billDisc += discount;
            	grossTotal += gross;
            	amount += gross - discount;
        	}
            // The number of distinct receipts among this agent's PAID details.
            noOfBill = paxTotalByReceiptNo.size();

        	//get each row template
        	String rowTemp = htmlRoleTemplate.substring(htmlRoleTemplate.indexOf("<!--start-"+type + "-sales-item-->"), htmlRoleTemplate.indexOf("<!--end-"+type+"-sales-item-->"));
        	// Placeholders are named after the type, so "agent" fills "<!--agent-->".
        	rowTemp = rowTemp.replace("<!--"+type+"-->", role);
        	rowTemp = rowTemp.replace("<!--no-of-bill-->", String.valueOf(noOfBill)); //bill
        	rowTemp = rowTemp.replace("<!--no-of-pax-->", String.valueOf(paxTotal)); //pax
        	rowTemp = rowTemp.replace("<!--no-of-items-->", String.valueOf(noQty));
        	rowTemp = rowTemp.replace("<!--bill-discount-->", manager.formatPrice(billDisc, false));
        	rowTemp = rowTemp.replace("<!--total-gross-->", manager.formatPrice(grossTotal, false));
        	rowTemp = rowTemp.replace("<!--total-amount-->", manager.formatPrice(amount, false));

			roleBuf.append(rowTemp);
		}
		if (roleBuf.length() > 0) {
			String subTemplate = htmlRoleTemplate.substring(htmlRoleTemplate.indexOf("<!--start-"+type + "-sales-item-->"), htmlRoleTemplate.indexOf("<!--end-"+type+"-sales-item-->"));
			buf.append(htmlRoleTemplate.replace(subTemplate, roleBuf));
		}
        return buf;
    }

	/**
	 * Builds rows for each paid payment type with its matching refunds, then refund-only types,
	 * then a total row, each kept as parallel column lists. Both maps must be non-null, since
	 * isEmpty is called on them directly. The combined refund bill count decides whether refund
	 * columns are shown.
	 */
	private StringBuilder getReport_PaymentDetailPaymentType(boolean isHtml, String type, HashMap<String, Amount> paidTypes, HashMap<String, Amount> refundTypes) {
    	StringBuilder buf= new StringBuilder();
        // With neither paid nor refund types there is nothing to show, so the result is empty.
        if (paidTypes.isEmpty() && refundTypes.isEmpty())
        	return buf;

        // Headers for the text table; the HTML branch passes them too.
        String columnName[] = new String[]{" ", "Paid (No of Bill)", "Paid (Bill Disc/ENT)","Paid (Received)", "Refund (No of Bill)", "Refund (Bill Disc/ENT)","Refund (Received)", "Paid-Refund (Net Received)"};

        // By use below: data_Col gets the paid bill discount, data_Col2discount the paid total,
        // data_Col3 the paid bill count, data_Col4 the refund total, data_Col5discount the refund
        // bill count, data_Col6 the refund bill discount and data_Col6discount the net amount.
        // data_Col5 is filled only for refund-only rows and the total row.
        List<String> data_Col0 = new ArrayList<String>();//payment types
        List<String> data_Col = new ArrayList<String>();//paid bill disc
        List<String> data_Col2discount = new ArrayList<String>();//paid amount
        List<String> data_Col3 = new ArrayList<String>();//no# bill paid
        List<String> data_Col4 = new ArrayList<String>();//refund amount
        List<String> data_Col5 = new ArrayList<String>();//net bill disc
        List<String> data_Col5discount = new ArrayList<String>();//no# bill refund
        List<String> data_Col6 = new ArrayList<String>();//refund bill disc
        List<String> data_Col6discount = new ArrayList<String>();//net amount

		// Paid types are read in HashMap order, so the row order is not fixed.
		Set<Map.Entry<String, Amount>> entrySet = paidTypes.entrySet();
		Iterator<Map.Entry<String, Amount>> entry = entrySet.iterator();
		// Collects the paid type names for the text total label, for example "Cash, Card".
		StringBuilder sbPayTypeName = new StringBuilder();
		int totalPaidNoOfBill = 0;
		double totalRefundBillDisc = 0.0;
		double totalRefundAmount = 0.0;
		double totalPaidBillDisc = 0.0;
		double totalPaidAmount = 0.0;
		int totalRefundNoOfBill = 0;

		while (entry.hasNext()) {
		    Map.Entry<String, Amount> paidType = entry.next();
		    String refType = paidType.getKey();

		    // Only paid types are named here; refund-only types are left out of the label.
		    if (sbPayTypeName.length() == 0)
		    	sbPayTypeName.append(refType);
		    else
		    	sbPayTypeName.append(", " + refType);

		    Amount amountPaid = paidType.getValue();
		    // Looks up the refund entry with the same type name.
		    Amount amountRefundPay = refundTypes.get(refType);
		    // No refund under this name: an empty Amount fills the refund cells with zeros.
		    if (amountRefundPay == null)
		    	amountRefundPay = new Amount(); //make it empty
			data_Col0.add(refType);
			// Column values are formatted when added; the running totals below stay as raw
			// numbers.
			data_Col.add(manager.formatPrice(amountPaid.amountBillDisc, false));
			data_Col2discount.add(manager.formatPrice(amountPaid.total, false));
			data_Col3.add(Integer.toString(amountPaid.no));

			data_Col6.add(manager.formatPrice(amountRefundPay.amountBillDisc, false));
			data_Col4.add(manager.formatPrice(amountRefundPay.total, false));
			data_Col5discount.add(Integer.toString(amountRefundPay.no));
			// Net for the row: paid 200.00 with refunds of 30.00 gives 170.00.
			data_Col6discount.add(manager.formatPrice(amountPaid.total - amountRefundPay.total, false));

			// Running totals for the final row.
			totalPaidBillDisc += amountPaid.amountBillDisc;
			totalPaidAmount += amountPaid.total;
			totalPaidNoOfBill += amountPaid.no;

			totalRefundBillDisc += amountRefundPay.amountBillDisc;
			totalRefundAmount += amountRefundPay.total;
			totalRefundNoOfBill += amountRefundPay.no;

		}

        // Second pass over the refunds to pick up types that had no paid bills.
        Set<Map.Entry<String, Amount>> entrySet2 = refundTypes.entrySet();
        Iterator<Map.Entry<String, Amount>> entry2 = entrySet2.iterator();

		while (entry2.hasNext()) {
		    Map.Entry<String, Amount> refundType = entry2.next();
		    String refType = refundType.getKey();
		    Amount amountRefundPay = refundType.getValue();

		    //those are refund only
		    if (!paidTypes.containsKey(refType)) {

				// Refund-only rows show zero paid, with a negative net, for example a 30.00 refund
				// shows -30.00.
				data_Col0.add(refType);
				data_Col2discount.add(manager.formatPrice(0.0, false)); //paid
				data_Col3.add("0");
				data_Col.add(manager.formatPrice(0.0, false));
				data_Col4.add(manager.formatPrice(amountRefundPay.total, false));
				data_Col5discount.add(Integer.toString(amountRefundPay.no));
				data_Col6.add(manager.formatPrice(amountRefundPay.amountBillDisc, false)); //refund
				data_Col6discount.add(manager.formatPrice(0.0 - amountRefundPay.total, false)); //refund
				// Net bill discount for a refund-only row, as zero less the refund discount.
				data_Col5.add(manager.formatPrice(0.0 - amountRefundPay.amountBillDisc, false)); //refund

				totalRefundAmount += amountRefundPay.total;
				totalRefundBillDisc += amountRefundPay.amountBillDisc;
				totalRefundNoOfBill += amountRefundPay.no;
		    }
		}

			// The total row is added to every data list; the label is added further down depending
			// on the format.
			data_Col2discount.add(manager.formatPrice(totalPaidAmount, false));
			data_Col3.add(Integer.toString(totalPaidNoOfBill));
			data_Col.add(manager.formatPrice(totalPaidBillDisc, false));
			data_Col4.add(manager.formatPrice(totalRefundAmount, false));
			data_Col5discount.add(Integer.toString(totalRefundNoOfBill));
			data_Col6.add(manager.formatPrice(totalRefundBillDisc, false));
			data_Col6discount.add(manager.formatPrice(totalPaidAmount - totalRefundAmount, false));
			data_Col5.add(manager.formatPrice(totalPaidBillDisc - totalRefundBillDisc, false));



		// The total label is always added for HTML.
		if (isHtml) {
			data_Col0.add("Total");
        	// HTML shows the refund columns only when there was at least one refund bill, and it
        	// leaves out the bill discount columns.
        	buf.append(HTMLWriter.addTableByCol(type, (totalRefundNoOfBill!=0), columnName, data_Col0, data_Col2discount, data_Col3, data_Col4, data_Col5discount, data_Col6discount));
		} else {
			// Text adds a label to the total row only when more than one entry exists across both
			// maps.
			if (refundTypes.size() + paidTypes.size() > 1)
				data_Col0.add("Total (" + sbPayTypeName.toString() + ")");
        	// The text table also carries the paid and refund bill discount columns.
        	buf.append(TextWriter.addTableByCol(type, (totalRefundNoOfBill!=0), columnName, data_Col0, data_Col2discount, data_Col3, data_Col, data_Col4, data_Col5discount, data_Col6, data_Col6discount));
        }
    	return buf;
    }

	/**
	 * Fills the direct or indirect payment type slice of the template; sType is "direct" or
	 * "indirect" and forms every marker and placeholder name. With no data at all, the direct
	 * slice keeps its layout with dashes while the indirect slice comes back empty and is cut.
	 * Otherwise each paid type and each refund-only type becomes a copy of the item slice, the
	 * totals are filled, and the refund blocks are removed when no refund bill exists.
	 */
	private StringBuilder getReportPaymentDetailPaymentType(String actualHTML, boolean true_for_include_payment_detail, String sType, HashMap<String, Amount> hPaid, HashMap<String, Amount> hRefund){
		String html = actualHTML;
		// Both maps empty: the else below belongs to the inner if, so any sType other than
		// "direct" returns an empty builder.
		if(hPaid.isEmpty() && hRefund.isEmpty()){
			if(hPaid.isEmpty() && hRefund.isEmpty())
				if("direct".equals(sType)){
					// For the direct table, the item, refund title, refund sub-title and total
					// refund slices are each cut in turn.
					StringBuilder sbF = new StringBuilder();
					sbF.append(html.replace(html.substring(html.indexOf("<!--start-"+sType+"-payment-type-item-->"), html.indexOf("<!--end-"+sType+"-payment-type-item-->")),""));
					html = sbF.toString();
					sbF = new StringBuilder();
					sbF.append(html.replace(html.substring(html.indexOf("<!--start-"+sType+"-payment-type-refund-title-->"), html.indexOf("<!--end-"+sType+"-payment-type-refund-title-->")),""));
					html = sbF.toString();
					sbF = new StringBuilder();
					sbF.append(html.replace(html.substring(html.indexOf("<!--start-"+sType+"-payment-type-refund-sub-title-->"), html.indexOf("<!--end-"+sType+"-payment-type-refund-sub-title-->")),""));
					html = sbF.toString();
					sbF = new StringBuilder();
					sbF.append(html.replace(html.substring(html.indexOf("<!--start-"+sType+"-payment-type-total-refund-->"), html.indexOf("<!--end-"+sType+"-payment-type-total-refund-->")),""));
					html = sbF.toString();
					sbF = new StringBuilder();
					// The remaining total placeholders are set to "-" so the empty direct table
					// still reads as filled.
					sbF.append(html.replace("<!--"+sType+"-total-paid-bill-->", "-")
							.replace("<!--"+sType+"-total-paid-amount-before-discount-->", "-")
							.replace("<!--"+sType+"-total-paid-amount-->", "-")
							.replace("<!--"+sType+"-total-refund-bill-->", "-")
							.replace("<!--"+sType+"-total-refund-amount-->", "-"));
					html = sbF.toString();
					return sbF;
				}
			else
				return new StringBuilder();
		}
		else{
			// pTypes collects paid type names, though only sList and the totals make it into the
			// output.
			StringBuilder pTypes = new StringBuilder();
			List<String> sList = new ArrayList<String>();
			double dTotalPaidBDis =0;
			double dTotalPaidGross = 0;
			double dTotalPaidAfter =0;
			double dTotalRefund =0;
			int noOfPaidBill = 0;
			int noOfRefundBill = 0;
			// One item copy per paid type, in HashMap order.
			for (Map.Entry<String, Amount>entryPaid : hPaid.entrySet()){
				String payment_type = entryPaid.getKey();
				if(pTypes.length() == 0)
					pTypes.append(payment_type);
				else
					pTypes.append(", "+payment_type);
				Amount model  = entryPaid.getValue();
				// A missing refund entry becomes an empty Amount, so the refund cells read zero.
				Amount paymentTypeModel = hRefund.get(payment_type);
				if(paymentTypeModel == null)
					paymentTypeModel = new Amount();
				// The item slice is cut from the current html on each pass; html changes only
				// after this loop, so every copy starts from the same slice.
				String detailPayment = html.substring(html.indexOf("<!--start-"+sType+"-payment-type-item-->"), html.indexOf("<!--end-"+sType+"-payment-type-item-->"));
				detailPayment = detailPayment.replace("<!--payment-type-->", payment_type)
						.replace("<!--"+sType+"-paid-bill-->", String.valueOf(model.no))
						.replace("<!--"+sType+"-paid-amount-before-discount-->", manager.formatPrice( model.amountBillDisc, true))
						.replace("<!--"+sType+"-paid-amount-gross-->", manager.formatPrice( model.gross, true))
						.replace("<!--"+sType+"-paid-amount-->", manager.formatPrice( model.total, true))
						.replace("<!--"+sType+"-refund-bill-->", String.valueOf(paymentTypeModel.no))
						.replace("<!--"+sType+"-refund-amount-->", manager.formatPrice( paymentTypeModel.total, true));
				// Totals add paid and refund figures for every paid type.
				dTotalPaidBDis += model.amountBillDisc;
				dTotalPaidAfter += model.total;
				dTotalRefund += paymentTypeModel.total;
				noOfPaidBill += model.no;
				noOfRefundBill += paymentTypeModel.no;
				dTotalPaidGross += model.gross;
				sList.add(detailPayment);
			}
			
			// Refunds under names with no paid bills get their own rows.
			for(Map.Entry<String, Amount>entryRefund : hRefund.entrySet()){
				String payment_type = entryRefund.getKey();
				Amount paymentTypeModel = entryRefund.getValue();
				if(!hPaid.containsKey(payment_type)){//no paid but refunded.
					// The new row shows zero for every paid figure and keeps its refund
					// placeholders for the loop below.
					sList.add(html.substring(html.indexOf("<!--start-"+sType+"-payment-type-item-->"), html.indexOf("<!--end-"+sType+"-payment-type-item-->"))
							.replace("<!--payment-type-->", payment_type)
							.replace("<!--"+sType+"-paid-bill-->", "0")
							.replace("<!--"+sType+"-paid-amount-before-discount-->", manager.formatPrice( 0d, true))
							.replace("<!--"+sType+"-paid-amount-gross-->", manager.formatPrice( 0d, true))
							.replace("<!--"+sType+"-paid-amount-->", manager.formatPrice( 0d, true)));
					// Fills the refund placeholders in every row whose text contains the type
					// name, which includes the row just added; rows already filled no longer have
					// placeholders, so they stay unchanged.
					for (int p = 0; p < sList.size(); p++) {
						String detail_payment = sList.get(p);
						if(detail_payment.contains(payment_type)){
							sList.set(p, sList.get(p).replace("<!--"+sType+"-refund-bill-->", String.valueOf(paymentTypeModel.no))
							.replace("<!--"+sType+"-refund-amount-->", manager.formatPrice( paymentTypeModel.total, true)));
						}
					}
					// Refund-only amounts and bill counts are added to the totals here.
					dTotalRefund += paymentTypeModel.total;
					noOfRefundBill += paymentTypeModel.no;
				}
			}
			// Totals are written into the template before the refund blocks are checked.
			html = html.replace("<!--"+sType+"-total-paid-bill-->", String.valueOf(noOfPaidBill))
					.replace("<!--"+sType+"-total-paid-amount-before-discount-->", manager.formatPrice( dTotalPaidBDis, true))
					.replace("<!--"+sType+"-total-paid-amount-gross-->", manager.formatPrice( dTotalPaidGross, true))
					.replace("<!--"+sType+"-total-paid-amount-->", manager.formatPrice( dTotalPaidAfter, true))
					.replace("<!--"+sType+"-total-refund-bill-->", String.valueOf(noOfRefundBill))
					.replace("<!--"+sType+"-total-refund-amount-->", manager.formatPrice( dTotalRefund, true));
			// Refund blocks stay only when at least one refund bill was recorded.
			boolean need_refund_section = noOfRefundBill==0?false:true;
			// Without refunds the refund title, sub-title and total slices are cut from the
			// template, and the refund item slice from every row.
			if(!need_refund_section){
				StringBuilder sbF = new StringBuilder();
				sbF.append(html.replace(html.substring(html.indexOf("<!--start-"+sType+"-payment-type-refund-title-->"), html.indexOf("<!--end-"+sType+"-payment-type-refund-title-->")),""));
				html = sbF.toString();
				sbF = new StringBuilder();
				sbF.append(html.replace(html.substring(html.indexOf("<!--start-"+sType+"-payment-type-refund-sub-title-->"), html.indexOf("<!--end-"+sType+"-payment-type-refund-sub-title-->")),""));
				html = sbF.toString();
				sbF = new StringBuilder();
				sbF.append(html.replace(html.substring(html.indexOf("<!--start-"+sType+"-payment-type-total-refund-->"), html.indexOf("<!--end-"+sType+"-payment-type-total-refund-->")),""));
				html = sbF.toString();
				// Each row loses its refund item slice, so no empty refund cells are left.
				for (int j = 0; j < sList.size(); j++) {
					StringBuilder sbF1 = new StringBuilder();
					String new_detailPayment = sList.get(j); 
					sbF1.append(new_detailPayment.replace(new_detailPayment.substring(new_detailPayment.indexOf("<!--start-"+sType+"-payment-type-refund-item-->"), new_detailPayment.indexOf("<!--end-"+sType+"-payment-type-refund-item-->")),""));
					sList.set(j, sbF1.toString());
				}
			}			
			// The item slice is looked up again in the current html, whose refund blocks may just
			// have been cut.
			String setList = html.substring(html.indexOf("<!--start-"+sType+"-payment-type-item-->"), html.indexOf("<!--end-"+sType+"-payment-type-item-->"));
			StringBuilder sbContent = new StringBuilder();
			for (int i = 0; i < sList.size(); i++)
				sbContent.append(sList.get(i));
			// The single item slice is swapped for all built rows joined together.
			return new StringBuilder(html.replace(setList, sbContent));
		}
		return new StringBuilder(html);
	}
	/**
	 * Builds a two-column HTML summary of sales, low stock count, average bill size, average sales
	 * per hour, average dining duration, top selling item, top waiter and top cashier. Top choices
	 * keep the first name in alphabetical order on ties, because only a strictly higher amount
	 * replaces the current best.
	 */
	private StringBuilder getReportSummary(List<OrderDishCount> lstBestSellers, List<InventoryTransactionSummary> stockDetailList, boolean true_for_direct_false_table){
		StringBuilder sb = new StringBuilder();
		List<String> sListRefA =  new ArrayList<String>();
		List<String> sListRefB =  new ArrayList<String>();
		String sBestItem = "--";
		String sWaiterBestSales = "--";
		String sCashierBestSales = "--";
		// -1 means no stock list was given and shows as "--"; otherwise it counts items below
		// their level.
		int lowStock = -1;
		int i=0;
		// A non-null list, even an empty one, gives a count that starts at zero.
		if(stockDetailList != null){
			lowStock = 0;
			while (i < stockDetailList.size()) {
				InventoryTransactionSummary stockReport  = stockDetailList.get(i);
				if(stockReport.isBelowLevel()){
					lowStock++;
				}
				i++;
			}
		}
		// Sums, for each order, the time from first creation to the PAID change on the first
		// detail that is PAID and matches the order's status; orders with no such detail are
		// skipped.
		long totalDiningDuration = 0;
		int noOfBill = 0;
		// Walks every order passed in, not just the grouped buckets.
		for(Order o : lOrders){
			for(OrderDetail detail : o.getAll(false)){
				// status 7 is the paid status
				if(o.getStatus() == detail.getStatus() && detail.getStatus() == OrderDetail.STATUS.PAID){
					// Each counted bill adds the milliseconds between its first creation and that
					// detail's PAID time.
					totalDiningDuration += detail.getModifiedTime("PAID") - o.getFirstCreateTime();
					noOfBill++;
					break;
				}
			}
		}
		// The average is zero when no bill qualified, which avoids dividing by zero.
		long avgDiningDuration = noOfBill==0?0:(totalDiningDuration/noOfBill);
		// Best seller: highest count, with ties broken by net sales (price times count less
		// discount).
		if(lstBestSellers != null && lstBestSellers.size() > 0){
			int bestCount = 0;
			double bestSales = 0;
			for(OrderDishCount odCount: lstBestSellers){
				int count = odCount.count;
				double dSale = odCount.priceVal*odCount.count-odCount.discount;
				// Example: dish A with count 5 and 20.00 net, dish B with count 5 and 30.00 net; B
				// wins on the tie.
				if(count > bestCount || (count == bestCount && dSale>bestSales)){
					bestCount = odCount.count;
					bestSales = dSale;
					sBestItem = PrintJob.getEnglishDishName(odCount.dishNameOnly)
							+" ("+manager.formatPrice( odCount.priceVal*odCount.count-odCount.discount, true)+")";
				}
			}
		}
		// Top waiter is chosen by the sum of paid subtotals after each order's percentage
		// discount.
		Set<String> keySet = hWaiter.keySet();
	    ArrayList<String> listOfKeys = new ArrayList<String>(keySet);
		Collections.sort(listOfKeys);
		Object maxCount[] = null;
		// Keys are sorted, so on a tie the alphabetically first name stays.
		for(String key: listOfKeys){
			double amount = 0;
			List<Order> lst = hWaiter.get(key);
			for(Order o : lst){
				if(o.getStatus()==OrderDetail.STATUS.PAID){
					o.getTotalDishCount();
					amount += o.getPrintedSubTotal()*(100.0-o.getDiscount())/100.0;
				}
			}
			// The first waiter always becomes the initial best, even with a zero amount.
			if(maxCount == null){
				maxCount = new Object[2];
				maxCount[0] = key;
				maxCount[1] = amount;
			}
			else if(amount>(Double)maxCount[1]){
				maxCount[0] = key;
				maxCount[1] = amount;
			}
		}
		// Shown as "name (amount)"; stays "--" when there are no waiters.
		if(maxCount != null){
			sWaiterBestSales = (String)maxCount[0]
					+" ("+manager.formatPrice( (Double)maxCount[1], true)+")";
		}
		// Top cashier is chosen by collected amount instead of discounted subtotal.
		keySet = hCashier.keySet();
	    listOfKeys = new ArrayList<String>(keySet);
		Collections.sort(listOfKeys);
		maxCount = null;
		for(String key: listOfKeys){
			double amount = 0;
			List<Order> lst = hCashier.get(key);
			for(Order o : lst){
				if(o.getStatus()==OrderDetail.STATUS.PAID){
					o.getTotalDishCount();
					// Collected amount per paid order.
					amount += o.getCollectedAmount();
				}
			}
			if(maxCount == null){
				maxCount = new Object[2];
				maxCount[0] = key;
				maxCount[1] = amount;
			}
			else if(amount>(Double)maxCount[1]){
				maxCount[0] = key;
				maxCount[1] = amount;
			}
		}
		if(maxCount != null){
			sCashierBestSales = (String)maxCount[0]
					+" ("+manager.formatPrice( (Double)maxCount[1], true)+")";
		}
		// Labels in sListRefA and values in sListRefB are added in pairs, so both lists stay the
		// same length.
		sListRefA.add("Sales");
		// Sales shows the collected total of non-category-1 bills, or zero when it is not
		// positive.
		if(totalPaid.allPaidTotal > 0)
			sListRefB.add(manager.formatPrice( totalPaid.allPaidTotal, true));
		else
			sListRefB.add(manager.formatPrice( (double)0, true));
		sListRefA.add("Inventory");
		// Shows "--" when no stock list was given, otherwise "<n> Stock Low".
		sListRefB.add(lowStock < 0 ? "--" : lowStock+" Stock Low");
		sListRefA.add("Average Bill Size");
		// Average bill size divides collected total by paid bill count, only when the total is
		// positive.
		if(totalPaid.allPaidTotal > 0)
			sListRefB.add(manager.formatPrice( totalPaid.allPaidTotal/((double)totalPaid.count), true));
		else
			sListRefB.add(manager.formatPrice( (double)0, true));
		// Averages per hour only over hours that had sales: 300.00 across 3 busy hours gives
		// 100.00.
		sListRefA.add("Average Sales/Hour");
		if(totalPaid.allPaidTotal > 0){
			int num_hr = 0;
			// Counts hours with sales above zero.
			for(i=0; i < salesByHour.length; i++){
				if(salesByHour[i]>0.0)
					num_hr++;
			}
			if(num_hr>0){
				sListRefB.add(manager.formatPrice( totalPaid.allPaidTotal/((double)num_hr), true));
			}else{
				sListRefB.add(manager.formatPrice( (double)0, true));
			}
		}
		else
			sListRefB.add(manager.formatPrice( (double)0, true));
		// Average duration is split into hours, minutes within the hour and seconds within the
		// minute.
		sListRefA.add("Average Dining Duration");
		// Example: bills of 50 and 100 minutes average 75 minutes, which prints as "1 hours 15
		// mins".
		long hours = TimeUnit.MILLISECONDS.toHours(avgDiningDuration);
		long mins = TimeUnit.MILLISECONDS.toMinutes(avgDiningDuration) % 60;
		long secs = TimeUnit.MILLISECONDS.toSeconds(avgDiningDuration) % 60;
		// Hours are shown only when the minutes are non-zero as well; otherwise minutes, then
		// seconds, then "0".
		if(hours> 0 && mins > 0){
			sListRefB.add(String.format("%s hours %s mins", hours, mins));
		}
		else{
			if(mins > 0)
				sListRefB.add(String.format("%s mins", mins));
			else if(secs > 0)
				sListRefB.add(String.format("%s seconds", secs));
			else
				sListRefB.add("0");
		}
		sListRefA.add("Top Selling Item");
		sListRefB.add(sBestItem);
		sListRefA.add("Top Waiter");
		sListRefB.add(sWaiterBestSales);
		sListRefA.add("Top Cashier");
		sListRefB.add(sCashierBestSales);
		// Two data columns; the two extra column lists are empty.
		sb.append(HTMLWriter.addTableByCol("", false, new String[]{"Item", "Summary"}, sListRefA, sListRefB, new ArrayList<String>(), new ArrayList<String>(), false));
		return sb;
	}


    // Fills the summary placeholders of the report template s.
    private StringBuilder getReportSummary(String s, List<OrderDishCount> lTopDishes, List<InventoryTransactionSummary> summaryList, boolean shopHasPrinter) {
            
            // Same figures as the table version, written into placeholders in the template slice
            // s. Differences are in the sales line, which also shows category 1 bills when there
            // are any; extra paid, cancel and reopen lines; a per-pax average; and the wording of
            // the duration and of missing values.
            int stockLow = -1;
            // Empty strings mean not found; the matching placeholders then get "---".
            String topDishName="", topDishOrderedCount="",topWaiterName="",topWaiterTotal="",topCashierName="",topCashierTotal="";

            String averageDuration;

            // A null list leaves stockLow at -1, shown as "--".
            if (summaryList != null) {
                stockLow = 0;
                for (int i=0; i<summaryList.size(); i++){
                    if (summaryList.get(i).isBelowLevel()) stockLow++;
                }
            }

            // total time from first creation until payment, over bills fully in status 7
            int iTotalPaidBill = 0;
            // Total dining time in milliseconds over qualifying bills.
            long totalPaidDish = 0;
            for (Order o: lOrders){
                List<OrderDetail> ld = o.getAll(false);
                for (OrderDetail d: ld){
                    if (o.getStatus() == d.getStatus() && d.getStatus() == OrderDetail.STATUS.PAID){
                        totalPaidDish += d.getModifiedTime("PAID") - o.getFirstCreateTime();
                        iTotalPaidBill ++;
                        break;
                    }
                }
            }

            // Zero when no bill qualified.
            long ave = 0;

            if (iTotalPaidBill == 0){
                ave = 0;
            } else {
                ave = totalPaidDish / iTotalPaidBill;
            }

            // Best seller by count, with ties broken by net total.
            int topDishQty = 0;
            double topDishNetTotal =0;
            if (lTopDishes != null && lTopDishes.size() >0 ){
                for (OrderDishCount i: lTopDishes){

                    int qty = i.count;
                    double totalNetAmt = i.priceVal * i.count - i.discount;
                    // A later dish replaces the best only with a higher count, or an equal count
                    // and a higher net.
                    if (qty > topDishQty || (qty == topDishQty && totalNetAmt > topDishNetTotal)){
                        topDishQty = qty;
                        topDishNetTotal = totalNetAmt;

                        topDishName = PrintJob.getEnglishDishName(i.dishNameOnly);
                        topDishOrderedCount = manager.formatPrice(i.priceVal * i.count - i.discount, true);
                    }
                }
            }

            // Top waiter by summed paid subtotal after the percentage discount, names in
            // alphabetical order.
            Set<String> staffList = hWaiter.keySet();
            ArrayList<String> sorted = new ArrayList<>(staffList);
            Collections.sort(sorted);
            Object [] topWaiter = null;
            for (String key: sorted) {


                List<Order> o = hWaiter.get(key);
                double dTotal = 0.0d;
                for (Order oI : o){
                    if (oI.getStatus() == OrderDetail.STATUS.PAID){

                        oI.getTotalDishCount();

                        double total = oI.getPrintedSubTotal() * (100.0 - oI.getDiscount()) / 100.0;
                        dTotal+=total;
                    }
                }

                // The first name in order seeds the best, so even a zero total can be shown.
                if (topWaiter == null){
                    topWaiter = new Object[]{key, dTotal};
                } else {
                    // Only a strictly higher total replaces the best, so ties keep the earlier
                    // name.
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



            // Top cashier uses the collected amount, names in alphabetical order.
            staffList = hCashier.keySet();
            sorted = new ArrayList<>(staffList);
            Collections.sort(sorted);
            Object [] topCashier = null;
            for (String key: sorted) {

                List<Order> o = hCashier.get(key);
                double dTotal = 0.0d;

                for (Order oI : o) {
                    if (oI.getStatus() == OrderDetail.STATUS.PAID) {

                        oI.getTotalDishCount();

                        // Collected amount of each paid order.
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



            // When category 1 bills exist, both categories are shown as "gross / collected", one
            // per line.
            if (totalPaid2.count > 0){
                s = s.replace("<!--sales-->", manager.formatPrice(totalPaid.allTotal, true) + " / " + manager.formatPrice(totalPaid.allPaidTotal, false) + "<br>" +
                        manager.formatPrice(totalPaid2.allTotal, true) + " / " + manager.formatPrice(totalPaid2.allPaidTotal, false)
                );
            } else {
                // With nothing paid the sales line is a single zero amount.
                if (totalPaid.allPaidTotal == 0 && totalPaid.allTotal ==0){
                    s = s.replace("<!--sales-->", manager.formatPrice(0.0, true));
                } else {
                    s = s.replace("<!--sales-->", manager.formatPrice(totalPaid.allTotal, true) + " / " + manager.formatPrice(totalPaid.allPaidTotal, false));
                }
            }

            // -1 means no stock list and shows "--".
            if (stockLow<0) s = s.replace("<!--stock-low-->", "--");
            else s = s.replace("<!--stock-low-->", String.valueOf(stockLow));

            // Shows "--" only when both the collected total and the paid item count are zero.
            if (totalPaid.allPaidTotal == 0 && totalPaid.itemCount ==0){
                s = s.replace("<!--paid-summary-->", "--");
            } else {

                // Paid items value: subtotal less the dollar discount less the bill discount; for
                // example 120.00 - 10.00 - 11.00 = 99.00.
                s = s.replace("<!--paid-summary-->",
                        manager.formatPrice(totalPaid.allSubTotal - totalPaid.allDiscountDiscountByValue - totalPaid.allDiscount, true)  + "<br/>" + String.valueOf(totalPaid.itemCount) + " item(s)");
            }

            // Shows "--" only when there are no cancelled amounts, no cancelled items and no
            // cancelled bills.
            if (totalPaid.allCancelTotal == 0 && totalPaid.itemCancel ==0 && totalCancelBill.count <=0){
                s = s.replace("<!--cancel-summary-->", "--");
            } else {
                String sCancel1, sCancel2;

                // The first line counts valid cancelled bills and their cancelled items.
                if (totalCancelBill.count == 0)
                    sCancel1 = "0 (cancel bill)";
                else
                    sCancel1 = Integer.toString(totalCancelBill.count) + "/" + Integer.toString(totalCancelBill.itemCancel) + " (cancel bill/item)";

                // The second line adds cancellations inside paid bills from both categories.
                if (totalPaid.itemCancel == 0)
                    sCancel2 = "0 (paid bill)";
                else
                    sCancel2 = Integer.toString(totalPaid.itemCancelBill+totalPaid2.itemCancelBill) + "/" + Integer.toString(totalPaid.itemCancel+totalPaid2.itemCancel) + " (paid bill/item)";

                s = s.replace("<!--cancel-summary-->", sCancel1 + "<br/>" + sCancel2);
            }

            // Reopen details show only when reopened bills have paid items.
            if (totalAdjust.itemCount == 0 ){
                s = s.replace("<!--adjust-summary-->", "--");
            } else {
                String adj1, adj2, adj3;

                // Example: 2 reopened bills, 1 cancelled item and 4 paid items give "2 reopen
                // bills<br/>1 cancel item / 4 paid items".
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

                // adj3 joins the cancel text and the paid item text with " / ".
                if (totalAdjust.itemCount == 0)
                    adj3 = adj2 + " / No paid item" ;
                else if (totalAdjust.itemCount == 1)
                    adj3 = adj2 + " / 1 paid item";
                else
                    adj3 =adj2 + " / " + totalAdjust.itemCount+ " paid items" ;

                s = s.replace("<!--adjust-summary-->", adj1 + "<br/>" + adj3);
            }

            // Average bill size only when the collected total is positive.
            if (totalPaid.allPaidTotal > 0){
                double dAverageBillSize = totalPaid.allPaidTotal / (double) (totalPaid.count);
                s = s.replace("<!--average-bill-size-->",manager.formatPrice(dAverageBillSize, true));
            }else {
                s = s.replace("<!--average-bill-size-->", manager.formatPrice(0.0, true));
            }

            // Per-hour average divides only by hours that had sales.
            if (totalPaid.allPaidTotal > 0) {
                    double dAverageDailySalesPerHour = 0;
                    // Counts hours with sales above zero.
                    int hourLength = 0;
                    for (int i = 0; i < salesByHour.length; i++) {
                        if (salesByHour[i] > 0) {
                            hourLength++;
                        }
                    }

                    if (hourLength > 0) {
                        dAverageDailySalesPerHour = totalPaid.allPaidTotal / (double) hourLength;
                        String txt = manager.formatPrice(dAverageDailySalesPerHour, true) + " per hour";

                        // Per pax is added only when there are more guests than bills; for example
                        // 300.00 over 12 guests with 4 bills gives 25.00 per pax.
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
                long mins = TimeUnit.MILLISECONDS.toMinutes(ave) % 60;
                long secs = TimeUnit.MILLISECONDS.toSeconds(ave) % 60;

            // Hours show only when minutes are also non-zero; both zero print "0 min".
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


            // The top item line needs both a name and a formatted net amount.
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

    /**
     * Builds parallel lists of label, paid, refund and paid-minus-refund for each summary line,
     * then renders them either as an HTML table (txtFmt true) or as text chosen by salesType: 3
     * gives the tax breakdown, 0 the full report, and 1 or 2 a single sales type. Optional tax
     * rows appear only when their names are set in preferences.
     */
    private StringBuilder getReport_PaymentDetailSummary(boolean txtFmt, int salesType) {
        StringBuilder sbText = new StringBuilder();
        boolean showRefund = false;

        // Refund columns show only when at least one refund bill exists.
        if (totalRefund.count != 0)
            showRefund = true;

        // The four lists grow together, one entry per summary line.
        List<String> listItem = new ArrayList<>();
        List<String> listPaid = new ArrayList<>();
        List<String> listRefund = new ArrayList<>();
        List<String> listTotal = new ArrayList<>();

        // Bill count line; the net column subtracts refunds, for example 40 paid and 2 refunded
        // give 38.
        listItem.add("Total Bills (Total Table Turn)");
        listPaid.add(Integer.toString(totalPaid.count));
        listRefund.add(Integer.toString(totalRefund.count));
        // Counts and amounts in these lists come from totalPaid, which leaves out category 1
        // bills.
        listTotal.add(Integer.toString(totalPaid.count - totalRefund.count));

        listItem.add("Total Pax");
        listPaid.add(Integer.toString(totalPaid.paxCount));
        listRefund.add(Integer.toString(totalRefund.paxCount));
        listTotal.add(Integer.toString(totalPaid.paxCount - totalRefund.paxCount));

        listItem.add("Total Paid Items");
        listPaid.add(Integer.toString(totalPaid.itemCount));
        listRefund.add(Integer.toString(totalRefund.itemCount));
        listTotal.add(Integer.toString(totalPaid.itemCount - totalRefund.itemCount));

        listItem.add("Total Cancel Items");
        listPaid.add(Integer.toString(totalPaid.itemCancel));
        listRefund.add(Integer.toString(totalRefund.itemCancel));
        listTotal.add(Integer.toString(totalPaid.itemCancel - totalRefund.itemCancel));

        listItem.add("Gross Item Sales");
        listPaid.add(manager.formatPrice(totalPaid.allSubTotal, false));
        listRefund.add(manager.formatPrice(totalRefund.allSubTotal, false));
        listTotal.add(manager.formatPrice(totalPaid.allSubTotal - totalRefund.allSubTotal, false));
        // Holds the tax-before name here and is reused later for the tax 1 name.
        String strTem = "";
        if (!TextUtils.isEmpty(PrefManager.getTaxBeforeName(context))) {
            strTem = PrefManager.getTaxBeforeName(context);
            listItem.add(strTem);
            listPaid.add(manager.formatPrice(totalPaid.allTaxBefore, false));
            listRefund.add(manager.formatPrice(totalRefund.allTaxBefore, false));
            listTotal.add(manager.formatPrice(totalPaid.allTaxBefore - totalRefund.allTaxBefore, false));
        }

        // The bill discount row's net column is fixed at zero.
        listItem.add("Bill " + PrefManager.getDiscountDefaultName(context));
        listPaid.add(manager.formatPrice(totalPaid.allDiscount, false));
        listRefund.add(manager.formatPrice(totalRefund.allDiscount, false));
        // A fixed zero rather than paid minus refund.
        listTotal.add(manager.formatPrice(0d, false));

        listItem.add("Bill " + PrefManager.getDiscountDefaultName(context) + " Item Sales");
        // The difference between the gross subtotal and the item net total.
        listPaid.add(manager.formatPrice(totalPaid.allSubTotal - totalPaid.allItemNetTotal, false));
        listRefund.add(manager.formatPrice(totalRefund.allSubTotal - totalRefund.allItemNetTotal, false));
        listTotal.add(manager.formatPrice(0d, false));

        // Item net already excludes tax-before and both taxes, as worked out in Summary.update.
        listItem.add("Net Item Sales");
        listPaid.add(manager.formatPrice(totalPaid.allItemNetTotal, false));
        listRefund.add(manager.formatPrice(totalRefund.allItemNetTotal, false));
        listTotal.add(manager.formatPrice(totalPaid.allItemNetTotal
                - totalRefund.allItemNetTotal, false));

        // Net tax-before row only when a tax-before name is set.
        if (!TextUtils.isEmpty(PrefManager.getTaxBeforeName(context))) {
            listItem.add("Net " + PrefManager.getTaxBeforeName(context));
            listPaid.add(manager.formatPrice(totalPaid.allTaxBeforeNet, false));
            listRefund.add(manager.formatPrice(totalRefund.allTaxBeforeNet, false));
            listTotal.add(manager.formatPrice(totalPaid.allTaxBeforeNet - totalRefund.allTaxBeforeNet, false));
        }

        // Tax rows appear only for taxes with a configured name, summed over every rate.
        if (!TextUtils.isEmpty(PrefManager.getTax1Name(context))) {
            listItem.add(PrefManager.getTax1Name(context));
            listPaid.add(manager.formatPrice(totalPaid.getAllTax1(null), false));
            listRefund.add(manager.formatPrice(totalRefund.getAllTax1(null), false));
            listTotal.add(manager.formatPrice(totalPaid.getAllTax1(null) - totalRefund.getAllTax1(null), false));
        }
        if (!TextUtils.isEmpty(PrefManager.getTax2Name(context))) {
            listItem.add(PrefManager.getTax2Name(context));
            listPaid.add(manager.formatPrice(totalPaid.getAllTax2(null), false));
            listRefund.add(manager.formatPrice(totalRefund.getAllTax2(null), false));
            listTotal.add(manager.formatPrice(totalPaid.getAllTax2(null) - totalRefund.getAllTax2(null), false));
        }

        // Gross is the printed total of the paid bills.
        listItem.add("Gross Total");
        listPaid.add(manager.formatPrice(totalPaid.allTotal, false));
        listRefund.add(manager.formatPrice(totalRefund.allTotal, false));
        listTotal.add(manager.formatPrice(totalPaid.allTotal - totalRefund.allTotal, false));

        // Tips, overpay and short pay come from comparing collected with printed totals in
        // Summary.update.
        listItem.add("Tip");
        listPaid.add(manager.formatPrice(totalPaid.allTips, false));
        listRefund.add(manager.formatPrice(totalRefund.allTips, false));
        listTotal.add(manager.formatPrice(totalPaid.allTips - totalRefund.allTips, false));
        // ---------------------------------------------------------------------------------------//
        // Pay over
        listItem.add("Over Paid/Rounding");
        // Overpaid amounts, positive when more was collected than printed.
        listPaid.add(manager.formatPrice(totalPaid.allOverPay, false));
        listRefund.add(manager.formatPrice(totalRefund.allOverPay, false));
        listTotal.add(manager.formatPrice(totalPaid.allOverPay - totalRefund.allOverPay, false));

        // Short pay is stored as a negative number.
        listItem.add("Short Paid/Round");
        listPaid.add(manager.formatPrice(totalPaid.allShortPay, false));
        listRefund.add(manager.formatPrice(totalRefund.allShortPay, false));
        listTotal.add(manager.formatPrice(totalPaid.allShortPay - totalRefund.allShortPay, false));

        // total
        listItem.add("Collected Total");
        // Collected total after any short pay adjustment.
        listPaid.add(manager.formatPrice(totalPaid.allPaidTotal, false));
        listRefund.add(manager.formatPrice(totalRefund.allPaidTotal, false));
        listTotal.add(manager.formatPrice(totalPaid.allPaidTotal - totalRefund.allPaidTotal, false));

        // true gives the HTML table; refund columns are shown only when showRefund is set.
        if (txtFmt) {
            sbText.append(HTMLWriter.addTableByCol("Summary", showRefund,
                    new String[]{" ", "Paid", "Refund", "Total(Paid-Refund)"},
                    listItem, listPaid, listRefund, listTotal));

        } else {

            // Tax summary: the taxable base and the tax for each rate, with keys taken from the
            // Summary's tax maps.
            if (salesType == 3) {// +Gross Sale Tax

                sbText.append("\n\n+Sale (Tax) Summary");
                sbText.append("\n----------------------------");

                // strTem is reused to hold the tax 1 name.
                strTem = PrefManager.getTax1Name(context);
                String tax2Name = PrefManager.getTax2Name(context);
                String taxBeforeName = PrefManager.getTaxBeforeName(context);

                sbText.append("\n  No of Paid Bills: " + totalPaid.count);
                sbText.append("\n  Net Items Sales: "
                        + manager.formatPrice(totalPaid.allItemNetTotal, false));
                if (!TextUtils.isEmpty(taxBeforeName)) {
                    sbText.append("\n  Taxable " + taxBeforeName + ": "
                            + manager.formatPrice(totalPaid.allTaxBeforeNet, false));
                    sbText.append("\n  " + taxBeforeName + ": "
                            + manager.formatPrice(totalPaid.allTaxBefore, false));
                }

                // Rate lines are printed only when tax 1 has a name and its rate map is not empty.
                if (!TextUtils.isEmpty(strTem)) {
                    Map<String, Double> tax1Percent;
                    tax1Percent = totalPaid.listAllTax1();
                    if (tax1Percent != null && !tax1Percent.isEmpty()) {
                        Double tax1;
                        Double tax1Amount = new Double(0);
                        String percentStr;
                        // Each key is a formatted percent; the taxable base for that key comes
                        // from the separate totals map.
                        for (Map.Entry<String, Double> ent : tax1Percent.entrySet()) {
                            tax1 = ent.getValue();
                            percentStr = ent.getKey();
                            if (!TextUtils.isEmpty(percentStr)) {
                                // Taxable base for this rate, looked up by the same key.
                                tax1Amount = totalPaid.getAllTax1Total(percentStr);
                                percentStr = strTem + "(" + percentStr + ")";
                                sbText.append("\n  Taxable " + percentStr + ": "
                                        + manager.formatPrice(tax1Amount, false));
                                sbText.append("\n  " + percentStr + ": "
                                        + manager.formatPrice(tax1, false));
                            }
                        }
                    }
                }

                // Same per-rate breakdown for tax 2.
                if (!TextUtils.isEmpty(tax2Name)) {
                    Map<String, Double> tax2Percent;
                    tax2Percent = totalPaid.listAllTax2();
                    if (tax2Percent != null && !tax2Percent.isEmpty()) {
                        Double tax2;
                        Double tax2Amount = new Double(0);
                        String percentStr;
                        for (Map.Entry<String, Double> ent : tax2Percent.entrySet()) {
                            tax2 = ent.getValue();
                            percentStr = ent.getKey();
                            if (!TextUtils.isEmpty(percentStr)) {
                                tax2Amount = totalPaid.getAllTax2Total(percentStr);
                                percentStr = tax2Name + "(" + percentStr + ")";
                                sbText.append("\n  Taxable " + percentStr + ": "
                                        + manager.formatPrice(tax2Amount, false));
                                sbText.append("\n  " + percentStr + ": "
                                        + manager.formatPrice(tax2, false));
                            }
                        }
                    }
                }

                // Gross and collected totals follow the tax lines.
                sbText.append("\n  Sales (Gross/Collected): "
                        + manager.formatPrice(totalPaid.allTotal, false)
                        + " / "
                        + manager.formatPrice(totalPaid.allPaidTotal, false));

            } else { // All Summary or Summary

                // Types 0, 1 and 2 share this branch; only type 0 adds the combined header block
                // and the overall averages.
                sbText.append("\n\n+Summary");

                // Type 0 starts with totals across both categories and the cancel and reopen
                // counts.
                if (salesType == 0) {
                    sbText.append("\n----------------------------");

                    // Sums of both paid categories, shown as gross / collected.
                    sbText.append("\n  Total Sales (Gross/Collected): "
                            + manager.formatPrice(totalPaid.allTotal + totalPaid2.allTotal, false)
                            + " / "
                            + manager.formatPrice(totalPaid.allPaidTotal
                            + totalPaid2.allPaidTotal, false));

                    sbText.append("\n  Total Item Net Sales: "
                            + String.valueOf(totalPaid.itemCount
                            + totalPaid2.itemCount) + " item "
                            + "("
                            + manager.formatPrice(totalPaid.allItemNetTotal
                            + totalPaid2.allItemNetTotal, false) + ")");

                    // Valid cancelled bills, their cancelled items and the cancelled value.
                    sbText.append("\n  Cancel (Cancel Bill): "
                            + totalCancelBill.count
                            + " bill / "
                            + totalCancelBill.itemCancel
                            + " item "
                            + "("
                            + manager.formatPrice(totalCancelBill.allCancelTotal, false)
                            + ")");

                    // Cancellations inside paid bills of both categories.
                    sbText.append("\n  Cancel (Paid Bill): "
                            + (totalPaid.itemCancelBill + totalPaid2.itemCancelBill)
                            + " bill / "
                            + (totalPaid.itemCancel + totalPaid2.itemCancel)
                            + " item "
                            + "("
                            + manager.formatPrice(totalPaid.allCancelTotal
                            + totalPaid2.allCancelTotal, false) + ")");

                    // Reopened bill count, and the cancelled and paid items recorded on them.
                    sbText.append("\n  Reopen Bill: " + totalAdjust.count);
                    sbText.append("\n  Reopen (Cancel Item): " + totalAdjust.itemCancel
                            + " item "
                            + "("
                            + manager.formatPrice(totalAdjust.allCancelTotal, false)
                            + ")");
                    sbText.append("\n  Reopen (Paid Item): " + totalAdjust.itemCount
                            + " item "
                            + "("
                            + manager.formatPrice(totalAdjust.allItemNetTotal, false)
                            + ")");
                }

                // --Sales Type 1--
                sbText.append("\n----------------------------");
                // Sales type 1 block for types 0 and 1, from totalPaid.
                if (salesType == 0
                        || salesType == 1) {
                    sbText.append("\n+Sale 1");
                    sbText.append("\n  Sales (Gross/Collected): "
                            + manager.formatPrice(totalPaid.allTotal, false)
                            + " / "
                            + manager.formatPrice(totalPaid.allPaidTotal, false));
                    sbText.append("\n  Item Net Sales: "
                            + manager.formatPrice(totalPaid.allItemNetTotal, false)
                            + " / " + String.valueOf(totalPaid.itemCount) + " item(s)");
                } // 1

                // Sales Type 2
                if (salesType == 0
                        || salesType == 2) {
                    // The sales type 2 block is written only when category 1 bills exist.
                    if (totalPaid2 != null && totalPaid2.count > 0) {
                        sbText.append("\n\n+Sale 2");
                        sbText.append("\n  Sales (Gross/Collected): "
                                + manager.formatPrice(totalPaid2.allTotal, false)
                                + " / "
                                + manager.formatPrice(totalPaid2.allPaidTotal, false));
                        sbText.append("\n  Item Net Sales: "
                                + manager.formatPrice(totalPaid2.allItemNetTotal, false)
                                + " / " + String.valueOf(totalPaid2.itemCount) + " item(s)");
                    }
                }// --Sales Type 2--

                // ---Group Total (all total )---
                if (salesType == 0) {
                    // Totals block for type 0, covering only non-category-1 bills.
                    sbText.append("\n----------------------------");
                    sbText.append("\n  No of Bill: " + Integer.toString(totalPaid.count));
                    sbText.append("\n  Total Items: " + Integer.toString(totalPaid.itemCount));
                    sbText.append("\n  Items Cancel: " + Integer.toString(totalPaid.itemCancel));
                    sbText.append("\n  Item Net Sales: "
                            + manager.formatPrice(totalPaid.allItemNetTotal, false));
                    // With zero paid bills the average is shown as zero.
                    sbText.append("\n  Avg Bill Size: "
                            + manager.formatPrice(totalPaid.count == 0 ? 0d : totalPaid.allPaidTotal / totalPaid.count,
                            false));

                    // Hourly and per-pax averages are printed only when the collected total is
                    // positive.
                    if (totalPaid.allPaidTotal > 0) {
                        // get hour count
                        int hourCount = 0;
                        // Counts hours with sales above zero for the hourly average.
                        for (int ii = 0; ii < salesByHour.length; ii++) {
                            if (salesByHour[ii] > 0)
                                hourCount++;
                        }
                        sbText.append("\n  Avg Sales Hourly: "
                                + manager.formatPrice(totalPaid.allPaidTotal / hourCount, false));
                        // Per pax uses guests from both categories and prints zero when there were
                        // no guests.
                        sbText.append("\n  Avg Sales Pax: "
                                + manager.formatPrice(noPax == 0 ? 0d : totalPaid.allPaidTotal / noPax, false));
                    }
                } // 0

                sbText.append("\n============================");

                // Sales Type 1
                if (salesType == 0
                        || salesType == 1) {
                    // The paid, refund and net table comes after the text totals for types 0 and
                    // 1.
                    sbText.append(TextWriter.addTableByCol("Sales Type 1", showRefund,
                            new String[]{" ", "+Paid", "-Refund", "=Total(Paid-Refund)"},
                            listItem, listPaid, listRefund, listTotal));
                }

                // Sales Type 2
                if (salesType == 0
                        || salesType == 2) {
                    // Type 2 details need at least one category 1 bill.
                    if (totalPaid2 != null
                            && totalPaid2.count > 0) {
                        sbText.append("\nSales Type 2");
                        sbText.append("\n----------------------------");

                        sbText.append("\n   No of Bill: " + Integer.toString(totalPaid2.count));
                        sbText.append("\n   Total Items: " + Integer.toString(totalPaid2.itemCount));
                        sbText.append("\n   Cancel Items: " + Integer.toString(totalPaid2.itemCancel));

                        sbText.append("\n   Item Net Sales: "
                                + manager.formatPrice(totalPaid2.allItemNetTotal, false));

                        if (!TextUtils.isEmpty(PrefManager.getTaxBeforeName(context))) {
                            sbText.append("\n   "
                                    + PrefManager.getTaxBeforeName(context)
                                    + ": "
                                    + manager.formatPrice(totalPaid2.allTaxBeforeNet, false));
                        }

                        // The discount line uses the configured discount name.
                        sbText.append("\n   " + PrefManager.getDiscountDefaultName(context) + ": "
                                + manager.formatPrice(totalPaid2.allDiscount, false));

                        if (!TextUtils.isEmpty(PrefManager.getTax1Name(context))) {
                            Map<String, Double> tax1Precent;
                            tax1Precent = totalPaid2.listAllTax1();
                            if (tax1Precent != null && !tax1Precent.isEmpty()) {
                                Double tax1;
                                Double tax1Amount = new Double(0);
                                String precentStr;
                                for (Map.Entry<String, Double> ent : tax1Precent.entrySet()) {
                                    tax1 = ent.getValue();
                                    precentStr = ent.getKey();
                                    // Here a "%" is appended after the key when the tax label is
                                    // built, unlike the type 3 block.
                                    if (!TextUtils.isEmpty(precentStr)) {
                                        precentStr = PrefManager.getTax1Name(context) + "(" + precentStr
                                                + "%)";
                                        sbText.append("\n   " + precentStr + ": "
                                                + manager.formatPrice(tax1, false));
                                    }
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(PrefManager.getTax2Name(context))) {
                            Map<String, Double> tax2Precent = totalPaid2.listAllTax2();
                            if (tax2Precent != null && !tax2Precent.isEmpty()) {
                                Double tax2;
                                Double tax2Amount = new Double(0);
                                String precentStr;
                                for (Map.Entry<String, Double> ent : tax2Precent.entrySet()) {
                                    tax2 = ent.getValue();
                                    precentStr = ent.getKey();
                                    if (!TextUtils.isEmpty(precentStr)) {
                                        precentStr = PrefManager.getTax2Name(context) + "(" + precentStr
                                                + "%)";
                                        sbText.append("\n   " + precentStr + ": "
                                                + manager.formatPrice(tax2, false));
                                    }
                                }
                            }
                        }

                        sbText.append("\n   Gross Total: "
                                + manager.formatPrice(totalPaid2.allTotal, false));
                        sbText.append("\n   Payment Total: "
                                + manager.formatPrice(totalPaid2.allPaidTotal, false));

                        sbText.append("\n============================\n");
                    }
                } // 2
            }
        }

        return sbText;
    }

    // ----- R E P O R T - - P A Y M E N T - - O P E R A T I O N -------------//
    // Open cash drawer counts followed by the declaration report
    public String getPaymentDeclarationReportText() {
        // Cash drawer counts first, then one block per declaration.
        StringBuilder sbText = new StringBuilder();

        // Open Cash Drawer
        if (mOpenCashDrawer != null) {
            sbText.append("\n----------------------------\n");
            // An empty drawer log prints "None"; a null log skips the section entirely.
            if (mOpenCashDrawer.size() > 0) {
                sbText.append("Open Cash Drawer :\n");
                for (UserCashDrawerCount uccd : mOpenCashDrawer) {
                    sbText.append("+ User   : " + uccd.getUser() + "\n");
                    sbText.append("  Auto   : " + uccd.getAuto() + "\n");
                    sbText.append("  Others : " + uccd.getUnknown() + "\n");
                    sbText.append("  Manual : " + uccd.getManual() + "\n");
                }
            } else {
                sbText.append("Open Cash Drawer : None");
            }
            sbText.append("\n============================\n");
        }

        // All declarations
        if (declarationList != null && declarationList.size() > 0) {
            // One text block per inventory, using the Declaration attached by getDeclaration.
            sbText.append("\nDeclaration Report");
            sbText.append("\n----------------------------\n");
            // Inventories come in list order, which is reverse by name if the HTML declaration
            // summary has already sorted the list.
            for (Inventory inven : declarationList) {
                sbText.append(getDeclarationReportText(inven
                        .getDeclaration()));
            }
        } else {
            sbText.append("\nNo Declaration Data!\n");
        }

        return sbText.toString();
    }

    /**
     * Report users always see sales; cashiers see them only once a declaration amount exists.
     */
    private boolean showSales(Declaration decl) {
        // Any other user gets false, and sales and expected totals print as "N/A".
        boolean view = manager.isUserReport()
                || (manager.isUserCashier() && decl.getDeclarationAmount() != null);
        return view;
    }

    /**
     * Text block for one payment's declaration: a mismatch note when visible, then float, sales,
     * manual payments, expected total, declared amount and each out transaction. Float and
     * declaration print "Not Declare" when null.
     */
    private String getDeclarationReportText(Declaration declaration) {

        StringBuilder sb = new StringBuilder();

        sb.append("\n\n+" + declaration.PaymentSetting().getName(false));
        sb.append("\n----------------------------\n");

        // Used for transaction times, in the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM | HH:mm:ss", Locale.getDefault());


        // A note is possible only after a declaration and only when the viewer may see sales.
        if (declaration.getDeclarationAmount() != null && showSales(declaration)) {

            // The sales amount recorded when the declaration was made.
            Double recordAmount = declaration.getRecordedSalesAmount();

            // Without a recorded sales amount no note is written, even if the amounts differ.
            if (recordAmount == null) {

            }
            else if (recordAmount != null
                    && recordAmount.doubleValue() != declaration.getSalesAmount().doubleValue()) {

                sb.append("\nToday Sales (" + manager.formatPrice(recordAmount, true)
                        + ") has been modified after Declaration.");
            }

            else if (declaration.getDeclarationAmount().doubleValue() != declaration.getExpectedAmount().doubleValue()) {
                // Excess when the declaration is higher, shortage otherwise; equal amounts add no
                // note.
                if (declaration.getDeclarationAmount() > declaration.getExpectedAmount()) {
                    // Example: declared 520.00 against an expected 500.00 gives "Excess of 20.00";
                    // the other way round gives "Short of 20.00".
                    Double total = declaration.getDeclarationAmount() - declaration.getExpectedAmount();
                    sb.append("\n" + String.format("Excess of %s", manager.formatPrice(total, true)));
                } else {
                    Double total = declaration.getExpectedAmount() - declaration.getDeclarationAmount();
                    sb.append(
                            "\n" + String.format("Something is Not Right!\nShort of %s", manager.formatPrice(total, true)));
                }
            }

        }

        // The float opens the block, or "Not Declare" when no float transaction was found.
        sb.append("\n\nOpen Balance (Float)");
        if (declaration.getFloatAmount() == null) {
            sb.append("\n  Not Declare");
        } else {
            sb.append("\n  " + manager.formatPrice(declaration.getFloatAmount(), true));
        }

        sb.append("\n\nToday Sales (Auto)");
        // Sales hidden as "N/A" unless showSales allows it.
        if (showSales(declaration)) {
            sb.append("\n  " + manager.formatPrice(declaration.getSalesAmount(), true));
        } else {
            sb.append("\n  N/A");
        }

        // Slot 0 is the main figure; slots 2 and 1 follow as raw "+" and "-" numbers only when
        // either is non-zero.
        sb.append("\n\nToday Payment (Manual)");
        sb.append("\n  " + manager.formatPrice(declaration.getOutAmount(0), true));
        // The adjustment line is left out when both slots are zero.
        if (declaration.getOutAmount(2) != 0.0 || declaration.getOutAmount(1) != 0.0) {
            sb.append("\n  (+" + declaration.getOutAmount(2) + "/-" + declaration.getOutAmount(1) + ")");
        }

        sb.append("\n\nExpected Total");
        if (showSales(declaration)) {
            sb.append("\n  " + manager.formatPrice(declaration.getExpectedAmount(), true));
        } else {
            sb.append("\n  N/A");
        }
        sb.append("\n\nDeclaration");

        if (declaration.getDeclarationAmount() == null) {
            sb.append("\n  Not Declare");
        } else {
            sb.append("\n  " + manager.formatPrice(declaration.getDeclarationAmount(), true));
        }

        // Out transactions are listed only when there are any.
        if (declaration.lOut != null && !declaration.lOut.isEmpty()) {
            sb.append("\n============================\n");
            // Transactions are numbered from 1 in list order.
            int i = 1;
            for (InventoryTransaction it : declaration.lOut) {
                int type = it.getType();
                String payment_type = "Payment ";
                Double amount;
                String ref = "";
                // type 100 is a manual deposit (money in); everything else is money out
                if (type == 100) {
                    // Amount keeps its sign for this type and is negated for every other type, so
                    // an out of 25.00 prints as -25.00.
                    amount = it.getTotalOrderPriceVal();
                    if (!TextUtils.isEmpty(it.getReference()))
                        ref = it.getReference();
                    payment_type += "IN ";
                } else {
                    amount = -it.getTotalOrderPriceVal();
                    if (!TextUtils.isEmpty(it.getReference()))
                        ref = it.getReference();
                    payment_type += "OUT ";
                }
                String description = it.getDescription();
                String staff_name = it.getUser();


                sb.append("\n\n#" + Integer.toString(i) + ":" + payment_type);
                sb.append("\nID  : " + it.getId());
                // Usage time formatted as day, month and time.
                String usage_time = sdf.format(it.getUsageTime());
                sb.append("\nDate: " + usage_time);
                sb.append("\nUser: " + staff_name);
                sb.append("\nRef : " + ref);
                sb.append("\nNote: " + description);
                sb.append("\nAmt : " + manager.formatPrice(amount, true));
                i++;
            }
        }
        sb.append("\n============================\n");


        return sb.toString();
    }


    /**
     * Fills the first paid table slice with totals from totalPaid and totalRefund. When there were
     * no refund bills, every refund block, from the title through the amount, is cut first, so
     * every one of those marker pairs must be present. Tax and service charge rows are filled when
     * their names are set and cut when they are not.
     */
    private StringBuilder getReportPaymentDetailSummary(String content, List<OrderDishCount> listGroup, boolean isKiosk) {
        boolean isRefund = false;

        // Refunds are checked by bill count, not by amount.
        if (totalRefund.count != 0) {
            isRefund = true;
        }

        // Each refund block is cut one after another; since every cut changes content, each pair
        // is searched again in the updated text.
        if (!isRefund) {
            // Cut from start marker to end marker, end marker kept.
            String refund_title = content.substring(
                    content.indexOf("<!--start-paid-order-refund-title-->"),
                    content.indexOf("<!--end-paid-order-refund-title-->"));
            content = content.replace(refund_title, "");

            String refund_bills = content.substring(
                    content.indexOf("<!--start-paid-order-refund-bills-->"),
                    content.indexOf("<!--end-paid-order-refund-bills-->"));
            content = content.replace(refund_bills, "");

            String refund_customers = content.substring(
                    content.indexOf("<!--start-paid-order-refund-customers-->"),
                    content.indexOf("<!--end-paid-order-refund-customers-->"));
            content = content.replace(refund_customers, "");

            String refund_paid_items = content.substring(
                    content.indexOf("<!--start-paid-order-refund-paid-items-->"),
                    content.indexOf("<!--end-paid-order-refund-paid-items-->"));
            content = content.replace(refund_paid_items, "");

            String refund_cancel_items = content.substring(
                    content.indexOf("<!--start-paid-order-refund-cancel-items-->"),
                    content.indexOf("<!--end-paid-order-refund-cancel-items-->"));
            content = content.replace(refund_cancel_items, "");

            String refund_complimentary_items = content.substring(
                    content.indexOf("<!--start-paid-order-refund-complimentary-items-->"),
                    content.indexOf("<!--end-paid-order-refund-complimentary-items-->"));
            content = content.replace(refund_complimentary_items, "");

            String refund_discount_items = content.substring(
                    content.indexOf("<!--start-paid-order-refund-discount-items-->"),
                    content.indexOf("<!--end-paid-order-refund-discount-items-->"));
            content = content.replace(refund_discount_items, "");

            String refund_service_charge = content.substring(
                    content.indexOf("<!--start-paid-order-refund-service-charge-->"),
                    content.indexOf("<!--end-paid-order-refund-service-charge-->"));
            content = content.replace(refund_service_charge, "");

            String refund_discount = content.substring(
                    content.indexOf("<!--start-paid-order-refund-discount-->"),
                    content.indexOf("<!--end-paid-order-refund-discount-->"));
            content = content.replace(refund_discount, "");

            String refund_discount_by_value_items = content.substring(
                    content.indexOf("<!--start-paid-order-refund-discount-by-value-items-->"),
                    content.indexOf("<!--end-paid-order-refund-discount-by-value-items-->"));
            content = content.replace(refund_discount_by_value_items, "");

            String refund_tax1 = content.substring(
                    content.indexOf("<!--start-paid-order-refund-tax1-->"),
                    content.indexOf("<!--end-paid-order-refund-tax1-->"));
            content = content.replace(refund_tax1, "");

            String refund_tax2 = content.substring(
                    content.indexOf("<!--start-paid-order-refund-tax2-->"),
                    content.indexOf("<!--end-paid-order-refund-tax2-->"));
            content = content.replace(refund_tax2, "");

            String refund_gross = content.substring(
                    content.indexOf("<!--start-paid-order-refund-gross-->"),
                    content.indexOf("<!--end-paid-order-refund-gross-->"));
            content = content.replace(refund_gross, "");

            String refund_tip = content.substring(
                    content.indexOf("<!--start-paid-order-refund-tip-->"),
                    content.indexOf("<!--end-paid-order-refund-tip-->"));
            content = content.replace(refund_tip, "");

            String refund_shortpay = content.substring(
                    content.indexOf("<!--start-paid-order-refund-shortpay-->"),
                    content.indexOf("<!--end-paid-order-refund-shortpay-->"));
            content = content.replace(refund_shortpay, "");

            String refund_overpay = content.substring(
                    content.indexOf("<!--start-paid-order-refund-overpay-->"),
                    content.indexOf("<!--end-paid-order-refund-overpay-->"));
            content = content.replace(refund_overpay, "");

            String refund_amount = content.substring(
                    content.indexOf("<!--start-paid-order-refund-amount-->"),
                    content.indexOf("<!--end-paid-order-refund-amount-->"));
            content = content.replace(refund_amount, "");

        }

        //Total
        content = content.replace("<!--paid-total-bills-->", String.valueOf(totalPaid.count));
        // Refund placeholders are still filled; when the blocks were cut, their placeholders are
        // no longer in the text.
        content = content.replace("<!--refund-total-bills-->", String.valueOf(totalRefund.count));
        content = content.replace("<!--paid-customers-->", String.valueOf(totalPaid.paxCount));
        content = content.replace("<!--refund-customers-->", String.valueOf(totalRefund.paxCount));
        // When the subtotal with discount equals the item net total it is shown directly;
        // otherwise subtotal less dollar discount less bill discount, for example 100.00 - 5.00 -
        // 10.00 = 85.00.
        if (totalPaid.allSubTotalWithDiscount.doubleValue() == totalPaid.allItemNetTotal.doubleValue()) {
            content = content.replace("<!--paid-items-->", String.valueOf(totalPaid.itemCount) + " (" + manager.formatPrice(totalPaid.allSubTotalWithDiscount, true) + ")");
        } else {
            // Same formula as the paid summary placeholder in getReportSummary.
            Double billBeforeDis = totalPaid.allSubTotal - totalPaid.allDiscountDiscountByValue - totalPaid.allDiscount;
            content = content.replace("<!--paid-items-->", String.valueOf(totalPaid.itemCount) + " (" + manager.formatPrice(billBeforeDis, true) + ")");
        }

        if (totalRefund.allSubTotalWithDiscount == totalRefund.allItemNetTotal) {
            content = content.replace("<!--refund-items-->", String.valueOf(totalRefund.itemCount) + " (" + manager.formatPrice(totalRefund.allSubTotalWithDiscount, true) + ")");
        } else {
            content = content.replace("<!--refund-items-->", String.valueOf(totalRefund.itemCount) + " (" + manager.formatPrice(totalRefund.allItemNetTotal, true) + ")");
        }

        // Cancelled items in paid bills, with their value.
        content = content.replace("<!--paid-cancel-items-->", String.valueOf(totalPaid.itemCancel) + " (" + manager.formatPrice(totalPaid.allCancelTotal, true) + ")");
        content = content.replace("<!--refund-cancel-items-->", String.valueOf(totalRefund.itemCancel) + " (" + manager.formatPrice(totalRefund.allCancelTotal, true) + ")");
        // Complimentary item count and the value at original price, worked out in Summary.update.
        content = content.replace("<!--paid-complimentary-items-->", String.valueOf(totalPaid.itemComplimentary) + " (" + manager.formatPrice(totalPaid.allComplimentaryTotal, true) + ")");
        content = content.replace("<!--refund-complimentary-items-->", String.valueOf(totalRefund.itemComplimentary) + " (" + manager.formatPrice(totalRefund.allComplimentaryTotal, true) + ")");

        // The service charge row uses the tax-before name and is cut when none is configured.
        if (!TextUtils.isEmpty(PrefManager.getTaxBeforeName(context))) {
            content = content.replace("<!--service-charge-name-->", PrefManager.getTaxBeforeName(context));
            content = content.replace("<!--paid-service-charge-->", manager.formatPrice(totalPaid.allTaxBeforeNet, true));
            content = content.replace("<!--refund-service-charge-->", manager.formatPrice(totalRefund.allTaxBeforeNet, true));
        } else {
            // Without a tax-before name, the service charge item slice is removed.
            String service_charge_item = content.substring(
                    content.indexOf("<!--start-service-charge-item-->"),
                    content.indexOf("<!--end-service-charge-item-->"));
            content = content.replace(service_charge_item, "");
        }

        // Configured discount name; a value that is "discount" in any letter case shows as "Bill
        // Discount".
        String discount_name = PrefManager.getDiscountDefaultName(context);

        content = content.replace("<!--discount-name-->", discount_name.toLowerCase().equals("discount") ? "Bill Discount" : discount_name);
        // Paid discount items add the bill discount and the dollar discount.
        content = content.replace("<!--paid-discount-items-->", manager.formatPrice(totalPaid.allDiscount + totalPaid.allDiscountDiscountByValue, true));
        // Refund discount items are worked out differently, as subtotal less item net.
        content = content.replace("<!--refund-discount-items-->", manager.formatPrice(totalRefund.allSubTotal - totalRefund.allItemNetTotal, true));
        content = content.replace("<!--paid-discount-->", manager.formatPrice(totalPaid.allDiscount, true));
        content = content.replace("<!--refund-discount-->", manager.formatPrice(totalRefund.allDiscount, true));
        // Dollar discount totals for paid and refunded bills.
        content = content.replace("<!--discount-by-value-items-->", manager.formatPrice(totalPaid.allDiscountDiscountByValue, true));
        content = content.replace("<!--refund-discount-by-value-items-->", manager.formatPrice(totalRefund.allDiscountDiscountByValue, true));

        // Tax 1 row filled when named, cut otherwise.
        if (!TextUtils.isEmpty(PrefManager.getTax1Name(context))) {
            content = content.replace("<!--tax1-name-->", PrefManager.getTax1Name(context));
            StringBuilder sbTax1 = new StringBuilder();
            // With single-rate tax only the total is shown; with various rates the total is
            // followed by each rate's amount in brackets.
            if (variousTax == 0) {
                sbTax1.append(manager.formatPrice(totalPaid.getAllTax1(null), true));
            } else {
                // An empty rate map leaves sbTax1 empty, so the placeholder becomes an empty
                // string.
                Map<String, Double> list = totalPaid.listAllTax1();
                if (list != null && !list.isEmpty()) {
                    StringBuilder sbTaxPercent = new StringBuilder();
                    for (Map.Entry<String, Double> entry : list.entrySet()) {
                        Double taxValue = entry.getValue();
                        String taxPercent = entry.getKey();
                        if (!TextUtils.isEmpty(taxPercent)) {
                            if (sbTaxPercent.length() > 0) {
                                sbTaxPercent.append(", ");
                            }
                            sbTaxPercent.append(manager.formatPrice(taxValue, true) + "(" + taxPercent + ")");
                        }
                    }
                    // Rates are joined with commas inside the brackets after the overall total.
                    sbTax1.append(manager.formatPrice(totalPaid.getAllTax1(null), true) + " [" + sbTaxPercent.toString() + "]");
                }
            }
            // Refund tax is always the single summed figure.
            content = content.replace("<!--paid-tax1-->", sbTax1.toString());
            content = content.replace("<!--refund-tax1-->", manager.formatPrice(totalRefund.getAllTax1(null), true));
        } else {
            // Without a tax 1 name its item slice is removed.
            String paid_order_tax1_item = content.substring(
                    content.indexOf("<!--start-paid-order-tax1-item-->"),
                    content.indexOf("<!--end-paid-order-tax1-item-->"));
            content = content.replace(paid_order_tax1_item, "");
        }

        // Tax 2 follows the same rules, except that with various rates the bracketed part is
        // written even when the rate map is empty.
        if (!TextUtils.isEmpty(PrefManager.getTax2Name(context))) {
            content = content.replace("<!--tax2-name-->", PrefManager.getTax2Name(context));
            StringBuilder sbTax2 = new StringBuilder();
            // Single-rate setting prints only the total.
            if (variousTax == 0) {
                sbTax2.append(manager.formatPrice(totalPaid.getAllTax2(null), true));
            } else {
                StringBuilder sbTaxPercent = new StringBuilder();
                Map<String, Double> list = totalPaid.listAllTax2();
                if (list != null && !list.isEmpty()) {
                    for (Map.Entry<String, Double> entry : list.entrySet()) {
                        Double taxValue = entry.getValue();
                        String taxPercent = entry.getKey();
                        if (!TextUtils.isEmpty(taxPercent)) {
                            if (sbTaxPercent.length() > 0) {
                                sbTaxPercent.append(", ");
                            }
                            sbTaxPercent.append(manager.formatPrice(taxValue, true) + "(" + taxPercent + ")");
                        }
                    }
                }
                // The brackets appear even when no rate entries were added.
                sbTax2.append(manager.formatPrice(totalPaid.getAllTax2(null), true) + " [" + sbTaxPercent.toString() + "]");
            }

            content = content.replace("<!--paid-tax2-->", sbTax2.toString());
            content = content.replace("<!--refund-tax2-->", manager.formatPrice(totalRefund.getAllTax2(null), true));
        } else {
            String paid_order_tax2_item = content.substring(
                    content.indexOf("<!--start-paid-order-tax2-item-->"),
                    content.indexOf("<!--end-paid-order-tax2-item-->"));
            content = content.replace(paid_order_tax2_item, "");
        }

        // Gross, tip, short pay, overpay and collected placeholders for the paid and refund
        // columns.
        content = content.replace("<!--paid-gross-->", manager.formatPrice(totalPaid.allTotal, true));
        content = content.replace("<!--refund-gross-->", manager.formatPrice(totalRefund.allTotal, true));
        content = content.replace("<!--paid-tip-->", manager.formatPrice(totalPaid.allTips, true));
        content = content.replace("<!--refund-tip-->", manager.formatPrice(totalRefund.allTips, true));
        content = content.replace("<!--paid-shortpay-->", manager.formatPrice(totalPaid.allShortPay, true));
        content = content.replace("<!--refund-shortpay-->", manager.formatPrice(totalRefund.allShortPay, true));
        content = content.replace("<!--paid-overpay-->", manager.formatPrice(totalPaid.allOverPay, true));
        content = content.replace("<!--refund-overpay-->", manager.formatPrice(totalRefund.allOverPay, true));
        // Collected totals after any short pay adjustment.
        content = content.replace("<!--paid-amount-->", manager.formatPrice(totalPaid.allPaidTotal, true));
        content = content.replace("<!--refund-amount-->", manager.formatPrice(totalRefund.allPaidTotal, true));

        return new StringBuilder(content);
    }

    /**
     * Fills the second paid table slice from totalPaid2, for category 1 bills, with paid columns
     * only. With no category 1 bills it returns an empty builder and the caller cuts the slice.
     */
    private StringBuilder getReportPaymentDetailSummary2(String content, List<OrderDishCount> listGroup, boolean isKiosk) {

        // Returns early before touching the slice.
        if (totalPaid2.count == 0) {
            return new StringBuilder();
        }

        //Total
        content = content.replace("<!--paid-total-bills-->", String.valueOf(totalPaid2.count));
        // Only paid placeholders exist in this slice; no refund figures are filled.
        content = content.replace("<!--paid-customers-->", String.valueOf(totalPaid2.paxCount));
        // When the two values match, the subtotal with discount is shown; otherwise the item net
        // total.
        if (totalPaid2.allSubTotalWithDiscount == totalPaid2.allItemNetTotal) {
            content = content.replace("<!--paid-items-->", String.valueOf(totalPaid2.itemCount) + " (" + manager.formatPrice(totalPaid2.allSubTotalWithDiscount, true) + ")");
        } else {
            content = content.replace("<!--paid-items-->", String.valueOf(totalPaid2.itemCount) + " (" + manager.formatPrice(totalPaid2.allItemNetTotal, true) + ")");
        }

        content = content.replace("<!--paid-cancel-items-->", String.valueOf(totalPaid2.itemCancel) + " (" + manager.formatPrice(totalPaid2.allCancelTotal, true) + ")");
        content = content.replace("<!--paid-complimentary-items-->", String.valueOf(totalPaid2.itemComplimentary) + " (" + manager.formatPrice(totalPaid2.allComplimentaryTotal, true) + ")");

        if (!TextUtils.isEmpty(PrefManager.getTaxBeforeName(context))) {
            content = content.replace("<!--service-charge-name-->", PrefManager.getTaxBeforeName(context));
            content = content.replace("<!--paid-service-charge-->", manager.formatPrice(totalPaid2.allTaxBeforeNet, true));
        } else {
            String service_charge_item = content.substring(
                    content.indexOf("<!--start-service-charge-item-->"),
                    content.indexOf("<!--end-service-charge-item-->"));
            content = content.replace(service_charge_item, "");
        }

        // Discount items here are subtotal less item net.
        content = content.replace("<!--paid-discount-items-->", manager.formatPrice(totalPaid2.allSubTotal - totalPaid2.allItemNetTotal, true));

        String discount_name = PrefManager.getDiscountDefaultName(context);
        content = content.replace("<!--discount-name-->", discount_name.toLowerCase().equals("discount") ? "Bill Discount" : discount_name);
        content = content.replace("<!--paid-discount-->", manager.formatPrice(totalPaid2.allDiscount, true));

        if (!TextUtils.isEmpty(PrefManager.getTax1Name(context))) {
            content = content.replace("<!--tax1-name-->", PrefManager.getTax1Name(context));
            content = content.replace("<!--paid-tax1-->", manager.formatPrice(totalPaid2.getAllTax1(null), true));
        } else {
            String paid_order_tax1_item = content.substring(
                    content.indexOf("<!--start-paid-order-tax1-item-->"),
                    content.indexOf("<!--end-paid-order-tax1-item-->"));
            content = content.replace(paid_order_tax1_item, "");
        }

        if (!TextUtils.isEmpty(PrefManager.getTax2Name(context))) {
            content = content.replace("<!--tax2-name-->", PrefManager.getTax2Name(context));
            content = content.replace("<!--paid-tax2-->", manager.formatPrice(totalPaid2.getAllTax2(null), true));
        } else {
            String paid_order_tax2_item = content.substring(
                    content.indexOf("<!--start-paid-order-tax2-item-->"),
                    content.indexOf("<!--end-paid-order-tax2-item-->"));
            content = content.replace(paid_order_tax2_item, "");
        }

        content = content.replace("<!--paid-gross-->", manager.formatPrice(totalPaid2.allTotal, true));
        content = content.replace("<!--paid-tip-->", manager.formatPrice(totalPaid2.allTips, true));
        content = content.replace("<!--paid-shortpay-->", manager.formatPrice(totalPaid2.allShortPay, true));
        content = content.replace("<!--paid-overpay-->", manager.formatPrice(totalPaid2.allOverPay, true));
        content = content.replace("<!--paid-amount-->", manager.formatPrice(totalPaid2.allPaidTotal, true));

        return new StringBuilder(content);
    }

    /**
     * Adds one share of a bill to the Amount for its payment type, in one of four maps. The
     * indirect flag picks the indirect or direct pair, and the status decides paid or refund: 7
     * goes to the paid map and any other value to the refund map. The first share for a name
     * creates the entry with a count of 1; later shares add their amounts and increase the count.
     */
    private void addPaymentType(boolean isIndirect, int type, String payment_method, Double amountPaid, Double amountBillDisc, Double amountGross) {
        // Chosen from the four payment maps below.
        HashMap<String, Amount> hash;

        // type 7 goes to the paid tables, any other type to the refund tables
        if (isIndirect) {
            // Status equal to 7 goes to the paid map of its pair; every other status goes to the
            // refund map.
            if (type == 7) {
                hash = hPaidIndirect;
            } else {
                hash = hRefundIndirect;
            }
        } else {
            if (type == 7) {
                hash = hPaidDirect;
            } else {
                hash = hRefundDirect;
            }
        }
        // Entries are keyed by the exact payment type name passed in.
        Amount data = hash.get(payment_method);
        // A new entry starts from this share, with a count of one.
        if (data == null) {
            data = new Amount();
            data.total = amountPaid;
            data.gross = amountGross;
            data.no = 1;
            data.amountBillDisc = amountBillDisc;
            hash.put(payment_method, data);

        } else {
            // Existing entry: amounts add up and the count grows by one.
            data.total += amountPaid;
            data.no++;
            data.amountBillDisc += amountBillDisc;
            data.gross += amountGross;
            hash.put(payment_method, data);
        }
    }

    /**
     * Adds an order's printed total to the slot for whole hours between openTime and its first
     * creation time. Example: open 09:00 and created 11:40 is 2 hours 40 minutes, so slot 2.
     */
    private void addSalesByHour(Order order) {
        // Integer division truncates toward zero, so an order created up to an hour before
        // openTime still lands in slot 0; 90 minutes before gives -1.
        int index = (int) (((order.getFirstCreateTime() - openTime) / (3600000L)) % 24L);
        // Negative slots wrap to the end of the day: -1 becomes 23.
        if (index < 0) {
            index = 24 + index;
            Log.d("ReportDailySales", "The sales by hour has exceeded the time :" + index);
        } else if (index > salesByHour.length) {
            Log.d("ReportDailySales", "The sales by hour has exceeded the time :" + index);
            index = index - 24;
        }

        // Only indexes within 0 to 23 are written; anything else is only logged.
        if (salesByHour.length > index && index >= 0)
            salesByHour[index] += order.getPrintedTotal();
        else
            Log.d("ReportDailySales", "The sales by hour has exceeded the time :" + index);

    }

    /**
     * Money and count totals for one order or for a group of orders. groupOrder fills a fresh
     * Summary with update for one order and merges it into a running total with add. Tax amounts
     * and taxable bases are kept in maps keyed by formatted percent, so bills with the same rate
     * add together.
     */
    class Summary {
        /**
         * The order last passed to update; add does not merge it.
         */
        Order order;
        /**
         * Status of the last updated order; not merged by add.
         */
        int status;
        /**
         * Label only; an empty name becomes NAME_EMPTY.
         */
        String name = "";
        Double allSubTotal = 0.0;  // subtotal of orders before tax1 amount
        /**
         * Subtotal plus tax-before, set in update.
         */
        Double allSubTotalWithDiscount = 0.0;
        Double allTaxBefore = 0.0;
        /**
         * Subtotal plus tax-before, passed through the currency formatter.
         */
        Double allSubTotalAfterBeforeTax = 0.0;
        Double allDiscount = 0.0;
        /**
         * Subtotal with discount less the bill discount.
         */
        Double allSubTotalAfterDiscount = 0.0;
        /**
         * Positive value of the dollar discount detail.
         */
        Double allDiscountDiscountByValue = 0.0;
        Double allTotal = 0.0;
        /**
         * Amount actually received, capped at the collected total in update.
         */
        Double allActualCollectedTotal = 0.0;
        /**
         * Collected total after any short pay adjustment.
         */
        Double allPaidTotal = 0.0;
        /**
         * Original price times quantity for complimentary items.
         */
        Double allComplimentaryTotal = 0.0;
        /**
         * Value of cancelled items, taken from the order.
         */
        Double allCancelTotal = 0.0;
        Double allTips = 0.0; //tips should be total amount >> over paid
        /**
         * Stored as a negative number: collected less printed total.
         */
        Double allShortPay = 0.0;
        Double allOverPay = 0.0;
        /**
         * Printed total less net tax-before and both taxes.
         */
        Double allItemNetTotal = 0.0;
        /**
         * Net tax-before amount, passed through the currency formatter.
         */
        Double allTaxBeforeNet = 0.0;

        /**
         * Bill count: update sets 1 and add sums them.
         */
        int count = 0;
        int itemCount = 0;
        int itemCancel = 0;
        /**
         * Number of merged summaries that had cancelled items.
         */
        int itemCancelBill = 0;
        /**
         * Quantity of complimentary items.
         */
        int itemComplimentary = 0;
        /**
         * Guest count taken from the order.
         */
        int paxCount = 0;

        /**
         * Label used when the name given is null or empty.
         */
        final static String NAME_EMPTY = "Cash";


        Map<String, Double> mAllTax1Total = new HashMap<>(); // includes all payment total tax1
        Map<String, Double> mAllTax1 = new HashMap<>(); // includes all tax 1
        Map<String, Double> mAllTax2Total = new HashMap<>(); // includes all payment total tax2
        Map<String, Double> mAllTax2 = new HashMap<>(); // includes all tax 2

        class mapTax {
            int per;
            Double amount;
        }

        /**
         * An empty name, such as a missing paid type, falls back to NAME_EMPTY.
         */
        Summary(String name) {
            if (TextUtils.isEmpty(name))
                this.name = NAME_EMPTY;
            else
                this.name = name;
        }

        /**
         * With a null percent, returns the sum of every taxable base; otherwise the base for that
         * key, or 0.0 when the key is missing.
         */
        Double getAllTax1Total(String per) {
            Double amount = new Double(0.0);
            for (Map.Entry<String, Double> entry : mAllTax1Total.entrySet()) {
                Double d = entry.getValue();
                // Keys are matched with compareTo, so only an identical string counts.
                if (per != null) {
                    if (entry.getKey().compareTo(per) == 0)
                        return d;
                } else
                    amount += d;
            }
            return amount;
        }

        /**
         * Returns the live map, not a copy.
         */
        Map<String, Double> listAllTax1Total() {
            return mAllTax1Total;
        }

        /**
         * Merges another map in, adding values for keys already present.
         */
        void addAllTax1Total(Map<String, Double> m) {
            for (Map.Entry<String, Double> entry : m.entrySet()) {
                Double v = entry.getValue();
                String key = entry.getKey();
                if (mAllTax1Total.containsKey(key))
                    v += mAllTax1Total.get(key);
                mAllTax1Total.put(key, v);
            }
        }

        /**
         * Adds one amount to a percent key, creating it when missing.
         */
        void addAllTax1Total(String per, Double amount) {
            if (mAllTax1Total.containsKey(per))
                amount += mAllTax1Total.get(per);
            mAllTax1Total.put(per, amount);
        }

        /**
         * Null percent sums every tax 1 amount; a given percent returns only that rate's amount,
         * or 0.0.
         */
        Double getAllTax1(String per) {
            Double amount = new Double(0.0);
            for (Map.Entry<String, Double> entry : mAllTax1.entrySet()) {
                Double d = entry.getValue();
                if (per != null) {
                    if (entry.getKey().compareTo(per) == 0)
                        return d;
                } else
                    amount += d;
            }
            return amount;
        }

        Map<String, Double> listAllTax1() {
            return mAllTax1;
        }

        /**
         * Adds a tax amount under its percent key.
         */
        void addAllTax1(String per, Double amount) {
            if (mAllTax1.containsKey(per))
                amount += mAllTax1.get(per);
            mAllTax1.put(per, amount);
        }

        /**
         * Merges a whole tax 1 map, adding values on shared keys.
         */
        void addAllTax1(Map<String, Double> m) {
            for (Map.Entry<String, Double> entry : m.entrySet()) {
                Double v = entry.getValue();
                String key = entry.getKey();
                if (mAllTax1.containsKey(key))
                    v += mAllTax1.get(key);
                mAllTax1.put(key, v);
            }
        }

        /**
         * Tax 2 version of getAllTax1Total: null gives the sum, a key gives its own base.
         */
        Double getAllTax2Total(String per) {
            Double amount = new Double(0.0);
            for (Map.Entry<String, Double> entry : mAllTax2Total.entrySet()) {
                Double d = entry.getValue();
                if (per != null) {
                    if (entry.getKey().compareTo(per) == 0)
                        return d;
                } else
                    amount += d;
            }
            return amount;
        }

        /**
         * Returns the live map.
         */
        Map<String, Double> listAllTax2Total() {
            return mAllTax2Total;
        }

        void addAllTax2Total(Map<String, Double> m) {
            for (Map.Entry<String, Double> entry : m.entrySet()) {
                Double v = entry.getValue();
                String key = entry.getKey();
                if (mAllTax2Total.containsKey(key))
                    v += mAllTax2Total.get(key);
                mAllTax2Total.put(key, v);
            }
        }

        void addAllTax2Total(String per, Double amount) {
            if (mAllTax2Total.containsKey(per))
                amount += mAllTax2Total.get(per);
            mAllTax2Total.put(per, amount);
        }

        /**
         * Tax 2 amounts: null gives the total, a key gives one rate.
         */
        Double getAllTax2(String per) {
            Double amount = new Double(0.0);
            for (Map.Entry<String, Double> entry : mAllTax2.entrySet()) {
                Double d = entry.getValue();
                if (per != null) {
                    if (entry.getKey().compareTo(per) == 0)
                        return d;
                } else
                    amount += d;
            }
            return amount;
        }

        Map<String, Double> listAllTax2() {
            return mAllTax2;
        }

        void addAllTax2(Map<String, Double> m) {
            for (Map.Entry<String, Double> entry : m.entrySet()) {
                Double v = entry.getValue();
                String key = entry.getKey();
                if (mAllTax2.containsKey(key))
                    v += mAllTax2.get(key);
                mAllTax2.put(key, v);
            }
        }

        void addAllTax2(String per, Double amount) {
            if (mAllTax2.containsKey(per))
                amount += mAllTax2.get(per);
            mAllTax2.put(per, amount);
        }

        /**
         * Adds every money and count field of s into this one and merges all four tax maps by
         * percent key. itemCancelBill goes up by one for each merged summary that had any
         * cancelled items, whatever s.itemCancelBill holds. Example: merging summaries with 2, 0
         * and 1 cancelled items gives itemCancel 3 and itemCancelBill 2.
         */
        void add(Summary s) {
            this.allSubTotal += s.allSubTotal;
            this.allSubTotalWithDiscount += s.allSubTotalWithDiscount;
            this.allTaxBefore += s.allTaxBefore;
            this.allSubTotalAfterBeforeTax += s.allSubTotalAfterBeforeTax;
            this.allDiscount += s.allDiscount;
            this.allDiscountDiscountByValue += s.allDiscountDiscountByValue;
            this.allSubTotalAfterDiscount += s.allSubTotalAfterDiscount;
            // Tax maps merge per rate, so the same percent from different bills adds up.
            this.addAllTax1(s.mAllTax1);
            this.addAllTax2(s.mAllTax2);
            this.addAllTax1Total(s.mAllTax1Total);
            this.addAllTax2Total(s.mAllTax2Total);
            this.allTotal += s.allTotal;
            this.allActualCollectedTotal += s.allActualCollectedTotal;
            this.allPaidTotal += s.allPaidTotal;
            this.allTips += s.allTips;
            this.allShortPay += s.allShortPay;
            this.allOverPay += s.allOverPay;
            this.allComplimentaryTotal += s.allComplimentaryTotal;
            this.allCancelTotal += s.allCancelTotal;
            this.allItemNetTotal += s.allItemNetTotal;
            this.allTaxBeforeNet += s.allTaxBeforeNet;

            // Bill count grows by the merged count, 1 for each single-order summary.
            this.count += s.count;
            this.itemCount += s.itemCount;
            this.paxCount += s.paxCount;
            this.itemCancel += s.itemCancel;
            // Counts merged bills that had cancellations.
            if (s.itemCancel > 0)
                this.itemCancelBill++;
            this.itemComplimentary += s.itemComplimentary;
        }

        /**
         * Loads one order's values. Counts and cancellations are set for every status, while the
         * money fields are set only for PAID or REFUND orders. It is meant for a fresh Summary:
         * the tax sums below read this summary's own maps, so on a fresh object they cover this
         * order alone.
         */
        void update(Order o) {
            this.order = o;
            // Counts are assigned, not added, so calling update twice keeps only the second
            // order's counts.
            this.itemCount = o.getTotalDishCount();
            this.count = 1;
            this.paxCount = o.getNoPax();
            this.status = o.getStatus();
            // Cancelled items in this order.
            this.itemCancel = o.getCancelCount();
            // This order alone adds at most one to the cancelled bill count.
            if (this.itemCancel > 0)
                this.itemCancelBill++;
            // Cancelled value is set whatever the order's status.
            this.allCancelTotal = o.getTotalCancelPrice();

            // Valid cancelled orders stop here, so totalCancelBill gets counts and cancelled
            // values but no sales.
            if (o.getStatus() == OrderDetail.STATUS.PAID || o.getStatus() == OrderDetail.STATUS.REFUND) {

                // AMOUNT before tax / discount
                if (o.getPrintedSubTotal() == 0)
                    allSubTotal = manager.getPriceFormatted(formatter, o.getSubTotalAmount());
                else
                    allSubTotal = o.getPrintedSubTotal();
                // A zero tax-before amount leaves both tax-before fields at zero.
                if (o.getTaxBeforeDiscountAmount(false) != 0) {
                    allTaxBefore = o.getTaxBeforeDiscountAmount(false);
                    allTaxBeforeNet = o.getTaxBeforeDiscountNet();
                    allTaxBeforeNet = manager.getPriceFormatted(formatter, allTaxBeforeNet);
                    allTaxBefore = manager.getPriceFormatted(formatter, allTaxBefore);
                } else {
                    allTaxBefore = 0d;
                    allTaxBeforeNet = 0d;
                }
                // Subtotal plus tax-before, normalised by the currency formatter.
                allSubTotalAfterBeforeTax = manager.getPriceFormatted(formatter, allSubTotal + allTaxBefore);
                // Printed bill discount.
                allDiscount = o.getPrintedDiscount();
                // get total Discount by value
                if (o.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) != null)
                    allDiscountDiscountByValue = o.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL).getPriceValue() * -1;

                // tax - parse thru tax map
                if (variousTax != 0) {
                    // Various-rate mode reads the tax lines stored in the order's payment cache.
                    List<TaxAmount> l = o.getPaymentCache(false).listTax1Map();
                    List<TaxAmount> l2 = o.getPaymentCache(false).listTax2Map();
                    TaxAmount t;
                    if (l != null)
                        for (int i = 0; i < l.size(); i++) {
                            t = l.get(i);
                            // Lines with both a zero rate and zero tax are skipped so they do not
                            // create a 0 percent key.
                            if (t.per == 0 && t.tax == 0)
                                continue;
                            // The formatted percent is the key, so equal rates from different
                            // bills merge.
                            String sPer = manager.formatPercent(t.per);
                            this.addAllTax1(sPer, t.tax);
                            this.addAllTax1Total(sPer, t.gross);
                        }
                    if (l2 != null)
                        for (int i = 0; i < l2.size(); i++) {
                            t = l2.get(i);
                            if (t.per == 0 && t.tax == 0)
                                continue;
                            String sPer = manager.formatPercent(t.per);
                            this.addAllTax2(sPer, t.tax);
                            this.addAllTax2Total(sPer, t.gross);
                        }
                } else {
                    // Single-rate mode records tax only when it is non-zero, under the shared
                    // percent strings.
                    if (o.getPrintedTax1() != 0) {
                        this.addAllTax1(tax1Per, o.getPrintedTax1());
                        this.addAllTax1Total(tax1Per, o.getTotalAmountToBeTax1());
                    }
                    if (o.getPrintedTax2() != 0) {
                        this.addAllTax2(tax2Per, o.getPrintedTax2());
                        this.addAllTax2Total(tax2Per, o.getTotalAmountToBeTax2());
                    }
                }

                // Gross is the printed total.
                allTotal = o.getPrintedTotal();
                // Subtotal plus tax-before, the value compared with item net in the paid table.
                allSubTotalWithDiscount = allSubTotal + allTaxBefore;
                allSubTotalAfterDiscount = allSubTotalWithDiscount - allDiscount;
                // Example: total 118.00, net tax-before 10.00, tax 1 8.00, tax 2 0 give an item
                // net of 100.00.
                allItemNetTotal = allTotal - allTaxBeforeNet - getAllTax1(null) - getAllTax2(null);
                // Normalised by the currency formatter.
                allItemNetTotal = manager.getPriceFormatted(formatter, allItemNetTotal);

                // paid amount
                if (o.getPrintedActualTotal() == 0) {
                    // A zero actual total falls back to the printed total, normalised.
                    allPaidTotal = manager.getPriceFormatted(formatter, allTotal);
                } else
                    allPaidTotal = o.getPrintedActualTotal();

                // get paid amount by payment
                if (o.getPaidMode() != null && o.getPaidMode().getPaidAmount(false) > 0) {
                    // Amount received across payment entries, normalised and capped at the
                    // collected total.
                    allActualCollectedTotal = manager.getPriceFormatted(formatter, o.getPaidMode().getPaidAmount(false));
                    // The cap means a collected amount above the actual total is treated as the
                    // total.
                    if (allActualCollectedTotal > allPaidTotal)
                        allActualCollectedTotal = allPaidTotal;
                    // check if short paid
                    if (allTotal > allActualCollectedTotal) {
                        // Example: total 50.00 and 45.00 collected give short pay -5.00, and
                        // collected is lowered to 45.00.
                        allShortPay = allActualCollectedTotal - allTotal;
                        allPaidTotal = allActualCollectedTotal;
                    } else if (allActualCollectedTotal > allTotal) {
                        //check if Tips or over pay
                        if (o.getPaidTip() > 0)
                            allTips = manager.getPriceFormatted(formatter, allActualCollectedTotal - allTotal);
                        else
                            allOverPay = manager.getPriceFormatted(formatter, allActualCollectedTotal - allTotal);
                    }
                } else {
                    // No received amount recorded: the collected total stands for it, and any
                    // difference becomes overpay or short pay.
                    allActualCollectedTotal = allPaidTotal;
                    // Example: collected 52.00 against 50.00 gives overpay 2.00.
                    if (allActualCollectedTotal > allTotal)
                        allOverPay = manager.getPriceFormatted(formatter, allActualCollectedTotal - allTotal);
                    else if (allActualCollectedTotal < allTotal)
                        allShortPay = manager.getPriceFormatted(formatter, allActualCollectedTotal - allTotal);
                }

                // Counts complimentary items among details whose status matches the order's,
                // leaving out the dollar discount detail.
                for (OrderDetail aDetail : o.getAll(false)) {
                    if (o.getStatus() == aDetail.getStatus()) {
                        if (aDetail.getDishId() != OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) {
                            // A non-positive price with a non-zero original price marks the item
                            // as complimentary.
                            if (aDetail.getPriceValue() <= 0 && aDetail.getOriginalPriceVal(null) != 0) {
                                double d = aDetail.getOriginalPriceVal(null);
                                if (d == 0)
                                    d = aDetail.getPriceValue();
                                // The absolute original price is used, so a negative original
                                // still adds a positive value.
                                if (d < 0)
                                    d = -d;
                                // Example: an item originally 6.00 with quantity 2 adds 2 items
                                // and 12.00.
                                itemComplimentary += aDetail.getQuantity();
                                allComplimentaryTotal += d * aDetail.getQuantity();
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Single pass over the orders that fills every bucket the reports read. Valid cancels go to
     * the cancel totals and stop there, and any order that is not PAID, REFUND or a valid cancel
     * goes to lOthers. PAID and REFUND orders are grouped by agent, cashier and waiter, summarised
     * by paid category, and split across payment types. It always returns true.
     */
    private boolean groupOrder() {
        // Order is kept within each list, so detail tables and lists follow the input order.
        for (Order o : lOrders) {
            String name, user;
            // Reopened paid bills also add to the adjustment totals, then carry on like other paid
            // bills.
            if (o.getStatus() == OrderDetail.STATUS.PAID || o.getStatus() == OrderDetail.STATUS.REFUND) {
                // Reopened refunds are not counted as adjustments.
                if (o.isReopen() && o.getStatus() == OrderDetail.STATUS.PAID) {
                    Summary s = new Summary("Reopen");
                    s.update(o);
                    totalAdjust.add(s);
                }
            } else if (o.getStatus() == OrderDetail.STATUS.CANCEL && o.isValidCancel()) {
                // A valid cancelled bill is summarised in totalCancelBill and listed in
                // lCancelBill.
                Summary s = new Summary("Cancel");
                s.update(o);
                totalCancelBill.add(s);
                // Kept so getCancelBillOrderNo can return its receipt number.
                lCancelBill.add(o);
                // A reopened cancelled bill also adds to the adjustment totals.
                if (o.isReopen()) {
                    s = new Summary("Reopen");
                    s.update(o);
                    totalAdjust.add(s);
                }
                // Cancelled bills skip staff, payment and hourly grouping.
                continue;
            } else {
                // Every other status, including cancels that are not valid, is only listed.
                lOthers.add(o);
                continue;
            }

            // When the order has an agent code, every detail is added under its own detail's agent
            // code, whatever its status; the agent renderers filter by PAID later.
            if (!TextUtils.isEmpty(o.getAgentCode())) {
                // Detail codes can differ from the order's code, so one order may feed several
                // agents.
                for (OrderDetail aDetail : o.getAll(false)) {
                    String agentCode = aDetail.getAgentCode();
                    // A missing list is created on first use.
                    List<OrderDetail> l = hAgentCode.get(agentCode);
                    if (l == null) {
                        l = new ArrayList<>();
                        hAgentCode.put(agentCode, l);
                    }
                    l.add(aDetail);
                }
            }

            // group by cashier/waiter
            name = null;
            // Cashier and waiter both come from the first detail whose status matches the order's.
            user = null;
            // Stops at the first match; orders with no matching detail get neither a cashier nor a
            // waiter.
            for (OrderDetail aDetail : o.getAll(false)) {
                if (aDetail.getStatus() == o.getStatus()) {
                    // The name of whoever marked the detail PAID, falling back to the detail's
                    // user.
                    name = aDetail.getUsername("PAID");
                    if (TextUtils.isEmpty(name))
                        name = aDetail.getUser();
                    // The waiter is always the detail's user.
                    user = aDetail.getUser();
                    break;
                }
            }
            // Orders with an empty name are left out of the cashier map.
            if (!TextUtils.isEmpty(name)) {
                List<Order> l = hCashier.get(name);
                if (l == null) {
                    l = new ArrayList<>();
                    hCashier.put(name, l);
                }
                l.add(o);
            }
            // Orders with an empty user are left out of the waiter map.
            if (!TextUtils.isEmpty(user)) {
                List<Order> l = hWaiter.get(user);
                if (l == null) {
                    l = new ArrayList<>();
                    hWaiter.put(user, l);
                }
                l.add(o);
            }

            // The paid mode is used without a null check, so every PAID or REFUND order reaching
            // this point must have one.
            PaymentMode paidMode = o.getPaidMode();
            // The paid type names the summary; an empty type becomes NAME_EMPTY in the Summary
            // constructor.
            name = paidMode.getPaidType(false);
            // A fresh Summary per order, so update's tax sums cover this order alone.
            Summary s = new Summary(name);
            s.update(o);
            // PAID orders count toward sales, hours, guests and tables; REFUND orders only toward
            // the refund totals.
            if (o.getStatus() == OrderDetail.STATUS.PAID) {
                // Category 1 bills go to totalPaid2 and lPaid2; every other category goes to
                // totalPaid.
                if (o.getPaidCategory() == 1) {
                    totalPaid2.add(s);
                    lPaid2.add(o);
                } else
                    totalPaid.add(s);
                // lPaid collects both categories for the order list.
                lPaid.add(o);

                // Hourly sales include both paid categories.
                addSalesByHour(o);

                // Guests and table count include both categories.
                noPax += o.getNoPax();
                noTbl++;
            } else {
                // Refunds are summarised and listed for the refund tables.
                totalRefund.add(s);
                lRefund.add(o);
            }

            // summary by payment modes
            if (paidMode.getList() != null) {
                PaymentSetting paySets;
                // d is the printed total, used as the gross share.
                Double d = o.getPrintedTotal();
                // d0 is the collected share, capped at the order's collected amount when that is
                // non-zero and lower.
                Double d0 = o.getPrintedActualTotal();
                // The zero check keeps an unrecorded collected amount from forcing the share down
                // to zero.
                if (o.getCollectedAmount(false) != 0 && d0 > o.getCollectedAmount(false))
                    d0 = o.getCollectedAmount(false);
                // Bill discount, split across payment entries in the same proportions as the
                // amounts.
                Double amountBillDisc = o.getDiscountAmount();
                // With payment entries each gets a share; with none, the default payment setting
                // takes everything.
                if (paidMode.getList().size() > 0) {
                    // The shares are each entry's amount divided by the total paid amount.
                    double total = paidMode.getPaidAmount(false);
                    int count = 0;
                    // nothing recorded as paid: split evenly across the payment entries
                    if (total == 0)
                        count = paidMode.getList().size();
                    // Each entry is recorded under its own type name and direct or indirect flag.
                    for (PaymentDetail aDetail : paidMode.getList()) {
                        name = aDetail.getType().toString();
                        double amount = aDetail.getAmount();
                        double per;
                        // Example: 60.00 cash and 40.00 card on a 100.00 bill with a 10.00
                        // discount give cash 0.6 of every figure, so a 6.00 discount and 60.00
                        // gross, and card 0.4.
                        if (count > 0)
                            per = 1d / count;
                        else
                            per = amount / total;
                        // amt is the discount share, amt2 the gross share, amt3 the collected
                        // share; addPaymentType takes them as collected, discount, gross.
                        Double amt = (amountBillDisc * per);
                        Double amt2 = (d * per);
                        Double amt3 = (d0 * per);
                        addPaymentType(aDetail.getType().isIndirectPayment(), o.getStatus(), name, amt3, amt, amt2);
                    }
                } else {
                    // No payment entries: the whole bill goes to the default payment setting,
                    // indirect when its flag is non-zero.
                    paySets = o.getPaidMode().getDefaultPaymentSetting();
                    addPaymentType(paySets.getIndirectPayment() != 0, o.getStatus(), paySets.getName(true), d0, amountBillDisc, d);
                }
            }
        }
        return true;
    }

    /**
     * Net figures for one payment name across all four maps: paid totals and gross are added,
     * refund totals and gross are subtracted, and every count is added. The bill discount is left
     * at zero. Example: paid 300.00 and refunded 20.00 give a total of 280.00.
     */
    public Amount getAmountByPayment(String name) {
        Amount a = new Amount();
        // Paid direct and paid indirect are both added when a name appears in each.
        if (hPaidDirect.containsKey(name)) {
            Amount am = hPaidDirect.get(name);
            a.total += am.total;
            a.gross += am.gross;
            a.no += am.no;
        }
        if (hPaidIndirect.containsKey(name)) {
            Amount am = hPaidIndirect.get(name);
            a.total += am.total;
            a.gross += am.gross;
            a.no += am.no;
        }
        // Refunds lower the totals but add to the count.
        if (hRefundDirect.containsKey(name)) {
            Amount am = hRefundDirect.get(name);
            a.total -= am.total;
            a.gross -= am.gross;
            a.no += am.no;
        }
        if (hRefundIndirect.containsKey(name)) {
            Amount am = hRefundIndirect.get(name);
            a.total -= am.total;
            a.gross -= am.gross;
            a.no += am.no;
        }
        // Always a new Amount, so changing it does not affect the maps.
        return a;
    }

    /**
     * Orders agent codes by natural string order.
     */
    public class AgentComparator implements Comparator<String> {

        @Override
        public int compare(String lhs, String rhs) {
            // Any null argument returns -1, whichever side it is on.
            if (lhs == null || rhs == null)
                return -1;
            return lhs.compareTo(rhs);
        }
    }
}
