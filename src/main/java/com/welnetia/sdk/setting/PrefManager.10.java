package com.welnetia.sdk.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import com.welnetia.sdk.cloud.MyPlan;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static String pref_telegram_token = "setTelegramToken";

    static String pref_online_language ="pref_online_language";
    static String pref_online_preorder ="pref_online_preorder";
    static String pref_online_cashier ="pref_online_cashier";
    static String pref_online_waiter ="pref_online_waiter";
    static String pref_online_out_of_stock ="pref_online_out_of_stock";
    static String pref_online_takeaway ="pref_online_takeaway";
    static String pref_online_menu = "pref_online_menu";
    static String pref_online_remarks ="pref_online_remarks";
    static String pref_online_transfer_table ="pref_online_transfer_table";
    static String pref_online_check_order ="pref_online_check_order";
    static String pref_online_check_bill ="pref_online_check_bill";
    static String pref_online_verification ="pref_online_verification";
    static String pref_online_operation ="pref_online_operation";
    static String pref_online_expired_time = "pref_online_expired_time";
    static String pref_tag_expired_time = "pref_tag_expired_time";
    static String pref_offline_status = "pref_offline_status";
    static String pref_qr_offline = "pref_qr_offline";
    static String pref_grabfood_status ="pref_grabfood_status";
    static String pref_grabfood_offline ="pref_grabfood_offline";
    static String pref_grabfood_notification ="pref_grabfood_notification";
    static String pref_foodpanda_status ="pref_foodpanda_status";
    static String pref_foodpanda_offline ="pref_foodpanda_offline";
    static String pref_foodpanda_notification ="pref_foodpanda_notification";
    static String pref_gpay_offline ="pref_gpay_offline";
    static String pref_online_botty_success = "pref_online_botty_success";
    static String pref_online_welnetia_success = "pref_online_welnetia_success";
    static String pref_online_preprocess ="pref_online_preprocess";
    static String pref_grabfood_menu = "pref_grabfood_menu";
    static String pref_foodpanda_menu = "pref_foodpanda_menu";
    static String pref_offline_msg = "pref_offline_msg";
    static String pref_online_botty_transaction = "pref_online_botty_transaction";
    static String pref_online_welnetia_transaction = "pref_online_welnetia_transaction";

    public static String getTelegramAcessToken(Context context)
    {
        // The plan's token takes priority; the locally stored token is only used when the plan
        // returns an empty one. MyPlan's result must not be null, or isEmpty throws.
        String token = MyPlan.getPlanOption1Telegram(context);
        if(token.isEmpty())
        {
            SharedPreferences prefs = getDefaultSharedPreferences(context);
            token = prefs.getString(pref_telegram_token, "");
        }
        return token;
    }

    public static boolean setTelegramAcessToken(Context context, String token)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pref_telegram_token,token);
        // Each setter uses commit, which writes synchronously and returns whether the write
        // succeeded.
        return editor.commit();
    }

    public static String[] getBlackListChatId(Context context)
    {
        String[] blis;

        SharedPreferences prefs = getDefaultSharedPreferences(context);

        String blacklist = prefs.getString("black_list_chat_id", "" );

        // An empty stored list splits into a single empty string, not an empty array, so callers
        // see length 1 with element "".
        blis = blacklist.split(",");

        return blis;
    }

    public static String getBlackListChatIdS(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);

        String blacklist = prefs.getString("black_list_chat_id", "" );

        return blacklist;
    }

    public static String[] getDefaultIcon(Context context)
    {
        String[] blis;

        SharedPreferences prefs = getDefaultSharedPreferences(context);

        String blacklist = prefs.getString("pref_default_icon_list", "" );

        // As with the blacklist, an empty list yields {""} rather than an empty array.
        blis = blacklist.split(",");

        return blis;
    }

    public static boolean addDefaultIcon(Context context, String chat)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Appends to the existing comma-separated list without checking for duplicates, so adding
        // the same icon twice stores it twice.
        String blacklist = prefs.getString("pref_default_icon_list", "" );
        // Skips the comma when the list is empty, so the first entry has no leading comma.
        if(!TextUtils.isEmpty(blacklist))
        {
            chat = blacklist + "," + chat;
        }
        editor.putString("pref_default_icon_list",chat);
        return editor.commit();
    }

    public static boolean setBlackListChatId(Context context, String chat)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("black_list_chat_id", chat);
        return editor.commit();
    }

    public static String[] getWhiteListChatId(Context context)
    {
        String[] whis;

        SharedPreferences prefs = getDefaultSharedPreferences(context);

        String wl = prefs.getString("white_list_chat_id", "" );

        // An empty whitelist splits into {""}, so callers checking length will see 1.
        whis = wl.split(",");

        return whis;
    }

    public static String getWhiteListChatIdS(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);

        String blacklist = prefs.getString("white_list_chat_id", "" );

        return blacklist;
    }

    public static boolean setWhiteListChatId(Context context, String chat)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("white_list_chat_id", chat);
        return editor.commit();
    }

    public static long getOnlineBottyLastSuccess(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getLong(pref_online_botty_success,0);
    }

    public static boolean setOnlineBottyLastSuccess(Context context, long time)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(pref_online_botty_success, time);
        return editor.commit();
    }

    public static long getOnlineWelneTiaLastSuccess(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getLong(pref_online_welnetia_success,0);
    }

    public static boolean setOnlineWelneTiaLastSuccess(Context context, long time)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(pref_online_welnetia_success, time);
        return editor.commit();
    }


    public static long getOnlineExpiredTime(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        // The default is 30 minutes in milliseconds: 30*60*1000 = 1,800,000.
        return prefs.getLong(pref_online_expired_time,(30*60*1000));
    }


    public static boolean setOnlineExpiredTime(Context context, long exTime)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(pref_online_expired_time, exTime);
        return editor.commit();
    }

    public static long getOnlineTagExpiredTime(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        // The default is 15 minutes in milliseconds: 15*60*1000 = 900,000.
        return prefs.getLong(pref_tag_expired_time,(15*60*1000));
    }


    /**
     * Despite the parameter name exTime, this stores a boolean flag under the preorder key.
     */
    public static boolean setOnlinePreOrder(Context context, boolean exTime)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(pref_online_preorder, exTime);
        return editor.commit();
    }

    public static boolean getOnlinePreOrder(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getBoolean(pref_online_preorder,false);
    }


    public static boolean setOnlineTagExpiredTime(Context context, long exTime)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(pref_tag_expired_time, exTime);
        return editor.commit();
    }


    public static int getOnlineLanguage(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_online_language, 0);
    }
    public static String getFloor(Context context)
    {
        // Reads from the floor preference file, not the default preferences used by the other
        // accessors.
        SharedPreferences prefs = getFloorSharedPreferences(context);
        return prefs.getString("savefloorlist", "");
    }

    public static boolean setOnlineLanguage(Context context, int Val)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_online_language, Val);
        return editor.commit();
    }
    public static int getOnlineOutOfStock(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_online_out_of_stock, 0);
    }

    public static boolean setOnlineOutOfStock(Context context, int Val)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_online_out_of_stock, Val);
        return editor.commit();
    }
    public static int getOnlineTakeaway(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_online_takeaway, 0);
    }

    public static boolean setOnlineTakeaway(Context context, int Val)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_online_takeaway, Val);
        return editor.commit();
    }
    public static int getOnlineMenu(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_online_menu, 0);
    }
    public static boolean setOnlineMenu(Context context, int Val)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_online_menu, Val);
        return editor.commit();
    }
    public static int getOnlineRemarks(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_online_remarks, 0);
    }
    public static boolean setOnlineRemarks(Context context, int Val)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_online_remarks, Val);
        return editor.commit();
    }
    public static int getOnlineTransferTable(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_online_transfer_table, 0);
    }
    public static boolean setOnlineTransferTable(Context context, int Val)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_online_transfer_table, Val);
        return editor.commit();
    }

    public static int getOnlineCheckOrder(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_online_check_order, 0);
    }
    public static boolean setOnlineCheckOrder(Context context, int Val)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_online_check_order, Val);
        return editor.commit();
    }

    public static int getOnlineCheckBill(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_online_check_bill, 0);
    }
    public static boolean setOnlineCheckBill(Context context, int Val)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_online_check_bill, Val);
        return editor.commit();
    }
    public static int getOnlineVerification(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_online_verification, 0);
    }
    public static boolean setOnlineVerification(Context context, int Val)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_online_verification, Val);
        return editor.commit();
    }
    public static String getOnlineOperatingTime(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getString(pref_online_operation, "");
    }

    public static boolean setOnlineOperatingTime(Context context, String operating)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pref_online_operation, operating);
        return editor.commit();
    }

    public static String getOnlineCashierMsg(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getString(pref_online_cashier, "Call for Bill");
    }

    public static boolean setOnlineCashierMsg(Context context, String cashier)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pref_online_cashier, cashier);
        return editor.commit();
    }


    public static String getOnlineWaiterMsg(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getString(pref_online_waiter, "Call for Service");
    }

    public static boolean setOnlineWaiterMsg(Context context, String waiter)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pref_online_waiter, waiter);
        return editor.commit();
    }

    public static boolean isOfflineStatusEnable(Context context)
    {
        int plan = MyPlan.getPlanWebsiteMenu(context);
        // Plan values 0 and 2 disable offline status; any other value enables it.
        return (plan != 0 && plan != 2);
    }

    public static int getOfflineStatus(Context context)
    {
        // When offline status is disabled by the plan, this always reports 1, whatever is stored.
        if(!isOfflineStatusEnable(context))
            return 1;
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_offline_status, 0);
    }

    public static boolean setOfflineStatus(Context context, int val)
    {
        // Writes are refused, returning false, while the plan disables offline status, so the
        // stored value stays as it was.
        if(!isOfflineStatusEnable(context))
            return false;
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_offline_status, val);
        return editor.commit();
    }

    public static int getGrabFoodStatus(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        // Unlike the offline flags, this defaults to 1 when the key has never been set.
        return prefs.getInt(pref_grabfood_status, 1);
    }

    public static boolean setGrabFoodStatus(Context context, int val)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_grabfood_status, val);
        return editor.commit();
    }

    public static int getFoodPandaStatus(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_foodpanda_status, 1);
    }

    public static boolean setFoodPandaStatus(Context context, int val)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_foodpanda_status, val);
        return editor.commit();
    }

    public static int getFoodPandaOffline(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_foodpanda_offline, 0);
    }

    public static boolean setFoodPandaOffline(Context context, int status)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_foodpanda_offline, status);
        return editor.commit();
    }

    public static int getGPayOffline(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_gpay_offline, 0);
    }

    public static boolean setGPayOffline(Context context, int status)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_gpay_offline, status);
        return editor.commit();
    }

    public static int getGrabFoodOffline(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_grabfood_offline, 0);
    }

    public static boolean setGrabFoodOffline(Context context, int status)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_grabfood_offline, status);
        return editor.commit();
    }

    public static int getGrabFoodNotification(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        // Defaults to 1, so notifications read as on until they are explicitly set.
        return prefs.getInt(pref_grabfood_notification, 1);
    }

    public static boolean setGrabFoodNotification(Context context, int Val)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_grabfood_notification, Val);
        return editor.commit();
    }

    public static int getFoodPandaNotification(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_foodpanda_notification, 1);
    }

    public static boolean setFoodPandaNotification(Context context, int Val)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_foodpanda_notification, Val);
        return editor.commit();
    }

    public static int getQROffline(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_qr_offline, 0);
    }

    public static boolean setQROffline(Context context, int Val)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_qr_offline, Val);
        return editor.commit();
    }

    public static String getOnlinePreProcess(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getString(pref_online_preprocess, "");
    }

    public static boolean setOnlinePreProces(Context context, String plan)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pref_online_preprocess, plan);
        return editor.commit();
    }

    public static int getGrabFoodAutoPushMenu(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_grabfood_menu, 0);
    }

    public static boolean setGrabFoodAutoPushMenu(Context context, int Val)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_grabfood_menu, Val);
        return editor.commit();
    }
    public static int getFoodPandaAutoPushMenu(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_foodpanda_menu, 0);
    }

    public static boolean setFoodPandaAutoPushMenu(Context context, int Val)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_foodpanda_menu, Val);
        return editor.commit();
    }

    public static String getOfflineMsg(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getString(pref_offline_msg, "Due to high demand, the online ordering has been temporarily suspended!");
    }

    public static boolean setOfflineMsg(Context context, String msg)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pref_offline_msg, msg);
        return editor.commit();
    }

    public static long getOnlineBottyLastTransaction(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getLong(pref_online_botty_transaction,0);
    }

    public static boolean setOnlineBottyLastTransaction(Context context, long time)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(pref_online_botty_transaction, time);
        return editor.commit();
    }

    public static long getOnlineWelneTiaLastTransaction(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getLong(pref_online_welnetia_transaction,0);
    }

    public static boolean setOnlineWelneTiaLastTransaction(Context context, long time)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(pref_online_welnetia_transaction, time);
        return editor.commit();
    }


    public static boolean getPreviewBill( Context context ) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        // Stored as a string, not a boolean. Parsing makes anything other than "true" (ignoring
        // case) read as false, and a missing key defaults to true.
        boolean isEnable = Boolean.parseBoolean( sp.getString( "pref_so_preview_bill", "true" ) );
        return isEnable;
    }
    public static boolean setPreviewBill(Context context, boolean isEnable)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes the string form to match the parsing in getPreviewBill; putBoolean here would
        // make getString throw ClassCastException.
        editor.putString("pref_so_preview_bill", Boolean.toString( isEnable ) );
        return editor.commit();
    }

    public static boolean getPrintBill(Context context)
    {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        // Same string-backed boolean as preview bill; a missing key means enabled.
        boolean isEnable = Boolean.parseBoolean( sp.getString( "pref_so_print_bill", "true" ) );
        return isEnable;
    }
    public static boolean setPrintBill(Context context, boolean isEnable)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_so_print_bill", Boolean.toString( isEnable ) );
        return editor.commit();
    }

    public static boolean getShowCurrency(Context context)
    {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        // String-backed boolean; a missing key means enabled.
        boolean isEnable = Boolean.parseBoolean( sp.getString( "pref_so_show_currency", "true" ) );
        return isEnable;
    }
    public static boolean setShowCurrency(Context context, boolean isEnable)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_so_show_currency", Boolean.toString( isEnable ) );
        return editor.commit();
    }

    public static boolean getFinalConfirm(Context context)
    {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        // String-backed boolean; a missing key means enabled.
        boolean isEnable = Boolean.parseBoolean( sp.getString( "pref_so_final_confirm", "true" ) );
        return isEnable;
    }
    public static boolean setFinalConfirm(Context context, boolean isEnable)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_so_final_confirm", Boolean.toString( isEnable ) );
        return editor.commit();
    }

    public static boolean getResetOrderList(Context context)
    {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        // String-backed boolean; a missing key means enabled.
        boolean isEnable = Boolean.parseBoolean( sp.getString( "pref_so_reset_order_list", "true" ) );
        return isEnable;
    }
    public static boolean setResetOrderList(Context context, boolean isEnable)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_so_reset_order_list", Boolean.toString( isEnable ) );
        return editor.commit();
    }

    public static String getFootnote(Context context)
    {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        String isEnable = sp.getString( "pref_so_footnote", "" );
        return isEnable;
    }
    public static boolean setFootnote(Context context, String isEnable)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_so_footnote", isEnable );
        return editor.commit();
    }

    public static String getCompanyLogo(Context context)
    {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        String isEnable = sp.getString( "pref_so_res_logo", "" );
        return isEnable;
    }

    public static boolean setCompanyLogo(Context context, String isEnable)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_so_res_logo", isEnable );
        return editor.commit();
    }

    public static String getAdvertisement(Context context)
    {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        String isEnable = sp.getString( "pref_so_advertisement", "" );
        return isEnable;
    }

    public static boolean setAdvertisement(Context context, String isEnable)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_so_advertisement", isEnable );
        return editor.commit();
    }

    private static String copyPrefToJSON(String key, SharedPreferences pref, JSONObject json, String defaultVal) {
        try {
            // Reads the key as a String first; if the stored value is an int, getString throws
            // ClassCastException and control falls to the int path below, which returns the value
            // but never writes it into json.
            json.put(key, pref.getString( key, defaultVal ));
            return json.getString(key);
        } catch ( ClassCastException e) {
            // value is stored as an int; return it as a string
            try {
                // The default is parsed as an int here, so a non-numeric defaultVal throws
                // NumberFormatException, which is logged and leads to a null return.
                return Integer.toString(pref.getInt(key, Integer.parseInt( defaultVal )));
            } catch (Exception e2) {
                Log.e("PrefManager", "copyPrefToJSON Exception for key:" + key, e2);
            }
        } catch (JSONException e ) {
            Log.e("PrefManager", "copyPrefToJSON JSONException for key:" + key, e);
        }
        // Null means the value could not be read or copied; callers must check for it before using
        // the result.
        return null;
    }

    private static Boolean copyPrefBooleanToJSON(String key, SharedPreferences pref, JSONObject json, Boolean defaultVal) {
        try {
            // getBoolean throws ClassCastException if the key holds a non-boolean value, and that
            // exception is not caught here, so it reaches the caller.
            json.put(key, pref.getBoolean( key, defaultVal ));
            // Reads the value back from json so the returned Boolean matches exactly what was
            // stored in the object.
            return json.getBoolean(key);
        } catch (JSONException e ) {
            Log.e("PrefManager", "copyPrefBooleanToJSON JSONException for key:" + key, e);
        }
        return null;
    }

    private static void setPrefFromJSONInteger(String key, SharedPreferences.Editor editor, JSONObject json) {
        try {
            // A key absent from json is skipped, so the existing preference keeps its value rather
            // than being cleared.
            if (json.has(key)) {
                // Only stages the change; nothing is saved until the caller commits or applies the
                // editor.
                editor.putInt(key, json.getInt(key));
            }
        } catch (JSONException e) {
            Log.e("PrefManager", "setPrefFromJSONInteger JSONException for key:" + key, e);
        }
    }

    private static void setPrefFromJSONLong(String key, SharedPreferences.Editor editor, JSONObject json) {
        try {
            if (json.has(key)) {
                // A JSON value that cannot be read as a long is logged and skipped, leaving the
                // other keys in the same editor unaffected.
                editor.putLong(key, json.getLong(key));
            }
        } catch (JSONException e) {
            Log.e("PrefManager", "setPrefFromJSONLong JSONException for key:" + key, e);
        }
    }
}
