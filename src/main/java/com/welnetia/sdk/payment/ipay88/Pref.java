package com.welnetia.sdk.payment.ipay88;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the iPay88 payment setup from the default shared preferences.
 */
public class Pref {
    static final String ipay88_merchant_code = "ipay88_merchant_code";
    static final String ipay88_merchant_key = "ipay88_merchant_key";
    static final String ipay88_currency = "ipay88_currency";
    private Activity activity;

    public Pref(Activity activity) {
        this.activity = activity;
    }

    public Setup getSetup() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        Setup setup = new Setup();
        setup.setMerchantCode(pref.getString(ipay88_merchant_code, ""));
        setup.setMerchantKey(pref.getString(ipay88_merchant_key, ""));
        setup.setCurrency(pref.getString(ipay88_currency, "MYR"));
        return setup;
    }
}
