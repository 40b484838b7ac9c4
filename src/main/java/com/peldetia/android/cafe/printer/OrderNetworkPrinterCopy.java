/*
 * Printer settings whose preference keys are namespaced per order copy, so each copy number keeps
 * its own stored printer configuration.
 */
package com.peldetia.android.cafe.printer;

import android.content.Context;

import com.welnetia.sdk.setting.PrinterSetting;

public class OrderNetworkPrinterCopy extends PrinterSetting {
    static final String pref_order_prefix = "pref_order_copy";
    String append = "";

    public OrderNetworkPrinterCopy(Context context, int copy) {
        super(context);
        // Copy 1 keeps the bare prefix "pref_order_copy"; copy 2 gives "pref_order_copy2", copy 3
        // "pref_order_copy3".
        if (1 == copy) append = "";
        else append = Integer.toString(copy);
    }

    @Override
    public String getPrefNamePrefix() {
        return pref_order_prefix + append;
    }
}
