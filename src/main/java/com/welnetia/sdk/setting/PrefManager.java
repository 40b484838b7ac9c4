package com.welnetia.sdk.setting;

import android.content.SharedPreferences;

/**
 * Holds the preference key strings and some static state shared across the process. Each key's
 * string value is what gets stored on the device, so changing a value orphans data already saved
 * under the old one. Renaming a constant is harmless; changing its string is not.
 */
public class PrefManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = "PrefManager";
    /**
     * Static fields belong to the class, not an instance, so every caller in the process sees the
     * same value.
     */
    private static boolean debug = false;
    private static String deviceRole = null;

    /**
     * Starts at -1 and stays there until something assigns it.
     */
    private static long lastShiftStartTime = -1;

    static int appVerCode;

    /**
     * Starts at -1 until assigned; lastOpenDailyTime below starts at the default 0 instead.
     */
    static long firstInstallTime = -1;
    static long lastOpenDailyTime;

    private static boolean client = false;
    /**
     * Not final, so this default name can be reassigned at runtime and every later reader sees the
     * new value.
     */
    private static String DEFAULT_DEVICE_NAME = "Device";
    /**
     * Not final either, and it behaves the same way as the device name default.
     */
    private static String DEFAULT_OUTLET_NAME = "Outlet";
    private static String device;

    static final long APP_TIME_1 = 1596988800000L;

    public static final String CURRENCY_SYMBOL_DEFAULT = "$";
    public static final int MAX_KEYWORD_LIMIT = 3;
    /**
     * The product is computed in int arithmetic and then widened to long: 24*7*60*60*1000 =
     * 604,800,000 ms, which fits in an int. A longer span, such as 30 days (2,592,000,000), would
     * overflow before widening unless one factor is written as a long, for example 1000L.
     */
    static final public long DEFAULT_DELETE_TRANSACTION_INTERVAL = 24 * 7 * 60 * 60 * 1000; // 7 days
    /**
     * This is 1000 ms, the same unit as the two intervals around it.
     */
    static final public long DEFAULT_CLICK_INTERVAL = 1000; //1 sec
    /**
     * 24*60*60*1000 = 86,400,000 ms, also computed in int and well within its range.
     */
    static final public long DEFAULT_CLIENT_CHECK_INVENTORY = 24 * 60 * 60 * 1000; //24H

    /**
     * Unlike most keys here, this value has no pref_ prefix. It must stay exactly as written to
     * keep matching stored data.
     */
    static final String black_list_chat_id = "black_list_chat_id";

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
     * The constant name ends in _bill, but the stored key is "pref_receipt_closed". Code must go
     * through the constant, not a string built from its name.
     */
    static final String pref_receipt_closed_bill = "pref_receipt_closed";
    /**
     * The stored key is "pref_receipt_pending", which differs from the constant name.
     */
    static final String pref_receipt_pending_bill = "pref_receipt_pending";
    /**
     * The stored key is "pref_receipt_arrange", not the constant's name.
     */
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
     * Not final, so assigning this field changes the key used by every reader in the process. The
     * other non-final keys below behave the same way.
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
     * Public and not final, so code outside this package can also reassign this key.
     */
    public static String pref_menu_cloud_update = "pref_menu_cloud_update";
    public static String pref_menu_cloud_ver = "pref_menu_cloud_ver";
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
    /**
     * The stored key is "pref_hold_fire_status"; the "default_" in the constant name is not part
     * of it.
     */
    static final String pref_default_hold_fire_status = "pref_hold_fire_status";
    static final String pref_new_transaction = "pref_new_transaction";
    static final String pref_reopen_list = "pref_reopen_list";
    static final String pref_reopen_edit_bill = "pref_reopen_edit_bill";
    static final String pref_batter_level = "pref_batter_level";
    /**
     * The stored key is the shortened "pref_battery_opt".
     */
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
     * The stored value ends in an underscore, while the constant name does not.
     */
    static final String pref_report_setting = "pref_report_setting_";
    static final String pref_report_shift = "pref_report_shift";
    static final String pref_report_pending_remove = "pref_report_pending_remove";
    static final String pref_report_cancel_remove = "pref_report_cancel_remove";
    /**
     * The stored key is "pref_report_settlement"; "auto_" appears only in the constant name.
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
     * The stored value is spelled "catgory", and the constant keeps that exact string so existing
     * data still matches.
     */
    public static final String pref_category_master_list = "pref_catgory_master_list";
    /**
     * This uses the same "catgory" spelling as the master list key above.
     */
    public static final String pref_category_master_share = "pref_catgory_master_share";
    static String pref_online_waiter = "pref_online_waiter";
    static final String pref_online_publish_mode = "pref_online_publish_mode";
    /**
     * This is a String, not an int, holding the default digit count of 4. Parse it before doing
     * arithmetic with it.
     */
    public static String DEFAULT_QUEUE_NO_OF_DIGITS = "4";//Queue Number Digit 4 digit
    /**
     * DEFAULT_SETUP_ID (10) and SETUP_ID_COMPLETE (50) are plain ints. Keep the complete value
     * distinct from the starting one.
     */
    public static final int DEFAULT_SETUP_ID = 10;
    public static final int SETUP_ID_COMPLETE = 50;
    public static final boolean TUTORIAL_DISABLE = true;

    static final String pref_quick_add = "pref_quick_add";
    static final String pref_quick_advance_view_switch = "pref_quick_advance_view_switch";
    /**
     * From here to the float position keys, several stored values drop the pref_ prefix. For
     * example, this one is "quick_search", and pref_quick_save_order stores "quick_save".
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
    static final String pref_quick_order_customization_view = "pref_quick_order_customization_view ";
    static final String pref_quick_order_setmal_view = "pref_quick_order_setmal_view";
    /**
     * The stored key is "quick_posX", paired with "quick_posY" on the next line.
     */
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
    /**
     * The constant name and its stored string share the "curreny" spelling. The string must stay
     * as written to keep matching stored data.
     */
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

    /**
     * The stored key is "pref_online_auto_opt", not the constant name.
     */
    static final String pref_online_auto_modifier = "pref_online_auto_opt";
    /**
     * The stored key is "pref_online_auto_2".
     */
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
    /**
     * The stored string reads "foddzaps", unlike the constant name. Code reads and writes through
     * the constant, so the string must not be corrected.
     */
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
    /**
     * The stored key is shortened to "pref_online_publish_des".
     */
    static final String pref_online_publish_description = "pref_online_publish_des";
    /**
     * The stored key is "pref_online_publish_opt".
     */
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

}
