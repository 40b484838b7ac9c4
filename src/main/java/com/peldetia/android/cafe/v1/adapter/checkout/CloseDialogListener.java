/*
 * Dialog button handler that does nothing, so the click only closes the dialog.
 */
package com.peldetia.android.cafe.v1.adapter.checkout;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener {
    CloseDialogListener() {
    }

    public void onClick(DialogInterface dialog, int id) {
    }
}
