/*
 * Holds one loyalty member's profile and points ledger, and keeps them in Parse across three
 * classes: "memberInfo" for the profile, "memberMap" for lookup entries (email, formatted phone,
 * card number with pin and retry count), and "memberTransaction" for the chained points ledger. A
 * lookup by email, phone or card number goes through memberMap to get member object ids, then
 * loads the memberInfo row. getAllInfo then copies the map entries back onto the fields, and the
 * transaction query sets totalPoints from the latest ledger entry. Every points change appends a
 * transaction linked to the previous one by count and id, then may email the member. save must run
 * first, because map entries and transactions point at the member's objectId.
 */
package com.welnetia.sdk.CRM.Pineapple;

import android.content.Context;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.data.AbstractJSONMember;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the AbstractJSONMember hooks for receipts, enquiries, JSON round trips and bill
 * close/reopen. It also supplies static helpers that locate and register members in the cloud.
 */
public class PineappleMember extends AbstractJSONMember {
    
    /**
     * Parse id of the memberInfo row. It is null on a fresh object and "" after fromJSON when the
     * key is absent. Both count as unsaved wherever TextUtils.isEmpty is used.
     */
    private String objectId = null;
    private String id = "";
    /**
     * Six-digit pin, generated with SecureRandom whenever it is empty and an email is about to be
     * sent or a member is registered. In the cloud it lives as "password" on the card-number map
     * entry, not on memberInfo.
     */
    private String cardPin = "";
    /**
     * Stored as "noOfRetries" on the card-number map entry. saveInfo rewrites that entry when this
     * value differs from the stored one.
     */
    private int pinRetries = 0;
    private String email = "";
    private String display_name = "";
    private int type = 1;
    /**
     * Raw tier text in the form "name;discount;multiplier". setTier keeps tierName, tierDiscount
     * and tierMultipler in step with it.
     */
    private String tier = "";
    private String phone = "";
    private String postal = "";
    private String address = "";
    private String country = "";
    private String phone_code = "";

    
    private Date expiryDate = null;
    
    
    /**
     * Mirrors the running total of the latest ledger entry. getTransactionCloud, saveTransacton
     * and the lookup helpers overwrite it, so a value set here by hand lasts only until the next
     * ledger read.
     */
    private double totalPoints = 0;
    
    private String gender = "";
    
    static final String TAG = "PineappleMember";

    
    
    /**
     * An empty status is treated as active. getStatus may still report an expiry on top of an
     * empty status.
     */
    private String status = "";
    
    private Date dob;
    
    /**
     * Ledger entries from the last cloud read, newest createdAt first and at most 100. Entries
     * saved by this object are inserted at index 0. The list is null until the first read or save.
     */
    List<Transaction> listTrans = null;
    /**
     * Entries recorded by addTransaction on this object only, never read from memberInfo's cloud
     * fields. getTransaction(tag) scans it for receipt text, and the bill hooks check it for an
     * "IssueSalesPoint" entry.
     */
    public JSONArray committedTrans = null;
    
    /**
     * Derived from tier by setTier and reset to "N/A"/0/0 on every call, so these three are never
     * stale relative to tier.
     */
    String tierName = "N/A";
    double tierDiscount = 0;
    double tierMultipler = 0;
    
    
    public PineappleMember(){};
    
    public PineappleMember(ParseObject o) {
        fromParseObject(o);
    }
    
