package com.peldetia.android.cafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskCheckOut;
import com.peldetia.android.cafe.helper.EventListView;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v1.setup.ReportDishes;
import com.peldetia.android.cafe.v3.BrowseDeclaration;
import com.peldetia.android.cafe.v1.setup.ReportSales;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.HTMLWriter;
import com.welnetia.sdk.cloud.ReportLocal;
import com.welnetia.sdk.data.Employee;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryTransactionSummary;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.Users;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import standin.EscPosPrinter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Clock in/out, stock, sales and item reports, declaration and the event log. */
@RunWith(RobolectricTestRunner.class)
public class InventoryReportTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen's background tasks finish and their results reach the main thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private static <T extends Activity> T open(Cafe cafe, int feature, Class<T> screen) throws InterruptedException {
        Intent intent = CafeTestSupport.tapHomeIcon(cafe, feature);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = CafeTestSupport.start(intent);
        settle();
        return activity;
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** A paid counter order of qty x price, checked out and paid as the quick-order screen does. */
    private static void paidOrder(Activity screen, String dish, int qty, double price) throws Exception {
        DishManager manager = DishManager.getInstance();
        Order order = new Order();
        OrderDetail line = new OrderDetail(1, manager.pricesName.get().get(0).getName(), price, System.currentTimeMillis());
        line.setDishName(dish);
        line.setQuantity(qty);
        order.addDetail(line, false, false);
        new AsyncTaskCheckOut(screen, manager, order, false, 0, null).execute(0).get();
        idle();
        order.paid(manager);
    }

    /** Logs Ann in from the status bar with her PIN, then taps "Others": the clock in/out dialog shows. */
    private static void openClockWithPin(Cafe cafe) {
        cafe.onClickLogout(null);
        Dialog pin = ShadowDialog.getLatestDialog();
        ((Spinner) pin.findViewById(R.id.spinnerUser)).setSelection(1);
        idle();
        ((EditText) pin.findViewById(R.id.editTextPassword)).setText("1234");
        cafe.onClickOthers(null);
    }

    /** Logs Ann in from the status bar with her PIN, then taps "Others" → clock in/out. */
    private static void clockWithPin(Cafe cafe) {
        openClockWithPin(cafe);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void staffClocksInAndOutFromTheStatusBar() {
        Users users = new Users(CafeTestSupport.app());
        users.add(new User("Ann", "ann", "1234", "", "", false, true, true, true, 0));
        users.save(CafeTestSupport.app());
        Cafe cafe = CafeTestSupport.startHome();
        clockWithPin(cafe);
        assertEquals(Employee.ACTION.CLOCK_IN, new Employee(cafe, "ann").getLastActionInfo().getLastAction());
        clockWithPin(cafe);
        assertEquals(Employee.ACTION.CLOCK_OUT, new Employee(cafe, "ann").getLastActionInfo().getLastAction());
    }

    /** The clock in/out dialog shows the last clock-in's time and date, the year in four digits. */
    @Test
    public void clockDialogShowsTheDateOfTheLastClockIn() {
        Users users = new Users(CafeTestSupport.app());
        users.add(new User("Ann", "ann", "1234", "", "", false, true, true, true, 0));
        users.save(CafeTestSupport.app());
        Cafe cafe = CafeTestSupport.startHome();
        clockWithPin(cafe);
        Date clockedIn = new Date(new Employee(cafe, "ann").getLastActionInfo().getTimeStamp());
        openClockWithPin(cafe);
        TextView time = ShadowDialog.getLatestDialog().findViewById(R.id.textViewTime);
        assertEquals(new SimpleDateFormat("hh:mm aaa").format(clockedIn) + "\n" + new SimpleDateFormat("dd MMM yyyy").format(clockedIn),
                time.getText().toString());
    }

    /** Saves a stock item of the name, as the stock screen's New does; returns it. */
    private static Inventory saveStock(String name) {
        Inventory item = new Inventory();
        item.setName(name);
        DishManager.getInstance().getInventoryDataSource().save(CafeTestSupport.app(), item, false);
        return item;
    }

    /** Stock (Sugar in it) → New → name, unit and low-stock level → saved; In on its row takes 12 in. */
    @Test
    public void newStockItemTakesAnInTransaction() throws Exception {
        CafeTestSupport.grantPlan("inventory");
        Cafe cafe = CafeTestSupport.startHome();
        saveStock("Sugar");
        BrowseInventory stock = open(cafe, FEATURE.INVENTORY, BrowseInventory.class);
        stock.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.editTextName)).setText("Milk");
        ((EditText) create.findViewById(R.id.editTextUnit)).setText("l");
        ((EditText) create.findViewById(R.id.editTextWarning)).setText("2");
        press(DialogInterface.BUTTON_POSITIVE);
        Inventory milk = DishManager.getInstance().getInventoryDataSource().get("Milk");
        assertEquals(2.0, milk.getQtyBelow(false), 0.001);

        settle();
        CafeTestSupport.layOut(stock);
        ListView list = stock.findViewById(R.id.listViewInventory);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.textViewName)).getText().toString().equals("Milk")) {
                row = list.getChildAt(i);
            }
        }
        // the row's In stands under the In header, right of the name
        assertEquals(stock.findViewById(R.id.textViewIn).getLeft(), row.findViewById(R.id.textViewIn).getLeft());
        row.findViewById(R.id.textViewIn).performClick();
        BrowseInventoryItem item = CafeTestSupport.start(shadowOf(stock).getNextStartedActivity());
        settle();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.editTextQuantity)).setText("12");
        press(DialogInterface.BUTTON_POSITIVE);
        InventoryTransactionSummary summary = new InventoryTransactionSummary(
                DishManager.getInstance().getInventoryDataSource().getTransactionDataSource(), milk,
                PrefManager.getOpeningTimeOfTheDay(item, true), 0);
        assertEquals(12.0, summary.getBalance(false, true), 0.001);
    }

    /** A stock balance keeps its decimals in the stock list. */
    @Test
    public void stockListShowsTheBalanceWithItsDecimals() throws Exception {
        CafeTestSupport.grantPlan("inventory");
        Cafe cafe = CafeTestSupport.startHome();
        Inventory rice = new Inventory();
        rice.setName("Rice");
        rice.setUnit("kg");
        DishManager.getInstance().getInventoryDataSource().save(cafe, rice, false);
        BrowseInventory stock = open(cafe, FEATURE.INVENTORY, BrowseInventory.class);
        stock.onClickAddTransaction(rice, true, true);
        CafeTestSupport.start(shadowOf(stock).getNextStartedActivity());
        settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextQuantity)).setText("3.5");
        press(DialogInterface.BUTTON_POSITIVE);

        ListView list = open(cafe, FEATURE.INVENTORY, BrowseInventory.class).findViewById(R.id.listViewInventory);
        StringBuilder balances = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView total = list.getAdapter().getView(i, null, list).findViewById(R.id.textViewTotal);
            balances.append(total == null ? "" : total.getText()).append('|');
        }
        assertTrue(balances.toString(), balances.toString().contains("3.5 kg"));
    }

    @Test
    public void stockRefusesAnEmptyNameAndAZeroQuantity() throws Exception {
        CafeTestSupport.grantPlan("inventory");
        BrowseInventory stock = open(CafeTestSupport.startHome(), FEATURE.INVENTORY, BrowseInventory.class);
        stock.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(stock.getString(R.string.msg_error_name_required_for_stock), ShadowToast.getTextOfLatestToast());
        // a low-stock level that is no number is refused too
        stock.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextName)).setText("Salt");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextWarning)).setText("a few");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(stock.getString(R.string.msg_error_invalid_quantity_number_checking), ShadowToast.getTextOfLatestToast());
        assertTrue(DishManager.getInstance().getInventoryDataSource().listStock().isEmpty());

        Inventory sugar = saveStock("Sugar");
        stock.onClickAddTransaction(sugar, true, true);
        BrowseInventoryItem item = CafeTestSupport.start(shadowOf(stock).getNextStartedActivity());
        settle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(item.getString(R.string.msg_error_quantity_must_not_be_0), ShadowToast.getTextOfLatestToast());
    }

    /** A stock item made from another lists it under Pending; tapping its row changes the quantity used. */
    @Test
    public void ingredientOfAStockItemIsListedAndChanged() throws Exception {
        CafeTestSupport.grantPlan("inventory");
        Cafe cafe = CafeTestSupport.startHome();
        saveStock("Milk");
        Inventory base = new Inventory();
        base.setName("Latte base");
        base.setUsages(new java.util.ArrayList<>(java.util.Arrays.asList(
                new Usage(DishManager.getInstance().getInventoryDataSource().get("Milk").getId(), 0.2, 0, null))));
        DishManager.getInstance().getInventoryDataSource().save(cafe, base, false);
        BrowseInventory stock = open(cafe, FEATURE.INVENTORY, BrowseInventory.class);
        stock.onClickAddTransaction(DishManager.getInstance().getInventoryDataSource().get("Latte base"), false, true);
        BrowseInventoryItem item = CafeTestSupport.start(shadowOf(stock).getNextStartedActivity());
        settle();
        ShadowDialog.getLatestDialog().dismiss(); // the new-transaction dialog
        CafeTestSupport.tapWord(item, "Pending");
        settle();
        View row = ((LinearLayout) item.findViewById(R.id.layout_recipes)).getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.textViewName)).getText().toString().startsWith("Milk"));
        row.performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextAmount)).setText("0.5");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0.5, DishManager.getInstance().getInventoryDataSource().get("Latte base").getUsages(false).get(0).getValue(), 0.001);
    }

    /** Points the receipt printer at a listener on loopback, runs the action, returns the bytes printed. */
    private static String printed(Runnable action) throws Exception {
        EscPosPrinter printer = new EscPosPrinter();
        try {
            PrinterSetting setting = PrefManager.getReceiptPrinter(CafeTestSupport.app());
            setting.setAddess("127.0.0.1");
            setting.setPort(printer.start(0));
            setting.setType(1);
            action.run();
            for (int i = 0; i < 600 && printer.bytes().length == 0; i++) {
                Thread.sleep(20);
                idle();
            }
            Thread.sleep(500);
            idle();
            return new String(printer.bytes(), "ISO-8859-1");
        } finally {
            printer.stop();
        }
    }

    @Test
    public void stockListPrintsOnTheReceiptPrinter() throws Exception {
        CafeTestSupport.grantPlan("inventory");
        saveStock("Flour");
        BrowseInventory stock = open(CafeTestSupport.startHome(), FEATURE.INVENTORY, BrowseInventory.class);
        String slip = printed(() -> stock.onOptionsItemSelected(new RoboMenuItem(R.id.action_printer_1))).replace("\0", "");
        assertTrue(slip, slip.contains("Flour"));
    }

    @Test
    public void salesReportShowsTheDaysPaidTotal() throws Exception {
        CafeTestSupport.grantPlanLevel("dailySalesReport", 1);
        Cafe cafe = CafeTestSupport.startHome();
        paidOrder(cafe, "Latte", 2, 4.5);
        paidOrder(cafe, "Mocha", 1, 5.25);
        ReportSales report = open(cafe, FEATURE.REPORT, ReportSales.class);
        WebView web = report.findViewById(R.id.webViewReport);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("14.25"));
    }

    @Test
    public void pastDayReportEndsAtTheEndOfThatDay() throws Exception {
        Cafe cafe = CafeTestSupport.startHome();
        ReportSales.ReportHolder rh = new ReportSales.ReportHolder();
        ReportSales.getReport(cafe, new ReportLocal(DishManager.getInstance()), null, rh, 2);
        SimpleDateFormat format = HTMLWriter.getDateTimeFormatter();
        Calendar end = Calendar.getInstance();
        end.setTime(format.parse(rh.dailyReportStartTimestamp));
        end.add(Calendar.DAY_OF_WEEK, 1);
        end.add(Calendar.MINUTE, -1);
        assertEquals(format.format(end.getTime()), rh.dailyReportEndTimestamp);
    }

    /** The full text report of a day without paid bills gives the average bill size as zero. */
    @Test
    public void textReportWithoutPaidBillsShowsAZeroAverageBillSize() {
        CafeTestSupport.startHome();
        String text = new ReportLocal(DishManager.getInstance()).getSalesSummaryText(0, 42, null, null).toString();
        assertTrue(text, text.contains("Avg Bill Size: " + DishManager.getInstance().formatPrice(0d, false)));
    }

    /** Setup → taps the preference of the key; returns the Intent of the screen it opens. */
    private static Intent setting(String key) {
        Setup setup = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.SETTING));
        PreferenceFragment prefs = (PreferenceFragment) setup.getFragmentManager().findFragmentById(android.R.id.content);
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference(key));
        return shadowOf(setup).getNextStartedActivity();
    }

    @Test
    public void itemReportListsTheSoldItems() throws Exception {
        CafeTestSupport.grantPlanLevel("dailySalesReport", 1);
        paidOrder(CafeTestSupport.startHome(), "Latte", 3, 4.5);
        ReportDishes report = CafeTestSupport.start(setting("top_dishes"));
        settle();
        String html = shadowOf((WebView) report.findViewById(R.id.webViewReport)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Latte") && html.contains("13.50"));
    }

    @Test
    public void floatDeclaredForThePaymentTypeIsSaved() throws Exception {
        CafeTestSupport.grantPlan("multiPayment");
        Cafe cafe = CafeTestSupport.startHome();
        PaymentSetting.getPaymentList().get(0).setPaymentDenominations("50;10");
        PaymentSetting.save(cafe);
        BrowseDeclaration declaration = open(cafe, FEATURE.DECLARATION, BrowseDeclaration.class);
        ListView list = declaration.findViewById(R.id.listViewInventory);
        list.getAdapter().getView(0, null, list).findViewById(R.id.textViewFloat).performClick();
        LinearLayout rows = declaration.findViewById(R.id.layoutDeclaration);
        ((EditText) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.editInput)).setText("150");
        CafeTestSupport.tapWord(declaration, "Save");
        settle();

        declaration = open(cafe, FEATURE.DECLARATION, BrowseDeclaration.class);
        list = declaration.findViewById(R.id.listViewInventory);
        Inventory cash = (Inventory) list.getAdapter().getItem(0);
        assertEquals(150.0, cash.getDeclaration().getFloatAmount(), 0.001);
    }

    @Test
    public void aNewPaymentTypeWithDenominationsIsListedOnce() throws Exception {
        CafeTestSupport.grantPlan("multiPayment");
        Cafe cafe = CafeTestSupport.startHome();
        PaymentSetting.getPaymentList().get(0).setPaymentDenominations("50;10");
        PaymentSetting.save(cafe);
        BrowseDeclaration declaration = open(cafe, FEATURE.DECLARATION, BrowseDeclaration.class);
        ListView list = declaration.findViewById(R.id.listViewInventory);
        assertEquals(1, list.getAdapter().getCount());
    }

    private static String eventTexts(EventListView log) {
        ListView events = log.findViewById(R.id.listViewEvent);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < events.getAdapter().getCount(); i++) {
            View row = events.getAdapter().getView(i, null, events);
            text.append(((TextView) row.findViewById(R.id.textViewMsg)).getText()).append('\n');
        }
        return text.toString();
    }

    /** Setup → this device's log → search "PAID" finds the paid order's event; Info off hides it. */
    @Test
    public void eventLogShowsTheDevicesEvents() throws Exception {
        paidOrder(CafeTestSupport.startHome(), "Latte", 1, 4.5);
        EventListView log = CafeTestSupport.start(setting("this_device_log"));
        settle();
        ((EditText) shadowOf(log).getOptionsMenu().findItem(R.id.action_search).getActionView()).setText("PAID");
        settle();
        assertTrue(eventTexts(log), eventTexts(log).contains("PAID"));
        ToggleButton info = log.findViewById(R.id.toggleButtonInfo);
        assertEquals("Info on", info.getText().toString());
        info.performClick();
        settle();
        assertEquals("Info off", info.getText().toString());
        assertEquals("", eventTexts(log));
    }

    /** The event log is written to Downloads and shared by email through the file provider. */
    @Test
    public void eventLogIsSharedByEmail() throws Exception {
        paidOrder(CafeTestSupport.startHome(), "Latte", 1, 4.5);
        EventListView log = CafeTestSupport.start(setting("this_device_log"));
        settle();
        log.onOptionsItemSelected(new RoboMenuItem(R.id.action_email));
        Intent mail = shadowOf(log).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        android.net.Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.peldetia.android.fileprovider", file.getAuthority());
        assertTrue(file.getPath(), file.getPath().endsWith(".txt"));
    }

    @Test
    public void onlineReportOpensTheBrowser() throws Exception {
        CafeTestSupport.grantPlan();
        Intent browser = setting("online_report");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertNotNull(browser.getData().getHost());
        // the home grid's Online report icon opens the same report
        Intent icon = CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.ONLINEREPORT);
        assertEquals(browser.getData(), icon.getData());
    }
}
