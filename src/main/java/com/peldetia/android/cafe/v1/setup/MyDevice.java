/*
 * Settings screen for one device: it shows app and menu versions, sync and backup status and the
 * device's network mode, and lets an admin switch mode, back up, restore, optimize or clear data.
 * load() rebuilds every status view from PrefManager and the shared DishManager. It runs on
 * resume, after dialogs and tasks complete, and, batched by UpdateAsyncTask, on each DishManager
 * order update while the screen is registered between onResume and onPause. Local backups run in
 * the DataBackupByDay tasks, Dropbox uploads go through UploadManager once oncheck() has a token,
 * and Google Drive results arrive through onActivityResult.
 */
package com.peldetia.android.cafe.v1.setup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.AbstractUpdateNetwork;
import com.peldetia.android.cafe.ImportExportActivity;
import com.peldetia.android.cafe.asyncTask.AsyncTaskSetup;
import com.peldetia.android.cafe.asyncTask.AsyncTaskSyncMenu;
import com.peldetia.android.cafe.backupRestoreApp.bussiness.BackupRestoreCloud;
import com.peldetia.android.cafe.backupRestoreApp.bussiness.GoogleDrive;
import com.peldetia.android.cafe.backupRestoreApp.bussiness.IBackupRestoreCloudListener;
import com.peldetia.android.cafe.data.MyDeviceModeStatus;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.IntentUtils;
import com.peldetia.android.cafe.helper.NetworkUtils;
import com.peldetia.android.cafe.helper.NoNetworkBuilder;
import com.peldetia.android.cafe.helper.PlanHelper;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.manager.UIManager;
import com.peldetia.android.cafe.updateApp.business.UpdateApp;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.cloud.MenuCloud;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.helper.Constant;
import com.welnetia.sdk.helper.DropBoxEmail;
import com.welnetia.sdk.helper.FileHelper;
import com.welnetia.sdk.network.AbstractWorker;
import com.welnetia.sdk.network.Client;
import com.welnetia.sdk.setting.PrefManager;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.test.TestActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MyDevice extends Activity
		implements DishManagerObserver, OnCompleteListener, UpdateApp.UpdateAppListener {

	/**
	 * Request codes for startActivityForResult; onActivityResult checks them in order, and any
	 * code not listed here is handed to the Google Drive handling in its last branch.
	 */
	static final int IMPORT_MENU = 1;
	public static final int SELECT_FOLDER = 2;
	public static final int SELECT_SAF_FOLDER = 3;
	public static final int BACKUP_SELECT_SAF_FOLDER = 4;

	private EditText mDeviceName;
	private TextView mDeviceId, mAppVer, mMenuVer, mMenuInfo, mSyncInfo, mDeviceMode;
	private ImageView iDeviceMode;

	private Switch mSwitchLocalBackup,mSwitchEmenuCloudSync;

	private ProgressDialog mProgressDialog;

	AsyncTask asyncTask;
	boolean isupload = false;

	////// DropBox //////////
	public static DbxClientV2 mDbxClient;
	/**
	 * Row with the Dropbox upload's progress bar, percentage and cancel button; hidden until
	 * uploadFile starts a task, and hidden again on completion with a downloadable result, on
	 * error or on cancel.
	 */
	private LinearLayout mLinearUploadView;


	/**
	 * Age (2 days) of transactions removed when optimizing data.
	 */
	public static final long DEFAULT_DELETE_TRANSACTION_OPTIMIZE_INTERVAL = 172800000;

	private Spinner mSpinnerStorage;
	/**
	 * Index last chosen in the storage spinner, 0 for local storage and 1 for local plus Dropbox;
	 * the same value is persisted through PrefManager.setBackupStoragePosition.
	 */
	int mStoragePosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		DishManager.lockScreenOrientation(this);
		// The theme must be set before setContentView so the inflated layout takes the Holo style.
		if (PrefManager.getEnableDarkMode(this)) {
			setTheme(android.R.style.Theme_Holo);
		}
		setContentView(R.layout.setup_my_device);

		// dishManager has to be assigned here, before onResume, which finishes the activity when
		// it is still null or destroyed.
		dishManager = DishManager.getInstance();
		// Replaces the main thread's StrictMode policy with one that permits everything, so disk
		// or network work on that thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Runs an update check with no listener attached, so no progress dialog is shown or
		// dismissed for it; onClickAppCheck is the path that shows one.
		new UpdateApp(this, false, true, false).execute();

		// The menu image gets a click listener only when the cloud sync mode preference is 3; in
		// every other mode tapping it does nothing.
		if (PrefManager.getMasterColudSyncMode(getContext()) == 3) {
			findViewById(R.id.imgMenu).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMasterControllerDialog();
				}
			});
		}

		mLinearUploadView = findViewById(R.id.setup_device_ll_upload_view);
		mLinearUploadView.setVisibility(View.GONE);
		// Cancelling affects only the task UploadManager currently holds; with no task the row is
		// left as it is.
		findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UploadManager.getInstance().currentTask != null) {
					UploadManager.getInstance().currentTask.cancel(true);
					mLinearUploadView.setVisibility(View.GONE);
				}
			}
		});

		//auto backup storage positon

		initStorageSpinner();


		//dark mode implementation
		if (PrefManager.getEnableDarkMode(getApplicationContext())) {
			// Dark mode only recolors the root background and five section titles; all other views
			// keep the theme's colors.
			LinearLayout layout = findViewById(R.id.layoutSetup);
			TextView backview = findViewById(R.id.tv_title_congiguration_mode);
			TextView listview = findViewById(R.id.tv_title_about_device);
			TextView popular = findViewById(R.id.tv_title_full_backup);
			TextView category = findViewById(R.id.tv_title_emenu);
			TextView commission = findViewById(R.id.tv_title_application);
			layout.setBackgroundColor(getResources().getColor(R.color.black));
			commission.setTextColor(getResources().getColor(R.color.white));
			backview.setTextColor(getResources().getColor(R.color.white));
			listview.setTextColor(getResources().getColor(R.color.white));
			popular.setTextColor(getResources().getColor(R.color.white));
			category.setTextColor(getResources().getColor(R.color.white));

		}

	}

	/**
	 * Builds the backup storage spinner from two fixed entries and restores the saved choice. The
	 * list order defines the stored values (0 local, 1 local plus Dropbox), so reordering entries
	 * changes what saved positions mean. The listener is attached before setSelection, so
	 * restoring the selection fires onItemSelected and writes the same position back.
	 */
	private void initStorageSpinner() {
		mSpinnerStorage = findViewById(R.id.spinnerTypeStorage);
		List<String> mlistBackuptype = new ArrayList<String>();
		mlistBackuptype.add("Local Storage");
		mlistBackuptype.add("Local + DropBox");


		// The item and drop-down layouts follow the same dark mode preference that chose the theme
		// in onCreate.
		ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(this,PrefManager.getEnableDarkMode(getApplicationContext())?R.layout.spinner_layout_darkmode:
				R.layout.spinner_layout, mlistBackuptype);
		languageAdapter.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext())?R.layout.spinner_dropdown_layout_darkmode:
				R.layout.spinner_dropdown_layout);
		mSpinnerStorage.setAdapter(languageAdapter);

		mSpinnerStorage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id) {
				mStoragePosition = position;


				PrefManager.setBackupStoragePosition(getContext(), mStoragePosition);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mSpinnerStorage.setSelection(PrefManager.getBackupStoragePosition(getContext()));
		Log.d("storage position", String.valueOf(PrefManager.getBackupStoragePosition(getApplicationContext())));
	}


	/**
	 * Edits the master controller ID shown for cloud sync. The stored ID is prefilled; an empty
	 * entry is saved as "tbd", so this dialog never stores an empty ID. The screen is reloaded
	 * after saving so the menu version line shows the new ID.
	 */
	private void showMasterControllerDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View addview = getLayoutInflater().inflate(R.layout.dialog_edit, null);
		builder.setView(addview);

		final EditText editText = (EditText) addview.findViewById(R.id.editTextName);

		String controllerID = PrefManager.getMasterCloudSyncControllerID(getActivity());
		if (!TextUtils.isEmpty(controllerID)) {
			editText.setText(controllerID);
		}

		builder.setTitle(R.string.title_cloud_sync_master);
		builder.setMessage(R.string.msg_cloud_sync_master);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newController = editText.getText().toString();
				if (TextUtils.isEmpty(newController)) {
					newController = "tbd";
				}
				PrefManager.setMasterCloudSyncControllerID(MyDevice.this, newController);
				loadMenuInfo();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}

	private void loadMenuInfo() {
		load();
	}

	/**
	 * Refreshes every status view. The first call finds the views and attaches the switch
	 * listeners, keyed on mDeviceId being null, so later calls only rewrite text, visibility and
	 * switch states. menuVersion collects the menu line, with cloud sync details appended only on
	 * non-client devices, and is written near the end; the mode section then shows buttons and the
	 * mode line for STANDALONE, CONTROLLER or CLIENT.
	 */
	private void load() {
		if (mDeviceId == null) {
			mDeviceName = (EditText) findViewById(R.id.editTextDeviceName);
			mDeviceId = (TextView) findViewById(R.id.textDeviceId);
			mAppVer = (TextView) findViewById(R.id.textAppVer);
			mMenuVer = (TextView) findViewById(R.id.textMenu);
			mDeviceMode = (TextView) findViewById(R.id.textMode);
			iDeviceMode = (ImageView) findViewById(R.id.imageMode);
			mMenuInfo = (TextView) findViewById(R.id.textMenuSize);
			mSyncInfo = (TextView) findViewById(R.id.textSyncStatus);
			mSwitchLocalBackup = (Switch) findViewById(R.id.switchAutoBackup);
			mSwitchLocalBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
					// Writes only on a real change, because load() calls setChecked with the
					// stored value and that fires this listener too.
					if (isChecked != PrefManager.isDataAutoBackup(MyDevice.this)) {
						PrefManager.setDataAutoBackup(MyDevice.this, isChecked);
					}
				}
			});
			mSwitchEmenuCloudSync = (Switch) findViewById(R.id.switchAutoEmenuCloudSync);
			mSwitchEmenuCloudSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
					if (isChecked != PrefManager.isMenuCloudAutoSync(MyDevice.this)) {
						PrefManager.setMenuCloudAutoSync(MyDevice.this, isChecked);
					}
				}
			});
		}

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			// A lastUpdateTime of 0 is shown as unknown instead of a relative time measured from
			// the epoch.
			if (pInfo.lastUpdateTime == 0) {
				mAppVer.setText(getString(R.string.msg_application_ver, pInfo.versionName, "unknown"));
			} else {
				mAppVer.setText(getString(R.string.msg_application_ver, pInfo.versionName, showTime(pInfo.lastUpdateTime)));
			}
		} catch (PackageManager.NameNotFoundException e) {
			mAppVer.setText("not defined");
		}

		// Local and cloud menu versions joined by a slash, e.g. local 12 and cloud 14 give
		// "12/14".
		String menuCloudInfo = PrefManager.getMenuVer(this) + "/" + PrefManager.getMenuCloudVer(this);
		long updateTime = PrefManager.getMenuUpdateDate(this);
		String textUpdateTime;
		// Zero or a negative value means no menu update has been recorded.
		if (updateTime <= 0) {
			textUpdateTime = getString(R.string.msg_not_defined);
		} else {
			textUpdateTime = showTime(updateTime);
		}
		String menuVersion = getString(R.string.msg_device_menu, menuCloudInfo, textUpdateTime);
		// Counts menu items and images and their total byte size, which is formatted for display.
		Picture.MenuSize size = new Picture.MenuSize(this, dishManager);
		String menuInfo = getString(R.string.text_menu_info, size.noItem, size.noOfImages, size.formatFileSize(size.totalImageSize));
		mMenuInfo.setText(menuInfo);

		String syncInfo = dishManager.getSyncInfo();

		mSyncInfo.setText(syncInfo);

		// This whole block runs only on non-client devices; clients keep the update menu buttons
		// and skip the cloud sync and backup status lines.
		if (!PrefManager.isClient()) {
			findViewById(R.id.buttonUpdateMenu).setVisibility(View.GONE);
			findViewById(R.id.buttonUpdateMenu2).setVisibility(View.GONE);

			// The cloud sync switch is enabled only when the menu is locked or a master sync
			// configuration exists; otherwise it is disabled and its checked state is not
			// refreshed.
			if (!PrefManager.isMenuLock(this)
					&& TextUtils.isEmpty(PrefManager.getMasterCloudSyncConfiguration(getActivity()))) {
				// Disable
				mSwitchEmenuCloudSync.setEnabled(false);
			} else {
				mSwitchEmenuCloudSync.setEnabled(true);
				mSwitchEmenuCloudSync.setChecked(PrefManager.isMenuCloudAutoSync(this));
				if (!TextUtils.isEmpty(PrefManager.getMasterCloudSyncConfiguration(getActivity()))) {
					// Sync version 1 appends the configuration value; any other version appends
					// the local sync text and the master controller ID.
					if (PrefManager.getMasterCloudSyncVer(getActivity()) == 1) {
						menuVersion += getString(R.string.msg_cloud_sync_configuration, PrefManager.getMasterCloudSyncConfiguration(getActivity()));
					} else {
						menuVersion += getString(R.string.text_emenu_sync_local);
						menuVersion += getString(R.string.msg_master_menu_controller, PrefManager.getMasterCloudSyncControllerID(getActivity()));
					}
				}

				long lastSyncTime = PrefManager.getMenuCloudLastSyncTime(this);
				// A last sync line is appended only once a sync time has been recorded, so a new
				// device shows none.
				if (lastSyncTime > 0) {
					menuVersion += getString(R.string.msg_emenu_last_cloudSync, showTime(lastSyncTime));
				}
			}


			//data backup information

			String text_Backup_time;
			long lastBackupTime = PrefManager.getDataLastBackupTime(this);
			if (lastBackupTime > 0) {
				text_Backup_time = showTime(lastBackupTime);
			} else {
				text_Backup_time = getString(R.string.msg_not_defined);
			}
			// A stored backup name of a single space gives the short last-backup message; any
			// other name, such as the Local, DropBox or google written after a backup, gives name,
			// time and file name.
			if(PrefManager.getbackupname(getContext()).equals(" ")){
				((TextView) findViewById(R.id.textBackupStatus))
						.setText(getString(R.string.msg_last_backup, text_Backup_time + ". "));
			}else {
				((TextView) findViewById(R.id.textBackupStatus))
						.setText(getString(R.string.msg_backup_first) + " " + PrefManager.getbackupname(getActivity()) + " " + getString(R.string.msg_backup_last_, text_Backup_time + ". " + PrefManager.getbackupFilename(getApplicationContext())));
			}

			((TextView) findViewById(R.id.editTextBackupFolder))
					.setText(PrefManager.getDataBackupFolder(this));

			mSwitchLocalBackup.setChecked(PrefManager.isDataAutoBackup(this));
		}

		mMenuVer.setText(menuVersion);
		mDeviceId.setText(PrefManager.getDevice());
		mDeviceName.setText(PrefManager.getDeviceName(this));

		// An empty IP is replaced with a readable placeholder so the mode line never shows a blank
		// address.
		MyDeviceModeStatus m = MyDeviceModeStatus.get(this, dishManager);
		if (TextUtils.isEmpty(m.IP)) {
			m.IP = "not found";
		}
		StringBuilder sb = new StringBuilder();

		View switchController = findViewById(R.id.buttonSwitchController);
		View switchStandalone = findViewById(R.id.buttonSwitchStandalone);

		// Non-admins still see the mode buttons and device name but cannot use them.
		if (!dishManager.isUserAdmin()) {
			switchController.setEnabled(false);
			switchStandalone.setEnabled(false);
			mDeviceName.setEnabled(false);
		}

		// Each mode shows only the button that leads away from it: standalone offers controller,
		// while controller and client offer standalone.
		switch (m.mode) {
			case STANDALONE:
				findViewById(R.id.buttonModeReset).setVisibility(View.GONE);
				findViewById(R.id.buttonUpdateMenu).setVisibility(View.GONE);
				switchController.setVisibility(View.VISIBLE);
				switchStandalone.setVisibility(View.GONE);
				sb.append(getString(R.string.msg_device_standalone));
				iDeviceMode.setImageResource(R.drawable.icon_mode_standalone);
				break;
			case CONTROLLER:
				switchController.setVisibility(View.GONE);
				switchStandalone.setVisibility(View.VISIBLE);
				findViewById(R.id.buttonUpdateMenu).setVisibility(View.GONE);
				sb.append(getString(R.string.msg_device_controller, m.IP));
				iDeviceMode.setImageResource(R.drawable.icon_mode_controller);
				switch (m.status) {
					case ERROR:
						mDeviceMode.setTextColor(getResources().getColor(R.color.red_v2));
						break;
					case INTERMEDIATE:
						mDeviceMode.setTextColor(getResources().getColor(R.color.orange_v2));
						break;
					case OK:
						mDeviceMode.setTextColor(getResources().getColor(R.color.black_v2));
						break;
					default:
						break;
				}
				// The controller case writes the mode text here and returns, so the setText at the
				// end of the method runs only for the other modes.
				mDeviceMode.setText(sb.toString());
				return;
			case CLIENT:
				switchController.setVisibility(View.GONE);
				switchStandalone.setVisibility(View.VISIBLE);
				findViewById(R.id.layout_data_backup).setVisibility(View.GONE);
				findViewById(R.id.layout_emenu_sync).setVisibility(View.GONE);
				sb.append(getString(R.string.msg_device_client, m.IP));
				iDeviceMode.setImageResource(R.drawable.icon_mode_client);
				switch (m.status) {
					case ERROR:
						mDeviceMode.setTextColor(getResources().getColor(R.color.red_v2));
						break;
					case INTERMEDIATE:
						mDeviceMode.setTextColor(getResources().getColor(R.color.orange_v2));
						break;
					case OK:
						mDeviceMode.setTextColor(getResources().getColor(R.color.black_v2));
						break;
					default:
						break;
				}
				// The pending count is shown only when positive, e.g. 3 adds a line reading "3
				// pending transaction".
				int countSendToController = dishManager.getCountSendToController();
				if (countSendToController <= 0) {
					sb.append("\n  " + m.message);
				} else {
					sb.append("\n  " + m.message + "\n  " + countSendToController + " pending transaction");
				}
				// The connection handler is cast to Client only on client devices; the
				// controller's address and Tx/Rx counters are added once a controller is known.
				if (PrefManager.isClient()) {
					if ((((dishManager.getConnectionManager() != null)
							&& (dishManager.getConnectionManager().getHandler() != null)))) {
						Client c = (Client) dishManager.getConnectionManager().getHandler();
						if (c != null) {
							ClientInfo controller = c.getController();
							if (controller != null) {
								sb.append("\nController(" + controller.getAddress() + ")");
								sb.append("\n  Tx(" + controller.getTxCount() + ") Rx(" + controller.getRxCount() + ")");
							}
						}
					}
				}
				break;
			default:
				break;
		}
		mDeviceMode.setText(sb.toString());
	}

	/**
	 * Formats a time relative to now at minute resolution in abbreviated form; every time on this
	 * screen goes through here, so it is only as fresh as the last load().
	 */
	String showTime(long getSyncTime_) {
		return (String) DateUtils.getRelativeTimeSpanString(getSyncTime_, System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (dishManager != null && dishManager.isUserAdmin()) {
			// Only admins get an options menu at all, and client devices get the reduced menu.
			if (PrefManager.isClient()) {
				getMenuInflater().inflate(R.menu.action_mydevice_client_only, menu);
			} else {
				getMenuInflater().inflate(R.menu.action_mydevice, menu);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Restore, optimize and delete-all each require the super admin password first; their
			// handlers are then called with a null view.
			case R.id.action_restore:
				dishManager.getUI().createPasswordDialog(this, true, UserLogin.Level.SUPER_ADMIN, new OnCompleteListener() {

					@Override
					public void notifySuccess() {
						onClickRestore(null);
					}

					@Override
					public void notifyFailure() {
					}
				});
				return true;
			// Backup needs no password; the null view makes onClickBackup show the cloud backup
			// chooser instead of making a local backup.
			case R.id.action_device_backup:
				onClickBackup(null);
				return true;
			case R.id.action_optimize:
				dishManager.getUI().createPasswordDialog(this, true, UserLogin.Level.SUPER_ADMIN, new OnCompleteListener() {

					@Override
					public void notifySuccess() {
						onClickOptimize(null);
					}

					@Override
					public void notifyFailure() {
					}
				});
				return true;
			case R.id.action_delete_all_data:
				dishManager.getUI().createPasswordDialog(this, true, UserLogin.Level.SUPER_ADMIN, new OnCompleteListener() {

					@Override
					public void notifySuccess() {
						onClickClearOrder(null);
					}

					@Override
					public void notifyFailure() {
					}
				});
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Resets nothing itself: after the user confirms, it hands over to
	 * IntentUtils.launchAppDetailsIntent. The dialog cannot be dismissed by tapping outside it.
	 */
	public void onClickFactoryReset(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Setting Dialog Title
		builder.setTitle(R.string.title_factory_reset);

		// Setting Dialog Message
		builder.setMessage(R.string.msg_factory_reset);

		// On pressing Next button
		builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				IntentUtils.launchAppDetailsIntent(MyDevice.this);
			}
		}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);

		// Showing Alert Message
		builder.create().show();
	}

	public void onClickCancel(View view) {
		finish();
	}

	/**
	 * Reconnect action, run only when the network check passes. Without network auto start it only
	 * syncs the menu, and only in cloud sync modes 2 or 3. With auto start, non-client devices
	 * purge old orders, clients repair a future last sync time, and AsyncTaskSetup then reruns the
	 * network setup. The tracking event is sent whether or not the network check passed.
	 */
	public void onClickModeReset(View view) {
		if (AbstractUpdateNetwork.checkNetwork(this)) {
			dishManager.resetCustomerDisplay();
			if (!PrefManager.isNetworkAutoStart(this)) {
				int mode = PrefManager.getMasterColudSyncMode(this);
				if (mode == 3 || mode == 2) {
					syncMenu(false);
				} else {
					AlertUtils.showToast(this, R.string.msg_only_multi_devices);
				}
			} else {
				if (!PrefManager.isClient()) {
					// Remove transactions older than 7 days
					long deleteTime = System.currentTimeMillis() - 604800000L;
					CloudManager cm = dishManager.getCloudManager();
					if (cm == null || !cm.isLogin()) {
						// The local purge runs only without a cloud login; when deleteByTime
						// returns true the cutoff, now minus 604800000 ms, is recorded.
						if (dishManager.getOrderDataSource().deleteByTime(deleteTime, true)) {
							PrefManager.setlastDeletedTransaction(this, deleteTime);
						}
					}
				} else if (PrefManager.isClient() && PrefManager.getClientLastSyncTime(this) > System.currentTimeMillis()) {
					// Detect last sync time is greater than current time.
					DishManager.eventWarning("NetworkManager", "The client last sync time is greater than current time. Reset to current time.");
					// Resetting to now keeps the next client sync from asking for data after a
					// time in the future.
					PrefManager.setClientLastSyncTime(this, System.currentTimeMillis());
				}
				// On success clients also check whether their menu needs an update, passing the
				// result of the database time check.
				TaskHelper.execute(getActivity(), new AsyncTaskSetup(this, dishManager, PrefManager.isClient(),
						PrefManager.getControllerAddress(this), new OnCompleteListener() {

					@Override
					public void notifySuccess() {
						if (PrefManager.isClient()) {
							AlertUtils.updateMenu(dishManager, getActivity(), dishManager.checkDatabaseTimeError());
						}
					}

					@Override
					public void notifyFailure() {
					}
				}), new Boolean[]{false});
			}
		}
		trackingEvent("Reconnect");
	}

	/**
	 * The category goes to the plan code prefixed with PlanE_ for an expired plan or Plan_
	 * otherwise, e.g. an expired plan code 2 gives PlanE_2.
	 */
	private void trackingEvent(String catogery) {
		if (MyPlan.isPlanExpired(getActivity(), 0)) {
			AnalyticsManager.trackEvent("PlanE_" + String.valueOf(MyPlan.getPlanCode(getActivity())), "2View", catogery);
		} else {
			AnalyticsManager.trackEvent("Plan_" + String.valueOf(MyPlan.getPlanCode(getActivity())), "2View", catogery);
		}
	}

	/**
	 * A null view means the call came from the options menu and shows the cloud backup chooser; a
	 * button tap makes a local backup. On Android 11 and later the stored folder is a SAF tree URI
	 * passed to DataBackupByDayUriAsyncTask; on older versions permissions are requested and the
	 * path based task runs from the permission callback.
	 */
	public void onClickBackup(View view) {
		if (view == null) {
			BackupRestoreCloud.showBackupChooserDialog(this);

		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (PrefManager.getDataBackupFolder(this) == null) {

					Toast.makeText(this, "Need to select local directory", Toast.LENGTH_SHORT).show();

				} else {
					TaskHelper.execute(this, new DataBackupByDayUriAsyncTask(this),
							new String[]{PrefManager.getDataBackupFolder(this)});
				}

			} else {

				requestStoragePermission(this);
			}
		}
	}

	/**
	 * Dexter reports through the listener, so the returned flag is true only if that callback has
	 * already run when check() returns. The backup starts only when all three permissions are
	 * granted, and on Android 11 and later also only with all-files access. A permanent denial
	 * opens the all-files access settings on Android 11 and later, or the settings dialog on older
	 * versions.
	 */
	public boolean requestStoragePermission(Activity activity) {
		final boolean[] isSucessfull = new boolean[1];

		Dexter.withActivity(activity)
				.withPermissions(
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.CAMERA
				).withListener(new MultiplePermissionsListener() {
			@Override
			public void onPermissionsChecked(MultiplePermissionsReport report) {
				// check if all permissions are granted
				if (report.areAllPermissionsGranted()) {

					//to backup Data to local storage
					isSucessfull[0] = true;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						if (Environment.isExternalStorageManager()) {
							TaskHelper.execute(activity, new DataBackupByDayAsyncTask(activity),
									new String[]{PrefManager.getDataBackupFolder(activity)});
						}
					} else {
						TaskHelper.execute(activity, new DataBackupByDayAsyncTask(activity),
								new String[]{PrefManager.getDataBackupFolder(activity)});
					}
				}

				// check for permanent denial of any permission
				if (report.isAnyPermissionPermanentlyDenied()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						if (!Environment.isExternalStorageManager()) {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
							Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
							intent.setData(uri);
							startActivity(intent);
						} else if (Environment.isExternalStorageManager()) {
							TaskHelper.execute(activity, new DataBackupByDayAsyncTask(activity),
									new String[]{PrefManager.getDataBackupFolder(activity)});
						}
					} else {
						// show alert dialog navigating to Settings
						showSettingsDialog(activity);
					}
				}

			}

			@Override
			public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
				// Continues the request without showing any rationale of its own.
				token.continuePermissionRequest();
			}
		}).withErrorListener(new PermissionRequestErrorListener() {
			@Override
			public void onError(DexterError error) {
				Toast.makeText(activity, "Error occurred! ", Toast.LENGTH_SHORT).show();
			}
		}).onSameThread().check();
		return isSucessfull[0];

	}

	/**
	 * Static so other screens can use it; the positive button opens this app's details page in
	 * system settings.
	 */
	public static void showSettingsDialog(Activity activity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Need Permissions");
		builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
		builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				openSettings(activity);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();

	}

	// navigating user to app settings
	public static void openSettings(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
		intent.setData(uri);
		activity.startActivityForResult(intent, 101);
	}

	public void onClickSelectFolder(View view) {
		// Pick the backup folder: SAF tree on Android 11+, folder picker otherwise
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			intent.addFlags(
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
			// The chosen tree comes back under SELECT_SAF_FOLDER, where persistable access is
			// taken and the URI string becomes the backup folder.
			startActivityForResult(intent, SELECT_SAF_FOLDER);
		} else {

			// Older versions use ImportExportActivity as the folder picker, which returns the
			// chosen path in the "result" extra.
			Intent i = new Intent(this, ImportExportActivity.class);
			i.putExtra("type", "select_folder");
			startActivityForResult(i, SELECT_FOLDER);
		}
	}

	/**
	 * Only an active online backup plan syncs and locks the menu; otherwise the cloud login flow
	 * is shown with the eMenu sync plan message.
	 */
	public void onClickEMenuCloudSync(View view) {
		if (MyPlan.getPlanOnlineBackup(this) == 1) {
			// Sync menu
			syncMenu(true);
			AnalyticsManager.trackEvent("Paid Features", "View", "Online Backup - Active");

		} else {
			dishManager.getUI().isUserCloudLogin(this, true, false, getString(R.string.text_plan_emenu_sync), true);
			AnalyticsManager.trackEvent("Paid Features", "View", "Online Backup - Expired");

		}


	}

	/**
	 * Uploads the menu through MenuCloud, passing isLock on. Offline, a no-network dialog is shown
	 * whose Retry calls this method again, so the check repeats until the device is online or the
	 * user cancels. Success and failure both reload the screen so the version and sync lines stay
	 * current.
	 */
	public void syncMenu(Boolean isLock) {
		if (!NetworkUtils.isOnline(this)) {
			AlertUtils.showNoNetworkDialog(this, new NoNetworkBuilder.AbsClickListener() {
				@Override
				public void onRetryClick(DialogInterface dialog, int which) {
					syncMenu(isLock);
				}

				@Override
				public void onCancelClick(DialogInterface dialog, int which) {

				}

			}, true, getString(android.R.string.cancel));
			return;
		}
		MenuCloud mC = new MenuCloud(dishManager.getCloudManager());
		mC.upload(this, new OnCompleteListener() {

			@Override
			public void notifySuccess() {
				load();
			}

			@Override
			public void notifyFailure() {
				load();
			}
		}, isLock, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A menu import only triggers a reload when it reports success.
		if (requestCode == IMPORT_MENU) {
			if (resultCode == RESULT_OK) {
				load();
			}
		} else if (requestCode == SELECT_FOLDER) {
			if (resultCode == RESULT_OK) {
				// The path is shown and saved only when the extra is present, so a cancelled pick
				// changes nothing.
				if (data != null && data.getStringExtra("result") != null) {
					String destDir = data.getStringExtra("result");
					((EditText) findViewById(R.id.editTextBackupFolder)).setText(destDir);
					PrefManager.setDataBackupFolder(this, destDir);
				}
			}
		} else if (requestCode == SELECT_SAF_FOLDER) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Uri treeUri = data.getData();
					// Keep read/write access to the selected tree across restarts.
					final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
					getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

					// Set backup directory
					((EditText) findViewById(R.id.editTextBackupFolder)).setText(treeUri.toString());
					// Stored as a URI string, so on Android 11 and later the backup folder
					// preference holds a content URI rather than a file path.
					PrefManager.setDataBackupFolder(this, treeUri.toString());
				}
			}
		} else if (requestCode == BACKUP_SELECT_SAF_FOLDER) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Uri treeUri = data.getData();
					// Keep read/write access to the selected tree across restarts.
					final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
					getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

					// This tree is backed up at once and is not saved as the backup folder.
					TaskHelper.execute(this, new DataBackupByDayUriAsyncTask(this),
							new String[]{treeUri.toString()});
				}
			}
		} else {
			// Any other request code is passed to GoogleDrive. Once connected, the Drive backup
			// runs under the fixed auto backup file name.
			final BackupRestoreCloud backupRestoreCloud = new BackupRestoreCloud(getActivity());
			// Google Drive
			final GoogleDrive googleDrive = new GoogleDrive(getActivity());
			googleDrive.onActivityResult(requestCode, resultCode, data);
			googleDrive.addGoogleDriveListener(new GoogleDrive.GoogleDriveListener() {
				@Override
				public void onConnected(Bundle bundle) {
					backupRestoreCloud.doBackupNow(UIManager.GoogleAutoBackupFieName);
				}

				@Override
				public void onConnectFailed() {
				}

				@Override
				public void onNewLoginChooser() {
				}
			});
			backupRestoreCloud.addBackupToCloudListener(new IBackupRestoreCloudListener() {

				@Override
				public void onBackupTypeSelected(Constant.BACKUP_SPACE_TYPE type) {
					// do nothing;
				}

				@Override
				public void onRestoreTypeSelected(Constant.RESTORE_SPACE_TYPE type) {

				}

				@Override
				public void onBackupToCloudNewLoginChooser() {

				}

				@Override
				public void onDoCloudTaskSuccess(int backupType, Object result) {

					// Only backup type 1 is handled: it records the time, the name google and the
					// file name that load() later shows.
					if (backupType == 1) {
						backupRestoreCloud.dismissProgressDialog();
						backupRestoreCloud.showMessage("Backup to Google Drive successfully");
						PrefManager.setDataLastBackupTime(MyDevice.this, System.currentTimeMillis());
						PrefManager.setbackupname(MyDevice.this, "google");
						PrefManager.setbackupFilename(MyDevice.this, UIManager.GoogleAutoBackupFieName);

					}
				}

				@Override
				public void onDoCloudTaskFailed(int errorCode, String message) {

				}
			});


		}

	}

	public void outputToFile(Uri uri) {
		ParcelFileDescriptor pfd;
		try {
			pfd = getContext().getContentResolver().
					openFileDescriptor(uri, "w");
			FileOutputStream fileOutputStream =
					new FileOutputStream(pfd.getFileDescriptor());
			String textContent = "pineapple";
			fileOutputStream.write(textContent.getBytes());
			// Let the document provider know you're done by closing the stream.
			fileOutputStream.close();
			pfd.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both run AsyncTaskSyncMenu with no listener; the force variant differs only in passing true
	 * as its last argument.
	 */
	public void onClickUpdate(View view) {
		TaskHelper.execute(this, new AsyncTaskSyncMenu(this, dishManager, null, false), new String[]{""});
	}

	public void onClickUpdateForce(View view) {
		TaskHelper.execute(this, new AsyncTaskSyncMenu(this, dishManager, null, true), new String[]{""});
	}

	/**
	 * Builds the input field in code and shows it in a dialog. Saving writes the preference and
	 * the visible field together without reloading the screen.
	 */
	public void onClickEditDeviceName(View view) {
		final EditText editText = new EditText(this);
		editText.setText(PrefManager.getDeviceName(this));
		LinearLayout container = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(params);
		container.addView(editText);

		// These params exist only because addView gave the EditText LinearLayout params; the cast
		// depends on that call coming first.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) editText.getLayoutParams();
		layoutParams.setMargins(5, 40, 5, 5);
		layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		editText.setLayoutParams(layoutParams);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_device_nickname_edit)
				// Specifying a listener allows you to take an action before dismissing the dialog.
				// The dialog is automatically dismissed when a dialog button is clicked.
				.setView(container).setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = editText.getText().toString();
				PrefManager.setDeviceName(MyDevice.this, name);
				mDeviceName.setText(name);
				showToast(getString(R.string.msg_device_nickname_edit_ok));
			}
		}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {


			}
		}).show();
	}

	/**
	 * Snack plans and expired trials must pass the cloud login check with the multi-device
	 * message, or the method stops. After the super admin password and confirmation, the device
	 * becomes a non-client with manual controller detection and network auto start, then the app
	 * is reset.
	 */
	public void onClickController(View view) {
		if (dishManager != null) {
			if ((PlanHelper.isSnackPlan(this) || PlanHelper.isFreeTrialHasExpired(this))
					&& !dishManager.getUI().isUserCloudLogin(this, true, false,
					getString(R.string.text_plan_multi_device_connection), true)) {
				return;
			}

			dishManager.getUI().createPasswordDialog(this, true, UserLogin.Level.SUPER_ADMIN, new OnCompleteListener() {
				@Override
				public void notifySuccess() {
					AlertDialog.Builder builder = new AlertDialog.Builder(MyDevice.this);
					builder.setTitle(R.string.title_switch_mode);
					builder.setMessage(R.string.msg_switch_mode_controller);
					builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							PrefManager.setIsClient(MyDevice.this, false);
							PrefManager.setIsManualDetectController(MyDevice.this, true);
							PrefManager.setNetworkAutoStart(MyDevice.this, true);
							dishManager.resetApp(MyDevice.this);
						}
					}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();

				}

				@Override
				public void notifyFailure() {
				}
			});
		}
	}

	/**
	 * Dismissing can throw IllegalArgumentException once the dialog's window is detached; that
	 * case is ignored.
	 */
	private void dismissUpdateProgress() {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {

		}
	}

	/**
	 * A new dialog replaces the reference on each call; the update listener callbacks dismiss it.
	 */
	private void showUpdateProgress() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getString(R.string.update_checking));
		mProgressDialog.show();
	}

	public void onClickSendBug(View view) {
		onClickSendBugDialog(this, null, null);
	}

	/**
	 * Admins only; the typed text must match a fixed string before TestActivity opens.
	 */
	public void onClickTest(View view) {
		if (!dishManager.isUserAdmin()) {
			Toast.makeText(this, "Only admin is allowed to test ", Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Enter Password");

		View addview = getLayoutInflater().inflate(R.layout.dialog_edit, null);

		builder.setView(addview);
		final EditText editText = (EditText) addview.findViewById(R.id.editTextName);

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

			}
		});


		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (editText.getText().toString().compareTo("test55501234") == 0) {
					dialog.dismiss();
					Intent backView = new Intent(MyDevice.this, TestActivity.class);
					startActivity(backView);
				} else {
					Toast.makeText(MyDevice.this, "Please enter correct password", Toast.LENGTH_SHORT).show();
				}

			}
		});
		builder.create().show();
	}

	/**
	 * Uses a default recipient when none is given. On non-client devices the connection handler is
	 * first asked to send its log to the same recipient, and any exception there, such as a
	 * missing connection manager, is swallowed so the email still goes out. The result is whatever
	 * Email.sendLog returns.
	 */
	private static boolean sendBug(String descriptions, String to) {
		if (TextUtils.isEmpty(to)) {
			to = "t@support.example";
		}
		boolean ret = false;
		DishManager dishManager = DishManager.getInstance();

		if (!PrefManager.isClient()) {
			try {
				AbstractWorker c = dishManager.getConnectionManager().getHandler();
				if (c != null) {
					c.sendNotiSendLog(to);
				}
			} catch (Exception e) {

			}
		}
		ret = Email.sendLog(true, to, descriptions);
		return ret;
	}

	/**
	 * Callback for onClickSendBugDialog, called when the dialog is submitted or cancelled.
	 */
	public interface BugReport {
		public boolean isSuccess(boolean isSuccess);
	}

	/**
	 * Static so other screens can open the same dialog. The app crash flag is cleared as soon as
	 * the dialog is built, before the user submits anything.
	 */
	public static void onClickSendBugDialog(final Activity activity, final String to, final BugReport bugReport) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.title_send_log);
		PrefManager.setIsAppCrash(activity, false);
		View addview = activity.getLayoutInflater().inflate(R.layout.dialog_send_bug_report, null);
		builder.setView(addview);
		final EditText email = (EditText) addview.findViewById(R.id.edit_text_email);
		final EditText des = (EditText) addview.findViewById(R.id.editTextOption);

		builder.setPositiveButton(R.string.button_submit, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The body joins both fields with an HTML line break, e.g. "Email: <typed
				// address><br>Description: <typed text>".
				boolean result = sendBug("Email: " + email.getText().toString() + "<br>Description: "
						+ des.getText().toString(), to);
				if (result) {
					if (bugReport != null) {
						bugReport.isSuccess(true);
					}
					Toast.makeText(activity, "Bug report has been submitted.", Toast.LENGTH_SHORT).show();
				} else {
					if (bugReport != null) {
						bugReport.isSuccess(false);
					}
					Toast.makeText(activity, "Error: Submit bug report has failed.", Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		})
				// Specifying a listener allows you to take an action before dismissing the dialog.
				// The dialog is automatically dismissed when a dialog button is clicked.
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (bugReport != null) {
							bugReport.isSuccess(true);
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Shows the progress dialog first; onNoUpdateAvailable, onRegularUpdateAvailable and
	 * onForceUpdateAvailable each dismiss it. Offline, Retry calls this method again.
	 */
	public void onClickAppCheck(View view) {
		if (NetworkUtils.isOnline(MyDevice.this)) {
			showUpdateProgress();
			UpdateApp checker = new UpdateApp(this, true, true, false);
			checker.addUpdateAppListener(this);
			checker.execute();
		} else {
			AlertUtils.showNoNetworkDialog(this, new NoNetworkBuilder.AbsClickListener() {
				@Override
				public void onRetryClick(DialogInterface dialog, int which) {
					onClickAppCheck(null);
				}

				@Override
				public void onCancelClick(DialogInterface dialog, int which) {

				}
			});
		}
	}

	/**
	 * After the super admin password and confirmation, both branches reset the UUID and turn
	 * network auto start off before resetting the app; a non-client device also clears the client
	 * flag and enables manual controller detection.
	 */
	public void onClickStandalone(View view) {
		if (dishManager != null) {
			dishManager.getUI().createPasswordDialog(this, true, UserLogin.Level.SUPER_ADMIN, new OnCompleteListener() {

				@Override
				public void notifySuccess() {
					if (PrefManager.isClient()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MyDevice.this);
						builder.setTitle(R.string.title_switch_mode);
						builder.setMessage(R.string.msg_switch_mode_standalone_from_client);
						builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								PrefManager.resetUUID(MyDevice.this, null);

								PrefManager.setNetworkAutoStart(MyDevice.this, false);
								dishManager.resetApp(MyDevice.this);

							}
						}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(MyDevice.this);
						builder.setTitle(R.string.title_switch_mode);
						builder.setMessage(R.string.msg_switch_mode_standalone);
						builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								PrefManager.resetUUID(MyDevice.this, null);

								PrefManager.setIsClient(MyDevice.this, false);
								PrefManager.setIsManualDetectController(MyDevice.this, true);
								PrefManager.setNetworkAutoStart(MyDevice.this, false);
								dishManager.resetApp(MyDevice.this);

							}
						}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				}

				@Override
				public void notifyFailure() {
				}
			});
		}
	}

	private void showToast(String text) {
		Toast.makeText(MyDevice.this, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Analytics start here is paired with reportActivityStop in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		DishManager.logEvent("SetupDevices");
		AnalyticsManager.reportActivityStart(this);
	}

	/**
	 * Points UploadManager's single callback at this screen's progress views; uploadFile calls it
	 * before every upload so the callbacks always reach the current views. Progress arrives as a
	 * percentage string in progess[0], shown e.g. as "( 45% )" with the uploaded and total sizes.
	 */
	private void setUploadListner() {
		ProgressBar pb = (ProgressBar) findViewById(R.id.pb);
		TextView percentage = (TextView) findViewById(R.id.tv_percentage);
		TextView mb = (TextView) findViewById(R.id.tv_mb);
		UploadManager.getInstance().setListener(new UploadManager.Callback() {
			@Override
			public void onUploadComplete(FileMetadata result) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					pb.setProgressBackgroundTintList(ColorStateList.valueOf(getColor(R.color.holo_green_dark)));
				}
				// Records the time, the file name from ImportExportActivity.finalbackUpFileName
				// and the name DropBox, then rebuilds the status line directly instead of calling
				// load(). The pending names are cleared only for a downloadable result, so
				// otherwise oncheck() can find them again.
				pb.setProgress(100);
				pb.setIndeterminate(false);
				PrefManager.setDataLastBackupTime(MyDevice.this.getActivity(), System.currentTimeMillis());
				PrefManager.setbackupFilename(MyDevice.this.getApplicationContext(), ImportExportActivity.finalbackUpFileName);
				String text_Backup_time;
				long lastBackupTime = PrefManager.getDataLastBackupTime(getActivity());
				if (lastBackupTime > 0) {
					text_Backup_time = showTime(lastBackupTime);
				} else {
					text_Backup_time = getString(R.string.msg_not_defined);
				}
				PrefManager.setbackupname(getApplicationContext(), "DropBox");
				((TextView) findViewById(R.id.textBackupStatus))
						.setText(getString(R.string.msg_backup_first) + " " + PrefManager.getbackupname(getActivity()) + " " + getString(R.string.msg_backup_last_, text_Backup_time + ". " + PrefManager.getbackupFilename(getApplicationContext())));

				Toast.makeText(getApplicationContext(), "Backup to Dropbox successfully ", Toast.LENGTH_SHORT).show();
				if (result.getIsDownloadable()) {
					mLinearUploadView.setVisibility(View.GONE);
					ImportExportActivity.DROPBOX_BACKUP_FILE_NAME = "";
					FileHelper.mBackupFileName = "";
				}
			}

			@Override
			public void onError(Exception e) {
				// FileHelper's pending name is cleared but ImportExportActivity's is kept, and the
				// error message is emailed through DropBoxEmail.
				Toast.makeText(getApplicationContext(), "Backup to Dropbox Failed ", Toast.LENGTH_SHORT).show();
				Log.e("on Error", "Failed to upload file.", e);
				mLinearUploadView.setVisibility(View.GONE);
				FileHelper.mBackupFileName = "";
				// Report the Dropbox error by email
				DropBoxEmail.sendEmailDropBoxError(getApplicationContext(), dishManager, e.getMessage());
			}

			@Override
			public void onprogressupdate(String totalupl, String totalsize, String... progess) {
				// Both the label and the bar are driven from the same parsed percentage.
				percentage.setText(String.valueOf("( " + Integer.parseInt(progess[0]) + "% )"));
				pb.setProgress(Integer.parseInt(progess[0]));
				mb.setText(String.valueOf(totalupl + " of " + totalsize));
			}

			@Override
			public void onPreExe() {
				pb.setProgress(0);
				pb.setMax(100);
				pb.setIndeterminate(true);
			}
		});
	}

	/**
	 * Uploads into a per-device folder named by at most the first 8 characters of the device ID,
	 * e.g. a 36 character ID is cut to its first 8, under a fixed top folder with a backup
	 * subfolder. Only one task runs at a time: with no task a new one starts, a finished task is
	 * replaced for a non-empty file, and a running task is left alone while the row stays visible.
	 */
	private void uploadFile(DbxClientV2 mDbxClient, String fileUri) {


		String folderName = PrefManager.getDevice();
		if (folderName.length() > 8) {
			folderName = folderName.substring(0, 8);
		}
		final String DROPBOX_FOLDER_NAME = "/WelneTia" + "/" + folderName + "/" + "backup";
		setUploadListner();
		if (UploadManager.getInstance().currentTask == null) {
			mLinearUploadView.setVisibility(View.VISIBLE);
			UploadManager.getInstance().currentTask = new UploadManager.Upload();
			UploadManager.getInstance().setUpClient(getApplicationContext(), mDbxClient);
			UploadManager.getInstance().currentTask.execute(fileUri, DROPBOX_FOLDER_NAME);

		} else if (!fileUri.equals("")) {
			// Start a new upload only when the previous one has finished
			mLinearUploadView.setVisibility(View.VISIBLE);
			// A task that is still pending or running is not restarted or queued.
			if (UploadManager.getInstance().currentTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				UploadManager.getInstance().currentTask = new UploadManager.Upload();
				UploadManager.getInstance().setUpClient(getApplicationContext(), mDbxClient);
				UploadManager.getInstance().currentTask.execute(fileUri, DROPBOX_FOLDER_NAME);
			}
		} else {
			mLinearUploadView.setVisibility(View.GONE);
		}
	}

	/*Dropbox login check*/
	private void oncheck() {
		// Runs on every resume. With no stored token it asks the Dropbox auth result for one,
		// which is present after returning from the Dropbox login, saves it and uploads the
		// pending file, with ImportExportActivity's name taking precedence over FileHelper's. With
		// a stored token only ImportExportActivity's pending name is uploaded, and it is also
		// passed to FileHelper.uploadFile.
		SharedPreferences prefs = getSharedPreferences("dropbox-sample", MODE_PRIVATE);
		String accessToken = prefs.getString("access-token", null);
		if (accessToken == null) {
			String accessToken2 = Auth.getOAuth2Token();

			if (accessToken2 != null) {
				prefs.edit().putString("access-token", accessToken2).apply();

				DbxRequestConfig config = DbxRequestConfig.newBuilder("dropbox/java-tutorial").build();
				mDbxClient = new DbxClientV2(config, accessToken2);
				if (!ImportExportActivity.DROPBOX_BACKUP_FILE_NAME.equals("")) {
					uploadFile(mDbxClient, ImportExportActivity.DROPBOX_BACKUP_FILE_NAME);
				} else if (!FileHelper.mBackupFileName.equals("")) {

					uploadFile(mDbxClient, FileHelper.mBackupFileName);
				}
			}
		} else {
			DbxRequestConfig config = DbxRequestConfig.newBuilder("dropbox/java-tutorial").build();
			mDbxClient = new DbxClientV2(config, accessToken);
			if (!ImportExportActivity.DROPBOX_BACKUP_FILE_NAME.equals("")) {
				uploadFile(mDbxClient, ImportExportActivity.DROPBOX_BACKUP_FILE_NAME);
				FileHelper.uploadFile(getApplicationContext(), mDbxClient,
						ImportExportActivity.DROPBOX_BACKUP_FILE_NAME, FileHelper.path);
			}
		}
	}

	/**
	 * oncheck runs before the DishManager check, so a pending Dropbox upload starts even when the
	 * activity then finishes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		oncheck();
		if (dishManager == null || dishManager.isDestory()) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
		} else {
			dishManager.registerCallBack(this);
			dishManager.resumeCustomerDisplay(this);
			load();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}

	@Override
	protected void onPause() {
		// Undoes the registration from onResume, so order updates reach orderUpdate only while the
		// screen is in front.
		if (dishManager != null && !dishManager.isDestory()) {
			dishManager.unRegisterCallBack(this);
		}
		super.onPause();
	}

	/**
	 * Shared DishManager instance, assigned in onCreate.
	 */
	DishManager dishManager = null;

	/**
	 * Returns the application context, not the activity, so it is used for preference access
	 * rather than dialogs.
	 */
	@Override
	public Context getContext() {
		return getApplicationContext();
	}

	/**
	 * Milliseconds UpdateAsyncTask waits before reloading, so bursts of order updates cost one
	 * reload.
	 */
	private final int delayForUpdate = 1500;

	@Override
	public void orderUpdate(DishManagerObserver.Update update, Object data) {
		// Only the update that finds the counter at 0 starts a task; later updates just add to the
		// count until that task finishes.
		if (updateCount.getAndAdd(1) == 0) {
			TaskHelper.execute(this, new UpdateAsyncTask(), new Integer[]{delayForUpdate});
		}
	}

	/**
	 * Number of order updates not yet covered by a completed reload.
	 */
	AtomicInteger updateCount = new AtomicInteger(0);

	/**
	 * UpdateAsyncTask reloads the screen after a delay, batching order updates received meanwhile.
	 */
	class UpdateAsyncTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Negative snapshot of updateCount taken after the wait; it stays 0 if the sleep throws,
		 * so every counted update then leads to another round.
		 */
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
				// Taken after sleeping, so updates that arrived during the wait are covered by
				// this task's reload.
				count = -updateCount.get();
				return 0;
			} catch (Exception ex) {
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

			super.onProgressUpdate(progress);

		}

		@Override
		protected void onPostExecute(Integer result) {

			load();
			// Subtracts the updates this reload covered. Example: 3 updates before the snapshot
			// give count -3; if a fourth arrives before this line, the counter is 4, 4 - 3 = 1,
			// and a new task starts for it. With no fourth update the counter returns to 0 and the
			// next update starts a fresh task.
			count = updateCount.addAndGet(count);
			if (count != 0) {
				TaskHelper.execute(getActivity(), new UpdateAsyncTask(), new Integer[]{delayForUpdate});
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * The activity is its own OnCompleteListener, and failure is treated the same as success: both
	 * reload.
	 */
	@Override
	public void notifySuccess() {
		load();
	}

	@Override
	public void notifyFailure() {
		notifySuccess();
	}

	/**
	 * SetupIntro with the reset extra is handed to createPasswordDialogWithFinish together with
	 * the admin level.
	 */
	public void onClickRestore(View view) {
		Intent i = new Intent(this, SetupIntro.class);
		i.putExtra("reset", true);
		DishManager.getInstance().getUI().createPasswordDialogWithFinish(this,
				i, true, UserLogin.Level.ADMIN);
	}

	/**
	 * Sets auto clean to 0 and resets the app after a yes; no password is asked here.
	 */
	public void onClickEMenuOptimize(View view) {
		new AlertDialog.Builder(this).setTitle(R.string.title_optimize_images)
				.setMessage(R.string.msg_optimize_images).setCancelable(false)
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						PrefManager.setAutoClean(getContext(), 0);
						dishManager.resetApp(MyDevice.this.getActivity());
					}
				}).setNegativeButton(R.string.button_no, null).show();
	}

	/**
	 * Deletes orders older than DEFAULT_DELETE_TRANSACTION_OPTIMIZE_INTERVAL through the cloud
	 * manager. Without a cloud manager only an error toast is shown.
	 */
	public void onClickOptimize(View view) {
		new AlertDialog.Builder(this).setTitle(R.string.title_optimize_data).setMessage(R.string.msg_optimize_data)
				.setCancelable(false).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dishManager != null && dishManager.getCloudManager() != null) {
					CloudManager cloudManager = dishManager.getCloudManager();
					// With shift reporting the cutoff becomes the shift getShiftPrev returns for
					// now minus 2 days, so whole shifts are removed; a result of 0 or less deletes
					// nothing.
					if (PrefManager.getReportShift(MyDevice.this) && cloudManager.getShiftManager() != null) {
						long shiftTime = cloudManager.getShiftManager().getShiftPrev(
								System.currentTimeMillis() - DEFAULT_DELETE_TRANSACTION_OPTIMIZE_INTERVAL);
						if (shiftTime > 0) {
							cloudManager.getShiftManager().removeShift(shiftTime);
							cloudManager.deleteOrder(shiftTime);
							DishManager.eventInfo("DataManager", "Data Usage with shift has been optimized, job ID " + shiftTime);
						} else {
							DishManager.eventInfo("DataManager", "Data Usage with shift no optimization is required, job ID " + shiftTime);
						}
					} else {
						long removeTime = System.currentTimeMillis() - DEFAULT_DELETE_TRANSACTION_OPTIMIZE_INTERVAL;
						cloudManager.deleteOrder(removeTime);
						DishManager.eventInfo("DataManager", "Data Usage has been optimized, job ID " + removeTime);
					}
					showToast(getString(R.string.msg_optimize_success));
				} else {
					showToast(getString(R.string.msg_optimize_error));
				}
			}
		}).setNegativeButton(R.string.button_no, null).show();
	}

	/**
	 * After a yes, deleteAllOrder runs with no further check.
	 */
	public void onClickClearOrder(View view) {
		new AlertDialog.Builder(this).setTitle(R.string.title_clear_all_order).setMessage(R.string.msg_clear_all_order)
				.setCancelable(false).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dishManager != null) {
					dishManager.deleteAllOrder();
				}
			}
		}).setNegativeButton(R.string.button_no, null).show();
	}

	@Override
	public Activity getActivity() {
		return this;
	}


	/**
	 * The dialog is skipped when the activity is finishing, since its window may already be gone.
	 */
	@Override
	public void onNoUpdateAvailable() {
		dismissUpdateProgress();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.update_version_dialog_title);
		builder.setMessage(R.string.update_version_dialog_message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		if (!isFinishing()) {
			builder.show();
		}
	}

	@Override
	public void onRegularUpdateAvailable() {
		dismissUpdateProgress();
	}

	@Override
	public void onForceUpdateAvailable() {
		dismissUpdateProgress();
	}

	/**
	 * Backs up to a file path behind a modal progress dialog. doInBackground returns null on
	 * success or an error message; on success onPostExecute records the name Local and the file
	 * name FileHelper left in backupFilename_, then reloads. The path may be null when no folder
	 * argument was given.
	 */
	class DataBackupByDayAsyncTask extends AsyncTask<String, String, String> {
		private ProgressDialog dialog;
		Context context;

		DataBackupByDayAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(context);
			dialog.setMessage(context.getString(R.string.msg_backup_data));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... dir) {
			String path = dir != null && dir.length > 0 ? dir[0] : null;
			if (FileHelper.exportAppDataByDay(context, path, true)) {
				return null;
			} else {
				return getString(R.string.error_failed_data_backup);
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is closed first, so an error toast appears without it.
			dialog.cancel();
			if (result != null) {
				showToast(result);
			} else {
				PrefManager.setbackupname(MyDevice.this.getApplicationContext(), "Local");
				PrefManager.setbackupFilename(MyDevice.this.getApplicationContext(), FileHelper.backupFilename_);
				MyDevice.this.load();
				showToast(context.getString(R.string.msg_data_backup_sucess));
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Same flow as DataBackupByDayAsyncTask, except the argument is a SAF tree URI string exported
	 * through exportAppDataUriByDay.
	 */
	class DataBackupByDayUriAsyncTask extends AsyncTask<String, String, String> {
		private ProgressDialog dialog;
		Context context;

		DataBackupByDayUriAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(context);
			dialog.setMessage(context.getString(R.string.msg_backup_data));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... dir) {
			String path = dir != null && dir.length > 0 ? dir[0] : null;
			if (FileHelper.exportAppDataUriByDay(context, path, true)) {
				return null;
			} else {
				return getString(R.string.error_failed_data_backup);
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.cancel();
			if (result != null) {
				showToast(result);
			} else {
				PrefManager.setbackupname(MyDevice.this.getApplicationContext(), "Local");
				PrefManager.setbackupFilename(MyDevice.this.getApplicationContext(), FileHelper.backupFilename_);
				MyDevice.this.load();
				showToast(context.getString(R.string.msg_data_backup_sucess));
			}
			super.onPostExecute(result);
		}
	}


}
