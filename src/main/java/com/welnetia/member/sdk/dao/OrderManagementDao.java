package com.welnetia.member.sdk.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welnetia.member.sdk.dao.entity.OrderManagement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "ORDER_MANAGEMENT", in the form greenDAO generates.
 */
public class OrderManagementDao extends AbstractDao<OrderManagement, Long> {

    public static final String TABLENAME = "ORDER_MANAGEMENT";

    /**
     * Properties of entity OrderManagement.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ObjectId = new Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static Property OwnerId = new Property(2, String.class, "ownerId", false, "OWNER_ID");
        public final static Property ControllerId = new Property(3, String.class, "controllerId", false, "CONTROLLER_ID");
        public final static Property OrderNo = new Property(4, Long.class, "orderNo", false, "ORDER_NO");
        public final static Property OrderDetailId = new Property(5, Long.class, "orderDetailId", false, "ORDER_DETAIL_ID");
        public final static Property PriceName = new Property(6, String.class, "priceName", false, "PRICE_NAME");
        public final static Property PriceValue = new Property(7, Double.class, "priceValue", false, "PRICE_VALUE");
        public final static Property PriceTotal = new Property(8, Double.class, "priceTotal", false, "PRICE_TOTAL");
        public final static Property PriceTotalTax = new Property(9, Double.class, "priceTotalTax", false, "PRICE_TOTAL_TAX");
        public final static Property Quantity = new Property(10, Integer.class, "quantity", false, "QUANTITY");
        public final static Property Tax1 = new Property(11, Double.class, "tax1", false, "TAX1");
        public final static Property Tax2 = new Property(12, Double.class, "tax2", false, "TAX2");
        public final static Property Discount = new Property(13, Double.class, "discount", false, "DISCOUNT");
        public final static Property Status = new Property(14, Integer.class, "status", false, "STATUS");
        public final static Property PaidType = new Property(15, String.class, "paidType", false, "PAID_TYPE");
        public final static Property Order = new Property(16, String.class, "order", false, "ORDER");
        public final static Property Extras = new Property(17, String.class, "extras", false, "EXTRAS");
        public final static Property CreatedDate = new Property(18, java.util.Date.class, "createdDate", false, "CREATED_DATE");
        public final static Property UpdatedDate = new Property(19, java.util.Date.class, "updatedDate", false, "UPDATED_DATE");
        public final static Property SynchronizedDate = new Property(20, java.util.Date.class, "synchronizedDate", false, "SYNCHRONIZED_DATE");
        public final static Property MembershipId = new Property(21, long.class, "membershipId", false, "MEMBERSHIP_ID");
    };

    private DaoSession daoSession;

    public OrderManagementDao(DaoConfig config) {
        super(config);
    }

    public OrderManagementDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"ORDER_MANAGEMENT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"OBJECT_ID\" TEXT," + // 1: objectId
                "\"OWNER_ID\" TEXT," + // 2: ownerId
                "\"CONTROLLER_ID\" TEXT," + // 3: controllerId
                "\"ORDER_NO\" INTEGER," + // 4: orderNo
                "\"ORDER_DETAIL_ID\" INTEGER," + // 5: orderDetailId
                "\"PRICE_NAME\" TEXT," + // 6: priceName
                "\"PRICE_VALUE\" REAL," + // 7: priceValue
                "\"PRICE_TOTAL\" REAL," + // 8: priceTotal
                "\"PRICE_TOTAL_TAX\" REAL," + // 9: priceTotalTax
                "\"QUANTITY\" INTEGER," + // 10: quantity
                "\"TAX1\" REAL," + // 11: tax1
                "\"TAX2\" REAL," + // 12: tax2
                "\"DISCOUNT\" REAL," + // 13: discount
                "\"STATUS\" INTEGER," + // 14: status
                "\"PAID_TYPE\" TEXT," + // 15: paidType
                "\"ORDER\" TEXT," + // 16: order
                "\"EXTRAS\" TEXT," + // 17: extras
                "\"CREATED_DATE\" INTEGER," + // 18: createdDate
                "\"UPDATED_DATE\" INTEGER," + // 19: updatedDate
                "\"SYNCHRONIZED_DATE\" INTEGER," + // 20: synchronizedDate
                "\"MEMBERSHIP_ID\" INTEGER NOT NULL );"); // 21: membershipId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ORDER_MANAGEMENT\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, OrderManagement entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }

        String ownerId = entity.getOwnerId();
        if (ownerId != null) {
            stmt.bindString(3, ownerId);
        }

        String controllerId = entity.getControllerId();
        if (controllerId != null) {
            stmt.bindString(4, controllerId);
        }

        Long orderNo = entity.getOrderNo();
        if (orderNo != null) {
            stmt.bindLong(5, orderNo);
        }

        Long orderDetailId = entity.getOrderDetailId();
        if (orderDetailId != null) {
            stmt.bindLong(6, orderDetailId);
        }

        String priceName = entity.getPriceName();
        if (priceName != null) {
            stmt.bindString(7, priceName);
        }

        Double priceValue = entity.getPriceValue();
        if (priceValue != null) {
            stmt.bindDouble(8, priceValue);
        }

        Double priceTotal = entity.getPriceTotal();
        if (priceTotal != null) {
            stmt.bindDouble(9, priceTotal);
        }

        Double priceTotalTax = entity.getPriceTotalTax();
        if (priceTotalTax != null) {
            stmt.bindDouble(10, priceTotalTax);
        }

        Integer quantity = entity.getQuantity();
        if (quantity != null) {
            stmt.bindLong(11, quantity);
        }

        Double tax1 = entity.getTax1();
        if (tax1 != null) {
            stmt.bindDouble(12, tax1);
        }

        Double tax2 = entity.getTax2();
        if (tax2 != null) {
            stmt.bindDouble(13, tax2);
        }

        Double discount = entity.getDiscount();
        if (discount != null) {
            stmt.bindDouble(14, discount);
        }

        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(15, status);
        }

        String paidType = entity.getPaidType();
        if (paidType != null) {
            stmt.bindString(16, paidType);
        }

        String order = entity.getOrder();
        if (order != null) {
            stmt.bindString(17, order);
        }

        String extras = entity.getExtras();
        if (extras != null) {
            stmt.bindString(18, extras);
        }

        java.util.Date createdDate = entity.getCreatedDate();
        if (createdDate != null) {
            stmt.bindLong(19, createdDate.getTime());
        }

        java.util.Date updatedDate = entity.getUpdatedDate();
        if (updatedDate != null) {
            stmt.bindLong(20, updatedDate.getTime());
        }

        java.util.Date synchronizedDate = entity.getSynchronizedDate();
        if (synchronizedDate != null) {
            stmt.bindLong(21, synchronizedDate.getTime());
        }

        stmt.bindLong(22, entity.getMembershipId());
    }

    @Override
    protected void attachEntity(OrderManagement entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public OrderManagement readEntity(Cursor cursor, int offset) {
        OrderManagement entity = new OrderManagement( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // ownerId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // controllerId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // orderNo
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // orderDetailId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // priceName
            cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7), // priceValue
            cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8), // priceTotal
            cursor.isNull(offset + 9) ? null : cursor.getDouble(offset + 9), // priceTotalTax
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // quantity
            cursor.isNull(offset + 11) ? null : cursor.getDouble(offset + 11), // tax1
            cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12), // tax2
            cursor.isNull(offset + 13) ? null : cursor.getDouble(offset + 13), // discount
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // status
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // paidType
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // order
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // extras
            cursor.isNull(offset + 18) ? null : new java.util.Date(cursor.getLong(offset + 18)), // createdDate
            cursor.isNull(offset + 19) ? null : new java.util.Date(cursor.getLong(offset + 19)), // updatedDate
            cursor.isNull(offset + 20) ? null : new java.util.Date(cursor.getLong(offset + 20)), // synchronizedDate
            cursor.getLong(offset + 21) // membershipId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, OrderManagement entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOwnerId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setControllerId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setOrderNo(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setOrderDetailId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setPriceName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPriceValue(cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7));
        entity.setPriceTotal(cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8));
        entity.setPriceTotalTax(cursor.isNull(offset + 9) ? null : cursor.getDouble(offset + 9));
        entity.setQuantity(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setTax1(cursor.isNull(offset + 11) ? null : cursor.getDouble(offset + 11));
        entity.setTax2(cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12));
        entity.setDiscount(cursor.isNull(offset + 13) ? null : cursor.getDouble(offset + 13));
        entity.setStatus(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setPaidType(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setOrder(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setExtras(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setCreatedDate(cursor.isNull(offset + 18) ? null : new java.util.Date(cursor.getLong(offset + 18)));
        entity.setUpdatedDate(cursor.isNull(offset + 19) ? null : new java.util.Date(cursor.getLong(offset + 19)));
        entity.setSynchronizedDate(cursor.isNull(offset + 20) ? null : new java.util.Date(cursor.getLong(offset + 20)));
        entity.setMembershipId(cursor.getLong(offset + 21));
    }

    @Override
    protected Long updateKeyAfterInsert(OrderManagement entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(OrderManagement entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
