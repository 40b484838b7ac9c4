/*
 * Stores terminal and shop settings as strings in the private preferences file "E_Buy", with one
 * getter and setter pair per key. Each getter opens that file and returns the stored value, or a
 * fixed default written into the call when the key was never set. Each setter gets an editor from
 * getDefualtEditor, puts one key and calls apply. The new value is then visible to later reads at
 * once, while the disk write happens in the background. Callers may pass any Context;
 * SettingsActivity passes the application context.
 */
package com.zendelin.self;

import android.content.Context;
import android.content.SharedPreferences;

public class EBuyPref {

    /**
     * Returns the saved device number, or the fixed default until setDeviceNo has run once.
     */
    public static String getDeviceNo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("E_Buy", Context.MODE_PRIVATE);
        return prefs.getString("device_no", "99004409");
    }

    /**
     * The value is stored as given, so saving an empty string replaces the default rather than
     * restoring it.
     */
    public static void setDeviceNo(Context context, String deviceNo) {
        SharedPreferences.Editor editor = getDefualtEditor(context);
        editor.putString("device_no", deviceNo);
        editor.apply();
    }


    public static String getShopNo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("E_Buy", Context.MODE_PRIVATE);
        return prefs.getString("shop_no", "Demo 14");
    }

    public static void setShopNo(Context context, String shopNo) {
        SharedPreferences.Editor editor = getDefualtEditor(context);
        editor.putString("shop_no", shopNo);
        editor.apply();
    }

    public static String getbrand(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("E_Buy", Context.MODE_PRIVATE);
        return prefs.getString("brand", "2325");
    }

    public static void setbrand(Context context, String brand) {
        SharedPreferences.Editor editor = getDefualtEditor(context);
        editor.putString("brand", brand);
        editor.apply();
    }

    /**
     * The ptl_version, pos_version and mw_version keys follow the same pattern, each with its own
     * default string; two of them share a default but are stored independently.
     */
    public static String getptlVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("E_Buy", Context.MODE_PRIVATE);
        return prefs.getString("ptl_version", "20170214");
    }

    public static void setptlVersion(Context context, String ptlVersion) {
        SharedPreferences.Editor editor = getDefualtEditor(context);
        editor.putString("ptl_version", ptlVersion);
        editor.apply();
    }

    public static String getPOSVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("E_Buy", Context.MODE_PRIVATE);
        return prefs.getString("pos_version", "20181214");
    }

    public static void setPOSVersion(Context context, String POSVersion) {
        SharedPreferences.Editor editor = getDefualtEditor(context);
        editor.putString("pos_version", POSVersion);
        editor.apply();
    }

    public static String getmwVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("E_Buy", Context.MODE_PRIVATE);
        return prefs.getString("mw_version", "20170214");
    }

    public static void setmwVersion(Context context, String mwVersion) {
        SharedPreferences.Editor editor = getDefualtEditor(context);
        editor.putString("mw_version", mwVersion);
        editor.apply();
    }

    public static String getMackey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("E_Buy", Context.MODE_PRIVATE);
        return prefs.getString("mac_key", "");
    }

    public static void setMacKey(Context context, String macKey) {
        SharedPreferences.Editor editor = getDefualtEditor(context);
        editor.putString("mac_key", macKey);
        editor.apply();
    }


    /**
     * Opens the same "E_Buy" file that the getters read, so every setter writes where the getters
     * look; each call makes a new editor.
     */
    private static SharedPreferences.Editor getDefualtEditor(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("E_Buy", Context.MODE_PRIVATE);
        return prefs.edit();
    }


}
