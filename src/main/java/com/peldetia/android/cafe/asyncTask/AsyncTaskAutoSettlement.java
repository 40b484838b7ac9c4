/*
 * Runs the cloud shift manager's auto settlement on a background thread behind an indeterminate,
 * non-cancelable progress dialog, and dismisses the dialog when it finishes.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;

public class AsyncTaskAutoSettlement extends AsyncTask<Integer, Integer, Integer> {
	private DishManager manager = DishManager.getInstance();
	
	private Activity activity;
	private Dialog progress;

	public AsyncTaskAutoSettlement(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		// The arguments give no title, an indeterminate bar and a dialog that cannot be cancelled.
		progress = ProgressDialog.show(activity, null, activity.getString(R.string.progress_auto_settlement), true, false);
		progress.show();
		
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		manager.getCloudManager().getShiftManager().autoSettlement(manager, false);
		
		// The result of the settlement is not checked; the task always returns 0.
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		dismissProgress();
		super.onPostExecute(result);
	}

	private void dismissProgress() {
		// Exceptions from dismissing, for example when the activity's window is gone, are ignored.
		try {
			if (progress!=null && progress.isShowing())
				progress.dismiss();
		} catch (Exception ex) {
		}
	}

	
	
	
	
}
