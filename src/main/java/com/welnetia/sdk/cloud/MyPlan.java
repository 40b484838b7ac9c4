package com.welnetia.sdk.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plan (subscription) that the cloud account grants this device. The plan object lives in the
 * cloud (Parse class devicePlan, one per owner and controller) and is only read here; a copy of it
 * is kept in the preferences as a JSON string, so the checks also work offline and on client
 * devices, which get the controller's copy through the preference sync.
 *
 * Without a stored plan, or once the plan has expired beyond its allowance days, every feature
 * answers the free plan value (off, or this device only), and the plan counts as expired.
 */
public class MyPlan {
    static final String TAG = "MyPlan";

    public interface Key {
        String DEVICE_PLAN_OBJ = "devicePlan";
        String PROMO_PLAN_OBJ = "promoPlan";

        String OWNER = "owner";
        String CONTROLLER = "controller";
        String ANDROID_ID = "ANDROID_ID";
        String PROMO_CODE = "promoCode";
        String UPDATED_AT = "updatedAt";

        // plan object
        String PLAN_TYPE = "planType";
        String PLAN_EXPIRY = "planExpiry";
        String PLAN_NAME = "planName";
        String PLAN_ENABLE = "enable";
        String PLAN_DISABLE_MESSAGE = "disableMessage";
        String PLAN_LOCK = "lock";
        String ALLOWANCE_DAYS = "allowanceDays";
        String PAYPAL_RETRY_AT = "paypalRetryAt";
        String UPGRADE_URL = "upgradeUrl";
        String RENEW_URL = "renewUrl";
        String REPORT_EMAIL = "reportEmail";
        String REPORT_EMAIL_INTERVAL = "reportEmailInterval";
        String DEMO = "demo";
        String FULL_CLOUD_MENU_SYNC = "fullCloudMenuSync";
        String SHOW_REPORT = "showReport";

        // plan features
        String DEVICES = "devices";
        String USER_MANAGEMENT = "userManagement";
        String MENU_ITEM = "menuItem";
        String INVENTORY = "inventory";
        String PROMOTION = "promotion";
        String ORDER_PRINTER = "orderPrinter";
        String QUEUE = "queue";
        String TV_MENU = "tvMenu";
        String PROGRESS_STATION = "progressStation";
        String CUSTOMER_DISPLAY = "customerDisplay";
        String WEBSITE_MENU = "websiteMenu";
        String ADVANCE_BILL = "advanceBill";
        String MULTI_PAYMENT = "multiPayment";
        String DAILY_SALES_REPORT = "dailySalesReport";
        String SHIFT_REPORT = "shiftReport";
        String AUTO_EMAIL_REPORT = "autoEmailReport";
        String ONLINE_BACKUP = "onlineBackup";
        String LOCAL_BACKUP = "localBackup";
        String MEMBERSHIP = "membership";
        String QUICK_ORDER = "quickOrder";
        String SELF_ORDER = "selfOrder";
        String BOOKING = "booking";

        // option1: vendor keys of the plan
        String OPTION1 = "option1";
        String OPTION1_EBER_ID = "eberID";
        String OPTION1_FOODPANDA_MERCHANT = "foodPandaMerchant";
        String OPTION1_FOODPANDA_CHAIN_VENDOR_ID = "foodPandaChainVendorId";
        String OPTION1_FOODPANDA_TOKEN = "foodPandaToken";
        String OPTION1_GRABFOOD_MERCHANT = "grabfoodMerchant";
        String OPTION1_GRABFOOD_STORE_ID = "grabfoodStoreID";
        String OPTION1_GRABFOOD_TOKEN = "grabfoodToken";
        String OPTION1_OTHERS = "others";
        String OPTION1_SERVER = "server";
        String OPTION1_SERVER_INTERVAL = "serverInterval";
        String OPTION1_TELEGRAM = "telegram";
        String OPTION1_TERMINAL = "terminal";

        // Adyen terminal keys: the plan's own, and one set per client device (by controller id)
        String ADYEN = "adyen";
        String ADYEN_DEVICES = "adyenDevices";
        String ADYEN_MERCHANT_ACCOUNT = "merchantAccount";
        String ADYEN_ENVIRONMENT = "environment";
        String ADYEN_POIID = "poiid";
        String ADYEN_CURRENCY = "currency";
        String ADYEN_SECURITY_KEY_IDENTIFIER = "securityKeyIdentifier";
        String ADYEN_SECURITY_KEY_PASSPHRASE = "securityKeyPassphrase";
        String ADYEN_SECURITY_KEY_VERSION = "securityKeyVersion";
        String ADYEN_API_KEY = "apiKey";

