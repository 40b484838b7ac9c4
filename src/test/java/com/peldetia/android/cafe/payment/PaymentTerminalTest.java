package com.peldetia.android.cafe.payment;

import static com.peldetia.android.cafe.CafeTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseDish;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.BrowseTable;
import com.peldetia.android.cafe.BrowseTableMain;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.CafeTestSupport;
import com.peldetia.android.cafe.MovePaymentType;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.payment.Grab.ConfigurationActivity;
import com.peldetia.android.cafe.payment.T05Intent.T05DeepLinkingPayment;
import com.peldetia.android.cafe.v1.CheckOut;
import com.peldetia.android.cafe.v1.setup.PaymentType;
import com.peldetia.android.cafe.v1.setup.ReportSales;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.setting.PaymentSetting;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Payment terminals reached from the quick-order screen's Paid button. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTerminalTest {

    private DishManager manager;
    private Cafe cafe;

    @Before
    public void home() {
        cafe = CafeTestSupport.startHome();
        manager = DishManager.getInstance();
        CafeTestSupport.saveDish("Latte", 10.0);
    }

    private PaymentSetting added;

    /** The payment type as Setup → Payment type saves it: a name and its "Payment terminal" text, first in the list. */
    private void paymentType(String name, String terminal) {
        added = new PaymentSetting();
        added.setName(name);
        added.setPaymentTerminal(terminal);
        PaymentSetting.getPaymentList().add(0, added);
        PaymentSetting.save(CafeTestSupport.app());
    }

    /** The payment list is process-wide: each test leaves it as it found it. */
    @After
    public void removePaymentType() {
        PaymentSetting.getPaymentList().remove(added);
    }

    private BrowseQuick quick;
    private IntentForResult toTerminal;

    /** Quick order → the dish → Paid with the first payment type; returns the terminal screen it starts. */
    private <T extends Activity> T payAtTerminal() {
        Intent open = CafeTestSupport.tapHomeIcon(cafe, FEATURE.QUICK_ORDER);
        if (open == null) { // the staff PIN dialog: Ann's PIN
            android.app.Dialog pin = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ((android.widget.Spinner) pin.findViewById(R.id.spinnerUser)).setSelection(1);
            idle();
            ((EditText) pin.findViewById(R.id.editTextPassword)).setText("1234");
            open = shadowOf(cafe).getNextStartedActivityForResult().intent;
        }
        quick = CafeTestSupport.start(open);
        idle();
        android.widget.GridView grid = quick.findViewById(R.id.gridViewOrder);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            android.view.View cell = grid.getAdapter().getView(i, null, grid);
            if (cell.getTag() instanceof com.welnetia.sdk.data.PriceDish) {
                grid.performItemClick(cell, i, i);
                break;
            }
        }
        idle();
        LinearLayout payment = quick.findViewById(R.id.layout_payment);
        ((EditText) ReflectionHelpers.getField(payment.getChildAt(0).getTag(), "eP")).setText("11");
        DishManager.resetLastClick();
        quick.findViewById(R.id.layoutPaidOrder).performClick();
        idle();
        toTerminal = shadowOf(quick).getNextStartedActivityForResult();
        return CafeTestSupport.start(toTerminal.intent);
    }

    /** Hands the terminal screen's result back to the quick-order screen; returns the order as stored. */
    private Order backToQuick(Activity terminal) {
        for (int i = 0; i < 5 && !terminal.isFinishing(); i++) {
            idle();
        }
        assertTrue(terminal.isFinishing());
        shadowOf(quick).receiveResult(toTerminal.intent, shadowOf(terminal).getResultCode(), shadowOf(terminal).getResultIntent());
        idle();
        List<Order> paid = manager.getOrderDataSource().getAllOrder(false, null);
        return paid.isEmpty() ? null : paid.get(0);
    }

    /** The T05 app is another app; it answers the payment Intent with its result. */
    @Test
    public void t05DeepLinkPaysWithTheResultOfTheOtherApp() {
        paymentType("T05", "t05d");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.t05.t05pay";
        app.activityInfo.name = "com.t05.t05pay.PayActivity";
        shadowOf(cafe.getPackageManager()).addResolveInfoForIntent(new Intent("com.t05.t05pay.PAY"), app);

        PaymentActivity terminal = payAtTerminal();
        IntentForResult toApp = shadowOf(terminal).getNextStartedActivityForResult();
        assertEquals(T05DeepLinkingPayment.T05_PAY, toApp.requestCode);
        assertTrue(toApp.intent.getStringExtra("queryString").contains("1100"));
        shadowOf(terminal).receiveResult(toApp.intent, Activity.RESULT_OK, new Intent().putExtra("response",
                "{\"status\":\"approved\",\"paymentType\":\"visa\",\"pan\":\"4111\",\"transactionId\":\"T1\",\"approvalCode\":\"A1\"}"));

        Order paid = backToQuick(terminal);
        assertEquals(7, paid.getStatus());
        assertEquals("T05D", paid.getPaymentTerminal().get(0).getProvider());
        assertEquals(11.0, paid.getPaidMode().getPaidAmount(false), 0.001);
    }

    /** A "t05" type pays on the T05 device over its WebSocket. */
    @Test
    public void t05TerminalApprovesThePayment() throws Exception {
        standin.T05Terminal t05 = new standin.T05Terminal();
        try {
            paymentType("T05", "t05#127.0.0.1#" + t05.getPort());
            Order paid = backToQuick(payAtTerminal());
            assertTrue(t05.requests.toString(), t05.requests.get(0).contains("\"total\":1100"));
            assertEquals(7, paid.getStatus());
            assertEquals("T05-0001", paid.getPaymentTerminal().get(0).getTranId());
            assertEquals("T05 (VISA)", paid.getPaidMode().getList().get(0).getType().toString());
        } finally {
            t05.stop();
        }
    }

    /**
     * Refund: a web order paid by T05 Pay (its payment type linked to the T05 terminal) comes in
     * from the cloud; voided from the quick screen's paid list, it is checked and refunded at the
     * T05 refund endpoint.
     */
    @Test
    public void voidingAT05PaidBillRefundsItAtT05() throws Exception {
        CafeTestSupport.startParseServer();
        standin.T05Terminal t05 = new standin.T05Terminal();
        try {
            t05.settled("C-77");
            paymentType("eT05Pay", "t05#127.0.0.1#" + t05.getPort());
            CafeTestSupport.grantPlan("websiteMenu");
            com.welnetia.sdk.setting.PrefManager.getDefaultSharedPreferences(cafe).edit()
                    .putString(DishManager.PREF_T05_SERVER, t05.startRefundEndpoint()).commit();
            com.parse.ParseObject taken = new com.parse.ParseObject("smsOrder"); // the class has its "success" column
            taken.put("controller", "other-device");
            taken.put("success", true);
            taken.save();
            com.parse.ParseObject row = new com.parse.ParseObject("smsOrder");
            row.put("controller", com.welnetia.sdk.setting.PrefManager.getDevice());
            row.put("key", "T77");
            row.put("order", (manager.listDish().get(0).getId() * 10) + " 1");
            row.put("payment", new org.json.JSONObject().put("method", "t05pay").put("amt", "11.00").put("refno", "R77")
                    .put("customOrderId", "C-77").toString());
            row.save();
            org.robolectric.Robolectric.setupService(com.peldetia.android.cafe.manager.MyFirebaseMessagingService.class).onMessageReceived(
                    new com.google.firebase.messaging.RemoteMessage.Builder("cafe@fcm.googleapis.com").addData("cmd", "online")
                            .addData("device", com.welnetia.sdk.setting.PrefManager.getDevice()).addData("msg", "welnetia").addData("debug", "0").build());
            for (int i = 0; i < 10 && manager.getOrderDataSource().getAllOrder(false, null).isEmpty(); i++) {
                idle();
            }

            quick = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.QUICK_ORDER));
            quick.onClickViewPaidOrderList(null);
            idle();
            android.widget.ListView paid = quick.findViewById(R.id.listViewOrder);
            for (int i = 0; i < paid.getAdapter().getCount(); i++) {
                android.view.View line = paid.getAdapter().getView(i, null, paid);
                if (line.getTag() instanceof Order) {
                    paid.performItemClick(line, i, i);
                }
            }
            idle();
            quick.findViewById(R.id.ll_browse_quick_total).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick(); // Void
            for (int i = 0; i < 5 && t05.refundRequests.size() < 2; i++) {
                idle();
            }
            assertEquals(2, t05.refundRequests.size());
            org.json.JSONObject refund = new org.json.JSONObject(t05.refundRequests.get(1));
            assertEquals("r C-77 11.0", refund.getString("action") + " " + refund.getString("customOrderId") + " " + refund.getString("amt"));
            assertTrue(manager.getOrderDataSource().getAllOrder(false, null).get(0).isOrderCancel());
        } finally {
            t05.stopRefundEndpoint();
            t05.stop();
        }
    }

    /** In CheckOut, a "pineapple" type pays the bill with the points of a Pineapple member on the cloud. */
    @Test
    public void pineappleMemberPaysTheBillWithPoints() throws Exception {
        CafeTestSupport.startParseServer();
        shadowOf(cafe.getPackageManager()).getInternalMutablePackageInfo(cafe.getPackageName()).versionName = "1.0";
        com.parse.ParseUser owner = new com.parse.ParseUser();
        owner.setUsername("pay" + System.nanoTime() + "@cafe.test");
        owner.setPassword("secret1");
        owner.signUp();
        CafeTestSupport.grantPlanLevel("membership", 10);
        com.welnetia.sdk.CRM.Pineapple.Setup setup = new com.welnetia.sdk.CRM.Pineapple.Pref(cafe).getSetup();
        String card = Long.toString(System.nanoTime() % 1000000000L);
        com.welnetia.sdk.CRM.Pineapple.PineappleMember member = new com.welnetia.sdk.CRM.Pineapple.PineappleMember();
        member.setMemberId(card);
        member.setMemberName("Fay");
        member.save(setup, manager);
        assertEquals(null, member.updatePoints(manager, 50, "Top up"));
        paymentType("Pineapple", "pineapple");

        CheckOut checkOut = openCheckOut();
        ((com.peldetia.android.cafe.v1.adapter.CheckOutItemAdapter) ReflectionHelpers.getField(checkOut, "adapter")).getPayment()
                .onClickPaidBill(checkOut, true); // Paid
        IntentForResult toPineapple = shadowOf(checkOut).getNextStartedActivityForResult();
        com.CRM.Pineapple.PineappleActivity screen = CafeTestSupport.start(toPineapple.intent);
        ((EditText) screen.findViewById(R.id.editTextQuerycardNo)).setText(card);
        CafeTestSupport.tapWord(screen, "Search");
        idle();
        screen.findViewById(R.id.buttonPayment).performClick();
        idle();
        shadowOf(checkOut).receiveResult(toPineapple.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        Order paid = manager.getOrderDataSource().getAllOrder(false, null).get(0);
        assertEquals(7, paid.getStatus());
        assertEquals("pineapple", paid.getPaymentTerminal().get(0).getProvider());
        assertEquals(39, com.welnetia.sdk.CRM.Pineapple.PineappleMember.findByCardNo(setup, manager, card).getTotalPoints(), 0.001);
    }

    /** An "ipay88" type with its wallet (AliPay QR): the iPay88 screen asks iPay88 for the QR code; the customer answers in the app. */
    private com.peldetia.android.cafe.payment.IPay88.IPay88Activity payByIPay88(standin.IPay88Host ipay, boolean approve) throws Exception {
        android.net.ConnectivityManager network = cafe.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        com.welnetia.sdk.setting.PrefManager.getDefaultSharedPreferences(cafe).edit().putString("pref_ipay88_url", ipay.start())
                .putString("ipay88_merchant_code", "M0001").putString("ipay88_merchant_key", "key").commit();
        paymentType("iPay88", "ipay88#233#AliPay QR");
        com.peldetia.android.cafe.payment.IPay88.IPay88Activity screen = payAtTerminal();
        idle();
        ipay.customerAnswers(approve);
        screen.findViewById(R.id.button_refreshPaymentStatus).performClick();
        idle();
        return screen;
    }

    /** iPay88 e-wallet: QR code, then the status inquiry answers paid. */
    @Test
    public void iPay88WalletPaymentIsApproved() throws Exception {
        standin.IPay88Host ipay = new standin.IPay88Host("key");
        try {
            Order paid = backToQuick(payByIPay88(ipay, true));
            assertEquals("[EntryPageFunctionality, TxDetailsInquiryCardInfo]", ipay.calls.toString());
            assertEquals(7, paid.getStatus());
            assertEquals("IPAY88", paid.getPaymentTerminal().get(0).getProvider());
            assertEquals("T" + paid.getPaymentTerminal().get(0).getReceiptNo(), paid.getPaymentTerminal().get(0).getTranId());
        } finally {
            ipay.stop();
        }
    }

    @Test
    public void aDeclinedIPay88PaymentOffersRetry() throws Exception {
        standin.IPay88Host ipay = new standin.IPay88Host("key");
        try {
            com.peldetia.android.cafe.payment.IPay88.IPay88Activity screen = payByIPay88(ipay, false);
            assertEquals("Checking payment status has failed. Please try again!",
                    ((android.widget.TextView) screen.findViewById(R.id.text_msg)).getText().toString());
            assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.button_retry).getVisibility());
            assertTrue(!screen.isFinishing());
        } finally {
            ipay.stop();
        }
    }

    /** A "cashdro" type takes the cash on the Cashdro machine (its web service over HTTPS). */
    @Test
    public void cashdroTakesTheCashAndGivesChange() throws Exception {
        standin.CashdroHost cashdro = new standin.CashdroHost();
        // the machine takes the logged-in staff as its POS user
        CafeTestSupport.grantPlan();
        com.welnetia.sdk.data.Users users = new com.welnetia.sdk.data.Users(cafe);
        users.add(new com.welnetia.sdk.data.User("Ann", "ann", "1234", "", "", true, true, true, true, 0));
        users.save(cafe);
        // the machine's certificate, trusted as the device would trust it
        System.setProperty("javax.net.ssl.trustStore", cashdro.trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", "cashdro");
        try {
            paymentType("Cashdro", "cashdro#" + cashdro.address() + "#0#admin#secret");
            Order paid = backToQuick(payAtTerminal());
            assertEquals("[doTest, startOperation, acknowledgeOperationId, askOperation, setoperationImported]", cashdro.operations.toString());
            assertEquals(7, paid.getStatus());
            assertTrue(paid.getSpecialNote(), paid.getSpecialNote().contains("Change: -$9.00"));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            cashdro.stop();
        }
    }

    /** The Cashdro page on the local network shows a certificate warning; "continue" holds for that payment only. */
    @Test
    public void continuingOnACertificateWarningHoldsForThatPaymentOnly() throws Exception {
        CafeTestSupport.grantPlan(); // the machine takes the logged-in staff as its POS user
        com.welnetia.sdk.data.Users users = new com.welnetia.sdk.data.Users(cafe);
        users.add(new com.welnetia.sdk.data.User("Ann", "ann", "1234", "", "", true, true, true, true, 0));
        users.save(cafe);
        paymentType("Cashdro", "cashdro#" + com.welnetia.sdk.network.Utils.GetLocalIpAddress(true) + ":1#0#admin#secret");
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(call -> { // the machine still waits for the cash
            if (toTerminal == null) {
                android.os.AsyncTask.SERIAL_EXECUTOR.execute(call);
            }
        });
        StringBuilder answers = new StringBuilder();
        android.webkit.SslErrorHandler handler = new android.webkit.SslErrorHandler() {
            @Override
            public void proceed() {
                answers.append("proceed ");
            }
        };
        android.net.http.SslError untrusted = new android.net.http.SslError(android.net.http.SslError.SSL_UNTRUSTED,
                new android.net.http.SslCertificate("cashdro", "cashdro", new java.util.Date(), new java.util.Date()), "https://cashdro/");
        PaymentActivity first = payAtTerminal();
        shadowOf((android.webkit.WebView) first.findViewById(R.id.webProgress)).getWebViewClient()
                .onReceivedSslError(first.findViewById(R.id.webProgress), handler, untrusted);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); // continue
        idle();
        assertEquals("proceed ", answers.toString());

        PaymentActivity next = CafeTestSupport.start(toTerminal.intent); // the next Cashdro payment
        shadowOf((android.webkit.WebView) next.findViewById(R.id.webProgress)).getWebViewClient()
                .onReceivedSslError(next.findViewById(R.id.webProgress), handler, untrusted);
        assertEquals("proceed ", answers.toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != warning && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * The Grab setup, as CloudAccount's Grab button opens it (CloudAccount itself needs the cloud login), saved with
     * the secret and the stand-in's URL; then a "grab" type paid; returns the GrabPay screen once it called the host.
     */
    private Activity payWithGrab(standin.GrabPayHost grab, String secret) throws Exception {
        String host = grab.start();
        ConfigurationActivity setup = CafeTestSupport.start(new Intent(cafe, ConfigurationActivity.class));
        int[] fields = {R.id.editPartnerID, R.id.editPartnerSecret, R.id.editGrabID, R.id.editTerminalID, R.id.editCurrency, R.id.editGrabURL};
        String[] values = {"partner-1", secret, "grab-merchant", "T1", "SGD", host};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) setup.findViewById(fields[i])).setText(values[i]);
        }
        CafeTestSupport.tapWord(setup, "Save");
        paymentType("GrabPay", "grab");
        Activity terminal = payAtTerminal();
        CafeTestSupport.waitFor(() -> !grab.calls.isEmpty());
        return terminal;
    }

    /** The Grab setup saves the partner credentials; a "grab" type is paid by GrabPay QR code once the customer pays it. */
    @Test
    public void grabPayQrCodeIsPaidWithTheSavedSetup() throws Exception {
        standin.GrabPayHost grab = new standin.GrabPayHost("partner-1", "secret");
        try {
            Activity terminal = payWithGrab(grab, "secret");
            grab.pay(grab.created().get(0));
            Order paid = backToQuick(terminal);
            assertEquals("[POST create, GET " + grab.created().get(0) + "]", grab.calls.toString());
            assertEquals(1100, grab.amount);
            assertEquals(7, paid.getStatus());
            assertEquals("GTX1", paid.getPaymentTerminal().get(0).getTranId());
        } finally {
            grab.stop();
        }
    }

    @Test
    public void grabPayRefusesARequestSignedWithAnotherSecret() throws Exception {
        standin.GrabPayHost grab = new standin.GrabPayHost("partner-1", "secret");
        try {
            Activity terminal = payWithGrab(grab, "old-secret");
            CafeTestSupport.waitFor(() -> terminal.findViewById(R.id.button_retry).getVisibility() == android.view.View.VISIBLE);
            assertEquals("Encountered Exception: GrabPay error 401: Unauthorized",
                    ((android.widget.TextView) terminal.findViewById(R.id.text_msg)).getText().toString());
            assertTrue(grab.created().isEmpty());
        } finally {
            grab.stop();
        }
    }

    /** Taps the NETS choice of the terminal screen that shows the text. */
    private static void tapButton(Activity screen, String text) {
        android.view.ViewGroup layout = screen.findViewById(R.id.layout_nets);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof android.widget.Button
                    && text.contentEquals(((android.widget.Button) layout.getChildAt(i)).getText())) {
                layout.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** A "nets" type offers the NETS choices; NETS QR is approved by the terminal. */
    @Test
    public void netsTerminalApprovesAQrPurchase() throws Exception {
        standin.NetsTerminal nets = new standin.NetsTerminal();
        try {
            paymentType("NETS", "nets#127.0.0.1#" + nets.port());
            PaymentActivity terminal = payAtTerminal();
            tapButton(terminal, "NETS QR");
            Order paid = backToQuick(terminal);
            assertEquals("[30]", nets.functions.toString());
            assertEquals(7, paid.getStatus());
            assertEquals("123456", paid.getPaymentTerminal().get(0).getTranId());
            assertTrue(paid.getSpecialNote(), paid.getSpecialNote().contains("Approval Code: 123456"));
        } finally {
            nets.stop();
        }
    }

    @Test
    public void aDeclinedNetsPurchaseLeavesTheOrderUnpaid() throws Exception {
        standin.NetsTerminal nets = new standin.NetsTerminal();
        try {
            nets.responseCode = "51";
            paymentType("NETS", "netsonly#127.0.0.1#" + nets.port());
            PaymentActivity terminal = payAtTerminal();
            idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); // Cancel
            assertEquals(null, backToQuick(terminal));
            assertEquals(PaymentActivity.PAYMENT_RESULT_CODE_FAIL, shadowOf(terminal).getResultCode());
        } finally {
            nets.stop();
        }
    }

    /** Sales report → menu "payment terminal" → NETS SETTLEMENT, to the plan's NETS terminal. */
    @Test
    public void netsSettlementFromTheSalesReport() throws Exception {
        standin.NetsTerminal nets = new standin.NetsTerminal();
        try {
            CafeTestSupport.grantPlanLevel("dailySalesReport", 1);
            android.content.SharedPreferences prefs = com.welnetia.sdk.setting.PrefManager.getDefaultSharedPreferences(cafe);
            org.json.JSONObject store = new org.json.JSONObject(prefs.getString("pref_user_plan", null));
            store.getJSONObject("plan").put("option1", new org.json.JSONObject().put("terminal", "nets#127.0.0.1#" + nets.port()));
            prefs.edit().putString("pref_user_plan", store.toString()).commit();
            ReportSales report = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.REPORT));
            idle();
            report.onOptionsItemSelected(new RoboMenuItem(R.id.action_payment_terminal));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            idle();
            assertEquals("[81]", nets.functions.toString());
            android.widget.TextView title = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title);
            assertEquals("NETS Terminal Success", title.getText().toString());
        } finally {
            nets.stop();
        }
    }

    /** An EFTPOS sale asks the terminal for the order's total: field 4, in cents. */
    @Test
    public void eftposSaleAsksForTheOrdersTotal() throws Exception {
        Order order = new Order();
        com.welnetia.sdk.data.OrderDetail line = new com.welnetia.sdk.data.OrderDetail(1, manager.pricesName.get().get(0).getName(), 12.5, System.currentTimeMillis());
        line.setQuantity(1);
        order.addDetail(line, false, false);
        try (java.net.ServerSocket terminal = new java.net.ServerSocket(0)) {
            ReflectionHelpers.callInstanceMethod(new com.peldetia.android.cafe.payment.EftposTerminal.AsyncEftposTerminal("127.0.0.1", terminal.getLocalPort(), order),
                    "doInBackground", ReflectionHelpers.ClassParameter.from(Integer[].class, new Integer[0]));
            String sent = new String(terminal.accept().getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
            assertTrue(sent, sent.contains("\u0004\u0000\u000c" + String.format("%012d", Math.round(order.getTotalAmount() * 100)))); // 12.50 and its tax
        }
    }

    /** Table "1" with the dish, sent and billed: the CheckOut screen with its bill. */
    private CheckOut openCheckOut() {
        BrowseTableMain main = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.ORDER_STATION));
        BrowseTable tables = CafeTestSupport.start(new Intent().setClass(main, BrowseTable.class));
        android.widget.GridView grid = tables.findViewById(R.id.gridViewTable);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2); // table "1"
        BrowseDish browse = CafeTestSupport.start(shadowOf(tables).getNextStartedActivity());
        idle();
        android.widget.ListView dishes = browse.findViewById(R.id.listView);
        browse.onItemClick(dishes, dishes.getAdapter().getView(1, null, dishes), 1, 1);
        browse.onClickCheckOut(browse.findViewById(R.id.buttonCheckOut));
        CheckOut pending = CafeTestSupport.start(shadowOf(browse).getNextStartedActivity());
        DishManager.resetLastClick();
        pending.onOptionsItemSelected(new RoboMenuItem(R.id.action_checkout)); // send, then billing
        for (int i = 0; i < 100 && !pending.isFinishing(); i++) {
            idle();
        }
        CheckOut checkOut = CafeTestSupport.start(shadowOf(pending).getNextStartedActivity());
        checkOut.onClickBilled(null);
        idle();
        return checkOut;
    }

    /** A table order in CheckOut; the mPay app calls back on the welnetia scheme with its receipt fields. */
    @Test
    public void mPayCallbackPutsTheCardReceiptInThePaymentNote() throws Exception {
        CheckOut checkOut = openCheckOut();
        Intent callback = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                "welnetia://success?" + android.net.Uri.encode("authCode=654321&maskedCardNo=4111XXXX1111&amount=10.00")));
        assertEquals(CheckOut.class.getName(), cafe.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(checkOut, callback);
        idle();
        Object adapter = ReflectionHelpers.getField(checkOut, "adapter");
        String note = ((com.peldetia.android.cafe.v1.adapter.CheckOutItemAdapter) adapter).getPayment().getSpecialNote();
        assertTrue(note, note.contains("APPR CODE: 654321") && note.contains("Card No: 4111XXXX1111"));
    }

    /** The arrange screen goes back to the payment types when it closes, but not when the app goes to the background. */
    @Test
    public void arrangingPaymentTypesReturnsToThemOnlyWhenClosed() {
        ActivityController<MovePaymentType> arrange = Robolectric.buildActivity(MovePaymentType.class).setup();
        arrange.pause().stop();
        assertNull(shadowOf(arrange.get()).getNextStartedActivity());
        arrange = Robolectric.buildActivity(MovePaymentType.class).setup();
        arrange.get().onClickButtonCancel(null);
        arrange.pause().stop();
        assertEquals(PaymentType.class.getName(), shadowOf(arrange.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
