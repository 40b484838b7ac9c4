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
     * Applies a typed tip to the order; an empty field, or text that is no number, leaves the
     * existing tip unchanged.
     */
    public void onClick(DialogInterface dialog, int id) {
        String tip = this.etTips.getText().toString();
        if (!TextUtils.isEmpty(tip)) {
            // The device's decimal separator is taken; text that is no number leaves the tip
            // unchanged, as an empty field does.
            double tips;
            try {
                tips = DishManager.getInstance().parseDouble(tip);
            } catch (NumberFormatException e) {
                return;
            }
            // The tip is stored after rounding through the order's currency format.
            this.order.setPaidTip(DishManager.getInstance().getPriceFormatted(this.order.getFormatterCurrency(), tips));
            DishManager.getInstance().notifyPaymentObserver(null);
        }
    }
}
