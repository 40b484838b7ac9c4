/*
 * Base for objects that convert to and from JSONObject; toString and export both produce the
 * output of toJSON.
 */
package com.welnetia.sdk.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractJSON {

    public AbstractJSON(){}
    /**
     * fromJSON runs inside this super constructor, before any subclass field initializers, so a
     * subclass initializer assigns after it.
     */
    public AbstractJSON(JSONObject data) throws JSONException {
        fromJSON(data);
    }

    public abstract void fromJSON(JSONObject data) throws JSONException;
    public abstract JSONObject toJSON() throws JSONException;
    public JSONObject export(Context context) throws JSONException {
        return toJSON();
    }

    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (Exception e) {
            return "Error while parsing it." ;
        }
    }
}
