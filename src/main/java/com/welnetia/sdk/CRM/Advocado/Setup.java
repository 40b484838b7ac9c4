/*
 * Holds the connection settings and a free-form option string, filled by Pref.getSetup and read by
 * Pref.saveSetup. findOption parses the option string on every call rather than caching it, so
 * setOption takes effect at once.
 */
package com.welnetia.sdk.CRM.Advocado;

import android.text.TextUtils;

public class Setup {
    /**
     * Static and not final, so every Setup shares it and a change affects all of them.
     */
    public static String GRANT_TYPE = "client_credentials";

    private String link = null;
    private String userName = null;
    private String password = null;
    private String outletCode = null;
    private String posID = null;
    /**
     * 5 * 60 * 1000 = 300000; this value is kept when setTimeout gets text that is not an integer,
     * such as "30s" or null.
     */
    private int timeout = 5 * 60 * 1000;
    private String option;

    public void setLink(String link) {
        this.link = link;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setOutletCode(String outletCode) {
        this.outletCode = outletCode;
    }

    public void setPosID(String posID) {
        this.posID = posID;
    }

    public void setTimeout(String timeout) {
        try {
            this.timeout = Integer.parseInt(timeout);
        } catch (Exception ex) {
            // not a number: keep the current timeout
        }
    }

    public String getLink() {
        return link;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getOutletCode() {
        return outletCode;
    }

    public String getPosID() {
        return posID;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getGrantType() {
        return GRANT_TYPE;
    }

    // option holds "key:value" pairs separated by ';'
    public String findOption(String key) {
        // Pairs are split on ';' and then on the first ':' only, so "a:b:c" gives "b:c" for key a.
        // Keys match after trimming and are case-sensitive; the first match wins and a pair
        // without ':' is skipped. The option "mode:fast; tip : 10" gives "10" for tip, and no
        // match gives "".
        String value = "";
        if (!TextUtils.isEmpty(this.option)) {
            String[] texts = this.option.split(";");
            for (String text : texts) {
                String[] details = text.split(":", 2);
                if (details.length > 1 && details[0].trim().compareTo(key) == 0) {
                    value = details[1].trim();
                    break;
                }
            }
        }
        return value;
    }

    public String findOption(String key, String defaultValue) {
        // Parses the same way but returns defaultValue when no key matches; a key that is present
        // with an empty value, as in "tip:", still returns "".
        String value = defaultValue;
        if (!TextUtils.isEmpty(this.option)) {
            String[] texts = this.option.split(";");
            for (String text : texts) {
                String[] details = text.split(":", 2);
                if (details.length > 1 && details[0].trim().compareTo(key) == 0) {
                    value = details[1].trim();
                    break;
                }
            }
        }
        return value;
    }
}
