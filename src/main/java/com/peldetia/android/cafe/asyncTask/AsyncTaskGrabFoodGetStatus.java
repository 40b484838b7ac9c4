/*
 * Fetches the current GrabFood status of one order off the UI thread, stores it in the order
 * through the GrabFood manager, and shows a summary dialog. doInBackground returns null on success
 * and leaves the summary in the status field; any non-null return is error text. onPostExecute
 * shows whichever of the two applies. AsyncTaskGrabFoodPushStatus also starts this task after
 * pushing a decision.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;

import org.json.JSONObject;

public class AsyncTaskGrabFoodGetStatus extends AsyncTask<Integer, Integer, String> {

    private Activity context;
    private Dialog progress;
    Order order;
    /**
     * Null until a fetch succeeds; written on the background thread and read in onPostExecute.
     */
    String status;
    static final String TAG = "GrabFoodUpdate";
    public AsyncTaskGrabFoodGetStatus(Activity context, Order order) {
        super();
        this.context = context;
        this.order = order;
        this.status = null;
    }

    protected void onPreExecute() {
        progress=ProgressDialog.show(context,null,context.getString(R.string.checking_grabfood_status),true,false);
        progress.show();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Integer... integers) {
        DishManager dishManager = DishManager.getInstance();
        if(dishManager!=null && dishManager.getGrabFoodManager()!=null) {
            // A null reply falls through to the not-linked text, even when a GrabFood manager
            // exists.
            JSONObject res = dishManager.getGrabFoodManager().getOnlineOrderStatus(order);

            if(res!=null) {
                try {
                    String status = res.optString("status");
                    String statusMsg = res.optString("status_message");
                    // org.json returns the text "null" for a JSON null, so a reply with
                    // "status_message": null is passed on as a real null.
                    if(statusMsg!=null && statusMsg.compareTo("null")==0) statusMsg=null;

                    dishManager.getGrabFoodManager().updateStatus(order, status, statusMsg, true);
                    // The summary is read back from the order after updateStatus, so it shows what
                    // was stored rather than the raw reply.
                    this.status = "GrabOrder " + order.getAgentCode() + ": " + OrderDetail.convertStatusPartnerToString(order.getStatusPartner(), order.getStatusPartnerMsg());
                } catch (Exception ex) {
                    return "Encountered Error when updating the status.\n\n" + ex.getClass().getSimpleName() + ": " + ex.getMessage();
                }
                // Null tells onPostExecute to show the summary in the status field.
                return null;
            }
        }

        return "Not link to GrabFood account. Please contact support@vendor.example for more information.";
    }

    @Override
    protected void onPostExecute(String res) {
        super.onPostExecute(res);
        dissmissProgress();

        // On success res is null and the stored summary is shown; otherwise the error text is
        // shown.
        String source = (res==null ? status : res);

        AlertUtils.showDialogMsg(context, R.string.title_grabfood_update, source);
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
