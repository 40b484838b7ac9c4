package com.welnetia.sdk.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.DiscountGroup;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.network.Utils;
import java.util.Locale;

/**
 * Static facade over one preference store. Every setter returns the result of commit(), so callers
 * get a synchronous success flag. Numbers and booleans are kept as strings, so each getter parses
 * on read.
 */
public class PrefManager implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static String DEFAULT_OUTLET_NAME = "Outlet";
	private static String DEFAULT_DEVICE_NAME = "Device";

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

	public static int getBrowseDishView(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String val = prefs.getString("pref_browse_view", "2");

		// Integer.parseInt throws NumberFormatException if the stored string is not an integer.
		// The default "2" only applies when the key is absent.
		int browseView = Integer.parseInt(val);
		return browseView;
	}

	public static boolean setBrowseDishView(Context context, int browseDisplay) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_browse_view", Integer.toString(browseDisplay));
		return editor.commit();
	}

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

	public static String getDeviceName(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String deviceName = prefs.getString("pref_device_name", "");
		// Both an empty name and the literal default "Device" count as unset. In either case a
		// name is taken from Utils.getDevice() and written back, so later calls read the stored
		// value.
		if (TextUtils.isEmpty(deviceName) || deviceName.compareTo(DEFAULT_DEVICE_NAME) == 0) {
			deviceName = Utils.getDevice();
			// The commit result is ignored. If the write fails, the next call simply derives the
			// name again.
			setDeviceName(context, deviceName);
		}
		return deviceName;

	}

	public static boolean setDeviceName(Context context, String name) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_device_name", name);
		return editor.commit();
	}

	public static String getOutletName(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		// Unlike the device name, "Outlet" is returned as is and never replaced or persisted.
		String outletName = prefs.getString("pref_outlet_name", DEFAULT_OUTLET_NAME);

		return outletName;
	}

	public static boolean setOutletName(Context context, String name) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_outlet_name", name);

		return editor.commit();
	}

	public static String getUser(Context context) {
		String user = DishManager.getUsername();

		return user;
	}

	public static String getRefundText(Order order) {
		long lastOrderNo = 0;

		// order.getAll(false) is called twice, once for the null check and once for the loop.
		if (order != null && (order.getAll(false) != null)) {
			for (OrderDetail td : order.getAll(false)) {
				// status 9 marks the refunded detail
				if (td.getStatus() == 9) {
					// Only the first detail with status 9 is used. A number of 0 or below falls
					// through to the generic banner.
					lastOrderNo = td.getLastOrgOrderNo();
					break;
				}
			}
		}
		if (lastOrderNo > 0) {

			// For example, order number 42 gives "* Refund [Order No " + formatOrderNo(42) + "]
			// *".
			String strOrderNo = "* Refund [Order No " + DishManager.formatOrderNo(lastOrderNo) + "] *";
			return strOrderNo;
		}

		return "***** Refund *****";

	}

	public static String getReceiptHeader(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_receipt_header", "");
	}

	public static boolean setReceiptHeader(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_header", val);

		return editor.commit();
	}

	public static String getReceiptTable(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_receipt_table", "Table");
	}

	public static String getReceiptPax(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_receipt_pax", "Pax");
	}

	public static boolean setReceiptTable(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_table", val);

		return editor.commit();
	}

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

	public static String getReceiptFooter(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_receipt_footer", "");
	}

	public static boolean setReceiptFooter(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_footer", val);

		return editor.commit();
	}

	public static String getReceiptWaiter(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_receipt_waiter", "");
	}

	public static boolean setReceiptWaiter(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_waiter", val);
		return editor.commit();
	}

	public static String getReceiptClosedBill(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_receipt_closed", "");
	}

	public static boolean setReceiptClosedBill(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_closed", val);
		return editor.commit();
	}

	public static String getReceiptPendingBill(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_receipt_pending", "");
	}

	public static boolean setReceiptPendingBill(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_pending", val);
		return editor.commit();
	}

	public static String getReceiptTotalDiscount(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_receipt_discount", "");
	}

	public static boolean setReceiptTotalDiscount(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_receipt_discount", val);
		return editor.commit();
	}

	public static String getReceiptCashier(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);

		// An absent key yields the "PRINTED BY %s" template. A key stored as an empty string stays
		// empty, so clearing the text is a different state from never setting it.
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

	public static String getKioskMainImage(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_kiosk_main_image", "");
	}

	public static boolean setKioskMainImage(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_kiosk_main_image", val);
		return editor.commit();
	}

	private static String device = null;

	public static String getDevice() {
		return device;
	}

	public static boolean setDevice(Context context, String val) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_device", val);
		// This static copy is set only here and is never loaded from the store by this class.
		// Until setDevice runs, getDevice() returns null.
		device = val;
		return editor.commit();
	}

	private static String deviceRole = null;

	/**
	 * Role is customised device group
	 * 
	 * @return
	 */
	public static String getRole() {
		// Falls back to the device when no role is held, so with neither set this returns null.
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
		// Clearing the role removes the key rather than storing "". The in-memory role then
		// mirrors the current device, which is still null if setDevice has not run.
		if (TextUtils.isEmpty(val)){
			deviceRole = getDevice();
			editor.remove("pref_role");
		} else {
			deviceRole = val;
			editor.putString("pref_role", val);
		}
		return editor.commit();
	}

	public static String getMasterPassword(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_master_password", "");
	}

	public static String getNumberFormat(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_number_format", "");
	}

	public static boolean setNumberFormat(Context context, String val) {
		if (val == null)
			val = "";

		// A write happens only when the value differs from the stored one.
		// DishManager.resetNumberFormat() runs first, so cached formatting is dropped before the
		// new value lands. When the value is unchanged, this returns true without writing.
		if (val != null && val.compareTo(getNumberFormat(context)) != 0) {
			DishManager.resetNumberFormat();
			SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
			editor.putString("pref_number_format", val);
			return editor.commit();
		}

		//no need
		return true;
	}

	public static String getCurrencySymbol(Context context, String defValue) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		// contains() tells an absent key, which gives "$", from a present one. A present value
		// that is empty or a placeholder is also mapped to "$", so this overload never returns an
		// empty string.
		if (prefs.contains("pref_curreny_symbol")) {
			String val = prefs.getString("pref_curreny_symbol", defValue);
			if(TextUtils.isEmpty(val)){
				return "$"; // better to have something!
			}
			// "xxx" is matched case-insensitively, so "XXX" also becomes "$".
			if (val != null && (val.toLowerCase().compareTo("xxx") == 0 || val.compareTo("\u00c2\u00a4") == 0 || 
					val.compareTo("\u00A4") == 0)) // generic currency placeholders
				val = "$";
			return val;
		} else {
			return "$"; // better to have something!
		}
	}
	
	public static String getCurrencySymbol(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		if (prefs.contains("pref_curreny_symbol")) {
			// This overload skips the placeholder mapping. A stored "" or "XXX" comes back as is.
			return prefs.getString("pref_curreny_symbol", "");
		} else {
			return "$"; // better to have something!
		}
	}


	public static boolean setCurrencySymbol(Context context, String val) {
		// val must not be null. The comparison is against the normalised symbol, so with no key
		// stored, passing "$" writes nothing and returns true.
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
	 * This returns the raw locale string, defaulting to Locale.getDefault().toString(), for
	 * example "en_US".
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
		// The number format string, when set, overrides the locale preference.
		if (TextUtils.isEmpty(getNumberFormat(context))) {
			String lang = prefs.getString("pref_locale_number_format", Locale
					.getDefault().toString());
			try {
				// new Locale(lang) takes the whole string as the language. A value such as "en_US"
				// is therefore not split into language and country here.
				locale = new Locale(lang);
			} catch (Exception e) {// incase invalid locale code.
				Log.d("PrefManager","Invalid locale " + e.getClass().toString() + ":"
						+ e.getMessage());
				locale = Locale.getDefault();
			}

		} else {
			// The format is "language;country;variant". For example, "en;US" gives new
			// Locale("en", "US") and "de;DE;EURO" gives a locale with variant EURO. split drops
			// trailing empty parts, so "en;;" counts as one part. Four or more parts fall back to
			// the default locale.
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

	public static String getPineappleTemplate(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_pineapple_template", "");
	}

	public static boolean setPineappleTemplate(Context context, String template) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_pineapple_template", template);
		return editor.commit();
	}

	public static double getPineappleRatio(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		// Double.parseDouble throws on a non-numeric stored string. The setter writes
		// Double.toString, for example "0.5", which parses back exactly.
		String val = prefs.getString("pref_pineapple_ratio", "0");
		return Double.parseDouble(val);

	}

	public static boolean setPineappleRatio(Context context, double ratio) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_pineapple_ratio", Double.toString(ratio));

		return editor.commit();
	}

	public static String getTaxBeforeName(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_tax_before_name", "");
	}

	public static boolean setTaxBeforeName(Context context, String taxName) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_tax_before_name", taxName);

		return editor.commit();
	}

	public static double getTaxBeforePercentage(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String taxRate = prefs.getString("pref_tax_before_percentage", "0");

		// The default is "0", so the pre-tax charge is zero until configured.
		double percentage = Double.parseDouble(taxRate);

		return percentage;
	}

	public static boolean setTaxBeforePercentage(Context context, double percentage) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_tax_before_percentage", Double.toString(percentage));

		return editor.commit();
	}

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

	public static int getPaidUnbookmark(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);

		return Integer.parseInt(prefs.getString("pref_paid_unbookmark", "0"));
	}

	public static boolean setPaidUnbookmark(Context context, int unbookmark) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_paid_unbookmark", Integer.toString(unbookmark));
		return editor.commit();
	}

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
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_tax1_name", "TAX");
	}

	public static boolean setTax1Name(Context context, String taxName) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_tax1_name", taxName);

		return editor.commit();
	}

	public static double getTax1Percentage(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		// Unlike the other tax rates, tax 1 defaults to 10 rather than 0. Double.toString(10.0)
		// stores "10.0".
		String taxRate = prefs.getString("pref_tax1_percentage", "10");

		double percentage = Double.parseDouble(taxRate);

		return percentage;
	}

	public static boolean setTax1Percentage(Context context, double percentage) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_tax1_percentage", Double.toString(percentage));
		return editor.commit();
	}

	public static int getCurrencyRounding(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String currroundRate = prefs.getString("pref_currency_rounding", "0");

		// The stored value must be an integer string, and the setter guarantees this by writing
		// Integer.toString.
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

	public static String getDiscountGroupString(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_discount_name", "Discount");
	}

	public static boolean setDiscountGroupString(Context context, String discountName) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_discount_name", discountName);
		// The commit happens first and DiscountGroup.setup runs whatever the result. The in-memory
		// groups then follow the new name even if persisting failed.
		boolean ans = editor.commit();
		//iniialise it.
		DiscountGroup.setup(discountName);

		return ans;
	}

	public static String getDiscountDefaultName(Context context) {
		
		// This is delegated to DiscountGroup rather than read from the store here.
		return DiscountGroup.getDiscountDefault(context);
	}

	public static boolean setComplimentaryName(Context context, String discountName) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_complimentary_name", discountName);

		return editor.commit();
	}

	public static String getComplimentaryName(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_complimentary_name", "Complimentary");
	}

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

	public static boolean getTax2IncludeTaxBefore(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		String taxRate = prefs.getString("pref_tax2_include_before", "false");

		// Boolean.parseBoolean treats anything other than a case-insensitive "true" as false, so a
		// malformed value reads as false.
		Boolean includeTaxBefore = Boolean.parseBoolean(taxRate);

		return includeTaxBefore;
	}

	public static boolean setTax2IncludeTaxBefore(Context context, boolean isInclude) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_tax2_include_before", Boolean.toString(isInclude));

		return editor.commit();
	}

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

	public static boolean getPaidPrinterPrintPaid(Context context) {
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		// This flag defaults to true, unlike the other print flags, which default to false.
		String printPaid = prefs.getString("pref_paidprinter_print_paid", "true");

		Boolean isPrintPaid = Boolean.parseBoolean(printPaid);

		return isPrintPaid;
	}

	public static boolean setPaidPrinterPrintPaid(Context context, boolean isPrintPaid) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_paidprinter_print_paid", Boolean.toString(isPrintPaid));

		return editor.commit();
	}
}
