/*
 * Sends an accept or reject decision for one order to the cloud report manager and to GrabFood off
 * the UI thread, then starts AsyncTaskGrabFoodGetStatus for the same order. The report manager is
 * updated first, and GrabFood is called only if that update does not throw. doInBackground returns
 * outcome text, but onPostExecute never displays it; it dismisses the progress dialog and launches
 * the status check.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Order;

public class AsyncTaskGrabFoodPushStatus extends AsyncTask<Integer, Integer, String> {

    private Activity context;
    private Dialog progress;
    Order order;
    String message;
    /**
     * The same decision is passed to both the report manager and GrabFood.
     */
    boolean accept;
    static final String TAG = "GrabFoodUpdate";
    public AsyncTaskGrabFoodPushStatus(Activity context, Order order, boolean accept, String message) {
        super();
        this.context = context;
        this.order = order;
        this.accept = accept;
        this.message = message;
    }

    protected void onPreExecute() {
        progress=ProgressDialog.show(context,null,context.getString(R.string.checking_grabfood_update),true,false);
        progress.show();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Integer... integers) {
        DishManager dishManager = DishManager.getInstance();
        if(dishManager!=null && dishManager.getGrabFoodManager()!=null) {
            //Try to update
            try {
                // If this throws, GrabFood is never contacted and only the error text is returned.
                dishManager.getCloudManager().getReportManager().updateOrder(order, accept, message);
            } catch (Exception ex) {
                return "Encountered error (" + ex.getClass().getSimpleName() + ") when updating.\n\n" + ex.getMessage();
            }

            return dishManager.getGrabFoodManager().updateOnlineOrder(order, accept);
        }

        // Reached only when the singleton or its GrabFood manager is missing.
        return "Not link to GrabFood account. Please contact support@vendor.example for more information.";
    }

    @Override
    protected void onPostExecute(String res) {
        super.onPostExecute(res);
        dissmissProgress();

        // Starts after every push attempt, whatever res holds.
        TaskHelper.execute(context, new AsyncTaskGrabFoodGetStatus(context, order), 0);
    }

    private void dissmissProgress() {
        try {
            if(progress!=null && progress.isShowing()) {
                progress.dismiss();
            }
        } catch(Exception ex) {
            ;
        }
    }

}
