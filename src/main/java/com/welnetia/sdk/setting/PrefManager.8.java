package com.welnetia.sdk.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import com.welnetia.sdk.helper.FileHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Static accessors over the default shared preferences; each setter writes one key (setMenuLock
 * writes two) and returns the result of a synchronous commit(), so false means the value was not
 * persisted and callers on the main thread block on disk I/O.
 */
public class PrefManager implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static boolean setMenuCloudAutoSync(Context context, boolean isSync) {
		getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putBoolean("pref_menu_cloud_auto_sync", isSync);
		
		return editor.commit();
	}
	
	public static long getMenuCloudLastSyncTime(Context context) {
		return getDefaultSharedPreferences(context).getLong("pref_menu_cloud_last_sync_time", 0);
	}
	
	public static boolean setMenuCloudLastSyncTime(Context context, long lastSyncTime) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putLong("pref_menu_cloud_last_sync_time", lastSyncTime);
		
		return editor.commit();
	}

	public static int getCloudBackupLimit(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_cloud_backup_limit", 20);
	}

	public static boolean setCloudBackupLimit(Context context, int backupLimit) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_cloud_backup_limit", backupLimit);

		return editor.commit();
	}

	public static int getCloudMode(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_cloud_mode", 1);
	}

	public static boolean setCloudMode(Context context, int mode) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_cloud_mode", mode);

		return editor.commit();
	}

	public static boolean isDataAutoBackup(Context context) {
		return getDefaultSharedPreferences(context).getBoolean("pref_data_auto_backup", false);
	}
	
	public static boolean setDataAutoBackup(Context context, boolean isBackup) {
		getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putBoolean("pref_data_auto_backup", isBackup);
		
		return editor.commit();
	}
	
	public static long getDataLastBackupTime(Context context) {
		return getDefaultSharedPreferences(context).getLong("pref_data_last_backup_time", 0);
	}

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

    public static long getAutobackupTimestamp(Context context) {
        return getDefaultSharedPreferences(context).getLong("pref_auto_backup_noti_time", 0);
    }

    public static boolean setAutobackupTimestamp(Context context, long timestamp) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putLong("pref_auto_backup_noti_time", timestamp);
        return editor.commit();
    }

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

	public static int getQuickSetMealView(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_quick_order_setmal_view", 0);
	}

	public static boolean setQuickSetMealView(Context context, int y) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_quick_order_setmal_view", y);

		return editor.commit();
	}

	public static int getQuickOrderCustomizationView(Context context) {
		// The key ends with a trailing space, so it is a different key from one without it; the
		// getter and setter must keep the exact same spelling or the stored value is lost.
		return getDefaultSharedPreferences(context).getInt("pref_quick_order_customization_view ", 0);
	}

	public static boolean setQuickOrderCustomizationView(Context context, int y) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_quick_order_customization_view ", y);

		return editor.commit();
	}

	// Waiter booking
	public static int getBookingColumns(Context context) {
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
		return getDefaultSharedPreferences(context).getString("pref_noti_order_table", "");
	}
	
	public static boolean setNotiOrderTable(Context context, String tables) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_noti_order_table", tables);
		
		return editor.commit();
	}
	
	public static int getNotiOrderType(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_noti_order_type", 0);
	}
	
	public static boolean setNotiOrderType(Context context, int type) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_noti_order_type", type);
		
		return editor.commit();
	}
	
	public static int getNotiOrderLauncher(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_noti_order_launcher", 0);
	}
	
	public static boolean setNotiOrderLauncher(Context context, int type) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_noti_order_launcher", type);
		
		return editor.commit();
	}
	
	public static Map<Long, Long> getNotiOrderPrepareStation(Context context) {
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		Map<Long, Long> stationIdList = new HashMap<Long, Long>();
		
       	// The default "-1" is also what the setter writes for an empty selection, so with nothing
       	// stored or nothing selected the map holds the single entry -1 -> -1 rather than being
       	// empty.
       	String ids = preferences.getString("pref_noti_order_prepare_station", "-1");
       	for (String id: ids.split(",")) {
       		try {
       			// Keys and values are the same id, so the map serves as a set; a repeated id
       			// collapses into one entry.
       			Long stationId = Long.parseLong(id);
       			stationIdList.put(stationId, stationId);
       		}catch(Exception e) {
       			// entries that are not numbers are skipped
       		}
       	}
       	
       	return stationIdList;
	}
	
	/**
	 * Ids are joined with commas, e.g. [3, 7, 12] becomes "3,7,12", the form the getter splits; an
	 * empty list is stored as "-1". A null element makes Long.toString unbox null and throw.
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
		
		// No id was appended, so the list was empty.
		if (idNames == null) {
			// no prepare station is selected
			idNames = "-1";
		}
		
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_noti_order_prepare_station", idNames);
		
		return editor.commit();
	}
	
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
	
	public static String getNotiOrderVoiceConfiguration(Context context) {
		// The default holds two values separated by a semicolon; whoever reads it must split on
		// ';' and parse each part.
		return getDefaultSharedPreferences(context).getString("pref_noti_order_voice_configuration", "1;0.8");
	}

	public static boolean setNotiOrderVoiceConfiguration(Context context, String value) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_noti_order_voice_configuration", value);
		
		return editor.commit();
	}
	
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

			File sdCardRoot = Environment.getExternalStorageDirectory();
			File welnetia = new File(sdCardRoot +  File.separator + "WelneTia");
			File backuppath = new File(welnetia + File.separator + "backup");

			// create folders if not exist
			if (!welnetia.exists() && !backuppath.exists()){
				FileHelper.createFolder(welnetia);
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

    public static boolean setbackupname(Context context,String date){
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        editor.putString("pref_auto_backup_name", date);
        return editor.commit();
    }
	
	public static String getbackupname(Context context) {
		// The default is a single space, not an empty string, so callers testing isEmpty() will
		// not see an unset value as empty.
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
        // As with the backup name, the unset default is a single space rather than "".
        return getDefaultSharedPreferences(context).getString("pref_auto_backup_date"," ");
    }

	// floor index
	public static int getFloorPosition(Context context) {
		return getDefaultSharedPreferences(context).getInt("pref_floor_selected", 0);
	}
	
	public static boolean setFloorPosition(Context context, int position) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_floor_selected", position);
		
		return editor.commit();	
	}
	
	// zoom property of a floor
	public static String getZoomProperty(Context context) {
		// Returns null when no property is stored, so callers must check for null before parsing.
		return getDefaultSharedPreferences(context).getString("pref_floor_property", null);
	}
	
	public static boolean setZoomProperty(Context context, String property) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_floor_property", property);
		
		return editor.commit();		
	}
	
	// RestoreFromBackup 
	public static boolean getIsRestoreFromBackup(Context context) {
		return getDefaultSharedPreferences(context).getBoolean("pref_is_restore_from_backup", false);
	}
	
	/**
	 * Clearing removes the key instead of writing false, so contains() is false afterwards and the
	 * getter falls back to its default of false.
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
		setUpdateDeviceToCloud(context, 0L);
		
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putBoolean("pref_menu_lock", lock);
		// If getActorInfo returns null this call throws a NullPointerException before anything is
		// committed.
		editor.putString("pref_menu_lock_detail", PrefManager.getActorInfo(context).toString());
		
		return editor.commit();
	}
	
	//Client preference synchronization history
	public static long getClientLastSyncTime(Context context) {
		return getDefaultSharedPreferences(context).getLong("pref_client_sync_time", 0);
	}
	
	public static boolean setClientLastSyncTime(Context context, long lastSyncTime) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putLong("pref_client_sync_time", lastSyncTime);
		
		return editor.commit();
	}
	
	public static String getBluetoothPrinterAddess(Context context) {
		return getDefaultSharedPreferences(context).getString("pref_printer_address", "");
	}
	
	public static boolean setBluetoothPrinterAddress(Context context, String address) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_printer_address", address);
		
		return editor.commit();		
	}
	
	/**
	 * Builds a record of who made a change: user, device id, device name and the current time in
	 * milliseconds; returns null if any put throws, so callers must check for null.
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
	 * Same as getActorInfo(Context) but with the user given by the caller instead of read from
	 * preferences.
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
	 * Always returns true; the preferences lookup has no effect on the result.
	 */
	public static boolean isOnlineEnable(Context context) {
		getDefaultSharedPreferences(context);
		return true;
	}

	public static boolean isOnlineAutoAccept(Context context) {
		// Stored as a string and parsed, so any text other than "true" (case ignored) reads as
		// false; unset means true.
		return  Boolean.parseBoolean(getDefaultSharedPreferences(context).getString("pref_online_auto", "true"));
	}
	
	/**
	 * When the newer key is absent the value is derived from the older boolean setting:
	 * auto-accept on gives 0, off gives 1. Once pref_online_auto_2 exists the older key is
	 * ignored.
	 */
	public static int getOnlineAutoAccept2(Context context) {
		SharedPreferences preferences = getDefaultSharedPreferences(context);
		if (preferences.contains("pref_online_auto_2")) {
			// Integer.parseInt throws NumberFormatException if the stored string is not an
			// integer.
			return Integer.parseInt(preferences.getString("pref_online_auto_2", "0"));
		}else {
			if (isOnlineAutoAccept(context)) {
				return 0;
			}else {
				return 1;
			}
		}
	}
	
	public static boolean setOnlineBookmark(Context context, int minute) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		// Stored as a string, not an int, so the getter parses it back; this key must not be
		// written with putInt or getString will throw ClassCastException.
		editor.putString("pref_online_bookmark", Integer.toString(minute));
		
		return editor.commit();		
	}
	
	public static int getOnlineBookmark(Context context) {
		SharedPreferences preferences = getDefaultSharedPreferences(context);
		// Throws NumberFormatException if the stored string is not a valid integer.
		return Integer.parseInt(preferences.getString("pref_online_bookmark", "0"));
	}
	
	public static boolean setOnlineAutoAccept2(Context context, int minute) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		// Stored as a string to match getOnlineAutoAccept2, which parses it with Integer.parseInt.
		editor.putString("pref_online_auto_2", Integer.toString(minute));
		
		return editor.commit();		
	}
	
	public static int getOnlineSocial(Context context) {
		SharedPreferences preferences = getDefaultSharedPreferences(context);
		// Throws NumberFormatException on a non-numeric stored value; unset reads as 0.
		return Integer.parseInt(preferences.getString("pref_online_social", "0"));
	}
	
	public static boolean setOnlineSocial(Context context, int minute) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_online_social", Integer.toString(minute));
		
		return editor.commit();		
	}
	
	public static boolean isSMSPrintAll(Context context) {
		SharedPreferences preferences = getDefaultSharedPreferences(context);
		// String-encoded boolean; only "true" (case ignored) gives true, unset gives false.
		return Boolean.parseBoolean(preferences.getString("pref_sms_print_all", "false"));
	}
	
	public static boolean setSMSPrintAll(Context context, boolean autoPrintReceipt) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_sms_print_all", Boolean.toString(autoPrintReceipt));
		
		return editor.commit();		
	}
	
	public static boolean getOnlinePrintReceipt(Context context) {
		SharedPreferences preferences = getDefaultSharedPreferences(context);
		// String-encoded boolean like the SMS setting; unset gives false.
		return  Boolean.parseBoolean(preferences.getString("pref_online_print_receipt", "false"));
	}
	
	public static boolean setOnlinePrintReceipt(Context context, boolean autoPrintReceipt) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putString("pref_online_print_receipt", Boolean.toString(autoPrintReceipt));
		
		return editor.commit();		
	}
	
	public static int getOnlinePublishPriceMode(Context context) {
		return  getDefaultSharedPreferences(context).getInt("pref_online_publish_mode", 1);
	}
	
	public static boolean setOnlinePublishPriceMode(Context context, int mode) {
		SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
		editor.putInt("pref_online_publish_mode", mode);
		
		return editor.commit();		
	}
	
	public static int getOnlinePublishDescription(Context context) {
		return  getDefaultSharedPreferences(context).getInt("pref_online_publish_des", 0);
	}
}
