/*
 * Keeps the Eber connection settings in the app's default SharedPreferences under the keys listed
 * in PREF_NAMES. saveSetup copies a Setup into those keys, getSetup builds a fresh Setup from them
 * and falls back to built-in defaults for any key not yet saved, and clearSetup removes them. The
 * constructor also records the new object as a static instance, which getInstance hands back to
 * code that has no Activity at hand.
 */
package com.welnetia.sdk.CRM.Eber;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyPlan;

public class Pref {
    public static final String DEFAULT_OPTION = "";
    static final String eber_link = "eber_link";
    static final String eber_username = "eber_username";
    static final String eber_password = "eber_password";
    static final String eber_outletcode = "eber_outletcode";
    static final String eber_posid = "eber_posid";
    static final String eber_timeout = "eber_timeout";
    static final String eber_option = "eber_option";
    /**
     * Holds the most recently constructed Pref, and stays null until the first constructor call.
     */
    static Pref instance;
    /**
     * clearSetup and getPrefNames both depend on this list, so a new key must be added here as
     * well as to saveSetup and getSetup.
     */
    public static final String[] PREF_NAMES = {eber_link, eber_username, eber_password, eber_outletcode, eber_posid, eber_timeout, eber_option};
    private Activity activity;

    public Pref(Activity activity) {
        this.activity = activity;
        // This replaces any earlier instance, so getInstance always returns the Pref bound to the
        // latest Activity passed in.
        instance = Pref.this;
    }

    public static Pref getInstance() {
        return instance;
    }

    public static String[] getPrefNames() {
        return PREF_NAMES;
    }

    /**
     * It is static and takes a Context, so settings can be wiped without any Pref instance. Only
     * keys that are present are queued for removal, and commit writes them synchronously.
     */
    public static void clearSetup(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        for (String prefName : PREF_NAMES) {
            if (pref.contains(prefName))
                editor.remove(prefName);
        }
        editor.commit();
    }

    public void saveSetup(Setup setup) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(eber_link, setup.getLink());
        editor.putString(eber_username, setup.getUserName());
        editor.putString(eber_password, setup.getPassword());
        editor.putString(eber_outletcode, setup.getOutletCode());
        editor.putString(eber_posid, setup.getPosID());
        // The timeout is stored as text, for example 30000 becomes "30000", which is why getSetup
        // reads it back with getString and a string default.
        editor.putString(eber_timeout, Integer.toString(setup.getTimeout()));
        editor.putString(eber_option, setup.getOption());
        editor.commit();
    }

    public Setup getSetup() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        Setup setup = new Setup();
        setup.setLink(pref.getString(eber_link, "https://api.eber.co/"));
        setup.setUserName(pref.getString(eber_username, "2248"));
        // This runs before the password default below is worked out. Its return value is not kept.
        new CloudManager(activity, DishManager.getInstance()).getPlanManager();

        // Java evaluates arguments first, so MyPlan.getPlanOption1EberID is called on every
        // getSetup even when a password is already stored.
        setup.setPassword(pref.getString(eber_password, MyPlan.getPlanOption1EberID(activity)));
        setup.setOutletCode(pref.getString(eber_outletcode, "HQ"));
        setup.setPosID(pref.getString(eber_posid, "POS0001"));
        setup.setTimeout(pref.getString(eber_timeout, "30000"));
        setup.setOption(pref.getString(eber_option, DEFAULT_OPTION));

        return setup;
    }

}
