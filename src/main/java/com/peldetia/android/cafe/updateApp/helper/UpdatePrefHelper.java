/*
 * Stores the update feature's settings and update details (intervals, notify flags, installer,
 * version, titles, messages, download URLs, timestamps) as keyed values in the app's default
 * SharedPreferences, and reads them back with fixed defaults. Each setter writes one key and
 * commits synchronously, returning whether the write succeeded. Each getter returns its default
 * whenever the key is absent, which is also the state after reset removes every key.
 * UpdateAlarmHelper reads the intervals and notify flags from here, so values stored here decide
 * when update checks and notifications are scheduled.
 */
package com.peldetia.android.cafe.updateApp.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldetia.android.cafe.helper.PreferencesHelper;
import com.peldetia.android.cafe.updateApp.model.UpdateInfoResponse;
import com.peldetia.android.cafe.updateApp.util.AppUtils;

public class UpdatePrefHelper {

    public static final String TAG = "UpdatePrefHelper";

    /**
     * Each key names one stored value; reset removes exactly these fifteen keys, so a key not
     * listed there would survive a reset.
     */
    public static final String PREF_UPDATE_CHECK_INTERVAL_KEY       = "pref_update_check_interval_key";
    public static final String PREF_UPDATE_NOTIFY_INTERVAL_KEY      = "pref_update_notify_interval_key";
    public static final String PREF_UPDATE_SHOW_NOTIFY_KEY          = "pref_update_show_notify_key";
    public static final String PREF_UPDATE_REQUEST_NOTIFY_KEY       = "pref_update_request_notify_key";
    public static final String PREF_UPDATE_INSTALLER_KEY            = "pref_update_installer_key";
    public static final String PREF_UPDATE_LAST_VERSION_KEY         = "pref_update_last_version_key";
    public static final String PREF_UPDATE_UPDATE_TYPE_KEY          = "pref_update_update_type_key";
    public static final String PREF_UPDATE_LONG_TITLE_KEY           = "pref_update_long_title_key";
    public static final String PREF_UPDATE_SHORT_TITLE_KEY          = "pref_update_short_title_key";
    public static final String PREF_UPDATE_LONG_MESSAGE_KEY         = "pref_update_long_message_key";
    public static final String PREF_UPDATE_SHORT_MESSAGE_KEY        = "pref_update_short_message_key";
    public static final String PREF_UPDATE_DOWNLOAD_APK_URL_KEY     = "pref_update_download_apk_url_key";
    public static final String PREF_UPDATE_DOWNLOAD_URL_KEY         = "pref_update_download_url_key";
    public static final String PREF_UPDATE_FIRST_LAUNCH_KEY         = "pref_update_first_launch_key";
    public static final String PREF_UPDATE_LAST_SUCCESS_TIME_KEY    = "pref_update_last_success_time_key";

