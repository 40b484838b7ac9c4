/*
 * Carries the live state of one table or customer: a TableInfo identifier, party size, a STATUS
 * code, who attends it, the device nickname and a last-update time. It can be built empty, stamped
 * with the current time, or from a JSON object. It serialises back through toJSON, with the table
 * written as TableInfo's "source:content" text.
 */
package com.welnetia.sdk.data;

import com.welnetia.sdk.DishManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TableStatus {
	
	/**
	 * Integer codes stored in status; neither the constructors nor setStatus check that a value
	 * falls within this range.
	 */
	public interface STATUS {
		int EMPTY    = 0;
		int OCCUPIED = 1;
		int RESERVED = 2;
		int CLOSED   = 3;
		int PAUSED   = 4;
		int MERGE    = 5;
		int RESET    = 6;
	}

	static final String TAG = "TableStatus";

	public interface KEY {
		String TABLE = "table";
		String PAX   = "pax";
		//one of TableStatus.STATUS
		String STATUS = "status";
		String ATTENDED_BY = "by";
		String DEVICE = "device";
		//time of the last update in milliseconds
		String UPDATE = "update";
	}
	
	/****
	 * Support Tablenumber:Note
	 *                 or f:Facebook
	 *                 or s:Mobile phone no.
	 *                 or i:IP address 
	 * 
	 *****/
	TableInfo info; //content stores either Tablenumber or mobile / facebook / ip
	
	String pax;
	int 	status;    //TableStatus.STATUS
	String attendedBy;
	String deviceNickname;
	long updateTime;   //Last Update of this TableStatus

	/**
	 * Starts as an EMPTY status with no pax or attendant, stamped with the current time.
	 */
	public TableStatus() {
		info = new TableInfo();
		pax = null;
		status = 0;
		attendedBy = null;
		deviceNickname = null;
		
		updateTime = System.currentTimeMillis();
	}

	/**
	 * optString returns "" for absent keys, so pax, attendedBy and deviceNickname end up as ""
	 * rather than null. toJSON will then write them back as empty strings. A missing status
	 * becomes EMPTY, and a missing update time becomes 0.
	 */
	public TableStatus(JSONObject json) {
		info = new TableInfo();
		// An absent table key arrives as "", which set maps to source "t" with empty content.
		info.set( json.optString( KEY.TABLE ) );
		pax = json.optString( KEY.PAX );
		attendedBy = json.optString( KEY.ATTENDED_BY );
		deviceNickname = json.optString( KEY.DEVICE );
		status = json.optInt( KEY.STATUS, 0 );

		updateTime = json.optLong( KEY.UPDATE, 0 );
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public TableInfo getTableInfo() {
		return info;
	}
	
	public void setTableInfo(TableInfo info ) {
		this.info = info;
	}
	
	public String getDeviceNickname() {
		return deviceNickname;
	}

	public void setDevieNickname(String deviceNickname) {
		this.deviceNickname = deviceNickname;
	}

	public String getPax() {
		return pax;
	}

	public void setPax(String pax) {
		this.pax = pax;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getAttendedBy() {
		return attendedBy;
	}
	
	public void setAttendedBy(String attendedBy) {
		this.attendedBy = attendedBy;
	}
	/**
	 * {"table":"source:content",
	 * "pax":"2",
	 * "status":one of TableStatus.STATUS,
	 * "by":attended by,
	 * "device":device nickname,
	 * "update":time of the last update
	 * }
	 */
	public JSONObject toJSON() {
		// Null fields are omitted, but update and status are always written. If put fails, the
		// error is reported through DishManager.eventError and the partly filled object is still
		// returned.
		JSONObject j = new JSONObject();
		try {
			if ( info != null ) j.put(KEY.TABLE, info.toString() );
			if ( pax != null )  j.put(KEY.PAX, pax);
			if ( attendedBy != null )   j.put(KEY.ATTENDED_BY, attendedBy);
			if ( deviceNickname != null )   j.put(KEY.DEVICE, deviceNickname);
			j.put(KEY.UPDATE, updateTime);
			j.put(KEY.STATUS, status);
		} catch (JSONException e) {
			DishManager.eventError(TAG, "JSONException when packing the data to JSONObject:"+e.getMessage());
		}
		return j;
	}
}
