/*
 * Lists the devices known to DishManager through ClientInfoItemAdapter, with actions to clear
 * device info, reset the mode, sync the menu, import a file, open the plan upgrade page, and open
 * time or Wi-Fi settings. Each onResume asks for a password. On success the activity registers as
 * a DishManager observer and loads the list; onPause unregisters it. Bursts of NETWORK
 * notifications are merged through updateCount into a chain of delayed UpdateAsyncTask reloads, so
 * each notification does not cause its own reload. As OnCompleteListener, the activity reloads on
 * both success and failure.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.ImportExportActivity;
import com.peldetia.android.cafe.adapter.ClientInfoItemAdapter;
import com.peldetia.android.cafe.asyncTask.AsyncTaskSetup;
import com.peldetia.android.cafe.asyncTask.AsyncTaskSyncMenu;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PrefManager;

import java.util.concurrent.atomic.AtomicInteger;

public class Devices extends Activity implements DishManagerObserver,
		OnCompleteListener {

	/**
	 * Request code for the import screen, matched in onActivityResult.
	 */
	static final int IMPORT_MENU = 1;

	private ListView lvClientInfo;

	ClientInfoItemAdapter adapter;

	DishManager dishManager = null;

	/**
	 * Counts NETWORK updates not yet covered by a reload. Zero means no UpdateAsyncTask is
	 * pending.
	 */
	AtomicInteger updateCount = new AtomicInteger(0);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DishManager.lockScreenOrientation(this);
		if (PrefManager.getEnableDarkMode(this)) {
			setTheme(android.R.style.Theme_Holo);
		}

		setContentView(R.layout.setup_devices);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		dishManager = DishManager.getInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (PrefManager.isClient()) {
			getMenuInflater().inflate(R.menu.action_devices_client_only, menu);
		} else {
			getMenuInflater().inflate(R.menu.action_devices, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_delete_all:
			onClickDeviceClear(null);
			return true;
		case R.id.action_my_device:
			onClickMyDevice(null);
			return true;
		case R.id.action_time:
			AlertUtils.launchTimeSetting(this);
			return true;
		case R.id.action_wifi:
			AlertUtils.launchWifiSetting(this);
			return true;
		case R.id.action_reset:
			onClickModeReset(null);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The list view and adapter are created on the first call only. Later calls invalidate the
	 * adapter so it reads the data again, then refresh the plan-limit banner.
	 */
	private void load() {
		if (lvClientInfo == null) {
			lvClientInfo = (ListView) findViewById(R.id.listViewClients);
			adapter = new ClientInfoItemAdapter(this, dishManager);
			lvClientInfo.setAdapter(adapter);
		}
		adapter.notifyDataSetInvalidated();

		showPlanExceedDevices();

	}

	public void showPlanExceedDevices() {
		if (isPlanExceedDevices()) {
			enableErrorLayout(true);
		} else {
			enableErrorLayout(false);
		}
	}

	/**
	 * Exceeded only on the controller with network auto-start on and a non-negative device limit;
	 * a negative limit never counts. Example: a limit of 3 is exceeded when getClientCount(1) is
	 * greater than 2, that is, 3 or more.
	 */
	private boolean isPlanExceedDevices() {
		return (!PrefManager.isClient()
				&& PrefManager.isNetworkAutoStart(this)
				&& ((MyPlan.getPlanDevices(this) >= 0) && (ClientInfo
						.getClientCount(1) > MyPlan.getPlanDevices(this) - 1)));
	}

	public void enableErrorLayout(boolean show) {
		View view = findViewById(R.id.errorLayout);
		if (view != null) {
			if (show) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Gives a time relative to now, rounded to minutes and abbreviated.
	 */
	String showTime(long time) {
		return (String) DateUtils.getRelativeTimeSpanString(time,
				System.currentTimeMillis(), 60 * 1000L,
				DateUtils.FORMAT_ABBREV_RELATIVE);
	}

	/**
	 * Opens the plan upgrade URL in a viewer when one is available. Any exception while fetching
	 * it, or an empty URL, falls back to the CloudAccount screen. If the launch fails, an error
	 * toast is shown.
	 */
	public void onClickRenew(View view) {
		Intent intent = null;
		try {
			String planURL = DishManager.getInstance().getCloudManager()
					.getPlanManager().getPlanUpgradeURL(true);
			if (!TextUtils.isEmpty(planURL)) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(planURL));
			}
		} catch (Exception e) {

		}
		
		
		if (intent == null) {
			intent = new Intent(this, CloudAccount.class);
		}
		
		try {
			startActivity(intent);
		} catch (Exception e) {
			AlertUtils.showToast(this, R.string.err_invalid_upgrade_url);
		}
	}

	public void onClickMyDevice(View view) {
		startActivity(new Intent(getActivity(), MyDevice.class));
	}

	public void onClickCancel(View view) {
		finish();
	}

	public void onClickModeReset(View view) {
		// Runs AsyncTaskSetup with the current client flag and controller address, passing true as
		// its argument.
		TaskHelper.execute(getActivity(), new AsyncTaskSetup(this, dishManager,
				PrefManager.isClient(), PrefManager.getControllerAddress(this),
				null), new Boolean[] { true });
	}

	public void onClickLocalFile(View view) {
		Intent intent = new Intent(this, ImportExportActivity.class);
		intent.putExtra("type", "import");
		startActivityForResult(intent, IMPORT_MENU);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == IMPORT_MENU) {
			if (resultCode == RESULT_OK) {
				// The list is reloaded only when the import reports RESULT_OK.
				load();
			}
		}
	}

	public void onClickUpdate(View view) {
		TaskHelper.execute(getActivity(), new AsyncTaskSyncMenu(this,
				dishManager, null, false), new String[] { "" });
	}

	public void onClickDeviceClear(View view) {
		if (dishManager != null) {
			// Needs an ADMIN password, then a yes/no confirmation. Yes deletes all ClientInfo and
			// resets the app. A failed password does nothing.
			dishManager.getUI().createPasswordDialog(this, true,
					UserLogin.Level.ADMIN, new OnCompleteListener() {

						@Override
						public void notifySuccess() {
							AlertDialog.Builder dailog = new AlertDialog.Builder(
									Devices.this);
							dailog.setTitle(R.string.title_clear_client_info);
							dailog.setMessage(R.string.msg_clear_client_info);
							dailog.setPositiveButton(R.string.button_yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											ClientInfo.deleteAll();
											dishManager.resetApp(Devices.this);
										}
									})
									.setNegativeButton(R.string.button_no,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
							dailog.create().show();
						}

						@Override
						public void notifyFailure() {
						}
					});
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		DishManager.logEvent("SetupDevices");
		AnalyticsManager.reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (dishManager != null && !dishManager.isDestory()) {
			dishManager.resumeCustomerDisplay(this);
			UserLogin.Level level;
			if (PrefManager.isClient()) {
				level = UserLogin.Level.NORMAL;
			} else {
				level = UserLogin.Level.NORMAL;
			}
			if (dishManager != null && dishManager.getUI() != null) {
				// The password is asked on every resume. Only success registers the observer and
				// loads the list; failure closes the screen.
				dishManager.getUI().createPasswordDialog(this, true, level,
						new OnCompleteListener() {

							@Override
							public void notifySuccess() {
								if (dishManager != null) {
									dishManager.registerCallBack(Devices.this);
									load();
								} else {
									finish();
								}

							}

							@Override
							public void notifyFailure() {
								finish();
							}
						});
			}

		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
		}

	}

	@Override
	protected void onPause() {
		// Unregisters only while the manager is still alive, matching the registration made in
		// onResume.
		if (dishManager != null && !dishManager.isDestory()) {
			dishManager.unRegisterCallBack(this);
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		AnalyticsManager.reportActivityStop(this);
	}

	@Override
	public Context getContext() {
		return getApplicationContext();
	}

	@Override
	public void orderUpdate(Update state, Object arg0) {
		if (state == Update.NETWORK) {
			// getAndAdd returns the previous count. Only the first NETWORK update after an idle
			// state (0) starts a task; later ones just raise the count until the chain catches up.
			if (updateCount.getAndAdd(1) == 0) {
				TaskHelper.execute(getActivity(), new UpdateAsyncTask(),
						new Integer[] { delayForUpdate });
			}
		}
	}

	@Override
	public void notifySuccess() {
		load();
	}

	@Override
	public void notifyFailure() {
		// A failed task still reloads the list, the same as success.
		notifySuccess();
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	/**
	 * Delay in milliseconds before each merged reload.
	 */
	private final int delayForUpdate = 1500;

	/**
	 * Sleeps for the delay and stores the negated count. onPostExecute then reloads and subtracts
	 * that snapshot; a non-zero remainder means more updates arrived, so another delayed task
	 * starts. Example: 3 updates give count -3; 2 more arrive, and 5 - 3 = 2 schedules another
	 * task; that one takes -2, reaches 0 and the chain stops.
	 */
	class UpdateAsyncTask extends AsyncTask<Integer, Integer, Integer> {
		int count;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				if (params[0] != 0) {
					Thread.sleep(params[0]);
				}
				// If the sleep throws, count stays 0. onPostExecute then leaves updateCount
				// unchanged and, since it is non-zero, schedules another task.
				count = -updateCount.get();
			} catch (Exception e) {
				return null;
			}

			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			load();
			count = updateCount.addAndGet(count);
			if (count != 0) {
				TaskHelper.execute(getActivity(), new UpdateAsyncTask(),
						new Integer[] { delayForUpdate });
			}
			super.onPostExecute(result);
		}
	}
}
