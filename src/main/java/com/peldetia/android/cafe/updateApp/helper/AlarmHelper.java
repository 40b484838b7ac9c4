/*
 * Schedules and cancels wake-up alarms that broadcast an action string to the app's own package,
 * built on AlarmManager. The setAlarm variants either build the PendingIntent through genIntent,
 * which leaves it in the shared mAlarmIntent field for the scheduling call that follows, or accept
 * one the caller made. Alarms use wall-clock RTC_WAKEUP time, so trigger times are absolute
 * milliseconds since the epoch.
 */
package com.peldetia.android.cafe.updateApp.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.peldetia.android.cafe.updateApp.tracking.Logging;

public class AlarmHelper {

    /**
     * Reuses UpdateAlarmHelper's tag so alarm log lines appear under the same tag as the update
     * scheduling that drives them.
     */
    public static final String TAG = UpdateAlarmHelper.TAG;

    public static final int ALARM_CODE_NULL = -1;

    private Context mContext;
    private AlarmManager mAlarmMgr;
    /**
     * Written by genIntent and read right after by setAlarm and cancelAlarm, so it is only
     * meaningful directly after that call.
     */
    private PendingIntent mAlarmIntent;

    public AlarmHelper(Context context) {
        mContext = context;
        mAlarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    }

    public void setAlarm(long firstTimeMillis, long intervalMillis, int requestCode,
                         boolean isReset, String intentFilter) {

        // With isReset false, an existing alarm for the same request code and action makes
        // genIntent return false, so this call schedules nothing and the earlier alarm stays in
        // place.
        if (genIntent(requestCode, isReset, intentFilter)) {
            mAlarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, firstTimeMillis, intervalMillis, mAlarmIntent);
            Logging.writeLog(TAG, "Alarm repeating setup finished with code:" + requestCode +
                    " interval: " + intervalMillis);
        }
    }

    /**
     * Used when the caller built its own PendingIntent; requestCode is only logged here, since the
     * intent already carries its own code.
     */
    public void setAlarm(long firstTimeMillis, long intervalMillis, int requestCode, PendingIntent pendIntent) {
        mAlarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, firstTimeMillis, intervalMillis, pendIntent);
        Logging.writeLog(TAG, "Alarm repeating setup finished with code:" + requestCode +
                " interval: " + intervalMillis);
    }

    public void setAlarm(long timeMillis, int requestCode, boolean isReset, String intentFilter) {

        if (genIntent(requestCode, isReset, intentFilter)) {
            mAlarmMgr.set(AlarmManager.RTC_WAKEUP, timeMillis, mAlarmIntent);
            Logging.writeLog(TAG, "Alarm setup finished with code:" + requestCode);
        }
    }

    /**
     * Cancels only if a matching PendingIntent already exists; genIntent returns false in exactly
     * that case, which is why the result is negated. If no match exists, the intent created by
     * genIntent is cancelled again so that it is not left registered.
     */
    public void cancelAlarm(int requestCode, String intentFilter) {
        if (!genIntent(requestCode, false, intentFilter)) {
            // The alarm is removed from AlarmManager first, then the PendingIntent itself is
            // cancelled so that a later FLAG_NO_CREATE lookup no longer finds it.
            mAlarmMgr.cancel(mAlarmIntent);
            mAlarmIntent.cancel();
            Logging.writeLog(TAG, "Cancel Alarm request code: " + requestCode);
        } else {
            mAlarmIntent.cancel();
        }
    }

    // Returns false when isReset is false and a matching pending intent already exists
    // (kept in mAlarmIntent); otherwise creates it and returns true.
    private boolean genIntent(int requestCode, boolean isReset, String intentFilter) {
        Intent intent = new Intent(intentFilter);
        // Restricting the intent to one package keeps the broadcast from reaching receivers in
        // other apps.
        intent.setPackage("com.peldetia.android");

        if (!isReset) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mAlarmIntent = PendingIntent.getBroadcast(mContext, requestCode,
                        intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            } else {
                mAlarmIntent = PendingIntent.getBroadcast(mContext, requestCode,
                        intent, PendingIntent.FLAG_NO_CREATE);
            }

            if (mAlarmIntent != null) return false;
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAlarmIntent = PendingIntent.getBroadcast(mContext, requestCode,
                    intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            // Before API 23, FLAG_CANCEL_CURRENT drops any existing matching PendingIntent and
            // creates a fresh one.
            mAlarmIntent = PendingIntent.getBroadcast(mContext, requestCode,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return true;
    }
}
