package com.peldetia.android.cafe.helper;

import android.util.Log;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.welnetia.sdk.cloud.CloudManager;

public final class InstallationHelper {

	private static final String TAG = "InstallationHelper";

	/**
	 * Links this device's installation record to the signed-in cloud user and stores whether that
	 * user's email is verified, the same "eVerified" flag the email check writes. With no user the
	 * link is removed. The save runs in the background and a failure is only logged.
	 */
	public static void update(CloudManager cloudManager) {
		if (cloudManager == null) {
			return;
		}
		try {
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
			if (installation == null) {
				return;
			}
			ParseUser user = cloudManager.getCurrentUser();
			if (user != null) {
				installation.put("user", user);
			} else {
				installation.remove("user");
			}
			installation.put("eVerified", cloudManager.isUserEmailVerified());
			installation.saveInBackground();
		} catch (Exception e) {
			Log.e(TAG, "update", e);
		}
	}
}
