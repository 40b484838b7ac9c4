package com.welnetia.sdk.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.TableInfo;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static accessors over the default preference file and two separate files, one for shortcut
 * entries and one for verification codes. Each key keeps one value type for good. Flags are stored
 * as "true"/"false" text, and some numbers are stored as decimal text. A getter and its setter
 * must agree on the type, or the read fails with a ClassCastException.
 */
public class PrefManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static boolean setOnlinePublishDescription(Context context, int value)
    {
        // Every setter uses commit(), which writes to disk before returning. The boolean result
        // tells the caller whether the write succeeded.
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putInt("pref_online_publish_des", value);

        return editor.commit();
    }

    public static int getOnlinePublishModifier(Context context)
    {

        return getDefaultSharedPreferences(context).getInt("pref_online_publish_opt", 0);
    }
    public static boolean setOnlinePublishModifier(Context context, int value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putInt("pref_online_publish_opt", value);

        return editor.commit();
    }

    public static int getOnlineAutoModifier(Context context)
    {

        return getDefaultSharedPreferences(context).getInt("pref_online_auto_opt", 0);
    }
    public static boolean setOnlineAutoModifier(Context context, int value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putInt("pref_online_auto_opt", value);

        return editor.commit();
    }

    public static int getOnlineAnimation(Context context)
    {

        return getDefaultSharedPreferences(context).getInt("pref_online_animation", 0);
    }

    public static boolean setOnlinePublishAnimation(Context context, int value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putInt("pref_online_animation", value);

        return editor.commit();
    }

    /**
     * Unlike the other online options, this one defaults to 1.
     */
    public static int getOnlineSideMenu(Context context)
    {

        return getDefaultSharedPreferences(context).getInt("pref_online_side_menu", 1);
    }

    public static boolean setOnlineSideMenu(Context context, int value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putInt("pref_online_side_menu", value);

        return editor.commit();
    }

    public static boolean getOnlinePrintReceiptPending(Context context)
    {

        // The flag is stored as text. Any stored value other than "true" (ignoring case) reads as
        // false.
        return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_online_print_receipt_pending", "false"));
    }

    public static boolean setOnlinePrintReceiptPending(Context context, boolean value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_online_print_receipt_pending", Boolean.toString(value));

        return editor.commit();
    }

    public static boolean getOnlinePrintMessage(Context context)
    {

        // Unlike most flags here, this one defaults to true.
        return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_online_print_message", "true"));
    }

    public static boolean setOnlinePrintMessage(Context context, boolean value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_online_print_message", Boolean.toString(value));

        return editor.commit();
    }

    public static boolean getOnlineRejectOrderNotInTablelist(Context context)
    {

        return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_online_reject_order_not_in_tablelist", "false"));
    }

    public static boolean setOnlineRejectOrderNotInTablelist(Context context, boolean value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_online_reject_order_not_in_tablelist", Boolean.toString(value));

        return editor.commit();
    }

    public static int getOnlinePublishDisableItem(Context context)
    {
        // older versions stored this as "true"/"false"
        String str = getDefaultSharedPreferences(context).getString("pref_online_publish_disable_item", "0");
        // Values are read as strings because older boolean text must still decode. "2" gives 2,
        // "true" gives 1, and "false" or any other non-digit text gives 0.
        try{
            Boolean bValue = null;
            if(TextUtils.isDigitsOnly(str)){
                return Integer.parseInt(str);
            } else {
                bValue = Boolean.valueOf(Boolean.parseBoolean(str));
            }
            if(bValue!= null && bValue.booleanValue()){
                return 1;
            }

        return 0;}
        catch(Exception e){
            return Integer.parseInt(str);
        }
    }
    /**
     * Always stored as decimal text, never as an int, so that the string read in the getter above
     * does not fail on its type.
     */
    public static boolean setOnlinePublishDisableItem(Context context, int value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_online_publish_disable_item", Integer.toString(value));

        return editor.commit();
    }

    public static String getOnlineAutoReplyMsg(Context context)
    {

        return getDefaultSharedPreferences(context).getString("pref_online_auto_msg", "");
    }

    public static boolean setOnlineAutoReplyMsg(Context context, String value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_online_auto_msg", value);

        return editor.commit();
    }

    public static String getQRCodeHeader(Context context)
    {

        // The default text holds the token "#TAG#" on its second line. It is returned unchanged
        // here.
        return getDefaultSharedPreferences(context).getString("pref_qrcode_header", "SCAN to Order\n[Table #TAG#]");
    }

    public static boolean setQRCodeHeader(Context context, String qrcodeHeader)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_qrcode_header", qrcodeHeader);

        return editor.commit();
    }

    public static String getOnlineOrderingOptions(Context context)
    {

        return getDefaultSharedPreferences(context).getString("pref_online_ordering_options", "");
    }

    public static boolean setOnlineOrderingOptions(Context context, String value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_online_ordering_options", value);

        return editor.commit();
    }

    public static String getOnlinePaymentType(Context context)
    {

        return getDefaultSharedPreferences(context).getString("pref_online_payment", "");
    }

    public static boolean setOnlinePaymentType(Context context, String value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_online_payment", value);

        return editor.commit();
    }

    public static int getOnlineMenuVer(Context context)
    {

        return getDefaultSharedPreferences(context).getInt("pref_online_menu_ver", 0);
    }

    public static boolean setOnlineMenuVer(Context context, int value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putInt("pref_online_menu_ver", value);

        return editor.commit();
    }

    /**
     * Defaults to a loopback host and port when nothing has been set.
     */
    public static String getOnlineOrderingHttpEndPoint(Context context)
    {
        return getDefaultSharedPreferences(context).getString("pref_online_http_endpoint", "127.0.0.1:8080");
    }

    public static boolean setOnlineOrderingHttpEndPoint(Context context, String value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_online_http_endpoint", value);

        return editor.commit();
    }

    public static boolean isOnlineOrdering(Context context)
    {
        return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_online_ordering", "false"));
    }

    public static boolean setOnlineOrdering(Context context, boolean pref)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_online_ordering", Boolean.toString(pref));

        return editor.commit();
    }

	public static String getOnlineMenuUrl(Context context)
    {
        return getDefaultSharedPreferences(context).getString("pref_online_menu_url", "");
    }

    public static boolean setOnlineMenuUrl(Context context, String value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_online_menu_url", value);

        return editor.commit();
    }

    /**
     * Defaults to null rather than an empty string, so callers must tell "never set" apart from
     * empty text.
     */
    public static String getOnlineMenuHeader(Context context)
    {

        return getDefaultSharedPreferences(context).getString("pref_online_menu_header", null);
    }

    public static boolean setOnlineMenuHeader(Context context, String value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_online_menu_header", value);

        return editor.commit();
    }

    public static String getOnlineMenuAddressUrl(Context context)
    {

        return getDefaultSharedPreferences(context).getString("pref_online_menu_address_url", "");
    }

    public static boolean setOnlineMenuAddressUrl(Context context, String value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_online_menu_address_url", value);

        return editor.commit();
    }

    public static String getOnlineMenuContactUrl(Context context)
    {

        return getDefaultSharedPreferences(context).getString("pref_online_menu_contact_url", "");
    }

    public static boolean setOnlineMenuContactUrl(Context context, String value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_online_menu_contact_url", value);

        return editor.commit();
    }

    /**
     * Like the header, defaults to null when the key was never written.
     */
    public static String getOnlineMenuFooter(Context context)
    {

        return getDefaultSharedPreferences(context).getString("pref_online_menu_footer", null);
    }

    public static boolean setOnlineMenuFooter(Context context, String value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_online_menu_footer", value);

        return editor.commit();
    }

    public static int getWebsiteTheme(Context context)
    {

        return getDefaultSharedPreferences(context).getInt("pref_online_menu_theme", 6);
    }

    public static boolean setWebsiteTheme(Context context, int value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putInt("pref_online_menu_theme", value);

        return editor.commit();
    }

    public static boolean setPrintingCopy(Context context, int pref)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(
                context).edit();
        editor.putString("pref_printing_copy", Integer.toString(pref));

        return editor.commit();
    }

    /**
     * Stored as text and read with Integer.parseInt, so the value must be a decimal number that
     * fits in an int.
     */
    public static int getPrintingCopy(Context context)
    {
        return Integer.parseInt(getDefaultSharedPreferences(
                context).getString("pref_printing_copy", "1"));
    }

    public static boolean getSecondaryProgress(Context context)
    {
        return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_secondary_status_progress", "false"));
    }

    public static boolean setSecondaryProgress(Context context, boolean pref)
    {
        SharedPreferences.Editor editor =  getDefaultSharedPreferences(context).edit();
        editor.putString("pref_secondary_status_progress", Boolean.toString(pref));

        return editor.commit();
    }

    /**
     * Defaults to -1 when no progress status has been stored.
     */
    public static int getProgress(Context context)
    {
        return getDefaultSharedPreferences(context).getInt("pref_status_progress", -1);
    }

    public static boolean setProgress(Context context, int pref)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putInt("pref_status_progress", pref);

        return editor.commit();
    }

    /**
     * The marker ";7;" is removed from the stored text. For example, ";3;;7;;9;" reads back as
     * ";3;;9;".
     */
    public static String getProgressMultiple(Context context)
    {
        // status 7 is always dropped from the stored list
        return getDefaultSharedPreferences(context).getString("pref_status_progress_multi", "").replace(";7;", "");
    }

    /**
     * The stored text keeps any ";7;" entry. Only the getter strips it, so a value read and then
     * written back loses that entry.
     */
    public static boolean setProgressMultiple(Context context, String pref)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_status_progress_multi", pref);

        return editor.commit();
    }

	public static boolean isShowReceiptOrderNoTop(Context context)
    {

        return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_receipt_show_order_no_top", "false"));
    }

    public static boolean setShowReceiptOrderNoTop(Context context, boolean value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_receipt_show_order_no_top", Boolean.toString(value));

        return editor.commit();
    }

    public static boolean isShowReceiptModifier(Context context)
    {

        return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_receipt_show_modifier", "false"));
    }

    public static boolean setShowReceiptModifier(Context context, boolean value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_receipt_show_modifier", Boolean.toString(value));

        return editor.commit();
    }

	public static boolean isPaymentSmartTagEnabled(Context context)
    {
        return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_smart_tag", "false"));
    }

	public static boolean setPaymentSmartTagEnabled(Context context, boolean value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_smart_tag", Boolean.toString(value));

        return editor.commit();
    }

    /**
     * The default text comes from DEFAULT_QUEUE_NO_OF_DIGITS. That text must stay parseable as an
     * int.
     */
    public static int getQueueDigitNo(Context context){
        return Integer.parseInt(getDefaultSharedPreferences(context).getString("pref_queue_digit_no", DEFAULT_QUEUE_NO_OF_DIGITS));
    }

    public static boolean setQueueDigitNo(Context context, int digits)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_queue_digit_no", Integer.toString(digits));

        return editor.commit();
    }

    /**
     * Used as the stored default for the digit count, so it must be decimal digits.
     */
    public static String DEFAULT_QUEUE_NO_OF_DIGITS = "4";

    /**
     * The first lookup's result is discarded. The editor comes from the second lookup of the same
     * default file.
     */
    public static boolean setAutoLogoutTime(Context context, int time){
        getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = PrefManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("pref_auto_log_out_time", time);

        return editor.commit();
    }
    /**
     * Boxed return of an int preference that defaults to 0, so it is never null.
     */
    public static Integer getAutoLogoutTime(Context context)
    {
        return getDefaultSharedPreferences(context).getInt("pref_auto_log_out_time", 0);
    }

    public static boolean setPaymentDeclarationReportType(Context context, int value){
        SharedPreferences.Editor editor = PrefManager.getDefaultSharedPreferences(context).edit();
        editor.putString("pref_declaration_type", Integer.toString(value));

        return editor.commit();
    }

  /**
   * The default "10" applies only when the key is absent. The stored text must parse as an int.
   */
  public static int getPaymentDeclarationReportType(Context context){
        return Integer.parseInt(getDefaultSharedPreferences(context).getString("pref_declaration_type", "10"));
    }

    public static boolean isShowReceiptOrderWithZeroValue(Context context)
    {

        return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_receipt_show_order_with_zero_value", "false"));
    }

    public static boolean setShowReceiptOrderWithZeroValue(Context context, boolean value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_receipt_show_order_with_zero_value", Boolean.toString(value));

        return editor.commit();
    }

    public static int getReceiptSequence(Context context)
    {

        return Integer.parseInt(getDefaultSharedPreferences(context).getString("pref_receipt_arrange", "1"));
    }

    public static boolean setReceiptSequence(Context context, int value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_receipt_arrange", Integer.toString(value));

        return editor.commit();
    }

    public static int getPrintItemTaxNameOnReceipt(Context context)
    {

        return Integer.parseInt(getDefaultSharedPreferences(context).getString("pref_receipt_item_tax", "0"));
    }

    public static boolean setPrintItemTaxNameOnReceipt(Context context, int value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_receipt_item_tax", Integer.toString(value));

        return editor.commit();
    }

    /**
     * Read with Integer.parseInt even though the setter takes a long. Only values within the int
     * range read back.
     */
    public static int getQueueNo(Context context)
    {

        return Integer.parseInt(getDefaultSharedPreferences(context).getString("pref_queue_no_offset", "0"));
    }

    /**
     * Written as decimal text from a long. The getter above reads it as an int.
     */
    public static boolean setQueueNo(Context context, long value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_queue_no_offset", Long.toString(value));

        return editor.commit();
    }

    /**
     * Every value in the shortcut file is cast to String, so that file must hold only strings.
     * Entries keep the order in which getAll() returns them.
     */
    public static HashMap<String, String> getTelegramShortcur(Context context){
        Map<String, ?> prefs = getTelegramShortcutSharedPreferences(context).getAll();
        HashMap<String, String> rrData = new LinkedHashMap<>();
        for(Map.Entry<String, ?> entry : prefs.entrySet()) {
            rrData.put(entry.getKey(), (String)entry.getValue());
        }
       return rrData;
    }

    /**
     * The file is cleared before the new entries go in, both in one commit. The map fully replaces
     * the stored set, and an empty map leaves the file empty.
     */
    public static boolean setTelegramSortcut(Context context, HashMap<String, String> hashmap){
        SharedPreferences.Editor editor = getTelegramShortcutSharedPreferences(context).edit();
        editor.clear();
        for (Map.Entry<String, String> entry : hashmap.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        return editor.commit();
    }

    /**
     * Joins the stored code keys with ", ", for example "a1, b2". Returns an empty string when no
     * codes are stored.
     */
    public static String onlineVerificationCodeGet(Context context){
        Map<String, ?> prefs = getVerificationSharedPreferences(context).getAll();
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String, ?> entry : prefs.entrySet()) {
            String code = entry.getKey();
            if (sb.length() == 0){
                sb.append(code);
            } else {
                sb.append(", "+code);
            }
        }

        return sb.toString();
    }

    /**
     * Only checks that the key exists. It does not look at expiry or first-use state.
     */
    public static boolean onlineVerificationCodeCheck(Context context, String code){
        if (!getVerificationSharedPreferences(context).contains(code)) {//SharedPreferences should have the key
            return false;
        }

        return true;
    }


    // Returns 3 for an unknown code, 1 when it has expired, 2 when no open table order uses it, else 0.
    public static int onlineVerificationCodeGetSet(Context context, int orderType, long validPeriod, String code){
        SharedPreferences prefs =getVerificationSharedPreferences(context);
        if (!prefs.contains(code)) {//SharedPreferences should have the key
            return 3;
        }

        long rtTime = prefs.getLong(code, 0);
        if (rtTime == 0){
            onlineVerificationCodeAdd(context, code, System.currentTimeMillis());
            return 0;
        }

        // A validPeriod of zero or less turns off both the expiry check and the table-order check,
        // so any known code that has been used is accepted.
        if (validPeriod > 0){
            // Both times are in milliseconds. For example, a code stamped 600000 ms ago with
            // validPeriod 300000 is removed and gets 1.
            if ((System.currentTimeMillis() - rtTime) > validPeriod){
                onlineVerificationCodeRemove(context, code);
                return 1;
            }
            // For order type 2, the code stays valid only while some open order's table note
            // contains the marker "#code=<code>#". The first match accepts the code. If no order
            // matches, the code is deleted, so a later call with the same code gets 3.
            if (orderType == 2){
                for (Order o: DishManager.getInstance().getListOrder(true)) {
                    TableInfo t = o.getTable();
                    if (t != null){
                        String note = t.getTableNote();
                        if (!TextUtils.isEmpty(note)){
                            if ((note.contains("#code="+code+"#"))){
                                return 0;
                            }
                        }
                    }
                }
                // The code is removed before returning 2, so a rejected code cannot pass on a
                // retry.
                onlineVerificationCodeRemove(context, code);
                return 2;
            }
        }

        return 0;
    }

    /**
     * A null code clears every stored verification code. Otherwise only that key is removed.
     */
    public static boolean onlineVerificationCodeRemove(Context context, String code){
        SharedPreferences.Editor editor = getVerificationSharedPreferences(context).edit();
        if (code == null){
            editor.clear();
        } else {
            editor.remove(code);
        }

        return editor.commit();
    }

    /**
     * Pass a time of 0 to store an unused code. onlineVerificationCodeGetSet then stamps it on
     * first use.
     */
    public static boolean onlineVerificationCodeAdd(Context context, String code, long time){
        SharedPreferences.Editor editor = getVerificationSharedPreferences(context).edit();
        editor.putLong(code, time);

        return editor.commit();
    }

    public static boolean isSMSVerifyEnable(Context context){
        return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_sms_enable", "false"));

    }

    public static boolean setSMSVerifyEnable(Context context, boolean value){
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_sms_enable", Boolean.toString(value));

        return editor.commit();
    }

    public static String getSMSAcceptNumber(Context context){
        return getDefaultSharedPreferences(context).getString("pref_sms_accept_number", "");
    }

    public static boolean setSMSAcceptNumber(Context context, String value){
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_sms_accept_number", value);

        return editor.commit();
    }

    public static String getSMSBlock(Context context){
        return getDefaultSharedPreferences(context).getString("pref_sms_block", "");
    }

    public static boolean setSMSBlock(Context context, String value){
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_sms_block", value);

        return editor.commit();
    }

    public static String getSMSForward(Context context){
        return getDefaultSharedPreferences(context).getString("pref_sms_forward", "");
    }

    public static boolean setSMSForward(Context context, String value){
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_sms_forward", value);

        return editor.commit();
    }
    public static boolean supportMultipleAgentCode(Context context){
       return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_agent_multiple", "false"));
    }
    public static boolean setSupportMultipleAgentCode(Context context, boolean value){
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_agent_multiple", Boolean.toString(value));

        return editor.commit();
    }

    public static String getEmailForward(Context context){
        return getDefaultSharedPreferences(context).getString("pref_email_forward", "");
    }

    public static boolean setEmailForward(Context context, String value){
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_email_forward", value);

        return editor.commit();
    }

    public static String getSMSMobileNumber(Context context){
        return getDefaultSharedPreferences(context).getString("pref_sms_mobile_no", "");
    }

    public static boolean setSMSMobileNumber(Context context, String value){
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_sms_mobile_no", value);

        return editor.commit();
    }

    public static String getLazada(Context context){
        return getDefaultSharedPreferences(context).getString("pref_lazada", "");
    }

    public static boolean setLazada(Context context, String value){
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_lazada", value);

        return editor.commit();
    }

    /**
     * Reads any key from the default file as a string. It throws ClassCastException if that key
     * was stored with another type, such as one of the int keys above.
     */
    public static String getPrefString(Context context, String key){
        return getDefaultSharedPreferences(context).getString(key, "");
    }

    /**
     * Writes any key as a string. Using a key that other accessors read with getInt would make
     * those reads fail.
     */
    public static boolean setPrefString(Context context, String key, String value){
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);

        return editor.commit();
    }

    public static String getFirebaseMessageToken(Context context){
        return getDefaultSharedPreferences(context).getString("pref_firebase_message_token", "");
    }

    public static boolean setFirebaseMessageToken(Context context, String value){
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_firebase_message_token", value);

        return editor.commit();
    }

}
