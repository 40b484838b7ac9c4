/*
 * Models a redeemed reward record as fifteen string fields bound to the JSON keys in Key. The
 * constructor parses through fromJSON, and toJSON writes the fields back. Because every value is
 * read as text, numeric and boolean values come back from toJSON as strings rather than in their
 * original JSON types.
 */
package com.welnetia.sdk.CRM.Eber;

import com.welnetia.sdk.data.AbstractJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemedResults extends AbstractJSON {
    /**
     * The names here drive both directions of the mapping. cardNo is the only camelCase key, and
     * isVoid maps to void because void is a Java keyword.
     */
    public interface Key {
        String id = "id";
        String cardNo = "cardNo";
        String user_id = "user_id";
        String hash = "hash";
        String status = "status";
        String created_at = "created_at";
        String updated_at = "updated_at";
        String quantity = "quantity";
        String type = "type";
        String ecom_discount_code_status = "ecom_discount_code_status";
        String store_id = "store_id";
        String base_type = "base_type";
        String friendly_created_at = "friendly_created_at";
        String isVoid = "void";
        String auth_user_id= "auth_user_id";
    }

    private String id = null;
    private String cardNo = null;
    private String user_id = null;
    private String hash = null;
    private String status = null;
    private String created_at = null;
    private String updated_at = null;
    private String quantity = null;
    private String type = null;
    private String ecom_discount_code_status = null;
    private String store_id = null;
    /**
     * The void flag is kept as text, so a true value reads as "true" and callers must compare
     * strings rather than booleans.
     */
    private String isVoid = null;
    private String auth_user_id = null;
    private String base_type = null;
    private String friendly_created_at = null;

    /**
     * Parsing runs right away, and fromJSON replaces every field, so no null default survives
     * construction.
     */
    public RedeemedResults(JSONObject json) throws JSONException {
        fromJSON(json);
    }

    public String getId() {
        return id;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getUserId() {
        return user_id;
    }

    public String getHash() {
        return hash;
    }

    public String getStatus() {
        return status;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getType() {
        return type;
    }

    public String getEcomDiscountCodeStatus() {
        return ecom_discount_code_status;
    }

    public String getStoreId() {
        return store_id;
    }

    public String getIsVoid() {
        return isVoid;
    }

    public String getAuthUserId() {
        return auth_user_id;
    }

    public String getBaseType() {
        return base_type;
    }

    public String getFriendlyCreatedAt() {
        return friendly_created_at;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    public void setUpdatedAt(String updated_at) {
        this.updated_at = updated_at;
    }


    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * This setter keeps the underscored name, unlike its camelCase neighbours, so callers must use
     * that exact spelling.
     */
    public void setEcom_discount_code_status(String ecom_discount_code_status) {
        this.ecom_discount_code_status = ecom_discount_code_status;
    }

    public void setStoreId(String store_id) {
        this.store_id = store_id;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setIsVoid(String isVoid) {
        this.isVoid = isVoid;
    }

    public void setAuthUserId(String auth_user_id) {
        this.auth_user_id = auth_user_id;
    }

    public void setBaseType(String base_type) {
        this.base_type = base_type;
    }

    public void setFriendlyCreatedAt(String friendly_created_at) {
        this.friendly_created_at = friendly_created_at;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put(Key.id, this.id);
        json.put(Key.cardNo, cardNo);
        json.put(Key.user_id, this.user_id);
        json.put(Key.hash, this.hash);
        json.put(Key.status, this.status);
        json.put(Key.created_at, this.created_at);
        json.put(Key.updated_at, this.updated_at);
        json.put(Key.quantity, this.quantity);
        json.put(Key.type, this.type);
        json.put(Key.ecom_discount_code_status, this.ecom_discount_code_status);
        json.put(Key.store_id, this.store_id);
        json.put(Key.isVoid, this.isVoid);
        json.put(Key.auth_user_id, this.auth_user_id);
        json.put(Key.base_type, this.base_type);
        json.put(Key.friendly_created_at, this.friendly_created_at);

        return json;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        this.id = json.optString(Key.id, "");
        this.cardNo = json.optString(Key.cardNo, "");
        this.user_id = json.optString(Key.user_id, "");
        this.hash = json.optString(Key.hash, "");
        this.status = json.optString(Key.status, "");
        this.created_at = json.optString(Key.created_at, "");
        this.updated_at = json.optString(Key.updated_at, "");
        this.quantity = json.optString(Key.quantity, "");
        this.type = json.optString(Key.type, "");
        this.ecom_discount_code_status = json.optString(Key.ecom_discount_code_status, "");
        this.store_id = json.optString(Key.store_id, "");
        this.isVoid = json.optString(Key.isVoid, "");
        this.auth_user_id = json.optString(Key.auth_user_id, "");
        this.base_type = json.optString(Key.base_type, "");
        this.friendly_created_at = json.optString(Key.friendly_created_at, "");
    }
}
