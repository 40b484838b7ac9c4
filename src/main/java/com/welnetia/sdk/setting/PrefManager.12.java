package com.welnetia.sdk.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exports stored settings into a JSONObject and holds fixed tuning values. Only the static members
 * are shown; the listener interface methods are not part of this file.
 */
public class PrefManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    public interface MODE_DEPARTMENT {
        int ORDER_ASC = 31;
        int ORDER_DESC = 32;
        int TABLE_ASC = 21;
        int TABLE_DESC = 22;
        int DISH_ASC = 11;
        int DISH_DESC = 12;
    }

    private static String DEFAULT_OUTLET_NAME = "Outlet";

    /**
     * Copies every known setting from the default SharedPreferences into jo, using the given
     * default when a key is absent, and returns the same jo. With isSync true, the master password
     * and outlet name are left out of the result.
     */
    public static JSONObject getPref(Context context, JSONObject jo, boolean isSync) {
        SharedPreferences setting = getDefaultSharedPreferences(context);
        if (!isSync) {
            copyPrefToJSON("pref_master_password", setting , jo, "");
            copyPrefToJSON("pref_outlet_name", setting , jo, DEFAULT_OUTLET_NAME);
        }

        copyPrefToJSON("pref_qrcode_header", setting , jo, "");

        copyPrefToJSON("pref_receipt_table", setting , jo, "");
        copyPrefToJSON("pref_receipt_header", setting , jo, "");
        copyPrefToJSON("pref_receipt_footer", setting , jo, "");
        copyPrefToJSON("pref_receipt_cashier", setting , jo, "");
        copyPrefToJSON("pref_receipt_waiter", setting , jo, "");
        copyPrefToJSON("pref_receipt_closed", setting , jo, "");
        copyPrefToJSON("pref_receipt_pending", setting , jo, "");
        copyPrefToJSON("pref_receipt_discount", setting , jo, "");
        copyPrefToJSON("pref_receipt_logo", setting , jo, "");
        // One try block covers all six puts, so an exception in any getter silently drops that key
        // and every key after it in the block.
        try {
            jo.put("pref_receipt_no", getReceiptNo(context));
            jo.put("pref_order_no", getOrderNo(context));
            jo.put("pref_open_hour", getOpeningHour(context));
            jo.put("pref_open_min", getOpeningMin(context));

            jo.put("pref_last_deleted_transaction_timestamp", getlastDeletedTransaction(context));

            jo.put("pref_last_lock_report", getReportLock(context));
        } catch (Exception e) {
        }

        copyPrefToJSON("pref_peak_period", setting , jo, "");

        copyPrefToJSON("pref_report_shift", setting , jo, "false");
        copyPrefToJSON("pref_report_settlement", setting , jo, "true");
        copyPrefToJSON("pref_report_pending_remove", setting , jo, "true");
        copyPrefToJSON("pref_report_cancel_remove", setting , jo, "false");

        copyPrefBooleanToJSON("pref_clear_password", setting , jo, false);
        copyPrefToJSON("pref_show_bookmark_paid_order", setting , jo, "false");
        copyPrefToJSON("pref_remove_bookmark_paid_order_collected_time", setting , jo, "false");
        copyPrefToJSON("pref_auto_close_zero_dollar_order", setting , jo, "false");

        // The default number-format locale follows the device locale at the time of the call, so
        // two devices may export different defaults.
        copyPrefToJSON("pref_locale_number_format", setting , jo, Locale.getDefault().toString());
        copyPrefToJSON("pref_number_format", setting , jo, "");
        copyPrefToJSON("pref_curreny_symbol", setting , jo, "");

        copyPrefToJSON("pref_start", setting , jo, "1");
        copyPrefToJSON("pref_end", setting , jo, "20");

        // The default set for pref_progress_status is built lazily on the first call and reused
        // after that. It holds the single value "2".
        if(progressStatusDefaultVal == null) {
            progressStatusDefaultVal = new HashSet<>();
            progressStatusDefaultVal.add("2");
        }
        copyPrefToJSON("pref_table_list", setting , jo, "");
        copyPrefToJSON("pref_table_booking_list", setting , jo, "");
        copyPrefToJSON("pref_agent_list", setting , jo, "");
        copyPrefToJSON("pref_reopen_list", setting , jo, "");
        copyPrefToJSON("pref_agent_multiple", setting , jo, "");
        copyPrefToJSON("pref_pineapple_template", setting , jo, "");
        copyPrefToJSON("pref_pineapple_ratio", setting , jo, "0");

        copyPrefToJSON("pref_progress_status", setting , jo, progressStatusDefaultVal);

        copyPrefToJSON("pref_hold_fire", setting , jo, "0");
        copyPrefToJSON("pref_hold_fire_status", setting , jo, "1");
        copyPrefToJSON("pref_lock_table_status", setting , jo, "1"); // lock table status default
        copyPrefToJSON("pref_default_icon_list", setting , jo, "");

        copyPrefToJSON("pref_paid_unbookmark", setting , jo, "0");
        copyPrefToJSON("pref_delivered_unbookmark", setting , jo, "0");

        copyPrefToJSON("pref_print_table_note_on_receipt", setting , jo, "false");

        copyPrefToJSON("pref_print_price_on_receipt_2", setting , jo, "1");

        copyPrefToJSON("pref_print_promo_on_receipt", setting , jo, "0");
        copyPrefToJSON("pref_print_bill_discount", setting , jo, "0");
        copyPrefToJSON("pref_debug", setting , jo, "false");
        copyPrefToJSON("pref_order_barcode", setting , jo, "false");
        copyPrefToJSON("pref_order_slip_price_2", setting , jo, "1");
        copyPrefToJSON("pref_order_slip_parent", setting , jo, "false");
        copyPrefToJSON("pref_order_footer", setting , jo, "false");
        copyPrefToJSON("pref_order_arrange", setting , jo, "0");

        copyPrefToJSON("pref_orderslip_header", setting , jo, "");
        copyPrefToJSON("pref_orderslip_footer", setting , jo, "");
        copyPrefToJSON("pref_receipt_customize_string", setting , jo, "");
        copyPrefToJSON("pref_receipt_setmeal_prefix", setting , jo, "#");
        copyPrefToJSON("pref_order_setmeal_prefix", setting , jo, "");

        // The returned value is parsed, but the result is discarded, so this key behaves like
        // every other copied key.
        String shareMasterPrinters = copyPrefToJSON("pref_order_printer_share", setting , jo, "true");
        if (!TextUtils.isEmpty(shareMasterPrinters)) {
            Boolean.parseBoolean(shareMasterPrinters);
        }

        copyPrefToJSON("pref_catgory_master_share", setting , jo, "true");
        copyPrefToJSON("pref_order_modify_price", setting , jo, "true");
        copyPrefToJSON("pref_reopen_edit_bill", setting , jo, "true");
        copyPrefToJSON("pref_checkout_modify_quantity", setting , jo, "true");

        copyPrefToJSON("pref_print_bill_copy_allow", setting , jo, "-1");

        copyPrefToJSON("pref_order_print_cancel", setting , jo, "false");
        copyPrefToJSON("pref_order_print_transfer", setting , jo, "false");
        copyPrefToJSON("pref_order_print_waiting", setting , jo, "false");

        copyPrefToJSON("pref_order_print_cancel_location", setting , jo, "0");
        copyPrefToJSON("pref_order_print_transfer_location", setting , jo, "0");
        copyPrefToJSON("pref_order_print_waiting_location", setting , jo, "0");

        copyPrefToJSON("pref_tax_edit", setting , jo, "true");
        copyPrefToJSON("pref_order_printer_count", setting , jo, "2");
        // The printer count is read back through getOrderPrinterCount rather than the "2" default
        // above. Printer indexes are 1-based, so a count of 2 exports printers 1 and 2, each with
        // fourteen per-printer keys.
        int pCount = getOrderPrinterCount(context);
        for (int i = 1; i <= pCount; i++) {
            PrinterSetting orderPrinter = getOrderPrinter(context, i);
            copyPrefToJSON(orderPrinter.getPrefNameIP(), setting , jo, "");
            copyPrefToJSON(orderPrinter.getPrefNameNoOfCol(), setting , jo, PrinterSetting.DEFAULT_COL);
            copyPrefToJSON(orderPrinter.getPrefNameEnglishOnly(), setting , jo, PrinterSetting.DEFAULT_ENGLISH_ONLY);
            copyPrefToJSON(orderPrinter.getPrefNameNoOfCopy(), setting , jo, PrinterSetting.DEFAULT_COPY);
            copyPrefToJSON(orderPrinter.getPrefNameDelay(), setting , jo, PrinterSetting.DEFAULT_DELAY);
            copyPrefToJSON(orderPrinter.getPrefNamePort(), setting , jo, PrinterSetting.DEFAULT_PORT);
            copyPrefToJSON(orderPrinter.getPrefNameLocation(), setting , jo, PrinterSetting.DEFAULT_LOCATION);
            copyPrefToJSON(orderPrinter.getPrefNameType(), setting , jo, PrinterSetting.DEFAULT_TYPE);
            copyPrefToJSON(orderPrinter.getPrefNameOrderMode(), setting , jo, PrinterSetting.DEFAULT_ORDER_MODE);
            copyPrefToJSON(orderPrinter.getPrefNameBuzzer(), setting , jo, PrinterSetting.DEFAULT_BUZZER);
            copyPrefToJSON(orderPrinter.getPrefNameGroupDish(), setting , jo, PrinterSetting.DEFAULT_GROUP_DISH);
            copyPrefToJSON(orderPrinter.getPrefNameCategory(), setting , jo, PrinterSetting.DEFAULT_CATEGORY);
            copyPrefToJSON(orderPrinter.getPrefNameSpecial(), setting , jo, PrinterSetting.DEFAULT_SPECIAL);
            copyPrefToJSON(orderPrinter.getprefNameEnableDisable(), setting , jo, PrinterSetting.DEFAULT_Enable_Disable);
        }

        copyPrefToJSON("pref_various_item_tax", setting , jo, "0");

        copyPrefToJSON("pref_tax_before_name", setting , jo, "");

        copyPrefToJSON("pref_tax_before_percentage", setting , jo, "0");

        copyPrefToJSON("pref_tax1_name", setting , jo, "TAX");
        copyPrefToJSON("pref_tax1_percentage", setting , jo, "10");

        copyPrefToJSON("pref_tax2_name", setting , jo, "");
        copyPrefToJSON("pref_tax2_percentage", setting , jo, "0");
        copyPrefToJSON("pref_tax2_include_before", setting , jo, "false");
        copyPrefToJSON("pref_currency_rounding", setting , jo, "0");
        copyPrefToJSON("pref_discount_name", setting , jo, "Discount");
        copyPrefToJSON("pref_complimentary_name", setting , jo, "Complimentary");
        copyPrefToJSON("pref_discount_name_type1", setting , jo, "Residence Disc");
        copyPrefToJSON("pref_discount_name_type2", setting , jo, "Employee Disc");
        copyPrefToJSON("pref_receipt_printers_share", setting , jo, "true");
        copyPrefToJSON("pref_receipt_printing_type", setting , jo, "false");
        copyPrefToJSON("pref_receipt_printer_save", setting , jo, "false");
        copyPrefToJSON("pref_order_display", setting , jo, "false");
        copyPrefToJSON("pref_auto_combine_item", setting , jo, "true");
        // The paid-printer and receipt-printer keys and the three cash-related keys are exported
        // only when receipt printer sharing is on. Otherwise they are absent from jo entirely
        // rather than set to defaults.
        if (getReceiptPrintersShare(context)) {
            PrinterSetting paidPrinter = getPaidPrinter(context);
            copyPrefToJSON(paidPrinter.getPrefNameIP(), setting , jo, "");
            copyPrefToJSON(paidPrinter.getPrefNameNoOfCol(), setting , jo, PrinterSetting.DEFAULT_COL);
            copyPrefToJSON(paidPrinter.getPrefNameEnglishOnly(), setting , jo, PrinterSetting.DEFAULT_ENGLISH_ONLY);
            copyPrefToJSON(paidPrinter.getPrefNameNoOfCopy(), setting , jo, PrinterSetting.DEFAULT_COPY);
            copyPrefToJSON(paidPrinter.getPrefNamePort(), setting , jo, PrinterSetting.DEFAULT_PORT);
            copyPrefToJSON(paidPrinter.getPrefNameDelay(), setting , jo, PrinterSetting.DEFAULT_DELAY);
            copyPrefToJSON(paidPrinter.getPrefNameLocation(), setting , jo, PrinterSetting.DEFAULT_LOCATION);
            copyPrefToJSON(paidPrinter.getPrefNameType(), setting , jo, PrinterSetting.DEFAULT_TYPE);
            copyPrefToJSON(paidPrinter.getPrefNameOrderMode(), setting , jo, PrinterSetting.DEFAULT_ORDER_MODE);
            copyPrefToJSON(paidPrinter.getPrefNameSpecial(), setting , jo, PrinterSetting.DEFAULT_SPECIAL);

            PrinterSetting receiptPrinter = getReceiptPrinter(context);
            copyPrefToJSON(receiptPrinter.getPrefNameIP(), setting , jo, "");
            copyPrefToJSON(receiptPrinter.getPrefNameNoOfCol(), setting , jo, PrinterSetting.DEFAULT_COL);
            copyPrefToJSON(receiptPrinter.getPrefNameEnglishOnly(), setting , jo, PrinterSetting.DEFAULT_ENGLISH_ONLY);
            copyPrefToJSON(receiptPrinter.getPrefNameNoOfCopy(), setting , jo, PrinterSetting.DEFAULT_COPY);
            copyPrefToJSON(receiptPrinter.getPrefNamePort(), setting , jo, PrinterSetting.DEFAULT_PORT);
            copyPrefToJSON(receiptPrinter.getPrefNameDelay(), setting , jo, PrinterSetting.DEFAULT_DELAY);
            copyPrefToJSON(receiptPrinter.getPrefNameLocation(), setting , jo, PrinterSetting.DEFAULT_LOCATION);
            copyPrefToJSON(receiptPrinter.getPrefNameType(), setting , jo, PrinterSetting.DEFAULT_TYPE);
            copyPrefToJSON(receiptPrinter.getPrefNameOrderMode(), setting , jo, PrinterSetting.DEFAULT_ORDER_MODE);
            copyPrefToJSON(receiptPrinter.getPrefNameSpecial(), setting , jo, PrinterSetting.DEFAULT_SPECIAL);

            copyPrefToJSON("pref_paidprinter_print_paid", setting , jo, "true");
            copyPrefToJSON("pref_paidprinter_quick_paid", setting , jo, "false");
            copyPrefToJSON("pref_usb_cashbox", setting , jo, "");
        }

        copyPrefToJSON("pref_user_list", setting , jo, "");
        copyPrefToJSON("pref_payment_array", setting , jo, "");

        copyPrefToJSON("pref_catgory_master_list", setting , jo, "");

        // userPlan is stored as a JSON string, not a nested object, and only when the export is
        // non-empty.
        String userPlan = MyPlan.exportJSONString(context);
        if (!TextUtils.isEmpty(userPlan)) {
            try {
                jo.put("userPlan", userPlan);
            } catch (JSONException e) {
            }
        }
        try {
            // Table status is added only when a DishManager instance exists. A put failure is
            // ignored.
            if (DishManager.getInstance() != null) jo.put("pref_table_status", DishManager.getInstance().getHashTableStatus());
        } catch (JSONException e) {
        }

        copyPrefToJSON("pref_printing_copy", setting , jo, "1");
        copyPrefToJSON("pref_pricename_printer", setting , jo, "o1");
        copyPrefToJSON("pref_so_preview_bill", setting , jo, "false");

        copyPrefToJSON("pref_so_print_bill", setting , jo, "false");
        copyPrefToJSON("pref_so_show_currency", setting , jo, "false");
        copyPrefToJSON("pref_so_final_confirm", setting , jo, "false");

        copyPrefToJSON("pref_so_reset_order_list", setting , jo, "false");
        copyPrefToJSON("pref_so_footnote", setting , jo, "");
        copyPrefToJSON("pref_so_res_logo", setting , jo, "");
        copyPrefToJSON("pref_so_advertisement", setting , jo, "");

        copyPrefToJSON("pref_receipt_show_order_no_top", setting , jo, "false");

        copyPrefToJSON("pref_receipt_show_modifier", setting , jo, "false");

        copyPrefToJSON("pref_declaration_type", setting , jo, "10");

        // DEFAULT_QUEUE_NO_OF_DIGITS is a public non-final static. Any change to it alters the
        // exported default.
        copyPrefToJSON("pref_queue_digit_no", setting , jo, DEFAULT_QUEUE_NO_OF_DIGITS);

        copyPrefToJSON("pref_receipt_arrange", setting , jo, "1");
        copyPrefToJSON("pref_receipt_item_tax", setting , jo, "0");
        copyPrefToJSON("pref_queue_no_offset", setting , jo, "0");

        copyPrefToJSON("pref_receipt_show_order_with_zero_value", setting , jo, "false");

        copyPrefToJSON("pref_online_http_endpoint", setting , jo, "");
        // pref_online_auto is copied twice. The second copy writes the same key again.
        copyPrefToJSON("pref_online_auto", setting , jo, "");
        copyPrefToJSON("pref_online_ordering", setting , jo, "");
        copyPrefToJSON("pref_online_auto", setting , jo, "");
        copyPrefToJSON("pref_online_auto_msg", setting , jo, "");
        copyPrefToJSON("pref_sms_mobile_no", setting , jo, "");

        copyPrefToJSON("pref_lazada", setting , jo, "");

        // integration settings are copied only when they have been stored
        for (String pref : com.welnetia.sdk.CRM.Cedele.Pref.getPrefNames()) {
            if (setting.contains(pref)) {
                copyPrefToJSON(pref, setting, jo, "");
            }
        }

        for (String pref : com.welnetia.sdk.CRM.Lighthouse.Pref.getPrefNames()) {
            if (setting.contains(pref)) {
                copyPrefToJSON(pref, setting, jo, "");
            }
        }

        for (String pref : com.welnetia.sdk.CRM.Eber.Pref.getPrefNames()) {
            if (setting.contains(pref)) {
                copyPrefToJSON(pref, setting, jo, "");
            }
        }

        for (String pref : com.welnetia.sdk.CRM.Advocado.Pref.getPrefNames()) {
            if (setting.contains(pref)) {
                copyPrefToJSON(pref, setting, jo, "");
            }
        }

        for (String pref : com.welnetia.sdk.CRM.Pineapple.Pref.getPrefNames()) {
            if (setting.contains(pref)) {
                copyPrefToJSON(pref, setting, jo, "");
            }
        }

        for (String pref : com.welnetia.sdk.payment.grab.Pref.getPrefNames()) {
            if (setting.contains(pref)) {
                copyPrefToJSON(pref, setting, jo, "");
            }
        }

        return jo;
    }

    /**
     * Always false, whatever the context.
     */
    public static boolean canEditInventoryTransactionDateTime(Context context) {
        return false;
    }

    /**
     * Fixed at 6 decimal places for inventory values, compared with 4 for getDecimalPlaces.
     */
    public static int getInventoryDecimalPlaces() {
        return 6;
    }

    /**
     * 8 * 1024 = 8192 bytes.
     */
    public static int getNetworkBufferSize() {
        return 8 * 1024;
    }

    public static int getFileBufferWriteSize() {
        return 8 * 1024;
    }

    public static int getNetworkBufferWriteSize() {
        return 8 * 1024;
    }

    /**
     * This is a fixed port. The context argument is not used.
     */
    public static int getSocketInputPort(Context context) {
        return 2050;
    }

    /**
     * This is a fixed port, two above the input port. The context argument is not used.
     */
    public static int getSocketOutputPort(Context context) {
        return 2052;
    }

    /**
     * 10 * 1000 = 10000, which reads as milliseconds alongside the other timeout values.
     */
    public static int getNetworkTimeout() {
        return 10 * 1000;
    }

    /**
     * 3 * 5000 = 15000. Despite the name, this returns a single product, not a retry count.
     */
    public static int getNetworkRetry() {
        return 3 * 5000;
    }

    /**
     * 3 * 1000 = 3000.
     */
    public static int getNetworkCheckHostTimeout() {
        return 3 * 1000;
    }
    public static int getNetworkRestart() {
        return 5000;
    }
    public static int getNetworkRestartTimeout() {
        return 10 * 1000;
    }

    /**
     * Returned as a String, not an int.
     */
    public static String getSyncLimit() {
        return "10"; // number of records to be sync at a time
    }
    public static boolean isSupportGMS() {
        return true;
    }

    public static int getDecimalPlaces() {
        return 4;
    }

    public static boolean getAutoCollapseSetMeal() {
        return false;
    }

    /**
     * Always 0, whatever the context.
     */
    public static int getItemDiscountGroup(Context context) {
        return 0;
    }
    public static String DEFAULT_QUEUE_NO_OF_DIGITS = "4";
    /**
     * Package-private and unsynchronized. It is filled on the first getPref call.
     */
    static Set<String> progressStatusDefaultVal;
}
