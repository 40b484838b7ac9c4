package com.peldetia.android.cafe.quickOrderCustomize.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.peldetia.android.R;

/**
 * Shared confirmation dialogs of the quick-order customization screens.
 */
public class CommanAlertDialogUtils {

    public interface onButtonClickListener {
        void onClickYes();

        void onClickNo();
    }

    /**
     * Asks to confirm a delete with the given message. Yes and No close the dialog and report to
     * the listener; back or a touch outside only closes it.
     */
    public static AlertDialog ShowDeleteAlertDialog(Activity activity, String message, final onButtonClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClickYes();
                }
            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClickNo();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
