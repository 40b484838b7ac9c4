package com.peldetia.android.cafe;

import static com.peldetia.android.cafe.CafeTestSupport.waitForClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.peldetia.android.R;
import com.peldetia.android.cafe.control.HorizontalListView;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.v1.BrowseDishComment;
import com.peldetia.android.cafe.v1.CheckOut;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.GroupTable;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.Users;
import com.welnetia.sdk.cashDrawer.OpenCashDrawerLog;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.storage.name.CategoryName;
import com.welnetia.sdk.storage.name.PricesName;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.EscPosPrinter;

/**
 * Table service and checkout from Cafe → Order station: order at a table, open bar, dish options,
 * checkout menu, pay, pending list, past orders, kiosk tickets and QR, cash drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class TableServiceTest {

    @Before
    public void home() {
        CafeTestSupport.startHome();
        DishManager.resetLastClick(); // the double-click guard's last tap is process-wide
    }

    /** A dish as AddDish.onClickSave builds it: name, order, first category and first price name. */
    private static Dish addDish(String name, double price) {
        DishManager manager = DishManager.getInstance();
        Dish dish = new Dish();
        dish.setName(name);
        dish.setOrder(1);
        dish.setDescription("");
        dish.setModifierIndex(-1);
        dish.setEnable(true);
        dish.addCategory(new Category(manager.categoryName.get().get(0).getId()));
        dish.addPrice(new Price(manager.pricesName.get().get(0).getId(), price));
        dish.setWeightConversion(1.0);
        manager.saveDish(dish, false, false, true);
        return dish;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Cafe → Order station → table "1" → BrowseDish → tap the dish (quick add) → CheckOut. */
    private static CheckOut orderAtTable() throws Exception {
        Cafe cafe = CafeTestSupport.startHome();
        addDish("Coffee", 3.5);
        BrowseTable tables = tab(CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.ORDER_STATION)), 0);
        return orderFrom(tables, 2); // table "1", after the starred and SMS tiles
    }

    /** Taps the order station's tab (0 table order, 1 open bar, 2 pending list, 3 past orders); returns the screen it shows. */
    @SuppressWarnings("unchecked")
    private static <T extends android.app.Activity> T tab(BrowseTableMain main, int index) {
        main.getTabWidget().getChildTabViewAt(index).performClick();
        idle();
        assertEquals(index, main.getTabHost().getCurrentTab());
        assertTrue(main.getTabHost().getCurrentView().isShown());
        return (T) main.getLocalActivityManager().getCurrentActivity();
    }

    /** Taps the tile of the screen's table grid, then the dish in BrowseDish, then checks out. */
    private static CheckOut orderFrom(android.app.Activity tables, int tile) throws Exception {
        return checkOut(tapDish(tables, tile));
    }

    /** Taps BrowseDish's "Check out"; returns the checkout screen it opens. */
    private static CheckOut checkOut(BrowseDish browse) {
        DishManager.resetLastClick(); // taps within the double-click interval are ignored
        browse.findViewById(R.id.buttonCheckOut).performClick();
        DishManager.resetLastClick();
        return CafeTestSupport.start(shadowOf(browse).getNextStartedActivity());
    }

    /** Taps the tile of the screen's table grid, then the dish in BrowseDish. */
    private static BrowseDish tapDish(android.app.Activity tables, int tile) throws Exception {
        GridView grid = tables.findViewById(R.id.gridViewTable);
        grid.performItemClick(grid.getAdapter().getView(tile, null, grid), tile, tile);
        Intent toDish = shadowOf(tables).getNextStartedActivity();
        assertEquals(BrowseDish.class.getName(), toDish.getComponent().getClassName());
        BrowseDish browse = CafeTestSupport.start(toDish);
        idle();
        ListView dishes = browse.findViewById(R.id.listView);
        browse.onItemClick(dishes, dishes.getAdapter().getView(1, null, dishes), 1, 1); // row 0 is the category title
        return browse;
    }

    /** The order on the checkout screen, as the order data source reads it back. */
    private static Order stored(CheckOut checkOut) {
        Order order = ReflectionHelpers.getField(checkOut, "order");
        return DishManager.getInstance().getOrderDataSource().getOrder(order.getReceiptNo());
    }

    private static Order saveAndExit(CheckOut checkOut) throws Exception {
        checkOut.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_exit));
        waitForClock(() -> checkOut.isFinishing() && stored(checkOut).getTotalDishCount() == 1);
        return stored(checkOut);
    }

    @Test
    public void pickTableBrowseDishesAndCheckOutSavesTheOrder() throws Exception {
        Order saved = saveAndExit(orderAtTable());
        assertEquals("1", saved.getTable().getTableNo());
        assertEquals("Coffee", saved.getListAvailableOrders().get(0).getDishName());
        assertEquals(3.5, saved.getListAvailableOrders().get(0).getPriceValue(), 0.001);
    }

    /** Cancel on the exit question over unsaved changes keeps the checkout open when it is paused and resumed. */
    @Test
    public void cancelledExitKeepsTheCheckoutOpenOnResume() throws Exception {
        CheckOut checkOut = orderAtTable();
        checkOut.onClickExit((View) null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(checkOut);
        instrumentation.callActivityOnResume(checkOut);
        assertFalse(checkOut.isFinishing());
    }

    /** The tutorial's add step on a dish that uses a stock item adds the dish to the order. */
    @Test
    public void tutorialAddStepAddsADishThatUsesStock() throws Exception {
        Cafe cafe = CafeTestSupport.startHome();
        com.welnetia.sdk.data.Inventory milk = new com.welnetia.sdk.data.Inventory();
        milk.setName("Milk");
        DishManager.getInstance().getInventoryDataSource().save(cafe, milk, false);
        Dish coffee = addDish("Coffee", 3.5);
        coffee.getListPrices().get(0).setUsagesInventory(Arrays.asList(new com.welnetia.sdk.data.Usage(
                DishManager.getInstance().getInventoryDataSource().get("Milk").getId(), 0.2, 0, null)));
        DishManager.getInstance().saveDish(coffee, false, false, true);
        BrowseTable tables = tab(CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.ORDER_STATION)), 0);
        GridView grid = tables.findViewById(R.id.gridViewTable);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2); // table "1"
        BrowseDish browse = CafeTestSupport.start(shadowOf(tables).getNextStartedActivity());
        idle();
        BrowseDish.resetTut();
        browse.next();
        assertEquals(1, DishManager.getInstance().getCurOrder().getTotalDishCount());
    }

    /** Staff without the take-order right: the dishes screen closes and, once loaded, is no order observer. */
    @Test
    public void browseDishClosedForStaffWithoutTakeOrderStaysUnregistered() throws Exception {
        BrowseTable tables = tab(CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.ORDER_STATION)), 0);
        GridView grid = tables.findViewById(R.id.gridViewTable);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2); // table "1"
        Users users = new Users(CafeTestSupport.app());
        users.add(new User("Ann", "ann", "1234", "", "", false, true, true, false, 0));
        users.save(CafeTestSupport.app());
        BrowseDish browse = CafeTestSupport.start(shadowOf(tables).getNextStartedActivity());
        CafeTestSupport.waitFor(() -> ((ListView) browse.findViewById(R.id.listView)).getAdapter() != null);
        assertTrue(browse.isFinishing());
        assertNotSame(browse, DishManager.getInstance().getDishManagerObservers());
    }

    /**
     * Orders at table "1", sends it (menu "Checkout"), reopens it for billing and taps the keypad's
     * "Paid" key; returns the billing screen once the order is stored as paid.
     */
    private static CheckOut payAtTable() throws Exception {
        return pay(orderAtTable());
    }

    /** Sends the order, reopens it for billing and taps the keypad's "Paid" key; returns it once stored as paid. */
    private static CheckOut pay(CheckOut pending) throws Exception {
        CheckOut checkOut = bill(pending);
        key(checkOut, -10); // the "Paid" key
        waitForClock(() -> stored(checkOut).getStatus() == 7); // then the bill preview asks to print
        return checkOut;
    }

    /** Sends the order (menu "Checkout"), reopens it for billing and taps "Bill": the keypad shows. */
    private static CheckOut bill(CheckOut pending) {
        pending.onOptionsItemSelected(new RoboMenuItem(R.id.action_checkout)); // send, then billing
        waitForClock(() -> pending.isFinishing());
        CheckOut checkOut = CafeTestSupport.start(shadowOf(pending).getNextStartedActivity());
        checkOut.findViewById(R.id.buttonPaid).performClick();
        idle();
        return checkOut;
    }

    /** Taps the key of the checkout's keypad with the code (a digit's character, or -10 "Paid"). */
    private static void key(CheckOut checkOut, int code) {
        Object keyboard = ReflectionHelpers.getField(checkOut, "mCustomKeyboard");
        android.inputmethodservice.KeyboardView.OnKeyboardActionListener keys =
                ReflectionHelpers.getField(keyboard, "mOnKeyboardActionListener");
        DishManager.resetLastClick();
        keys.onKey(code, new int[0]);
        idle();
    }

    /** Taps the shown field, then types the text on the keypad. */
    private static void type(CheckOut checkOut, View field, String text) throws Exception {
        Thread.sleep(350); // the keypad gives the focus back when it moves again within 300 ms
        assertTrue(field.isShown() && field.requestFocus());
        for (char c : text.toCharArray()) {
            key(checkOut, c);
        }
    }

    /** The checkout's payment lines (show_checkout_payment_mode), as laid out on the screen. */
    private static ViewGroup payments(CheckOut checkOut) {
        CafeTestSupport.layOut(checkOut);
        return checkOut.findViewById(R.id.layoutPaymentMode);
    }

    /** The tendered amount of a payment line (the keypad gives the field a new id). */
    private static EditText tender(View payment) {
        return ReflectionHelpers.getField(payment.getTag(), "editTextTender");
    }

    /**
     * Lays the checkout out: each order line's row shows its dish, quantity and total above the
     * end of the scrolling list, so all of them are on the first screen; returns the dish names.
     */
    private static Set<String> linesAtAGlance(CheckOut checkOut) {
        CafeTestSupport.layOut(checkOut);
        View list = checkOut.findViewById(R.id.scrollview);
        int[] at = new int[2];
        list.getLocationInWindow(at);
        int end = at[1] + list.getHeight();
        Set<String> dishes = new HashSet<>();
        ViewGroup rows = checkOut.findViewById(R.id.listview);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getTag() instanceof OrderDetail) {
                for (int id : new int[] {R.id.editTextNameOfDish, R.id.textShowQty, R.id.textShowTotalPiceValue}) {
                    TextView text = row.findViewById(id);
                    text.getLocationInWindow(at);
                    assertTrue(text.isShown() && text.getWidth() > 0 && text.length() > 0 && at[1] + text.getHeight() <= end);
                }
                dishes.add(((TextView) row.findViewById(R.id.editTextNameOfDish)).getText().toString());
            }
        }
        return dishes;
    }

    /** Lock network on with neither an IP nor a Wi-Fi name set ("#"): the order station opens and a table takes orders. */
    @Test
    public void lockedNetworkWithAnEmptyConfigStillOpensTheTables() throws Exception {
        Cafe cafe = CafeTestSupport.startHome();
        PrefManager.setLockNetwork(cafe, true);
        PrefManager.setLockNetworkConfig(cafe, "#");
        addDish("Coffee", 3.5);
        BrowseTable tables = tab(CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.ORDER_STATION)), 0);
        tapDish(tables, 2); // table "1"
    }

    /** Billed → the keypad's Paid key settles the bill; the order is stored as paid in full. */
    @Test
    public void keypadPaidClosesTheOrder() throws Exception {
        Order paid = stored(payAtTable());
        assertEquals(paid.getPrintedActualTotal(), paid.getPaidMode().getPaidAmount(false), 0.001);
        assertTrue(paid.getPrintedActualTotal() >= 3.5);
    }

    /**
     * With two lines, each row shows dish, quantity and total on the first screen, also
     * while the keypad shows. The one payment shows its type and "+": Credit Card is picked from
     * the types, "+" adds a cash payment, the amounts are typed, and Paid stores both payments.
     */
    @Test
    public void twoLinesShowAndSplitTenderPaysByCardAndCash() throws Exception {
        CafeTestSupport.grantPlanLevel("advanceBill", 1); // "+" asks for advance billing
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(CafeTestSupport.app());
        JSONObject plan = new JSONObject(prefs.getString("pref_user_plan", null));
        plan.getJSONObject("plan").put("multiPayment", 1); // the type list asks for multi payment
        prefs.edit().putString("pref_user_plan", plan.toString()).commit();
        Cafe cafe = CafeTestSupport.startHome();
        addDish("Coffee", 3.5);
        addDish("Tea", 2.0);
        BrowseDish browse = tapDish(tab(CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.ORDER_STATION)), 0), 2);
        ListView dishes = browse.findViewById(R.id.listView);
        browse.onItemClick(dishes, dishes.getAdapter().getView(2, null, dishes), 2, 2);
        CheckOut pending = checkOut(browse);
        assertEquals(new HashSet<>(Arrays.asList("Coffee", "Tea")), linesAtAGlance(pending));
        CheckOut checkOut = bill(pending);
        assertEquals(2, linesAtAGlance(checkOut).size());

        View card = payments(checkOut).getChildAt(0);
        Spinner type = card.findViewById(R.id.spinnerPaidType);
        assertTrue(type.isShown() && card.findViewById(R.id.buttonAddPayment).isShown());
        long now = SystemClock.uptimeMillis();
        type.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        GridView types = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.payment_holder_gridview);
        types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1); // Cash, Credit Card
        payments(checkOut); // the spinner reports its selection once laid out
        idle();
        card.findViewById(R.id.buttonAddPayment).performClick();
        View cash = payments(checkOut).getChildAt(1);
        type(checkOut, cash.findViewById(R.id.editTextIndActualValue), "2.05");
        type(checkOut, card.findViewById(R.id.editTextIndActualValue), "4");
        type(checkOut, tender(card), "4");
        key(checkOut, -10); // the "Paid" key
        waitForClock(() -> stored(checkOut).getStatus() == 7);
        List<PaymentDetail> paid = stored(checkOut).getPaidMode().getList();
        assertEquals("Credit Card 4.0, Cash 2.05", paid.get(0).getType().get() + " " + paid.get(0).getAmount()
                + ", " + paid.get(1).getType().get() + " " + paid.get(1).getAmount());
    }

    /** A tendered amount that is no number (".") is refused: the field empties and says why. */
    @Test
    public void tenderThatIsNoNumberIsRefused() throws Exception {
        CheckOut checkOut = bill(orderAtTable());
        EditText cash = tender(payments(checkOut).getChildAt(0));
        type(checkOut, cash, ".");
        assertEquals("", cash.getText().toString());
        assertEquals(checkOut.getString(R.string.payment_invalid_amount_value), String.valueOf(cash.getError()));
    }

    /** Staff without cashier rights may not type amounts: the keypad's "00" key is refused too. */
    @Test
    public void keypadRefusesDoubleZeroToANonCashier() throws Exception {
        CheckOut checkOut = bill(orderAtTable());
        EditText cash = tender(payments(checkOut).getChildAt(0));
        type(checkOut, cash, "");
        Users users = new Users(CafeTestSupport.app());
        users.add(new User("Ann", "ann", "1234", "", "", false, true, true, false, 0));
        users.save(CafeTestSupport.app());
        String before = cash.getText().toString();
        key(checkOut, 55011); // the "00" key
        assertEquals(before, cash.getText().toString());
    }

    /** A line of the billed order, cancelled with a reason picked from the list, keeps that reason. */
    @Test
    public void aLineCancelledAtCheckoutKeepsTheChosenReason() throws Exception {
        PrefManager.setReopenReasonList(CafeTestSupport.app(), "Wrong dish,Too late");
        CheckOut checkOut = bill(orderAtTable());
        ViewGroup rows = checkOut.findViewById(R.id.listview);
        View line = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).getTag() instanceof OrderDetail) {
                line = rows.getChildAt(i);
            }
        }
        checkOut.onItemClick(null, line, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Cancel
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "Too late"
        idle();
        assertEquals("Too late", ((OrderDetail) line.getTag()).getCancelNote());
    }

    /** The discount-by-value dialog, opened again, shows the discount given and the total after it. */
    @Test
    public void discountByValueDialogShowsTheDiscountGiven() throws Exception {
        CafeTestSupport.grantPlanLevel("advanceBill", 1); // the by-value row asks for advance billing
        PrefManager.setDiscountByValue(CafeTestSupport.app(), true);
        CheckOut checkOut = bill(orderAtTable());
        CafeTestSupport.layOut(checkOut);
        checkOut.findViewById(R.id.layoutDiscountByValue).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDiscountByValue)).setText("1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        CafeTestSupport.layOut(checkOut);
        checkOut.findViewById(R.id.layoutDiscountByValue).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        DishManager manager = DishManager.getInstance();
        assertEquals(manager.formatPrice(1.0, true), ((TextView) dialog.findViewById(R.id.textViewAmount)).getText().toString());
        assertEquals(manager.formatPrice(2.5, true), ((TextView) dialog.findViewById(R.id.textViewAfter)).getText().toString());
    }

    /** A discount by value typed as ".5" is taken: the lone "." typed first is no number yet, and no crash. */
    @Test
    public void discountByValueTypedFromItsPointIsTaken() throws Exception {
        CafeTestSupport.grantPlanLevel("advanceBill", 1); // the by-value row asks for advance billing
        PrefManager.setDiscountByValue(CafeTestSupport.app(), true);
        CheckOut checkOut = bill(orderAtTable());
        CafeTestSupport.layOut(checkOut);
        checkOut.findViewById(R.id.layoutDiscountByValue).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText value = dialog.findViewById(R.id.editTextDiscountByValue);
        value.append(".");
        value.append("5");
        assertEquals(DishManager.getInstance().formatPrice(0.5, true), ((TextView) dialog.findViewById(R.id.textViewAmount)).getText().toString());
    }

    /** Cafe → Order station: the tab host. */
    private static BrowseTableMain station() {
        return CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.ORDER_STATION));
    }

    /** Waits until the list has its rows and the screen's loads are served, so none selects row 0 after a tap. */
    private static void loaded(android.app.Activity screen, ListView list, int rows) {
        java.util.concurrent.atomic.AtomicInteger pending = ReflectionHelpers.getField(screen, "updateCount");
        waitForClock(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows && pending.get() == 0);
    }

    /** Lays the station out at 1280x800 and taps the list's second row; returns the receipt the pane then shows. */
    private static android.view.View tapSecondRow(BrowseTableMain main, ListView list, HorizontalListView pane) {
        CafeTestSupport.layOut(main);
        android.view.View row = list.getChildAt(1);
        assertTrue(list.getChildAt(0).isShown() && row.isShown() && row.getWidth() > 0);
        list.performItemClick(row, 1, 1);
        CafeTestSupport.layOut(main);
        assertEquals(((Order) row.getTag()).getReceiptNo(), ((Order) pane.getAdapter().getItem(0)).getReceiptNo());
        android.view.View receipt = pane.getChildAt(0);
        assertTrue(receipt.isShown() && receipt.getWidth() > 0 && receipt.getHeight() > 0);
        return receipt;
    }

    /** The tab "Past order" lists today's two paid receipts; a tapped one shows in the pane and reprints. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device
    public void pastOrdersListTodaysPaidReceipt() throws Exception {
        payAtTable();
        pay(orderFrom(tab(station(), 0), 3)); // table "2"
        BrowseTableMain main = station();
        BrowseTableAll past = tab(main, 3);
        ListView list = past.findViewById(R.id.listview_paid_list);
        loaded(past, list, 2);
        android.view.View receipt = tapSecondRow(main, list, past.findViewById(R.id.gridViewOrder));
        Order shown = (Order) list.getAdapter().getItem(1);
        EscPosPrinter printer = receiptPrinter();
        try {
            receipt.findViewById(R.id.btn_print_receipt).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // the receipt printer
            waitForClock(() -> printed(printer).contains("Receipt No:: " + shown.getReceiptNo()));
        } finally {
            printer.stop();
        }
    }

    /** Search → an order number → "Search device" lists that receipt; an empty number is refused. */
    @Test
    public void pastOrdersSearchByOrderNumber() throws Exception {
        Order paid = stored(payAtTable());
        BrowseTableAll past = tab(station(), 3);
        ListView list = past.findViewById(R.id.listview_paid_list);
        loaded(past, list, 1);
        TextView result = past.findViewById(R.id.textFilterResult);
        search(past, "");
        assertEquals(past.getString(R.string.msg_search_for_nothing), result.getText().toString());
        search(past, "99");
        loaded(past, list, 0);
        search(past, String.valueOf(paid.getReceiptNo()));
        loaded(past, list, 1);
    }

    /** Taps Search, types the order number and taps "Search device". */
    private static void search(BrowseTableAll past, String orderNo) {
        past.findViewById(R.id.layout_search).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(orderNo);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The two saved table orders show in the tab "Pending list"; a tapped one shows in the receipt pane. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device
    public void pendingListShowsTheSavedOrder() throws Exception {
        saveAndExit(orderAtTable());
        saveAndExit(orderFrom(tab(station(), 0), 3)); // table "2"
        BrowseTableMain main = station();
        BrowseTableAdvance pending = tab(main, 2);
        ListView list = pending.findViewById(R.id.listview_pending_list);
        loaded(pending, list, 2);
        tapSecondRow(main, list, pending.findViewById(R.id.horizontal_list_receipt));
        // the delivery-date chip "Now" turned off hides its orders
        Object dates = ReflectionHelpers.getField(ReflectionHelpers.getField(pending, "flowLayoutFilter"), "curFilterDate");
        java.util.Map<String, ?> chips = ReflectionHelpers.getField(dates, "curFilter");
        ((android.view.View) ReflectionHelpers.getField(chips.get("Now"), "view")).performClick();
        waitForClock(() -> list.getAdapter().getCount() == 0);
    }

    /** The tab "Open bar" → add → dishes → save; the tab shows the new open-bar order. */
    @Test
    public void openBarOrderIsSavedAndListed() throws Exception {
        Cafe cafe = CafeTestSupport.startHome();
        addDish("Coffee", 3.5);
        BrowseTableOpenBar bar = tab(CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.ORDER_STATION)), 1);
        Order saved = saveAndExit(orderFrom(bar, 0)); // the "add" tile
        BrowseTableOpenBar again = tab(CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.ORDER_STATION)), 1);
        GridView grid = again.findViewById(R.id.gridViewTable);
        waitForClock(() -> grid.getAdapter().getCount() == 2); // the add tile and the new tab
        assertEquals(saved.getReceiptNo(), ((GroupTable) grid.getAdapter().getView(1, null, grid).getTag()).getListOrder().get(0).getReceiptNo());
    }

    /** The ESC/POS printer stand-in as the receipt printer ("r1"), as the printer settings store it. */
    private static EscPosPrinter receiptPrinter() throws Exception {
        EscPosPrinter printer = new EscPosPrinter();
        PrinterSetting receipt = PrefManager.getReceiptPrinter(CafeTestSupport.app());
        receipt.setAddess("127.0.0.1");
        receipt.setPort(printer.start(0));
        receipt.setType(140);
        return printer;
    }

    /** The text the printer received; the app sends it as UTF-16BE, so its zero bytes go. */
    private static String printed(EscPosPrinter printer) {
        return new String(printer.bytes(), StandardCharsets.ISO_8859_1).replace("\0", "");
    }

    /** A cash payment kicks the drawer on the receipt printer and logs who opened it. */
    @Test
    public void cashPaymentOpensTheDrawerAndLogsIt() throws Exception {
        EscPosPrinter printer = receiptPrinter();
        long before = System.currentTimeMillis();
        try {
            payAtTable();
            waitForClock(() -> printed(printer).contains("\u001bp@P"));
        } finally {
            printer.stop();
        }
        assertEquals(1, OpenCashDrawerLog.readFile(before, System.currentTimeMillis()).size());
    }

    /** A drawer log line cut short by a crash costs only that line; the openings after it still count. */
    @Test
    public void aTruncatedDrawerLogLineCostsOnlyThatLine() throws Exception {
        java.io.File log = new java.io.File(ReflectionHelpers.<String>getStaticField(OpenCashDrawerLog.class, "path"), "CashDrawerLog.txt");
        log.getParentFile().mkdirs();
        java.nio.file.Files.write(log.toPath(), "1700000000000|dev\n".getBytes(StandardCharsets.UTF_8));
        OpenCashDrawerLog.writeCashDrawerLogFile("dev", "Counter", "Ann", OpenCashDrawerLog.MANUAL, 1700000001000L);
        assertEquals(1, OpenCashDrawerLog.readFile(0, 0).size());
    }

    /** Cafe → home icon "Booking" (the kiosk) with its table list as the setting stores it → tap the first tile. */
    private static BrowseTableBooking kioskTap(String tableList) throws Exception {
        CafeTestSupport.grantPlan("booking");
        PrefManager.setTableBookingList(CafeTestSupport.app(), tableList);
        BrowseTableBooking kiosk = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.BOOKING));
        GridView grid = kiosk.findViewById(R.id.gridViewTable);
        waitForClock(() -> grid.getAdapter().getCount() > 0);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        return kiosk;
    }

    /** The ESC/POS printer stand-in as a graphics receipt printer (576 dots), as the printer settings store it. */
    private static EscPosPrinter graphicsPrinter() throws Exception {
        EscPosPrinter printer = receiptPrinter();
        PrinterSetting graphics = PrefManager.getReceiptPrinter(CafeTestSupport.app());
        graphics.setType(100);
        graphics.setCol(576);
        return printer;
    }

    /** The page the printer received as its raster image (GS v 0) reads it: a dot is black, else white; null until whole. */
    private static RGBLuminanceSource printedPage(EscPosPrinter printer) {
        byte[] b = printer.bytes();
        java.io.ByteArrayOutputStream dots = new java.io.ByteArrayOutputStream();
        int bytesPerRow = 0;
        for (int i = 0; i + 8 <= b.length; i++) {
            if (b[i] == 0x1d && b[i + 1] == 'v' && b[i + 2] == '0') {
                bytesPerRow = b[i + 4] & 0xff;
                int size = bytesPerRow * ((b[i + 6] & 0xff) + 256 * (b[i + 7] & 0xff));
                if (i + 8 + size > b.length)
                    return null;
                dots.write(b, i + 8, size);
                i += 7 + size;
            }
        }
        if (bytesPerRow == 0)
            return null;
        byte[] d = dots.toByteArray();
        int[] pixels = new int[d.length * 8];
        for (int p = 0; p < pixels.length; p++)
            pixels[p] = (d[p / 8] >> (7 - p % 8) & 1) == 1 ? 0xff000000 : 0xffffffff;
        return new RGBLuminanceSource(bytesPerRow * 8, d.length / bytesPerRow, pixels);
    }

    /** The share of black dots in the page's rows from..to. */
    private static double dark(RGBLuminanceSource page, int from, int to) {
        byte[] lum = page.getMatrix();
        int black = 0, all = (to - from) * page.getWidth();
        for (int p = from * page.getWidth(); p < to * page.getWidth(); p++)
            black += lum[p] == 0 ? 1 : 0;
        return (double) black / all;
    }

    /** The kiosk → table 5 → 2 pax → Print; the ticket prints on the booking printer, black text on white paper. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the printed page is drawn
    public void kioskPrintsATableTicket() throws Exception {
        EscPosPrinter printer = graphicsPrinter(); // the default booking printer
        try {
            kioskTap("5#-1"); // table 5, pax asked
            ShadowDialog.getLatestDialog().findViewById(R.id.btnTwo).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            waitForClock(() -> printedPage(printer) != null);
        } finally {
            printer.stop();
        }
        RGBLuminanceSource page = printedPage(printer);
        assertTrue("height " + page.getHeight(), page.getHeight() > 50 && page.getHeight() < 1000);
        double ink = dark(page, 0, page.getHeight());
        assertTrue("ink " + ink, ink > 0.005 && ink < 0.2);
    }

    /** The kiosk's table-QR tile prints the table's QR code on a graphics receipt printer, under its header. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the printed page is drawn
    public void kioskPrintsATableQrCode() throws Exception {
        EscPosPrinter printer = graphicsPrinter();
        try {
            PrefManager.setOnlineMenuUrl(CafeTestSupport.app(), "http://127.0.0.1/menu"); // as SetupOrderOnline stores it
            kioskTap("7#1#2"); // table 7, one pax, type 2: table QR
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            waitForClock(() -> printedPage(printer) != null);
        } finally {
            printer.stop();
        }
        RGBLuminanceSource page = printedPage(printer);
        assertTrue("height " + page.getHeight(), page.getHeight() > 576 && page.getHeight() < 1200);
        assertTrue(dark(page, 0, page.getHeight()) < 0.5);
        assertTrue(dark(page, 0, 25) > 0.005); // the header "[ Table 7 ]" above the code
        assertEquals("http://127.0.0.1/menu?tag=7&tmatch=7",
                new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(page))).getText());
    }

    /** The checkout menu "Print bill" prints the bill of the order on the receipt printer. */
    @Test
    public void checkoutMenuPrintsTheBill() throws Exception {
        EscPosPrinter printer = receiptPrinter();
        try {
            orderAtTable().onOptionsItemSelected(new RoboMenuItem(R.id.action_print_bill));
            waitForClock(() -> printed(printer).contains("Coffee"));
        } finally {
            printer.stop();
        }
    }

    /**
     * "Print all individual payment" chosen twice from the receipt-type list after payment; the bill
     * printed again that way gives one receipt for each of the two payments, then ends.
     */
    @Test
    public void perPaymentReceiptsPrintedAgainEndAfterTheLastPayment() throws Exception {
        PrefManager.setReceiptShowPrintType(CafeTestSupport.app(), true);
        PrefManager.setCheckoutPreviewBillBeforeExit(CafeTestSupport.app(), false);
        CheckOut checkOut = payAtTable();
        Order order = stored(checkOut);
        order.getPaidMode().add(order.getPaidMode().getList().get(0).getType().get(), 0, 0); // a second payment
        EscPosPrinter printer = receiptPrinter();
        try {
            for (int i = 1; i <= 2; i++) {
                CheckOut.openReceiptTypeDialog(checkOut, DishManager.getInstance(), order);
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
                int printedSoFar = 2 * i;
                waitForClock(() -> printed(printer).split("Receipt No::", -1).length - 1 == printedSoFar);
            }
            DishManager.resetLastClick();
            CheckOut.onClickPrintBill(checkOut, order, null, false, true);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            waitForClock(() -> PrefManager.getReceiptPrintType(checkOut) == -1);
            assertEquals(6, printed(printer).split("Receipt No::", -1).length - 1);
        } finally {
            printer.stop();
        }
    }

    /** Without quick add a dish opens its options screen; the note given there is saved on the line. */
    @Test
    public void dishOptionsScreenSavesTheLineWithItsNote() throws Exception {
        Cafe cafe = CafeTestSupport.startHome();
        addDish("Coffee", 3.5);
        PrefManager.setQuickAdd(cafe, false);
        BrowseTable tables = tab(CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.ORDER_STATION)), 0);
        BrowseDish browse = tapDish(tables, 2);
        BrowseDishComment options = CafeTestSupport.start(shadowOf(browse).getNextStartedActivity());
        android.widget.LinearLayout sets = options.findViewById(R.id.layoutSet);
        ((android.widget.EditText) sets.getChildAt(0).findViewById(R.id.editTextComment)).setText("less sugar");
        options.onBackPressed(); // Back saves the line
        browse.findViewById(R.id.buttonCheckOut).performClick();
        Order saved = saveAndExit(CafeTestSupport.start(shadowOf(browse).getNextStartedActivity()));
        assertEquals("less sugar", saved.getListAvailableOrders().get(0).getComment(false, false));
    }

    /** At 1280x800 the set's + and note clip show; + raises the quantity the line is saved with. */
    @Test
    public void dishOptionsPlusRaisesTheQuantity() throws Exception {
        Cafe cafe = CafeTestSupport.startHome();
        addDish("Coffee", 3.5);
        PrefManager.setQuickAdd(cafe, false);
        BrowseDish browse = tapDish(tab(CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.ORDER_STATION)), 0), 2);
        BrowseDishComment options = CafeTestSupport.start(shadowOf(browse).getNextStartedActivity());
        CafeTestSupport.layOut(options);
        android.view.View plus = options.findViewById(R.id.buttonPlus);
        assertTrue(plus.getWidth() > 0 && plus.getHeight() > 0 && options.findViewById(R.id.buttonComment).getWidth() > 0);
        plus.performClick();
        assertEquals("2", ((android.widget.TextView) options.findViewById(R.id.buttonOrderQty)).getText().toString());
        options.onBackPressed(); // Back saves the line
        assertEquals(2, DishManager.getInstance().getCurOrder().getListAvailableOrders().get(0).getQuantity());
    }

    /** + raises the quantity of a set whose price includes two of another dish. */
    @Test
    public void dishOptionsPlusRaisesASetWithAnIncludedDish() throws Exception {
        Cafe cafe = CafeTestSupport.startHome();
        Dish coffee = addDish("Coffee", 3.5);
        Dish cookie = addDish("Cookie", 1.0);
        coffee.getListPrices().get(0).setUsagesDish(new java.util.ArrayList<>(Arrays.asList(
                new com.welnetia.sdk.data.UsageDish(cookie.getId(), 2, null))));
        DishManager.getInstance().saveDish(coffee, false, false, true);
        PrefManager.setQuickAdd(cafe, false);
        BrowseDish browse = tapDish(tab(CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.ORDER_STATION)), 0), 2);
        BrowseDishComment options = CafeTestSupport.start(shadowOf(browse).getNextStartedActivity());
        assertEquals("Coffee", ((Dish) ReflectionHelpers.getField(options, "dish")).getName());
        options.findViewById(R.id.buttonPlus).performClick();
        assertEquals("2", ((android.widget.TextView) options.findViewById(R.id.buttonOrderQty)).getText().toString());
    }
}
