/*
 * Declares two static methods that take a context, a DishManager and exception text; both bodies
 * are empty, so a call returns without doing anything.
 */
package com.welnetia.sdk.helper;

import android.content.Context;

import com.welnetia.sdk.DishManager;

public class DropBoxEmail {
	public static void sendEmailDropBoxError(Context context, DishManager dishManager, String exInfo) {

	}
	
	public static void sendEmailDropBoxAutoBackupError(Context context, DishManager dishManager, String exInfo) {

	}
}
