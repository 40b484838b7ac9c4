/*
 * Keeps the current user and login level, and drops the login when the screen stays off too long.
 * The constructor registers for screen-off and screen-on broadcasts straight away, so destroy must
 * be called to unregister. setLoginLevel is the single place that changes the user, and it
 * notifies DishManager's user observers. The screen-off timestamp is static, so every instance
 * shares it.
 */
package com.welnetia.sdk.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

public class UserLogin extends BroadcastReceiver {
	/**
	 * Zero means no pending screen-off. It is set on the first off broadcast and reset on each on
	 * broadcast.
	 */
	public static long screenOffTimeStamp = 0;
	public static final long SCREEN_OFF_INTERVAL = 3000;
	
	public enum Level {
		NONE, NORMAL, NORMAL_PROGRESS, NORMAL_CASHIER, ADMIN, SUPER_ADMIN, MASTER, 
		AUTO, NORMAL_INVENTORY, EDIT_MENU
	};
	public enum Access {NORMAL, PROGRESS, CASHIER, INVENTORY, MENU}; 
	
	private User user;
	private Level loginLevel = Level.NONE;
	private static String TAG = "UserManager";
	
	DishManager manager;
	private IntentFilter intentFilter = null;
	private Context context;
	
	public UserLogin(Context c, DishManager dish)
	{
		context  = c;
		manager = dish;
		registerReceiver();
	}
	
	public void destroy()
	{
		unregisterReceiver();
	}
	
	public void setLoginLevel(User u, Level level) {
		// AUTO derives the level from the user: null gives NONE, an admin gives ADMIN, and any
		// other user gives NORMAL.
		if ( level == Level.AUTO) {
			if ( u == null )
				loginLevel = Level.NONE;
			else if ( u.isAdmin())
				loginLevel = Level.ADMIN;
			else
				loginLevel = Level.NORMAL;
		}
		else 
			loginLevel = level;
		
		User before = user;
		user = u;
		
		// Observers hear a logout only when someone was logged in before, but they hear every
		// login, including the same user again.
		if ( user == null ) {
			if ( before != null ) {
				DishManager.eventInfo(TAG, "User [" + before.getUserName() + "] has Logout.");
				manager.notifyUserObserver(null);
			}
		} else {
			manager.notifyUserObserver(null);
			DishManager.eventInfo(TAG, "User [" + user.getUserName() + "] has login.");
		}
	}

	public Level getLoginLevel() {
		return loginLevel;
	}
		
	public User getUser() {
		return user;
	}
	
	private void registerReceiver() {
		if (intentFilter == null) {
	        intentFilter = new IntentFilter();
			
	        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
	        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			context.registerReceiver(this, intentFilter);
		}
	}
	
	private void unregisterReceiver() {
		try {
			// A null filter marks the receiver as unregistered, so a second destroy does nothing.
			// Errors from unregistering are ignored.
			if (intentFilter != null) {
				context.unregisterReceiver(this);
				intentFilter = null;
			}
		} catch (Exception e) { }
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		Log.i(TAG, "Received broadcast intent:" + action);
		if (action.compareTo(Intent.ACTION_SCREEN_OFF) == 0) {
			if ( screenOffTimeStamp == 0 )
				screenOffTimeStamp = System.currentTimeMillis();
		} else if (action.compareTo(Intent.ACTION_SCREEN_ON) == 0) {
			// Example: off at 10000 ms and on at 14000 ms gives 4000 > 3000, so the login is
			// cleared when the auto-clear preference is set. An off period of 3000 ms or less
			// keeps it.
			if ( screenOffTimeStamp > 0 && (System.currentTimeMillis() - screenOffTimeStamp) > SCREEN_OFF_INTERVAL) {
				if (PrefManager.getAutoClearPassword(context))
					setLoginLevel(null, Level.NONE);
			}
			screenOffTimeStamp = 0;
		}
	}
}
