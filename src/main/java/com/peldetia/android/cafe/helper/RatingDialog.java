/*
 * Decides whether to show a rate-the-app prompt and shows it, tracking a prompt date in the
 * "apprater" preferences file. app_launched does nothing for clients, nothing unless
 * MyPlan.isPlanExpired returns true for the 14-day value, and nothing if "dontshowagain" is set.
 * Otherwise it records a first-launch time on the first call and shows the dialog once 14 days
 * have passed since the stored time. The dialog's buttons move that stored time forward, which
 * spaces out repeat prompts.
 */
package com.peldetia.android.cafe.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.setting.PrefManager;

/**
 * Display a rating dialog once "x" days have passed since the stored launch date
 */
public class RatingDialog {
	
	private final static String APP_TITLE = "WelneTia";
	private final static String APP_PNAME = "com.peldetia.android";
	
	/**
	 * 14 days is 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms, which still fits in an int, so the
	 * int products below do not overflow.
	 */
	private final static int DAYS_UNTIL_PROMPT = 14;//Min number of days
	
	/**
	 * Clears every key in "apprater", including the stored date and "dontshowagain", so the next
	 * app_launched starts the count again. Returns false if anything throws.
	 */
	public static boolean reset(Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			if(ed!=null) {
				ed.clear();
				ed.commit();
				return true;
			}
		} catch (Exception e) {
			;
		}
		return false;
	}
	public static Dialog app_launched(final Context context) {
		if (PrefManager.isClient())
			return null;

		if (!MyPlan.isPlanExpired(context, DAYS_UNTIL_PROMPT))
			return null;

		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) { return null ; }
		
		SharedPreferences.Editor ed = prefs.edit();
		
		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// 0 means no date has been stored yet, so the first qualifying call only records the
		// current time and returns null.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			ed.putLong("date_firstlaunch", date_firstLaunch);
			ed.commit();
		}
		
		// Wait at least n days before opening
		if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
		{
			// Example: with the date stored on day 0, a call on day 13 returns null, and a call on
			// day 14 or later builds and shows the dialog.
			return showRateDialog(context);			
		}
		return null;
	}
	
	public static Dialog showRateDialog(final Context mContext) {
		final AlertDialog.Builder		builder = new AlertDialog.Builder(mContext);
		
		builder.setTitle("Rate " + APP_TITLE);
		builder.setMessage("If you enjoy using " + APP_TITLE + ", please take a moment to rate it. Thanks for your support!"); 
		builder.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			try
			{
				// Open the Market App
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
				
				SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();
				// Storing now + 14 days makes the next prompt wait 28 days in all, because the
				// check in app_launched adds another 14 days to the stored value.
				if(ed!=null) {
					//again, days until prompt
					ed.putLong("date_firstlaunch", System.currentTimeMillis() + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)); 
					ed.commit();
				}
			}
				catch (ActivityNotFoundException e) {

							// If the Market App is NOT installed, open the web version
							mContext.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=" + APP_PNAME)));

							SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
							SharedPreferences.Editor ed = prefs.edit();
							// This gives the same 28-day spacing as when the store app opens.
							if (ed != null) {
								//again, days until prompt
								ed.putLong("date_firstlaunch", System.currentTimeMillis() + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000));
								ed.commit();
							}
			}
			
			dialog.dismiss();
		}
		});
		
		builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			if(ed!=null) {
				// Later stores just the current time, so the prompt returns after 14 days.
				ed.putLong("date_firstlaunch", System.currentTimeMillis());
				ed.commit();
			}
			dialog.dismiss();
		}
		});
		
		// Dismissing the dialog without a button changes nothing stored, so the next qualifying
		// launch prompts again.
		final Dialog			d = builder.create();
		
		// The dialog is shown here as well as returned, so callers get one that is already on
		// screen.
		d.show();
		
		return d;
	}
}
