package com.welnetia.sdk.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.text.TextUtils;
import com.welnetia.sdk.cloud.MyPlan;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static accessors over the app's default SharedPreferences. Many values are stored as strings and
 * parsed on read, so a non-numeric stored value makes Integer.parseInt throw
 * NumberFormatException; setters return commit()'s result, false when the write failed.
 */
public class PrefManager implements OnSharedPreferenceChangeListener {

	private static String[] tables;

	/**
	 * Defaults to -1 when unset.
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

	public static String getCashBoxUsb(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		// The stored value is trimmed on read only; the setter stores it as given.
		return sharedPref.getString("pref_usb_cashbox", "").trim();
	}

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

	public static PrinterSetting getReceiptPrinter(Context context) {
		return new ReceiptNetworkPrinter(context);
	}

	public static PrinterSetting getPaidPrinter(Context context) {
		return new PaidNetworkPrinter(context);
	}

	
	
	public static PrinterSetting getOrderPrinter(Context context, int id) {
		return new OrderNetworkPrinter(context, id);
	}

	/**
	 * Defaults to 2 order printers when unset.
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
	 * Returns the first table, or "NA" when no tables are set. The static tables array is only
	 * read in the code shown here.
	 */
	public static String getTableDefault() {
		if (tables == null || tables.length == 0)
			return "NA";
		else
			return tables[0];
	}

	public static String[] getTablesArray() {
		return tables;
	}

	/**
	 * Exact, case-sensitive match. A null tableNo throws when at least one table exists.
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

	static Set<String> progressStatusDefaultVal;

	// order device list

	public static List<Long> getSelectedCategoryList(Context context, int position) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String key = "pref_category_list_" + Integer.toString(position);
		String list = sharedPref.getString(key, null);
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
	 * Stores ids joined by commas with no spaces, e.g. [3, 5] becomes "3,5". A null or empty list
	 * stores "", which reads back as an empty list, not null. A null name is stored as "".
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
	 * A null or empty list writes "", which reads back as an empty list rather than null.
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

	public static int getDepartmentMode(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		// Default mode is 0x20.
		int station = sharedPref.getInt("pref_department_mode", 0x20);
		return station;
	}

	public static boolean setDepartmentMode(Context context, int mode) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_department_mode", mode);

		return editor.commit();
	}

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
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);

		// An explicitly stored empty string also falls back to the default text. The same holds
		// for the other short-cut getters.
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

	public static String getShortCutAppendSVC(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);

		String text = sharedPref.getString("pref_short_cut_append_svc", "-[NPT]");
		if (TextUtils.isEmpty(text))
			text = "-[NPT]";

		return text;
	}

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

	public static String getShortCutNoBD(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);

		// The stored default and the empty-string fallback differ in spelling, so an unset key and
		// an empty value produce different text.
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

	public static String getReopenReasonList(Context context) {
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);

		return sharedPref.getString("pref_reopen_list", "");
	}

	/**
	 * Splits on commas without trimming. Java's split drops trailing empty entries, so "a,b,"
	 * gives [a, b], while "a,,b" keeps an empty middle entry.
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
	 * With no explicit list, tables are generated from pref_start to pref_end inclusive, 1 to 20
	 * by default, each followed by a comma: "1,2,...,20,". If start exceeds end the result is "".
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

	public static boolean setTableList(Context context, String list) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_table_list", list);

		return editor.commit();
	}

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
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_catgory_master_list", catMasterList);

		return editor.commit();
	}

	public static String getCategoryMasterList(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_catgory_master_list", "");
	}

	// Dish progress

	public static Set<String> getDishProgress(Context context) {
		if (progressStatusDefaultVal == null) {
			progressStatusDefaultVal = new HashSet<String>();
			progressStatusDefaultVal.add("2");

		}
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		// A stored set is returned as the preferences hand it over.
		if (prefs.contains("pref_progress_status"))
			return prefs.getStringSet("pref_progress_status", null);
		return progressStatusDefaultVal;
	}

	/**
	 * The key is removed and committed before the new set is put. The put happens on the same
	 * editor after that commit, and the second commit returns the overall result.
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
		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String list = sharedPref.getString("pref_device_hold_fire_time", "");

		return list;
	}

	public static boolean setdeviceHoldFireTiming(Context context, String timing) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_device_hold_fire_time", timing);

		return editor.commit();
	}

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

	public static boolean isMenuLock(Context context) {
		SharedPreferences shared = getDefaultSharedPreferences(context);
		return shared.getBoolean("pref_menu_lock", false);
	}

	public static String getMenuLockDetail(Context context) {
		SharedPreferences shared = getDefaultSharedPreferences(context);
		return shared.getString("pref_menu_lock_detail", null);
	}

	/**
	 * Decides whether the item named by key follows the cloud master menu. Full sync (-2) follows
	 * for every key, or only while the menu is locked when checkLock is set. In client and mclient
	 * modes a null key always follows, and a key matches when ";"+key is present in the
	 * configuration. A configuration containing "local" opts out of the lock fallback.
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

			String configuration = getMasterCloudSyncConfiguration(context);
			// Matching is by substring, so a key is also found when it is only the start of a
			// longer option.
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

		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		String val = sharedPref.getString("pref_master_menu_controller", null);

		// The "mclient" check is reached only because "client" is not a prefix of "mclient";
		// prefix checks must stay mutually exclusive if new modes are added.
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
			// An empty or missing setting defers to the cloud plan: -2 for full sync, otherwise
			// -1.
			if (MyPlan.isFullCloudMenuSync(context)) {
				return -2;

			} else {
				return -1;
			}

		}

	}

	/**
	 * Any explicit master, client or mclient setting gives 1. Other strings fall through to the
	 * plan check just like an unset value, giving 2 for full sync and 0 otherwise.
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

	public static String getMasterCloudSyncConfiguration(Context context) {

		SharedPreferences sharedPref = getDefaultSharedPreferences(context);
		return sharedPref.getString("pref_master_menu_controller", null);

	}

	/**
	 * Returns null for master, or for a client/mclient whose id is still "tbd". For "client:ABC;x"
	 * it returns "ABC". A client string without ":" in its first segment, or any other mode
	 * string, is returned whole rather than as an id.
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

	/**
	 * For an "mclient" configuration, a ":tbd" placeholder is swapped for the controller id
	 * already stored, so picking mclient again keeps the known controller. The id is read before
	 * the new value is written, so it comes from the old configuration.
	 */
	public static boolean setMasterCloudSyncConfiguration(Context context,
			String configuration) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		if (configuration.startsWith("mclient")) {
			String cloudId = getMasterCloudSyncControllerID(context);
			if (!TextUtils.isEmpty(cloudId)) {
				configuration = configuration.replace(":tbd", ":" + cloudId);
			}

		}
		editor.putString("pref_master_menu_controller", configuration);
		return editor.commit();

	}

	/**
	 * Rebuilds an mclient configuration as "mclient:<id>" plus every ";"-separated option after
	 * the first. Example: "mclient:tbd;a;b" with id "X7" becomes "mclient:X7;a;b". Other modes, or
	 * an empty id, are written back unchanged. Throws NullPointerException when no configuration
	 * is stored.
	 */
	public static boolean setMasterCloudSyncControllerID(Context context,
			String controllId) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		String val = getMasterCloudSyncConfiguration(context);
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
		SharedPreferences shared = getDefaultSharedPreferences(context);
		return shared.getBoolean("pref_menu_cloud_auto_sync", false);
	}

	

}
