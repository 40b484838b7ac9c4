package com.welnetia.sdk.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import com.welnetia.sdk.DishManager;

/**
 * Static accessors over the preferences returned by getDefaultSharedPreferences. Most flags are
 * stored as the strings "true" or "false", not as booleans, so preference screens that write
 * string values share the same keys. Readers must use the same type the writers use, because
 * SharedPreferences throws ClassCastException when a key holds a different type.
 */
public class PrefManager implements OnSharedPreferenceChangeListener {

	public static boolean getPaidPrinterQuickPaid(Context mContext) {
		// Boolean.parseBoolean yields true only for "true" in any letter case. Any other stored
		// text reads as false, whatever the default.
		return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_paidprinter_quick_paid", "false"));
	}

	public static boolean setPaidPrinterQuickPaid(Context context, boolean manuallyEnterTax) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_paidprinter_quick_paid", Boolean.toString(manuallyEnterTax));
		// commit() writes synchronously and returns whether the write succeeded. Every setter here
		// passes that result back to its caller.
		return editor.commit();
	}

	public static boolean getTaxEdit(Context mContext) {
		// Defaults to true when nothing is stored.
		return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_tax_edit", "true"));
	}

	public static boolean setTaxEdit(Context context, boolean manuallyEnterTax) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_tax_edit", Boolean.toString(manuallyEnterTax));
		return editor.commit();
	}

	public static boolean getQuickAdd(Context mContext) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_quick_add", "true"));
	}

	public static boolean setQuickAdd(Context context, boolean enableQuickAdd) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_add", Boolean.toString(enableQuickAdd));
		return editor.commit();
	}

	public static boolean getCheckoutAddMemberships(Context mContext) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_checkout_add_memberships", "true"));
	}

	public static boolean setCheckoutAddMemberships(Context context, boolean enableCheckoutOrderWithTable) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_checkout_add_memberships", Boolean.toString(enableCheckoutOrderWithTable));
		return editor.commit();
	}

	public static boolean getForceExitWhenChange(Context mContext) {
		 return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_force_exit_when_change", "true"));
	}

	public static boolean setForceExitWhenChange(Context context, boolean forceExit) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_force_exit_when_change", Boolean.toString(forceExit));
		return editor.commit();
	}

	public static boolean getShowNotification(Context mContext) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_show_notification", "true"));
	}

	public static boolean setShowNotification(Context context, boolean showNotification) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_show_notification", Boolean.toString(showNotification));
		return editor.commit();
	}
	public static boolean getShowQuickOrder(Context mContext) {
		// Defaults to false when nothing is stored.
		return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_show_quick_order", "false"));
	}

	public static boolean setShowQuickOrder(Context context, boolean showQuickOrder) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_show_quick_order", Boolean.toString(showQuickOrder));
		return editor.commit();
	}
	public static boolean getBookmarkNavigationSideView(Context mContext) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_bookmark_navigation_bar", "false"));
	}

	public static boolean setBookmarkNavigationSideView(Context context, boolean showExapndView) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_bookmark_navigation_bar", Boolean.toString(showExapndView));

		return editor.commit();
	}
	public static boolean getProgresStationExpandView(Context mContext) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_progress_station_expand_collapse", "true"));
	}

	public static boolean setProgresStationExpandView(Context context, boolean showExapndView) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_progress_station_expand_collapse", Boolean.toString(showExapndView));

		return editor.commit();
	}
	public static boolean getShowQuickMobile(Context mContext) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_show_quick_mobile", "true"));
	}

    /**
     * Same key as the one-argument getter, but the caller picks the default used when nothing is
     * stored. The one-argument version always defaults to true.
     */
    public static boolean getShowQuickMobile (Context mContext, boolean defaultValue) {
        return Boolean.parseBoolean(getDefaultSharedPreferences(mContext).getString("pref_show_quick_mobile", Boolean.toString(defaultValue)));
	}

	/**
	 * The floating button position is reset to 0.0 on both axes whenever this flag is set, even if
	 * the value is unchanged. These are separate commits from the flag below, so a failure partway
	 * can leave the position reset while the flag keeps its old value. Only the last commit's
	 * result is returned.
	 */
	public static boolean setShowQuickMobile(Context context, boolean showQuickMobile) {

		// reset the floating button to its initial position
		PrefManager.setFloatButtonPositionX(context, 0.0F);
		PrefManager.setFloatButtonPositionY(context, 0.0F);

		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_show_quick_mobile", Boolean.toString(showQuickMobile));

		return editor.commit();
	}

	public static String getWeighingScale(Context context) {
		// Empty string means no weighing scale value is stored.
		return getDefaultSharedPreferences(context).getString("pref_weighing_scale", "");
	}

	public static boolean setWeighingScale(Context context, String weight) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_weighing_scale", weight);
		return editor.commit();
	}

	public static String getQueueDisplay(Context context) {
		// Empty string means no queue display value is stored.
		return getDefaultSharedPreferences(context).getString("pref_queue_display", "");
	}

	public static boolean setQueueDisplay(Context context, String weight) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_queue_display", weight);
		return editor.commit();
	}

	public static int getQueueDisplayMode(Context context){
		SharedPreferences preferences = getDefaultSharedPreferences(context);
		// Stored with putInt, unlike the string-based flags. It must never be written as a string
		// under this key.
		int result = preferences.getInt("pref_queue_display_mode", 0);
		return result;
	}

	public static boolean setQueueDisplayMode(Context context, int basketSystemMode){
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putInt("pref_queue_display_mode", basketSystemMode);
		return edit.commit();
	}

	public static String getCustomerDisplayTerminal(Context context) {
		// Empty string means no terminal is stored.
		return getDefaultSharedPreferences(context).getString("pref_customer_display_terminal", "");
	}

	public static boolean setCustomerDisplayTerminal(Context context, String terminal) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_customer_display_terminal", terminal);
		return editor.commit();
	}

	public static boolean getBarcodeCorrectionMissingFirstChar(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_barcode_correct_missing_first_char", "true"));
	}

	public static boolean setBarcodeCorrectionMissingFirstChar(Context context, boolean isQuickFloatingBtnEnable) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_barcode_correct_missing_first_char", Boolean.toString(isQuickFloatingBtnEnable));
		return editor.commit();
	}

	public static boolean getQuickFloatingButton(Context context) {
		// This key has no "pref_" prefix, unlike the others. Readers and writers must use it
		// exactly as written.
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("quick_floating_button", "false"));
	}

	public static boolean setQuickFloatingButton(Context context, boolean isQuickFloatingBtnEnable) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("quick_floating_button", Boolean.toString(isQuickFloatingBtnEnable));
		return editor.commit();
	}

	/********************************************************** Quick Order Setting below **********************************************************/

	public static boolean getQuickOrderAutoSave(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_quick_order_auto_save", "false"));
	}

	public static boolean setQuickOrderAutoSave(Context context, boolean isAutoSave) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_order_auto_save", Boolean.toString(isAutoSave));
		return editor.commit();
	}

	public static boolean getQuickItemAcessButtons(Context context) {
		// The key is spelled "acess". Renaming it would orphan values already stored.
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_quick_item_acess_buttons", "false"));
	}

	public static boolean setQuickItemAcessButtons(Context context, boolean isQuickFloatingBtnEnable) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_quick_item_acess_buttons", Boolean.toString(isQuickFloatingBtnEnable));
		return editor.commit();
	}

	/********************************************************** Bookmark setting below **********************************************************/

	public static boolean getBookmarkSortByDateEnable(Context context) {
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

	public static boolean setQuickItemButton1(Context context, String newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_quick_item_btn1", newValue);
		return edit.commit();
	}

	public static String getQuickItemButton1(Context context) {
		// An empty string means no value has been stored.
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

	public static int getQuickItemButton3(Context context) {
		// The quick item buttons 3 to 5 are ints and default to 0, while buttons 1 and 2 are
		// strings defaulting to "". Keep each key's type when changing either side.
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

	public static boolean getOrderStationShowConfirmationPaid(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_order_station_show_confirmation_paid", "false"));
	}
	public static boolean setOrderStationShowConfirmationPaid(Context context, boolean newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_order_station_show_confirmation_paid", Boolean.toString(newValue));
		return edit.commit();
	}

	public static boolean getQuickOrderShowConfirmationPaid(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_quick_order_show_confirmation_paid", "false"));
	}
	public static boolean setQuickOrderShowConfirmationPaid(Context context, boolean newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_quick_order_show_confirmation_paid", Boolean.toString(newValue));
		return edit.commit();
	}

	/**
	 * Kept only as the fallback source for the newer integer setting. Its default of true turns
	 * into 1 there.
	 */
	private static boolean getPrintPriceNameOnReceipt(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_print_price_on_receipt", "true"));
	}

	public static int getPrintPriceNameOnReceipt2(Context context) {
		SharedPreferences preferences = getDefaultSharedPreferences(context);

		// The newer integer setting wins whenever its key exists. Otherwise the older boolean maps
		// true to 1 and false to 0. Unlike the interval migration, nothing is written back, so the
		// fallback runs on every call until the setter is used.
		if(preferences.contains("pref_print_price_on_receipt_2")){
			// The value is stored as text, so a non-numeric string makes Integer.parseInt throw
			// NumberFormatException.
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

	public static boolean setPrintPriceNameOnReceipt2(Context context, int newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		// Written as text so the getter's Integer.parseInt can read it back. Writing with putInt
		// would make the getter's getString throw.
		edit.putString("pref_print_price_on_receipt_2", Integer.toString(newValue));
		return edit.commit();
	}

	public static int getPrintPomoNameOnReceipt(Context context) {
		// The stored text must parse as an int, and an empty string would throw
		// NumberFormatException. The default "0" is used only when the key is absent.
		return Integer.parseInt(getDefaultSharedPreferences(context).getString("pref_print_promo_on_receipt", "0"));
	}

	public static boolean setPrintPromoNameOnReceipt(Context context, int newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_print_promo_on_receipt", Integer.toString(newValue));
		return edit.commit();
	}

	public static int getPrintBillDiscountPosition(Context context) {
		// Integer kept as text, default 0. Non-numeric stored text throws on read.
		return Integer.parseInt(getDefaultSharedPreferences(context).getString("pref_print_bill_discount", "0"));
	}

	public static boolean setPrintBillDiscountPosition(Context context, int newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_print_bill_discount", Integer.toString(newValue));
		return edit.commit();
	}

	public static boolean getPrinteTableNoteOnReceipt(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_print_table_note_on_receipt", "false"));
	}

	public static boolean setPrinteTableNoteOnReceipt(Context context, boolean newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_print_table_note_on_receipt", Boolean.toString(newValue));
		return edit.commit();
	}

	public static boolean getPrintePaxOnReceipt(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_print_pax_on_receipt", "false"));
	}

	public static boolean setPrintePaxOnReceipt(Context context, boolean newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_print_pax_on_receipt", Boolean.toString(newValue));
		return edit.commit();
	}

	public static boolean getPrintDeliveredOnReceipt(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_print_delivered_on_receipt", "false"));
	}

	public static boolean setPrintDeliveredOnReceipt(Context context, boolean newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_print_delivered_on_receipt", Boolean.toString(newValue));
		return edit.commit();
	}

	public static boolean getShowFullscreen(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_show_fullscreen", "false"));
	}

	public static boolean setShowFullscreen(Context context, boolean isQuickFloatingBtnEnable) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_show_fullscreen", Boolean.toString(isQuickFloatingBtnEnable));
		return edit.commit();
	}

	/**
	 * Read only by the interval migration. Its default of true migrates to a 1000 ms interval.
	 */
	private static boolean getCheckDoubleClick(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_check_double_click", "true"));
	}

	/**
	 * Writing this alone has no effect once the interval key exists, because the interval getter
	 * no longer reads it.
	 */
	private static boolean setCheckDoubleClick(Context context, boolean isCheckDoubleClick) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_check_double_click", Boolean.toString(isCheckDoubleClick));
		return edit.commit();
	}

	public static long getCheckDoubleClickInterval(Context context) {
		SharedPreferences preferences = getDefaultSharedPreferences(context);

		// Once the interval key exists, only it is read and the older on/off flag is ignored.
		if(preferences.contains("pref_check_double_click_interval")){
			// The stored text must be a decimal long; anything else makes Long.parseLong throw
			// NumberFormatException. The 1000L default is only a formality here, since contains()
			// has already passed.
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
	 * DishManager is updated before the commit. Its in-memory interval changes even if commit()
	 * returns false.
	 */
	public static boolean setCheckDoubleClickInterval(Context context, long newValue) {
		DishManager.setCheckDoubleClickInterval(newValue);
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_check_double_click_interval", Long.toString(newValue));
		return edit.commit();
	}

	public static boolean getShowCategoryGroupingOnly(Context context, String mCategoryID) {
		// The category id is appended with no separator. For example, id "12" gives the key
		// "pref_show_category_grouping_only12". A null id becomes the literal text "null" in the
		// key. Each category keeps its own flag, defaulting to false.
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_show_category_grouping_only" + mCategoryID, "false"));
	}
	public static boolean setShowCategoryGroupingOnly(Context context, String mCategoryID, boolean newValue) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		// Must build the key exactly as the getter does, or the flag is written where it is never
		// read.
		edit.putString("pref_show_category_grouping_only"+ mCategoryID, Boolean.toString(newValue));
		return edit.commit();
	}

	public static boolean getQuickShowTableView(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_quick_show_table", "false"));
	}

	public static boolean setQuickShowTableView(Context context, boolean quickTableView) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_quick_show_table", Boolean.toString(quickTableView));
		return edit.commit();
	}

	public static boolean getCollapseSetMeal(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_collapse_set_meal", "true"));
	}
	public static boolean setCollapseSetMeal(Context context, boolean quickTableView) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_collapse_set_meal", Boolean.toString(quickTableView));
		return edit.commit();
	}

	public static int getQuickOrderItemSize(Context context) {
		// Read with getInt and default 0, so the key must only ever be written with putInt.
		return getDefaultSharedPreferences(context).getInt("pref_quick_order_item_size",0);
	}
	public static boolean setQuickOrderItemSize(Context context, int quickTableView) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putInt("pref_quick_order_item_size", quickTableView);
		return edit.commit();
	}


	public static boolean getPrintWaitingOrder(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_order_print_waiting", "false"));
	}

	public static boolean setPrintWaitingOrder(Context context, boolean quickTableView) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_order_print_waiting", Boolean.toString(quickTableView));
		return edit.commit();
	}

	public static int getPrintWaitingOrderLocation(Context context) {
		// Integer kept as text, default 0. The setter always writes Integer.toString, so values it
		// stores parse back.
		return Integer.parseInt(getDefaultSharedPreferences(context).getString("pref_order_print_waiting_location", "0"));
	}

	public static boolean setPrintWaitingOrderLocation(Context context, int printOption) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_order_print_waiting_location", Integer.toString(printOption));
		return edit.commit();
	}

	public static boolean getOrderModifyPrice(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_order_modify_price", "true"));
	}

	public static boolean setOrderModifyPrice(Context context, boolean printOption) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_order_modify_price", Boolean.toString(printOption));
		return edit.commit();
	}

}
