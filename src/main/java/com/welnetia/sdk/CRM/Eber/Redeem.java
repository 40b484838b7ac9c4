/*
 * Model of a redeem response for Gson to fill. Most fields take their JSON key straight from the
 * field name, while @SerializedName maps the keys that differ, including the Java keywords void
 * and default. The outer class offers getters and setters for each field. The three nested beans
 * keep their fields private with no accessors, so outside code sees their contents only through
 * toString.
 */
package com.welnetia.sdk.CRM.Eber;

import com.google.gson.annotations.SerializedName;

public class Redeem {

    private String redeem_code;
    private String user_qr_code;
    private String redeem_type;
    /**
     * Boolean wrappers are used for the flags here and below so that an absent key stays null,
     * which is distinct from an explicit false.
     */
    private Boolean verify_only;
    private String redeem_name;
    private String pos_redeem_method;
    /**
     * The amount is kept as text. Gson reads a JSON number into a String field as its literal
     * text, so 12.50 arrives as "12.50" with no rounding.
     */
    private String pos_redeem_amount;
    private Boolean pos_redeem_amount_after_tax;
    private String pos_redeem_amount_currency;
    private String pos_redeem_sku;
    private String pos_redeem_category;
    private String pos_redeem_extra;
    /**
     * Dates come in two forms, a raw value and a display-ready friendly_ value. Neither is parsed
     * here.
     */
    private String start_date;
    private String friendly_start_date;
    private String expiry_date;
    private String friendly_expiry_date;
    private String image_url;
    /**
     * These nested objects keep Java names that match no JSON key as written, so the annotations
     * map them to their keys.
     */
    @SerializedName("issued_reward")
    private IssuedRewardDataBean issuedRewardDataBean;
    @SerializedName("print")
    private PrintDataBean printDataBean;

    /**
     * Percentage and balance values are text, like the amount above, and must be parsed before any
     * calculation.
     */
    private String pos_redeem_percentage;
    private String pos_redeem_balance_before;
    private String pos_redeem_balance;
    private Boolean pos_redeem_useall;

    /**
     * Gson matches fields by name, not position, so placing card after the pos_redeem fields has
     * no effect on parsing.
     */
    @SerializedName("card")
    private CardDataBean cardDataBean;

    public String getRedeem_code() {
        return redeem_code;
    }

    public void setRedeem_code(String redeem_code) {
        this.redeem_code = redeem_code;
    }

    public String getUser_qr_code() {
        return user_qr_code;
    }

    public void setUser_qr_code(String user_qr_code) {
        this.user_qr_code = user_qr_code;
    }

    public String getRedeem_type() {
        return redeem_type;
    }

    public void setRedeem_type(String redeem_type) {
        this.redeem_type = redeem_type;
    }

    public Boolean getVerify_only() {
        return verify_only;
    }

    public void setVerify_only(Boolean verify_only) {
        this.verify_only = verify_only;
    }

    public String getRedeem_name() {
        return redeem_name;
    }

