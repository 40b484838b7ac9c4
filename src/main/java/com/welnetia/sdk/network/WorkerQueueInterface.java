/*
 * Contract for a JSON send queue with next, advance, and reset of four sync times.
 */
package com.welnetia.sdk.network;

import org.json.JSONObject;

public interface WorkerQueueInterface {
    JSONObject getNext() throws Exception;
    void moveNext();
    void reset(long lastOrderRemoteSyncTime, long lastDishRemoteSyncTime, long lastInventoryRemoteSyncTime, long lastTransactionRemoteSyncTime);
}
