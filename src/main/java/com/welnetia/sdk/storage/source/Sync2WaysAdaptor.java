/*
 * Declares what a two-way sync needs for items of type T: last modify time, saving and deleting
 * with a from-server flag, JSON conversion of a list, items changed since a time, and cleanup by
 * day count.
 */
package com.welnetia.sdk.storage.source;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface Sync2WaysAdaptor<T> {
    long getLastModifyTime(boolean fromServer);
    boolean save(T item, boolean fromServer);
    boolean delete(T item, boolean fromServer, boolean isDeleteDate);
    JSONObject  getListAsObject(List<T> list) throws JSONException;
    List<T> getNextToSendToClient(long sinceTime);
    boolean cleanUp(int days);
}
