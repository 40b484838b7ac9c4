/*
 * Describes the schema of cafe.db as table and column name constants plus CREATE TABLE strings,
 * and hands it to SQLiteOpenHelper. A new file gets every table from onCreate at version 17, while
 * an existing file at a lower version goes through onUpgrade, which applies cumulative ALTER, DROP
 * and recreate steps keyed on the old version. Data sources such as NameDataSource build their
 * queries from these constants, so the names here must match what is already on disk.
 */
package com.welnetia.sdk.storage.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CafeSQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Table names are already stored in existing database files, so changing any of these strings
	 * points queries at a table that older installs do not have.
	 */
	public static final String TABLE_ORDERS = "orders";
	public static final String TABLE_DISHES = "dishes";
	public static final String TABLE_CATEGORY = "cateogry";
	public static final String TABLE_CUSTOM = "custom";
    public static final String TABLE_INVENTORY = "inventory";
    public static final String TABLE_INVENTORY_USAGE = "usage";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_DISH_ID = "dish_id";
    public static final String COLUMN_INVENTORY_ID = "inv_id";
	public static final String COLUMN_QTY = "quantity";
	public static final String COLUMN_PRICE_VALUE = "price_val";
	public static final String COLUMN_PRICE_NAME = "price_name";
	public static final String COLUMN_COMMENT = "comment";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_SYNC_DATE = "sync_date";
	public static final String COLUMN_MODIFIED_DATE = "modified_date";
	public static final String COLUMN_CREATE_DATE = "create_date";
	public static final String COLUMN_TEMP_DATE = "temporary_date";
	public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_CATEGORY_ID = "cat_id";
	public static final String COLUMN_ORDER = "sort_order";
	public static final String COLUMN_ORDER_NO = "order_no";
	public static final String COLUMN_USAGE = "usage";
	public static final String COLUMN_USAGE_DATE = "usage_date";
	public static final String COLUMN_NO_PAX = "no_pax";
	public static final String COLUMN_TOTAL_PRICE = "total_price";
    public static final String COLUMN_TABLE_NO = "table_no";
    public static final String COLUMN_USER = "user";
    public static final String COLUMN_DEPARTMENT_ID = "department_id";
    public static final String COLUMN_DEVICE = "device_id";
    public static final String COLUMN_GLOBAL_ID = "global_id";
    public static final String COLUMN_DISCOUNT = "discount";
    public static final String COLUMN_TAX1 = "tax1";
    public static final String COLUMN_TAX2 = "tax2";
    public static final String COLUMN_TAX_BEFORE_DISCOUNT = "taxBefore";
    public static final String COLUMN_VER_CODE = "ver";
    public static final String COLUMN_CLOUD = "cloud";
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_OTHERS= "others";
    public static final String COLUMN_REFERENCE = "ref";
    public static final String COLUMN_BELOW = "below";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_DELETE_DATE = "delete_date";
    public static final String COLUMN_STATUS_PROGRESS = "status_progress";

	private static final String DATABASE_NAME = "cafe.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, with their stored
	 * version as oldVersion. A column added to a CREATE string below also needs a matching step
	 * there, because onCreate runs only for new files.
	 */
	private static final int DATABASE_VERSION = 17;

	// Database creation SQL statement
	private static final String DATABASE_CREATE_CATEGORY = "create table "
			+ TABLE_CATEGORY + "(" + COLUMN_ID
			+ " integer primary key autoincrement, "
            + COLUMN_CATEGORY_ID + " integer, "
            + COLUMN_DISH_ID + " integer, "
			+ COLUMN_ORDER + " integer, "
            + COLUMN_STATUS + " integer, "
            + COLUMN_SYNC_DATE + " integer, "
            + COLUMN_MODIFIED_DATE + " integer);";

	/**
	 * name and category are NOT NULL, so a row lacking either is rejected and
	 * SQLiteDatabase.insert returns -1. Files older than version 17 receive the others column from
	 * onUpgrade.
	 */
	private static final String DATABASE_CREATE_CUSTOM = "create table "
			+ TABLE_CUSTOM + "(" + COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_NAME + " text not null, "
			+ COLUMN_CATEGORY + " text not null, "
			+ COLUMN_ORDER + " integer, "
			+ COLUMN_SYNC_DATE + " integer, "
            + COLUMN_OTHERS + " text, "
			+ COLUMN_MODIFIED_DATE + " integer);";

	/**
	 * delete_date is part of the fresh schema; older files get it from the oldVersion <= 13 step.
	 */
	private static final String DATABASE_CREATE_DISH = "create table "
			+ TABLE_DISHES + "(" + COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_NAME + " text not null, "
			+ COLUMN_OTHERS + " text, "
			+ COLUMN_STATUS + " integer, "
			+ COLUMN_ORDER + " integer, "
			+ COLUMN_SYNC_DATE + " integer, "
			+ COLUMN_MODIFIED_DATE + " integer,"
			+ COLUMN_DELETE_DATE + " integer);";

	/**
	 * Holds the newest order columns, such as taxBefore, label and status_progress, which older
	 * files receive through onUpgrade or by having the table recreated when oldVersion is 6 or
	 * lower.
	 */
	private static final String DATABASE_CREATE_ORDER = "create table "
			+ TABLE_ORDERS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_DISH_ID + " integer, "
			+ COLUMN_QTY + " integer, "
            + COLUMN_TABLE_NO + " text, "
			+ COLUMN_ORDER_NO + " integer, "
			+ COLUMN_NO_PAX + " integer, "
			+ COLUMN_PRICE_VALUE + " text not null, "
			+ COLUMN_PRICE_NAME + " text, "
			+ COLUMN_COMMENT + " text, "
			+ COLUMN_STATUS + " integer, "
			+ COLUMN_SYNC_DATE + " integer, "
			+ COLUMN_CREATE_DATE + " integer,"
			+ COLUMN_TEMP_DATE + " integer,"
			+ COLUMN_MODIFIED_DATE + " integer,"
            + COLUMN_USER + " text, "
            + COLUMN_DEPARTMENT_ID + " integer, "
            + COLUMN_DEVICE + " text, "
            + COLUMN_GLOBAL_ID + " integer, "
            + COLUMN_VER_CODE + " integer, "
            + COLUMN_OTHERS + " text,  "
            + COLUMN_CLOUD + " text,  "
            + COLUMN_DISCOUNT + " integer, "
            + COLUMN_TAX1 + " integer, "
            + COLUMN_TAX2 + " integer ,"
            + COLUMN_TAX_BEFORE_DISCOUNT + " integer default 0,"
            + COLUMN_LABEL + " integer default 0,"
            + COLUMN_STATUS_PROGRESS + " integer default 0);";

    /**
     * onUpgrade also uses this and DATABASE_CREATE_INVENTORY to rebuild both inventory tables from
     * scratch, which discards their rows.
     */
    public static final String DATABASE_CREATE_INVENTORY_USAGE = "create table "
            + TABLE_INVENTORY_USAGE + "(" + COLUMN_ID
            + " integer primary key autoincrement, "
            + COLUMN_INVENTORY_ID + " integer, "
            + COLUMN_USAGE + " numeric, "
            + COLUMN_USAGE_DATE + " integer, "
            + COLUMN_TYPE + " integer, "
            + COLUMN_STATUS + " integer, "
            + COLUMN_REFERENCE + " text, "
            + COLUMN_OTHERS + " text, "
            + COLUMN_CLOUD + " text,  "
            + COLUMN_SYNC_DATE + " integer, "
            + COLUMN_TOTAL_PRICE + " numeric,"
            + COLUMN_MODIFIED_DATE + " integer,"
            + COLUMN_DELETE_DATE + " integer);";

    private static final String DATABASE_CREATE_INVENTORY = "create table "
            + TABLE_INVENTORY + "(" + COLUMN_ID
            + " integer primary key autoincrement, "
            + COLUMN_NAME + " text, "
            + COLUMN_OTHERS + " text, "
            + COLUMN_BELOW + " numeric, "
            + COLUMN_TYPE + " integer, "
            + COLUMN_STATUS + " integer, "
            + COLUMN_CLOUD + " text,  "
            + COLUMN_SYNC_DATE + " integer, "
            + COLUMN_MODIFIED_DATE + " integer,"
            + COLUMN_DELETE_DATE + " integer);";

	/**
	 * Every instance opens the same cafe.db file at version 17, so all data sources share one
	 * schema.
	 */
	public CafeSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

    @Override
    public synchronized void close() {
        super.close();

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

	/**
	 * Runs only when cafe.db does not exist yet and builds all six tables in their current form,
	 * so onUpgrade does not run for them.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE_CATEGORY);
        database.execSQL(DATABASE_CREATE_CUSTOM);
		database.execSQL(DATABASE_CREATE_DISH);
		database.execSQL(DATABASE_CREATE_ORDER);
        database.execSQL(DATABASE_CREATE_INVENTORY);
        database.execSQL(DATABASE_CREATE_INVENTORY_USAGE);
	}

	/**
	 * Returns true only when the table exists and holds at least one row. SELECT 1 yields one row
	 * per table row, so an empty table gives no first row and false. A missing table makes
	 * rawQuery throw, which is caught as false. A null name, a null database or a closed database
	 * also gives false.
	 */
	boolean isTableExists(SQLiteDatabase db, String tableName)
	{
	    if (tableName == null || db == null) {
	        return false;
        }
        boolean bResult = false;
        try {
            if(db.isOpen())
            {
                // The cursor is closed whether or not there is a first row.
                Cursor cursor = db.rawQuery("SELECT 1 FROM " + tableName, null);
                try
                {
                    if(cursor.moveToFirst())
                    {
                        int count = cursor.getInt(0);
                        bResult = count > 0;
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
            return bResult;
        }
        catch (Exception e) {
            return false;
        }
    }

	/**
	 * The checks are independent ifs, not else-ifs, so an old file passes through every step whose
	 * range covers its version. For oldVersion 12 that means others on custom, status_progress on
	 * orders, delete_date on dishes, then delete_date on both inventory tables. For oldVersion 10,
	 * the 10–11 block and the taxBefore step run instead of the 12–14 block.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if( oldVersion<=16 )
        {
            db.execSQL("ALTER TABLE custom ADD COLUMN others text default null");
        }

        if( oldVersion<=15 )
        {
            db.execSQL("ALTER TABLE orders ADD COLUMN status_progress integer default 0");
        }

        if( oldVersion<=13 )
        {
            db.execSQL("ALTER TABLE dishes ADD COLUMN " + COLUMN_DELETE_DATE + " numeric default 0");
        }
        // The range stops at 12 because older files get delete_date on these tables from the 10–11
        // block or from the rebuild at 9 and below, and SQLite rejects adding a column name that
        // already exists.
        if( oldVersion<=14 && oldVersion>=12 )
        {
            db.execSQL("ALTER TABLE " + TABLE_INVENTORY_USAGE + " ADD COLUMN " + COLUMN_DELETE_DATE + " numeric default 0");
            db.execSQL("ALTER TABLE " + TABLE_INVENTORY + " ADD COLUMN " + COLUMN_DELETE_DATE + " numeric default 0");
        }
        // If any ALTER fails, both inventory tables are dropped and rebuilt from the current
        // CREATE strings. Their rows are discarded, along with any columns the earlier statements
        // had already added.
        if(oldVersion<=11 && oldVersion>9)
        {
            try
            {
                db.execSQL("ALTER TABLE " + TABLE_INVENTORY_USAGE + " ADD COLUMN " + COLUMN_TOTAL_PRICE + " numeric default 0");
                db.execSQL("ALTER TABLE " + TABLE_INVENTORY_USAGE + " ADD COLUMN " + COLUMN_SYNC_DATE + " integer default 0");
                db.execSQL("ALTER TABLE " + TABLE_INVENTORY_USAGE + " ADD COLUMN " + COLUMN_CLOUD + " text default null");
                db.execSQL("ALTER TABLE " + TABLE_INVENTORY + " ADD COLUMN " + COLUMN_CLOUD + " text default null");
                db.execSQL("ALTER TABLE " + TABLE_INVENTORY_USAGE + " ADD COLUMN " + COLUMN_DELETE_DATE + " numeric default 0");
                db.execSQL("ALTER TABLE " + TABLE_INVENTORY + " ADD COLUMN " + COLUMN_DELETE_DATE + " numeric default 0");
            }
            catch (Exception e)
            {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_INVENTORY_USAGE);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_INVENTORY);
                db.execSQL(DATABASE_CREATE_INVENTORY);
                db.execSQL(DATABASE_CREATE_INVENTORY_USAGE);
            }
        }

        if( oldVersion<=10 )
        {
            db.execSQL("ALTER TABLE orders ADD COLUMN " + COLUMN_TAX_BEFORE_DISCOUNT + " integer default 0");
        }

        // The current CREATE strings already hold every inventory column, so no later ALTER is
        // needed for these tables; existing inventory rows are lost.
        if( oldVersion<=9 )
        {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_INVENTORY_USAGE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_INVENTORY);
            db.execSQL(DATABASE_CREATE_INVENTORY);
            db.execSQL(DATABASE_CREATE_INVENTORY_USAGE);
        }

        // Version 7 files need only the label column here, and the return skips the orders rebuild
        // below; every earlier matching block has already run by this point.
        if( oldVersion==7 && newVersion>=8 )
        {
            db.execSQL("ALTER TABLE orders ADD COLUMN " + COLUMN_LABEL + " integer default 0");
            return;
        }

        // Files at version 6 or lower lose all orders: the table is replaced with the current
        // definition, which already has the columns that the earlier orders ALTERs added to the
        // old table.
        if( oldVersion<=6 && newVersion>=8 )
        {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ORDERS);
            db.execSQL(DATABASE_CREATE_ORDER);
        }
	}

}
