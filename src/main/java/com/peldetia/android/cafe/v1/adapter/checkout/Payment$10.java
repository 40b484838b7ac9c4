package com.peldetia.android.cafe.v1.adapter.checkout;

import android.content.DialogInterface;

/**
 * Dialog button handler that does nothing; the dialog simply closes.
 */
class Payment$10 implements DialogInterface.OnClickListener {
    Payment$10() {
    }

    public void onClick(DialogInterface dialog, int id) {
    }
}
