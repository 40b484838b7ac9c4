/*
 * Handles a request to install a downloaded APK whose path comes in the intent. If InstallApk
 * reports unknown sources are not enabled for that file, it posts the install notification again
 * and opens the system security settings; otherwise it starts the install.
 */
package com.peldetia.android.cafe.updateApp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldetia.android.cafe.updateApp.business.InstallApk;

public class EnableUnknownSourceReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        String filePath = intent.getStringExtra("update_saved_path_apk_key");
        InstallApk installApk = new InstallApk(context);
        if(!installApk.checkUnknownSourceEnable(filePath)) {
            installApk.initInstallApkNotification(filePath);
            Intent disIntent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            disIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(disIntent);
        } else {
            installApk.executeInstall(filePath, false, true);
        }
    }
}