        // promotion plan
        String PROMO_PLAN_CODE = "code";
        String PROMO_PLAN_DAYS = "days";

        // local store
        String STORE_PLAN = "plan";
        String STORE_PROMO = "promo";
    }

    static final String pref_user_plan = "pref_user_plan";
    static final String pref_plan_expiry_cache = "pref_plan_expiry_cache";
    static final String pref_device_role_created = "pref_device_role_created";
    static final String pref_report_email_last_success = "pref_report_email_last_success";
    static final String pref_report_file_hourly_last_success = "pref_report_file_hourly_last_success";
    static final String pref_report_file_daily_last_success2 = "pref_report_file_daily_last_success2";
    static final String pref_report_time_log_last_success = "pref_report_time_log_last_success";

    private static final long ONE_DAY_IN_MILLSEC = 1000L * 60L * 60L * 24L;
    private static final long BACKUP_FAILURE_INTERVAL = 15L * 60L * 1000L;
    private static final int DEFAULT_SERVER_INTERVAL = 10;
    private static final String TERMINAL_SEPARATOR = ",";

    // free plan values, answered without a valid plan from the cloud
    private static final int FREE_PLAN_DEVICES = 1;
    private static final int FREE_PLAN_FEATURE = 0;

    /**
     * Set while a cloud command asks for a full menu sync.
     */
    public static volatile boolean overrideFullCloudMenuSync = false;

    private static String storeString;
    private static JSONObject storeJSON;

    CloudManager cloudManager;
    Context context;

    public MyPlan(CloudManager cloudManager) {
        this.cloudManager = cloudManager;
        this.context = cloudManager.context;
    }

    /* ----------------------------------------------------------------------------------------
     * cloud
     * ---------------------------------------------------------------------------------------- */

    /**
     * Reads this device's plan object from the cloud into the local store. No plan object for this
     * device clears the stored plan, so the device falls back to the free plan. On any failure the
     * stored plan is kept.
     */
    public boolean refreshWithCloud() {
        ParseUser user = cloudManager.getCurrentUser();
        if (user == null) {
            return false;
        }
        try {
            ParseObject devicePlan = getDevicePlan(user);
            saveStore(context, Key.STORE_PLAN, devicePlan == null ? null : toJSON(devicePlan));
            return true;
        } catch (Exception e) {
            DishManager.eventError(TAG, "refreshWithCloud has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
            return false;
        }
    }

    /**
     * All plan objects of the signed-in account, newest first.
     */
    public List<ParseObject> listDevicePlan() throws ParseException {
        ParseUser user = cloudManager.getCurrentUser();
        if (user == null) {
            return null;
        }
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Key.DEVICE_PLAN_OBJ);
        query.whereEqualTo(Key.OWNER, user.getObjectId());
        query.addDescendingOrder("createdAt");
        return query.find();
    }