    public static boolean setCheckInterval(Context context, long interval) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(PREF_UPDATE_CHECK_INTERVAL_KEY, interval);
        // commit writes synchronously on the calling thread and returns false if the write failed;
        // every setter here follows the same pattern.
        return editor.commit();
    }

    public static long getCheckInterval (Context context) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        // The value is in milliseconds, and the default of 86,400,000 ms is 24 hours. Storing a
        // new value does not change an alarm that is already set; it takes effect the next time
        // UpdateAlarmHelper.setAlarmCheck runs.
        return sharedPref.getLong(PREF_UPDATE_CHECK_INTERVAL_KEY, 86400000L);
    }

    public static boolean setNotifyInterval(Context context, long interval) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(PREF_UPDATE_NOTIFY_INTERVAL_KEY, interval);
        return editor.commit();
    }

    public static long getNotifyInterval (Context context) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        // The default of 21,600,000 ms is six hours, used both as the delay before the first
        // notification and as the repeat interval.
        return sharedPref.getLong(PREF_UPDATE_NOTIFY_INTERVAL_KEY, 21600000L);
    }

    /**
     * Set true by UpdateAlarmHelper.setAlarmNotify and false by cancelAlarmNotify, which only
     * cancels the notify alarm while this flag is true.
     */
    public static boolean setShowNotify(Context context, boolean isShow) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PREF_UPDATE_SHOW_NOTIFY_KEY, isShow);
        return editor.commit();
    }

    public static boolean isShowNotify (Context context) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        // Defaults to false, so without a stored value cancelAlarmNotify does nothing.
        return sharedPref.getBoolean(PREF_UPDATE_SHOW_NOTIFY_KEY, false);
    }

    /**
     * Stores the flag that setAlarmNotify requires before it schedules the notify alarm;
     * cancelAlarmNotify clears it again.
     */
    public static boolean setRequestNotify(Context context, boolean isShow) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PREF_UPDATE_REQUEST_NOTIFY_KEY, isShow);
        return editor.commit();
    }

    public static boolean isRequestNotify (Context context) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        // Defaults to false, so no notify alarm is scheduled until this flag has been stored as
        // true.
        return sharedPref.getBoolean(PREF_UPDATE_REQUEST_NOTIFY_KEY, false);
    }

    public static boolean setInstaller(Context context, String installer) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_UPDATE_INSTALLER_KEY, installer);
        return editor.commit();
    }

    public static String getInstaller (Context context) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        // Falls back to the BROWSER installer type's string value when nothing is stored.
        return sharedPref.getString(PREF_UPDATE_INSTALLER_KEY, UpdateInfoResponse.InstallerType.BROWSER.getValue());
    }

    /**
     * Stored with putInt, matching the getInt read in getLastVersion.
     */
    public static boolean setLastVersion(Context context, int lastVersion) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(PREF_UPDATE_LAST_VERSION_KEY, lastVersion);
        return editor.commit();
    }

    public static int getLastVersion (Context context) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        // The installed app's version code is read first so that it can serve as the default.
        int appVersionCode = AppUtils.getAppVersionCode(context);
        // Until a version is stored, this returns the installed version itself; for example, with
        // version code 42 installed and no key saved, the result is 42, so the last known version
        // equals the installed one.
        return sharedPref.getInt(PREF_UPDATE_LAST_VERSION_KEY, appVersionCode);
    }

    public static boolean setUpdateType(Context context, String updateType) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_UPDATE_UPDATE_TYPE_KEY, updateType);
        return editor.commit();
    }

    public static String getUpdateType (Context context) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        // Defaults to the REGULAR update type's string value.
        return sharedPref.getString(PREF_UPDATE_UPDATE_TYPE_KEY, UpdateInfoResponse.UpdateType.REGULAR.getValue());
    }

    public static boolean setLongTitle(Context context, String longTitle) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_UPDATE_LONG_TITLE_KEY, longTitle);
        return editor.commit();
    }

    public static String getLongTitle(Context context) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        // This and the other title and message getters fall back to a fixed English string when no
        // text has been stored.
        return sharedPref.getString(PREF_UPDATE_LONG_TITLE_KEY, "Update?");
    }

    public static boolean setShortTitle(Context context, String shortTitle) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_UPDATE_SHORT_TITLE_KEY, shortTitle);
        return editor.commit();
    }

    public static String getShortTitle (Context context) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        return sharedPref.getString(PREF_UPDATE_SHORT_TITLE_KEY, "MenuMate Update");
    }

    public static boolean setLongMessage(Context context, String longMessage) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_UPDATE_LONG_MESSAGE_KEY, longMessage);
        return editor.commit();
    }

    public static String getLongMessage(Context context) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        return sharedPref.getString(PREF_UPDATE_LONG_MESSAGE_KEY,
                "A new version of MenuMate is ready for installation. Do you want to install it now?");
    }

    public static boolean setShortMessage(Context context, String shortMessage) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_UPDATE_SHORT_MESSAGE_KEY, shortMessage);
        return editor.commit();
    }

    public static String getShortMessage (Context context) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        return sharedPref.getString(PREF_UPDATE_SHORT_MESSAGE_KEY, "A new version MenuMate is ready for update.");
    }

    public static boolean setDownloadAPKUrl(Context context, String apkUrl) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_UPDATE_DOWNLOAD_APK_URL_KEY, apkUrl);
        return editor.commit();
    }

    public static String getDownloadAPKUrl (Context context) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        return sharedPref.getString(PREF_UPDATE_DOWNLOAD_APK_URL_KEY, "");
    }

    public static boolean setDownloadUrl(Context context, String downloadUrl) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_UPDATE_DOWNLOAD_URL_KEY, downloadUrl);
        return editor.commit();
    }

    public static String getDownloadUrl (Context context) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        // Falls back to a fixed store page address when no download URL has been stored.
        return sharedPref.getString(PREF_UPDATE_DOWNLOAD_URL_KEY, "https://www.menumate.example/android-store/");
    }

    public static boolean setFirstLaunch(Context context, boolean isFirstLaunch) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PREF_UPDATE_FIRST_LAUNCH_KEY, isFirstLaunch);
        return editor.commit();
    }

    public static boolean isFirstLaunch(Context context) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        // Defaults to true, so a fresh install or a reset counts as a first launch until false is
        // stored.
        return sharedPref.getBoolean(PREF_UPDATE_FIRST_LAUNCH_KEY, true);
    }

    /**
     * The time is stored as a long with no unit conversion, so it is read back exactly as given.
     */
    public static boolean setLastSuccessTime(Context context, long lastSuccessTime) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(PREF_UPDATE_LAST_SUCCESS_TIME_KEY, lastSuccessTime);
        return editor.commit();
    }

    public static long getLastSuccessTime(Context context) {
        SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
        // Returns 0 until a success time has been stored, including after reset.
        return sharedPref.getLong(PREF_UPDATE_LAST_SUCCESS_TIME_KEY, 0L);
    }

    /**
     * Removes every key defined above in one edit, so all getters return their defaults again; any
     * exception is swallowed, so callers get no signal of failure.
     */
    public static void reset(Context context) {
        try {
            SharedPreferences sharedPref = PreferencesHelper.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(PREF_UPDATE_CHECK_INTERVAL_KEY);
            editor.remove(PREF_UPDATE_NOTIFY_INTERVAL_KEY);
            editor.remove(PREF_UPDATE_SHOW_NOTIFY_KEY);
            editor.remove(PREF_UPDATE_REQUEST_NOTIFY_KEY);
            editor.remove(PREF_UPDATE_INSTALLER_KEY);
            editor.remove(PREF_UPDATE_LAST_VERSION_KEY);
            editor.remove(PREF_UPDATE_UPDATE_TYPE_KEY);
            editor.remove(PREF_UPDATE_LONG_TITLE_KEY);
            editor.remove(PREF_UPDATE_SHORT_TITLE_KEY);
            editor.remove(PREF_UPDATE_LONG_MESSAGE_KEY);
            editor.remove(PREF_UPDATE_SHORT_MESSAGE_KEY);
            editor.remove(PREF_UPDATE_DOWNLOAD_APK_URL_KEY);
            editor.remove(PREF_UPDATE_DOWNLOAD_URL_KEY);
            editor.remove(PREF_UPDATE_FIRST_LAUNCH_KEY);
            editor.remove(PREF_UPDATE_LAST_SUCCESS_TIME_KEY);
            // The commit result is ignored here, unlike in the setters, which return it.
            editor.commit();
        } catch (Exception ignored){}
    }
}
