/*
 * Downloads an APK into the app's own external Downloads directory and drives one notification
 * through its life: started, in progress, then either tap-to-install or tap-to-retry.
 * executeDownload does blocking network I/O, so it must run off the main thread. It calls
 * initDownloadNotification, streams the file while updateDownloadNotification reposts only when
 * the whole percentage changes, and ends with finishDownloadNotification. checkUnknownSourceEnable
 * and executeInstall let a caller test the install setting and open the system installer, and two
 * further builders post prompts that hand the APK path to broadcast receivers. Every post uses the
 * same channel and id, so each replaces the last.
 */
package com.peldetia.android.cafe.updateApp.task;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.peldetia.android.R;
import com.peldetia.android.cafe.updateApp.receiver.EnableUnknownSourceReceiver;
import com.peldetia.android.cafe.updateApp.receiver.InstallApkFromNotiTapReceiver;
import com.peldetia.android.cafe.updateApp.tracking.Logging;
import com.welnetia.sdk.DishManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;

public class InstallApkNoti {

    public static final String TAG = InstallApkNoti.class.getSimpleName();
    /**
     * Last percentage posted; initDownloadNotification resets it to 0 so the first progress update
     * always differs.
     */
    int curProgress = 0;
    private Context mContext;
    private String path = null;

    public InstallApkNoti(Context context) {
        mContext = context;
    }

    /**
     * Returns the absolute path of the saved file, or null after any failure, in which case the
     * notification becomes a retry prompt carrying the original URL.
     */
    public String executeDownload(String filepath, String filename) {
        initDownloadNotification();
        try {
            URL url = new URL(filepath);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Requests an uncompressed body so the Content-Length, when sent, matches the bytes
            // read and the percentage can reach 100.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.setDoOutput(false);
            urlConnection.connect();

            // -1 when the length is unknown; updateDownloadNotification then shows an
            // indeterminate bar.
            long fileLength = urlConnection.getContentLength();
            File pdfFile = null;
            // App-specific external storage needs no storage permission; if getExternalFilesDir
            // returns null, the resulting exception falls into the last catch and shows the retry
            // prompt.
            File storageDir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
            // An existing file with the same name is overwritten.
            pdfFile = new File(storageDir, filename);
            FileOutputStream fileOutputStream = new FileOutputStream(pdfFile);
            InputStream inputStream = null;
            try {
                inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[16384];
                int bufferLength = 0;
                long total = 0;
                Log.d("===f", String.valueOf(fileLength));
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, bufferLength);
                    total += bufferLength;
                    // Called for every chunk; the method itself posts only on a change of
                    // percentage, so 16 KB reads do not flood the notification manager.
                    updateDownloadNotification(total, fileLength);

                }
            } finally {
                // Streams and connection are closed whether or not the copy threw; any exception
                // still reaches the catches below.
                fileOutputStream.close();
                if (inputStream != null) {
                    inputStream.close();
                }
                urlConnection.disconnect();
            }

            // Reached only when the copy loop ended without an exception.
            finishDownloadNotification(false, null, pdfFile.getAbsolutePath());


