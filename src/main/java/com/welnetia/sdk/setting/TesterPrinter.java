/*
 * Test printer setting kept under "pref_test" whose font type can be overridden in memory, without
 * touching stored preferences.
 */
package com.welnetia.sdk.setting;

import android.content.Context;

public class TesterPrinter extends PrinterSetting {
	static final String pref_test_prefix = "pref_test";
	public static int FONT_DEFAULT = -1;
	public static int FONT_SMALL = 0;
	public static int FONT_NORMAL = 1;
	public static int FONT_LARGE = 2;
	public static int FONT_EXTRA = 3;
	/**
	 * Any negative value, including FONT_DEFAULT, means no override, so getFontType returns the
	 * stored setting.
	 */
	int size = -1;
	
	public TesterPrinter(Context context) {
		super(context);
	}
	public TesterPrinter(Context context, int type, String brand, int port, int col) {
		super(context,type,brand,port,col);
	}
	
	@Override
	public int getFontType() {
		return (size<0)?super.getFontType():size;
	}
	
	public void setFontType(int type) {
		size = type;
	}
	
	@Override
	public String getPrefNamePrefix() {
		return pref_test_prefix;
	}
	
}
