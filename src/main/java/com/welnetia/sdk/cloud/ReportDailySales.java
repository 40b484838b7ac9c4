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

/**
 * Builds a daily sales report from the orders between openTime and closeTime. It can render as
 * plain text, as a standalone HTML document, or as HTML filled into a template marked with start
 * and end comment markers.
 */
public class ReportDailySales {

    static final String TAG = "ReportDailySales";

    /**
     * All grouping, declarations, employee activity and cash-drawer logs are computed here, once.
     * The report methods then only read the stored results. salesByHour has one slot per hour of
     * the day, 0 to 23.
     */
    public ReportDailySales(Context context, List<Order> lOrders, long openTime, long closeTime) {
        long t1 = System.currentTimeMillis();
        this.context = context;
        this.lOrders = lOrders;
        manager = DishManager.getInstance();

        formatter = manager.getCurrencyFormat(false);
        variousTax = PrefManager.getVariousItemTax(manager.getContext());
        tax1Per = manager.formatPercent(PrefManager.getTax1Percentage(manager.getContext()));
        tax2Per = manager.formatPercent(PrefManager.getTax2Percentage(manager.getContext()));

        lPaid = new ArrayList<Order>();
        lPaid2 = new ArrayList<Order>();
        lRefund = new ArrayList<Order>();

        totalCancelBill = new Summary("Cancel Bill");
        totalAdjust = new Summary("Adjust");
        totalPaid = new Summary("Paid");
        totalPaid2 = new Summary("Paid-Hold");
        totalRefund = new Summary("Refund");

        hCashier = new HashMap<String, List<Order>>();
        hWaiter = new HashMap<String, List<Order>>();
        hAgentCode = new HashMap<String, List<OrderDetail>>();
        hPaidDirect = new HashMap<String, Amount>();
        hPaidIndirect = new HashMap<String, Amount>();
        hRefundDirect = new HashMap<String, Amount>();
        hRefundIndirect = new HashMap<String, Amount>();
        lOthers = new ArrayList<Order>();
        lCancelBill = new ArrayList<Order>();

        salesByHour = new double[24];

        this.openTime = openTime;
        this.closeTime = closeTime;

        // groupOrder must run before getDeclaration, because the declarations read per-payment
        // totals out of the grouped maps.
        groupOrder();

        declarationList = this.getDeclaration();
        lEmployee = Employee.listActivity(context, openTime, closeTime);
        // This log must be loaded before any report method reads getOpenCashDrawerCount.
        // getDeclaration runs before this line, so the drawer list it passes to setSalesAmount is
        // still null.
        mOpenCashDrawer = CashDrawer.getCashDrawerLog(null, openTime, closeTime);

        long t2 = System.currentTimeMillis();
        Log.d("***TIME TAKEN*** ", "ReportDailySales: " + (t2 - t1));
    }

    public long getOpenTime() {
        return openTime;
    }

    public long getCloseTime() {
        return closeTime;
    }

