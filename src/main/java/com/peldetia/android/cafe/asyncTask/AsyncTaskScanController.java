/*
 * Scans the local subnet for a host answering on the configured socket port and fills the
 * last-number field with the first host found. The constructor fixes the address prefix, port and
 * local IP. onPreExecute shows a progress dialog whose cancel button sets isCancel. doInBackground
 * walks the futures of a PortScanningExecutor in order, publishing progress and stopping at the
 * first non-empty result or at a cancel. onPostExecute writes lastSuccessScan back to the EditText
 * and toasts the ResultSetup message.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.android.R;
import com.welnetia.sdk.asyncTask.ResultSetup;
import com.welnetia.sdk.network.PortScanningExecutor;
import com.welnetia.sdk.network.Utils;
import com.welnetia.sdk.setting.PrefManager;

import java.net.SocketException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class AsyncTaskScanController extends AsyncTask<Boolean, String, ResultSetup> {

	private static String TAG = "AsyncTaskScanController";

	private ProgressDialog dialog;

	String localIP;
	String firstPartIP;
	int port;
	/**
	 * Stays -1 unless a host is found, so onPostExecute overwrites the field only after a hit.
	 */
	int lastSuccessScan = -1;

	EditText lastNum;
	Activity activity;
	boolean isCancel = false;

	public AsyncTaskScanController(Activity activity, EditText firstPartIP, EditText lastNum) throws SocketException {
		this.activity = activity;
		localIP = Utils.GetLocalIpAddress(true);
		port = PrefManager.getSocketOutputPort(activity);
		// Spaces are stripped, and an empty prefix falls back to the device's own address as
		// returned by Utils.
		String tmpFirstIp = firstPartIP.getText().toString().replaceAll(" ", "");
		if (TextUtils.isEmpty(tmpFirstIp)) {
			tmpFirstIp = localIP;
		}
		this.firstPartIP = tmpFirstIp;
		this.lastNum = lastNum;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(activity);
		dialog.setTitle(R.string.network_msg_auto_detect_title);
		dialog.setMessage(activity.getText(R.string.network_msg_auto_detect_scanning));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Only sets a flag; the background loop sees it after the future it is waiting on
				// completes.
				isCancel = true;
			}
		});
		dialog.show();

	}

	@Override
	protected ResultSetup doInBackground(Boolean... params) {
		PortScanningExecutor portScanningExecutor = new PortScanningExecutor(activity, firstPartIP, lastNum.getText().toString(), port, localIP);
		if (portScanningExecutor.getFutureResult() != null) {
			try {
				int counter = 0;
				for (Future<String> future : portScanningExecutor.getFutureResult()) {
					String result = future.get();
					counter++;
					// Progress is shown against a fixed 255, whatever number of futures the
					// executor created.
					publishProgress(activity.getString(R.string.network_msg_auto_detect_scanning_update, counter + "/255"));
					if (!TextUtils.isEmpty(result)) {
						// The fourth dot-separated part is the host number; for example, a result
						// whose parts are 10, 0, 0 and 7 gives 7.
						String lastPart = result.split("\\.")[3];
						lastSuccessScan = Integer.parseInt(lastPart);

						portScanningExecutor.shutdown();
						ResultSetup resultSetup = new ResultSetup(activity.getString(R.string.network_msg_auto_detect_found, result), ResultSetup.Type.RESET);
						return resultSetup;
					}

					if (isCancel) {
						portScanningExecutor.shutdown();
						return null;
					}
				}
			} catch (InterruptedException e) {
				Log.e(TAG, "Scan controller InterruptedException", e);
			} catch (ExecutionException e) {
				Log.e(TAG, "Scan controller ExecutionException", e);
			}

		} else {
			ResultSetup resultSetup = new ResultSetup(activity.getString(R.string.network_error_auto_detect_none), ResultSetup.Type.ENABLE_NETWORK);
			return resultSetup;
		}

		// Reached when every future returned empty or a wait threw; the null result then shows no
		// toast.
		portScanningExecutor.shutdown();
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		dialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(ResultSetup resultSetup) {
		if (dialog != null && dialog.isShowing()) {
			// An IllegalArgumentException from dismiss is ignored, so the found number and the
			// toast are still applied.
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
		}

		if (lastSuccessScan > 0) {
			lastNum.setText(Integer.toString(lastSuccessScan));
		}

		if (resultSetup != null) {
			switch (resultSetup.type) {
				case RESET:
				case MSG:
				case TOAST:
					showToast(resultSetup.msg);
					break;
				// This type shows the label of the system-network button instead of the result's
				// own message.
				case ENABLE_NETWORK:
					showToast(activity.getString(R.string.button_system_network));
					break;
			}
		}
		super.onPostExecute(resultSetup);
	}

	private void showToast(String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
	}
}
