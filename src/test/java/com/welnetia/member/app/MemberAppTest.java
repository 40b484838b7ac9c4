package com.welnetia.member.app;

import static com.peldetia.android.cafe.CafeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseSession;
import com.parse.ParseUser;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.CafeTestSupport;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.v1.CheckOut;
import com.welnetia.member.R;
import com.welnetia.member.app.credit.MemberCredits;
import com.welnetia.member.app.membership.Memberships;
import com.welnetia.member.app.order.MembershipOrders;
import com.welnetia.member.sdk.Cloud;
import com.welnetia.member.sdk.dao.DaoManager;
import com.welnetia.member.sdk.dao.MembershipManagementDao;
import com.welnetia.member.sdk.dao.entity.Membership;
import com.welnetia.member.sdk.dao.entity.OrderManagement;
import com.welnetia.member.sdk.manager.credit.CreditManagerFactory;
import com.welnetia.member.sdk.manager.membership.MemberApiFactory;
import com.welnetia.member.sdk.manager.order.OrderManagerFactory;
import com.welnetia.member.sdk.model.welnetia.CreditManagementModel;
import com.welnetia.member.sdk.model.welnetia.OrderManagementModel;
import com.welnetia.member.sdk.thread.ExecutorManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.OrderDetail;

import bolts.Task;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/** The member screens from the home grid's Memberships icon (Parse stand-in for the owner). */
@RunWith(RobolectricTestRunner.class)
public class MemberAppTest {

    @BeforeClass
    public static void startParseServer() throws Exception {
        CafeTestSupport.startParseServer();
    }

    private ParseUser owner;

    /** The cafe's owner signed up in the cloud, on a plan with memberships. */
    @Before
    public void signUpOwner() throws Exception {
        owner = new ParseUser();
        owner.setUsername("owner" + System.nanoTime() + "@cafe.test");
        owner.setPassword("secret1");
        owner.signUp();
        CafeTestSupport.grantPlan("membership");
    }

