/*
 * Runs a printer's setup and test flow as one AsyncTask with three modes chosen by the
 * constructor. In MODE_ASK_IP it opens an address dialog, and its buttons start new tasks.
 * MODE_SCAN_IP waits on port-scan futures across the subnet. MODE_TEST sends a scripted set of
 * text and graphic test prints to the chosen address. The activity, the TesterPrinter and the
 * target EditText are shared by every task in the chain. A finished scan that was not cancelled
 * starts a fresh MODE_ASK_IP task, so the address dialog reopens with the scan result filled in.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.printer.NetworkPrinter;
import com.peldetia.android.cafe.printer.PrintOrderGeneric;
import com.peldetia.android.cafe.printer.PrintReceiptGeneric;
import com.peldetia.android.cafe.printer.PrinterResource;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.ResultSetup;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.HTMLWriter;
import com.welnetia.sdk.cloud.TextWriter;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.network.PortScanningExecutor;
import com.welnetia.sdk.network.Utils;
import com.welnetia.sdk.printer.FormatText;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.setting.TesterPrinter;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Each instance runs once as an AsyncTask; switching mode means building a new instance, as the
 * dialog buttons and onPostExecute do.
 */
public class AsyncTaskScanPrinter extends AsyncTask<Boolean, String, ResultSetup> {

    /**
     * Log and event tag passed to Log and DishManager warnings and errors.
     */
    static final String TAG = "AsyncTaskScanPrinter";

    /**
     * Context for dialogs, string resources, assets, preferences and toasts; it is also passed
     * into the print helpers.
     */
    Activity activity;

    /**
     * Progress dialog used in MODE_TEST and MODE_SCAN_IP only; it stays null in MODE_ASK_IP, and
     * onPostExecute uses that null to skip all result handling.
     */
    ProgressDialog dialog;

    /**
     * Field on the caller's screen that receives the chosen or found address; the dialog reads its
     * current text to pre-fill the last octet.
     */
    EditText editViewIP;
    /**
     * In MODE_TEST it is the address to print to; in MODE_SCAN_IP it is the scan's starting
     * address and is later overwritten with the first address found.
     */
    String foundIP = null;
    /**
     * Device's own address; its first three octets fill the dialog's fixed prefix, so it must
     * split into at least three dot-separated parts.
     */
    String localIP;

    /**
     * Pause in milliseconds between printer commands; doInBackground raises it to 1000 when the
     * printer is not reported stable, and the dots-per-line test waits twice this.
     */
    long delay = 500;

    //Printer Setting
    TesterPrinter printer;
    /**
     * Always PrinterSetting.DEFAULT_PORT_INTEGER; only the scanner receives it, while the test
     * path uses the port already held by the printer object.
     */
    int port;

    static final int MODE_ASK_IP = 0;
    static final int MODE_SCAN_IP = 1;
    static final int MODE_TEST = 2;
    /**
     * One of the three MODE_ constants, fixed by the constructor and read in onPreExecute,
     * doInBackground and onPostExecute.
     */
    int mode;
    /**
     * Header text built in doInBackground before any printing; both testTextPrint and
     * testGraphicsPrint reuse it, so it must be set first.
     */
    StringBuilder summary;
    /**
     * Sample order shared by the receipt and order slip tests; it is built in doInBackground
     * before either runs.
     */
    Order order;

    /**
     * Set by the scan dialog's Cancel button on the UI thread and polled by the scan loop; it also
     * stops onPostExecute from reopening the address dialog.
     */
    boolean isCancel = false;

    /**
     * Public entry used by testPrinter; it reads the device address itself and so can throw
     * SocketException. foundIP stays null.
     */
    public AsyncTaskScanPrinter(Activity a, TesterPrinter printer, EditText editViewIP) throws SocketException {
        activity = a;
        localIP = Utils.GetLocalIpAddress(true);
        port = PrinterSetting.DEFAULT_PORT_INTEGER;
        this.editViewIP = editViewIP;
        mode = MODE_ASK_IP;
        this.printer = printer;
    }

    /**
     * Used after a scan to reopen the address dialog; foundIP is seeded with the given address,
     * though MODE_ASK_IP does not read it.
     */
    public AsyncTaskScanPrinter(Activity a, TesterPrinter printer, EditText editViewIP, String localIP) {
        activity = a;
        this.localIP = localIP;
        foundIP = localIP;
        port = PrinterSetting.DEFAULT_PORT_INTEGER;
        this.editViewIP = editViewIP;
        mode = MODE_ASK_IP;
        this.printer = printer;
    }

    /**
     * Scan-mode constructor; foundIP is seeded from localIP when ip is empty, and otherwise from
     * ip, so doInBackground then starts from the entered address.
     */
    private AsyncTaskScanPrinter(Activity a, TesterPrinter printer, EditText editViewIP, String localIP, String ip) {
        activity = a;
        this.localIP = localIP;
        if (TextUtils.isEmpty(ip)) {
            foundIP = localIP;
        } else {
            foundIP = ip;
        }
        port = PrinterSetting.DEFAULT_PORT_INTEGER;
        this.editViewIP = editViewIP;
        mode = MODE_SCAN_IP;
        this.printer = printer;
    }

    /**
     * Test-mode constructor built by the dialog's Test button; foundIP is the full address that
     * doInBackground writes into the printer before connecting.
     */
    private AsyncTaskScanPrinter(Activity a, TesterPrinter printer, String foundIP) {
        activity = a;
        this.foundIP = foundIP;
        port = PrinterSetting.DEFAULT_PORT_INTEGER;
        mode = MODE_TEST;
        this.printer = printer;
    }

