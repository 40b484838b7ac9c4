/*
 * Groups self-order settings behind static getter/setter pairs and holds no state of its own. The
 * first block of pairs passes straight through to the SDK's PrefManager. The rest read and write
 * their own keys in the SharedPreferences returned by PrefManager.getDefaultSharedPreferences.
 * Each of those setters commits through Editor.commit and returns its success flag, and each
 * getter returns a fixed or caller-supplied default until its key has been written.
 * getQuickOrderShowImageType is the only getter here that can also write: on its first call it
 * converts an older boolean setting into an int.
 */
package com.peldetia.android.cafe.selfOrder;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.peldetia.android.cafe.printer.OrderNetworkPrinterCopy;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

public class PrefManagerSO {

    /**
     * This and the following pairs down to the company logo only forward to the SDK PrefManager,
     * so their keys and defaults live there and cannot be changed in this class.
     */
    public static boolean getPreviewBill(Context context) {
        return PrefManager.getPreviewBill(context);
    }

    public static boolean setPreviewBill(Context context, boolean isEnable) {
        return PrefManager.setPreviewBill(context, isEnable);
    }

    public static boolean getPrintBill(Context context) {
        return PrefManager.getPrintBill(context);
    }

    public static boolean setPrintBill(Context context, boolean isEnable) {
        return PrefManager.setPrintBill(context, isEnable);
    }

    public static boolean getShowCurrency(Context context) {
        return PrefManager.getShowCurrency(context);
    }

    public static boolean setShowCurrency(Context context, boolean isEnable) {
        return PrefManager.setShowCurrency(context, isEnable);
    }

    public static boolean getFinalConfirm(Context context) {
        return PrefManager.getFinalConfirm(context);
    }

    public static boolean setFinalConfirm(Context context, boolean isEnable) {
        return PrefManager.setFinalConfirm(context, isEnable);
    }

    public static boolean getResetOrderList(Context context) {
        return PrefManager.getResetOrderList(context);
    }

    public static boolean setResetOrderList(Context context, boolean value) {
        return PrefManager.setResetOrderList(context, value);
    }

    public static String getFootnote(Context context) {
        return PrefManager.getFootnote(context);
    }

    public static boolean setFootnote(Context context, String value) {
        return PrefManager.setFootnote(context, value);
    }

    public static String getCompanyLogo(Context context) {
        return PrefManager.getCompanyLogo(context);
    }

    public static boolean setCompanyLogo(Context context, String value) {
        return PrefManager.setCompanyLogo(context, value);
    }

    public static String getAdvertisement(Context context) {
        // Returns an empty string until setAdvertisement has stored a value.
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        return prefs.getString("pref_so_advertisement", "");
    }

