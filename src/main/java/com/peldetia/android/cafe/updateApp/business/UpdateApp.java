/*
 * Checks whether a newer app version exists and tells the user through a dialog, a notification or
 * listener callbacks. The constructor flags steer execute: it either reads only the cached update
 * data, or, when online checking is on, sends an UpdateInfoRequest through GetUpdateInfoTask,
 * whose callbacks store the reply in UpdatePrefHelper before showUpdateNotify reads it back.
 * UpdatePrefHelper is the shared state between runs: it holds the latest known version, the update
 * type, the texts, the URLs and the last success time. UpdateAlarmHelper alarms are cancelled and
 * re-armed along the way to repeat the check and the reminder. Listeners should be added before
 * execute, because the callbacks read them when they fire.
 */
package com.peldetia.android.cafe.updateApp.business;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import com.peldetia.android.R;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.helper.NetworkUtils;
import com.peldetia.android.cafe.helper.restful.model.ResultResponse;
import com.peldetia.android.cafe.manager.ParseNotifyManager;
import com.peldetia.android.cafe.updateApp.helper.UpdateAlarmHelper;
import com.peldetia.android.cafe.updateApp.helper.UpdatePrefHelper;
import com.peldetia.android.cafe.updateApp.model.StorePackageName;
import com.peldetia.android.cafe.updateApp.model.UpdateInfoRequest;
import com.peldetia.android.cafe.updateApp.model.UpdateInfoResponse;
import com.peldetia.android.cafe.updateApp.receiver.NotificationBehaviorReceiver;
import com.peldetia.android.cafe.updateApp.receiver.UpdateDirectlyReceiver;
import com.peldetia.android.cafe.updateApp.task.AbsCheckStoreTask;
import com.peldetia.android.cafe.updateApp.task.GetUpdateInfoTask;
import com.peldetia.android.cafe.updateApp.tracking.Logging;
import com.peldetia.android.cafe.updateApp.util.AppUtils;
import com.peldetia.android.cafe.updateApp.util.DateTimeUtils;
import com.peldetia.android.cafe.updateApp.util.SystemUtils;
import com.welnetia.sdk.setting.PrefManager;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives the asynchronous update-info result through onResultAlready or onErrorAlready, and the
 * store-check result through onCheckStoreAlready.
 */
public class UpdateApp implements AbsCheckStoreTask.AbsCheckStoreListener, GetUpdateInfoTask.GetUpdateInfoTaskListener {

    public static final String TAG = "UpdateApp";

    /**
     * Channel ids are registered in the constructor, and each notification builder must use the
     * matching id so that on API 26+ it lands in an existing channel.
     */
    static final String CHANNEL_REGULAR = "ChannelRegularUpdateApp";
    static final String CHANNEL_FORCE = "ChannelForceUpdateApp";

    /**
     * mCheckOnline makes execute query the network and enables UpdateAppListener calls.
     * mCheckCacheFirst makes execute use cached data only and limits display to force updates.
     * mRequestShowDialog picks a dialog over a notification.
     */
    private boolean mCheckOnline, mCheckCacheFirst, mRequestShowDialog;
    private final AtomicInteger mNotificationCount = new AtomicInteger(0);
    /**
     * Used for dialogs and startActivity, so showing a dialog needs a Context that owns a window,
     * such as an Activity.
     */
    private Context mContext;
    /**
     * Set only when a non-null response arrives; cacheData reads it, so cacheData must run after
     * this assignment.
     */
    private UpdateInfoResponse mDataResponse;
    /**
     * Left unchanged when none of the three store checks in execute succeeds, so it can remain
     * null.
     */
    private StorePackageName mStorePackageName;
    /**
     * Holds the most recent dialog built by showUpdateDialog; isUpdateDialogShowing reports on
     * that instance only.
     */
    private AlertDialog mDialog;
    private UpdateDialogListener mDialogListener;
    private UpdateAppListener mListener;

    /**
     * onUpdateAction comes from the positive button of either dialog, onCancelAction from the
     * regular dialog's later button, and onDismissAction from every dismissal.
     */
    public interface UpdateDialogListener {
        void onUpdateAction();
        void onWebsiteAction();
        void onCancelAction();
        void onDismissAction();
    }

