/*
 * Builds sales, top-item, inventory and device-filtered reports for one time range and an optional
 * shift number, either as HTML from a stored template or as plain text for printers. An instance
 * keeps the range as t1 and t2. It loads paid orders, ordered items, inventory transactions and
 * stock consumption through DishManager's order data source only when first needed, then caches
 * them, so several report methods on one instance share a single load. Calling refresh, or
 * getManager with a different range, clears that cache. The HTML methods cut marked blocks out of
 * the static template set by setTemplate, and fall back to built-in headers when no template is
 * set or a marker lookup throws. TotalSummary turns one paid or refunded order into money totals
 * that can be summed.
 */
package com.welnetia.sdk.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Consumption;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryTransactionSummary;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDishes;
import com.welnetia.sdk.setting.PrefManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportLocal {
    /**
     * Start and end instants in milliseconds, copied from calFrom and calTo by refresh. Every
     * loader and report builder reads these rather than the Calendar fields.
     */
    long t1;
    long t2;
    private static final String TAG = "ReportLocal";

    /**
     * Caches for the current range: null means not loaded yet, and refresh sets all four back to
     * null. The inventory and consumption caches stay null on a client device, because their
     * getters skip loading there.
     */
    List<Order> lPaidOrderReport = null;
    OrderDishes lItemsReport = null;
    List<InventoryTransactionSummary> lInventoryTransactionReport = null;
    List<Consumption.StockConsumption> lConsumptionReport = null;
    /**
     * Copies of the range, kept so that getManager can compare a requested range against the
     * cached one by millisecond value.
     */
    Calendar calendar;
    Calendar endCalendar;
    /**
     * A negative value means a daily report: titles say Daily and paid orders are loaded with
     * cashOnly false. A value of zero or above is printed as the shift number, and orders are then
     * loaded with cashOnly true.
     */
    long shiftReportIndex;
    DishManager dishManager;

    /**
     * Creates an instance with no range: t1, t2 and the shift index stay zero and the calendars
     * stay null until refresh is called. Because the calendars are null, getManager never reuses
     * such an instance.
     */
    public ReportLocal(DishManager dishMgr) {
        this.dishManager = dishMgr;
    }

    public ReportLocal(DishManager dishMgr, Calendar calFrom,
                       Calendar calTo, long shiftIndex) {
        this.dishManager = dishMgr;
        // refresh reads calFrom and calTo at once, so this constructor needs both calendars to be
        // non-null.
        refresh(calFrom, calTo, shiftIndex);
    }

    /**
     * Returns this instance, with its caches intact, only when the shift index and both instants
     * match those stored by the last refresh. Any difference yields a fresh instance that loads
     * its own data. For example, a second call with the same day and shift -1 reuses the orders
     * already loaded.
     */
    public ReportLocal getManager(Calendar calFrom,
                                  Calendar calTo, long shiftIndex) {
        if (calFrom == null || calTo == null)
            return new ReportLocal(dishManager, calFrom, calTo, shiftIndex);
        else if (shiftIndex == this.shiftReportIndex
                && this.calendar != null && this.endCalendar != null
                && calFrom.getTimeInMillis() == this.calendar.getTimeInMillis()
                && calTo.getTimeInMillis() == this.endCalendar.getTimeInMillis())
            return this;
        else
            return new ReportLocal(dishManager, calFrom, calTo, shiftIndex);
    }

    /**
     * Copies the instants rather than keeping the callers' Calendar objects, so later changes to
     * those objects cannot shift the cached range. The cached item, inventory, paid-order and
     * consumption lists are dropped so the next getter reloads them for the new range.
     */
    public void refresh(Calendar calFrom,
                        Calendar calTo, long shiftIndex) {
        this.calendar = Calendar.getInstance();
        this.calendar.setTimeInMillis(calFrom.getTimeInMillis());
        this.endCalendar = Calendar.getInstance();
        this.endCalendar.setTimeInMillis(calTo.getTimeInMillis());

        // t1 takes calFrom and t2 takes calTo. The report helper classes and the inventory query
        // receive them in the order t2, t1.
        t1 = calFrom.getTimeInMillis();
        t2 = calTo.getTimeInMillis();
        this.shiftReportIndex = shiftIndex;

        lItemsReport = null;
        lInventoryTransactionReport = null;
        lPaidOrderReport = null;
        lConsumptionReport = null;
    }

    private OrderDishes getItemReport() {
        // Loads all ordered items for the range once, with cashOnly false, and serves later calls
        // from the cache. The consumption and sales reports read this same object.
        if (lItemsReport == null)
            lItemsReport = getDishes(t1, t2, false);

        return lItemsReport;
    }

    public List<Order> getPaidOrderReport() {
        if (lPaidOrderReport == null) {
            // The shift index decides the cashOnly flag: -1 passes false, while a shift number
            // such as 3 passes true.
            if (shiftReportIndex < 0)
                lPaidOrderReport = getOrder(t1, t2, false);
            else
                lPaidOrderReport = getOrder(t1, t2, true);
        }
        return lPaidOrderReport;
    }

    private List<InventoryTransactionSummary> getInventoryReport() {
        // On a client device nothing is loaded, and the cached value is returned as it stands; it
        // is null after refresh, so callers must accept null there. Otherwise transactions are
        // listed once with a null inventory list, whereas getStockListText passes a caller's list
        // instead.
        if (!PrefManager.isClient() && lInventoryTransactionReport == null)
            lInventoryTransactionReport = InventoryTransactionSummary.list(dishManager, null, t2, t1);
        return lInventoryTransactionReport;
    }

    private List<Consumption.StockConsumption> getConsumptionReport() {
        if (!PrefManager.isClient() && lConsumptionReport == null) {
            // Consumption is derived from the item report, so this also triggers the item load if
            // it has not run yet. generate is called before list, and the listed result is what
            // gets cached.
            Consumption consumption = new Consumption(dishManager, getItemReport().getConsumption());
            consumption.generate();
            lConsumptionReport = consumption.list();
        }
        return lConsumptionReport;
    }

    public OrderDishes getDishes(long t1, long t2, boolean cashOnly) {
        // Queries the order data source directly, with no caching. getItemReport caches one call
        // of this with cashOnly false, while getTopDishesSummaryText calls it fresh with cashOnly
        // true.
        return dishManager.getOrderDataSource().getItems(t1, t2, cashOnly);
    }

    public List<Order> getOrder(long t1, long t2, boolean cashOnly) {
        // An uncached query like getDishes; getPaidOrderReport caches its result.
        return dishManager.getOrderDataSource().getOrderByTime(t1, t2, cashOnly);
    }

    /**
     * Shared by every instance, so one setTemplate call affects all later HTML reports. A null or
     * empty value makes each HTML method use its built-in header layout instead.
     */
    static String template = null;

    /**
     * Stores the report template, removing the table sorter section when report javascript is disabled.
     *
     * @return true, if report javascript is enabled.
     */
    public boolean setTemplate(Context context, String temp) {

        if (!PrefManager.getReportJavascript(context)) {
            // With report javascript off, the text from the start marker up to, but not including,
            // the end marker is removed, so the end marker stays behind. Both markers must be
            // present, with the start first; otherwise substring throws and the template is not
            // stored. replace removes every copy of that text, not only the first.
            int a = temp.indexOf("<!--" + "START-TABLE-SORTER" + "-->");
            int b = temp.indexOf("<!--" + "END-TABLE-SORTER" + "-->");
            temp = temp.replace(temp.substring(a, b), "");
        }
        // Line breaks are removed so the stored template is a single line. The marker searches and
        // block replacements in the report methods then work on that form.
        temp = temp.replace("\n", "");
        temp = temp.replace("\r", "");
        template = temp;
        // Returns the same preference checked above, which tells the caller whether the sorter
        // block was kept.
        return PrefManager.getReportJavascript(context);
    }

    /**
     * Returns the inventory part of the HTML report, with three outcomes. Client devices get a
     * not-available note; a plan whose inventory value is 1 gets the stock tables; any other plan
     * value gets a plan notice. The template path fills marked blocks. The fallback paths, used
     * after any exception or when no template is set, build the headers and tables with HTMLWriter
     * and include no consumption table.
     */
    public String getInventorySummary() {
        String html;
        if (!TextUtils.isEmpty(template)) {
            try {
                int a = template.indexOf("<!--" + "start-inventory-summary-report" + "-->");
                int b = template.indexOf("<!--" + "end-inventory-summary-report" + "-->");
                // The section runs from the start marker up to, but not including, the end marker.
                // Missing markers make substring throw, which sends control to the built-in layout
                // in the catch block.
                String template2 = template.substring(a, b);

                StringBuilder summaryReport = new StringBuilder();
                if (PrefManager.isClient()) {
                    a = template2.indexOf("<!--" + "start-stock-take-title" + "-->");
                    b = template2.indexOf("<!--" + "end-stock-take-title" + "-->");
                    // On a client the title block is replaced by a notice and both table blocks
                    // are emptied, matching getInventoryReport, which loads nothing on a client.
                    template2 = template2.replace(template2.substring(a, b), "<p>Not available on Client device.</p>");

                    a = template2.indexOf("<!--" + "start-stock-take-table" + "-->");
                    b = template2.indexOf("<!--" + "end-stock-take-table" + "-->");
                    template2 = template2.replace(template2.substring(a, b), "");

                    a = template2.indexOf("<!--" + "start-stock-summary-table" + "-->");
                    b = template2.indexOf("<!--" + "end-stock-summary-table" + "-->");
                    template2 = template2.replace(template2.substring(a, b), "");

                    summaryReport.append(template2);
                } else {
                    // Only an inventory plan value of 1 fills the stock tables; every other value
                    // shows the plan notice instead.
                    if (MyPlan.getPlanInventory(dishManager.getApplicationContext()) == 1) {
                        //Stock Take
                        a = template2.indexOf("<!--" + "start-stock-take-table" + "-->");
                        b = template2.indexOf("<!--" + "end-stock-take-table" + "-->");
                        // Each marked block is handed to HTMLWriter as its own small template, and
                        // the returned HTML replaces it in the section. The stock take and stock
                        // summary blocks both use the same cached inventory list, which is loaded
                        // on first use.
                        template2 = template2.replace(template2.substring(a, b),
                                HTMLWriter.addTableStockTake(template2.substring(a, b),
                                        dishManager.getApplicationContext(), "", getInventoryReport()));

                        //Consumption Summary
                        a = template2.indexOf("<!--" + "start-consumption-table" + "-->");
                        b = template2.indexOf("<!--" + "end-consumption-table" + "-->");
                        // Building the consumption table triggers the item load and the
                        // consumption calculation on first use.
                        template2 = template2.replace(template2.substring(a, b),
                                HTMLWriter.addTableConsumption(template2.substring(a, b),
                                        dishManager.getApplicationContext(), getConsumptionReport()));

                        //Stock Summary
                        a = template2.indexOf("<!--" + "start-stock-summary-table" + "-->");
                        b = template2.indexOf("<!--" + "end-stock-summary-table" + "-->");
                        template2 = template2.replace(template2.substring(a, b),
                                HTMLWriter.addTableStockSummary(template2.substring(a, b),
                                        dishManager.getApplicationContext(), "", getInventoryReport()));

                        summaryReport.append(template2);
                    } else {
                        a = template2.indexOf("<!--" + "start-stock-take-title" + "-->");
                        b = template2.indexOf("<!--" + "end-stock-take-title" + "-->");
                        // Without the inventory plan, the title becomes a notice and the two stock
                        // tables are emptied. The consumption block is left as the template has
                        // it.
                        template2 = template2.replace(template2.substring(a, b), "<p>The requested service (Inventory) is not available on existing plan.</p>");

                        a = template2.indexOf("<!--" + "start-stock-take-table" + "-->");
                        b = template2.indexOf("<!--" + "end-stock-take-table" + "-->");
                        template2 = template2.replace(template2.substring(a, b), "");

                        a = template2.indexOf("<!--" + "start-stock-summary-table" + "-->");
                        b = template2.indexOf("<!--" + "end-stock-summary-table" + "-->");
                        template2 = template2.replace(template2.substring(a, b), "");

                        summaryReport.append(template2);
                    }
                }
                return summaryReport.toString();

            } catch (Exception e) {
                // Reached when any marker lookup or table build throws. The section is rebuilt
                // without the template, so a template lacking the inventory markers still yields a
                // usable inventory section.
                StringBuilder summaryReport = new StringBuilder();
                // The heading comes from HTMLWriter, because no template section is used on this
                // path.
                summaryReport.append(HTMLWriter.addHeader1("Inventory Details"));

                if (PrefManager.isClient())
                    summaryReport.append("<p>Not available on Client device.</p>");
                else {
                    if (MyPlan.getPlanInventory(dishManager.getApplicationContext()) == 1) {
                        //Stock Take
                        html = HTMLWriter.addTableStockTake(dishManager.getApplicationContext(), "Stock Take", getInventoryReport());
                        summaryReport.append(html);

                        //Stock Summary
                        html = HTMLWriter.addTableStockSummary(dishManager.getApplicationContext(), "Stock Summary", getInventoryReport());
                        summaryReport.append(html);
                    } else {
                        summaryReport.append("<p>The requested service (Inventory) is not available on existing plan.</p>");
                    }
                }
                return summaryReport.toString();
            }
        } else {
            // With no template stored, this builds the same layout as the catch block above, so a
            // missing template and a broken one print the same inventory section.
            StringBuilder summaryReport = new StringBuilder();
            summaryReport.append(HTMLWriter.addHeader1("Inventory Details"));

            if (PrefManager.isClient())
                summaryReport.append("<p>Not available on Client device.</p>");
            else {
                if (MyPlan.getPlanInventory(dishManager.getApplicationContext()) == 1) {
                    //Stock Take
                    html = HTMLWriter.addTableStockTake(dishManager.getApplicationContext(), "Stock Take", getInventoryReport());
                    summaryReport.append(html);

                    //Stock Summary
                    html = HTMLWriter.addTableStockSummary(dishManager.getApplicationContext(), "Stock Summary", getInventoryReport());
                    summaryReport.append(html);
                } else {
                    summaryReport.append("<p>The requested service (Inventory) is not available on existing plan.</p>");
                }
            }
            return summaryReport.toString();
        }
    }

    /**
     * Builds the HTML top-items report from the sales-summary section of the template. It then
     * strips the category, prepare station, promotion and sales details blocks from the generated
     * HTML, so only the top items remain. If any of those four markers is missing from the output,
     * substring throws and the whole report is rebuilt in the fallback layout.
     */
    public StringBuilder getTopDishesSummary() {
        if (!TextUtils.isEmpty(template)) {
            try {
                int a = template.indexOf("<!--" + "start-sales-summary-report" + "-->");
                int b = template.indexOf("<!--" + "end-sales-summary-report" + "-->");
                String template2 = template.substring(a, b);

                // The cached item report is shared. Null is passed for the two order-number lists
                // that getSalesSummary supplies from ReportDailySales.
                ReportDailyTopDishes topDishes = new ReportDailyTopDishes(this.dishManager.getApplicationContext(),
                        getItemReport(), null, null, this.t2, this.t1);

                //REPORT TITLE
                Calendar currentCalendar1 = Calendar.getInstance();
                currentCalendar1.setTimeInMillis(t1);
                // The end label is t1 less one minute. For example, a t1 of 00:00 is printed as
                // 23:59 on the previous day.
                currentCalendar1.add(Calendar.MINUTE, -1);
                String dateTime = "(" + HTMLWriter.getDateTimeFormatter().format(new Date(this.t2))
                        + " to " + HTMLWriter.getDateTimeFormatter().format(currentCalendar1.getTime()) + ")";
                // The title date comes from t2, the instant copied from calTo.
                String contentTitle = "Report " + HTMLWriter.getDateFormatter().format(new Date(this.t2));
                template2 = template2.replace("<!--report-title-->", contentTitle);
                template2 = template2.replace("<!--report-device-name-->", PrefManager.getDeviceName(dishManager.getApplicationContext()));
                template2 = template2.replace("<!--report-date-time-->", dateTime);

                //REPORT BODY
                StringBuilder summary = topDishes.getReportHTML(template2, false);

                // The four removals below search the HTML returned by getReportHTML, so that
                // output must keep each start and end marker.
                String teString = summary.toString();

                //REMOVE CATEGORY TABLE
                a = teString.indexOf("<!--" + "start-category-table" + "-->");
                b = teString.indexOf("<!--" + "end-category-table" + "-->");
                String category = teString.substring(a, b);
                // replace drops every copy of the block text, while the end marker itself stays in
                // the output.
                teString = teString.replace(category, "");

                //REMOVE PREPARE STATION TABLE
                a = teString.indexOf("<!--" + "start-prepare-station-table" + "-->");
                b = teString.indexOf("<!--" + "end-prepare-station-table" + "-->");
                String station = teString.substring(a, b);
                teString = teString.replace(station, "");

                //REMOVE PROMOTION TABLE
                a = teString.indexOf("<!--" + "start-promotion-table" + "-->");
                b = teString.indexOf("<!--" + "end-promotion-table" + "-->");
                String promotion = teString.substring(a, b);
                teString = teString.replace(promotion, "");

                //REMOVE SALES DETAILS
                a = teString.indexOf("<!--" + "start-sales-details" + "-->");
                b = teString.indexOf("<!--" + "end-sales-details" + "-->");
                String sales = teString.substring(a, b);
                teString = teString.replace(sales, "");

                // A new builder is returned, so callers can append to it without touching the
                // stored template.
                return new StringBuilder(teString);

            } catch (Exception e) {
                // Fallback on any failure above: the heading is built inline, and the top-dishes
                // helper writes its own HTML without a template.
                ReportDailyTopDishes topDishes = new ReportDailyTopDishes(this.dishManager.getApplicationContext(),
                        getItemReport(), null, null, this.t2, this.t1);
                StringBuilder summary = new StringBuilder();
                Calendar currentCalendar1 = Calendar.getInstance();
                currentCalendar1.setTimeInMillis(t1);
                currentCalendar1.add(Calendar.MINUTE, -1);

                summary.append(HTMLWriter.addHeader("Report<br/>" + HTMLWriter.getDateFormatter().format(new Date(t2))
                        + "<br/>(" + HTMLWriter.getDateTimeFormatter().format(new Date(t2)) + " to "
                        + HTMLWriter.getDateTimeFormatter().format(currentCalendar1.getTime()) + ")"));
                summary.append(topDishes.getReportHTML(false));
                return summary;
            }
        } else {
            ReportDailyTopDishes topDishes = new ReportDailyTopDishes(this.dishManager.getApplicationContext(),
                    getItemReport(), null, null, this.t2, this.t1);
            StringBuilder summary = new StringBuilder();
            Calendar currentCalendar1 = Calendar.getInstance();
            currentCalendar1.setTimeInMillis(t1);
            currentCalendar1.add(Calendar.MINUTE, -1);

            summary.append(HTMLWriter.addHeader("Report<br/>" + HTMLWriter.getDateFormatter().format(new Date(t2))
                    + "<br/>(" + HTMLWriter.getDateTimeFormatter().format(new Date(t2)) + " to "
                    + HTMLWriter.getDateTimeFormatter().format(currentCalendar1.getTime()) + ")"));
            summary.append(topDishes.getReportHTML(false));
            return summary;
        }
    }

    public StringBuilder getDeviceInfo() {
        StringBuilder deviceInfo = new StringBuilder();
        // Returns an empty builder when no device name is set, so text reports then start directly
        // with their title line.
        String devicesName = PrefManager.getDeviceName(dishManager.getApplicationContext());
        if (!TextUtils.isEmpty(devicesName))
            deviceInfo.append("Device Name: " + devicesName + "\n");
        return deviceInfo;
    }

    public StringBuilder getTopDishesSummaryText(int bit) {
        // bit sets TextWriter's column count, which is static and stays in force for later text
        // output. Items are queried again with cashOnly true instead of using the cached item
        // report, so this report can differ from the HTML top-items report for the same range.
        TextWriter.setNumCol(bit);
        OrderDishes item = getDishes(this.t1, this.t2, true);
        ReportDailyTopDishes topDishes = new ReportDailyTopDishes(this.dishManager.getApplicationContext(),
                item, null, null, this.t2, this.t1);
        StringBuilder summary = new StringBuilder();
        Calendar currentCalendar1 = Calendar.getInstance();
        currentCalendar1.setTimeInMillis(t1);
        currentCalendar1.add(Calendar.MINUTE, -1);
        summary.append(getDeviceInfo());
        summary.append("\n\nTop Items\n" + HTMLWriter.getDateFormatter().format(new Date(t2)) + " ("
                + HTMLWriter.getDateTimeFormatter().format(new Date(t2)) + " to "
                + HTMLWriter.getDateTimeFormatter().format(currentCalendar1.getTime()) + ")\n");
        summary.append(topDishes.getReportText_Top());
        return summary;
    }

    /**
     * Reads the whole stream as text in 4096-character chunks. The reader is not closed here, so
     * the stream is left open for the caller. An unknown charset name makes the InputStreamReader
     * constructor throw UnsupportedEncodingException, which is an IOException.
     */
    public String getStringFromInputStream(InputStream stream, String charsetName)
            throws IOException {
        int n;
        InputStreamReader reader;
        int bufferSize = 1024 * 4;
        char[] buffer = new char[bufferSize];
        reader = new InputStreamReader(stream, charsetName);
        StringWriter writer = new StringWriter();

        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }
        return writer.toString();
    }

    public ReportDailySales getDailyReportSales() {
        // Wraps the cached paid orders in a new ReportDailySales on each call; the order list
        // itself is shared, not reloaded.
        return new ReportDailySales(this.dishManager.getApplicationContext(),
                getPaidOrderReport(),
                this.t2, this.t1);
    }

    /**
     * Builds the HTML sales summary for the whole range, merging in item counts and inventory
     * data. withPrice and inventoryOnly are passed through to ReportDailySales, and inventoryOnly
     * also skips the promotion section.
     */
    public StringBuilder getSalesSummary(boolean withPrice, boolean inventoryOnly) {
        // sales is built first because the promotion helper takes its other-order and
        // cancelled-bill numbers.
        ReportDailySales sales = new ReportDailySales(this.dishManager.getApplicationContext(),
                getPaidOrderReport(), this.t2, this.t1);
        ReportDailyTopDishes promotion = new ReportDailyTopDishes(this.dishManager.getApplicationContext(),
                getItemReport(), sales.getOthersOrderNo(), sales.getCancelBillOrderNo(), this.t2, this.t1);
        if (!TextUtils.isEmpty(template)) {
            try {
                int a = template.indexOf("<!--" + "start-sales-summary-report" + "-->");
                int b = template.indexOf("<!--" + "end-sales-summary-report" + "-->");
                String template2 = template.substring(a, b);
                Calendar currentCalendar2 = Calendar.getInstance();
                currentCalendar2.setTimeInMillis(t1);
                currentCalendar2.add(Calendar.MINUTE, -1);
                String contentTitle;

                // A negative shift index gives the daily title; otherwise the title carries the
                // shift number, for example Shift Report #2.
                if (shiftReportIndex < 0) {
                    String dateTime = "(" + HTMLWriter.getDateTimeFormatter().format(new Date(this.t2))
                            + " to " + HTMLWriter.getDateTimeFormatter().format(currentCalendar2.getTime()) + ")";
                    contentTitle = "Daily Sales Summary Report";
                    template2 = template2.replace("<!--report-title-->", contentTitle);
                    template2 = template2.replace("<!--report-device-name-->", PrefManager.getDeviceName(dishManager.getApplicationContext()));
                    template2 = template2.replace("<!--report-date-time-->", dateTime);
                } else {
                    String dateTime = "(" + HTMLWriter.getDateTimeFormatter().format(new Date(t2)) + " to "
                            + HTMLWriter.getDateTimeFormatter().format(currentCalendar2.getTime()) + ")";
                    contentTitle = "Shift Report #" + shiftReportIndex;
                    template2 = template2.replace("<!--report-title-->", contentTitle);
                    template2 = template2.replace("<!--report-device-name-->", PrefManager.getDeviceName(dishManager.getApplicationContext()));
                    template2 = template2.replace("<!--report-date-time-->", dateTime);
                }

                // getPaid is called on the cached item report. getInventoryReport returns null on
                // a client device, and ReportDailySales receives that null as it is.
                StringBuilder summary = sales.getReportHTML(template2,
                        getItemReport().getPaid().listOrderDishCount(), getInventoryReport(), withPrice, inventoryOnly);
                String teString = summary.toString();

                // The promotion helper writes into the HTML that the sales helper produced, so
                // this step must run after the sales body.
                if (inventoryOnly == false)
                    teString = promotion.getReportHTML(teString, true).toString();

                return new StringBuilder(teString);
            } catch (Exception e) {
                // Any failure in the template path restarts the report in the built-in layout. The
                // sales and promotion helpers built before the try block are reused.
                StringBuilder summary = new StringBuilder();
                Calendar currentCalendar1 = Calendar.getInstance();
                currentCalendar1.setTimeInMillis(t1);
                currentCalendar1.add(Calendar.MINUTE, -1);

                if (shiftReportIndex < 0)
                    summary.append(HTMLWriter.addHeader("Daily Sales Report (Summary)<br/>("
                            + HTMLWriter.getDateTimeFormatter().format(new Date(this.t2)) + " to "
                            + HTMLWriter.getDateTimeFormatter().format(currentCalendar1.getTime()) + ")"));
                else
                    summary.append(HTMLWriter.addHeader("Shift Report #" + shiftReportIndex + "<br/>("
                            + HTMLWriter.getDateTimeFormatter().format(new Date(this.t2)) + " to "
                            + HTMLWriter.getDateTimeFormatter().format(currentCalendar1.getTime()) + ")"));

                summary.append(sales.getReportHTML(getItemReport().getPaid().listOrderDishCount(),
                        getInventoryReport(), withPrice, inventoryOnly));
                if (!inventoryOnly)
                    summary.append(promotion.getReportHTML(true));
                return summary;
            }
        } else {
            StringBuilder summary = new StringBuilder();
            Calendar currentCalendar1 = Calendar.getInstance();
            currentCalendar1.setTimeInMillis(t1);
            currentCalendar1.add(Calendar.MINUTE, -1);

            if (shiftReportIndex < 0)
                summary.append(HTMLWriter.addHeader("Daily Sales Report (Summary)<br/>("
                        + HTMLWriter.getDateTimeFormatter().format(new Date(this.t2)) + " to "
                        + HTMLWriter.getDateTimeFormatter().format(currentCalendar1.getTime()) + ")"));
            else
                summary.append(HTMLWriter.addHeader("Shift Report #" + shiftReportIndex + "<br/>("
                        + HTMLWriter.getDateTimeFormatter().format(new Date(this.t2)) + " to "
                        + HTMLWriter.getDateTimeFormatter().format(currentCalendar1.getTime()) + ")"));

            summary.append(sales.getReportHTML(getItemReport().getPaid().listOrderDishCount(),
                    getInventoryReport(), withPrice, inventoryOnly));
            if (!inventoryOnly)
                summary.append(promotion.getReportHTML(true));
            return summary;
        }
    }

    /**
     * HTML sales summary restricted to orders from the listed devices; an empty devices string
     * leaves the order list empty. Unlike the other HTML methods, it has no built-in layout. Any
     * exception, including one from a null template, is logged through DishManager.eventError, and
     * its text is returned as the report.
     */
    public StringBuilder getSalesSummary(String devices, boolean withPrice, boolean inventoryOnly, String devicesName) {
        List<Order> orders = new ArrayList<Order>();

        if (!TextUtils.isEmpty(devices)) {
            // For each paid order, the first detail whose status equals the order's current status
            // supplies the device id recorded under that status name. The loop stops at that
            // detail whether or not it matches. devices is matched by substring, so a devices
            // value of D1,D2 keeps an order from D2, and also one from D, since contains finds it.
            for (Order order : getPaidOrderReport()) {
                int lastStatus = order.getStatus();
                String statusName = OrderDetail.convertStatusToString(lastStatus);
                for (OrderDetail od : order.getAll(false))
                    if (od.getStatus() == lastStatus) {
                        String deviceId = od.getDevice(statusName);
                        if (!TextUtils.isEmpty(deviceId)&& devices.contains(deviceId))
                            orders.add(order);
                        break;
                    }
            }
        }

        ReportDailySales sales = new ReportDailySales(this.dishManager.getApplicationContext(),
                orders, this.t2, this.t1);
        try {
            int a = template.indexOf("<!--" +
                    "start-sales-summary-report" + "-->");
            int b = template.indexOf("<!--" +
                    "end-sales-summary-report" + "-->");
            String template2 = template.substring(a, b);

            Calendar currentCalendar2 = Calendar.getInstance();
            currentCalendar2.setTimeInMillis(t1);
            currentCalendar2.add(Calendar.MINUTE, -1);

            if (shiftReportIndex < 0) {
                String dateTime = "(" + HTMLWriter.getDateTimeFormatter().format(new Date(this.t2))
                        + " to " + HTMLWriter.getDateTimeFormatter().format(currentCalendar2.getTime()) + ")";
                String templateTitle;
                // An empty devicesName means this device's own report, titled with the stored
                // device name. Otherwise the names passed in are shown as a consolidated report.
                if (TextUtils.isEmpty(devicesName)) {
                    templateTitle = "This Device Sales Report";
                    template2 = template2.replace("<!--report-title-->", templateTitle);
                    template2 = template2.replace("<!--report-device-name-->", PrefManager.getDeviceName(dishManager.getApplicationContext()));
                } else {
                    templateTitle = "Consolidated Device(s) Sales Report";
                    template2 = template2.replace("<!--report-title-->", templateTitle);
                    template2 = template2.replace("<!--report-device-name-->", devicesName);
                }
                template2 = template2.replace("<!--report-date-time-->", dateTime);

            } else {
                String dateTime = "(" + HTMLWriter.getDateTimeFormatter().format(new Date(this.t2))
                        + " to " + HTMLWriter.getDateTimeFormatter().format(currentCalendar2.getTime()) + ")";
                String templateTitle;
                if (TextUtils.isEmpty(devicesName)) {
                    templateTitle = "This Device Shift Report #" + shiftReportIndex;
                    template2 = template2.replace("<!--report-title-->", templateTitle);
                    template2 = template2.replace("<!--report-device-name-->", PrefManager.getDeviceName(dishManager.getApplicationContext()));
                } else {
                    templateTitle = "Consolidated Device(s) Shift Report #" + shiftReportIndex;
                    template2 = template2.replace("<!--report-title-->", templateTitle);
                    template2 = template2.replace("<!--report-device-name-->", devicesName);
                }
                template2 = template2.replace("<!--report-date-time-->", dateTime);

            }

            // Nulls replace the item counts and the inventory list, so the device report carries
            // no item or stock data from the shared caches.
            StringBuilder summary = sales.getReportHTML(template2, null, null, withPrice, inventoryOnly);
            String teString = summary.toString();

            //REMOVE INVENTORY SUMMARY
            a = template.indexOf("<!--" + "start-inventory-summary-report" + "-->");
            b = template.indexOf("<!--" + "end-inventory-summary-report" + "-->");
            String template3 = template.substring(a, b);
            teString = teString.replace(template3, "");

            // A new builder wraps the final string, as in the other template paths.
            return new StringBuilder(teString);

        } catch (Exception e) {
            // The exception class and message become the returned report, so the caller shows the
            // error text instead of receiving an exception.
            String error = "Encountered Error " + e.getClass().toString() + "while creating the report. "
                    + e.getMessage();
            DishManager.eventError(TAG, error);
            return new StringBuilder(error);
        }
    }

    /**
     * Static, so it needs no instance or cache: it lists transactions for the given inventory
     * items between the two calendars and returns printer text. printer_bold sets TextWriter's
     * static column count. The heading shows calFrom's time, and a client device gets a notice in
     * place of the table.
     */
    public static String getStockListText(DishManager dishManager, List<Inventory> invList, Calendar calFrom, Calendar calTo, int printer_bold, boolean printStaff) {
        TextWriter.setNumCol(printer_bold);
        long t2 = calTo.getTimeInMillis();
        long t1 = calFrom.getTimeInMillis();
        List<InventoryTransactionSummary> invTransList = InventoryTransactionSummary.list(dishManager, invList, t2, t1);
        StringBuilder summary = new StringBuilder();
        summary.append("Inventory\n" + HTMLWriter.getDateTimeFormatter().format(new Date(t1)) + "\n");
        if (PrefManager.isClient()) {
            summary.append("Not available on Client device");
        } else
            summary.append(TextWriter.addTableStockList(dishManager.getApplicationContext(), "Stock List", invTransList, printStaff));
        return summary.toString();
    }

    /**
     * Dispatches printer-text reports by report_type. Device reports and top items return early.
     * Every other type builds the sales and promotion helpers, then prints the device name, a
     * title from the switch, the shift number or a line break, and the range, and finally appends
     * the body for that type. A type with no case, such as 14, gets the header lines only.
     */
    public StringBuilder getSalesSummaryText(int report_type, int bit, String devices, String devicesName) {
        // 5: device specific report, 0: all sales (restricted to the given devices if any), 13: top dishes
        if (report_type == 5 ||
                report_type == 0 && !TextUtils.isEmpty(devices))
            return getSalesSummaryTextForThisDevice(bit, devices, devicesName);
        // Top items ignore devices and devicesName and use their own cash-only item query.
        if (report_type == 13)
            return getTopDishesSummaryText(bit);
        // Set here rather than before the early returns, because the methods they call set the
        // column count themselves.
        TextWriter.setNumCol(bit);
        ReportDailySales sales = new ReportDailySales(this.dishManager.getApplicationContext(),
                getPaidOrderReport(), this.t2, this.t1);
        ReportDailyTopDishes promotion = new ReportDailyTopDishes(this.dishManager.getApplicationContext(),
                getItemReport(), sales.getOthersOrderNo(), sales.getCancelBillOrderNo(), this.t2, this.t1);
        StringBuilder summary = new StringBuilder();
        Calendar currentCalendar1 = Calendar.getInstance();
        currentCalendar1.setTimeInMillis(t1);
        currentCalendar1.add(Calendar.MINUTE, -1);
        summary.append(getDeviceInfo());

        // Types 0, 7, 8, 9, 10, 11 and 12 print a Daily or a Shift title depending on the sign of
        // the shift index. Types 1, 2, 3, 4 and 6 use one title for both.
        switch (report_type) {
            case 0:
                if (shiftReportIndex < 0)
                    summary.append("\nDaily Report");
                else
                    summary.append("\nShift Report");
                break;
            case 11:
                if (shiftReportIndex < 0)
                    summary.append("\nDaily Details");
                else
                    summary.append("\nShift Details");
                break;

            case 3:
                summary.append("\nPrepare Station Report");
                break;

            case 1:
                summary.append("\nAgent Sales Report");
                break;
            case 2:
                summary.append("\nWaiter Sales Report");
                break;
            case 4:
                summary.append("\nSales Consumption Report");
                break;
            case 7:
                if (shiftReportIndex < 0)
                    summary.append("\nDaily Report(S1)");
                else
                    summary.append("\nShift Report(S1)");
                break;
            case 8:
                if (shiftReportIndex < 0)
                    summary.append("\nDaily Report(S2)");
                else
                    summary.append("\nShift Report(S2)");
                break;
            case 9:
                if (shiftReportIndex < 0)
                    summary.append("\nSales Report Tax");
                else
                    summary.append("\nShift Report Tax");
                break;
            case 12:
                if (shiftReportIndex < 0)
                    summary.append("\nSales Report Tax + Prepare Station");
                else
                    summary.append("\nShift Report Tax + Prepare Station");
                break;
            case 10:
                if (shiftReportIndex < 0)
                    summary.append("\nDaily Payment Declaration");
                else
                    summary.append("\nShift Payment Declaration");
                break;
            case 6:
                summary.append("\nDiscount Report");
                break;
        }
        // The shift number follows the title on the same line, giving for example Shift Report #4;
        // a daily report just ends the title line.
        if (shiftReportIndex < 0)
            summary.append("\n");
        else
            summary.append(" #" + shiftReportIndex + "\n");
        // The range runs from t2 to t1 less one minute, as in the HTML headers.
        summary.append(HTMLWriter.getDateTimeFormatter().format(new Date(this.t2)) + " to "
                + HTMLWriter.getDateTimeFormatter().format(currentCalendar1.getTime()) + "\n");
        // Types 0, 7, 8, 9 and 10 end with a Checked by block: four blank lines for a signature
        // above a dashed rule.
        if (report_type == 0) {
            summary.append(sales.getReportText(0));
            summary.append(promotion.getReportText_Coupon(false));
            summary.append("\n");
            summary.append(promotion.getReportPrepareStationText(true));
            summary.append("\n\nChecked by");
            summary.append("\n");
            summary.append("\n");
            summary.append("\n");
            summary.append("\n");
            summary.append("--------------------------------------\n");
        } else if (report_type == 1) {
            summary.append(sales.getReportAgentText());
        } else if (report_type == 2) {
            summary.append(sales.getReportWaiterText());
        } else if (report_type == 3) {
            summary.append(promotion.getReportPrepareStationText(false));
        } else if (report_type == 4) {
            // The consumption list comes through the cached getter. On a client device it stays
            // null, and the promotion helper receives that null.
            this.lConsumptionReport = getConsumptionReport();
            summary.append(promotion.getReportSalesConsumption(this.lConsumptionReport));
        } else if (report_type == 6) {
            summary.append(sales.getReportText_Discount());
            summary.append("\n");
            summary.append(promotion.getReportText_Coupon(true));
            summary.append("\n");
            summary.append(promotion.getReportText_ItemDiscount());
        } else if (report_type == 7) {
            summary.append(sales.getReportText(1));
            summary.append("\n\nChecked by");
            summary.append("\n");
            summary.append("\n");
            summary.append("\n");
            summary.append("\n");
            summary.append("--------------------------------------\n");
        } else if (report_type == 8) {
            summary.append(sales.getReportText(2));
            summary.append("\n\nChecked by");
            summary.append("\n");
            summary.append("\n");
            summary.append("\n");
            summary.append("\n");
            summary.append("--------------------------------------\n");
        } else if (report_type == 9) {
            summary.append(sales.getReportText(3));
            summary.append("\n\nChecked by");
            summary.append("\n");
            summary.append("\n");
            summary.append("\n");
            summary.append("\n");
            summary.append("--------------------------------------\n");
        } else if (report_type == 10) {
            summary.append(sales.getPaymentDeclarationReportText());
            summary.append("\n\nChecked by");
            summary.append("\n");
            summary.append("\n");
            summary.append("\n");
            summary.append("\n");
            summary.append("--------------------------------------\n");
        }
        // Types 11 and 12 are checked in a separate chain after the first one. No type matches
        // both chains, so at most one body is appended.
        if (report_type == 11) {
            // Type 11 combines the full sales text with the discount, coupon, item discount,
            // prepare station and payment declaration sections. Type 12 below prints the sales
            // text with argument 3, followed by prepare station and payment declaration.
            summary.append(sales.getReportText(0));
            summary.append(sales.getReportText_Discount());
            summary.append(promotion.getReportText_Coupon(true));
            summary.append(promotion.getReportText_ItemDiscount());
            summary.append("\n");
            summary.append(promotion.getReportPrepareStationText(false));
            summary.append("\n");
            summary.append(sales.getPaymentDeclarationReportText());
            summary.append("\n\nChecked by");
            summary.append("\n");
            summary.append("\n");
            summary.append("\n");
            summary.append("\n");
            summary.append("--------------------------------------\n");
        } else if (report_type == 12) {
            summary.append(sales.getReportText(3));
            summary.append("\n");
            summary.append(promotion.getReportPrepareStationText(false));
            summary.append("\n");
            summary.append(sales.getPaymentDeclarationReportText());
            summary.append("\n\nChecked by");
            summary.append("\n");
            summary.append("\n");
            summary.append("\n");
            summary.append("\n");
            summary.append("--------------------------------------\n");
        }
        return summary;
    }

    /**
     * Printer text for one or more devices, reached through report type 5 or through type 0 with
     * devices given. When no devices are given, it uses this device's id from
     * PrefManager.getDevice, so the report covers only orders whose current-status detail names
     * that id.
     */
    public StringBuilder getSalesSummaryTextForThisDevice(int bit, String devices, String devicesName) {
        TextWriter.setNumCol(bit);

        List<Order> orders = new ArrayList<Order>();

        if( TextUtils.isEmpty(devices) ) {
            devices = PrefManager.getDevice();
        }

        // If no device id is stored either, the order list stays empty and the sales helper
        // receives an empty list.
        if (!TextUtils.isEmpty(devices)) {
            // Uses the same matching as the HTML device report: the first detail at the order's
            // current status decides, and ids match as substrings of devices.
            for (Order order : getPaidOrderReport()) {
                int lastStatus = order.getStatus();
                String statusName = OrderDetail.convertStatusToString(lastStatus);
                for (OrderDetail od : order.getAll(false))
                    if (od.getStatus() == lastStatus) {
                        String deviceId = od.getDevice(statusName);
                        if (!TextUtils.isEmpty(deviceId) && devices.contains(deviceId))
                            orders.add(order);
                        break;
                    }
            }
        }

        ReportDailySales sales = new ReportDailySales(this.dishManager.getApplicationContext(),
                orders, this.t2, this.t1);
        StringBuilder summary = new StringBuilder();
        Calendar currentCalendar1 = Calendar.getInstance();
        currentCalendar1.setTimeInMillis(t1);
        currentCalendar1.add(Calendar.MINUTE, -1);
        summary.append(getDeviceInfo());


        if (shiftReportIndex < 0)
            summary.append("\nSpecific Device(s) Daily Report");
        else
            summary.append("\nSpecific Device(s) Shift Report");

        if (shiftReportIndex < 0)
            summary.append("\n");
        else  summary.append(" #" + shiftReportIndex + "\n");

        // The device line shows the names passed in, or this device's stored name when none are
        // given.
        if (TextUtils.isEmpty(devicesName))
            summary.append(PrefManager.getDeviceName(dishManager.getApplicationContext()) + "\n\n");
        else
            summary.append(devicesName + "\n\n");
        summary.append(HTMLWriter.getDateFormatter().format(new Date(this.t2))
                + " (" + HTMLWriter.getDateTimeFormatter().format(new Date(this.t2)) + " to "
                + HTMLWriter.getDateTimeFormatter().format(currentCalendar1.getTime()) + ")\n");

        // Argument 0 selects the same sales text used in the body of the type 0 daily report.
        summary.append(sales.getReportText(0));

        summary.append("\n\nChecked by");
        summary.append("\n");
        summary.append("\n");
        summary.append("\n");
        summary.append("\n");
        summary.append("--------------------------------------\n");
        // The footer always names this device's stored id, even when the report covers other
        // devices.
        summary.append("\nDevice ID: " + PrefManager.getDevice() + "\n");

        return summary;
    }

    /**
     * Printer text for a menu list. options holds flag codes: 0 turns on numbers, 1 prices, 2
     * images and 3 descriptions. Other codes are ignored, and repeated codes have no extra effect.
     * The header time is the moment of the call, and order is passed to TextWriter unchanged.
     */
    public List<String> getMenuText(List<Dish> dishes, List<Integer> options, int bit, int order) {
        TextWriter.setNumCol(bit);
        long menuprinting_time = System.currentTimeMillis();
        StringBuilder summary = new StringBuilder();
        summary.append("Menu\n" + HTMLWriter.getDateTimeFormatter().format(new Date(menuprinting_time)) + "\n");
        boolean printNos = false;
        boolean printPrice = false;
        boolean printImg = false;
        boolean printDesc = false;

        for (Integer i : options) {
            switch (i) {
                case 0:
                    printNos = true;
                    break;
                case 1:
                    printPrice = true;
                    break;
                case 2:
                    printImg = true;
                    break;
                case 3:
                    printDesc = true;
                    break;
            }
        }
        List<String> result = TextWriter.addTableMenu(dishManager.getApplicationContext(), summary.toString() + "\nList", dishes, printNos, printPrice, printImg, printDesc, order);
        return result;
    }

    /**
     * Money and count figures for one order, filled by update, or a running total built by calling
     * add with per-order instances.
     */
    class TotalSummary {
        static final String NAME_EMPTY = "Cash";
        String name = "";
        Order order;
        Double allOriginalSales = 0.00;
        Double allSubTotal = 0.00;
        Double allTaxBefore = 0.00;
        Double allSubTotalAfterBeforeTax = 0.00;
        Double allBillDiscount = 0.00;
        Double allBillDiscountByValue = 0.00;
        Double allSubTotalAfterDiscount = 0.00;
        Double allTax1 = 0.00;
        Double allTax2 = 0.00;
        Double allTotal = 0.00;
        Double allActualCollectedTotal = 0.00;
        Double allPaidTotal = 0.00;
        Double allUnitDiscount = 0.00;
        Double allNetSales = 0.00;
        Double allNetTaxBefore = 0.00;
        Double allTotalDiscount = 0.00;
        Double allTips = 0.00;
        int count = 0;
        int itemCount = 0;
        int itemCancel = 0;
        int paxCount = 0;
        int status;

        /**
         * A null or empty name is stored as Cash.
         */
        TotalSummary(String name) {
            if (TextUtils.isEmpty(name))
                this.name = NAME_EMPTY;
            else
                this.name = name;
        }

        /**
         * Sums every figure and count from another summary into this one. Name, order and status
         * are kept unchanged, so a total keeps its own label. For example, two orders with
         * subtotals 50 and 30 give a total subtotal of 80.
         */
        void add(TotalSummary paid1) {
            this.allOriginalSales += paid1.allOriginalSales;
            this.allSubTotal += paid1.allSubTotal;
            this.allTaxBefore += paid1.allTaxBefore;
            this.allSubTotalAfterBeforeTax += paid1.allSubTotalAfterBeforeTax;
            this.allBillDiscount += paid1.allBillDiscount;
            this.allBillDiscountByValue += paid1.allBillDiscountByValue;
            this.allSubTotalAfterDiscount += paid1.allSubTotalAfterDiscount;
            this.allTax1 += paid1.allTax1;
            this.allTax2 += paid1.allTax2;
            this.allTotal += paid1.allTotal;
            this.allActualCollectedTotal += paid1.allActualCollectedTotal;
            this.allPaidTotal += paid1.allPaidTotal;
            this.count += paid1.count;
            this.itemCount += paid1.itemCount;
            this.paxCount += paid1.paxCount;
            this.itemCancel += paid1.itemCancel;
            this.allUnitDiscount += paid1.allUnitDiscount;
            this.allNetSales += paid1.allNetSales;
            this.allNetTaxBefore += paid1.allNetTaxBefore;
            this.allTotalDiscount += paid1.allTotalDiscount;
            this.allTips += paid1.allTips;
        }

        /**
         * Overwrites this instance with one order's figures rather than adding to them. The counts
         * are set for any status, but the money fields are filled only for the two settled
         * statuses; otherwise they keep their previous values, which are zero on a new instance.
         */
        void update(Order order) {
            this.order = order;
            this.itemCount = order.getTotalDishCount();
            this.count = 1;
            this.paxCount = order.getNoPax();
            this.status = order.getStatus();
            this.itemCancel = order.getCancelCount();

            // status 7 and 9 are the settled orders that carry sales figures
            if (order.getStatus() == OrderDetail.STATUS.PAID || order.getStatus() == OrderDetail.STATUS.REFUND) {
                //sales details
                if (order.getPrintedSubTotal() == 0) {
                    // When the printed subtotal is zero, the computed subtotal is used; otherwise
                    // the printed figure wins.
                    this.allSubTotal = dishManager.getPriceFormatted(order.getFormatterCurrency(), order.getSubTotalAmount());
                } else
                    this.allSubTotal = dishManager.getPriceFormatted(order.getFormatterCurrency(), order.getPrintedSubTotal());

                this.allTaxBefore = dishManager.getPriceFormatted(order.getFormatterCurrency(), order.getPrintedTaxBefore());
                // Each amount passes through getPriceFormatted with the order's currency
                // formatter, and later sums reuse these stored values. For example, a subtotal of
                // 100 and a tax-before of 10 give 110 here.
                this.allSubTotalAfterBeforeTax = dishManager.getPriceFormatted(order.getFormatterCurrency(), this.allSubTotal + this.allTaxBefore);

                // The by-value discount comes from the order's non-cancelled virtual discount
                // detail, if one exists, and stays zero otherwise.
                if (order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) != null)
                    this.allBillDiscountByValue = order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL).getPriceValue();

                this.allBillDiscount = dishManager.getPriceFormatted(order.getFormatterCurrency(), order.getPrintedDiscount());
                // Continuing the example, 110 less a bill discount of 5 and a by-value discount of
                // 3 gives an after-discount figure of 102.
                this.allSubTotalAfterDiscount = dishManager.getPriceFormatted(order.getFormatterCurrency(), this.allSubTotalAfterBeforeTax - this.allBillDiscount - this.allBillDiscountByValue);

                this.allTax1 = dishManager.getPriceFormatted(order.getFormatterCurrency(), order.getPrintedTax1());
                this.allTax2 = dishManager.getPriceFormatted(order.getFormatterCurrency(), order.getPrintedTax2());
                this.allTotal = dishManager.getPriceFormatted(order.getFormatterCurrency(), order.getPrintedTotal());
                this.allTips = dishManager.getPriceFormatted(order.getFormatterCurrency(), order.getPaidTip());
                this.allNetTaxBefore = dishManager.getPriceFormatted(order.getFormatterCurrency(), order.getTaxBeforeDiscountNet());
                this.allNetSales =  allTotal - this.allNetTaxBefore - allTax1 - allTax2;
                // Net sales removes the net tax-before and both taxes from the printed total: a
                // total of 120, net tax-before of 8, tax1 of 6 and tax2 of 4 give 102.
                this.allNetSales = dishManager.getPriceFormatted(order.getFormatterCurrency(), (allTotal - this.allNetTaxBefore) - allTax1 - allTax2);
                this.allUnitDiscount = dishManager.getPriceFormatted(order.getFormatterCurrency(), order.getTotalUnitDiscount(dishManager, false));
                // Total discount sums the unit, bill and by-value discounts. Original sales adds
                // the unit discounts back onto the subtotal, so a subtotal of 100 with unit
                // discounts of 12 gives 112.
                this.allTotalDiscount = dishManager.getPriceFormatted(order.getFormatterCurrency(), this.allUnitDiscount + this.allBillDiscount + this.allBillDiscountByValue);
                this.allOriginalSales = dishManager.getPriceFormatted(order.getFormatterCurrency(), this.allUnitDiscount + this.allSubTotal);


                // Paid total uses the printed actual total unless that is zero, in which case it
                // falls back to the printed total.
                if (order.getPrintedActualTotal() == 0)
                    this.allPaidTotal = dishManager.getPriceFormatted(order.getFormatterCurrency(), this.allTotal);
                else
                    this.allPaidTotal = dishManager.getPriceFormatted(order.getFormatterCurrency(), order.getPrintedActualTotal());


                // Collected total is the paid mode's amount when that amount is above zero. With
                // no paid mode, or a zero amount, it equals the paid total.
                if (order.getPaidMode() != null && order.getPaidMode().getPaidAmount(false) > 0.00)
                    this.allActualCollectedTotal = dishManager.getPriceFormatted(order.getFormatterCurrency(), order.getPaidMode().getPaidAmount(false));
                else
                    this.allActualCollectedTotal = this.allPaidTotal;
            }
        }
    }

    /**
     * Counters for total, pending and cancelled orders, pax and tables, plus a TotalSummary under
     * the given name, which falls back to Cash, and a free tag object.
     */
    class DaliySummary {
        int totalCount = 0;
        int pendingCount = 0;
        int cancelCount = 0;
        int pax = 0;
        int table = 0;
        TotalSummary paidInfo;
        Object tag = null;

        DaliySummary(String name) {
            paidInfo = new TotalSummary(name);
        }
    }
}
