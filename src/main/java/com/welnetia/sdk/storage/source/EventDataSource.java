/*
 * Keeps an app log in the SQLite table "events" (level, tag, message, created_date), opened
 * through EventSQLiteHelper. The constructor opens a writable database and immediately prunes old
 * rows with clean(). save() appends rows stamped with the current time, and getCursor(), list()
 * and getEventLogByTime() read them back newest first. After destroy() the database field is null,
 * so save(), list(), deleteAll() and clean() return early, while getCursor() and
 * getEventLogByTime() log the failed query and return null or an empty list.
 */
package com.welnetia.sdk.storage.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Event;
import com.welnetia.sdk.storage.sqlite.EventSQLiteHelper;

import java.util.ArrayList;
import java.util.List;

public class EventDataSource {
	static final String TAG = EventDataSource.class.toString();

	// Database fields
	private SQLiteDatabase database = null;
	private EventSQLiteHelper dbHelper = null;

	public final String[] allColumns = new String[] { "_id", "level", "tag", "message",
			"created_date" };

	static final String DEFAULT_SORT = "_id DESC";
	static final String DEFAULT_LIMIT = "1000";
	/**
	 * Four days in milliseconds (345,600,000), which still fits in int before it is widened to
	 * long; clean() keeps four times this on normal devices and only this on low-memory ones.
	 */
	static final long EVENT_CLEAN_UP_INTERVAL = 4 * 24 * 3600 * 1000; // Only keep 4 days of log
																		// instead of 16 days, on low
																		// memory devices
	public EventDataSource(Context context) {
		dbHelper = new EventSQLiteHelper(context);
		open();
		clean(); // On start, clean up DB
	}

	private synchronized void open() throws SQLException {
		if (database == null) {
			database = dbHelper.getWritableDatabase();
		}
	}

	private synchronized void close() {
		if (database != null) {
			database.close();
			database.releaseReference();
			database = null;
		}
	}

	public synchronized void destroy() {
		close();
		dbHelper.close();
		dbHelper = null;
	}
	
	/**
	 * Returns an open Cursor that the caller must close, or null after an error. Each cleared flag
	 * excludes level 0, 1 or 2, and any other level is never excluded. Example: debug=false,
	 * warning=false and filterTxt "pump" give "level != 0  AND (level != 2 ) AND (tag LIKE ? OR
	 * message LIKE ?)" with both args "%pump%". With all flags set and no text the selection is
	 * empty and every row is returned.
	 */
	public Cursor getCursor( String filterTxt, boolean debug, boolean info, boolean warning ) {
		Cursor cursor = null;
		
		try {
			// prepare where 
			StringBuilder wh = new StringBuilder();	//should be debug, info, warning, error
			String[] args = null;
			if ( !debug ) {
				wh.append("level != 0 ");
			}
			if ( !info ) {
				if ( wh.length() != 0 ) {
					wh.append(" AND ");
				}
				wh.append("(level != 1 )");
			}
			if ( !warning ) {
				if ( wh.length() !=  0 ) {
					wh.append(" AND ");
				}
				wh.append("(level != 2 )");
			}
			if ( !TextUtils.isEmpty(filterTxt)) {
				if ( wh.length() !=  0 ) {
					wh.append(" AND ");
				}
				wh.append("(tag LIKE ? OR message LIKE ?)");
				// The text is bound as an argument rather than spliced into the SQL, so quotes in
				// it don't break the query; % and _ in it still act as LIKE wildcards.
				args = new String[] { "%" + filterTxt + "%", "%" + filterTxt + "%" };
			}
			
			cursor =  database.query("events",
					allColumns, wh.toString(), args, null, null, EventDataSource.DEFAULT_SORT );
			return cursor;
		} catch ( Exception e ) {
			Log.e(TAG,  "getCursor Exception:"+ e.getMessage(), e);
			cursor = null;
		}
		return cursor;
	}

	public List<Event> list(String where) {
		return list(where, DEFAULT_LIMIT);
	}