    /**
     * Called from showUpdateNotify only when mCheckOnline is true.
     */
    public interface UpdateAppListener {
        void onRegularUpdateAvailable();
        void onForceUpdateAvailable();
        void onNoUpdateAvailable();
    }

    /**
     * Holds a single listener: each call replaces the previous one, and null stops callbacks.
     */
    public void addUpdateAppListener(UpdateAppListener listener) {
        this.mListener = listener;
    }

    public void addUpdateDialogListener(UpdateDialogListener listener) {
        this.mDialogListener = listener;
    }

    /**
     * Channels are created right away so that any notification built later has a channel to post
     * to.
     */
    public UpdateApp(final Context context, final boolean checkOnline, final boolean requestShowUpdateDialog, final boolean checkCache) {
        this.mContext = context;
        this.mCheckOnline = checkOnline;
        this.mRequestShowDialog = requestShowUpdateDialog;
        this.mCheckCacheFirst = checkCache;

        createChannels();
    }

    /**
     * Names and descriptions are fixed strings; calling this again with the same ids re-registers
     * the channels without creating duplicates.
     */
    public void createChannels() {
        createNotificationChannel(mContext, "Regular", "Notification for Regular Update App", CHANNEL_REGULAR);
        createNotificationChannel(mContext, "Force", "Notification for Force Update App", CHANNEL_FORCE);
    }

    /**
     * Runs one of three paths: cache-first, online fetch, or cached display only. Any exception is
     * logged, not rethrown, though the asynchronous callbacks run outside this try block.
     */
    public void execute() {
        try {
            Logging.writeLog(TAG, "Check Update: execute");
            // Clears any pending reminder alarm so this run decides afresh; the dialogs and
            // notification builders arm it again.
            UpdateAlarmHelper.cancelAlarmNotify(mContext);

            if (mCheckCacheFirst) {
                // showUpdateNotify returns false when nothing was displayed (no update, or only a
                // regular one in cache-first mode), and in that case a later cloud check is
                // scheduled.
                if (!showUpdateNotify()) {
                    scheduleCheckCloud();
                }
            } else {
                if (mCheckOnline) {
                    // When offline the call returns silently: no listener callback, no
                    // notification and no alarm change.
                    if (!NetworkUtils.isOnline(mContext)) return;

                    if (mRequestShowDialog) {
                        // An explicit dialog request resets the periodic check alarm to its
                        // default interval, with zero extra delay.
                        UpdateAlarmHelper.cancelAlarmCheck(mContext);
                        UpdateAlarmHelper.setAlarmCheck(mContext, false, 0);
                    }

                    // Stores are tried in a fixed order, GOOGLE_PLAY first, then AMAZON_APP, then
                    // AMAZON_UNDERGROUND.
                    boolean isGooglePlay = SystemUtils.isExistGooglePlay(mContext);
                    if (isGooglePlay) {
                        mStorePackageName = StorePackageName.GOOGLE_PLAY;
                    } else {
                        if (SystemUtils.isExistAmazonApp(mContext)) {
                            mStorePackageName = StorePackageName.AMAZON_APP;
                        } else if (SystemUtils.isExistAmazonUnderground(mContext)) {
                            mStorePackageName = StorePackageName.AMAZON_UNDERGROUND;
                        }
                    }

                    UpdateInfoRequest request = new UpdateInfoRequest();
                    request.setVer(AppUtils.getAppVersionCode(mContext));
                    request.setId(PrefManager.getDevice());
                    request.setLanguage(AppUtils.getCurrentLocaleLang(mContext));
                    String installerPkgName = AppUtils.getPackageInstallerName(mContext);
                    // A null installer name becomes an empty string so the request always carries
                    // a non-null installer.
                    if (installerPkgName == null) {
                        request.setInstaller("");
                    } else {
                        request.setInstaller(installerPkgName);
                    }
                    GetUpdateInfoTask apiTask = new GetUpdateInfoTask(mContext, request);
                    apiTask.addGetUpdateInfoTaskListener(this);
                    // Returns at once; the reply arrives later through onResultAlready or
                    // onErrorAlready, and both end in showUpdateNotify.
                    apiTask.start();
                } else {
                    // Offline mode with no cache-first flag only shows whatever update data is
                    // already cached.
                    showUpdateNotify();
                }
            }
        } catch (Exception e) {
            Logging.writeErrorLog(TAG, "Update App has encountered: " + e);
        }
    }

