/*
 * Holds hold-fire timings in seconds, four normal values and four peak values, plus status, type
 * and speed, stored as one comma-separated preference string. When type is 1 each timing getter
 * returns the peak value; any other type returns the normal one. Changing type or status saves at
 * once, and save writes only when admin permission was granted.
 */
package com.welnetia.sdk.data;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.welnetia.sdk.setting.PrefManager;

public class HoldFireSetting {
	public final static int MIN_INTERVAL = 120; //2min
	public final static int DEFAULT_INTERVAL = 300; //5min
	public final static int PEAK_INTERVAL = 600; //10min

	public long fire1;
	public long fire2;
	public long autoFire;
	public long autoClear;

	public long fire1Peak;
	public long fire2Peak;
	public long autoFirePeak;
	public long autoClearPeak;

	public int type;
	public int speed;
	public int status;
	public Activity activity;
	public Context context;
	public boolean hasPermission;
	
	/**
	 * The int or long overload is chosen by the default's type; a missing index or unparsable text
	 * returns the default.
	 */
	public int parse(String[] array, int index, int defaultValue) {
		try {
			return Integer.parseInt(array[index]);
		} catch (Exception ex) {
			
		}
		
		return defaultValue;
	}

	public long parse(String[] array, int index, long defaultValue) {
		try {
			return Long.parseLong(array[index]);
		} catch (Exception ex) {

		}

		return defaultValue;
	}

	/**
	 * Example: "90" or text that is not a number returns defaultValue; "0" returns 0 only when
	 * requireInterval is false.
	 */
	public long parse(EditText txt, long defaultValue, boolean requireInterval) {
		try {
			long value = Long.parseLong(txt.getText().toString());

			//zero is accepted only when the interval is not required, otherwise at least MIN_INTERVAL seconds
			if ((!requireInterval && value == 0) || value >= MIN_INTERVAL) {
				return value;
			}

			return defaultValue;
		} catch (Exception ex) {
		}

		return defaultValue;
	}

	public long getFire1Time() {
		if (type == 1) {
			return fire1Peak;
		} else {
			return fire1;
		}
	}
	
	/**
	 * The accumulative form adds the first interval, so the defaults give 300 + 300 = 600 normally
	 * and 600 + 600 = 1200 at peak.
	 */
	public long getFire2Time(boolean accumulative) {
		if (accumulative) {
			if (type == 1) {
				return fire2Peak + fire1Peak;
			} else {
				return fire2 + fire1;
			}
		} else {
			if (type == 1) {
				return fire2Peak;
			} else {
				return fire2;
			}
		}
	}
	
	public long getAutoFireTime() {
		if (type == 1) {
			return autoFirePeak;
		} else {
			return autoFire;
		}
	}
	
	public long getAutoClearTime() {
		if (type == 1) {
			return autoClearPeak;
		} else {
			return autoClear;
		}
	}
	
	/**
	 * Shows whole minutes once total reaches 60 and drops the leftover seconds: 125 gives "02
	 * min", 45 gives "45 sec" and 5 gives "05 sec".
	 */
	public String secondsToString(long total) {
        long minutes = total / 60;
        long seconds = total - minutes * 60;

        if (minutes > 0) {
        	return placeZeroIfNeede(minutes) + " min";
        } else {
        	return placeZeroIfNeede(seconds) + " sec";
        }
    }
    
    private String placeZeroIfNeede(long number) {
        return number >= 10 ? Long.toString(number) : String.format("0%s",
                Long.toString(number));
    }

    /**
     * The field changes in memory even when save writes nothing for lack of permission.
     */
    public void setType(int newType) {
    	type = newType;
    	save ();
    }

	public void setStatus(int newStatus) {
		status = newStatus;
		save ();
	}

	public HoldFireSetting(Activity ac, Context context, boolean hasAdminPermission) {
		this.activity = ac;
		this.context = context;
		String str = PrefManager.getDeviceHoldFireTiming(context);
		//default values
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
		hasPermission = hasAdminPermission;
		if (!TextUtils.isEmpty(str)) {
			String[] split = str.split(",");
			// The length check admits ten parts although index 10 is read; with exactly ten parts,
			// that read fails inside parse and autoClearPeak keeps its default.
			if (split.length >= 10) {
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
		}
	}
	
	/**
	 * Writes the eleven values in the order the constructor reads them, so a field moved here must
	 * move there too. Returns false without writing when permission is absent; otherwise it
	 * returns the preference call's result.
	 */
	public boolean save() {
		if (hasAdminPermission()) {
			String str = Integer.toString(status)
					+ "," + Integer.toString(type)
					+ "," + Integer.toString(speed)
					+ "," + Long.toString(fire1) + ","
					+ Long.toString(fire2) + ","
					+ Long.toString(autoFire) + ","
					+ Long.toString(autoClear) + "," 
					+ Long.toString(fire1Peak) + ","
					+ Long.toString(fire2Peak) + ","
					+ Long.toString(autoFirePeak) + ","
					+ Long.toString(autoClearPeak);
			return PrefManager.setdeviceHoldFireTiming(activity, str);
		}
		
		return false;
	}
	
	private boolean hasAdminPermission() {
		return hasPermission;
	}
}