	/**
	 * The where argument is an _id value, not an SQL clause: "42" selects "_id=42" and null
	 * selects all rows. The limit is applied only when DishManager reports low memory; otherwise
	 * every matching row is read. An exception is logged and the rows read so far are returned.
	 */
	public List<Event> list(String where, String limit) {
		List<Event> list = new ArrayList<Event>();

		if (database == null) {
			return list;
		}

		Cursor cursor = null;
		try {
			String w = null;
			String lmt = null;

			if (where != null) {
				w = "_id=" + where;
			}

			if ( DishManager.isLowMemory() )
				lmt = limit;
			cursor = database.query("events",
					allColumns, w, null, null, null, DEFAULT_SORT, lmt);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				long id = cursor.getLong(0);
				int lvl = cursor.getInt(1);
				String tag = cursor.getString(2); // tag
				String message = cursor.getString(3);
				long created = cursor.getLong(4);

				Event de = new Event();
				de.setId(id);
				de.setLevel(lvl);
				de.setCreateTime(created);
				de.setEvent(tag, message);

				list.add(de);
				cursor.moveToNext();
			}

		} catch (Exception e) {
			Log.d(TAG, "listStock exception:" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return list;
	}

	/**
	 * Returns false when the database is closed or insert reports -1. created_date is set here,
	 * and it is the value that clean() and getEventLogByTime() compare against.
	 */
	public boolean save(int level, String tag, String message) {

		if (database == null) {
			return false;
		}

		ContentValues values = new ContentValues();
		values.put("level", level);
		values.put("tag", tag);
		values.put("message", message);
		values.put("created_date", System.currentTimeMillis());

		long id = database.insert("events",
				null, values);
		if (id <= 0) {
			Log.e(TAG, "add events insert has failed");
			return false;
		} else {
			return true;
		}

	}

	public void deleteAll() {
		if (database == null) {
			return;
		}

		database.delete("events", null,
				null);
	}

	public void clean() {
		try {
			if ( database == null )
				return;

			// EVENT_CLEAN_UP_INTERVAL is a long, so the product 1,382,400,000 ms (16 days) is
			// computed in long. Low-memory devices keep only 4 days.
			long dura = EVENT_CLEAN_UP_INTERVAL * 4;	//16 days
			if ( DishManager.isLowMemory() )
				dura = EventDataSource.EVENT_CLEAN_UP_INTERVAL;

			long past = System.currentTimeMillis() - dura;

			int count = database.delete("events", "created_date" +"<="+ past, null);
			if (count > 0) {
				DishManager.eventInfo("EventManager", "Auto Clean up has completed, " + "no of events deleted:"+ count);
			}
		} catch ( Exception e ) {
			Log.e(TAG, "clean has encountered Exception:"+e.getMessage(), e);
		}
	}

	public void reopen(Context context) {
	}

	/**
	 * get Event Log for a period of time
	 */
	public List<Event> getEventLogByTime(long fromTimeInMS, long toTimeInMS) {
		List<Event> list = new ArrayList<Event>();

		Cursor cursor = null;
		try {
			// The range is half-open, from <= created_date < to, newest first and with no limit.
			// Example: from 1000 to 2000 keeps rows at 1000 and 1999 but not at 2000, so adjacent
			// ranges never return the same row twice.
			StringBuilder w = new StringBuilder();

			w.append("(");
			w.append("created_date" + ">=" + fromTimeInMS);
			w.append(" AND ");
			w.append("created_date" + "<" + toTimeInMS);
			w.append(" )");
			String where = "" + w;

			cursor = database.query("events",
					allColumns, where, null, null, null, DEFAULT_SORT);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				long id = cursor.getLong(0);
				int lvl = cursor.getInt(1);
				String tag = cursor.getString(2); // tag
				String message = cursor.getString(3);
				long created = cursor.getLong(4);

				Event de = new Event();
				de.setId(id);
				de.setLevel(lvl);
				de.setCreateTime(created);
				de.setEvent(tag, message);

				list.add(de);
				cursor.moveToNext();
			}

		} catch (Exception e) {
			Log.d(TAG, "get Todays Log Event list exception:" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return list;
	}

}
