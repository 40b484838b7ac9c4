package com.peldetia.android.cafe;

import static com.peldetia.android.cafe.CafeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.peldetia.android.cafe.selfOrder.SelfOrderNew;
import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.network.Client;
import com.welnetia.sdk.network.LanSyncTest;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ALBENEX.KDSDepartment;
import com.ALBENEX.KDSDeviceUserInterfaceSetting;
import com.ALBENEX.adapter.KDSProgressItemAdapter;
import com.ALBENEX.twoWayGridView.TwoWayGridView;
import com.ALBENEX.utils.KDSPendingUiDataSource;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.ProgressItemAdapter;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV2;
import com.peldetia.android.cafe.control.HorizontalListView;
import com.peldetia.android.cafe.hardware.MessageClient;
import com.peldetia.android.cafe.asyncTask.AsyncTaskCheckOut;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.kds_progress_station_order.EmailReceiptActivity;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.GroupOrderDetail;
import com.welnetia.sdk.data.HoldFireSetting;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.Users;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.EscPosPrinter;
import standin.VendorHost;
import standin.WeighingScale;

/** Progress station, receipts, call-waiter notices, KDS, queue and customer displays, the network scale and the NFC reader, started from Cafe. */
@RunWith(RobolectricTestRunner.class)
public class KitchenDisplayTest {

    private Cafe cafe;
    private DishManager manager;
    private Dish laksa;

    @Before
    public void pendingOrder() throws Exception {
        // The display clients wrap System.in and close it on stop; on a device that is /dev/null,
        // here it is the test runner's command channel.
        System.setIn(new java.io.ByteArrayInputStream(new byte[0]));
        CafeTestSupport.grantPlan("progressStation", "queue", "selfOrder");
        cafe = CafeTestSupport.startHome();
        manager = DishManager.getInstance();
        laksa = manager.getDish(CafeTestSupport.saveDish("Laksa", 6.0));
        send(laksa);
    }

    /** Sends an order of one of each dish to the kitchen, the way CheckOut sends an order. */
    private void send(Dish... dishes) {
        Name price = manager.pricesName.get().get(0);
        Order order = new Order();
        for (Dish dish : dishes) {
            OrderDetail detail = order.findOrderDetail(dish, manager.pricesName.getPrintableName(price.getId()),
                    6.0, System.currentTimeMillis(), null, null, null);
            detail.setQuantity(1);
            order.addDetail(detail, false, false);
        }
        final boolean[] done = {false};
        TaskHelper.execute(cafe, new AsyncTaskCheckOut(cafe, manager, order, false, new OnCompleteListener() {
            @Override
            public void notifySuccess() {
                done[0] = true;
            }

            @Override
            public void notifyFailure() {
                done[0] = true;
            }
        }), 0);
        waitFor(() -> done[0]);
    }

    private List<OrderDetail> pending() {
        return manager.getListOrderByDepartment(0, -1, null);
    }

