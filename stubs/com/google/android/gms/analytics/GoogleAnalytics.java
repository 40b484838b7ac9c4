// Stand-in for Google Analytics v4 (com.google.android.gms.analytics, not served here): only the
// members this app calls. No analytics service is reachable: trackers keep their hits in memory
// and dispatching sends nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context == null ? null : context.getApplicationContext());
        }
        return instance;
    }

    /** The configuration resource id is kept with the tracker; it is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }

    /** There is no service to dispatch to, so queued hits stay on their trackers. */
    public void dispatchLocalHits() {
        Log.d(TAG, "dispatchLocalHits: analytics service not available, hits kept locally");
    }

    public void reportActivityStart(Activity activity) {
        Log.d(TAG, "activity start: " + (activity == null ? null : activity.getClass().getSimpleName()));
    }

    public void reportActivityStop(Activity activity) {
        Log.d(TAG, "activity stop: " + (activity == null ? null : activity.getClass().getSimpleName()));
    }
}
