package com.welnetia.sdk.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;
import android.util.Log;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.HTMLWriter;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.DiscountGroup;
import com.welnetia.sdk.data.Employee;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import org.json.JSONException;

public class PrefManager implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	static final String pref_start = "pref_start";
	static final String pref_table_layout = "pref_table_layout";
	static final String pref_table_list = "pref_table_list";
	static final String pref_table_exclude_list = "pref_table_exclude_list";
	static final String pref_table_booking_list = "pref_table_booking_list";
	static final String pref_table_status = "pref_table_status";
	private static boolean client;
	private static String deviceRole;
	
	private static boolean debug;
	static boolean sendLog;
	static final String pref_send_log = "pref_send_log";
	
	static final String pref_sms_enable = "pref_sms_enable";
	static final String pref_sms_block = "pref_sms_block";
	static final String pref_sms_forward = "pref_sms_forward";
	static final String pref_sms_mobile_no = "pref_sms_mobile_no";
	static final String pref_sms_accept_number = "pref_sms_accept_number";
	static final String pref_sms_print_all = "pref_sms_print_all";
	
	
	static int appVerCode;
	
	private Context context;
	
	private static String device;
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
	
	static Set<String> progressStatusDefaultVal; 

	static final String pref_setup_step = "pref_setup_step";

	public static final String state_progress_station_time_filter = "state_progress_station_time_filter";
	
	public static final String state_progress_station_date_filter = "state_progress_station_date_filter";

	static final String pref_weighing_scale = "pref_weighing_scale";
	static final String pref_weight_input = "pref_weight_input";
	static final String pref_weight_measure = "pref_weight_measure";
	static final String pref_weight_slider = "pref_weight_slider";
	
	public static final String pref_user_list = "pref_user_list";
	
	static final String pref_update_cloud = "pref_update_cloud";
	public static String pref_menu_cloud_ver = "pref_menu_cloud_ver";
	public static String pref_menu_cloud_update = "pref_menu_cloud_update";
	
	
	public static String pref_telegram_token = "setTelegramToken";
	static final String white_list_chat_id = "white_list_chat_id";
		
	
	
	public final static String prefix_quick_order = "_quick";
	public final static String prefix_order_station = "_order";
	static final String set_receipt_print_type_position = "set_receipt_print_type_position";

	/**
	 * Registering first means the statics are initialised before appVerCode is read. A failed
	 * package lookup leaves appVerCode at -1.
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
    
	static long firstInstallTime = -1;
    private static long getAppFirstInstallTime(Context context)
    {
		// The result is cached in a static field after the first call. It stays 0 when the package
		// lookup fails or the SDK is 8 or lower.
		if (firstInstallTime < 0)
		{
			firstInstallTime = 0;

			try {
				int SDK_INT = android.os.Build.VERSION.SDK_INT;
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


	public static int getAppInstallVersionCode(Context context)
	{
		// Installs first made after the epoch-millisecond cutoff 1596988800000 report 1 and
		// earlier ones report 0. An unknown install time of 0 also reports 0.
		return (getAppFirstInstallTime(context) > 1596988800000L) ? 1 : 0;
	}

	public void destroy() {
		unRegister();
	}
	
	public void register() {
		int mod = Context.MODE_MULTI_PROCESS;
		
		 // This must be the same file and mode as getDefaultSharedPreferences, or unRegister would
		 // detach from a different instance.
		 SharedPreferences defaultSharedPreferences = context.getSharedPreferences("com.peldetia.android_preferences", mod);
		 defaultSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		 init(context, defaultSharedPreferences, false); // first launch default
	}
	
	public void unRegister() {
		SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
		defaultSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	public static SharedPreferences getDefaultSharedPreferences(Context context){
		int mod = Context.MODE_MULTI_PROCESS;
		
		return context.getSharedPreferences("com.peldetia.android_preferences", mod);
	}
	
	public static SharedPreferences getCrashReportSharedPreferences(Context context){
		int mod = Context.MODE_MULTI_PROCESS;
		
		return context.getSharedPreferences("welnetia.crash", mod);
	}
	
	public static SharedPreferences getVerificationSharedPreferences(Context context){
		int mod = Context.MODE_MULTI_PROCESS;
		return context.getSharedPreferences("welnetia.verification", mod);
		
	}
	
	public static SharedPreferences getFloorSharedPreferences(Context context){
		int mode = Context.MODE_MULTI_PROCESS;
		return context.getSharedPreferences("Mpref", mode);
	}
	
	public static SharedPreferences getTelegramShortcutSharedPreferences(Context context){
		int mode = Context.MODE_MULTI_PROCESS;
		return context.getSharedPreferences("welnetia.TelegramShortcut", mode);
	}
	
	public static String getSharedPrefString(Context context, String key, String def) {
		SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
		return defaultSharedPreferences.getString(key, def);
	}

	public static boolean setSharedPrefString(Context context, String key,
			String value) {
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
		Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		return editor.commit();
	}

	public static int getSharedPrefInt(Context context, String key, int def) {
		SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
		// Integers are stored as strings, as preference screens save them. A stored value that is
		// not numeric throws NumberFormatException.
		return Integer.parseInt(defaultSharedPreferences.getString(key, Integer
				.toString(def)));
	}

	public static boolean setSharedPrefInt(Context context, String key,
			int value) {
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
		Editor editor = sharedPreferences.edit();
		editor.putString(key, String.valueOf(value));
		return editor.commit();
	}
	
	public static boolean getSharedPrefBoolean(Context context, String key, boolean def) {
		SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
		// Any stored text other than "true" (ignoring case) reads as false.
		return Boolean.parseBoolean(defaultSharedPreferences.getString(key, String.valueOf(def)));
	}

	public static boolean setSharedPrefBoolean(Context context, String key, boolean value) {
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
		Editor editor = sharedPreferences.edit();
		editor.putString(key, String.valueOf(value));
		return editor.commit();
	}
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		init(context, sharedPreferences, true);
	}
    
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
	 * Exceptions, such as the key holding a non-long type, are swallowed and give 0.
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
	
	public static boolean setOrderNo(Context context, long value) {
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
		Editor editor = sharedPreferences.edit();
		editor.putLong("pref_order_no", value);
		return editor.commit();
	}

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
	 * -1 means no receipt number is stored or it could not be read.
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
	
	public static boolean setReceiptNo(Context context, long value) {
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
		Editor editor = sharedPreferences.edit();
		editor.putLong("pref_receipt_no", value);
		return editor.commit();
	}

	/**
	 * Wipes device-specific state: the master password, role, counters, sync markers, chat lists
	 * and plan data. An empty uuid removes the device id, so the next init call generates a new
	 * one.
	 */
	public static void resetUUID(Context context, String uuid) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.remove("pref_master_password");
		if(!TextUtils.isEmpty(uuid)) {
			device = uuid;
			editor.putString("pref_device", uuid);
		} 
		else
			editor.remove("pref_device");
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
		editor.remove("quick_posX");
		editor.remove("quick_posY");
		editor.remove("pref_quick_order_setmal_view");
		editor.remove(pref_telegram_token);
		editor.remove("black_list_chat_id");
		editor.remove("white_list_chat_id");
		editor.remove(pref_menu_cloud_ver);
		editor.remove(pref_menu_cloud_update);
		editor.remove("pref_lazada");

		MyPlan.hardReset(editor);
		// The commit happens before the verification codes and home settings are cleared, so those
		// later resets see the already-wiped preferences.
		editor.commit();
		Log.d("PrefManager", "RESET UUID");
		onlineVerificationCodeRemove(context, null);
		Log.d("PrefManager", "REMOVE ALL VERIFICATION CODE");
		
		HomeSetting.reset(context);
	}
	/**
	 * Builds the static table list. An empty pref_table_list falls back to the range
	 * pref_start..pref_end, e.g. start 3 and end 5 give "3,4,5,". Any parse failure leaves the
	 * previous tables array in place.
	 */
	private static void updateTable(SharedPreferences sp){
		try{
			
			String tablesLabel = sp.getString(pref_table_list, "");
			if(tablesLabel.isEmpty()){
				int startTable = Integer.parseInt(sp.getString(pref_start, "1"));
				int endTable = Integer.parseInt(sp.getString("pref_end", "20"));
				StringBuilder builder = new StringBuilder();
				int tempTable = startTable;
				// The loop variable only counts iterations; tempTable carries the label. If start
				// is greater than end, no labels are produced.
				for (int i = tempTable; i <= endTable; i++) {
					builder.append(tempTable + ",");
					tempTable++;
				}
				tablesLabel = builder.toString();
			}
			List<String> tables = new ArrayList<String>();
			String[] table = tablesLabel.split(",");
			
			
			final String separator = ",";
			// A trailing separator is appended so a whole label can be matched with "label,". With
			// excludes "1,12" and table "2", the probe "2," is not found, but table "1" matches
			// "1,".
			String tables_excluded = sp.getString(pref_table_exclude_list, "") + separator;
	
			for (String tableTxt: table) {
	            if(tables_excluded.contains(tableTxt + separator))
	            	continue;	// Skip excluded table
				
	            	tables.add(tableTxt);
				}
			PrefManager.tables = tables.toArray(new String[]{});
		} catch (Exception e) {
		}
	}


	public static void resetDevice(Context context) { 
		// The static device field is updated in the same expression as the stored value.
		setDevice(context, device = UUID.randomUUID().toString());
	}

	/**
	 * Reloads all static state from the preferences. It runs at registration and again on every
	 * preference change, so each write it makes (device id, master password, report and payment
	 * settings) triggers a further call. Those writes are guarded by presence checks, so the
	 * nested call finds them set and does not write again.
	 */
	private static void init(Context context, SharedPreferences sp, boolean reloadTable){
		
		// The client flag is honoured only when network auto start is on. Otherwise this device is
		// always treated as non-client.
		final boolean autoStart = sp.getBoolean("pref_network", false);
		if(autoStart) {
			client = sp.getBoolean("pref_client", false);
		}
		else client = false;
		
		debug = Boolean.parseBoolean(sp.getString("pref_debug", "false"));
		device = sp.getString("pref_device", "unknown");
		// A device with no stored id gets a random UUID, which is saved so that later launches
		// keep the same identity.
		if(device.compareTo("unknown") == 0){
			device = UUID.randomUUID().toString();
			Editor editor = sp.edit();				
			editor.putString("pref_device", device);
			editor.commit();
		}	
		// When no role is stored, the device id itself is used as the role.
		deviceRole = sp.getString("pref_role", device);
		
		DiscountGroup.setup(sp.getString("pref_discount_name", "Discount"));
		
		StringBuilder builder = new StringBuilder();
		builder.append(sp.getString("pref_master_password", ""));
		// A missing or empty master password is replaced by 8 random decimal digits from
		// SecureRandom, e.g. "40912376", and the result is persisted.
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
		
		updateTable(sp);
		
		// Auto Setting For Cloud Report
		if(! sp.contains("pref_report_settlement")) {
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
				try {
					PaymentSetting.fallBack(context);
					PaymentSetting.save(context);
					Log.d("PrefManager", "PaymentSetting fallback");
				} catch (JSONException e) {
				}
			} else {
				try {
					PaymentSetting.defaultSetting(context);
					PaymentSetting.save(context);
					Log.d("PrefManager", "PaymentSetting default");
				} catch (JSONException e) {
				}
			}
		} else {
			PaymentSetting.load(context);
		}
	}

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
			return setCrashReportDetails(context, builder.toString());
		} catch (Exception e1){
			Log.d("PrefManager", "setCrashReportDetails has encountered " + e1.getClass().getSimpleName() + ": " + e1.getMessage());
			return false;
		}
	}

	/**
	 * In this overload the stack trace is written twice, once before the "Stack Trace:" label and
	 * once after it.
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
				builder.append("\n" + getStackTrace(e));
				builder.append("Stack Trace:");
				builder.append("\n" + getStackTrace(e));
			}
			return setCrashReportDetails(context, builder.toString());
		} catch (Exception e1){
			Log.d("PrefManager", "setCrashReportDetails has encountered " + e1.getClass().getSimpleName() + ": " + e1.getMessage());
			return false;
		}
	}

	public static String getStackTrace(final Throwable throwable) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		String r = sw.toString();
		pw.close();
		return r;
	}
	
	/**
	 * Only the latest report is kept; each call overwrites crash_report.
	 */
	public static boolean setCrashReportDetails(Context context, String string){
		SharedPreferences defaultSharedPreferences = getCrashReportSharedPreferences(context);
		Editor edit = defaultSharedPreferences.edit();
		edit.putString("crash_report", string);
		return edit.commit();
	}
	
	public static String getCrashReportDetails(Context context){
		return getCrashReportSharedPreferences(context).getString("crash_report", "");
	}
	
	public static void setDefaultValues(Context context){
		SharedPreferences sp = getDefaultSharedPreferences(context); 
		init(context, sp, true); // Init by Default
	}
	
	public static void resetDefaultValues(Context context){
		Log.d("PrefManager", "********** RESET THE PREFERENCE TO DEFAULT VALUE **********");
		Editor editor = getDefaultSharedPreferences(context).edit();
		// The clear is committed before defaults are rebuilt, so init regenerates the device id
		// and master password from an empty store.
		editor.clear();
		editor.commit();
		
		setDefaultValues(context);
		
		
		Employee.resetDefaultValues(context);
	}

	public static Boolean isNetworkAutoStart(Context context){
		SharedPreferences sp = getDefaultSharedPreferences(context);
		return sp.getBoolean("pref_network", false);
	}
	
	public static boolean isClient(){
		return client;
	}
	
	public static boolean isDebug(){
		return debug;
	}

	public static void setDebugTemp(boolean val) {
		debug = val;
	}

	public static boolean setDebug(Context context, boolean val){
		
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_debug", Boolean.toString(val));
		debug = val;
		return editor.commit();
	}
	
	public static int getAppVerCode(){
		return appVerCode;
	}

	/**
	 * With no stored value, clients start at version 0 and controllers start at version 1.
	 */
	public static int getMenuVer(Context context){
		SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
		if(isClient())
			return defaultSharedPreferences.getInt("pref_menu_ver", 0);
		else
			return defaultSharedPreferences.getInt("pref_menu_ver", 1);
	}
	
	/**
	 * Copies the last local menu update time; 0 means the menu has never been updated.
	 */
	public static boolean setMenuBackup(Context context) {
		SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
		Editor editor = defaultSharedPreferences.edit();
		long timeInMillis = defaultSharedPreferences.getLong("pref_menu_update", 0);
		editor.putLong("pref_menu_backup", timeInMillis);
		return editor.commit();
	}
	
	public static boolean setMenuPublish(Context context) {
		SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
		Editor editor = defaultSharedPreferences.edit();
		long timeInMillis = defaultSharedPreferences.getLong("pref_menu_update", 0);
		editor.putLong("pref_menu_publish", timeInMillis);
		return editor.commit();
	}

	public static boolean setMenuVer(Context context, int val){
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_menu_ver", val);
		editor.putLong("pref_menu_update", System.currentTimeMillis());
		return editor.commit();	
	}

	public static boolean setMenuUpdateDate(Context context){
		return setMenuVer(context);
	}
	
	public static boolean setMenuVer(Context context) {
		return setMenuVer(context, true);
	}
	
	/**
	 * By default the cloud version is bumped first. The local version is then incremented from its
	 * current value, which is not atomic across callers. On a client, the controller menu version
	 * is raised to match if it falls behind.
	 */
	public static boolean setMenuVer(Context context, boolean updateCompanyMenuVer) {
		if(updateCompanyMenuVer) setMenuCloudVer(context);
		Editor editor = getDefaultSharedPreferences(context).edit();
		int ori = getMenuVer(context);
		int val = ori + 1;
		editor.putInt("pref_menu_ver", val);
		editor.putLong("pref_menu_update", System.currentTimeMillis());
		if(PrefManager.isClient()){
			DishManager dm = DishManager.getInstance();
			if(dm!=null)
				if(val> dm.getControllerMenuVer()) dm.setControllerMenuVer(val);
		}
		
		return editor.commit();
	}

	/**
	 * Until a cloud version is stored, it mirrors the local menu version.
	 */
	public static int getMenuCloudVer(Context context){
		SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
		if(defaultSharedPreferences.contains(pref_menu_cloud_ver))
			return defaultSharedPreferences.getInt(pref_menu_cloud_ver, 0);
		else
			return getMenuVer(context);
	}

	/**
	 * synchronized on the class makes the increment atomic against other calls to this method. It
	 * does not cover setMenuCloudVer(Context, int).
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
	
	public static boolean setMenuCloudVer(Context context, int val) {
		Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt(pref_menu_cloud_ver, val);
		editor.putLong(pref_menu_cloud_update, System.currentTimeMillis());
		return editor.commit();
	}

	
	
	/**
	 * A logged-in cloud manager's report hour takes priority over the local setting, which
	 * defaults to 0.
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
     * Same precedence as getOpeningHour: the cloud value wins while logged in.
     */
    public static int getOpeningMin(final Context context) {
    	if(DishManager.getInstance()!=null && DishManager.getInstance().getCloudManager()!=null){
    		CloudManager cm = DishManager.getInstance().getCloudManager();
    		if(cm.isLogin())return cm.getReportMin();
    	}
    	
    	SharedPreferences defaultSharedPreferences = getDefaultSharedPreferences(context);
    	return defaultSharedPreferences.getInt("pref_open_min", 0);
    }


}
