package com.welnetia.sdk.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.CRM.Cedele.Pref;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.DiscountGroup;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefManager implements OnSharedPreferenceChangeListener {
	/**
	 * Copies a key only when present. A value of the wrong type is logged and skipped, leaving any
	 * stored value untouched.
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
	 * Copies a key only when present. getString also converts numbers and booleans to their text,
	 * so callers store those as strings.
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
	 * Uses a synchronous commit, so the result tells whether the write succeeded. Any later
	 * changes to the passed set must not be made while it is stored.
	 */
	public static boolean saveStringSetState(final Context ctx, final String pref, final Set<String> set) {
		final Editor edit = getDefaultSharedPreferences(ctx).edit();
		edit.putStringSet(pref, set); 
		return edit.commit();
	}

	public static Set<String> getStringSetState(final Context ctx, final String pref) {
		final SharedPreferences p = getDefaultSharedPreferences(ctx);
		// A missing key yields a new empty set. The returned set should not be changed in place.
		final Set<String> set = p.getStringSet(pref, new HashSet<String>());
        return set;
	}
	
	/**
	 * Removes only the progress-station date and time filters; other saved state remains.
	 */
	public static void clearSavedState(final Context ctx) {
		final Editor edit = getDefaultSharedPreferences(ctx).edit();
		edit.remove("state_progress_station_date_filter");
		edit.remove("state_progress_station_time_filter");
		edit.commit();
	}
	
	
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
	 * Converts a JSON array into a string set. An element that fails to convert throws before
	 * putStringSet, so the whole key is skipped, not stored partly.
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
	 * Falls back to the given set when the key is not stored. JSON arrays keep order but sets do
	 * not, so the array order is arbitrary.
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
	 * Reads the value as a string, so both JSON true and "true" give true. A missing key returns
	 * defaultV.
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
	 * Imports settings from a JSON object into one editor and commits once. Keys absent from the
	 * JSON keep their stored values; they are never cleared.
	 */
	public static boolean setPref(final Context ctx, final JSONObject json) {
		
		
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
		
		// Each of the three format checks resets the cached number format only when the incoming
		// value differs from the stored one. A JSON without the key is compared as "" (or "$" for
		// the symbol), so a missing key can still trigger a reset, though nothing is written
		// because the key is absent.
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
		
		// Parsed from the JSON string with a default of true, so a missing key counts as shared;
		// any string other than "true" (ignoring case) counts as false.
		final boolean printer_share = getBoolean("pref_order_printer_share", json, true);
		
		setPrefFromJSONString("pref_order_printer_count", edit, json);
		// Printer count defaults to "2" when absent, and a non-numeric value throws
		// NumberFormatException out of setPref before anything is committed. The count is read
		// from the incoming JSON, not from stored preferences, so it also decides which printer
		// slots are imported.
		final int printer_count = Integer.parseInt(json.optString("pref_order_printer_count", "2"));
		for(int i=1;i<=printer_count;i++) {
			PrinterSetting setting = getOrderPrinter(ctx,i);
			// Address, type and buzzer are taken from the JSON only when printers are shared or
			// this slot has no address yet, so a locally configured printer keeps its own address
			// when sharing is off. Port, copies, location and the rest are always imported.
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
		
		
		
		// This reads the stored share flag, not the value just queued in the editor, because the
		// editor is not committed until the end. A change to pref_receipt_printers_share in this
		// same JSON only takes effect on the next sync.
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
		
		try {
			// A missing or non-string userPlan is ignored and the rest of the import continues.
			MyPlan.importJSONString(ctx, json.getString("userPlan"));
		} catch (JSONException e) {
			// do nothing
		}
		setPrefFromJSONString("pref_user_list", edit, json);
		
		// This goes into the same editor, so payment keys are committed together with everything
		// else. PaymentSetting.load runs inside it, before the commit, so it sees the old stored
		// values.
		setPrefForPayment(ctx, edit, json);
		
		// Same pattern: the master list is overwritten only when sharing is on or no local list
		// exists, and both checks read stored values, not the pending edit.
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
		
		
		// All queued values are written in one synchronous commit. The DishManager refresh below
		// runs only after that, so it reads the new values.
		boolean rc = edit.commit();
		try {
			if (DishManager.getInstance() != null) {
				// If pref_table_status is missing, this throws before initCategoryMaster and
				// DiscountGroup.setup run, so those two refreshes are skipped as well. The return
				// value reflects only the commit.
				DishManager.getInstance().restoreHashTableStatus(json.getJSONArray("pref_table_status"));
				DishManager.getInstance().initCategoryMaster();
				DiscountGroup.setup(DishManager.getInstance());
			}
		} catch (JSONException e) {
			// do nothing
		}
		return rc;
	}


}
