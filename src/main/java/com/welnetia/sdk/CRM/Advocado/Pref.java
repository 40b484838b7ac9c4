/*
 * Stores and loads the provider connection settings in the app's default shared preferences,
 * converting between preference strings and a Setup object. saveSetup and getSetup work through
 * the Activity passed to the constructor. clearSetup is static and needs only a Context. The
 * constructor also records itself as the static instance that getInstance returns.
 */
package com.welnetia.sdk.CRM.Advocado;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Pref {
    static final String advo_link = "advo_link";
    static final String advo_username = "advo_username";
    static final String advo_password = "advo_password";
    static final String advo_outletcode = "advo_outletcode";
    static final String advo_posid = "advo_posid";
    static final String advo_timeout = "advo_timeout";
    static final String advo_option = "advo_option";

    /**
     * clearSetup removes only the keys in this array, so any new setting key must be added here to
     * be cleared.
     */
    public static final String[] PREF_NAMES = {advo_link, advo_username, advo_password, advo_outletcode,advo_posid,advo_timeout,advo_option};
    public static final String DEFAULT_OPTION = "";

    private Activity activity;
    /**
     * Holds the most recently constructed Pref and stays null until the constructor first runs.
     */
    static Pref instance = null;

    public Pref(Activity activity) {
        this.activity = activity;
        instance = this;
    }

    public static Pref getInstance() {
        return instance;
    }

    public static String[] getPrefNames() {
        return PREF_NAMES;
    }

    public static void clearSetup(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        for (String name : PREF_NAMES) {
            if (sp.contains(name))
                editor.remove(name);
        }
        // commit writes synchronously, and its boolean result is ignored.
        editor.commit();
    }

    public void saveSetup(Setup setup) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(advo_link, setup.getLink());
        editor.putString(advo_username, setup.getUserName());
        editor.putString(advo_password, setup.getPassword());
        editor.putString(advo_outletcode, setup.getOutletCode());
        editor.putString(advo_posid, setup.getPosID());
        // The timeout is stored as a string; getSetup parses it back through Setup.setTimeout.
        editor.putString(advo_timeout, Integer.toString(setup.getTimeout()));
        editor.putString(advo_option, setup.getOption());

        editor.commit();
    }

    public Setup getSetup() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        Setup setup = new Setup();
        // Each missing key falls back to the default given here; a stored timeout that is not a
        // number leaves Setup's own default of 300000.
        setup.setLink(sp.getString(advo_link, "https://api.advo.to/api/"));
        setup.setUserName(sp.getString(advo_username, "YOUR_ADVOCADO_CLIENT_ID"));
        setup.setPassword(sp.getString(advo_password, "YOUR_ADVOCADO_CLIENT_SECRET"));
        setup.setOutletCode(sp.getString(advo_outletcode, "HQ"));
        setup.setPosID(sp.getString(advo_posid, "POS0001"));
        setup.setTimeout(sp.getString(advo_timeout, "30000"));
        setup.setOption(sp.getString(advo_option, DEFAULT_OPTION));
        return setup;
    }
}
