/*
 * Dialog button handler that sets the order's paid tip to zero and notifies the payment observer,
 * but only when the tip is not already zero.
 */
package com.peldetia.android.cafe.v1.adapter.checkout;

import android.content.DialogInterface;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;

class ClearTipListener implements DialogInterface.OnClickListener {
    final Order order;

    ClearTipListener(Order order) {
        this.order = order;
    }

    public void onClick(DialogInterface dialog, int id) {
        if (this.order.getPaidTip() != 0.0d) {
            this.order.setPaidTip(0.0d);
            DishManager.getInstance().notifyPaymentObserver(null);
        }
    }
}
