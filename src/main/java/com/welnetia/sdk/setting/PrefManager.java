/*
 * Keeps the app's settings in Android SharedPreferences, mostly the file
 * "com.peldetia.android_preferences" opened in MODE_MULTI_PROCESS. Static getters read one key
 * with a default, and setters write one key and commit synchronously. A constructed instance
 * registers as change listener, and every change then reruns init. init refreshes the static
 * client, debug, device and role caches, creates a missing device id and master password, rebuilds
 * the table array and migrates report and payment settings. Many values are text parsed on read,
 * so each key must keep the write type its getter expects. getPref and setPref move a chosen
 * subset of settings to and from a JSONObject.
 */
package com.welnetia.sdk.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.CRM.Cedele.Pref;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.HTMLWriter;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.DiscountGroup;
import com.welnetia.sdk.data.Employee;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.helper.FileHelper;
import com.welnetia.sdk.network.Utils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances exist only to listen for changes: every accessor is static, and the one instance field
 * is the Context used by register and unRegister. Without a registered instance, the static caches
 * change only when a setter assigns them directly or when setDefaultValues is called.
 */
public class PrefManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = "PrefManager";
    /**
     * Cached copy of the text flag pref_debug, refreshed by every init. setDebug updates it
     * together with the stored value; setDebugTemp changes only this copy, and the next init
     * overwrites it.
     */
    private static boolean debug = false;
    /**
     * Device group name cached by init from pref_role, which defaults to the device id; getRole
     * also falls back to the device id when this is empty.
     */
    private static String deviceRole = null;

    /**
     * Start of the current shift in epoch milliseconds, cached by getOpeningTimeOfTheDay from the
     * shift manager. -1 means not fetched, and resetShiftTime sets it back to -1 so the next shift
     * query asks again.
     */
    private static long lastShiftStartTime = -1;

    /**
     * Package versionCode captured by the constructor, or -1 when the package lookup throws; it
     * stays 0 until a PrefManager has been constructed.
     */
    static int appVerCode;

    /**
     * Lazy cache for getAppFirstInstallTime: -1 means not looked up yet, and 0 means the lookup
     * ran but produced no time.
     */
    static long firstInstallTime = -1;
    /**
     * Start of the business day as last computed by getOpeningTimeOfTheDay. It is 0 until that
     * method first runs, and getCutOffTimeCache reads it without recomputing.
     */
    static long lastOpenDailyTime;

    /**
     * True only when the last init saw both pref_network and pref_client set. isClient and
     * getMenuVer read this cached value, not the stored flags.
     */
    private static boolean client = false;
    /**
     * getDeviceName treats a stored name equal to this text, like an empty one, as unset and
     * replaces it with the system device name.
     */
    private static String DEFAULT_DEVICE_NAME = "Device";
    /**
     * Default returned by getOutletName and exported by getPref when pref_outlet_name is absent.
     */
    private static String DEFAULT_OUTLET_NAME = "Outlet";
    /**
     * Cached device id from pref_device. init creates and stores a random UUID when it is missing;
     * setDevice, resetDevice and resetUUID assign it directly.
     */
    private static String device;

    /**
     * Epoch-millisecond cutoff; getAppInstallVersionCode compares the first install time against
     * the same literal value.
     */
    static final long APP_TIME_1 = 1596988800000L;

    public static final String CURRENCY_SYMBOL_DEFAULT = "$";
    public static final int MAX_KEYWORD_LIMIT = 3;
    /**
     * The product is computed in int arithmetic before widening to long: 24 * 7 * 60 * 60 * 1000 =
     * 604,800,000. That is below Integer.MAX_VALUE, so no overflow occurs.
     */
    static final public long DEFAULT_DELETE_TRANSACTION_INTERVAL = 24 * 7 * 60 * 60 * 1000; // 7 days
    /**
     * One second in milliseconds. getCheckDoubleClickInterval writes the same 1000 when it
     * migrates an enabled double-click check.
     */
    static final public long DEFAULT_CLICK_INTERVAL = 1000; //1 sec
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, also computed in int range before widening.
     */
    static final public long DEFAULT_CLIENT_CHECK_INVENTORY = 24 * 60 * 60 * 1000; //24H

    /**
     * Key of a comma-separated chat id list, split by getBlackListChatId and removed by resetUUID.
     */
    static final String black_list_chat_id = "black_list_chat_id";

    /**
     * Stored key names. The string value, not the field name, is what lands in the file:
     * pref_receipt_closed_bill below stores under "pref_receipt_closed". Many accessors repeat the
     * literal instead of using these fields, so a renamed key has to change in both places.
     */
    static final String pref_role = "pref_role";
    static final String pref_end = "pref_end";
    static final String pref_outlet_name = "pref_outlet_name";
    static final String pref_device_name = "pref_device_name";
    static final String pref_manual_controller = "pref_manual_controller";
    static final String pref_enable_dark_mode = "pref_enable_dark_mode";
    static final String pref_client = "pref_client";
    static final String pref_master_password = "pref_master_password";
    static final String pref_network = "pref_network";
    static final String pref_network_timeout = "pref_network_timeout";
    static final String pref_network_retry = "pref_network_retry";
    static final String pref_client_sync_time = "pref_client_sync_time";
    static final String pref_build_in_client = "pref_build_in_client";
    static final String pref_category_list_ = "pref_category_list_";
    static final String pref_browse_view = "pref_browse_view";
    static final String pref_ask_table = "pref_ask_table";
    static final String pref_auto_combine_item = "pref_auto_combine_item";
    static final String pref_auto_close_zero_dollar_order = "pref_auto_close_zero_dollar_order";
    static final String pref_booking_welcome = "pref_booking_welcome";
    static final String pref_booking_columns = "pref_booking_columns";
    static final String pref_booking_rows = "pref_booking_rows";
    static final String pref_booking_queue_template = "pref_booking_queue_template";
    static final String pref_booking_table_template = "pref_booking_table_template";
    static final String pref_booking_printer = "pref_booking_printer";
    static final String pref_booking_printing_copies = "pref_booking_printing_copies";
    static final String pref_agent_list = "pref_agent_list";
    static final String pref_agent_multiple = "pref_agent_multiple";
    static final String pref_number_format = "pref_number_format";
    static final String pref_locale_number_format = "pref_locale_number_format";
    static final String pref_online_payment = "pref_online_payment";
    static final String pref_group_order_with_same_table = "pref_group_order_with_same_table";
    static final String pref_debug = "pref_debug";
    static final String pref_order_slip_parent = "pref_order_slip_parent";
    static final String pref_order_printer_count = "pref_order_printer_count";
    static final String pref_order_printer_share = "pref_order_printer_share";
    static final String pref_order_barcode = "pref_order_barcode";
    static final String pref_order_slip_price = "pref_order_slip_price";
    static final String pref_order_slip_price_2 = "pref_order_slip_price_2";
    static final String pref_order_arrange = "pref_order_arrange";
    static final String pref_order_no = "pref_order_no";
    static final String pref_order_setmeal_prefix = "pref_order_setmeal_prefix";
    static final String pref_order_display = "pref_order_display";
    static final String pref_order_footer = "pref_order_footer";
    static final String pref_receipt_item_tax = "pref_receipt_item_tax";
    static final String pref_receipt_header = "pref_receipt_header";
    static final String pref_receipt_footer = "pref_receipt_footer";
    static final String pref_receipt_table = "pref_receipt_table";
    static final String pref_receipt_table_pax_font_size = "pref_receipt_table_pax_font_size";
    static final String pref_receipt_waiter = "pref_receipt_waiter";
    static final String pref_receipt_cashier = "pref_receipt_cashier";
    static final String pref_receipt_pax = "pref_receipt_pax";
    static final String pref_receipt_no = "pref_receipt_no";
    static final String pref_receipt_setmeal_prefix = "pref_receipt_setmeal_prefix";
    /**
     * Stored under "pref_receipt_closed", the literal that getReceiptClosedBill, setPref and
     * getPref use.
     */
    static final String pref_receipt_closed_bill = "pref_receipt_closed";
    static final String pref_receipt_pending_bill = "pref_receipt_pending";
    static final String pref_receipt_arrangement = "pref_receipt_arrange";
    static final String pref_receipt_logo = "pref_receipt_logo";
    static final String pref_receipt_discount = "pref_receipt_discount";
    static final String pref_receipt_customize_string = "pref_receipt_customize_string";
    static final String pref_default_icon_list = "pref_default_icon_list";
    static final String pref_lazada = "pref_lazada";

    static final String pref_receipt_printers_share = "pref_receipt_printers_share";

    static final String pref_receipt_printing_type = "pref_receipt_printing_type";
    static final String pref_receipt_printer_save = "pref_receipt_printer_save";
    static final String pref_printing_copy = "pref_printing_copy";
    static final String pref_printer_address = "pref_printer_address";
    static final String pref_printer_name = "pref_printer_name";
    static final String pref_receipt_show_modifier = "pref_receipt_show_modifier";
    static final String pref_receipt_show_order_no_top = "pref_receipt_show_order_no_top";
    static final String pref_receipt_show_order_with_zero_value = "pref_receipt_show_order_with_zero_value";
    /**
     * Unlike the final keys around it, this key and the other non-final String keys below can be
     * reassigned at run time, and their accessors use whatever value the field holds at the call.
     */
    static String pref_online_language = "pref_online_language";
    static final String pref_email_forward = "pref_email_forward";
    static final String pref_order_print_waiting = "pref_order_print_waiting";
    static final String pref_order_print_waiting_location = "pref_order_print_waiting_location";
    static final String pref_order_print_cancel = "pref_order_print_cancel";
    static final String pref_order_print_cancel_location = "pref_order_print_cancel_location";
    static final String pref_order_print_transfer = "pref_order_print_transfer";
    static final String pref_order_print_transfer_location = "pref_order_print_transfer_location";


    static final String pref_orderslip_header = "pref_orderslip_header";
    static final String pref_orderslip_footer = "pref_orderslip_footer";
    static final String pref_qrcode_header = "pref_qrcode_header";
    static final String pref_queue_display = "pref_queue_display";
    static final String pref_queue_display_mode = "pref_queue_display_mode";
    static final String pref_queue_no_offset = "pref_queue_no_offset";
    static final String pref_queue_digit_no = "pref_queue_digit_no";

    static final String pref_lock_network = "pref_lock_network";
    static final String pref_lock_table_status = "pref_lock_table_status";
    static final String pref_menu_backup = "pref_menu_backup";
    /**
     * Public and non-final. setMenuCloudVer and resetUUID use the field's current value as the key
     * for the cloud menu update time.
     */
    public static String pref_menu_cloud_update = "pref_menu_cloud_update";
    /**
     * Key of the native int cloud menu version; getMenuCloudVer falls back to the local menu
     * version while this key is absent.
     */
    public static String pref_menu_cloud_ver = "pref_menu_cloud_ver";
    /**
     * Key of the native int local menu version, read by getMenuVer and written by both setMenuVer
     * overloads.
     */
    public static final String pref_menu_ver = "pref_menu_ver";
    static final String pref_menu_cloud_last_sync_time = "pref_menu_cloud_last_sync_time";
    static final String pref_menu_publish = "pref_menu_publish";
    static final String pref_menu_lock = "pref_menu_lock";
    static final String pref_menu_lock_detail = "pref_menu_lock_detail";
    static final String pref_menu_update = "pref_menu_update";
    static final String pref_menu_cloud_auto_sync = "pref_menu_cloud_auto_sync";
    static final String pref_category_name_ = "pref_category_name_";

    static final String pref_is_discount_by_value = "pref_is_discount_by_value";
    static final String pref_item_diff_price_merge_to_one = "pref_item_diff_price_merge_to_one";
    static final String pref_pineapple_ratio = "pref_pineapple_ratio";
    static final String pref_pineapple_template = "pref_pineapple_template";
    static final String pref_hold_fire = "pref_hold_fire";
    static final String pref_device_hold_fire_time = "pref_device_hold_fire_time";
    static final String pref_default_hold_fire_status = "pref_hold_fire_status";
    static final String pref_new_transaction = "pref_new_transaction";
    static final String pref_reopen_list = "pref_reopen_list";
    static final String pref_reopen_edit_bill = "pref_reopen_edit_bill";
    static final String pref_batter_level = "pref_batter_level";
    static final String pref_battery_optimization = "pref_battery_opt";
    static final String pref_controller_ip = "pref_controller_ip";
    static final String pref_force_exit_when_change = "pref_force_exit_when_change";
    public static final String pref_last_lock_report = "pref_last_lock_report";
    static final String pref_check_double_click = "pref_check_double_click";
    static final String pref_check_double_click_interval = "pref_check_double_click_interval";
    public static final String pref_print_bill_copy_allow = "pref_print_bill_copy_allow";
    static final String pref_print_bill_discount = "pref_print_bill_discount";
    static final String pref_print_price_on_receipt = "pref_print_price_on_receipt";
    static final String pref_print_price_on_receipt_2 = "pref_print_price_on_receipt_2";

    static final String pref_quick_show_price = "pref_quick_show_price";
    static final String pref_quick_show_price_name = "pref_quick_show_price_name";
    static final String pref_quick_show_table = "pref_quick_show_table";

    static final String pref_print_table_note_on_receipt = "pref_print_table_note_on_receipt";
    static final String pref_print_pax_on_receipt = "pref_print_pax_on_receipt";
    static final String pref_print_delivered_on_receipt = "pref_print_delivered_on_receipt";
    static final String pref_declaration_type = "pref_declaration_type";

    static final String pref_auto_backup_name = "pref_auto_backup_name";
    static final String pref_auto_backup_date = "pref_auto_backup_date";
    static final String pref_auto_backup_filename = "pref_auto_backup_filename";
    static final String pref_is_restore_from_backup = "pref_is_restore_from_backup";
    static final String pref_clear_password = "pref_clear_password";
    static final String pref_auto_clean = "pref_auto_clean";
    static final String pref_is_app_crash = "pref_is_app_crash";

    static final String pref_new_Home_screen__mode = "pref_new_Home_screen__mode";
    static final String pref_print_promo_on_receipt = "pref_print_promo_on_receipt";

    static final String pref_barcode_mode = "pref_barcode_mode";
    static final String pref_barcode_correct_missing_first_char = "pref_barcode_correct_missing_first_char";
    public static final String pref_peak_period = "pref_peak_period";
    static final String pref_inhouse_order_unbookmark = "pref_inhouse_order_unbookmark";
    static final String pref_delivered_unbookmark = "pref_delivered_unbookmark";
    static final String pref_paid_unbookmark = "pref_paid_unbookmark";

    static final String pref_bookmark_alert = "pref_bookmark_alert";
    static final String pref_bookmark_navigate_screen = "pref_bookmark_navigate_screen";
    static final String pref_bookmark_navigation_bar = "pref_bookmark_navigation_bar";
    static final String pref_bookmark_none = "pref_bookmark_none";
    static final String pref_bookmark_notice = "pref_bookmark_notice";
    static final String pref_bookmark_sort_by_date = "pref_bookmark_sort_by_date";
    static final String pref_bookmark_sort_by_method = "pref_bookmark_sort_by_method";
    static final String pref_bookmark_tag = "pref_bookmark_tag";

    static final String pref_auto_backup_type = "pref_auto_backup_type";
    static final String pref_auto_backup_noti_time = "pref_auto_backup_noti_time";
    static final String pref_data_backup_folder = "pref_data_backup_folder";
    static final String pref_data_auto_backup = "pref_data_auto_backup";
    static final String pref_cloud_mode = "pref_cloud_mode";
    static final String pref_cloud_backup_limit = "pref_cloud_backup_limit";
    static final String pref_data_last_backup_time = "pref_data_last_backup_time";
    /**
     * Prefix only: getReportSetting and setReportSetting append a report name to it, so each
     * report has its own native boolean key.
     */
    static final String pref_report_setting = "pref_report_setting_";
    static final String pref_report_shift = "pref_report_shift";
    static final String pref_report_pending_remove = "pref_report_pending_remove";
    static final String pref_report_cancel_remove = "pref_report_cancel_remove";
    /**
     * Value is "pref_report_settlement". init writes it once, while it is absent, as the opposite
     * of the shift-report flag.
     */
    static final String pref_report_auto_settlement = "pref_report_settlement";
    static final String pref_report_javascript = "pref_report_javascript";
    static final String pref_collapse_set_meal = "pref_collapse_set_meal";

    static final String pref_order_station_view = "pref_order_station_view";
    static final String pref_order_station_show_confirmation_paid = "pref_order_station_show_confirmation_paid";
    static final String pref_progress_template_order = "pref_progress_template_order";
    static final String pref_progress_template_table = "pref_progress_template_table";
    static final String pref_quick_order_item_size = "pref_quick_order_item_size";
    static final String pref_quick_order_show_confirmation_paid = "pref_quick_order_show_confirmation_paid";

    static final String pref_progress_show_status = "pref_progress_show_status";
    static final String pref_progress_station_expand_collapse = "pref_progress_station_expand_collapse";
    static final String pref_progress_station_filter_date_time = "pref_progress_station_filter_date_time";

    static final String pref_firebase_message_token = "pref_firebase_message_token";
    static final String pref_cashier_open = "pref_cashier_open";
    static final String pref_progress_status = "pref_progress_status";
    static final String pref_noti_order_type = "pref_noti_order_type";
    static final String pref_noti_order_table = "pref_noti_order_table";
    static final String pref_noti_order_launcher = "pref_noti_order_launcher";
    static final String pref_noti_order_prepare_station = "pref_noti_order_prepare_station";
    static final String pref_noti_order_long_template_1 = "pref_noti_order_long_template_1";
    static final String pref_noti_order_long_template_2 = "pref_noti_order_long_template_2";
    static final String pref_noti_order_short_template_1 = "pref_noti_order_short_template_1";
    static final String pref_noti_order_short_template_2 = "pref_noti_order_short_template_2";
    static final String pref_noti_order_voice_configuration = "pref_noti_order_voice_configuration";
    static final String pref_noti_order_voice_template_1 = "pref_noti_order_voice_template_1";
    static final String pref_noti_order_voice_template_2 = "pref_noti_order_voice_template_2";
    static final String pref_noti_order_voice_template_3 = "pref_noti_order_voice_template_3";
    static String pref_online_transfer_table = "pref_online_transfer_table";
    static String pref_online_remarks = "pref_online_remarks";
    static String pref_online_operation = "pref_online_operation";
    static final String pref_kiosk_main_image = "pref_kiosk_main_image";
    static final String pref_order_modify_price = "pref_order_modify_price";
    static final String pref_checkout_modify_quantity = "pref_checkout_modify_quantity";
    static final String pref_checkout_add_memberships = "pref_checkout_add_memberships";
    static final String pref_checkout_preview_bill = "pref_checkout_preview_bill";

    static final String pref_online_http_endpoint = "pref_online_http_endpoint";

    static final String pref_lock_network_config = "pref_lock_network_config";
    static final String pref_reverify = "pref_reverify";
    static final String pref_last_deleted_transaction_timestamp = "pref_last_deleted_transaction_timestamp";
    static final String pref_quick_item_acess_buttons = "pref_quick_item_acess_buttons";
    static final String pref_pricename_printer = "pref_pricename_printer";
    static final String pref_customer_display_terminal = "pref_customer_display_terminal";
    static final String pref_progress_contrast = "pref_progress_contrast";
    static final String pref_remove_bookmark_paid_order_collected_time = "pref_remove_bookmark_paid_order_collected_time";

    // auto logout
    static final String pref_auto_logout_time = "pref_auto_log_out_time";

    static final String pref_online_side_menu = "pref_online_side_menu";
    static final String pref_online_ordering = "pref_online_ordering";
    static final String pref_online_social = "pref_online_social";
    static final String pref_online_max_order = "pref_online_max_order";
    /**
     * Both category master keys use the spelling "pref_catgory_...", which the accessors, setPref
     * and getPref also use.
     */
    public static final String pref_category_master_list = "pref_catgory_master_list";
    public static final String pref_category_master_share = "pref_catgory_master_share";
    static String pref_online_waiter = "pref_online_waiter";
    static final String pref_online_publish_mode = "pref_online_publish_mode";
    /**
     * Kept as text because getQueueDigitNo reads pref_queue_digit_no with getString and parses it;
     * getPref also exports this as the default.
     */
    public static String DEFAULT_QUEUE_NO_OF_DIGITS = "4";//Queue Number Digit 4 digit
    /**
     * Step returned by getSetupStep when pref_setup_step has never been written.
     */
    public static final int DEFAULT_SETUP_ID = 10;
    /**
     * Setup step value kept next to DEFAULT_SETUP_ID; setSetupSteps stores whatever step callers
     * pass.
     */
    public static final int SETUP_ID_COMPLETE = 50;
    public static final boolean TUTORIAL_DISABLE = true;

    static final String pref_quick_add = "pref_quick_add";
    static final String pref_quick_advance_view_switch = "pref_quick_advance_view_switch";
    /**
     * These quick-order keys have no pref_ prefix, and the accessors use the same bare strings
     * such as "quick_search".
     */
    static final String pref_quick_search = "quick_search";
    static final String pref_quick_filter = "quick_filter";
    static final String pref_quick_back = "quick_back";
    static final String pref_quick_take_away = "quick_take_away";
    static final String pref_quick_save_order = "quick_save";
    static final String pref_quick_checkout_order = "quick_checkout";
    static final String pref_quick_member = "quick_member";
    static final String pref_quick_barcode = "quick_barcode";
    static final String pref_quick_floating_button = "quick_floating_button";
    static final String pref_quick_barcode_printer = "pref_quick_barcode_printer";
    static final String pref_quick_discount_1 = "pref_quick_discount_1";
    static final String pref_quick_discount_2 = "pref_quick_discount_2";
    static final String pref_quick_order_auto_save = "pref_quick_order_auto_save";
    static final String pref_quick_order_price_filter = "pref_quick_order_price_filter";
    /**
     * The value ends with a space. getQuickOrderCustomizationView and its setter use the identical
     * literal, so the stored key contains that trailing space.
     */
    static final String pref_quick_order_customization_view = "pref_quick_order_customization_view ";
    static final String pref_quick_order_setmal_view = "pref_quick_order_setmal_view";
    static final String pref_quick_order_float_x = "quick_posX";
    static final String pref_quick_order_float_y = "quick_posY";
    static final String pref_quick_payment_switch = "pref_quick_payment_switch";
    static final String pref_quick_printer_switch = "pref_quick_printer_switch";
    static final String pref_quick_paid_view_switch = "pref_quick_paid_view_switch";
    static final String pref_quick_pending_view_switch = "pref_quick_pending_view_switch";
    static final String pref_quick_tableview_switch = "pref_quick_tableview_switch";

    static final String pref_paidprinter_print_paid = "pref_paidprinter_print_paid";
    static final String pref_paidprinter_quick_paid = "pref_paidprinter_quick_paid";
    static final String pref_fb_enable = "pref_fb_enable";
    static final String pref_fb_display = "pref_fb_display";
    static final String pref_fb_username = "pref_fb_username";
    static final String pref_fb_userid = "pref_fb_userid";
    static final String pref_master_menu_controller = "pref_master_menu_controller";
    static final String pref_quick_view = "pref_quick_view";
    static final String pref_department_mode = "pref_department_mode";
    static final String pref_department_custom_select = "pref_department_custom_select";
    static String pref_online_preprocess = "pref_online_preprocess";
    static String pref_online_verification = "pref_online_verification";
    static final String pref_curreny_symbol = "pref_curreny_symbol";
    static String pref_online_out_of_stock = "pref_online_out_of_stock";
    static final String pref_online_enable = "pref_online_enable";
    static String pref_online_menu = "pref_online_menu";
    static final String pref_online_start_time = "pref_online_start_time";
    static final String pref_online_end_time = "pref_online_end_time";
    static final String pref_online_auto = "pref_online_auto";
    static String pref_online_check_order = "pref_online_check_order";
    static String pref_online_check_bill = "pref_online_check_bill";
    static String pref_online_preorder = "pref_online_preorder";
    static String pref_online_takeaway = "pref_online_takeaway";

    static final String pref_online_auto_modifier = "pref_online_auto_opt";
    static final String pref_online_auto_order = "pref_online_auto_2";
    static final String pref_online_auto_msg = "pref_online_auto_msg";
    static final String pref_online_bookmark = "pref_online_bookmark";
    static final String pref_online_ordering_options = "pref_online_ordering_options";
    static final String pref_online_print_message = "pref_online_print_message";
    static final String pref_online_print_receipt = "pref_online_print_receipt";
    static final String pref_online_print_receipt_pending = "pref_online_print_receipt_pending";


    static final String pref_open_hour = "pref_open_hour";
    static final String pref_open_min = "pref_open_min";

    static final String pref_device = "pref_device";
    static final String pref_autostart_welnetia = "pref_autostart_foddzaps";

    static String pref_foodpanda_notification = "pref_foodpanda_notification";
    static String pref_grabfood_notification = "pref_grabfood_notification";

    static String pref_gpay_offline = "pref_gpay_offline";
    static String pref_qr_offline = "pref_qr_offline";
    static String pref_foodpanda_offline = "pref_foodpanda_offline";
    static String pref_grabfood_offline = "pref_grabfood_offline";

    static String pref_foodpanda_menu = "pref_foodpanda_menu";
    static String pref_grabfood_menu = "pref_grabfood_menu";

    static String pref_foodpanda_status = "pref_foodpanda_status";
    static String pref_grabfood_status = "pref_grabfood_status";

    static String pref_online_botty_transaction = "pref_online_botty_transaction";
    static String pref_online_welnetia_transaction = "pref_online_welnetia_transaction";

    static String pref_online_botty_success = "pref_online_botty_success";
    static String pref_online_welnetia_success = "pref_online_welnetia_success";

    static String pref_online_cashier = "pref_online_cashier";


    static String pref_offline_status = "pref_offline_status";
    static String pref_offline_msg = "pref_offline_msg";
    static String pref_online_expired_time = "pref_online_expired_time";
    static final String pref_online_publish_description = "pref_online_publish_des";
    static final String pref_online_publish_modifier = "pref_online_publish_opt";
    static final String pref_online_publish_disable_item = "pref_online_publish_disable_item";
    static final String pref_online_menu_footer = "pref_online_menu_footer";
    static final String pref_online_menu_header = "pref_online_menu_header";
    static final String pref_online_menu_theme = "pref_online_menu_theme";
    static final String pref_online_menu_url = "pref_online_menu_url";
    static final String pref_online_menu_ver = "pref_online_menu_ver";
    static final String pref_online_menu_address_url = "pref_online_menu_address_url";
    static final String pref_online_menu_contact_url = "pref_online_menu_contact_url";
    static final String pref_online_reject_order_not_in_tablelist = "pref_online_reject_order_not_in_tablelist";

    static final String pref_online_animation = "pref_online_animation";
    static final String pref_KDS_progress_template_order = "pref_KDS_progress_template_order";
    static final String pref_KDS_progress_template_table = "pref_KDS_progress_template_table";

	static final String pref_start = "pref_start";
	static final String pref_table_layout = "pref_table_layout";
	static final String pref_table_list = "pref_table_list";
	static final String pref_table_exclude_list = "pref_table_exclude_list";
	static final String pref_table_booking_list = "pref_table_booking_list";
	static final String pref_table_status = "pref_table_status";
	static final String pref_send_log = "pref_send_log";
	
	static final String pref_sms_enable = "pref_sms_enable";
	static final String pref_sms_block = "pref_sms_block";
	static final String pref_sms_forward = "pref_sms_forward";
	static final String pref_sms_mobile_no = "pref_sms_mobile_no";
	static final String pref_sms_accept_number = "pref_sms_accept_number";
	static final String pref_sms_print_all = "pref_sms_print_all";
	
	/**
	 * Context used by register and unRegister to reach the main preference file for this listener
	 * instance.
	 */
	private Context context;
	/**
	 * Table labels built by updateTable from pref_table_list minus pref_table_exclude_list. It is
	 * null until init first succeeds, and each rebuild replaces the whole array.
	 */
	private static String[] tables;
	
	static final String pref_usb_cashbox = "pref_usb_cashbox";
	static final String pref_tax_edit = "pref_tax_edit";
	static final String pref_ssl_handler = "pref_ssl_handler";
	static final String pref_show_bookmark_paid_order = "pref_show_bookmark_paid_order";
	static final String pref_show_quick_order = "pref_show_quick_order";
	static final String pref_show_quick_mobile = "pref_show_quick_mobile";
	static final String pref_show_category_grouping_only = "pref_show_category_grouping_only";
	static final String pref_show_fullscreen = "pref_show_fullscreen";
	static final String pref_show_notification = "pref_show_notification";
	static final String pref_so_footnote = "pref_so_footnote";
	static final String pref_so_advertisement = "pref_so_advertisement";
	static final String pref_so_res_logo = "pref_so_res_logo";
	static final String pref_so_preview_bill = "pref_so_preview_bill";
	static final String pref_so_print_bill = "pref_so_print_bill";
	static final String pref_so_final_confirm = "pref_so_final_confirm";
	static final String pref_so_show_currency = "pref_so_show_currency";
	static final String pref_so_reset_order_list = "pref_so_reset_order_list";
	static final String pref_status_progress = "pref_status_progress";
	static final String pref_status_progress_multi = "pref_status_progress_multi";
	static final String pref_smart_tag = "pref_smart_tag";
	static final String pref_secondary_status_progress = "pref_secondary_status_progress";
	static String pref_tag_expired_time = "pref_tag_expired_time";

	static final String pref_setup_step = "pref_setup_step";

	/**
	 * State keys for the progress station filters; clearSavedState removes both together.
	 */
	public static final String state_progress_station_time_filter = "state_progress_station_time_filter";
	
	public static final String state_progress_station_date_filter = "state_progress_station_date_filter";

	static final String pref_weighing_scale = "pref_weighing_scale";
	static final String pref_weight_input = "pref_weight_input";
	static final String pref_weight_measure = "pref_weight_measure";
	static final String pref_weight_slider = "pref_weight_slider";
	
	public static final String pref_user_list = "pref_user_list";
	
	static final String pref_update_cloud = "pref_update_cloud";
	
	
	/**
	 * The stored key is "setTelegramToken", not a pref_ name. The Telegram token accessors and
	 * resetUUID all use this field.
	 */
	public static String pref_telegram_token = "setTelegramToken";
	static final String white_list_chat_id = "white_list_chat_id";
		
	
	
	public final static String prefix_quick_order = "_quick";
	public final static String prefix_order_station = "_order";
	/**
	 * Native int key read and written by getReceiptPrintType and setReceiptPrintType.
	 */
	static final String set_receipt_print_type_position = "set_receipt_print_type_position";

	/**
	 * Registers first, so init runs and fills the static caches before appVerCode is read.
	 * appVerCode becomes -1 only when the package lookup throws NameNotFoundException.
	 */
	public PrefManager(Context context) {
		this.context = context;
		register();

		try {
			appVerCode = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			appVerCode = -1;
		}
		
	}
    /**
     * Looks the time up once per process. The field is set to 0 before the lookup, so a failed or
     * skipped lookup is not retried and callers see 0.
     */
    private static long getAppFirstInstallTime(Context context)
    {
		if (firstInstallTime < 0)
		{
			firstInstallTime = 0;

			try {
				int SDK_INT = android.os.Build.VERSION.SDK_INT;
				// PackageInfo.firstInstallTime exists from API level 9, so on older systems the
				// cached value stays 0.
				if (SDK_INT > 8)
				{
					PackageManager pm = context.getPackageManager();
					PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
					firstInstallTime = info.firstInstallTime;
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Ignore missing package
			}
		}

		return firstInstallTime;
	}


	/**
	 * Returns 1 when the first install time is later than the fixed cutoff and 0 otherwise,
	 * including when the install time is unknown and cached as 0.
	 */
	public static int getAppInstallVersionCode(Context context)
	{
		return (getAppFirstInstallTime(context) > 1596988800000L) ? 1 : 0;
	}

	/**
	 * Counterpart of the constructor's register; after this call, stored changes no longer refresh
	 * the static caches.
	 */
	public void destroy() {
		unRegister();
	}
	
	/**
	 * Opens the same file name and mode as getDefaultSharedPreferences, subscribes this instance,
	 * then runs init once so the caches are filled before any change arrives. SharedPreferences
	 * holds its listeners only weakly, so notifications stop if nothing else keeps this
	 * PrefManager reachable.
	 */
	public void register() {
		int mod = Context.MODE_MULTI_PROCESS;
		
		 SharedPreferences defaultSharedPreferences = context.getSharedPreferences("com.peldetia.android_preferences", mod);
		 defaultSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		 init(context, defaultSharedPreferences, false); // first launch default
	}
	
	/**
	 * Context.getSharedPreferences returns the same object for a given name within a process, so
	 * unregistering through getDefaultSharedPreferences removes the listener that register added.
	 */
	public void unRegister() {
		SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
		defaultSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Single entry point to the main settings file. Every static accessor here passes
	 * MODE_MULTI_PROCESS, which asks Android to reload the file if another process changed it.
	 */
	public static SharedPreferences getDefaultSharedPreferences(Context context){
		int mod = Context.MODE_MULTI_PROCESS;
		
		return context.getSharedPreferences("com.peldetia.android_preferences", mod);
	}
	
	/**
	 * Separate file, so crash text survives resetDefaultValues, which clears only the main file.
	 */
	public static SharedPreferences getCrashReportSharedPreferences(Context context){
		int mod = Context.MODE_MULTI_PROCESS;
		
		return context.getSharedPreferences("welnetia.crash", mod);
	}
	
	/**
	 * Holds online verification codes as keys mapped to long first-use times. It is kept apart
	 * from the main file so resetUUID can clear it as a whole.
	 */
	public static SharedPreferences getVerificationSharedPreferences(Context context){
		int mod = Context.MODE_MULTI_PROCESS;
		return context.getSharedPreferences("welnetia.verification", mod);
		
	}
	
	/**
	 * Floor data lives in its own file named "Mpref"; getFloor reads the saved floor list from it.
	 */
	public static SharedPreferences getFloorSharedPreferences(Context context){
		int mode = Context.MODE_MULTI_PROCESS;
		return context.getSharedPreferences("Mpref", mode);
	}
	
	/**
	 * Holds the Telegram shortcut map as one string entry per shortcut; setTelegramSortcut
	 * replaces its entire contents.
	 */
	public static SharedPreferences getTelegramShortcutSharedPreferences(Context context){
		int mode = Context.MODE_MULTI_PROCESS;
		return context.getSharedPreferences("welnetia.TelegramShortcut", mode);
	}
	
	/**
	 * Plain string read from the main file; def is returned only when the key is absent.
	 */
	public static String getSharedPrefString(Context context, String key, String def) {
		SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
		return defaultSharedPreferences.getString(key, def);
	}

	/**
	 * Writes one string and commits synchronously, returning whether the commit succeeded.
	 */
	public static boolean setSharedPrefString(Context context, String key,
			String value) {
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
		Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		return editor.commit();
	}

	/**
	 * Reads an int stored as text, the form setSharedPrefInt writes. Non-numeric stored text
	 * throws NumberFormatException, and a key holding a native int throws ClassCastException from
	 * getString.
	 */
	public static int getSharedPrefInt(Context context, String key, int def) {
		SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
		return Integer.parseInt(defaultSharedPreferences.getString(key, Integer
				.toString(def)));
	}

	/**
	 * Stores the int as decimal text so getSharedPrefInt can parse it back; e.g. 42 is stored as
	 * "42".
	 */
	public static boolean setSharedPrefInt(Context context, String key,
			int value) {
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
		Editor editor = sharedPreferences.edit();
		editor.putString(key, String.valueOf(value));
		return editor.commit();
	}
	
	/**
	 * Reads a boolean stored as text. Boolean.parseBoolean returns true only for case-insensitive
	 * "true", so any other stored text reads as false.
	 */
	public static boolean getSharedPrefBoolean(Context context, String key, boolean def) {
		SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
		return Boolean.parseBoolean(defaultSharedPreferences.getString(key, String.valueOf(def)));
	}

	/**
	 * Stores "true" or "false" as text, the form that getSharedPrefBoolean and the text-encoded
	 * flag getters below expect.
	 */
	public static boolean setSharedPrefBoolean(Context context, String key, boolean value) {
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
		Editor editor = sharedPreferences.edit();
		editor.putString(key, String.valueOf(value));
		return editor.commit();
	}
	
	
	/**
	 * Any key change reruns the full init. init writes the device id and master password only when
	 * they are missing, so the nested notifications caused by those commits find the values
	 * present and stop there.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		init(context, sharedPreferences, true);
	}
    
	/**
	 * Native boolean under pref_reverify, unlike the many text-encoded flags in this class; the
	 * getter defaults to false.
	 */
	public static boolean setReverify(Context context, boolean val)	{
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
		Editor editor = sharedPreferences.edit();
		editor.putBoolean("pref_reverify", val);
		return editor.commit();
	}

	public static boolean isReverify(Context context)	{
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("pref_reverify", false);
	}

	/**
	 * Native int, read by getAutoClean with getInt and a default of 0.
	 */
	public static boolean setAutoClean(Context context, int val)	{
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
		Editor editor = sharedPreferences.edit();
		editor.putInt("pref_auto_clean", val);
		return editor.commit();
	}

	public static int getAutoClean(Context context)	{
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
		return sharedPreferences.getInt("pref_auto_clean", 0);
	}

	/**
	 * Native int for the battery optimization check, 0 when never written.
	 */
	public static boolean setBatterOptimizationCheck(Context context, int val)	{
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
		Editor editor = sharedPreferences.edit();
		editor.putInt("pref_battery_opt", val);
		return editor.commit();
	}

	public static int getBatterOptimizationCheck(Context context)	{
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
		return sharedPreferences.getInt("pref_battery_opt", 0);
	}

	/**
	 * Native long counter. Any exception from the read, such as a ClassCastException when the key
	 * holds another type, is swallowed and 0 is returned.
	 */
	public static long getOrderNo(Context context) {
		long orderNo = 0;
		try{
			SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
			orderNo = sharedPreferences.getLong("pref_order_no", 0);
		} catch(Exception e) {
		}
		return orderNo;
	}
	
	/**
	 * Writes the counter as a native long. getPref exports it and setPref imports it through
	 * setPrefFromJSONLong, which keeps the long type.
	 */
	public static boolean setOrderNo(Context context, long value) {
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
		Editor editor = sharedPreferences.edit();
		editor.putLong("pref_order_no", value);
		return editor.commit();
	}

	/**
	 * Text-encoded flag, default false; it uses the pref_ssl_handler field instead of a literal.
	 */
	public static boolean getSSLHandlerEnabled(Context context){
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
		return Boolean.parseBoolean(sharedPreferences.getString(pref_ssl_handler, "false"));
	}

	public static boolean setSSLHandlerEnabled(Context context, boolean val){
		SharedPreferences preferences = getDefaultSharedPreferences(context);
		Editor editor = preferences.edit();
		editor.putString(pref_ssl_handler, Boolean.toString(val));
		return editor.commit();
	}
	/**
	 * Native long. -1 means never set, and read failures also give -1 because the exception is
	 * swallowed.
	 */
	public static long getReceiptNo(Context context) {
		long no = -1;
		try{
			SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
			no = sharedPreferences.getLong("pref_receipt_no", -1);
		} catch(Exception e) {
		}
		return no;
	}
	
	/**
	 * Native long counter; resetUUID removes it, so afterwards the getter reports -1.
	 */
	public static boolean setReceiptNo(Context context, long value) {
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
		Editor editor = sharedPreferences.edit();
		editor.putLong("pref_receipt_no", value);
		return editor.commit();
	}

	/**
	 * Prepares the settings for another device identity. With a non-empty uuid it stores and
	 * caches that id; otherwise it removes pref_device. The listed device-bound keys are removed
	 * and MyPlan.hardReset edits the same editor, so everything lands in one commit. Afterwards
	 * every verification code is cleared and HomeSetting.reset runs.
	 */
	public static void resetUUID(Context context, String uuid) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.remove("pref_master_password");
		// With an empty uuid the static device keeps its old value here. If a PrefManager is
		// registered, the commit triggers init, which finds pref_device missing and stores a new
		// random UUID.
		if(!TextUtils.isEmpty(uuid)) {
			device = uuid;
			editor.putString("pref_device", uuid);
		} 
		else
			editor.remove("pref_device");
		// Removing the master password and role lets a registered listener's init generate a new
		// eight-digit password and reset the role to the device id.
		editor.remove("pref_role");
		editor.remove(pref_table_status);
		editor.remove("pref_menu_lock");
		editor.remove("pref_menu_lock_detail");
		editor.remove("pref_outlet_name");
		editor.remove(pref_update_cloud);
		editor.remove("pref_order_no");
		editor.remove("pref_receipt_no");
		editor.remove("pref_last_lock_report");
		editor.remove("pref_report_shift");
		editor.remove("pref_last_deleted_transaction_timestamp");
		editor.remove("pref_menu_cloud_last_sync_time");
		editor.remove("pref_online_menu_ver");
		editor.remove("pref_quick_order_float_x");
		editor.remove("pref_quick_order_float_y");
		editor.remove("pref_quick_order_setmal_view");
		editor.remove(pref_telegram_token);
		editor.remove("black_list_chat_id");
		editor.remove("white_list_chat_id");
		editor.remove(pref_menu_cloud_ver);
		editor.remove(pref_menu_cloud_update);
		editor.remove("pref_lazada");

		// hardReset receives the uncommitted editor, so its changes are committed together with
		// the removals on the next line.
		MyPlan.hardReset(editor);
		editor.commit();
		Log.d("PrefManager", "RESET UUID");
		// A null code makes onlineVerificationCodeRemove clear the whole verification file.
		onlineVerificationCodeRemove(context, null);
		Log.d("PrefManager", "REMOVE ALL VERIFICATION CODE");
		
		// HomeSetting.reset runs after the preference commit and after the verification codes are
		// cleared.
		HomeSetting.reset(context);
	}
	/**
	 * Builds the static tables array. Labels come from pref_table_list, or when that is empty from
	 * a generated range pref_start..pref_end; labels found in pref_table_exclude_list are dropped.
	 * Any exception, such as a non-numeric start or end, leaves the previous array unchanged.
	 */
	private static void updateTable(SharedPreferences sp){
		try{
			
			String tablesLabel = sp.getString(pref_table_list, "");
			// With start 1 and end 3 the generated text is "1,2,3,". The trailing comma adds no
			// empty label, because String.split drops trailing empty strings. With start greater
			// than end, no labels are generated.
			if(tablesLabel.isEmpty()){
				int startTable = Integer.parseInt(sp.getString(pref_start, "1"));
				int endTable = Integer.parseInt(sp.getString("pref_end", "20"));
				StringBuilder builder = new StringBuilder();
				int tempTable = startTable;
				for (int i = tempTable; i <= endTable; i++) {
					builder.append(tempTable + ",");
					tempTable++;
				}
				tablesLabel = builder.toString();
			}
			List<String> tables = new ArrayList<String>();
			// Labels are used exactly as split, without trimming, so "1, 2" gives the label " 2"
			// with a leading space.
			String[] table = tablesLabel.split(",");
			
			
			final String separator = ",";
			// Separators are added on both sides so only a whole label matches ",label,". With
			// excludes "1,12" and table "2", the probe ",2," is not found, but table "1" matches
			// ",1,".
			String tables_excluded = separator + sp.getString(pref_table_exclude_list, "") + separator;
	
			// Labels are kept in their stored order, and duplicates are not removed.
			for (String tableTxt: table) {
	            if(tables_excluded.contains(separator + tableTxt + separator))
	            	continue;	// Skip excluded table
				
	            	tables.add(tableTxt);
				}
			PrefManager.tables = tables.toArray(new String[]{});
		} catch (Exception e) {
		}
	}


	/**
	 * Assigns a new random UUID to the static device, then stores it through setDevice, which
	 * assigns it again and commits.
	 */
	public static void resetDevice(Context context) { 
		setDevice(context, device = UUID.randomUUID().toString());
	}

	/**
	 * Refreshes every static cache from sp and does first-run set-up. A missing device id and
	 * master password are generated and stored, the table array is rebuilt, and report-settlement
	 * and payment settings are migrated or defaulted. It runs from register, from every change
	 * notification and from setDefaultValues.
	 */
	private static void init(Context context, SharedPreferences sp, boolean reloadTable){
		
		// Client mode requires network auto-start: with pref_network false, the client flag is off
		// whatever pref_client holds.
		final boolean autoStart = sp.getBoolean("pref_network", false);
		if(autoStart) {
			client = sp.getBoolean("pref_client", false);
		}
		else client = false;
		
		// pref_debug is text, so only case-insensitive "true" enables debug.
		debug = Boolean.parseBoolean(sp.getString("pref_debug", "false"));
		// "unknown" marks a missing id, so a stored literal "unknown" is also replaced by a new
		// random UUID.
		device = sp.getString("pref_device", "unknown");
		if(device.compareTo("unknown") == 0){
			device = UUID.randomUUID().toString();
			Editor editor = sp.edit();				
			editor.putString("pref_device", device);
			editor.commit();
		}	
		// With no stored role, the role equals the device id resolved just above.
		deviceRole = sp.getString("pref_role", device);
		
		// Discount group labels are set up again from pref_discount_name, default "Discount", on
		// every init.
		DiscountGroup.setup(sp.getString("pref_discount_name", "Discount"));
		
		StringBuilder builder = new StringBuilder();
		builder.append(sp.getString("pref_master_password", ""));
		// Generates the master password only when none is stored. Eight draws of nextInt(10) from
		// SecureRandom are each appended as one digit, giving an eight-character string such as
		// "40719352".
		if(TextUtils.isEmpty(builder)){
			Random random = new SecureRandom();
			for (int i = 1; i <= 8; i++) {
				int nextInt = random.nextInt(10);
				builder.append(Integer.toString(nextInt));
			}
			Editor editor = sp.edit();
			editor.putString("pref_master_password", builder.toString());
			editor.commit();
		}
		
		// Runs on every init, so a change to any key rebuilds the table array.
		updateTable(sp);
		
		// Auto Setting For Cloud Report
		if(! sp.contains("pref_report_settlement")) {
			// One-time default for auto settlement, written only while pref_report_settlement is
			// absent: shift reporting "true" stores settlement "false", otherwise "true". With a
			// registered listener, this commit triggers another init, which finds the key present
			// and skips this block.
			if(Boolean.parseBoolean(sp.getString("pref_report_shift", "false"))) {
				PrefManager.setReportAutoSettlement(context, false);
			} else {
				PrefManager.setReportAutoSettlement(context, true);
			}
		}
		
		// Tax and Currency Setting
		if(! sp.contains("pref_payment_array")) {
			// Existing tax or rounding settings: fall back to them
			if(sp.contains("pref_tax_before_name") || sp.contains("pref_tax1_name")
					|| sp.contains("pref_tax2_name") || sp.contains("pref_currency_rounding")) {
				// Legacy tax or rounding keys exist but no payment array, so PaymentSetting builds
				// its settings from those keys and saves them; JSON errors are swallowed.
				try {
					PaymentSetting.fallBack(context);
					PaymentSetting.save(context);
					Log.d("PrefManager", "PaymentSetting fallback");
				} catch (JSONException e) {
				}
			} else {
				// No legacy keys and no payment array: PaymentSetting writes its defaults and
				// saves them.
				try {
					PaymentSetting.defaultSetting(context);
					PaymentSetting.save(context);
					Log.d("PrefManager", "PaymentSetting default");
				} catch (JSONException e) {
				}
			}
		} else {
			// A payment array is already present, so it is only loaded.
			PaymentSetting.load(context);
		}
	}

	/**
	 * Builds a text report from the current time, the thread name and the full stack trace, logs
	 * it and stores it under crash_report, replacing any earlier report. Any exception while
	 * building returns false instead of propagating, so a failure here does not raise a second
	 * exception.
	 */
	public static boolean setCrashReportDetails(Context context, Thread t, Throwable e){
		try {

			StringBuilder builder = new StringBuilder();
			builder.append("\nCrush report:"
					+ HTMLWriter.getDateTimeFormatter().format(
							new Date(System.currentTimeMillis())));
			if (t != null) {
				builder.append("\nThread Info:" + t.getName());
			}
			if (e != null) {
				builder.append("Stack Trace:");
				builder.append("\n" + getStackTrace(e));
			}
			Log.d("PrefManager", "setCrashReportDetails has encountered " + builder.toString());
			// Storing goes through the single-slot string overload below.
			return setCrashReportDetails(context, builder.toString());
		} catch (Exception e1){
			Log.d("PrefManager", "setCrashReportDetails has encountered " + e1.getClass().getSimpleName() + ": " + e1.getMessage());
			return false;
		}
	}

	/**
	 * In this overload the stack trace is written once, after the "Stack Trace:" label.
	 */
	public static boolean setCrashReportDetails(Context context, Thread t, Exception e){
		try {

			StringBuilder builder = new StringBuilder();
			builder.append("\nCrush report:"
					+ HTMLWriter.getDateTimeFormatter().format(
							new Date(System.currentTimeMillis())));
			if (t != null) {
				builder.append("\nThread Info:" + t.getName());
			}
			if (e != null) {
				builder.append("Stack Trace:");
				builder.append("\n" + getStackTrace(e));
			}
			// Unlike the Throwable overload, this one stores the report without first logging its
			// full text.
			return setCrashReportDetails(context, builder.toString());
		} catch (Exception e1){
			Log.d("PrefManager", "setCrashReportDetails has encountered " + e1.getClass().getSimpleName() + ": " + e1.getMessage());
			return false;
		}
	}

	/**
	 * printStackTrace writes the whole trace, including causes, into the StringWriter; the text is
	 * taken before the writer is closed.
	 */
	public static String getStackTrace(final Throwable throwable) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		String r = sw.toString();
		pw.close();
		return r;
	}
	
	/**
	 * Single slot: each call replaces the previous report in the crash file.
	 */
	public static boolean setCrashReportDetails(Context context, String string){
		SharedPreferences defaultSharedPreferences = getCrashReportSharedPreferences(context);
		Editor edit = defaultSharedPreferences.edit();
		edit.putString("crash_report", string);
		return edit.commit();
	}
	
	/**
	 * Empty string when no report has been stored.
	 */
	public static String getCrashReportDetails(Context context){
		return getCrashReportSharedPreferences(context).getString("crash_report", "");
	}
	
	/**
	 * Runs init against the main file without registering a listener, which fills the caches and
	 * writes any missing first-run values.
	 */
	public static void setDefaultValues(Context context){
		SharedPreferences sp = getDefaultSharedPreferences(context); 
		init(context, sp, true); // Init by Default
	}
	
	/**
	 * Clears every key in the main file in one commit, then reruns init. As a result a new random
	 * device id and master password are generated, tables fall back to the 1..20 range, settlement
	 * defaults on and payment defaults are written. The crash, verification and floor files are
	 * untouched, and Employee defaults are reset last.
	 */
	public static void resetDefaultValues(Context context){
		Log.d("PrefManager", "********** RESET THE PREFERENCE TO DEFAULT VALUE **********");
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.clear();
		editor.commit();
		
		setDefaultValues(context);
		
		
		Employee.resetDefaultValues(context);
	}

	/**
	 * Native boolean, default false; init uses the same flag to decide client mode.
	 */
	public static Boolean isNetworkAutoStart(Context context){
		SharedPreferences sp = getDefaultSharedPreferences(context);
		return sp.getBoolean("pref_network", false);
	}
	
	/**
	 * Returns the value cached at the last init, so a setIsClient call shows here only after init
	 * reruns.
	 */
	public static boolean isClient(){
		return client;
	}
	
	/**
	 * Cached value; reflects setDebug and setDebugTemp immediately, and stored changes only after
	 * init.
	 */
	public static boolean isDebug(){
		return debug;
	}

	/**
	 * Changes the cached flag only. Nothing is stored, and the next init restores the stored
	 * value.
	 */
	public static void setDebugTemp(boolean val) {
		debug = val;
	}

	/**
	 * Updates the cache immediately and stores the text flag, so the value survives the next init.
	 */
	public static boolean setDebug(Context context, boolean val){
		
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_debug", Boolean.toString(val));
		debug = val;
		return editor.commit();
	}
	
	/**
	 * Value captured by the constructor; 0 if no PrefManager has been built.
	 */
	public static int getAppVerCode(){
		return appVerCode;
	}

	/**
	 * Native int version. The default depends on the cached client flag, 0 on a client and 1
	 * otherwise, so an unset client starts below an unset controller.
	 */
	public static int getMenuVer(Context context){
		SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
		if(isClient())
			return defaultSharedPreferences.getInt("pref_menu_ver", 0);
		else
			return defaultSharedPreferences.getInt("pref_menu_ver", 1);
	}
	
	/**
	 * Copies the time of the last menu change into pref_menu_backup. Comparing getMenuBackupDate
	 * with getMenuUpdateDate then shows whether the menu changed since that backup.
	 */
	public static boolean setMenuBackup(Context context) {
		SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
		Editor editor = defaultSharedPreferences.edit();
		long timeInMillis = defaultSharedPreferences.getLong("pref_menu_update", 0);
		editor.putLong("pref_menu_backup", timeInMillis);
		return editor.commit();
	}
	
	/**
	 * Same snapshot as setMenuBackup but into pref_menu_publish, recording the menu change time
	 * that was last published.
	 */
	public static boolean setMenuPublish(Context context) {
		SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
		Editor editor = defaultSharedPreferences.edit();
		long timeInMillis = defaultSharedPreferences.getLong("pref_menu_update", 0);
		editor.putLong("pref_menu_publish", timeInMillis);
		return editor.commit();
	}

	/**
	 * Sets an explicit local version and stamps pref_menu_update with the current time; the cloud
	 * version is not touched.
	 */
	public static boolean setMenuVer(Context context, int val){
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_menu_ver", val);
		editor.putLong("pref_menu_update", System.currentTimeMillis());
		return editor.commit();	
	}

	/**
	 * Same as setMenuVer(context), so both the local and the cloud versions are incremented.
	 */
	public static boolean setMenuUpdateDate(Context context){
		return setMenuVer(context);
	}
	
	/**
	 * Increments with the cloud version included.
	 */
	public static boolean setMenuVer(Context context) {
		return setMenuVer(context, true);
	}
	
	/**
	 * Increments the local menu version by one and stamps the update time; e.g. a stored 4 becomes
	 * 5. The version is read through getMenuVer, so an unset value starts from its
	 * client-dependent default.
	 */
	public static boolean setMenuVer(Context context, boolean updateCompanyMenuVer) {
		// The cloud version is incremented first and committed on its own, before the local edit
		// below.
		if(updateCompanyMenuVer) setMenuCloudVer(context);
		Editor editor = getDefaultSharedPreferences(context).edit();
		int ori = getMenuVer(context);
		int val = ori + 1;
		editor.putInt("pref_menu_ver", val);
		editor.putLong("pref_menu_update", System.currentTimeMillis());
		// On a client, a DishManager controller version lower than the new local version is raised
		// to match.
		if(PrefManager.isClient()){
			DishManager dm = DishManager.getInstance();
			if(dm!=null)
				if(val> dm.getControllerMenuVer()) dm.setControllerMenuVer(val);
		}
		
		return editor.commit();
	}

	/**
	 * Native int. While the cloud key has never been written it reports the local menu version, so
	 * the first setMenuCloudVer continues from there.
	 */
	public static int getMenuCloudVer(Context context){
		SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
		if(defaultSharedPreferences.contains(pref_menu_cloud_ver))
			return defaultSharedPreferences.getInt(pref_menu_cloud_ver, 0);
		else
			return getMenuVer(context);
	}

	/**
	 * Synchronized on the class, so two increments through this method cannot read the same old
	 * value. E.g. with no cloud key and local version 7, this stores 8.
	 */
	synchronized
	public static boolean setMenuCloudVer(Context context) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		int ori = getMenuCloudVer(context);
		int val = ori + 1;
		editor.putInt(pref_menu_cloud_ver, val);
		editor.putLong(pref_menu_cloud_update, System.currentTimeMillis());
		return editor.commit();
	}
	
	/**
	 * Overwrites the cloud version with val and stamps the cloud update time, without the
	 * increment or the locking of the overload above.
	 */
	public static boolean setMenuCloudVer(Context context, int val) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt(pref_menu_cloud_ver, val);
		editor.putLong(pref_menu_cloud_update, System.currentTimeMillis());
		return editor.commit();
	}

	
	
	/**
	 * When a logged-in cloud manager exists, its report hour wins over the stored pref_open_hour;
	 * otherwise the stored hour, default 0, is used.
	 */
	public static int getOpeningHour(final Context context) {
    	if(DishManager.getInstance()!=null && DishManager.getInstance().getCloudManager()!=null){
	    	CloudManager cm = DishManager.getInstance().getCloudManager();
	    	if(cm.isLogin())return cm.getReportHour();
    	}
    	 
    	SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
		return defaultSharedPreferences.getInt("pref_open_hour", 0);
    }
    /**
     * Minute counterpart of getOpeningHour, with the same cloud-first rule and a default of 0.
     */
    public static int getOpeningMin(final Context context) {
    	if(DishManager.getInstance()!=null && DishManager.getInstance().getCloudManager()!=null){
    		CloudManager cm = DishManager.getInstance().getCloudManager();
    		if(cm.isLogin())return cm.getReportMin();
    	}
    	
    	SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
    	return defaultSharedPreferences.getInt("pref_open_min", 0);
    }

	/**
	 * In-memory copy of a pending pref_send_log request; setSendLog sets it and getSendLog clears
	 * it.
	 */
	static boolean sendLog = false;
	/**
	 * Forces the next shift-based getOpeningTimeOfTheDay to fetch the shift start again.
	 */
	public static void resetShiftTime()
	{
		lastShiftStartTime = -1;
	}
	
	/**
	 * Stores the report lock time as a native long; isReportLock compares it against the start of
	 * the business day.
	 */
	public static boolean setReportLock(Context context, long value)
	{
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putLong("pref_last_lock_report", value);
		return edit.commit();
	}
	
	/**
	 * Raw peak period text, e.g. "11-14,18-21", which getPeakHours parses.
	 */
	public static String getPeakPeriod(Context context)
	{
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_peak_period", "");
	}
	
	/**
	 * Parses comma-separated from-to hour pairs into a flat list: "11-14,18-21" gives [11, 14, 18,
	 * 21]. An unset value gives an empty list. Any malformed pair, such as "11", "14-11" or "a-b",
	 * reports an error event and returns null, so callers must tell null apart from empty.
	 */
	public static List<Integer> getPeakHours(Context context) {
		List<Integer> hours = new ArrayList<Integer>();
		String shiftHours = PrefManager.getPeakPeriod(context);
		if (!TextUtils.isEmpty(shiftHours)) {
			String[] periods = shiftHours.split(",");
			for (String period : periods) {
				String[] fromto = period.split("-");
				if (fromto.length != 2) {
					DishManager.eventError("PrefManager", "Invalid peak period 1: " + shiftHours);
					return null;
				}
				try {
					int from = Integer.parseInt(fromto[0]);
					int to =  Integer.parseInt(fromto[1]);
					// from must be strictly below to, so "14-14" and "22-2" are rejected and a
					// period cannot wrap past midnight.
					if (from >= to) {
						DishManager.eventError("PrefManager", "Invalid peak period 2: " + shiftHours);
						return null;
					}
					hours.add(from);
					hours.add(to);
				} catch(Exception ex) {
					DishManager.eventError("PrefManager", "Invalid peak period 3: " + shiftHours);
					return null;
				}
			}
		}
		return hours;
	}
	
	/**
	 * Stores the raw text without checking it; errors surface only when getPeakHours parses it.
	 */
	public static boolean setPeakPeriod(Context context, String value)
	{
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putString("pref_peak_period", value);
		return edit.commit();
	}
	
	/**
	 * Native long, 0 when no lock has been recorded.
	 */
	public static long getReportLock(Context context)
	{
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getLong("pref_last_lock_report", 0);
	}
	
	/**
	 * Locked when the stored lock time is at or after the start of today's business day. E.g. with
	 * the day starting 06:00, a lock at 06:05 today is locked and a lock from yesterday is not.
	 * The isSales true call also refreshes lastOpenDailyTime.
	 */
	public static boolean isReportLock(Context context)
	{
		boolean isLock = (getOpeningTimeOfTheDay(context, true) <= getReportLock(context));
		return isLock;
	}
	
	/**
	 * Uses only cached values. It returns the cached shift start when one is known and earlier
	 * than the cached day start, otherwise the day start, which is 0 until getOpeningTimeOfTheDay
	 * has run once. E.g. day start 06:00 and shift start 05:00 give 05:00.
	 */
	public static long getCutOffTimeCache() {
		if(lastShiftStartTime>0l && lastOpenDailyTime>lastShiftStartTime)
		{
			return lastShiftStartTime;
		}
		return lastOpenDailyTime; 
	}

	// Start of the current business day; when shift reporting is on and isSales is false, the current shift's start instead.
	public static synchronized long getOpeningTimeOfTheDay(Context context, boolean isSales) {
		// Hour and minute come from the cloud manager when logged in, otherwise from the stored
		// values.
		int hour = getOpeningHour(context);
		int minute = getOpeningMin(context);
		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(System.currentTimeMillis());
		// If the opening time has not yet been reached today, the business day began yesterday.
		// With opening 06:30: at 05:59 it moves back a day because 6 > 5, at 06:10 it moves back
		// because 30 > 10, and at 07:00 it stays on today. Calendar.add on DAY_OF_WEEK changes the
		// date with carry, like adding days.
		if (hour > calendar.get(Calendar.HOUR_OF_DAY)) {
			calendar.add(Calendar.DAY_OF_WEEK, -1);
		} else if (calendar.get(Calendar.HOUR_OF_DAY) == hour) {
			if (minute > calendar.get(Calendar.MINUTE)) {
				calendar.add(Calendar.DAY_OF_WEEK, -1);
			}
		}

		// The time fields are set to the opening time, with zero seconds and milliseconds, only
		// after the day has been chosen.
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Cached for getCutOffTimeCache on every call, whichever branch returns below.
		lastOpenDailyTime = calendar.getTimeInMillis();
		// Only non-sales queries with shift reporting on use the shift start, and a cached value
		// is reused until resetShiftTime.
		if(!isSales)
		{
			if(getReportShift(context))
			{
				if(lastShiftStartTime!=-1l)
				{
					return lastShiftStartTime;
				}
				else 
				{
					// When no cloud manager or shift manager is available, the day start below is
					// returned instead.
					if(DishManager.getInstance().getCloudManager()!=null)
					{
						ShiftManager shiftManager = DishManager.getInstance().getCloudManager().getShiftManager();
						if(shiftManager!=null)
						{
							// Shift index 0 is asked for its start, and the result is cached; a
							// returned -1 is treated as not fetched on the next call.
							lastShiftStartTime = shiftManager.getShiftStartTime(0);
							return lastShiftStartTime;
						}
					}
				}
			}
		}
		return lastOpenDailyTime;
	}
	
	/**
	 * When logged in, the cloud manager receives the new report time; in every case the values are
	 * also stored locally, so the local fallback matches once logged out.
	 */
	public static boolean setOpening(Context context, int hour, int minute)
	{
		if(DishManager.getInstance()!=null && DishManager.getInstance().getCloudManager()!=null)
		{
			CloudManager cloudManager = DishManager.getInstance().getCloudManager();
			if(cloudManager.isLogin())
			{
				cloudManager.setReportTime(hour, minute);
			}
		}
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putInt("pref_open_hour", hour);
		edit.putInt("pref_open_min", minute);
		return edit.commit();
	}
	
	/**
	 * Stores only the local hour. There is no cloud update, so while logged in getOpeningHour
	 * keeps returning the cloud hour.
	 */
	public static boolean setOpeningHour(Context context, int hour)
	{
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putInt("pref_open_hour", hour);
		return edit.commit();
	}
	
	/**
	 * Local minute only, with the same cloud precedence as setOpeningHour.
	 */
	public static boolean setOpeningMinute(Context context, int minute)
	{
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putInt("pref_open_min", minute);
		return edit.commit();
	}

	/**
	 * When logged in, only the cloud minute changes and true is returned without touching local
	 * storage; otherwise only the local minute is stored.
	 */
	public static boolean setOpeningMin__(Context context, int minute)
	{
		if(DishManager.getInstance()!=null && DishManager.getInstance().getCloudManager()!=null)
		{
			CloudManager cloudManager = DishManager.getInstance().getCloudManager();
			
			if(cloudManager.isLogin())
			{
				 cloudManager.setReportTimeMin(minute);
					return true;
			}
		
		}
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putInt("pref_open_min", minute);
		return edit.commit();
	}

	
	/**
	 * Hour counterpart of setOpeningMin__: cloud only when logged in, local only otherwise.
	 */
	public static boolean setOpeningHour_(Context context, int hour)
	{
		if(DishManager.getInstance()!=null && DishManager.getInstance().getCloudManager()!=null)
		{
			CloudManager cloudManager = DishManager.getInstance().getCloudManager();
			
			if(cloudManager.isLogin())
			{
				cloudManager.setReportTimeHour(hour);
				return true;
			}
		
		}
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putInt("pref_open_hour", hour);
		return edit.commit();
	}
	
	/**
	 * Text flag, default "false"; when true, non-sales day-start queries use the shift start.
	 */
	public static boolean getReportShift(Context context)
	{
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_report_shift", "false"));
	}
	
	/**
	 * Stores the shift-report flag as text. A change here does not clear the cached shift start;
	 * resetShiftTime does that.
	 */
	public static boolean setReportShift(Context context, boolean autoprint)
	{
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_report_shift", Boolean.toString(autoprint));
		return edit.commit();
	}
	
	/**
	 * Text flag that reads true when absent; init seeds it on first run from the shift flag.
	 */
	public static boolean getReportAutoSettlement(Context context)
	{
		boolean result = Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_report_settlement", "true"));
	    return result;
	}
	
	/**
	 * Stores text; init checks only that the key exists, so after this its first-run default is no
	 * longer applied.
	 */
	public static boolean setReportAutoSettlement(Context context, boolean autoprint)
	{
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_report_settlement", Boolean.toString(autoprint));
		return edit.commit();
	}
	
	
	/**
	 * Text flag, default false; setPref imports it and getPref exports it.
	 */
	public static boolean getShowBookmarkPaidOrder(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_show_bookmark_paid_order", "false"));
	}
	
	public static boolean setShowBookmarkPaidOrder(Context context, boolean showondishmark) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_show_bookmark_paid_order", Boolean.toString(showondishmark));
		return edit.commit();
	}


	/**
	 * Text flag under pref_remove_bookmark_paid_order_collected_time, default false, transferred
	 * by setPref and getPref.
	 */
	public static boolean getRemoveBookmarkPaidOrderCollectedTime(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_remove_bookmark_paid_order_collected_time", "false"));
	}
	
	public static boolean setRemoveBookmarkPaidOrderCollectedTime(Context context, boolean removecollectedordertime) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_remove_bookmark_paid_order_collected_time", Boolean.toString(removecollectedordertime));
		return edit.commit();
	}
	
	/**
	 * Text flag stored under pref_auto_close_zero_dollar_order, default false; part of the JSON
	 * transfer.
	 */
	public static boolean getAutoPaidZeroDollarOrder(Context context)
	{
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_auto_close_zero_dollar_order", "false"));
	}

	public static boolean setAutoPaidZeroDollarOrder(Context context, boolean value)
	{
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_auto_close_zero_dollar_order", Boolean.toString(value));
		return edit.commit();
	}
	
	/**
	 * Text flag, default false.
	 */
	public static boolean getEnableDarkMode(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_enable_dark_mode", "false"));
	}

	public static boolean setEnableDarkMode(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_enable_dark_mode", Boolean.toString(value));
		return edit.commit();
	}
	
	
	/**
	 * The flag is stored under pref_order_display as text, default false, and is transferred by
	 * setPref and getPref.
	 */
	public static boolean getEnableOrderDisplayWeb(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_order_display", "false"));
	}
	
	public static boolean setEnableOrderDisplayWeb(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_order_display", Boolean.toString(value));
		return edit.commit();
	}

	/**
	 * Text flag that reads true when absent; getPref exports it with the same default.
	 */
	public static boolean getAutoCombineItem(Context context)
	{
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_auto_combine_item", "true"));
	}

	public static boolean setAutoCombineItem(Context context, boolean value)
	{
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_auto_combine_item", Boolean.toString(value));
		return edit.commit();
	}

	/**
	 * Stored under pref_item_diff_price_merge_to_one as text, default false.
	 */
	public static boolean getGroupItemDifferentPrice(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_item_diff_price_merge_to_one", "false"));
	}

	public static boolean setGroupItemDifferentPrice(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_item_diff_price_merge_to_one", Boolean.toString(value));
		return edit.commit();
	}

	/**
	 * The key has a capital H and a double underscore, exactly as written here.
	 */
	public static boolean getNewHomeScreenMode(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_new_Home_screen__mode", "false"));
	}

	public static boolean setNewHomeScreenMode(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_new_Home_screen__mode", Boolean.toString(value));
		return edit.commit();
	}
	/**
	 * Key "showdishimage" has no pref_ prefix; text flag that reads true when absent.
	 */
	public static boolean getProgressShowDishImage(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("showdishimage", "true"));
	}

	public static boolean setProgressShowImageDish(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("showdishimage", Boolean.toString(value));
		return edit.commit();
	}
	

	/**
	 * KDS keys such as "kds_show_status" lack the pref_ prefix; this one reads true when absent.
	 */
	public static boolean getKDSShowStatus(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("kds_show_status", "true"));
	}

	public static boolean setKDSShowStatus(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("kds_show_status", Boolean.toString(value));
		return edit.commit();
	}

	/**
	 * Text flag under "kds_group_set", default false.
	 */
	public static boolean getKDSGroupSet(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("kds_group_set", "false"));
	}

	public static boolean setKDSGroupSet(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("kds_group_set", Boolean.toString(value));
		return edit.commit();
	}
	
	/**
	 * Text flag under "alignmentposition", default false.
	 */
	public static boolean getKDSAlignmentPosition(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("alignmentposition", "false"));
	}

	public static boolean setKDSAlignmentPosition(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("alignmentposition", Boolean.toString(value));
		return edit.commit();
	}

	/**
	 * Native int positions, default 0, unlike the text-encoded KDS flags beside them.
	 */
	public static int getKDSPrepareStationPosition(Context context) {
		return getDefaultSharedPreferences(context).getInt("preparestationposition", 0);
	}
	
	public static boolean setKDSPrepareStationPosition(Context context, int value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putInt("preparestationposition", value);
		return edit.commit();
	}
	
	public static int getKDSProgressStationPosition(Context context) {
		return getDefaultSharedPreferences(context).getInt("progressStationposition", 0);
	}
	
	public static boolean setKDSProgressStationPosition(Context context, int value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putInt("progressStationposition", value);
		return edit.commit();
	}
	
	/**
	 * Default is a single space, not an empty string, so an unset name is not TextUtils.isEmpty.
	 */
	public static String getKDSPrepareCustomizedName(Context context) {
		return getDefaultSharedPreferences(context).getString("PrepareCustomizedName", " ");
	}
	
	public static boolean setKDSPrepareCustomizedName(Context context, String value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("PrepareCustomizedName", value);
		return edit.commit();
	}

	/**
	 * Text flag under "kdswarning", default false.
	 */
	public static boolean getKDSWarningStatus(Context context){
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("kdswarning", "false"));
	}
	public static boolean setKDSWarningStatus(Context context,boolean value){
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("kdswarning", Boolean.toString(value));
		return edit.commit();
	}

	/**
	 * Text flag, default false. It lives in the main file, so resetDefaultValues clears it.
	 */
	public static boolean getIsAppCrash(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_is_app_crash", "false"));
	}
	
	public static boolean setIsAppCrash(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_is_app_crash", Boolean.toString(value));
		return edit.commit();
	}
	
	/**
	 * Consumes a pending send-log request. It returns true once, and in that case writes "false"
	 * back and clears the memory flag, so the next call returns false unless setSendLog runs
	 * again. The stored flag is read only while the memory flag is off.
	 */
	public static boolean getSendLog(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		boolean bval = sendLog;
		if (!sendLog)
			bval = Boolean.parseBoolean(prefs.getString("pref_send_log", "false"));
		if (bval) {
			Editor edit = prefs.edit();
			edit.putString("pref_send_log", "false");
			sendLog = false;
			edit.commit();
		}
		return bval;
	}
	
	/**
	 * Marks a log send as pending both in memory and in storage. It returns true at once if
	 * already pending, and false when DishManager has no context to reach the file.
	 */
	public static boolean setSendLog() {
		if (sendLog)
			return true;
		if (DishManager.getInstance() == null || DishManager.getInstance().getContext() == null)
			return false;
		Editor edit = getDefaultSharedPreferences(DishManager.getInstance().getContext()).edit();
		edit.putString("pref_send_log", Boolean.toString(true));
		sendLog = true;
		return edit.commit();
	}

	
	/**
	 * Text flag that reads true when absent; getPref exports it with "true" as well.
	 */
	public static boolean getReportPendingRemove(Context context)
	{
		boolean result = Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_report_pending_remove", "true"));
		
		return result;
	}
	
	public static boolean setReportPendingRemove(Context context, boolean autoprint)
	{
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_report_pending_remove", Boolean.toString(autoprint));
		return edit.commit();
	}
	
	/**
	 * Text flag, default false; transferred by setPref and getPref.
	 */
	public static boolean getReportCancelRemove(Context context)
	{
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_report_cancel_remove", "false"));
	}
	
	public static boolean setReportCancelRemove(Context context, boolean cancelremove)
	{
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_report_cancel_remove", Boolean.toString(cancelremove));
		return edit.commit();
	}
	
	/**
	 * Native boolean, default false. setPref imports it with setPrefFromJSONBoolean and getPref
	 * exports it with copyPrefBooleanToJSON, which keeps the type.
	 */
	public static boolean getAutoClearPassword(Context context) {
		return getDefaultSharedPreferences(context).getBoolean("pref_clear_password", false);
	}

	public static boolean setAutoClearPassword(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putBoolean("pref_clear_password", value);
		return edit.commit();
	}

 
	/**
	 * Per-report native boolean under "pref_report_setting_" plus the report name, enabled by
	 * default; e.g. the name "sales" uses pref_report_setting_sales.
	 */
	public static boolean getReportSetting(Context context, String reportName) {
		return getDefaultSharedPreferences(context).getBoolean("pref_report_setting_" + reportName, true);
	}

	
	public static boolean setReportSetting(Context context, String reportName, boolean enable) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putBoolean("pref_report_setting_" + reportName, enable);
		return edit.commit();
	}
	
	/**
	 * Native int, default 0.
	 */
	public static int getNewTransaction(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_new_transaction", 0);
	}
	
	public static boolean setNewTransaction(Context context, int value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putInt("pref_new_transaction", value);
		return edit.commit();
	}
	/**
	 * Native long time of the last device upload to the cloud; setMenuLock resets it to 0 and
	 * resetUUID removes it.
	 */
	public static long getUpdateDeviceToCloud(Context context) {
		return getDefaultSharedPreferences(context).getLong("pref_update_cloud", 0l);
	}
	
	public static boolean setUpdateDeviceToCloud(Context context, long value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putLong("pref_update_cloud", value);
		return edit.commit();
	}
	
	/**
	 * Native long, default 0. resetUUID removes it, and setPref imports it as a long.
	 */
	public static long getlastDeletedTransaction(Context context) {
		return getDefaultSharedPreferences(context).getLong("pref_last_deleted_transaction_timestamp", 0);
	}
	
	public static boolean setlastDeletedTransaction(Context context, long value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putLong("pref_last_deleted_transaction_timestamp", value);
		return edit.commit();
	}
	
	/**
	 * The Telegram read position is kept as native longs under keys without the pref_ prefix.
	 */
	public static long getlastReadTelegramMessage(Context context) {
		return getDefaultSharedPreferences(context).getLong("telegram_last_timestamp", 0);
	}
	
	public static boolean setlastReadTelegramMessage(Context context, long value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putLong("telegram_last_timestamp", value);
		return edit.commit();
	}
	
	/**
	 * Native long under "telegram_last_id", default 0.
	 */
	public static long getlastReadTelegramID(Context context) {
		return getDefaultSharedPreferences(context).getLong("telegram_last_id", 0);

	}
	
	public static boolean setlastReadTelegramID(Context context, long value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putLong("telegram_last_id", value);
		return edit.commit();
	}
	/**
	 * Native long written by setMenuVer; 0 when the menu has never changed.
	 */
	public static long getMenuUpdateDate(Context context) {
		return getDefaultSharedPreferences(context).getLong("pref_menu_update", 0l);
	}
	
	/**
	 * Native long copied from the update time by setMenuBackup, 0 before the first backup.
	 */
	public static long getMenuBackupDate(Context context) {
		return getDefaultSharedPreferences(context).getLong("pref_menu_backup", 0l);
	}
	
	/**
	 * Native long copied by setMenuPublish, 0 before the first publish.
	 */
	public static long getMenuPublishDate(Context context) {
		return getDefaultSharedPreferences(context).getLong("pref_menu_publish", 0l);
	}
	
	/**
	 * Native int battery level, -1 when never recorded.
	 */
	public static int getBatteryLevel(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_batter_level", -1);

	}
	
	public static boolean setBatteryLevel(Context context, int value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putInt("pref_batter_level", value);
		return edit.commit();
	}
	
	/**
	 * The weighing options are native booleans, default false.
	 */
	public static boolean getWeightSlider(Context context) {
		return getDefaultSharedPreferences(context).getBoolean("pref_weight_slider", false);
	}
	
	public static boolean setWeightSlider(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putBoolean("pref_weight_slider", value);
		return edit.commit();
	}

	public static boolean getWeightMeasure(Context context) {
		return getDefaultSharedPreferences(context).getBoolean("pref_weight_measure", false);
	}

	public static boolean setWeightMeasure(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putBoolean("pref_weight_measure", value);
		return edit.commit();
	}

	public static boolean getWeightInput(Context context) {
		return getDefaultSharedPreferences(context).getBoolean("pref_weight_input", false);
	}

	public static boolean setWeightInput(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putBoolean("pref_weight_input", value);
		return edit.commit();
	}

	/**
	 * Native int, default DEFAULT_SETUP_ID.
	 */
	public static int getSetupStep(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_setup_step", DEFAULT_SETUP_ID);
	}
	/**
	 * Writes the native pref_client flag. The cached isClient value follows only when init reruns,
	 * and only if pref_network is also true.
	 */
	public static boolean setIsClient(Context context, Boolean isClient) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putBoolean("pref_client", isClient);
		return edit.commit();
	}
	
	/**
	 * Native int; getSetupStep reads it back with DEFAULT_SETUP_ID as default.
	 */
	public static boolean setSetupSteps(Context context, int steps) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putInt("pref_setup_step", steps);
		return edit.commit();
	}
	
    /**
     * Native boolean pref_network; init ties client mode to it.
     */
    public static boolean setNetworkAutoStart(Context context, Boolean isAutoStart) {
        Editor edit = getDefaultSharedPreferences(context).edit();
        edit.putBoolean("pref_network", isAutoStart);
        return edit.commit();
    }

    /**
     * Native boolean under pref_manual_controller; the getter below reads true when it is absent.
     */
    public static boolean setIsManualDetectController(Context context, Boolean isAutoDetect) {
        Editor edit = getDefaultSharedPreferences(context).edit();
        edit.putBoolean("pref_manual_controller", isAutoDetect);
        return edit.commit();
    }

    public static Boolean isManualDetectController(Context context) {
    	return getDefaultSharedPreferences(context).getBoolean("pref_manual_controller", true);
    }

    /**
     * Stored controller address text, empty when unset.
     */
    public static String getControllerAddress(Context context) {
    	return getDefaultSharedPreferences(context).getString("pref_controller_ip", "");
    }

    public static boolean setControllerAddress(Context context, String address) {
        Editor edit = getDefaultSharedPreferences(context).edit();
        edit.putString("pref_controller_ip", address);
        return edit.commit();
    }

	/**
	 * Filter text under pref_quick_order_price_filter, empty by default.
	 */
	public static String getQuickOrderPriceFilter(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String val = prefs.getString("pref_quick_order_price_filter", "");

		return val;
	}

	public static boolean setQuickOrderPriceFilter(Context context, String quickOrderFilter) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_order_price_filter", quickOrderFilter);
		return editor.commit();

	}

	/**
	 * Text int with default "2"; non-numeric text throws NumberFormatException.
	 */
	public static int getBrowseDishView(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String val = prefs.getString("pref_browse_view", "2");

		int browseView = Integer.parseInt(val);
		return browseView;
	}

	public static boolean setBrowseDishView(Context context, int browseDisplay) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_browse_view", Integer.toString(browseDisplay));
		return editor.commit();
	}

	/**
	 * Same text-int storage as getBrowseDishView, under pref_quick_view.
	 */
	public static int getQuickDishView(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String val = prefs.getString("pref_quick_view", "2");

		int quickView = Integer.parseInt(val);
		return quickView;
	}

	public static boolean setQuickDishView(Context context, int quickDisplay) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_view", Integer.toString(quickDisplay));
		return editor.commit();
	}

	/**
	 * An empty name, or one equal to DEFAULT_DEVICE_NAME, is replaced by Utils.getDevice() and
	 * stored, so this getter may write on first use.
	 */
	public static String getDeviceName(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String deviceName = prefs.getString("pref_device_name", "");
		if (TextUtils.isEmpty(deviceName) || deviceName.compareTo(DEFAULT_DEVICE_NAME) == 0) {
			deviceName = Utils.getDevice();
			setDeviceName(context, deviceName);
		}
		return deviceName;

	}

	public static boolean setDeviceName(Context context, String name) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_device_name", name);
		return editor.commit();
	}

	/**
	 * Defaults to DEFAULT_OUTLET_NAME; resetUUID removes the stored name.
	 */
	public static String getOutletName(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String outletName = prefs.getString("pref_outlet_name", DEFAULT_OUTLET_NAME);

		return outletName;
	}

	public static boolean setOutletName(Context context, String name) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_outlet_name", name);

		return editor.commit();
	}

	/**
	 * Delegates to the current DishManager user name; context is not read.
	 */
	public static String getUser(Context context) {
		String user = DishManager.getUsername();

		return user;
	}

	/**
	 * Finds the first order detail with REFUND status and takes its original order number. With a
	 * positive number the banner names it through DishManager.formatOrderNo; otherwise, including
	 * for a null order, the generic refund banner is returned.
	 */
	public static String getRefundText(Order order) {
		long lastOrderNo = 0;

		if (order != null && (order.getAll(false) != null)) {
			for (OrderDetail td : order.getAll(false)) {
				// status 9 marks the refunded detail
				if (td.getStatus() == OrderDetail.STATUS.REFUND) {
					lastOrderNo = td.getLastOrgOrderNo();
					break;
				}
			}
		}
		// Zero also covers a refund detail whose original order number is 0.
		if (lastOrderNo > 0) {

			String strOrderNo = "* Refund [Order No " + DishManager.formatOrderNo(lastOrderNo) + "] *";
			return strOrderNo;
		}

		return "***** Refund *****";

	}

	/**
	 * Receipt header text, empty by default; transferred by setPref and getPref.
	 */
	public static String getReceiptHeader(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_receipt_header", "");
	}

	public static boolean setReceiptHeader(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_header", val);

		return editor.commit();
	}

	/**
	 * Label text, default "Table".
	 */
	public static String getReceiptTable(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_receipt_table", "Table");
	}

	/**
	 * Label text, default "Pax".
	 */
	public static String getReceiptPax(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_receipt_pax", "Pax");
	}

	public static boolean setReceiptTable(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_table", val);

		return editor.commit();
	}

	/**
	 * Returned as raw text, default "25".
	 */
	public static String getReceiptTablePaxFontSize(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_receipt_table_pax_font_size", "25");
	}

	public static boolean setReceiptTablePaxFontSize(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_table_pax_font_size", val);

		return editor.commit();
	}

	public static boolean setReceiptPax(Context context, String pax) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_pax", pax);

		return editor.commit();
	}

	/**
	 * Receipt footer text, empty by default.
	 */
	public static String getReceiptFooter(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_receipt_footer", "");
	}

	public static boolean setReceiptFooter(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_footer", val);

		return editor.commit();
	}

	/**
	 * Waiter line text, empty by default.
	 */
	public static String getReceiptWaiter(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_receipt_waiter", "");
	}

	public static boolean setReceiptWaiter(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_waiter", val);
		return editor.commit();
	}

	/**
	 * Stored under "pref_receipt_closed", empty by default.
	 */
	public static String getReceiptClosedBill(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_receipt_closed", "");
	}

	public static boolean setReceiptClosedBill(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_closed", val);
		return editor.commit();
	}

	/**
	 * Stored under "pref_receipt_pending", empty by default.
	 */
	public static String getReceiptPendingBill(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_receipt_pending", "");
	}

	public static boolean setReceiptPendingBill(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_pending", val);
		return editor.commit();
	}

	/**
	 * Stored under pref_receipt_discount, empty by default.
	 */
	public static String getReceiptTotalDiscount(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_receipt_discount", "");
	}

	public static boolean setReceiptTotalDiscount(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_discount", val);
		return editor.commit();
	}

	/**
	 * While the key is absent, the template "PRINTED BY %s" is returned. Once the key exists its
	 * stored value is returned even if empty, so storing "" yields "" rather than the template.
	 */
	public static String getReceiptCashier(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);

		if (prefs.contains("pref_receipt_cashier"))
			return prefs.getString("pref_receipt_cashier", "");
		else
			return "PRINTED BY %s";
	}

	public static boolean setReceiptCashier(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_cashier", val);
		return editor.commit();
	}

	/**
	 * The path to the receipt logo
	 * 
	 * @param context
	 * @return
	 */
	public static String getReceiptLogo(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_receipt_logo", "");
	}

	/**
	 * The path to receipt logo
	 * 
	 * @param context
	 * @return
	 */
	public static boolean setReceiptLogo(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_logo", val);
		return editor.commit();
	}

	/**
	 * Kiosk image path text, empty when unset.
	 */
	public static String getKioskMainImage(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_kiosk_main_image", "");
	}

	public static boolean setKioskMainImage(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_kiosk_main_image", val);
		return editor.commit();
	}

	/**
	 * Cached id; null only before any init or setDevice has run.
	 */
	public static String getDevice() {
		return device;
	}

	/**
	 * Caches val before committing, so getDevice returns it even if the commit fails.
	 */
	public static boolean setDevice(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_device", val);
		device = val;
		return editor.commit();
	}

	/**
	 * Role is customised device group
	 * 
	 * @return
	 */
	public static String getRole() {
		// An empty cached role falls back to the current device id.
		if (TextUtils.isEmpty(deviceRole))
			return getDevice();

		return deviceRole;
	}

	/**
	 * Role is customised device group
	 * 
	 * @return
	 */
	public static boolean setRole(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		// Empty input removes the key and resets the cached role to the device id; otherwise val
		// is both stored and cached.
		if (TextUtils.isEmpty(val)){
			deviceRole = getDevice();
			editor.remove("pref_role");
		} else {
			deviceRole = val;
			editor.putString("pref_role", val);
		}
		return editor.commit();
	}

	/**
	 * The eight-digit value generated by init unless replaced, for example by setPref; empty only
	 * before the first init.
	 */
	public static String getMasterPassword(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_master_password", "");
	}

	/**
	 * Number format as "language;country;variant" text, empty when unset; getNumberFormatLocale
	 * splits it.
	 */
	public static String getNumberFormat(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_number_format", "");
	}

	/**
	 * Null is treated as empty. Nothing is written when the value equals the stored one; otherwise
	 * DishManager's cached number format is reset before the new value is stored.
	 */
	public static boolean setNumberFormat(Context context, String val) {
		if (val == null)
			val = "";

		if (val != null && val.compareTo(getNumberFormat(context)) != 0) {
			DishManager.resetNumberFormat();
			SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
			editor.putString("pref_number_format", val);
			return editor.commit();
		}

		//no need
		return true;
	}

	/**
	 * Normalises the stored symbol: absent or empty gives "$", and the placeholders matched below
	 * also give "$".
	 */
	public static String getCurrencySymbol(Context context, String defValue) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		if (prefs.contains("pref_curreny_symbol")) {
			String val = prefs.getString("pref_curreny_symbol", defValue);
			if(TextUtils.isEmpty(val)){
				return "$"; // better to have something!
			}
			if (val != null && (val.toLowerCase().compareTo("xxx") == 0 || val.compareTo("\u00c2\u00a4") == 0 || 
					val.compareTo("\u00A4") == 0)) // generic currency placeholders
				val = "$";
			return val;
		} else {
			return "$"; // better to have something!
		}
	}
	
	/**
	 * Raw variant: returns the stored symbol unchanged, even an empty one, and "$" only when the
	 * key is absent.
	 */
	public static String getCurrencySymbol(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		if (prefs.contains("pref_curreny_symbol")) {
			return prefs.getString("pref_curreny_symbol", "");
		} else {
			return "$"; // better to have something!
		}
	}


	/**
	 * Compares against the normalised symbol, so with nothing stored, setting "$" writes nothing;
	 * likewise a stored "" normalises to "$", so setting "$" is a no-op. Other values reset
	 * DishManager's number format before storing. val must not be null.
	 */
	public static boolean setCurrencySymbol(Context context, String val) {
		if (val.compareTo(getCurrencySymbol(context, "$")) != 0) {
			// reset
			DishManager.resetNumberFormat();

			SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
			editor.putString("pref_curreny_symbol", val);

			return editor.commit();
		}

		//no need
		return true;
	}

	/**
	 * Stored locale text, defaulting to the system locale's toString; setPref compares incoming
	 * values with it.
	 */
	private static String getNumberFormatLocale2(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_locale_number_format", Locale.getDefault()
				.toString());
	}

	/**
	 * Return the locale used to format the price, taken from the number
	 * format setting ("language;country;variant") or else from the locale
	 * preference.
	 * 
	 * @param context
	 * @return the locale for number formatting
	 */
	public static Locale getNumberFormatLocale(Context context) {

		SharedPreferences prefs = getDefaultSharedPreferences(context);
		Locale locale = null;
		// With no number format, the locale text is passed whole as the language argument of new
		// Locale.
		if (TextUtils.isEmpty(getNumberFormat(context))) {
			String lang = prefs.getString("pref_locale_number_format", Locale
					.getDefault().toString());
			try {
				locale = new Locale(lang);
			} catch (Exception e) {// incase invalid locale code.
				Log.d("PrefManager","Invalid locale " + e.getClass().toString() + ":"
						+ e.getMessage());
				locale = Locale.getDefault();
			}

		} else {
			// Parts map by position: "zh;TW" gives Locale("zh", "TW"), "de;DE;EURO" adds a
			// variant, and four or more parts fall back to the system default.
			String[] parts = getNumberFormat(context).split(";");
			switch (parts.length) {
			case 1:
				locale = new Locale(parts[0]);
				break;
			case 2:
				locale = new Locale(parts[0], parts[1]);
				break;
			case 3:
				locale = new Locale(parts[0], parts[1], parts[2]);
				break;
			default:
				locale = Locale.getDefault();
				break;
			}
		}

		return locale;
	}

	/**
	 * Template text, empty by default; transferred by setPref, setPrefForPayment and getPref.
	 */
	public static String getPineappleTemplate(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_pineapple_template", "");
	}

	public static boolean setPineappleTemplate(Context context, String template) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_pineapple_template", template);
		return editor.commit();
	}

	/**
	 * Text double, default "0"; parseDouble throws NumberFormatException on other text.
	 */
	public static double getPineappleRatio(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String val = prefs.getString("pref_pineapple_ratio", "0");
		return Double.parseDouble(val);

	}

	public static boolean setPineappleRatio(Context context, double ratio) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_pineapple_ratio", Double.toString(ratio));

		return editor.commit();
	}

	/**
	 * Tax-before name and rate are text. The presence of the name is one of the signals init uses
	 * to choose PaymentSetting.fallBack.
	 */
	public static String getTaxBeforeName(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_tax_before_name", "");
	}

	public static boolean setTaxBeforeName(Context context, String taxName) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_tax_before_name", taxName);

		return editor.commit();
	}

	/**
	 * Percentage text parsed as a double, default "0".
	 */
	public static double getTaxBeforePercentage(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String taxRate = prefs.getString("pref_tax_before_percentage", "0");

		double percentage = Double.parseDouble(taxRate);

		return percentage;
	}

	public static boolean setTaxBeforePercentage(Context context, double percentage) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_tax_before_percentage", Double.toString(percentage));

		return editor.commit();
	}

	/**
	 * Text int, default "0"; imported by setPrefForPayment.
	 */
	public static int getVariousItemTax(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String val = prefs.getString("pref_various_item_tax", "0");

		int variousTax = Integer.parseInt(val);
		return variousTax;
	}

	public static boolean setVariousItemTax(Context context, int variousTax) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_various_item_tax", Integer.toString(variousTax));
		return editor.commit();
	}

	/**
	 * Unbookmark settings are text ints, default "0", parsed with Integer.parseInt.
	 */
	public static int getPaidUnbookmark(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);

		return Integer.parseInt(prefs.getString("pref_paid_unbookmark", "0"));
	}

	public static boolean setPaidUnbookmark(Context context, int unbookmark) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_paid_unbookmark", Integer.toString(unbookmark));
		return editor.commit();
	}

	/**
	 * Same text-int rule, default "0".
	 */
	public static int getDeliveredUnbookmark(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);

		return Integer.parseInt(prefs.getString("pref_delivered_unbookmark", "0"));
	}

	public static boolean setDeliveredUnbookmark(Context context, int unbookmark) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_delivered_unbookmark", Integer
				.toString(unbookmark));
		return editor.commit();
	}

	/**
	 * Same text-int rule, default "0".
	 */
	public static int getInhouseOrderUnbookmark(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		int val = Integer.parseInt(prefs.getString("pref_inhouse_order_unbookmark", "0"));

		return val;
	}

	public static boolean setInhouseOrderUnbookmark(Context context, int unbookmark) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_inhouse_order_unbookmark", Integer.toString(unbookmark));
		return editor.commit();
	}

	/**
	 * Text int, default "0".
	 */
	public static int getBookmarkNavigateScreen(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		int val = Integer.parseInt(prefs.getString("pref_bookmark_navigate_screen", "0"));

		return val;
	}

	public static boolean setBookmarkNavigateScreen(Context context, int screen) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_bookmark_navigate_screen", Integer.toString(screen));
		return editor.commit();
	}

	/* tax 1 */
	public static String getTax1Name(Context context) {
		// Tax name "TAX" when unset; getPref exports the same default.
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_tax1_name", "TAX");
	}

	public static boolean setTax1Name(Context context, String taxName) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_tax1_name", taxName);

		return editor.commit();
	}

	/**
	 * Rate "10" when unset, parsed as a double.
	 */
	public static double getTax1Percentage(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String taxRate = prefs.getString("pref_tax1_percentage", "10");

		double percentage = Double.parseDouble(taxRate);

		return percentage;
	}

	public static boolean setTax1Percentage(Context context, double percentage) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_tax1_percentage", Double.toString(percentage));
		return editor.commit();
	}

	/**
	 * Text int, default "0". Its presence also steers init toward PaymentSetting.fallBack.
	 */
	public static int getCurrencyRounding(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String currroundRate = prefs.getString("pref_currency_rounding", "0");

		int roundings = Integer.parseInt(currroundRate);

		return roundings;
	}

	public static boolean setCurrencyRounding(Context context, int roundings) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_currency_rounding", Integer.toString(roundings));
		return editor.commit();
	}
	
	/* tax 2 */
	public static String getTax2Name(Context context) {
		// Empty by default; a stored value counts as a legacy tax setting for init.
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_tax2_name", "");
	}

	public static boolean setTax2Name(Context context, String taxName) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_tax2_name", taxName);

		return editor.commit();
	}

	/* customised discount name */
	public static String getDiscountNameType1(Context context) {
		// Default "Residence Disc"; type 2 below defaults to "Employee Disc".
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_discount_name_type1", "Residence Disc");
	}

	public static boolean setDiscountNameType1(Context context, String discountName) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_discount_name_type1", discountName);

		return editor.commit();
	}

	public static String getDiscountNameType2(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_discount_name_type2", "Employee Disc");
	}

	public static boolean setDiscountNameType2(Context context, String discountName) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_discount_name_type2", discountName);

		return editor.commit();
	}

	/**
	 * The same key that init passes to DiscountGroup.setup.
	 */
	public static String getDiscountGroupString(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_discount_name", "Discount");
	}

	/**
	 * Commits first, then sets up DiscountGroup with the new name even if the commit failed; the
	 * returned value is the commit result.
	 */
	public static boolean setDiscountGroupString(Context context, String discountName) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_discount_name", discountName);
		boolean ans = editor.commit();
		//iniialise it.
		DiscountGroup.setup(discountName);

		return ans;
	}

	/**
	 * Delegates to DiscountGroup instead of reading a key.
	 */
	public static String getDiscountDefaultName(Context context) {
		
		return DiscountGroup.getDiscountDefault(context);
	}

	/**
	 * The getter below applies the default "Complimentary".
	 */
	public static boolean setComplimentaryName(Context context, String discountName) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_complimentary_name", discountName);

		return editor.commit();
	}

	public static String getComplimentaryName(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_complimentary_name", "Complimentary");
	}

	/**
	 * Rate text, default "0".
	 */
	public static double getTax2Percentage(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String taxRate = prefs.getString("pref_tax2_percentage", "0");

		double percentage = Double.parseDouble(taxRate);

		return percentage;
	}

	public static boolean setTax2Percentage(Context context, double percentage) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_tax2_percentage", Double.toString(percentage));

		return editor.commit();
	}

	/**
	 * Text flag, default false.
	 */
	public static boolean getTax2IncludeTaxBefore(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String taxRate = prefs.getString("pref_tax2_include_before", "false");

		Boolean includeTaxBefore = Boolean.parseBoolean(taxRate);

		return includeTaxBefore;
	}

	public static boolean setTax2IncludeTaxBefore(Context context, boolean isInclude) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_tax2_include_before", Boolean.toString(isInclude));

		return editor.commit();
	}

	/**
	 * Cancel and transfer printing flags are text, default false; their locations below are text
	 * ints, default "0".
	 */
	public static boolean getPrintCancelOrder(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String isPrintCancel = prefs.getString("pref_order_print_cancel", "false");

		Boolean isPrint = Boolean.parseBoolean(isPrintCancel);

		return isPrint;
	}

	public static boolean setPrintCancelOrder(Context context, boolean isPrintCancel) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_order_print_cancel", Boolean.toString(isPrintCancel));

		return editor.commit();
	}

	public static boolean getPrintTransferOrder(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String isPrintTransfer = prefs.getString("pref_order_print_transfer", "false");

		Boolean isPrint = Boolean.parseBoolean(isPrintTransfer);

		return isPrint;
	}

	public static boolean setPrintTransferOrder(Context context, boolean isPrintTransfer) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_order_print_transfer", Boolean.toString(isPrintTransfer));

		return editor.commit();
	}

	/**
	 * Text int, default "0"; non-numeric text throws NumberFormatException.
	 */
	public static int getPrintCancelOrderLocation(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String location = prefs.getString("pref_order_print_cancel_location", "0");

		int isLocation = Integer.parseInt(location);

		return isLocation;
	}

	public static boolean setPrintCancelOrderLocation(Context context, int customerLocation) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_order_print_cancel_location", Integer.toString(customerLocation));

		return editor.commit();
	}

	/**
	 * Text int, default "0".
	 */
	public static int getPrintTransferOrderLocation(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String location = prefs.getString("pref_order_print_transfer_location", "0");

		int isLocation = Integer.parseInt(location);

		return isLocation;
	}

	public static boolean setPrintTransferOrderLocation(Context context, int customerLocation) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_order_print_transfer_location", Integer.toString(customerLocation));

		return editor.commit();
	}

	/**
	 * Text flag that reads true when absent. getPref exports it with the receipt printer settings
	 * only when receipt printers are shared.
	 */
	public static boolean getPaidPrinterPrintPaid(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String printPaid = prefs.getString("pref_paidprinter_print_paid", "true");

		Boolean isPrintPaid = Boolean.parseBoolean(printPaid);

		return isPrintPaid;
	}

	public static boolean setPaidPrinterPrintPaid(Context context, boolean isPrintPaid) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_paidprinter_print_paid", Boolean.toString(isPrintPaid));

		return editor.commit();
	}

	/**
	 * Text flag under pref_paidprinter_quick_paid, default false.
	 */
	public static boolean getPaidPrinterQuickPaid(Context mContext) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_paidprinter_quick_paid", "false"));
	}

	public static boolean setPaidPrinterQuickPaid(Context context, boolean manuallyEnterTax) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_paidprinter_quick_paid", Boolean.toString(manuallyEnterTax));
		return editor.commit();
	}

	/**
	 * Text flag under pref_tax_edit, true when absent.
	 */
	public static boolean getTaxEdit(Context mContext) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_tax_edit", "true"));
	}

	public static boolean setTaxEdit(Context context, boolean manuallyEnterTax) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_tax_edit", Boolean.toString(manuallyEnterTax));
		return editor.commit();
	}

	/**
	 * Text flag under pref_quick_add, true when absent.
	 */
	public static boolean getQuickAdd(Context mContext) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_quick_add", "true"));
	}

	public static boolean setQuickAdd(Context context, boolean enableQuickAdd) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_add", Boolean.toString(enableQuickAdd));
		return editor.commit();
	}

	/**
	 * Text flag, true when absent.
	 */
	public static boolean getCheckoutAddMemberships(Context mContext) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_checkout_add_memberships", "true"));
	}

	public static boolean setCheckoutAddMemberships(Context context, boolean enableCheckoutOrderWithTable) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_checkout_add_memberships", Boolean.toString(enableCheckoutOrderWithTable));
		return editor.commit();
	}

	/**
	 * Text flag, true when absent.
	 */
	public static boolean getForceExitWhenChange(Context mContext) {
		 return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_force_exit_when_change", "true"));
	}

	public static boolean setForceExitWhenChange(Context context, boolean forceExit) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_force_exit_when_change", Boolean.toString(forceExit));
		return editor.commit();
	}

	/**
	 * Text flag, true when absent.
	 */
	public static boolean getShowNotification(Context mContext) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_show_notification", "true"));
	}

	public static boolean setShowNotification(Context context, boolean showNotification) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_show_notification", Boolean.toString(showNotification));
		return editor.commit();
	}
	/**
	 * Text flag, default false.
	 */
	public static boolean getShowQuickOrder(Context mContext) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_show_quick_order", "false"));
	}

	public static boolean setShowQuickOrder(Context context, boolean showQuickOrder) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_show_quick_order", Boolean.toString(showQuickOrder));
		return editor.commit();
	}
	/**
	 * Stored under pref_bookmark_navigation_bar as text, default false.
	 */
	public static boolean getBookmarkNavigationSideView(Context mContext) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_bookmark_navigation_bar", "false"));
	}

	public static boolean setBookmarkNavigationSideView(Context context, boolean showExapndView) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_bookmark_navigation_bar", Boolean.toString(showExapndView));

		return editor.commit();
	}
	/**
	 * Stored under pref_progress_station_expand_collapse as text, true when absent.
	 */
	public static boolean getProgresStationExpandView(Context mContext) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_progress_station_expand_collapse", "true"));
	}

	public static boolean setProgresStationExpandView(Context context, boolean showExapndView) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_progress_station_expand_collapse", Boolean.toString(showExapndView));

		return editor.commit();
	}
	/**
	 * Text flag, true when absent.
	 */
	public static boolean getShowQuickMobile(Context mContext) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_show_quick_mobile", "true"));
	}

    /**
     * Same key with a default chosen by the caller, turned into text before parsing.
     */
    public static boolean getShowQuickMobile (Context mContext, boolean defaultValue) {
        return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_show_quick_mobile", Boolean.toString(defaultValue)));
	}

	/**
	 * Resets the floating button position to 0, 0 in two separate commits before the flag is
	 * stored, so after a mode switch the button starts from its initial position.
	 */
	public static boolean setShowQuickMobile(Context context, boolean showQuickMobile) {

		// reset the floating button to its initial position
		PrefManager.setFloatButtonPositionX(context, 0.0F);
		PrefManager.setFloatButtonPositionY(context, 0.0F);

		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_show_quick_mobile", Boolean.toString(showQuickMobile));

		return editor.commit();
	}

	/**
	 * Scale setting text, empty by default.
	 */
	public static String getWeighingScale(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_weighing_scale", "");
	}

	public static boolean setWeighingScale(Context context, String weight) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_weighing_scale", weight);
		return editor.commit();
	}

	/**
	 * Queue display text, empty by default.
	 */
	public static String getQueueDisplay(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_queue_display", "");
	}

	public static boolean setQueueDisplay(Context context, String weight) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_queue_display", weight);
		return editor.commit();
	}

	/**
	 * Native int, default 0.
	 */
	public static int getQueueDisplayMode(Context context){
		SharedPreferences preferences = getDefaultSharedPreferences(context);
		int result = preferences.getInt("pref_queue_display_mode", 0);
		return result;
	}

	public static boolean setQueueDisplayMode(Context context, int basketSystemMode){
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putInt("pref_queue_display_mode", basketSystemMode);
		return edit.commit();
	}

	/**
	 * Terminal text, empty by default.
	 */
	public static String getCustomerDisplayTerminal(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_customer_display_terminal", "");
	}

	public static boolean setCustomerDisplayTerminal(Context context, String terminal) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_customer_display_terminal", terminal);
		return editor.commit();
	}

	/**
	 * Text flag that reads true when absent.
	 */
	public static boolean getBarcodeCorrectionMissingFirstChar(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_barcode_correct_missing_first_char", "true"));
	}

	public static boolean setBarcodeCorrectionMissingFirstChar(Context context, boolean isQuickFloatingBtnEnable) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_barcode_correct_missing_first_char", Boolean.toString(isQuickFloatingBtnEnable));
		return editor.commit();
	}

	/**
	 * Key "quick_floating_button" has no prefix; default false.
	 */
	public static boolean getQuickFloatingButton(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("quick_floating_button", "false"));
	}

	public static boolean setQuickFloatingButton(Context context, boolean isQuickFloatingBtnEnable) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("quick_floating_button", Boolean.toString(isQuickFloatingBtnEnable));
		return editor.commit();
	}

	/********************************************************** Quick Order Setting below **********************************************************/

	public static boolean getQuickOrderAutoSave(Context context) {
		// Text flag, default false.
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_quick_order_auto_save", "false"));
	}

	public static boolean setQuickOrderAutoSave(Context context, boolean isAutoSave) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_order_auto_save", Boolean.toString(isAutoSave));
		return editor.commit();
	}

	/**
	 * Text flag under pref_quick_item_acess_buttons, default false.
	 */
	public static boolean getQuickItemAcessButtons(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_quick_item_acess_buttons", "false"));
	}

	public static boolean setQuickItemAcessButtons(Context context, boolean isQuickFloatingBtnEnable) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_item_acess_buttons", Boolean.toString(isQuickFloatingBtnEnable));
		return editor.commit();
	}

	/********************************************************** Bookmark setting below **********************************************************/

	public static boolean getBookmarkSortByDateEnable(Context context) {
		// The bookmark flags are text, and each reads true when absent.
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_bookmark_sort_by_date", "true"));
	}

	public static boolean setBookmarkSortByDateEnable(Context context, boolean isEnable) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_bookmark_sort_by_date", Boolean.toString(isEnable));
		return editor.commit();
	}

	public static boolean getBookmarkSortByMethodEnable(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_bookmark_sort_by_method", "true"));
	}

	public static boolean setBookmarkSortByMethodEnable(Context context, boolean isEnable) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_bookmark_sort_by_method", Boolean.toString(isEnable));
		return editor.commit();
	}

	public static boolean getBookmarkAlertEnable(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_bookmark_alert", "true"));
	}

	public static boolean setBookmarkAlertEnable(Context context, boolean isEnable) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_bookmark_alert", Boolean.toString(isEnable));
		return editor.commit();
	}

	public static boolean getBookmarkNoticeEnable(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_bookmark_notice", "true"));
	}

	public static boolean setBookmarkNoticeEnable(Context context, boolean isEnable) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_bookmark_notice", Boolean.toString(isEnable));
		return editor.commit();
	}

	public static boolean getBookmarkTagEnable(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_bookmark_tag", "true"));
	}

	public static boolean setBookmarkTagEnable(Context context, boolean isEnable) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_bookmark_tag", Boolean.toString(isEnable));
		return editor.commit();
	}

	public static boolean getBookmarkNoneEnable(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_bookmark_none", "true"));
	}

	public static boolean setBookmarkNoneEnable(Context context, boolean isEnable) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_bookmark_none", Boolean.toString(isEnable));
		return editor.commit();
	}

	/**
	 * Buttons 1 and 2 hold strings, while 3 to 5 hold native ints, each under its own
	 * pref_quick_item_btn key.
	 */
	public static boolean setQuickItemButton1(Context context, String newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_quick_item_btn1", newValue);
		return edit.commit();
	}

	public static String getQuickItemButton1(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_quick_item_btn1", "");
	}

	public static String getQuickItemButton2(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_quick_item_btn2", "");
	}

	public static boolean setQuickItemButton2(Context context, String newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_quick_item_btn2", newValue);
		return edit.commit();
	}

	/**
	 * Native int, default 0.
	 */
	public static int getQuickItemButton3(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_quick_item_btn3", 0);
	}

	public static boolean setQuickItemButton3(Context context, int newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putInt("pref_quick_item_btn3", newValue);
		return edit.commit();
	}


	public static int getQuickItemButton4(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_quick_item_btn4", 0);
	}

	public static boolean setQuickItemButton4(Context context, int newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putInt("pref_quick_item_btn4", newValue);
		return edit.commit();
	}

	public static int getQuickItemButton5(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_quick_item_btn5", 0);
	}

	public static boolean setQuickItemButton5(Context context, int newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putInt("pref_quick_item_btn5", newValue);
		return edit.commit();
	}

	/**
	 * Text flag, default false.
	 */
	public static boolean getOrderStationShowConfirmationPaid(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_order_station_show_confirmation_paid", "false"));
	}
	public static boolean setOrderStationShowConfirmationPaid(Context context, boolean newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_order_station_show_confirmation_paid", Boolean.toString(newValue));
		return edit.commit();
	}

	/**
	 * Text flag, default false.
	 */
	public static boolean getQuickOrderShowConfirmationPaid(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_quick_order_show_confirmation_paid", "false"));
	}
	public static boolean setQuickOrderShowConfirmationPaid(Context context, boolean newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_quick_order_show_confirmation_paid", Boolean.toString(newValue));
		return edit.commit();
	}

	/**
	 * Legacy boolean price-name setting, read only as the fallback of getPrintPriceNameOnReceipt2.
	 */
	private static boolean getPrintPriceNameOnReceipt(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_print_price_on_receipt", "true"));
	}

	/**
	 * Returns the text int from pref_print_price_on_receipt_2 when present. Otherwise the legacy
	 * flag maps true to 1 and false to 0, and the new key is not written.
	 */
	public static int getPrintPriceNameOnReceipt2(Context context) {
		SharedPreferences preferences = getDefaultSharedPreferences(context);

		if(preferences.contains("pref_print_price_on_receipt_2")){
			return Integer.parseInt(preferences.getString("pref_print_price_on_receipt_2", "1"));
		}else{
			// fall back to the older boolean setting
			if(getPrintPriceNameOnReceipt(context)){
				return 1;
			}else {
				return 0;
			}
		}

	}

	/**
	 * Writes the text int, after which the legacy flag is no longer consulted.
	 */
	public static boolean setPrintPriceNameOnReceipt2(Context context, int newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_print_price_on_receipt_2", Integer.toString(newValue));
		return edit.commit();
	}

	/**
	 * Text int, default "0".
	 */
	public static int getPrintPomoNameOnReceipt(Context context) {
		return Integer.parseInt(getDefaultSharedPreferences(context).getString("pref_print_promo_on_receipt", "0"));
	}

	public static boolean setPrintPromoNameOnReceipt(Context context, int newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_print_promo_on_receipt", Integer.toString(newValue));
		return edit.commit();
	}

	/**
	 * Text int, default "0".
	 */
	public static int getPrintBillDiscountPosition(Context context) {
		return Integer.parseInt(getDefaultSharedPreferences(context).getString("pref_print_bill_discount", "0"));
	}

	public static boolean setPrintBillDiscountPosition(Context context, int newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_print_bill_discount", Integer.toString(newValue));
		return edit.commit();
	}

	/**
	 * Text flag, default false.
	 */
	public static boolean getPrinteTableNoteOnReceipt(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_print_table_note_on_receipt", "false"));
	}

	public static boolean setPrinteTableNoteOnReceipt(Context context, boolean newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_print_table_note_on_receipt", Boolean.toString(newValue));
		return edit.commit();
	}

	/**
	 * Text flag, default false.
	 */
	public static boolean getPrintePaxOnReceipt(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_print_pax_on_receipt", "false"));
	}

	public static boolean setPrintePaxOnReceipt(Context context, boolean newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_print_pax_on_receipt", Boolean.toString(newValue));
		return edit.commit();
	}

	/**
	 * Text flag, default false.
	 */
	public static boolean getPrintDeliveredOnReceipt(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_print_delivered_on_receipt", "false"));
	}

	public static boolean setPrintDeliveredOnReceipt(Context context, boolean newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_print_delivered_on_receipt", Boolean.toString(newValue));
		return edit.commit();
	}

	/**
	 * Text flag, default false.
	 */
	public static boolean getShowFullscreen(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_show_fullscreen", "false"));
	}

	public static boolean setShowFullscreen(Context context, boolean isQuickFloatingBtnEnable) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_show_fullscreen", Boolean.toString(isQuickFloatingBtnEnable));
		return edit.commit();
	}

	/**
	 * Legacy on/off double-click check that reads true when absent; used only to migrate into the
	 * interval key.
	 */
	private static boolean getCheckDoubleClick(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_check_double_click", "true"));
	}

	private static boolean setCheckDoubleClick(Context context, boolean isCheckDoubleClick) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_check_double_click", Boolean.toString(isCheckDoubleClick));
		return edit.commit();
	}

	/**
	 * Interval in milliseconds, stored as text. On the first read without an interval key, the
	 * legacy flag is migrated and written: enabled becomes 1000 and disabled becomes 0.
	 * setCheckDoubleClickInterval also pushes that value into DishManager.
	 */
	public static long getCheckDoubleClickInterval(Context context) {
		SharedPreferences preferences = getDefaultSharedPreferences(context);

		if(preferences.contains("pref_check_double_click_interval")){
			return Long.parseLong(preferences.getString("pref_check_double_click_interval", Long.toString(1000L)));
		}else{
			// migrate the older on/off setting to an interval
			if(getCheckDoubleClick(context)){
				setCheckDoubleClickInterval(context, 1000L);
				return 1000L;
			}else{
				setCheckDoubleClickInterval(context, 0L);
				return 0L;
			}
		}
	}

	/**
	 * Pushes the interval into DishManager before storing, so the running app uses it even if the
	 * commit fails.
	 */
	public static boolean setCheckDoubleClickInterval(Context context, long newValue) {
		DishManager.setCheckDoubleClickInterval(newValue);
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_check_double_click_interval", Long.toString(newValue));
		return edit.commit();
	}

	/**
	 * Per-category text flag. The category id is appended directly, so id "12" uses
	 * pref_show_category_grouping_only12.
	 */
	public static boolean getShowCategoryGroupingOnly(Context context, String mCategoryID) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_show_category_grouping_only" + mCategoryID, "false"));
	}
	public static boolean setShowCategoryGroupingOnly(Context context, String mCategoryID, boolean newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_show_category_grouping_only"+ mCategoryID, Boolean.toString(newValue));
		return edit.commit();
	}

	/**
	 * Text flag, default false.
	 */
	public static boolean getQuickShowTableView(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_quick_show_table", "false"));
	}

	public static boolean setQuickShowTableView(Context context, boolean quickTableView) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_quick_show_table", Boolean.toString(quickTableView));
		return edit.commit();
	}

	/**
	 * Text flag that reads true when absent.
	 */
	public static boolean getCollapseSetMeal(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_collapse_set_meal", "true"));
	}
	public static boolean setCollapseSetMeal(Context context, boolean quickTableView) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_collapse_set_meal", Boolean.toString(quickTableView));
		return edit.commit();
	}

	/**
	 * Native int, default 0.
	 */
	public static int getQuickOrderItemSize(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_quick_order_item_size",0);
	}
	public static boolean setQuickOrderItemSize(Context context, int quickTableView) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putInt("pref_quick_order_item_size", quickTableView);
		return edit.commit();
	}


	/**
	 * Text flag, default false.
	 */
	public static boolean getPrintWaitingOrder(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_order_print_waiting", "false"));
	}

	public static boolean setPrintWaitingOrder(Context context, boolean quickTableView) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_order_print_waiting", Boolean.toString(quickTableView));
		return edit.commit();
	}

	/**
	 * Text int, default "0".
	 */
	public static int getPrintWaitingOrderLocation(Context context) {
		return Integer.parseInt(getDefaultSharedPreferences(context).getString("pref_order_print_waiting_location", "0"));
	}

	public static boolean setPrintWaitingOrderLocation(Context context, int printOption) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_order_print_waiting_location", Integer.toString(printOption));
		return edit.commit();
	}

	/**
	 * Text flag that reads true when absent; transferred by setPref and getPref.
	 */
	public static boolean getOrderModifyPrice(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_order_modify_price", "true"));
	}

	public static boolean setOrderModifyPrice(Context context, boolean printOption) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_order_modify_price", Boolean.toString(printOption));
		return edit.commit();
	}

	// Static getters and setters for the app's preference values.
	public static boolean getCategoryMasterShare(Context context) {
		// Text flag under pref_catgory_master_share that reads true when absent. setPref checks
		// the stored value to decide whether to import the master category list.
		String appstring = getDefaultSharedPreferences(context).getString("pref_catgory_master_share",
				"true");
		return Boolean.parseBoolean(appstring);
	}

	public static boolean setCategoryMasterShare(Context context, boolean enable) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_catgory_master_share", Boolean.toString(enable));
		return editor.commit();
	}

	/**
	 * Header text, empty by default.
	 */
	public static String getOrderslipHeader(Context context) {
		
		String appstring = getDefaultSharedPreferences(context).getString("pref_orderslip_header","");
		
		return appstring;	
	}
	
	public static boolean  setOrderslipHeader(Context context,String actionCode) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_orderslip_header", actionCode);
		return editor.commit();
	}
	
	
	/**
	 * Footer text, empty by default.
	 */
	public static String getOrderslipFooter(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_orderslip_footer","");
		return appstring;
		
	}
	
	public static boolean  setOrderslipFooter(Context context,String type) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_orderslip_footer", type);
		return editor.commit();
	}
	
	
	/**
	 * Default prefix "#" for set-meal lines on receipts; the order-slip prefix below defaults to
	 * empty.
	 */
	public static String getReceiptSetmealPrefix(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_receipt_setmeal_prefix","#");
		return appstring;	
	}
	
	public static boolean setReceiptSetmealPrefix(Context context,String prefix) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_setmeal_prefix", prefix);
		return editor.commit();
	}
	
	
	public static String getOrderSetmealPrefix(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_order_setmeal_prefix","");
		return appstring;
		
	}
	
	public static boolean setOrderSetmealPrefix(Context context,String prefix) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_order_setmeal_prefix", prefix);
		return editor.commit();
	}
	
	public static String getReceiptCustomizeString(Context context) {
		// The default is a newline-separated list of colon-separated label pairs.
		String appstring = getDefaultSharedPreferences(context).getString("pref_receipt_customize_string","TIP/OVER PAY:ROUNDING\nSHORT PAY:ROUNDING\nOVER PAY:ROUNDING\nTOTAL CHANGE (Short Pay): TOTAL CHANGE\nCHANGE (Short Pay):CHANGE");
		return appstring;
		
	}
	
	public static boolean setReceiptCustomizeString(Context context,String type) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_customize_string", type);
		return editor.commit();
	}
	
	
	
	/**
	 * Text flag, default false.
	 */
	public static boolean getOrderBarcode(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_order_barcode", "false");
		return Boolean.parseBoolean(appstring);
	}

	public static boolean setOrderBarcode(Context context, boolean enable) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_order_barcode", Boolean.toString(enable));
		return editor.commit();
	}
	
	/**
	 * Legacy flag, read only by getOrderSlipPrice2 as its fallback.
	 */
	private static boolean getOrderSlipPrice(Context context) {

		String appstring = getDefaultSharedPreferences(context).getString("pref_order_slip_price",
				"true");
		return Boolean.parseBoolean(appstring);
	}

	/**
	 * Text int from pref_order_slip_price_2 when present. Otherwise legacy true maps to 1 and
	 * false to 0, and the new key is not written.
	 */
	public static int getOrderSlipPrice2(Context context) {
		int value;
		SharedPreferences pf = getDefaultSharedPreferences(context);
		if (pf.contains("pref_order_slip_price_2")) {
			String appstring = pf.getString("pref_order_slip_price_2",
					"1");
			value = Integer.parseInt(appstring);
		} else {
			// transit from old sp to new one
			value = getOrderSlipPrice(context) ? 1 : 0;
		}
		return value;
	}

	public static boolean setOrderSlipPrice2(Context context, int value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_order_slip_price_2", Integer.toString(value));
		return editor.commit();
	}

	/**
	 * Text int, default "0".
	 */
	public static int getOrderArrangement(Context context) {

		String appstring = getDefaultSharedPreferences(context).getString("pref_order_arrange",  "0");
		return Integer.parseInt( appstring);
	}

	public static boolean setOrderArrangement(Context context, int orderArrangent) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_order_arrange", Integer.toString(orderArrangent));
		return editor.commit();
	}

	/**
	 * Text flag, default false.
	 */
	public static boolean getOrderSlipParent(Context context) {

		String appstring = getDefaultSharedPreferences(context).getString("pref_order_slip_parent", "false");
		return appstring!=null&&Boolean.parseBoolean(appstring);
	}

	public static boolean setOrderSlipParent(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_order_slip_parent", Boolean.toString(enabled));
		return editor.commit();
	}

	/**
	 * combined barcode mode and type, stored as "mode:type"
	 * @param toString if true the whole String will be returned including mode and type, otherwise only the part of mode will be returned
     */
	public static String getBarcodeMode(Context context, boolean toString) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_barcode_mode",  "2");
		// pref_barcode_mode holds "mode" or "mode:type"; with toString true the whole text is
		// returned, e.g. "2:5".
		if (toString) {
			return appstring;
		} else {
			// return mode only
			String[] part = appstring.split(":");
			// Otherwise only the part before the first colon is kept: "2:5" gives "2", and the
			// default "2" stays "2".
			if (part != null && part.length > 0) {
				appstring = part[0];
			}
		}
		return appstring;
	}

	/**
	 * Part after the colon, e.g. "2:5" gives "5"; without a colon, including for the default "2",
	 * it returns "0".
	 */
	public static String getBarcodeType(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_barcode_mode",  "2");
		String[] part = appstring.split(":");
		if (part != null && part.length > 1) {
			return part[1];
		}else { //default
			return "0";
		}
	}

	/**
	 * Stores the combined text unchanged, in the "mode" or "mode:type" form that both getters
	 * split.
	 */
	public static boolean setBarcodeMode(Context context, String mode) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_barcode_mode", mode);
		return editor.commit();
	}

	/**
	 * The quick-order toggles are text values under bare or pref_ keys. Search, checkout and save
	 * read "1" when absent; the others read "0".
	 */
	public static String getQuickSearch(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("quick_search", "1");
		return appstring;
	}

	public static boolean setQuickSearch(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("quick_search", value);
		return editor.commit();
	}

	public static String getQuickBarcode(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("quick_barcode", "0");
		return appstring;
	}

	public static boolean setQuickBarcode(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("quick_barcode", value);
		return editor.commit();
	}

	/**
	 * Text value, default "0".
	 */
	public static String getQuickShowPrice(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString(
				"pref_quick_show_price", "0");
		return appstring;
	}

	public static boolean setQuickShowPrice(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_show_price", value);
		return editor.commit();
	}

	public static String getQuickShowPriceName(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString(
				"pref_quick_show_price_name", "0");
		return appstring;
	}

	public static boolean setQuickShowPriceName(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_show_price_name", value);
		return editor.commit();
	}

	public static String getQuickFilter(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("quick_filter", "0");
		return appstring;
	}

	public static boolean setQuickFilter(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("quick_filter", value);
		return editor.commit();
	}

	public static String getQuickDiscountType1(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_quick_discount_1",
				"0");
		return appstring;
	}

	public static boolean setQuickDiscountType1(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_discount_1", value);
		return editor.commit();
	}

	public static String getQuickDiscountType2(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_quick_discount_2",
				"0");
		return appstring;
	}

	public static boolean setQuickDiscountType2(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_discount_2", value);
		return editor.commit();
	}


	public static String getQuickShowBarcodePrinter(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString(
				"pref_quick_barcode_printer", "0");
		return appstring;
	}

	public static boolean setQuickShowBarcodePrinter(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_barcode_printer", value);
		return editor.commit();
	}


	/**
	 * Text value, default "0".
	 */
	public static String getQuickPrinterSwitch(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString(
				"pref_quick_printer_switch", "0");
		return appstring;
	}

	public static boolean setQuickPrinterSwitch(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_printer_switch", value);
		return editor.commit();
	}

	
	public static String getQuickMember(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("quick_member",  "0");
		return appstring;
	}

	public static boolean setQuickMember(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("quick_member", value);
		return editor.commit();
	}
	
	public static String getQuickCheckout(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("quick_checkout", "1");
		return appstring;
	}

	public static boolean setQuickCheckout(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("quick_checkout", value);
		return editor.commit();
	}


	public static String getQuicktableViewSwitch(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString(
				"pref_quick_tableview_switch", "0");
		return appstring;
	}

	public static boolean setQuickTableViewSwitch(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_tableview_switch", value);
		return editor.commit();
	}

	public static String getQuickPendingViewSwitch(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString(
				"pref_quick_pending_view_switch", "0");
		return appstring;
	}

	public static boolean setQuickPendingViewSwitch(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_pending_view_switch", value);
		return editor.commit();
	}

	public static String getQuickPaidViewSwitch(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString(
				"pref_quick_paid_view_switch", "0");
		return appstring;
	}

	public static boolean setQuickPaidViewSwitch(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_paid_view_switch", value);
		return editor.commit();
	}

	public static String getQuickPaymentSwitch(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString(
				"pref_quick_payment_switch", "0");
		return appstring;
	}

	public static boolean setQuickPaymentSwitch(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_payment_switch", value);
		return editor.commit();
	}
	/**
	 * Stored under pref_quick_advance_view_switch as text, default "0".
	 */
	public static String getQuickViewLayout(Context context) {
		return getDefaultSharedPreferences(context).getString(
				"pref_quick_advance_view_switch", "0");
	}

	public static boolean setQuickViewLayout(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_advance_view_switch", value);
		return editor.commit();
	}

	public static String getQuickTakeAway(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("quick_take_away",
				"0");
		return appstring;
	}

	public static boolean setQuickTakeAway(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("quick_take_away", value);
		return editor.commit();
	}

	public static String getQuickSave(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("quick_save",  "1");
		return appstring;
	}

	public static boolean setQuickSave(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("quick_save", value);
		return editor.commit();
	}

	public static String getQuickBack(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("quick_back", "0");
		return appstring;
	}

	public static boolean setQuickBack(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("quick_back", value);
		return editor.commit();
	}

	
	/**
	 * Text flag that reads true when absent.
	 */
	public static boolean getCashierOpen(Context context) {

		String appstring = getDefaultSharedPreferences(context).getString("pref_cashier_open", "true");
		return Boolean.parseBoolean(appstring);
	}

	public static boolean setCashierOpen(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_cashier_open", Boolean.toString(enabled));
		return editor.commit();
	}	

	/**
	 * Text flag, default false.
	 */
	public static boolean getAskTable(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_ask_table", "false");
		return Boolean.parseBoolean(appstring);
	}

	public static boolean setAskTable(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_ask_table", Boolean.toString(enabled));
		return editor.commit();
	}
	/**
	 * Text flag, default false.
	 */
	public static boolean getLockNetwork(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_lock_network", "false");
		return Boolean.parseBoolean(appstring);
	}

	public static boolean setLockNetwork(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_lock_network", Boolean.toString(enabled));
		return editor.commit();
	}
	/**
	 * Text flag, default false.
	 */
	public static boolean getBuildInClient(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_build_in_client", "false");
		return Boolean.parseBoolean(appstring);
	}
	public static boolean setBuildInClient(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_build_in_client", Boolean.toString(enabled));
		return editor.commit();
	}

	/**
	 * Text flag that reads true when absent.
	 */
	public static boolean getProgressContrastColor(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_progress_contrast", "true");
		return Boolean.parseBoolean(appstring);
	}

	public static boolean setProgressContrastColor(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_progress_contrast", Boolean.toString(enabled));
		return editor.commit();
	}

	/**
	 * Stored under pref_progress_show_status, true when absent.
	 */
	public static boolean getProgressStationstatus(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_progress_show_status", "true");
		return Boolean.parseBoolean(appstring);
	}

	public static boolean setProgressStationstatus(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_progress_show_status", Boolean.toString(enabled));
		return editor.commit();
	}
	
	/**
	 * Stored under pref_group_order_with_same_table, default false.
	 */
	public static boolean getGroupOrderTable(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_group_order_with_same_table", "false");
		return Boolean.parseBoolean(appstring);
	}

	public static boolean setGroupOrderTable(Context context, boolean enable) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_group_order_with_same_table", Boolean.toString(enable));
		return editor.commit();
	}

	/**
	 * Stored under pref_progress_station_filter_date_time, default false.
	 */
	public static boolean isProgressFilterByDateTime(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_progress_station_filter_date_time", "false");
		return Boolean.parseBoolean(appstring);
	}
	
	public static boolean setProgressFilterByDateTime(Context context, boolean filter) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_progress_station_filter_date_time", Boolean.toString(filter));
		return editor.commit();
	}
	
	/**
	 * Title template with #...# tokens; the default shown here is returned while the key is
	 * absent.
	 */
	public static String getProgressTitleOrder(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_progress_template_order", "#ORDER# (#TABLE# #AGENT##QUEUE# / #PAX#)");
	}
	
	/**
	 * An empty template removes the key instead of storing "", so the getter returns the default
	 * template again.
	 */
	public static boolean setProgressTitleOrder(Context context, String template) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		if (TextUtils.isEmpty(template)) {
			editor.remove("pref_progress_template_order");
		} else {
			editor.putString("pref_progress_template_order", template);
		}
		return editor.commit();
	}
	
	/**
	 * Table title template, with the same default-on-absence rule.
	 */
	public static String getProgressTitleTable(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_progress_template_table", "#TABLE# #QUEUE##AGENT# / #PAX#");
	}

	public static boolean setProgressTitleTable(Context context, String template) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		if (TextUtils.isEmpty(template)) {
			editor.remove("pref_progress_template_table");
		} else {
			editor.putString("pref_progress_template_table", template);
		}
		return editor.commit();
	}
	
	/**
	 * The KDS templates mirror the progress templates, with their own keys and the same defaults.
	 */
	public static String getKDSProgressTitleTable(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_KDS_progress_template_table", "#TABLE# #QUEUE##AGENT# / #PAX#");
	}

	public static boolean setKDSProgressTitleTable(Context context, String template) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		if (TextUtils.isEmpty(template)) {
			editor.remove("pref_KDS_progress_template_table");
		} else {
			editor.putString("pref_KDS_progress_template_table", template);
		}
		return editor.commit();
	}
	
	public static String getKDSProgressTitleOrder(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_KDS_progress_template_order", "#ORDER# (#TABLE# #AGENT##QUEUE# / #PAX#)");
	}
	
	public static boolean setKDSProgressTitleOrder(Context context, String template) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		if (TextUtils.isEmpty(template)) {
			editor.remove("pref_KDS_progress_template_order");
		} else {
			editor.putString("pref_KDS_progress_template_order", template);
		}
		return editor.commit();
	}

	/**
	 * get lock network config
	 */
	public static String getLockNetworkConfig(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_lock_network_config", "");
	}

	/**
	 * Configuration text, empty by default.
	 */
	public static boolean setLockNetworkConfig(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_lock_network_config", value);
		return editor.commit();
	}

	/**
	 * Text flag, default false.
	 */
	public static boolean getReportJavascript(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_report_javascript", "false"));
	}

	public static boolean setReportJavascript(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_report_javascript", Boolean.toString(enabled));
		return editor.commit();
	}
	
	/**
	 * Stored under "pref_autostart_foddzaps" as text, default false.
	 */
	public static boolean getAutoStartWelnetiaSwitch(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_autostart_foddzaps", "false"));
	}

	public static boolean setAutoStartWelnetiaSwitch(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_autostart_foddzaps", Boolean.toString(enabled));
		return editor.commit();
	}

	/**
	 * Native int, default 0.
	 */
	public static int getOrderStationView(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_order_station_view", 0);
	}

	public static boolean setOrderStationView(Context context, int value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_order_station_view", value);
		return editor.commit();
	}
	
	/**
	 * Text flag, default false.
	 */
	public static boolean getOrderFooter(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_order_footer", "false"));
	}

	public static boolean setOrderFooter(Context context, boolean enable) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_order_footer", Boolean.toString(enable));
		return editor.commit();
	}
	
	/**
	 * Text flag that reads true when absent. setPref reads the incoming value, not this stored
	 * one, when it decides how order printer addresses are imported.
	 */
	public static boolean getOrderPrinterShare(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_order_printer_share", "true");
		return Boolean.parseBoolean(appstring);
	}

	public static boolean setOrderPrinterShare(Context context, boolean enable) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_order_printer_share", Boolean.toString(enable));
		return editor.commit();
	}
	
	/**
	 * Text flag that reads true when absent.
	 */
	public static boolean getCheckoutPreviewBillBeforeExit(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_checkout_preview_bill", "true"));
	}

	public static boolean setCheckoutPreviewBillBeforeExit(Context context, boolean enable) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_checkout_preview_bill", Boolean.toString(enable));
		return editor.commit();
	}

	/**
	 * Text flag that reads true when absent.
	 */
	public static boolean getCheckoutModifyQuantity(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_checkout_modify_quantity", "true"));
	}

	public static boolean setCheckoutModifyQuantity(Context context, boolean enable) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_checkout_modify_quantity", Boolean.toString(enable));
		return editor.commit();
	}

	/**
	 * Text flag that reads true when absent.
	 */
	public static boolean getReopenEditBill(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_reopen_edit_bill", "true"));
	}

	public static boolean setReopenEditBill(Context context, boolean enable) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_reopen_edit_bill", Boolean.toString(enable));
		return editor.commit();
	}

	/**
	 * Text int, default "-1".
	 */
	public static int getPrintBillCopyAllow(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String val = sharedPref.getString("pref_print_bill_copy_allow", "-1");
		return Integer.parseInt(val);
	}

	public static boolean setPrintBillCopyAllow(Context context, int copy) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_print_bill_copy_allow", Integer.toString(copy));

		return editor.commit();
	}

	/**
	 * Text flag that reads true when absent. setPref and getPref check the stored value to decide
	 * whether receipt and paid printer settings are transferred.
	 */
	public static boolean getReceiptPrintersShare(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String val = sharedPref.getString("pref_receipt_printers_share",
				"true");
		return Boolean.parseBoolean(val);
	}

	public static boolean setReceiptPrintersShare(Context context,
			boolean receiptMerge) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_printers_share",
				Boolean.toString(receiptMerge));

		return editor.commit();
	}

	/**
	 * Trimmed on read, so stored leading or trailing spaces never reach callers.
	 */
	public static String getCashBoxUsb(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		return sharedPref.getString("pref_usb_cashbox", "").trim();
	}

	/**
	 * Text flag, default false.
	 */
	public static boolean getReceiptPrinterSave(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String val = sharedPref.getString("pref_receipt_printer_save", "false");
		return Boolean.parseBoolean(val);
	}

	public static boolean setReceiptPrinterSave(Context context,
			boolean receiptSave) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_printer_save",
				Boolean.toString(receiptSave));

		return editor.commit();
	}

	/**
	 * Text flag under pref_receipt_printing_type, default false.
	 */
	public static boolean getReceiptShowPrintType(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String val = sharedPref.getString("pref_receipt_printing_type", "false");
		return Boolean.parseBoolean(val);
	}

	public static boolean setReceiptShowPrintType(Context context,
			boolean receiptTyping) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_printing_type",
				Boolean.toString(receiptTyping));

		return editor.commit();
	}
	/**
	 * Native int position, default 0.
	 */
	public static int getReceiptPrintType(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		int position = sharedPref.getInt("set_receipt_print_type_position", 0);
		return position;
	}

	public static boolean setReceiptPrintType(Context context,
			int position) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("set_receipt_print_type_position",position);

		return editor.commit();
	}

	

	public static boolean setCashBoxUsb(Context context, String cashbox) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_usb_cashbox", cashbox);

		return editor.commit();
	}

	/**
	 * Creates a new printer settings object on every call.
	 */
	public static PrinterSetting getReceiptPrinter(Context context) {
		return new ReceiptNetworkPrinter(context);
	}

	public static PrinterSetting getPaidPrinter(Context context) {
		return new PaidNetworkPrinter(context);
	}

	
	
	/**
	 * setPref and getPref use order printer ids from 1 to the printer count.
	 */
	public static PrinterSetting getOrderPrinter(Context context, int id) {
		return new OrderNetworkPrinter(context, id);
	}

	/**
	 * Text int, default "2".
	 */
	public static int getOrderPrinterCount(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String count = sharedPref.getString("pref_order_printer_count", "2");

		return Integer.parseInt(count);
	}
	public static boolean setOrderPrinterCount(Context context, int count) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_order_printer_count", Integer.toString(count));

		return editor.commit();
	}
	
	/**
	 * First table label, or "NA" when the array is null or empty.
	 */
	public static String getTableDefault() {
		if (tables == null || tables.length == 0)
			return "NA";
		else
			return tables[0];
	}

	/**
	 * Returns the shared cached array itself, so changing its entries changes what hasTable and
	 * getTableDefault see until the next rebuild.
	 */
	public static String[] getTablesArray() {
		return tables;
	}

	/**
	 * Exact, case-sensitive match against the cached labels; tableNo must be non-null when any
	 * tables exist.
	 */
	public static boolean hasTable(String tableNo) {
		if (tables != null && tables.length > 0) {
			for (String table : tables) {
				if (tableNo.compareTo(table) == 0)
					return true;
			}
		}
		return false;
	}

	// order device list

	public static List<Long> getSelectedCategoryList(Context context, int position) {
		// The key is "pref_category_list_" plus the position, e.g. position 2 uses
		// pref_category_list_2.
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String key = "pref_category_list_" + Integer.toString(position);
		String list = sharedPref.getString(key, null);
		// Null means no list is stored, while a stored empty string gives an empty list, so
		// callers can tell the two apart. Entries are trimmed and non-numeric ones skipped: "12,
		// 7,x" gives [12, 7].
		if (list != null) {
			List<Long> res = new ArrayList<Long>();

			if (!TextUtils.isEmpty(list)) {
				String[] ids = list.split(",");

				for (String id : ids) {
					id = id.trim();

					if (!TextUtils.isEmpty(id)) {
						try {
							res.add(Long.parseLong(id));
						} catch (Exception e) {
						}
					}
				}
			}

			return res;
		} else {

			// null means no assignment
			return null;

		}
	}

	/**
	 * Joins ids with commas, e.g. [12, 7] gives "12,7", and stores the list and the name under
	 * position-suffixed keys in one commit. A null or empty list stores "", which reads back as an
	 * empty list rather than null.
	 */
	public static boolean setSelectedCategory(Context context, int position, String name, List<Long> idList) {
		StringBuilder sb = new StringBuilder();

		if (!(idList == null || idList.isEmpty())) {
			for (int i = 0; i < idList.size(); i++) {
				if (i > 0)
					sb.append(",");

				sb.append(Long.toString(idList.get(i)));
			}
		}
		if (name == null)
			name = "";

		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_category_list_" + Integer.toString(position), sb.toString());
		editor.putString("pref_category_name_" + Integer.toString(position), name);
		return editor.commit();
	}

	// department custom view

	public static List<Long> getCustomDepartmentView(Context context) {
		// Same parsing as getSelectedCategoryList: null when never stored, otherwise the numeric
		// entries.
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String list = sharedPref.getString("pref_department_custom_select",
				null);
		if (list != null) {
			List<Long> res = new ArrayList<Long>();

			if (!TextUtils.isEmpty(list)) {
				String[] ids = list.split(",");

				for (String id : ids) {
					id = id.trim();

					if (!TextUtils.isEmpty(id)) {
						try {
							res.add(Long.parseLong(id));
						} catch (Exception e) {
						}
					}
				}
			}

			return res;
		} else {

			// null means no assignment
			return null;

		}
	}

	/**
	 * Comma-joined ids; a null or empty list stores "" and reads back as an empty list.
	 */
	public static boolean setCustomDepartmentView(Context context,
			List<Long> idList) {
		StringBuilder sb = new StringBuilder();

		if (!(idList == null || idList.isEmpty())) {
			for (int i = 0; i < idList.size(); i++) {
				if (i > 0)
					sb.append(",");

				sb.append(Long.toString(idList.get(i)));
			}
		}

		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_department_custom_select", sb.toString());

		return editor.commit();
	}

	/**
	 * Native int, default 0.
	 */
	public static boolean setDepartementPrepareStation(Context context,
			int station) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_department_prepare_station", station);

		return editor.commit();
	}

	public static int getDepartmentPrepareStation(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		int station = sharedPref.getInt("pref_department_prepare_station", 0);
		return station;
	}

	/**
	 * Native int mode using the MODE_DEPARTMENT codes.
	 */
	public static int getDepartmentMode(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		// Default mode is orders newest first.
		int station = sharedPref.getInt("pref_department_mode", MODE_DEPARTMENT.ORDER_DESC);
		return station;
	}

	public static boolean setDepartmentMode(Context context, int mode) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_department_mode", mode);

		return editor.commit();
	}

	/**
	 * Agent list text, empty by default; transferred by setPref and getPref.
	 */
	public static String getAgentList(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);

		return sharedPref.getString("pref_agent_list", "");
	}

	public static boolean setAgentList(Context context, String list) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_agent_list", list);

		return editor.commit();
	}

	// short cut

	public static String getShortCutNoSVC(Context context) {
		// The short-cut labels fall back to their default text both when the key is absent and
		// when it is stored empty.
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);

		String text = sharedPref.getString("pref_short_cut_no_svc", "No Service Charge");
		if (TextUtils.isEmpty(text))
			text = "No Service Charge";

		return text;
	}

	public static boolean setShortCutNoSVC(Context context, String text) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_short_cut_no_svc", text);

		return editor.commit();
	}

	/**
	 * Same fallback rule, default "[NPT]".
	 */
	public static String getShortCutAppendNoSVC(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);

		String text = sharedPref.getString("pref_short_cut_append_no_svc", "[NPT]");
		if (TextUtils.isEmpty(text))
			text = "[NPT]";

		return text;
	}

	public static boolean setShortCutAppendNoSVC(Context context, String text) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_short_cut_append_no_svc", text);

		return editor.commit();
	}

	public static boolean setShortCutSVC(Context context, String text) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_short_cut_svc", text);

		return editor.commit();
	}

	/**
	 * Same fallback rule, default "Service Charge".
	 */
	public static String getShortCutSVC(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);

		String text = sharedPref.getString("pref_short_cut_svc", "Service Charge");
		if (TextUtils.isEmpty(text))
			text = "Service Charge";

		return text;
	}

	public static boolean setShortCutAppendSVC(Context context, String text) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_short_cut_append_svc", text);

		return editor.commit();
	}

	/**
	 * Same fallback rule, default "-[NPT]".
	 */
	public static String getShortCutAppendSVC(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);

		String text = sharedPref.getString("pref_short_cut_append_svc", "-[NPT]");
		if (TextUtils.isEmpty(text))
			text = "-[NPT]";

		return text;
	}

	/**
	 * Same fallback rule, default "No Discount".
	 */
	public static String getShortCutNoDisc(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);

		String text = sharedPref.getString("pref_short_cut_no_disc", "No Discount");
		if (TextUtils.isEmpty(text))
			text = "No Discount";

		return text;
	}

	public static boolean setShortCutNoDisc(Context context, String text) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_short_cut_no_disc", text);

		return editor.commit();
	}

	/**
	 * Same fallback rule, default "[ND]".
	 */
	public static String getShortCutAppendNoDisc(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);

		String text = sharedPref.getString("pref_short_cut_append_no_disc", "[ND]");
		if (TextUtils.isEmpty(text))
			text = "[ND]";

		return text;
	}

	public static boolean setShortCutAppendNoDisc(Context context, String text) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_short_cut_append_no_disc", text);

		return editor.commit();
	}

	// No BD

	public static String getShortCutAppendNoBD(Context context) {
		// Same fallback rule, default "[NBD]".
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);

		String text = sharedPref.getString("pref_short_cut_append_no_bd",
				"[NBD]");
		if (TextUtils.isEmpty(text))
			text = "[NBD]";

		return text;
	}

	public static boolean setShortCutAppendNoBD(Context context, String text) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_short_cut_append_no_bd", text);

		return editor.commit();
	}

	/**
	 * Stored-empty text is replaced by the literal below.
	 */
	public static String getShortCutNoBD(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);

		String text = sharedPref.getString("pref_short_cut_no_bd",
				"No Bundle Disount");
		if (TextUtils.isEmpty(text))
			text = "No Bundle Discount";

		return text;
	}

	public static boolean setShortCutNoBD(Context context, String text) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_short_cut_no_bd", text);

		return editor.commit();
	}

	/**
	 * Raw comma-separated reasons, empty by default.
	 */
	public static String getReopenReasonList(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);

		return sharedPref.getString("pref_reopen_list", "");
	}

	/**
	 * Splits on commas and keeps entries as written. An empty setting gives an empty list, and
	 * "a,,b" keeps the empty middle entry.
	 */
	public static List<String> listReopenReasonList(Context context) {
		List<String> res = new ArrayList<String>();

		SharedPreferences sharedPref = getDefaultSharedPreferences(context);

		String reasons = sharedPref.getString("pref_reopen_list", "");

		if (!TextUtils.isEmpty(reasons)) {
			String[] list = reasons.split(",");

			for (String item : list) {
				res.add(item);
			}
		}

		return res;
	}

	public static boolean setReopenReasonList(Context context, String list) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_reopen_list", list);

		return editor.commit();
	}

	/**
	 * Same range rule as updateTable when pref_table_list is empty, e.g. start 5 and end 7 give
	 * "5,6,7,". The generated text is returned but not stored, and non-numeric start or end throws
	 * NumberFormatException here.
	 */
	public static String getTableList(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String list = sharedPref.getString("pref_table_list", "");

		if (list.isEmpty()) {
			int start = Integer.parseInt(sharedPref.getString("pref_start", "1"));
			int end = Integer.parseInt(sharedPref.getString("pref_end", "20"));
			StringBuilder sb = new StringBuilder();

			for (int i = start; i <= end; i++)
				sb.append(i + ",");

			list = sb.toString();
		}

		return list;
	}

	/**
	 * The stored list reaches the tables array when init next runs updateTable.
	 */
	public static boolean setTableList(Context context, String list) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_table_list", list);

		return editor.commit();
	}

	/**
	 * Booking list text, empty by default.
	 */
	public static String getTableBookingList(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String list = sharedPref.getString("pref_table_booking_list", "");

		return list;
	}

	public static boolean setTableBookingList(Context context, String list) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_table_booking_list", list);

		return editor.commit();
	}

	/**
	 * Layout text, empty by default.
	 */
	public static String getTableLayout(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String list = sharedPref.getString("pref_table_layout", "");

		return list;
	}

	public static boolean setTableLayout(Context context, String list) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_table_layout", list);

		return editor.commit();
	}

	/**
	 * Exclusion list that updateTable matches by whole label.
	 */
	public static String getTableExcludeList(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String list = sharedPref.getString("pref_table_exclude_list", "");

		return list;
	}

	public static boolean setTableExcludeList(Context context, String list) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_table_exclude_list", list);

		return editor.commit();
	}

	// User list
	public static boolean setUserList(Context context, String list) {
		// User list text; setPref imports it and getPref exports it.
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_user_list", list);

		return editor.commit();
	}

	public static String getUserList(Context context) {
		return getDefaultSharedPreferences(context)
				.getString("pref_user_list", "");

	}

	// category masterlist

	public static boolean setCategoryMasterList(Context context,
			String catMasterList) {
		// Stored under pref_catgory_master_list.
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_catgory_master_list", catMasterList);

		return editor.commit();
	}

	/**
	 * Empty when unset; setPref also imports the list when it is empty locally.
	 */
	public static String getCategoryMasterList(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_catgory_master_list", "");
	}

	// Dish progress

	public static Set<String> getDishProgress(Context context) {
		// The default set {"2"} is created once and shared. Callers may modify neither it nor the
		// stored set returned by getStringSet.
		if (progressStatusDefaultVal == null) {
			progressStatusDefaultVal = new HashSet<String>();
			progressStatusDefaultVal.add("2");

		}
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		if (prefs.contains("pref_progress_status"))
			return prefs.getStringSet("pref_progress_status", null);
		return progressStatusDefaultVal;
	}

	/**
	 * Removes the key and commits before writing, so the second commit stores val even when it is
	 * the set instance getStringSet returned earlier. The result is that of the second commit.
	 */
	public static boolean setDishProgress(Context context, Set<String> val) {
		boolean result = false;
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.remove("pref_progress_status");
		editor.commit();
		editor.putStringSet("pref_progress_status", val);
		result = editor.commit();
		return result;

	}

	// hold time
	public static String getDeviceHoldFireTiming(Context context) {
		// Timing text, empty by default.
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String list = sharedPref.getString("pref_device_hold_fire_time", "");

		return list;
	}

	public static boolean setdeviceHoldFireTiming(Context context, String timing) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_device_hold_fire_time", timing);

		return editor.commit();
	}

	/**
	 * Text int, default "0".
	 */
	public static int getHoldFire(Context context) {
		SharedPreferences shared = getDefaultSharedPreferences(context);
		String val = shared.getString("pref_hold_fire", "0");
		return Integer.parseInt(val);
	}

	public static boolean setHoldFire(Context context, int val) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_hold_fire", Integer.toString(val));
		return editor.commit();
	}

	/**
	 * Text int, default "1".
	 */
	public static int getDefaultHoldFireStatus(Context context) {
		SharedPreferences shared = getDefaultSharedPreferences(context);
		String val = shared.getString("pref_hold_fire_status", "1");
		return Integer.parseInt(val);
	}

	public static boolean setDefaultHoldFireStatus(Context context, int val) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_hold_fire_status", Integer.toString(val));
		return editor.commit();
	}

	/**
	 * Text int, default "1".
	 */
	public static int getLockTableStatus(Context context) {
		SharedPreferences shared = getDefaultSharedPreferences(context);
		String val = shared.getString("pref_lock_table_status", "1");
		return Integer.parseInt(val);
	}

	public static boolean setLockTableStatus(Context context, int val) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_lock_table_status", Integer.toString(val));
		return editor.commit();
	}

	/**
	 * Printer name text, empty by default.
	 */
	public static String getPrinterName(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String list = sharedPref.getString("pref_printer_name", "");
		return list;
	}

	public static boolean setPrinterName(Context context, String printer) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_printer_name", printer);
		return editor.commit();
	}

	/**
	 * Native boolean, default false; resetUUID removes it.
	 */
	public static boolean isMenuLock(Context context) {
		SharedPreferences shared = getDefaultSharedPreferences(context);
		return shared.getBoolean("pref_menu_lock", false);
	}

	/**
	 * Actor JSON text written by setMenuLock, or null when the menu has never been locked.
	 */
	public static String getMenuLockDetail(Context context) {
		SharedPreferences shared = getDefaultSharedPreferences(context);
		return shared.getString("pref_menu_lock_detail", null);
	}

	/**
	 * Decides whether a setting key follows the master cloud menu. Full sync mode -2 answers true,
	 * or the menu-lock state when checkLock is set. In client modes 2 and 3 a null key is true, a
	 * key listed as ";key" in the configuration is true, and a configuration containing "local"
	 * makes other keys false. Every other case returns the menu-lock state when checkLock is set,
	 * else false.
	 */
	public static boolean isMasterCloudSync(Context context, String key,
			boolean checkLock) {
		int mode = getMasterColudSyncMode(context);
		if (mode == -2) {
			if (checkLock)
				return isMenuLock(context);
			return true;
		}

		if (mode == 2 || mode == 3) {
			if (key == null)
				return true;

			// E.g. with configuration "client:abc;menu;local", key "menu" is true and key "tax" is
			// false because of "local"; without "local", "tax" would fall through to the lock
			// check.
			String configuration = getMasterCloudSyncConfiguration(context);
			if (configuration.contains(";" + key))
				return true;
			if (configuration.contains("local"))
				return false;
		}

		if (checkLock)
			return isMenuLock(context);
		return false;
	}

	// 1: Master Menu
	// 2: Client Menu
	// 3: mclient Menu
	// 0: other configuration
	// -1: depend on cloud login
	// -2: full sync depend on cloud login

	public static int getMasterColudSyncMode(Context context) {

		// Mode from the configuration prefix: "master" 1, "client" 2, "mclient" 3, anything else
		// 0. "mclient" does not start with "client", so the two stay distinct.
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String val = sharedPref.getString("pref_master_menu_controller", null);

		if (!TextUtils.isEmpty(val)) {
			if (val.startsWith("master")) {
				return 1;
			} else if (val.startsWith("client")) {
				return 2;
			} else if (val.startsWith("mclient")) {
				return 3;
			} else {
				return 0;
			}
		} else {
			// Without a configuration the plan decides: full cloud menu sync gives -2, otherwise
			// -1.
			if (MyPlan.isFullCloudMenuSync(context)) {
				return -2;

			} else {
				return -1;
			}

		}

	}

	/**
	 * Version 1 for master, client and mclient configurations. In any other case, including other
	 * configurations, the plan decides: 2 with full cloud menu sync, else 0.
	 */
	public static int getMasterCloudSyncVer(Context context) {

		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String val = sharedPref.getString("pref_master_menu_controller", null);

		if (!TextUtils.isEmpty(val)) {
			if (val.startsWith("master")) {
				return 1;
			} else if (val.startsWith("client")) {
				return 1;
			} else if (val.startsWith("mclient")) {
				return 1;
			}
		}

		if (MyPlan.isFullCloudMenuSync(context)) {
			return 2;

		} else {
			return 0;
		}

	}

	/**
	 * Raw configuration text, null when unset.
	 */
	public static String getMasterCloudSyncConfiguration(Context context) {

		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		return sharedPref.getString("pref_master_menu_controller", null);

	}

	/**
	 * Extracts the controller id from a client or mclient configuration: "client:abc;menu" gives
	 * "abc", an id of "tbd" gives null, and "master..." gives null. With no configuration, null is
	 * returned. A client configuration without a colon, or any other configuration, is returned
	 * whole.
	 */
	public static String getMasterCloudSyncControllerID(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String val = sharedPref.getString("pref_master_menu_controller", null);
		String controllerCloudId = null;
		if (!TextUtils.isEmpty(val)) {
			if (val.startsWith("master")) {
				return controllerCloudId;
			} else if (val.startsWith("client") || val.startsWith("mclient")) {
				String[] arry = val.split(";");
				String options = arry[0];
				String[] dd = options.split(":");
				if (dd.length > 1) {
					val = dd[1];

					if (val.compareTo("tbd") == 0)
						return controllerCloudId;
				}

			}
		}

		controllerCloudId = val;
		return controllerCloudId;

	}

	public static boolean setMasterCloudSyncConfiguration(Context context,
			String configuration) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		// For mclient configurations, a ":tbd" placeholder is replaced by the currently stored
		// controller id when there is one: stored "mclient:abc;x" and new "mclient:tbd;y" give
		// "mclient:abc;y". configuration must not be null.
		if (configuration.startsWith("mclient")) {
			String cloudId = getMasterCloudSyncControllerID(context);
			if (!TextUtils.isEmpty(cloudId)) {
				configuration = configuration.replace(":tbd", ":" + cloudId);
			}

		}
		editor.putString("pref_master_menu_controller", configuration);
		return editor.commit();

	}

	public static boolean setMasterCloudSyncControllerID(Context context,
			String controllId) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		String val = getMasterCloudSyncConfiguration(context);
		// Rewrites only the id of an mclient configuration and keeps the ;-separated options:
		// stored "mclient:old;menu;tax" with id "new" becomes "mclient:new;menu;tax". Other
		// configurations, and empty ids, are stored back unchanged. A configuration must already
		// be stored.
		if (val.startsWith("mclient") && !TextUtils.isEmpty(controllId)) {
			String[] ddd = val.split(";");
			val = "mclient:" + controllId;
			for (int i = 1; i < ddd.length; i++) {
				val = val + ";" + ddd[i];
			}

		}

		editor.putString("pref_master_menu_controller", val);
		return editor.commit();

	}

	// auto sync menu from cloud
	public static boolean isMenuCloudAutoSync(Context context) {
		// Native boolean, default false.
		SharedPreferences shared = getDefaultSharedPreferences(context);
		return shared.getBoolean("pref_menu_cloud_auto_sync", false);
	}

	public static boolean setMenuCloudAutoSync(Context context, boolean isSync) {
		getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putBoolean("pref_menu_cloud_auto_sync", isSync);
		
		return editor.commit();
	}
	
	/**
	 * Native long, default 0; resetUUID removes it.
	 */
	public static long getMenuCloudLastSyncTime(Context context) {
		return getDefaultSharedPreferences(context).getLong("pref_menu_cloud_last_sync_time", 0);
	}
	
	public static boolean setMenuCloudLastSyncTime(Context context, long lastSyncTime) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putLong("pref_menu_cloud_last_sync_time", lastSyncTime);
		
		return editor.commit();
	}

	/**
	 * Native int backup limit, default 20.
	 */
	public static int getCloudBackupLimit(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_cloud_backup_limit", 20);
	}

	public static boolean setCloudBackupLimit(Context context, int backupLimit) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_cloud_backup_limit", backupLimit);

		return editor.commit();
	}

	/**
	 * Native int, default 1.
	 */
	public static int getCloudMode(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_cloud_mode", 1);
	}

	public static boolean setCloudMode(Context context, int mode) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_cloud_mode", mode);

		return editor.commit();
	}

	/**
	 * Native boolean, default false.
	 */
	public static boolean isDataAutoBackup(Context context) {
		return getDefaultSharedPreferences(context).getBoolean("pref_data_auto_backup", false);
	}
	
	public static boolean setDataAutoBackup(Context context, boolean isBackup) {
		getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putBoolean("pref_data_auto_backup", isBackup);
		
		return editor.commit();
	}
	
	/**
	 * Native long time of the last data backup, 0 when none.
	 */
	public static long getDataLastBackupTime(Context context) {
		return getDefaultSharedPreferences(context).getLong("pref_data_last_backup_time", 0);
	}

    /**
     * Native boolean, default false.
     */
    public static boolean setDiscountByValue(Context context, boolean isEnable) {
        getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putBoolean("pref_is_discount_by_value", isEnable);

        return editor.commit();
    }

    public static boolean getDiscountByValue(Context context) {
        return getDefaultSharedPreferences(context).getBoolean("pref_is_discount_by_value", false);
    }


	public static boolean setDataLastBackupTime(Context context, long time) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putLong("pref_data_last_backup_time", time);
		
		return editor.commit();
	}

    /**
     * Native long under pref_auto_backup_noti_time, default 0.
     */
    public static long getAutobackupTimestamp(Context context) {
        return getDefaultSharedPreferences(context).getLong("pref_auto_backup_noti_time", 0);
    }

    public static boolean setAutobackupTimestamp(Context context, long timestamp) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putLong("pref_auto_backup_noti_time", timestamp);
        return editor.commit();
    }

	/**
	 * Native floats, default 0; setShowQuickMobile resets both to 0.
	 */
	public static float getFloatButtonPositionX(Context context) {
		return getDefaultSharedPreferences(context).getFloat("pref_quick_order_float_x", 0.0f);
	}

	public static boolean setFloatButtonPositionX(Context context, float x) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putFloat("pref_quick_order_float_x", x);

		return editor.commit();
	}

	public static float getFloatButtonPositionY(Context context) {
		return getDefaultSharedPreferences(context).getFloat("pref_quick_order_float_y", 0.0f);
	}

	public static boolean setFloatButtonPositionY(Context context, float y) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putFloat("pref_quick_order_float_y", y);

		return editor.commit();
	}

	/**
	 * Native int, default 0; resetUUID removes it.
	 */
	public static int getQuickSetMealView(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_quick_order_setmal_view", 0);
	}

	public static boolean setQuickSetMealView(Context context, int y) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_quick_order_setmal_view", y);

		return editor.commit();
	}

	/**
	 * The key literal ends with a space, matching the pref_quick_order_customization_view field.
	 */
	public static int getQuickOrderCustomizationView(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_quick_order_customization_view ", 0);
	}

	public static boolean setQuickOrderCustomizationView(Context context, int y) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_quick_order_customization_view ", y);

		return editor.commit();
	}

	// Waiter booking
	public static int getBookingColumns(Context context) {
		// Booking grid size as native ints, default 2 columns and 5 rows.
		return getDefaultSharedPreferences(context).getInt("pref_booking_columns", 2);
	}
	
	public static boolean setBookingColumns(Context context, int columns) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_booking_columns", columns);
		
		return editor.commit();
	}
	
	public static int getBookingRows(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_booking_rows", 5);
	}
	
	public static boolean setBookingRows(Context context, int rows) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_booking_rows", rows);
		
		return editor.commit();
	}


    /**
     * The default templates contain #date#, #table# or #queue# tokens.
     */
    public static String getBookingTableTemplate(Context context) {
        return getDefaultSharedPreferences(context).getString("pref_booking_table_template",
                "Please proceed to the respective counter to place the order.\n\nDate/Time: #date#\n\nTable No:#table#");
    }

    public static boolean setBookingTableTemplate(Context context, String template) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_booking_table_template", template);

        return editor.commit();
    }

	public static String getBookingQueueTemplate(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_booking_queue_template",
				"Please proceed wait for your Queue No.\n\nDate/Time: #date#\n\nQueue No:#queue#");
	}

	public static boolean setBookingQueueTemplate(Context context, String template) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_booking_queue_template", template);

		return editor.commit();
	}

    /**
     * The default welcome text contains HTML bold tags.
     */
    public static String getBookingWelcome(Context context) {
        return getDefaultSharedPreferences(context).getString("pref_booking_welcome",
                "To print Table/Queue/QR, Select the <b>[ GREY ]</b> button for Empty Table.");
    }

    public static boolean setBookingWelcome(Context context, String template) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_booking_welcome", template);

        return editor.commit();
    }

	// Table, Queue / Booking printing
	public static String getNotiOrderTable(Context context) {
		// Table list text, empty by default.
		return getDefaultSharedPreferences(context).getString("pref_noti_order_table", "");
	}
	
	public static boolean setNotiOrderTable(Context context, String tables) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_noti_order_table", tables);
		
		return editor.commit();
	}
	
	/**
	 * Native int, default 0.
	 */
	public static int getNotiOrderType(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_noti_order_type", 0);
	}
	
	public static boolean setNotiOrderType(Context context, int type) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_noti_order_type", type);
		
		return editor.commit();
	}
	
	/**
	 * Native int, default 0.
	 */
	public static int getNotiOrderLauncher(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_noti_order_launcher", 0);
	}
	
	public static boolean setNotiOrderLauncher(Context context, int type) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_noti_order_launcher", type);
		
		return editor.commit();
	}
	
	/**
	 * Parses the comma list into a map from each station id to itself: the default "-1" gives
	 * {-1=-1}, "3,5" gives {3=3, 5=5}, and non-numeric entries are skipped.
	 */
	public static Map<Long, Long> getNotiOrderPrepareStation(Context context) {
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		Map<Long, Long> stationIdList = new HashMap<Long, Long>();
		
       	String ids = preferences.getString("pref_noti_order_prepare_station", "-1");
       	for (String id: ids.split(",")) {
       		try {
       			Long stationId = Long.parseLong(id);
       			stationIdList.put(stationId, stationId);
       		}catch(Exception e) {
       			// entries that are not numbers are skipped
       		}
       	}
       	
       	return stationIdList;
	}
	
	/**
	 * Joins ids with commas, e.g. [3, 5] gives "3,5"; an empty list stores "-1".
	 */
	public static boolean setNotiOrderPrepareStation(Context context, List<Long> stationIds) {
		String idNames = null;
		for (Long id: stationIds) {
			if (idNames == null) {
				idNames = Long.toString(id);
			}else {
				idNames = idNames + "," + Long.toString(id);
			}
		}
		
		if (idNames == null) {
			// no prepare station is selected
			idNames = "-1";
		}
		
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_noti_order_prepare_station", idNames);
		
		return editor.commit();
	}
	
	/**
	 * The notification templates are text, empty by default.
	 */
	public static String getNotiOrderShortTemplate1(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_noti_order_short_template_1", "");
	}

	public static boolean setNotiOrderShortTemplate1(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_noti_order_short_template_1", value);
		
		return editor.commit();
	}
	
	public static String getNotiOrderLongTemplate1(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_noti_order_long_template_1", "");
	}

	public static boolean setNotiOrderLongTemplate1(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_noti_order_long_template_1", value);
		
		return editor.commit();
	}
	
	public static String getNotiOrderShortTemplate2(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_noti_order_short_template_2", "");
	}

	public static boolean setNotiOrderShortTemplate2(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_noti_order_short_template_2", value);
		
		return editor.commit();
	}
	
	public static String getNotiOrderLongTemplate2(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_noti_order_long_template_2", "");
	}

	public static boolean setNotiOrderLongTemplate2(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_noti_order_long_template_2", value);
		
		return editor.commit();
	}
	
	public static String getNotiOrderVoiceTemplate1(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_noti_order_voice_template_1", "");
	}

	public static boolean setNotiOrderVoiceTemplate1(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_noti_order_voice_template_1", value);
		
		return editor.commit();
	}
	
	public static String getNotiOrderVoiceTemplate2(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_noti_order_voice_template_2", "");
	}

	public static boolean setNotiOrderVoiceTemplate2(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_noti_order_voice_template_2", value);
		
		return editor.commit();
	}
	
	public static String getNotiOrderVoiceTemplate3(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_noti_order_voice_template_3", "");
	}

	public static boolean setNotiOrderVoiceTemplate3(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_noti_order_voice_template_3", value);
		
		return editor.commit();
	}
	
	/**
	 * Default "1;0.8": two semicolon-separated values.
	 */
	public static String getNotiOrderVoiceConfiguration(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_noti_order_voice_configuration", "1;0.8");
	}

	public static boolean setNotiOrderVoiceConfiguration(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_noti_order_voice_configuration", value);
		
		return editor.commit();
	}
	
	/**
	 * Printer code text, default "r1"; the price-name printer below defaults to "o1".
	 */
	public static String getBookingPrinter(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_booking_printer", "r1");
	}
	
	public static boolean setBookingPrinter(Context context, String printerCode) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_booking_printer", printerCode);
		
		return editor.commit();		
	}

	public static String getPricenamePrinter(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_pricename_printer", "o1");
	}

	public static boolean setPricenamePrinter(Context context, String printerCode) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_pricename_printer", printerCode);

		return editor.commit();
	}

	/**
	 * Native int, default 1.
	 */
	public static int getBookingPrintingCopy(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_booking_printing_copies", 1);
	}

	public static boolean setBookingPrintingCopy(Context context, int quantity) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_booking_printing_copies", quantity);

		return editor.commit();
	}
		
	/**
	 * Returns the stored folder path, or "" when none was set; only when a path is stored does it
	 * also make sure the WelneTia/backup folders exist under external storage.
	 */
	public static String getDataBackupFolder(Context context) {

        SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);

		//WelneTia Backup folder
		if (sharedPreferences.contains("pref_data_backup_folder")){

			// The folders are built under Environment.getExternalStorageDirectory and created only
			// when they do not exist.
			File sdCardRoot = Environment.getExternalStorageDirectory();
			File welnetia = new File(sdCardRoot +  File.separator + "WelneTia");
			File backuppath = new File(welnetia + File.separator + "backup");

			// create folders if not exist
			if (!welnetia.exists()){
				FileHelper.createFolder(welnetia);
			}
			if (!backuppath.exists()){
				FileHelper.createFolder(backuppath);
			}
		}
		return sharedPreferences.getString("pref_data_backup_folder", "");
	}
	
	public static boolean setDataBackupFolder(Context context, String folderPath) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_data_backup_folder", folderPath);
		
		return editor.commit();		
	}

    /**
     * The backup name and date strings read a single space, not an empty string, when unset.
     */
    public static boolean setbackupname(Context context,String date){
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_auto_backup_name", date);
        return editor.commit();
    }
	
	public static String getbackupname(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_auto_backup_name"," ");
	}
	
	public static boolean setbackupFilename(Context context,String fn){
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_auto_backup_filename", fn);
		return editor.commit();
	}
	
	public static String getbackupFilename(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_auto_backup_filename","");
	}
	
	/**
	 * Native int, default 0.
	 */
	public static int getBackupStoragePosition(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_auto_backup_type", 0);
	}
	
	public static boolean setBackupStoragePosition(Context context, int position) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_auto_backup_type", position);
		
		return editor.commit();	
	}

    public static boolean setAutobackupDate(Context context,String date){
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_auto_backup_date", date);
        return editor.commit();
    }

    public static String getAutobackupDate(Context context) {
        return getDefaultSharedPreferences(context).getString("pref_auto_backup_date"," ");
    }

	// floor index
	public static int getFloorPosition(Context context) {
		// Native int floor index, default 0.
		return getDefaultSharedPreferences(context).getInt("pref_floor_selected", 0);
	}
	
	public static boolean setFloorPosition(Context context, int position) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_floor_selected", position);
		
		return editor.commit();	
	}
	
	// zoom property of a floor
	public static String getZoomProperty(Context context) {
		// Null when no zoom property has been saved.
		return getDefaultSharedPreferences(context).getString("pref_floor_property", null);
	}
	
	public static boolean setZoomProperty(Context context, String property) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_floor_property", property);
		
		return editor.commit();		
	}
	
	// RestoreFromBackup 
	public static boolean getIsRestoreFromBackup(Context context) {
		// Native boolean, default false.
		return getDefaultSharedPreferences(context).getBoolean("pref_is_restore_from_backup", false);
	}
	
	/**
	 * false removes the key instead of storing false; the getter's default gives the same result.
	 */
	public static boolean setIsRestoreFromBackup(Context context, boolean isRestore) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		if (isRestore) {
			editor.putBoolean("pref_is_restore_from_backup", true);
		}else {
			editor.remove("pref_is_restore_from_backup");
		}
		
		return editor.commit();		
	}

	//lock setting
	public static boolean setMenuLock(Context context, boolean lock) {
		// Resets the cloud upload time to 0 in its own commit first, then stores the lock flag
		// together with the actor JSON text of who changed it.
		setUpdateDeviceToCloud(context, 0L);
		
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putBoolean("pref_menu_lock", lock);
		editor.putString("pref_menu_lock_detail", PrefManager.getActorInfo(context).toString());
		
		return editor.commit();
	}
	
	//Client preference synchronization history
	public static long getClientLastSyncTime(Context context) {
		// Native long, default 0.
		return getDefaultSharedPreferences(context).getLong("pref_client_sync_time", 0);
	}
	
	public static boolean setClientLastSyncTime(Context context, long lastSyncTime) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putLong("pref_client_sync_time", lastSyncTime);
		
		return editor.commit();
	}
	
	/**
	 * Address text, empty by default.
	 */
	public static String getBluetoothPrinterAddess(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_printer_address", "");
	}
	
	public static boolean setBluetoothPrinterAddress(Context context, String address) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_printer_address", address);
		
		return editor.commit();		
	}
	
	/**
	 * Builds a record of the current user, device id, device name and current time; any exception
	 * yields null. Reading the device name may store a generated name as a side effect.
	 */
	public static JSONObject getActorInfo(Context context) {
		JSONObject data = new JSONObject();
		try {
			data.put("user", PrefManager.getUser(context));
			data.put("device", PrefManager.getDevice());
			data.put("device_name", PrefManager.getDeviceName(context));
			data.put("modify", System.currentTimeMillis());
		}catch(Exception e) {
			data = null;
		}
		
		return data;
	}
	/**
	 * Same record, with an explicit user name.
	 */
	public static JSONObject getActorInfo(Context context, String user) {
		JSONObject data = new JSONObject();
		try {
			data.put("user", user);
			data.put("device", PrefManager.getDevice());
			data.put("device_name", PrefManager.getDeviceName(context));
			data.put("modify", System.currentTimeMillis());
		}catch(Exception e) {
			data = null;
		}
		
		return data;
	}
	
	/**
	 * Returns true whatever is stored; the preference file is opened but not read.
	 */
	public static boolean isOnlineEnable(Context context) {
		getDefaultSharedPreferences(context);
		return true;
	}

	/**
	 * Text flag that reads true when absent; it is the legacy source for getOnlineAutoAccept2.
	 */
	public static boolean isOnlineAutoAccept(Context context) {
		return  Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_online_auto", "true"));
	}
	
	/**
	 * Text int from pref_online_auto_2 when present. Otherwise the legacy flag maps true to 0 and
	 * false to 1, and the new key is not written.
	 */
	public static int getOnlineAutoAccept2(Context context) {
		SharedPreferences preferences = getDefaultSharedPreferences(context);
		if (preferences.contains("pref_online_auto_2")) {
			return Integer.parseInt(preferences.getString("pref_online_auto_2", "0"));
		}else {
			if (isOnlineAutoAccept(context)) {
				return 0;
			}else {
				return 1;
			}
		}
	}
	
	/**
	 * Minutes stored as text; getOnlineBookmark parses them with default "0".
	 */
	public static boolean setOnlineBookmark(Context context, int minute) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_online_bookmark", Integer.toString(minute));
		
		return editor.commit();		
	}
	
	public static int getOnlineBookmark(Context context) {
		SharedPreferences preferences = getDefaultSharedPreferences(context);
		return Integer.parseInt(preferences.getString("pref_online_bookmark", "0"));
	}
	
	/**
	 * Stores text under pref_online_auto_2, after which the legacy flag is no longer consulted.
	 */
	public static boolean setOnlineAutoAccept2(Context context, int minute) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_online_auto_2", Integer.toString(minute));
		
		return editor.commit();		
	}
	
	/**
	 * Text int, default "0".
	 */
	public static int getOnlineSocial(Context context) {
		SharedPreferences preferences = getDefaultSharedPreferences(context);
		return Integer.parseInt(preferences.getString("pref_online_social", "0"));
	}
	
	public static boolean setOnlineSocial(Context context, int minute) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_online_social", Integer.toString(minute));
		
		return editor.commit();		
	}
	
	/**
	 * Text flag, default false.
	 */
	public static boolean isSMSPrintAll(Context context) {
		SharedPreferences preferences = getDefaultSharedPreferences(context);
		return Boolean.parseBoolean(preferences.getString("pref_sms_print_all", "false"));
	}
	
	public static boolean setSMSPrintAll(Context context, boolean autoPrintReceipt) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_sms_print_all", Boolean.toString(autoPrintReceipt));
		
		return editor.commit();		
	}
	
	/**
	 * Text flag, default false.
	 */
	public static boolean getOnlinePrintReceipt(Context context) {
		SharedPreferences preferences = getDefaultSharedPreferences(context);
		return  Boolean.parseBoolean(preferences.getString("pref_online_print_receipt", "false"));
	}
	
	public static boolean setOnlinePrintReceipt(Context context, boolean autoPrintReceipt) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_online_print_receipt", Boolean.toString(autoPrintReceipt));
		
		return editor.commit();		
	}
	
	/**
	 * Native int, default 1.
	 */
	public static int getOnlinePublishPriceMode(Context context) {
		return  getDefaultSharedPreferences(context).getInt("pref_online_publish_mode", 1);
	}
	
	public static boolean setOnlinePublishPriceMode(Context context, int mode) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_online_publish_mode", mode);
		
		return editor.commit();		
	}
	
	/**
	 * Native int keys pref_online_publish_des and pref_online_publish_opt, default 0.
	 */
	public static int getOnlinePublishDescription(Context context) {
		return  getDefaultSharedPreferences(context).getInt("pref_online_publish_des", 0);
	}

    public static boolean setOnlinePublishDescription(Context context, int value)
    {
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

    /**
     * Native int under pref_online_auto_opt, default 0.
     */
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

    /**
     * Native int, default 0.
     */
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
     * Native int, default 1.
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

    /**
     * Text flag, default false.
     */
    public static boolean getOnlinePrintReceiptPending(Context context)
    {

        return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_online_print_receipt_pending", "false"));
    }

    public static boolean setOnlinePrintReceiptPending(Context context, boolean value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_online_print_receipt_pending", Boolean.toString(value));

        return editor.commit();
    }

    /**
     * Text flag that reads true when absent.
     */
    public static boolean getOnlinePrintMessage(Context context)
    {

        return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_online_print_message", "true"));
    }

    public static boolean setOnlinePrintMessage(Context context, boolean value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_online_print_message", Boolean.toString(value));

        return editor.commit();
    }

    /**
     * Text flag, default false.
     */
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

    /**
     * Accepts both digit text and boolean text: "3" gives 3, "true" gives 1, and "false" or other
     * non-digit text gives 0.
     */
    public static int getOnlinePublishDisableItem(Context context)
    {
        // older versions stored this as "true"/"false"
        String str = getDefaultSharedPreferences(context).getString("pref_online_publish_disable_item", "0");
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
     * Stores the digit form.
     */
    public static boolean setOnlinePublishDisableItem(Context context, int value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_online_publish_disable_item", Integer.toString(value));

        return editor.commit();
    }

    /**
     * Message text, empty by default.
     */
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

    /**
     * The default header contains the #TAG# token.
     */
    public static String getQRCodeHeader(Context context)
    {

        return getDefaultSharedPreferences(context).getString("pref_qrcode_header", "SCAN to Order\n[Table #TAG#]");
    }

    public static boolean setQRCodeHeader(Context context, String qrcodeHeader)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_qrcode_header", qrcodeHeader);

        return editor.commit();
    }

    /**
     * Options text, empty by default.
     */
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

    /**
     * Payment text, empty by default.
     */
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

    /**
     * Native int; resetUUID removes it.
     */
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
     * Endpoint text, with a built-in default when unset.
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

    /**
     * Text flag, default false.
     */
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

	/**
	 * URL text, empty by default.
	 */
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
     * The header and footer read null, not empty, when unset.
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

    /**
     * URL text, empty by default.
     */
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

    /**
     * Native int theme, default 6.
     */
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

    /**
     * Copies stored as text; the getter reads them back with Integer.parseInt and default "1".
     */
    public static boolean setPrintingCopy(Context context, int pref)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(
                context).edit();
        editor.putString("pref_printing_copy", Integer.toString(pref));

        return editor.commit();
    }

    public static int getPrintingCopy(Context context)
    {
        return Integer.parseInt(getDefaultSharedPreferences(
                context).getString("pref_printing_copy", "1"));
    }

    /**
     * Text flag, default false.
     */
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
     * Native int, -1 when never set.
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
     * Removes each non-overlapping occurrence of the text ";7;" from the stored value, default
     * empty.
     */
    public static String getProgressMultiple(Context context)
    {
        // status 7 is always dropped from the stored list
        return getDefaultSharedPreferences(context).getString("pref_status_progress_multi", "").replace(";7;", "");
    }

    public static boolean setProgressMultiple(Context context, String pref)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_status_progress_multi", pref);

        return editor.commit();
    }

	/**
	 * Text flag, default false.
	 */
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

    /**
     * Text flag, default false.
     */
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

	/**
	 * Text flag, default false.
	 */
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
     * Text int with default DEFAULT_QUEUE_NO_OF_DIGITS, that is "4".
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
     * Native int, default 0; the getter returns it boxed as Integer.
     */
    public static boolean setAutoLogoutTime(Context context, int time){
        getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = PrefManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("pref_auto_log_out_time", time);

        return editor.commit();
    }
    public static Integer getAutoLogoutTime(Context context)
    {
        return getDefaultSharedPreferences(context).getInt("pref_auto_log_out_time", 0);
    }

    /**
     * Text int, default "10".
     */
    public static boolean setPaymentDeclarationReportType(Context context, int value){
        SharedPreferences.Editor editor = PrefManager.getDefaultSharedPreferences(context).edit();
        editor.putString("pref_declaration_type", Integer.toString(value));

        return editor.commit();
    }

  public static int getPaymentDeclarationReportType(Context context){
        return Integer.parseInt(getDefaultSharedPreferences(context).getString("pref_declaration_type", "10"));
    }

    /**
     * Text flag, default false.
     */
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

    /**
     * Text int under pref_receipt_arrange, default "1".
     */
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

    /**
     * Text int, default "0".
     */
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
     * Text parsed as an int, default "0"; the setter writes the text of a long.
     */
    public static int getQueueNo(Context context)
    {

        return Integer.parseInt(getDefaultSharedPreferences(context).getString("pref_queue_no_offset", "0"));
    }

    public static boolean setQueueNo(Context context, long value)
    {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_queue_no_offset", Long.toString(value));

        return editor.commit();
    }

    /**
     * Copies the shortcut file into a LinkedHashMap in the iteration order of getAll. Each value
     * is cast to String, so the file must hold only strings, as setTelegramSortcut writes them.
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
     * Clears the shortcut file and writes the whole map in one commit, so shortcuts missing from
     * the map disappear.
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
     * Joins the stored code keys with ", " in the iteration order of getAll; the result is empty
     * when no codes exist.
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
     * Checks only that the code exists, whether or not it has been used or has expired.
     */
    public static boolean onlineVerificationCodeCheck(Context context, String code){
        if (!getVerificationSharedPreferences(context).contains(code)) {//SharedPreferences should have the key
            return false;
        }

        return true;
    }


    // Returns 3 for an unknown code, 1 when it has expired, 2 when no open table order uses it, else 0.
    public static int onlineVerificationCodeGetSet(Context context, int orderType, long validPeriod, String code){
        // Unknown codes give 3 before any time logic.
        SharedPreferences prefs =getVerificationSharedPreferences(context);
        if (!prefs.contains(code)) {//SharedPreferences should have the key
            return 3;
        }

        long rtTime = prefs.getLong(code, 0);
        // A stored time of 0 marks a code that was issued but not yet used: its first use stamps
        // the current time and succeeds.
        if (rtTime == 0){
            onlineVerificationCodeAdd(context, code, System.currentTimeMillis());
            return 0;
        }

        // A validPeriod of 0 or less turns off both expiry and the table check. E.g. with a
        // 30-minute period, first use at 10:00 and a check at 10:45, 45 > 30, so the code is
        // removed and 1 is returned.
        if (validPeriod > 0){
            if ((System.currentTimeMillis() - rtTime) > validPeriod){
                onlineVerificationCodeRemove(context, code);
                return 1;
            }
            // For orderType 2 the code stays valid only while an open order's table note contains
            // "#code=<code>#"; otherwise it is removed and 2 is returned.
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
                onlineVerificationCodeRemove(context, code);
                return 2;
            }
        }

        return 0;
    }

    /**
     * Null clears every code; otherwise only that key is removed.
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
     * Stores the code with a long time; 0 marks it as issued but unused for
     * onlineVerificationCodeGetSet.
     */
    public static boolean onlineVerificationCodeAdd(Context context, String code, long time){
        SharedPreferences.Editor editor = getVerificationSharedPreferences(context).edit();
        editor.putLong(code, time);

        return editor.commit();
    }

    /**
     * Text flag, default false.
     */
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
    /**
     * Text flag under pref_agent_multiple, default false.
     */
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

    /**
     * Text, empty by default; resetUUID removes it.
     */
    public static String getLazada(Context context){
        return getDefaultSharedPreferences(context).getString("pref_lazada", "");
    }

    public static boolean setLazada(Context context, String value){
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_lazada", value);

        return editor.commit();
    }

    /**
     * Generic text access to any key of the main file, default empty.
     */
    public static String getPrefString(Context context, String key){
        return getDefaultSharedPreferences(context).getString(key, "");
    }

    public static boolean setPrefString(Context context, String key, String value){
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);

        return editor.commit();
    }

    /**
     * Token text, empty by default.
     */
    public static String getFirebaseMessageToken(Context context){
        return getDefaultSharedPreferences(context).getString("pref_firebase_message_token", "");
    }

    public static boolean setFirebaseMessageToken(Context context, String value){
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_firebase_message_token", value);

        return editor.commit();
    }

    /**
     * A token from the plan takes precedence; the stored pref_telegram_token is used only when the
     * plan token is empty.
     */
    public static String getTelegramAcessToken(Context context)
    {
        String token = MyPlan.getPlanOption1Telegram(context);
        if(token.isEmpty())
        {
            SharedPreferences prefs = getDefaultSharedPreferences(context);
            token = prefs.getString(pref_telegram_token, "");
        }
        return token;
    }

    /**
     * The Telegram Bot API address the bot token is appended to.
     */
    public static String getTelegramApiUrl(Context context)
    {
        return getDefaultSharedPreferences(context).getString("pref_telegram_api_url", "https://api.telegram.org/bot");
    }

    /**
     * The Twilio REST address the account SID is appended to; the given one when the preference is not set.
     */
    public static String getTwilioApiUrl(Context context, String defaultUrl)
    {
        return getDefaultSharedPreferences(context).getString("pref_twilio_api_url", defaultUrl);
    }

    /**
     * The iPay88 web service address the gateway and inquiry paths are appended to.
     */
    public static String getIPay88Url(Context context)
    {
        return getDefaultSharedPreferences(context).getString("pref_ipay88_url", "https://payment.ipay88.com.my/ePayment");
    }

    /**
     * Stores under the pref_telegram_token field's key, "setTelegramToken".
     */
    public static boolean setTelegramAcessToken(Context context, String token)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pref_telegram_token,token);
        return editor.commit();
    }

    /**
     * Splits the stored comma list; an empty setting gives an array holding one empty string, not
     * an empty array.
     */
    public static String[] getBlackListChatId(Context context)
    {
        String[] blis;

        SharedPreferences prefs = getDefaultSharedPreferences(context);

        String blacklist = prefs.getString("black_list_chat_id", "" );

        blis = blacklist.split(",");

        return blis;
    }

    /**
     * Raw comma list, empty by default.
     */
    public static String getBlackListChatIdS(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);

        String blacklist = prefs.getString("black_list_chat_id", "" );

        return blacklist;
    }

    /**
     * Same splitting as getBlackListChatId, so an empty setting gives [""].
     */
    public static String[] getDefaultIcon(Context context)
    {
        String[] blis;

        SharedPreferences prefs = getDefaultSharedPreferences(context);

        String blacklist = prefs.getString("pref_default_icon_list", "" );

        blis = blacklist.split(",");

        return blis;
    }

    /**
     * Appends after a comma, or stores chat alone when the list is empty; duplicates are not
     * checked.
     */
    public static boolean addDefaultIcon(Context context, String chat)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String blacklist = prefs.getString("pref_default_icon_list", "" );
        if(!TextUtils.isEmpty(blacklist))
        {
            chat = blacklist + "," + chat;
        }
        editor.putString("pref_default_icon_list",chat);
        return editor.commit();
    }

    /**
     * Replaces the whole list.
     */
    public static boolean setBlackListChatId(Context context, String chat)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("black_list_chat_id", chat);
        return editor.commit();
    }

    /**
     * Same splitting rule: an empty list gives one empty element.
     */
    public static String[] getWhiteListChatId(Context context)
    {
        String[] whis;

        SharedPreferences prefs = getDefaultSharedPreferences(context);

        String wl = prefs.getString("white_list_chat_id", "" );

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

    /**
     * Native long times, default 0.
     */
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


    /**
     * Native long, default 30 minutes: 30 * 60 * 1000 = 1,800,000 ms.
     */
    public static long getOnlineExpiredTime(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getLong(pref_online_expired_time,(30*60*1000));
    }


    public static boolean setOnlineExpiredTime(Context context, long exTime)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(pref_online_expired_time, exTime);
        return editor.commit();
    }

    /**
     * Native long, default 15 * 60 * 1000 = 900,000 ms.
     */
    public static long getOnlineTagExpiredTime(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getLong(pref_tag_expired_time,(15*60*1000));
    }


    /**
     * Native boolean, default false.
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


    /**
     * Native int, default 0; the key field is not final.
     */
    public static int getOnlineLanguage(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_online_language, 0);
    }
    /**
     * Reads from the separate floor file, not the main file.
     */
    public static String getFloor(Context context)
    {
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
    /**
     * The online options here are native ints, default 0.
     */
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
    /**
     * Operating time text, empty by default.
     */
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

    /**
     * Default message when none is stored.
     */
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

    /**
     * Enabled unless the website menu plan is 0 or 2.
     */
    public static boolean isOfflineStatusEnable(Context context)
    {
        int plan = MyPlan.getPlanWebsiteMenu(context);
        return (plan != 0 && plan != 2);
    }

    /**
     * While disabled, status 1 is reported without reading storage; otherwise the stored native
     * int, default 0.
     */
    public static int getOfflineStatus(Context context)
    {
        if(!isOfflineStatusEnable(context))
            return 1;
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getInt(pref_offline_status, 0);
    }

    /**
     * Refuses to store and returns false while the plan disables the status.
     */
    public static boolean setOfflineStatus(Context context, int val)
    {
        if(!isOfflineStatusEnable(context))
            return false;
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref_offline_status, val);
        return editor.commit();
    }

    /**
     * Native int status, default 1 for both services.
     */
    public static int getGrabFoodStatus(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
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

    /**
     * The offline flags are native ints, default 0.
     */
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

    /**
     * The notification flags are native ints, default 1.
     */
    public static int getGrabFoodNotification(Context context)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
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

    /**
     * Text, empty by default.
     */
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

    /**
     * Native int flags, default 0.
     */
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

    /**
     * Default message used when no offline message is stored.
     */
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

    /**
     * Native long times, default 0.
     */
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


    /**
     * The self-order flags are text, and these getters read true when absent.
     */
    public static boolean getPreviewBill( Context context ) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        boolean isEnable = Boolean.parseBoolean( sp.getString( "pref_so_preview_bill", "true" ) );
        return isEnable;
    }
    public static boolean setPreviewBill(Context context, boolean isEnable)
    {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_so_preview_bill", Boolean.toString( isEnable ) );
        return editor.commit();
    }

    public static boolean getPrintBill(Context context)
    {
        SharedPreferences sp = getDefaultSharedPreferences(context);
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

    /**
     * Self-order footnote, logo and advertisement text, empty by default.
     */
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

    /**
     * Copies a string preference into json and returns the text placed there. A key holding a
     * native int raises ClassCastException, and the int is then returned as text; other failures
     * are logged and give null.
     */
    private static String copyPrefToJSON(String key, SharedPreferences pref, JSONObject json, String defaultVal) {
        try {
            json.put(key, pref.getString( key, defaultVal ));
            return json.getString(key);
        } catch ( ClassCastException e) {
            // value is stored as an int; return it as a string
            try {
                return Integer.toString(pref.getInt(key, Integer.parseInt( defaultVal )));
            } catch (Exception e2) {
                Log.e("PrefManager", "copyPrefToJSON Exception for key:" + key, e2);
            }
        } catch (JSONException e ) {
            Log.e("PrefManager", "copyPrefToJSON JSONException for key:" + key, e);
        }
        return null;
    }

    /**
     * Copies a native boolean and returns it, or null after logging a JSON error.
     */
    private static Boolean copyPrefBooleanToJSON(String key, SharedPreferences pref, JSONObject json, Boolean defaultVal) {
        try {
            json.put(key, pref.getBoolean( key, defaultVal ));
            return json.getBoolean(key);
        } catch (JSONException e ) {
            Log.e("PrefManager", "copyPrefBooleanToJSON JSONException for key:" + key, e);
        }
        return null;
    }

    /**
     * Writes the key only when json has it. getInt also accepts numeric text, and a non-numeric
     * value is logged and skipped.
     */
    private static void setPrefFromJSONInteger(String key, SharedPreferences.Editor editor, JSONObject json) {
        try {
            if (json.has(key)) {
                editor.putInt(key, json.getInt(key));
            }
        } catch (JSONException e) {
            Log.e("PrefManager", "setPrefFromJSONInteger JSONException for key:" + key, e);
        }
    }

    /**
     * Long version of setPrefFromJSONInteger, with the same rule of skipping absent keys.
     */
    private static void setPrefFromJSONLong(String key, SharedPreferences.Editor editor, JSONObject json) {
        try {
            if (json.has(key)) {
                editor.putLong(key, json.getLong(key));
            }
        } catch (JSONException e) {
            Log.e("PrefManager", "setPrefFromJSONLong JSONException for key:" + key, e);
        }
    }

	/**
	 * Boolean import for present keys only; JSON errors are logged and skipped.
	 */
	private static void setPrefFromJSONBoolean(final String name, final Editor edit, final JSONObject json) {
		try {
			if(json.has(name)) {
				edit.putBoolean(name, json.getBoolean(name));
			}
		} catch (JSONException e) {
			Log.e("PrefManager","setPrefFromJSONBoolean JSONException for key:"+name,e);
		}
	}
	/**
	 * String import for present keys. getString turns numbers and booleans into text, so a JSON
	 * true arrives as "true", matching the text-encoded flags.
	 */
	public static void setPrefFromJSONString(final String name, final Editor edit, final JSONObject json) {
		try {
			if(json.has(name)) {
				edit.putString(name, json.getString(name));
			}
		} catch (JSONException e) {
			Log.e("PrefManager","setPrefFromJSONString JSONException for key:"+name,e);
		}
	}
	
	
	/**
	 * Stores a string set under pref in one commit.
	 */
	public static boolean saveStringSetState(final Context ctx, final String pref, final Set<String> set) {
		final Editor edit = getDefaultSharedPreferences(ctx).edit();
		edit.putStringSet(pref, set); 
		return edit.commit();
	}

	/**
	 * The default is a new empty set on each call; a stored set returned here must not be
	 * modified.
	 */
	public static Set<String> getStringSetState(final Context ctx, final String pref) {
		final SharedPreferences p = getDefaultSharedPreferences(ctx);
		final Set<String> set = p.getStringSet(pref, new HashSet<String>());
        return set;
	}
	
	/**
	 * Removes both progress station filter states in one commit.
	 */
	public static void clearSavedState(final Context ctx) {
		final Editor edit = getDefaultSharedPreferences(ctx).edit();
		edit.remove("state_progress_station_date_filter");
		edit.remove("state_progress_station_time_filter");
		edit.commit();
	}
	
	
	/**
	 * Imports tax, currency, discount, number-format and list settings into the caller's editor
	 * without committing, then calls PaymentSetting.load; in setPref this happens before the final
	 * commit.
	 */
	public static void setPrefForPayment(final Context ctx, final Editor edit, final JSONObject json) {
		setPrefFromJSONString("pref_currency_rounding_status", edit, json);
		setPrefFromJSONString("pref_various_item_tax", edit, json);
		setPrefFromJSONString("pref_tax_before_name", edit, json);
		setPrefFromJSONString("pref_tax_before_percentage", edit, json);
		setPrefFromJSONString("pref_tax1_name", edit, json);
		setPrefFromJSONString("pref_tax1_percentage", edit, json);
		setPrefFromJSONString("pref_tax2_name", edit, json);
		setPrefFromJSONString("pref_tax2_percentage", edit, json);
		setPrefFromJSONString("pref_tax2_include_before", edit, json);
		setPrefFromJSONString("pref_currency_rounding", edit, json);
		setPrefFromJSONString("pref_discount_name", edit, json);
		setPrefFromJSONString("pref_complimentary_name", edit, json);
		setPrefFromJSONString("pref_discount_name_type1", edit, json);
		setPrefFromJSONString("pref_discount_name_type2", edit, json);
		setPrefFromJSONString("pref_payment_array", edit, json);
		setPrefFromJSONString("pref_curreny_symbol", edit, json);
		setPrefFromJSONString("pref_locale_number_format", edit, json);
		setPrefFromJSONString("pref_number_format", edit, json);
		setPrefFromJSONString("pref_agent_multiple", edit, json);
		setPrefFromJSONString("pref_pineapple_template", edit, json);
		setPrefFromJSONString("pref_pineapple_ratio", edit, json);
		setPrefFromJSONString("pref_agent_list", edit, json);
		setPrefFromJSONString("pref_reopen_list", edit, json);
		setPrefFromJSONString("pref_tax2_include_before", edit, json);
		
		
		
		PaymentSetting.load(ctx);
	}
	
	/**
	 * Rebuilds a set from a JSON array; duplicate entries collapse into one.
	 */
	private static void setPrefFromJSONStringSet(final String name, final Editor edit, final JSONObject json) {
		try {
			if(json.has(name)) {
				final JSONArray a = json.getJSONArray(name);
				final Set<String> s = new HashSet<String>();
				for(int i=0;i<a.length();i++) {
					s.add(a.getString(i));
				}
				edit.putStringSet(name, s);
			}
		} catch (JSONException e) {
			Log.e("PrefManager","setPrefFromJSONStringSet JSONException for key:"+name,e);
		}
	}
	/**
	 * Exports a string set as a JSON array, using set when the key is absent.
	 */
	private static void copyPrefToJSON(final String name, final SharedPreferences pref, final JSONObject json, final Set<String> set) {
		try {
			final Set<String> s = pref.getStringSet(name, set);
			final JSONArray jsonarr = new JSONArray();
			for(final String i:s) {
				jsonarr.put(i);
			}
			json.put(name, jsonarr);
		} catch (JSONException e) {
			Log.e("PrefManager","copyPrefToJSON JSONException for key:"+name,e);
		}
	}
	
	/**
	 * Reads a JSON value as text and parses it, so both true and "true" count as true; defaultV is
	 * returned when the key is absent or unreadable.
	 */
	private static boolean getBoolean(final String name,final JSONObject json, final boolean defaultV) {
		try {
			if(json.has(name)) {
				return Boolean.parseBoolean(json.getString(name));
			}
		} catch (JSONException e) {
			Log.e("PrefManager","getBoolean JSONException for key:"+name,e);
		}
		return defaultV;
	}
	/**
	 * Imports settings from a JSONObject into one editor and commits once, returning that commit's
	 * result. Keys absent from json keep their local values. Number formats, table range, printer
	 * addresses and the category list follow extra conditions below. After the commit, DishManager
	 * reloads table status, categories and discount groups.
	 */
	public static boolean setPref(final Context ctx, final JSONObject json) {
		
		
		// All imports share this editor. Checks below that read stored values still see the state
		// from before this import, because nothing is committed until the end.
		final Editor edit = getDefaultSharedPreferences(ctx).edit();
		setPrefFromJSONString("pref_qrcode_header", edit, json);
		setPrefFromJSONString("pref_receipt_table", edit, json);
		setPrefFromJSONString("pref_receipt_header", edit, json);
		setPrefFromJSONString("pref_receipt_footer", edit, json);
		setPrefFromJSONString("pref_receipt_cashier", edit, json);
		setPrefFromJSONString("pref_receipt_discount", edit, json);
		setPrefFromJSONString("pref_receipt_closed", edit, json);
		setPrefFromJSONString("pref_receipt_pending", edit, json);
		setPrefFromJSONString("pref_receipt_logo", edit, json);
		// Counters and times are imported as longs or ints, so they match their native getters.
		setPrefFromJSONLong("pref_receipt_no", edit, json);
		setPrefFromJSONLong("pref_order_no", edit, json);
		setPrefFromJSONInteger("pref_open_hour", edit, json);
		setPrefFromJSONInteger("pref_open_min", edit, json);
		setPrefFromJSONString("pref_peak_period", edit, json);
		setPrefFromJSONString("pref_report_shift", edit, json);
		setPrefFromJSONString("pref_report_pending_remove", edit, json);
		setPrefFromJSONString("pref_report_cancel_remove", edit, json);
		setPrefFromJSONString("pref_report_settlement", edit, json);
		

		setPrefFromJSONString("pref_show_bookmark_paid_order", edit, json);
		setPrefFromJSONString("pref_remove_bookmark_paid_order_collected_time", edit, json);
		setPrefFromJSONString("pref_auto_close_zero_dollar_order", edit, json);

		
		setPrefFromJSONString("pref_outlet_name", edit, json);
		setPrefFromJSONBoolean("pref_clear_password", edit, json);

		setPrefFromJSONLong("pref_last_deleted_transaction_timestamp", edit, json);
		setPrefFromJSONLong("pref_last_lock_report", edit, json);
		
		// Each number-format key is written only when the incoming text differs from the stored
		// one, and each difference resets DishManager's cached format. A missing incoming key
		// compares as "", or as "$" for the symbol.
		if(json.optString("pref_locale_number_format", "").compareTo(PrefManager.getNumberFormatLocale2(ctx))!=0) {
			DishManager.resetNumberFormat();
			setPrefFromJSONString("pref_locale_number_format", edit, json);
		}
		if(json.optString("pref_number_format", "").compareTo(PrefManager.getNumberFormat(ctx))!=0) {
			DishManager.resetNumberFormat();
			setPrefFromJSONString("pref_number_format", edit, json);
		}
		if(json.optString("pref_curreny_symbol", "$").compareTo(PrefManager.getCurrencySymbol(ctx))!=0) {
			DishManager.resetNumberFormat();
			setPrefFromJSONString("pref_curreny_symbol", edit, json);
		}
		//if pref_start is not set before, then set start and end time
		if(!getDefaultSharedPreferences(ctx).contains("pref_start")) {
			// The table range keys are imported only when no local pref_start exists, so a
			// configured range is kept; the table list on the next line is imported whenever
			// present.
			setPrefFromJSONString("pref_start", edit, json);
			setPrefFromJSONString("pref_end", edit, json);
		}
		setPrefFromJSONString("pref_table_list", edit, json);
		setPrefFromJSONString("pref_table_booking_list", edit, json);
		setPrefFromJSONString("pref_agent_list", edit, json);
		setPrefFromJSONString("pref_reopen_list", edit, json);
		setPrefFromJSONString("pref_agent_multiple", edit, json);
		setPrefFromJSONString("pref_pineapple_template", edit, json);
		setPrefFromJSONString("pref_pineapple_ratio", edit, json);
		
		setPrefFromJSONString("pref_paid_unbookmark", edit, json);
		setPrefFromJSONString("pref_delivered_unbookmark", edit, json);
		setPrefFromJSONString("pref_print_table_note_on_receipt", edit, json);
		setPrefFromJSONString("pref_print_price_on_receipt_2", edit, json);
		setPrefFromJSONString("pref_print_promo_on_receipt", edit, json);
		setPrefFromJSONString("pref_print_bill_discount", edit, json);
		setPrefFromJSONString("pref_debug", edit, json);
		
		setPrefFromJSONString("pref_order_modify_price", edit, json);
		
		setPrefFromJSONString("pref_print_bill_copy_allow", edit, json);
		
		
		
		
		setPrefFromJSONString("pref_catgory_master_share", edit, json);

		setPrefFromJSONString("pref_order_barcode", edit, json);
		setPrefFromJSONString("pref_order_slip_price_2", edit, json);
		setPrefFromJSONString("pref_order_arrange", edit, json);
		
		setPrefFromJSONString("pref_order_slip_parent", edit, json);
		
		setPrefFromJSONString("pref_order_footer", edit, json);
		
		
		
		setPrefFromJSONString("pref_orderslip_header", edit, json);
		setPrefFromJSONString("pref_orderslip_footer", edit, json);
		
		setPrefFromJSONString("pref_receipt_customize_string", edit, json);
		
		
		setPrefFromJSONString("pref_receipt_setmeal_prefix", edit, json);
		setPrefFromJSONString("pref_order_setmeal_prefix", edit, json);
		setPrefFromJSONString("pref_reopen_edit_bill", edit, json);
		setPrefFromJSONString("pref_checkout_modify_quantity", edit, json);
		// Progress statuses arrive as a JSON array and are stored as a string set.
		setPrefFromJSONStringSet("pref_progress_status", edit, json);
		setPrefFromJSONString("pref_hold_fire", edit, json);
		setPrefFromJSONString("pref_hold_fire_status", edit, json);
		
		setPrefFromJSONString("pref_lock_table_status", edit, json);
		
		
		
		//order printing 
		setPrefFromJSONString("pref_order_print_cancel", edit, json);
		setPrefFromJSONString("pref_order_print_transfer", edit, json);
		setPrefFromJSONString("pref_order_print_waiting", edit, json);
		setPrefFromJSONString("pref_order_print_cancel_location", edit, json);
		setPrefFromJSONString("pref_order_print_transfer_location", edit, json);
		setPrefFromJSONString("pref_order_print_waiting_location", edit, json);
		
		setPrefFromJSONString("pref_order_printer_share", edit, json);
		
		// The incoming share flag, true when absent, decides how printer addresses are handled
		// below; the stored flag is not consulted here.
		final boolean printer_share = getBoolean("pref_order_printer_share", json, true);
		
		setPrefFromJSONString("pref_order_printer_count", edit, json);
		// The printer count comes from json, default "2"; non-numeric text throws
		// NumberFormatException before anything is committed.
		final int printer_count = Integer.parseInt(json.optString("pref_order_printer_count", "2"));
		for(int i=1;i<=printer_count;i++) {
			PrinterSetting setting = getOrderPrinter(ctx,i);
			// Address, type and buzzer are imported when printers are shared or when the local
			// printer has no address. E.g. with sharing off and a local address set, the local
			// address is kept while the other fields below are still imported.
			if (printer_share || TextUtils.isEmpty(setting.getAddess())) {
				setPrefFromJSONString(setting.getPrefNameIP(), edit, json);	
				setPrefFromJSONString(setting.getPrefNameType(), edit, json);	
				setPrefFromJSONString(setting.getPrefNameBuzzer(), edit, json);	
			}
			setPrefFromJSONString(setting.getPrefNamePort(), edit, json);
			setPrefFromJSONString(setting.getPrefNameDelay(), edit, json);
			setPrefFromJSONString(setting.getPrefNameNoOfCopy(), edit, json);
			setPrefFromJSONString(setting.getPrefNameNoOfCol(), edit, json);
			setPrefFromJSONString(setting.getPrefNameEnglishOnly(), edit, json);
			setPrefFromJSONString(setting.getPrefNameLocation(), edit, json);
			setPrefFromJSONString(setting.getPrefNameOrderMode(), edit, json);
			setPrefFromJSONString(setting.getPrefNameGroupDish(), edit, json);
			setPrefFromJSONString(setting.getPrefNameCategory(), edit, json);
			setPrefFromJSONString(setting.getPrefNameSpecial(), edit, json);
			setPrefFromJSONString(setting.getprefNameEnableDisable(), edit, json);
			
		}
		
		setPrefFromJSONString("pref_receipt_printers_share", edit, json);
		
		setPrefFromJSONString("pref_receipt_printer_save", edit, json);
		setPrefFromJSONString("pref_receipt_printing_type", edit, json);
		
		
		
		// Reads the stored share flag, so an incoming pref_receipt_printers_share value affects
		// this check only on a later import.
		if (getReceiptPrintersShare(ctx)) {
			PrinterSetting setting = getReceiptPrinter(ctx);
			setPrefFromJSONString(setting.getPrefNameIP(), edit, json);	
			setPrefFromJSONString(setting.getPrefNamePort(), edit, json);
			setPrefFromJSONString(setting.getPrefNameDelay(), edit, json);
			setPrefFromJSONString(setting.getPrefNameNoOfCopy(), edit, json);
			setPrefFromJSONString(setting.getPrefNameNoOfCol(), edit, json);
			setPrefFromJSONString(setting.getPrefNameEnglishOnly(), edit, json);
			setPrefFromJSONString(setting.getPrefNameLocation(), edit, json);
			setPrefFromJSONString(setting.getPrefNameType(), edit, json);	
			setPrefFromJSONString(setting.getPrefNameOrderMode(), edit, json);
			setPrefFromJSONString(setting.getPrefNameSpecial(), edit, json);
			
			setting = getPaidPrinter(ctx);
			setPrefFromJSONString(setting.getPrefNameIP(), edit, json);	
			setPrefFromJSONString(setting.getPrefNamePort(), edit, json);
			setPrefFromJSONString(setting.getPrefNameDelay(), edit, json);
			setPrefFromJSONString(setting.getPrefNameNoOfCopy(), edit, json);
			setPrefFromJSONString(setting.getPrefNameNoOfCol(), edit, json);
			setPrefFromJSONString(setting.getPrefNameEnglishOnly(), edit, json);
			setPrefFromJSONString(setting.getPrefNameLocation(), edit, json);
			setPrefFromJSONString(setting.getPrefNameType(), edit, json);
			setPrefFromJSONString(setting.getPrefNameOrderMode(), edit, json);
			setPrefFromJSONString(setting.getPrefNameSpecial(), edit, json);
			
			setPrefFromJSONString("pref_usb_cashbox", edit, json);
			setPrefFromJSONString("pref_paidprinter_print_paid", edit, json);
			setPrefFromJSONString("pref_paidprinter_quick_paid", edit, json);
		}
		
		// password always need sync
		setPrefFromJSONString("pref_master_password", edit, json);	
		
		// A missing userPlan raises JSONException, which is ignored.
		try {
			MyPlan.importJSONString(ctx, json.getString("userPlan"));
		} catch (JSONException e) {
			// do nothing
		}
		setPrefFromJSONString("pref_user_list", edit, json);
		
		setPrefForPayment(ctx, edit, json);
		
		// The master category list is imported when sharing is enabled locally or when no local
		// list exists.
		if (getCategoryMasterShare(ctx)||(TextUtils.isEmpty(getCategoryMasterList(ctx)))) {
			setPrefFromJSONString("pref_catgory_master_list", edit, json);
		}

		setPrefFromJSONString("pref_printing_copy", edit, json);
	
		
		setPrefFromJSONString("pref_pricename_printer", edit, json);
		
		
		//self order setting
		
		setPrefFromJSONString("pref_so_preview_bill", edit, json);
		setPrefFromJSONString("pref_so_print_bill", edit, json);
		setPrefFromJSONString("pref_so_show_currency", edit, json);
		setPrefFromJSONString("pref_so_final_confirm", edit, json);
		setPrefFromJSONString("pref_so_reset_order_list", edit, json);
		setPrefFromJSONString("pref_so_footnote", edit, json);
		setPrefFromJSONString("pref_so_res_logo", edit, json);
		setPrefFromJSONString("pref_so_advertisement", edit, json);
		setPrefFromJSONString("pref_queue_digit_no", edit, json);
		setPrefFromJSONString("pref_receipt_arrange", edit, json);
		setPrefFromJSONString("pref_receipt_item_tax", edit, json);
		setPrefFromJSONString("pref_queue_no_offset", edit, json);
		
		setPrefFromJSONString("pref_receipt_show_order_no_top", edit, json);
		setPrefFromJSONString("pref_receipt_show_modifier", edit, json);
		setPrefFromJSONString("pref_receipt_show_order_with_zero_value", edit, json);
		setPrefFromJSONString("pref_declaration_type", edit, json);	
		setPrefFromJSONString("pref_order_display", edit, json);
		setPrefFromJSONString("pref_auto_combine_item", edit, json);
		setPrefFromJSONString("pref_online_http_endpoint", edit, json);
		setPrefFromJSONString("pref_online_auto", edit, json);
		setPrefFromJSONString("pref_online_ordering", edit, json);
		setPrefFromJSONString("pref_online_auto", edit, json);
		setPrefFromJSONString("pref_online_auto_msg", edit, json);
		setPrefFromJSONString("pref_sms_mobile_no", edit, json);
		setPrefFromJSONString("pref_default_icon_list", edit, json);
		setPrefFromJSONString("pref_lazada", edit, json);
		
		// Integration settings: every name listed by each Pref class is imported when present in
		// json.
		for(final String key:Pref.getPrefNames())
			setPrefFromJSONString(key, edit, json);
		
		for(final String key:com.welnetia.sdk.CRM.Lighthouse.Pref.getPrefNames())
			setPrefFromJSONString(key, edit, json);
		
		for(final String key:com.welnetia.sdk.CRM.Eber.Pref.getPrefNames())
			setPrefFromJSONString(key, edit, json);
		
		for(final String key:com.welnetia.sdk.CRM.Advocado.Pref.getPrefNames())
			setPrefFromJSONString(key, edit, json);
		
		for(final String key:com.welnetia.sdk.CRM.Pineapple.Pref.getPrefNames())
			setPrefFromJSONString(key, edit, json);
		
		for(final String key:com.welnetia.sdk.payment.grab.Pref.getPrefNames())
			setPrefFromJSONString(key, edit, json);
		
		
		// Single commit for everything above.
		boolean rc = edit.commit();
		try {
			// The refresh after the commit is skipped when no DishManager instance exists.
			if (DishManager.getInstance() != null) {
				// A missing pref_table_status is skipped, so initCategoryMaster and
				// DiscountGroup.setup still run. The return value reflects only the commit.
				if (json.has("pref_table_status"))
					DishManager.getInstance().restoreHashTableStatus(json.getJSONArray("pref_table_status"));
				DishManager.getInstance().initCategoryMaster();
				DiscountGroup.setup(DishManager.getInstance());
			}
		} catch (JSONException e) {
			// do nothing
		}
		return rc;
	}

    /**
     * Department sort codes: the tens digit picks orders (3), tables (2) or dishes (1), and the
     * units digit picks ascending (1) or descending (2).
     */
    public interface MODE_DEPARTMENT {
        int ORDER_ASC = 31;
        int ORDER_DESC = 32;
        int TABLE_ASC = 21;
        int TABLE_DESC = 22;
        int DISH_ASC = 11;
        int DISH_DESC = 12;
    }

    /**
     * Exports settings into jo and returns the same object. With isSync false, the master password
     * and outlet name are included too. Counters and times go through their typed getters, and
     * order printer fields are exported for ids 1 to the stored count. Receipt and paid printers
     * are exported only when receipt printers are shared, and integration keys only when stored.
     */
    public static JSONObject getPref(Context context, JSONObject jo, boolean isSync) {
        SharedPreferences setting = getDefaultSharedPreferences(context);
        // The password and outlet name stay out of sync exports.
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
        // Opening hour and minute come from getOpeningHour and getOpeningMin, so the cloud report
        // time is exported when logged in; errors in this block are ignored.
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

        copyPrefToJSON("pref_locale_number_format", setting , jo, Locale.getDefault().toString());
        copyPrefToJSON("pref_number_format", setting , jo, "");
        copyPrefToJSON("pref_curreny_symbol", setting , jo, "");

        copyPrefToJSON("pref_start", setting , jo, "1");
        copyPrefToJSON("pref_end", setting , jo, "20");

        // Creates the shared default progress set if getDishProgress has not done so yet.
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
        // The loop bound is the stored printer count, whereas setPref uses the incoming count.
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
        // Paid and receipt printer settings are exported only when receipt printers are shared.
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

        // Plan data is added only when exportJSONString returns non-empty text.
        String userPlan = MyPlan.exportJSONString(context);
        if (!TextUtils.isEmpty(userPlan)) {
            try {
                jo.put("userPlan", userPlan);
            } catch (JSONException e) {
            }
        }
        try {
            // Table status comes from DishManager when an instance exists; JSON errors are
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

        copyPrefToJSON("pref_queue_digit_no", setting , jo, DEFAULT_QUEUE_NO_OF_DIGITS);

        copyPrefToJSON("pref_receipt_arrange", setting , jo, "1");
        copyPrefToJSON("pref_receipt_item_tax", setting , jo, "0");
        copyPrefToJSON("pref_queue_no_offset", setting , jo, "0");

        copyPrefToJSON("pref_receipt_show_order_with_zero_value", setting , jo, "false");

        copyPrefToJSON("pref_online_http_endpoint", setting , jo, "");
        copyPrefToJSON("pref_online_auto", setting , jo, "");
        copyPrefToJSON("pref_online_ordering", setting , jo, "");
        copyPrefToJSON("pref_online_auto", setting , jo, "");
        copyPrefToJSON("pref_online_auto_msg", setting , jo, "");
        copyPrefToJSON("pref_sms_mobile_no", setting , jo, "");

        copyPrefToJSON("pref_lazada", setting , jo, "");

        // integration settings are copied only when they have been stored
        for (String pref : com.welnetia.sdk.CRM.Cedele.Pref.getPrefNames()) {
            // Only integration keys that exist locally are copied, so absent keys stay absent from
            // json.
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

        // Returns the object passed in, now holding the exported keys.
        return jo;
    }

    /**
     * Fixed answer; context is not read.
     */
    public static boolean canEditInventoryTransactionDateTime(Context context) {
        return false;
    }

    /**
     * Fixed value of 6, returned without reading storage.
     */
    public static int getInventoryDecimalPlaces() {
        return 6;
    }

    /**
     * 8 * 1024 = 8192 bytes; the two write sizes below use the same value.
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
     * Fixed port number; context is not read, and the output port below is likewise fixed.
     */
    public static int getSocketInputPort(Context context) {
        return 2050;
    }

    public static int getSocketOutputPort(Context context) {
        return 2052;
    }

    /**
     * 10 * 1000 = 10,000 ms.
     */
    public static int getNetworkTimeout() {
        return 10 * 1000;
    }

    /**
     * 3 * 5000 = 15,000.
     */
    public static int getNetworkRetry() {
        return 3 * 5000;
    }

    /**
     * 3 * 1000 = 3,000 ms.
     */
    public static int getNetworkCheckHostTimeout() {
        return 3 * 1000;
    }
    /**
     * Fixed 5000; the restart timeout below is 10 * 1000 = 10,000.
     */
    public static int getNetworkRestart() {
        return 5000;
    }
    public static int getNetworkRestartTimeout() {
        return 10 * 1000;
    }

    /**
     * Returned as the text "10".
     */
    public static String getSyncLimit() {
        return "10"; // number of records to be sync at a time
    }
    /**
     * Fixed true.
     */
    public static boolean isSupportGMS() {
        return true;
    }

    /**
     * Fixed 4, separate from the inventory value of 6 above.
     */
    public static int getDecimalPlaces() {
        return 4;
    }

    /**
     * Fixed false, independent of the stored pref_collapse_set_meal.
     */
    public static boolean getAutoCollapseSetMeal() {
        return false;
    }

    /**
     * Fixed 0; context is not read.
     */
    public static int getItemDiscountGroup(Context context) {
        return 0;
    }
    /**
     * Shared default {"2"} for pref_progress_status, created lazily by getDishProgress or getPref.
     */
    static Set<String> progressStatusDefaultVal;
}
