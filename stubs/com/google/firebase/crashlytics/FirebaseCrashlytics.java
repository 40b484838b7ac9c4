// Stand-in for Firebase Crashlytics (not served here): only the members this app calls.
// Nothing is sent anywhere; log lines and recorded exceptions are kept in memory (the most
// recent ones) and echoed to logcat while collection is enabled.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final int MAX_KEPT = 200;
    private static FirebaseCrashlytics instance;

    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();
    private boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void log(String message) {
        if (!collectionEnabled) {
            return;
        }
        keep(logs, message);
        Log.d(TAG, String.valueOf(message));
    }

    public synchronized void recordException(Throwable throwable) {
        if (!collectionEnabled || throwable == null) {
            return;
        }
        keep(exceptions, throwable);
        Log.w(TAG, "non-fatal exception recorded", throwable);
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    private static <T> void keep(List<T> list, T item) {
        if (list.size() >= MAX_KEPT) {
            list.remove(0);
        }
        list.add(item);
    }
}
