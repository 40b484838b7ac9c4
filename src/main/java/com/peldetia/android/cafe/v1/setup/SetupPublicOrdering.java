/*
 * Hosts the online store setup screen (online ordering, website menu and QR code settings). The
 * page itself is SetupOrderOnline, loaded behind a progress dialog. Save and back both run the
 * page's check() before its save(). A kiosk image picked through REQUEST_IMAGE is handed back to
 * the page, and the logo and QR code are refreshed whenever the screen comes back, for example
 * after editing the restaurant details in Billing.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskFoodPandaMenu;
import com.peldetia.android.cafe.asyncTask.AsyncTaskGrabFoodMenu;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.setup.SetupActivityAbstract;
import com.peldetia.android.cafe.setup.SetupOrderOnline;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.setting.PrefManager;

public class SetupPublicOrdering extends SetupActivityAbstract {

	static String TAG = "SetupPublicOrdering";

	/**
	 * Created only when DishManager.getInstance() is non-null; otherwise onResume() finishes the
	 * activity.
	 */
	SetupOrderOnline pInfo;

	/**
	 * Set once the page has been loaded, so onResume() refreshes it only from then on.
	 */
	boolean loaded = false;

	/**
	 * Client devices are not allowed to change the online store.
	 */
	public boolean admin = true;

	private DishManager manager = null;

	/**
	 * doInBackground does no work; the page is loaded in onPostExecute on the UI thread, after a
	 * non-cancelable progress dialog has been shown.
	 */
	class UpdateAsyncTask extends AsyncTask<Integer, Integer, String> {

		Dialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(SetupPublicOrdering.this, null, getString(R.string.msg_loading), false, false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			pInfo.load();
			pInfo.reload();
			loaded = true;
			dialog.dismiss();
			super.onPostExecute(result);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (PrefManager.getEnableDarkMode(this)) {
			setTheme(android.R.style.Theme_Holo);
		}

		DishManager.lockScreenOrientation(this);
		setContentView(R.layout.setup_public_ordering);
		manager = DishManager.getInstance();
		if (manager != null) {
			// The callers only open this screen on the controller, behind the admin password where
			// one is asked; a client's online store is published by its controller.
			admin = !PrefManager.isClient();
			pInfo = new SetupOrderOnline(this);
			TaskHelper.execute(this, new UpdateAsyncTask(), new Integer[]{0});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isAdmin()) {
			getMenuInflater().inflate(R.menu.action_setup_billing, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			onClickSaveOnly(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		DishManager.logEvent(TAG);
		AnalyticsManager.reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (manager == null || manager.isDestory()) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		manager.resumeCustomerDisplay(this);
		if (loaded) {
			pInfo.reload();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK || pInfo == null) {
			return;
		}
		if (requestCode == SetupOrderOnline.REQUEST_IMAGE) {
			Uri imgUri = null;
			if (data != null) {
				imgUri = data.getData();
			}
			pInfo.setKioskMainImageLogo(imgUri);
		}
	}

	public void onClickCancel(View view) {
		finish();
	}

	/**
	 * Shows the footer, SMS and other advanced layouts of the page.
	 */
	public void onClickAdvanceSetting(View view) {
		if (pInfo != null && loaded) {
			pInfo.setupAdvance(true, true);
		}
	}

	/**
	 * The menu tasks: mode 1 checks the partner's menu status, mode 0 asks it to update the menu.
	 */
	public void onClickGrabFoodMenuStatus(View view) {
		TaskHelper.execute(this, new AsyncTaskGrabFoodMenu(this, 1));
	}

	public void onClickGrabFoodNotify(View view) {
		TaskHelper.execute(this, new AsyncTaskGrabFoodMenu(this, 0));
	}

	public void onClickFoodPandaMenuStatus(View view) {
		TaskHelper.execute(this, new AsyncTaskFoodPandaMenu(this, 1));
	}

	public void onClickFoodPandaNotify(View view) {
		TaskHelper.execute(this, new AsyncTaskFoodPandaMenu(this, 0));
	}

	/**
	 * A non-empty check() result is shown as a toast and nothing is saved.
	 */
	boolean checkAndSave() {
		if (!isAdmin()) {
			showToast(getString(R.string.msg_publish_the_menu));
			return false;
		}
		StringBuilder builder = pInfo.check();
		if (builder.length() > 0) {
			showToast(builder.toString());
			return false;
		}
		pInfo.save();
		pInfo.checkContentChange(true);
		showToast(getString(R.string.msg_has_been_saved));
		return true;
	}

	public void onClickSaveOnly(View view) {
		if (pInfo != null && loaded) {
			checkAndSave();
		}
	}

	public void onClickSave(View view) {
		if (pInfo == null || !loaded || checkAndSave()) {
			finish();
		}
	}

	/**
	 * Leaving with unsaved changes asks whether to save them first.
	 */
	@Override
	public void onBackPressed() {
		if (pInfo == null || !loaded || !isAdmin() || !pInfo.checkContentChange(false)) {
			if (pInfo != null) {
				pInfo.cancel();
			}
			super.onBackPressed();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_save_changes);
		builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onClickSave(null);
			}
		});
		builder.setNeutralButton(R.string.button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pInfo.cancel();
				finish();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean isAdmin() {
		return admin;
	}
}
