/*
 * Holds one point transaction record, including its void flag, void time and void note, as public
 * fields, and gives a debug string covering each of them. The fields are read and written
 * directly, with no accessors. The Gson annotation on the void flag shows that the class is mapped
 * to JSON, where under Gson's default naming each other field uses the key of its own name.
 */
package com.welnetia.sdk.CRM.Eber;

import com.google.gson.annotations.SerializedName;

public class VoidPointTransaction {
    public Integer id;
    public Integer business_id;
    public Integer qr_code_id;
    public Integer points;
    public String created_at;
    public String updated_at;
    /**
     * Fields typed Object accept whatever value they are given, such as a number, a string or
     * null, without tying it to one type.
     */
    public Object coupon_issued_id;
    public String currency;
    /**
     * The amount is kept as text, not as a number, so it keeps the exact form it was given in.
     * void_amount, by contrast, is typed Object.
     */
    public String amount;
    public Integer store_id;
    /**
     * void is a reserved word in Java and cannot name a field, so this annotation ties the JSON
     * key "void" to voidX when Gson reads and when it writes.
     */
    @SerializedName("void")
    public Boolean voidX;
    public String object_type;
    public Integer object_id;
    public Object member_tier_id;
    public String note;
    public String type;
    public String transaction_no;
    public Object staff_id;
    public Object store_staff_id;
    public Integer user_id;
    public Object earning_activity_usage_id;
    public Object sub_type;
    public Integer ecom_transaction_id;
    public Object transaction_email_id;
    public Object store_connector_id;
    public Object unique_type;
    public Integer ecom_integration_id;
    public Object custom_staff_id;
    public Object remark;
    public Object remark_code;
    public Object parent_point_transaction_id;
    public Object point_type_id;
    public Object reason;
    public Object issued_object_id;
    public Object issued_object_type;
    public Object void_amount;
    public Object from_user_id;
    public Object original_created_at;
    public Object user_agent;
    public Object channel;
    public Object import_batch_id;
    public Object void_note;
    /**
     * voided_at is a plain String, so its date text is kept as given and never parsed here.
     */
    public String voided_at;
    public Object actual_amount;
    public Object actual_currency;
    public Object conversion_rate;
    public Object auth_user_id;
    public Object point_rule_id;
    public String type_display_name;
    /**
     * Boxed Boolean, so an absent value stays null and can be told apart from false.
     */
    public Boolean enable_void;

    @Override
    public String toString() {
        // Lists every field in declaration order. The void flag is labelled voidX, its Java name,
        // not its JSON key. String fields are quoted, so a null one shows as 'null', while Object
        // fields show their own string form or the text null.
        return "VoidPointTransaction{" +
                "id=" + id +
                ", business_id=" + business_id +
                ", qr_code_id=" + qr_code_id +
                ", points=" + points +
                ", created_at='" + created_at + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", coupon_issued_id=" + coupon_issued_id +
                ", currency='" + currency + '\'' +
                ", amount='" + amount + '\'' +
                ", store_id=" + store_id +
                ", voidX=" + voidX +
                ", object_type='" + object_type + '\'' +
                ", object_id=" + object_id +
                ", member_tier_id=" + member_tier_id +
                ", note='" + note + '\'' +
                ", type='" + type + '\'' +
                ", transaction_no='" + transaction_no + '\'' +
                ", staff_id=" + staff_id +
                ", store_staff_id=" + store_staff_id +
                ", user_id=" + user_id +
                ", earning_activity_usage_id=" + earning_activity_usage_id +
                ", sub_type=" + sub_type +
                ", ecom_transaction_id=" + ecom_transaction_id +
                ", transaction_email_id=" + transaction_email_id +
                ", store_connector_id=" + store_connector_id +
                ", unique_type=" + unique_type +
                ", ecom_integration_id=" + ecom_integration_id +
                ", custom_staff_id=" + custom_staff_id +
                ", remark=" + remark +
                ", remark_code=" + remark_code +
                ", parent_point_transaction_id=" + parent_point_transaction_id +
                ", point_type_id=" + point_type_id +
                ", reason=" + reason +
                ", issued_object_id=" + issued_object_id +
                ", issued_object_type=" + issued_object_type +
                ", void_amount=" + void_amount +
                ", from_user_id=" + from_user_id +
                ", original_created_at=" + original_created_at +
                ", user_agent=" + user_agent +
                ", channel=" + channel +
                ", import_batch_id=" + import_batch_id +
                ", void_note=" + void_note +
                ", voided_at='" + voided_at + '\'' +
                ", actual_amount=" + actual_amount +
                ", actual_currency=" + actual_currency +
                ", conversion_rate=" + conversion_rate +
                ", auth_user_id=" + auth_user_id +
                ", point_rule_id=" + point_rule_id +
                ", type_display_name='" + type_display_name + '\'' +
                ", enable_void=" + enable_void +
                '}';
    }
}
