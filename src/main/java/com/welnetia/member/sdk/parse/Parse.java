package com.welnetia.member.sdk.parse;

import android.content.Context;

/**
 * Static entry points of the Parse SDK, passed straight to com.parse.Parse.
 */
public final class Parse {

    private Parse() {
    }

    /**
     * Must run before initialize.
     */
    public static void enableLocalDatastore(Context context) {
        com.parse.Parse.enableLocalDatastore(context);
    }

    public static void initialize(Context context, String applicationId, String clientKey) {
        com.parse.Parse.initialize(context, applicationId, clientKey);
    }

    /**
     * Takes the android.util.Log levels, e.g. 3 for DEBUG and 6 for ERROR.
     */
    public static void setLogLevel(int logLevel) {
        com.parse.Parse.setLogLevel(logLevel);
    }
}
