/*
 * Sends a transfer-plan code, along with the signed-in cloud user's email and the device id, and
 * reports whether the server answered HTTP 200. The code is passed as the first execute argument.
 * doInBackground returns one of two sentinel strings, and onPostExecute dismisses the dialog
 * opened in onPreExecute and calls the listener. The listener must be set before the task
 * finishes, or the outcome is not delivered.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.restful.ConnectionDefinition;
import com.peldetia.android.cafe.helper.restful.data.TransferPlanData;
import com.peldetia.android.cafe.helper.restful.model.ConnectionResponse;
import com.peldetia.android.cafe.helper.restful.model.TransferPlanRequest;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseUser;

public class AsyncTransferPlan extends AsyncTask<String, String, String> {
    /**
     * Sentinels passed from doInBackground to onPostExecute, which compares them with equals.
     */
    private static final String ERROR = "error";
    private static final String SUCCESS = "success";

    private Context context;
    private DishManager manager;
    private OnTransferPlanListener listener;
    private String planName = "";
    private Dialog progress;

    public AsyncTransferPlan(Context context) {
        this.context = context;
        manager = DishManager.getInstance();
    }

    public void setOnTransferPlanListener(OnTransferPlanListener listener) {
        this.listener = listener;
    }

    /**
     * Returns this so the call can be chained before execute.
     */
    public AsyncTransferPlan setPlanName(String planName) {
        this.planName = planName;
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progress = AlertUtils.showTransferPlanProgressDialog(context);
    }

    @Override
    protected String doInBackground(String... params) {
        // Only a null params array is guarded, so the code must be the first argument.
        if (params != null) {
            String code = params[0];
            if (manager != null && manager.getCloudManager() != null) {
                ParseUser user = manager.getCloudManager().getCurrentUser();
                // A missing manager, cloud manager or signed-in user falls through to ERROR
                // without sending a request.
                if (user != null) {
                    String email = user.getEmail();
                    TransferPlanData transferPlanData = new TransferPlanData(context);
                    TransferPlanRequest request = new TransferPlanRequest();
                    request.setCode(code);
                    request.setEmail(email);
                    request.setId(PrefManager.getDevice());
                    ConnectionResponse connectionResponse = transferPlanData.getTransferPlanInfo(request).getConnectionResponse();
                    // Only status 200 counts as success. A null response or any other status ends
                    // in ERROR.
                    if (connectionResponse != null && connectionResponse.getStatusCode() == ConnectionDefinition.HttpCode.C200.getValue()) return SUCCESS;
                }
            }
        }
        return ERROR;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        dismissProgress();
        // Every failure reaches the listener as the same "invalid" message, with no status detail.
        if (!TextUtils.isEmpty(s) && s.equals(SUCCESS)) {
            if (listener != null) {
                listener.onSuccess();
            }
        } else if (!TextUtils.isEmpty(s) && s.equals(ERROR)) {
            if (listener != null) {
                listener.onFail(context.getString(R.string.msg_transfer_plan_invalid));
            }
        }
    }

    /**
     * Dismissing a dialog whose window is no longer attached can throw IllegalArgumentException,
     * so that case is ignored.
     */
    private void dismissProgress() {
        try {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        } catch (IllegalArgumentException ignore) {

        }
    }

    public interface OnTransferPlanListener {
        void onSuccess();

        void onFail(String msg);
    }
}