    /**
     * Runs on the UI thread before doInBackground. The two progress dialogs are set up here
     * because publishProgress later writes into them, and the address dialog is opened here
     * because MODE_ASK_IP does no background work.
     */
    @Override
    protected void onPreExecute() {
        dialog = null;
        if (mode == MODE_TEST) {
            dialog = new ProgressDialog(activity);
            // A missing brand falls back to a generic title; the scan and address dialogs follow
            // the same rule.
            if (TextUtils.isEmpty(printer.getBrand())) {
                dialog.setTitle("Test Printer");
            } else {
                dialog.setTitle("Test "+printer.getBrand());
            }
            dialog.setMessage(activity.getString(R.string.msg_test_printer));
            dialog.setIndeterminate(true);
            dialog.show();
        } else if (mode == MODE_SCAN_IP){
            dialog = new ProgressDialog(activity);
            if (TextUtils.isEmpty(printer.getBrand())) {
                dialog.setTitle("Setup Printer");
            } else {
                dialog.setTitle("Setup "+printer.getBrand());
            }
            dialog.setMessage(activity.getText(R.string.printer_msg_auto_detect_scanning));
            dialog.setIndeterminate(true);
            // Back and outside taps cannot close the scan dialog; only the negative button can,
            // and it just raises isCancel, leaving the loop to stop at its next check.
            dialog.setCancelable(false);
            dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    isCancel = true;
                }
            });
            dialog.show();
        } else if (mode == MODE_ASK_IP) {
            showDialogEnterIP();
        }
        super.onPreExecute();
    }

    /**
     * Decodes the bundled ruler image from assets and sends it as a graphic, so the user can read
     * the printer's dots per line off the printout; an asset or decode failure throws to the
     * caller.
     */
    private void printLogo(NetworkPrinter networkPrinter) throws Exception {
        AssetManager assetManager = activity.getResources().getAssets();
        InputStream ims = assetManager.open("ruler.jpg");
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(ims);
            networkPrinter.printGraphic(activity, bitmap);
        } finally {
            ims.close();
        }
    }

    /**
     * Builds a fixed two-line order for the receipt and order slip tests: 1 × 430.92 and 4 × 48,
     * both at status 2 and table VIP with 5 pax and the same receipt number. Each call builds a
     * new Order stamped with the current time.
     */
    public static Order getDummyOrder() {
        Order order = new Order();
        OrderDetail orderDetail;
        orderDetail = new OrderDetail(-101, "Yearly", new Double(430.92), System.currentTimeMillis());
        orderDetail.setQuantity(1);
        orderDetail.setDishName("Full Course Premium Plan");
        orderDetail.setMessage("Original Price @ 478.80");
        orderDetail.setComment("Unlimited User");
        orderDetail.setStatus(OrderDetail.STATUS.COOKING);
        orderDetail.setTableNo("VIP");
        orderDetail.setPax(5);
        orderDetail.setReceiptNo(88888888);
        order.addDetail(orderDetail, true, false);

        orderDetail = new OrderDetail(-100, "Yearly", new Double(48), System.currentTimeMillis());
        orderDetail.setQuantity(4);
        orderDetail.setDishName("Additional Device Connection ");
        orderDetail.setStatus(OrderDetail.STATUS.COOKING);
        orderDetail.setTableNo("VIP");
        orderDetail.setPax(5);
        orderDetail.setReceiptNo(88888888);
        order.addDetail(orderDetail, true, false);

        return order;
    }

    /**
     * Builds a plain-text daily report from fixed figures. The period starts at the configured
     * opening time and ends one hour after now, at the opening minute; the displayed end is one
     * minute earlier.
     */
    public static String getDummyReport(Activity activity) {
        StringBuilder out = new StringBuilder();
        Calendar calStart = Calendar.getInstance();
        Calendar calEnd = Calendar.getInstance();
        long currentTime = System.currentTimeMillis();
        int openingHour = PrefManager.getOpeningHour(activity);
        int openingMin = PrefManager.getOpeningMin(activity);
        calEnd.setTimeInMillis(currentTime);
        // The end is set to the next hour at the opening minute. Example: opening 10:30 and now
        // 09:15 give an end of 10:30 today.
        calEnd.add(Calendar.HOUR_OF_DAY, 1);// until 1 hours later
        calEnd.set(Calendar.MINUTE, openingMin);

        calStart.setTimeInMillis(currentTime);
        calStart.set(Calendar.HOUR_OF_DAY, openingHour);
        calStart.set(Calendar.MINUTE, openingMin);

        // If the start is not before the end, it moves back a day. Continuing the example, start
        // 10:30 today is not before end 10:30, so the start becomes 10:30 yesterday; at 14:00 the
        // end is 15:30 and the start stays 10:30 today.
        if (calStart.getTimeInMillis() >= calEnd.getTimeInMillis()) {
            calStart.add(Calendar.DAY_OF_WEEK, -1);
        }
        long endTime = calEnd.getTimeInMillis();
        long startTime = calStart.getTimeInMillis();

        out.append("Device Name: WelneTia Outlet\n");

        out.append("\nDaily Report\n");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(endTime);
        // One minute is taken off for display only, so the header above reads "… to 10:29" and not
        // the next period's opening minute.
        cal.add(Calendar.MINUTE, -1);
        out.append(HTMLWriter.getDateTimeFormatter().format(new Date(startTime))+" to "+HTMLWriter.getDateTimeFormatter().format(cal.getTime())+"\n");

        out.append(getReportPaymentDetailSummary(activity));

        out.append(getReportPaymentDetailPaymentType());

        out.append(getReportRoleSummary());

        out.append(getReportTextCoupon(activity));

        out.append("\n\nChecked by");
        out.append("\n");
        out.append("\n");
        out.append("\n");
        out.append("\n");
        out.append("--------------------------------------\n");
        return out.toString();
    }

    /**
     * Fills four parallel lists, one entry per row, so index i in titles lines up with index i in
     * sum, refund and total. All four must stay the same length when a row is added.
     */
    private static StringBuilder getReportPaymentDetailSummary(Activity activity) {
        StringBuilder sb = new StringBuilder();

        List<String> titles = new ArrayList<>();
        List<String> sum = new ArrayList<>();
        List<String> refund = new ArrayList<>();
        List<String> total = new ArrayList<>();

        titles.add("Total Bills (Total Table Turn)");
        sum.add(Integer.toString(2));
        refund.add(Integer.toString(0));
        total.add(Integer.toString(0));

        titles.add("Total Pax");
        sum.add(Integer.toString(2));
        refund.add(Integer.toString(0));
        total.add(Integer.toString(0));

        titles.add("Total Paid Items");
        sum.add(Integer.toString(2));
        refund.add(Integer.toString(0));
        total.add(Integer.toString(0));

        titles.add("Total Cancel Items");
        sum.add(Integer.toString(0));
        refund.add(Integer.toString(0));
        total.add(Integer.toString(0));

        titles.add("Sub Total");
        sum.add(Double.toString(0));
        refund.add(Double.toString(0));
        total.add(Double.toString(0));

        titles.add("Service Charge");
        sum.add(Double.toString(0));
        refund.add(Double.toString(0));
        total.add(Double.toString(0));

        titles.add("Discount");
        sum.add(Double.toString(0));
        refund.add(Double.toString(0));
        total.add(Double.toString(0));

        titles.add("TAX");
        sum.add(Double.toString(0));
        refund.add(Double.toString(0));
        total.add(Double.toString(0));

        titles.add("Total");
        sum.add(Double.toString(0));
        refund.add(Double.toString(0));
        total.add(Double.toString(0));

        titles.add("Collected");

        sum.add(Double.toString(0));
        refund.add(Double.toString(0));
        total.add(Double.toString(0));
        // Turns the parallel lists into a column table headed by the given labels; the leading
        // blank heading is the row-title column.
        sb.append(TextWriter.addTableByCol("Summary", false, new String[]{" ", "+Paid", "-Refund", "=Total(Paid-Refund)"}, titles, sum, refund, total));

        return sb;
    }

    /**
     * Builds the payment-type table from five parallel value lists plus titles, giving three rows:
     * Cash, Visa and a total row.
     */
    private static StringBuilder getReportPaymentDetailPaymentType() {
        StringBuilder sb = new StringBuilder();
        String[] headings = new String[]{" ", "Paid (No of Transaction)", "Paid (Amount)", "Refund (No of Transaction)", "Refund (Amount)", "Paid-Refund (Net Amount)"};
        List<String> titles = new ArrayList<>();
        List<String> sumTransaction = new ArrayList<>();
        List<String> sumTotal = new ArrayList<>();
        List<String> refundTransaciton = new ArrayList<>();
        List<String> refundTotal = new ArrayList<>();
        List<String> transaction = new ArrayList<>();

        titles.add("Cash");
        sumTransaction.add(Double.toString(0));
        sumTotal.add(Integer.toString(1));
        refundTransaciton.add(Double.toString(0));
        refundTotal.add(Integer.toString(1));
        transaction.add(Double.toString(0));

        titles.add("Visa");
        sumTransaction.add(Double.toString(0));
        sumTotal.add(Integer.toString(1));
        refundTransaciton.add(Double.toString(0));
        refundTotal.add(Integer.toString(1));
        transaction.add(Double.toString(0));

        sumTransaction.add(Double.toString(0));
        sumTotal.add(Integer.toString(2));
        refundTransaciton.add(Double.toString(0));
        refundTotal.add(Integer.toString(0));
        transaction.add(Double.toString(0));


        // The total row's title is added after its values, which is fine because only the final
        // list contents are read at the call below.
        titles.add("Total (Cash, Visa)");
        sb.append(TextWriter.addTableByCol("Payment Type (Direct Revenue)", false, headings, titles, sumTransaction, sumTotal, refundTransaciton, refundTotal, transaction));

        return sb;
    }

    /**
     * Builds a one-row cashier table with fixed figures through a different TextWriter overload,
     * which takes the headings before the data and the boolean last.
     */
    private static StringBuilder getReportRoleSummary() {
        StringBuilder sb = new StringBuilder();
        List<String> userLabels = new ArrayList<>();
        List<String> summaryCount = new ArrayList<>();
        List<String> summaryTotal = new ArrayList<>();
        List<String> summaryCollected = new ArrayList<>();

        userLabels.add("WelneTia Cashier");
        summaryCount.add(Integer.toString(0));
        summaryTotal.add(Integer.toString(2));
        summaryCollected.add(Double.toString(0));
        sb.append(TextWriter.addTableByCol("Cashier Sales Summary", new String[]{"Cashier", "No of Items", "Collected"}, userLabels, summaryTotal, summaryCollected, false));
        return sb;
    }

    /**
     * Builds two complimentary lines at status 7 and hands them to TextWriter's coupon table,
     * which takes the activity as well.
     */
    private static StringBuilder getReportTextCoupon(Activity activity) {
        StringBuilder sb = new StringBuilder();
        List<OrderDetail> details = new ArrayList<>();
        OrderDetail orderDetail;
        orderDetail = new OrderDetail(-101, "Yearly", new Double(430.92), System.currentTimeMillis());
        orderDetail.setQuantity(1);
        orderDetail.setDishName("Full Course Premium Plan (1 Year)");
        orderDetail.setMessage("Complimentary @");
        orderDetail.setComment("Unlimited User");
        orderDetail.setStatus(OrderDetail.STATUS.PAID);
        orderDetail.setTableNo("VIP");
        orderDetail.setPax(1);
        orderDetail.setReceiptNo(88888888);

        OrderDetail deviceDetail = new OrderDetail(-100, "Yearly", new Double(36), System.currentTimeMillis());
        deviceDetail.setQuantity(1);
        deviceDetail.setDishName("Additional Device Connection (1 Year)");
        deviceDetail.setMessage("Device @");
        deviceDetail.setStatus(OrderDetail.STATUS.PAID);
        deviceDetail.setTableNo("VIP");
        deviceDetail.setPax(1);
        deviceDetail.setReceiptNo(88888888);

        details.add(orderDetail);
        details.add(deviceDetail);
        sb.append(TextWriter.addTableCoupon(activity, "Complimentary", details));
        return sb;
    }

    /**
     * Prints a chars-per-line gauge. The last character on the first printed line of each digit
     * row gives one digit of the count. Example: if a line wraps after 48 characters, the first
     * row shows 4 and the second shows 8, so the printer fits 48.
     */
    void testPrintText(String logo, NetworkPrinter networkPrinter) throws Exception {
        String content = logo+"\n===================\n\nNumber of Char per line\nIt consists of TWO digits. Take the last number from First Digit and last number from Second Digit:\n\nFirst Digit(last number of the first line)\n00000000011111111112222222222333333333344444444445555555555\n\nSecond Digit(last number of the first line)\n12345678901234567890123456789012345678901234567890123456789\n";
        // autoPrint gets both the connection and the setting, so the current font and width of the
        // printer drive how the text is sent.
        NetworkPrinter.autoPrint(activity, networkPrinter,content,  printer, null);
    }

    /**
     * Sends the full printable ASCII range through the receipt renderer, so the printed width
     * shows how many characters fit at the current dots per line and font type.
     */
    void testPrintGraphicText(String logo, NetworkPrinter networkPrinter) throws Exception {
        String content = "Refer to the printer specification for no of dots per line.\n!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxy";

        List<PrinterSetting> printers = new ArrayList<>();
        printers.add(printer);
        // Built for a single printer with one copy; getPrint may return null, and then nothing is
        // sent.
        PrintReceiptGeneric printReceiptGeneric = new PrintReceiptGeneric(printers, 1, DishManager.getInstance(), logo+"\n==========================\n"+content);
        Object toPrint = printReceiptGeneric.getPrint(printer);
        if (toPrint != null)
            NetworkPrinter.autoPrint(activity, networkPrinter, toPrint, printer, null);
    }

    /**
     * Same rendering as testPrintGraphicText but for caller-supplied content; used to print the
     * summary when the printer takes no plain text.
     */
    void printGraphicText(String content, NetworkPrinter networkPrinter) throws Exception {
        List<PrinterSetting> printers = new ArrayList<>();
        printers.add(printer);
        PrintReceiptGeneric printReceiptGeneric = new PrintReceiptGeneric(printers, 1, DishManager.getInstance(), content);
        Object toPrint = printReceiptGeneric.getPrint(printer);
        if (toPrint != null)
            NetworkPrinter.autoPrint(activity, networkPrinter, toPrint, printer, null);
    }

    /**
     * Renders the shared sample order as a receipt for this printer; order must already be set by
     * doInBackground.
     */
    void testPrintReceipt(NetworkPrinter networkPrinter, boolean isComment) throws Exception {
        List<PrinterSetting> printers = new ArrayList<>();
        printers.add(printer);
        PrintReceiptGeneric printReceiptGeneric = new PrintReceiptGeneric(printers, 1, DishManager.getInstance(), order);
        Object toPrint = printReceiptGeneric.getPrint(printer);
        if (toPrint != null)
            NetworkPrinter.autoPrint(activity, networkPrinter, toPrint, printer, null);
    }

    /**
     * Order slips are built from the order's detail list (getAll(true)) rather than the order
     * itself, and PrintOrderGeneric's result comes from getAll rather than getPrint.
     */
    void testPrintOrderSlip(NetworkPrinter networkPrinter, boolean isComment) throws Exception {
        List<PrinterSetting> printers = new ArrayList<>();
        printers.add(printer);
        PrintOrderGeneric printOrderGeneric = new PrintOrderGeneric(printers, 1, DishManager.getInstance(), order.getAll(true));
        Object toPrint = printOrderGeneric.getAll(printer);
        if (toPrint != null)
            NetworkPrinter.autoPrint(activity, networkPrinter, toPrint, printer, null);
    }

    /**
     * Character-mode test sequence, in order: summary, status read, normal text, optional large
     * text, drawer and beeper, paper cut, then receipt and order slips when the width is below
     * 100. Each step first publishes a progress line to the dialog.
     */
    void testTextPrint(NetworkPrinter networkPrinter) throws Exception {
        NetworkPrinter.autoPrint(activity, networkPrinter, summary.toString(), printer, null);

        publishProgress(activity.getString(R.string.progress_test_read_printer_status));
        networkPrinter.print("\nPrinter Status");
        networkPrinter.print("\n===================\n");

        // The status read runs only when the printer is set to check after printing; an empty
        // status counts as passed, and any other text is printed as the result.
        if (printer.checkAfterPrint()) {
            boolean checked = false;
            try {
                String status = networkPrinter.check(activity);
                if (TextUtils.isEmpty(status)) {
                    checked = true;
                } else {
                    networkPrinter.print(status);
                }
            } catch (Exception e) {
                publishProgress(activity.getString(R.string.progress_test_read_printer_status_failed));
                String error = "Test Read Printer Status has failed!";
                networkPrinter.print(error);
                DishManager.eventWarning(TAG, error);
            }
            if (checked) {
                networkPrinter.print("PASSED\n");
            } else {
                networkPrinter.print("");
            }
            Thread.sleep(delay);
        } else {
            networkPrinter.print("Disabled\n");
        }

        publishProgress(activity.getString(R.string.progress_test_read_printer_normal_text));
        testPrintText("\nPrint NORMAL Text", networkPrinter);
        // Bixolon printers skip raw large text even when large fonts are supported; the summary
        // reports this as "Graphic Only". Big font is switched off again straight after, so later
        // text prints at normal size.
        if (printer.supportLargeFont() && !printer.isBixolon()) {
            networkPrinter.setBigFont(true);
            publishProgress(activity.getString(R.string.progress_test_read_printer_large_text));
            testPrintText("\nPrint LARGE Text", networkPrinter);
            networkPrinter.setBigFont(false);
        }

        // Drawer and beeper are triggered only when the cashier-open preference allows it;
        // otherwise the printout says so instead.
        if (PrefManager.getCashierOpen(activity)) {
            publishProgress(activity.getString(R.string.progress_test_open_drawer));
            Thread.sleep(delay);
            networkPrinter.print("\n\nOpen Cashier Drawer");
            networkPrinter.print("\n======================");
            networkPrinter.print("\nThe cashier drawer is connected to the printer via RJ11.");
            networkPrinter.openDrawer(0);
            Thread.sleep(delay);

            publishProgress(activity.getString(R.string.progress_test_beeper));
            networkPrinter.print("\n\nBeeper");
            networkPrinter.print("\n======================");
            networkPrinter.print("\nThe beeper is connected to the printer via RJ11.");
            networkPrinter.buzzer();
            Thread.sleep(delay);
        } else {
            networkPrinter.print("\n\nTest Open Cash Drawer is not allowed on this device.");
        }


        publishProgress(activity.getString(R.string.progress_test_auto_cut));
        networkPrinter.print("\n\nAuto Cut");
        networkPrinter.print("\n======================");
        networkPrinter.print("\nSome printer might not have the auto cut function.\n");
        // The delay after each command gives the printer time to finish before more data is sent.
        networkPrinter.cutPaper(0);
        Thread.sleep(delay);

        // A width below 100 is taken as characters per line, so receipts and slips are printed in
        // character mode here. At 100 or more, testGraphicsPrint prints them instead.
        if (printer.getCol() < 100) {
            publishProgress(activity.getString(R.string.progress_test_print_receipt));
            networkPrinter.print("\n\nReceipt Print");
            networkPrinter.print("\n======================");
            networkPrinter.print("\nIf the receipt is out of alignment, you can adjust using No of Char per line.\n\n");
            testPrintReceipt(networkPrinter, true);
            publishProgress(activity.getString(R.string.progress_test_print_order_normal));
            networkPrinter.print("\n\nOrder Slip Print Normal");
            networkPrinter.print("\n========================");
            networkPrinter.print("\nIf the order slip is out of alignment, you can adjust using No of Char per line.\n\n");
            // The font type is set on the shared printer object before each slip, so the renderer
            // picks it up; the large pass below leaves FONT_LARGE set.
            printer.setFontType(TesterPrinter.FONT_NORMAL);
            testPrintOrderSlip(networkPrinter, true);
            if (printer.supportLargeFont() && !printer.isBixolon()) {
                publishProgress(activity.getString(R.string.progress_test_print_order_large));
                networkPrinter.print("\n\nOrder Slip Print Large");
                networkPrinter.print("\n=======================");
                networkPrinter.print("\nIf the order slip is out of alignment, you can adjust using No of Char per line.\n\n");
                printer.setFontType(TesterPrinter.FONT_LARGE);
                testPrintOrderSlip(networkPrinter, true);
            }
        } else {
            networkPrinter.print("\n\nReceipt & Order Slip Print");
            networkPrinter.print("\n===========================");
            networkPrinter.print("\nDisabled");
        }
    }

    /**
     * Graphic test sequence. printDotsPerLine is true after a text test and adds the ruler and
     * section headings. When false, the printer takes no plain text, so the summary and drawer
     * notes are rendered as graphics.
     */
    void testGraphicsPrint(NetworkPrinter networkPrinter, boolean printDotsPerLine) throws Exception {

        if (printDotsPerLine) {
            Thread.sleep(delay * 2);
            publishProgress(activity.getString(R.string.progress_test_dot_per_line));
            networkPrinter.print("\n\nGraphic Dots per line\n======================\nA ruler should be shown below to indicate the number of dots per line.\nPlease RESET the printer if the ruler did not appear.\n");
            printLogo(networkPrinter);
            Thread.sleep(delay * 2);
        } else {
            StringBuilder message = new StringBuilder();
            message.append(summary);
            if (PrefManager.getCashierOpen(activity)) {
                message.append("\n\nOpen Cash Drawer");
                message.append("\n======================");
                message.append("\nThe cash drawer is connected to the printer via RJ11.");
                message.append("\n\nBeeper");
                message.append("\n======================");
                message.append("\nThe beeper is connected to the printer via RJ11.");
            } else {
                message.append("\n======================");
                message.append("\n\nOpen Cash Drawer is not allowed on this device");
            }
            // The whole header, including the drawer notes, goes out as one rendered block before
            // the drawer and beeper are fired.
            printGraphicText(message.toString(), networkPrinter);

            if (PrefManager.getCashierOpen(activity)) {
                publishProgress(activity.getString(R.string.progress_test_open_drawer));
                Thread.sleep(delay);
                networkPrinter.openDrawer(0);
                Thread.sleep(delay);
                publishProgress(activity.getString(R.string.progress_test_beeper));
                networkPrinter.buzzer();
                Thread.sleep(delay);
            }

        }

        publishProgress(activity.getString(R.string.progress_test_read_printer_normal_text));
        printer.setFontType(TesterPrinter.FONT_NORMAL);
        // FONT_NORMAL is set first so this sample does not inherit the FONT_LARGE left by an
        // earlier large slip.
        testPrintGraphicText("\n\nGraphic Print NORMAL Text", networkPrinter);

        if (printer.supportLargeFont()) {
            publishProgress(activity.getString(R.string.progress_test_read_printer_large_text));
            printer.setFontType(TesterPrinter.FONT_LARGE);
            testPrintGraphicText("\n\nGraphic Print Large Text", networkPrinter);
        }

        // Resets to the default font type after the text samples; the receipt branch sets
        // FONT_NORMAL again before printing.
        printer.setFontType(TesterPrinter.FONT_DEFAULT);

        // Only widths of 100 or more print graphic receipts and slips. After a text test,
        // doInBackground has already raised a smaller width to 572, so this branch runs whenever
        // graphics follow text.
        if (printer.getCol() >= 100) {
            publishProgress(activity.getString(R.string.progress_test_print_receipt));
            printer.setFontType(TesterPrinter.FONT_NORMAL);
            if (printDotsPerLine) {
                networkPrinter.print("\n\nGraphic Receipt Print");
                networkPrinter.print("\n======================");
                networkPrinter.print("\nIf the receipt is out of alignment, you can adjust using dots per line.\n\n");
            }
            testPrintReceipt(networkPrinter, false);
            publishProgress(activity.getString(R.string.progress_test_print_order_normal));
            if (printDotsPerLine) {
                networkPrinter.print("\n\nGraphic Order Slip Print Normal");
                networkPrinter.print("\n========================");
                networkPrinter.print("\nIf the receipt is out of alignment, you can adjust using dots per line.\n\n");
            }
            printer.setFontType(TesterPrinter.FONT_NORMAL);
            testPrintOrderSlip(networkPrinter, false);
            if (printer.supportLargeFont()) {
                publishProgress(activity.getString(R.string.progress_test_print_order_large));
                if (printDotsPerLine) {
                    networkPrinter.print("\n\nGraphic Order Slip Print Large");
                    networkPrinter.print("\n=======================");
                    networkPrinter.print("\nIf the order slip is out of alignment, you can adjust using No of Char per line.\n\n");
                }
                printer.setFontType(TesterPrinter.FONT_LARGE);
                testPrintOrderSlip(networkPrinter, false);
            }
        } else {
            // The disabled notice is printed only in the dots-per-line run; in the graphics-only
            // run the section is skipped silently.
            if (printDotsPerLine) {
                networkPrinter.print("\n\nGraphic Receipt & Order Slip Print");
                networkPrinter.print("\n===========================");
                networkPrinter.print("\nDisabled");
                publishProgress(activity.getString(R.string.progress_test_auto_cut));
                Thread.sleep(delay);
            }
        }
    }

    /**
     * Runs on the UI thread. publishProgress is called only in MODE_TEST and MODE_SCAN_IP, where
     * onPreExecute has created the dialog, so dialog is non-null here.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        dialog.setMessage(values[0]);
        super.onProgressUpdate(values);
    }

    /**
     * Runs off the UI thread. MODE_TEST returns a message or a critical error, and MODE_SCAN_IP
     * returns a found message, a no-scan error or null. MODE_ASK_IP does nothing here and returns
     * null.
     */
    @Override
    protected ResultSetup doInBackground(Boolean... params) {
        if (mode == MODE_TEST) {
            NetworkPrinter networkPrinter = null;
            int originalCol = printer.getCol();
            try {
                if (!printer.checkStablePrinter()) {
                    // Slow down printing for printers that are not stable
                    delay = 1000;
                }
                // The target address is written into the shared printer setting before the
                // connection is created from it.
                printer.setAddess(foundIP);
                networkPrinter = new NetworkPrinter(printer);
                // Only the built-in Adyen printer is given the activity.
                if (printer.isAdyenBuildIn()) {
                    networkPrinter.setActivity(activity);
                }
                summary = new StringBuilder();
                summary.append("\nWelneTia Test Print");
                summary.append("\n===================");
                if (TextUtils.isEmpty(printer.getBrand())) {
                    summary.append("\nPrinter :unknown");
                } else {
                    summary.append("\nPrinter :" + printer.getBrand());
                }
                summary.append("\nType ID :" + printer.getType());
                summary.append("\nAddress :" + printer.getAddess());
                if (printer.checkAfterPrint()) {
                    summary.append("\nStatus Check :Enabled");
                } else {
                    summary.append("\nStatus Check :Disabled");
                }
                if (printer.isBixolon()) {
                    summary.append("\nSupport Large Font :Graphic Only");
                } else if (printer.supportLargeFont()) {
                    summary.append("\nSupport Large Font :Supported");
                } else {
                    summary.append("\nSupport Large Font :Not Supported");
                }
                // The same threshold of 100 picks char or graphic mode in the summary, in
                // testTextPrint and in testGraphicsPrint.
                if (printer.getCol() < 100) {
                    summary.append("\nNo of Char :"+printer.getCol());
                    summary.append("\n\nThe sample Receipt and Ordering Slip test will be tested in Char mode.\n");
                } else {
                    summary.append("\nNo of dots per line :"+printer.getCol());
                    summary.append("\n\nThe sample Receipt and Ordering Slip test will be tested in Graphic mode.\n");
                }
                order = getDummyOrder();
                // Printers with text support run the text test first. Those that also support
                // graphics then run the graphic test with the ruler; those with no text support
                // run only the graphic test, with the summary rendered as a graphic.
                if (printer.supportText()) {
                    testTextPrint(networkPrinter);
                    if (printer.getCol() < 100) {
                        // Forces the width to 572 so getCol() is no longer below 100, moving the
                        // following graphic test into its receipt and slip branch. The original
                        // width is restored on the shared printer object when the task ends.
                        printer.setCol(572);
                    }
                    if (printer.supportGraphics()) {
                        testGraphicsPrint(networkPrinter, true);
                    }
                } else {
                    testGraphicsPrint(networkPrinter, false);
                }

            } catch (Exception e) {
                DishManager.eventError(TAG, activity.getString(R.string.error_network_printer_not_found)+" (Exception: "+e.getMessage()+")");
                return new ResultSetup(activity.getString(R.string.error_network_printer_not_found)+" (Exception: "+e.getMessage()+")", ResultSetup.Type.CRITICAL);

            } finally {
                printer.setCol(originalCol);
                if (networkPrinter != null) {
                    networkPrinter.destroy();
                }
            }
            return new ResultSetup("Test Print has completed, please check if the print out is correct.", ResultSetup.Type.MSG);
        } else if (mode == MODE_SCAN_IP) {
            String ip = localIP;
            String lastPart = "";
            if (!TextUtils.isEmpty(foundIP)) {
                ip = foundIP;
                String[] part = ip.split("\\.");
                if (part.length >= 4) {
                    lastPart = part[3];
                }
            }
            PortScanningExecutor portScanningExecutor = new PortScanningExecutor(activity, ip, lastPart, port, localIP);
            // A null future list means no scan could be started, which is reported as a critical
            // "none" result.
            if (portScanningExecutor.getFutureResult() != null) {
                try {
                    int i = 0;
                    // Futures are awaited in list order, so progress counts up one future at a
                    // time against a fixed 255 total. The first non-empty address ends the scan
                    // and is kept in foundIP.
                    for (Future<String> future1 : portScanningExecutor.getFutureResult()) {
                        String address = future1.get();
                        i++;
                        publishProgress(activity.getString(R.string.printer_msg_auto_detect_scanning_update, i + "/255"));
                        if (!TextUtils.isEmpty(address)) {
                            foundIP = address;
                            return new ResultSetup(activity.getString(R.string.printer_msg_auto_detect_found, address), ResultSetup.Type.MSG);
                        }
                        // Cancel is checked only after a future completes, so a press takes effect
                        // once the current get() returns, and the null result gives no toast.
                        if (isCancel) {
                            return null;
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "Scan printer InterruptedException", e);
                } catch (ExecutionException e) {
                    Log.e(TAG, "Scan printer ExecutionException", e);
                } finally {
                    // The scanner is shut down on every exit from the loop: a found address, a
                    // cancel, an exception or the loop ending.
                    portScanningExecutor.shutdown();
                }
            } else {
                return new ResultSetup(activity.getString(R.string.printer_error_auto_detect_none), ResultSetup.Type.CRITICAL);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Runs on the UI thread. A null dialog means MODE_ASK_IP, which has nothing to report, so the
     * whole block is skipped.
     */
    @Override
    protected void onPostExecute(ResultSetup result) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (mode == MODE_SCAN_IP) {
                if (foundIP != null) {
                    // Any non-null foundIP is written to the caller's field, including the seed
                    // value when nothing was found.
                    editViewIP.setText(foundIP);
                }
                if (result != null) {
                    showToast(result.msg);
                }
                // Unless the user cancelled, the address dialog reopens in a new task; it then
                // reads the updated field to pre-fill the last octet.
                if (!isCancel) {
                    TaskHelper.execute(activity, new AsyncTaskScanPrinter(activity, printer, editViewIP, localIP), true);
                }
            } else if (result != null) {
                showToast(result.msg);
            }
        }
        super.onPostExecute(result);
    }

    /**
     * Null messages are ignored, since a null ResultSetup message has nothing to show.
     */
    private void showToast(String msg) {
        if (msg != null) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the address dialog. The first field holds the device's first three octets and the last
     * field takes the printer's final octet. Search starts a scan task, Test starts a test task,
     * and OK writes the joined address into the caller's field.
     */
    private void showDialogEnterIP() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        if (TextUtils.isEmpty(printer.getBrand())) {
            dialogBuilder.setTitle("Setup Printer");
        } else {
            dialogBuilder.setTitle("Setup "+printer.getBrand());
        }
        // Get the layout inflater
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_printer_ip, null);
        dialogBuilder.setView(dialogLayout);

        final TextView hint = (TextView) dialogLayout.findViewById(R.id.textViewHint);
        final EditText last = (EditText) dialogLayout.findViewById(R.id.editTextAddress);
        final EditText first = (EditText) dialogLayout.findViewById(R.id.textViewAddress);
        final Button buttonTest = (Button) dialogLayout.findViewById(R.id.buttonTest);
        final Button buttonGo = (Button) dialogLayout.findViewById(R.id.buttonSearch);
        buttonTest.setEnabled(false);
        // The current field value seeds the dialog; if it is not in the device's first-three-octet
        // subnet, a hint warns that both must share a network.
        String oldIP = editViewIP.getText().toString();
        String[] localIPPart = localIP.split("\\.");
        if (!TextUtils.isEmpty(oldIP)) {
            if (!compareIP(oldIP, localIP, true)) {
                hint.setText("Printer and Device must connect in the same network for them to work seamlessly.");
                hint.setVisibility(View.VISIBLE);
            } else {
                hint.setVisibility(View.GONE);
            }
            String[] oldPart = oldIP.split("\\.");
            // Test is enabled only when the old value has at least four dot-separated parts, since
            // its fourth part fills the last field.
            if (oldPart.length >= 4) {
                last.setText(oldPart[3]);
                buttonTest.setEnabled(true);
            }
        }
        // Builds the fixed prefix from the first three octets of the local address through a
        // format string resource; a local address with fewer parts would throw here.
        first.setText(activity.getString(R.string.dialog_msg_enter_controller_ip_format, localIPPart[0], localIPPart[1], localIPPart[2]));
        last.requestFocus();

        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String ip = last.getText().toString();
                String ip2 = first.getText().toString();
                // Both fields must be non-empty before the address is joined and checked.
                if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(ip2)) {
                    hint.setText(R.string.error_printer_ip_empty);
                    hint.setVisibility(View.VISIBLE);
                } else {
                    ip = first.getText().toString()+"."+ip;
                    // Spaces are removed from the joined text, so an entry like "192.168.1. 50"
                    // becomes 192.168.1.50.
                    ip = ip.replace(" ", "");
                    try {
                        // The parse only validates the text: getByName throws on text it cannot
                        // resolve, and the hint shows. The returned address is not used.
                        InetAddress inetAddress = InetAddress.getByName(ip);
                    } catch (Exception e) {
                        hint.setText(R.string.error_printer_ip_invalid);
                        hint.setVisibility(View.VISIBLE);
                        return;
                    }
                    dialog.dismiss();
                    editViewIP.setText(ip);
                }
            }
        };
        dialogBuilder.setPositiveButton(R.string.button_ok, okListener)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        final Dialog alertDialog = dialogBuilder.create();

        // Search joins both fields into a starting address, starts a scan task and closes this
        // dialog; the scan's onPostExecute reopens it later.
        buttonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String ip = first.getText().toString();
                    ip += "."+last.getText().toString();
                    ip = ip.replace(" ", "");
                    TaskHelper.execute(activity, new AsyncTaskScanPrinter(activity, printer, editViewIP, localIP, ip), true);
                    alertDialog.dismiss();
                } catch (Exception e) {
                    showToast(activity.getString(R.string.msg_error_launching_scanning_printer_service)+"\n"+e.getMessage());
                }
            }
        });

        // Test requires the last field, validates the joined address like OK does, then starts a
        // test task. This dialog stays open so the user can adjust and retest.
        buttonTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String ip = last.getText().toString();
                    if (TextUtils.isEmpty(ip)) {
                        hint.setText(R.string.error_printer_ip_empty);
                        hint.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        ip = first.getText().toString()+"."+ip;
                        ip = ip.replace(" ", "");
                        try {
                            InetAddress inetAddress = InetAddress.getByName(ip);
                        } catch (Exception e) {
                            hint.setText(R.string.error_printer_ip_invalid);
                            hint.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                    // A test-mode task gets only the full address; its progress dialog appears
                    // over this one.
                    TaskHelper.execute(activity, new AsyncTaskScanPrinter(activity, printer, ip), true);
                } catch (Exception e) {
                    // Errors raised while starting the test are shown in the dialog's hint rather
                    // than as a toast.
                    hint.setText("Test Print Error!\n("+e.getMessage()+")");
                    hint.setVisibility(View.VISIBLE);
                }
            }
        });

        alertDialog.show();
        ((AlertDialog) alertDialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okListener.onClick(alertDialog, AlertDialog.BUTTON_POSITIVE);
            }
        });
    }

    /*
        Compare 2 ip address and scope
     */
    private boolean compareIP(String ip1, String ip2, boolean isIgnoreDeviceNo) {
        String[] part1 = ip1.split("\\.");
        String[] part2 = ip2.split("\\.");
        if (part1.length == 4 && part2.length == 4) {
            int scope = 4;
            if (isIgnoreDeviceNo) {
                scope = 3;
            }
            for (int i = 0; i < scope; i++) {
                if (part1[i].compareTo(part2[i]) != 0) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Validates the setup form. Problems are gathered into one toast and false is returned;
     * otherwise a TesterPrinter is built and an address-dialog task is started. The column field
     * is optional; when it is null, col stays 0.
     */
    public static boolean testPrinter(Activity activity, Spinner spinnerBrand, Spinner spinnerModel, boolean useLargeFont, EditText editTextCol, EditText editTextIP) throws SocketException {
        StringBuilder errorMsg = new StringBuilder();
        if (spinnerBrand.getSelectedItemPosition() <= 0) {
            errorMsg.append(activity.getString(R.string.error_printer_no_selected)+"\n");
        }
        int col = 0;
        if (editTextCol != null) {
            // An empty field parses to 0, which passes the negative check but then fails any
            // positive minimum width. Only unparsable text gives -1 and the select-column error.
            col = parseInt(editTextCol);
            if (col < 0) {
                editTextCol.setError(activity.getString(R.string.error_printer_select_col_hint));
                errorMsg.append(activity.getString(R.string.error_printer_select_col)+"\n");
            } else if (col < FormatText.getMinWidth()) {
                editTextCol.setError(activity.getString(R.string.error_printer_col_greater_hint, FormatText.getMinWidth()));
                errorMsg.append(activity.getString(R.string.error_printer_col_greater, FormatText.getMinWidth())+"\n");
            }
        }
        int printerType = PrinterResource.getPrinterType(activity, spinnerBrand.getSelectedItemPosition(), spinnerModel.getSelectedItemPosition(), useLargeFont);
        String localIp = editTextIP.getText().toString();
        TesterPrinter tp = new TesterPrinter(activity.getApplicationContext(), printerType, localIp, PrinterSetting.DEFAULT_PORT_INTEGER, col);
        tp.setBrand(PrinterResource.getPrinterDescription(activity, printerType));
        // Widths below 100 need text support and widths of 100 or more need graphics support,
        // matching the threshold the test sequence uses.
        if (!tp.supportText() && tp.getCol() < 100) {
            errorMsg.append(activity.getString(R.string.error_star_printer_only_support_raster_mode, tp.getBrand())+"\n");
        }

        if (!tp.supportGraphics() && tp.getCol() >= 100) {
            errorMsg.append(activity.getString(R.string.error_star_printer_only_support_text, tp.getBrand())+"\n");
        }

        if (errorMsg.length() > 0) {
            AlertUtils.showToast(activity, errorMsg.toString());
            return false;
        } else {
            // Starting the task can throw SocketException while the constructor reads the device
            // address; this method passes that exception on to its caller.
            TaskHelper.execute(activity, new AsyncTaskScanPrinter(activity, tp, editTextIP), true);
        }
        return true;
    }

    /**
     * Returns 0 for an empty field, the parsed value for valid text, and -1 for anything
     * Integer.parseInt rejects, such as letters or values beyond int range.
     */
    public static int parseInt(EditText editText) {
        if (TextUtils.isEmpty(editText.getText().toString())) {
            return 0;
        } else {
            try {
                return Integer.parseInt(editText.getText().toString());
            } catch (Exception e) {
                return -1;
            }
        }
    }
}
