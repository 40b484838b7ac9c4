package com.peldetia.android.cafe.payment;

import static com.peldetia.android.cafe.CafeTestSupport.waitForClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import com.adyen.model.nexo.PrintRequest;
import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseDish;
import com.peldetia.android.cafe.BrowseTable;
import com.peldetia.android.cafe.BrowseTableAll;
import com.peldetia.android.cafe.BrowseTableMain;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.CafeTestSupport;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.payment.Adyen.AsyncAdyenMakePaymentLocal;
import com.peldetia.android.cafe.payment.Adyen.AsyncAdyenMakePaymentOnline;
import com.peldetia.android.cafe.printer.Adyen.AdyenUtil;
import com.peldetia.android.cafe.v1.CheckOut;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.AdyenTerminal;

/** An "adyenlocal" payment type pays, and voids, on the Adyen terminal on the LAN; an "adyenonline" one through the cloud. */
@RunWith(RobolectricTestRunner.class)
public class AdyenPaymentTest {

    private static final String POIID = "V400m-324688179";
    private Cafe cafe;
    private AdyenTerminal terminal;
    private PaymentSetting added;

    /** The plan's Adyen keys (as the cloud plan carries them), the terminal, and a payment type on it. */
    @Before
    public void setUp() throws Exception {
        cafe = CafeTestSupport.startHome();
        CafeTestSupport.saveDish("Coffee", 3.5);
        CafeTestSupport.grantPlanLevel("advanceBill", 1); // the bill's menu "Reopen"
        android.content.SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(cafe);
        JSONObject store = new JSONObject(prefs.getString("pref_user_plan", null));
        store.getJSONObject("plan").put("adyen", new JSONObject().put("merchantAccount", "WelneTiaPOS").put("environment", "TEST")
                .put("poiid", POIID).put("currency", "SGD").put("securityKeyIdentifier", "pos-key")
                .put("securityKeyPassphrase", "test passphrase").put("securityKeyVersion", 1).put("apiKey", "cloud-key"));
        prefs.edit().putString("pref_user_plan", store.toString()).commit();
        terminal = new AdyenTerminal(POIID, "pos-key", "test passphrase", 1, "cloud-key");
        added = new PaymentSetting();
        added.setName("Adyen");
        added.setPaymentTerminal("adyenlocal#https://127.0.0.1");
        PaymentSetting.getPaymentList().add(0, added);
        PaymentSetting.save(cafe);
    }

    @After
    public void tearDown() {
        terminal.stop();
        PaymentSetting.getPaymentList().remove(added);
    }

    private CheckOut checkOut;

