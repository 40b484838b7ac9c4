/*
 * Downloads an APK on its own thread through InstallApkNoti, naming the file after the URL with a
 * fixed prefix removed; the returned path is discarded, so any next step comes from tapping the
 * finished or failed notification.
 */
package com.peldetia.android.cafe.updateApp.task;

import android.content.Context;
import android.text.TextUtils;

public class InstallApkTaskNotification extends Thread {

    public static final String TAG = InstallApkTaskNotification.class.getSimpleName();

    private Context mContext;
    private InstallApkNoti mInstallApk;
    private String mApkUrl = null;


    public InstallApkTaskNotification(Context context, String apkUrl) {
        mContext = context;
        this.mApkUrl = apkUrl;

        mInstallApk = new InstallApkNoti(mContext);
    }

    @Override
    public void run() {

        if (!TextUtils.isEmpty(mApkUrl)) {
            // Download APK file first
            String filename = mApkUrl.replace("https://www.menuly.example/apk/v","");
            mInstallApk.executeDownload(mApkUrl, filename);
        }
    }
}
