/*
 * Reads and writes a few values in one private SharedPreferences file named Welnetia_Order, which
 * every accessor opens through getDefualtSharedPref. Setters write with apply, which updates the
 * in-memory values at once and saves to disk in the background.
 */
package com.selverex.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPref {


    /**
     * Returns 0 when no time has been stored yet; the stored long is boxed to Long.
     */
    public static Long getLastUpdatedTime(Context context) {
        return getDefualtSharedPref(context).getLong("last_update_time", 0);
    }

    public static void setLastUpdatedTime(Context context, long value) {
        SharedPreferences preferences = getDefualtSharedPref(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_update_time", value);
        editor.apply();
    }

    /**
     * Returns 0 when nothing has been stored under order_taken_by.
     */
    public static int getOrderTakenBy(Context context) {
        return getDefualtSharedPref(context).getInt("order_taken_by", 0);
    }

    public static void setOrderTakenBy(Context context, int value) {
        SharedPreferences preferences = getDefualtSharedPref(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("order_taken_by", value);
        editor.apply();
    }

    /**
     * Stores the whole string as given, with no parsing or check of its form.
     */
    public static void setCustomStartEndDate(Context context, String value) {
        SharedPreferences preferences = getDefualtSharedPref(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("custom_start_end_date", value);
        editor.apply();
    }

    public static void getCustomStartEndDate(Context context) {
        getDefualtSharedPref(context);
    }

    public static SharedPreferences getDefualtSharedPref(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("Welnetia_Order",
                Context.MODE_PRIVATE);
        return preferences;
    }
}
