/*
 * Shows and hides one non-cancelable spinner dialog through a static field, so Show and hide can
 * be called from different places without passing the dialog around.
 */
package com.selverex.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;

import com.peldetia.android.R;
import com.gmail.samehadar.iosdialog.IOSDialog;

public class ProgressDialog {

    /**
     * Holds only the dialog from the latest Show call; hide acts on that one and clears it, so
     * each Show should be paired with a hide.
     */
    private static IOSDialog dialog;

    public static void Show(Activity activity, String text) {
        String contents = text;
        if (TextUtils.isEmpty(contents)) {
            contents = "Loading...";
        }

        dialog = new IOSDialog.Builder(activity)
                .setSpinnerColorRes(R.color.white)
                .setMessageContent(contents)
                .setCancelable(false)
                .setSpinnerClockwise(true)
                .setSpinnerDuration(120)
                .setMessageContentGravity(Gravity.END)
                .build();
        dialog.show();
    }

    public static void hide() {
        if (dialog != null && dialog.isShowing()) {
            // Dismisses the dialog so its window is released from the activity.
            dialog.dismiss();
        }
        dialog = null;
    }
}
