/*
 * Callback that receives the payment note text after a successful save.
 */
package com.peldetia.android.cafe.paymentNoteView;

public interface PaymentNoteListener {

    void onSuccess(String result);
}
