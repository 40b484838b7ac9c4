/*
 * Callback for the positive, negative and neutral buttons of an alert dialog.
 */
package com.welnetia.sdk.asyncTask;

public interface OnAlertDialogClickListener {
    void onClickPositiveButton(Object obj);

    void onClickNegativeButton(Object obj);

    void onClickNeutralButton(Object obj);
}
