/*
 * Application entry point that starts activity tracking, then configures the cloud backend and the
 * local database when the process starts, and exposes the tracked activities.
 */
package com.welnetia.member.sdk;

import android.app.Activity;
import androidx.multidex.MultiDexApplication;

import com.welnetia.member.sdk.dao.DaoManager;

public class MemberApp extends MultiDexApplication {

    private ActivityManager activityManager;

    @Override
    public void onCreate() {
        super.onCreate();

        activityManager = new ActivityManager();
        registerActivityLifecycleCallbacks(activityManager);

        // Always uses the DEV keys.
        Cloud.init(this, Cloud.Type.DEV);

        DaoManager.initialize(this);
    }

    public Activity getCurrentActivity() {
        return activityManager.getCurrentActivity();
    }

    public Activity getCallingActivity() {
        return activityManager.getCallingActivity();
    }
}