    public void setRedeem_name(String redeem_name) {
        this.redeem_name = redeem_name;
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

    public Boolean getPos_redeem_amount_after_tax() {
        return pos_redeem_amount_after_tax;
    }

    public void setPos_redeem_amount_after_tax(Boolean pos_redeem_amount_after_tax) {
        this.pos_redeem_amount_after_tax = pos_redeem_amount_after_tax;
    }

    public String getPos_redeem_amount_currency() {
        return pos_redeem_amount_currency;
    }

    public void setPos_redeem_amount_currency(String pos_redeem_amount_currency) {
        this.pos_redeem_amount_currency = pos_redeem_amount_currency;
    }

    public String getPos_redeem_sku() {
        return pos_redeem_sku;
    }

    public void setPos_redeem_sku(String pos_redeem_sku) {
        this.pos_redeem_sku = pos_redeem_sku;
    }

    public String getPos_redeem_category() {
        return pos_redeem_category;
    }

    public void setPos_redeem_category(String pos_redeem_category) {
        this.pos_redeem_category = pos_redeem_category;
    }

    public String getPos_redeem_extra() {
        return pos_redeem_extra;
    }

    public void setPos_redeem_extra(String pos_redeem_extra) {
        this.pos_redeem_extra = pos_redeem_extra;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getFriendly_start_date() {
        return friendly_start_date;
    }

    public void setFriendly_start_date(String friendly_start_date) {
        this.friendly_start_date = friendly_start_date;
    }

    public String getExpiry_date() {
        return expiry_date;
    }

    public void setExpiry_date(String expiry_date) {
        this.expiry_date = expiry_date;
    }

    public String getFriendly_expiry_date() {
        return friendly_expiry_date;
    }

    public void setFriendly_expiry_date(String friendly_expiry_date) {
        this.friendly_expiry_date = friendly_expiry_date;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public IssuedRewardDataBean getIssuedRewardDataBean() {
        return issuedRewardDataBean;
    }

    public void setIssuedRewardDataBean(IssuedRewardDataBean issuedRewardDataBean) {
        this.issuedRewardDataBean = issuedRewardDataBean;
    }

    public PrintDataBean getPrintDataBean() {
        return printDataBean;
    }

    public void setPrintDataBean(PrintDataBean printDataBean) {
        this.printDataBean = printDataBean;
    }


    public String getPos_redeem_percentage() {
        return pos_redeem_percentage;
    }

    public void setPos_redeem_percentage(String pos_redeem_percentage) {
        this.pos_redeem_percentage = pos_redeem_percentage;
    }

    public String getPos_redeem_balance_before() {
        return pos_redeem_balance_before;
    }

    public void setPos_redeem_balance_before(String pos_redeem_balance_before) {
        this.pos_redeem_balance_before = pos_redeem_balance_before;
    }

    public String getPos_redeem_balance() {
        return pos_redeem_balance;
    }

    public void setPos_redeem_balance(String pos_redeem_balance) {
        this.pos_redeem_balance = pos_redeem_balance;
    }

    public Boolean getPos_redeem_useall() {
        return pos_redeem_useall;
    }

    public void setPos_redeem_useall(Boolean pos_redeem_useall) {
        this.pos_redeem_useall = pos_redeem_useall;
    }

    public CardDataBean getCardDataBean() {
        return cardDataBean;
    }

    public void setCardDataBean(CardDataBean cardDataBean) {
        this.cardDataBean = cardDataBean;
    }


    /**
     * Strings are printed inside quotes and everything else is printed bare. A null redeem_code
     * therefore prints as redeem_code='null', and a null nested bean prints as null. Nested beans
     * print through their own toString.
     */
    @Override
    public String toString() {
        return "Redeem{" +
                "redeem_code='" + redeem_code + '\'' +
                ", user_qr_code='" + user_qr_code + '\'' +
                ", redeem_type='" + redeem_type + '\'' +
                ", verify_only=" + verify_only +
                ", redeem_name='" + redeem_name + '\'' +
                ", pos_redeem_method='" + pos_redeem_method + '\'' +
                ", pos_redeem_amount='" + pos_redeem_amount + '\'' +
                ", pos_redeem_amount_after_tax=" + pos_redeem_amount_after_tax +
                ", pos_redeem_amount_currency='" + pos_redeem_amount_currency + '\'' +
                ", pos_redeem_sku='" + pos_redeem_sku + '\'' +
                ", pos_redeem_category='" + pos_redeem_category + '\'' +
                ", pos_redeem_extra='" + pos_redeem_extra + '\'' +
                ", start_date='" + start_date + '\'' +
                ", friendly_start_date='" + friendly_start_date + '\'' +
                ", expiry_date='" + expiry_date + '\'' +
                ", friendly_expiry_date='" + friendly_expiry_date + '\'' +
                ", image_url='" + image_url + '\'' +
                ", issuedRewardDataBean=" + issuedRewardDataBean +
                ", printDataBean=" + printDataBean +
                ", pos_redeem_percentage='" + pos_redeem_percentage + '\'' +
                ", pos_redeem_balance_before='" + pos_redeem_balance_before + '\'' +
                ", pos_redeem_balance='" + pos_redeem_balance + '\'' +
                ", pos_redeem_useall=" + pos_redeem_useall +
                ", cardDataBean=" + cardDataBean +
                '}';
    }

    /**
     * Holds the issued reward attached to the redemption. Its fields have no getters, so it is
     * readable only through toString.
     */
    public static class IssuedRewardDataBean {
        private Integer id;
        private Integer coupon_id;
        private Integer user_id;
        private String hash;
        private String status;
        private String created_at;
        private String updated_at;
        private Integer quantity;
        private String type;
        private Boolean ecom_discount_code_status;
        /**
         * The field is typed Object because Gson then keeps whatever JSON type arrives. Numbers
         * come back as Double, strings as String, and null as null.
         */
        private Object store_id;
        /**
         * The JSON key is void, a Java keyword that can't be a field name, so the field is voidX
         * and the annotation binds it.
         */
        @SerializedName("void")
        private Boolean voidX;
        private String base_type;
        private String friendly_created_at;

        @Override
        public String toString() {
            return "IssuedRewardDataBean{" +
                    "id=" + id +
                    ", coupon_id=" + coupon_id +
                    ", user_id=" + user_id +
                    ", hash='" + hash + '\'' +
                    ", status='" + status + '\'' +
                    ", created_at='" + created_at + '\'' +
                    ", updated_at='" + updated_at + '\'' +
                    ", quantity=" + quantity +
                    ", type='" + type + '\'' +
                    ", ecom_discount_code_status=" + ecom_discount_code_status +
                    ", store_id=" + store_id +
                    ", voidX=" + voidX +
                    ", base_type='" + base_type + '\'' +
                    ", friendly_created_at='" + friendly_created_at + '\'' +
                    '}';
        }
    }

    /**
     * Holds the print object, which has a single entry under the key default.
     */
    public static class PrintDataBean {
        /**
         * The key default is a Java keyword, so the field is named defaultX and mapped through the
         * annotation.
         */
        @SerializedName("default")
        private String defaultX;

        @Override
        public String toString() {
            return "PrintDataBean{" +
                    "defaultX='" + defaultX + '\'' +
                    '}';
        }
    }

    /**
     * Holds the card the redemption was charged to. As with the other beans, the values are
     * reachable only through toString.
     */
    public static class CardDataBean {
        private Integer id;
        private String started_at;
        /**
         * Like the other Object fields in this class, this one takes whatever JSON type is
         * present, so a caller that casts it must check the runtime type first.
         */
        private Object expired_at;
        private String linked_at;
        /**
         * Balance and amount stay as text, matching the string money fields of the outer class.
         */
        private String balance;
        private String status;
        private Integer user_id;
        private Integer card_setting_id;
        private String release_type;
        private String type;
        private String amount;
        private Integer order_id;
        private Integer serial;
        private String currency;
        private Boolean claim_free;
        private String reference_number;
        private Object activated_store_id;
        private Object partner_id;
        private String base_type;
        private Object friendly_expiry_date;

        @Override
        public String toString() {
            return "CardDataBean{" +
                    "id=" + id +
                    ", started_at='" + started_at + '\'' +
                    ", expired_at=" + expired_at +
                    ", linked_at='" + linked_at + '\'' +
                    ", balance='" + balance + '\'' +
                    ", status='" + status + '\'' +
                    ", user_id=" + user_id +
                    ", card_setting_id=" + card_setting_id +
                    ", release_type='" + release_type + '\'' +
                    ", type='" + type + '\'' +
                    ", amount='" + amount + '\'' +
                    ", order_id=" + order_id +
                    ", serial=" + serial +
                    ", currency='" + currency + '\'' +
                    ", claim_free=" + claim_free +
                    ", reference_number='" + reference_number + '\'' +
                    ", activated_store_id=" + activated_store_id +
                    ", partner_id=" + partner_id +
                    ", base_type='" + base_type + '\'' +
                    ", friendly_expiry_date=" + friendly_expiry_date +
                    '}';
        }
    }
}