    @Test
    public void memberOrdersBillAndAddCredit() throws Exception {
        // a member of this owner with one paid order, as the member sdk stores them
        Membership mei = new Membership();
        mei.setMemberId("M001");
        mei.setName("Mei");
        MemberApiFactory.getInstance().register(mei, owner.getObjectId(), "dev", null);
        OrderDetail latte = new OrderDetail(1, "Normal", 4.5, System.currentTimeMillis());
        latte.setDishName("Latte");
        latte.setQuantity(1);
        latte.setReceiptNo(42);
        OrderManagement row = new OrderManagement();
        row.setMembership(mei);
        row.setOrderNo(42L);
        row.setStatus(OrderDetail.STATUS.PAID);
        row.setPriceTotalTax(4.5);
        row.setOrder(latte.toString());
        row.setCreatedDate(new Date());
        OrderManagerFactory.getInstance().insert(row, null);

        Cafe cafe = CafeTestSupport.startHome();
        Memberships members = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.MEMBERSHIPS));
        ListView list = members.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        MembershipOrders orders = CafeTestSupport.start(shadowOf(members).getNextStartedActivity());

        ListView orderList = orders.findViewById(R.id.list);
        waitFor(() -> orderList.getAdapter() != null && orderList.getAdapter().getCount() == 1);
        orderList.performItemClick(null, 0, 0);
        Intent bill = shadowOf(orders).getNextStartedActivity();
        assertEquals(CheckOut.class.getName(), bill.getComponent().getClassName());
        assertEquals(42L, DishManager.getInstance().getCurOrder().getReceiptNo());

        orders.onOptionsItemSelected(new RoboMenuItem(R.id.actionAddCredit));
        MemberCredits credits = CafeTestSupport.start(shadowOf(orders).getNextStartedActivity());
        credits.onOptionsItemSelected(new RoboMenuItem(R.id.actionAddCredit));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("25");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView creditList = credits.findViewById(R.id.list);
        waitFor(() -> creditList.getAdapter().getCount() == 1);
        assertEquals(25.0, CreditManagerFactory.getInstance().getCreditBalance(mei.getId()), 0.001);
    }

    /** A member's orders screen closed while its orders still load: the member sdk's worker thread lives on. */
    @Test
    public void memberOrdersClosedWhileLoading() throws Exception {
        Membership mei = new Membership();
        mei.setMemberId("M003");
        MemberApiFactory.getInstance().register(mei, owner.getObjectId(), "dev", null);
        Executor serial = ExecutorManager.getInstance().getSerialExecutor();
        CountDownLatch loading = new CountDownLatch(1), done = new CountDownLatch(1);
        Thread[] worker = new Thread[2];
        serial.execute(() -> {
            worker[0] = Thread.currentThread();
            try {
                loading.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        ActivityController<MembershipOrders> screen = Robolectric.buildActivity(MembershipOrders.class,
                new Intent(CafeTestSupport.app(), MembershipOrders.class).putExtra(MembershipOrders.MEMBERSHIP_ID, mei.getId()));
        screen.setup();
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop().destroy();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { }); // the app's own would end this process
        loading.countDown();
        serial.execute(() -> {
            worker[1] = Thread.currentThread();
            done.countDown();
        });
        done.await(30, TimeUnit.SECONDS);
        assertSame(worker[0], worker[1]);
    }

    /** Orders screen → Search tab → Search in the menu → typing narrows the member's orders. */
    @Test
    public void memberOrdersSearchFromTheMenu() throws Exception {
        Membership mei = new Membership();
        mei.setMemberId("M005");
        MemberApiFactory.getInstance().register(mei, owner.getObjectId(), "dev", null);
        Date now = new Date();
        OrderManagerFactory.getInstance().insert(new OrderManagement(null, null, owner.getObjectId(), "dev", 42L, 1L, "Normal",
                4.5, 4.5, 4.5, 1, 0.0, 0.0, 0.0, OrderDetail.STATUS.PAID, "Cash", "{}", "", now, now, null, mei.getId()), null);
        MembershipOrders orders = Robolectric.buildActivity(MembershipOrders.class,
                new Intent(CafeTestSupport.app(), MembershipOrders.class).putExtra(MembershipOrders.MEMBERSHIP_ID, mei.getId())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) orders.findViewById(R.id.toolbar)).getMenu();
        MenuItem search = menu.findItem(R.id.action_search);
        assertFalse(search.isVisible()); // the All tab's list is not the one searched
        ((ViewPager) orders.findViewById(R.id.viewpager)).setCurrentItem(2, false); // swiped to the Search tab
        ListView list = orders.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2").getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertTrue(search.isVisible() && menu.performIdentifierAction(R.id.action_search, 0));
        ((SearchView) search.getActionView()).setQuery("Card", false);
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    /** The cloud sync keeps a member's order and credit for a later sync while the member has no cloud id. */
    @Test
    public void cloudSyncWaitsForTheMembersUpload() throws Exception {
        Membership mei = new Membership();
        mei.setMemberId("M004");
        MemberApiFactory.getInstance().register(mei, owner.getObjectId(), "dev", null);
        Date now = new Date();
        OrderManagerFactory.getInstance().insert(new OrderManagement(null, null, owner.getObjectId(), "dev", 42L, 1L, "Normal",
                4.5, 4.5, 4.5, 1, 0.0, 0.0, 0.0, OrderDetail.STATUS.PAID, "Cash", "{}", "", now, now, null, mei.getId()), null);
        CreditManagerFactory.getInstance().addCredit(owner.getObjectId(), "dev", mei.getId(), 25.0);
        ParseObject.registerSubclass(OrderManagementModel.class);
        ParseObject.registerSubclass(CreditManagementModel.class);
        int orders = OrderManagerFactory.getInstance().getSyncData().size();
        int credits = CreditManagerFactory.getInstance().getSyncData().size();
        Cloud.getInstance().syncOrderManagements();
        Cloud.getInstance().syncCreditManagements();
        assertEquals(orders, OrderManagerFactory.getInstance().getSyncData().size());
        assertEquals(credits, CreditManagerFactory.getInstance().getSyncData().size());
    }

    /** A cloud sync that the cloud turns away, here as the owner's session has ended there, tells its caller. */
    @Test
    public void cloudSyncReportsAFailedStep() throws Exception {
        DaoManager.getDaoMaster().newSession().getMembershipManagementDao().deleteAll(); // no member waits for an upload
        Task<ParseSession> session = ParseSession.getCurrentSessionInBackground();
        session.waitForCompletion();
        session.getResult().delete();
        int[] failed = {0};
        Cloud.getInstance().sync(new Cloud.SyncCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(int status, String errorMessage) {
                failed[0] = status;
            }
        });
        ParseUser.logOut();
        assertEquals(ParseException.INVALID_SESSION_TOKEN, failed[0]);
    }

    /** Members searched by their owner's id, a column of the management rows, not of the members. */
    @Test
    public void membersSearchedByTheirOwner() throws Exception {
        Membership mei = new Membership();
        mei.setMemberId("M006");
        MemberApiFactory.getInstance().register(mei, owner.getObjectId(), "dev", null);
        assertEquals(1, MemberApiFactory.getInstance().searchContainsOr(
                Collections.singletonMap(MembershipManagementDao.Properties.OwnerId.name, owner.getObjectId())).size());
    }

    /** Memberships → import → the picked JSON file's members are registered and listed. */
    @Test
    public void membersImportFromAPickedJsonFile() throws Exception {
        File json = new File(CafeTestSupport.app().getFilesDir(), "members.json");
        Files.write(json.toPath(), ("[{\"Full Name\":\"Lee\",\"First Name\":\"Lee\",\"Last Name\":\"\",\"Member ID\":\"M002\","
                + "\"Email Address\":\"lee@cafe.test\",\"Phone\":\"\",\"Salutation\":\"Mr\"}]").getBytes("UTF-8"));

        ActivityController<Memberships> screen = Robolectric.buildActivity(Memberships.class,
                CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.MEMBERSHIPS)).setup();
        Memberships members = screen.get();
        members.onOptionsItemSelected(new RoboMenuItem(R.id.actionImport));
        FolderActivity folder = CafeTestSupport.start(shadowOf(members).getNextStartedActivity());
        folder.onFileClicked(json);
        assertEquals(FolderActivity.FILE_CLICKED, shadowOf(folder).getResultCode());
        screen.pause().resume();
        ListView list = members.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
    }
}
