package com.welnetia.member.sdk.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welnetia.member.sdk.dao.entity.CreditManagement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "CREDIT_MANAGEMENT", in the form greenDAO generates.
 */
public class CreditManagementDao extends AbstractDao<CreditManagement, Long> {

    public static final String TABLENAME = "CREDIT_MANAGEMENT";

    /**
     * Properties of entity CreditManagement.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ObjectId = new Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static Property OwnerId = new Property(2, String.class, "ownerId", false, "OWNER_ID");
        public final static Property ControllerId = new Property(3, String.class, "controllerId", false, "CONTROLLER_ID");
        public final static Property CardId = new Property(4, String.class, "cardId", false, "CARD_ID");
        public final static Property Total = new Property(5, Double.class, "total", false, "TOTAL");
        public final static Property Balance = new Property(6, Double.class, "balance", false, "BALANCE");
        public final static Property Extras = new Property(7, String.class, "extras", false, "EXTRAS");
        public final static Property CreatedDate = new Property(8, java.util.Date.class, "createdDate", false, "CREATED_DATE");
        public final static Property UpdatedDate = new Property(9, java.util.Date.class, "updatedDate", false, "UPDATED_DATE");
        public final static Property SynchronizedDate = new Property(10, java.util.Date.class, "synchronizedDate", false, "SYNCHRONIZED_DATE");
        public final static Property MembershipId = new Property(11, long.class, "membershipId", false, "MEMBERSHIP_ID");
    };

    private DaoSession daoSession;

    public CreditManagementDao(DaoConfig config) {
        super(config);
    }

    public CreditManagementDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CREDIT_MANAGEMENT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"OBJECT_ID\" TEXT," + // 1: objectId
                "\"OWNER_ID\" TEXT," + // 2: ownerId
                "\"CONTROLLER_ID\" TEXT," + // 3: controllerId
                "\"CARD_ID\" TEXT," + // 4: cardId
                "\"TOTAL\" REAL," + // 5: total
                "\"BALANCE\" REAL," + // 6: balance
                "\"EXTRAS\" TEXT," + // 7: extras
                "\"CREATED_DATE\" INTEGER," + // 8: createdDate
                "\"UPDATED_DATE\" INTEGER," + // 9: updatedDate
                "\"SYNCHRONIZED_DATE\" INTEGER," + // 10: synchronizedDate
                "\"MEMBERSHIP_ID\" INTEGER NOT NULL );"); // 11: membershipId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CREDIT_MANAGEMENT\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CreditManagement entity) {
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

        String cardId = entity.getCardId();
        if (cardId != null) {
            stmt.bindString(5, cardId);
        }

        Double total = entity.getTotal();
        if (total != null) {
            stmt.bindDouble(6, total);
        }

        Double balance = entity.getBalance();
        if (balance != null) {
            stmt.bindDouble(7, balance);
        }

        String extras = entity.getExtras();
        if (extras != null) {
            stmt.bindString(8, extras);
        }

        java.util.Date createdDate = entity.getCreatedDate();
        if (createdDate != null) {
            stmt.bindLong(9, createdDate.getTime());
        }

        java.util.Date updatedDate = entity.getUpdatedDate();
        if (updatedDate != null) {
            stmt.bindLong(10, updatedDate.getTime());
        }

        java.util.Date synchronizedDate = entity.getSynchronizedDate();
        if (synchronizedDate != null) {
            stmt.bindLong(11, synchronizedDate.getTime());
        }

        stmt.bindLong(12, entity.getMembershipId());
    }

    @Override
    protected void attachEntity(CreditManagement entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CreditManagement readEntity(Cursor cursor, int offset) {
        CreditManagement entity = new CreditManagement( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // ownerId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // controllerId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // cardId
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5), // total
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // balance
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // extras
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // createdDate
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)), // updatedDate
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)), // synchronizedDate
            cursor.getLong(offset + 11) // membershipId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CreditManagement entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOwnerId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setControllerId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCardId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTotal(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setBalance(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setExtras(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCreatedDate(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setUpdatedDate(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        entity.setSynchronizedDate(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
        entity.setMembershipId(cursor.getLong(offset + 11));
    }

    @Override
    protected Long updateKeyAfterInsert(CreditManagement entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CreditManagement entity) {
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
