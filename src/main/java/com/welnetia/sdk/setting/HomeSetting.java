/*
 * Stores a home UI config string and a version number for each menu type in the private
 * preferences file "home_menuV1". Each key is a prefix, "_" and the menu type, so menu type 3 uses
 * "pref_home_ui_section_3" and "pref_home_ui_config_3".
 */
package com.welnetia.sdk.setting;

import android.content.Context;
import android.content.SharedPreferences;

public class HomeSetting {
	static final String pref_home_ui_section = "pref_home_ui_section";
	static final String pref_home_ui_config = "pref_home_ui_config";

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return context.getSharedPreferences("home_menuV1",
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns -1 when no version has been stored for this menu type.
	 */
	public static int getHomeUiVersion(Context context, int menuType) {
		SharedPreferences sp = getDefaultSharedPreferences(context);
		return sp.getInt(pref_home_ui_section + "_"
				+ Integer.toString(menuType), -1);
	}

	public static boolean setHomeUiVersion(Context context, int menuType,
			int version) {
		SharedPreferences sp = getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(pref_home_ui_section + "_" + Integer.toString(menuType),
				version);
		return ed.commit();
	}

	/**
	 * Returns null when no config has been stored.
	 */
	public static String getHomeUiConfig(Context context, int menuType) {
		SharedPreferences sp = getDefaultSharedPreferences(context);
		return sp.getString(pref_home_ui_config + "_"
				+ Integer.toString(menuType), null);
	}

	/**
	 * The version is committed first through its own commit and the config second. Only the config
	 * commit's result is returned, so the version can be saved even when false comes back.
	 */
	public static boolean setHomeUiConfig(Context context, int menuType,
			String config, int version) {
		setHomeUiVersion(context, menuType, version);
		SharedPreferences sp = getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(pref_home_ui_config + "_" + Integer.toString(menuType),
				config);
		return ed.commit();
	}

	/**
	 * Clears every key in the file, including versions and configs for all menu types.
	 */
	public static boolean reset(Context context) {
		SharedPreferences sp = getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sp.edit();
		ed.clear();
		return ed.commit();
	}
}
