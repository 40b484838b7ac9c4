/*
 * Wraps the result of issuing points as four string fields that mirror the JSON keys named in Key.
 * The constructor fills the fields through fromJSON, and toJSON writes them back under the same
 * keys. Getters and setters read and replace single fields between those two steps.
 */
package com.welnetia.sdk.CRM.Eber;

import com.welnetia.sdk.data.AbstractJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class IssuedPointsResults extends AbstractJSON {
    private String status = null;
    private String transaction_id = null;
    private String transaction_ids = null;
    private String print = null;

    /**
     * Parsing happens right away, so an instance built this way never holds the null defaults
     * unless a setter later puts one in.
     */
    public IssuedPointsResults(JSONObject json) throws JSONException {
        fromJSON(json);
    }

    public String getStatus() {
        return status;
    }

    public String getTransactionId() {
        return transaction_id;
    }

    public String getTransactionIds() {
        return transaction_ids;
    }

    public String getPrint() {
        return print;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTransactionId(String transaction_id) {
        this.transaction_id = transaction_id;
    }

    public void setTransactionIds(String transaction_ids) {
        this.transaction_ids = transaction_ids;
    }

    public void setPrint(String print) {
        this.print = print;
    }

    /**
     * These are the JSON names shared by toJSON and fromJSON, so renaming one changes both the
     * read and the write side.
     */
    public interface Key {
        String status = "status";
        String transaction_id = "transaction_id";
        String transaction_ids = "transaction_ids";
        String print = "print";
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put(Key.status, this.status);
        json.put(Key.transaction_id, this.transaction_id);
        json.put(Key.transaction_ids, this.transaction_ids);
        json.put(Key.print, this.print);

        return json;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // A missing key gives the empty string. A non-string value is coerced to text, so an array
        // under transaction_ids such as ["a","b"] is kept as its JSON text.
        this.status = json.optString(Key.status, "");
        this.transaction_id = json.optString(Key.transaction_id, "");
        this.transaction_ids = json.optString(Key.transaction_ids, "");
        this.print = json.optString(Key.print, "");
    }

}