    private <T extends Activity> T open(int feature) {
        T screen = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, feature));
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void progressStationAdvancesThePendingItem() throws Exception {
        assertEquals(OrderDetail.STATUS.COOKING, pending().get(0).getStatus());
        BrowseDepartment station = open(FEATURE.PROGRESS_STATION);
        HorizontalListView orders = station.findViewById(R.id.horizontalViewOrder);
        waitFor(() -> orders.getAdapter().getCount() > 0);
        CafeTestSupport.layOut(station);
        // the first row of the progress spinner shows each order as a cell: the order and where it
        // goes, its slip of dishes and its Next button
        View cell = orders.getChildAt(0);
        TextView title = cell.findViewById(R.id.textViewTitle);
        assertEquals(DishManager.formatOrderNo(pending().get(0).getReceiptNo()) + " : Quick / P-1", title.getText().toString());
        assertTrue(title.getHeight() > 0);
        assertTrue(shadowOf((WebView) cell.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("Laksa"));
        assertTrue(cell.findViewById(R.id.button_next).performClick());
        // the next stage the progress settings enable after cooking (default: cooking only)
        waitFor(() -> pending().get(0).getStatus() == OrderDetail.STATUS.DELIVERED);
    }

    /** A second tap on Next within the double-tap interval is refused: only the first order moves on. */
    @Test
    public void progressStationRefusesADoubleTapOnNext() throws Exception {
        send(laksa, manager.getDish(CafeTestSupport.saveDish("Teh Tarik", 2.0)));
        BrowseDepartment station = open(FEATURE.PROGRESS_STATION);
        HorizontalListView orders = station.findViewById(R.id.horizontalViewOrder);
        waitFor(() -> orders.getAdapter().getCount() == 2);
        CafeTestSupport.layOut(station);
        DishManager.resetLastClick();
        assertTrue(orders.getChildAt(0).findViewById(R.id.button_next).performClick());
        assertTrue(orders.getChildAt(1).findViewById(R.id.button_next).performClick());
        long first = ((GroupOrderDetail) orders.getChildAt(0).getTag()).orderNo;
        waitFor(() -> pending().stream().allMatch(d -> d.getReceiptNo() != first || d.getStatus() == OrderDetail.STATUS.DELIVERED));
        CafeTestSupport.idle();
        assertTrue(pending().stream().allMatch(d -> d.getReceiptNo() == first || d.getStatus() == OrderDetail.STATUS.COOKING));
    }

    /** An order's item list (the cell's option button) → the item → a stage picked for it: the item is stored at that stage. */
    @Test
    public void progressStationStoresTheStagePickedForAnItem() throws Exception {
        BrowseDepartment station = open(FEATURE.PROGRESS_STATION);
        HorizontalListView orders = station.findViewById(R.id.horizontalViewOrder);
        waitFor(() -> orders.getAdapter().getCount() > 0);
        CafeTestSupport.layOut(station);
        assertTrue(orders.getChildAt(0).findViewById(R.id.button_option).performClick());
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.list_items);
        View item = null;
        for (int i = 0; item == null && i < items.getAdapter().getCount(); i++) {
            View row = items.getAdapter().getView(i, null, items);
            item = row.getTag() instanceof OrderDetail ? row : null;
        }
        assertTrue(item.performClick());
        AlertDialog stages = ShadowAlertDialog.getLatestAlertDialog();
        String delivered = cafe.getResources().getStringArray(R.array.order_progress_set)[OrderDetail.STATUS.DELIVERED];
        CharSequence[] names = shadowOf(stages).getItems();
        int pick = java.util.Arrays.asList(names).indexOf(delivered);
        shadowOf(stages).clickOnItem(pick);
        waitFor(() -> pending().get(0).getStatus() == OrderDetail.STATUS.DELIVERED);
    }

    /** A served line that joins an order's group after a cooking one is not counted as pending. */
    @Test
    public void aServedLineJoiningACookingOneIsNotPending() {
        OrderDetail cooking = pending().get(0);
        OrderDetail served = cooking.clone();
        served.setStatus(OrderDetail.STATUS.DELIVERED);
        GroupOrderDetail group = new GroupOrderDetail(cooking, 0, false, "order");
        group.addOrder(served);
        assertEquals(1, group.pendingItem);
    }

    @Test
    public void queueNumberIsShownAndSentToTheQueueDisplay() throws Exception {
        try (ServerSocket display = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PrefManager.setQueueDisplay(cafe, "localhost:" + display.getLocalPort());
            BrowseDepartment station = open(FEATURE.PROGRESS_STATION);
            GridView grid = station.findViewById(R.id.gridViewOrder);
            waitFor(() -> grid.getAdapter().getCount() > 0);
            String queueNo = manager.formatQueueNo(pending().get(0).getReceiptNo());

            assertTrue(station.findViewById(R.id.buttonToogle).performClick());
            WebView queue = station.findViewById(R.id.webViewQueue);
            assertTrue(shadowOf(queue).getLastLoadDataWithBaseURL().data.contains(queueNo));

            display.setSoTimeout(5000);
            String sent = "";
            long deadline = System.currentTimeMillis() + 30000;
            while (!sent.contains(queueNo)) { // the station connects anew after each resume: the display takes the latest
                try (Socket remote = display.accept()) {
                    remote.setSoTimeout(5000);
                    sent = new DataInputStream(remote.getInputStream()).readUTF();
                } catch (java.io.EOFException closed) {
                    sent = "";
                } catch (java.net.SocketTimeoutException idle) { // a connection that sends nothing, or none at all
                    assertTrue(System.currentTimeMillis() < deadline);
                    sent = "";
                }
            }
        }
    }

    @Test
    public void kitchenDisplaySettingsAreSaved() throws Exception {
        KDSDepartment kds = open(FEATURE.KITCHEN_DISPLAY);
        assertTrue(kds.findViewById(R.id.browse_dep_btn_setting).performClick());
        KDSDeviceUserInterfaceSetting setting = CafeTestSupport.start(shadowOf(kds).getNextStartedActivity());
        EditText title = setting.findViewById(R.id.edit_text_progress_template_order);
        title.setText("#ORDER# #TABLE#");
        setting.onBackPressed();
        assertTrue(setting.isFinishing());
        assertEquals("#ORDER# #TABLE#", PrefManager.getKDSProgressTitleOrder(cafe));
    }

    /** A cleared column field is no number: the screen still saves the rest and closes, the column count kept. */
    @Test
    public void kitchenDisplaySettingsWithAClearedColumnAreSaved() throws Exception {
        KDSDepartment kds = open(FEATURE.KITCHEN_DISPLAY);
        assertTrue(kds.findViewById(R.id.browse_dep_btn_setting).performClick());
        KDSDeviceUserInterfaceSetting setting = CafeTestSupport.start(shadowOf(kds).getNextStartedActivity());
        int columns = PrefManagerSO.getNoItemKDSColumnProgressStation(cafe);
        ((EditText) setting.findViewById(R.id.editTextNoOfCol)).setText("");
        ((EditText) setting.findViewById(R.id.edit_text_progress_template_order)).setText("#ORDER#");
        setting.onBackPressed();
        assertTrue(setting.isFinishing());
        assertEquals("#ORDER#", PrefManager.getKDSProgressTitleOrder(cafe));
        assertEquals(columns, PrefManagerSO.getNoItemKDSColumnProgressStation(cafe));
    }

    /** A hold-and-fire time edited on the settings screen is kept when the screen saves. */
    @Test
    public void kitchenDisplayHoldFireTimeIsSaved() throws Exception {
        KDSDepartment kds = open(FEATURE.KITCHEN_DISPLAY);
        assertTrue(kds.findViewById(R.id.browse_dep_btn_setting).performClick());
        KDSDeviceUserInterfaceSetting setting = CafeTestSupport.start(shadowOf(kds).getNextStartedActivity());
        ((EditText) setting.findViewById(R.id.editTextFire1)).setText("420");
        setting.onBackPressed();
        assertEquals(420L, new HoldFireSetting(setting, cafe, false).fire1);
    }

    /** A message the display's server sends after the client connects reaches the client's listener. */
    @Test
    public void displayClientHandsTheServersMessageToItsListener() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();
            MessageClient client = new MessageClient("127.0.0.1", server.getLocalPort(), new MessageClient.MessageListener() {
                @Override public void onConnected() { }
                @Override public void onError(String errorInfo) { }
                @Override public void onReviceMessage(String msg) { received.add(msg); }
            });
            try (Socket display = server.accept()) {
                new DataOutputStream(display.getOutputStream()).writeUTF("ready");
                waitFor(() -> !received.isEmpty());
                assertEquals("ready", received.get(0));
            } finally {
                client.stop();
            }
        }
    }

    @Test
    public void staffTagOnTheNfcReaderLogsIn() throws Exception {
        Users users = new Users(cafe);
        users.add(new User("Mei", "77", "1234", "", "", false, true, false, false, 0));
        users.save(cafe);
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{
                        new NdefMessage(NdefRecord.createTextRecord("en", "user:77"))});
        tag.setComponent(new ComponentName(cafe,
                cafe.getPackageManager().queryIntentActivities(tag, 0).get(0).activityInfo.name));
        assertTrue(CafeTestSupport.start(tag).isFinishing());
        assertEquals("Mei", manager.userLogin.getUser().getUserName());

        tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{
                new NdefMessage(NdefRecord.createTextRecord("en", "user:78"))});
        CafeTestSupport.start(tag);
        assertEquals(cafe.getString(R.string.msg_user_id_not_found, "78"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void kitchenDisplayBumpsTheOrderBlock() throws Exception {
        KDSDepartment kds = open(FEATURE.KITCHEN_DISPLAY);
        TwoWayGridView blocks = kds.findViewById(R.id.gridViewpending);
        waitFor(() -> blocks.getAdapter() != null && blocks.getAdapter().getCount() > 0);
        CafeTestSupport.layOut(kds);
        View block = blocks.getChildAt(0);
        TextView title = block.findViewById(R.id.textViewTitle);
        // the block is headed by the order number and where it goes (a counter order: POS), above its rows
        assertEquals(DishManager.formatOrderNo(pending().get(0).getReceiptNo()) + " : POS / P-1", title.getText().toString());
        assertTrue(title.getHeight() > 0);
        ListView rows = block.findViewById(R.id.show_progress_pending_listview);
        assertEquals("Laksa", ((TextView) rows.getChildAt(0).findViewById(R.id.textViewSub)).getText().toString());
        // the double-tap guard's last click is process-wide: an earlier test's tap must not swallow this one
        DishManager.resetLastClick();
        assertTrue(title.performClick());
        waitFor(() -> pending().get(0).getStatus() == OrderDetail.STATUS.DELIVERED);
    }

    /** Hold & fire switched off again: a display opened after that shows the item's stage, not a hold label. */
    @Test
    public void kitchenDisplayAfterHoldAndFireIsSwitchedOffShowsTheStage() throws Exception {
        PrefManager.setHoldFire(cafe, 1);
        KDSDepartment held = open(FEATURE.KITCHEN_DISPLAY);
        TwoWayGridView heldBlocks = held.findViewById(R.id.gridViewpending);
        waitFor(() -> heldBlocks.getAdapter() != null && heldBlocks.getAdapter().getCount() > 0);
        CafeTestSupport.layOut(held);
        held.finish();
        CafeTestSupport.idle();
        KDSPendingUiDataSource.instance().blockList.clear();

        PrefManager.setHoldFire(cafe, 0);
        KDSDepartment kds = open(FEATURE.KITCHEN_DISPLAY);
        TwoWayGridView blocks = kds.findViewById(R.id.gridViewpending);
        waitFor(() -> blocks.getAdapter() != null && blocks.getAdapter().getCount() > 0);
        CafeTestSupport.layOut(kds);
        ListView rows = blocks.getChildAt(0).findViewById(R.id.show_progress_pending_listview);
        TextView stage = rows.getChildAt(0).findViewById(R.id.textViewProgress);
        assertEquals(cafe.getResources().getStringArray(R.array.order_progress_set_with_refund)[OrderDetail.STATUS.COOKING],
                stage.getText().toString());
        CafeTestSupport.idle();
        KDSPendingUiDataSource.instance().blockList.clear();
    }

    /** A second order, sent from the quick screen, is its own block (by order, the default). */
    @Test
    public void kitchenDisplayKeepsTwoOrdersApart() throws Exception {
        BrowseQuick quick = open(FEATURE.QUICK_ORDER);
        GridView grid = quick.findViewById(R.id.gridViewOrder);
        CafeTestSupport.tapCell(grid, t -> t instanceof PriceDish);
        CafeTestSupport.tapCell(grid, t -> t instanceof QuickDishItemAdapterV2.Container
                && ((QuickDishItemAdapterV2.Container) t).getMode() == QuickDishItemAdapterV2.Mode.CHECKOUT_ORDER);
        waitFor(() -> pending().size() == 2);

        KDSDepartment kds = open(FEATURE.KITCHEN_DISPLAY);
        TwoWayGridView blocks = kds.findViewById(R.id.gridViewpending);
        waitFor(() -> blockTitles(blocks).size() == 2);
        assertEquals(2, blocks.getAdapter().getCount());
        // the display's block list is process-wide: once its refresh is done, the next test's
        // display starts empty, as in a new process
        CafeTestSupport.idle();
        KDSPendingUiDataSource.instance().blockList.clear();
    }

    /** The display's department is gone (its stored place past the list): a reload says it could not check for orders and keeps the blocks. */
    @Test
    public void kitchenDisplayThatCannotLoadSaysSoAndKeepsTheOrders() throws Exception {
        KDSDepartment kds = open(FEATURE.KITCHEN_DISPLAY);
        TwoWayGridView blocks = kds.findViewById(R.id.gridViewpending);
        waitFor(() -> blocks.getAdapter() != null && blocks.getAdapter().getCount() > 0);
        PrefManager.setKDSPrepareStationPosition(cafe, KDSDepartment.lDepartment.size() + 1);
        kds.update(true);
        waitFor(() -> kds.getString(R.string.kds_msg_no_check_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(blocks.getAdapter().getCount() > 0);
        CafeTestSupport.idle();
        KDSPendingUiDataSource.instance().blockList.clear();
    }

    /**
     * With hold & fire on: an order of two dishes fired together is one block, its title over its two rows.
     * The display splits an order whose rows don't fit a block by the text heights it measures: they are measured here
     * as a device draws them (the host's stand-in text metrics make a line twice as tall).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void kitchenDisplayWithHoldAndFireShowsEachOrderWhole() throws Exception {
        PrefManager.setHoldFire(cafe, 1);
        send(laksa, manager.getDish(CafeTestSupport.saveDish("Teh Tarik", 2.0)));
        try {
            KDSDepartment kds = open(FEATURE.KITCHEN_DISPLAY);
            TwoWayGridView blocks = kds.findViewById(R.id.gridViewpending);
            waitFor(() -> blocks.getAdapter() != null && blocks.getAdapter().getCount() > 0);
            CafeTestSupport.layOut(kds);
            assertEquals(2, blocks.getChildCount());
            for (int i = 0; i < 2; i++) {
                View block = blocks.getChildAt(i);
                assertTrue(block.findViewById(R.id.textViewTitle).getHeight() > 0);
                assertEquals(((GroupOrderDetail) block.getTag()).lOrderDetail.size(),
                        ((ListView) block.findViewById(R.id.show_progress_pending_listview)).getChildCount());
            }
        } finally {
            // hold & fire stays on in the adapters for the process's life: the next test starts as a new process
            for (Class<?> adapter : new Class<?>[]{KDSProgressItemAdapter.class, ProgressItemAdapter.class}) {
                java.lang.reflect.Field on = adapter.getDeclaredField("isHoldFire");
                on.setAccessible(true);
                on.set(null, false);
            }
            CafeTestSupport.idle();
            KDSPendingUiDataSource.instance().blockList.clear();
        }
    }

    private static Set<String> blockTitles(TwoWayGridView blocks) {
        Set<String> titles = new HashSet<>();
        for (int i = 0; blocks.getAdapter() != null && i < blocks.getAdapter().getCount(); i++) {
            titles.add(((TextView) blocks.getAdapter().getView(i, null, blocks).findViewById(R.id.textViewTitle)).getText().toString());
        }
        return titles;
    }

    /**
     * The self-order tablet is the LAN controller; a waiter's tablet (the project's Client in
     * this process, dialling the controller at 127.0.0.2) has joined it. Call waiter on the self-order screen → the waiter's notice.
     */
    @Test
    @Config(shadows = LanSyncTest.LoopbackLan.class)
    public void callWaiterOnTheSelfOrderTabletNotifiesTheWaiter() throws Exception {
        LanSyncTest.loopbackWifiAndAlarm();
        PrefManager.setNetworkAutoStart(cafe, true);
        Client waiter = LanSyncTest.grantedTablet(open(FEATURE.THIS_DEVICE), "Waiter");
        try {
            waiter.sendInfo(false);   // the tablet reports in, after which the controller sends to it
            waitFor(() -> ClientInfo.searchByDeviceId("tablet-2").getTxHandler() != null);

            SelfOrderNew selfOrder = open(FEATURE.TABLET_CUSTOMER_ORDERING);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // in one process the self-order screen's switch-off of its own notices (onResume) silences the waiter's too
            manager.getNoti().setNotificaition(true);
            View assistance = selfOrder.findViewById(R.id.image_button_assistance);
            waitFor(assistance::hasOnClickListeners);   // once the menu has loaded
            assistance.performClick();
            assertTrue(selfOrder.findViewById(R.id.button_call_waiter).performClick());
            ShadowNotificationManager notices = shadowOf((NotificationManager) cafe.getSystemService(Context.NOTIFICATION_SERVICE));
            waitFor(() -> notices.getNotification(812732) != null);
            // opened from the home screen the order has no table yet
            assertEquals("Tbl [  ] request for attention!", String.valueOf(
                    notices.getNotification(812732).extras.getCharSequence(Notification.EXTRA_TEXT)));
        } finally {
            waiter.destroy();
            manager.getConnectionManager().stopNetwork();
        }
    }

    /** Opens quick order and taps the dish's cell, as the user's finger would. */
    private BrowseQuick quickOrderWith(String dishName) throws Exception {
        BrowseQuick quick = open(FEATURE.QUICK_ORDER);
        GridView grid = quick.findViewById(R.id.gridViewOrder);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (cell.getTag() instanceof PriceDish && ((PriceDish) cell.getTag()).getDish().getName().equals(dishName)) {
                grid.performItemClick(cell, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return quick;
            }
        }
        throw new AssertionError("no cell for " + dishName);
    }

    @Test
    public void networkScaleWeighsTheLastItem() throws Exception {
        WeighingScale scale = new WeighingScale("0.250kg");
        PrefManager.setWeighingScale(cafe, "127.0.0.1:" + scale.start(0));
        Dish prawns = new Dish();
        prawns.setName("Prawns");
        prawns.setEnable(true);
        prawns.setModifierIndex(-1);
        prawns.setWeightConversion(1000);   // priced per kilogram
        prawns.addCategory(new Category(manager.categoryName.get().get(0).getId()));
        prawns.addPrice(new Price(manager.pricesName.get().get(0).getId(), 40.0));
        manager.saveDish(prawns, false, false, true);

        BrowseQuick quick = quickOrderWith("Prawns");
        quick.onClickButtonLastItemPrice(null);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(edit.findViewById(R.id.buttonWeighing).performClick());
        AlertDialog weighing = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the scale is read a second after the dialog opens
        TextView total = weighing.findViewById(R.id.textViewTotalPrice);
        waitFor(() -> total.getText().toString().contains(manager.formatPrice(10.0, false)));
        weighing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        scale.stop();
        assertEquals(manager.formatPrice(10.0, false), ((EditText) edit.findViewById(R.id.editTextPrice)).getText().toString());
    }

    @Test
    public void remoteCustomerDisplayShowsTheOrderAtCheckout() throws Exception {
        try (ServerSocket display = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PrefManager.setCustomerDisplayTerminal(cafe, "127.0.0.1:" + display.getLocalPort());
            // Order station → table "1" → the dish → Check out
            BrowseTableMain main = open(FEATURE.ORDER_STATION);
            BrowseTable tables = CafeTestSupport.start(new Intent().setClass(main, BrowseTable.class));
            GridView grid = tables.findViewById(R.id.gridViewTable);
            grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
            BrowseDish browse = CafeTestSupport.start(shadowOf(tables).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idle();
            ListView dishes = browse.findViewById(R.id.listView);
            browse.onItemClick(dishes, dishes.getAdapter().getView(1, null, dishes), 1, 1);
            browse.onClickCheckOut(browse.findViewById(R.id.buttonCheckOut));
            CafeTestSupport.start(shadowOf(browse).getNextStartedActivity());

            display.setSoTimeout(5000);
            try (Socket remote = display.accept()) {
                remote.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(remote.getInputStream());
                // the welcome screen (".end") and the order before the dish came may show first
                String shown;
                do {
                    shown = in.readUTF();
                } while (!shown.contains("Laksa"));
                assertTrue(shown, shown.contains("Total :   $6.60"));   // 6.00 and the 10% service charge
            }
        }
    }

    @Test
    public void receiptFromTheOrderListPrintsOnTheReceiptPrinter() throws Exception {
        EscPosPrinter printer = new EscPosPrinter();
        PrinterSetting receiptPrinter = PrefManager.getReceiptPrinter(cafe);
        receiptPrinter.setAddess("127.0.0.1");
        receiptPrinter.setPort(printer.start(0));
        receiptPrinter.setType(140);
        receiptOption(0);   // the receipt printer
        waitFor(() -> new String(printer.bytes(), StandardCharsets.ISO_8859_1).replace("\0", "").contains("Laksa"));
        printer.stop();
    }

    /** The order list (home: bookmark) → the order's receipt button → the given receipt option. */
    private BrowseTableAdvance receiptOption(int option) throws Exception {
        BrowseTableAdvance orders = open(FEATURE.BOOKMARK);
        AdapterView<?> receipts = orders.findViewById(R.id.horizontal_list_receipt);
        waitFor(() -> receipts.getAdapter().getCount() > 0);
        View receipt = receipts.getAdapter().getView(0, null, receipts);
        assertTrue(receipt.findViewById(R.id.btn_print_receipt).performClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        return orders;
    }

    @Test
    public void receiptIsEmailedThroughTheMailRelay() throws Exception {
        VendorHost relay = new VendorHost();
        PrefManager.getDefaultSharedPreferences(cafe).edit().putString("pref_login_url_3", relay.start()).commit();
        BrowseTableAdvance orders = receiptOption(3);   // email
        EmailReceiptActivity email = CafeTestSupport.start(shadowOf(orders).getNextStartedActivity());
        ((EditText) email.findViewById(R.id.et_email)).setText("guest@example.com");
        assertTrue(email.findViewById(R.id.button_send).performClick());
        waitFor(email::isFinishing);   // closed once the relay took it
        relay.stop();
        String mail = relay.requests().get(0);
        assertTrue(mail, mail.startsWith("POST /json") && mail.contains("\"email\":\"guest@example.com\"") && mail.contains("Laksa"));
    }

    @Test
    public void aMailWithNoValidRecipientIsRefusedByTheRelay() throws Exception {
        VendorHost relay = new VendorHost();
        PrefManager.getDefaultSharedPreferences(cafe).edit().putString("pref_login_url_3", relay.start()).commit();
        EmailReceiptActivity email = CafeTestSupport.start(shadowOf(receiptOption(3)).getNextStartedActivity());
        ((EditText) email.findViewById(R.id.et_email)).setText("guest@");   // dropped as invalid: no recipient left
        assertTrue(email.findViewById(R.id.button_send).performClick());
        waitFor(() -> !relay.requests().isEmpty());
        waitFor(() -> email.getString(R.string.err_msg_failed_to_send_email_receipt).equals(ShadowToast.getTextOfLatestToast()));
        relay.stop();
        assertEquals(false, email.isFinishing());
    }

    @Test
    public void receiptLinkIsUploadedAndShared() throws Exception {
        VendorHost files = new VendorHost();
        PrefManager.getDefaultSharedPreferences(cafe).edit().putString("pref_file_host_url", files.start()).commit();
        BrowseTableAdvance orders = receiptOption(2);   // share link
        waitFor(() -> shadowOf(orders).peekNextStartedActivity() != null);
        Intent share = shadowOf(orders).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String link = share.getStringExtra(Intent.EXTRA_TEXT);
        files.stop();
        // the page went up under the name the link ends with, its content in Base64
        String upload = files.requests().get(0);
        String name = link.substring(link.lastIndexOf('/') + 1);
        assertTrue(upload, upload.startsWith("POST /file/set?") && upload.contains("name=" + name + "&"));
        String content = upload.substring(upload.indexOf("content=") + 8, upload.indexOf("&type="));
        assertTrue(new String(java.util.Base64.getMimeDecoder().decode(content), StandardCharsets.UTF_8).contains("Laksa"));
    }
}
