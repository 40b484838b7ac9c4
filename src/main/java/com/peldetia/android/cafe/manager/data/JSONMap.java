/*
 * Gives one key lookup over either a string map or a JSON object. get and containsKey use the map
 * whenever it is non-null and fall back to the JSON object otherwise.
 */
package com.peldetia.android.cafe.manager.data;

import java.util.Map;

import org.json.JSONObject;

public class JSONMap {
    JSONObject json;
    Map<String, String> map;

    public JSONMap(Map<String, String> map){
        this.map = map;
    }

    public JSONMap(JSONObject json){
        this.json = json;
        this.map = null;
    }

    public String get(String key){
        if (map != null){
            return map.get(key);
        }
        // optString with a null fallback returns null for an absent key, matching what Map.get
        // gives for a missing entry.
        return json.optString(key, null);
    }

    public boolean containsKey(String key){
        if (map != null){
            return map.containsKey(key);
        }
        return json.has(key);
    }
}
