/*
 * Persistent entity for one order line of a membership, storing its pricing, tax, discount,
 * status, paid type, raw order JSON and created, updated and synchronized timestamps. It uses the
 * greenDAO pattern: once __setDaoSession attaches it, update, refresh and delete go through its
 * own DAO, and getMembership loads the linked Membership through the session's MembershipDao and
 * caches it. getOrderObject rebuilds a whole Order from every row that the order manager returns
 * for this row's order number and creation date, parsing each row's JSON into an OrderDetail.
 */
package com.welnetia.member.sdk.dao.entity;

import android.util.Log;

import com.welnetia.member.sdk.dao.DaoSession;
import com.welnetia.member.sdk.dao.MembershipDao;
import com.welnetia.member.sdk.dao.OrderManagementDao;
import com.welnetia.member.sdk.manager.order.OrderManagerFactory;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderManagement {
    private static final String TAG = "OrderManagement";

    private Long id;

    private String objectId;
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
    /**
     * JSON text of one OrderDetail; getOrderObject parses this field on each sibling row, so text
     * that is not a JSON object makes that method return null.
     */
    private String order;
    private String extras;
    private Date createdDate;
    private Date updatedDate;
    private Date synchronizedDate;

    /**
     * Primitive long, so it can never hold null; this is why setMembership refuses a null
     * Membership.
     */
    private long membershipId;
    /**
     * Cached result of the last getMembership load; it is valid only while membership__resolvedKey
     * equals membershipId.
     */
    private Membership membership;
    /**
     * The membershipId value that membership was loaded for; null means nothing has been loaded
     * yet.
     */
    private Long membership__resolvedKey;

    /**
     * Set only by __setDaoSession; while it is null the entity is detached, and delete, update and
     * refresh throw DaoException.
     */
    private transient OrderManagementDao myDao;

    /**
     * Needed by getMembership to reach MembershipDao; transient, so it is not carried along with
     * the entity's other fields.
     */
    private transient DaoSession daoSession;

    public OrderManagement() {
    }

    public OrderManagement(Long id) {
        this.id = id;
    }

    public OrderManagement(Long id, String objectId, String ownerId, String controllerId, Long orderNo,
                           Long orderDetailId, String priceName, Double priceValue, Double priceTotal, Double priceTotalTax,
                           Integer quantity, Double tax1, Double tax2, Double discount, Integer status, String paidType, String order,
                           String extras, Date createdDate, Date updatedDate, Date synchronizedDate, long membershipId) {
        this.id = id;
        this.objectId = objectId;
        this.ownerId = ownerId;
        this.controllerId = controllerId;
        this.orderNo = orderNo;
        this.orderDetailId = orderDetailId;
        this.priceName = priceName;
        this.priceValue = priceValue;
        this.priceTotal = priceTotal;
        this.priceTotalTax = priceTotalTax;
        this.quantity = quantity;
        this.tax1 = tax1;
        this.tax2 = tax2;
        this.discount = discount;
        this.status = status;
        this.paidType = paidType;
        this.order = order;
        this.extras = extras;
        this.createdDate = createdDate;
        this.updatedDate = updatedDate;
        this.synchronizedDate = synchronizedDate;
        this.membershipId = membershipId;
    }

    /**
     * Copies every column field, including id, but not the cached membership, its resolved key,
     * the DAO or the session. The copy therefore starts detached: its DAO calls and getMembership
     * throw until a session is set. The Date fields share the same mutable objects as the source.
     */
    public OrderManagement(OrderManagement sourceObject) {
        this.id = sourceObject.id;
        this.objectId = sourceObject.objectId;
        this.ownerId = sourceObject.ownerId;
        this.controllerId = sourceObject.controllerId;
        this.orderNo = sourceObject.orderNo;
        this.orderDetailId = sourceObject.orderDetailId;
        this.priceName = sourceObject.priceName;
        this.priceValue = sourceObject.priceValue;
        this.priceTotal = sourceObject.priceTotal;
        this.priceTotalTax = sourceObject.priceTotalTax;
        this.quantity = sourceObject.quantity;
        this.tax1 = sourceObject.tax1;
        this.tax2 = sourceObject.tax2;
        this.discount = sourceObject.discount;
        this.status = sourceObject.status;
        this.paidType = sourceObject.paidType;
        this.order = sourceObject.order;
        this.extras = sourceObject.extras;
        this.createdDate = sourceObject.createdDate;
        this.updatedDate = sourceObject.updatedDate;
        this.synchronizedDate = sourceObject.synchronizedDate;
        this.membershipId = sourceObject.membershipId;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity by clearing the DAO as well.
        myDao = daoSession != null ? daoSession.getOrderManagementDao()
                : null;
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

    public Long getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(Long orderNo) {
        this.orderNo = orderNo;
    }

    public Long getOrderDetailId() {
        return orderDetailId;
    }

    public void setOrderDetailId(Long orderDetailId) {
        this.orderDetailId = orderDetailId;
    }

    public String getPriceName() {
        return priceName;
    }

    public void setPriceName(String priceName) {
        this.priceName = priceName;
    }

    public Double getPriceValue() {
        return priceValue;
    }

    public void setPriceValue(Double priceValue) {
        this.priceValue = priceValue;
    }

    public Double getPriceTotal() {
        return priceTotal;
    }

    public void setPriceTotal(Double priceTotal) {
        this.priceTotal = priceTotal;
    }

    public Double getPriceTotalTax() {
        return priceTotalTax;
    }

    public void setPriceTotalTax(Double priceTotalTax) {
        this.priceTotalTax = priceTotalTax;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Double getTax1() {
        return tax1;
    }

    public void setTax1(Double tax1) {
        this.tax1 = tax1;
    }

    public Double getTax2() {
        return tax2;
    }

    public void setTax2(Double tax2) {
        this.tax2 = tax2;
    }

    public Double getDiscount() {
        return discount;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getPaidType() {
        return paidType;
    }

    public void setPaidType(String paidType) {
        this.paidType = paidType;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    /**
     * Builds one Order from all rows that share this row's order number and created date, this row
     * among them if it matches. Each row's order JSON becomes an OrderDetail that is added to the
     * parent. If the lookup returns no rows, an empty Order is returned. A JSONException from any
     * row discards everything and returns null.
     */
    public Order getOrderObject() {
        try {
            Order parentOrder = new Order();

            // The lookup is keyed on both order number and created date, so rows with the same
            // number but a different created date are not merged.
            List<OrderManagement> orders = OrderManagerFactory.getInstance()
                    .getOrdersByOrderNo(getOrderNo(), getCreatedDate());
            for (OrderManagement orderManagement : orders) {
                JSONObject orderJson = new JSONObject(orderManagement.getOrder());
                OrderDetail orderDetail = new OrderDetail(orderJson);
                // Receipt number, table and pax are overwritten on every pass, so the last row
                // returned decides the Order's header values.
                parentOrder.setReceiptNo(orderDetail.getReceiptNo());
                parentOrder.getTable().set(orderDetail.getTableNo());
                parentOrder.setNoPax(orderDetail.getPax());
                parentOrder.addDetail(orderDetail, true, false);
            }
            return parentOrder;
        } catch (JSONException e) {
            // Parse failures are only logged; callers must handle a null return.
            Log.e(TAG, "getOrderObject: got JSONException", e);
            return null;
        }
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
     * To-one relationship, resolved on first access.
     */
    public Membership getMembership() {
        long __key = this.membershipId;
        // Reloads only when nothing is cached or the key has changed. For example, if membership
        // was loaded for id 5 and setMembershipId(7) is then called, 5 does not equal 7 and the
        // Membership is loaded again.
        if (membership__resolvedKey == null || !membership__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MembershipDao targetDao = daoSession.getMembershipDao();
            // If no row exists for the key, null is cached and no reload happens until
            // membershipId changes.
            Membership membershipNew = targetDao.load(__key);
            // Only the cache assignment is locked; the load runs outside the lock, so two threads
            // can both load, and the last to finish wins.
            synchronized (this) {
                membership = membershipNew;
                membership__resolvedKey = __key;
            }
        }
        return membership;
    }

    public void setMembership(Membership membership) {
        // Null is rejected because membershipId is a primitive and could not represent a missing
        // link.
        if (membership == null) {
            throw new DaoException("To-one property 'membershipId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.membership = membership;
            // Sets the foreign key and the resolved key together, so the next getMembership
            // returns this object without querying.
            membershipId = membership.getId();
            membership__resolvedKey = membershipId;
        }
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }
}
