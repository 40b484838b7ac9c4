/*
 * Stores one JSON blob in the "pineapple" field of the most recently updated "settings" cloud
 * object, and creates a new owner-tagged object when none exists. refresWithCloud fetches that
 * JSON and passes it to Pref.saveSetup, together with the user's id, the Pineapple id and the
 * login session, returning true or false for success. getSettingObject wraps query failures in a
 * RuntimeException. savePineapple turns that back into a ParseException, while getPineapple lets
 * it propagate.
 */
package com.welnetia.sdk.cloud;

import android.text.TextUtils;

import com.welnetia.sdk.CRM.Pineapple.Pref;
import com.welnetia.sdk.DishManager;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

import org.json.JSONObject;

public class MySettings {
    static final String TAG = "MySettings";
    public interface Key{
        static final String SETTING_OBJ = "settings";
        static final String PINEAPPLE = "pineapple";
    }

    CloudManager cloudManager;
    public MySettings(CloudManager cloudManager){
        this.cloudManager = cloudManager;
    }

    /**
     * Returns true even when the cloud holds no pineapple data; returns false only when something
     * threw, after logging it through DishManager.
     */
    private boolean update(){
        try {

            JSONObject obj = getPineapple();
            if(obj != null){

                Pref pref = new Pref(cloudManager.context);
                pref.saveSetup(obj, cloudManager.getCurrentUser().getObjectId(), cloudManager.getPineappleID(), cloudManager.getLoginSession());

            }

            return true;

        }catch(Exception e){
            DishManager.eventError(TAG, "update has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
            return false;
        }
    }

    public boolean refresWithCloud(){
        return update();
    }

    /**
     * When the query finds nothing, the unsaved new object is returned. getPineapple then finds no
     * field and returns null, and the save in savePineapple creates the record.
     */
    private ParseObject getSettingObject() {

        ParseQuery query = ParseQuery.getQuery(Key.SETTING_OBJ);
        query.addDescendingOrder("updatedAt");
        query.setLimit(1);

        try {
            List<ParseObject> records = query.find();
            if (records.size() >= 1) {
                return records.get(0);
            }
        }catch(ParseException e){
            throw new RuntimeException(e);
        }

        ParseObject phoneSettingObj = new ParseObject(Key.SETTING_OBJ);
        phoneSettingObj.put("owner", cloudManager.getCurrentUser().getObjectId());
        phoneSettingObj.setACL(cloudManager.getParseACL(false, false));

        return phoneSettingObj;
    }

    public void savePineapple(JSONObject pineapple) throws ParseException{

        ParseObject phoneSettingObj;
        try {
            phoneSettingObj = getSettingObject();
        }catch(RuntimeException e){
            if(e.getCause() instanceof ParseException){
                throw (ParseException) e.getCause();
            }
            throw e;
        }
        phoneSettingObj.put(Key.PINEAPPLE, pineapple.toString());
        phoneSettingObj.save();

    }

    public JSONObject getPineapple(){
        ParseObject phoneSettingObj = getSettingObject();
        if(phoneSettingObj != null && phoneSettingObj.has(Key.PINEAPPLE)){
            String str = phoneSettingObj.getString(Key.PINEAPPLE);
            if(!TextUtils.isEmpty(str)) {
                try {
                    return new JSONObject(str);
                }catch(Exception e){
                    // Stored text that is not valid JSON is treated the same as no data.
                    return null;
                }
            }
        }
        return null;
    }

}
