/*
 * Writes info-level Android log lines under a caller-given tag, adding an "[ERROR] - " prefix for
 * errors; both methods emit nothing unless DEBUG is true.
 */
package com.peldetia.android.cafe.updateApp.tracking;

import android.util.Log;

public class Logging {
    public static final boolean DEBUG = false;

    public static void writeLog(String DEBUG_TAG, String msg)
    {
        if (DEBUG) {
            Log.i(DEBUG_TAG, msg);
        }
    }

    public static void writeErrorLog(String DEBUG_TAG, String msg)
    {
        if (DEBUG) {
            Log.i(DEBUG_TAG, "[ERROR] - " + msg);
        }
    }
}
