/*
 * Reads the menu version from the controller off the UI thread and compares it with the locally
 * stored version to offer a menu sync. doInBackground asks only when the connection handler is a
 * Client; otherwise it returns -1. onPostExecute shows a not-found message for versions of zero or
 * below. When the versions match it shows an up-to-date dialog with a force-sync option; otherwise
 * it prompts for a normal or forced sync.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.network.Client;
import com.welnetia.sdk.setting.PrefManager;

public class AsyncTaskCheckMenu extends AsyncTask<Integer, String, Integer> {
	Activity activity;
	DishManager manager;
	private ProgressDialog dialog;
	
	public AsyncTaskCheckMenu (Activity activity, DishManager manager) {
		this.activity = activity;
		this.manager = manager;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(R.string.progress_check_controller));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		dialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}
	
	@Override
	protected Integer doInBackground(Integer... params) {
		int controllerVer = -1; //-1 means there is no controller to ask
		// Any other handler type leaves the -1 value, which onPostExecute treats as no controller.
		if(manager.getConnectionManager().getHandler() instanceof Client) {
			controllerVer = ((Client)manager.getConnectionManager().getHandler()).getMenuVerFromController();
		}
		return controllerVer;
	}
	@Override
	protected void onPostExecute(Integer controllerVer) {
		if(dialog != null && dialog.isShowing()) dialog.dismiss();
		// Both the -1 value and any non-positive reply from the controller mean no controller;
		// nothing is compared.
		if(controllerVer <= 0) {
			AlertUtils.showDialogMsg(activity, R.string.pref_title_menu, R.string.err_menu_controller_not_found);
			return;
		}
		int versionValue = PrefManager.getMenuVer(activity);
		// Only equal versions count as current. A local version higher than the controller's, such
		// as local 7 against controller 5, also gets the update prompt.
		if(versionValue == controllerVer) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setTitle(R.string.pref_title_menu);
			dialogBuilder.setMessage(activity.getString(R.string.msg_menu_updated, versionValue));
			dialogBuilder.setNegativeButton(R.string.button_force_sync, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Passes true, as the other force-sync button does, while the plain Yes button
					// passes false.
					AlertUtils.onClickMenuSync(manager, activity, true);
				}
			});
			dialogBuilder.setPositiveButton(R.string.button_ok, null);
			AlertDialog dialog = dialogBuilder.create();
			dialog.show();
		}else {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setTitle(R.string.pref_title_menu);
			// Formatted with the controller version first, then the local one.
			dialogBuilder.setMessage(activity.getString(R.string.msg_menu_request_to_update, controllerVer, versionValue));
			dialogBuilder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AlertUtils.onClickMenuSync(manager, activity, false);
				}
			});
			dialogBuilder.setNeutralButton(R.string.button_force_sync, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AlertUtils.onClickMenuSync(manager, activity, true);
				}
			});
			// No closes the dialog without syncing.
			dialogBuilder.setNegativeButton(R.string.button_no, null);
			AlertDialog dialog = dialogBuilder.create();
			dialog.show();
		}
	}
}
