/*
 * Maps a MembershipManagement record of the Parse SDK to typed accessors for owner, controller and
 * membership ids, an extras string, and created, updated and synchronized dates. Each getter reads
 * the ParseObject's value under a name from Key and stores it in a private mirror field before
 * returning it. Each setter updates the mirror and puts the value into the object's data, where it
 * stays staged until the object is saved. No other code reads the mirrors, so the object's data is
 * what every getter returns.
 */
package com.welnetia.member.sdk.model.welnetia;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

@ParseClassName("MembershipManagement")
public class MembershipManagementModel extends ParseObject {
    private static final String TAG = "MembershipManagementModel";

    private String ownerId;
    private String controllerId;
    private String membershipId;
    private String extras;
    private Date createdDate;
    private Date updatedDate;
    private Date synchronizedDate;

    public String getOwnerId() {
        // getString returns null when the key is missing or holds a non-string value.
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

    public String getExtras() {
        extras = getString(Key.Extras);
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
        put(Key.Extras, extras);
    }

    public String getMembershipId() {
        // The membership id is kept as a plain string; no lookup of the linked record happens
        // here.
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
     * Names of the stored fields. They must match existing records, since a getter using a renamed
     * key finds nothing.
     */
    public static class Key {
        public static final String ObjectId = "objectId";
        public static final String OwnerId = "ownerId";
        public static final String ControllerId = "controllerId";
        public static final String Extras = "extras";
        public static final String MembershipId = "membershipId";
        public static final String CreatedDate = "createdDate";
        public static final String UpdatedDate = "updatedDate";
        public static final String SynchronizedDate = "synchronizedDate";
    }
}
