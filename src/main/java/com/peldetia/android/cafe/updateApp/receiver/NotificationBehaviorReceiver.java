/*
 * Reacts to a tap or action on the update notification. The update intent is only built while the
 * installed version code is below the last version stored in preferences. The notify alarm is
 * always cancelled, and for an action tap the notification is removed and the drawer collapsed.
 */
package com.peldetia.android.cafe.updateApp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.peldetia.android.cafe.updateApp.business.UpdateApp;
import com.peldetia.android.cafe.updateApp.helper.UpdateAlarmHelper;
import com.peldetia.android.cafe.updateApp.helper.UpdatePrefHelper;
import com.peldetia.android.cafe.updateApp.util.AppUtils;
import com.peldetia.android.cafe.updateApp.util.SystemUtils;

public class NotificationBehaviorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // The flag decides whether getIntent opens the website or the store; both flags default to
        // false when absent.
        boolean isUrl = bundle.getBoolean("update_noti_via_website_key", false);
        boolean isActionTap = bundle.getBoolean("update_noti_action_tap_key", false);
        UpdateApp updateApp = new UpdateApp(context, false, false, false);
        if (AppUtils.getAppVersionCode(context) < UpdatePrefHelper.getLastVersion(context)) {
            updateApp.getIntent(true, isUrl);
        }
        // Cancelled even when no update is pending, so the reminder stops after any interaction.
        UpdateAlarmHelper.cancelAlarmNotify(context);
        if (isActionTap) {
            updateApp.cancelNotification();
            SystemUtils.collapseNotificationDrawer(context);
        }
    }
}
