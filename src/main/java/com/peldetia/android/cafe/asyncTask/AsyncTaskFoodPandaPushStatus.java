/*
 * Pushes a new status code for one order to FoodPanda and to the cloud report manager off the UI
 * thread, then starts AsyncTaskFoodPandaGetStatus for the same order. The constructor stores the
 * order, status and message that doInBackground sends. doInBackground returns text describing the
 * outcome, but onPostExecute does not display it; it only dismisses the progress dialog and
 * launches the follow-up task.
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

public class AsyncTaskFoodPandaPushStatus extends AsyncTask<Integer, Integer, String> {

    private Activity context;
    private Dialog progress;
    Order order;
    String message;
    /**
     * Integer status code sent unchanged to both FoodPanda and the report manager.
     */
    int status;
    static final String TAG = "FoodPandaUpdate";

    public AsyncTaskFoodPandaPushStatus(Activity context, Order order, int status, String message) {
        super();
        this.context = context;
        this.order = order;
        this.status = status;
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
        if(dishManager!=null && dishManager.getFoodPandaManager()!=null) {
            // FoodPanda is updated first and its reply is kept; it is returned only if the report
            // update below succeeds.
            String result = dishManager.getFoodPandaManager().updateOnlineOrder(order, status);

            //Try to update
            try {
                dishManager.getCloudManager().getReportManager().updateOrder(order, status, message);
            } catch (Exception ex) {
                // A report failure replaces the FoodPanda reply with this text, even though the
                // FoodPanda call has already run.
                return "Encountered error (" + ex.getClass().getSimpleName() + ") when updating.\n\n" + ex.getMessage();
            }

            return result;
        }

        // Reached only when the singleton or its FoodPanda manager is missing.
        return "Not link to Foodpanda account. Please contact support@vendor.example for more information.";
    }

    @Override
    protected void onPostExecute(String res) {
        super.onPostExecute(res);
        dissmissProgress();

        if(res==null) {
            int status = this.status;
        }
        // Runs whatever doInBackground returned, so the follow-up task starts after every push
        // attempt.
        TaskHelper.execute(context, new AsyncTaskFoodPandaGetStatus(context, order), 0);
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
