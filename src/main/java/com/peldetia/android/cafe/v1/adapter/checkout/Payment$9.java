package com.peldetia.android.cafe.v1.adapter.checkout;

import android.content.DialogInterface;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;

class Payment$9 implements DialogInterface.OnClickListener {
    final /* synthetic */ Order val$order;

    Payment$9(Order order) {
        this.val$order = order;
    }

    /**
     * Resets the tip to zero; observers are only notified when the tip actually changes.
     */
    public void onClick(DialogInterface dialog, int id) {
        if (this.val$order.getPaidTip() != 0.0d) {
            this.val$order.setPaidTip(0.0d);
            DishManager.getInstance().notifyPaymentObserver(null);
        }
    }
}
