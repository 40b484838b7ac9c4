package com.welnetia.sdk.cloud;

import static com.peldetia.android.cafe.CafeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.peldetia.android.R;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.CafeTestSupport;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.v1.setup.CloudAccount;
import com.peldetia.android.cafe.v1.setup.ReportSales;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.peldetia.android.cafe.asyncTask.AsyncTaskCheckOut;
import com.peldetia.android.cafe.v3.setup.SetupConfigMenuV3;
import com.peldetia.android.cafe.v3.setup.SetupOnlineLoginV3;
import com.peldetia.android.cafe.v3.setup.SetupOnlineRegisterV3;
import com.welnetia.sdk.setting.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.VendorHost;

/**
 * The cloud account on the Parse stand-in (stubs/parse-server, started here) and the vendor's
 * REST hosts (standin.VendorHost).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {

    private VendorHost vendor;

    @BeforeClass
    public static void startParseServer() throws Exception {
        CafeTestSupport.startParseServer();
    }

    @Before
    public void online() throws Exception {
        ConnectivityManager network = CafeTestSupport.app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), capabilities);
        vendor = new VendorHost();
        String base = vendor.start();
        PrefManager.getDefaultSharedPreferences(CafeTestSupport.app()).edit()
                .putString("pref_login_url_0", base + "/plan").putString("pref_login_url_1", base + "/mail")
                .putString("pref_login_url_3", base + "/relay").putString("pref_file_host_url", base + "/files").commit();
        if (ParseUser.getCurrentUser() != null) {
            ParseUser.logOut();
        }
    }

    @After
    public void stopVendor() throws Exception {
        // A backup still running would go on in the next test, under that test's device id and
        // account, and leave there reports of another account: it ends here first.
        CloudManager cloud = DishManager.getInstance().getCloudManager();
        waitFor(() -> !cloud.backupIsBusy());
        vendor.stop();
    }

    private static boolean progressDone() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return !(dialog instanceof android.app.ProgressDialog) || !dialog.isShowing();
    }

    /** Cafe at the given setup step sends the user through Setup to the screen it names. */
    private static <T> T openSetupStep(int step, Class<T> screen) {
        PrefManager.setSetupSteps(CafeTestSupport.app(), step);
        Cafe cafe = Robolectric.buildActivity(Cafe.class).setup().get();
        Setup setup = CafeTestSupport.start(shadowOf(cafe).getNextStartedActivity());
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return screen.cast(CafeTestSupport.start(next));
    }

    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void fillRegister(SetupOnlineRegisterV3 screen, String email, String password) {
        fill(screen, R.id.editTextName, "Mei");
        fill(screen, R.id.editTextEmail, email);
        fill(screen, R.id.editTextPassword, password);
        fill(screen, R.id.editTextRetryPassword, password);
        fill(screen, R.id.editTextRestaurantName, "Corner Cafe");
        fill(screen, R.id.editTextAddress, "1 Main Street");
        fill(screen, R.id.editTextCountry, "Singapore");
    }

    private static String newEmail() {
        return "owner" + System.nanoTime() + "@cafe.test";
    }

    @Test
    public void registerCreatesTheCloudAccount() throws Exception {
        SetupOnlineRegisterV3 screen = openSetupStep(Setup.ID_REGISTER, SetupOnlineRegisterV3.class);
        String email = newEmail();
        fillRegister(screen, email, "secret1");
        screen.onClickRegister(null);
        waitFor(CloudAccountTest::progressDone);

        ParseUser saved = ParseUser.getQuery().whereEqualTo("username", email).getFirst();
        assertEquals("Corner Cafe", saved.getString(CloudManager.Key.BUSINESS_NAME));
        assertEquals(saved.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        waitFor(() -> vendor.requests().stream().anyMatch(r -> r.startsWith("POST /mail") && r.contains(email)));
    }

    @Test
    public void registerRefusesAMistypedPassword() {
        SetupOnlineRegisterV3 screen = openSetupStep(Setup.ID_REGISTER, SetupOnlineRegisterV3.class);
        fillRegister(screen, newEmail(), "secret1");
        fill(screen, R.id.editTextRetryPassword, "secret2");
        screen.onClickRegister(null);
        assertEquals(screen.getString(R.string.err_password_not_match),
                ((EditText) screen.findViewById(R.id.editTextRetryPassword)).getError().toString());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void skippingRegistrationChecksTheDeviceThenMovesOn() throws Exception {
        SetupOnlineRegisterV3 screen = openSetupStep(Setup.ID_REGISTER, SetupOnlineRegisterV3.class);
        screen.onClickSkip(null);
        waitFor(CloudAccountTest::progressDone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SetupConfigMenuV3.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** An account that already stands in the cloud; the test stays signed in to it. */
    private static ParseUser signUpOwner(String email) throws Exception {
        ParseUser owner = new ParseUser();
        owner.setUsername(email);
        owner.setEmail(email);
        owner.setPassword("secret1");
        owner.put("fullName", "Mei");
        owner.signUp();
        return owner;
    }

    /** Signs in to an account already in the cloud through the login screen (setup step 39). */
    private static SetupOnlineLoginV3 logIn(String email) throws Exception {
        signUpOwner(email);
        ParseUser.logOut();
        SetupOnlineLoginV3 screen = openSetupStep(Setup.ID_LOGIN_AGAIN, SetupOnlineLoginV3.class);
        fill(screen, R.id.editTextEmail, email);
        fill(screen, R.id.editTextPassword, "secret1");
        screen.onClickLogin(null);
        waitFor(CloudAccountTest::progressDone);
        return screen;
    }

    @Test
    public void loginSignsInAndRecordsThisDevice() throws Exception {
        String email = newEmail();
        SetupOnlineLoginV3 screen = logIn(email);
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        assertEquals(Setup.ID_COMPLETE, PrefManager.getSetupStep(screen));
        assertEquals(1, new ParseQuery<>("deviceConfig")
                .whereEqualTo("owner", ParseUser.getCurrentUser().getObjectId()).count());
    }

    @Test
    public void backupAlarmBacksUpTheSignedInAccount() throws Exception {
        logIn(newEmail());
        fireAlarm(CloudManager.ACTION_BACKUP);
        CloudManager cloud = DishManager.getInstance().getCloudManager();
        waitFor(() -> cloud.getLastSuccessBackupTime() > 0);
    }

    /** The alarm the cloud account set for the action (periodic or daily backup) goes off. */
    private static void fireAlarm(String action) throws Exception {
        ShadowAlarmManager alarms = shadowOf(CafeTestSupport.app().getSystemService(AlarmManager.class));
        alarms.getScheduledAlarms().stream().map(a -> a.operation)
                .filter(p -> p != null && action.equals(shadowOf(p).getSavedIntent().getAction()))
                .findFirst().get().send();
    }

    @Test
    public void backupCopiesTheStockToTheCloud() throws Exception {
        logIn(newEmail());
        Inventory milk = new Inventory();
        milk.setName("Milk");
        DishManager.getInstance().getInventoryDataSource().save(CafeTestSupport.app(), milk, false);
        fireAlarm(CloudManager.ACTION_BACKUP);
        ParseQuery<ParseObject> stock = new ParseQuery<>("inventory")
                .whereEqualTo("owner", ParseUser.getCurrentUser().getObjectId()).whereEqualTo("name", "Milk");
        waitFor(() -> {
            try {
                return stock.count() == 1;
            } catch (ParseException e) {
                return false;
            }
        });
    }

    @Test
    public void cloudAccountShowsTheAccount() throws Exception {
        String email = newEmail();
        signUpOwner(email);
        Cafe cafe = CafeTestSupport.startHome();
        cafe.findViewById(R.id.imageViewCloud).performClick();
        CloudAccount account = CafeTestSupport.start(shadowOf(cafe).getNextStartedActivity());
        assertEquals(email, ((TextView) account.findViewById(R.id.textEmail)).getText().toString());

        account.onOptionsItemSelected(new RoboMenuItem(R.id.action_backup));
        CloudManager cloud = DishManager.getInstance().getCloudManager();
        waitFor(() -> cloud.getLastSuccessBackupTime() > 0);
    }

    @Test
    public void transferPlanSendsTheCodeToTheVendor() throws Exception {
        signUpOwner(newEmail());
        Cafe cafe = CafeTestSupport.startHome();
        cafe.findViewById(R.id.imageViewCloud).performClick();
        CloudAccount account = CafeTestSupport.start(shadowOf(cafe).getNextStartedActivity());
        account.onOptionsItemSelected(new RoboMenuItem(R.id.action_transfer_plan));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog transfer = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) transfer.findViewById(R.id.editTransferCode)).setText("PLAN42");
        transfer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> vendor.requests().stream().anyMatch(r -> r.startsWith("GET /plan/put?code=PLAN42&email=owner")));
    }

    @Test
    public void pushNoticeShowsAndOpensItsLink() throws Exception {
        Cafe cafe = CafeTestSupport.startHome();
        cafe.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(cafe.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":{\"msgCode\":1,\"title\":\"Promo\",\"message\":\"Half price\","
                        + "\"link\":\"http://127.0.0.1/promo\"}}"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notice = shadowOf(cafe.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Promo", shadowOf(notice).getContentTitle().toString());

        Activity opened = CafeTestSupport.start(shadowOf(notice.contentIntent).getSavedIntent());
        Intent browser = shadowOf(opened).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/promo", browser.getDataString());
    }

    @Test
    public void bugReportGoesToTheMailRelay() throws Exception {
        Cafe cafe = CafeTestSupport.startHome();
        cafe.findViewById(R.id.imageViewMode).performClick();
        com.peldetia.android.cafe.v1.setup.MyDevice device = CafeTestSupport.start(shadowOf(cafe).getNextStartedActivity());
        device.onClickSendBug(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_email)).setText("mei@cafe.test");
        ((EditText) dialog.findViewById(R.id.editTextOption)).setText("Drawer does not open");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> vendor.requests().stream().anyMatch(r -> r.startsWith("POST /files/file/set")));
        waitFor(() -> vendor.requests().stream().anyMatch(r -> r.startsWith("POST /relay/json")
                && r.contains("t@support.example") && r.contains("Description: Drawer does not open")));
    }

    /** A paid order on the counter, so the daily report has a day to tell of. */
    private static void paidLatte(Cafe cafe) throws Exception {
        DishManager manager = DishManager.getInstance();
        Order order = new Order();
        OrderDetail latte = new OrderDetail(1, manager.pricesName.get().get(0).getName(), 4.5, System.currentTimeMillis());
        latte.setDishName("Latte");
        latte.setQuantity(1);
        order.addDetail(latte, false, false);
        new AsyncTaskCheckOut(cafe, manager, order, false, 0, null).execute(0).get();
    }

    /**
     * The backup alarm mails the owner's daily report to the account's address (the one the
     * login screen took) once the owner has confirmed it; the report time is the account's own.
     */
    @Test
    public void dailyReportIsMailedToTheOwner() throws Exception {
        String email = newEmail();
        logIn(email);
        markEmailVerified(ParseUser.getCurrentUser().getObjectId());
        paidLatte(CafeTestSupport.startHome());
        fireAlarm(CloudManager.ACTION_BACKUP);
        waitFor(() -> vendor.requests().stream().anyMatch(r -> r.startsWith("POST /relay/json")
                && r.contains(email) && r.contains("Daily Summary Report")));
    }

    /**
     * The sales report's Email (its menu's own mail action; "Send mail report" says "Not enabled"
     * as the app always did): the screen asks the owner to confirm the address, Verify reads the
     * account again from the cloud, and the next Email mails the report to that address.
     */
    @Test
    public void reportScreenMailsTheReportToTheConfirmedOwner() throws Exception {
        String email = newEmail();
        logIn(email);
        CafeTestSupport.grantPlan("dailySalesReport");
        paidLatte(CafeTestSupport.startHome());
        ReportSales report = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.REPORT));
        shadowOf(report).clickMenuItem(R.id.action_email);
        markEmailVerified(ParseUser.getCurrentUser().getObjectId()); // the link in the cloud's mail
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String verified = report.getString(R.string.msg_email_verified_successful_two);
        waitFor(() -> {
            TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.message2);
            return shown != null && verified.contentEquals(shown.getText());
        });
        shadowOf(report).clickMenuItem(R.id.action_email);
        waitFor(() -> vendor.requests().stream().anyMatch(r -> r.startsWith("POST /mail") && r.contains(email)
                && r.contains("\"templateName\" : \"Daily Report")));
    }

    /** An account whose address is not confirmed gets no daily report: the report is not mailed. */
    @Test
    public void anUnconfirmedAddressGetsNoDailyReport() throws Exception {
        logIn(newEmail());
        paidLatte(CafeTestSupport.startHome());
        fireAlarm(CloudManager.ACTION_BACKUP);
        CloudManager cloud = DishManager.getInstance().getCloudManager();
        waitFor(() -> cloud.getLastSuccessBackupTime() > 0);
        assertTrue(vendor.requests().stream().noneMatch(r -> r.startsWith("POST /relay/json")));
    }

    @Test
    public void dailyAlarmWritesTheLocalHtmlReport() throws Exception {
        logIn(newEmail());
        CafeTestSupport.grantPlanLevel("localBackup", 2);
        // The app starts again on the paid plan, and the daily local backup's alarm goes off.
        DishManager.getInstance().destroy(CafeTestSupport.app());
        DishManager.startMigrationCloud(CafeTestSupport.app());
        CafeTestSupport.startHome();
        fireAlarm(CloudManager.ACTION_BACKUP_TRANSACTION);
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        waitFor(() -> new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                day + ".html").exists());
    }

    /** The owner confirms the account's address (the cloud's admin API, with the stand-in's master key). */
    private static void markEmailVerified(String userId) throws Exception {
        java.net.HttpURLConnection put = (java.net.HttpURLConnection)
                new java.net.URL("http://127.0.0.1:1337/parse/users/" + userId).openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APP_ID");
        put.setRequestProperty("X-Parse-Master-Key", "stand-in-master-key");
        put.setRequestProperty("Content-Type", "application/json");
        put.setDoOutput(true);
        put.getOutputStream().write("{\"emailVerified\":true}".getBytes("UTF-8"));
        assertEquals(200, put.getResponseCode());
    }

    /** A signed-in owner on the backup plan, with one dish on the menu, at the home screen. */
    private Cafe signedInCafeWithALatte() throws Exception {
        signUpOwner(newEmail());
        CafeTestSupport.grantPlanLevel("onlineBackup", 1);
        Cafe cafe = CafeTestSupport.startHome();
        Dish latte = new Dish();
        latte.setName("Latte");
        latte.setEnable(true);
        latte.setModifierIndex(-1);
        DishManager.getInstance().saveDish(latte, false, false, false);
        return cafe;
    }

    @Test
    public void menuSyncUploadsTheMenu() throws Exception {
        Cafe cafe = signedInCafeWithALatte();
        cafe.findViewById(R.id.imageViewMode).performClick();
        com.peldetia.android.cafe.v1.setup.MyDevice device = CafeTestSupport.start(shadowOf(cafe).getNextStartedActivity());
        device.onClickEMenuCloudSync(null);
        Dialog checking = ShadowDialog.getLatestDialog();
        waitFor(() -> !checking.isShowing());
        ParseObject menu = new ParseQuery<>("menuDevice").whereEqualTo("owner", ParseUser.getCurrentUser().getObjectId()).getFirst();
        assertTrue(new String(menu.getParseFile("menuFile").getData(), "UTF-8").contains("Latte"));
        assertTrue(PrefManager.isMenuLock(device));
    }

    @Test
    public void menuDownloadDeletesItsTempFile() throws Exception {
        Cafe cafe = signedInCafeWithALatte();
        MenuCloud menuCloud = new MenuCloud(DishManager.getInstance().getCloudManager());
        assertTrue(menuCloud.upload(cafe, null, null));
        // This device becomes a client of its own uploaded menu and downloads it.
        PrefManager.getDefaultSharedPreferences(cafe).edit()
                .putString("pref_master_menu_controller", "client:" + PrefManager.getDevice()).commit();
        PrefManager.setMenuCloudVer(cafe, 0);
        assertTrue(menuCloud.upload(cafe, null, null));
        assertEquals(0, cafe.getCacheDir().list((dir, name) -> name.startsWith("temp_")).length);
    }
}
