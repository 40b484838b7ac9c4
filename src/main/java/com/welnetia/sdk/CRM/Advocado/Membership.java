/*
 * Holds one membership tier of a customer, read and written by Customer's fromJSON and toJSON
 * through the keys in Key. Only the tier name, tier id and expiry date travel through JSON.
 * campaignId and position are set only through their setters and do not survive a toJSON/fromJSON
 * round trip.
 */
package com.welnetia.sdk.CRM.Advocado;

import com.welnetia.sdk.data.AbstractJSON;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Membership extends AbstractJSON implements Serializable {

    /**
     * toJSON and fromJSON share these key names; the expiry key matches the Gson name of
     * expiredDate, while name and id differ from the Gson names.
     */
    public interface Key{
        String id = "id";
        String name = "name";
        String expiry = "expiredDate";
    }

    @SerializedName("campaignId")
    @Expose
    private String campaignId;
    @SerializedName("expiredDate")
    @Expose
    private String expiredDate;
    @SerializedName("membershipTierName")
    @Expose
    private String membershipTierName;
    @SerializedName("tierId")
    @Expose
    private String tierId;
    @Expose
    @SerializedName("position")
    private Long position;

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public String getMembershipTierName() {
        return membershipTierName;
    }

    public void setMembershipTierName(String membershipTierName) {
        this.membershipTierName = membershipTierName;
    }

    public String getTierId() {
        return tierId;
    }

    public void setTierId(String tierId) {
        this.tierId = tierId;
    }

    public Long getPosition() {
        return position;
    }

    public void setPosition(Long position) {
        this.position = position;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(Key.name, membershipTierName);
        jsonObject.put(Key.id, tierId);
        jsonObject.put(Key.expiry, expiredDate);
        return jsonObject;
    }

    @Override
    public void fromJSON(JSONObject jsonobject) throws JSONException {
        // Missing keys become "", so these three fields are never null after parsing; campaignId
        // and position are left as they were.
        membershipTierName = jsonobject.optString(Key.name, "");
        tierId = jsonobject.optString(Key.id,"");
        expiredDate = jsonobject.optString(Key.expiry,"");
    }
}