    public PineappleMember(JSONObject o) throws JSONException {
        fromJSON(o);
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getTier() {
        return tier;
    }
    
    /**
     * Builds a one-line tier summary. Example: tier "Gold;10;0.05" gives "Gold: Discount
     * (formatPercent(10)), Cash Rebate (formatPercent(5.0))". The discount is passed as stored,
     * while the multiplier is scaled by 100 first. With nameOnly the manager is not touched and
     * may be null.
     */
    public String getTierDisplay(DishManager manager, boolean nameOnly) {
        if (nameOnly) return tierName;
        
        StringBuilder sb = new StringBuilder();
        
        sb.append(tierName);
        if(tierDiscount == 0.0){
            sb.append(" : Discount (N/A)");
        }else{
            sb.append(": Discount (" + manager.formatPercent(tierDiscount) + ")");
        }
        if(tierMultipler == 0.0){
            sb.append(", Cash Rebate (N/A)");
        }else{
            sb.append(", Cash Rebate (" + manager.formatPercent(tierMultipler * 100.0) + ")");
        }
        
        return sb.toString();
    }
    
    public String getTierName(){        
        return tierName;
    }
    public double getTierDiscount(){        
        return tierDiscount;
    }
    public double getTierRewardMultiplier(){        
        return tierMultipler;
    }
    
    /**
     * Parses the tier text, resetting the derived values first so a shorter string cannot leave
     * old numbers behind. Example: "Silver;5" gives name "Silver", discount 5 and multiplier 0. A
     * part that fails to parse silently stays 0. A null or empty tier leaves the name "N/A".
     */
    public void setTier(String tier) {
        this.tier = tier;
        
        tierName = "N/A";
        tierDiscount = 0;
        tierMultipler = 0;
        
        if(!TextUtils.isEmpty(tier)){
            String[] str = tier.split(";");
            tierName = str[0];
            try{
                if(str.length > 1)tierDiscount = Double.parseDouble(str[1]);
            }catch(Exception e){}
            try{
                if(str.length > 2)tierMultipler = Double.parseDouble(str[2]);
            }catch(Exception e){}
        }
    }

    public String getMemberId() {
        return id;
    }

    public String getCardPin() {
        return cardPin;
    }

    public int getPinRetries() {
        return pinRetries;
    }

    public String getEmail() {
        return email;
    }

    public String getMemberName() {
        return display_name;
    }
    
    public void setTotalPoints(double total) {
        totalPoints = total;
    }
    
    public double getTotalPoints() {
        return totalPoints;
    }

    /**
     * Appends an entry to committedTrans only, with no cloud write. The array is created lazily. A
     * JSON failure is logged and the entry dropped, so callers get no signal.
     */
    public void addTransaction(String awardedPointsId, String awardedPointsTag, String awardedPointsDesc, double awardedPoints) {
        try {
            if (committedTrans == null) {
                committedTrans = new JSONArray();
            }
            
            JSONObject o = new JSONObject();
            o.put("awardedPointsId", awardedPointsId);
            o.put("awardedPointsTag", awardedPointsTag);
            o.put("awardedPointsDesc", awardedPointsDesc);
            o.put("awardedPoints", awardedPoints);

            committedTrans.put(o);
            
        } catch (Exception e) {
            DishManager.eventError(TAG, "addTransaction has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    /**
     * Joins matching entries as "#desc\n TxId: id" blocks separated by a newline. A null tag
     * selects every entry. It returns null, never "", when nothing matches, which is what
     * needClosedBill and reopenedBill test. An entry missing any of the three keys throws inside
     * the loop, is logged and is skipped.
     */
    public String getTransaction(String tag) {
        if (committedTrans == null || (committedTrans.length() == 0)) {
            return null;
        }
        
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < committedTrans.length(); i ++) {
            try {
                JSONObject o = committedTrans.getJSONObject(i);
                if (o != null) {
                    String awardedPointsId = o.getString("awardedPointsId");
                    String awardedPointsTag = o.getString("awardedPointsTag");
                    String awardedPointsDesc = o.getString("awardedPointsDesc");
                    if (tag == null || tag.compareTo(awardedPointsTag) == 0) {
                        if (sb.length() != 0) sb.append("\n");
                        sb.append("#" + awardedPointsDesc);
                        sb.append("\n TxId: " + awardedPointsId);
                    }
                }
            } catch (Exception e) {
                DishManager.eventError(TAG, "getTransaction has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
            }
        }
        return (sb.length() == 0) ? null : sb.toString();
    }
        
    public int getType() {
        return type;
    }

    public Date getDOB() {
        return dob;
    }
    
    /**
     * Uses the same "code-number" form that saveInfo writes to the phone map entry, so the two
     * must stay in step with getAllInfo's split.
     */
    public String getFomattedPhone(){
        return getFullPhone(phone_code, phone);
    }

    public String getPhone() {
        return phone;
    }

    public String getCountry() {
        return country;
    }
    
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        // Null becomes "" so that toParseObject and toJSON never write null for these fields.
        // setPostal, setPhoneCode and setEmail follow the same rule.
        this.address = (address == null) ? "" : address;
    }
    
    public String getPostal() {
        return postal;
    }
    public void setPostal(String postal) {
        this.postal = (postal == null) ? "" : postal;
    }

    
    public String getPhoneCode() {
        return phone_code;
    }
    
    public void setPhoneCode(String v) {
        this.phone_code = (v == null) ? "" : v;
    }
    
    
    private JSONObject subscription;
    
    public JSONObject getSubscription() {
        return subscription;
    }
    
    public void setSubscription(JSONObject v) {
        subscription = v;
    }
    
    final String TYPE_SUBSCRIPTION_EMAIL = "email";
    final String TYPE_SUBSCRIPTION_PHONE = "phone";
    
    /**
     * Returns the number stored under the key, or 1 when there is no subscription object or no
     * such key. The email senders treat any value other than 1 as opted out.
     */
    public int checkSubscription(String type) {
        try {
            if (subscription != null) return subscription.optInt(type, 1);
        } catch (Exception e) {}
        return 1;
    }
    
    public void setCountry(String country) {
        this.country = country;
    }

    public void setMemberId(String id) {
        this.id = id;
    }
    public void setCardPin(String pin) {
        this.cardPin = pin;
    }
    public void setCardPinRetries(int retries) {
        this.pinRetries = retries;
    }

    public void setEmail(String email) {
        this.email = (email == null) ? "" : email;
    }

    public void setMemberName(String name) {
        this.display_name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDOB(Date dob) {
        this.dob = dob;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * A new SimpleDateFormat is created per call, using the default locale and time zone. Example:
     * a date in March prints as "05-Mar-2020" style text. A null date prints as "N/A".
     */
    public String getFormattedDoB() {
        Date d = getDOB();
        if (d != null) {
            SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy");
            return f.format(d);
        }
        return "N/A";
    }

    public String getFormattedExpiry() {
        Date d = getExpiryDate();
        if (d != null) {
            SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy");
            return f.format(d);
        }
        return "N/A";
    }

    
    /**
     * Numeric-month variant of the date of birth. The same date prints as "05-03-2020" style text.
     */
    public String getFormattedDoB2() {
        Date d = getDOB();
        if (d != null) {
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
            return f.format(d);
        }
        return "N/A";
    }

    public String getFormattedExpiry2() {
        Date d = getExpiryDate();
        if (d != null) {
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
            return f.format(d);
        }
        return "N/A";
    }
        
    /**
     * Returns null when there is no DishManager instance or the setup owner is empty. Otherwise it
     * returns the member portal address with the owner path and ?id=card number, the same form
     * emailFooter uses.
     */
    public String getLink(Setup setup) {
        String url = null;
        
        if (DishManager.getInstance() != null) {
            Pref pref = new Pref(DishManager.getInstance().getContext());
            
            if (!TextUtils.isEmpty(setup.getOwner(true))) {
                url = "https://members.portal.example/" + setup.getOwner(true) + "?id=" + this.getMemberId();
            }
        }
        
        return url;
    }

    
    @Override
    public String printEnquiryInfo() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("Pineapple Member\n");
        sb.append("\nDate : " + new SimpleDateFormat("dd-MMM-yyyy HH:mm").format(new Date()));
        sb.append("\n====================");
        sb.append("\nName : " + this.getMemberName());
        String status = getStatus(true);
        if (TextUtils.isEmpty(status)) {
            sb.append("\nStatus : active");
        } else {
            sb.append("\nStatus : " + status);
        }
        sb.append("\n" + this.getTierDisplay(DishManager.getInstance(), false));
        
        sb.append("\nCard No : " + this.getMemberId());
        if (!TextUtils.isEmpty(getCardPin())) sb.append("\nCard Pin : " + this.getCardPin());
        
        if (this.getExpiryDate() != null) sb.append("\nExpiry : " + this.getFormattedExpiry());
        if (this.getDOB() != null) sb.append("\nDOB : " + this.getFormattedDoB());
        if (!TextUtils.isEmpty(getEmail())) sb.append("\nEmail : " + this.getEmail());
        if (!TextUtils.isEmpty(getPhone())) sb.append("\nPhone : " + this.getFomattedPhone());
        
        sb.append("\nTotal Pts : " + this.getTotalPoints());
        
        List<Transaction> listTran = this.getTransaction();
        if (listTran != null) {
            // Caps the listing at two entries. listTrans is newest first after a cloud read, so
            // these are the two most recent.
            int count = 2;
            sb.append("\n\nLast 2 transactions :");
            
            for (Transaction t : listTran) {
                sb.append("\n\n" + t.getSummary(DishManager.getInstance(), false));
                count --;
                if (count <= 0) break;
            }
        }
        
        sb.append("\n====================");
        return sb.toString();
    }
    
    
    /**
     * String.valueOf turns null into the text "null" before HTML escaping. A member without a name
     * is therefore greeted with that word rather than causing a failure.
     */
    private static String htmlText(String s) {
        return TextUtils.htmlEncode(String.valueOf(s));
    }
    
    /**
     * Appends the portal link, card number, pin and a QR image whose data is the member URL, then
     * returns the same builder. Lines end in "\n", which the senders later convert to <br/>.
     */
    private StringBuilder emailFooter(Setup setup, StringBuilder sb) {
        String url = "https://members.portal.example/" + setup.getOwner(true) + "?id=" + this.getMemberId();
        String link = "https://members.portal.example/" + setup.getOwner(true);
        
        sb.append("Your membership account is active.\n Login to your Pineapple membership account here: <a href=\"" + url + "\">" + link + "</a>\n\n");
        sb.append("Card No: " + this.getMemberId() + "\n");
        sb.append("Pin No: " + this.getCardPin()+ "\n");
        sb.append("\nShow Pineapple QR Code during payment!");
        
        // The member URL is percent-encoded so that its own ? and = do not get read as parameters
        // of the QR image request.
        String img = "<img src=\"https://qr.service.example/beta/qr.php?logo=https://static.service.example/public/img/qr_pineapple.png&logowidth=40&size=300x300&data=" + URLEncoder.encode(url) + "\" width=\"300\" height=\"300\" alt=\"Pineapple Card No\">";
        
        sb.append("\n\n" + img + "\n\n");
        sb.append("powered by WelneTia\n");
        
        return sb;
    }
    
    /**
     * Unlike the three notification senders, this one is not gated by checkSubscription. A missing
     * pin is generated and saved before the body is built, so the pin in the email matches the
     * cloud copy. It returns the Email.postData result, or false when anything throws.
     */
    public boolean sendWelcomeEmail(Setup setup, DishManager dishManager) {
        try {
            if (TextUtils.isEmpty(getCardPin())) {
                Random rn = new SecureRandom();
                // nextInt(1000000) yields 0..999999 and %06d zero-pads it. Example: 4271 becomes
                // "004271", so the pin is always six characters.
                int answer = rn.nextInt(1000000);
                setCardPin(String.format("%06d", answer));
                setCardPinRetries(0);
                save(setup, dishManager);
            }
            
            String title = "[" + setup.getName() + "] Welcome to Pineapple Membership";
            
            StringBuilder sb = new StringBuilder();
            sb.append("Hi " + htmlText(getMemberName()) + "\n\n");
            sb.append("Thank you for your membership to " + setup.getName() + ".\n\n");
            sb = emailFooter(setup, sb);

            // Converting newlines to <br/> after the body is complete means the footer's line
            // breaks render in HTML too. The name is the only user text escaped with htmlText.
            return com.welnetia.sdk.cloud.Email.postData(this.getEmail(), title, sb.toString().replace("\n", "<br/>"), "noreply@mail.example");
            
        } catch (Exception e) {
            DishManager.eventError(TAG, "Failed to sendWelcomeEmail " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        
        return false;
    }
    
    /**
     * Returns true without sending when the member is not opted in, so callers cannot tell
     * opted-out from sent. The points text arrives already formatted by the caller.
     */
    public boolean sendDeleteTransactionEmail(Setup setup, DishManager dishManager, String points, String transaction_id) {
        
        if (checkSubscription(TYPE_SUBSCRIPTION_EMAIL) != 1) return true;
        
        try {
            if (TextUtils.isEmpty(getCardPin())) {
                Random rn = new SecureRandom();
                int answer = rn.nextInt(1000000);
                setCardPin(String.format("%06d", answer));
                setCardPinRetries(0);
                save(setup, dishManager);
            }
            
            String title = "[" + setup.getName() + "] A transaction has been deleted!";
            StringBuilder sb = new StringBuilder();
            sb.append("Hi " + htmlText(getMemberName()) + "\n\n");
            sb.append("A previous transaction has been deleted. You have recovered " + points + " points.\n\n");
            sb.append("The transaction ID is " + transaction_id + ".\n\n");
            sb = emailFooter(setup, sb);

            return com.welnetia.sdk.cloud.Email.postData(this.getEmail(), title, sb.toString().replace("\n", "<br/>"), "noreply@mail.example");
            
        } catch (Exception e) {
            DishManager.eventError(TAG, "Failed to sendDeleteTransactionEmail " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        
        return false;
    }

    /**
     * Sent by createTransaction for zero or positive values. It shares the opt-out rule and pin
     * generation of the other senders.
     */
    public boolean sendIssuePointsEmail(Setup setup, DishManager dishManager, String points, String transaction_id) {
        
        if (checkSubscription(TYPE_SUBSCRIPTION_EMAIL) != 1) return true;
        
        try {
            if (TextUtils.isEmpty(getCardPin())) {
                Random rn = new SecureRandom();
                int answer = rn.nextInt(1000000);
                setCardPin(String.format("%06d", answer));
                setCardPinRetries(0);
                save(setup, dishManager);
            }
            
            String title = "[" + setup.getName() + "] You have been awarded!";
            StringBuilder sb = new StringBuilder();
            sb.append("Hi " + htmlText(getMemberName()) + "\n\n");
            sb.append("Congratulations! You have just received " + points + " points.\n\n");
            sb.append("The transaction ID is " + transaction_id + ".\n\n");
            sb = emailFooter(setup, sb);

            return com.welnetia.sdk.cloud.Email.postData(this.getEmail(), title, sb.toString().replace("\n", "<br/>"), "noreply@mail.example");
            
        } catch (Exception e) {
            DishManager.eventError(TAG, "Failed to sendIssuePointsEmail " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        
        return false;
    }

    /**
     * Sent by createTransaction for negative values, which it passes here already negated to a
     * positive amount.
     */
    public boolean sendRedemptPointsEmail(Setup setup, DishManager dishManager, String points, String transaction_id) {
        if (checkSubscription(TYPE_SUBSCRIPTION_EMAIL) != 1) return true;
        
        try {
            if (TextUtils.isEmpty(getCardPin())) {
                Random rn = new SecureRandom();
                int answer = rn.nextInt(1000000);
                setCardPin(String.format("%06d", answer));
                setCardPinRetries(0);
                save(setup, dishManager);
            }
            
            String title = "[" + setup.getName() + "] Your Redemption is successful!";
            StringBuilder sb = new StringBuilder();
            sb.append("Hi " + htmlText(getMemberName()) + "\n\n");
            sb.append("Congratulations! You have just redempted " + points + " points.\n\n");
            sb.append("The transaction ID is " + transaction_id + ".\n\n");
            sb = emailFooter(setup, sb);

            return com.welnetia.sdk.cloud.Email.postData(this.getEmail(), title, sb.toString().replace("\n", "<br/>"), "noreply@mail.example");
            
        } catch (Exception e) {
            DishManager.eventError(TAG, "Failed to sendIssuePointsEmail " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        
        return false;
    }
    
    @Override
    public String printReceiptInfo() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("\nName : " + this.getMemberName());
        sb.append("\n" + this.getTierDisplay(DishManager.getInstance(), false));
        sb.append("\nCard No : " + this.getMemberId());
        String status = getStatus(true);
        if (this.getExpiryDate() != null) sb.append("\nExpiry : " + this.getFormattedExpiry());
        sb.append("\nTotal Pts : " + this.getTotalPoints());
        String trans = getTransaction(null);
        if (!TextUtils.isEmpty(trans)) {
            sb.append("\n--------------------\n");
            sb.append(trans + "\n");
        }
        
        return sb.toString();
    }
    
    
    Setup setup;
    /**
     * Caches the first non-null Setup read through Pref. While there is no DishManager instance it
     * returns null and tries again on the next call.
     */
    private Setup getSetup() {
        if (setup != null) return setup;        
        if (DishManager.getInstance() != null) {
            Pref pref = new Pref(DishManager.getInstance().getContext());
            setup = pref.getSetup();
        }
        return setup;
    }
    
    @Override
    public String getMemberInfo() {        
        // Example: name "Ann" with card "0523000001" gives "Ann(0523000001)".
        return getMemberName() + "(" + id + ")";
    }
    

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject item = new JSONObject();
        
        item.put("name", getMemberName());
        item.put("cardNo", id);
        item.put("cardPin", cardPin);
        item.put("noOfRetries", pinRetries);
        
        item.put("type", type);
        if (dob != null) {
            item.put("dob", dob.getTime());
        } else {
            item.put("dob", 0);
        }
        if (expiryDate != null) {
            item.put("expiryDate", expiryDate.getTime());
        } else {
            item.put("expiryDate", 0);
        }
        item.put("memberTiers", tier);
        item.put("country", country);
        item.put("address", address);
        item.put("postal", postal);
        item.put("phone", phone);
        
        if (committedTrans != null) {            
            // The key is omitted rather than written empty, so fromJSON then sets committedTrans
            // to null.
            item.put("awardedPoints", committedTrans);
        }        
        item.put("phone_code", phone_code);
        item.put("email", email);
        item.put("totalPoints", getTotalPoints());
        item.put("gender", gender);
        item.put("objectId", objectId);
        item.put("status", status);
        item.put("provider", "Pineapple");
        
        try {
            if (subscription != null) {
                item.put("subscription", subscription.toString());
            } else {
                item.put("subscription", "{\"email\":1}");
            }
        } catch (Exception e) {}

        return item;
    }
        
    @Override
    public void fromJSON(JSONObject item) throws JSONException {
        country = item.optString("country", "");
        
        address = item.optString("address", "");
        postal = item.optString("postal", "");
        
        display_name = item.optString("name", "");
        
        id = item.optString("cardNo", "");
        cardPin = item.optString("cardPin", "");
        pinRetries = item.optInt("noOfRetries", 0);
        
        type = item.optInt("type", 1);
        
        long date = item.optLong("dob", 0);
        if (date > 0){
            dob = new Date();
            dob.setTime(date);
        }else{
            dob = null;
        }
        
        long date2 = item.optLong("expiryDate", 0);
        if (date2 > 0){
            expiryDate = new Date();
            expiryDate.setTime(date2);
        }else{
            expiryDate = null;
        }
        
        
        // Goes through setTier so that tierName, tierDiscount and tierMultipler are rebuilt from
        // the stored text.
        setTier(item.optString("memberTiers", ""));
        
        
        phone = item.optString("phone", "");
        phone_code = item.optString("phone_code", "");
        
        email = item.optString("email", "");
        gender = item.optString("gender", "");
        
        status = item.optString("status", "");
        totalPoints = item.optDouble("totalPoints", 0);
        
        
        committedTrans = item.optJSONArray("awardedPoints");
        
        objectId = item.optString("objectId", "");
        
        try {            
            // If the stored text cannot be parsed, the previous subscription object is kept
            // unchanged.
            subscription = new JSONObject(item.optString("subscription", "{\"email\":1}"));
        } catch (Exception e) {}
    }
    
    /**
     * Joins code and number with "-". Examples: ("65","91234567") gives "65-91234567", ("65","")
     * gives "65- ", and ("","123") gives "123". A null phone with no code gives "". getAllInfo
     * reverses this by splitting on the first "-".
     */
    public static String getFullPhone(String phone_code, String phone) {
        if (TextUtils.isEmpty(phone)) {
            phone = "";
            if (!TextUtils.isEmpty(phone_code)) phone = phone_code + "- ";
        } else {
            if (!TextUtils.isEmpty(phone_code)) phone = phone_code + "-" + phone;
        }
        
        return phone;
    }

    public void setStatus(String status) {
        if (status == null) {
            this.status = "";
        } else {
            this.status = status;
        }
    }
    
    /**
     * An explicit status always wins. With checkExpiry set, the setup's expiry property equal to
     * 1, and an expiry date already past, it returns "expired (dd-MMM-yyyy)". Otherwise it returns
     * the stored status, which may be "".
     */
    public String getStatus(boolean checkExpiry) {
        if (!TextUtils.isEmpty(status)) return status;
        
        if (checkExpiry) {            
            Setup setup = getSetup();
            if (setup != null && setup.getPropExpiry() == 1) {
                Date d = getExpiryDate();
                if (d != null) {
                    if (System.currentTimeMillis() > d.getTime()) return "expired (" + getFormattedExpiry() + ")";
                }
            }
        }
        
        return status;
    }
    
    ////////////////////////////////////////////////////////////
    /////////////////// Cloud ///////////////////////////////////
    ///////////////////////////////////////////////////////////
    
    
    
    
    
    
    public ParseObject toParseObject(ParseObject item) {
        
                
        // Copies the profile fields onto the given object. Email, phone, card number, pin and
        // retries are not written here; saveInfo keeps them in memberMap. A null expiry or date of
        // birth leaves whatever the object already holds.
        item.put("gender", getGender());
        
        if (getExpiryDate() != null) item.put("expiryDate", getExpiryDate());
        item.put("totalPoints", getTotalPoints());
        
        // Setting the id makes a later save update that row instead of creating a new one.
        if (!TextUtils.isEmpty(getObjectId())) item.setObjectId(getObjectId());
        item.put("name", getMemberName());
        
        item.put("address", getAddress());
        item.put("postal", getPostal());
        
        
        item.put("type", getType());
        item.put("country", getCountry());
        if (getDOB() != null) item.put("dob", getDOB());
        item.put("memberTiers", getTier());
        // false keeps a computed "expired (…)" text out of the cloud. Only an explicitly set
        // status is stored.
        item.put("status", getStatus(false));
        // Extra attributes go up as one JSON text field. addOthers and getOthers manage its
        // content.
        item.put("other", others);
                
        return item;
    }
        
    /**
     * Loads only memberInfo fields. Email, phone, card number, pin and retries stay at their
     * defaults until getAllInfo reads memberMap. Always returns true.
     */
    public boolean fromParseObject(ParseObject item) {
        setGender(item.getString("gender"));
        
        setExpiryDate(item.getDate("expiryDate"));
        setTotalPoints(item.getDouble("totalPoints"));        
        setMemberName(item.getString("name")); 
        
        if (item.has("address")) setAddress(item.getString("address")); else setAddress("");
        if (item.has("postal")) setPostal(item.getString("postal")); else setPostal("");
        

        setObjectId(item.getObjectId());

        setType(item.getInt("type"));
        setCountry(item.getString("country"));
        setDOB(item.getDate("dob"));
        setTier(item.getString("memberTiers"));
        
        setStatus(item.getString("status"));
        others = item.getString("other");
        
        try {            
            // The default is set first, so a stored subscription that fails to parse still leaves
            // the member opted in for email.
            setSubscription(new JSONObject("{\"email\":1}"));
            if (item.has("subscription")) setSubscription(new JSONObject(item.getString("subscription")));
        } catch (Exception e) {}
        
        return true;
    }
    
    public String getObjectId(){
        return objectId;
    }
    private void setObjectId(String objId){
        objectId = objId;
    }
    
    /**
     * These are the "type" values of memberMap entries. Entries of any other type are copied into
     * others by getAllInfo.
     */
    static final String TYPE_CARD_NO = "cardNo";
    static final String TYPE_PHONE = "phone";
    static final String TYPE_EMAIL = "email";
    
    
    /**
     * Restores the login from setup's session if needed. It then returns the value of the most
     * recently created card-number map entry, or null when none exists. register adds one to this
     * to allocate the next card number.
     */
    public static String getLastCardNo(Setup setup, CloudManager c) throws ErrorException, ParseException {
        String cardNo = null;
        
        // Error code 0 means no cloud manager and -10 means the stored session could not log in.
        // The other cloud helpers in this class use the same codes.
        if(c == null) throw new ErrorException(0, "Not Ready!");
        
        if (!c.isLogin()) {
            c.setLoginSession(setup.getSession());
            if (!c.isLogin()) throw new ErrorException(-10, "Login has failed!");
        }
        
        ParseQuery q = ParseQuery.getQuery("memberMap");
        
        q.whereEqualTo("type", TYPE_CARD_NO);
        q.addDescendingOrder("createdAt");
        List<ParseObject> listInfo = q.find();
        if (listInfo != null && listInfo.size() > 0) {
            return listInfo.get(0).getString("value");
        }
        
        return cardNo;
    }
    
    /**
     * True when any card-number map entry already holds this exact value. The login handling is
     * the same as in getLastCardNo.
     */
    public static boolean checkCardNoExist(Setup setup, CloudManager c, String cardNo) throws ErrorException, ParseException {
        if(c == null) throw new ErrorException(0, "Not Ready!");
        
        if (!c.isLogin()) {
            c.setLoginSession(setup.getSession());
            if (!c.isLogin()) throw new ErrorException(-10, "Login has failed!");
        }
        
        ParseQuery q = ParseQuery.getQuery("memberMap");
        
        q.whereEqualTo("type", TYPE_CARD_NO);
        q.whereEqualTo("value", cardNo);
        q.addDescendingOrder("updatedAt");
        
        List<ParseObject> listInfo = q.find();
        if (listInfo != null && listInfo.size() > 0) return true;
        
        return false;
    }
    
    /**
     * Returns false when there is no cloud manager and throws when login fails. It saves the
     * memberInfo row first, so objectId exists before saveInfo writes map entries that reference
     * it. It returns the result of syncing those entries.
     */
    public boolean save(Setup setup, DishManager dishManager) throws Exception {
        CloudManager c = dishManager.getCloudManager();
        if(c == null) return false;
        
        if (!c.isLogin()) {
            c.setLoginSession(setup.getSession());
            if (!c.isLogin()) throw new ErrorException(-10, "Login has failed!");
        }
                
        // The debug log gets the full JSON minus the pin.
        if (PrefManager.isDebug()) {
            // the card pin is kept out of the log
            JSONObject logged = toJSON();
            logged.remove("cardPin");
            DishManager.eventInfo(TAG, "Save Member:" + logged.toString());
        }
        
        ParseObject item = toParseObject(new ParseObject("memberInfo"));
        if (!TextUtils.isEmpty(getObjectId())) item.setObjectId(getObjectId());
        
        item.put("controller", PrefManager.getDevice());
        item.put("appVer", PrefManager.getAppVerCode());
        // Access is taken from the cloud manager, and "owner" ties the row to the logged-in user,
        // matching the map and transaction rows.
        item.setACL(c.getParseACL(true, false));
        item.put("owner", c.getCurrentUser().getObjectId());

        if (item.has("ver")) item.increment("ver");
        
        try {
            item.save();
            setObjectId(item.getObjectId());
        } catch (ParseException e) {
            // Code 101 with an id set means the stored row no longer exists. The id is cleared, a
            // new row is created, and the member adopts the new id. Other errors are logged and
            // rethrown.
            if (e.getCode() == 101 && !TextUtils.isEmpty(item.getObjectId())) { //no object found with that id 
                DishManager.eventWarning(TAG, "Failed to update the existing member:" + item.getObjectId());
                
                item.setObjectId(null);
                item.save();
                
                setObjectId(item.getObjectId());
            } else {
                DishManager.eventError(TAG, "Failed to save member (ParseException:" + e.getCode() + "/" + e.getMessage() + "):" + item.toString());
                throw e;
            }
        }
        
        // Runs only after a successful save, because map entries need this member's objectId.
        if (!saveInfo(c)) return false;
        return true;
    }
    
    /**
     * Creates a new memberMap entry pointing at this member. The password is stored only when
     * non-empty, and a negative retry count is stored as 0; the email and phone callers pass null
     * and -1.
     */
    private boolean saveInfo(CloudManager c, String type, String value, String password, int retries) throws Exception {
        ParseObject item_info = new ParseObject("memberMap");
        item_info.put("controller", PrefManager.getDevice());
        item_info.put("appVer", PrefManager.getAppVerCode());
        item_info.setACL(c.getParseACL(true, false));
        item_info.put("owner", c.getCurrentUser().getObjectId());
        
        item_info.put("member", getObjectId());
        item_info.put("type", type);
        item_info.put("value", value);
        if(!TextUtils.isEmpty(password)){
            item_info.put("password", password);
        }
        if(retries >= 0){
            item_info.put("noOfRetries", retries);
        }else{
            item_info.put("noOfRetries", 0);
        }
        
        if (!saveMapObject(item_info)) return false;
        
        return true;
    }
    
    /**
     * Saves one map object and retries as a new object on code 101 with an id set. It returns true
     * or throws; it never returns false.
     */
    private boolean saveMapObject(ParseObject item) throws Exception {
        try {
            item.save();
        } catch (ParseException e) {
            if (e.getCode() == 101 && !TextUtils.isEmpty(item.getObjectId())) { //no object found with that id 
                DishManager.eventWarning(TAG, "Failed to save member map:" + item.getObjectId());
                
                item.setObjectId(null);
                item.save();
            } else {
                DishManager.eventError(TAG, "Failed to member map object (ParseException:" + e.getCode() + "/" + e.getMessage() + "):" + item.toString());
                throw e;
            }
        }
        
        return true;
    }
    
    /**
     * True when the two strings differ, treating null and "" as equal. Examples: ("", null) gives
     * false, ("1234", null) gives true, and ("1234","1235") gives true.
     */
    boolean compareWithEmpty(String str1, String str2) {
        if (TextUtils.isEmpty(str1) != TextUtils.isEmpty(str2)) return true;
        if (str1 != null && str2 != null) {
            if (str1.compareTo(str2) != 0) return true;
        }
        return false;
    }
    
    /**
     * Reconciles memberMap with the current email, formatted phone and card data. Each existing
     * entry of a kind is deleted when the current value is empty, or updated when it differs. The
     * local value is then nulled so no new entry is made for it. Values still non-empty after the
     * loop get new entries. Entries of other types are left untouched.
     */
    private boolean saveInfo(CloudManager c) throws Exception {
        String email = getEmail();
        String phone = getFomattedPhone();
        String cardNo = getMemberId();
        
        String cardPin = getCardPin();
        int retries = getPinRetries();
        
        
        ParseQuery q = ParseQuery.getQuery("memberMap");
        
        q.whereEqualTo("member", getObjectId());
        q.addDescendingOrder("updatedAt");
        
        List<ParseObject> listInfo = q.find();
        if (listInfo != null && listInfo.size() > 0) {
            for (ParseObject o : listInfo) {
                String type = o.getString("type");
                String value = o.getString("value");
                String saved_password = "";
                if(o.has("password")){
                    saved_password = o.getString("password");
                }
                int saved_retries = 0;
                if(o.has("noOfRetries")){
                    saved_retries = o.getInt("noOfRetries");
                }
                
                // Entries come newest updatedAt first, so the newest entry of a kind is compared
                // and kept.
                if (type.compareTo(TYPE_EMAIL) == 0) {
                    if (TextUtils.isEmpty(email)) {
                        o.delete();
                    } else if (email.compareTo(value) != 0) {
                        o.put("value", email);
                        if (!saveMapObject(o)) return false;
                    }
                    // After the first email entry, email is null. Any older email entry then takes
                    // the empty branch and is deleted, leaving at most one entry per kind.
                    email = null;
                } else if (type.compareTo(TYPE_PHONE) == 0) {
                    if (TextUtils.isEmpty(phone)) {
                        o.delete();
                    } else if (phone.compareTo(value) != 0) {
                        o.put("value", phone);
                        if (!saveMapObject(o)) return false;
                    }
                    phone = null;
                }else if (type.compareTo(TYPE_CARD_NO) == 0) {
                    if (TextUtils.isEmpty(cardNo)) {
                        o.delete();
                    } else if (cardNo.compareTo(value) != 0
                            || compareWithEmpty(saved_password, cardPin)
                            || saved_retries != retries
                            ) {
                        o.put("value", cardNo);
                        
                        // Removing the field rather than storing "" keeps getAllInfo's
                        // has("password") test meaningful.
                        if(TextUtils.isEmpty(cardPin)){
                            o.remove("password");
                        }else{
                            o.put("password", cardPin);
                        }
                        o.put("noOfRetries", retries);
                        
                        if (!saveMapObject(o)) return false;
                    }
                    cardNo = null;
                }
            }
        }
        
        if (!TextUtils.isEmpty(email)) {
            if (!saveInfo(c, TYPE_EMAIL, email, null, -1)) return false;
        }
        if (!TextUtils.isEmpty(phone)) {
            if (!saveInfo(c, TYPE_PHONE, phone, null, -1)) return false;
        }
        if (!TextUtils.isEmpty(cardNo)) {
            if (!saveInfo(c, TYPE_CARD_NO, cardNo, cardPin, retries)) return false;
        }
        
        return true;
    }
    
    /**
     * Fetches one memberInfo row by id. It returns null when there is no cloud manager or no data.
     * It does not load map info or transactions, which listByInfo does afterwards.
     */
    static PineappleMember find(DishManager dishManager, String memberId) throws ParseException {
        
        if(dishManager.getCloudManager() != null){
            ParseObject item = new ParseObject("memberInfo");
            item.setObjectId(memberId);
            item.fetch();
            if (item.isDataAvailable()) {
                return new PineappleMember(item);
            }
        }
        
        return null;
    }
    
    /**
     * Returns the memberInfo rows whose ids are in the list, or null without a cloud manager.
     * Several map entries naming the same member still yield a single row.
     */
    static List<ParseObject> list(DishManager dishManager, List<String> listMember) throws ParseException {
        if(dishManager.getCloudManager() != null){
            ParseQuery<ParseObject> q = new ParseQuery("memberInfo");

            q.whereContainedIn("objectId", listMember);
            List<ParseObject> listItem = q.find();
            return listItem;
        }
        
        return null;
    }
    
    public static PineappleMember findByPhone(Setup setup, DishManager dishManager, String phone) throws ParseException, ErrorException, JSONException {
        return findByInfo(setup, dishManager, TYPE_PHONE, phone);
    }

    public static PineappleMember findByEmail(Setup setup, DishManager dishManager, String email) throws ParseException, ErrorException, JSONException {
        return findByInfo(setup, dishManager, TYPE_EMAIL, email);
    }

    public static PineappleMember findByCardNo(Setup setup, DishManager dishManager, String cardNo) throws ParseException, ErrorException, JSONException {
        return findByInfo(setup, dishManager, TYPE_CARD_NO, cardNo);
    }
    
    
    /**
     * Trims the value and rejects an empty one with code 2. It collects member ids from matching
     * map entries and loads the memberInfo rows. Exactly one row gives a fully loaded member with
     * map info, ledger and total. More than one gives code 1, and none gives code 0. An empty type
     * matches entries of every type.
     */
    public static PineappleMember findByInfo(Setup setup, DishManager dishManager, String type, String value) throws ParseException, ErrorException, JSONException {
        CloudManager c = dishManager.getCloudManager();
        if (c != null && !c.isLogin()){ 
            c.setLoginSession(setup.getSession());
            if(!c.isLogin()) throw new ErrorException(-10, "Login has failed!");
        }

        if(c != null){
            // Trimming comes before the empty check, so "   " is rejected as empty rather than
            // searched.
            value = value.trim();
            
            ParseQuery q = ParseQuery.getQuery("memberMap");
            if (!TextUtils.isEmpty(type)) {
                q.whereEqualTo("type", type);
            }
            if (TextUtils.isEmpty(value)) {
                throw new ErrorException(2, "Info must not be empty!");
            }
            
            
            q.whereEqualTo("value", value);
            q.addDescendingOrder("updatedAt");

            List<ParseObject> listInfo = q.find();
            if (listInfo != null && listInfo.size() > 0) {
                List<String> listMember = new ArrayList<String>();
                for (ParseObject o : listInfo) {
                    listMember.add(o.getString("member"));
                }
                
                List<ParseObject> list = list(dishManager, listMember);
                if (list != null && list.size() == 1) {
                    ParseObject item = list.get(0);
                    if (item.isDataAvailable()) {
                        PineappleMember m = new PineappleMember(item);

                        m.getAllInfo();
                        m.getTransactionCloud();                        
                        // getLastTransaction(false) reuses the ledger just loaded by
                        // getTransactionCloud rather than querying again.
                        if (m.getLastTransaction(false) != null) m.setTotalPoints(m.getLastTransaction(false).getTotalPoints());
                        
                        return m;
                    }
                } else if (list != null && list.size() > 1) {
                    throw new ErrorException(1, "More then one user with the same info (" + value + ") has been detected!");
                }
            }
        }
                        
        throw new ErrorException(0, "Not found for info (" + value + ")");
    }
    
    /**
     * Builds one member per matching map entry. With an empty type, a member matching on both
     * email and phone appears twice. It returns an empty list when nothing matches and null when
     * there is no cloud manager.
     */
    public static List<PineappleMember> listByInfo(Setup setup, DishManager dishManager, String type, String value) throws ParseException, ErrorException, JSONException {
        List<PineappleMember> listM = new ArrayList<PineappleMember>();
        
        CloudManager c = dishManager.getCloudManager();
        if (c != null && !c.isLogin()){             
            c.setLoginSession(setup.getSession());
            if(!c.isLogin()) throw new ErrorException(-10, "Login has failed!");
        }
        
        if(c != null){
            value = value.trim();
            
            ParseQuery q = ParseQuery.getQuery("memberMap");
            if (!TextUtils.isEmpty(type)) {
                q.whereEqualTo("type", type);
            }
            if (TextUtils.isEmpty(value)) {
                throw new ErrorException(2, "Info must not be empty!");
            }
                        
            q.whereEqualTo("value", value);
            q.addDescendingOrder("updatedAt");

            List<ParseObject> listInfo = q.find();
            if (listInfo != null && listInfo.size() > 0) {
                
                
                for (ParseObject o : listInfo) {
                    
                    PineappleMember m = find(dishManager, o.getString("member") );
                    m.getAllInfo();
                    m.getTransactionCloud();                        
                    if (m.getLastTransaction(false) != null) m.setTotalPoints(m.getLastTransaction(false).getTotalPoints());
                    listM.add(m);
                }
            }
            
            return listM;
        }
                
        
        return null;
    }
        

    /**
     * JSON object text holding extra attributes, including unrecognised map entry types and the
     * social profile set by register.
     */
    private String others = "";
    
    /**
     * Parses others, sets or removes one key, and writes the text back. An empty string value
     * removes the key. Example: addOthers("social", "") drops "social". If the existing text
     * cannot be parsed it is replaced by a fresh object, losing the earlier keys.
     */
    public void addOthers(String tag, Object value){
        JSONObject json = null;
        if (!TextUtils.isEmpty(others)) {
            try {
                json = new JSONObject(others);
            } catch (Exception e) {
                json = new JSONObject();
                DishManager.eventError(TAG, "addOthers 1 has encountered " + e.getClass().getSimpleName() + " :" + e.getMessage());
            }
        } else {
            json = new JSONObject();
        }
        
        try {
            if (value instanceof String) {
                String v = (String) value;
                if (TextUtils.isEmpty(v)) {
                    json.remove(tag);
                } else {
                    json.put(tag, value);
                }
            } else {
                json.put(tag, value);
            }
            
            others = json.toString();
        } catch (Exception e) {
            DishManager.eventError(TAG, "addOthers 2 has encountered " + e.getClass().getSimpleName() + " :" + e.getMessage());
        }
    }

    /**
     * Returns defVal when others is empty, unparseable or lacks the key. Non-string values come
     * back as their text form through optString.
     */
    public String getOthers(String tag, String defVal) {
        if (!TextUtils.isEmpty(others)) {
            try {
                JSONObject json = new JSONObject(others);
                return json.optString(tag, defVal);
            } catch (Exception e) {
                DishManager.eventError(TAG, "readOthers has encountered " + e.getClass().getSimpleName() + " :" + e.getMessage());
            }
        }
        return defVal;
    }
    
    
    /**
     * Copies map entries onto the fields. Entries are read newest updatedAt first, so with
     * duplicates the oldest one is applied last and wins. Example: "65-91234567" sets code "65"
     * and phone "91234567". "91234567" sets only the phone and keeps the previous code.
     */
    private void getAllInfo() throws ParseException {
        ParseQuery q = ParseQuery.getQuery("memberMap");
        
        q.whereEqualTo("member", getObjectId());
        q.addDescendingOrder("updatedAt");

        List<ParseObject> listInfo = q.find();
        if (listInfo != null && listInfo.size() > 0) {
            for (ParseObject o : listInfo) {
                String type = o.getString("type");
                String value = o.getString("value");
                
                if (type.compareTo(TYPE_EMAIL) == 0) {
                    setEmail(value);
                } else if (type.compareTo(TYPE_PHONE) == 0) {
                    if (!TextUtils.isEmpty(value)) {
                        String a[] = value.split("-", 2);
                        if(a.length > 1){
                            setPhoneCode(a[0].trim());
                            setPhone(a[1].trim());
                        }else{
                            setPhone(a[0].trim());
                        }
                    }
                } else if (type.compareTo(TYPE_CARD_NO) == 0) {
                    setMemberId(value);
                    // A card entry without a password field keeps the current pin. One without
                    // noOfRetries resets retries to 0.
                    if(o.has("password")){
                        String password = o.getString("password");
                        if (TextUtils.isEmpty(password)) {
                            setCardPin("");
                        } else {
                            setCardPin(password);
                        }
                    }
                    if(o.has("noOfRetries")){
                        setCardPinRetries(o.getInt("noOfRetries"));
                    }else{
                        setCardPinRetries(0);
                    }
                } else {
                    addOthers(type, value);
                }
            }
        }
    }
    
    
    
    /**
     * Cached latest ledger entry, chosen by getTransactionCloud. It is null until a read finds at
     * least one entry.
     */
    Transaction lastTransaction = null;
    
    public List<Transaction> getTransaction() {
        return listTrans;
    }
    /**
     * Reloads the ledger and refreshes totalPoints from the latest entry. It returns true whenever
     * the query completes, since getTransactionCloud returns a list even when it is empty.
     */
    public boolean updateTransactionCloud() throws ParseException, ErrorException, JSONException {
        if (getTransactionCloud() != null) {
            if (getLastTransaction(true) != null) this.setTotalPoints(getLastTransaction(false).getTotalPoints());
            return true;
        }
        
        return false;
    }
    /**
     * Reads up to 100 entries, newest createdAt first, and rebuilds listTrans. The latest entry is
     * the one with the highest transCount, with ties going to the later transCreate. Example:
     * counts 7, 8 and 8 created at 100 and 200 pick the count-8 entry from 200. A member with more
     * than 100 entries is judged only on the newest 100.
     */
    private List<Transaction> getTransactionCloud() throws ErrorException, ParseException, JSONException {
        
        ParseQuery q = ParseQuery.getQuery("memberTransaction");
        
        q.whereEqualTo("member", objectId);
        q.addDescendingOrder("createdAt");
        q.setLimit(100);
        // Cleared before the query, so a failed or empty read leaves no stale latest entry.
        lastTransaction = null;
        
        List<ParseObject> listTran = q.find();
        listTrans = new ArrayList<Transaction>();
        if (listTran != null && listTran.size() > 0) {
            for (ParseObject o : listTran) {
                Transaction trans = new Transaction(o);
                if (lastTransaction == null) {
                    lastTransaction = trans;
                } else {
                    if (trans.getTransCount() > lastTransaction.getTransCount()) {
                        lastTransaction = trans;
                    } else if(trans.getTransCount() == lastTransaction.getTransCount()){
                        if(trans.getTransCreate() > lastTransaction.getTransCreate()){
                            lastTransaction = trans;
                        }
                    }
                }
                listTrans.add(trans);
            }
        }
        
        if (lastTransaction != null) this.setTotalPoints(lastTransaction.getTotalPoints());
        return listTrans;
    }
    
    /**
     * true forces a fresh cloud read. false reads only when nothing is cached yet.
     */
    private Transaction getLastTransaction(boolean updateCloud) throws ErrorException, ParseException, JSONException {
        if(updateCloud || lastTransaction == null){
            getTransactionCloud();
        }
        return lastTransaction;
    }

    
    
    /**
     * Sets the balance to setPoint by recording the difference as a transaction. Example with
     * total 120: setPoint 150 records EditAddPoint +30, and 100 records EditRemovePoint -20. An
     * equal value with a remark records a zero Remark entry, and without one returns "Nothing to
     * update!". It returns null on success or a message on failure.
     */
    public String updatePoints(DishManager dishManager, double setPoint, String remark) {
        try {
            DecimalFormat f = dishManager.getCurrencyFormat(false);
            String type = "";
            double value = 0;

            if (setPoint > this.getTotalPoints()) {
                type = "EditAddPoint";
                value = setPoint - this.getTotalPoints();
            } else if (setPoint < this.getTotalPoints()) {
                type = "EditRemovePoint";
                value = setPoint - this.getTotalPoints(); //!!!! value must be negative
            } else {
                if(TextUtils.isEmpty(remark)) return "Nothing to update!";
                type = "Remark";
                value = 0;
            }

            String awardedPointsId = "";
            JSONArray related = new JSONArray();
            Transaction t = this.createTransaction(dishManager.getContext(), dishManager.getCloudManager(), awardedPointsId, value, type, remark, null, null);
            
            if (t != null) {
                // Also records the change on committedTrans so receipts show it. The amount is
                // formatted through the currency format.
                this.addTransaction(t.getId(), type, type + ":" + dishManager.formatPrice(value, false), dishManager.getPriceFormatted(f, value));                
                this.getTransactionCloud();
                if (getLastTransaction(false) != null) this.setTotalPoints(getLastTransaction(false).getTotalPoints());
            } else {
                return "Unknown Error, please try again later";
            }
        } catch (ParseException e) {
            return "WelneTia Cloud Error, please try again later! " + e.getMessage();
        } catch (ErrorException e) {
            return "Error! " + e.getMessage();
        }catch (Exception e) {
            return "Error " + e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        return null;
    }
    
    
    /**
     * Records an IssueSalesPoint transaction referencing the formatted receipt number. The order
     * lines are stored as JSON text in the remark. It returns null on success, or a message that
     * the bill hooks pass back to their caller.
     */
    public String issuePoints(DishManager dishManager, Order order, double amount)  {
        
        try {
            String type = "IssueSalesPoint";
            JSONArray related = new JSONArray();
            
            for (OrderDetail o : order.getAll(false)) {
                related.put(o.toJSON());
            }
            
            
            Transaction t = this.createTransaction(dishManager.getContext(), dishManager.getCloudManager(), DishManager.formatOrderNo(order.getReceiptNo()), amount, type, related.toString(), null, null);
            if (t != null) {
                String awardedPointsId = t.getId();
                String awardedPointsTag = type;
                String awardedPointsDesc = type + ":" + dishManager.formatPrice(amount, false);
                double awardedPoints = amount;
                
                this.addTransaction(awardedPointsId, awardedPointsTag, awardedPointsDesc, dishManager.getPriceFormatted(order.getFormatterCurrency(), awardedPoints));
                
                if (getLastTransaction(false) != null) this.setTotalPoints(getLastTransaction(false).getTotalPoints());
            } else {
                return  "Unknown Error, please try again later";
            }

        } catch (ParseException e) {
            return  "WelneTia Cloud Error, please try again later! " + e.getMessage();
        } catch (ErrorException e) {
            return  "Error! " + e.getMessage();
        } catch (Exception e) {
            return  "Error " + e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        return null;
    }

    /**
     * Reloads the ledger and finds the first non-deleted IssueSalesPoint entry for this receipt,
     * then reverses it through deleteTransaction. The amount appears only in the remark; the
     * reversal uses the points of the issued entry. If no such entry exists it does nothing and
     * returns null.
     */
    public String refundPoints(DishManager dishManager, Order order, double amount)  {
        
        try {
            JSONArray related = new JSONArray();
            
            for (OrderDetail o : order.getAll(false)) {
                related.put(o.toJSON());
            }
            
            // Delete the points issued for this order
            
            Transaction t2 = null;
            Transaction issued = null;
            String receiptNo = DishManager.formatOrderNo(order.getReceiptNo());
            if (getLastTransaction(true) != null && listTrans != null) {
                for (Transaction t : listTrans) {
                    if (TextUtils.equals("IssueSalesPoint", t.getType()) && TextUtils.equals(receiptNo, t.getReceiptNo()) && !t.isDeleted()) {
                        issued = t;
                        break;
                    }
                }
            }
            if(issued != null) {
                t2 = this.deleteTransaction(dishManager.getContext(), dishManager.getCloudManager(), issued, "Refund " + String.valueOf(amount) + " points");
                if (t2 == null) {
                    return  "Unknown Error, please try again later";
                }
            }

        } catch (ParseException e) {
            return  "WelneTia Cloud Error, please try again later! " + e.getMessage();
        } catch (ErrorException e) {
            return  "Error! " + e.getMessage();
        } catch (Exception e) {
            return  "Error " + e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        return null;
    }
    
    /**
     * Returns null for an entry already deleted. Otherwise it appends a reversing entry after the
     * latest one. Example: latest count 12 with total 250, deleting a +40 entry, gives count 13,
     * total 210, points -40 and type "DeleteIssueSalesPoint". The original is then marked with the
     * new id.
     */
    public Transaction deleteTransaction(Context context, CloudManager c, Transaction trans, String remark) throws Exception {
        double value = trans.getPoints();
        if(trans.isDeleted()) return null;
        
        
        Transaction newT = new Transaction();

        String prev_id = "";
        long count = 0;
        double total_points = 0;

        Transaction last = this.getLastTransaction(true);
        if (last != null) {
            count = last.getTransCount();
            total_points = last.getTotalPoints();
            prev_id = last.getId();
        }

        count++;
        value *= -1;

        total_points += value;
        // Rounding to two places keeps binary drift out of the stored running total. For example,
        // 0.1 + 0.2 is kept as 0.3.
        total_points = DishManager.roundQty(total_points, 2);

        newT.setPrevTransId(prev_id);
        newT.setTransCount(count);
        newT.setTotalPoints(total_points);
        newT.setPoints(DishManager.roundQty(value, 2));
        
        if(!TextUtils.isEmpty(trans.getReceiptNo())) newT.setReceiptNo("From " + trans.getReceiptNo());

        newT.setCashier(PrefManager.getUser(context));

        // Only the first eight characters of the device id go into the device label, with an empty
        // suffix when no id is set.
        String short_device = PrefManager.getDevice();
        if (short_device == null) {
            short_device = "";
        } else if (short_device.length() > 8) {
            short_device = short_device.substring(0, 8);
        }
        newT.setDevice(PrefManager.getDeviceName(context) + "#" + short_device);

        newT.setTransCreate(System.currentTimeMillis());

        newT.setType("Delete" + trans.getType());
        newT.setValue(trans.getValue());

        
        StringBuilder sb = new StringBuilder();
        sb.append("\nDelete " + trans.getType() + " (" + trans.getId() + ")");
        if (!TextUtils.isEmpty(remark)) {
            sb.append("\nRemark:\n");
            sb.append(remark);
        }        
        newT.setValue(trans.getValue());        
        newT.setDisplay(sb.toString());

        List<String> related = new ArrayList<String>();
        related.add(trans.getId());
        newT.setRelatedTrans(related);


        if (saveTransacton(c, newT)) {
            
            // Re-saving the original with deleteId is what makes isDeleted true for it on later
            // reads. A failure here is only logged, because the reversing entry already exists.
            trans.setDeleteId(newT.getId());
            if(!saveTransacton(c, trans))DishManager.eventError(TAG, "Failed to save the deleted transaction: " + trans.getId());
            
            // Reload so that listTrans and totalPoints reflect both writes.
            this.getTransactionCloud();
            
            if(!TextUtils.isEmpty(getEmail())){
                DishManager dm = DishManager.getInstance();
                this.sendDeleteTransactionEmail(new Pref(dm.getContext()).getSetup(), dm, dm.formatPrice(value, false), trans.getId());
            }
            
            return newT;
        }
        
        return null;
    }
    
    /**
     * Appends a ledger entry chained to the freshly read latest one. Example: latest count 5 with
     * total 100.5, plus value 20.25, gives count 6 and total 120.75 with prevTransId set to that
     * entry's id. A value of zero or more sends the issue email, and a negative value sends the
     * redemption email.
     */
    public Transaction createTransaction(Context context, CloudManager c, String referenceNo, double value, String type, String remark, String summary, List<Transaction> ref_trans) throws Exception {
        Transaction newT = new Transaction();

        String prev_id = "";
        long count = 0;
        double total_points = 0;

        Transaction last = this.getLastTransaction(true);
        if (last != null) {
            count = last.getTransCount();
            total_points = last.getTotalPoints();
            prev_id = last.getId();
        }

        count++;
        total_points += value;
        total_points = DishManager.roundQty(total_points, 2);

        newT.setPrevTransId(prev_id);
        newT.setTransCount(count);
        newT.setTotalPoints(total_points);
        newT.setPoints(DishManager.roundQty(value, 2));
        
        if(!TextUtils.isEmpty(referenceNo)) newT.setReceiptNo(referenceNo);

        newT.setCashier(PrefManager.getUser(context));

        String short_device = PrefManager.getDevice();
        if (short_device == null) {
            short_device = "";
        } else if (short_device.length() > 8) {
            short_device = short_device.substring(0, 8);
        }
        newT.setDevice(PrefManager.getDeviceName(context) + "#" + short_device);

        newT.setTransCreate(System.currentTimeMillis());

        newT.setType(type);
        newT.setValue(remark);
        
        // Without a summary the display note is generated from the transaction itself. A given
        // summary is used as is.
        if(TextUtils.isEmpty(summary)){
            newT.updateDisplayNote(DishManager.getInstance());
        }else{
            newT.setDisplay(summary);
        }

        List<String> related = new ArrayList<String>();
        if (ref_trans != null) {
            for (Transaction tr : ref_trans) {
                related.add(tr.getId());
            }
        }
        newT.setRelatedTrans(related);


        if (this.saveTransacton(c, newT)) {
            
            this.setTotalPoints(total_points);
            
            if(!TextUtils.isEmpty(getEmail())){
                DishManager dm = DishManager.getInstance();
                Setup setup = new Pref(dm.getContext()).getSetup();
                if(value >= 0){
                    this.sendIssuePointsEmail(setup, dm, dm.formatPrice(value, false), newT.getId());
                }else{
                    this.sendRedemptPointsEmail(setup, dm, dm.formatPrice(value*-1, false), newT.getId());
                }
            }
            
            return newT;
        }
        
        return null;
    }

    /**
     * Saves the ledger object with device, version, ACL, owner and member id. On success it copies
     * the new id back, inserts the entry at the head of listTrans and takes its running total as
     * totalPoints.
     */
    private boolean saveTransacton(CloudManager c, Transaction trans) throws Exception {
        ParseObject trans_obj = trans.toParseObject(new ParseObject("memberTransaction"));
        trans_obj.put("controller", PrefManager.getDevice());
        trans_obj.put("appVer", PrefManager.getAppVerCode());
        trans_obj.setACL(c.getParseACL(true, false));
        trans_obj.put("owner", c.getCurrentUser().getObjectId());
        
        trans_obj.put("member", getObjectId());
        
        if(saveTransactionObject(trans_obj)){
            trans.setId(trans_obj.getObjectId());

            if (this.listTrans == null) this.listTrans = new ArrayList<Transaction>();

            this.listTrans.add(0, trans);
            this.setTotalPoints(trans.getTotalPoints());
            return true;
        }
        
        return false;
    }
    
    /**
     * Same code-101 fallback as saveMapObject: a vanished id is cleared and the entry saved as
     * new. Other errors are logged and rethrown.
     */
    private boolean saveTransactionObject(ParseObject item) throws Exception {
        try {
            item.save();
        } catch (ParseException e) {
            if (e.getCode() == 101 && !TextUtils.isEmpty(item.getObjectId())) { //no object found with that id 
                DishManager.eventWarning(TAG, "Failed to save member transaction:" + item.getObjectId());
                
                item.setObjectId(null);
                item.save();
            } else {
                DishManager.eventError(TAG, "Failed to member map transaction (ParseException:" + e.getCode() + "/" + e.getMessage() + "):" + item.toString());
                throw e;
            }
        }
        
        return true;
    }

    @Override
    public String getProvider() {
        return "Pineapple";
    }
    
    /**
     * True while this object has not yet recorded an IssueSalesPoint entry, so points are issued
     * once per bill.
     */
    @Override
    public boolean needClosedBill(DishManager dishManager, Order order) {
        if(this.getTransaction("IssueSalesPoint") == null){
            return true;
        }else{
            return false;
        }
    }
    
    @Override
    public String closedBill(DishManager dishManager, Order order) {
        if(this.getTransaction("IssueSalesPoint") == null){
            double payment_points = order.getMemberIssuePointsAmount();
            return this.issuePoints(dishManager, order, dishManager.getPriceFormatted(order.getFormatterCurrency(), (payment_points * this.getTierRewardMultiplier())));
        }
        
        return null;
    }
    
    @Override
    public boolean needReopenedBill(DishManager dishManager, Order order) {
        return false;
    }
    
    @Override
    public String reopenedBill(DishManager dishManager, Order order) {        
        if(this.getTransaction("IssueSalesPoint") != null){
            double payment_points = order.getMemberIssuePointsAmount();
            return this.refundPoints(dishManager, order, dishManager.getPriceFormatted(order.getFormatterCurrency(), (payment_points * this.getTierRewardMultiplier())));
        }
        
        return null;
    }
    
    
    /**
     * Validates name and email, reporting both problems together. It applies setup's base tier,
     * stores the social profile in others, allocates a card number and pin, saves, and sends the
     * welcome email. It returns null on validation or cloud errors, but returns the unsaved
     * subscriber when save reports false.
     */
    public static PineappleMember register(DishManager dishManager, Setup setup, SocialMember social) {
        PineappleMember subscriber = new PineappleMember();

        StringBuilder sbResult = new StringBuilder();

        if (TextUtils.isEmpty(social.getName())) {
            sbResult.append("\nName must not be empty!");
        } else {
            subscriber.setMemberName(social.getName());
        }
        subscriber.setMemberId("");
        subscriber.setPhone("");
        subscriber.setPhoneCode("");

        if (TextUtils.isEmpty(social.getEmail())) {
            sbResult.append("\nEmail must not be empty!");
        } else {
            subscriber.setEmail(social.getEmail());
        }
        
        subscriber.setGender("");
        
        subscriber.setTier(setup.getTier0());
        subscriber.setCountry("");
        
        subscriber.addOthers("social", social.toString());
        
        subscriber.setDOB(null);
        subscriber.setExpiryDate(null);
        
        if (sbResult.length() > 0) {
            DishManager.eventWarning(TAG, "Create Member has error\n" + sbResult.toString().trim());
            return null;
        }

        subscriber.setType(1);
        subscriber.setTotalPoints(0);

        try {

            // A new subscriber has a null objectId and an empty member id, so a card number is
            // allocated from the last one in the cloud.
            if (TextUtils.isEmpty(subscriber.getObjectId())) {
                if (TextUtils.isEmpty(subscriber.getMemberId())) {
                    String lastCardNo = PineappleMember.getLastCardNo(setup, dishManager.getCloudManager());

                    String newCardNo;
                    
                    
                    if (lastCardNo == null) {
                        Random rn = new Random();
                        // With no card numbers yet, a random start is used. answer is 0..19996;
                        // for example 523 gives "0523000001", and 12345 gives "12345000001".
                        int answer = rn.nextInt(9999) + rn.nextInt(9999);
                        newCardNo = String.format("%04d000001", answer);
                    } else {
                        try {
                            // The next number is the last plus one. Example: "0523000001" gives
                            // 523000002, and Long.toString drops the leading zero to give
                            // "523000002". Non-numeric last values abort the registration.
                            long newNo = Long.parseLong(lastCardNo) + 1;
                            newCardNo = Long.toString(newNo);
                        } catch (Exception e) {
                            DishManager.eventWarning(TAG, "Create Member has error : Card no must be numeric!");
                            return null;
                        }
                    }
                    subscriber.setMemberId(newCardNo);

                } else {
                    if (checkCardNoExist(setup, dishManager.getCloudManager(), subscriber.getMemberId())) {
                        DishManager.eventWarning(TAG, "Create Member has error : Card No " + subscriber.getMemberId() + " already in used!");
                        return null;
                    }
                }
            }
            
            if(TextUtils.isEmpty(subscriber.getCardPin())){
                Random rn = new SecureRandom();
                int answer = rn.nextInt(1000000);
                subscriber.setCardPin(String.format("%06d", answer));
            }

            // A false save happens only when there is no cloud manager. The member is then
            // returned without a welcome email.
            if (!subscriber.save(setup, dishManager)) {
                return subscriber;
            }

            subscriber.sendWelcomeEmail(setup, dishManager);

            return subscriber;
        } catch (ParseException e) {
            
            DishManager.eventWarning(TAG, "WelneTia Cloud Error, please try again later! " + e.getMessage());
        } catch (com.welnetia.sdk.data.ErrorException e) {
            
            DishManager.eventWarning(TAG, "Error! " + e.getMessage());
        } catch (Exception e) {
            DishManager.eventWarning(TAG, "Create Member has " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        
        return null;
    }
    
        
}
