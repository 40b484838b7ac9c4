package com.welnetia.member.sdk.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welnetia.member.sdk.dao.entity.Membership;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "MEMBERSHIP", in the form greenDAO generates.
 */
public class MembershipDao extends AbstractDao<Membership, Long> {

    public static final String TABLENAME = "MEMBERSHIP";

    /**
     * Properties of entity Membership.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ObjectId = new Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property MemberId = new Property(3, String.class, "memberId", false, "MEMBER_ID");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Username = new Property(5, String.class, "username", false, "USERNAME");
        public final static Property Email = new Property(6, String.class, "email", false, "EMAIL");
        public final static Property Phone = new Property(7, String.class, "phone", false, "PHONE");
        public final static Property Address = new Property(8, String.class, "address", false, "ADDRESS");
        public final static Property City = new Property(9, String.class, "city", false, "CITY");
        public final static Property State = new Property(10, String.class, "state", false, "STATE");
        public final static Property ZipCode = new Property(11, String.class, "zipCode", false, "ZIP_CODE");
        public final static Property Country = new Property(12, String.class, "country", false, "COUNTRY");
        public final static Property JoinDate = new Property(13, java.util.Date.class, "joinDate", false, "JOIN_DATE");
        public final static Property ExpireDate = new Property(14, java.util.Date.class, "expireDate", false, "EXPIRE_DATE");
        public final static Property Type = new Property(15, String.class, "type", false, "TYPE");
        public final static Property Note = new Property(16, String.class, "note", false, "NOTE");
        public final static Property Avatar = new Property(17, byte[].class, "avatar", false, "AVATAR");
        public final static Property Extras = new Property(18, String.class, "extras", false, "EXTRAS");
        public final static Property CreatedDate = new Property(19, java.util.Date.class, "createdDate", false, "CREATED_DATE");
        public final static Property UpdatedDate = new Property(20, java.util.Date.class, "updatedDate", false, "UPDATED_DATE");
        public final static Property SynchronizedDate = new Property(21, java.util.Date.class, "synchronizedDate", false, "SYNCHRONIZED_DATE");
    };

    private DaoSession daoSession;

    public MembershipDao(DaoConfig config) {
        super(config);
    }

    public MembershipDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"MEMBERSHIP\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"OBJECT_ID\" TEXT," + // 1: objectId
                "\"TITLE\" TEXT," + // 2: title
                "\"MEMBER_ID\" TEXT," + // 3: memberId
                "\"NAME\" TEXT," + // 4: name
                "\"USERNAME\" TEXT," + // 5: username
                "\"EMAIL\" TEXT," + // 6: email
                "\"PHONE\" TEXT," + // 7: phone
                "\"ADDRESS\" TEXT," + // 8: address
                "\"CITY\" TEXT," + // 9: city
                "\"STATE\" TEXT," + // 10: state
                "\"ZIP_CODE\" TEXT," + // 11: zipCode
                "\"COUNTRY\" TEXT," + // 12: country
                "\"JOIN_DATE\" INTEGER," + // 13: joinDate
                "\"EXPIRE_DATE\" INTEGER," + // 14: expireDate
                "\"TYPE\" TEXT," + // 15: type
                "\"NOTE\" TEXT," + // 16: note
                "\"AVATAR\" BLOB," + // 17: avatar
                "\"EXTRAS\" TEXT," + // 18: extras
                "\"CREATED_DATE\" INTEGER," + // 19: createdDate
                "\"UPDATED_DATE\" INTEGER," + // 20: updatedDate
                "\"SYNCHRONIZED_DATE\" INTEGER );"); // 21: synchronizedDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MEMBERSHIP\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Membership entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String memberId = entity.getMemberId();
        if (memberId != null) {
            stmt.bindString(4, memberId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }

        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(6, username);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(7, email);
        }

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(8, phone);
        }

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(9, address);
        }

        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(10, city);
        }

        String state = entity.getState();
        if (state != null) {
            stmt.bindString(11, state);
        }

        String zipCode = entity.getZipCode();
        if (zipCode != null) {
            stmt.bindString(12, zipCode);
        }

        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(13, country);
        }

        java.util.Date joinDate = entity.getJoinDate();
        if (joinDate != null) {
            stmt.bindLong(14, joinDate.getTime());
        }

        java.util.Date expireDate = entity.getExpireDate();
        if (expireDate != null) {
            stmt.bindLong(15, expireDate.getTime());
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(16, type);
        }

        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(17, note);
        }

        byte[] avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindBlob(18, avatar);
        }

        String extras = entity.getExtras();
        if (extras != null) {
            stmt.bindString(19, extras);
        }

        java.util.Date createdDate = entity.getCreatedDate();
        if (createdDate != null) {
            stmt.bindLong(20, createdDate.getTime());
        }

        java.util.Date updatedDate = entity.getUpdatedDate();
        if (updatedDate != null) {
            stmt.bindLong(21, updatedDate.getTime());
        }

        java.util.Date synchronizedDate = entity.getSynchronizedDate();
        if (synchronizedDate != null) {
            stmt.bindLong(22, synchronizedDate.getTime());
        }
    }

    @Override
    protected void attachEntity(Membership entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Membership readEntity(Cursor cursor, int offset) {
        Membership entity = new Membership( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // memberId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // username
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // email
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // phone
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // address
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // city
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // state
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // zipCode
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // country
            cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)), // joinDate
            cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)), // expireDate
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // type
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // note
            cursor.isNull(offset + 17) ? null : cursor.getBlob(offset + 17), // avatar
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // extras
            cursor.isNull(offset + 19) ? null : new java.util.Date(cursor.getLong(offset + 19)), // createdDate
            cursor.isNull(offset + 20) ? null : new java.util.Date(cursor.getLong(offset + 20)), // updatedDate
            cursor.isNull(offset + 21) ? null : new java.util.Date(cursor.getLong(offset + 21)) // synchronizedDate
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Membership entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMemberId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUsername(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setEmail(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPhone(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAddress(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCity(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setState(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setZipCode(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setCountry(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setJoinDate(cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)));
        entity.setExpireDate(cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)));
        entity.setType(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setNote(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setAvatar(cursor.isNull(offset + 17) ? null : cursor.getBlob(offset + 17));
        entity.setExtras(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setCreatedDate(cursor.isNull(offset + 19) ? null : new java.util.Date(cursor.getLong(offset + 19)));
        entity.setUpdatedDate(cursor.isNull(offset + 20) ? null : new java.util.Date(cursor.getLong(offset + 20)));
        entity.setSynchronizedDate(cursor.isNull(offset + 21) ? null : new java.util.Date(cursor.getLong(offset + 21)));
    }

    @Override
    protected Long updateKeyAfterInsert(Membership entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Membership entity) {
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
