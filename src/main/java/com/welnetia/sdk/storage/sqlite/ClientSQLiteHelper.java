/*
 * Defines device.db, a SQLite file separate from cafe.db that holds a single clients table, and
 * passes its version-2 schema to SQLiteOpenHelper. onCreate builds the table for a new file, and
 * onUpgrade replaces it when a version-1 file is opened.
 */
package com.welnetia.sdk.storage.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ClientSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_CLIENTS = "clients";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_USER = "user";
    public static final String COLUMN_DEVICE = "device";
	public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_JOIN_DATE = "join_date";
	public static final String COLUMN_SUCCESS_COUNT = "success_count";
	public static final String COLUMN_SUCCESS_DATE = "success_date";
    public static final String COLUMN_ERROR_COUNT = "error_count";
    public static final String COLUMN_ERROR_DATE = "error_date";
    public static final String COLUMN_SYNC_DATE = "sync_date";
    public static final String COLUMN_MODIFIED_DATE = "modified_date";
    public static final String COLUMN_OTHERS= "other";

	private static final String DATABASE_NAME = "device.db";
	/**
	 * Raising this needs a new onUpgrade branch, because the existing branch matches only
	 * newVersion 2.
	 */
	private static final int DATABASE_VERSION = 2;

	// Database creation SQL statement
	private static final String DATABASE_CREATE_CLIENTS = "create table "
            + TABLE_CLIENTS + "(" + COLUMN_ID
            + " integer primary key autoincrement, "
            + COLUMN_DEVICE + " text not null, "
            + COLUMN_USER + " text not null, "
            + COLUMN_ADDRESS + " text not null, "
            + COLUMN_STATUS + " integer, "
            + COLUMN_JOIN_DATE + " integer, "
            + COLUMN_SUCCESS_COUNT + " integer, "
            + COLUMN_SUCCESS_DATE + " integer, "
            + COLUMN_ERROR_COUNT + " integer, "
            + COLUMN_ERROR_DATE + " integer, "
            + COLUMN_OTHERS + " text, "
            + COLUMN_SYNC_DATE + " integer, "
            + COLUMN_MODIFIED_DATE + " integer);";


	/**
	 * Opens device.db independently of cafe.db, with its own version counter.
	 */
	public ClientSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE_CLIENTS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops and recreates clients, so every stored row is lost when a version-1 file is opened
		// and the table is empty afterwards.
		if( oldVersion<=1 && newVersion==2 )
		{
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLIENTS);
            db.execSQL(DATABASE_CREATE_CLIENTS);
        }
	}

}
