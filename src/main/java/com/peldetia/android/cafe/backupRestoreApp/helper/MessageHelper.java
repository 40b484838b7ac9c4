/*
 * Shows a short toast with the given text in the given context.
 */
package com.peldetia.android.cafe.backupRestoreApp.helper;

import android.content.Context;
import android.widget.Toast;

public class MessageHelper {
    public static void showMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
