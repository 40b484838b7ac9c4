/*
 * Runs the member's reopenedBill call for an order on a background thread, showing a progress
 * dialog unless isbackground is set. A null return means success and triggers notifySuccess; any
 * other string is logged through DishManager.eventError and reported with notifyFailure. Unlike
 * the closed-bill task, it has no synchronous entry point.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.data.AbstractJSONMember;
import com.welnetia.sdk.data.Order;

public class AsyncTaskMemberRefundBill extends AsyncTask<String, String, String> {

    public static final String TAG = "AsyncTaskMemberRefundBill";
    DishManager manager;
    private Activity context;
    AbstractJSONMember member;
    Order order;
    OnCompleteListener onCompleteListener;
    boolean isbackground;
    private Dialog progress;

    public AsyncTaskMemberRefundBill(Activity context, AbstractJSONMember member, DishManager manager, Order order, OnCompleteListener onCompleteListener, boolean isbackground) {
        this.context = context;
        this.member = member;
        this.manager = manager;
        this.order = order;
        this.onCompleteListener = onCompleteListener;
        this.isbackground = isbackground;
        this.progress = null;
    }

    @Override
    protected void onPreExecute() {
        if (!this.isbackground) {
            progress = ProgressDialog.show(context, null, context.getString(R.string.progress_member_data), true, false);
            progress.show();
        }
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // Null means success; any other value is treated as error text in onPostExecute.
        return this.member.reopenedBill(this.manager, this.order);
    }

    @Override
    protected void onPostExecute(String result) {
        // Dismissal errors are swallowed so the listener still runs.
        dissmissProgress();
        // Without a listener the result is dropped and the error is not logged.
        if (onCompleteListener != null) {
            if (result == null) {
                onCompleteListener.notifySuccess();
            } else {
                DishManager.eventError(TAG, TAG + " has encountered: " + result);
                onCompleteListener.notifyFailure();
            }
        }
        super.onPostExecute(result);
    }

    private void dissmissProgress() {
        try {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        } catch (Exception e) {
        }
    }
}
