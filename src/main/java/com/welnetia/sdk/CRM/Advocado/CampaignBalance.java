/*
 * Holds one campaign's balance: its id, type, name and expiry, plus counters for points, stamps,
 * values, amount, vouchers, items and item price. It supports two JSON shapes. Gson reads and
 * writes the fields under their @SerializedName names. toJSON and fromJSON use org.json with the
 * shorter names in Key, such as "id" and "expiry" instead of "campaignId" and "expireDate".
 * Numeric fields start at zero, so a fresh instance reports empty balances rather than nulls.
 */
package com.welnetia.sdk.CRM.Advocado;

import com.welnetia.sdk.data.AbstractJSON;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignBalance extends AbstractJSON implements Serializable {
    /**
     * Wire names for toJSON and fromJSON. They differ from the Gson names on the fields, so only
     * keys that coincide, such as items, name and points, carry over between the two shapes. Note
     * that amounts maps to the singular "amount", and voucher is written as "voucher", not
     * "vouchers".
     */
    public interface Key {
        String id = "id";
        String type = "type";
        String items = "items";
        String name = "name";
        String expiry = "expiry";
        String points = "points";
        String stamps = "stamps";
        String values = "values";
        String amounts = "amount";
        String voucher = "voucher";
        String itemPrice = "itemPrice";
    }

    @SerializedName("campaignId")
    @Expose
    private String campaignId;

    @SerializedName("campaignType")
    @Expose
    private String campaignType;

    @SerializedName("items")
    @Expose
    private Long items = 0L;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("expireDate")
    @Expose
    private String expireDate;

    @SerializedName("points")
    @Expose
    private Long points = 0L;

    @SerializedName("stamps")
    @Expose
    private Long stamps = 0L;

    @SerializedName("values")
    @Expose
    private Long values = 0L;

    /**
     * The only fractional counter; both JSON paths keep it as a double.
     */
    @SerializedName("amounts")
    @Expose
    private Double amounts = 0.0;

    @SerializedName("vouchers")
    @Expose
    private Long vouchers = 0L;

    @SerializedName("itemPrice")
    @Expose
    private Long itemPrice = 0L;


    /**
     * 
     * @return
     *     The campaignId
     */
    public String getCampaignId() {
        return campaignId;
    }

    /**
     * 
     * @param campaignId
     *     The campaignId
     */
    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getCampaignType() {
        return campaignType;
    }

    public void setCampaignType(String campaignType) {
        this.campaignType = campaignType;
    }

    public Long getItems() {
        return items;
    }

    public void setItems(Long items) {
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public Long getPoints() {
        return points;
    }

    public void setPoints(Long points) {
        this.points = points;
    }

    public Long getStamps() {
        return stamps;
    }

    public void setStamps(Long stamps) {
        this.stamps = stamps;
    }

    public Long getValues() {
        return values;
    }

    public void setValues(Long values) {
        this.values = values;
    }

    public Double getAmounts() {
        return amounts;
    }

    public void setAmounts(Double amounts) {
        this.amounts = amounts;
    }

    public Long getVouchers() {
        return vouchers;
    }

    public void setVouchers(Long vouchers) {
        this.vouchers = vouchers;
    }

    public Long getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(Long itemPrice) {
        this.itemPrice = itemPrice;
    }

    /**
     * Returns the campaign name as the display summary.
     */
    public String getSummary() {
        return this.name;
    }

    /**
     * Unboxes points to a primitive, so points must be non-null here; it holds unless setPoints
     * was given null.
     */
    public long getPointsNeeded() {
        return points;
    }


    @Override
    public JSONObject toJSON() throws JSONException {

        // Every field is written, including zero counters. In org.json, putting a null value
        // removes the key, so an unset campaignId, type, name or expiry is absent from the output.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(Key.id,campaignId);
        jsonObject.put(Key.type,campaignType);
        jsonObject.put(Key.items,items);
        jsonObject.put(Key.name,name);
        jsonObject.put(Key.expiry,expireDate);
        jsonObject.put(Key.points,points);
        jsonObject.put(Key.stamps,stamps);
        jsonObject.put(Key.values,values);
        jsonObject.put(Key.amounts,amounts);
        jsonObject.put(Key.voucher,vouchers);
        jsonObject.put(Key.itemPrice,itemPrice);
        return jsonObject;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        // Missing keys fall back to an empty string or zero, so this call overwrites all earlier
        // state and leaves no field null. Example: {"id":"C1","points":40} gives campaignId "C1",
        // points 40 and every other counter 0.
        campaignId = jsonObject.optString(Key.id, "");
        campaignType = jsonObject.optString(Key.type, "");
        items = jsonObject.optLong(Key.items, 0);
        name = jsonObject.optString(Key.name, "");
        expireDate = jsonObject.optString(Key.expiry, "");
        points = jsonObject.optLong(Key.points, 0);
        stamps = jsonObject.optLong(Key.stamps, 0);
        values = jsonObject.optLong(Key.values, 0);
        // optDouble also returns the default 0 when the value is present but cannot be converted
        // to a number, the same rule the optLong calls apply.
        amounts = jsonObject.optDouble(Key.amounts, 0);
        vouchers = jsonObject.optLong(Key.voucher, 0);
        itemPrice = jsonObject.optLong(Key.itemPrice, 0);
    }


}
