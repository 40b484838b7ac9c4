/*
 * Runs when the install notification is tapped. A retry intent hands its "url" extra to the SDK
 * UI's updateApk with the debug flag; otherwise the saved APK path is checked like in the
 * unknown-source flow, and the install only starts when the version taken from the file name is
 * higher than the stored app version code.
 */
package com.peldetia.android.cafe.updateApp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.peldetia.android.cafe.updateApp.task.InstallApkNoti;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

public class InstallApkFromNotiTapReceiver extends BroadcastReceiver {


    public void onReceive(Context context, Intent intent) {
        String filePath;
		if(intent.getBooleanExtra("isRetry",false)){
			String lateststr=intent.getStringExtra("url");
			DishManager.getInstance().getUI().updateApk(PrefManager.isDebug(),context, lateststr);

		}else{

			filePath = intent.getStringExtra("update_saved_path_apk_key");
			System.out.println("====filePath"+filePath);
			InstallApkNoti installApk = new InstallApkNoti(context);
			// When unknown sources are off, the notification is posted again so the user can come
			// back after changing the setting.
			if (!installApk.checkUnknownSourceEnable(filePath)) {

				installApk.initInstallApkNotification(filePath);
				Intent disIntent = new Intent(
						android.provider.Settings.ACTION_SECURITY_SETTINGS);
				disIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(disIntent);
			} else {
				// the apk file name is its version code, e.g. ".../123.apk"
				String s = filePath.substring(filePath.lastIndexOf('/'),
						filePath.length()).replace(".apk", "");
				// Example: ".../123.apk" gives "/123" after the replace, then "123", so
				// versionUpdate is 123. Long.parseLong throws NumberFormatException if the name is
				// not all digits.
				long versionUpdate = Long.parseLong(s.substring(1));
				int version = PrefManager.getAppVerCode();
				// Equal or lower versions are refused with a toast; for example 123 against 123
				// does not install.
				if (versionUpdate>version) {
					installApk.executeInstall(filePath, false, true);
				}
				else {
					Toast.makeText(context,
							"Can not install apk due to lower version",
							Toast.LENGTH_LONG).show();
				}
			}
		}
    }

}
