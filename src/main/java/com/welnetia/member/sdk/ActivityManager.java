/*
 * Keeps a creation-ordered list of live activities by adding each one when it is created and
 * removing it when it is destroyed. The last entry is therefore the newest surviving activity, and
 * the entry before it is the one created just before.
 */
package com.welnetia.member.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ActivityManager implements Application.ActivityLifecycleCallbacks {

    /**
     * Ordered oldest to newest by creation, not by which activity is currently in front.
     */
    private List<Activity> activities = new ArrayList<>();

    public ActivityManager() {}

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    public Activity getCurrentActivity() {
        int size = activities.size();
        if (size > 0) {
            return activities.get(size - 1);
        }
        return null;
    }

    /**
     * With A created and then B, this returns A. Once B is destroyed only A remains, so it returns
     * null.
     */
    public Activity getCallingActivity() {
        int size = activities.size();
        if (size > 1) {
            return activities.get(size - 2);
        }
        return null;
    }
}
