/*
 * Stores ClientInfo records in the clients table of the ClientSQLiteHelper database. save() and
 * getClient() mirror each other: save() writes fields by column name, and getClient() reads them
 * back by their positions in allColumns. The device id and the device name share the single device
 * column. list(), save() and delete() use the database field directly, so open() must run first.
 */
package com.welnetia.sdk.storage.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.storage.sqlite.ClientSQLiteHelper;

import java.util.ArrayList;
import java.util.List;

public class ClientDataSource {
    static final String TAG = ClientDataSource.class.toString();
    // Database fields

    private SQLiteDatabase database = null;
    private ClientSQLiteHelper dbHelper = null;
    /**
     * The order here fixes the indexes getClient() reads, 0 for _id through 10 for other, so the
     * two must change together.
     */
    final String[] allColumns = { "_id", "address", "device", "user", "error_count", "error_date", "success_count", "success_date", "join_date", "status", "other"};
    public ClientDataSource(Context context) {
        dbHelper = new ClientSQLiteHelper(context);
    }

    public void open() throws SQLException {
        if(database == null || database.isOpen() == false) {
            database = dbHelper.getWritableDatabase();
        }
    }

    public void close() {
        if(database != null) {
            database.close();
            database = null;
        }
    }
    public void destroy(){
        dbHelper.close();
    }

    /**
     * A negative status means no filter, so every client is returned.
     */
    public List<ClientInfo> list(){
        return list(-1);
    }

    /**
     * Rows come back ordered by _id, and a status of zero or more adds a filter, for example 2
     * gives status=2. If reading a row throws, the error is logged and the clients read before it
     * are returned.
     */
    public List<ClientInfo> list(int status) {
        List<ClientInfo> list = new ArrayList<ClientInfo>();
        Cursor cursor = null;
        try {
            String where = null;

            if(status>=0){
                where = "status=" + status;
            }
            cursor = database.query("clients", allColumns, where,
                    null, null, null, "_id ASC");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ClientInfo client = getClient(cursor);
                if(client != null) {
                    list.add(client);
                }
                cursor.moveToNext();
            }
        } catch(Exception ex){
            Log.d(TAG, "listStock exception:" + ex.getMessage());
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Inserts when the id is zero or negative and writes the new row id back into the client;
     * otherwise updates the row with that id. sync_date is reset to 0 on each save. Returns false
     * when insert gives a non-positive id or update returns a negative count.
     */
    public boolean save(ClientInfo client) {
        ContentValues values = new ContentValues();
        values.put("address", client.getAddress());
        // A present device name is appended after a ';' so both fit one column.
        if(TextUtils.isEmpty(client.getDeviceName())){
            values.put("device", client.getDeviceId());
        } else {
            values.put("device", client.getDeviceId() + ";" + client.getDeviceName());
        }
        values.put("user", client.getUserId());
        values.put("error_count", client.getCountError());
        values.put("error_date", client.getTimeLastError());
        values.put("success_count", client.getCountSuccess());
        values.put("success_date", client.getTimeLastSuccess());
        values.put("join_date", client.getTimeJoin());
        values.put("status", client.getStatus());
        values.put("other", client.getInternalOthers());
        values.put("sync_date", 0);
        values.put("modified_date", System.currentTimeMillis());

        if(client.getId() <= 0) {
            long insertId = database.insert("clients", null, values);
            if (insertId > 0) {
                client.setId(insertId);
            } else {
                Log.e(TAG, "add clients insert has failed");
                return false;
            }
        } else {
            long ret = database.update("clients", values, "_id="+client.getId(), null);
            if (ret < 0) {
                Log.e(TAG, "add clients update has failed");
                return false;
            }
        }
        return true;
    }

    public void delete(ClientInfo client) {
        database.delete("clients", "_id=" + client.getId(), null);
    }

    /**
     * Reads columns by position. The device value is split at its first ';' only, so a stored
     * "abc;Tab;X" gives id "abc" and name "Tab;X"; without a ';', the whole value becomes the
     * device id and no name is set.
     */
    private ClientInfo getClient(Cursor cursor) {
        ClientInfo client = new ClientInfo();
        client.setId(cursor.getLong(0));
        client.setAddress(cursor.getString(1));
        String device = cursor.getString(2);
        String[] devices = device.split(";", 2);
        if (devices.length > 1){
            client.setDeviceId(devices[0]);
            client.setDeviceName(devices[1]);
        } else {
            client.setDeviceId(device);
        }
        client.setUserId(cursor.getString(3));
        client.setErrorCount(cursor.getInt(4));
        client.setTimeLastError(cursor.getLong(5));
        client.setSuccesssCount(cursor.getInt(6));
        client.setTimeLastSuccess(cursor.getLong(7));
        client.setTimeJoin(cursor.getLong(8));
        client.setStatus(cursor.getInt(9));
        client.setExternalOthers(cursor.getString(10));
        return client;
    }


}
