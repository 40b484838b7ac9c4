/*
 * Printer setting kept under the "pref_paid" prefix; every other behaviour comes from
 * PrinterSetting.
 */
package com.welnetia.sdk.setting;

import android.content.Context;

public class PaidNetworkPrinter extends PrinterSetting {
	static final String pref_paid_network_prefix = "pref_paid";
	
	public PaidNetworkPrinter(Context context) {
		super(context);
	}

	
	@Override
	public String getPrefNamePrefix() {
		return pref_paid_network_prefix;
	}
}
