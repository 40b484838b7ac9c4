package com.welnetia.member.sdk.dao.entity;

import com.welnetia.member.sdk.dao.CreditManagementDao;
import com.welnetia.member.sdk.dao.DaoSession;
import com.welnetia.member.sdk.dao.MembershipDao;

import de.greenrobot.dao.DaoException;

import java.util.Date;

/**
 * greenDAO entity for one credit card of a membership, with its total and remaining balance.
 * Attached instances carry a DaoSession; detached ones throw DaoException from getMembership, delete,
 * update and refresh.
 */
public class CreditManagement {

    private Long id;
    private String objectId;
    private String ownerId;
    private String controllerId;
    private String cardId;
    private Double total;
    private Double balance;
    private String extras;
    private Date createdDate;
    private Date updatedDate;
    private Date synchronizedDate;

    /**
     * Primitive long, so a membership link is always present; setMembership enforces the same rule
     * by refusing null.
     */
    private long membershipId;
    private Membership membership;
    private Long membership__resolvedKey;

    private transient CreditManagementDao myDao;

    private transient DaoSession daoSession;

    public CreditManagement() {
    }

    public CreditManagement(Long id) {
        this.id = id;
    }

    public CreditManagement(Long id, String objectId, String ownerId, String controllerId, String cardId,
                            Double total, Double balance, String extras, Date createdDate, Date updatedDate,
                            Date synchronizedDate, long membershipId) {
        this.id = id;
        this.objectId = objectId;
        this.ownerId = ownerId;
        this.controllerId = controllerId;
        this.cardId = cardId;
        this.total = total;
        this.balance = balance;
        this.extras = extras;
        this.createdDate = createdDate;
        this.updatedDate = updatedDate;
        this.synchronizedDate = synchronizedDate;
        this.membershipId = membershipId;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getCreditManagementDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getControllerId() {
        return controllerId;
    }

    public void setControllerId(String controllerId) {
        this.controllerId = controllerId;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public Double getTotal() {
        return total;
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    public Date getSynchronizedDate() {
        return synchronizedDate;
    }

    public void setSynchronizedDate(Date synchronizedDate) {
        this.synchronizedDate = synchronizedDate;
    }

    public long getMembershipId() {
        return membershipId;
    }

    public void setMembershipId(long membershipId) {
        this.membershipId = membershipId;
    }

    /**
     * To-one relationship, resolved on first access and again whenever membershipId changes.
     */
    public Membership getMembership() {
        long __key = this.membershipId;
        if (membership__resolvedKey == null || !membership__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MembershipDao targetDao = daoSession.getMembershipDao();
            Membership membershipNew = targetDao.load(__key);
            synchronized (this) {
                membership = membershipNew;
                membership__resolvedKey = __key;
            }
        }
        return membership;
    }

    /**
     * The membership must have been inserted, so that it has an id.
     */
    public void setMembership(Membership membership) {
        if (membership == null) {
            throw new DaoException("To-one property 'membershipId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.membership = membership;
            membershipId = membership.getId();
            membership__resolvedKey = membershipId;
        }
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }
}
