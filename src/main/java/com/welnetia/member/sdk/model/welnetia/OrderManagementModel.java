/*
 * Maps an OrderManagement record of the Parse SDK to typed accessors. The fields are owner and
 * controller ids, an order number and detail id, price name, value, total and total with tax,
 * quantity, two taxes, a discount, a status code, a paid type, an order string, extras, a
 * membership id and three dates. Each getter reads the ParseObject's data under a name from Key
 * and mirrors it into a private field. Each setter writes the mirror and puts the value, which
 * stays staged until the object is saved. All amounts are stored as given; no total, tax or
 * discount is computed in this class.
 */
package com.welnetia.member.sdk.model.welnetia;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

@ParseClassName("OrderManagement")
public class OrderManagementModel extends ParseObject {
    /**
     * Mirror fields that only the accessors touch; each getter overwrites its field from the
     * stored data before returning it.
     */
    private String ownerId;
    private String controllerId;
    private Long orderNo;
    private Long orderDetailId;
    private String priceName;
    private Double priceValue;
    private Double priceTotal;
    private Double priceTotalTax;
    private Integer quantity;
    private Double tax1;
    private Double tax2;
    private Double discount;
    private Integer status;
    private String paidType;
    private String order;
    private String extras;
    private String membershipId;
    private Date createdDate;
    private Date updatedDate;
    private Date synchronizedDate;

    public String getOwnerId() {
        ownerId = getString(Key.OwnerId);
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
        put(Key.OwnerId, ownerId);
    }

    public String getControllerId() {
        controllerId = getString(Key.ControllerId);
        return controllerId;
    }

    public void setControllerId(String controllerId) {
        this.controllerId = controllerId;
        put(Key.ControllerId, controllerId);
    }

    public Long getOrderNo() {
        // getLong returns a primitive, so a missing order number reads as 0 rather than null, and
        // 0 cannot mark an unset number.
        orderNo = getLong(Key.OrderNo);
        return orderNo;
    }

    public void setOrderNo(Long orderNo) {
        this.orderNo = orderNo;
        put(Key.OrderNo, orderNo);
    }

    public Long getOrderDetailId() {
        orderDetailId = getLong(Key.OrderDetailId);
        return orderDetailId;
    }

    public void setOrderDetailId(Long orderDetailId) {
        this.orderDetailId = orderDetailId;
        put(Key.OrderDetailId, orderDetailId);
    }

    public String getPriceName() {
        priceName = getString(Key.PriceName);
        return priceName;
    }

    public void setPriceName(String priceName) {
        this.priceName = priceName;
        put(Key.PriceName, priceName);
    }

    public Double getPriceValue() {
        // The numeric getters use ParseObject.getDouble, which gives 0.0 for a missing or
        // non-numeric value.
        priceValue = getDouble(Key.PriceValue);
        return priceValue;
    }

    public void setPriceValue(Double priceValue) {
        this.priceValue = priceValue;
        put(Key.PriceValue, priceValue);
    }

    public Double getPriceTotal() {
        priceTotal = getDouble(Key.PriceTotal);
        return priceTotal;
    }

    /**
     * The total is stored exactly as passed. Setting the price value, quantity, taxes or discount
     * does not update it, so any agreement between these values rests with the caller.
     */
    public void setPriceTotal(Double priceTotal) {
        this.priceTotal = priceTotal;
        put(Key.PriceTotal, priceTotal);
    }

    public Double getPriceTotalTax() {
        priceTotalTax = getDouble(Key.PriceTotalTax);
        return priceTotalTax;
    }

    public void setPriceTotalTax(Double priceTotalTax) {
        this.priceTotalTax = priceTotalTax;
        put(Key.PriceTotalTax, priceTotalTax);
    }

    public Integer getQuantity() {
        // getInt yields 0 when quantity is missing, so an unset quantity and a zero quantity read
        // the same.
        quantity = getInt(Key.Quantity);
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
        put(Key.Quantity, quantity);
    }

    public Double getTax1() {
        tax1 = getDouble(Key.Tax1);
        return tax1;
    }

    public void setTax1(Double tax1) {
        this.tax1 = tax1;
        put(Key.Tax1, tax1);
    }

    public Double getTax2() {
        tax2 = getDouble(Key.Tax2);
        return tax2;
    }

    public void setTax2(Double tax2) {
        this.tax2 = tax2;
        put(Key.Tax2, tax2);
    }

    public Double getDiscount() {
        discount = getDouble(Key.Discount);
        return discount;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
        put(Key.Discount, discount);
    }

    public Integer getStatus() {
        // Status is a bare integer with no mapping in this class; a missing status reads as 0.
        status = getInt(Key.Status);
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
        put(Key.Status, status);
    }

    public String getPaidType() {
        paidType = getString(Key.PaidType);
        return paidType;
    }

    public void setPaidType(String paidType) {
        this.paidType = paidType;
        put(Key.PaidType, paidType);
    }

    public String getOrder() {
        // Held under the key "order" as a plain string; any structure inside it is not parsed
        // here.
        order = getString(Key.Order);
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
        put(Key.Order, order);
    }

    public String getExtras() {
        extras = getString(Key.Extras);
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
        put(Key.Extras, extras);
    }

    public String getMembershipId() {
        membershipId = getString(Key.MembershipId);
        return membershipId;
    }

    public void setMembershipId(String membershipId) {
        this.membershipId = membershipId;
        put(Key.MembershipId, membershipId);
    }

    public Date getCreatedDate() {
        createdDate = getDate(Key.CreatedDate);
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
        put(Key.CreatedDate, createdDate);
    }

    public Date getUpdatedDate() {
        updatedDate = getDate(Key.UpdatedDate);
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
        put(Key.UpdatedDate, updatedDate);
    }

    public Date getSynchronizedDate() {
        synchronizedDate = getDate(Key.SynchronizedDate);
        return synchronizedDate;
    }

    public void setSynchronizedDate(Date synchronizedDate) {
        this.synchronizedDate = synchronizedDate;
        put(Key.SynchronizedDate, synchronizedDate);
    }

    /**
     * Stored field names; each getter and setter pair uses exactly one of these. Changing a value
     * here stops existing records from matching.
     */
    public static class Key {
        public static final String ObjectId = "objectId";
        public static final String OwnerId = "ownerId";
        public static final String ControllerId = "controllerId";
        public static final String OrderNo = "orderNo";
        public static final String OrderDetailId = "orderDetailId";
        public static final String PriceName = "priceName";
        public static final String PriceValue = "priceValue";
        public static final String PriceTotal = "priceTotal";
        public static final String PriceTotalTax = "priceTotalTax";
        public static final String Quantity = "quantity";
        public static final String Tax1 = "tax1";
        public static final String Tax2 = "tax2";
        public static final String Discount = "discount";
        public static final String Status = "status";
        public static final String PaidType = "paidType";
        public static final String Order = "order";
        public static final String Extras = "extras";
        public static final String MembershipId = "membershipId";
        public static final String CreatedDate = "createdDate";
        public static final String UpdatedDate = "updatedDate";
        public static final String SynchronizedDate = "synchronizedDate";
    }
}
