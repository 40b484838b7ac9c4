package com.peldetia.android.cafe.v1.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.mobeta.android.dslv.DragSortListView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.CafeTestSupport;
import com.peldetia.android.cafe.MovePaymentType;
import com.peldetia.android.cafe.home.HomeUIConfiguration;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.Users;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Cafe → SETTING → taps the preference of the key; returns the screen it opens. */
    private static <T extends Activity> T open(String key) {
        return CafeTestSupport.start(openIntent(key));
    }

    private static Intent openIntent(String key) {
        Setup setup = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), HomeUIConfiguration.FEATURE.SETTING));
        PreferenceFragment prefs = (PreferenceFragment) setup.getFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = prefs.findPreference(key);
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), preference);
        return shadowOf(setup).getNextStartedActivity();
    }

    /** Lets the screen's background task finish and its result reach the main thread. */
    private static void settle(Activity screen) throws InterruptedException {
        for (int i = 0; i < 600 && !screen.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A paid plan (CafeTestSupport.grantPlan) whose feature has the given level, not just "unlimited". */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void paymentTypeAddedLinkedToTerminalAndReordered() throws Exception {
        PaymentType screen = open("payment_types");
        shadowOf(screen).clickMenuItem(R.id.action_add);
        FrameLayout tabs = screen.host.getTabContentView();
        View added = tabs.getChildAt(tabs.getChildCount() - 1);
        type(added, R.id.editTextName, "Voucher");
        type(added, R.id.editTextPaymentTerminal, "nets");
        shadowOf(screen).clickMenuItem(R.id.action_save);

        List<PaymentSetting> saved = PaymentSetting.load(screen);
        PaymentSetting last = saved.get(saved.size() - 1);
        assertEquals("Voucher", last.getName(false));
        assertEquals("nets", last.getPaymentTerminal());

        shadowOf(screen).clickMenuItem(R.id.action_arrage);
        MovePaymentType arrange = CafeTestSupport.start(shadowOf(screen).getNextStartedActivity());
        DragSortListView list = arrange.findViewById(R.id.listViewCheckBox);
        DragSortListView.DropListener drag = ReflectionHelpers.getField(list, "mDropListener");
        drag.drop(saved.size() - 1, 0);
        CafeTestSupport.tapWord(arrange, "Ok");
        settle(arrange);
        assertEquals("Voucher", PaymentSetting.load(arrange).get(0).getName(false));
    }

    @Test
    public void paymentGeneralSavesCurrencyAndTax() {
        PaymentGeneral screen = open("payment_general");
        View root = screen.getWindow().getDecorView();
        type(root, R.id.editTextCurrenySymbol, "RM");
        ((Switch) screen.findViewById(R.id.switchTax1)).setChecked(true);
        type(root, R.id.editTextTax1Name, "GST");
        type(root, R.id.editTextTax1Percentage, "6");
        screen.findViewById(R.id.buttonSave).performClick();
        assertEquals("RM", PrefManager.getCurrencySymbol(screen));
        assertEquals("GST", PrefManager.getTax1Name(screen));
        assertEquals(6.0, PrefManager.getTax1Percentage(screen), 0);
    }

    @Test
    public void paymentGeneralReloadsZeroTaxOnTheFirstType() {
        PaymentGeneral screen = open("payment_general");
        View root = screen.getWindow().getDecorView();
        ((Switch) screen.findViewById(R.id.switchTax1)).setChecked(true);
        type(root, R.id.editTextTax1Name, "Service");
        type(root, R.id.editTextTax1Percentage, "0");
        screen.findViewById(R.id.buttonSave).performClick();

        PaymentGeneral again = open("payment_general");
        assertEquals(0, ((Spinner) again.findViewById(R.id.spinnerTax1)).getSelectedItemPosition());
        assertEquals("0.0", ((EditText) again.findViewById(R.id.editTextTax1Percentage)).getText().toString());
    }

    @Test
    public void paymentGeneralRefusesTaxWithoutName() {
        PaymentGeneral screen = open("payment_general");
        ((Switch) screen.findViewById(R.id.switchTax2)).setChecked(true);
        type(screen.getWindow().getDecorView(), R.id.editTextTax2Percentage, "6");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals(0.0, PrefManager.getTax2Percentage(screen), 0);
    }

    /** An install from before payment types (a tax set, no payment list) starts in a new process. */
    @Test
    public void taxSetBeforePaymentTypesBecomesTheFallbackPaymentTypes() {
        ReflectionHelpers.setStaticField(PaymentSetting.class, "hPayment", new ArrayList<PaymentSetting>());
        PrefManager.getDefaultSharedPreferences(CafeTestSupport.app()).edit()
                .remove("pref_payment_array").putString("pref_tax1_name", "GST").commit();
        assertEquals(0, PaymentSetting.get("On Credit").getDrawer());
    }

    @Test
    public void billingSavesReceiptHeaderAndFooter() throws Exception {
        CafeTestSupport.grantPlan(MyPlan.Key.ADVANCE_BILL);
        Billing screen = open("billing_configuration");
        View root = screen.getWindow().getDecorView();
        type(root, R.id.editTextRestaurantName, "Kopi House");
        type(root, R.id.editTextReceiptFooter, "Thank you");
        screen.findViewById(R.id.buttonSave).performClick();
        assertEquals("Kopi House", PrefManager.getReceiptHeader(screen));
        assertEquals("Thank you", PrefManager.getReceiptFooter(screen));
    }

    @Test
    public void billingOnTheFreePlanDoesNotSave() {
        Billing screen = open("billing_configuration");
        type(screen.getWindow().getDecorView(), R.id.editTextReceiptFooter, "Thank you");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertTrue(!"Thank you".equals(PrefManager.getReceiptFooter(screen)));
    }

    @Test
    public void cancelClosesEachSettingsScreen() {
        for (String key : new String[]{"payment_types", "payment_general", "payment_discount", "billing_configuration",
                "billing_printer", "ordering_local", "ordering_printer", "device_setting"}) {
            Activity screen = open(key);
            CafeTestSupport.tapWord(screen, "Cancel");
            assertTrue(key, screen.isFinishing());
        }
    }

    @Test
    public void staffUserAddedWithPinAndAdminPinThenGuardsSettings() throws Exception {
        CafeTestSupport.grantPlan();
        Username screen = open("user");
        shadowOf(screen).clickMenuItem(R.id.action_add);
        FrameLayout tabs = screen.host.getTabContentView();
        View added = tabs.getChildAt(tabs.getChildCount() - 1);
        type(added, R.id.editTextUsername, "Mei");
        type(added, R.id.editTextPassword, "4321");
        type(tabs.getChildAt(1), R.id.editTextPassword, "1111");
        shadowOf(screen).clickMenuItem(R.id.action_save);

        List<User> staff = new Users(screen).listUser();
        assertEquals("Mei", staff.get(0).getUserName());
        assertEquals("4321", staff.get(0).getPassword());
        assertEquals("1111", new Users(screen).listAdmin().get(0).getPassword());
        // with an admin PIN saved, the payment screens ask for it first
        assertNull(openIntent("payment_types"));
    }

    @Test
    public void adminTickedOnAUserWithoutCashierLocksTheCashierRights() throws Exception {
        CafeTestSupport.grantPlan();
        Username screen = open("user");
        shadowOf(screen).clickMenuItem(R.id.action_add);
        FrameLayout tabs = screen.host.getTabContentView();
        View added = tabs.getChildAt(tabs.getChildCount() - 1);
        ((CheckBox) added.findViewById(R.id.checkBoxCashier)).setChecked(false);
        ((CheckBox) added.findViewById(R.id.checkBoxAdmin)).setChecked(true);
        assertFalse(added.findViewById(R.id.checkBoxTakeorder).isEnabled());
        assertFalse(added.findViewById(R.id.checkBoxCancelOrder).isEnabled());
    }

    @Test
    public void orderSettingSavesPeakPeriodAndRefusesReversedHours() {
        OrderSetting screen = open("ordering_local");
        View root = screen.getWindow().getDecorView();
        type(root, R.id.editTextPeakPeriod, "6-8,12-15");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals("6-8,12-15", PrefManager.getPeakPeriod(screen));

        type(root, R.id.editTextPeakPeriod, "8-6");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals("6-8,12-15", PrefManager.getPeakPeriod(screen));
    }

    @Test
    public void deviceSettingSavesExcludedTablesAndAskTable() {
        OrderDeviceSetting screen = open("device_setting");
        boolean askTable = PrefManager.getAskTable(screen);
        type(screen.getWindow().getDecorView(), R.id.edit_text_table_exclude_list, "T9");
        ((Switch) screen.findViewById(R.id.switchAskTable)).setChecked(!askTable);
        screen.findViewById(R.id.buttonSave).performClick();
        assertEquals("T9", PrefManager.getTableExcludeList(screen));
        assertEquals(!askTable, PrefManager.getAskTable(screen));
    }

    @Test
    public void excludingTable12KeepsTable2() {
        PrefManager.setTableList(CafeTestSupport.app(), "1,2,12");
        PrefManager.setTableExcludeList(CafeTestSupport.app(), "12");
        assertEquals(List.of("1", "2"), List.of(PrefManager.getTablesArray()));
    }

    @Test
    public void paymentDiscountSavesComplimentaryName() {
        PaymentDiscount screen = open("payment_discount");
        type(screen.getWindow().getDecorView(), R.id.editTextComplimentaryName, "On the house");
        screen.findViewById(R.id.buttonSave).performClick();
        assertEquals("On the house", PrefManager.getComplimentaryName(screen));
    }

    @Test
    public void receiptPrinterAddressSavedAndBadAddressRefused() {
        BillingPrinter screen = open("billing_printer");
        View root = screen.getWindow().getDecorView();
        type(root, R.id.editTextBillingPrinterIP, "127.0.0.1+9100");
        type(root, R.id.editTextPaidPrinterIP, "share");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals("127.0.0.1", PrefManager.getReceiptPrinter(screen).getAddess());
        assertEquals(9100, PrefManager.getReceiptPrinter(screen).getPort());

        type(root, R.id.editTextBillingPrinterIP, "127.0.0.x+9101");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals(9100, PrefManager.getReceiptPrinter(screen).getPort());
    }

    @Test
    public void thisDeviceRenamed() {
        MyDevice screen = open("this_device");
        screen.onClickEditDeviceName(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("Counter 2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Counter 2", PrefManager.getDeviceName(screen));
    }

    @Test
    public void kitchenPrinterAddressSaved() {
        OrderPrinter screen = open("ordering_printer");
        View printer1 = ((ViewGroup) screen.findViewById(R.id.layoutOrderPrinters)).getChildAt(0);
        type(printer1, R.id.editTextOrderPrinterIP, "127.0.0.1+9100");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals("127.0.0.1", PrefManager.getOrderPrinter(screen, 1).getAddess());
        assertEquals(9100, PrefManager.getOrderPrinter(screen, 1).getPort());

        type(printer1, R.id.editTextOrderPrinterIP, "sms|6591234567");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals("sms|6591234567", PrefManager.getOrderPrinter(screen, 1).getAddess());

        type(printer1, R.id.editTextOrderPrinterIP, "127.0.0.x+9101");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals("sms|6591234567", PrefManager.getOrderPrinter(screen, 1).getAddess());
    }

    @Test
    public void selfOrderKioskFootnoteSaved() {
        SelfOrderSetting screen = open("self_order");
        type(screen.getWindow().getDecorView(), R.id.edit_text_foot_note, "Pay at the counter");
        CafeTestSupport.tapWord(screen, "Save");
        assertEquals("Pay at the counter", PrefManagerSO.getFootnote(screen));
    }

    @Test
    public void receiptPrinterTestPrintReachesThePrinter() throws Exception {
        BillingPrinter screen = open("billing_printer");
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            printer.setSoTimeout(10000);
            type(screen.getWindow().getDecorView(), R.id.editTextBillingPrinterIP, "127.0.0.1+" + printer.getLocalPort());
            ((Spinner) screen.findViewById(R.id.spinnerBillingBrand)).setSelection(1);
            ((Spinner) screen.findViewById(R.id.spinnerBillingConfiguration)).setSelection(0);
            screen.findViewById(R.id.buttonTestBilling).performClick();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (Socket socket = printer.accept()) {
                socket.setSoTimeout(2000);
                InputStream in = socket.getInputStream();
                // an ESC/POS printer answers each status query (DLE EOT n) with 0 = ready
                for (int b, last = -1; (b = in.read()) >= 0; last = b) {
                    bytes.write(b);
                    if (last == 0x10 && b == 0x04) {
                        bytes.write(in.read());
                        socket.getOutputStream().write(0);
                    }
                }
            } catch (SocketTimeoutException e) {
                // the print job keeps the socket open; what came so far is the print
            }
            assertTrue(bytes.size() > 16);
        }
    }

    @Test
    public void customerDisplayAndScaleSaved() throws Exception {
        CafeTestSupport.grantPlanLevel(MyPlan.Key.CUSTOMER_DISPLAY, 1);
        CustomerDisplaySetting screen = open("customer_display_setting");
        View root = screen.getWindow().getDecorView();
        type(root, R.id.editTextWeighingScale, "usb:1:2");
        type(root, R.id.editTextQueueDisplay, "127.0.0.1");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals("usb:1:2", PrefManager.getWeighingScale(screen));
        assertEquals("127.0.0.1", PrefManager.getQueueDisplay(screen));
    }

    /**
     * Cafe, Online store shows its five buttons; Advanced setting shows the SMS ordering
     * and order port fields, and what is typed there is saved.
     */
    @Test
    public void onlineStoreAdvancedSmsOrderingSaved() throws Exception {
        CafeTestSupport.grantPlan(MyPlan.Key.WEBSITE_MENU);
        SetupPublicOrdering screen = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), HomeUIConfiguration.FEATURE.ONLINE_ORDER));
        CafeTestSupport.waitFor(() -> screen.loaded);
        View root = CafeTestSupport.layOut(screen);
        for (int id : new int[]{R.id.btn_advance_seting, R.id.btn_grabfod_check_menu_status, R.id.btn_grabfood_notify,
                R.id.btn_foodpanda_check_menu_status, R.id.btn_foodpanda_notify}) {
            assertTrue(root.findViewById(id).isShown() && root.findViewById(id).getWidth() > 0);
        }
        assertTrue(!root.findViewById(R.id.layoutConfigSMS).isShown());

        root.findViewById(R.id.btn_advance_seting).performClick();
        CafeTestSupport.layOut(screen);
        for (int id : new int[]{R.id.layoutConfigSMS, R.id.layoutOtherAdv, R.id.layoutTextFooter}) {
            assertTrue(root.findViewById(id).isShown() && root.findViewById(id).getHeight() > 0);
        }
        ((Switch) root.findViewById(R.id.switchEnableSMS)).setChecked(true);
        type(root, R.id.editTextSMSAcceptNumer, "+6591234567");
        type(root, R.id.editTextSMSBlock, "+6590000000");
        type(root, R.id.editTextFowardEmail, "owner@cafe.example");
        type(root, R.id.editTextOnlineEndpointPort, "8181");
        shadowOf(screen).clickMenuItem(R.id.action_save);

        assertTrue(PrefManager.isSMSVerifyEnable(screen));
        assertEquals("+6591234567", PrefManager.getSMSAcceptNumber(screen));
        assertEquals("+6590000000", PrefManager.getSMSBlock(screen));
        assertEquals("owner@cafe.example", PrefManager.getEmailForward(screen));
        assertEquals("127.0.0.1:8181", PrefManager.getOnlineOrderingHttpEndPoint(screen));
    }

    @Test
    public void onlineOrderEndpointWithASchemeKeepsItsPort() throws Exception {
        CafeTestSupport.grantPlan(MyPlan.Key.WEBSITE_MENU);
        PrefManager.setOnlineOrderingHttpEndPoint(CafeTestSupport.app(), "http://cafe.example:8181");
        SetupPublicOrdering screen = open("ordering_online");
        CafeTestSupport.waitFor(() -> screen.loaded);
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals("http://cafe.example:8181", PrefManager.getOnlineOrderingHttpEndPoint(screen));
    }

    @Test
    public void onlineStoreMenuHeaderSaved() throws Exception {
        CafeTestSupport.grantPlan(MyPlan.Key.WEBSITE_MENU);
        SetupPublicOrdering screen = open("ordering_online");
        type(screen.getWindow().getDecorView(), R.id.editTextHeader, "Order online");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals("Order online", PrefManager.getOnlineMenuHeader(screen));
    }
}
