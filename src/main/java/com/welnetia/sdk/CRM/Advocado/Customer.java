/*
 * Holds one loyalty member's profile, tier memberships and campaign balances, and turns them into
 * text for printed receipts and enquiries. Data comes in through the constructor, which calls
 * fromJSON, and goes out through toJSON. Both use the same key set (cardNo, dob, phone,
 * memberTiers, campaignList and so on), which differs from the Gson names on the fields, so a
 * toJSON result can be fed back to fromJSON. Membership and CampaignBalance objects are parsed and
 * written by their own fromJSON and toJSON. The bill hooks do no work.
 */
package com.welnetia.sdk.CRM.Advocado;

import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.AbstractJSONMember;
import com.welnetia.sdk.data.Order;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Customer extends AbstractJSONMember implements Serializable {

    /**
     * These Gson names apply only to Gson mapping; toJSON and fromJSON use their own keys, so id
     * is written as cardNo and dateOfBirth as dob.
     */
    @Expose
    @SerializedName("countryCallingCode")
    private Long countryCallingCode;
    @SerializedName("pdpa")
    @Expose
    private String pdpa;
    @SerializedName("gender")
    @Expose
    private String gender;
    @SerializedName("dateOfBirth")
    @Expose
    private String dateOfBirth;
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("lastName")
    @Expose
    private String lastName;
    @SerializedName("phoneNumber")
    @Expose
    private String phoneNumber;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("firstName")
    @Expose
    private String firstName;
    @SerializedName("createdAt")
    @Expose
    private String createdAt;
    @Expose
    @SerializedName("membership")
    private List<Membership> membership;
    /**
     * A null list means no campaignList was read; getTotalPoints then falls back to the stored
     * total.
     */
    @Expose
    @SerializedName("campaignBalances")
    private List<CampaignBalance> campaignBalances = null;

    /**
     * Set from the totalPoints key by fromJSON; getTotalPoints overwrites it with a fresh sum
     * whenever campaignBalances is not null, so the loaded value is kept unchanged only when there
     * is no campaign list.
     */
    private long totalPoints = 0;
    /**
     * Has no Gson annotations; it is set by setIssuePointsTxId or from awardedPointsId in
     * fromJSON, and toJSON writes it back under that key.
     */
    private String tansactiondId = null;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getCountryCallingCode() {
        return countryCallingCode;
    }

    public void setCountryCallingCode(Long countryCallingCode) {
        this.countryCallingCode = countryCallingCode;
    }


    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public List<CampaignBalance> getCampaignBalances() {
        return campaignBalances;
    }

    public void setCampaignBalances(List<CampaignBalance> campaignBalances) {
        this.campaignBalances = campaignBalances;
    }

    public List<Membership> getMembership() {
        return membership;
    }

    public void setMembership(List<Membership> membership) {
        this.membership = membership;
    }


    public String getPdpa() {
        return pdpa;
    }

    public void setPdpa(String pdpa) {
        this.pdpa = pdpa;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setIssuePointsTxId(String id){tansactiondId = id;}

    public String getIssuesPointsTxId(){return tansactiondId;}

    /**
     * Sums points over the balances and skips null entries, so balances of 120 and 30 give 150 and
     * an empty list gives 0. When campaignBalances is null it returns the value loaded by
     * fromJSON, or 0.
     */
    public long getTotalPoints(){
        if(getCampaignBalances()!=null){
            totalPoints = 0;
            for(CampaignBalance cb:getCampaignBalances()){
                if(cb!=null){
                    totalPoints = totalPoints + cb.getPoints();
                }
            }
        }
        return totalPoints;
    }

    /**
     * Joins the names with one space: a first name alone gives "Ann " with a trailing space, a
     * last name alone gives "Lee", and two empty names give "".
     */
    public String getMemberName(){
        StringBuilder buffer = new StringBuilder();
        if (!TextUtils.isEmpty(firstName))
            buffer.append(firstName + " ");
        if (!TextUtils.isEmpty(lastName))
            buffer.append(lastName);
        return buffer.toString();
    }

    /**
     * fromJSON supplies defaults for absent fields; a memberTiers or campaignList element that is
     * not an object makes this constructor throw JSONException.
     */
    public Customer(JSONObject jsonObject) throws JSONException {
        fromJSON(jsonObject);
    }

    @Override
    public String getProvider() {
        return "Advocado";
    }

    /**
     * These four bill hooks report that no work is needed and produce no text for this provider.
     */
    @Override
    public boolean needClosedBill(DishManager dishManager, Order order) {
        return false;
    }

    @Override
    public String closedBill(DishManager dishManager, Order order) {
        return null;
    }

    @Override
    public boolean needReopenedBill(DishManager dishManager, Order order) {
        return false;
    }

    @Override
    public String reopenedBill(DishManager dishManager, Order order) {
        return null;
    }

    @Override
    public String printEnquiryInfo() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Advocado Member");
        buffer.append("\n");
        // The stamp is the current device time, formatted as day, short month name, year, hours
        // and minutes in the default locale.
        buffer.append("\nDate      : "+new SimpleDateFormat("dd-MMM-yyyy HH:mm").format(new Date()));
        buffer.append("\n==============================");
        buffer.append("\nName      :"+getMemberName());
        buffer.append("\nID        :"+getId());
        // DOB, email and phone lines appear only when non-empty; name, ID and points are always
        // printed, even as empty text.
        if (!TextUtils.isEmpty(getDateOfBirth()))
            buffer.append("\nDOB       :" + getDateOfBirth());
        if (!TextUtils.isEmpty(getEmail()))
            buffer.append("\nEmail     :" + getEmail());
        if (!TextUtils.isEmpty(getPhoneNumber()))
            buffer.append("\nPhone     :" + getPhoneNumber());
        buffer.append("\nTotal Pts :"+getTotalPoints());
        // getMemberInfo always contains at least "()", so this check always passes and the info
        // line is always added.
        if (!TextUtils.isEmpty(getMemberInfo()))
            buffer.append("\nInfo      :" + "\n "+getMemberInfo());
        return buffer.toString();
    }

    @Override
    public String printReceiptInfo() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("\nName      :"+getMemberName());
        buffer.append("\nTotal Pts :"+getTotalPoints());
        return buffer.toString();
    }

    @Override
    public String getMemberInfo() {
        // Combines name and id, so "Ann Lee" with id C123 gives "Ann Lee(C123)"; a null id prints
        // as "null".
        return getMemberName()+"("+id+")";
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("firstName", firstName);
        jsonObject.put("lastName", lastName);
        jsonObject.put("cardNo", id);
        jsonObject.put("dob", dateOfBirth);
        jsonObject.put("phone", phoneNumber);
        jsonObject.put("phone_code", countryCallingCode);
        jsonObject.put("email", email);
        jsonObject.put("gender", gender);
        // Taken from getTotalPoints, so when a campaign list is present this is the recomputed
        // sum, not the total that was originally read.
        jsonObject.put("totalPoints", getTotalPoints());
        jsonObject.put("awardedPointsId", tansactiondId);

        jsonObject.put("provider", "Advocado");
        JSONArray json_list_array = new JSONArray();
        // memberTiers and campaignList are written only for non-null lists, so fromJSON on the
        // result restores null rather than an empty list; an empty list is written as an empty
        // array.
        if(membership!=null){
            for(Membership x:membership){
                JSONObject temp = x.toJSON();
                if(temp!=null){
                    json_list_array.put(temp);
                }
            }
            jsonObject.put("memberTiers",json_list_array);
        }

        JSONArray json_array = new JSONArray();
        if(campaignBalances!=null){
            for(CampaignBalance x:campaignBalances){
                JSONObject temp = x.toJSON();
                if(temp!=null){
                    json_array.put(temp);
                }
            }
            jsonObject.put("campaignList",json_array);
        }

        return jsonObject;
    }

    @Override
    public void fromJSON(JSONObject jsonobject) throws JSONException {
        // Absent strings become "" and an absent phone_code becomes 0, so these fields are never
        // null after parsing.
        firstName = jsonobject.optString("firstName", "");
        lastName = jsonobject.optString("lastName", "");
        id = jsonobject.optString("cardNo", "");
        dateOfBirth = jsonobject.optString("dob", "");
        phoneNumber = jsonobject.optString("phone", "");
        countryCallingCode = jsonobject.optLong("phone_code", 0);
        email = jsonobject.optString("email", "");
        gender = jsonobject.optString("gender", "");

        // This value is only used when campaignList is absent; otherwise getTotalPoints replaces
        // it.
        totalPoints = jsonobject.optLong("totalPoints", 0);
        tansactiondId = jsonobject.optString("awardedPointsId", "");
        JSONArray member_tiers = jsonobject.optJSONArray("memberTiers");
        // Reset first so that a reused object does not keep tiers from an earlier call when
        // memberTiers is missing.
        membership = null;
        if(member_tiers!=null){
            membership = new ArrayList<Membership>();
            for(int i=0;i<member_tiers.length();i++){
                // getJSONObject throws JSONException for an element that is not an object, which
                // stops the parse after the earlier fields have already been assigned.
                JSONObject x = member_tiers.getJSONObject(i);
                if(x!=null){
                    Membership temp = new Membership();
                    temp.fromJSON(x);
                    membership.add(temp);
                }
            }
        }
        JSONArray json_list_array = jsonobject.optJSONArray("campaignList");
        campaignBalances = null;
        if(json_list_array!=null){
            campaignBalances = new ArrayList<CampaignBalance>();
            for(int i=0;i<json_list_array.length();i++){
                JSONObject x = json_list_array.getJSONObject(i);
                if(x!=null){
                    CampaignBalance temp = new CampaignBalance();
                    temp.fromJSON(x);
                    campaignBalances.add(temp);
                }
            }
        }
    }
}
