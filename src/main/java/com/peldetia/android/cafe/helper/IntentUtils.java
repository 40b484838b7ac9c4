package com.peldetia.android.cafe.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.peldetia.android.R;

public final class IntentUtils {

	private static final String TAG = "IntentUtils";

	/**
	 * The app's version name, or an empty string when the package cannot be read.
	 */
	public static String getVersionName(Context context) {
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return versionName == null ? "" : versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getVersionName", e);
			return "";
		}
	}

	/**
	 * Opens the system settings page of this app, where the user can clear its data or force it to
	 * stop.
	 */
	public static void launchAppDetailsIntent(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "launchAppDetailsIntent", e);
		}
	}

	/**
	 * Opens the inbox of an email app so the user can read a verification mail. With several email
	 * apps the system lets the user pick one; with none, nothing opens and a toast says so.
	 */
	public static void openEmailApps(Activity activity) {
		Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "openEmailApps", e);
			AlertUtils.showToast(activity, R.string.msg_no_email_app);
		}
	}
}
