package com.welnetia.sdk.CRM.Lighthouse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the ticketing setup in the default shared preferences. The service link has no
 * built-in host: it stays empty until it is entered on the setup screen.
 */
public class Pref {
    public static final String DEFAULT_OPTION = "";
    static final String lighthouse_link = "lighthouse_link";
    static final String lighthouse_username = "lighthouse_username";
    static final String lighthouse_password = "lighthouse_password";
    static final String lighthouse_outletcode = "lighthouse_outletcode";
    static final String lighthouse_posid = "lighthouse_posid";
    static final String lighthouse_timeout = "lighthouse_timeout";
    static final String lighthouse_option = "lighthouse_option";
    static final String lighthouse_redeem_item = "lighthouse_redeem_item";
    /**
     * clearSetup walks this list, so a key added above but left out here survives a clear.
     */
    public static final String[] PREF_NAMES = {lighthouse_link, lighthouse_username, lighthouse_password, lighthouse_outletcode,
            lighthouse_posid, lighthouse_timeout, lighthouse_option, lighthouse_redeem_item};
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

        editor.putString(lighthouse_link, setup.getLink());
        editor.putString(lighthouse_username, setup.getUserName());
        editor.putString(lighthouse_password, setup.getPassword());
        editor.putString(lighthouse_outletcode, setup.getOutletCode());
        editor.putString(lighthouse_posid, setup.getPosID());
        // Timeout is stored as a string, matching the string default read back in getSetup.
        editor.putString(lighthouse_timeout, Integer.toString(setup.getTimeout()));
        editor.putString(lighthouse_option, setup.getOption());
        editor.putString(lighthouse_redeem_item, setup.getRedeemItemConfig());
        editor.commit();
    }

    public Setup getSetup() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        Setup setup = new Setup();
        setup.setLink(pref.getString(lighthouse_link, ""));
        setup.setUserName(pref.getString(lighthouse_username, ""));
        setup.setPassword(pref.getString(lighthouse_password, ""));
        setup.setOutletCode(pref.getString(lighthouse_outletcode, "HQ"));
        setup.setPosID(pref.getString(lighthouse_posid, "POS0001"));
        setup.setTimeout(pref.getString(lighthouse_timeout, "30000"));
        setup.setOption(pref.getString(lighthouse_option, DEFAULT_OPTION));
        setup.setRedeemItemConfig(pref.getString(lighthouse_redeem_item, ""));

        return setup;
    }
}
