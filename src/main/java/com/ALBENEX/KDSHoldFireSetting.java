/*
 * Holds hold-and-fire timing settings in static fields, so every instance and every static getter
 * read the same values. The constructor resets these values to built-in defaults and then
 * overwrites them from a comma-separated preference string. save writes the same eleven fields
 * back in the same order, but only when the instance was created with permission. In each getter,
 * type picks between a normal set and a peak set of four timings, and setType and setStatus
 * persist at once.
 */
package com.ALBENEX;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.welnetia.sdk.setting.PrefManager;

public class KDSHoldFireSetting {
	Activity activity ;
	Context context ;
	boolean hasPermission ;
	
	/**
	 * Timing defaults, written as minutes times 60: normal 300, smallest value accepted from input
	 * 120, peak 600.
	 */
	static final int DEFAULT_INTERVAL = 5*60;
	static final int MIN_INTERVAL = 2*60;
	
	static final int PEAK_INTERVAL = 10*60;
	
	/**
	 * Normal-mode timings; constructing any instance resets these shared values for all callers.
	 */
	static long fire1;
	static long fire2;
	static long autoFire;
	static long autoClear;	

	/**
	 * Peak-mode timings, returned by the getters when type is 1.
	 */
	static long fire1Peak;
	static long fire2Peak;
	static long autoFirePeak;
	static long autoClearPeak;

	public static int type;
	public static int speed;	
	public static int status;
	
	/**
	 * Any failure, including non-numeric text or an index past the array end, yields defaultValue.
	 */
	static int parse(String[] arr, int which, int defaultValue) {
		try {
			return Integer.parseInt(arr[which]);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	static long parse(String[] arr, int which, long defaultValue) {
		try {
			return Long.parseLong(arr[which]);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	// Values below MIN_INTERVAL fall back to defaultValue; 0 is kept only when zeroMeansAuto is false.
	static long parse(EditText et, long defaultValue, boolean zeroMeansAuto) {
		try {
			long retValue = Long.parseLong(et.getText().toString());
			// Example with defaultValue 300: input 90 gives 300 and 150 stays 150. Input 0 stays 0
			// when zeroMeansAuto is false and becomes 300 when it is true. Empty text gives 300
			// through the catch.
			if (zeroMeansAuto || retValue != 0) {
				if (retValue < MIN_INTERVAL) {
					retValue = defaultValue;
				}
			}
			return retValue;
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	public static long getFire1Time() {
		if (type == 1) {
			return fire1Peak ;
		} else {
			return fire1 ;
		}
	}

	/**
	 * With includeFire1 true the result is fire1 plus fire2 of the selected set, e.g. 300 + 300 =
	 * 600 with normal defaults, or 600 + 600 = 1200 in peak mode.
	 */
	public static long getFire2Time(boolean includeFire1) {
		if (!includeFire1) {
			if (type == 1) {
				return fire2Peak;
			} else {
				return fire2;
			}
		}
		
		long fire1Sec;
		
		if (type == 1) {
			fire1Sec = fire1Peak;
		} else {
			fire1Sec = fire1;
		}
		
		if (type == 1) {
			fire1Sec += fire2Peak;
		} else {
			fire1Sec += fire2;
		}
		
		return fire1Sec;
	}
	
	public static long getAutoFireTime() {
		if (type == 1) {
			return autoFirePeak ;
		} else {
			return autoFire ;
		}
	}
	
	public static long getAutoClearTime() {
		if (type == 1) {
			return autoClearPeak;
		} else {
			return autoClear;
		}
	}
	
	/**
	 * Whole minutes win and leftover seconds are dropped: 125 gives "02 min", 60 gives "01 min",
	 * 45 gives "45 sec", 5 gives "05 sec".
	 */
	public static String secondsToString(long seconds) {
		long mins = seconds / 60;
		long sec = seconds - mins*60;
			
		if (mins > 0) {
			return placeZeroIfNeede(mins)+" min" ;
		} else {
			return placeZeroIfNeede(sec)+" sec" ;
		}
	}
	
	private static String placeZeroIfNeede(long number) {
	    return (number >= 10) ? Long.toString(number) : String.format("0%s",Long.toString(number));
	}
		
	
	/**
	 * Saves at once; the write and the toast happen only with permission.
	 */
	public void setType(int type) {
		KDSHoldFireSetting.type = type ;
		save();
	}
	
	public void setStatus(int status) {
		KDSHoldFireSetting.status = status ;
		save();
	}

	public KDSHoldFireSetting(Activity activity, Context context, boolean hasPermission) {
		this.activity = activity ;
		this.context = context ;

		String savedData = PrefManager.getDeviceHoldFireTiming(context) ;

		fire1 = DEFAULT_INTERVAL;
		fire2 = DEFAULT_INTERVAL;
		autoFire = DEFAULT_INTERVAL;
		autoClear = DEFAULT_INTERVAL;

		fire1Peak = PEAK_INTERVAL;
		fire2Peak = PEAK_INTERVAL;
		autoFirePeak = PEAK_INTERVAL;
		autoClearPeak = PEAK_INTERVAL;

		type = 0 ;
		speed = 30 ;
		status= 1;
				
		this.hasPermission = hasPermission ;

		// Fewer than ten entries discards the whole string and keeps the defaults. With exactly
		// ten, index 10 is missing and autoClearPeak keeps its default through parse's catch.
		if (!TextUtils.isEmpty(savedData)) {
			String[] dataStrArr = savedData.split(",") ;
			if (dataStrArr.length >= 10) {
				// Indexes here must match the order in which save builds the string.
				status = parse(dataStrArr, 0, status) ;
				type = parse(dataStrArr, 1, type) ;
				speed= parse(dataStrArr, 2, speed) ;

				fire1 = parse(dataStrArr, 3, fire1) ;
				fire2 = parse(dataStrArr, 4, fire2) ;
				autoFire = parse(dataStrArr, 5, autoFire) ;
				autoClear = parse(dataStrArr, 6, autoClear) ;

				fire1Peak = parse(dataStrArr, 7, fire1Peak);
				fire2Peak = parse(dataStrArr, 8, fire2Peak);
				autoFirePeak = parse(dataStrArr, 9, autoFirePeak);
				autoClearPeak = parse(dataStrArr, 10, autoClearPeak);
			}
		}		
	}

	/**
	 * Joins status, type, speed, then the four normal and four peak timings; with permission off
	 * nothing is written and no toast appears.
	 */
	public void save() {
		if (hasAdminPermission()) {
			String saveStr ;

			saveStr  = Integer.toString(status) ;
			saveStr += "," + Integer.toString(type);
			saveStr += "," + Integer.toString(speed);

			saveStr += "," + Long.toString(fire1);
			saveStr += "," + Long.toString(fire2);
			saveStr += "," + Long.toString(autoFire);
			saveStr += "," + Long.toString(autoClear);

			saveStr += "," + Long.toString(fire1Peak);
			saveStr += "," + Long.toString(fire2Peak);
			saveStr += "," + Long.toString(autoFirePeak);
			saveStr += "," + Long.toString(autoClearPeak);

			PrefManager.setdeviceHoldFireTiming(activity, saveStr) ;
			AlertUtils.showToast(activity, R.string.msg_save_success) ;
		}
	}
	
	private boolean hasAdminPermission() {
		return hasPermission ;
	}
}