    /**
     * Returns one cash inventory per payment setting that has denominations, each with a fresh
     * Declaration attached. On any exception it records an error and returns null. Callers treat
     * null the same as an empty list.
     */
    public List<Inventory> getDeclaration() {
        try {
            InventoryDataSource ids = manager.getInventoryDataSource();
            InventoryTransactionHelper itds = ids.getTransactionDataSource();

            List<PaymentSetting> lPayment = PaymentSetting.getPaymentWithDenomination();
            List<Inventory> lOldInventory = ids.listCash();
            List<Inventory> lInventory = new ArrayList<Inventory>();
            if (lPayment != null) {
                for (PaymentSetting p : lPayment) {
                    String payment = p.getName(false);

                    Inventory i = null;

                    // Matches by exact name, so a payment renamed in settings gets a new inventory
                    // instead of reusing the old one.
                    for (Inventory t : lOldInventory) {
                        if (t.getName().compareTo(payment) == 0) {
                            i = t;
                            break;
                        }
                    }

                    if (i == null) {
                        // no cash inventory yet for this payment, create one
                        i = new Inventory(1);
                        i.setName(payment);
                        // The new inventory is saved before it is used, because getTransaction
                        // looks transactions up by its id.
                        ids.save(context, i, false);
                        // Adding it to lOldInventory stops a second payment with the same name
                        // from creating a duplicate inventory.
                        lOldInventory.add(i);
                    }

                    Declaration d = new Declaration(p);
                    i.setDeclaration(d);

                    lInventory.add(i);
                }
            }
            for (Inventory i : lInventory) {
                Declaration d = i.getDeclaration();
                if (d != null) {
                    //payment
                    d.setSalesAmount(getAmountByPayment(i.getName()).getTotal(),
                            getOpenCashDrawerCount());

                    List<InventoryTransaction> lTransaction = itds.
                            getTransaction(i.getId(), openTime, closeTime);

                    if (lTransaction != null) {
                        // If there are several transactions of type 2 or type 0 in the window, the
                        // last one in list order wins. All other types add up in lOut.
                        for (InventoryTransaction o : lTransaction) {
                            // 2: declaration, 0: float, 1: sales adjustment, others: cash out
                            if (o.getType() == 2) {
                                d.declareTransaction = o;
                                d.setDeclarationAmount(o.getTotalOrderPriceVal());
                            } else if (o.getType() == 0) {
                                d.floatTransaction = o;
                                d.setFloatAmount(o.getTotalOrderPriceVal());
                            } else if (o.getType() == 1) {
                                d.salesTransaction = o;
                            } else {
                                d.lOut.add(o);
                            }
                        }

                        // Must run after every transaction has been sorted, so the cash-out figure
                        // covers all of lOut.
                        d.updateOut();
                    }
                }
            }

            return lInventory;
        } catch (Exception e) {
            DishManager.eventError(TAG, "Encountered " + e.getClass().
                    getSimpleName() + ":" + e.getMessage());

            return null;
        }
    }

    public List<UserCashDrawerCount> getOpenCashDrawerCount() {
        return mOpenCashDrawer;
    }

    int noPax;
    int noTbl;
    /**
     * A running total for one payment name: bill count, gross, bill-level discount and net total.
     * Each field starts at zero, so a payment with no bills reads as 0.
     */
    public class Amount {
        Double amountBillDisc = 0d;
        Double gross = 0d;

        Double total = 0d;
        int no = 0;

        public Amount(){}

        public Double getTotal(){
            return total;
        }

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
    List<UserCashDrawerCount> mOpenCashDrawer = null;

    HashMap<String, List<Order>> hWaiter;
    HashMap<String, List<OrderDetail>> hAgentCode;
    HashMap<String, List<Order>> hCashier;
    HashMap<String, Amount> hPaidDirect;
    HashMap<String, Amount> hPaidIndirect;
    HashMap<String, Amount> hRefundDirect;
    HashMap<String, Amount> hRefundIndirect;

    Summary totalCancelBill;
    Summary totalAdjust;
    Summary totalPaid;
    Summary totalPaid2;
    Summary totalRefund;

    List<Order> lCancelBill;
    List<Order> lOthers;
    List<Order> lPaid;
    List<Order> lPaid2;
    List<Order> lRefund;

    double[] salesByHour;

    List<Inventory> declarationList;
    List<Employee> lEmployee;

    long openTime;
    long closeTime;

    static final String STR_LINE = "\n----------------------------";
    static final String STR_LINE2 = "\n============================";

    /**
     * Size 0 asks for the full text report, with the payment-type sections and, if enabled, the
     * cashier section. Any other size gives only the payment summary.
     */
    public StringBuilder getReportText(int size) {
        StringBuilder sb = new StringBuilder();

        sb.append(getReport_PaymentDetailSummary(false, size));
        if (size == 0) {
            sb.append(getReport_PaymentDetailPaymentType(false, "Payment Type (Direct Revenue)", hPaidDirect, hRefundDirect));
            sb.append("\n" + getReport_PaymentDetailPaymentType(false, "Payment Type (Indirect Revenue)", hPaidIndirect, hRefundIndirect));
            if (PrefManager.getReportSetting(context, "cashier")) {
                sb.append("\n" + getReport_RoleSummary(false, "Cashier", hCashier, true));
            }
        }
        return sb;
    }
    public StringBuilder getReportText_Discount() {
        StringBuilder sb = new StringBuilder();
        sb.append(getReport_PaymentDetailPaymentTypeDiscount(false, hPaidDirect, hPaidIndirect));
        sb.append(getReport_RoleSummaryDiscount(false, "Cashier", hCashier, true));
        return sb;
    }

