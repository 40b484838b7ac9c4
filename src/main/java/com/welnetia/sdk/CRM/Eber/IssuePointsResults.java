/*
 * Maps a points-issue record between JSON and plain string fields, one field per Key constant. The
 * constructor fills the object straight from a JSONObject, and the setters let callers adjust
 * fields before toJSON writes them back under the same keys.
 */
package com.welnetia.sdk.CRM.Eber;

import com.welnetia.sdk.data.AbstractJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class IssuePointsResults extends AbstractJSON {

    private String email = null;
    private String phone = null;
    private String phone_code=null;
    private String amount=null;
    private String note=null;
    private String custom_store_id=null;
    private String custom_staff_id=null;
    private String transaction_no=null;
    private String notify= null;

    /**
     * Builds the object directly from JSON, so any absent key starts as "" rather than null.
     */
    public IssuePointsResults(JSONObject json) throws JSONException {
        fromJSON(json);
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNo() {
        return phone;
    }

    public String getPhoneCode() {
        return phone_code;
    }

    public String getAmount() {
        return amount;
    }

    public String getNote() {
        return note;
    }

    public String getCustomStoreId() {
        return custom_store_id;
    }

    public String getCustomStaffId() {
        return custom_staff_id;
    }

    public String getTransactionNo() {
        return transaction_no;
    }

    public String getNotify() {
        return notify;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhoneNo(String phone) {
        this.phone = phone;
    }

    public void setPhoneCode(String phone_code) {
        this.phone_code = phone_code;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setCustomStoreId(String custom_store_id) {
        this.custom_store_id = custom_store_id;
    }

    public void setCustomStaffId(String custom_staff_id) {
        this.custom_staff_id = custom_staff_id;
    }

    public void setTransactionNo(String transaction_no) {
        this.transaction_no = transaction_no;
    }

    public void setNotify(String notify) {
        this.notify = notify;
    }

    /**
     * Writes every field under its Key name. A field set to null leaves no key, since org.json's
     * put with a null value removes the mapping.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(Key.email, email);
        json.put(Key.phone, phone);
        json.put(Key.phone_code, phone_code);
        json.put(Key.amount, amount);
        json.put(Key.note, note);
        json.put(Key.custom_store_id, custom_store_id);
        json.put(Key.custom_staff_id, custom_staff_id);
        json.put(Key.transaction_no, transaction_no);
        json.put(Key.notify, notify);
        return json;
    }

    /**
     * Every field is read as optional text with "" as the fallback, so a missing key never throws.
     * A null field written out and read back returns as "".
     */
    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        email = json.optString(Key.email,"");
        phone = json.optString(Key.phone,"");
        phone_code = json.optString(Key.phone_code,"");
        amount = json.optString(Key.amount,"");
        note = json.optString(Key.note,"");
        custom_store_id = json.optString(Key.custom_store_id,"");
        custom_staff_id = json.optString(Key.custom_staff_id,"");
        transaction_no = json.optString(Key.transaction_no,"");
        notify = json.optString(Key.notify,"");
    }

    /**
     * Holds the JSON key names shared by toJSON and fromJSON; the constants are implicitly public
     * static final.
     */
    public interface Key {
        String email = "email", phone="phone", phone_code="phone_code", amount="amount",
                note="note", custom_store_id="custom_store_id", custom_staff_id="custom_staff_id",
                transaction_no="transaction_no", notify="notify";
    }


}
