/*
 * Maps a CreditManagement record of the Parse SDK to typed accessors. It covers owner, controller,
 * card and membership ids, a total and a balance, an extras string, and created, updated and
 * synchronized dates. Each getter reads the ParseObject's data under a name from Key and copies it
 * into a private mirror field. Each setter writes the mirror and puts the value into the object's
 * data, where it stays staged until the object is saved. No value is derived from another: total
 * and balance are stored independently, and nothing here keeps them in step.
 */
package com.welnetia.member.sdk.model.welnetia;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

@ParseClassName("CreditManagement")
public class CreditManagementModel extends ParseObject {
    /**
     * Mirrors of the stored values, refreshed by each accessor call; no other code in the class
     * reads them.
     */
    private String ownerId;
    private String controllerId;
    private String cardId;
    private Double total;
    private Double balance;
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

    public String getCardId() {
        cardId = getString(Key.CardId);
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
        put(Key.CardId, cardId);
    }

    public Double getTotal() {
        // ParseObject.getDouble returns a primitive, so an unset or non-numeric total comes back
        // boxed as 0.0, never null.
        total = getDouble(Key.Total);
        return total;
    }

    public void setTotal(Double total) {
        this.total = total;
        put(Key.Total, total);
    }

    public Double getBalance() {
        // As with getTotal, a missing balance reads as 0.0, so the result cannot tell an absent
        // balance from a zero one.
        balance = getDouble(Key.Balance);
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
        put(Key.Balance, balance);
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
        // getDate returns null when the key is missing or holds no Date.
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
     * Field names in stored CreditManagement records; renaming one leaves data saved under the old
     * name unreachable through these accessors.
     */
    public static class Key {
        public static final String ObjectId = "objectId";
        public static final String OwnerId = "ownerId";
        public static final String ControllerId = "controllerId";
        public static final String CardId = "cardId";
        public static final String Total = "total";
        public static final String Balance = "balance";
        public static final String Extras = "extras";
        public static final String MembershipId = "membershipId";
        public static final String CreatedDate = "createdDate";
        public static final String UpdatedDate = "updatedDate";
        public static final String SynchronizedDate = "synchronizedDate";
    }
}
