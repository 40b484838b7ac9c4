/*
 * Holds one reward record and turns it into text: a debug string that lists every field, and a
 * short HTML-ready summary for coupon and POS rewards. Fields are private, and their getters and
 * setters store and return values exactly as given, with no checks. Photos are kept as a list of
 * the nested PhotosDataBean type, which has public fields and its own debug string. Fields typed
 * Object accept any value and reach the text output only through their string form.
 */
package com.welnetia.sdk.CRM.Eber;

import android.text.TextUtils;

import java.util.List;

public class Reward {
    private Integer id;
    private String name;
    private String description;
    private String type;
    private Integer status;
    private Integer max_coupons;
    /**
     * The four date fields are typed Object, so they hold whatever value was set, such as a string
     * or null; nothing here parses or compares them.
     */
    private java.lang.Object start_date;
    private java.lang.Object end_date;
    private java.lang.Object redemption_start_date;
    private java.lang.Object redemption_end_date;
    private Integer valid_days;
    private String terms_conditions;
    private String created_at;
    private String updated_at;
    private String currency;
    /**
     * Boxed Integer, so an unset value (null) can be told apart from zero; getSummary leaves out
     * only null, so a value of 0 still prints as "Points needed: 0".
     */
    private Integer points_needed;
    private Boolean enable_claim;
    private Boolean enable_redeem;
    private java.lang.Object upgrade_member_tier_id;
    private String redemption_option;
    private Integer redemption_option_multiple_min_value;
    private Integer redemption_option_multiple_max_value;
    private Integer order;
    private Integer max_rewards_per_member;
    private java.lang.Object tags;
    private Integer require_passcode_to_use;
    private String pos_redeem_method;
    /**
     * Kept as a String, so getSummary prints it exactly as stored and leaves it out only when it
     * is null or empty; no number formatting is applied.
     */
    private String pos_redeem_amount;
    private java.lang.Object pos_redeem_percentage;
    private java.lang.Object pos_redeem_sku;
    /**
     * The getter returns this same list object and the setter stores the caller's list object, so
     * a change made through either one is seen through the other.
     */
    private List<PhotosDataBean> photos;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getMax_coupons() {
        return max_coupons;
    }

    public void setMax_coupons(Integer max_coupons) {
        this.max_coupons = max_coupons;
    }

    public java.lang.Object getStart_date() {
        return start_date;
    }

    public void setStart_date(java.lang.Object start_date) {
        this.start_date = start_date;
    }

    public java.lang.Object getEnd_date() {
        return end_date;
    }

    public void setEnd_date(java.lang.Object end_date) {
        this.end_date = end_date;
    }

    public java.lang.Object getRedemption_start_date() {
        return redemption_start_date;
    }

    public void setRedemption_start_date(java.lang.Object redemption_start_date) {
        this.redemption_start_date = redemption_start_date;
    }

    public java.lang.Object getRedemption_end_date() {
        return redemption_end_date;
    }

    public void setRedemption_end_date(java.lang.Object redemption_end_date) {
        this.redemption_end_date = redemption_end_date;
    }

    public Integer getValid_days() {
        return valid_days;
    }

    public void setValid_days(Integer valid_days) {
        this.valid_days = valid_days;
    }

    public String getTerms_conditions() {
        return terms_conditions;
    }

