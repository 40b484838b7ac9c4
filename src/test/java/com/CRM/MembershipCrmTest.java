package com.CRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.CRM.Cedele.activity.RegisterMemberActivity;
import com.CRM.Cedele.activity.ViewMemberActivity;
import com.CRM.Cedele.model.VoucherVoidResponse;
import com.CRM.Pineapple.PineappleActivity;
import com.CRM.advocado.activity.AdvocadoActivity;
import com.CRM.advocado.activity.CampaignActivity;
import com.CRM.advocado.activity.CreateSalesTransactionActivity;
import com.CRM.advocado.activity.GetSalesTransactionActivity;
import com.CRM.advocado.activity.RedeemActivity;
import com.CRM.advocado.activity.TopupActivity;
import com.CRM.advocado.activity.VerifyPinActivity;
import com.CRM.advocado.service.CustomerService;
import com.CRM.eber.activity.MainActivity;
import com.CRM.lighthouse.activity.VerifyMembershipActivity;
import com.parse.ParseUser;
import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.CafeTestSupport;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV2;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.v1.CheckOut;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v3.LazadaRemption;
import com.peldetia.android.cafe.v3.Membership;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.CRM.Pineapple.PineappleMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.Users;
import com.welnetia.sdk.setting.PrefManager;

import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.AdvocadoHost;
import standin.AscentisHost;
import standin.EberHost;
import standin.LighthouseHost;

/** The loyalty CRMs, reached from the settings and the quick-order member button. */
@RunWith(RobolectricTestRunner.class)
public class MembershipCrmTest {

    private final EberHost eber = new EberHost();
    // one Advocado host for the run: the app's Advocado services keep the first link they are built with
    private static final AdvocadoHost advocado = new AdvocadoHost();
    private static String advocadoLink;
    private final AscentisHost ascentis = new AscentisHost();
    private final LighthouseHost lighthouse = new LighthouseHost();
    private BrowseQuick quick;

