/*
 * Keeps one configuration record per device in the Parse cloud, and a Parse role named after the
 * device. updateMyDeviceToCloud looks up the deviceConfig object by the controller id from
 * PrefManager. When the lookup reports OBJECT_NOT_FOUND it first creates the device role through
 * createDeviceRole and then builds a new object. It then fills the object with locale, app
 * version, hardware identifiers, preferences and, in controller mode, the connected clients, and
 * saves it. createDeviceRole calls back into updateMyDeviceToCloud only when force is true, and
 * that call passes false, so the recursion stops after one step. checkDeviceUsage and
 * getMyLastDeviceConfigure read the same identifiers to ask the cloud about earlier usage or the
 * newest matching config. All Parse calls here are the blocking variants.
 */
package com.welnetia.sdk.cloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.network.Utils;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyDevice {
    static final String TAG = "MyDevice";

    /**
     * Field names written to the deviceConfig object; ACTIVE, ACTIVE_LAST_TIME and DEVICE_ADDRESS
     * are written only inside each entry of the clients array.
     */
    public interface Key{
        static final String MY_DEVICE_CONFIGURATION_OBJ = "deviceConfig";
        static final String TIME_ZONE = "timeZone";
        static final String USER = "user";
        static final String LANGUAGE = "language";
        static final String DEVICE_MODEL = "deviceModel";
        static final String MENU_VER = "menuVer";
        static final String SERVER_ONLINE = "server";
        static final String DEVICE_NAME = "deviceName";
        static final String OUTLET_NAME = "outletName";
        /**
         * Holds each client's getDeviceId() value, not a network address.
         */
        static final String DEVICE_ADDRESS = "deviceID";
        static final String APP_VER = "appVer";
        static final String APP_UPDATE_TIME = "appUpdateTime";
        static final String ACTIVE = "active";
        static final String ACTIVE_LAST_TIME = "activeLast";
        static final String IP_ADDRESS = "ip";
        static final String USAGE_MODE = "usageMode";
        static final String FIREBASE_TOKEN = "token";
        static final String APP_PREFERENCE = "appPreference";
        static final String MASTER_PASSWORD = "master";
        static final String MASTER_MENU_CONTROLLER = "masterMenuControllerID";
        static final String CLIENTS = "clients";
        static final String MENU_LOCK = "menuLock";
        static final String MENU_LOCK_INFO = "menuLockDetail";
        static final String DELETED_PLAN_DEVICE = "deletedPlanDevice";
        /**
         * Written together with DELETED_PLAN_DEVICE, as the time the device was flagged.
         */
        static final String DELETED_PLAN_DEVICE_DATE = "deletedAt";


        static final String totalOwner = "totalOwner";
        static final String totalAnonymous = "totalAnonymous";
        static final String totalAndroidId = "totalAndroidId";
        static final String totalOwnerAndroidId = "totalOwnerAndroidId";


    }

    /**
     * Does any work only while the plan manager's device-role flag is 0. It queries for a role
     * named after the device id and creates one only if none exists. The flag is set to 1 only in
     * that creation branch, so when a role already exists the flag stays 0 and the query runs
     * again on the next call.
     */
    public static void createDeviceRole(CloudManager cloudManager, boolean force)
            throws ParseException
    {

        int roleCreated = cloudManager.planManager.getDeviceRoleCreated();
        if(roleCreated == 0) {
            // let's check
            ParseQuery<ParseRole> query = ParseRole.getQuery();
            query.whereEqualTo("name", PrefManager.getDevice());
            List<ParseRole> list = query.find();

            if(list == null || list.size() == 0){
                // create device role
                ParseACL roleACL = new ParseACL(cloudManager.getCurrentUser());
                // The stored role name is reset with null before being read back as the name of
                // the new role.
                PrefManager.setRole(cloudManager.context, null);
                ParseRole deviceNameRole = new ParseRole(PrefManager.getRole(), roleACL);
                deviceNameRole.getUsers().add(cloudManager.getCurrentUser());

                try {
                    deviceNameRole.save();
                }catch(ParseException e){
                    // DUPLICATE_VALUE means the name is taken, so the save is retried once under
                    // the device id plus the user's object id, e.g. device "POS1" and user
                    // "abc123" give "POS1_abc123", and that name is stored as the role. Any other
                    // error, or a failure of the retry, propagates.
                    if(e.getCode() == ParseException.DUPLICATE_VALUE){
                        String newRole = PrefManager.getDevice() + "_" + cloudManager.getCurrentUser().getObjectId();
                        DishManager.eventWarning(TAG, "Duplicate controller id used for Device Role");
                        deviceNameRole.setName(newRole);
                        deviceNameRole.save();

                        PrefManager.setRole(cloudManager.context, newRole);
                    }else{
                        throw e;
                    }
                }

                // Reached only after a save succeeded; an exception above leaves the flag at 0, so
                // the next call tries again.
                cloudManager.planManager.setDeviceRoleCreated(1);

                if(force){

                    // With force the config is pushed at once; this call passes force false back
                    // into createDeviceRole, so the two methods cannot loop.
                    updateMyDeviceToCloud(cloudManager, true, false);
                }

            }
        }
    }

    /**
     * Returns the ANDROID_ID from secure settings, or null when reading it throws; callers must
     * handle null.
     */
    public static String getDeviceId(Context context){
        String androidId;
        try{
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch(Exception e){
            Log.d(TAG, "Failed to update ANDROID_ID " + e.getClass().toString() + " : " + e.getMessage());
            androidId = null;
        }

        return androidId;
    }

    /**
     * Collects the signed-in user's object id and email, the ANDROID_ID and the MAC address, each
     * left null when missing or when reading fails, and passes them to checkDevice. It never
     * throws because of these lookups.
     */
    public static JSONObject checkDeviceUsage(Context context) {

        String user = null;
        String email = null;
        String androidId = null;
        String macAddress = null;

        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            email = currentUser.getEmail();
            user = currentUser.getObjectId();
        }

        try {
            androidId = getDeviceId(context);
        } catch (Exception e) {
            Log.d(TAG, "Failed to update ANDROID_ID " + e.getClass().toString() + " : " + e.getMessage());
        }

        try {
            macAddress = Utils.getMacAddress(context);
        } catch (Exception e) {
            Log.d(TAG, "Failed to update macAddress " + e.getClass().toString() + " : " + e.getMessage());
        }

        return checkDevice(user, email, androidId, macAddress);
    }

    /**
     * Sends only the non-empty identifiers to the checkUsage cloud function and copies every
     * returned entry into a JSONObject. It then overwrites owner, email, ANDROID_ID and macAddress
     * with the values it sent, so the local values win over returned entries under the same keys.
     * On any failure the object gets an "error" entry such as "ParseException:message", alongside
     * whatever was copied before the failure. It never returns null.
     */
    private static JSONObject checkDevice(String user, String email, String androidId, String macAddress){
        // try to check from server
        Map<String, Object> params = new HashMap<String, Object>();

        if(!TextUtils.isEmpty(user)) {
            params.put("owner", user);
        }

        if(!TextUtils.isEmpty(email)) {
            params.put("email", email);
        }

        if(!TextUtils.isEmpty(androidId)) {
            params.put("ANDROID_ID", androidId);
        }

        if(!TextUtils.isEmpty(macAddress)) {
            params.put("macAddress", macAddress);
        }

        JSONObject result = new JSONObject();

        try {
            HashMap<String, Object> results = ParseCloud.callFunction("checkUsage", params);

            for (Map.Entry<String, Object> entry : results.entrySet()) {
                result.put(entry.getKey(), entry.getValue());
            }

            if(!TextUtils.isEmpty(user)) {
                result.put("owner", user);
            }

            if(!TextUtils.isEmpty(email)) {
                result.put("email", email);
            }

            if(!TextUtils.isEmpty(androidId)) {
                result.put("ANDROID_ID", androidId);
            }

            if(!TextUtils.isEmpty(macAddress)) {
                result.put("macAddress", macAddress);
            }


        }catch(Exception e){
            try {
                result.put("error", e.getClass().getSimpleName() + ":" + e.getMessage());
            }catch(Exception error){
                // ignored
            }
        }

        return result;

    }

    /**
     * Finds the newest deviceConfig whose macAddress, IMEI and ANDROID_ID all equal this device's
     * values, adding a filter only for identifiers that could be read. With none read, no filter
     * applies and the newest config visible to the user is returned. Returns null when nothing
     * matches or the match is flagged deletedPlanDevice; other Parse errors propagate.
     */
    public static ParseObject getMyLastDeviceConfigure(CloudManager cloudManager) throws ParseException{

        Context context = cloudManager.context;

        String macAddress = null;
        try{
            macAddress = Utils.getMacAddress(context);
        }catch(Exception e){
            Log.d(TAG, "Failed to read MacAddress " + e.getClass().toString() + " : " + e.getMessage());
        }

        String deviceId = null;
        try{
            TelephonyManager phone = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any failure here, such as a missing phone-state permission or no telephony service,
            // is caught and leaves deviceId null.
            if(phone.getDeviceId() != null)
                deviceId = phone.getDeviceId();
        }catch(Exception e){
            Log.d(TAG, "Failed to read DeviceId " + e.getClass().toString() + " : " + e.getMessage());
            deviceId = null;
        }

        String androodId = null;
        try{
            androodId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch(Exception e){
            Log.d(TAG, "Failed to read ANDROID_ID " + e.getClass().toString() + " : " + e.getMessage());
            androodId = null;
        }

        try {
            ParseQuery query = ParseQuery.getQuery(Key.MY_DEVICE_CONFIGURATION_OBJ);

            // Newest first, so the single result of getFirst is the latest matching record.
            query.addDescendingOrder("createdAt");

            if(!TextUtils.isEmpty(macAddress)) {
                query.whereEqualTo("macAddress", macAddress);
            }

            if(!TextUtils.isEmpty(deviceId)) {
                query.whereEqualTo("IMEI", deviceId);
            }

            if(!TextUtils.isEmpty(androodId)) {
                query.whereEqualTo("ANDROID_ID", androodId);
            }

            query.setLimit(1);
            ParseObject obj = query.getFirst();

            // check if deleted should ignore
            if(obj != null && obj.containsKey(Key.DELETED_PLAN_DEVICE) && obj.getBoolean(Key.DELETED_PLAN_DEVICE)){
                // A config flagged as a deleted plan device counts as absent.
                return null;
            }

            return obj;

        }catch(ParseException e){
            // getFirst reports "no match" as OBJECT_NOT_FOUND, which maps to null rather than an
            // error.
            if(e.getCode() == ParseException.OBJECT_NOT_FOUND){
                return null;
            }
            throw e;
        }

    }

    /**
     * Uploads only when force or deletedPlanDevice is set, or when the last successful upload was
     * over 24 hours ago (24*60*60*1000 = 86,400,000 ms). Does nothing without a cloud manager or a
     * signed-in user. Every exception is logged and swallowed, so callers get no failure signal.
     */
    public static void updateMyDeviceToCloud(CloudManager cloudManager, boolean force, boolean deletedPlanDevice) {

        if(cloudManager == null || cloudManager.getCurrentUser() == null){
            //just ignore
            return;
        }

        Context context = cloudManager.context;

        try {
            if (force) {
                // Clearing the stored time means that a forced upload which then fails still
                // counts as due on the next call, because 0 + 86,400,000 is below the current
                // time.
                PrefManager.setUpdateDeviceToCloud(context, 0);
            }

            // E.g. a stored time of 1,000,000 ms makes the next upload due once the clock passes
            // 87,400,000 ms.
            if (force ||
                    deletedPlanDevice ||
                    PrefManager.getUpdateDeviceToCloud(context) + (24 * 60 * 60 * 1000) < System.currentTimeMillis()) {

                ParseQuery query = ParseQuery.getQuery(Key.MY_DEVICE_CONFIGURATION_OBJ);
                query.whereEqualTo("controller", PrefManager.getDevice());

                ParseObject myConfig = null;
                try {

                    myConfig = query.getFirst();
                } catch (ParseException e) {
                    // No config means this device has never uploaded. The role is created first,
                    // with force false so it does not call back here, and then a new object keyed
                    // by the device id is built.
                    if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {

                        // do first time create Device Role
                        createDeviceRole(cloudManager, false);

                        myConfig = new ParseObject(Key.MY_DEVICE_CONFIGURATION_OBJ);
                        myConfig.put("controller" , PrefManager.getDevice());

                    } else
                        throw e;
                }


                // The ACL is applied on every upload, to existing objects as well as new ones.
                ParseACL roleACL = cloudManager.getParseACL(true, false);

                myConfig.setACL(roleACL);
                myConfig.put(Key.TIME_ZONE, TimeZone.getDefault().getID());
                try{
                    // If the package lookup fails, APP_VER and APP_UPDATE_TIME keep whatever
                    // values the object already had.
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    myConfig.put(Key.APP_VER, packageInfo.versionCode);

                    myConfig.put(Key.APP_UPDATE_TIME, packageInfo.lastUpdateTime);
                }catch(PackageManager.NameNotFoundException e){
                    // ignored
                }

                // With a device name set, user is stored as "user/deviceName", e.g. "u1/Counter".
                if(TextUtils.isEmpty(PrefManager.getDeviceName(context))){
                    myConfig.put(Key.USER, PrefManager.getUser(context));
                }else{
                    myConfig.put(Key.USER, PrefManager.getUser(context) + "/" + PrefManager.getDeviceName(context));
                }


                myConfig.put(Key.LANGUAGE, Locale.getDefault().getLanguage());
                myConfig.put(Key.DEVICE_MODEL, Build.MANUFACTURER + " " + Build.MODEL);
                myConfig.put(Key.MENU_VER, PrefManager.getMenuVer(context));
                myConfig.put(Key.DEVICE_NAME, PrefManager.getDeviceName(context));
                myConfig.put(Key.OUTLET_NAME, PrefManager.getOutletName(context));
                myConfig.put("reportHourOfDay", cloudManager.getReportHour());
                myConfig.put("reportMin", cloudManager.getReportMin());


                myConfig.put(Key.FIREBASE_TOKEN, PrefManager.getFirebaseMessageToken(context));

                // for server
                if(!TextUtils.isEmpty(MyPlan.getPlanOption1Server(context))){
                    // The server field is always written, as an empty string when the plan has no
                    // option-1 server, so an old value does not survive.
                    myConfig.put(Key.SERVER_ONLINE, MyPlan.getPlanOption1Server(context));
                }else{
                    myConfig.put(Key.SERVER_ONLINE, "");
                }

                try {
                    String ip = Utils.GetLocalIpAddress(true);
                    // Any failure to read the local IP stores an empty string instead.
                    myConfig.put(Key.IP_ADDRESS, ip);
                } catch (Exception e) {
                    myConfig.put(Key.IP_ADDRESS, "");
                }

                try{
                    // MAC, IMEI and ANDROID_ID are written only when read successfully, so a
                    // failed read keeps the value already stored on the object.
                    String mac = Utils.getMacAddress(context);
                    if (mac != null) {
                        myConfig.put("macAddress", mac);
                    }
                }catch(Exception e){
                    Log.d(TAG, "Failed to update MAC " + e.getClass().toString() + " : " + e.getMessage());
                }

                try{
                    TelephonyManager phone = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

                    String deviceId = null;
                    if(phone.getDeviceId() != null)
                        deviceId = phone.getDeviceId();

                    if(!TextUtils.isEmpty(deviceId)){
                        myConfig.put("IMEI", deviceId);
                    }
                }catch(Exception e){
                    Log.d(TAG, "Failed to update IMEI " + e.getClass().toString() + " : " + e.getMessage());
                }

                try{
                    String androodId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if(!TextUtils.isEmpty(androodId)){
                        myConfig.put("ANDROID_ID", androodId);
                    }
                }catch(Exception e){
                    Log.d(TAG, "Failed to update ANDROID_ID " + e.getClass().toString() + " : " + e.getMessage());
                }


                // With network auto-start off the mode is "standAlone"; with it on, the mode is
                // "client" or "controller" according to PrefManager.isClient().
                String usage = PrefManager.isNetworkAutoStart(context) ?
                        PrefManager.isClient() ? "client" : "controller" :
                        "standAlone";

                myConfig.put(Key.USAGE_MODE, usage);


                // The preferences JSON, with the shift settings added and the
                // pref_catgory_master_list entry dropped, is stored as a single string.
                JSONObject pref = PrefManager.getPref(context, new JSONObject(), false);
                if(cloudManager.getShiftManager() != null) {
                    pref.put("shiftSetting", cloudManager.getShiftManager().getJSONObject());
                }

                if(pref.has("pref_catgory_master_list"))
                    pref.remove("pref_catgory_master_list");

                myConfig.put(Key.APP_PREFERENCE, pref.toString());
                myConfig.put(Key.MASTER_PASSWORD, PrefManager.getMasterPassword(context));


                myConfig.put("owner", cloudManager.getCurrentUser().getObjectId());
                myConfig.put(MyDevice.Key.MENU_LOCK, PrefManager.isMenuLock(context));

                String menuLockInfo = PrefManager.getMenuLockDetail(context);
                if(!TextUtils.isEmpty(menuLockInfo)){
                    myConfig.put(MyDevice.Key.MENU_LOCK_INFO, menuLockInfo);
                }

                String menuControllerDevice = PrefManager.getMasterCloudSyncControllerID(context);
                // The cloud value is read before anything overwrites it, so an id set there from
                // outside this device can be seen.
                String otherCloudSync = myConfig.has(Key.MASTER_MENU_CONTROLLER) ? myConfig.getString(Key.MASTER_MENU_CONTROLLER) : null;
                // A cloud value starting with "new" takes precedence over the local one. E.g.
                // "newABC" becomes "ABC", is saved locally and is written back without the prefix,
                // so it is adopted only once.
                if(!TextUtils.isEmpty(otherCloudSync) && otherCloudSync.startsWith("new")){
                    menuControllerDevice = otherCloudSync.replaceFirst("new", "");
                    PrefManager.setMasterCloudSyncConfiguration(context, menuControllerDevice);

                }

                if(!TextUtils.isEmpty(menuControllerDevice)) {
                    myConfig.put(Key.MASTER_MENU_CONTROLLER, menuControllerDevice);
                }

                // This method only ever sets the flag to true; it never clears it.
                if(deletedPlanDevice){
                    myConfig.put(Key.DELETED_PLAN_DEVICE, true);
                    Date now = new Date();
                    now.setTime(System.currentTimeMillis());
                    myConfig.put(Key.DELETED_PLAN_DEVICE_DATE, now);

                }

                // Only a controller lists its clients. The array is written even when it is empty,
                // which replaces any earlier list.
                if(usage.equals("controller")){
                    JSONArray clientJArray = new JSONArray();
                    if(cloudManager.manager != null && cloudManager.manager.getClientDataSource() != null) {
                        List<ClientInfo> clients = cloudManager.manager.getClientDataSource().list();
                        if (clients != null && !clients.isEmpty()) {
                            for (ClientInfo info : clients) {
                                JSONObject clientJobj = new JSONObject();
                                clientJobj.put(Key.APP_VER, info.getAppVer());
                                clientJobj.put(Key.ACTIVE, info.getActive());
                                clientJobj.put(Key.MENU_VER, info.getMenuVer());
                                clientJobj.put(Key.ACTIVE_LAST_TIME, info.getLastConnect());
                                clientJobj.put(Key.IP_ADDRESS, info.getAddress());
                                clientJobj.put(Key.DEVICE_ADDRESS, info.getDeviceId());
                                clientJobj.put(Key.DEVICE_NAME, info.getDeviceName());

                                clientJArray.put(clientJobj);
                            }
                        }
                    }

                    myConfig.put(Key.CLIENTS, clientJArray);

                }

                // The last-upload time is recorded only after this save succeeds; a failed save
                // leaves the old time, so the upload is retried on the next call.
                myConfig.save();

                // if success record the time
                PrefManager.setUpdateDeviceToCloud(context, System.currentTimeMillis());

            }


        } catch (Exception e) {
            Log.e(TAG, "updateMyDeviceToCloud Exception happened:" + e.getMessage(), e);
        }


    }


}