    public void setTerms_conditions(String terms_conditions) {
        this.terms_conditions = terms_conditions;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Integer getPoints_needed() {
        return points_needed;
    }

    public void setPoints_needed(Integer points_needed) {
        this.points_needed = points_needed;
    }

    public Boolean getEnable_claim() {
        return enable_claim;
    }

    public void setEnable_claim(Boolean enable_claim) {
        this.enable_claim = enable_claim;
    }

    public Boolean getEnable_redeem() {
        return enable_redeem;
    }

    public void setEnable_redeem(Boolean enable_redeem) {
        this.enable_redeem = enable_redeem;
    }

    public java.lang.Object getUpgrade_member_tier_id() {
        return upgrade_member_tier_id;
    }

    public void setUpgrade_member_tier_id(java.lang.Object upgrade_member_tier_id) {
        this.upgrade_member_tier_id = upgrade_member_tier_id;
    }

    public String getRedemption_option() {
        return redemption_option;
    }

    public void setRedemption_option(String redemption_option) {
        this.redemption_option = redemption_option;
    }

    public Integer getRedemption_option_multiple_min_value() {
        return redemption_option_multiple_min_value;
    }

    public void setRedemption_option_multiple_min_value(Integer redemption_option_multiple_min_value) {
        this.redemption_option_multiple_min_value = redemption_option_multiple_min_value;
    }

    public Integer getRedemption_option_multiple_max_value() {
        return redemption_option_multiple_max_value;
    }

    public void setRedemption_option_multiple_max_value(Integer redemption_option_multiple_max_value) {
        this.redemption_option_multiple_max_value = redemption_option_multiple_max_value;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getMax_rewards_per_member() {
        return max_rewards_per_member;
    }

    public void setMax_rewards_per_member(Integer max_rewards_per_member) {
        this.max_rewards_per_member = max_rewards_per_member;
    }

    public java.lang.Object getTags() {
        return tags;
    }

    public void setTags(java.lang.Object tags) {
        this.tags = tags;
    }

    public Integer getRequire_passcode_to_use() {
        return require_passcode_to_use;
    }

    public void setRequire_passcode_to_use(Integer require_passcode_to_use) {
        this.require_passcode_to_use = require_passcode_to_use;
    }

    public String getPos_redeem_method() {
        return pos_redeem_method;
    }

    public void setPos_redeem_method(String pos_redeem_method) {
        this.pos_redeem_method = pos_redeem_method;
    }

    public String getPos_redeem_amount() {
        return pos_redeem_amount;
    }

    public void setPos_redeem_amount(String pos_redeem_amount) {
        this.pos_redeem_amount = pos_redeem_amount;
    }

    public java.lang.Object getPos_redeem_percentage() {
        return pos_redeem_percentage;
    }

    public void setPos_redeem_percentage(java.lang.Object pos_redeem_percentage) {
        this.pos_redeem_percentage = pos_redeem_percentage;
    }

    public java.lang.Object getPos_redeem_sku() {
        return pos_redeem_sku;
    }

    public void setPos_redeem_sku(java.lang.Object pos_redeem_sku) {
        this.pos_redeem_sku = pos_redeem_sku;
    }

    public List<PhotosDataBean> getPhotos() {
        return photos;
    }

    public void setPhotos(List<PhotosDataBean> photos) {
        this.photos = photos;
    }

    @Override
    public String toString() {
        // Builds a one-line debug string in field declaration order. String fields are wrapped in
        // single quotes, so a null name shows as name='null', while numbers, flags and Object
        // fields appear unquoted through string conversion. The photos entry uses the list's own
        // toString, which calls PhotosDataBean.toString for each element.
        return "RewardsDataBean{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", type='" + type + '\'' +
                ", status=" + status +
                ", max_coupons=" + max_coupons +
                ", start_date=" + start_date +
                ", end_date=" + end_date +
                ", redemption_start_date=" + redemption_start_date +
                ", redemption_end_date=" + redemption_end_date +
                ", valid_days=" + valid_days +
                ", terms_conditions='" + terms_conditions + '\'' +
                ", created_at='" + created_at + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", currency='" + currency + '\'' +
                ", points_needed=" + points_needed +
                ", enable_claim=" + enable_claim +
                ", enable_redeem=" + enable_redeem +
                ", upgrade_member_tier_id=" + upgrade_member_tier_id +
                ", redemption_option='" + redemption_option + '\'' +
                ", redemption_option_multiple_min_value=" + redemption_option_multiple_min_value +
                ", redemption_option_multiple_max_value=" + redemption_option_multiple_max_value +
                ", order=" + order +
                ", max_rewards_per_member=" + max_rewards_per_member +
                ", tags=" + tags +
                ", require_passcode_to_use=" + require_passcode_to_use +
                ", pos_redeem_method='" + pos_redeem_method + '\'' +
                ", pos_redeem_amount='" + pos_redeem_amount + '\'' +
                ", pos_redeem_percentage=" + pos_redeem_percentage +
                ", pos_redeem_sku=" + pos_redeem_sku +
                ", photos=" + photos.toString() +
                '}';
    }

    /**
     * Builds a short, readable description for display. When the type is coupon or pos, the name
     * comes first, and each later field gets its own line only when it holds a value. Any other
     * type yields only "Unknown Type: " followed by the type. Line breaks become <br> at the end,
     * so the result fits an HTML view rather than plain text.
     */
    public String getSummary() {
        StringBuilder s = new StringBuilder();
        // compareToIgnoreCase returns 0 only for an exact match that ignores letter case, so
        // "Coupon", "POS" and "pos" all take this branch while "voucher" goes to the else branch.
        if (type.compareToIgnoreCase("coupon") == 0 || type.compareToIgnoreCase("pos") == 0) {
            s.append(name);
            // TextUtils.isEmpty treats null and "" the same, so either one leaves the currency
            // line out.
            if (!TextUtils.isEmpty(currency)) s.append("\nCurrency: " + currency);
            // points_needed is checked for null directly, since String.valueOf would turn a null
            // value into the text "null" rather than an empty string.
            if (points_needed != null) s.append("\nPoints needed: " + points_needed);
            if (!TextUtils.isEmpty(pos_redeem_method)) s.append("\nPOS Redeem Method: " + pos_redeem_method);
            if (!TextUtils.isEmpty(pos_redeem_amount)) s.append("\nPOS Redeem Amount: " + pos_redeem_amount);
            // pos_redeem_percentage, and pos_redeem_sku below, may hold any type or null; their
            // text form is checked.
            if (pos_redeem_percentage != null && !TextUtils.isEmpty(pos_redeem_percentage.toString())) s.append("\nPOS Redeem Percentage: " + pos_redeem_percentage);
            if (pos_redeem_sku != null && !TextUtils.isEmpty(pos_redeem_sku.toString())) s.append("\nPOS Redeem SKU: " + pos_redeem_sku);
            // Terms are added last; any line breaks inside them are also turned into <br> by the
            // final replace.
            if (!TextUtils.isEmpty(terms_conditions)) s.append("\nTerms: " + terms_conditions);
        } else {
            // Example: a type of "voucher" gives just "Unknown Type: voucher", with no name or
            // other fields.
            s.append("Unknown Type: " + type);
        }

        // Every "\n" is replaced, including any inside the name or the terms. Example: type
        // "coupon", name "Free drink", empty currency, points_needed 50 and all POS and terms
        // fields empty gives "Free drink<br>Points needed: 50".
        return s.toString().replace("\n", "<br>");
    }

    /**
     * Photo record nested in a reward. Its fields are public and read or set directly, with no
     * accessors, and height_ratio is stored as text rather than as a number.
     */
    public static class PhotosDataBean {
        public Integer id;
        public String file_name;
        public String file_ext;
        public String imageable_type;
        public java.lang.Object imageable_sub_type;
        public Integer imageable_id;
        public String height_ratio;

        @Override
        public String toString() {
            // Same debug style as Reward's own string: String fields are quoted, so a null one
            // shows as 'null', and numbers and the Object field are printed unquoted.
            return "PhotosDataBean{" +
                    "id=" + id +
                    ", file_name='" + file_name + '\'' +
                    ", file_ext='" + file_ext + '\'' +
                    ", imageable_type='" + imageable_type + '\'' +
                    ", imageable_sub_type=" + imageable_sub_type +
                    ", imageable_id=" + imageable_id +
                    ", height_ratio='" + height_ratio + '\'' +
                    '}';
        }
    }
}
