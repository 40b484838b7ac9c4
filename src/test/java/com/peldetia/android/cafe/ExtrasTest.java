package com.peldetia.android.cafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.peldetia.android.R;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.v3.LazadaRemption;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.welnetia.sdk.helper.FileHelper;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import standin.EscPosPrinter;

/** Lazada voucher page, home-screen widget and rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    /** Cafe[Lazada] → scan a voucher → the page redeems it → Print. */
    @Test
    public void lazadaVoucherIsScannedRedeemedAndPrinted() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CafeTestSupport.grantPlan();
        LazadaRemption page = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.LAZADA));
        page.onClickScan(null);
        Intent scan = shadowOf(page).getNextStartedActivityForResult().intent;
        // the scanner answers with the voucher's code
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "LZ123"));
        WebView web = page.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&coupon_code=LZ123"));

        // the voucher page reports the redeemed coupon through the app's JavaScript interface
        ((LazadaRemption.WebAppInterface) shadowOf(web).getJavascriptInterface("WelneTia"))
                .save("LZ123", "Cafe One", "Ann", "", "");
        EscPosPrinter printer = new EscPosPrinter();
        PrinterSetting receipt = PrefManager.getReceiptPrinter(page);
        receipt.setAddess("127.0.0.1");
        receipt.setPort(printer.start(0));
        receipt.setType(140);
        page.onClickPrint(null);
        shadowOf(Looper.getMainLooper()).idle();
        printer.stop();
        String printed = new String(printer.bytes(), StandardCharsets.ISO_8859_1).replace("\0", "");
        assertTrue(printed, printed.contains("Coupon: LZ123") && printed.contains("Store: Cafe One"));
    }

    /** The launcher's widget host: keeps the views the provider pushes for its widgets. */
    @Implements(AppWidgetManager.class)
    public static class LauncherWidgets extends ShadowAppWidgetManager {
        static RemoteViews shown;

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            shown = views;
        }
    }

    /** The launcher updates the widget; a tap on it opens the app's home. */
    @Test
    @Config(shadows = LauncherWidgets.class)
    public void homeWidgetTapOpensTheApp() {
        CafeTestSupport.completeSetup();
        CafeTestSupport.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(CafeTestSupport.app().getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));
        shadowOf(Looper.getMainLooper()).idle();
        View widget = LauncherWidgets.shown.apply(CafeTestSupport.app(), new FrameLayout(CafeTestSupport.app()));
        widget.findViewById(R.id.layout_click).performClick();

        Intent open = shadowOf(CafeTestSupport.app()).getNextStartedActivity();
        assertEquals(Cafe.class.getName(),
                CafeTestSupport.app().getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }

    /** Two weeks after the first launch the home asks for a rating; Rate Now opens the store. */
    @Test
    public void ratingPromptAfterTwoWeeksOpensTheStorePage() {
        CafeTestSupport.startHome();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SharedPreferences rater = CafeTestSupport.app().getSharedPreferences("apprater", 0);
        long firstLaunch = rater.getLong("date_firstlaunch", 0);
        rater.edit().putLong("date_firstlaunch", firstLaunch - 15L * 24 * 60 * 60 * 1000).commit();

        Cafe cafe = CafeTestSupport.startHome();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.peldetia.android", shadowOf(cafe).getNextStartedActivity().getDataString());
    }

    /** A USB device attached reaches NfcActivity through the manifest, which names the device. */
    @Test
    public void attachedUsbDeviceIsNamed() throws Exception {
        CafeTestSupport.startHome();
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(CafeTestSupport.app().getPackageName());
        ActivityInfo handler = CafeTestSupport.app().getPackageManager().resolveActivity(attached, 0).activityInfo;
        assertEquals(NfcActivity.class.getName(), handler.name);
        // UsbDevice has no public constructor: its widest one, with a manufacturer and a product name
        Constructor<?> make = UsbDevice.class.getDeclaredConstructors()[0];
        for (Constructor<?> c : UsbDevice.class.getDeclaredConstructors()) {
            make = c.getParameterCount() > make.getParameterCount() ? c : make;
        }
        Object[] args = new Object[make.getParameterCount()];
        Class<?>[] types = make.getParameterTypes();
        String[] texts = {"/dev/bus/usb/001/002", "Acme", "Reader", "1.0"};
        for (int i = 0, t = 0; i < args.length; i++) {
            args[i] = types[i] == String.class ? texts[t++] : types[i] == int.class ? 1 : types[i] == boolean.class ? false
                    : types[i].isArray() ? Array.newInstance(types[i].getComponentType(), 0)
                    : Proxy.newProxyInstance(types[i].getClassLoader(), new Class<?>[]{types[i]}, (proxy, m, a) -> null);
        }
        make.setAccessible(true);
        CafeTestSupport.start(attached.setClassName(CafeTestSupport.app(), handler.name)
                .putExtra(UsbManager.EXTRA_DEVICE, (UsbDevice) make.newInstance(args)));
        assertEquals(CafeTestSupport.app().getString(R.string.msg_usb_attached_device, "Acme/Reader"), ShadowToast.getTextOfLatestToast());
    }

    /** Linking Dropbox with the app's key opens the SDK's AuthActivity the manifest declares. */
    @Test
    public void dropboxLinkOpensItsAuthActivity() {
        Cafe cafe = CafeTestSupport.startHome();
        Auth.startOAuth2Authentication(cafe, FileHelper.DROPBOX_APP_KEY);
        assertEquals(AuthActivity.class.getName(), shadowOf(cafe).getNextStartedActivity().getComponent().getClassName());
    }
}
