/*
 * Holds connection settings and a free-form option string, which are set through setters and read
 * back through getters. Options are stored as name:value entries separated by semicolons, and
 * findOption looks up one value by its exact name.
 */
package com.welnetia.sdk.CRM.Eber;

import android.text.TextUtils;

public class Setup {
    private String link = null;
    private String userName = null;
    private String password = null;
    private String database = null;
    private String enquiryCode = null;
    private String outletCode = null;
    private String posID = null;
    private String option = null;
    /**
     * The default is 5 × 60 × 1000 = 300000, and it changes only through setTimeout.
     */
    private int timeout = 5 * 60 * 1000;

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

    /**
     * Any parse failure, such as "abc", "" or null, is caught and ignored, so the earlier value
     * stays; "30000" sets the timeout to 30000.
     */
    public void setTimeout(String timeout) {
        try {
            this.timeout = Integer.parseInt(timeout);
        } catch (Exception e) {

        }
    }

    public String getLink() {
        return this.link;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassword() {
        return this.password;
    }

    public String getOutletCode() {
        return this.outletCode;
    }

    public String getPosID() {
        return this.posID;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    /**
     * Example: for the option "mode: fast;time:10:30", "mode" gives "fast" and "time" gives
     * "10:30", because only the first colon splits an entry. Keys are trimmed and then compared
     * with case counting, so a different case does not match. The first match wins, and an entry
     * without a colon is skipped. When nothing matches, the result is "".
     */
    public String findOption(String name) {
        if (!TextUtils.isEmpty(option)) {
            String[] opts = option.split(";");
            for(String opt:opts) {
                String[] data = opt.split(":", 2);
                if (data.length > 1) {
                    if (data[0].trim().compareTo(name) == 0) {
                        return data[1].trim();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Same lookup as the one-argument form, but it returns defValue instead of "" when the option
     * string is empty or no entry matches.
     */
    public String findOption(String name, String defValue) {
        if (!TextUtils.isEmpty(option)) {
            String[] opts = option.split(";");
            for(String opt:opts) {
                String[] data = opt.split(":", 2);
                if (data.length > 1) {
                    if (data[0].trim().compareTo(name) == 0) {
                        return data[1].trim();
                    }
                }
            }
        }
        return defValue;
    }
}