    @Before
    public void online() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ConnectivityManager network = CafeTestSupport.app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), caps);
        // the CRM hosts on loopback; each CRM's setup link points at its stand-in
        eber.addMember("77", "Ana", "91234567", "65", 120);
        advocado.addCustomer("65", "81112222", "Ben", "Tan", 30);
        ascentis.addCard("C100", "Dora Lim", 250, "V1");
        lighthouse.addMember("M9", "Eve Goh", "81230000", 10);
        PrefManager.getDefaultSharedPreferences(CafeTestSupport.app()).edit()
                .putString("eber_link", eber.start()).putString("eber_password", "key")
                .putString("advo_link", advocadoLink == null ? advocadoLink = advocado.start() : advocadoLink).putString("cedele_loyalty_link", ascentis.start())
                .putString("lighthouse_link", lighthouse.start()).commit();
    }

    @After
    public void stopHosts() {
        eber.stop();
        ascentis.stop();
        lighthouse.stop();
    }

    /** The quick-order screen from the home icon, with a Latte (4.50) on the order. */
    private void openQuickOrderWithALatte() {
        PrefManager.getDefaultSharedPreferences(CafeTestSupport.app()).edit().putString("quick_member", "1").commit();
        Cafe cafe = CafeTestSupport.startHome();
        DishManager manager = DishManager.getInstance();
        CafeTestSupport.saveDish("Latte", 4.5);
        Intent open = CafeTestSupport.tapHomeIcon(cafe, FEATURE.QUICK_ORDER);
        if (open == null) { // staff users: the PIN dialog first
            Dialog pin = ShadowDialog.getLatestDialog();
            ((Spinner) pin.findViewById(R.id.spinnerUser)).setSelection(1);
            idle();
            ((EditText) pin.findViewById(R.id.editTextPassword)).setText("1234");
            open = shadowOf(cafe).getNextStartedActivity();
        }
        quick = CafeTestSupport.start(open);
        idle();
        tap(t -> t instanceof PriceDish);
    }

    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void tap(Predicate<Object> match) {
        CafeTestSupport.tapCell(quick.findViewById(R.id.gridViewOrder), match);
        idle();
    }

    private void tapMemberButton() {
        tap(t -> t instanceof QuickDishItemAdapterV2.Container
                && ((QuickDishItemAdapterV2.Container) t).getMode() == QuickDishItemAdapterV2.Mode.MEMBERSHIP);
    }

    /** Member button of the quick order; with the all-CRM plan the chooser asks which CRM. */
    private Intent chooseCrmFromQuickOrder(int which) {
        tapMemberButton();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
        return shadowOf(quick).getNextStartedActivity();
    }

    /** The screen of the CRM picked in the chooser (all-CRM plan), for an order with a Latte. */
    private <T extends Activity> T openCrm(int which) throws Exception {
        CafeTestSupport.grantPlanLevel("membership", 100);
        openQuickOrderWithALatte();
        return CafeTestSupport.start(chooseCrmFromQuickOrder(which));
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Eber from the chooser, member looked up by phone. */
    private MainActivity findEberMember() throws Exception {
        MainActivity screen = openCrm(3);
        type(screen, R.id.editTextPhone, "91234567");
        CafeTestSupport.tapWord(screen, "Search");
        idle();
        return screen;
    }

    /** The redeem code typed and its Redeem button tapped (the one beside the field; reward rows have their own). */
    private static void redeemCode(MainActivity screen, String code) {
        type(screen, R.id.et_redeem_code, code);
        ((ViewGroup) screen.findViewById(R.id.et_redeem_code).getParent()).getChildAt(1).performClick();
        idle();
    }

    /** A cloud account on the Parse stand-in, signed in (stubs/parse-server). */
    private static void signUpToTheCloud() throws Exception {
        shadowOf(CafeTestSupport.app().getPackageManager())
                .getInternalMutablePackageInfo(CafeTestSupport.app().getPackageName()).versionName = "1.0";
        ParseUser owner = new ParseUser();
        owner.setUsername("crm" + System.nanoTime() + "@cafe.test");
        owner.setPassword("secret1");
        owner.signUp();
    }

    /** Settings → Membership → chooser → each CRM's setup screen; the Eber link typed is the saved setup. */
    @Test
    public void membershipSetupSavesTheCrmConnection() throws Exception {
        signUpToTheCloud();
        CafeTestSupport.grantPlanLevel("membership", 100);
        Setup setup = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.SETTING));
        PreferenceFragment prefs = (PreferenceFragment) setup.getFragmentManager().findFragmentById(android.R.id.content);
        Class<?>[] screens = {com.CRM.Pineapple.ConfigurationActivity.class, com.CRM.Cedele.activity.ConfigurationActivity.class,
                com.CRM.lighthouse.activity.ConfigurationActivity.class, com.CRM.advocado.activity.ConfigurationActivity.class,
                com.CRM.eber.activity.ConfigurationActivity.class};
        int[] choices = {0, 1, 2, 4, 3};
        Activity config = null;
        for (int i = 0; i < screens.length; i++) {
            prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("membership"));
            idle();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choices[i]);
            idle();
            config = CafeTestSupport.start(shadowOf(setup).getNextStartedActivity());
            assertEquals(screens[i], config.getClass());
            if (i > 0 && i < screens.length - 1) { // Cedele, Lighthouse and Advocado save what they show and close
                CafeTestSupport.tapWord(config, "Save");
                assertTrue(config.isFinishing());
            }
        }
        type(config, R.id.editTextLink, "http://127.0.0.1:9/");
        type(config, R.id.editTextOutletCode, "OUT7");
        CafeTestSupport.tapWord(config, "Save");
        assertTrue(config.isFinishing());
        com.welnetia.sdk.CRM.Eber.Setup saved = new com.welnetia.sdk.CRM.Eber.Pref(config).getSetup();
        assertEquals("http://127.0.0.1:9/", saved.getLink());
        assertEquals("OUT7", saved.getOutletCode());
    }

    /** The member button with the all-CRM plan lets the user pick the CRM. */
    @Test
    public void memberButtonChoosesTheCrm() throws Exception {
        CafeTestSupport.grantPlanLevel("membership", 100);
        openQuickOrderWithALatte();
        Intent intent = chooseCrmFromQuickOrder(4);
        assertEquals("Advocado", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(4).toString());
        assertEquals(AdvocadoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("REQUEST", 0));
    }

    /** Eber member looked up by phone and linked to the order. */
    @Test
    public void eberMemberIsLinkedToTheOrder() throws Exception {
        MainActivity screen = findEberMember();
        assertEquals("Ana", text(screen, R.id.textName));
        assertEquals("120", text(screen, R.id.textPoints));
        screen.findViewById(R.id.buttonLink).performClick();
        Order order = DishManager.getInstance().getCurOrder();
        assertEquals("77", order.getMembership());
        assertTrue(order.getMember() instanceof EberMember);
    }

    /** A member's order paid 3.60 with a 20% tax on its payment: the total holds the tax and no tip. */
    @Test
    public void memberOrderPaidWithATaxKeepsTheTaxInItsTotal() throws Exception {
        CafeTestSupport.startHome();
        long tea = CafeTestSupport.saveDish("Tea", 3.0);
        PaymentDetail paid = new PaymentDetail();
        paid.set(3.6, 3.6, "Cash");
        paid.setTag(new JSONObject().put("tax1", 20).put("taxBeforeDiscount", 0));
        Order order = new EberMember().createNewOrder(CafeTestSupport.app(), DishManager.getInstance(), "T1", "T1",
                1, "", "admin", paid, null, tea * 10, 1, 0, null);
        assertEquals(3.6, order.getPrintedTotal(), 0.001);
        assertEquals(0, order.getPaidTip(), 0.001);
    }

    @Test
    public void eberIssuesPointsForTheOrderAndRejectsAnUnknownPhone() throws Exception {
        MainActivity screen = findEberMember();
        screen.findViewById(R.id.buttonIssuePoints).performClick();
        idle();
        assertEquals(124, eber.pointsOf("77"));
        assertEquals("124", text(screen, R.id.textPoints));
        type(screen, R.id.etTransactionId, "1");
        CafeTestSupport.tapWord(screen, "Void points");
        idle();
        assertEquals(120, eber.pointsOf("77"));

        type(screen, R.id.editTextPhone, "90000000");
        CafeTestSupport.tapWord(screen, "Search");
        idle();
        assertEquals("User not found", text(screen, R.id.textError));
        assertEquals(View.GONE, screen.findViewById(R.id.layoutInformation).getVisibility());
    }

    /** The Eber screen opened again for an order that already carries its member can issue the points. */
    @Test
    public void eberIssuesPointsForAMemberAlreadyOnTheOrder() throws Exception {
        findEberMember().findViewById(R.id.buttonLink).performClick();
        MainActivity screen = CafeTestSupport.start(chooseCrmFromQuickOrder(3));
        idle();
        assertTrue(screen.findViewById(R.id.buttonIssuePoints).isEnabled());
        screen.findViewById(R.id.buttonIssuePoints).performClick();
        idle();
        assertEquals(124, eber.pointsOf("77"));
    }

    /** The Eber member's rewards are listed; a redeem code given out is verified, an unknown one refused. */
    @Test
    public void eberListsTheRewardsAndVerifiesARedeemCode() throws Exception {
        eber.addReward("77", 5, "Free cookie", 100);
        eber.addCode("RC1", "Free cookie", "2.00");
        MainActivity screen = findEberMember();
        CafeTestSupport.tapWord(screen, "Rewards");
        idle();
        assertEquals("Rewards (1)", text(screen, R.id.textRewards));

        redeemCode(screen, "RC9");
        assertEquals("Redeem code not found", latestDialogMessage());
        redeemCode(screen, "RC1");
        assertTrue(latestDialogMessage(), latestDialogMessage().contains("redeem_name='Free cookie', pos_redeem_method='amount', pos_redeem_amount='2.00'"));
    }

    /** An Eber redeem reply keeps its issued reward, print text and card, as the Redeem Success dialog shows them. */
    @Test
    public void eberRedeemReplyKeepsItsRewardPrintAndCard() {
        String shown = new com.google.gson.Gson().fromJson("{\"redeem_code\":\"RC1\",\"issued_reward\":{\"id\":5},"
                + "\"print\":{\"default\":\"Free cookie\"},\"card\":{\"id\":9}}", com.welnetia.sdk.CRM.Eber.Redeem.class).toString();
        assertTrue(shown, shown.contains("IssuedRewardDataBean{id=5,") && shown.contains("PrintDataBean{defaultX='Free cookie'}")
                && shown.contains("CardDataBean{id=9,"));
    }

    @Test
    public void eberRegistersANewMember() throws Exception {
        MainActivity screen = openCrm(3);
        type(screen, R.id.editTextCountryCallCode, "65");
        CafeTestSupport.tapWord(screen, "Create");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // no name: nothing is sent
        type(screen, R.id.editTextName, "Gus");
        type(screen, R.id.editTextPhoneNumber, "95550000");
        CafeTestSupport.tapWord(screen, "Create");
        idle();
        assertEquals(0, eber.pointsOf(eber.idOf("95550000")));
    }

    /** Advocado from the chooser, Ben looked up by phone. */
    private AdvocadoActivity findAdvocadoCustomer() throws Exception {
        AdvocadoActivity screen = openCrm(4);
        type(screen, R.id.editTextPhoneCode, "65");
        type(screen, R.id.editTextPhone, "81112222");
        CafeTestSupport.tapWord(screen, "Search");
        idle();
        return screen;
    }

    /** Advocado customer looked up by phone, then a new customer registered. */
    @Test
    public void advocadoFindsACustomerByPhoneAndRegistersOne() throws Exception {
        AdvocadoActivity screen = findAdvocadoCustomer();
        assertEquals("Ben Tan", text(screen, R.id.textName));
        assertEquals("30", text(screen, R.id.textPoints));

        screen.findViewById(R.id.buttonToggleRegister).performClick();
        type(screen, R.id.editTextCountryCallCode, "65");
        type(screen, R.id.editTextFirstName, "Cai");
        CafeTestSupport.tapWord(screen, "Create");
        idle();
        assertEquals("phoneNumber is required", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.editTextPhoneNumber, "83334444");
        CafeTestSupport.tapWord(screen, "Create");
        idle();
        assertTrue(advocado.hasCustomer("65", "83334444"));
    }

    /** The screen the given screen started. */
    private static <T extends Activity> T next(Activity screen) {
        T next = CafeTestSupport.start(shadowOf(screen).getNextStartedActivity());
        idle();
        return next;
    }

    /**
     * Advocado campaigns: a cashback top-up earns its share of the spending, part of it is redeemed with the
     * PIN.
     */
    @Test
    public void advocadoCashbackIsToppedUpAndRedeemedWithThePin() throws Exception {
        advocado.addCampaign("CB1", "cashback", "Cash back", 10);
        advocado.setPin("65", "81112222", "1234");
        AdvocadoActivity screen = findAdvocadoCustomer();
        screen.findViewById(R.id.buttonCampaign).performClick();
        CampaignActivity campaigns = next(screen);
        View row = ((ViewGroup) campaigns.findViewById(R.id.recyclerView)).getChildAt(0);
        row.findViewById(R.id.btnTopup).performClick();
        TopupActivity topup = next(campaigns);
        ((RadioButton) topup.findViewById(R.id.cashBack)).setChecked(true);
        type(topup, R.id.spendingAmount, "50");
        topup.findViewById(R.id.buttonRedeem).performClick();
        idle();
        assertEquals("TopUp Success", ShadowToast.getTextOfLatestToast());
        assertEquals(5.0, advocado.balance("65", "81112222", "CB1"), 0.001);

        row.findViewById(R.id.btnRedeem).performClick();
        RedeemActivity redeem = next(campaigns);
        ((RadioButton) redeem.findViewById(R.id.cashBack)).setChecked(true);
        type(redeem, R.id.value, "3");
        type(redeem, R.id.optionId, "1234");   // the redeem screen's PIN field
        redeem.findViewById(R.id.buttonRedeem).performClick();
        idle();
        assertEquals("Redeem Success", ShadowToast.getTextOfLatestToast());
        assertEquals(2.0, advocado.balance("65", "81112222", "CB1"), 0.001);
    }

    /** An Advocado sales transaction is created for the customer, then the customer's are fetched. */
    @Test
    public void advocadoSalesTransactionIsCreatedAndFetched() throws Exception {
        AdvocadoActivity screen = findAdvocadoCustomer();
        screen.findViewById(R.id.buttonSales).performClick();
        CreateSalesTransactionActivity sale = next(screen);
        int[] fields = {R.id.outletName, R.id.outLetCode, R.id.posNo, R.id.cashierNo, R.id.cashierName, R.id.receiptNo,
                R.id.tranDate, R.id.tranType, R.id.salesAmount};
        String[] values = {"Cafe", "OUT1", "1", "7", "Ann", "R100", "2026-12-18 10:00:00", "sale", "4.50"};
        for (int i = 0; i < fields.length; i++) {
            type(sale, fields[i], values[i]);
        }
        sale.findViewById(R.id.buttonRedeem).performClick();
        idle();
        assertEquals("Create Transaction Success", ShadowToast.getTextOfLatestToast());
        assertEquals("R100", advocado.sales().get(0).optString("receipt_no"));

        screen.findViewById(R.id.buttonGetSales).performClick();
        GetSalesTransactionActivity list = next(screen);
        assertEquals("", text(list, R.id.textError));   // the screen shows no list: only a refusal would show here
    }

    /** The Advocado PIN check: a wrong PIN gets the host's refusal, the customer's own is verified. */
    @Test
    public void advocadoVerifiesThePinAndRefusesAWrongOne() throws Exception {
        advocado.setPin("65", "81112222", "1234");
        AdvocadoActivity screen = findAdvocadoCustomer();
        screen.findViewById(R.id.buttonVerify).performClick();
        VerifyPinActivity pin = next(screen);
        type(pin, R.id.editTextPin, "9999");
        pin.findViewById(R.id.buttonRedeem).performClick();
        idle();
        assertEquals("Invalid PIN", ShadowToast.getTextOfLatestToast());
        type(pin, R.id.editTextPin, "1234");
        pin.findViewById(R.id.buttonRedeem).performClick();
        idle();
        assertEquals("PIN Verify Successfully", ShadowToast.getTextOfLatestToast());
    }

    /** Eber plan with client id EB1, cashier Ann, a quick order with a Latte, and the member button tapped. */
    private void tapMemberButtonOnTheEberPlan() throws Exception {
        CafeTestSupport.grantPlanLevel("membership", 4);
        JSONObject store = new JSONObject(PrefManager.getDefaultSharedPreferences(CafeTestSupport.app()).getString("pref_user_plan", null));
        store.getJSONObject("plan").put("option1", new JSONObject().put("eberID", "EB1"));
        PrefManager.getDefaultSharedPreferences(CafeTestSupport.app()).edit().putString("pref_user_plan", store.toString()).commit();
        Users users = new Users(CafeTestSupport.app());
        User ann = new User("Ann", "ann", "1234", "", "", false, true, true, true, 0);
        ann.setCashierAccessTakeOrder(true);
        users.add(ann);
        users.save(CafeTestSupport.app());
        openQuickOrderWithALatte();
        tapMemberButton();
    }

    /** With the Eber plan the member button opens the Eber web portal for the bill; its link call links the member. */
    @Test
    public void eberPortalLinksTheMemberItReturns() throws Exception {
        tapMemberButtonOnTheEberPlan();
        Intent intent = shadowOf(quick).getNextStartedActivity();
        Membership portal = CafeTestSupport.start(intent);
        String url = shadowOf((WebView) portal.findViewById(R.id.webView)).getLastLoadedUrl();
        Order order = DishManager.getInstance().getCurOrder();
        assertTrue(url, url.contains("receiptno=" + order.getReceiptNo() + "&") && url.contains("clientid=EB1"));

        Membership.WebAppInterface bridge = (Membership.WebAppInterface)
                shadowOf((WebView) portal.findViewById(R.id.webView)).getJavascriptInterface("WelneTia");
        bridge.eberCallback("link", "{\"id\":\"77\",\"display_name\":\"Ana\"}", "{}");
        assertTrue(portal.isFinishing());
        shadowOf(quick).receiveResult(intent, shadowOf(portal).getResultCode(), shadowOf(portal).getResultIntent());
        assertEquals("77", order.getMembership());
    }

    /** A page in the view asks for the camera; answers "grant" or "deny". */
    private static String cameraAskedBy(WebView web, String origin) {
        StringBuilder answer = new StringBuilder();
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answer.append("grant");
            }

            @Override
            public void deny() {
                answer.append("deny");
            }
        });
        return answer.toString();
    }

    /** The Eber portal for the bill gives the camera to its own pages only. */
    @Test
    public void eberPortalGivesTheCameraToItsOwnPagesOnly() throws Exception {
        tapMemberButtonOnTheEberPlan();
        Membership portal = CafeTestSupport.start(shadowOf(quick).getNextStartedActivity());
        WebView web = portal.findViewById(R.id.webView);
        assertEquals("grant", cameraAskedBy(web, "https://eber.pos-vendor.example"));
        assertEquals("deny", cameraAskedBy(web, "https://ads.example"));
    }

    /** Cafe[Lazada]: the voucher page gives the camera to its own pages only. */
    @Test
    public void lazadaVoucherPageGivesTheCameraToItsOwnPagesOnly() throws Exception {
        CafeTestSupport.grantPlan();
        LazadaRemption page = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.LAZADA));
        WebView web = page.findViewById(R.id.webView);
        assertEquals("grant", cameraAskedBy(web, "https://lazada.pos-vendor.example"));
        assertEquals("deny", cameraAskedBy(web, "https://ads.example"));
    }

    /** Cafe[Lazada]: a link on the voucher page to another site opens in the browser, not in the page's view. */
    @Test
    public void lazadaVoucherPageOpensOtherSitesInTheBrowser() throws Exception {
        CafeTestSupport.grantPlan();
        LazadaRemption page = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.LAZADA));
        WebView web = page.findViewById(R.id.webView);
        String voucherPage = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://shop.example/offers");
        assertEquals(voucherPage, shadowOf(web).getLastLoadedUrl());
        assertEquals("https://shop.example/offers", shadowOf(page).getNextStartedActivity().getDataString());
    }

    /** Ascentis card looked up over SOAP, its vouchers shown, linked to the order; an unknown card is refused. */
    @Test
    public void ascentisCardIsLookedUpAndLinked() throws Exception {
        ViewMemberActivity screen = openCrm(1);
        type(screen, R.id.editTextCardNo, "C404");
        screen.findViewById(R.id.buttonQuery).performClick();
        idle();
        assertEquals(screen.getString(R.string.error_member_from_server, "Card not found"), text(screen, R.id.textMsg));

        type(screen, R.id.editTextCardNo, "C100");
        screen.findViewById(R.id.buttonQuery).performClick();
        idle();
        assertEquals("Dora Lim", text(screen, R.id.textName));
        assertEquals("250", text(screen, R.id.textPoints));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonRedeemVoucher).getVisibility());
        screen.findViewById(R.id.buttonLink).performClick();
        assertEquals("C100", DishManager.getInstance().getCurOrder().getMembership());
    }

    /** The Member ID button of the Lighthouse screen asks for the id in its scan dialog. */
    private static void scanMemberId(VerifyMembershipActivity screen, String id) {
        screen.findViewById(R.id.buttonQueryMemberId).performClick();
        AlertDialog scan = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) scan.findViewById(R.id.editTextBarcode)).setText(id);
        scan.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Ascentis from the chooser, Dora's card looked up. */
    private ViewMemberActivity findAscentisCard() throws Exception {
        ViewMemberActivity screen = openCrm(1);
        type(screen, R.id.editTextCardNo, "C100");
        screen.findViewById(R.id.buttonQuery).performClick();
        idle();
        return screen;
    }

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** An Ascentis voucher of the card is redeemed for the order; redeemed once, it is refused. */
    @Test
    public void ascentisVoucherIsRedeemedOnceOnly() throws Exception {
        ViewMemberActivity screen = findAscentisCard();
        screen.findViewById(R.id.buttonRedeemVoucher).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertTrue(latestDialogMessage(), latestDialogMessage().startsWith("SUCCESS\nVoucher S/N: V1"));

        screen.findViewById(R.id.buttonRedeemVoucher).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(screen.getString(R.string.error_member_from_server, "Voucher not found or already redeemed"), latestDialogMessage());
    }

    /** Ascentis replies in indented form: the card found and its voucher redeemed are read from them. */
    @Test
    public void ascentisIndentedRepliesAreRead() throws Exception {
        ascentis.indented = true;
        ViewMemberActivity screen = findAscentisCard();
        assertEquals("Dora Lim", text(screen, R.id.textName));
        assertEquals("250", text(screen, R.id.textPoints));
        screen.findViewById(R.id.buttonRedeemVoucher).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertTrue(latestDialogMessage(), latestDialogMessage().startsWith("SUCCESS\nVoucher S/N: V1"));
    }

    /** Ascentis rewards the order's sale with points, then a rebate of points is taken off the card. */
    @Test
    public void ascentisRewardsTheSaleAndTakesARebate() throws Exception {
        ViewMemberActivity screen = findAscentisCard();
        screen.findViewById(R.id.buttonRewards).performClick();
        idle();
        assertTrue(latestDialogMessage(), latestDialogMessage().contains("You earned 4 points"));   // 4.95 with the service charge
        assertEquals(254, ascentis.pointsOf("C100"));

        type(screen, R.id.editTextRedeemPoints, "50");
        screen.findViewById(R.id.buttonRedeemPoints).performClick();
        idle();
        assertTrue(latestDialogMessage(), latestDialogMessage().startsWith("SUCCESS\nTransaction Ref: TR"));
        assertEquals(204, ascentis.pointsOf("C100"));
    }

    /** A rebate taken without rewards, then voided: its payment is taken off the order again. */
    @Test
    public void ascentisRebateVoidTakesItsPaymentOffTheOrder() throws Exception {
        ViewMemberActivity screen = findAscentisCard();
        type(screen, R.id.editTextRedeemPoints, "50");
        screen.findViewById(R.id.buttonRedeemPoints).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        VoucherVoidResponse refunded = new VoucherVoidResponse();
        refunded.setStatus("1");
        refunded.setMessage("SUCCESS");
        refunded.setPointsTotal("250");
        screen.handleVoidResponse(refunded, 1);
        assertEquals(0, DishManager.getInstance().getCurOrder().getPaidMode().getPaidAmount(false), 0.001);
    }

    /** An Ascentis card is renewed for another year. */
    @Test
    public void ascentisCardIsRenewed() throws Exception {
        ViewMemberActivity screen = findAscentisCard();
        screen.findViewById(R.id.buttonRenew).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2031-12-31", ascentis.expiryOf("C100"));
        assertEquals("2031-12-31", text(screen, R.id.textExpiryDate));
    }

    /** An Ascentis member is registered with a new card number; a card number in use is refused. */
    @Test
    public void ascentisRegistersANewCardAndRefusesOneInUse() throws Exception {
        ViewMemberActivity screen = openCrm(1);
        CafeTestSupport.tapWord(screen, "Register");
        RegisterMemberActivity register = next(screen);
        type(register, R.id.editTextName, "Hana");
        type(register, R.id.editTextEmail, "hana@example.com");
        type(register, R.id.editTextCardNo, "C100");
        CafeTestSupport.tapWord(register, "Register");
        idle();
        assertEquals("Card number already used", latestDialogMessage());

        type(register, R.id.editTextCardNo, "C200");
        CafeTestSupport.tapWord(register, "Register");
        idle();
        assertTrue(ascentis.hasCard("C200"));
        assertEquals(ViewMemberActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }

    /** Lighthouse member verified over SOAP and linked with its member discount; an unknown id is refused. */
    @Test
    public void lighthouseMemberIsVerifiedAndLinkedWithItsDiscount() throws Exception {
        VerifyMembershipActivity screen = openCrm(2);
        scanMemberId(screen, "M0");
        assertEquals("Member not found", text(screen, R.id.textError));

        scanMemberId(screen, "M9");
        assertEquals("Eve Goh", text(screen, R.id.textName));
        screen.findViewById(R.id.buttonLink).performClick();
        Order order = DishManager.getInstance().getCurOrder();
        assertEquals("M9", order.getMembership());
        assertEquals(10, order.getDiscount(), 0.001);
    }

    /** The quick order's redeem dish "Show" tapped (Lighthouse plan): the Lighthouse screen it opens, with member M9 verified. */
    private VerifyMembershipActivity showRedeemedByM9() {
        DishManager.resetLastClick();
        tap(t -> t instanceof PriceDish && ((PriceDish) t).getDish().getName().equals("Show"));
        VerifyMembershipActivity screen = next(quick);
        scanMemberId(screen, "M9");
        return screen;
    }

    /** Taps Lock on the first ticket rate of the member's event and confirms. */
    private static void lockFirstTicketRate(VerifyMembershipActivity screen) {
        View event = ((ViewGroup) screen.findViewById(R.id.ticketTypeList)).getChildAt(0);
        View type = ((ViewGroup) event.findViewById(R.id.ticketTypeList)).getChildAt(0);
        View rate = ((ViewGroup) type.findViewById(R.id.ticketRateList)).getChildAt(0);
        assertTrue(rate.findViewById(R.id.btnLock).isEnabled());
        rate.findViewById(R.id.btnLock).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * A redeem dish of the quick order buys a Lighthouse event ticket for the member; a second terminal that
     * still shows the last ticket is refused by the service.
     */
    @Test
    public void lighthouseTicketIsBoughtForARedeemDishOnce() throws Exception {
        // the Lighthouse setup's redeem item: table and payment type of the redemption order
        openQuickOrderWithAShow("R1#" + com.welnetia.sdk.setting.PaymentSetting.getPaymentList().get(0).getName(true));
        VerifyMembershipActivity first = showRedeemedByM9(), second = showRedeemedByM9();

        lockFirstTicketRate(second);
        assertEquals(latestDialogMessage(), "[BK1]", lighthouse.bookings().toString());
        assertTrue(second.isFinishing());
        lockFirstTicketRate(first);
        assertEquals("Has Encountered Error\nConfirm Ticket has encountered error.\nNot enough tickets left for rate 501", latestDialogMessage());

        // the purchase opens the dish screen, whose line carries the booking; cancelling the line cancels the booking
        CafeTestSupport.start(shadowOf(second).getNextStartedActivity()).onBackPressed();
        idle();
        Order order = DishManager.getInstance().getCurOrder();
        OrderDetail line = null;
        for (OrderDetail detail : order.getAll(false)) {
            line = String.valueOf(detail.getItemMember()).contains("refId:BK1") ? detail : line;
        }
        AlertUtils.cancelOrderDetail(quick, DishManager.getInstance(), order, line);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[]", lighthouse.bookings().toString());
    }

    /** Lighthouse plan, a ticket rate, the redeem item config given, and a quick order with a Latte and a redeem dish "Show". */
    private void openQuickOrderWithAShow(String redeemItemConfig) throws Exception {
        lighthouse.addTicketRate(501, "Adult", 1, 20f);
        CafeTestSupport.grantPlanLevel("membership", 3);
        CafeTestSupport.startHome();
        PrefManager.getDefaultSharedPreferences(CafeTestSupport.app()).edit().putString("lighthouse_redeem_item", redeemItemConfig).commit();
        DishManager manager = DishManager.getInstance();
        Dish show = manager.getDish(CafeTestSupport.saveDish("Show", 20));
        show.setMemberRedeempValue(20);
        show.setMasterItemCode("SHOW");   // the redemption bills the dish by its SKU
        manager.saveDish(show, false, false, true);
        openQuickOrderWithALatte();
    }

    /** With no redeem item config set up, the ticket is still bought and billed by the dish's own SKU. */
    @Test
    public void lighthouseTicketIsBoughtWithoutARedeemItemConfig() throws Exception {
        openQuickOrderWithAShow("");
        lockFirstTicketRate(showRedeemedByM9());
        assertEquals(latestDialogMessage(), "[BK1]", lighthouse.bookings().toString());
    }

    /** Pineapple (plan 10) from the member button: a member registered with a new card number, found by it. */
    private PineappleActivity findNewPineappleMember(String card) throws Exception {
        signUpToTheCloud();
        CafeTestSupport.grantPlanLevel("membership", 10);
        openQuickOrderWithALatte();
        tapMemberButton();
        PineappleActivity screen = CafeTestSupport.start(shadowOf(quick).getNextStartedActivity());
        screen.findViewById(R.id.buttonToggleRegister).performClick();
        type(screen, R.id.editTextName, "Fay");
        type(screen, R.id.editTextCardNo, card);
        screen.findViewById(R.id.buttonCreate).performClick();
        idle();
        type(screen, R.id.editTextQuerycardNo, card);
        CafeTestSupport.tapWord(screen, "Search");
        idle();
        return screen;
    }

    private static double cloudPoints(Activity screen, String card) throws Exception {
        return PineappleMember.findByCardNo(new com.welnetia.sdk.CRM.Pineapple.Pref(screen).getSetup(),
                DishManager.getInstance(), card).getTotalPoints();
    }

    /** Pineapple (members on the cloud): register a member, find it by card number, link it. */
    @Test
    public void pineappleRegistersFindsAndLinksAMember() throws Exception {
        String card = Long.toString(System.nanoTime() % 1000000000L);
        PineappleActivity screen = findNewPineappleMember(card);
        assertEquals("Fay", text(screen, R.id.textName));
        screen.findViewById(R.id.buttonLink).performClick();
        assertEquals(card, DishManager.getInstance().getCurOrder().getMembership());
    }

    /** The shown member's profile is changed with Edit and Save. */
    @Test
    public void pineappleMemberIsEditedAndSaved() throws Exception {
        String card = Long.toString(System.nanoTime() % 1000000000L);
        PineappleActivity screen = findNewPineappleMember(card);
        screen.findViewById(R.id.buttonEdit).performClick();
        type(screen, R.id.editTextName, "Fay Tan");
        screen.findViewById(R.id.buttonSave).performClick();
        idle();
        assertEquals("Fay Tan", PineappleMember.findByCardNo(new com.welnetia.sdk.CRM.Pineapple.Pref(screen).getSetup(),
                DishManager.getInstance(), card).getMemberName());
    }

    /** Paying an order with a linked Eber member issues its points at the member service. */
    @Test
    public void closingTheBillIssuesTheMemberPoints() throws Exception {
        findEberMember().findViewById(R.id.buttonLink).performClick();
        idle();
        quick.findViewById(R.id.layoutPaidOrder).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(124, eber.pointsOf("77"));
        Order paid = DishManager.getInstance().getOrderDataSource().getAllOrder(false, null).get(0);
        assertEquals(7, paid.getStatus());
    }

    /** Voiding at checkout the paid bill of an Eber member who redeemed a code takes back its points and cancels the order once. */
    @Test
    public void voidingAnEberBillAtCheckoutCancelsItOnce() throws Exception {
        findEberMember().findViewById(R.id.buttonLink).performClick();
        ((EberMember) DishManager.getInstance().getCurOrder().getMember()).addResponseRedeemReward(new JSONObject("{\"redeem_code\":\"RC1\"}"));
        quick.findViewById(R.id.layoutPaidOrder).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DishManager.getInstance().setCurOrder(DishManager.getInstance().getOrderDataSource().getAllOrder(false, null).get(0));
        CheckOut checkOut = CafeTestSupport.start(new Intent(CafeTestSupport.app(), CheckOut.class));
        checkOut.onClickReOpen(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Void
        idle();
        assertEquals(120, eber.pointsOf("77"));
        int restarts = 0;
        for (Intent next; (next = shadowOf(checkOut).getNextStartedActivity()) != null; ) {
            restarts += CheckOut.class.getName().equals(next.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, restarts);
    }

    /** Voiding a paid bill of a Pineapple member takes back the points it earned. */
    @Test
    public void voidingTheBillRefundsTheMemberPoints() throws Exception {
        String card = Long.toString(System.nanoTime() % 1000000000L);
        PineappleActivity screen = findNewPineappleMember(card);
        screen.findViewById(R.id.buttonLink).performClick();
        quick.findViewById(R.id.layoutPaidOrder).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(cloudPoints(screen, card) > 0);

        quick.findViewById(R.id.ll_browse_quick_total).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(0, cloudPoints(screen, card), 0.001);
    }

    /** An Advocado reply read as a JSON object keeps its fields: the customer's sales list. */
    @Test
    public void advocadoSalesReplyKeepsItsFields() throws Exception {
        findAdvocadoCustomer();
        JSONObject reply = new CustomerService().getSalesTransaction("65", "81112222").body();
        assertEquals("success", reply.optString("status"));
        assertTrue(reply.has("data"));
    }
}
