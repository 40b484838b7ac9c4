/*
 * Holds one device's hold-and-fire timings in instance fields, loaded from a comma-separated
 * preference and saved back in the same field order. The getters pick the normal or peak set by
 * type. configuration opens a dialog showing the current values and a four-step speed slider, and
 * on OK parses each field, saves and closes. save writes only when the instance was built with
 * permission, but edits from the dialog or the setters stay in the fields either way.
 */
package com.peldetia.android.cafe.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.welnetia.sdk.data.HoldFireSetting;
import com.welnetia.sdk.setting.PrefManager;

public class HoldFireDialog extends HoldFireSetting {

	Activity activity;
	Context context;
	
	static final int DEFAULT_INTERVAL = 300;
	static final int PEAK_INTERVAL = 600;
	static final int MIN_INTERVAL = 120;
	
	long fire1;
	long fire2;
	long autoFire;
	long autoClear;
	
	long fire1Peak;
	long fire2Peak;
	long autoFirePeak;
	long autoClearPeak;
	
	public int type;
	public int speed;
	public int status;
	
	boolean hasPermission;
	
	/**
	 * Any failure, whether a missing index or text that is not a number, returns defaultValue.
	 */
	public int parse(String[] ss, int index, int defaultValue) {
		try {
			return Integer.parseInt(ss[index]);
		}
		catch (Exception e) { }
		return defaultValue;
	}
	
	public long parse(String[] ss, int index, long defaultValue) {
		try {
			return Long.parseLong(ss[index]);
		}
		catch (Exception e) { }
		return defaultValue;
	}
	
	// Accepts values of at least MIN_INTERVAL; zero is accepted only when isFiring is false.
	public long parse(EditText e, long old, boolean isFiring) {
		long ret;
		try {
			ret = Long.parseLong(e.getText().toString());
		} catch (Exception ex) {
			return old;
		}
		
		// Read as (!isFiring && ret == 0) || ret >= MIN_INTERVAL: "90" always returns old, and "0"
		// is kept only for an auto field.
		if (!isFiring && ret == 0 || ret >= MIN_INTERVAL)
			return ret;
		return old;
	}
	
	/**
	 * Background colours of the three fire stages: the green, orange and red that the KDS
	 * adapters use.
	 */
	public static int getFire1Colour() {
		return Color.parseColor("#008000");
	}

	public static int getFire2Colour() {
		return Color.parseColor("#FF8C00");
	}

	public static int getFire3Colour() {
		return Color.parseColor("#B22222");
	}

	public long getFire1Time() {
		if (type == 1) return fire1Peak;
		return fire1;
	}
	
	/**
	 * With the defaults this gives 600 normally and 1200 at peak.
	 */
	public long getFire2Time(boolean withFire1) {
		if (!withFire1) {
			if (type == 1) return fire2Peak;
			return fire2;
		}
		
		if (type == 1)
			return fire2Peak + fire1Peak;
		return fire2 + fire1;
	}
	
	public long getAutoFireTime() {
		if (type == 1) return autoFirePeak;
		return autoFire;
	}

	public long getAutoClearTime() {
		if (type == 1) return autoClearPeak;
		return autoClear;
	}
	
	/**
	 * Only whole minutes are shown from 60 up: 150 gives "02 min", 45 gives "45 sec".
	 */
	public String secondsToString(long sec) {
		long min = sec / 60;
		
		long total = sec - min * 60;
		if (min > 0)
			return placeZeroIfNeede(min) + " min";
		return placeZeroIfNeede(total) + " sec";
	}
	
	private String placeZeroIfNeede(long number) {
		return (number >= 10) ? Long.toString(number) : String.format("0%s", Long.toString(number));
	}

	/**
	 * Both setters change the field before save, so without permission the value is kept in memory
	 * but not stored.
	 */
	public void setType(int type) {
		this.type = type;
		save();
	}
	
	public void setStatus(int status) {
		this.status = status;
		save();
	}
	