    /**
     * Schedule the cloud check. If the last successful check is within a day, schedule after the interval;
     * otherwise schedule after 10 minutes
     */
    private void scheduleCheckCloud() {
        final String logMsg = "schedule check cloud background task";
        Logging.writeLog(TAG, logMsg);

        // The previous check alarm is cancelled before a new one is set, so only one pending check
        // exists.
        UpdateAlarmHelper.cancelAlarmCheck(mContext);
        long currentDateMillis = DateTimeUtils.getCurrentDate().getTime();
        long duration = currentDateMillis - UpdatePrefHelper.getLastSuccessTime(mContext);
        // Example: a last success 3 hours ago gives a duration of at most DAY_IN_MILLIS and uses
        // the normal interval. A last success time of 0, as the regular dialog writes, gives a
        // huge duration and a 600000 ms delay.
        if (duration <= DateUtils.DAY_IN_MILLIS) {
            Logging.writeLog(TAG, "Last success time: " + UpdatePrefHelper.getLastSuccessTime(mContext));
            Logging.writeLog(TAG, "set alarm check cloud after interval");
            UpdateAlarmHelper.setAlarmCheck(mContext, false, 0);
        } else {
            //to schedule after 10 minutes
            Logging.writeLog(TAG, "set alarm check cloud after 10 minutes");
            UpdateAlarmHelper.setAlarmCheck(mContext, false, 10 * 60 * 1000);
        }
    }

    @Override
    public void onResultAlready(UpdateInfoResponse response) {
        // A null response skips caching and the success timestamp, yet the cached data is still
        // shown below.
        if (response != null) {
            mDataResponse = response;

            long oldInterval = UpdatePrefHelper.getCheckInterval(mContext);
            long oldNotifyInterval = UpdatePrefHelper.getNotifyInterval(mContext);

            // Intervals are written only when they differ from the stored ones, which saves
            // preference writes and log lines.
            if (oldInterval != response.getTimeInterval()) {
                Logging.writeLog(TAG, "New Check interval: " + response.getTimeInterval());
                UpdatePrefHelper.setCheckInterval(mContext, response.getTimeInterval());
            }

            if (oldNotifyInterval != response.getNotifyInterval()) {
                Logging.writeLog(TAG, "New Notify interval: " + response.getNotifyInterval());
                UpdatePrefHelper.setNotifyInterval(mContext, response.getNotifyInterval());
            }

            cacheData();
            // The success time is stamped after the cache write, so scheduleCheckCloud only sees
            // fresh data as recent.
            UpdatePrefHelper.setLastSuccessTime(mContext, DateTimeUtils.getCurrentDate().getTime());
        }
        showUpdateNotify();
    }

    @Override
    public void onErrorAlready(ResultResponse<UpdateInfoResponse> resultResponse) {
        // On a failed request the previously cached data decides what is shown.
        showUpdateNotify();
    }

    private void cacheData() {
        // Clamps the cached version to at least the installed one. Example: server reports 40 and
        // the app is 42, so 42 is stored and showUpdateNotify's 42 < 42 test finds no update.
        if (mDataResponse.getLastVersion() < AppUtils.getAppVersionCode(mContext)){
            mDataResponse.setLastVersion(AppUtils.getAppVersionCode(mContext));
        }
        UpdatePrefHelper.setLastVersion(mContext, mDataResponse.getLastVersion());
        UpdatePrefHelper.setUpdateType(mContext, mDataResponse.getUpdateType());
        UpdatePrefHelper.setInstaller(mContext, mDataResponse.getInstaller());
        UpdatePrefHelper.setLongTitle(mContext, mDataResponse.getLongTitle());
        UpdatePrefHelper.setLongMessage(mContext, mDataResponse.getLongMessage());
        UpdatePrefHelper.setShortTitle(mContext, mDataResponse.getShortTitle());
        UpdatePrefHelper.setShortMessage(mContext, mDataResponse.getShortMessage());
        UpdatePrefHelper.setDownloadAPKUrl(mContext , mDataResponse.getDownloadApkUrl());
        UpdatePrefHelper.setDownloadUrl(mContext, mDataResponse.getDownloadUrl());
    }

    /**
     * check if the update dialog is showing
     */
    public boolean isUpdateDialogShowing() {
        // Returns false when no dialog has been built yet.
        if (mDialog != null) {
            return mDialog.isShowing();
        }
        return false;
    }

