package com.welnetia.sdk.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.CloudManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Static accessors for app settings kept in the default SharedPreferences, plus in-memory caches
 * of the business-day and shift start times. Every setter uses commit(), which writes
 * synchronously and returns false if the write fails.
 */
public class PrefManager implements SharedPreferences.OnSharedPreferenceChangeListener {

	static boolean sendLog = false;

	/**
	 * -1 means no shift start is cached. getOpeningTimeOfTheDay fills it in, and resetShiftTime
	 * clears it.
	 */
	private static long lastShiftStartTime = -1;
	static long lastOpenDailyTime = 0l;
	/**
	 * Call this when the shift changes, so the next getOpeningTimeOfTheDay call fetches the start
	 * time again from ShiftManager.
	 */
	public static void resetShiftTime()
	{
		lastShiftStartTime = -1;
	}
	
	public static boolean setReportLock(Context context, long value)
	{
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putLong("pref_last_lock_report", value);
		return edit.commit();
	}
	
	public static String getPeakPeriod(Context context)
	{
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getString("pref_peak_period", "");
	}
	
	/**
	 * Parses the peak period as comma-separated "from-to" pairs and flattens them into one list.
	 * For example, "11-14,18-21" gives [11, 14, 18, 21]. An empty setting gives an empty list. Any
	 * malformed pair returns null rather than a partial list, so callers must handle both an empty
	 * list and null.
	 */
	public static List<Integer> getPeakHours(Context context) {
		List<Integer> hours = new ArrayList<Integer>();
		String shiftHours = PrefManager.getPeakPeriod(context);
		if (!TextUtils.isEmpty(shiftHours)) {
			String[] periods = shiftHours.split(",");
			for (String period : periods) {
				String[] fromto = period.split("-");
				// A pair with no dash or extra dashes ends the parse here. An empty piece between
				// two commas also ends it, because it splits into one element. A trailing comma
				// does not, because split drops trailing empty strings.
				if (fromto.length != 2) {
					DishManager.eventError("PrefManager", "Invalid peak period 1: " + shiftHours);
					return null;
				}
				try {
					int from = Integer.parseInt(fromto[0]);
					int to =  Integer.parseInt(fromto[1]);
					// Each range must be strictly increasing, so "14-14" or "18-11" is rejected.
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
	
	public static boolean setPeakPeriod(Context context, String value)
	{
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putString("pref_peak_period", value);
		return edit.commit();
	}
	
	public static long getReportLock(Context context)
	{
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		return prefs.getLong("pref_last_lock_report", 0);
	}
	
	public static boolean isReportLock(Context context)
	{
		// Always compares against the business-day start, never the shift start. The stored lock
		// defaults to 0, so the report counts as locked only after a lock time at or after today's
		// opening has been saved.
		boolean isLock = (getOpeningTimeOfTheDay(context, true) <= getReportLock(context));
		return isLock;
	}
	
	/**
	 * Uses only values cached by earlier getOpeningTimeOfTheDay calls. Both are 0 or -1 before the
	 * first call, and then this returns 0. The shift start is chosen only when it has been set and
	 * is earlier than the business-day start.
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
		int hour = getOpeningHour(context);
		int minute = getOpeningMin(context);
		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(System.currentTimeMillis());
		// Steps back a day when the opening hour has not yet been reached. If the hour has been
		// reached, it steps back only when the opening minute is still ahead.
		if (hour > calendar.get(Calendar.HOUR_OF_DAY)) {
			calendar.add(Calendar.DAY_OF_WEEK, -1);
		} else if (calendar.get(Calendar.HOUR_OF_DAY) == hour) {
			if (minute > calendar.get(Calendar.MINUTE)) {
				calendar.add(Calendar.DAY_OF_WEEK, -1);
			}
		}

		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		// Cached on every call, whatever isSales is, so getCutOffTimeCache sees the latest
		// business-day start.
		lastOpenDailyTime = calendar.getTimeInMillis();
		if(!isSales)
		{
			if(getReportShift(context))
			{
				// Once a shift start is cached, it is returned without asking ShiftManager again.
				// It stays until resetShiftTime sets it back to -1.
				if(lastShiftStartTime!=-1l)
				{
					return lastShiftStartTime;
				}
				else 
				{
					if(DishManager.getInstance().getCloudManager()!=null)
					{
						ShiftManager shiftManager = DishManager.getInstance().getCloudManager().getShiftManager();
						if(shiftManager!=null)
						{
							// Cached only when a ShiftManager exists. Without a CloudManager or
							// ShiftManager, the call falls through to the business-day start and
							// caches nothing.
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
	 * Pushes the opening time to the cloud when logged in, and always writes it locally as well.
	 * The return value reflects only the local commit.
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
	
	public static boolean setOpeningHour(Context context, int hour)
	{
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putInt("pref_open_hour", hour);
		return edit.commit();
	}
	
	public static boolean setOpeningMinute(Context context, int minute)
	{
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putInt("pref_open_min", minute);
		return edit.commit();
	}

	/**
	 * Unlike setOpening, when logged in this only sends the minute to the cloud and returns true
	 * without writing the local preference. The local value is written only when there is no
	 * CloudManager or no login.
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
	 * Same split as setOpeningMin__: when logged in, only the cloud hour is set and the local hour
	 * is left unchanged.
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
	 * These flags are stored as the strings "true"/"false" rather than as booleans. parseBoolean
	 * treats any other stored text as false. Reading such a key with getBoolean would throw
	 * ClassCastException, so the type used here must match the setter.
	 */
	public static boolean getReportShift(Context context)
	{
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_report_shift", "false"));
	}
	
	public static boolean setReportShift(Context context, boolean autoprint)
	{
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_report_shift", Boolean.toString(autoprint));
		return edit.commit();
	}
	
	public static boolean getReportAutoSettlement(Context context)
	{
		boolean result = Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_report_settlement", "true"));
	    return result;
	}
	
	public static boolean setReportAutoSettlement(Context context, boolean autoprint)
	{
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_report_settlement", Boolean.toString(autoprint));
		return edit.commit();
	}
	
	
	public static boolean getShowBookmarkPaidOrder(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_show_bookmark_paid_order", "false"));
	}
	
	public static boolean setShowBookmarkPaidOrder(Context context, boolean showondishmark) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_show_bookmark_paid_order", Boolean.toString(showondishmark));
		return edit.commit();
	}


	public static boolean getRemoveBookmarkPaidOrderCollectedTime(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_remove_bookmark_paid_order_collected_time", "false"));
	}
	
	public static boolean setRemoveBookmarkPaidOrderCollectedTime(Context context, boolean removecollectedordertime) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_remove_bookmark_paid_order_collected_time", Boolean.toString(removecollectedordertime));
		return edit.commit();
	}
	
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
	
	public static boolean getEnableDarkMode(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_enable_dark_mode", "false"));
	}

	public static boolean setEnableDarkMode(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_enable_dark_mode", Boolean.toString(value));
		return edit.commit();
	}
	
	
	public static boolean getEnableOrderDisplayWeb(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_order_display", "false"));
	}
	
	public static boolean setEnableOrderDisplayWeb(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_order_display", Boolean.toString(value));
		return edit.commit();
	}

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

	public static boolean getGroupItemDifferentPrice(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_item_diff_price_merge_to_one", "false"));
	}

	public static boolean setGroupItemDifferentPrice(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_item_diff_price_merge_to_one", Boolean.toString(value));
		return edit.commit();
	}

	public static boolean getNewHomeScreenMode(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_new_Home_screen__mode", "false"));
	}

	public static boolean setNewHomeScreenMode(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_new_Home_screen__mode", Boolean.toString(value));
		return edit.commit();
	}
	public static boolean getProgressShowDishImage(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("showdishimage", "true"));
	}

	public static boolean setProgressShowImageDish(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("showdishimage", Boolean.toString(value));
		return edit.commit();
	}
	

	public static boolean getKDSShowStatus(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("kds_show_status", "true"));
	}