	public HoldFireDialog(Activity activity, Context context, boolean hasPermission) {
		super(activity, context, hasPermission);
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
		// With exactly ten fields, index 10 is out of range and autoClearPeak keeps its default.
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
	
	/**
	 * Builds, shows and returns the dialog; nothing changes until OK is pressed, so Cancel leaves
	 * every field as it was.
	 */
	public Dialog configuration() {
		AlertDialog.Builder alertDialog= new AlertDialog.Builder(activity);
		
		final View view = activity.getLayoutInflater().inflate(R.layout.dialog_hold_fire_timing, null);
		alertDialog.setView(view);
		alertDialog.setTitle(R.string.dialog_time_interval);
		
		final SeekBar mspeed = (SeekBar) view.findViewById(R.id.seekBarCheckSpeed);
		final TextView mspeedInfo = (TextView) view.findViewById(R.id.textViewSpeedInfo);
		final EditText mfire1 = (EditText) view.findViewById(R.id.editTextFire1);
		final EditText mfire2 = (EditText) view.findViewById(R.id.editTextFire2);
		
		final EditText mautoFire = (EditText) view.findViewById(R.id.editTextAutoFire);
		final EditText mautoClear = (EditText) view.findViewById(R.id.editTextAutoClear);

		final EditText mfire1Peak = (EditText) view.findViewById(R.id.editTextFire1Peak);
		final EditText mfire2Peak = (EditText) view.findViewById(R.id.editTextFire2Peak);
		
		final EditText mautoFirePeak = (EditText) view.findViewById(R.id.editTextAutoFirePeak);
		final EditText mautoClearPeak = (EditText) view.findViewById(R.id.editTextAutoClearPeak);

		mfire1.setText(Long.toString(fire1));
		mfire2.setText(Long.toString(fire2));
		mautoFire.setText(Long.toString(autoFire));
		mautoClear.setText(Long.toString(autoClear));
		
		mfire1Peak.setText(Long.toString(fire1Peak));
		mfire2Peak.setText(Long.toString(fire2Peak));
		mautoFirePeak.setText(Long.toString(autoFirePeak));
		mautoClearPeak.setText(Long.toString(autoClearPeak));
		
		// The listener is attached before setProgress below so that setting the starting position
		// can also update the label; progress 3 and above share the last label.
		mspeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar arg0) {
			}

			public void onStartTrackingTouch(SeekBar arg0) {
			}

			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				switch(arg1) {
					case 0:
						mspeedInfo.setText(R.string.speed_0);
						break;
					case 1:
						mspeedInfo.setText(R.string.speed_1);
						break;
					case 2:
						mspeedInfo.setText(R.string.speed_2);
						break;
					default:
						mspeedInfo.setText(R.string.speed_3);
						break;
				}
			}
		});

		// Up to 20 maps to step 3, up to 30 to step 2, up to 45 to step 1, anything higher to step
		// 0.
		if (speed <= 20)
			mspeed.setProgress(3);
		else if (speed <= 30)
			mspeed.setProgress(2);
		else if (speed <= 45)
			mspeed.setProgress(1);
		else
			mspeed.setProgress(0);
			
		alertDialog.setPositiveButton(activity.getText(R.string.button_ok),
			new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The inverse mapping snaps speed to 60, 45, 30 or 20, so a stored 25 shows as
				// step 2 and is saved as 30.
				switch(mspeed.getProgress()) {
					case 0: speed = 60; break;
					case 1: speed = 45; break;
					case 2: speed = 30; break;
					default: speed = 20; break;
				}

				// Firing fields refuse zero while auto fields accept it; a refused or unreadable
				// entry silently keeps its previous value.
				fire1 = parse(mfire1, fire1, true);
				fire2 = parse(mfire2, fire2, true);
				autoFire = parse(mautoFire, autoFire, false);
				autoClear = parse(mautoClear, autoClear, false);

				fire1Peak = parse(mfire1Peak, fire1Peak, true);
				fire2Peak = parse(mfire2Peak, fire2Peak, true);
				autoFirePeak = parse(mautoFirePeak, autoFirePeak, false);
				autoClearPeak = parse(mautoClearPeak, autoClearPeak, false);
				
				// save runs after every field is updated so the stored string holds the whole
				// edit; without permission it writes nothing and shows no toast.
				save();
				dialog.dismiss();
			}
		});

		alertDialog.setNegativeButton(activity.getText(R.string.button_cancel),
			new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		final AlertDialog ad = alertDialog.create();
		ad.show();
		return ad;
	}
	
	
	public boolean save() {
		if (!hasAdminPermission())
			return false;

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
		
		boolean saved = PrefManager.setdeviceHoldFireTiming(activity, value);
		
		AlertUtils.showToast(activity, R.string.msg_save_success);
		return saved;
	}
	
	private boolean hasAdminPermission() {
		return hasPermission;		
	}
}
