/*
 * Represents an Eber loyalty member as an AbstractJSONMember: profile fields plus JSON arrays of
 * awarded-point transactions and of applied, requested and returned rewards. toJSON and fromJSON
 * round-trip this state. closedBill sends the order's items to PointService.adjustPoint and, on
 * success, records the returned transaction with addTransaction under the tag "IssueSalesPoint".
 * reopenedBill passes the comma-joined ids from getTransactionId to refundPoint. canApplyMore uses
 * getRewardType to compare a candidate reward against those already held in rewards before another
 * is added.
 */
package com.welnetia.sdk.CRM.Eber;

import android.app.Activity;
import android.text.TextUtils;

import com.CRM.eber.service.PointService;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.AbstractJSONMember;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EberMember extends AbstractJSONMember {
    static final String TAG = "EberMember";
    public static final String EBER_DISCOUNT_NOTE = "Eber #";

    private String id;
    /**
     * Acts as a cache: getTotalPoints overwrites it when a points list exists, and otherwise
     * returns the value loaded by fromJSON or 0.
     */
    private int totalPoints = 0;
    private String email;
    private String first_name;
    private String last_name;
    private String display_name;
    private String type;
    private String dob;
    private String country;
    private String phone;
    private String address;
    private String phone_code;
    private List<Reward> Reward = null;

    private String reward_id;
    private String quantity;

    public String getMemberId(){ return id;}
    public String getEmail() {
        return email;
    }
    public String getName() { return display_name; }
    public String getCustom_store_id() { return custom_store_id; }
    public String getReward_id() { return reward_id; }

    public String getQuantity() { return quantity; }

    /**
     * Both pos_redeem_category and pos_redeem_sku are read with getString, so a redeem object
     * lacking either key throws JSONException. The literal text "null" counts as empty. Category
     * is checked before SKU, so when both are set the category type wins. For example, method
     * "fixed_amount", category "" and sku "A1" give ITEM_DISCOUNT_SKU_AMOUNT. A missing
     * pos_redeem_method falls to the percentage branch.
     */
    public String getRewardType(JSONObject redeem_info) throws JSONException {
        String pos_redeem_category = redeem_info.getString("pos_redeem_category");
        String pos_redeem_sku      = redeem_info.getString("pos_redeem_sku");

        if (redeem_info.has("pos_redeem_method") && redeem_info.getString("pos_redeem_method").contains("amount")){
            if ( !pos_redeem_category.equalsIgnoreCase("null") && !pos_redeem_category.isEmpty())
                return TYPES.ITEM_DISCOUNT_CATEGORY_AMOUNT;
            else if ( !pos_redeem_sku.equalsIgnoreCase("null") && !pos_redeem_sku.isEmpty())
                return TYPES.ITEM_DISCOUNT_SKU_AMOUNT;
            return TYPES.BILL_DISCOUNT_AMOUNT;
        } else {
            if ( !pos_redeem_category.equalsIgnoreCase("null") && !pos_redeem_category.isEmpty())
                return TYPES.ITEM_DISCOUNT_CATEGORY_PERCENTAGE;
            else if ( !pos_redeem_sku.equalsIgnoreCase("null") && !pos_redeem_sku.isEmpty())
                return TYPES.ITEM_DISCOUNT_SKU_PERCENTAGE;
        }

        return TYPES.BILL_DISCOUNT_PERCENTAGE;
    }

    /**
     * Returns true when no rewards are applied yet. Otherwise the candidate must be stackable.
     * Applied entries with the same redeem_code are skipped, and the first remaining applied
     * reward decides the result, because every branch below returns.
     */
    public boolean canApplyMore(JSONObject redeem_item) throws JSONException {
        // With nothing applied, any candidate is accepted, including one that is not stackable.
        if (rewards == null ) return true;
        if (rewards.length() <= 0) return true;

        boolean allow = true;
        // Only the exact value "stackable=1" counts as stackable; any other value, or no key,
        // reaches the else branch and yields false.
        if (redeem_item.has("pos_redeem_extra")
                && redeem_item.getString("pos_redeem_extra").equals("stackable=1")){


            String cmpType = getRewardType(redeem_item);
            for (int i = 0; i < this.rewards.length(); i++) {
                try {
                    JSONObject reward = this.rewards.getJSONObject(i);
                    if (reward == null) continue;

                    // Skipping an entry with the same code keeps a reward that is already applied
                    // from blocking itself when it is checked again.
                    if (redeem_item.has("redeem_code") && reward.has("redeem_code")
                            && redeem_item.getString("redeem_code").equals(reward.getString("redeem_code")))
                        continue;

                    if (reward.has("pos_redeem_extra") && reward.getString("pos_redeem_extra").equals("stackable=1")) {
                        String thisType = getRewardType(reward);

                        // Two stackable rewards of the same type never stack, e.g. two
                        // ITEM_DISCOUNT_SKU_AMOUNT rewards.
                        if (thisType.equals(cmpType)) return false;

                        int valueA;

                        // getRewardType returns only these six constants, so thisType always maps
                        // to an index from 0 to 5.
                        switch(thisType) {
                            case TYPES.BILL_DISCOUNT_AMOUNT:             valueA = 0; break;
                            case TYPES.BILL_DISCOUNT_PERCENTAGE:         valueA = 1; break;
                            case TYPES.ITEM_DISCOUNT_SKU_AMOUNT:         valueA = 2; break;
                            case TYPES.ITEM_DISCOUNT_SKU_PERCENTAGE:     valueA = 3; break;
                            case TYPES.ITEM_DISCOUNT_CATEGORY_AMOUNT:    valueA = 4; break;
                            case TYPES.ITEM_DISCOUNT_CATEGORY_PERCENTAGE:valueA = 5; break;
                            default: valueA = -1; break;
                        }

                        // A bill-level reward blocks only the other bill-level kind. For example,
                        // applied BILL_DISCOUNT_AMOUNT with candidate BILL_DISCOUNT_PERCENTAGE
                        // gives false, while a candidate ITEM_DISCOUNT_SKU_AMOUNT gives true.
                        if ( valueA == 0 ){ //BILL_DISCOUNT_AMOUNT,
                            return !cmpType.equals(TYPES.BILL_DISCOUNT_PERCENTAGE);
                        } if ( valueA == 1 ) { //BILL_DISCOUNT_PERCENTAGE
                            return !cmpType.equals(TYPES.BILL_DISCOUNT_AMOUNT);
                        } else if ( valueA == 2 || valueA == 3 ) {
                            // getString throws if either side lacks pos_redeem_sku; the catch
                            // below then ends the loop.
                            String pos1 = reward.getString("pos_redeem_sku");
                            String pos2 = redeem_item.getString("pos_redeem_sku");

                            // Each comma-separated SKU of the applied reward is compared with
                            // each SKU of the candidate's list, e.g. applied "A1" blocks
                            // candidate "A1,B3" but not "A12,B3".
                            String [] items = pos1.split(",");
                            for (String item : items){
                                for (String other : pos2.split(","))
                                    if (other.trim().equals(item.trim()))
                                        return false;
                            }

                            return true;

                        } else if ( valueA == 4 || valueA == 5 ){
                            // Each category of the applied reward is looked up as a substring of
                            // the candidate's category list.
                            String pos1 = reward.getString("pos_redeem_category");
                            String pos2 = redeem_item.getString("pos_redeem_category");

                            String [] items = pos1.split(",");
                            for (String item : items) {
                                // Uses a plain substring test, so applied category "Tea" blocks a
                                // candidate whose list is "Iced Tea,Cake".
                                if (pos2.contains(item))
                                    return false;
                            }
                            return true;
                        }
                    } else {
                        // an already applied reward that is not stackable blocks any further reward
                        return false;
                    }
                } catch (Exception err) {
                    DishManager.eventError(TAG, "getTransaction has encountered " + err.getClass().getSimpleName() + ":" + err.getMessage());
                    break;
                }
            }
        } else {
            allow = false;
        }

        return allow;
    }

    /**
     * A non-empty display_name wins. Otherwise first and last names are joined; a first name alone
     * keeps a trailing space, and with both names empty the result is "".
     */
    public String getMemberName(){
        StringBuilder sbName = new StringBuilder();

        if (TextUtils.isEmpty(display_name)){
            if (!TextUtils.isEmpty(first_name))
                sbName.append(first_name + " ");
            if (!TextUtils.isEmpty(last_name))
                sbName.append(last_name);

            return sbName.toString();
        }
        return display_name;
    }

    /**
     * Sums every Points entry when the list is set, e.g. 10 and 25 give 35. fromJSON never sets
     * points, so after deserialization the stored totalPoints is returned.
     */
    public int getTotalPoints(){
        if (getPoints() != null){
            totalPoints = 0;
            for(Points point : getPoints()){
                totalPoints += point.getPoints();
            }
        }
        return totalPoints;
    }

    /**
     * These arrays stay null until their first add, a setter, or fromJSON; toJSON writes only the
     * non-null ones.
     */
    public JSONArray committedTrans = null;
    public JSONArray onlineOrderingRewards = null;
    public JSONArray rewards = null;
    public JSONArray requestRedeemRewards = null;
    public JSONArray responseRedeemRewards = null;
    private List<Points> points = null;
    private List<MemberTiers> member_tiers = null;
    private List<RedeemResults> redeem_results = null;

    public EberMember(){}
    public EberMember(JSONObject json) throws JSONException {
        fromJSON(json);
    }

    /**
     * Creates committedTrans on first use. Each entry holds the four awardedPoints* keys that
     * getTransaction and getTransactionId read back. A put failure, such as a NaN or infinite
     * points value, is logged, and no entry is added.
     */
    public void addTransaction(String awardedPointsId, String awardedPointsTag, String awardedPointsDesc, double awardedPoints) {
        try {
            if (committedTrans == null)
                committedTrans = new JSONArray();

            JSONObject newObj = new JSONObject();
            newObj.put("awardedPointsId",awardedPointsId);
            newObj.put("awardedPointsTag",awardedPointsTag);
            newObj.put("awardedPointsDesc",awardedPointsDesc);
            newObj.put("awardedPoints",awardedPoints);
            committedTrans.put(newObj);
        } catch (Exception err) {
            DishManager.eventError(TAG, "addTransaction has encountered " + err.getClass().getSimpleName() + ":" + err.getMessage());
        }

    }

    /**
     * Returns null only when no transactions exist at all; otherwise it returns a string, possibly
     * "", which needClosedBill relies on. An entry missing any of the four keys throws inside the
     * try and is logged and skipped.
     */
    public String getTransaction(String awardedPointsTag) {
        if ( committedTrans == null || committedTrans.length()==0)
            return null;

        StringBuilder appendStr = new StringBuilder();

        for(int i=0; i < this.committedTrans.length(); i++) {
            try {
                JSONObject obj = this.committedTrans.getJSONObject(i);
                if (obj == null)continue;
                String awardedPointsId = obj.getString("awardedPointsId");
                String awardedPointsTag_ = obj.getString("awardedPointsTag");
                String awardedPointsDesc = obj.getString("awardedPointsDesc");
                double awardedPoints = obj.getDouble("awardedPoints");

                // A null tag matches every entry; otherwise the tag must match exactly.
                if ( awardedPointsTag != null && awardedPointsTag.compareTo(awardedPointsTag_)!= 0 )
                    continue;

                // The separator is added before the description is checked. For example,
                // descriptions "A", "" and "B" produce "A\n\nB".
                if (appendStr.length() != 0)
                    appendStr.append("\n");

                if (!TextUtils.isEmpty(awardedPointsDesc))
                    appendStr.append(awardedPointsDesc);
            } catch (Exception err) {
                DishManager.eventError(TAG, "getTransaction has encountered " + err.getClass().getSimpleName() + ":" + err.getMessage());
            }
        }
        return appendStr.toString();
    }

    /**
     * Joins every awardedPointsId with commas, e.g. "t1,t2", or returns "" when there are none.
     * reopenedBill refunds with this string.
     */
    public String getTransactionId() {
        if ( committedTrans == null || committedTrans.length()==0)
            return "";

        StringBuilder appendStr = new StringBuilder();

        for(int i=0; i < this.committedTrans.length(); i++) {
            try {
                JSONObject obj = this.committedTrans.getJSONObject(i);
                if (obj == null)continue;

                String awardedPointsId = obj.getString("awardedPointsId");

                if (appendStr.length() != 0)
                    appendStr.append(",");

                appendStr.append(awardedPointsId);

            } catch (Exception err) {
                DishManager.eventError(TAG, "getTransaction has encountered " + err.getClass().getSimpleName() + ":" + err.getMessage());
                // A single unreadable entry makes the whole result "" rather than a partial list.
                return "";
            }
        }
        return appendStr.toString();
    }

    /**
     * Creates the array on first use; entries are kept in the order added and are never
     * deduplicated.
     */
    public void addRequestRedeemReward(JSONObject reward){
        try {
            if (requestRedeemRewards == null)
                requestRedeemRewards = new JSONArray();

            requestRedeemRewards.put(reward);

        } catch (Exception err) {
            DishManager.eventError(TAG, "addRequestRedeemReward has encountered " + err.getClass().getSimpleName() + ":" + err.getMessage());
        }
    }

    /**
     * Setting null lets the next addRequestRedeemReward start a new array and makes toJSON omit
     * the key until then.
     */
    public void removePrevRequestRedeemReward(){
        requestRedeemRewards = null;
    }

    public JSONArray getRequestRedeemRewards(){
        return requestRedeemRewards;
    }

    /**
     * Creates the array on first use; entries are kept in the order added.
     */
    public void addResponseRedeemReward(JSONObject reward){
        try {
            if (responseRedeemRewards == null)
                responseRedeemRewards = new JSONArray();

            responseRedeemRewards.put(reward);

        } catch (Exception err) {
            DishManager.eventError(TAG, "responseRedeemRewards has encountered " + err.getClass().getSimpleName() + ":" + err.getMessage());
        }
    }

    public JSONArray getResponseRedeemRewards(){
        return responseRedeemRewards;
    }
    private String custom_store_id;

    public String getType() {
        return type;
    }

    public String getDOB() {
        return dob;
    }

    public String getPhone() {
        return phone;
    }

    public String getCountry() {
        return country;
    }

    public String getPhoneCode() {
        return phone_code;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setMemberId(String id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Joins the three parts with hyphens and no padding, e.g. "d", "m", "y" give "d-m-y".
     */
    public void setDOB(String date, String month, String year) {
        this.dob = date+"-"+month+"-"+year;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone_code() {
        return phone_code;
    }

    public void setPhone_code(String phone_code) {
        this.phone_code = phone_code;
    }

    public List<Points> getPoints() {
        return points;
    }

    public void setPoints(List<Points> points) {
        this.points = points;
    }

    public List<Reward> getReward() {
        return Reward;
    }

    public void setReward(List<Reward> Reward) {
        this.Reward = Reward;
    }

    public void setCustom_store_id(String custom_store_id) {
        this.custom_store_id = custom_store_id;
    }

    /**
     * toJSON does not write this array, so it is lost on a JSON round trip.
     */
    public void setRewardOnlineOrdering(JSONArray array){
        onlineOrderingRewards = array;
    }

    public JSONArray getRewardOnlineOrdering(){ return onlineOrderingRewards; }


    /**
     * Replaces the whole applied-reward list that canApplyMore checks against.
     */
    public void setRewards(JSONArray array){
        rewards = array;
    }

    /**
     * Appends one applied reward, creating the array first when none exists.
     */
    public void addRewards(JSONObject obj){
        try {
            if (rewards == null) {
                rewards = new JSONArray();
            }
            rewards.put(obj);
        } catch (Exception err) {
            DishManager.eventError(TAG, "addRewards has encountered " + err.getClass().getSimpleName() + ":" + err.getMessage());
        }
    }

    public JSONArray getRewards(){ return rewards; }

    public void setReward_id(String reward_id) {
        this.reward_id = reward_id;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    /**
     * Joins tier names with "/". member_tiers must be non-null: fromJSON leaves it null when no
     * memberTiers array is present, and the loop then throws.
     */
    public String getMemberTiers(){
        StringBuilder sbMemberTier = new StringBuilder();
        for (MemberTiers memberTiers : member_tiers){
            if (sbMemberTier.length()>0)
                sbMemberTier.append("/");

            sbMemberTier.append(memberTiers.getName());
        }
        return sbMemberTier.toString();
    }

    /**
     * The six reward kinds that getRewardType returns and canApplyMore compares; the constants are
     * implicitly public static final.
     */
    public interface TYPES {
        String  BILL_DISCOUNT_AMOUNT = "BILL_DISCOUNT_AMOUNT",
                BILL_DISCOUNT_PERCENTAGE = "BILL_DISCOUNT_PERCENTAGE",
                ITEM_DISCOUNT_SKU_AMOUNT = "ITEM_DISCOUNT_SKU_AMOUNT",
                ITEM_DISCOUNT_CATEGORY_AMOUNT = "ITEM_DISCOUNT_CATEGORY_AMOUNT",
                ITEM_DISCOUNT_SKU_PERCENTAGE = "ITEM_DISCOUNT_SKU_PERCENTAGE",
                ITEM_DISCOUNT_CATEGORY_PERCENTAGE = "ITEM_DISCOUNT_CATEGORY_PERCENTAGE";

    }
    /**
     * Builds a multi-line enquiry slip stamped with the current time in the default locale. DOB,
     * email and phone lines appear only when non-empty.
     */
    @Override
    public String printEnquiryInfo(){
        StringBuilder message =  new StringBuilder();
        message.append("Member\n");
        message.append("\nDate      : " + new SimpleDateFormat("dd-MMM-yyyy HH:mm").format(new Date()));
        message.append("\n==============================");
        message.append("\nName      :" + getMemberName());
        message.append("\nID        :" + getMemberId());
        if (!TextUtils.isEmpty(getDOB()))    message.append("\nDOB       :" + getDOB());
        if (!TextUtils.isEmpty(getEmail())) message.append("\nEmail     :" + getEmail());
        if (!TextUtils.isEmpty(getPhone())) message.append("\nPhone     :" + getPhone());
        // getMemberInfo always contains at least "()", so this line is always printed.
        if (!TextUtils.isEmpty(getMemberInfo())) message.append("\nInfo      :\n " + getMemberInfo());
        return message.toString();
    }
    /**
     * Lists the descriptions of all recorded transactions, since the tag is null. The divider
     * appears only when that text is non-empty.
     */
    @Override
    public String printReceiptInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nMember Name: " + getMemberName());
        String transaction = getTransaction(null);
        if (!TextUtils.isEmpty(transaction)){
            sb.append("\n--------------------\n");
            sb.append(transaction+"\n");
        }
        return sb.toString();
    }

    /**
     * Gives the member name followed by the id in parentheses.
     */
    @Override
    public String getMemberInfo() {
        return getMemberName() + "(" + id + ")";
    }

    /**
     * Writes the id as "cardNo" and the combined member name as "name". Null string fields leave
     * no key, since org.json's put with a null value removes the mapping.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("name",getMemberName());
        json.put("cardNo",id);
        json.put("memberType",type);
        json.put("dob",dob);
        json.put("country",country);
        json.put("phone",phone);
        json.put("address",address);
        if (committedTrans != null)
            json.put("awardedPoints",committedTrans);

        if (rewards != null)
            json.put("redeemedRewards",rewards);

        if (requestRedeemRewards != null)
            json.put("requestRedeemRewards",requestRedeemRewards);
        if (responseRedeemRewards != null)
            json.put("responseRedeemRewards",responseRedeemRewards);

        json.put("phone_code", phone_code);
        json.put("email",email);
        // Calls getTotalPoints, which may recompute the sum from the points list.
        json.put("totalPoints",getTotalPoints());
        json.put("provider", "Eber");

        if (member_tiers != null) {
            JSONArray memberTiers = new JSONArray();
            for (MemberTiers mt : member_tiers) {
                JSONObject obj = mt.toJSON();
                if (obj!=null) memberTiers.put(obj);
            }
            json.put("memberTiers",memberTiers);
        }

        return json;
    }

    /**
     * Absent string keys become "". first_name, last_name, points, Reward, custom_store_id,
     * reward_id and quantity are left unchanged. Because toJSON writes the combined name, the
     * reloaded display_name holds "first last".
     */
    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        country = json.optString("country","");
        display_name = json.optString("name","");
        address = json.optString("address","");
        id = json.optString("cardNo","");
        type = json.optString("memberType","");
        dob = json.optString("dob","");
        phone = json.optString("phone","");
        phone_code = json.optString("phone_code","");
        email = json.optString("email","");
        totalPoints = json.optInt("totalPoints",0);
        // optJSONArray yields null for an absent key, so these assignments also discard any arrays
        // held before the call.
        committedTrans = json.optJSONArray("awardedPoints");
        rewards = json.optJSONArray("redeemedRewards");
        requestRedeemRewards = json.optJSONArray("requestRedeemRewards");
        responseRedeemRewards = json.optJSONArray("responseRedeemRewards");

        JSONArray memberTiers = json.optJSONArray("memberTiers");
        // Reset first so tiers from an earlier load do not survive when the new JSON has none.
        member_tiers = null;
        if (memberTiers != null) {
            member_tiers = new ArrayList<>();
            for ( int i = 0; i < memberTiers.length(); i++) {
                JSONObject obj = memberTiers.getJSONObject(i);
                if (obj == null)continue;

                MemberTiers mt = new MemberTiers();
                mt.fromJSON(obj);

                member_tiers.add(mt);
            }
        }
    }

    /**
     * Returns null on success, or an error text when the status is false or any step throws. The
     * setup comes from Pref for the current activity, the order id is the receipt number, and the
     * amount is the formatted paid amount.
     */
    @Override
    public String closedBill(DishManager manager, Order order) {
        Activity activity = manager.getCurrentActivity();
        Pref pref = new Pref(activity);
        Setup setup = pref.getSetup();

        String orderId = Long.toString(order.getReceiptNo());
        String amount  = manager.formatPrice(order.getPaidMode().getPaidAmount(true),false);

        try {
            JSONArray details = new JSONArray();
            for(OrderDetail detail : order.getAll(false)){
                // Lines with a dish id of 0 or less are left out of the item details sent for
                // points.
                if (detail.getDishId() <= 0)
                    continue;

                JSONObject item = new JSONObject();
                item.put("name",detail.getDishName());

                double unit_price = detail.getPriceValue();
                int quantity      = detail.getQuantity();
                // For example, a unit price of 4.5 and quantity 2 give "9.0" through
                // String.valueOf.
                double totalAmount = unit_price * quantity;

                item.put("total_amount",String.valueOf(totalAmount));
                item.put("quantity",detail.getQuantity());
                item.put("unit_amount",String.valueOf(detail.getPriceValue()));
                item.put("sku",String.valueOf(detail.getItemCode()));
                // The category text is parsed as a JSON array, and only the "name" of its first
                // element is sent.
                JSONArray jsonArray = new JSONArray( detail.getCategory(true) );
                if (jsonArray.length()>0)
                    item.put("category",new JSONObject(jsonArray.get(0).toString()).getString("name"));

                details.put(item);
            }

            PointService api = new PointService();
            // The details list is sent as a JSON string in the final argument; the single null
            // argument is passed as is.
            AdjustPointResponse response = api.adjustPoint(setup.getUserName(),
                                                getPhone(),
                                                getPhoneCode(),
                                                null,
                                                amount,
                                                true,
                                                setup.getPosID(),
                                                orderId,
                                                setup.getOutletCode(),
                                                DishManager.getUsername(),
                                                details.toString()
                                                ).body();

            // The message is cast to a LinkedTreeMap and read before the status check, so a
            // missing or differently shaped message throws and is reported by the catch.
            LinkedTreeMap treeMap = (LinkedTreeMap) response.getMessage();
            String message = (String)treeMap.get("default");
            if (response.getStatus()){
                // The paid amount is stored as the awardedPoints value, and the "IssueSalesPoint"
                // tag is what needClosedBill queries.
                addTransaction(response.getTransactionId(),"IssueSalesPoint", message, order.getPaidMode().getPaidAmount(true));
            } else{
                return "Encountered unknown error when issuing points!";
            }
        } catch (Exception err) {
            return "Encountered " + err.getClass().getSimpleName() + "\n" + err.getMessage();
        }
        return null;
    }

    /**
     * Refunds all recorded transaction ids in one call; success means the response carries a
     * non-null id. Returns null on success and error text otherwise.
     */
    @Override
    public String reopenedBill(DishManager manager, Order order) {
        String refId = getTransactionId();
        try {
            PointService api = new PointService();

            RefundPointResponse rf = api.refundPoint(refId).body();
            if (rf.getId() !=null){
                return null;
            } else{
                return "Encountered unknown error when issuing points!";
            }
        } catch (Exception err) {
            return "Encountered " + err.getClass().getSimpleName() + "\n" + err.getMessage();
        }
    }

    /**
     * True only when no transaction is recorded at all. Any recorded entry, even one with another
     * tag, makes getTransaction return a non-null string, so the result is false.
     */
    @Override
    public boolean needClosedBill(DishManager manager, Order order) {
        String trans = getTransaction("IssueSalesPoint");
        return trans == null;
    }

    @Override
    public boolean needReopenedBill(DishManager manager, Order order) {
        return false;
    }

    /**
     * The same name that toJSON writes under "provider".
     */
    @Override
    public String getProvider() {
        return "Eber";
    }

    public String getProviderName(){

        return "MemberShip Premium";
    }
}