    /**
     * Receipt numbers are gathered into a set, so orders that share a receipt number count once.
     */
    public HashSet<Long> getOthersOrderNo(){
        HashSet<Long> listOfId = new HashSet<>();
        for(Order order : lOthers){
            listOfId.add(order.getReceiptNo());
        }
        return listOfId;
    }

    public HashSet<Long> getCancelBillOrderNo(){
        HashSet<Long> listOfId = new HashSet<>();
        for(Order order : lCancelBill){
            listOfId.add(order.getReceiptNo());
        }
        return listOfId;
    }

    public StringBuilder getReportAgentText() {
        StringBuilder sb = new StringBuilder();
        sb.append(getReport_RoleSummary2(false, "Agent", hAgentCode, false));
        sb.append(getReport_Role2(false, "Agent", hAgentCode));
        return sb;
    }

    public StringBuilder getReportWaiterText() {
        StringBuilder sb = new StringBuilder();
        sb.append(getReport_RoleSummary(false, "Waiter", hWaiter, false));
        sb.append(getReport_Role(false, "Waiter", hWaiter));
        return sb;
    }

    public StringBuilder getReportHTML(String format, List<OrderDishCount> lDish,
                                       List<InventoryTransactionSummary> lITS,
                                       boolean isSetSalesReport, boolean isVerifyPremiumPlan){

        //Summary
        int iPosfrom = format.indexOf("<!--start-report-summary-->");
        int iPosto = format.indexOf("<!--end-report-summary-->");

        String dividerSummary = "";
        if (!isSetSalesReport && !PrefManager.getReportSetting(context, "summary")) {
            // Both the summary marker and its end marker must be present: if either is missing,
            // indexOf returns -1 and substring throws. The end marker itself is kept, because
            // substring excludes iPosto.
            format = format.replace(format.substring(iPosfrom, iPosto), "");
        } else {
            // The template slice runs from the start marker up to, but not including, the end
            // marker. It is filled and then swapped back in with String.replace, which changes
            // every copy of that exact text, not just the first.
            dividerSummary = format.substring(iPosfrom, iPosto);
            StringBuilder divider = getReportSummary(dividerSummary, lDish, lITS, true);
            format = format.replace(dividerSummary, divider);
        }

        //Sale by hour
        iPosfrom = format.indexOf("<!--start-sale-by-hour-table-->");
        iPosto = format.indexOf("<!--end-sale-by-hour-table-->");

        String dividerSaleByHour = "";
        if (!isSetSalesReport && !PrefManager.getReportSetting(context, "sales")) {
            // When the sales setting is off and isSetSalesReport is false, the whole sales-by-hour
            // slice is removed. This still needs both markers to be in the template.
            format = format.replace(format.substring(iPosfrom, iPosto), "");
        } else {
            dividerSaleByHour = format.substring(iPosfrom, iPosto);
            StringBuilder divider = getReportHTMLSalesByHour(dividerSaleByHour);
            format = format.replace(dividerSaleByHour, divider);
        }

        // On the premium-check path, only the summary and sales-by-hour sections are filled. The
        // order-detail slice is removed, and the error-message placeholder gets a notice instead.
        // The payment, role, declaration, drawer and employee markers are left as they are.
        if (isVerifyPremiumPlan){
            //Order detail
            iPosfrom = format.indexOf("<!--start-order-detail-report-->");
            iPosto = format.indexOf("<!--end-order-detail-report-->");
            // This path needs the order-detail markers to be in the template, or substring throws.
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
            iPosto = format.indexOf("<!--end-paid-order-table-->");

            String dividerPaidOrder = "";
            // The two paid-order tables and the direct and indirect payment-type tables all hang
            // on the same "payment" setting. They are shown or removed together.
            if (!isSetSalesReport && !PrefManager.getReportSetting(context, "payment")) {
                format = format.replace(format.substring(iPosfrom, iPosto), "");
            } else {
                dividerPaidOrder = format.substring(iPosfrom, iPosto);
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
                StringBuilder divider = getReportPaymentDetailSummary2(dividerPaidOrder2, lDish, true);
                format = format.replace(dividerPaidOrder2, divider);
            }

            //--direct payment type--
            iPosfrom = format.indexOf("<!--start-direct-payment-type-table-->");
            iPosto = format.indexOf("<!--end-direct-payment-type-table-->");

            String direct = "";
            if (!isSetSalesReport && !PrefManager.getReportSetting(context, "payment")) {
                format = format.replace(format.substring(iPosfrom, iPosto), "");
            } else {
                direct = format.substring(iPosfrom, iPosto);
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
                StringBuilder indirectByPayment = getReportPaymentDetailPaymentType(indirect, true, "indirect", hPaidIndirect, hRefundIndirect);
                // replace indirect
                format = format.replace(indirect, indirectByPayment);
            }

            //-- end payment --

            //PAID ORDER LIST
            String divider = "";
            // The paid, refund and pending/cancel order lists are filled or removed together,
            // based on the "order" setting. Unlike the sections above, isSetSalesReport does not
            // force them on.
            if (PrefManager.getReportSetting(context, "order")) {
                iPosfrom = format.indexOf("<!--start-paid-orders-table-->");
                iPosto = format.indexOf("<!--end-paid-orders-table-->");
                divider = format.substring(iPosfrom, iPosto);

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
            if (PrefManager.getReportSetting(context, "cashier")) {
                iPosfrom = format.indexOf("<!--start-cashier-sales-table-->");
                iPosto = format.indexOf("<!--end-cashier-sales-table-->");
                divider = format.substring(iPosfrom, iPosto);
                StringBuilder cashierSales = getReportRoleSummary(divider, true, "cashier", hCashier, true);
                format = format.replace(divider, cashierSales);
            } else {
                iPosfrom = format.indexOf("<!--start-cashier-sales-table-->");
                iPosto = format.indexOf("<!--end-cashier-sales-table-->");
                format = format.replace(format.substring(iPosfrom, iPosto), "");
            }

            //WAITER SALES TABLE
            if (PrefManager.getReportSetting(context, "waiter")) {

                iPosfrom = format.indexOf("<!--start-waiter-sales-table-->");
                iPosto = format.indexOf("<!--end-waiter-sales-table-->");
                // This reuses dividerSummary only as a scratch variable. The summary section was
                // already substituted earlier.
                dividerSummary = format.substring(iPosfrom, iPosto);
                StringBuilder waiterReport = getReportRoleSummary(dividerSummary, true, "waiter", hWaiter, false);
                format = format.replace(dividerSummary, waiterReport);

                iPosfrom = format.indexOf("<!--start-waiter-sales-detail-table-->");
                iPosto = format.indexOf("<!--end-waiter-sales-detail-table-->");
                divider = format.substring(iPosfrom, iPosto);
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

                iPosfrom = format.indexOf("<!--start-agent-sales-table-->");
                iPosto = format.indexOf("<!--end-agent-sales-table-->");
                dividerSummary = format.substring(iPosfrom, iPosto);
                StringBuilder agentReport = getReportRoleSummary2(dividerSummary, true, "agent", hAgentCode, false);
                format = format.replace(dividerSummary, agentReport);

                iPosfrom = format.indexOf("<!--start-agent-sales-detail-table-->");
                iPosto = format.indexOf("<!--end-agent-sales-detail-table-->");
                divider = format.substring(iPosfrom, iPosto);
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
            iPosto = format.indexOf("<!--end-declaration-table-->");
            String divDeclaration = format.substring(iPosfrom, iPosto);
            // A null declaration list, which getDeclaration returns after an error, and an empty
            // list both remove the declaration section.
            if (declarationList != null && !declarationList.isEmpty()) {
                StringBuilder declaration = getReportDeclarationSummary(divDeclaration, declarationList);
                format = format.replace(divDeclaration, declaration);
            } else {
                format = format.replace(divDeclaration, "");
            }

            //open drawer
            iPosfrom = format.indexOf("<!--start-open-cashdrawer-table-->");
            iPosto = format.indexOf("<!--end-open-cashdrawer-table-->");
            divDeclaration = format.substring(iPosfrom, iPosto);
            // This check only guards an empty slice between the drawer markers. A missing marker
            // would already have thrown in substring.
            if (divDeclaration != null && !divDeclaration.isEmpty()) {
                if (mOpenCashDrawer != null && !mOpenCashDrawer.isEmpty()) {
                    StringBuilder drawerReport = getReportOpenDrawerSummary(divDeclaration, mOpenCashDrawer);
                    format = format.replace(divDeclaration, drawerReport);
                } else {
                    format = format.replace(divDeclaration, "");
                }
            }

            //Employee
            iPosfrom = format.indexOf("<!--start-employee-table-->");
            iPosto = format.indexOf("<!--end-employee-table-->");
            divDeclaration = format.substring(iPosfrom, iPosto);
            if (lEmployee != null && !lEmployee.isEmpty()) {
                StringBuilder employee = getEmployeeSummary(divDeclaration, lEmployee);
                format = format.replace(divDeclaration, employee);
            } else {
                format = format.replace(divDeclaration, "");
            }
        }

        return new StringBuilder(format);
    }

    // Daily Report
    public StringBuilder getReportHTML(List<OrderDishCount> lDish,
                                       List<InventoryTransactionSummary> lITS,
                                       boolean isSetSalesReport,
                                       boolean isVerifyPremiumPlan) {
        StringBuilder sb = new StringBuilder();

        if (isSetSalesReport || PrefManager.getReportSetting(context, "summary")) {
            sb.append(HTMLWriter.addHeader1("Report Summary"));
            sb.append(getReportSummary(lDish, lITS, true));
        }

        CharSequence divider;
        if (isSetSalesReport || PrefManager.getReportSetting(context, "sales")) {
            divider = HTMLWriter.addHeader1("Sales by Hour");
            sb.append(divider);
            sb.append(getReportHTML_SalesByHour());
        }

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
            if (isSetSalesReport || PrefManager.getReportSetting(context, "payment")) {
                divider = HTMLWriter.addHeader1("Payment Details");
                sb.append(divider);
                sb.append(getReport_PaymentDetailSummary(true, 0));

                divider = getReport_PaymentDetailPaymentType(true, "Payment Type (Direct Revenue)", hPaidDirect, hRefundDirect);
                sb.append(divider);

                divider = getReport_PaymentDetailPaymentType(true, "Payment Type (Indirect Revenue)", hPaidIndirect, hRefundIndirect);
                sb.append(divider);
            }

            if (PrefManager.getReportSetting(context, "order")) {
                sb.append(HTMLWriter.addHeader1("Order Details"));
                divider = HTMLWriter.addTablePaidOrderList(context, "Paid Order", lPaid);
                sb.append(divider);

                divider = HTMLWriter.addTableRefundOrderList(context, "Refund Order", lRefund);
                sb.append(divider);

                divider = HTMLWriter.addTableProgressOrderList(context, "Others Order", lOthers);
                sb.append(divider);
            }

            if (PrefManager.getReportSetting(context, "cashier")) {
                sb.append(getReport_RoleSummary(true, "Cashier", hCashier, true));
            }

            if (PrefManager.getReportSetting(context, "waiter")) {
                sb.append(getReport_RoleSummary(true, "Waiter", hWaiter, false));
                sb.append(getReport_Role(true, "Waiter", hWaiter));
            }

            if (PrefManager.getReportSetting(context, "agent")) {
                sb.append(getReport_RoleSummary2(true, "Agent", hAgentCode, false));
                sb.append(getReport_Role2(true, "Agent", hAgentCode));
            }
        }

        return sb;
    }
}