    private void exitApp() {
        // CLEAR_TOP finishes activities above an existing Cafe instance, and the exit_key extra is
        // set to true for it.
        Intent newIntent = new Intent(mContext, Cafe.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("exit_key", true);
        mContext.startActivity(newIntent);
    }

    private void showUpdateDialog() {
        Logging.writeLog(TAG, "show update dialog");
        // A new dialog is built from the cached update type on each call and replaces the
        // reference in mDialog.
        mDialog = getDialog();
        if (mDialog != null) {
            mDialog.show();
        }
    }

    /**
     * show Notify or Dialog
     */
    public boolean showUpdateNotify() {
        final String logMsg = "check cache";
        Logging.writeLog(TAG, logMsg);

        // Set to true on every check; the dialogs' update buttons reset it to false.
        UpdatePrefHelper.setRequestNotify(mContext, true);
        // An update exists only when the cached latest version is strictly above the installed
        // version code.
        if (AppUtils.getAppVersionCode(mContext) < UpdatePrefHelper.getLastVersion(mContext)) {
            Logging.writeLog(TAG, "update available");

            // Displays when not in cache-first mode, or when the cached type is force. Example:
            // cache-first with a regular update shows nothing and returns false.
            if (!mCheckCacheFirst ||
                    UpdatePrefHelper.getUpdateType(mContext).equals(UpdateInfoResponse.UpdateType.FORCE.getValue())) {
                Logging.writeLog(TAG, "update force available");
                // While an update is being shown the periodic check is stopped; reminders take
                // over through the notify alarm.
                UpdateAlarmHelper.cancelAlarmCheck(mContext);
                if (mRequestShowDialog) {
                    showUpdateDialog();
                    // Removes notification id 1 so a dialog and a notification are not both
                    // visible.
                    cancelNotification();
                } else {
                    Notification notification = getNotification();
                    showNotification(notification);
                }
            }

            // Listener callbacks depend only on mCheckOnline and the cached type, not on whether
            // anything was displayed.
            if (mCheckOnline) {
                if (UpdatePrefHelper.getUpdateType(mContext).equals(UpdateInfoResponse.UpdateType.FORCE.getValue())) {
                    if (mListener != null) {
                        mListener.onForceUpdateAvailable();
                    }
                } else {
                    if (mListener != null) {
                        mListener.onRegularUpdateAvailable();
                    }
                }
            }
            // Returns true exactly when the display branch above ran, which is what execute's
            // cache-first path tests.
            return !mCheckCacheFirst ||
                    UpdatePrefHelper.getUpdateType(mContext).equals(UpdateInfoResponse.UpdateType.FORCE.getValue());
        } else {
            // No update: any earlier update notification is removed.
            cancelNotification();
            if (mCheckOnline) {
                if (mListener != null) {
                    mListener.onNoUpdateAvailable();
                }
            }
        }
        return false;
    }

    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same id 1 that showNotification posts under, so this removes that notification.
        int notifyId = 1;
        notificationManager.cancel(notifyId);
    }