            return pdfFile.getAbsolutePath();


        } catch (MalformedURLException e) {
            // All three catches do the same thing: post the retry notification with the URL, then
            // fall through to return null.
            finishDownloadNotification(true, filepath, null);
        } catch (IOException e) {
            finishDownloadNotification(true, filepath, null);
        } catch (Exception e) {
            finishDownloadNotification(true, filepath, null);
        }
        return null;
    }


    public File getPrivateAlbumStorageDir(Context context, String albumName) {
        // Get the directory for the app's private pictures directory.
        File file = new File(context.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES), albumName);
        // mkdirs also returns false when the directory already exists, so this log line alone does
        // not mean the directory is missing.
        if (!file.mkdirs()) {
            Log.e("File", "Directory not created");
        }
        return file;
    }


    /**
     * Posts the starting notification with an empty determinate bar and resets curProgress;
     * exceptions are reported as error events rather than thrown, so a notification problem never
     * stops the download.
     */
    public void initDownloadNotification(){

        try {
            curProgress = 0;
            String CHANNEL_UPLOADING = "ChannelUploading";
            // This string is parsed to the notification id on each post; every method here uses
            // the same value, so all posts share one notification.
            String KEY_UPLOADING = "22334455";

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_UPLOADING)
                    .setSmallIcon(R.drawable.noti_event_info)
                    .setContentTitle(mContext.getString(R.string.noti_title_welnetia_download))
                    .setContentText(mContext.getString(R.string.noti_text_download_in_progress))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setProgress(100, 0, false);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
            notificationManager.notify(Integer.parseInt(KEY_UPLOADING), builder.build());
        } catch (Exception e) {
            DishManager.eventError(TAG, "uploadingNotificationStart encountered "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    public void updateDownloadNotification(double total, double fileLength){
        // Whole percentage, truncated: 8192 of 16384 bytes gives 819200 / 16384 = 50; with an
        // unknown length it is 0.
        int progress = fileLength > 0 ? (int) ((total * 100) / fileLength) : 0;
        // 0 is raised to 1 so the first call differs from the starting curProgress of 0 and is
        // posted; with an unknown length only that first update is ever shown.
        if (progress == 0) {
            progress = 1;
        }
        try {
            // Skips reposting while the percentage is unchanged, as when many chunks of a large
            // file all fall at 37%.
            if (curProgress != progress) {
                curProgress = progress;

                String CHANNEL_UPLOADING = "ChannelUploading";
                String KEY_UPLOADING = "22334455";
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_UPLOADING)
                        .setSmallIcon(R.drawable.noti_event_info)
                        .setContentTitle(mContext.getString(R.string.noti_text_download_in_progress))
                        .setContentText(formatFileSize((long) total) + (fileLength > 0 ? " / " + formatFileSize((long) fileLength) : ""))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setProgress(100, progress, fileLength <= 0);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
                notificationManager.notify(Integer.parseInt(KEY_UPLOADING), builder.build());
            }
        } catch (Exception e) {
            DishManager.eventError(TAG, "uploadNotificationProgress encountered "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Picks the largest unit whose value is strictly above 1: 1536 bytes gives kb 1.5 and "1.50
     * KB", while exactly 1024 bytes gives kb 1.0 and stays "1024.00 Bytes"; the decimal separator
     * follows the default locale.
     */
    private String formatFileSize(long size) {
        double fileSize = (double) size;
        double kb = fileSize / 1024;
        double mb = kb / 1024;
        double gb = mb / 1024;
        double tb = gb / 1024;

        DecimalFormat df = new DecimalFormat("0.00");
        if (tb > 1) {
            return df.format(tb).concat(" TB");
        } else if (gb > 1) {
            return df.format(gb).concat(" GB");
        } else if (mb > 1) {
            return df.format(mb).concat(" MB");
        } else if (kb > 1) {
            return df.format(kb).concat(" KB");
        } else {
            return df.format(fileSize).concat(" Bytes");
        }
    }

    /**
     * With isFalseDownload true it posts a retry prompt built from downloadURl, otherwise an
     * install prompt built from APKPath; each branch ignores the other argument.
     */
    private void finishDownloadNotification(boolean isFalseDownload, String downloadURl, String APKPath) {
        if (isFalseDownload) {

            Intent intent = new Intent(mContext, InstallApkFromNotiTapReceiver.class);
            intent.putExtra("isRetry", true);
            intent.putExtra("url", downloadURl);
            // Request code 5 with FLAG_CANCEL_CURRENT replaces any earlier matching broadcast, so
            // the extras always reflect this failure; initEnableUnknownSourceNotification uses the
            // same code and receiver.
            PendingIntent resultPendingIntent = PendingIntent.getBroadcast(
                    mContext, 5, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            String CHANNEL_UPLOADING = "ChannelUploading";
            String KEY_UPLOADING = "22334455";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_UPLOADING);

            builder.setContentTitle(mContext.getString(R.string.noti_download_failed_massage))
                    .setSmallIcon(R.drawable.noti_event_info)
                    .setContentText(mContext.getString(R.string.noti_text_cick_to_try_again))
                    .setContentIntent(resultPendingIntent)
                    .setOngoing(true)
                    .setAutoCancel(true);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
            notificationManager.notify(Integer.parseInt(KEY_UPLOADING), builder.build());

        } else {

            Intent intent = new Intent(mContext, InstallApkFromNotiTapReceiver.class);
            intent.putExtra("update_saved_path_apk_key", APKPath);
            // Request code 6 keeps this install broadcast apart from the code-5 broadcasts sent to
            // the same receiver.
            PendingIntent resultPendingIntent = PendingIntent.getBroadcast(
                    mContext, 6, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            String CHANNEL_UPLOADING = "ChannelUploading";
            String KEY_UPLOADING = "22334455";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_UPLOADING)
                    .setSmallIcon(R.drawable.noti_event_info)
                    .setContentTitle(mContext.getString(R.string.noti_click_to_install))
                    .setContentText(mContext.getString(R.string.noti_download_complete))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(resultPendingIntent)
                    .setProgress(100, 100, false);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
            notificationManager.notify(Integer.parseInt(KEY_UPLOADING), builder.build());
        }
    }

    /**
     * Handle enable unknown source
     * @param filePath The APK path
     * @return true: ok
     *         false: cannot install
     */
    public boolean checkUnknownSourceEnable(String filePath) {
        // Reads INSTALL_NON_MARKET_APPS, where 1 means enabled; for any other value a notification
        // carrying the path is posted and false is returned.
        try {
            boolean enabled = Settings.Secure.getInt(mContext.getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
            if (enabled) {
                Logging.writeLog(TAG, "Unknown source allow: true");
                return true;
            } else {
                initEnableUnknownSourceNotification(filePath);
            }
        } catch (Settings.SettingNotFoundException e) {
            // When the setting does not exist no notification is posted, and the method still
            // returns false.
            e.printStackTrace();
        }

        Logging.writeLog(TAG, "Unknown source allow: false");
        return false;
    }

    /**
     * Returns null for a null or empty path; otherwise returns the ACTION_VIEW install intent,
     * which is started only when doExecute is true.
     */
    public Intent executeInstall(String filePath, boolean forceToInstall, boolean doExecute) {
        String methodName = "executeInstall";
        Logging.writeLog(TAG, methodName);
        if (!TextUtils.isEmpty(filePath)) {
            Logging.writeLog(TAG, "filePath:" + filePath);
            Intent promptInstall = new Intent(Intent.ACTION_VIEW);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 a file URI may not leave the app, so the APK is shared through the
                // FileProvider authority, which must cover the directory where executeDownload
                // saves.
                Uri apkURI = FileProvider.getUriForFile(
                        mContext, "com.peldetia.android.fileprovider", new File(filePath));
                promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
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

    /**
     * Build notification for enable unknown source
     * @param filePath The APK path
     */
    private void initEnableUnknownSourceNotification(String filePath) {
        // A tap broadcasts the APK path to InstallApkFromNotiTapReceiver under request code 5,
        // replacing any pending retry broadcast built with that code.
        String CHANNEL_UPLOADING = "ChannelUploading";
        String KEY_UPLOADING = "22334455";

        Intent intent = new Intent(mContext, InstallApkFromNotiTapReceiver.class);
        intent.putExtra("update_saved_path_apk_key", filePath);
        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(
                mContext, 5, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_UPLOADING);
        builder.setContentTitle(this.mContext.getString(R.string.noti_enable_unknown_source))
                .setSmallIcon(R.drawable.noti_event_info)
                .setContentText(this.mContext.getString(R.string.noti_download_finished))
                .setContentIntent(resultPendingIntent)
                .setTicker(this.mContext.getString(R.string.enable_unknown_source))
                .setOngoing(true)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        notificationManager.notify(Integer.parseInt(KEY_UPLOADING), builder.build());
    }

    /**
     * Posts an install prompt whose tap broadcasts the APK path to EnableUnknownSourceReceiver
     * under request code 6; it replaces whatever is shown under the shared id.
     */
    public void initInstallApkNotification(String filePath) {
        String CHANNEL_UPLOADING = "ChannelUploading";
        String KEY_UPLOADING = "22334455";

        Intent intent = new Intent(mContext, EnableUnknownSourceReceiver.class);
        intent.putExtra("update_saved_path_apk_key", filePath);
        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(
                mContext, 6, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_UPLOADING);

        builder.setContentTitle(this.mContext.getString(R.string.updating))
                .setSmallIcon(R.drawable.noti_event_info)
                .setContentText(this.mContext.getString(R.string.install_apk))
                .setContentIntent(resultPendingIntent)
                .setTicker(this.mContext.getString(R.string.install_apk))
                .setOngoing(true)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        notificationManager.notify(Integer.parseInt(KEY_UPLOADING), builder.build());
    }
}
