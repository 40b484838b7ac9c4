/*
 * Application class that installs a crash handler and then initializes the app's shared services
 * at process start. The handler records the crash in preferences, tries to relaunch the Cafe
 * activity in a fresh task from the activity currently in front, and then exits the process.
 * Initialization registers an ActivityManager for activity lifecycle callbacks, which later
 * answers getCurrentActivity and getCallingActivity. It then starts the member database, crash
 * reporting, cloud migration, analytics, Facebook login support and the tutorial checklist, in
 * that order.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.peldetia.android.cafe.manager.ActivityManager;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.sampleMenu.TutorialCheckListHelper;
import com.welnetia.member.sdk.dao.DaoManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.ParseFacebookUtils;

public class WelneTia extends Application {
    static final String TAG = "WelneTia";
    private ActivityManager activityManager;

    @Override
    public void onCreate() {
        // Installed before the other setup steps; it replaces the default handler without chaining
        // to it, so an uncaught exception always ends in the exit call below.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                PrefManager.setIsAppCrash(getApplicationContext(),true);
                PrefManager.setCrashReportDetails(getApplicationContext(),thread,exception);
                try {
                    // Any exception while relaunching is swallowed so the crash record is still
                    // followed by the process exit.
                    Intent intent = new Intent(getCurrentActivity(), Cafe.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getCurrentActivity().startActivity(intent);
                }catch (Exception ex){
                }
                Runtime.getRuntime().exit(0);
            }
        });
        // All setup steps share one try block: the first step that throws skips every step after
        // it, and the error is only logged.
        try {
            activityManager = new ActivityManager();
            registerActivityLifecycleCallbacks(activityManager);
            // the member screens' local database (MemberApp does this in the member app)
            DaoManager.initialize(this);

            Log.d(TAG, "Crashlytics");
            FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
            if (instance != null) {
                instance.setCrashlyticsCollectionEnabled(true);
            }

            Log.d(TAG, "Parse Server");
            DishManager.startMigrationCloud(this);

            Log.d(TAG, "Google Analytic");
            AnalyticsManager.initialize(this);

            Log.d(TAG, "ParseFacebookUtils");
            ParseFacebookUtils.initialize(this);

            TutorialCheckListHelper.init(this);
        } catch (Exception e) {
            Log.d(TAG, "Encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        super.onCreate();
    }

    /**
     * Installs MultiDex support.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Runs after super because MultiDex needs the attached base context, and before onCreate
        // so classes in secondary dex files can load there.
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "onTerminate");

    }

    /**
     * Method to get current activity
     */
    public Activity getCurrentActivity(){
        return activityManager.getCurrentActivity();
    }

    public Activity getCallingActivity(){
        return activityManager.getCallingActivity();
    }
}
