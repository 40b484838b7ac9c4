/*
 * Downloads an APK over HTTP GET in an AsyncTask and mirrors its state in one notification with id
 * 11. onPreExecute posts the starting notification on the UI thread. doInBackground streams the
 * response into a timestamp-named file in the public Downloads directory and publishes whole
 * percentages, which onProgressUpdate turns back into progress bar updates. On success the
 * notification becomes a tap-to-install prompt that broadcasts the saved path, and on any
 * exception it switches to a failed state. executeInstall builds, and can optionally start, the
 * system install intent for a saved APK.
 */
package com.peldetia.android.cafe.updateApp.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.peldetia.android.R;
import com.peldetia.android.cafe.updateApp.receiver.InstallApkFromNotiTapReceiver;
import com.peldetia.android.cafe.updateApp.tracking.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class DownloadFile extends AsyncTask<String, String, String> {

    /**
     * Every notification posted through this manager uses id 11, so each post replaces the one
     * before.
     */
    private NotificationManager mNotifyManager;
    private Context mContext;
    private NotificationCompat.Builder mBuilder;
    public static final String TAG = DownloadFile.class.getSimpleName();
    /**
     * Absolute path of the downloaded file, set after the copy loop completes and read by
     * finishDownloadNotification for the install broadcast.
     */
    private String filepath;

    /**
     * Cancels every notification this app has posted, so no stale progress or install prompt stays
     * beside the new download notice.
     */
    public DownloadFile(Context con) {
        this.mContext = con;
        mNotifyManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancelAll();

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so mBuilder exists before any progress
        // update or the error branch uses it.
        initDownloadNotification();

    }

    @Override
    protected String doInBackground(String... f_url) {
        try {
            Log.d("==a", f_url[0]);
            // Only the first argument is used as the download URL.
            URL url = new URL(f_url[0]);
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);

            // connect
            urlConnection.connect();

            // set the path where we want to save the file
            File SDCardRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            //create a new file, to save the downloaded file
            File file = new File(SDCardRoot, System.currentTimeMillis() + ".apk");
            try (FileOutputStream fileOutput = new FileOutputStream(file);
            // Stream used for reading the data from the internet
            InputStream inputStream = urlConnection.getInputStream()) {

            // this is the total size of the file which we are downloading
            long totalSize = urlConnection.getContentLength();

            // create a buffer...
            byte[] buffer = new byte[16384];
            int bufferLength = 0;


            long total = 0;

            // read returns -1 at end of stream; the loop also stops on a zero-byte read.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
                total += bufferLength;

                if (totalSize > 0) {
                    // The float result is truncated: 4096 of 16384 bytes gives 0.25 * 100 = 25,
                    // published as the string "25".
                    publishProgress(String.valueOf((int) ((float) total / totalSize * 100f)));
                }
            }
            // close the output stream when complete //
            fileOutput.close();
            } finally {
                // Runs whether the copy succeeded or threw, after try-with-resources has closed
                // both streams.
                urlConnection.disconnect();
            }
            // Reached only when the copy finished without an exception.
            filepath = file.getAbsolutePath();
            finishDownloadNotification();

            Log.v(TAG, "downloading finished");
        } catch (Exception e) {
            // A bad URL, an I/O error or any other exception lands here; the bar is removed and id
            // 11 is reused, so the in-progress notice becomes a failure notice.
            Log.v(TAG, "exception in downloadData");
            e.printStackTrace();
            mBuilder.setProgress(0, 0, false);
            mBuilder.setOngoing(false);
            mBuilder.setContentText("Download Failed");
            mNotifyManager.notify(11, mBuilder.build());
        }
        // The result is always null; the outcome is reported only through the notification.
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        System.out.println("======" + Integer.parseInt(values[0]));
        // values[0] is the percentage string published from doInBackground.
        updateDownloadNotification(Integer.parseInt(values[0]));

    }

    @Override
    protected void onPostExecute(String unused) {
        super.onPostExecute(unused);

    }

    /**
     * Initialize notification for downloading.
     */
    private void initDownloadNotification() {
        String CHANNEL_ID = "123";
        mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
        // Ongoing and not auto-cancelled, so the notice stays while downloading; the determinate
        // bar starts at 0 of 100.
        mBuilder.setContentTitle("Menuly Download")
                .setSmallIcon(R.drawable.noti_event_info)
                .setContentText(mContext.getString(R.string.download_in_progress))
                .setDefaults(Notification.DEFAULT_ALL)
                .setOngoing(true)
                .setContentIntent(null)
                .setAutoCancel(false)
                .setProgress(100, 0, false);
        mNotifyManager.notify(11, mBuilder.build());
    }

    /**
     * Update notification for download.
     */
    private void updateDownloadNotification(int progress) {
        // progress runs from 0 to 100, matching the max set in initDownloadNotification.
        mBuilder.setProgress(100, progress, false);
        Notification notification = mBuilder.build();
        mNotifyManager.notify(11, notification);
    }

    /**
     * Finish download.
     */
    private void finishDownloadNotification() {

        // A tap broadcasts the saved APK path to InstallApkFromNotiTapReceiver under the key
        // "update_saved_path_apk_key".
        Intent intent = new Intent(mContext, InstallApkFromNotiTapReceiver.class);
        intent.putExtra("update_saved_path_apk_key", filepath);
        // FLAG_CANCEL_CURRENT discards an earlier matching PendingIntent with request code 6, so
        // the extra always holds this download's path.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 6, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // When the loop is finished, updates the notification
        mBuilder.setProgress(0, 0, false);
        mBuilder.setContentTitle("Click to Install");
        mBuilder.setContentText("Download Complete");
        mBuilder.setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();
        mNotifyManager.notify(11, notification);
    }

    /**
     * Returns null for a null or empty path; otherwise returns the ACTION_VIEW install intent,
     * which is started only when doExecute is true.
     */
    public Intent executeInstall(String filePath,boolean forceToInstall, boolean doExecute) {
        String methodName = "executeInstall";
        Logging.writeLog(TAG, methodName);
        if (!TextUtils.isEmpty(filePath)) {
            Logging.writeLog(TAG, "filePath:" + filePath);
            Intent promptInstall = new Intent(Intent.ACTION_VIEW);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 a file URI may not be handed to another app, so the APK is exposed
                // through the FileProvider authority, which must be configured for the file's
                // location.
                Uri apkURI = FileProvider.getUriForFile(
                        mContext, "com.peldetia.android.fileprovider", new File(filePath));
                promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The context may not be an Activity, so starting an activity from it needs a new
                // task.
                promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                promptInstall.setDataAndType(apkURI,
                    "application/vnd.android.package-archive");

                // Each activity that can handle the install intent gets explicit read and write
                // grants on the URI.
                List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(promptInstall, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    mContext.grantUriPermission(packageName, apkURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else {
                // Below API 24 a plain file URI is accepted.
                promptInstall = new Intent(Intent.ACTION_VIEW);
                promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                promptInstall.setDataAndType(Uri.fromFile(new File(filePath)),
                        "application/vnd.android.package-archive");
            }
            if (doExecute) {
                mContext.startActivity(promptInstall);
            }
            return promptInstall;
        }
        return null;
    }

}