    /**
     * get intent for action
     * @param isExitApp - boolean
     * @param isDirectly - boolean
     * @return pending intent for the update action
     */
    public PendingIntent getIntent(boolean isExitApp, boolean isDirectly) {
        // Without isDirectly the cached installer picks a store intent, and an empty installer
        // with a direct APK URL picks the direct receiver. With isDirectly true, or in any other
        // case, a browser to the download URL is used. Example: installer equals GOOGLE_PLAY's
        // value and that store is present, so a market intent is wrapped in an activity
        // PendingIntent with request code 3.
        Intent marketIntent = null;
        PendingIntent updatePendingIntent = null;

        if (!isDirectly && UpdatePrefHelper.getInstaller(mContext).equals(UpdateInfoResponse.InstallerType.GOOGLE_PLAY.getValue())) {
            // When the matching store app is missing, the download URL opens in a browser instead.
            if (SystemUtils.isExistGooglePlay(mContext)) {
                marketIntent = SystemUtils.gotoGoogleMarket(mContext.getPackageName(), mContext, isExitApp);
            } else {
                marketIntent = SystemUtils.launchBrowser(UpdatePrefHelper.getDownloadUrl(mContext), mContext, isExitApp);
            }
        } else if (!isDirectly && UpdatePrefHelper.getInstaller(mContext).equals(UpdateInfoResponse.InstallerType.AMAZON_APP.getValue())) {
            if (SystemUtils.isExistAmazonApp(mContext) || SystemUtils.isExistAmazonUnderground(mContext)) {
                marketIntent = SystemUtils.gotoAmazonMarket(mContext.getPackageName(), mContext, isExitApp);
            } else {
                marketIntent = SystemUtils.launchBrowser(UpdatePrefHelper.getDownloadUrl(mContext), mContext, isExitApp);
            }
        } else if (!isDirectly && !TextUtils.isEmpty(UpdatePrefHelper.getDownloadAPKUrl(mContext))) {
            int updatePendingIntentRequestCode = 3;
            Intent newIntent = new Intent(mContext, UpdateDirectlyReceiver.class);
            newIntent.putExtra("update_download_apk_url_key", UpdatePrefHelper.getDownloadAPKUrl(mContext));
            newIntent.putExtra("update_website_url_key", UpdatePrefHelper.getDownloadUrl(mContext));
            // Request code 3 is also used for the notification tap broadcast; the two stay
            // distinct because their intents target different receiver classes.
            updatePendingIntent = PendingIntent.getBroadcast(mContext, updatePendingIntentRequestCode,
                    newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (isExitApp) {
                // With isExitApp the broadcast is also sent immediately, besides building the
                // PendingIntent for later use.
                mContext.sendBroadcast(newIntent);
            }
        } else {
            marketIntent = SystemUtils.launchBrowser(UpdatePrefHelper.getDownloadUrl(mContext), mContext, isExitApp);
        }

        // Only the store and browser branches need wrapping; the direct branch already produced
        // its PendingIntent. A null intent yields a null result.
        if (marketIntent != null && updatePendingIntent == null) {
            int updatePendingIntentRequestCode = 3;
            updatePendingIntent = PendingIntent.getActivity(mContext, updatePendingIntentRequestCode,
                    marketIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return updatePendingIntent;
    }

    /**
     * create Regular Dialog
     *
     * @return regular dialog with title, message, and buttons
     */
    private AlertDialog createRegularDialog() {
        // Title and message come from the cached long texts, falling back to string resources when
        // they are empty.
        Logging.writeLog(TAG, "show regular dialog");
        String title = !TextUtils.isEmpty(UpdatePrefHelper.getLongTitle(mContext)) ?
                UpdatePrefHelper.getLongTitle(mContext) : mContext.getString(R.string.title_regular_update_dialog);
        String message = !TextUtils.isEmpty(UpdatePrefHelper.getLongMessage(mContext)) ?
                UpdatePrefHelper.getLongMessage(mContext) : mContext.getString(R.string.message_regular_update_dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.button_update_regular, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                //Next Time would be after 10 minutes
                UpdatePrefHelper.setRequestNotify(mContext, false);
                // The version is checked again at click time. The last success time is then
                // zeroed, which sends scheduleCheckCloud down its 10 minute path, and getIntent is
                // called only for its side effects; its result is ignored.
                if (AppUtils.getAppVersionCode(mContext) < UpdatePrefHelper.getLastVersion(mContext)) {
                    String logMsg = "set Last success time = 0";
                    Logging.writeLog(TAG, logMsg);
                    //to schedule after 10 minutes
                    UpdatePrefHelper.setLastSuccessTime(mContext, 0);
                    getIntent(true, false);
                }
                if (mDialogListener != null) {
                    mDialogListener.onUpdateAction();
                }
                // Explicit dismiss fires the dismiss listener below, which re-arms the reminder
                // alarm.
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.button_update_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String logMsg = "Regular dialog: later action";
                Logging.writeLog(TAG, logMsg);
                // A later choice queues a cloud check; AlertDialog buttons close the dialog on
                // click, so the dismiss listener also runs.
                scheduleCheckCloud();
                if (mDialogListener != null) {
                    mDialogListener.onCancelAction();
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every close path (either button, back, or outside touch since the dialog
                // is cancelable), so a reminder is always re-armed.
                UpdateAlarmHelper.setAlarmNotify(mContext);
                if (mDialogListener != null) {
                    mDialogListener.onDismissAction();
                }
            }
        });

        return alertDialog;
    }

    /**
     * create Force Update Dialog
     *
     * @return force dialog with title, message, and button
     */
    private AlertDialog createForceDialog() {
        // Unlike the regular dialog, it does not reset the last success time and has no later
        // button.
        Logging.writeLog(TAG, "show force dialog");
        String title = !TextUtils.isEmpty(UpdatePrefHelper.getLongTitle(mContext)) ?
                UpdatePrefHelper.getLongTitle(mContext) : mContext.getString(R.string.title_force_update_dialog);
        String message = !TextUtils.isEmpty(UpdatePrefHelper.getLongMessage(mContext)) ?
                UpdatePrefHelper.getLongMessage(mContext) : mContext.getString(R.string.message_force_update_dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setIcon(null);
        // Not cancelable, so the dialog only closes through its single button or through code.
        builder.setCancelable(false);//BACK button and BACK key should not be handled
        builder.setMessage(message);

        builder.setPositiveButton(R.string.button_update_force, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // when 'Update Now' in android 'Force Update' dialog was clicked
                if (AppUtils.getAppVersionCode(mContext) < UpdatePrefHelper.getLastVersion(mContext)) {
                    // Triggers the update through getIntent's side effects only while the
                    // installed version is still below the cached one.
                    getIntent(true, false);
                }
                UpdatePrefHelper.setRequestNotify(mContext, false);
                if (mDialogListener != null) {
                    mDialogListener.onUpdateAction();
                }
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //schedule repeat notify
                UpdateAlarmHelper.setAlarmNotify(mContext);
                if (mDialogListener != null) {
                    mDialogListener.onDismissAction();
                }
            }
        });

        return alertDialog;
    }

    /**
     * create a new Dialog matching the cached update type.
     *
     * @return alert Dialog
     */
    public AlertDialog getDialog() {
        // The FORCE value picks the force dialog; REGULAR and any other stored value fall through
        // to the regular dialog.
        if (UpdatePrefHelper.getUpdateType(mContext).equals(UpdateInfoResponse.UpdateType.FORCE.getValue())) {
            return createForceDialog();
        } else if (UpdatePrefHelper.getUpdateType(mContext).equals(UpdateInfoResponse.UpdateType.REGULAR.getValue())) {
            return createRegularDialog();
        }
        return createRegularDialog();
    }

    /**
     * Static so it can be called without an instance; the CHANNEL argument becomes the channel id,
     * and below API 26 nothing happens.
     */
    public static void createNotificationChannel(Context context, String name, String descriptionText, String CHANNEL) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL, name, importance);
            channel.setDescription(descriptionText);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification createRegularNotification(PendingIntent pendingIntent) {
        // Building the notification also arms the reminder alarm, so each shown notification
        // schedules the next one.
        UpdateAlarmHelper.setAlarmNotify(mContext);
        // Uses the cached short texts with resource fallbacks; the ticker repeats the title.
        String title = !TextUtils.isEmpty(UpdatePrefHelper.getShortTitle(mContext)) ?
                UpdatePrefHelper.getShortTitle(mContext) : mContext.getString(R.string.title_regular_update_notify);
        String message = !TextUtils.isEmpty(UpdatePrefHelper.getShortMessage(mContext)) ?
                UpdatePrefHelper.getShortMessage(mContext) : mContext.getString(R.string.message_regular_update_notify);
        String tickerText = !TextUtils.isEmpty(UpdatePrefHelper.getShortTitle(mContext)) ?
                UpdatePrefHelper.getShortTitle(mContext) : mContext.getString(R.string.title_regular_update_notify);

        // Auto-cancel with ongoing false, so the user can swipe it away, and tapping it removes
        // it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_REGULAR);
        builder.setContentTitle(title)
                .setContentText(message)
                .setTicker(tickerText)
                .setSmallIcon(R.drawable.noti_event_info)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0);

        return builder.build();
    }

