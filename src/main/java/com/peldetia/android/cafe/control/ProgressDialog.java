package com.peldetia.android.cafe.control;

/**
 * The app's loading dialog under the name the cafe screens import: Show(Activity, String) and
 * hide() are those of com.selverex.utils.ProgressDialog, which keeps the one shared dialog.
 */
public class ProgressDialog extends com.selverex.utils.ProgressDialog {
}
