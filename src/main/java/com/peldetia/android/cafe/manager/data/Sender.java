/*
 * Holds the contact and message details of one sender as public fields and derives display and
 * matching text from them. Each method picks an identifier from the first non-empty of facebook,
 * phone and ip, but the order differs between methods. compareInfo checks a table info string's
 * leading field against those identifiers.
 */
package com.peldetia.android.cafe.manager.data;

import android.text.TextUtils;

import com.welnetia.sdk.data.TableInfo;

public class Sender {

    public String phone;
    public String pin;
    public String table;
    public String verificationCode = null;
    public boolean enable;
    public String name;
    public String pax;
    public String ip;
    public String facebook;
    public String tag;
    public String key;
    public String message;

    public String getAPIKey() {
        return key;
    }

    public void setAPIKey(String key) {
        this.key = key;
    }

    public String getSenderInfo() {
        // Uses the first non-empty of facebook, phone and ip, then appends name and pin after
        // commas; phone "555" and pin "9" give "555, 9".
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(facebook)) {
            sb.append(facebook);

        } else if (!TextUtils.isEmpty(phone)) {
            sb.append(phone);

        } else if (!TextUtils.isEmpty(ip)) {
            sb.append(ip);
        }
        if (!TextUtils.isEmpty(name)) {
            sb.append(", " + name);
        }
        if (!TextUtils.isEmpty(pin)) {
            sb.append(", " + pin);
        }
        return sb.toString();
    }

    public String getSenderType() {
        // Phone is not checked here, so a sender known only by phone falls through to "s".
        if (!TextUtils.isEmpty(facebook)) {
            return "f";

        } else if (!TextUtils.isEmpty(ip)) {
            return "i";
        }
        return "s";
    }

    /**
     * Only the text before the first comma of the table content is compared, after trimming, so
     * content "555, rest" matches a phone of "555".
     */
    public boolean compareInfo(String tableInfo){
        TableInfo info = new TableInfo();
        info.set(tableInfo);

        // SAFE : if they matched return true
        String[] items = info.getContent().split(",", 2);
        if (items.length == 0)
            return false;

        String tpin = items[0].trim();
        if (!TextUtils.isEmpty(phone) && (tpin.compareTo(phone) == 0))
            return true;

        else if (!TextUtils.isEmpty(facebook) && (tpin.compareTo(facebook) == 0))
            return true;

        else if (!TextUtils.isEmpty(ip) && (tpin.compareTo(ip) == 0))
            return true;

        return false;
    }

    @Override
    public String toString(){
        // Phone takes precedence over ip and facebook is ignored, so phone "555" and message "hi"
        // give "555;hi".
        if (!TextUtils.isEmpty(phone)){
            return phone + ";" + message;
        }else if (!TextUtils.isEmpty(ip)){
            return ip + ";" + message;
        }
        return message;
    }


}
