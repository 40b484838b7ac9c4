/*
 * Generates a receipt link off the main thread while a non-cancelable progress dialog is shown.
 * The background step first sleeps for the delay passed to execute, if any, then calls
 * SMSManager.generateReceiptLink for the stored order. Back on the main thread the dialog is
 * dismissed, the receipt print type preference is reset to -1, and the listener hears of success
 * with the link or of failure.
 */
package com.peldetia.android.cafe.kds_progress_station_order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.manager.SMSManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.setting.PrefManager;

public class GenerateReceiptLinkAsyncTask extends AsyncTask<Integer, Integer, String> {

    Activity activity;
    DishManager manager;
    Order order;
    GenerateReceiptLinkAsyncTask.onCompleteListener onCompleteListener;

    ProgressDialog progressDialog = null;

    /**
     * Outcome callback, invoked on the main thread from onPostExecute.
     */
    public interface onCompleteListener {
        void notifySucess(String receiptLink);

        void notifyFailure();

    }

    public GenerateReceiptLinkAsyncTask(Activity activity, DishManager manager, Order order, onCompleteListener onCompleteListener) {
        this.activity = activity;
        this.manager = manager;
        this.order = order;
        this.onCompleteListener = onCompleteListener;
    }

    @Override
    protected String doInBackground(Integer... integers) {
        try {
            // The first argument is a delay in milliseconds; zero or a negative value skips the
            // sleep, and execute must pass at least one value.
            if (integers[0] > 0) {
                Thread.sleep(integers[0]);
            }
            return SMSManager.generateReceiptLink(this.activity, this.manager, order);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Reuses the dialog if this task object already created one.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
        }
        progressDialog.setMessage(activity.getString(R.string.message_generating_the_link));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The reset happens whatever the outcome, before the listener is called.
        PrefManager.setReceiptPrintType(activity, -1);
        // A null or empty link shows a toast and calls notifyFailure; otherwise the listener
        // hears about success.
        if(TextUtils.isEmpty(s)){
            Toast.makeText(activity, activity.getResources().getString(R.string.err_msg_gererating_the_link_failed), Toast.LENGTH_SHORT).show();
            if (onCompleteListener != null) {
                onCompleteListener.notifyFailure();
            }
        }else {
            if (onCompleteListener != null) {
                onCompleteListener.notifySucess(s);
            }
        }
    }
}
