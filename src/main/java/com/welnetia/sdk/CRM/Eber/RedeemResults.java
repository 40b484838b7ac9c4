/*
 * Holds the fields of a redeem call as strings keyed by the names in Key. The constructor parses a
 * JSONObject through fromJSON, and toJSON rebuilds one from the current fields, so a change made
 * with a setter between the two shows up in the output.
 */
package com.welnetia.sdk.CRM.Eber;

import com.welnetia.sdk.data.AbstractJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemResults extends AbstractJSON {
    private String user_id = null;
    private String reward_id = null;
    private String redeem_code = null;
    private String quantity = null;
    private String custom_store_id = null;
    private String custom_staff_id = null;
    private String transaction_no = null;
    private String notify = null;

    /**
     * Fields are filled right away, so each one holds a string, never the null default, unless a
     * setter later puts null in.
     */
    public RedeemResults(JSONObject json) throws JSONException {
        fromJSON(json);
    }

    public String getUserId() {
        return user_id;
    }

    public String getRewardId() {
        return reward_id;
    }

    public String getRedeemCode() {
        return redeem_code;
    }

    public String getQuantity() {
        return quantity;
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

    /**
     * redeem_code has no setter, so after construction it changes only through another fromJSON
     * call.
     */
    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    public void setRewardId(String reward_id) {
        this.reward_id = reward_id;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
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
     * These are the JSON names shared by toJSON and fromJSON. Editing one moves both the read and
     * the write to the new key.
     */
    public interface Key {
        String user_id = "user_id";
        String redeem_code = "redeem_code";
        String reward_id = "reward_id";
        String quantity = "quantity";
        String custom_store_id = "custom_store_id";
        String custom_staff_id = "custom_staff_id";
        String transaction_no = "transaction_no";
        String notify = "notify";
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put(Key.user_id, this.user_id);
        json.put(Key.reward_id, this.reward_id);
        json.put(Key.redeem_code, this.redeem_code);
        json.put(Key.quantity, this.quantity);
        json.put(Key.custom_store_id, this.custom_store_id);
        json.put(Key.custom_staff_id, this.custom_staff_id);
        json.put(Key.transaction_no, this.transaction_no);
        json.put(Key.notify, this.notify);

        return json;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // Each key that is absent yields the empty string. A numeric value is coerced to text, so
        // a quantity of 2 is stored as "2".
        this.user_id = json.optString(Key.user_id, "");
        this.redeem_code = json.optString(Key.redeem_code, "");
        this.reward_id = json.optString(Key.reward_id, "");
        this.quantity = json.optString(Key.quantity, "");
        this.custom_store_id = json.optString(Key.custom_store_id, "");
        this.custom_staff_id = json.optString(Key.custom_staff_id, "");
        this.transaction_no = json.optString(Key.transaction_no, "");
        this.notify = json.optString(Key.notify, "");
    }
}
