/*
 * Runs one GrabFood menu action off the UI thread and shows its outcome in a message dialog. The
 * constructor's mode picks the action: 0 asks the GrabFood manager to notify Grab, and any other
 * value fetches the menu as JSON. onPreExecute shows a progress dialog that cannot be cancelled,
 * doInBackground either fills errorMsg or returns the JSON, and onPostExecute dismisses the
 * progress and builds the text to show. errorMsg is set on the background thread and read in
 * onPostExecute, which runs only after doInBackground has finished.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.welnetia.sdk.DishManager;

import org.json.JSONObject;

public class AsyncTaskGrabFoodMenu extends AsyncTask<Integer, Integer, JSONObject> {
    static final String TAG = "GrabFoodMenu";
    private Activity context;
    private Dialog progress;
    /**
     * Only 0 selects update; every other value takes the check path in both onPreExecute and
     * doInBackground.
     */
    int mode; //0-update 1-check
    /**
     * Passes outcome text to onPostExecute; in update mode it holds either the notifier's reply or
     * the fixed notice.
     */
    String errorMsg=null;

    public AsyncTaskGrabFoodMenu(Activity context, int mode) {
        super();
        this.context = context;
        this.mode = mode;
    }

    protected void onPreExecute() {
        if(mode==0) {
            progress = ProgressDialog.show(context, null, context.getString(R.string.updating_grabfood_menu), true, false);
        } else {
            progress = ProgressDialog.show(context,null,context.getString(R.string.checking_grabfood_menu),true,false);
        }
        progress.show();
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(Integer... integers) {
        JSONObject data = null;
        try {
            DishManager dishManager = DishManager.getInstance();
            // If the singleton or its GrabFood manager is missing, data and errorMsg stay null,
            // which leads to the not-linked text.
            if(dishManager!=null && dishManager.getGrabFoodManager()!=null) {
                if(mode==0) {
                    errorMsg = dishManager.getGrabFoodManager().notifyGrabFood(context);
                    // A null or empty reply from notifyGrabFood is taken as success.
                    if(TextUtils.isEmpty(errorMsg)) {
                        errorMsg = "Has notified Grab to update the menu. Please check the status in few minutes later.";
                    }
                } else {
                    data = dishManager.getGrabFoodManager().grabFoodMenu(context);
                }
            }
        } catch (Exception ex) {
            // For example, a JSONException with message "bad" gives "Encountered error
            // JSONException: bad".
            errorMsg = "Encountered error " + ex.getClass().getSimpleName() + ": " + ex.getMessage();
        }
        return data;
    }

    @Override
    protected void onPostExecute(JSONObject res) {
        super.onPostExecute(res);
        dissmissProgress();
        String source;

        // A null result comes from update mode, from an exception, or from a missing manager or
        // menu; only the last leaves errorMsg empty.
        if (res == null) {
            if(!TextUtils.isEmpty(errorMsg)) source = errorMsg;
            else source = "Not link to GrabFood account. Please contact support@vendor.example for more information.";
        } else {
            StringBuilder sb = new StringBuilder();
            // The null fallback gives null when the key is absent; TextUtils.isEmpty then treats
            // null and "" alike.
            String code = res.optString("code", null);
            try {
                // Without a "code" only the reply itself is shown.
                if(!TextUtils.isEmpty(code)) {
                    // For example, a reply with code "OK" shows "STATUS: OK", a blank line, then
                    // the whole JSON.
                    sb.append("STATUS: " + code);
                    sb.append("\n\n" + res.toString());
                } else {
                    sb.append(res.toString());
                }
            } catch (Exception ex) {
                sb.append("Encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage() + "\n\n" + res.toString());
            }
            source = sb.toString();
        }
        AlertUtils.showDialogMsg(context, R.string.title_grabfood_menu, source);
    }


    /**
     * Any exception from the check or the dismissal is ignored, so the result dialog is still
     * shown.
     */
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
