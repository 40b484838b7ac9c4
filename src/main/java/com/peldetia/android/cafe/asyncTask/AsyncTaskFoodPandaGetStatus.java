/*
 * Queries the partner service for an order's current status in the background, stores it on the
 * order through updateStatus, and shows the outcome in an alert. doInBackground returns null on
 * success and leaves readable text in the status field; onPostExecute shows that field when the
 * result is null. A non-cancellable progress dialog covers the call.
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

public class AsyncTaskFoodPandaGetStatus extends AsyncTask<Integer, Integer, String>
{
    static final String TAG = "FoodPandaUpdate";
    private Activity context;
    private Dialog progress;
    String status;
    Order order;

    public AsyncTaskFoodPandaGetStatus(Activity context, Order order)
    {
        this.context = context;
        this.order = order;
        status = null;
    }

    @Override
    protected void onPreExecute()
    {
        progress = ProgressDialog.show(context, null, context.getString(R.string.checking_grabfood_status), true, false);
        progress.show();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Integer... arg0)
    {
        String errMsg = null;
        DishManager mDishManager = DishManager.getInstance();
        // If either manager is missing or no status JSON comes back, control falls through to the
        // fixed not-linked message.
        if(mDishManager != null && mDishManager.getFoodPandaManager() != null) {
            JSONObject objJSON = mDishManager.getFoodPandaManager().getOnlineOrderStatus(order);
            if(objJSON != null){
                try{
                    String _status = objJSON.optString("status");
                    String _status_message = objJSON.optString("status_message");
                    // The literal text "null" is turned back into a Java null before it is stored.
                    if(_status_message != null && _status_message.compareTo("null") == 0)
                        _status_message = null;
                    mDishManager.getFoodPandaManager().updateStatus(order, _status, _status_message, true);
                    // The text is read from the order after updateStatus, using its partner status
                    // fields.
                    status = "FoodPandaOrder " + order.getAgentCode() + ": " + OrderDetail.convertStatusPartnerToString(order.getStatusPartner(), order.getStatusPartnerMsg());
                } catch (Exception ex){
                    errMsg = "Encountered Error when updating the status.\n\n" + ex.getClass().getSimpleName() + ": " + ex.getMessage();
                }
                return errMsg;
            }
        }
        errMsg = "Not link to FoodPanda account. Please contact help@menu-host.example for more information.";
        return errMsg;
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        dissmissProgress();

        // A null result means success, so the stored status text is shown instead.
        if(result == null)
            result = status;
        AlertUtils.showDialogMsg(context, "FoodPanda Update", result);
    }

    private void dissmissProgress(){
        try {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        } catch (Exception ex) {
        }
    }
}
