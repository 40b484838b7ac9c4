/*
 * Order printer setting stored under "pref_order" plus the position. Position 1 adds no suffix, so
 * position 2 uses "pref_order2".
 */
package com.welnetia.sdk.setting;

import android.content.Context;

public class OrderNetworkPrinter extends PrinterSetting {
	static final String pref_order_prefix = "pref_order";
	String append = "";
	
	public OrderNetworkPrinter(Context context, int pos) {
		super(context);
		if (pos==1) append = "";
		else append = Integer.toString(pos);
	}

	
	@Override
	public String getPrefNamePrefix() {
		return pref_order_prefix+append;
	}
	
}
