/*
 * Runs one FoodPanda menu action off the UI thread and shows its outcome in a message dialog. The
 * mode passed to the constructor picks the action: 0 asks the FoodPanda manager to notify
 * FoodPanda, and any other value fetches the menu as JSON. onPreExecute shows a progress dialog,
 * doInBackground either records text in errorMsg or returns the JSON, and onPostExecute dismisses
 * the progress and picks the text to show. errorMsg is written on the background thread and read
 * in onPostExecute, which AsyncTask runs only after doInBackground has returned.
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

public class AsyncTaskFoodPandaMenu extends AsyncTask<Integer, Integer, JSONObject> {
    static final String TAG = "FoodPandaMenu";
    private Activity context;
    private Dialog progress;
    /**
     * Every value other than 0 takes the check path in both onPreExecute and doInBackground.
     */
    int mode; //0-update 1-check
    /**
     * Carries the outcome text to onPostExecute; in update mode it also holds the success notice,
     * because that path always returns null data.
     */
    String errorMsg=null;

    public AsyncTaskFoodPandaMenu(Activity context, int mode) {
        super();
        this.context = context;
        this.mode = mode;
    }

    protected void onPreExecute() {
        if(mode==0) {
            // Indeterminate and not cancelable, so the dialog stays up until dissmissProgress
            // closes it.
            progress = ProgressDialog.show(context, null, context.getString(R.string.updating_foodpanda_menu), true, false);
        } else {
            progress = ProgressDialog.show(context,null,context.getString(R.string.checking_foodpanda_menu),true,false);
        }
        progress.show();
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(Integer... integers) {
        JSONObject data = null;
        try {
            DishManager dishManager = DishManager.getInstance();
            // When the singleton or its FoodPanda manager is missing, nothing is set and null is
            // returned, which onPostExecute turns into the not-linked text.
            if(dishManager!=null && dishManager.getFoodPandaManager()!=null) {
                if(mode==0) {
                    errorMsg = dishManager.getFoodPandaManager().notifyFoodPanda(context);
                    // A null or empty reply from notifyFoodPanda counts as success and is replaced
                    // by a fixed notice.
                    if(TextUtils.isEmpty(errorMsg)) {
                        errorMsg = "Had notified FoodPanda.";
                    }
                } else {
                    data = dishManager.getFoodPandaManager().foodPandaMenu(context);
                }
            }
        } catch (Exception ex) {
            // For example, an IOException with message "timeout" gives "Encountered error
            // IOException: timeout".
            errorMsg = "Encountered error " + ex.getClass().getSimpleName() + ": " + ex.getMessage();
        }
        return data;
    }

    @Override
    protected void onPostExecute(JSONObject res) {
        super.onPostExecute(res);
        dissmissProgress();
        String source;

        // A null result comes from update mode, from an exception or from a missing manager or
        // menu; only the last leaves errorMsg empty and falls to the not-linked text.
        if (res == null) {
            if(!TextUtils.isEmpty(errorMsg)) source = errorMsg;
            else source = "Not link to FoodPanda account. Please contact support@vendor.example for more information.";
        } else {
            StringBuilder sb = new StringBuilder();
            try {
                sb.append(res.toString());
            } catch (Exception ex) {
                sb.append("Encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage() + "\n\n" + res.toString());
            }
            source = sb.toString();
        }
        AlertUtils.showDialogMsg(context, R.string.title_foodpanda_menu, source);
    }


    /**
     * Any exception from the check or the dismissal is ignored, so onPostExecute still goes on to
     * show the result dialog.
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
