package com.welnetia.sdk.storage.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns event.db, which holds the events table of the event log (see EventDataSource).
 */
public class EventSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_EVENTS = "events";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_LEVEL = "level";
	public static final String COLUMN_TAG = "tag";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_CREATE_DATE = "created_date";

	private static final String DATABASE_NAME = "event.db";
	private static final int DATABASE_VERSION = 1;

	// Database creation SQL statement
	private static final String DATABASE_CREATE_EVENTS = "create table "
			+ TABLE_EVENTS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_LEVEL + " integer, "
			+ COLUMN_TAG + " text, "
			+ COLUMN_MESSAGE + " text, "
			+ COLUMN_CREATE_DATE + " integer);";

	public EventSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE_EVENTS);
	}

	/**
	 * The log is disposable, so a schema change starts a new empty table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
		onCreate(db);
	}
}
