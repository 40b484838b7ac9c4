/*
 * Keeps an ordered list of live activities through the application's lifecycle callbacks, so other
 * code can ask for the top activity or the one beneath it. Newly created activities that implement
 * the permission-checker interface are also asked for their permissions. Entries are added on
 * creation and removed on destruction, and the other lifecycle events are ignored.
 */
package com.peldetia.android.cafe.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.peldetia.android.cafe.permissions.PermissionsDispatcher;

import java.util.ArrayList;
import java.util.List;

public class ActivityManager implements Application.ActivityLifecycleCallbacks {
    private List<Activity> activities = new ArrayList<Activity>();

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        activities.add(activity);
        startPermissionChecking(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    private void startPermissionChecking(Activity activity) {
        if (activity instanceof PermissionsDispatcher.IPermissionChecker) {
            ((PermissionsDispatcher.IPermissionChecker) activity).askPermissions();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * Returns the most recently created activity still alive, or null when none is tracked; e.g.
     * after A then B are created it returns B, and once B is destroyed it returns A.
     */
    public Activity getCurrentActivity() {

        try {
            int size = activities.size();
            if (size > 0) {
                return activities.get(size - 1);
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Looks one step further back in the same list: with A then B alive it returns A, and with
     * only one activity it returns null.
     */
    public Activity getCallingActivity() {

        try {
            int size = activities.size();
            if (size > 1) {
                return activities.get(size - 2);
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }
}
