/*
 * Asks the cloud, off the UI thread and behind a progress dialog that cannot be cancelled, how
 * many devices share this device's identity, and fails when the count is above maxUsage.
 * doInBackground returns null on success or an error text otherwise. onPostExecute turns non-empty
 * text into a long toast plus notifyFailure, and anything else into notifySuccess.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.peldetia.android.R;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyDevice;

import org.json.JSONObject;

public class AsyncTaskCheckDeviceUsage extends AsyncTask<String, String, String> {
	/**
	 * The check fails only when the count is strictly greater: 3 fails, 2 passes.
	 */
	static final int maxUsage = 2; //A threshold for checking duplicated devices

	Activity activity;
	CloudManager manager;
	private ProgressDialog dialog;
	OnCompleteListener onCompleteListener;
	
	public AsyncTaskCheckDeviceUsage(Activity activity, CloudManager manager, OnCompleteListener onCompleteListener) {
		super();
		this.activity = activity;
		this.manager = manager;
		this.onCompleteListener = onCompleteListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(R.string.msg_checking_with_cloud));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
	}
	@Override
	protected String doInBackground(String... arg0) {
		try {
			JSONObject devicesInfo = MyDevice.checkDeviceUsage(activity);
			// A reply without "totalAnonymous" counts as success.
			if(devicesInfo.has("totalAnonymous")) {
				int totalDevicesHasSameIMEI = devicesInfo.getInt("totalAnonymous");
				if(totalDevicesHasSameIMEI > maxUsage) {
					String androidIdValue = devicesInfo.optString("ANDROID_ID", "");
					// The message is formatted with the reported ANDROID_ID, or an empty string if
					// absent, and the count.
					return activity.getString(R.string.msg_error_many_devices_anonymous, androidIdValue, Integer.toString(totalDevicesHasSameIMEI));
				}
			}
		}catch(Exception e) {
			// Any exception, including a null reply or a count that is not an integer, becomes an
			// error text, so the listener gets notifyFailure.
			return "Encountered unexpected error, please try again later. Message:" + e.getMessage();
		}
		return null;
	}
	@Override
	protected void onPostExecute(String errorMsg) {
		// The dialog is dismissed before the toast and listener calls, whatever the outcome.
		if(dialog != null && dialog.isShowing()) dialog.dismiss();
		if(!TextUtils.isEmpty(errorMsg)) {
			showToast(errorMsg);
			if(onCompleteListener != null) {
				onCompleteListener.notifyFailure();
			}
		}else if(onCompleteListener != null) {
			onCompleteListener.notifySuccess();
		}
		super.onPostExecute(errorMsg);
	}
	
	private void showToast(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
	}
}
