/*
 * Temporary printer setting kept under "pref_temp". Its column width and address fall back to
 * defaults when the default shared preferences hold no IP entry.
 */
package com.welnetia.sdk.setting;

import android.content.Context;
import android.preference.PreferenceManager;

public class TempNetworkPrinter extends PrinterSetting {
	static final String pref_temp_network_prefix = "pref_temp";
	
	public TempNetworkPrinter(Context context) {
		super(context);
	}
	
	@Override
	public int getCol() {
		if (PreferenceManager.getDefaultSharedPreferences(c).contains(getPrefNameIP()))
			return super.getCol();
		else
			return 576;
	}
	
	@Override
	public String getAddess(){
		return PreferenceManager.getDefaultSharedPreferences(c).getString(getPrefNameIP(),"share");
	}
	
	@Override
	public String getPrefNamePrefix() {
		return pref_temp_network_prefix;
	}
	
}
