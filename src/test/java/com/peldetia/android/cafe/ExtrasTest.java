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
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.peldetia.android.R;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.v3.LazadaRemption;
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

import java.nio.charset.StandardCharsets;

import standin.EscPosPrinter;

/** J113 Lazada voucher page, J114 home-screen widget, J117 rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    /** J113: Cafe[Lazada] → scan a voucher → the page redeems it → Print. */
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

    /** J114: the launcher updates the widget; a tap on it opens the app's home. */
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

    /** J117: two weeks after the first launch the home asks for a rating; Rate Now opens the store. */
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
}
