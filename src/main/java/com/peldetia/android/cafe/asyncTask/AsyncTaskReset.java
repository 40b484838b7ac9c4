/*
 * Wipes app data in the background behind a non-cancelable progress dialog. The shared manager is
 * reset with all three flags true, then resetApp runs with the activity, and the dialog is
 * dismissed afterwards. The result is always 0.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;

public class AsyncTaskReset extends AsyncTask<Integer, Integer, Integer> {
    private Dialog progress;
    private Activity context;

    public AsyncTaskReset(Activity context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progress = ProgressDialog.show(context, null, context.getString(R.string.progress_reset_menu), true, false);
        progress.show();
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        DishManager.getInstance().reset(true,true, true);
        DishManager.getInstance().resetApp(context);
        return 0;
    }

    @Override
    protected void onPostExecute(final Integer result) {
        dissmissProgress();
        super.onPostExecute(result);
    }

    /**
     * Any exception from dismissing is ignored, so onPostExecute still completes.
     */
    private void dissmissProgress() {
        try {
            if (progress!=null && progress.isShowing()) {
                progress.dismiss();
            }
        } catch (Exception e) {
        }
    }

}