    public static boolean setAdvertisement(Context context, String data) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString("pref_so_advertisement", data);
        // commit writes to storage synchronously, blocking the caller until done, and returns
        // false if the write failed; every local setter below follows the same pattern.
        return editor.commit();
    }


    public static int getNoItemRowQuickOrder(Context context) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        // Quick-order row count defaults to 3 when the key has never been written.
        return prefs.getInt("pref_no_item_quick", 3);
    }

    public static boolean setNoItemRowQuickOrder(Context context, int isEnable) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putInt("pref_no_item_quick", isEnable);
        return editor.commit();
    }


    /**
     * Defaults to 2; the overload below reads the same key but lets the caller choose the
     * fallback, so both stay in step once a value is stored.
     */
    public static int getNoItemRowProgressStation(Context context) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        return prefs.getInt("pref_no_item_progress_station", 2);
    }

    public static int getNoItemRowProgressStation(Context context, int defValue) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        return prefs.getInt("pref_no_item_progress_station", defValue);
    }

    /**
     * The int parameter is stored as-is with no range check, so any value, including zero or
     * negatives, comes back from the getters.
     */
    public static boolean setNoItemRowProgressStation(Context context, int isEnable) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putInt("pref_no_item_progress_station", isEnable);
        return editor.commit();
    }

    /**
     * Receipt and order-slip column counts use separate keys, each with a fixed default of 2 in
     * the one-argument overload.
     */
    public static int getReceiptNoOfColumn(Context context, int defValue) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        return prefs.getInt("pref_no_item_receipt", defValue);
    }

    public static int getReceiptNoOfColumn(Context context) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        return prefs.getInt("pref_no_item_receipt", 2);
    }

    public static boolean setReceiptNoOfColumn(Context context, int isEnable) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putInt("pref_no_item_receipt", isEnable);
        return editor.commit();
    }

    public static int getOrderSlipNoOfColumn(Context context, int defValue) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        return prefs.getInt("pref_no_item_order_slip", defValue);
    }

    public static int getOrderSlipNoOfColumn(Context context) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        return prefs.getInt("pref_no_item_order_slip", 2);
    }

    public static boolean setOrderSlipNoOfColumn(Context context, int isEnable) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putInt("pref_no_item_order_slip", isEnable);
        return editor.commit();
    }

    public static boolean setAutostartWelnetiaTypePosition(Context context, int isEnable) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putInt("pref_AutostartWelnetiaTypePosition", isEnable);
        return editor.commit();
    }

    /**
     * Returns 0 until a position has been stored.
     */
    public static int getAutostartWelnetiaTypePosition(Context context) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        return prefs.getInt("pref_AutostartWelnetiaTypePosition", 0);
    }


    public static boolean setAutoLoginUserName(Context context, String name) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString("AutoLoginUsername", name);
        return editor.commit();
    }

    public static String getAutoLoginUserName(Context context) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        // Returns an empty string until setAutoLoginUserName has stored a name.
        return prefs.getString("AutoLoginUsername", "");
    }

    /**
     * The KDS column and row settings use two distinct keys, and both are separate from the plain
     * progress-station key, so changing one never affects the others.
     */
    public static boolean setNoItemKDSColumnProgressStation(Context context, int isEnable) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putInt("pref_no_item_progress_station_KDS_column", isEnable);
        return editor.commit();
    }

    public static int getNoItemKDSColumnProgressStation(Context context) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        return prefs.getInt("pref_no_item_progress_station_KDS_column", 2);
    }

    public static int getNoItemKDSColumnProgressStation(Context context, int defValue) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        return prefs.getInt("pref_no_item_progress_station_KDS_column", defValue);
    }

    public static boolean setNoItemKDSRowProgressStation(Context context, int isEnable) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putInt("pref_no_item_progress_station_KDS", isEnable);
        return editor.commit();
    }

    public static int getNoItemKDSRowProgressStation(Context context) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        return prefs.getInt("pref_no_item_progress_station_KDS", 2);
    }

    public static int getNoItemKDSRowProgressStation(Context context, int defValue) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        return prefs.getInt("pref_no_item_progress_station_KDS", defValue);
    }

    public static boolean isQuickOrderDisplayNo(Context context) {
    	SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        // Defaults to false, whereas the progress-station counterpart below defaults to true.
        return prefs.getBoolean("pref_quick_order_display_no", false);
    }

    public static boolean setQuickOrderDisplayNo(Context context, boolean display) {
    	SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean("pref_quick_order_display_no", display);
        return editor.commit();
	}
    
    /**
     * Older boolean image setting, now read only by getQuickOrderShowImageType when the int key is
     * still absent; defaults to true.
     */
    private static boolean getQuickOrderShowImage(Context context) {
    	SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
    	return prefs.getBoolean("pref_quick_order_show_image", true);
    }
   
    public static boolean setQuickOrderShowImageType(Context context, int type) {
    	SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putInt("pref_quick_order_image_type", type);
        return editor.commit();
    }
    
    /**
     * Returns the stored int image type; if none exists yet, it derives one from the older boolean
     * and stores it.
     */
    public static int getQuickOrderShowImageType(Context context) {
    	SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
    	if(prefs.contains("pref_quick_order_image_type")) {
    		// Runs only when the key exists, so the stored value is returned and the fallback of 1
    		// is not used.
    		return prefs.getInt("pref_quick_order_image_type", 1);
    	} else {
    		// Example: the old boolean was saved as false, so type is 0; if it was never saved,
    		// its default of true gives 1.
    		int type = getQuickOrderShowImage(context) ? 1 : 0;
    		// Saving here makes later calls take the first branch, so the conversion happens once;
    		// the commit result is ignored.
    		setQuickOrderShowImageType(context, type);
        	return type;
    	}
    }
    
  
    public static boolean isProgressStationDisplayNo(Context context) {
    	SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        // Defaults to true, unlike isQuickOrderDisplayNo.
        return prefs.getBoolean("pref_progress_station_display_no", true);
    }

    public static boolean setProgressStationDisplayNo(Context context, boolean display) {
    	SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean("pref_progress_station_display_no", display);
        return editor.commit();
	}

    public static boolean isShowReceiptOrderWithZeroValue(Context context) {
        return PrefManager.isShowReceiptOrderWithZeroValue(context);
    }

    public static boolean setShowReceiptOrderWithZeroValue(Context context, boolean value) {
        return PrefManager.setShowReceiptOrderWithZeroValue(context, value);
    }

    /**
     * The flag is kept as a string rather than a boolean; a missing key yields "true", so printer
     * 2 counts as enabled by default.
     */
    public static boolean isOrderPrinter2Enabled(Context context) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        // Boolean.parseBoolean returns true only for "true" in any letter case, so any other
        // stored text reads as disabled.
        return Boolean.parseBoolean(prefs.getString("pref_order_printer_2_enabled", "true"));
    }

    public static boolean setOrderPrinter2Enabled(Context context, boolean enabled) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        // The value must stay a string, because reading this key with getBoolean would throw
        // ClassCastException on the stored string.
        editor.putString("pref_order_printer_2_enabled", Boolean.toString(enabled));
        return editor.commit();
    }

    public static PrinterSetting getOrderPrinterCopy(Context context, int index) {
        // A new OrderNetworkPrinterCopy is built for the given index on every call; nothing is
        // cached here.
        return new OrderNetworkPrinterCopy(context, index);
    }

    public static long getAdvertisementLinkedDishId(Context context) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        // Returns -1 when no dish id has been stored.
        return prefs.getLong("pref_advertisement_linked_dish_id", -1L);
    }

    public static boolean setAdvertisementLinkedDishId(Context context, long dishId) {
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putLong("pref_advertisement_linked_dish_id", dishId);
        return editor.commit();
    }

    public static int getAdvertisementLinkedPriceDishPos(Context context) {
    	SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        // Returns -1 when no position has been stored; kept independently of the dish id above.
        return prefs.getInt("pref_advertisement_linked_price_dish_pos", -1);
    }

    public static boolean setAdvertisementLinkedPriceDishPos(Context context, int priceDishPos) {
    	SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
    	Editor editor = prefs.edit();
        editor.putInt("pref_advertisement_linked_price_dish_pos", priceDishPos);
        return editor.commit();
    }
}
