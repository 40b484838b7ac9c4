package com.peldetia.android.cafe.updateApp.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.peldetia.android.cafe.updateApp.model.StorePackageName;

/**
 * Intents to the app stores and the browser, and checks for which store is installed. Each
 * intent builder returns the intent and, when asked to open it, starts it at once.
 */
public class SystemUtils {
    public static final String TAG = "SystemUtils";

    public static boolean isExistGooglePlay(Context context) {
        return AppUtils.isAppInstalled(context, StorePackageName.GOOGLE_PLAY.getValue());
    }

    public static boolean isExistAmazonApp(Context context) {
        return AppUtils.isAppInstalled(context, StorePackageName.AMAZON_APP.getValue());
    }

    public static boolean isExistAmazonUnderground(Context context) {
        return AppUtils.isAppInstalled(context, StorePackageName.AMAZON_UNDERGROUND.getValue());
    }

    /**
     * The Google Play page of packageName.
     */
    public static Intent gotoGoogleMarket(String packageName, Context context, boolean open) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.setPackage(StorePackageName.GOOGLE_PLAY.getValue());
        return start(context, intent, open);
    }

    /**
     * The Amazon Appstore page of packageName.
     */
    public static Intent gotoAmazonMarket(String packageName, Context context, boolean open) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packageName));
        return start(context, intent, open);
    }

    public static Intent launchBrowser(String url, Context context, boolean open) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return start(context, intent, open);
    }

    /**
     * Closes the notification shade after a notification action; newer Android versions close it
     * themselves and refuse the request, which is ignored.
     */
    public static void collapseNotificationDrawer(Context context) {
        try {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (SecurityException e) {
            Log.d(TAG, "collapseNotificationDrawer is not allowed: " + e.getMessage());
        }
    }

    private static Intent start(Context context, Intent intent, boolean open) {
        // Started from a service, receiver or background thread, the intent needs its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (open) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No activity can open " + intent.getData());
            }
        }
        return intent;
    }
}
