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
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.CRM.Cedele.activity.ViewMemberActivity;
import com.CRM.Pineapple.PineappleActivity;
import com.CRM.advocado.activity.AdvocadoActivity;
import com.CRM.eber.activity.MainActivity;
import com.CRM.lighthouse.activity.VerifyMembershipActivity;
import com.parse.ParseUser;
import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.CafeTestSupport;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV2;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v3.Membership;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.CRM.Pineapple.PineappleMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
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

/** J78-J86: the loyalty CRMs, reached from the settings and the quick-order member button. */
@RunWith(RobolectricTestRunner.class)
public class MembershipCrmTest {

    private final EberHost eber = new EberHost();
    private final AdvocadoHost advocado = new AdvocadoHost();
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
                .putString("advo_link", advocado.start()).putString("cedele_loyalty_link", ascentis.start())
                .putString("lighthouse_link", lighthouse.start()).commit();
    }

    @After
    public void stopHosts() {
        eber.stop();
        advocado.stop();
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
        screen.onClickCheckMember(null);
        idle();
        return screen;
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

    /** J78: Settings → Membership → chooser → each CRM's setup screen; the Eber link typed is the saved setup. */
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
        }
        type(config, R.id.editTextLink, "http://127.0.0.1:9/");
        type(config, R.id.editTextOutletCode, "OUT7");
        ((com.CRM.eber.activity.ConfigurationActivity) config).onClickSave(null);
        assertTrue(config.isFinishing());
        com.welnetia.sdk.CRM.Eber.Setup saved = new com.welnetia.sdk.CRM.Eber.Pref(config).getSetup();
        assertEquals("http://127.0.0.1:9/", saved.getLink());
        assertEquals("OUT7", saved.getOutletCode());
    }

    /** J86: the member button with the all-CRM plan lets the user pick the CRM. */
    @Test
    public void memberButtonChoosesTheCrm() throws Exception {
        CafeTestSupport.grantPlanLevel("membership", 100);
        openQuickOrderWithALatte();
        Intent intent = chooseCrmFromQuickOrder(4);
        assertEquals("Advocado", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(4).toString());
        assertEquals(AdvocadoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("REQUEST", 0));
    }

    /** J83: Eber member looked up by phone and linked to the order. */
    @Test
    public void eberMemberIsLinkedToTheOrder() throws Exception {
        MainActivity screen = findEberMember();
        assertEquals("Ana", text(screen, R.id.textName));
        assertEquals("120", text(screen, R.id.textPoints));
        screen.onClickLink(null);
        Order order = DishManager.getInstance().getCurOrder();
        assertEquals("77", order.getMembership());
        assertTrue(order.getMember() instanceof EberMember);
    }

    @Test
    public void eberIssuesPointsForTheOrderAndRejectsAnUnknownPhone() throws Exception {
        MainActivity screen = findEberMember();
        screen.onClickIssuePoints(null);
        idle();
        assertEquals(124, eber.pointsOf("77"));
        assertEquals("124", text(screen, R.id.textPoints));
        type(screen, R.id.etTransactionId, "1");
        screen.onClickPointTransaction(null);
        idle();
        assertEquals(120, eber.pointsOf("77"));

        type(screen, R.id.editTextPhone, "90000000");
        screen.onClickCheckMember(null);
        idle();
        assertEquals("User not found", text(screen, R.id.textError));
        assertEquals(View.GONE, screen.findViewById(R.id.layoutInformation).getVisibility());
    }

    @Test
    public void eberRegistersANewMember() throws Exception {
        MainActivity screen = openCrm(3);
        type(screen, R.id.editTextCountryCallCode, "65");
        screen.onClickCreateCustomer(null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // no name: nothing is sent
        type(screen, R.id.editTextName, "Gus");
        type(screen, R.id.editTextPhoneNumber, "95550000");
        screen.onClickCreateCustomer(null);
        idle();
        assertEquals(0, eber.pointsOf(eber.idOf("95550000")));
    }

    /** J82: Advocado customer looked up by phone, then a new customer registered. */
    @Test
    public void advocadoFindsACustomerByPhoneAndRegistersOne() throws Exception {
        AdvocadoActivity screen = openCrm(4);
        type(screen, R.id.editTextPhoneCode, "65");
        type(screen, R.id.editTextPhone, "81112222");
        screen.onClickGetCustomer(null);
        idle();
        assertEquals("Ben Tan", text(screen, R.id.textName));
        assertEquals("30", text(screen, R.id.textPoints));

        screen.onClickToggleRegister(null);
        type(screen, R.id.editTextCountryCallCode, "65");
        type(screen, R.id.editTextFirstName, "Cai");
        screen.onClickCreateCustomer(null);
        idle();
        assertEquals("phoneNumber is required", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.editTextPhoneNumber, "83334444");
        screen.onClickCreateCustomer(null);
        idle();
        assertTrue(advocado.hasCustomer("65", "83334444"));
    }

    /** J84: with the Eber plan the member button opens the Eber web portal for the bill; its link call links the member. */
    @Test
    public void eberPortalLinksTheMemberItReturns() throws Exception {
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

    /** J80: Ascentis card looked up over SOAP, its vouchers shown, linked to the order; an unknown card is refused. */
    @Test
    public void ascentisCardIsLookedUpAndLinked() throws Exception {
        ViewMemberActivity screen = openCrm(1);
        type(screen, R.id.editTextCardNo, "C404");
        screen.onClickCheckMember(null);
        idle();
        assertEquals(screen.getString(R.string.error_member_from_server, "Card not found"), text(screen, R.id.textMsg));

        type(screen, R.id.editTextCardNo, "C100");
        screen.onClickCheckMember(null);
        idle();
        assertEquals("Dora Lim", text(screen, R.id.textName));
        assertEquals("250", text(screen, R.id.textPoints));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonRedeemVoucher).getVisibility());
        screen.onClickLink(null);
        assertEquals("C100", DishManager.getInstance().getCurOrder().getMembership());
    }

    /** J81: Lighthouse member verified over SOAP and linked with its member discount; an unknown id is refused. */
    @Test
    public void lighthouseMemberIsVerifiedAndLinkedWithItsDiscount() throws Exception {
        VerifyMembershipActivity screen = openCrm(2);
        type(screen, R.id.editTextMemberId, "M0");
        screen.onClickCheckMember(null);
        idle();
        assertEquals("Member not found", text(screen, R.id.textError));

        type(screen, R.id.editTextMemberId, "M9");
        screen.onClickCheckMember(null);
        idle();
        assertEquals("Eve Goh", text(screen, R.id.textName));
        screen.onClickLink(screen.findViewById(R.id.buttonLink));
        Order order = DishManager.getInstance().getCurOrder();
        assertEquals("M9", order.getMembership());
        assertEquals(10, order.getDiscount(), 0.001);
    }

    /** Pineapple (plan 10) from the member button: a member registered with a new card number, found by it. */
    private PineappleActivity findNewPineappleMember(String card) throws Exception {
        signUpToTheCloud();
        CafeTestSupport.grantPlanLevel("membership", 10);
        openQuickOrderWithALatte();
        tapMemberButton();
        PineappleActivity screen = CafeTestSupport.start(shadowOf(quick).getNextStartedActivity());
        screen.onClickToggleRegister(null);
        type(screen, R.id.editTextName, "Fay");
        type(screen, R.id.editTextCardNo, card);
        screen.onClickCreateCustomer(null);
        idle();
        type(screen, R.id.editTextQuerycardNo, card);
        screen.onClickGetCustomer(null);
        idle();
        return screen;
    }

    private static double cloudPoints(Activity screen, String card) throws Exception {
        return PineappleMember.findByCardNo(new com.welnetia.sdk.CRM.Pineapple.Pref(screen).getSetup(),
                DishManager.getInstance(), card).getTotalPoints();
    }

    /** J79: Pineapple (members on the cloud): register a member, find it by card number, link it. */
    @Test
    public void pineappleRegistersFindsAndLinksAMember() throws Exception {
        String card = Long.toString(System.nanoTime() % 1000000000L);
        PineappleActivity screen = findNewPineappleMember(card);
        assertEquals("Fay", text(screen, R.id.textName));
        screen.onClickLink(null);
        assertEquals(card, DishManager.getInstance().getCurOrder().getMembership());
    }

    /** J85: paying an order with a linked Eber member issues its points at the member service. */
    @Test
    public void closingTheBillIssuesTheMemberPoints() throws Exception {
        findEberMember().onClickLink(null);
        idle();
        quick.findViewById(R.id.layoutPaidOrder).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(124, eber.pointsOf("77"));
        Order paid = DishManager.getInstance().getOrderDataSource().getAllOrder(false, null).get(0);
        assertEquals(7, paid.getStatus());
    }

    /** J85: voiding a paid bill of a Pineapple member takes back the points it earned. */
    @Test
    public void voidingTheBillRefundsTheMemberPoints() throws Exception {
        String card = Long.toString(System.nanoTime() % 1000000000L);
        PineappleActivity screen = findNewPineappleMember(card);
        screen.onClickLink(null);
        quick.findViewById(R.id.layoutPaidOrder).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(cloudPoints(screen, card) > 0);

        quick.onClickTotal(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(0, cloudPoints(screen, card), 0.001);
    }
}