    /**
     * Makes sure this device has a plan object and stores it. A device that already has one keeps
     * it, and its own controller id is returned. Otherwise a free plan object is created (only the
     * cloud can raise it), and the controller id of the last plan made on this hardware is
     * returned, or null for a device never seen before.
     */
    public String createDevicePlan(String promoCode) throws ParseException {
        ParseUser user = cloudManager.getCurrentUser();
        if (user == null) {
            return null;
        }

        String controller = PrefManager.getDevice();
        ParseObject devicePlan = getDevicePlan(user);
        if (devicePlan != null) {
            storeDevicePlan(devicePlan);
            return controller;
        }

        String prevController = null;
        String androidId = MyDevice.getDeviceId(context);
        if (!TextUtils.isEmpty(androidId)) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery(Key.DEVICE_PLAN_OBJ);
            query.whereEqualTo(Key.OWNER, user.getObjectId());
            query.whereEqualTo(Key.ANDROID_ID, androidId);
            query.addDescendingOrder("updatedAt");
            try {
                prevController = query.getFirst().getString(Key.CONTROLLER);
            } catch (ParseException e) {
                if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                    throw e;
                }
            }
        }

        devicePlan = new ParseObject(Key.DEVICE_PLAN_OBJ);
        devicePlan.put(Key.OWNER, user.getObjectId());
        devicePlan.put(Key.CONTROLLER, controller);
        devicePlan.put(Key.PLAN_TYPE, 0);
        if (!TextUtils.isEmpty(androidId)) {
            devicePlan.put(Key.ANDROID_ID, androidId);
        }
        if (!TextUtils.isEmpty(promoCode)) {
            devicePlan.put(Key.PROMO_CODE, promoCode);
        }
        // the account may read its plan but never write it
        devicePlan.setACL(cloudManager.getParseACL(false, true));
        devicePlan.save();

        storeDevicePlan(devicePlan);
        return prevController;
    }

    /**
     * Keeps the account's promotion code and the trial days of its promotion plan in the cloud.
     */
    public void updatePromoPlan(String promoCode) {
        JSONObject promo = null;
        if (!TextUtils.isEmpty(promoCode)) {
            promo = new JSONObject();
            try {
                promo.put(Key.PROMO_PLAN_CODE, promoCode);

                ParseQuery<ParseObject> query = ParseQuery.getQuery(Key.PROMO_PLAN_OBJ);
                query.whereEqualTo(Key.PROMO_PLAN_CODE, promoCode);
                ParseObject promoPlan = query.getFirst();
                if (promoPlan.has(Key.PROMO_PLAN_DAYS)) {
                    promo.put(Key.PROMO_PLAN_DAYS, promoPlan.getLong(Key.PROMO_PLAN_DAYS));
                }
            } catch (ParseException e) {
                if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                    DishManager.eventWarning(TAG, "updatePromoPlan has encountered ParseException(" + e.getCode() + "):" + e.getMessage());
                }
            } catch (JSONException e) {
                DishManager.eventWarning(TAG, "updatePromoPlan has encountered JSONException:" + e.getMessage());
            }
        }
        saveStore(context, Key.STORE_PROMO, promo);
    }

    private ParseObject getDevicePlan(ParseUser user) throws ParseException {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Key.DEVICE_PLAN_OBJ);
        query.whereEqualTo(Key.OWNER, user.getObjectId());
        query.whereEqualTo(Key.CONTROLLER, PrefManager.getDevice());
        query.addDescendingOrder("updatedAt");
        try {
            return query.getFirst();
        } catch (ParseException e) {
            if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Keeps the plan object in the local store. A plan that cannot be written as JSON leaves the
     * stored plan as it was.
     */
    private void storeDevicePlan(ParseObject devicePlan) {
        try {
            saveStore(context, Key.STORE_PLAN, toJSON(devicePlan));
        } catch (JSONException e) {
            DishManager.eventError(TAG, "storeDevicePlan has encountered JSONException:" + e.getMessage());
        }
    }

    private static JSONObject toJSON(ParseObject obj) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : obj.keySet()) {
            Object value = obj.get(key);
            if (value instanceof Date) {
                json.put(key, ((Date) value).getTime());
            } else if (value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof JSONObject || value instanceof JSONArray) {
                json.put(key, value);
            } else if (value instanceof Map) {
                json.put(key, obj.getJSONObject(key));
            } else if (value instanceof List) {
                json.put(key, obj.getJSONArray(key));
            }
        }
        if (obj.getUpdatedAt() != null) {
            json.put(Key.UPDATED_AT, obj.getUpdatedAt().getTime());
        }
        return json;
    }

    /* ----------------------------------------------------------------------------------------
     * local store
     * ---------------------------------------------------------------------------------------- */

    private static JSONObject getStore(Context context) {
        String str = PrefManager.getDefaultSharedPreferences(context).getString(pref_user_plan, null);
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        synchronized (MyPlan.class) {
            if (!str.equals(storeString)) {
                try {
                    storeJSON = new JSONObject(str);
                } catch (JSONException e) {
                    storeJSON = null;
                }
                storeString = str;
            }
            return storeJSON;
        }
    }

    private static synchronized void saveStore(Context context, String name, JSONObject value) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        JSONObject store = null;
        String str = prefs.getString(pref_user_plan, null);
        if (!TextUtils.isEmpty(str)) {
            try {
                store = new JSONObject(str);
            } catch (JSONException e) {
                store = null;
            }
        }
        if (store == null) {
            store = new JSONObject();
        }

        SharedPreferences.Editor editor = prefs.edit();
        try {
            if (value == null) {
                store.remove(name);
            } else {
                store.put(name, value);
            }
        } catch (JSONException e) {
            DishManager.eventError(TAG, "saveStore has encountered JSONException:" + e.getMessage());
            return;
        }
        if (store.length() == 0) {
            editor.remove(pref_user_plan);
        } else {
            editor.putString(pref_user_plan, store.toString());
        }
        editor.commit();
    }

    private static JSONObject getPlan(Context context) {
        JSONObject store = getStore(context);
        return store == null ? null : store.optJSONObject(Key.STORE_PLAN);
    }

    /**
     * The plan, or null when there is none or it has expired beyond its allowance days, that is
     * when it has fallen back to the free plan.
     */
    private static JSONObject getValidPlan(Context context) {
        JSONObject plan = getPlan(context);
        if (plan == null || isExpired(plan, plan.optInt(Key.ALLOWANCE_DAYS, 0))) {
            return null;
        }
        return plan;
    }

    private static boolean isExpired(JSONObject plan, int days) {
        if (plan == null) {
            return true;
        }
        long expiry = plan.optLong(Key.PLAN_EXPIRY, 0);
        if (expiry <= 0) {
            return true;
        }
        long now = System.currentTimeMillis();
        // a clock set back before the cloud last wrote the plan does not make it valid again
        if (now + ONE_DAY_IN_MILLSEC < plan.optLong(Key.UPDATED_AT, 0)) {
            return true;
        }
        return now > expiry + days * ONE_DAY_IN_MILLSEC;
    }

    private static int getPlanFeature(Context context, String key, int freeValue) {
        JSONObject plan = getValidPlan(context);
        if (plan == null) {
            return freeValue;
        }
        return plan.optInt(key, freeValue);
    }

    private static JSONObject getObject(JSONObject parent, String key) {
        if (parent == null) {
            return null;
        }
        Object value = parent.opt(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof String && !TextUtils.isEmpty((String) value)) {
            try {
                return new JSONObject((String) value);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    private static String getString(JSONObject parent, String key) {
        if (parent == null || !parent.has(key) || parent.isNull(key)) {
            return "";
        }
        return parent.optString(key, "");
    }

    private static String getOption1(Context context, String key) {
        return getString(getObject(getPlan(context), Key.OPTION1), key);
    }

    private static JSONObject getPlanAdyen(Context context) {
        return getObject(getPlan(context), Key.ADYEN);
    }

    private static JSONObject getDeviceAdyen(Context context) {
        return getObject(getObject(getPlan(context), Key.ADYEN_DEVICES), PrefManager.getDevice());
    }

    /**
     * The stored plan and promotion, for client devices.
     */
    public static String exportJSONString(Context context) {
        return PrefManager.getDefaultSharedPreferences(context).getString(pref_user_plan, null);
    }

    /**
     * Takes the controller's plan on a client device. A controller or stand-alone device gets its
     * plan from the cloud only, so it ignores this.
     */
    public static void importJSONString(Context context, String json) {
        if (!PrefManager.isClient()) {
            return;
        }
        SharedPreferences.Editor editor = PrefManager.getDefaultSharedPreferences(context).edit();
        if (TextUtils.isEmpty(json)) {
            editor.remove(pref_user_plan);
        } else {
            try {
                new JSONObject(json);
            } catch (JSONException e) {
                DishManager.eventWarning(TAG, "importJSONString has ignored an invalid plan:" + e.getMessage());
                return;
            }
            editor.putString(pref_user_plan, json);
        }
        editor.commit();
    }

    public static void hardReset(SharedPreferences.Editor editor) {
        editor.remove(pref_user_plan);
        editor.remove(pref_plan_expiry_cache);
        editor.remove(pref_device_role_created);
        editor.remove(pref_report_email_last_success);
        editor.remove(pref_report_file_hourly_last_success);
        editor.remove(pref_report_file_daily_last_success2);
        editor.remove(pref_report_time_log_last_success);
    }

    /**
     * On logout: the plan, the promotion and the device role go with the account.
     */
    public void reset() {
        SharedPreferences.Editor editor = PrefManager.getDefaultSharedPreferences(context).edit();
        editor.remove(pref_user_plan);
        editor.remove(pref_plan_expiry_cache);
        editor.remove(pref_device_role_created);
        editor.commit();
    }

    /* ----------------------------------------------------------------------------------------
     * expiry
     * ---------------------------------------------------------------------------------------- */

    /**
     * True when the plan expired more than the given days ago (a negative value counts that many
     * days before the expiry). No plan or no expiry date is expired.
     */
    public static boolean isPlanExpired(Context context, int days) {
        return isExpired(getPlan(context), days);
    }

    public static int getPlanAllowanceDays(Context context) {
        JSONObject plan = getPlan(context);
        return plan == null ? 0 : plan.optInt(Key.ALLOWANCE_DAYS, 0);
    }

    /**
     * The expiry a controller passes to its clients; a client answers the one it was given.
     */
    public static long getPlanExpiryCache(DishManager manager) {
        Context context = manager.getContext();
        if (PrefManager.isClient()) {
            return PrefManager.getDefaultSharedPreferences(context).getLong(pref_plan_expiry_cache, 0);
        }
        JSONObject plan = getPlan(context);
        return plan == null ? 0 : plan.optLong(Key.PLAN_EXPIRY, 0);
    }

    public static void setPlanExpiryCache(Context context, long planExpiry) {
        SharedPreferences.Editor editor = PrefManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(pref_plan_expiry_cache, planExpiry);
        editor.commit();
    }

    /**
     * Like isPlanExpired, but a client uses the expiry last sent by its controller when it has one.
     */
    public static boolean isPlanExpiredCache(Context context, int days) {
        if (PrefManager.isClient()) {
            long expiry = PrefManager.getDefaultSharedPreferences(context).getLong(pref_plan_expiry_cache, 0);
            if (expiry > 0) {
                return System.currentTimeMillis() > expiry + days * ONE_DAY_IN_MILLSEC;
            }
        }
        return isPlanExpired(context, days);
    }

    public Date getPlanExpiry() {
        JSONObject plan = getPlan(context);
        if (plan == null) {
            return null;
        }
        long expiry = plan.optLong(Key.PLAN_EXPIRY, 0);
        return expiry > 0 ? new Date(expiry) : null;
    }

    /**
     * Milliseconds until the plan expires, negative once expired, 0 without an expiry.
     */
    public long getPlanLeftTime() {
        Date expiry = getPlanExpiry();
        if (expiry == null) {
            return 0;
        }
        return expiry.getTime() - System.currentTimeMillis();
    }

    /* ----------------------------------------------------------------------------------------
     * plan
     * ---------------------------------------------------------------------------------------- */

    public static int getPlanCode(Context context) {
        JSONObject plan = getPlan(context);
        return plan == null ? 0 : plan.optInt(Key.PLAN_TYPE, 0);
    }

    public static String getPlanName(Context context) {
        return getString(getPlan(context), Key.PLAN_NAME);
    }

    public String getPlanName() {
        return getPlanName(context);
    }

    public boolean isFreePlan() {
        return getPlanCode(context) <= 0;
    }

    public boolean getPlanEnable() {
        JSONObject plan = getPlan(context);
        return plan == null || plan.optBoolean(Key.PLAN_ENABLE, true);
    }

    public String getPlanDisableMessage() {
        return getString(getPlan(context), Key.PLAN_DISABLE_MESSAGE);
    }

    public boolean getPlanLock() {
        JSONObject plan = getPlan(context);
        return plan != null && plan.optBoolean(Key.PLAN_LOCK, false);
    }

    public String getPaypalRetryAt() {
        String retryAt = getString(getPlan(context), Key.PAYPAL_RETRY_AT);
        return TextUtils.isEmpty(retryAt) ? null : retryAt;
    }

    /**
     * The trial days of the account's promotion plan.
     */
    public long getPlanDays() {
        JSONObject store = getStore(context);
        JSONObject promo = store == null ? null : store.optJSONObject(Key.STORE_PROMO);
        return promo == null ? 0 : promo.optLong(Key.PROMO_PLAN_DAYS, 0);
    }

    /**
     * The upgrade page of the plan; for a renewal its renew page when it has one.
     */
    public String getPlanUpgradeURL(boolean upgrade) {
        JSONObject plan = getPlan(context);
        String url = upgrade ? null : getString(plan, Key.RENEW_URL);
        if (TextUtils.isEmpty(url)) {
            url = getString(plan, Key.UPGRADE_URL);
        }
        return TextUtils.isEmpty(url) ? null : url;
    }

    /**
     * As getPlanUpgradeURL, never null, for the text of the report emails.
     */
    public String getPlanUpgradeReportURL(boolean upgrade) {
        String url = getPlanUpgradeURL(upgrade);
        return url == null ? "" : url;
    }

    /**
     * Whether the plan lets this device show its reports; a plan can hide them.
     */
    public static boolean getShowReport(Context context) {
        JSONObject plan = getPlan(context);
        return plan == null || plan.optBoolean(Key.SHOW_REPORT, true);
    }

    public static String getPlanDemo(Context context) {
        String demo = getString(getValidPlan(context), Key.DEMO);
        return TextUtils.isEmpty(demo) ? null : demo;
    }

    public static boolean isFullCloudMenuSync(Context context) {
        if (overrideFullCloudMenuSync) {
            return true;
        }
        JSONObject plan = getValidPlan(context);
        return plan != null && plan.optBoolean(Key.FULL_CLOUD_MENU_SYNC, false);
    }

    /**
     * The account's promotion code.
     */
    public static String getFZCode(Context context) {
        JSONObject store = getStore(context);
        String code = getString(store == null ? null : store.optJSONObject(Key.STORE_PROMO), Key.PROMO_PLAN_CODE);
        return TextUtils.isEmpty(code) ? null : code;
    }

    public static boolean checkFZCode(Context context, String code) {
        return !TextUtils.isEmpty(code) && code.equalsIgnoreCase(getFZCode(context));
    }

    /* ----------------------------------------------------------------------------------------
     * features: 0 is off, 1 (and -1 for the counted ones) is on without a limit
     * ---------------------------------------------------------------------------------------- */

    /**
     * Devices allowed, this device included; negative is unlimited.
     */
    public static int getPlanDevices(Context context) {
        return getPlanFeature(context, Key.DEVICES, FREE_PLAN_DEVICES);
    }

    public int getPlanDevices() {
        return getPlanDevices(context);
    }

    /**
     * Users allowed; negative is unlimited.
     */
    public static int getPlanUserManagement(Context context) {
        return getPlanFeature(context, Key.USER_MANAGEMENT, FREE_PLAN_FEATURE);
    }

    public static int getPlanMenuItem(Context context) {
        return getPlanFeature(context, Key.MENU_ITEM, FREE_PLAN_FEATURE);
    }

    public static int getPlanInventory(Context context) {
        return getPlanFeature(context, Key.INVENTORY, FREE_PLAN_FEATURE);
    }

    public static int getPlanPromotion(Context context) {
        return getPlanFeature(context, Key.PROMOTION, FREE_PLAN_FEATURE);
    }

    public static int getPlanOrderPrinter(Context context) {
        return getPlanFeature(context, Key.ORDER_PRINTER, FREE_PLAN_FEATURE);
    }

    public static int getPlanQueue(Context context) {
        return getPlanFeature(context, Key.QUEUE, FREE_PLAN_FEATURE);
    }

    public static int getPlanTVMenu(Context context) {
        return getPlanFeature(context, Key.TV_MENU, FREE_PLAN_FEATURE);
    }

    public static int getPlanProgressStation(Context context) {
        return getPlanFeature(context, Key.PROGRESS_STATION, FREE_PLAN_FEATURE);
    }

    public static int getPlanCustomerDisplay(Context context) {
        return getPlanFeature(context, Key.CUSTOMER_DISPLAY, FREE_PLAN_FEATURE);
    }

    public static int getPlanWebsiteMenu(Context context) {
        return getPlanFeature(context, Key.WEBSITE_MENU, FREE_PLAN_FEATURE);
    }

    public static int getPlanAdvanceBill(Context context) {
        return getPlanFeature(context, Key.ADVANCE_BILL, FREE_PLAN_FEATURE);
    }

    public static int getPlanMultiPayment(Context context) {
        return getPlanFeature(context, Key.MULTI_PAYMENT, FREE_PLAN_FEATURE);
    }

    public static int getPlanDailySalesReport(Context context) {
        return getPlanFeature(context, Key.DAILY_SALES_REPORT, FREE_PLAN_FEATURE);
    }

    public static int getPlanShiftReport(Context context) {
        return getPlanFeature(context, Key.SHIFT_REPORT, FREE_PLAN_FEATURE);
    }

    public static int getPlanAutoEmailReport(Context context) {
        return getPlanFeature(context, Key.AUTO_EMAIL_REPORT, FREE_PLAN_FEATURE);
    }

    public static int getPlanOnlineBackup(Context context) {
        return getPlanFeature(context, Key.ONLINE_BACKUP, FREE_PLAN_FEATURE);
    }

    public static int getPlanLocalBackup(Context context) {
        return getPlanFeature(context, Key.LOCAL_BACKUP, FREE_PLAN_FEATURE);
    }

    /**
     * The membership (CRM) of the plan: 0 none, 2 Ascentis, 3 Lighthouse, 4 Eber, 5 Advocado,
     * 10 and 11 Pineapple, 100 all.
     */
    public static int getPlanMembership(Context context) {
        return getPlanFeature(context, Key.MEMBERSHIP, FREE_PLAN_FEATURE);
    }

    public static int getPlanQuickOrder(Context context) {
        return getPlanFeature(context, Key.QUICK_ORDER, FREE_PLAN_FEATURE);
    }

    public static int getPlanSelfOrder(Context context) {
        return getPlanFeature(context, Key.SELF_ORDER, FREE_PLAN_FEATURE);
    }

    public static int getPlanBooking(Context context) {
        return getPlanFeature(context, Key.BOOKING, FREE_PLAN_FEATURE);
    }

    /**
     * Whether one more menu item fits in the plan.
     */
    public static boolean isPlanValidMenuItem(Context context) {
        int limit = getPlanMenuItem(context);
        if (limit == 1 || limit == -1) {
            return true;
        }
        if (limit > 1) {
            DishManager manager = DishManager.getInstance();
            List<Dish> dishes = manager == null ? null : manager.listDish();
            return dishes != null && dishes.size() < limit;
        }
        return false;
    }

    /**
     * Whether the given number of stock items is within the plan.
     */
    public static boolean isPlanValidStockItem(Context context, int count) {
        int limit = getPlanInventory(context);
        if (limit == 1 || limit == -1) {
            return true;
        }
        return limit > 1 && count <= limit;
    }

    /* ----------------------------------------------------------------------------------------
     * option1: vendor keys, never null
     * ---------------------------------------------------------------------------------------- */

    public static String getPlanOption1EberID(Context context) {
        return getOption1(context, Key.OPTION1_EBER_ID);
    }

    public static String getPlanOption1FoodPandaMerchant(Context context) {
        return getOption1(context, Key.OPTION1_FOODPANDA_MERCHANT);
    }

    public static String getPlanOption1FoodPandaChainVendorId(Context context) {
        return getOption1(context, Key.OPTION1_FOODPANDA_CHAIN_VENDOR_ID);
    }

    public static String getPlanOption1FoodPandaToken(Context context) {
        return getOption1(context, Key.OPTION1_FOODPANDA_TOKEN);
    }

    public static String getPlanOption1GrabfoodMerchant(Context context) {
        return getOption1(context, Key.OPTION1_GRABFOOD_MERCHANT);
    }

    public static String getPlanOption1GrabfoodStoreID(Context context) {
        return getOption1(context, Key.OPTION1_GRABFOOD_STORE_ID);
    }

    public static String getPlanOption1GrabfoodToken(Context context) {
        return getOption1(context, Key.OPTION1_GRABFOOD_TOKEN);
    }

    /**
     * The mall/report export settings of the plan.
     */
    public static String getPlanOption1Others(Context context) {
        return getOption1(context, Key.OPTION1_OTHERS);
    }

    /**
     * The remote control server of the plan.
     */
    public static String getPlanOption1Server(Context context) {
        return getOption1(context, Key.OPTION1_SERVER);
    }

    /**
     * Seconds between polls of the plan's server.
     */
    public static int getPlanOption1ServerInterval(Context context) {
        JSONObject option1 = getObject(getPlan(context), Key.OPTION1);
        int interval = option1 == null ? 0 : option1.optInt(Key.OPTION1_SERVER_INTERVAL, 0);
        return interval > 0 ? interval : DEFAULT_SERVER_INTERVAL;
    }

    public static String getPlanOption1Telegram(Context context) {
        return getOption1(context, Key.OPTION1_TELEGRAM);
    }

    /**
     * The payment terminals of the plan, each name#host#port..., separated by commas.
     */
    public static String getPlanOption1Terminal(Context context) {
        return getOption1(context, Key.OPTION1_TERMINAL);
    }

    /**
     * The parts of the first terminal whose name starts with the tag, or null.
     */
    public static String[] getPlanOption1TerminalByTag(Context context, String tag) {
        String terminals = getPlanOption1Terminal(context);
        if (TextUtils.isEmpty(terminals) || TextUtils.isEmpty(tag)) {
            return null;
        }
        for (String terminal : terminals.split(TERMINAL_SEPARATOR)) {
            String[] parts = terminal.trim().split("#");
            if (parts[0].toLowerCase().startsWith(tag.toLowerCase())) {
                return parts;
            }
        }
        return null;
    }

    /* ----------------------------------------------------------------------------------------
     * Adyen: the plan's keys (controller) and this client device's keys
     * ---------------------------------------------------------------------------------------- */

    public static String getPlanAdyenPaymentMerchantAccount(Context context) {
        return getString(getPlanAdyen(context), Key.ADYEN_MERCHANT_ACCOUNT);
    }

    public static String getPlanAdyenPaymentEnvironment(Context context) {
        return getString(getPlanAdyen(context), Key.ADYEN_ENVIRONMENT);
    }

    public static String getPlanAdyenPaymentPoiid(Context context) {
        return getString(getPlanAdyen(context), Key.ADYEN_POIID);
    }

    public static String getPlanAdyenPaymentCurrency(Context context) {
        return getString(getPlanAdyen(context), Key.ADYEN_CURRENCY);
    }

    public static String getPlanAdyenPaymentSecurityKeyIdentifier(Context context) {
        return getString(getPlanAdyen(context), Key.ADYEN_SECURITY_KEY_IDENTIFIER);
    }

    public static String getPlanAdyenPaymentSecurityKeyPassphrase(Context context) {
        return getString(getPlanAdyen(context), Key.ADYEN_SECURITY_KEY_PASSPHRASE);
    }

    public static int getPlanAdyenPaymentSecurityKeyVersion(Context context) {
        JSONObject adyen = getPlanAdyen(context);
        return adyen == null ? 0 : adyen.optInt(Key.ADYEN_SECURITY_KEY_VERSION, 0);
    }

    public static String getPlanAdyenPaymentApiKey(Context context) {
        return getString(getPlanAdyen(context), Key.ADYEN_API_KEY);
    }

    public static String getAdyenPaymentMerchantAccount(Context context) {
        return getString(getDeviceAdyen(context), Key.ADYEN_MERCHANT_ACCOUNT);
    }

    public static String getAdyenPaymentEnvironment(Context context) {
        return getString(getDeviceAdyen(context), Key.ADYEN_ENVIRONMENT);
    }

    public static String getAdyenPaymentPoiid(Context context) {
        return getString(getDeviceAdyen(context), Key.ADYEN_POIID);
    }

    public static String getAdyenPaymentCurrency(Context context) {
        return getString(getDeviceAdyen(context), Key.ADYEN_CURRENCY);
    }

    public static String getAdyenPaymentSecurityKeyIdentifier(Context context) {
        return getString(getDeviceAdyen(context), Key.ADYEN_SECURITY_KEY_IDENTIFIER);
    }

    public static String getAdyenPaymentSecurityKeyPassphrase(Context context) {
        return getString(getDeviceAdyen(context), Key.ADYEN_SECURITY_KEY_PASSPHRASE);
    }

    public static int getAdyenPaymentSecurityVersion(Context context) {
        JSONObject adyen = getDeviceAdyen(context);
        return adyen == null ? 0 : adyen.optInt(Key.ADYEN_SECURITY_KEY_VERSION, 0);
    }

    public static String getAdyenPaymentApiKey(Context context) {
        return getString(getDeviceAdyen(context), Key.ADYEN_API_KEY);
    }

    /* ----------------------------------------------------------------------------------------
     * reports and backup
     * ---------------------------------------------------------------------------------------- */

    /**
     * The report email addresses of the plan, comma separated.
     */
    public String getReportEmail() {
        String email = getString(getPlan(context), Key.REPORT_EMAIL);
        return TextUtils.isEmpty(email) ? null : email;
    }

    /**
     * Milliseconds between the intermediate report emails, 0 for none.
     */
    public long getReportEmailInterval() {
        JSONObject plan = getValidPlan(context);
        return plan == null ? 0 : plan.optLong(Key.REPORT_EMAIL_INTERVAL, 0);
    }

    public long getBackupSuccessInterval() {
        return CloudManager.BACKUP_INTERVAL;
    }

    public long getBackupFailureInterval() {
        return BACKUP_FAILURE_INTERVAL;
    }

    public int getDeviceRoleCreated() {
        return PrefManager.getDefaultSharedPreferences(context).getInt(pref_device_role_created, 0);
    }

    public boolean setDeviceRoleCreated(int value) {
        SharedPreferences.Editor editor = PrefManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(pref_device_role_created, value);
        return editor.commit();
    }

    public long getReportEmailLastSuccess() {
        return getLong(pref_report_email_last_success);
    }

    public boolean setReportEmailLastSuccess(long value) {
        return setLong(pref_report_email_last_success, value);
    }

    public long getReportFileHourlyLastSuccess() {
        return getLong(pref_report_file_hourly_last_success);
    }

    public boolean setReportFileHourlyLastSuccess(long value) {
        return setLong(pref_report_file_hourly_last_success, value);
    }

    public long getReportFileDailyLastSuccess2() {
        return getLong(pref_report_file_daily_last_success2);
    }

    public boolean setReportFileDailyLastSuccess2(long value) {
        return setLong(pref_report_file_daily_last_success2, value);
    }

    public long getReportTimeLogLastSuccess() {
        return getLong(pref_report_time_log_last_success);
    }

    public boolean setReportTimeLogLastSuccess(long value) {
        return setLong(pref_report_time_log_last_success, value);
    }

    /**
     * Starts the hourly sales (GTO) export again from the first transaction.
     */
    public boolean resetGTO() {
        return setLong(pref_report_file_hourly_last_success, 0);
    }

    private long getLong(String key) {
        return PrefManager.getDefaultSharedPreferences(context).getLong(key, 0);
    }

    private boolean setLong(String key, long value) {
        SharedPreferences.Editor editor = PrefManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(key, value);
        return editor.commit();
    }
}
