package com.welnetia.sdk.CRM.Eber;

import com.welnetia.sdk.data.AbstractJSON;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One member tier of a member; the field keeps the JSON key so it can be filled by field-name
 * mapping as well as by fromJSON.
 */
public class MemberTiers extends AbstractJSON {
    private String name = null;

    public String getName() {
        return name;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        name = json.optString("name", "");
    }
}
