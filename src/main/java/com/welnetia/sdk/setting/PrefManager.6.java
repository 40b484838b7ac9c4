package com.welnetia.sdk.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

// Static getters and setters for the app's preference values.
public class PrefManager implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Boolean flags in this class are stored as the strings "true" or "false" rather than as
	 * native booleans, so they must be read with getString. Boolean.parseBoolean treats any other
	 * text, apart from case differences, as false.
	 */
	public static boolean getCategoryMasterShare(Context context) {
		// The key is spelled "catgory", and it must be kept as spelled so that existing stored
		// values are still found.
		String appstring = getDefaultSharedPreferences(context).getString("pref_catgory_master_share",
				"true");
		return Boolean.parseBoolean(appstring);
	}

	public static boolean setCategoryMasterShare(Context context, boolean enable) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_catgory_master_share", Boolean.toString(enable));
		// commit() writes synchronously and returns whether the write succeeded. Every setter here
		// uses it, so each one blocks the calling thread on disk I/O and reports the result to the
		// caller.
		return editor.commit();
	}

	public static String getOrderslipHeader(Context context) {
		
		String appstring = getDefaultSharedPreferences(context).getString("pref_orderslip_header","");
		
		return appstring;	
	}
	
	/**
	 * The argument is stored as given. A null value makes the getter return null rather than the
	 * "" default.
	 */
	public static boolean  setOrderslipHeader(Context context,String actionCode) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_orderslip_header", actionCode);
		return editor.commit();
	}
	
	
	public static String getOrderslipFooter(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_orderslip_footer","");
		return appstring;
		
	}
	
	public static boolean  setOrderslipFooter(Context context,String type) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_orderslip_footer", type);
		return editor.commit();
	}
	
	
	public static String getReceiptSetmealPrefix(Context context) {
		// The set-meal prefix defaults to "#" on receipts, while the order prefix below defaults
		// to an empty string.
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
		// The default is a set of lines separated by newlines, each of the form
		// "text:replacement". It is returned as stored; this class does not parse it.
		String appstring = getDefaultSharedPreferences(context).getString("pref_receipt_customize_string","TIP/OVER PAY:ROUNDING\nSHORT PAY:ROUNDING\nOVER PAY:ROUNDING\nTOTAL CHANGE (Short Pay): TOTAL CHANGE\nCHANGE (Short Pay):CHANGE");
		return appstring;
		
	}
	
	public static boolean setReceiptCustomizeString(Context context,String type) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_customize_string", type);
		return editor.commit();
	}
	
	
	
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
	 * Older boolean form of the order-slip price flag. It is private and read only by
	 * getOrderSlipPrice2, and nothing in this class writes it.
	 */
	private static boolean getOrderSlipPrice(Context context) {

		String appstring = getDefaultSharedPreferences(context).getString("pref_order_slip_price",
				"true");
		return Boolean.parseBoolean(appstring);
	}

	/**
	 * Returns the order-slip price setting as an int, stored as a string under
	 * "pref_order_slip_price_2". If that key has never been written, the value is derived from the
	 * older boolean key instead: "true" (also its default) gives 1 and "false" gives 0. Nothing is
	 * written back, so the fallback runs on every read until setOrderSlipPrice2 stores a value.
	 */
	public static int getOrderSlipPrice2(Context context) {
		int value;
		SharedPreferences pf = getDefaultSharedPreferences(context);
		// Checking contains() first is what lets an install that only has the old boolean key keep
		// its choice; reading "pref_order_slip_price_2" with its default of "1" would lose a
		// stored "false".
		if (pf.contains("pref_order_slip_price_2")) {
			String appstring = pf.getString("pref_order_slip_price_2",
					"1");
			// A stored value that is not a decimal integer makes Integer.parseInt throw
			// NumberFormatException. The only writer here is setOrderSlipPrice2, which always
			// stores Integer.toString output.
			value = Integer.parseInt(appstring);
		} else {
			// transit from old sp to new one
			value = getOrderSlipPrice(context) ? 1 : 0;
		}
		return value;
	}

	/**
	 * Writing this key makes getOrderSlipPrice2 ignore the old boolean key from then on. For
	 * example, calling it with 0 stores "0", and later reads return 0 whatever the old key holds.
	 */
	public static boolean setOrderSlipPrice2(Context context, int value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_order_slip_price_2", Integer.toString(value));
		return editor.commit();
	}

	public static int getOrderArrangement(Context context) {

		String appstring = getDefaultSharedPreferences(context).getString("pref_order_arrange",  "0");
		// A stored value that is not a decimal integer makes Integer.parseInt throw
		// NumberFormatException. setOrderArrangement always writes Integer.toString output.
		return Integer.parseInt( appstring);
	}

	public static boolean setOrderArrangement(Context context, int orderArrangent) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_order_arrange", Integer.toString(orderArrangent));
		return editor.commit();
	}

	public static boolean getOrderSlipParent(Context context) {

		String appstring = getDefaultSharedPreferences(context).getString("pref_order_slip_parent", "false");
		// The null check covers a key that was stored as null; Boolean.parseBoolean(null) would
		// also give false.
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
		// Stored as "mode:type". The default "2" has no colon, so with toString false it returns
		// "2" as the mode, and getBarcodeType falls back to "0" as the type.
		String appstring = getDefaultSharedPreferences(context).getString("pref_barcode_mode",  "2");
		if (toString) {
			return appstring;
		} else {
			// return mode only
			String[] part = appstring.split(":");
			if (part != null && part.length > 0) {
				appstring = part[0];
			}
		}
		return appstring;
	}

	/**
	 * Returns the second field of "pref_barcode_mode". For example, "3:5" gives "5", while "3" or
	 * the default "2" gives "0". Any field after a second colon is ignored.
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
	 * The value is stored exactly as given, so callers must pass the combined "mode:type" form if
	 * they want getBarcodeType to see a type. A bare mode makes the type read back as "0".
	 */
	public static boolean setBarcodeMode(Context context, String mode) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_barcode_mode", mode);
		return editor.commit();
	}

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

	
	public static boolean getCashierOpen(Context context) {

		String appstring = getDefaultSharedPreferences(context).getString("pref_cashier_open", "true");
		return Boolean.parseBoolean(appstring);
	}

	public static boolean setCashierOpen(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_cashier_open", Boolean.toString(enabled));
		return editor.commit();
	}	

	public static boolean getAskTable(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_ask_table", "false");
		return Boolean.parseBoolean(appstring);
	}

	public static boolean setAskTable(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_ask_table", Boolean.toString(enabled));
		return editor.commit();
	}
	public static boolean getLockNetwork(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_lock_network", "false");
		return Boolean.parseBoolean(appstring);
	}

	public static boolean setLockNetwork(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_lock_network", Boolean.toString(enabled));
		return editor.commit();
	}
	public static boolean getBuildInClient(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_build_in_client", "false");
		return Boolean.parseBoolean(appstring);
	}
	public static boolean setBuildInClient(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_build_in_client", Boolean.toString(enabled));
		return editor.commit();
	}

	public static boolean getProgressContrastColor(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_progress_contrast", "true");
		return Boolean.parseBoolean(appstring);
	}

	public static boolean setProgressContrastColor(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_progress_contrast", Boolean.toString(enabled));
		return editor.commit();
	}

	public static boolean getProgressStationstatus(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_progress_show_status", "true");
		return Boolean.parseBoolean(appstring);
	}

	public static boolean setProgressStationstatus(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_progress_show_status", Boolean.toString(enabled));
		return editor.commit();
	}
	
	public static boolean getGroupOrderTable(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_group_order_with_same_table", "false");
		return Boolean.parseBoolean(appstring);
	}

	public static boolean setGroupOrderTable(Context context, boolean enable) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_group_order_with_same_table", Boolean.toString(enable));
		return editor.commit();
	}

	public static boolean isProgressFilterByDateTime(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_progress_station_filter_date_time", "false");
		return Boolean.parseBoolean(appstring);
	}
	
	public static boolean setProgressFilterByDateTime(Context context, boolean filter) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_progress_station_filter_date_time", Boolean.toString(filter));
		return editor.commit();
	}
	
	public static String getProgressTitleOrder(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_progress_template_order", "#ORDER# (#TABLE# #AGENT##QUEUE# / #PAX#)");
	}
	
	public static boolean setProgressTitleOrder(Context context, String template) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		// An empty or null template removes the key instead of storing "", so the next read
		// returns the built-in default template again. The other three title-template setters
		// below follow the same rule.
		if (TextUtils.isEmpty(template)) {
			editor.remove("pref_progress_template_order");
		} else {
			editor.putString("pref_progress_template_order", template);
		}
		return editor.commit();
	}
	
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

	public static boolean setLockNetworkConfig(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_lock_network_config", value);
		return editor.commit();
	}

	public static boolean getReportJavascript(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_report_javascript", "false"));
	}

	public static boolean setReportJavascript(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_report_javascript", Boolean.toString(enabled));
		return editor.commit();
	}
	
	public static boolean getAutoStartWelnetiaSwitch(Context context) {
		// The key is spelled "foddzaps", and it must be kept as spelled so that existing stored
		// values are still found.
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_autostart_foddzaps", "false"));
	}

	public static boolean setAutoStartWelnetiaSwitch(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_autostart_foddzaps", Boolean.toString(enabled));
		return editor.commit();
	}

	public static int getOrderStationView(Context context) {
		// This is the only preference in the class stored with putInt/getInt; all the others are
		// stored as strings. Reading the key with getString, or writing it with putString, would
		// throw ClassCastException once the other type is stored.
		return getDefaultSharedPreferences(context).getInt("pref_order_station_view", 0);
	}

	public static boolean setOrderStationView(Context context, int value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_order_station_view", value);
		return editor.commit();
	}
	
	public static boolean getOrderFooter(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_order_footer", "false"));
	}

	public static boolean setOrderFooter(Context context, boolean enable) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_order_footer", Boolean.toString(enable));
		return editor.commit();
	}
	
	public static boolean getOrderPrinterShare(Context context) {
		String appstring = getDefaultSharedPreferences(context).getString("pref_order_printer_share", "true");
		return Boolean.parseBoolean(appstring);
	}

	public static boolean setOrderPrinterShare(Context context, boolean enable) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_order_printer_share", Boolean.toString(enable));
		return editor.commit();
	}
	
	public static boolean getCheckoutPreviewBillBeforeExit(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_checkout_preview_bill", "true"));
	}

	public static boolean setCheckoutPreviewBillBeforeExit(Context context, boolean enable) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_checkout_preview_bill", Boolean.toString(enable));
		return editor.commit();
	}

	public static boolean getCheckoutModifyQuantity(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_checkout_modify_quantity", "true"));
	}

	public static boolean setCheckoutModifyQuantity(Context context, boolean enable) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_checkout_modify_quantity", Boolean.toString(enable));
		return editor.commit();
	}

	public static boolean getReopenEditBill(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_reopen_edit_bill", "true"));
	}

	public static boolean setReopenEditBill(Context context, boolean enable) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_reopen_edit_bill", Boolean.toString(enable));
		return editor.commit();
	}
}
