package com.peldetia.android.cafe.v1.adapter.checkout;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;

class ApplyTipListener implements DialogInterface.OnClickListener {
    final EditText etTips;
    final Order order;

    ApplyTipListener(EditText editText, Order order) {
        this.etTips = editText;
        this.order = order;
    }

    /**
     * Applies a typed tip to the order; an empty field leaves the existing tip unchanged.
     */
    public void onClick(DialogInterface dialog, int id) {
        String tip = this.etTips.getText().toString();
        if (!TextUtils.isEmpty(tip)) {
            // Non-numeric text throws NumberFormatException here, before the order is touched.
            double tips = Double.parseDouble(tip);
            // The tip is stored after rounding through the order's currency format.
            this.order.setPaidTip(DishManager.getInstance().getPriceFormatted(this.order.getFormatterCurrency(), tips));
            DishManager.getInstance().notifyPaymentObserver(null);
        }
    }
}
