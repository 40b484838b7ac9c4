package com.peldetia.android.cafe.v1.adapter.checkout;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;

class Payment$8 implements DialogInterface.OnClickListener {
    final /* synthetic */ EditText val$etTips;
    final /* synthetic */ Order val$order;

    Payment$8(EditText editText, Order order) {
        this.val$etTips = editText;
        this.val$order = order;
    }

    /**
     * Applies a typed tip to the order; an empty field leaves the existing tip unchanged.
     */
    public void onClick(DialogInterface dialog, int id) {
        String tip = this.val$etTips.getText().toString();
        if (!TextUtils.isEmpty(tip)) {
            // Non-numeric text throws NumberFormatException here, before the order is touched.
            double tips = Double.parseDouble(tip);
            // The tip is stored after rounding through the order's currency format.
            this.val$order.setPaidTip(DishManager.getInstance().getPriceFormatted(this.val$order.getFormatterCurrency(), tips));
            DishManager.getInstance().notifyPaymentObserver(null);
        }
    }
}
