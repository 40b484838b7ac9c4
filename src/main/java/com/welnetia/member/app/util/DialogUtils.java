/*
 * Static helpers that build a common dialog, show it in the same call and return it, so the caller
 * can dismiss it later. Alerts come from AlertDialog.Builder. Confirmation dialogs pass only the
 * positive button to a caller listener, and their cancel buttons do nothing beyond the default
 * dismiss after a click.
 */
package com.welnetia.member.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import androidx.fragment.app.FragmentActivity;

import com.welnetia.member.R;
import com.welnetia.member.app.dialog.DatePickerFragment;

public final class DialogUtils {
    private DialogUtils() {
        // utility class
    }

    /**
     * itemsResId names an array resource. Tapping an item calls onClickListener with that item's
     * index, and the dialog closes after the tap.
     */
    public static Dialog showSingleChoiseListDialog(final Context context, final String title, final int itemsResId, final
    DialogInterface.OnClickListener onClickListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setItems(itemsResId, onClickListener);
        final Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * The four-argument ProgressDialog.show creates a non-cancelable dialog. The setCancelable
     * call that follows decides whether back or an outside touch can dismiss it.
     */
    public static ProgressDialog showWaitingProgress(final Context context, final boolean isCancelable) {
        final ProgressDialog progressDialog = ProgressDialog.show(context, "",
                context.getString(R.string.dialog_msg_please_wait), false);
        progressDialog.setCancelable(isCancelable);
        return progressDialog;
    }

    /**
     * Same as showWaitingProgress, but with a caller-supplied title and message in place of the
     * empty title and please-wait text.
     */
    public static ProgressDialog showProgressDialog(final Context context, String title, String msg, final boolean isCancelable) {
        final ProgressDialog progressDialog = ProgressDialog.show(context, title,
                msg, false);
        progressDialog.setCancelable(isCancelable);
        return progressDialog;
    }

    /**
     * Adds the picker through the support fragment manager under the tag datePicker. Each call
     * adds another fragment under that same tag.
     */
    public static DatePickerFragment showDatePicker(final FragmentActivity activity, final DatePickerDialog.OnDateSetListener onDateSetListener) {
        final DatePickerFragment dialogFragment = new DatePickerFragment();
        dialogFragment.setOnDateSetListener(onDateSetListener);
        dialogFragment.show(activity.getSupportFragmentManager(), "datePicker");
        return dialogFragment;
    }

    /**
     * Same as the overload above, but it presets year, month and day on the fragment before
     * showing it.
     */
    public static DatePickerFragment showDatePicker(final FragmentActivity activity, int year, int month, int day, final DatePickerDialog.OnDateSetListener onDateSetListener) {
        final DatePickerFragment dialogFragment = new DatePickerFragment();
        dialogFragment.setDate(year, month, day);
        dialogFragment.setOnDateSetListener(onDateSetListener);
        dialogFragment.show(activity.getSupportFragmentManager(), "datePicker");
        return dialogFragment;
    }

    public static AlertDialog showEnableLocation(final Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.dialog_title_location_services_disable);
        alertDialogBuilder.setMessage(context.getResources().getString(R.string.dialog_msg_location_services_disable));
        alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.enable),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int whichButton) {
                        // Opens the system location settings screen; this overload gets no result
                        // back when the user returns.
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(myIntent);
                    }
                });
        // The listener is empty, so Cancel only dismisses the dialog.
        alertDialogBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = alertDialogBuilder.show();
        return alert;
    }

    /**
     * The Activity overload uses startActivityForResult, so the activity's onActivityResult
     * receives requestCode after the user leaves the location settings screen.
     */
    public static AlertDialog showEnableLocation(final Activity context, final int requestCode) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.dialog_title_location_services_disable);
        alertDialogBuilder.setMessage(context.getResources().getString(R.string.dialog_msg_location_services_disable));
        alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.enable),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int whichButton) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivityForResult(myIntent, requestCode);
                    }
                });
        alertDialogBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = alertDialogBuilder.show();
        return alert;
    }

    /**
     * The Delete button passes the dialog and button id to deleteListener. If deleteListener is
     * null, the tap only closes the dialog.
     */
    public static AlertDialog showDeleteMember(final Activity context, final int requestCode,
                                               final DialogInterface.OnClickListener deleteListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.dialog_title_delete_member);
        alertDialogBuilder.setMessage(context.getResources().getString(R.string.dialog_msg_delete_confirmation));
        alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.action_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int whichButton) {
                        if (deleteListener != null) {
                            deleteListener.onClick(alertDialog, whichButton);
                        }
                    }
                });
        alertDialogBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = alertDialogBuilder.show();
        return alert;
    }

    /**
     * Same flow as showDeleteMember, with the credit-specific title and confirmation message.
     */
    public static AlertDialog showDeleteCredit(final Activity context, final int requestCode,
                                               final DialogInterface.OnClickListener deleteListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.dialog_title_delete_credit);
        alertDialogBuilder.setMessage(context.getResources().getString(R.string.dialog_msg_delete_credit_confirmation));
        alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.action_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int whichButton) {
                        if (deleteListener != null) {
                            deleteListener.onClick(alertDialog, whichButton);
                        }
                    }
                });
        alertDialogBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // Builder.show creates and displays the dialog in one step; the returned instance is the
        // one already on screen.
        AlertDialog alert = alertDialogBuilder.show();
        return alert;
    }
}
