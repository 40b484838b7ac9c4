/*
 * Callbacks of the payment note dialog and its row adapter.
 */
package com.peldetia.android.cafe.paymentNoteView;

import android.view.View;

import java.util.List;

public class Listener {

    /**
     * Receives the whole option list when OK is pressed in the add-key dialog.
     */
    public interface PaymentInfoAddListener {
        void onPositiveClick(List<PaymentKeyManger> selectedKey);
    }

    /**
     * Receives the clicked delete view, whose tag is the row's PaymentKeyManger.
     */
    public interface PaymentInfoDeleteListener {
        void onDelete(View view);
    }
}
