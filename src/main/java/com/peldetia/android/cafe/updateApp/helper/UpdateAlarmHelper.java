/*
 * Schedules the app's two repeating update alarms: an update check under request code 1 and an
 * update notification under request code 2, each broadcasting its own action to the app's package.
 * Intervals and on/off flags come from UpdatePrefHelper. The notify methods also write those
 * flags, so cancelAlarmNotify only acts after setAlarmNotify has marked the notification as shown.
 * All calls share one lazily created AlarmHelper.
 */
package com.peldetia.android.cafe.updateApp.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.peldetia.android.cafe.updateApp.tracking.Logging;

import java.util.Calendar;

public class UpdateAlarmHelper {

    public static final String TAG = "UpdateApp";

    /**
     * Created from the first context passed in and reused afterwards; later contexts are ignored.
     */
    private static AlarmHelper mAlarmHelper;

    private static AlarmHelper getAlarmHelper(Context context) {
        if (mAlarmHelper == null) {
            mAlarmHelper = new AlarmHelper(context);
        }
        return mAlarmHelper;
    }

    public static void setAlarmCheck(Context context, boolean checkNow, long miliSeconds) {
        Logging.writeLog(TAG, "Set Alarm Check");
        AlarmHelper alarmHelper = getAlarmHelper(context);
        Calendar calendar = Calendar.getInstance();
        long firstTime = 0;
        long interval = UpdatePrefHelper.getCheckInterval(context);
        // Example: with checkNow false, miliSeconds 0 and the default 86,400,000 ms interval, the
        // first check fires 24 hours from now and then every 24 hours; a miliSeconds value above 0
        // only moves the first check, not the interval.
        if (checkNow) {
            firstTime = calendar.getTimeInMillis();
        } else {
            if (miliSeconds > 0)
                firstTime = calendar.getTimeInMillis() + miliSeconds;
            else
                firstTime = calendar.getTimeInMillis() + interval;
        }

        // isReset true makes genIntent always create the intent, so any earlier check alarm on
        // code 1 is replaced rather than kept.
        alarmHelper.setAlarm(firstTime, interval,
                1, true,
                "com.peldetia.android.UPDATE_ACTION");
    }


    public static void setAlarmNotify(Context context) {
        // Runs only after the request-notify flag has been set; marking show-notify true is what
        // later allows cancelAlarmNotify to act.
        if (UpdatePrefHelper.isRequestNotify(context)) {
            Logging.writeLog(TAG, "Set Alarm Notify");
            UpdatePrefHelper.setShowNotify(context, true);
            AlarmHelper alarmHelper = getAlarmHelper(context);
            Calendar calendar = Calendar.getInstance();
            long notifyInterval  = UpdatePrefHelper.getNotifyInterval(context);
            long firstTimeOffset = notifyInterval;
            Intent notifyIntent = new Intent("com.peldetia.android.UPDATE_NOTIFY_ACTION");
            notifyIntent.setPackage("com.peldetia.android");
            PendingIntent pendingIntent = null;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getBroadcast(context,
                        2, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context,
                        2, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            // The first notification waits one full interval, so with the default 21,600,000 ms it
            // fires six hours from now and then every six hours.
            alarmHelper.setAlarm(calendar.getTimeInMillis() + firstTimeOffset, notifyInterval,
                    2, pendingIntent);
        }
    }

    public static void cancelAlarmCheck(Context context) {
        Logging.writeLog(TAG, "Cancel Alarm Check");
        AlarmHelper alarmHelper = getAlarmHelper(context);
        alarmHelper.cancelAlarm(1,
                                "com.peldetia.android.UPDATE_ACTION");
    }

    public static void cancelAlarmNotify(Context context) {
        if (UpdatePrefHelper.isShowNotify(context)) {
            Logging.writeLog(TAG, "Cancel Alarm Notify");
            // Both flags are cleared, so setAlarmNotify does nothing until the request-notify flag
            // is set again.
            UpdatePrefHelper.setShowNotify(context, false);
            UpdatePrefHelper.setRequestNotify(context, false);
            AlarmHelper alarmHelper = getAlarmHelper(context);
            alarmHelper.cancelAlarm(2,
                                    "com.peldetia.android.UPDATE_NOTIFY_ACTION");
        }
    }
}