	public static boolean setKDSShowStatus(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("kds_show_status", Boolean.toString(value));
		return edit.commit();
	}

	public static boolean getKDSGroupSet(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("kds_group_set", "false"));
	}

	public static boolean setKDSGroupSet(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("kds_group_set", Boolean.toString(value));
		return edit.commit();
	}
	
	public static boolean getKDSAlignmentPosition(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("alignmentposition", "false"));
	}

	public static boolean setKDSAlignmentPosition(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("alignmentposition", Boolean.toString(value));
		return edit.commit();
	}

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
	
	public static String getKDSPrepareCustomizedName(Context context) {
		// Defaults to a single space, not an empty string, when no name has been saved.
		return getDefaultSharedPreferences(context).getString("PrepareCustomizedName", " ");
	}
	
	public static boolean setKDSPrepareCustomizedName(Context context, String value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("PrepareCustomizedName", value);
		return edit.commit();
	}

	public static boolean getKDSWarningStatus(Context context){
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("kdswarning", "false"));
	}
	public static boolean setKDSWarningStatus(Context context,boolean value){
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("kdswarning", Boolean.toString(value));
		return edit.commit();
	}

	public static boolean getIsAppCrash(Context context) {
		return Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_is_app_crash", "false"));
	}
	
	public static boolean setIsAppCrash(Context context, boolean value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putString("pref_is_app_crash", Boolean.toString(value));
		return edit.commit();
	}
	
	/**
	 * One-shot flag. It returns true at most once per request, then clears both the in-memory and
	 * the stored flag. The static field lets a request made in this process be seen even before
	 * the stored value is read.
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
	 * Uses DishManager's context because no context is passed in. It returns false when that
	 * context is unavailable, and true without writing anything when a request is already pending.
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
	 * Unlike the string-backed flags, this key is stored with putBoolean. Its getter and setter
	 * must keep using the boolean type.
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
	 * One key per report name, prefixed "pref_report_setting_". A report with no stored value
	 * counts as enabled.
	 */
	public static boolean getReportSetting(Context context, String reportName) {
		return getDefaultSharedPreferences(context).getBoolean("pref_report_setting_" + reportName, true);
	}

	
	public static boolean setReportSetting(Context context, String reportName, boolean enable) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putBoolean("pref_report_setting_" + reportName, enable);
		return edit.commit();
	}
	
	public static int getNewTransaction(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_new_transaction", 0);
	}
	
	public static boolean setNewTransaction(Context context, int value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putInt("pref_new_transaction", value);
		return edit.commit();
	}
	public static long getUpdateDeviceToCloud(Context context) {
		return getDefaultSharedPreferences(context).getLong("pref_update_cloud", 0l);
	}
	
	public static boolean setUpdateDeviceToCloud(Context context, long value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putLong("pref_update_cloud", value);
		return edit.commit();
	}
	
	public static long getlastDeletedTransaction(Context context) {
		return getDefaultSharedPreferences(context).getLong("pref_last_deleted_transaction_timestamp", 0);
	}
	
	public static boolean setlastDeletedTransaction(Context context, long value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putLong("pref_last_deleted_transaction_timestamp", value);
		return edit.commit();
	}
	
	public static long getlastReadTelegramMessage(Context context) {
		return getDefaultSharedPreferences(context).getLong("telegram_last_timestamp", 0);
	}
	
	public static boolean setlastReadTelegramMessage(Context context, long value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putLong("telegram_last_timestamp", value);
		return edit.commit();
	}
	
	public static long getlastReadTelegramID(Context context) {
		return getDefaultSharedPreferences(context).getLong("telegram_last_id", 0);

	}
	
	public static boolean setlastReadTelegramID(Context context, long value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putLong("telegram_last_id", value);
		return edit.commit();
	}
	public static long getMenuUpdateDate(Context context) {
		return getDefaultSharedPreferences(context).getLong("pref_menu_update", 0l);
	}
	
	public static long getMenuBackupDate(Context context) {
		return getDefaultSharedPreferences(context).getLong("pref_menu_backup", 0l);
	}
	
	public static long getMenuPublishDate(Context context) {
		return getDefaultSharedPreferences(context).getLong("pref_menu_publish", 0l);
	}
	
	/**
	 * Returns -1 when no level has been stored.
	 */
	public static int getBatteryLevel(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_batter_level", -1);

	}
	
	public static boolean setBatteryLevel(Context context, int value) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putInt("pref_batter_level", value);
		return edit.commit();
	}
	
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
	 * Defaults to 10 when no step has been saved.
	 */
	public static int getSetupStep(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_setup_step", 10);
	}
	public static boolean setIsClient(Context context, Boolean isClient) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putBoolean("pref_client", isClient);
		return edit.commit();
	}
	
	public static boolean setSetupSteps(Context context, int steps) {
		Editor edit = getDefaultSharedPreferences(context).edit();
		edit.putInt("pref_setup_step", steps);
		return edit.commit();
	}
	
    public static boolean setNetworkAutoStart(Context context, Boolean isAutoStart) {
        Editor edit = getDefaultSharedPreferences(context).edit();
        edit.putBoolean("pref_network", isAutoStart);
        return edit.commit();
    }

    public static boolean setIsManualDetectController(Context context, Boolean isAutoDetect) {
        Editor edit = getDefaultSharedPreferences(context).edit();
        edit.putBoolean("pref_manual_controller", isAutoDetect);
        return edit.commit();
    }

    /**
     * Defaults to true when nothing has been stored.
     */
    public static Boolean isManualDetectController(Context context) {
    	return getDefaultSharedPreferences(context).getBoolean("pref_manual_controller", true);
    }

    public static String getControllerAddress(Context context) {
    	return getDefaultSharedPreferences(context).getString("pref_controller_ip", "");
    }

    public static boolean setControllerAddress(Context context, String address) {
        Editor edit = getDefaultSharedPreferences(context).edit();
        edit.putString("pref_controller_ip", address);
        return edit.commit();
    }

	
}
