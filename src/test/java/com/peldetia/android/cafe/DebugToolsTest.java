package com.peldetia.android.cafe;

import static com.peldetia.android.cafe.CafeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.PreferencesHelper;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.v1.setup.MyDevice;
import com.test.TestActivity;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.helper.BackupRestoreEncryption;
import com.welnetia.sdk.helper.Constant;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.Price;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/** Install-referrer tracking and debug tools, started from Cafe. */
@RunWith(RobolectricTestRunner.class)
public class DebugToolsTest {

    private Cafe cafe;
    private DishManager manager;

    @Before
    public void home() {
        cafe = CafeTestSupport.startHome();
        manager = DishManager.getInstance();
        Dish dish = new Dish();
        dish.setName("Laksa");
        dish.setEnable(true);
        dish.setModifierIndex(-1);
        dish.addCategory(new Category(manager.categoryName.get().get(0).getId()));
        dish.addPrice(new Price(manager.pricesName.get().get(0).getId(), 6.0));
        manager.saveDish(dish, false, false, true);
    }

    /** This Device → Test, answers the passphrase dialog; returns the device screen. */
    private MyDevice enterPassphrase(String passphrase) {
        MyDevice device = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.THIS_DEVICE));
        device.onClickTest(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextName)).setText(passphrase);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    @Test
    public void debugToolsGenerateAutoOrders() throws Exception {
        TestActivity tools = CafeTestSupport.start(shadowOf(enterPassphrase("test55501234")).getNextStartedActivity());
        tools.onClickGenerateAutoOrders(null);
        // five orders for table 1, numbered as any checked-out order
        waitFor(() -> manager.getOrderDataSource().getAllOrder(true, null).size() == 5);
        for (Order order : manager.getOrderDataSource().getAllOrder(true, null)) {
            assertEquals("1", order.getTable().getTableNo());
            assertTrue(order.getReceiptNo() > 0);
        }
    }

    @Test
    public void wrongPassphraseOpensNoTools() {
        MyDevice device = enterPassphrase("1234");
        assertNull(shadowOf(device).getNextStartedActivity());
        assertEquals("Please enter correct password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugToolsDeleteTheLog() throws Exception {
        DishManager.eventError("Test", "a logged fault");
        assertTrue(manager.getEventDataSource().list(null).size() > 0);
        TestActivity tools = CafeTestSupport.start(shadowOf(enterPassphrase("test55501234")).getNextStartedActivity());
        tools.onClickDeleteLog(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, manager.getEventDataSource().list(null).size());
    }

    @Test
    public void debugToolsZipTheData() throws Exception {
        TestActivity tools = CafeTestSupport.start(shadowOf(enterPassphrase("test55501234")).getNextStartedActivity());
        tools.onClickCreateZip(null);
        File zips = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Welnetia Test/Zip");
        waitFor(() -> "Successfully ziped all data ".equals(ShadowToast.getTextOfLatestToast()));
        File[] made = zips.listFiles();
        assertEquals(1, made.length);
        try (ZipFile zip = new ZipFile(made[0])) {
            assertTrue(zip.size() > 0);
        }
    }

    @Test
    public void debugToolsDecryptTheEnteredBackup() throws Exception {
        File plain = new File(cafe.getFilesDir(), "welnetia_backup_1_2612010000.zip");
        Files.write(plain.toPath(), "menu".getBytes(StandardCharsets.UTF_8));
        new BackupRestoreEncryption(cafe).encrypt(plain.getPath(), plain.getPath() + ".crypt1", Constant.SEED_1);
        assertTrue(plain.delete());
        TestActivity tools = CafeTestSupport.start(shadowOf(enterPassphrase("test55501234")).getNextStartedActivity());
        tools.onClickDecryptZip(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextName)).setText(plain.getPath() + ".crypt1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Successfully decrypted from encrypted zip file ".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("menu", new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void debugToolsDecryptNothingFromAMissingBackup() throws Exception {
        TestActivity tools = CafeTestSupport.start(shadowOf(enterPassphrase("test55501234")).getNextStartedActivity());
        tools.onClickDecryptZip(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse("Successfully decrypted from encrypted zip file ".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void installReferrerIsKept() {
        cafe.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(cafe.getPackageName())
                .putExtra("referrer", "utm_source%3Dnewsletter%26utm_medium%3Demail%26utm_campaign%3Dlaunch"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("newsletter", PreferencesHelper.getReferrerUtmSource(cafe));
        assertEquals("email", PreferencesHelper.getReferrerUtmMedium(cafe));
        assertEquals("launch", PreferencesHelper.getReferrerUtmCampaign(cafe));
    }
}
