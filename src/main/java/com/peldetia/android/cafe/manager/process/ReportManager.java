/*
 * Answers "report" text commands by listing the named sales reports or rendering one of them as
 * text through ReportLocal. The constructor first loads the report settings and a ReportLocal via
 * ReportSales.getReport, then builds the tag table, so reportLocal exists before any read. Each
 * tag maps to a Command carrying a numeric report type. A single shared Process passes that type
 * to getSalesReport, which checks the shift settings and daysAgo before asking ReportLocal for the
 * summary at the paid printer's column width. Failures during a read become reply text.
 */
package com.peldetia.android.cafe.manager.process;

import android.content.Context;

import com.peldetia.android.cafe.manager.TelegramManager;
import com.peldetia.android.cafe.v1.setup.ReportSales;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.ReportLocal;
import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.ShiftManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ReportManager {

    private TelegramManager telegramManager;
    private DishManager manager;

    /**
     * Device id and name handed to ReportLocal with each report.
     */
    private String curReportDeviceId;
    private String curReportDeviceName;

    private HashMap<String, Command> reportCommandMap = null;

    /**
     * Whether reports follow shifts. Loaded from preferences, and getSalesReport turns it off on a
     * client device.
     */
    private boolean shiftReport = false;
    /**
     * Set in getSalesReport from the cloud manager when shift reports apply; null before that.
     */
    private ShiftManager shiftManager = null;
    /**
     * A value of 1 forces the shift window. A value of 0 uses shifts only when shiftReport is on,
     * reports are not locked and a shift manager exists.
     */
    private int viewReportType = 0;
    /**
     * How many shifts or days back to report; 0 means the current one.
     */
    private int daysAgo = 0;
    private ReportLocal reportLocal;

    public ReportManager(TelegramManager telegramManager, DishManager manager) {
        this.telegramManager = telegramManager;
        this.manager = manager;
        // Must run before any report read, because it creates reportLocal, which getSalesReport
        // calls.
        loadReportDataBackground();
        initalize();
    }

    Context getContext() {
        return telegramManager.getContext();
    }

    /**
     * Synchronized and null-checked, so the table is built only once.
     */
    public synchronized void initalize() {

        if (reportCommandMap == null) {
            reportCommandMap = new LinkedHashMap<String, Command>();

            Process processor = new Process() {
                @Override
                public String read(Command command, String tag) {
                    try {
                        // The report content depends only on command.reportType; the tag is used
                        // only in the error text.
                        return getSalesReport(command.reportType);
                    } catch (Exception e) {
                        return "Read (" + tag + ") has Encountered " + e.getClass().getSimpleName() + ": " + e.getMessage();
                    }
                }
            };

            // The report type numbers are passed to ReportLocal as given, and 5 is not mapped.
            // Keys are what users type after /report_; for three entries the key differs from the
            // Command tag, for example key PaymentS1Summary and tag Payment_S1_Summary.
            reportCommandMap.put("PaymentSummary", new Command("PaymentSummary", true, processor, 0));
            reportCommandMap.put("AgentSalesReport", new Command("AgentSalesReport", true, processor, 1));
            reportCommandMap.put("WaiterSalesReport", new Command("WaiterSalesReport", true, processor, 2));
            reportCommandMap.put("PrepareStationReport", new Command("PrepareStationReport", true, processor, 3));
            reportCommandMap.put("SalesConsumptionReport", new Command("SalesConsumptionReport", true, processor, 4));

            reportCommandMap.put("DiscountReport", new Command("DiscountReport", true, processor, 6));
            reportCommandMap.put("PaymentS1Summary", new Command("Payment_S1_Summary", true, processor, 7));
            reportCommandMap.put("PaymentS2Summary", new Command("Payment_S2_Summary", true, processor, 8));
            reportCommandMap.put("SalesSummaryTax", new Command("SalesSummary_Tax", true, processor, 9));
            reportCommandMap.put("PaymentDeclaration", new Command("PaymentDeclaration", true, processor, 10));
            reportCommandMap.put("PaymentDetails", new Command("PaymentDetails", true, processor, 11));
            reportCommandMap.put("SalesTaxSummaryPrepareStation", new Command("SalesTaxSummary_PrepareStation", true, processor, 12));
            reportCommandMap.put("ItemSalesReport", new Command("ItemSalesReport", true, processor, 13));

        }
    }

    private String showBySpecificDevice() {
        StringBuilder text = new StringBuilder();
        List<ClientInfo> clientInfoList = manager.getClientDataSource().list();
        if (clientInfoList != null && !clientInfoList.isEmpty()) {
            // clientCount counts the clients plus this device.
            final int clientCount = clientInfoList.size() + 1;
            ArrayList<String> deviceNames = new ArrayList<>();
            String myDeviceId = PrefManager.getDevice();
            deviceNames.add(PrefManager.getDeviceName(getContext()) + "(" + myDeviceId.substring(0, 8) + "---)");

            for (int i = 0; i < clientCount - 1; i++) {
                ClientInfo clientInfo = clientInfoList.get(i);
                String deviceId = clientInfo.getDeviceId();

                // Ids longer than 10 characters are cut to their first 8; shorter ids are shown
                // whole.
                if (deviceId != null && deviceId.length() > 10)
                    deviceNames.add(clientInfo.getDeviceName() + " (" + deviceId.substring(0, 8) + "---)");
                else
                    deviceNames.add(clientInfo.getDeviceName() + " (" + deviceId + "---)");
            }
        }

        return text.toString();
    }

    /**
     * Only act "report" is handled; any other act gives an empty string. With a tag, that report
     * is rendered; without one, every tag is listed as a /report_ link in table order.
     */
    public String process(final String act, String[] command) {
        StringBuilder text = new StringBuilder();

        switch (act) {
            case "report":
                if (command.length > 1) {
                    String tag = command[1];
                    Command command1 = reportCommandMap.get(tag);
                    if (command1 == null) {
                        // Tags are matched exactly, case included, against the map keys.
                        return "Tag(" + tag + ") not found!";
                    }

                    // The reply starts with the act, as in "report | ", followed by the report
                    // text or the read error.
                    text.append(act + " | " + command1.process.read(command1, tag));
                } else {
                    text.append("List of Report:");
                    String[] tags = reportCommandMap.keySet().toArray(new String[reportCommandMap.size()]);
                    for (int i = 0; i < tags.length; i++) {
                        Command command1 = reportCommandMap.get(tags[i]);
                        text.append("\n/report_" + tags[i]);
                    }
                }
                break;
        }

        return text.toString();
    }

    private String getSalesReport(int i) {
        // Picks up the cloud shift manager when shift reports are on and a signed-in cloud user
        // exists. Otherwise, on a client device, shift mode is turned off for this call and later
        // ones.
        if (shiftReport == true && manager.getCloudManager() != null
                && manager.getCloudManager().getCurrentUser() != null && manager.getCloudManager().getShiftManager() != null) {
            shiftManager = manager.getCloudManager().getShiftManager();
        } else if (shiftReport == true && PrefManager.isClient()) {
            shiftReport = false;
        }

        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // Shift window: when daysAgo is 0 it runs from the current shift's start to now; otherwise
        // it runs from the start of shift daysAgo to the start of the shift after it.
        if (viewReportType == 1 || (viewReportType == 0 && shiftReport == true && !PrefManager.isReportLock(getContext()) && shiftManager != null)) {
            long shiftIndex = shiftManager.getShiftIndex();
            if (daysAgo == 0) {
                end.setTimeInMillis(System.currentTimeMillis());
                start.setTimeInMillis(shiftManager.getShiftStartTime(0));
            } else {
                long shiftStartTime = shiftManager.getShiftStartTime(daysAgo);
                // A non-positive start time means there is no shift that far back, and that
                // message is returned instead of a report.
                if (shiftStartTime <= 0) {
                    return "no more shift";
                } else {
                    end.setTimeInMillis(shiftManager.getShiftStartTime(daysAgo - 1));
                    start.setTimeInMillis(shiftManager.getShiftStartTime(daysAgo));
                }
            }
        } else {
            if (daysAgo > 0) {
                Calendar startAt = Calendar.getInstance();
                startAt.add(Calendar.DAY_OF_WEEK, -daysAgo);

                Calendar from = Calendar.getInstance();
                from.setTimeInMillis(startAt.getTimeInMillis());

                int startHour = PrefManager.getOpeningHour(getContext());
                int startMin = PrefManager.getOpeningMin(getContext());
                // Times before opening belong to the previous business day. At 07:30 with opening
                // at 08:00, from moves back a day and is then set to 08:00.
                if (from.get(Calendar.HOUR_OF_DAY) < startHour) {
                    from.add(Calendar.DAY_OF_WEEK, -1);
                } else if (from.get(Calendar.HOUR_OF_DAY) == startHour) {
                    if (from.get(Calendar.MINUTE) < startMin)
                        from.add(Calendar.DAY_OF_WEEK, -1);
                }
                from.set(Calendar.MINUTE, startMin);
                from.set(Calendar.HOUR_OF_DAY, startHour);

                Calendar to = Calendar.getInstance();
                to.setTime(from.getTime());
                to.add(Calendar.DAY_OF_WEEK, 1);
                to.add(Calendar.MINUTE, -1);
                to.add(Calendar.MINUTE, 1);
            } else {
                // Current-day window: start is today at opening time, and end is at most now. If
                // start is not before end, start moves back a day. For example, at 06:00 with
                // opening at 08:00, start becomes yesterday 08:00.
                long nowTime = System.currentTimeMillis();

                int startHour = PrefManager.getOpeningHour(getContext());
                int startMin = PrefManager.getOpeningMin(getContext());
                end.setTimeInMillis(nowTime);
                end.add(Calendar.HOUR_OF_DAY, 1);
                end.set(Calendar.MINUTE, startMin);

                start.setTimeInMillis(nowTime);
                start.set(Calendar.HOUR_OF_DAY, startHour);
                start.set(Calendar.MINUTE, startMin);
                if (end.getTimeInMillis() > nowTime) {
                    end.setTimeInMillis(nowTime);
                }

                if (start.getTimeInMillis() >= end.getTimeInMillis()) {
                    start.add(Calendar.DAY_OF_WEEK, -1);
                }
            }
        }

        // Report type i and the paid printer's column count shape the text, which is passed along
        // with the device id and name.
        return reportLocal.getSalesSummaryText(i, PrefManager.getPaidPrinter(getContext()).getCol(), curReportDeviceId, curReportDeviceName).toString();
    }

    /**
     * Runs from the constructor. It creates a ReportLocal, reads the shift preference, then takes
     * the ReportLocal returned by ReportSales.getReport. At this point shiftManager is still null
     * and daysAgo is 0.
     */
    private void loadReportDataBackground() {
        reportLocal = new ReportLocal(manager);
        shiftReport = PrefManager.getReportShift(manager.getContext());
        ReportSales.ReportHolder holder = new ReportSales.ReportHolder();
        reportLocal = ReportSales.getReport(getContext(), reportLocal, shiftManager, holder, daysAgo);

        // assign local data back
        holder.viewReportType = viewReportType;
        holder.shiftReport = shiftReport;
        holder.curReportDeviceId = curReportDeviceId;
        holder.curReportDeviceName = curReportDeviceName;
        viewReportType = holder.viewReportType;
        shiftReport = holder.shiftReport;
    }

    /**
     * Renders one report entry; the tag is passed for use in error text.
     */
    interface Process {
        String read(Command item, String action);
    }

    /**
     * Entry in the tag table; reportType selects the report in getSalesReport.
     */
    class Command {
        String tag;
        Process process;
        boolean show;
        int reportType;


        public Command(String tag, boolean show, Process process, int reportType) {
            this.tag = tag;
            this.process = process;
            this.show = show;
            this.reportType = reportType;
        }
    }
}
