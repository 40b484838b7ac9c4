/*
 * Holds one department as the id of its name, writing it to JSON under the key department_name_id
 * and reading it back from that same key, while export swaps the id for the display name found in
 * the shared DishManager's department-name table.
 */
package com.welnetia.sdk.data;

import android.content.Context;

import com.welnetia.sdk.DishManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Department extends AbstractJSON {
	long nameId;
	public Department(JSONObject json) throws JSONException {
		super(json);
	}
	
	public Department(long nameId) {
		super();
		this.nameId=nameId;
	}
	
	public long getId() {
		return this.nameId;
	}
	
	public void setId(long id) {
		this.nameId=id;
	}
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json=new JSONObject();
		// This key must match the one fromJSON reads, so a written object round-trips.
		json.put("department_name_id", this.nameId);
		return json;
	}

	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		this.nameId=json.getLong("department_name_id");
	}

	@Override
	public JSONObject export(Context context) throws JSONException {
		DishManager dm=DishManager.getInstance();
		JSONObject json=new JSONObject();
		json.put("name", dm.departmentName.findName(this.nameId).name);
		return json;
	}

}
