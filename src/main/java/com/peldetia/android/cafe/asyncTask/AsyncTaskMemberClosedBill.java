/*
 * Runs the member's closedBill call for an order on a background thread, showing a progress dialog
 * unless isbackground is set. A null return means success and triggers notifySuccess; any other
 * string is taken as error text, logged through DishManager.eventError and reported with
 * notifyFailure. doWork makes the same call on the caller's thread, with no dialog and no
 * callback.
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

public class AsyncTaskMemberClosedBill extends AsyncTask<String, String, String> {

    public static final String TAG = "AsyncTaskMemberClosedBill";
    DishManager manager;
    private Activity context;
    AbstractJSONMember member;
    Order order;
    OnCompleteListener onCompleteListener;
    boolean isbackground;
    private Dialog progress;

    public AsyncTaskMemberClosedBill(Activity context, AbstractJSONMember member, DishManager manager, Order order, OnCompleteListener onCompleteListener, boolean isbackground) {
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
        return this.member.closedBill(this.manager, this.order);
    }

    /**
     * Returns the closedBill result as is, null on success or error text otherwise, leaving the
     * caller to act on it.
     */
    public String doWork() {
        return this.member.closedBill(this.manager, this.order);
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
