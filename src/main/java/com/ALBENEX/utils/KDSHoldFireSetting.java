/*
 * Keeps hold-and-fire timings in static fields shared by every caller, loaded from one
 * comma-separated device preference and written back to it. The constructor resets every field to
 * its default and then overwrites it from the stored string, so each new instance replaces the
 * values all other readers see. The static getters pick the normal or the peak set by type, and
 * secondsToString formats a count of seconds for display. setType and setStatus change one field
 * and save at once, and save writes only when the instance was built with permission.
 */
package com.ALBENEX.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.welnetia.sdk.setting.PrefManager;

public class KDSHoldFireSetting {

	Activity activity;
	Context context;
	
	/**
	 * Normal timings start at DEFAULT_INTERVAL and peak timings at PEAK_INTERVAL; MIN_INTERVAL is
	 * the smallest non-zero value the EditText parse accepts.
	 */
	public static final int DEFAULT_INTERVAL = 300;
	public static final int PEAK_INTERVAL = 600;
	public static final int MIN_INTERVAL = 120;
	
	public static long fire1;
	public static long fire2;
	public static long autoFire;
	public static long autoClear;
	
	public static long fire1Peak;
	public static long fire2Peak;
	public static long autoFirePeak;
	public static long autoClearPeak;
	
	static public int type;
	static public int speed;
	static public int status;
	
	boolean hasPermission;
	
	/**
	 * Any failure, such as an index past the end, a null array or text that is not a number,
	 * yields defaultValue, so a short or damaged record keeps its defaults field by field.
	 */
	public static int parse(String[] ss, int index, int defaultValue) {
		try {
			return Integer.parseInt(ss[index]);
		}
		catch (Exception e) { }
		return defaultValue;
	}
	
	public static long parse(String[] ss, int index, long defaultValue) {
		try {
			return Long.parseLong(ss[index]);
		}
		catch (Exception e) { }
		return defaultValue;
	}
	
	// Accepts values of at least MIN_INTERVAL; zero is accepted only when isFiring is false.
	public static long parse(EditText e, long old, boolean isFiring) {
		long ret;
		try {
			ret = Long.parseLong(e.getText().toString());
		} catch (Exception ex) {
			return old;
		}
		
		// By precedence this reads (!isFiring && ret == 0) || ret >= MIN_INTERVAL: with isFiring
		// true, "0" or "90" returns old, while an auto field may take "0"; negative input always
		// returns old.
		if (!isFiring && ret == 0 || ret >= MIN_INTERVAL)
			return ret;
		return old;
	}
	
	/**
	 * type 1 selects the peak set; every other value of type uses the normal set.
	 */
	public static long getFire1Time() {
		if (type == 1) return fire1Peak;
		return fire1;
	}
	
	public static long getFire2Time(boolean withFire1) {
		if (!withFire1) {
			if (type == 1) return fire2Peak;
			return fire2;
		}
		
		// With the defaults the sum is 300 + 300 = 600 normally and 600 + 600 = 1200 at peak.
		if (type == 1)
			return fire2Peak + fire1Peak;
		return fire2 + fire1;
	}
	
	public static long getAutoFireTime() {
		if (type == 1) return autoFirePeak;
		return autoFire;
	}

	public static long getAutoClearTime() {
		if (type == 1) return autoClearPeak;
		return autoClear;
	}
	
	/**
	 * Once sec reaches 60 only whole minutes are shown and the remainder is dropped: 150 gives "02
	 * min", 600 gives "10 min", 45 gives "45 sec".
	 */
	public static String secondsToString(long sec) {
		long min = sec / 60;
		
		long total = sec - min * 60;
		if (min > 0)
			return placeZeroIfNeede(min) + " min";
		return placeZeroIfNeede(total) + " sec";
	}
	
	private static String placeZeroIfNeede(long number) {
		return (number >= 10) ? Long.toString(number) : String.format("0%s", Long.toString(number));
	}

	public void setType(int type) {
		KDSHoldFireSetting.type = type;
		save();
	}
	
	public void setStatus(int status) {
		KDSHoldFireSetting.status = status;
		save();
	}
	
	public KDSHoldFireSetting(Activity activity, Context context, boolean hasPermission) {
		this.activity = activity;
		this.context = context;

		String value = PrefManager.getDeviceHoldFireTiming(context);
		
		fire1 = DEFAULT_INTERVAL;
		fire2 = DEFAULT_INTERVAL;
		autoFire = DEFAULT_INTERVAL;
		autoClear = DEFAULT_INTERVAL;
		
		fire1Peak = PEAK_INTERVAL;
		fire2Peak = PEAK_INTERVAL;
		autoFirePeak = PEAK_INTERVAL;
		autoClearPeak = PEAK_INTERVAL;
		
		type = 0;
		speed = 30;
		status = 1;
		
		this.hasPermission = hasPermission;
		
		if (TextUtils.isEmpty(value))
			return;
		
		String[] split = value.split(",");
		// A record needs at least ten fields; with exactly ten, index 10 is out of range and parse
		// leaves autoClearPeak at its default.
		if (split.length < 10)
			return;
		status = parse(split, 0, status);
		type = parse(split, 1, type);
		speed = parse(split, 2, speed);
		fire1 = parse(split, 3, fire1);
		fire2 = parse(split, 4, fire2);
		autoFire = parse(split, 5, autoFire);
		autoClear = parse(split, 6, autoClear);
		fire1Peak = parse(split, 7, fire1Peak);
		fire2Peak = parse(split, 8, fire2Peak);
		autoFirePeak = parse(split, 9, autoFirePeak);
		autoClearPeak = parse(split, 10, autoClearPeak);
	}

	public void save() {
		if (!hasAdminPermission())
			return;

		// Fields go out in the order the constructor reads them; the defaults give
		// "1,0,30,300,300,300,300,600,600,600,600".
		String value = Integer.toString(status);
		
		value += "," + Integer.toString(type);
		value += "," + Integer.toString(speed);
		
		value += "," + Long.toString(fire1);
		value += "," + Long.toString(fire2);
		value += "," + Long.toString(autoFire);
		value += "," + Long.toString(autoClear);

		value += "," + Long.toString(fire1Peak);
		value += "," + Long.toString(fire2Peak);
		value += "," + Long.toString(autoFirePeak);
		value += "," + Long.toString(autoClearPeak);
		
		PrefManager.setdeviceHoldFireTiming(activity, value);
		
		AlertUtils.showToast(activity, R.string.msg_save_success);
	}
	
	private boolean hasAdminPermission() {
		return hasPermission;		
	}
}
