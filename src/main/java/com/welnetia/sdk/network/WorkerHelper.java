/*
 * Callback contract for a worker: four logging levels, passing a JSON action on, and resetting the
 * network.
 */
package com.welnetia.sdk.network;

import org.json.JSONObject;

public interface WorkerHelper {
	public void error(String tag, String message);
	public void warning(String tag, String message);
	public void message(String tag, String message);
	public void log(String tag, String message);
	public boolean parseJSON(String action, JSONObject jObj);
	public void resetNetwork();
}
