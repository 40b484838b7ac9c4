package com.welnetia.sdk.payment.grab;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welnetia.sdk.cloud.MyPlan;

/**
 * Reads and writes the Grab payment setup in the default shared preferences.
 */
public class Pref {
    public static final String DEFAULT_OPTION = "";
    static final String grab_partner_id = "grab_partner_id";
    static final String grab_secret = "grab_secret";
    static final String grab_grab_id = "grab_grab_id";
    static final String grab_terminal_id = "grab_terminal_id";
    static final String grab_currency = "grab_currency";
    static final String grab_url = "grab_url";
    static final String grab_welnetia_url = "grab_welnetia_url";
    static final String grab_option = "grab_option";
    /**
     * clearSetup walks this list, so a key added above but left out here survives a clear.
     */
    public static final String[] PREF_NAMES = {grab_partner_id, grab_secret, grab_grab_id, grab_terminal_id, grab_currency,
            grab_url, grab_welnetia_url, grab_option};
    private Activity activity;

    public Pref(Activity activity) {
        this.activity = activity;
    }

    public static String[] getPrefNames() {
        return PREF_NAMES;
    }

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

        editor.putString(grab_partner_id, setup.getPartnerId());
        editor.putString(grab_secret, setup.getSecret());
        editor.putString(grab_grab_id, setup.getGrabId());
        editor.putString(grab_terminal_id, setup.getTerminalId());
        editor.putString(grab_currency, setup.getCurrency());
        editor.putString(grab_url, setup.getGrabURL());
        editor.putString(grab_welnetia_url, setup.getWelnetiaURL());
        editor.putString(grab_option, setup.getOption());
        editor.commit();
    }

    public Setup getSetup() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        Setup setup = new Setup();
        setup.setPartnerId(pref.getString(grab_partner_id, ""));
        setup.setSecret(pref.getString(grab_secret, ""));
        setup.setGrabId(pref.getString(grab_grab_id, ""));
        setup.setTerminalId(pref.getString(grab_terminal_id, ""));
        setup.setCurrency(pref.getString(grab_currency, ""));
        setup.setGrabURL(pref.getString(grab_url, ""));
        // With no saved link, the server of the plan is used, as for the other online payments.
        setup.setWelnetiaURL(pref.getString(grab_welnetia_url, MyPlan.getPlanOption1Server(activity)));
        setup.setOption(pref.getString(grab_option, DEFAULT_OPTION));

        return setup;
    }
}
