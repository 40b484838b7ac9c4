/*
 * Reads the APK download URL and the website URL from the intent and passes both to a new
 * InstallApkTask, which it starts.
 */
package com.peldetia.android.cafe.updateApp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldetia.android.cafe.updateApp.task.InstallApkTask;

public class UpdateDirectlyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String downloadApkUrl = intent.getStringExtra("update_download_apk_url_key");
        String websiteUrl = intent.getStringExtra("update_website_url_key");
        new InstallApkTask(context, downloadApkUrl, websiteUrl).start();
    }
}
