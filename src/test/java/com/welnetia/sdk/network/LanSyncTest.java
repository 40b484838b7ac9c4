package com.welnetia.sdk.network;

import static com.peldetia.android.cafe.CafeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.CafeTestSupport;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV2;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v1.setup.Devices;
import com.peldetia.android.cafe.v1.setup.MyDevice;
import com.peldetia.android.cafe.v3.setup.OperationModeV3;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.setting.PrefManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Controller and client tablets on the LAN, both ends this program in one process (one test runs
 * the controller in a second JVM): the app is set up as a client device, and the project's own
 * Controller listens for it in the test. The device's LAN address is the loopback address, so
 * every probe and connection stays on 127.0.0.x.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LanSyncTest.LoopbackLan.class)
public class LanSyncTest {

    /** The tablet's network interface: its LAN address is the loopback address. */
    @Implements(Utils.class)
    public static class LoopbackLan {
        @Implementation
        public static String GetLocalIpAddress(boolean useIPv4) {
            return "127.0.0.1";
        }
    }

    private Controller controller;

    @Before
    public void setUp() throws Exception {
        loopbackWifiAndAlarm();
    }

    /** The alarm sound of the controller's new-client prompt, and the tablet's WiFi address. */
    public static void loopbackWifiAndAlarm() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CafeTestSupport.app(), Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) CafeTestSupport.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /** The controller tablet, listening as the project's Controller does; paid: a plan for several devices. */
    private void startController(boolean paid) throws Exception {
        if (paid)
            CafeTestSupport.grantPlan();
        DishManager dm = DishManager.getInstance();
        controller = new Controller(dm, dm.getConnectionManager(), 2052, 2050, "controller-1", "Counter");
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.destroy();
        DishManager.getInstance().getConnectionManager().stopNetwork();
    }

    /** Grants the controller's "new client" prompt once it shows. */
    public static void grantWhenAsked(Activity on) {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && on.getString(R.string.dialog_new_client_title)
                    .equals(String.valueOf(shadowOf(d).getTitle()));
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The Devices screen's menu "reset" starts this device as controller; a tablet (the project's
     * Client in this process, dialling the controller at 127.0.0.2) asks to join and is granted.
     */
    public static Client grantedTablet(Devices devices, String name) {
        DishManager dm = DishManager.getInstance();
        shadowOf(devices).clickMenuItem(R.id.action_reset);
        waitFor(() -> dm.getConnectionManager().getHandler() instanceof Controller);
        Client tablet = new Client(dm, dm.getConnectionManager(), 2050, 2052, "127.0.0.2", "tablet-2", name);
        Thread join = new Thread(() -> tablet.getControllerInfo(true));
        join.start();
        grantWhenAsked(devices);
        waitFor(() -> !join.isAlive());
        return tablet;
    }

    /** A new tablet set up as a client scans the subnet, finds the controller and joins it. */
    @Test
    public void clientSetupScansForTheControllerAndJoinsIt() throws Exception {
        startController(true);
        PrefManager.setSetupSteps(CafeTestSupport.app(), Setup.ID_OPERATION_MODE);
        Activity setup = Robolectric.buildActivity(Cafe.class).setup().get();
        OperationModeV3 mode = follow(follow(setup, Setup.class), OperationModeV3.class);
        mode.findViewById(R.id.layout_client).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText prefix = ask.findViewById(R.id.textViewAddress);
        EditText last = ask.findViewById(R.id.editTextAddress);
        assertEquals("127.0.0", prefix.getText().toString());
        ask.findViewById(R.id.buttonSearch).performClick();
        waitFor(() -> last.getText().length() > 0);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        grantWhenAsked(mode);
        waitFor(() -> shadowOf(mode).getNextStartedActivity() != null);
        assertEquals("127.0.0." + last.getText(), PrefManager.getControllerAddress(mode));
        assertEquals(ClientInfo.STATUS.GRANT, ClientInfo.searchByDeviceId(PrefManager.getDevice()).getStatus());
        Client client = (Client) DishManager.getInstance().getConnectionManager().getHandler();
        assertEquals("controller-1", client.getController().getDeviceId());
    }

    /**
     * A client tablet whose controller is 127.0.0.2: Reconnect on My device (home icon "this
     * device") joins it, then checks the menu version against the controller's.
     */
    private MyDevice joinController() throws Exception {
        startController(true);
        MyDevice device = reconnectAsClient();
        grantWhenAsked(device);
        String upToDate = device.getString(R.string.msg_menu_updated, 3);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && upToDate.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return device;
    }

    private static MyDevice reconnectAsClient() {
        Context app = CafeTestSupport.app();
        PrefManager.setNetworkAutoStart(app, true);
        PrefManager.setIsClient(app, true);
        PrefManager.setControllerAddress(app, "127.0.0.2");
        PrefManager.setMenuVer(app, 3);
        MyDevice device = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.THIS_DEVICE));
        device.findViewById(R.id.buttonModeReset).performClick();
        return device;
    }

    /** The free plan allows one device: the controller turns the tablet away and setup says why. */
    @Test
    public void aControllerOnTheFreePlanTurnsTheTabletAway() throws Exception {
        startController(false);
        MyDevice device = reconnectAsClient();
        String full = device.getString(R.string.error_exceed_no_of_devices);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && full.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(ClientInfo.STATUS.PENDING, ClientInfo.searchByDeviceId(PrefManager.getDevice()).getStatus());
    }

    /** An order saved on the client is taken by the controller; a dish it changes comes back. */
    @Test
    public void ordersGoToTheControllerAndItsDishChangesComeBack() throws Exception {
        joinController();
        DishManager dm = DishManager.getInstance();
        OrderDetail line = new OrderDetail(1, "Regular", 4.5, System.currentTimeMillis());
        line.setStatus(OrderDetail.STATUS.WAITING_COOKING);
        dm.updateOrder(line, false, true, true);
        waitFor(() -> PrefManager.getClientLastSyncTime(dm) == line.getModifiedTime());
        ClientInfo tablet = ClientInfo.searchByDeviceId(PrefManager.getDevice());
        assertTrue(tablet.getRxCount() > 0);

        Dish dish = new Dish();
        dish.setName("Flat white");
        dish.setEnable(true);
        dish.setModifierIndex(-1);
        // stored as the controller stores an edit, stamped for sending (the shared pref says client)
        dish.setSyncTime(System.currentTimeMillis());
        dm.saveDish(dish, false, true, false);
        // what controller.sendInfo does for each client; in one process the list also holds the
        // client's own record of the controller, which must not get the controller's info
        tablet.getTxHandler().addQueue(controller.getInfo());
        // the controller's cursor for this tablet moves past the dish once the tablet has it
        ControllerWorkerQueue toTablet = (ControllerWorkerQueue) tablet.getTxHandler().orderQueue;
        waitFor(() -> toTablet.mLastDishRemoteSyncTime == dish.getSyncTime());
    }

    /**
     * With the controller tablet in a process of its own (in one process the controller's
     * number request would go back to the client, as the shared preferences say "client"): an
     * order saved on the client's quick screen gets its number from the controller, which takes it.
     */
    @Test
    public void aQuickScreenOrderReachesAControllerInAnotherProcess() throws Exception {
        File log = File.createTempFile("controller", ".log");
        log.deleteOnExit();
        Process other = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx1g",
                "-Drobolectric.usePreinstrumentedJars=false", "-Drobolectric.useRealSpinnerSelection=true",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "org.junit.runner.JUnitCore", ControllerTablet.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        try {
            for (int i = 0; i < 180 && !read(log).contains("controller listening"); i++)
                Thread.sleep(1000); // the other JVM starts its own Robolectric
            assertTrue(read(log), read(log).contains("controller listening"));
            CafeTestSupport.saveDish("Latte", 4.5);
            MyDevice device = reconnectAsClient();
            String upToDate = device.getString(R.string.msg_menu_updated, 3);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && upToDate.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
            BrowseQuick quick = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.QUICK_ORDER));
            CafeTestSupport.idle();
            GridView grid = quick.findViewById(R.id.gridViewOrder);
            CafeTestSupport.tapCell(grid, t -> t instanceof PriceDish && ((PriceDish) t).getDish().getName().equals("Latte"));
            CafeTestSupport.idle();
            CafeTestSupport.tapCell(grid, t -> t instanceof QuickDishItemAdapterV2.Container
                    && ((QuickDishItemAdapterV2.Container) t).getMode() == -110);
            assertTrue(other.waitFor(90, TimeUnit.SECONDS));
            assertEquals(read(log), 0, other.exitValue());
            assertEquals(1, DishManager.getInstance().getOrderDataSource().getAllOrder(true, null).get(0).getReceiptNo());
        } finally {
            other.destroy();
        }
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The controller tablet of the test above, run by it in a JVM of its own. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = LoopbackLan.class)
    public static class ControllerTablet {
        @Test
        public void grantsTheTabletAndTakesItsOrder() throws Exception {
            loopbackWifiAndAlarm();
            CafeTestSupport.grantPlan();
            PrefManager.setNetworkAutoStart(CafeTestSupport.app(), true);
            PrefManager.setMenuVer(CafeTestSupport.app(), 3);
            Devices devices = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.THIS_DEVICE));
            DishManager dm = DishManager.getInstance();
            shadowOf(devices).clickMenuItem(R.id.action_reset);
            waitFor(() -> dm.getConnectionManager().getHandler() instanceof Controller);
            System.out.println("controller listening");
            grantWhenAsked(devices);
            waitFor(() -> !dm.getOrderDataSource().getAllOrder(true, null).isEmpty());
            assertEquals(1, dm.getOrderDataSource().getAllOrder(true, null).get(0).getReceiptNo());
            dm.getConnectionManager().stopNetwork();
        }
    }

    /** The client pulls the controller's menu: force sync downloads and imports its zip. */
    @Test
    public void forceSyncPullsTheControllersMenu() throws Exception {
        MyDevice device = joinController();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        String reset = device.getString(R.string.title_reset_app_after_update_menu);
        waitFor(() -> reset.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(3, PrefManager.getMenuVer(device));
        assertTrue(PrefManager.getClientLastSyncTime(device) > 0);
    }

    /** Update on a client whose menu already matches the controller's says it is up to date. */
    @Test
    public void updatingAnUpToDateMenuSaysSo() throws Exception {
        MyDevice device = joinController();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CafeTestSupport.saveDish("Latte", 4.5);
        device.findViewById(R.id.buttonUpdateMenu).performClick();
        String upToDate = device.getString(R.string.msg_menu_updated, "3");
        String error = device.getString(R.string.error_with_local_menu);
        String reset = device.getString(R.string.title_reset_app_after_update_menu);
        waitFor(() -> ShadowToast.showedToast(upToDate) || ShadowToast.showedToast(error)
                || reset.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(ShadowToast.showedToast(upToDate));
    }

    /** The controller's Devices screen lists a tablet once the controller grants it. */
    @Test
    public void devicesListsATabletThatJoinedThisController() throws Exception {
        CafeTestSupport.grantPlan();
        DishManager dm = DishManager.getInstance();
        PrefManager.setNetworkAutoStart(dm, true);
        Devices devices = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.THIS_DEVICE));
        Client tablet = grantedTablet(devices, "Tablet 2");
        try {
            ListView list = devices.findViewById(R.id.listViewClients);
            waitFor(() -> {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if ("tablet-2".equals(((ClientInfo) list.getAdapter().getItem(i)).getDeviceId()))
                        return true;
                }
                return false;
            });
            assertEquals(ClientInfo.STATUS.GRANT, ClientInfo.searchByDeviceId("tablet-2").getStatus());
        } finally {
            tablet.destroy();
        }
    }

    /** A tablet clocks Ann out through the controller: her history gets the clock-out and no clock-in. */
    @Test
    public void aTabletClocksAUserOutOnTheController() throws Exception {
        // the Facebook SDK, which the controller asks for the app, still holds the app of the test that ran first
        org.robolectric.util.ReflectionHelpers.setStaticField(com.facebook.FacebookSdk.class, "applicationContext", CafeTestSupport.app());
        CafeTestSupport.grantPlan();
        com.welnetia.sdk.data.Users users = new com.welnetia.sdk.data.Users(CafeTestSupport.app());
        users.add(new com.welnetia.sdk.data.User("Ann", "ann", "1234", "", "", false, true, true, true, 0));
        users.save(CafeTestSupport.app());
        PrefManager.setNetworkAutoStart(CafeTestSupport.app(), true);
        Devices devices = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.THIS_DEVICE));
        Client tablet = grantedTablet(devices, "Tablet 2");
        try {
            assertTrue(tablet.getClockOutFromController("ann"));
            java.util.List<com.welnetia.sdk.data.Employee.Info> history = new com.welnetia.sdk.data.Employee(devices, "ann").getHistory();
            assertTrue(!history.isEmpty());
            for (com.welnetia.sdk.data.Employee.Info info : history)
                assertEquals(com.welnetia.sdk.data.Employee.ACTION.CLOCK_OUT, info.getLastAction());
        } finally {
            tablet.destroy();
        }
    }

    /** Backing out of the controller's "new client" prompt turns the tablet away. */
    @Test
    public void backingOutOfTheNewClientPromptTurnsTheTabletAway() throws Exception {
        CafeTestSupport.grantPlan();
        DishManager dm = DishManager.getInstance();
        PrefManager.setNetworkAutoStart(dm, true);
        Devices devices = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.THIS_DEVICE));
        shadowOf(devices).clickMenuItem(R.id.action_reset);
        waitFor(() -> dm.getConnectionManager().getHandler() instanceof Controller);
        Client tablet = new Client(dm, dm.getConnectionManager(), 2050, 2052, "127.0.0.2", "tablet-2", "Tablet 2");
        new Thread(() -> tablet.getControllerInfo(true)).start();
        try {
            String title = devices.getString(R.string.dialog_new_client_title);
            waitFor(() -> {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
            });
            ShadowAlertDialog.getLatestAlertDialog().cancel();   // as the back key does
            waitFor(() -> ClientInfo.searchByDeviceId("tablet-2") != null
                    && ClientInfo.searchByDeviceId("tablet-2").getStatus() == ClientInfo.STATUS.REJECT);
        } finally {
            tablet.destroy();
        }
    }

    /** A tablet that has its controller takes a controller's report from a device it does not know yet. */
    @Test
    public void aTabletTakesAReportFromAnUnknownController() throws Exception {
        DishManager dm = DishManager.getInstance();
        Client tablet = new Client(dm, dm.getConnectionManager(), 0, 2052, "127.0.0.2", "tablet-2", "Tablet 2");
        try {
            assertTrue(tablet.parseJSON("127.0.0.9", new JSONObject().put("_action", "controller").put("_device", "controller-9")));
        } finally {
            tablet.destroy();
        }
    }

    /** The controller drops a tablet (a reset) while its sender waits after a pass that failed for the missing menu: the sender ends. */
    @Test
    public void aDroppedTabletsSenderEndsAfterAFailedPass() throws Exception {
        int[] passes = {0};
        ClientInfo tablet = new ClientInfo() {
            @Override
            public int getMenuVer() {   // no menu yet: the controller holds its orders back
                passes[0]++;
                return 0;
            }
        };
        tablet.setDeviceId("tablet-3");
        tablet.setAddress("127.0.0.3");
        WorkerTxHandler tx = new WorkerTxHandler(tablet, 2050, new WorkerQueueInterface() {
            public JSONObject getNext() { return null; }
            public void moveNext() { }
            public void reset(long order, long dish, long inventory, long usage) { }
        });
        Thread sender = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("TxNetManager(127.0.0.3)")).findFirst().get();
        waitFor(() -> waitsForJob(sender));
        tx.addQueue(null);   // wakes it for one pass, which fails
        waitFor(() -> passes[0] == 1 && waitsForJob(sender));
        tx.destory();
        waitFor(() -> !sender.isAlive());
    }

    private static boolean waitsForJob(Thread sender) {
        StackTraceElement[] stack = sender.getStackTrace();
        return sender.getState() == Thread.State.WAITING && stack[0].getClassName().equals("java.lang.Object")
                && Arrays.stream(stack).filter(e -> !e.getClassName().equals("java.lang.Object")).findFirst()
                        .get().getClassName().endsWith("$SendHandler");
    }

    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return CafeTestSupport.start(next);
    }
}
