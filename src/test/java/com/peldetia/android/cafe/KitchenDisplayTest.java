package com.peldetia.android.cafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ALBENEX.KDSDepartment;
import com.ALBENEX.KDSDeviceUserInterfaceSetting;
import com.ALBENEX.twoWayGridView.TwoWayGridView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskCheckOut;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.Users;
import com.welnetia.sdk.setting.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J35-J37, J39, J112: progress station, KDS, queue display and the NFC reader, started from Cafe. */
@RunWith(RobolectricTestRunner.class)
public class KitchenDisplayTest {

    private Cafe cafe;
    private DishManager manager;

    @Before
    public void pendingOrder() throws Exception {
        CafeTestSupport.grantPlan("progressStation", "queue");
        cafe = CafeTestSupport.startHome();
        manager = DishManager.getInstance();
        Name price = manager.pricesName.get().get(0);
        Dish dish = new Dish();
        dish.setName("Laksa");
        dish.setEnable(true);
        dish.setModifierIndex(-1);
        dish.addCategory(new Category(manager.categoryName.get().get(0).getId()));
        dish.addPrice(new Price(price.getId(), 6.0));
        manager.saveDish(dish, false, false, true);

        // Sent to the kitchen the way CheckOut sends an order.
        Order order = new Order();
        OrderDetail detail = order.findOrderDetail(dish, manager.pricesName.getPrintableName(price.getId()),
                6.0, System.currentTimeMillis(), null, null, null);
        detail.setQuantity(1);
        order.addDetail(detail, false, false);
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

    /** Lets the screens' background tasks and the main looper run until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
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
        GridView grid = station.findViewById(R.id.gridViewOrder);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        // the first row of the progress spinner shows each order as one cell with its Next button
        View cell = grid.getAdapter().getView(0, null, grid);
        View next = cell.findViewById(R.id.button_next);
        assertTrue(next.performClick());
        // the next stage the progress settings enable after cooking (default: cooking only)
        waitFor(() -> pending().get(0).getStatus() == OrderDetail.STATUS.DELIVERED);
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
            try (Socket remote = display.accept()) {
                String sent = new DataInputStream(remote.getInputStream()).readUTF();
                assertTrue(sent, sent.contains(queueNo));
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
}