    private Notification createForceNotification(PendingIntent pendingIntent) {
        // Arms the reminder alarm on each build, the same as the regular variant.
        UpdateAlarmHelper.setAlarmNotify(mContext);
        String title = !TextUtils.isEmpty(UpdatePrefHelper.getShortTitle(mContext)) ?
                UpdatePrefHelper.getShortTitle(mContext) : mContext.getString(R.string.title_force_update_notify);
        String message = !TextUtils.isEmpty(UpdatePrefHelper.getShortMessage(mContext)) ?
                UpdatePrefHelper.getShortMessage(mContext) : mContext.getString(R.string.message_force_update_notify);
        String tickerText = !TextUtils.isEmpty(UpdatePrefHelper.getShortTitle(mContext)) ?
                UpdatePrefHelper.getShortTitle(mContext) : mContext.getString(R.string.title_force_update_notify);

        // Ongoing true keeps it from being swiped away, while auto-cancel still removes it on tap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_FORCE);
        builder.setContentTitle(title)
                .setContentText(message)
                .setTicker(tickerText)
                .setSmallIcon(R.drawable.noti_event_info)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0);

        return builder.build();
    }

    /**
     * Creating update notification and schedule repeat notification
     */
    private Notification getNotification() {
        //tap notification intent
        Intent selectIntent = new Intent(mContext, NotificationBehaviorReceiver.class);
        Bundle byTapOption = new Bundle();
        byTapOption.putBoolean("update_noti_action_tap_key", true);
        selectIntent.putExtras(byTapOption);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same receiver and
        // request code, so the tap always carries the current extras.
        PendingIntent pendingTapIntent = PendingIntent.getBroadcast(mContext, 3,
                selectIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        //download via website
        Intent selectWebsiteIntent = new Intent(mContext, NotificationBehaviorReceiver.class);
        Bundle byWebsiteOption = new Bundle();
        byWebsiteOption.putBoolean("update_noti_action_tap_key", true);
        byWebsiteOption.putBoolean("update_noti_via_website_key", true);
        selectWebsiteIntent.putExtras(byWebsiteOption);
        PendingIntent.getBroadcast(mContext, 4,
                selectWebsiteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification result;
        // The cached update type picks the force or regular builder; any value other than FORCE
        // gets the regular one.
        if (UpdatePrefHelper.getUpdateType(mContext).equals(UpdateInfoResponse.UpdateType.FORCE.getValue())) {
            result = createForceNotification(pendingTapIntent);
        } else {
            result = createRegularNotification(pendingTapIntent);
        }
        return result;
    }

    /**
     * Builds a notification with fixed texts that opens ParseNotifyActivity, and returns null if
     * building throws.
     */
    private Notification getNotificationOld() {
        Notification result = null;
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

            // Random request codes give each call a separate PendingIntent instead of updating a
            // shared one.
            Random rand = new Random();
            int what = rand.nextInt();
            int deleteWhat = rand.nextInt();

            String packageName = mContext.getPackageName();

            Intent buildIntent = new Intent(mContext, ParseNotifyManager.ParseNotifyActivity.class);
            buildIntent.putExtra("com.peldetia.android.cafe.manager.ParseNotifyActivity.MSG_CODE", 6/*msgCode*/);
            buildIntent.putExtra("com.peldetia.android.cafe.manager.ParseNotifyActivity.TITLE", "MenuPad version");
            buildIntent.putExtra("com.peldetia.android.cafe.manager.ParseNotifyActivity.MESSAGE", "There is newer version of MenuPad available.");
            buildIntent.putExtra("com.peldetia.android.cafe.manager.ParseNotifyActivity.LINK", "https://www.menupad.example/");
            buildIntent.putExtra("com.peldetia.android.cafe.manager.ParseNotifyActivity.IMAGE_URL", "");
            buildIntent.setPackage(packageName);

            Intent deleteIntent = new Intent("com.parse.push.intent.DELETE");
            deleteIntent.setPackage(packageName);

            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, what, buildIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent.getBroadcast(mContext, deleteWhat, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String tickerText = "MenuPad new version";

            builder.setContentTitle("MenuPad version")
                    .setContentText("There is newer version of MenuPad available.")
                    .setTicker(tickerText)
                    .setSmallIcon(R.drawable.noti_event_info)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOngoing(true);

            result = builder.build();
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * A null notification is ignored.
     */
    private void showNotification(Notification notification) {
        if (notification != null) {
            // A fixed id makes each new update notification replace the previous one.
            final int notificationId = 1;
            NotificationManager notificationManager = (NotificationManager)
                    mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                notificationManager.notify(notificationId, notification);
            } catch (SecurityException e) {
                // retry with plain defaults
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                notificationManager.notify(notificationId, notification);
            }
        }
    }

    /**
     * Store-check results are ignored; the store is chosen directly in execute.
     */
    @Override
    public void onCheckStoreAlready(boolean result) {

    }
}
