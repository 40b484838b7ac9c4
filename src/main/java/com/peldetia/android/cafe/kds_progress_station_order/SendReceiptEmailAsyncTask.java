/*
 * Sends a receipt email on a background thread behind a non-cancelable progress dialog, then
 * reports the outcome by toast and to an optional listener. onPreExecute shows the dialog,
 * doInBackground waits if asked and calls sendReceiptEmail, and onPostExecute dismisses the dialog
 * and picks a branch from the returned flag.
 */
package com.peldetia.android.cafe.kds_progress_station_order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.cloud.Email;

public class SendReceiptEmailAsyncTask extends AsyncTask<Integer, Integer, Boolean> {
    private static final String TAG = "SendReceiptEmail";
    ProgressDialog progressDialog = null;
    Activity activity;
    String email, subject, body;
    OnCompleteListener listener;

    public SendReceiptEmailAsyncTask(Activity activity, OnCompleteListener listener, String email, String subject, String body) {
        super();
        this.activity = activity;
        this.email = email;
        this.subject = subject;
        this.body = body;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
        }
        progressDialog.setMessage(activity.getString(R.string.msg_sending_email));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Integer... integers) {
        try {
            // The first execute argument is a delay in milliseconds and must be present; zero or
            // less sends at once, and an interrupted wait returns false without sending.
            if (integers[0] > 0) {
                Thread.sleep(integers[0]);
            }

            return sendReceiptEmail();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // False from an interrupted wait or from a failed send both land here, so the listener
        // cannot tell them apart.
        if (result == false) {
            Toast.makeText(activity, activity.getString(R.string.err_msg_failed_to_send_email_receipt), Toast.LENGTH_SHORT).show();
            if (listener != null) {
                listener.notifyFailure();
            }
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.msg_sending_mail_success), Toast.LENGTH_SHORT).show();
            if (listener != null) {
                listener.notifySuccess();
            }
        }
    }

    public boolean sendReceiptEmail() {
        boolean success = false;
        try {
            // Newlines become HTML breaks so a plain-text body keeps its lines, e.g.
            // "Total\nThanks" is sent as "Total<br/>Thanks"; any exception is logged through
            // DishManager and leaves the result false.
            success = Email.postData(email, subject, body.toString().replace("\n", "<br/>"), "noreply@sender.example");
        } catch (Exception e) {
            DishManager.eventError(TAG, "Failed to send email receipt " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }

        return success;
    }
}
