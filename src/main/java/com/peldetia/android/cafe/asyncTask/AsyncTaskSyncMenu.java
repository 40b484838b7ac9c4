/*
 * Checks the controller's menu version and, when the local menu is missing, outdated or a clear is
 * forced, downloads and imports a menu zip behind a modal progress dialog. onPreExecute shows the
 * dialog, doInBackground runs syncMenu only when the connection handler is a Client, and syncMenu
 * returns null on success or a user-facing message on failure. onPostExecute turns that result
 * into a toast and a listener callback. Download progress comes through the inner
 * OnProgressListener, is throttled in updateDownloadProgress and reaches the dialog through
 * publishProgress and onProgressUpdate. isReceiverActive and upToDate are set during syncMenu and
 * read afterwards in onPostExecute.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnProgressListener;
import com.welnetia.sdk.helper.FileHelper;
import com.welnetia.sdk.network.Client;
import com.welnetia.sdk.setting.PrefManager;

import java.io.File;
import java.text.NumberFormat;

public class AsyncTaskSyncMenu extends AsyncTask<String, String, String> {

    private ProgressDialog dialog;
    Activity activity;
    boolean force;
    /**
     * Holds whether the receiver was running before syncMenu suspended it. onPostExecute resumes
     * the receiver only on the failure path, and only when this is true.
     */
    boolean isReceiverActive = false;
    /**
     * Set only when the local version matches the controller's. Without a listener, it picks the
     * "menu updated" toast instead of resetAfterMenuUpdate.
     */
    boolean upToDate = false;
    DishManager manager;
    /**
     * Created on the first progress callback and reused after that.
     */
    NumberFormat percentFormat = null;
    /**
     * Starting at 0 means the first progress callback always gets published.
     */
    long prevUpdateTime = 0;
    OnCompleteListener onCompleteListener;
    OnProgressListener progressListener;

    public AsyncTaskSyncMenu(Activity activity, DishManager manager, OnCompleteListener onCompleteListener, boolean force) {
        this.activity = activity;
        this.manager = manager;
        this.force = force;
        this.onCompleteListener = onCompleteListener;

        // Only the byte-count callback drives the dialog. Text progress from the download is
        // dropped.
        this.progressListener = new OnProgressListener() {
            @Override
            public void notifyProgress(String str) {

            }

            @Override
            public void notifyProgress(int done, int total) {
                updateDownloadProgress(done, total);
            }
        };

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.progress_check_controller));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        dialog.setMessage(values[0]);
        super.onProgressUpdate(values);
    }

    /**
     * Publishes at most one message per second and drops callbacks that arrive 1000 ms or less
     * after the last one. For example, done=512000 and total=1024000 shows 50% beside the total
     * formatted as a short file size.
     */
    public void updateDownloadProgress(int done, int total) {
        String currentPercentage;
        if (percentFormat == null) {
            percentFormat = NumberFormat.getPercentInstance();
            percentFormat.setMaximumFractionDigits(2);
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime - prevUpdateTime > 1000) {
            prevUpdateTime = currentTime;
            currentPercentage = percentFormat.format((double) done / (double) total);
            String totalSize = Formatter.formatShortFileSize(activity, total);
            publishProgress(activity.getString(R.string.progress_downloading_menu, currentPercentage, totalSize));
        }
    }

    /**
     * localClear forces a download whenever the controller answers. Otherwise a download happens
     * only when the local dish list is empty or null, or the stored version differs from the
     * controller's.
     */
    private String syncMenu(boolean localClear) {
        Client cl = (Client) manager.getConnectionManager().getHandler();
        int appMenuVer = PrefManager.getMenuVer(activity);
        int serverMenuVer;
        if (!localClear) {
            serverMenuVer = cl.getMenuVerFromController();
            // A controller version of zero or below is treated as no reachable controller, and
            // nothing is changed locally.
            if (serverMenuVer <= 0) {
                return activity.getString(R.string.progress_controller_not_found);
            } else if (manager.listDish() == null || manager.listDish().size() == 0 || appMenuVer != serverMenuVer) {
                appMenuVer = -1;//menu is missing locally or outdated, request to download menu zip again
            }

        } else {
            serverMenuVer = cl.getMenuVerFromController();
            if (serverMenuVer <= 0) {
                return activity.getString(R.string.progress_controller_not_found);
            }
            // A forced clear always downloads once a valid server version is known.
            appMenuVer = -1;
        }
        if (appMenuVer <= 0) {
            try {
                // Captured before suspending so onPostExecute can restore the receiver's earlier
                // state.
                isReceiverActive = manager.getConnectionManager().isReceiverActive();
                manager.getConnectionManager().suspendReceiver();
                // Stores -1 before the download. If the download or import then fails, the
                // mismatch makes the next sync download again.
                PrefManager.setMenuVer(activity, appMenuVer);

                publishProgress(activity.getString(R.string.progress_controller_prepare));
                long syncTime = System.currentTimeMillis();
                // The timestamp gives each run its own file name. The delete only clears a
                // leftover with the same name.
                File file = new File(activity.getCacheDir(), "fz_backup_" + syncTime + ".zip");
                if (file.exists()) {
                    file.delete();
                }
                // A null return means the download failed. The partial file is removed and the
                // message goes back as the result.
                File menuZipFile = cl.getMenuZipFileV2(file, localClear, this.progressListener);
                if (menuZipFile == null) {
                    if (file.exists()) {
                        file.delete();
                    }
                    DishManager.eventError("MenuManager",
                            "Error occurred while downloading the Menu V2");
                    return "Error occurred while downloading the Menu V2";
                }

                publishProgress(activity.getString(R.string.progress_unpack_menu));
                boolean result = FileHelper.importAppDataV2(activity, menuZipFile.getAbsolutePath(), true);
                if (!result) {
                    if (menuZipFile.exists()) {
                        menuZipFile.delete();
                    }
                    DishManager.eventError("MenuManager",
                            "Error occurred while extracting the Menu V2");
                    return activity.getString(R.string.import_demo_error_import);
                } else {
                    // if no error occurred during unpack process
                    publishProgress(activity.getString(R.string.progress_reset_menu));
                    // With a listener present the reset runs here. Without one, onPostExecute
                    // calls resetAfterMenuUpdate instead.
                    if (onCompleteListener != null) {
                        manager.reset(false, false, false);
                    }

                    if (syncTime > 0) {
                        //update the shared preference
                        PrefManager.setClientLastSyncTime(activity, syncTime);
                    }
                    PrefManager.setAutoClean(activity, 0);
                    // The controller's version is saved only after a successful import, replacing
                    // the -1 written earlier.
                    PrefManager.setMenuVer(activity, serverMenuVer);
                    DishManager.eventInfo("MenuManager", "Menu is updated to Ver " + serverMenuVer);
                }
            } finally {
                // Runs on every path after the download starts, success or failure, and clears the
                // cache directory that holds the zip.
                FileHelper.clearCacheDir(activity);
            }

        } else {
            // The local menu matches the controller's version, so nothing needs to be downloaded.
            DishManager.eventInfo("MenuManager", "Menu is up to date at Ver " + serverMenuVer);
            upToDate = true;

        }
        return null;
    }

    @Override
    protected String doInBackground(String... params) {
        // syncMenu casts the handler to Client, so any other handler type returns the "client not
        // ready" message without touching the menu.
        if (manager.getConnectionManager().getHandler() instanceof Client) {
            return syncMenu(force);
        }
        return activity.getString(R.string.progress_client_not_ready);
    }

    @Override
    protected void onPostExecute(String result) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // A non-empty result always means failure. The receiver is resumed only on this path.
        if (!TextUtils.isEmpty(result)) {
            if (isReceiverActive) {
                manager.getConnectionManager().resumeReceiver();
            }
            AlertUtils.showToast(activity, result);
            if (onCompleteListener != null) {
                onCompleteListener.notifyFailure();
            }
        } else {
            // Without a listener, the reset is handed to resetAfterMenuUpdate; a menu that was
            // already up to date needs no reset.
            if (onCompleteListener == null) {
                if (upToDate)
                    AlertUtils.showToast(activity, activity.getString(R.string.msg_menu_updated,
                            Integer.toString(PrefManager.getMenuVer(activity))));
                else
                    AlertUtils.resetAfterMenuUpdate(activity);
            } else {
                // Shows the version that syncMenu stored, which is the controller's version after
                // a download.
                AlertUtils.showToast(activity,
                        activity.getString(R.string.msg_update_menu,
                                Integer.valueOf(PrefManager.getMenuVer(activity))));
                if (manager != null) {
                    manager.notifyNetworkObserver(null);
                }
                if (onCompleteListener != null) {
                    onCompleteListener.notifySuccess();
                }
            }
        }
        super.onPostExecute(result);
    }

}