    /** Order station → table "1" → the dish → Checkout → Billed → the keypad's Paid key; returns the terminal screen. */
    private PaymentActivity payAtTable() throws Exception {
        BrowseTableMain main = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.ORDER_STATION));
        BrowseTable tables = CafeTestSupport.start(new Intent().setClass(main, BrowseTable.class));
        GridView grid = tables.findViewById(R.id.gridViewTable);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        BrowseDish browse = CafeTestSupport.start(shadowOf(tables).getNextStartedActivity());
        CafeTestSupport.idle();
        ListView dishes = browse.findViewById(R.id.listView);
        browse.onItemClick(dishes, dishes.getAdapter().getView(1, null, dishes), 1, 1);
        browse.findViewById(R.id.buttonCheckOut).performClick();
        DishManager.resetLastClick();
        CheckOut pending = CafeTestSupport.start(shadowOf(browse).getNextStartedActivity());
        pending.onOptionsItemSelected(new RoboMenuItem(R.id.action_checkout));
        waitForClock(pending::isFinishing);
        checkOut = CafeTestSupport.start(shadowOf(pending).getNextStartedActivity());
        checkOut.findViewById(R.id.buttonPaid).performClick();
        CafeTestSupport.idle();
        Object keyboard = ReflectionHelpers.getField(checkOut, "mCustomKeyboard");
        android.inputmethodservice.KeyboardView.OnKeyboardActionListener keys =
                ReflectionHelpers.getField(keyboard, "mOnKeyboardActionListener");
        DishManager.resetLastClick();
        keys.onKey(-10, new int[0]); // the "Paid" key
        return atTerminal(checkOut);
    }

    /** Starts the terminal screen the screen asked for and waits until it closes with its result. */
    private PaymentActivity atTerminal(Activity from) throws Exception {
        IntentForResult sent = shadowOf(from).getNextStartedActivityForResult();
        while (!PaymentActivity.class.getName().equals(sent.intent.getComponent().getClassName())) {
            sent = shadowOf(from).getNextStartedActivityForResult(); // the voided bill reopens first
        }
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        PaymentActivity screen = CafeTestSupport.start(sent.intent);
        waitForClock(() -> screen.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != before);
        if (!screen.isFinishing()) { // the cashier's error dialog: Cancel
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        DishManager.resetLastClick(); // the card is presented well after the Paid tap
        shadowOf(from).receiveResult(sent.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    private Order stored() {
        Order order = ReflectionHelpers.getField(checkOut, "order");
        return DishManager.getInstance().getOrderDataSource().getOrder(order.getReceiptNo());
    }

    @Test
    public void theTerminalApprovesTheBillAndTheOrderIsPaid() throws Exception {
        PaymentActivity screen = payAtTable();
        assertEquals(PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS, shadowOf(screen).getResultCode());
        waitForClock(() -> stored().getStatus() == 7);
        Order paid = stored();
        assertEquals("Payment 3.85 SGD", terminal.requests.get(1));
        assertEquals("adyenlocal", paid.getPaymentTerminal().get(0).getProvider());
        assertEquals("8816000000000001", paid.getPaymentTerminal().get(0).getTranId());
        assertEquals("Adyen (VISA)", paid.getPaidMode().getList().get(0).getType().toString());
    }

    @Test
    public void aRefusedCardLeavesTheBillUnpaid() throws Exception {
        terminal.cardLimit = BigDecimal.ONE;
        PaymentActivity screen = payAtTable();
        assertEquals(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, shadowOf(screen).getResultCode());
        assertEquals("Payment 3.85 SGD", terminal.requests.get(1));
        assertTrue(stored().getStatus() != 7);
    }

    /** A terminal text naming Adyen but neither "adyenlocal" nor "adyenonline": the screen closes with a failure, the bill stays unpaid. */
    @Test
    public void anAdyenTerminalOfNeitherKindFailsTheBill() throws Exception {
        PaymentSetting.getPaymentList().get(0).setPaymentTerminal("adyen#https://127.0.0.1"); // the saved list was reloaded
        PaymentSetting.save(cafe);
        PaymentActivity screen = payAtTable();
        assertEquals(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, shadowOf(screen).getResultCode());
        assertTrue(stored().getStatus() != 7);
    }

    /** Past orders → the paid receipt's bill → menu "Reopen" → Void: the terminal reverses the card payment. */
    @Test
    public void voidingThePaidBillReversesItOnTheTerminal() throws Exception {
        payAtTable();
        voidThePaidBill();
    }

    /** The same terminal through Adyen's cloud Terminal API, its URL in the terminal text: pay, then void. */
    @Test
    public void theCloudTerminalApiPaysAndVoidsTheBill() throws Exception {
        PaymentSetting.getPaymentList().get(0).setPaymentTerminal("adyenonline#" + terminal.cloudUrl()); // the saved list was reloaded
        PaymentSetting.save(cafe);
        PaymentActivity screen = payAtTable();
        assertEquals(PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS, shadowOf(screen).getResultCode());
        assertEquals("Payment 3.85 SGD", terminal.requests.get(1));
        waitForClock(() -> stored().getStatus() == 7);
        assertEquals("adyenonline", stored().getPaymentTerminal().get(0).getProvider());
        voidThePaidBill();
    }

    /**
     * The card is refused, the cashier pays the same bill again and the terminal approves it, but its
     * reply is lost, so the cashier pays once more: that attempt finds the approved payment and charges no more.
     */
    @Test
    public void aRetryAfterALostApprovalFindsItOnTheLocalTerminal() throws Exception {
        Order order = new Order();
        payThreeTimes(() -> new AsyncAdyenMakePaymentLocal(cafe, "adyenlocal#https://127.0.0.1", null, null, new Intent(), order, "Adyen", 3.85));
    }

    @Test
    public void aRetryAfterALostApprovalFindsItThroughTheCloud() throws Exception {
        Order order = new Order();
        payThreeTimes(() -> new AsyncAdyenMakePaymentOnline(cafe, "adyenonline#" + terminal.cloudUrl(), null, null, new Intent(), order, "Adyen", 3.85));
    }

    private void payThreeTimes(java.util.function.Supplier<Object> attempt) {
        for (int i = 0; i < 3; i++) {
            terminal.cardLimit = i == 0 ? BigDecimal.ONE : new BigDecimal("1000");
            ReflectionHelpers.callInstanceMethod(attempt.get(), "doInBackground", ClassParameter.from(Integer[].class, new Integer[0]));
        }
        assertEquals(2, terminal.requests.stream().filter(r -> r.startsWith("Payment ")).count());
        assertTrue(terminal.requests.get(terminal.requests.size() - 1).startsWith("TransactionStatus "));
    }

    private void voidThePaidBill() throws Exception {
        waitForClock(() -> stored().getStatus() == 7);
        BrowseTableAll past = CafeTestSupport.start(new Intent().setClass(cafe, BrowseTableAll.class));
        ListView list = past.findViewById(R.id.listview_paid_list);
        waitForClock(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        past.onClick((Order) list.getAdapter().getItem(0), BrowseTableAll.Action.BILL);
        checkOut = CafeTestSupport.start(shadowOf(past).getNextStartedActivity());
        CafeTestSupport.idle();
        checkOut.onOptionsItemSelected(new RoboMenuItem(R.id.action_reopen_order));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); // Void
        shadowOf(Looper.getMainLooper()).idle();
        PaymentActivity screen = atTerminal(checkOut);
        assertEquals("Reversal 8816000000000001", terminal.requests.get(2));
        assertEquals(PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS, shadowOf(screen).getResultCode());
    }

    /** A receipt printed on the Adyen terminal after the last one was cut holds only its own lines. */
    @Test
    public void theNextAdyenReceiptHoldsOnlyItsOwnLines() throws Exception {
        AdyenUtil printer = AdyenUtil.getInstance();
        printer.initPrinter(cafe, "");
        printer.printText("Receipt 1\n");
        try {
            printer.cutPaper();
        } catch (Exception unanswered) { // the stand-in terminal answers payments, not print requests
        }
        printer.printText("Receipt 2\n");
        PrintRequest next = ReflectionHelpers.getField(printer, "printRequest");
        assertEquals(1, next.getPrintOutput().getOutputContent().getOutputText().size());
    }
}
