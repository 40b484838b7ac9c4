/*
 * Settings screen for billing and receipt details, with loading, checking and saving delegated to
 * a BillingInfo built on this activity. onCreate starts UpdateAsyncTask, which loads data off the
 * main thread and then fills the form on it behind a blocking dialog. Saving needs an
 * advanced-bill plan. A failed check shows its message and keeps the screen open. A logo picked
 * through REQUEST_IMAGE is passed back into BillingInfo. Client devices are treated as non-admin
 * and get no save action.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.setup.SetupActivityAbstract;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.setting.PrefManager;

public class Billing extends SetupActivityAbstract {
	public static final int REQUEST_IMAGE = 1231;

	static String TAG = "SetupBilling";

	BillingInfo pInfo;

	public boolean admin = true;
	private DishManager manager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DishManager.lockScreenOrientation(this);
		if (PrefManager.getEnableDarkMode(this)){
			this.setTheme(android.R.style.Theme_Holo);
		}
		setContentView(R.layout.setup_billing_v2);

		manager = DishManager.getInstance();
		// With no manager, setup stops before pInfo exists, and onResume then closes the screen.
		if (manager == null) return;

		if (PrefManager.isClient()) {
			admin = false;
		}
		pInfo = new BillingInfo(this);

		TaskHelper.execute(this, new UpdateAsyncTask(), new Integer[]{0});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Non-admin users get no save menu, and the layout's save button is hidden as well.
		if (isAdmin())	getMenuInflater().inflate(R.menu.action_setup_billing, menu);
		else {
			View saveBtn = findViewById(R.id.buttonSave);
			if (saveBtn != null) saveBtn.setVisibility(View.GONE);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_save:
				onClickSaveOnly(null);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Logs the screen and reports the activity start to analytics.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		DishManager.logEvent(TAG);
		AnalyticsManager.reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate, so it also catches the early return when no manager was available.
		if (manager == null || manager.isDestory()) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		manager.resumeCustomerDisplay(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}

	public void onClickCancel(View v) {
		this.finish();
	}

	public void onClickSaveOnly(View v) {
		// check the advance bill plan
		int plan = MyPlan.getPlanAdvanceBill(this);
		// A zero plan means no advanced-bill plan. The user is sent to the cloud login prompt and
		// nothing is saved.
		if (plan == 0) {
			manager.getUI().isUserCloudLogin(this, true, false, getString(R.string.text_plan_advance_receipt), true);
			return;
		}

		// check & save info
		String msg = "";
		msg = String.valueOf(pInfo.check());
		// A non-empty message from check() is a validation error; only an empty one leads to
		// save().
		if (msg.length() > 0) showToast(msg);
		else {
			pInfo.save();
			showToast(getString(R.string.msg_has_been_saved));
		}
	}

	/**
	 * Same as onClickSaveOnly, except the screen closes after a successful save.
	 */
	public void onClickSave(View v) {
		// check the advance bill plan
		int plan = MyPlan.getPlanAdvanceBill(this);
		if (plan == 0) {
			manager.getUI().isUserCloudLogin(this, true, false, getString(R.string.text_plan_advance_receipt), true);
			return;
		}

		// check & save info
		String msg = "";
		msg = String.valueOf(pInfo.check());

		if (msg.length() > 0) showToast(msg);
		else {
			pInfo.save();
			showToast(getString(R.string.msg_has_been_saved));
			finish();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent a_data) {
		super.onActivityResult(requestCode, resultCode, a_data);

		// Cancelled or failed results are dropped before the request code is looked at.
		switch (resultCode) {
			case Activity.RESULT_OK:
				break;
			default:
				return;
		}

		switch (requestCode) {
			case Billing.REQUEST_IMAGE:
				Uri imgUri = null;
				if (a_data != null) {
					imgUri = a_data.getData();
				}
				// The Uri may be null when the picker returned no data.
				pInfo.setRestaurantLogo(imgUri);
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes through a full save, so the screen stays open while the data fails its check
		// or no plan is active.
		onClickSave(null);
	}

	@Override
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean isAdmin() {
		return admin;
	}

	/**
	 * Loading runs in two phases: loadBackground on the worker thread, then load on the UI thread
	 * once it finishes.
	 */
	class UpdateAsyncTask extends AsyncTask<Integer, Integer, String> {
		Dialog dialog;
		int selection = 0;

		public UpdateAsyncTask() {

		}

		@Override
		protected void onPreExecute() {
			// The dialog can't be cancelled, so the form can't be used until loading ends.
			dialog = ProgressDialog.show(Billing.this, null, getString(R.string.msg_loading), false, false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... index) {
			pInfo.loadBackground();
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after loadBackground, before the dialog is dismissed.
			pInfo.load();
			dialog.dismiss();
			super.onPostExecute(result);
		}
	}
}
