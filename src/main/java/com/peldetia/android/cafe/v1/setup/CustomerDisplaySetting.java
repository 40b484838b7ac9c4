/*
 * Edits the customer display terminal, weighing scale, barcode mode, queue display and queue
 * display mode preferences held in PrefManager. onCreate sets admin from the client flag or the
 * DishManager user, then runs UpdateAsyncTask, whose onPostExecute calls load() on the UI thread
 * to bind and fill the fields. The edit fields are assigned only in load(), so save() works only
 * after that task has finished. Input is enabled only for admin users. Every save goes through
 * check() and then save(); onClickSave and the back key also close the screen.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.ImportExportActivity;
import com.peldetia.android.cafe.hardware.AndroidPresentation;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.setup.SetupActivityAbstract;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.setting.PrefManager;

public class CustomerDisplaySetting extends SetupActivityAbstract {
	static String TAG = "CustomerDisplaySetting";
	private EditText mEditCustomerDisplayTerminal;
	private EditText mEditWeighingScale;
	private CheckBox mCheckQueueDisplayMode;
	private EditText mEditBarCode;
	private EditText mEditQueueDisplay;

	int gridWidthMin;

	View dishView;

	View catView;

	/**
	 * Shows a loading dialog that cannot be cancelled, then calls load() in onPostExecute so the
	 * views are bound on the UI thread after the background step. The dialog is dismissed only
	 * once load() returns.
	 */
	class UpdateAsyncTask extends AsyncTask<Integer, Integer, String> {

		Dialog dialog;
		int selection = 0;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(CustomerDisplaySetting.this, null,
					getString(R.string.msg_loading), false, false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			load();
			dialog.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(Integer... params) {

			return null;
		}

	}

	/**
	 * Starts as true and is changed in onCreate only when a DishManager instance exists; isAdmin()
	 * hands it to the base class.
	 */
	public boolean admin = true;
	private DishManager manager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PrefManager.getEnableDarkMode(this)) {
			setTheme(android.R.style.Theme_Holo);
		}
		DishManager.lockScreenOrientation(this);
		setContentView(R.layout.setup_customer_display_setting);

		manager = DishManager.getInstance();
		if (manager != null) {
			// A client terminal is never admin on this screen, whoever is logged in; on the
			// controller the DishManager user's admin flag decides.
			if (PrefManager.isClient()) {
				admin = false;
			} else {
				admin = manager.isUserAdmin();
			}
			// The form is loaded only when a manager exists; without one, onResume closes the
			// activity.
			TaskHelper.execute(this, new UpdateAsyncTask(),
					new Integer[] { 0 });
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This tests manager.isUserAdmin() directly, not the admin field, so on a client terminal
		// the save action follows the logged-in user. For non-admins the layout's save button is
		// hidden as well.
		if (manager != null && manager.isUserAdmin()) {
			getMenuInflater().inflate(R.menu.action_setup_order_setting, menu);
		} else {
			View buttonSave = findViewById(R.id.buttonSave);
			if (buttonSave != null) {
				buttonSave.setVisibility(View.GONE);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_save:
			// Saving from the menu keeps the screen open, unlike onClickSave.
			onClickSaveOnly(null);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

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
		// Reattaches the customer display to this screen. If the manager is missing or destroyed,
		// the user is told to restart and the screen closes.
		if (manager != null && !manager.isDestory()) {
			manager.resumeCustomerDisplay(this);
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		
		AnalyticsManager.reportActivityStop(this);
	}

	/**
	 * Stored queue modes: ALL is written when the checkbox is checked and SINGLE when it is not.
	 */
	public interface QUEUE_DISPLAY_MODE {
		int ALL = 0;
		int SINGLE = 1;
	}

	public void onClickCancel(View view) {
		finish();
	}

	/**
	 * check() gathers messages into the builder. Any text blocks the save and is shown as a toast
	 * instead.
	 */
	public void onClickSaveOnly(View view) {
		StringBuilder sb = new StringBuilder();
		sb = check(sb);
		if (sb.length() > 0) {

			showToast(sb.toString());
		} else {
			save();
		}
	}

	/**
	 * Same validation as onClickSaveOnly, but the screen closes after a successful save. The back
	 * key also comes here.
	 */
	public void onClickSave(View view) {
		StringBuilder sb = new StringBuilder();
		sb = check(sb);
		if (sb.length() > 0) {

			showToast(sb.toString());
		} else {
			save();

			finish();
		}
	}

	public void onClickSelectFolder(View view) {
		Intent intent = new Intent(this, ImportExportActivity.class);
		intent.putExtra("type", "select_folder");
		// Request code 2 is the one onActivityResult checks for the folder choice.
		startActivityForResult(intent, 2);
	}

	public void onClickSunmi(View view) {
		mEditCustomerDisplayTerminal.setText("Sunmi");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String result = data.getStringExtra("result");
					if (result != null) {
						if (!TextUtils.isEmpty(result)) {
							// The chosen folder goes into the terminal field with a "second#"
							// prefix. A cancelled, missing or empty result leaves the field
							// unchanged.
							mEditCustomerDisplayTerminal.setText("second#"
									+ result);
						}
					}
				}
			}
		}
	}

	/**
	 * Each field's text is stored exactly as typed. The checkbox maps to ALL or SINGLE.
	 */
	private void save() {

		PrefManager.setCustomerDisplayTerminal(this,
				mEditCustomerDisplayTerminal.getText().toString());

		PrefManager.setWeighingScale(this, mEditWeighingScale.getText()
				.toString());
		PrefManager.setQueueDisplay(this, mEditQueueDisplay.getText()
				.toString());

		PrefManager.setBarcodeMode(this, mEditBarCode.getText()
				.toString());
		if (mCheckQueueDisplayMode.isChecked()) {
			PrefManager.setQueueDisplayMode(this, QUEUE_DISPLAY_MODE.ALL);
		} else {
			PrefManager.setQueueDisplayMode(this, QUEUE_DISPLAY_MODE.SINGLE);
		}
		showToast(getString(R.string.msg_has_been_saved));

	}

	private void load() {
		findViewById(R.id.buttonSummi).setEnabled(manager.isUserAdmin());
		findViewById(R.id.buttonFolder).setEnabled(manager.isUserAdmin());

		mEditCustomerDisplayTerminal = (EditText) findViewById(R.id.editTextCustomerDisplay);
		mEditCustomerDisplayTerminal.setText(PrefManager
				.getCustomerDisplayTerminal(this));
		mEditCustomerDisplayTerminal.setEnabled(manager.isUserAdmin());

		mEditWeighingScale = (EditText) findViewById(R.id.editTextWeighingScale);
		mEditWeighingScale.setText(PrefManager.getWeighingScale(this));
		mEditWeighingScale.setEnabled(manager.isUserAdmin());

		mEditBarCode = (EditText) findViewById(R.id.editTextBarCodeMode);
		mEditBarCode.setText(PrefManager.getBarcodeMode(this, true));
		mEditBarCode.setEnabled(manager.isUserAdmin());

		mEditQueueDisplay = (EditText) findViewById(R.id.editTextQueueDisplay);
		mEditQueueDisplay.setText(PrefManager.getQueueDisplay(this));
		mEditQueueDisplay.setEnabled(manager.isUserAdmin());

		mCheckQueueDisplayMode = (CheckBox) findViewById(R.id.checkBoxQueueMode);
		// The listener is set before the initial setChecked below, so a stored ALL relabels the
		// box. setChecked(false) on a box that is already unchecked fires no callback, so the
		// layout's own text stays.
		mCheckQueueDisplayMode
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mCheckQueueDisplayMode
									.setText(R.string.text_queue_proceed_when_all_ready);
						} else {
							mCheckQueueDisplayMode
									.setText(R.string.text_queue_proceed_when_one_ready);
						}

					}
				});
		mCheckQueueDisplayMode.setEnabled(manager.isUserAdmin());
		// Any stored value other than ALL, including SINGLE, shows as unchecked.
		if (PrefManager.getQueueDisplayMode(CustomerDisplaySetting.this) != QUEUE_DISPLAY_MODE.ALL) {
			mCheckQueueDisplayMode.setChecked(false);
		} else {
			mCheckQueueDisplayMode.setChecked(true);
		}

		TextView textSecondDisplayConfig = (TextView) findViewById(R.id.textSecondDisplayConfig);
		// The second-display line appears only when AndroidPresentation has recorded a positive
		// height. It is filled with height, width and density dpi, in that order.
		if (AndroidPresentation.heightPixels > 0) {
			textSecondDisplayConfig.setVisibility(View.VISIBLE);
			textSecondDisplayConfig.setText(getString(
					R.string.msg_customer_display_4_2,
					AndroidPresentation.heightPixels,
					AndroidPresentation.widthPixels,
					AndroidPresentation.densityDpi));

		} else {
			textSecondDisplayConfig.setVisibility(View.GONE);
		}

	}

	/**
	 * The back key saves and closes. If check() reports messages, the screen stays open with the
	 * toast.
	 */
	@Override
	public void onBackPressed() {
		onClickSave(null);
	}

	@Override
	public void showToast(String messages) {
		Toast.makeText(this, messages, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean isAdmin() {
		return admin;
	}

	private StringBuilder check(StringBuilder sb) {
		return sb;
	}

}
