/*
 * An Android screen where the user picks how the device will run: as a control station, as a
 * client, or by restoring data from a backup. Taps on the three layouts arrive in onClick, which
 * sends the control-station choice straight on. For client and restore it first checks whether the
 * device already acts as a controller and, if so, offers reset, backup or cancel. The client path
 * writes network preferences and runs AsyncTaskSetup with this activity as its completion
 * listener, so notifySuccess moves on to Setup. Restore paths request runtime permissions through
 * Dexter and then hand off to the shared BackupRestoreCloud object, which also receives activity
 * results.
 */
package com.peldetia.android.cafe.v3.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.ImportExportActivity;
import com.peldetia.android.cafe.asyncTask.AsyncTaskSetup;
import com.peldetia.android.cafe.backupRestoreApp.bussiness.BackupRestoreCloud;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.sampleMenu.TutorialCheckListHelper;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v1.setup.MyDevice;
import com.peldetia.android.cafe.v3.util.KeyboardUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.setting.PrefManager;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

/**
 * Lets the user choose the operation mode: control station, client or restore.
 */
public class OperationModeV3 extends Activity implements View.OnClickListener, OnCompleteListener {
    /**
     * Used as the event name logged each time the screen starts.
     */
    public static final String TAG = OperationModeV3.class.getSimpleName();
    private DishManager mManager;

    private LinearLayout mControlStation, mClient,mActionRestore;
    private CloudManager mCloudManager;
    /**
     * Static, so it keeps the last instance created by init across activity instances; the
     * permission callbacks and onActivityResult both reach restore logic through it.
     */
    private static BackupRestoreCloud mBackupToCloud;

    @Override
    protected void onStart() {
        super.onStart();
        DishManager.logEvent(TAG);
        AnalyticsManager.reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_mode_v3);

        mControlStation = (LinearLayout) findViewById(R.id.layout_control_station);
        mClient = (LinearLayout) findViewById(R.id.layout_client);
        mActionRestore = (LinearLayout) findViewById(R.id.action_restore);
        // Must run after the views are looked up, because init attaches click listeners to them.
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id)
        {
            // The menu item shares its id with the restore layout, but this path calls
            // onClickRestore directly and skips the controller check that onClick applies.
            case R.id.action_restore:
                onClickRestore(null);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passing false opens the normal restore chooser rather than recovery from damaged data; the
     * event is tracked at once, whether or not permission is later granted.
     */
    public void onClickRestore(View view) {
        requestStoragePermission(this, false);
        trackingEvent("Restore");
    }

    /**
     * Full recovery is gated by a passcode dialog; on a match it takes the same permission path as
     * restore but passes true, so the chooser opens in recovered-from-damaged mode.
     */
    public void onClickFullRecover(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.title_full_restore);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_restore_password,null, false);
        final EditText etPwd = (EditText) dialogView.findViewById(R.id.et_password);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (!TextUtils.isEmpty(etPwd.getText().toString())) {
                    // The input is lowercased before comparing with a fixed literal, so the
                    // passcode check ignores case.
                    if (etPwd.getText().toString().toLowerCase().compareTo("fullrestore2021") == 0) {
                        // The keyboard is hidden before the permission prompt so it does not stay
                        // over the next dialog.
                        KeyboardUtils.hideSoftKeyboard(OperationModeV3.this, dialogView);
                        requestStoragePermission(OperationModeV3.this, true);
                    } else
                        AlertUtils.showToast(OperationModeV3.this, "Restore has failed, Passcode not matched!");
                }else{
                    AlertUtils.showToast(OperationModeV3.this, "Restore has failed, Passcode must not be empty!");
                }
            }
        });

        // Cancel has no action of its own; the dialog closes itself.
        alertDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();

    }

    /**
     * Returns granted[0], a one-element array so the anonymous listener can write to it; the
     * result is only what the listener has set by the time check() returns, and false otherwise.
     */
    public boolean requestStoragePermission(final Activity context, final boolean recoverdFromDamaged) {
        final boolean[] granted = new boolean[1];
        String permissions[] = new String[]{
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA
        };

        // On API 30 and above only CAMERA is requested, so storage permissions never decide the
        // outcome there.
        if (android.os.Build.VERSION.SDK_INT >=30){
            permissions = new String[]{
                    android.Manifest.permission.CAMERA
            };
        }

        // onSameThread makes Dexter deliver the listener callbacks on the thread that calls check.
        Dexter.withActivity(context)
                .withPermissions(permissions)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {
                            granted[0] = true;
                            mBackupToCloud.showRestoreChooserDialog(recoverdFromDamaged);
                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // On API 30 and above a permanent denial still opens the restore
                            // chooser; below that the user is sent to a dialog leading to the app
                            // settings.
                            if (android.os.Build.VERSION.SDK_INT >=30){
                                mBackupToCloud.showRestoreChooserDialog(recoverdFromDamaged);
                            }else
                                // show alert dialog navigating to Settings
                                showSettingsDialog(context);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // No rationale is ever shown; the request simply continues.
                        token.continuePermissionRequest();
                    }
                }).
                withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                        Toast.makeText(context, "Error occurred! ", Toast.LENGTH_SHORT).show();
                    }
                })
                .onSameThread()
                .check();
        return granted[0];
    }

    /**
     * Static so it can be called with any activity, as requestStoragePermission does with its
     * context argument.
     */
    public static void showSettingsDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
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

    public static void openSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // The result for request code 101 returns to onActivityResult, which forwards every code
        // other than 0 to mBackupToCloud without a progress dialog.
        activity.startActivityForResult(intent, 101);
    }

    public void onClickSendBug(View view) {
        MyDevice.onClickSendBugDialog(this, null, null);
    }

    /**
     * Everything depends on DishManager.getInstance() being non-null; otherwise no click listeners
     * are attached, so the three layouts do nothing and mBackupToCloud keeps whatever value it had
     * before.
     */
    private void init()
    {
        mManager = DishManager.getInstance();
        if (mManager != null)
        {
            mCloudManager = mManager.getCloudManager();

            mBackupToCloud = new BackupRestoreCloud(this);
            // The backup object is registered as a listener on itself.
            mBackupToCloud.addBackupToCloudListener(mBackupToCloud);

            mControlStation.setOnClickListener(this);
            mClient.setOnClickListener(this);
            mActionRestore.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.layout_control_station:
                onClickControlStation();
                break;

            case R.id.layout_client:
                // checkIsController returns true when it has shown the reset dialog, and the
                // client action is then skipped; the user must tap again after deciding.
                if (!checkIsController())
                    onClickClient(null);
                break;
            case R.id.action_restore:
                if (!checkIsController())
                    onClickRestore(null);
                break;
        }
    }

    private void onClickControlStation()
    {
        // Standalone preferences are written only while the stored setup step is below 50;
        // otherwise the existing mode is kept and the screen just moves to online login, with
        // finish removing it from the back stack.
        if (PrefManager.getSetupStep(this) < Setup.ID_COMPLETE)
            switchStandalone();

        Intent intent = new Intent(this, SetupOnlineLoginV3.class);
        startActivity(intent);
        finish();
        trackingEvent("Control");
    }

    public void onClickClient(View view)
    {
        // Turns on network auto-start and client mode and sets menu version 0, mirroring
        // switchStandalone except that manual controller detection is true in both.
        PrefManager.setNetworkAutoStart(this, true);
        PrefManager.setIsClient(this, true);
        PrefManager.setIsManualDetectController(this, true);
        PrefManager.setMenuVer(this, 0);
        // The task reports back through notifySuccess or notifyFailure, because this activity is
        // passed as its listener.
        TaskHelper.execute(getActivity(), new AsyncTaskSetup(this, mManager, true, null, this), new Boolean[]{false});
        trackingEvent("Client");
    }

    private void trackingEvent(String label)
    {
        // All choices report under the same category and action and differ only by label.
        AnalyticsManager.trackReferrer(this, "Ref", "2Mode", label);
    }

    private void switchStandalone()
    {
        PrefManager.setNetworkAutoStart(this, false);
        PrefManager.setIsClient(this, false);
        PrefManager.setIsManualDetectController(this, true);
        PrefManager.setMenuVer(this, 1);
        // With no connection manager, there is no network to stop and this step is skipped.
        if (mManager.getConnectionManager() != null)
            mManager.getConnectionManager().stopNetwork();
    }

    @Override
    public void notifySuccess() {
        // The controller flag is cleared only when client mode is stored, so a standalone setup
        // keeps it.
        if (PrefManager.isClient())
            TutorialCheckListHelper.setIsController(this, false);

        // The setup step is only raised to 30 from below 50; for example, 10 becomes 30 while 60
        // stays 60.
        if (PrefManager.getSetupStep(this) < Setup.ID_COMPLETE)
            PrefManager.setSetupSteps(this, Setup.ID_CONFIG_MENU);

        Intent intent = new Intent(this, Setup.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void notifyFailure() {

    }

    private boolean checkIsController()
    {
        //show warning message if controller has data, asks whether user go on
        if (TutorialCheckListHelper.isController(this))
        {
            ask();
            return true;
        }

        return false;
    }

    /**
     * Not cancelable, so the user must pick reset, backup or no.
     */
    private void ask()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_reset_all);
        builder.setMessage(R.string.msg_reset_all);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // After the reset the screen stays open; the action that triggered the check is
                // not rerun.
                TaskHelper.execute(getActivity(), new ResetAsyncTask(), new Integer[]{0});
            }
        })
                .setNeutralButton(R.string.button_backup, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Backup opens the export screen and finishes this one, so the mode choice
                        // starts over later.
                        Intent intent = new Intent(OperationModeV3.this, ImportExportActivity.class);
                        intent.putExtra("type", "export");
                        startActivity(intent);
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Shows a blocking progress dialog on the UI thread, resets data in the background, then
     * dismisses the dialog; the integer parameters and result carry no meaning.
     */
    class ResetAsyncTask extends AsyncTask<Integer, Integer, Integer>
    {
        Dialog dialog;

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and not cancelable, so the user cannot leave it while
            // the reset runs.
            dialog = ProgressDialog.show(OperationModeV3.this, null, getString(R.string.progress_reset_menu), true, false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Dish data is reset first, then the tutorial flags, then the app-level reset, all on
            // the background thread.
            DishManager.getInstance().reset(true, true, true);
            TutorialCheckListHelper.resetDefaultValues(OperationModeV3.this);
            DishManager.getInstance().resetApp(OperationModeV3.this);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Dismissal is guarded in case the dialog is already gone.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            super.onPostExecute(integer);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are ignored while mBackupToCloud is null; request code 0 alone shows the restore
        // progress dialog before forwarding.
        if (mBackupToCloud != null)
            if (requestCode == 0) {
                mBackupToCloud.showProgressDialog(R.string.dropbox_progress_restore);
                mBackupToCloud.onActivityResult(requestCode, resultCode, data);
            }
            else
                mBackupToCloud.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gives inner listener classes a way to pass this activity to TaskHelper, where a bare this
     * would mean the listener.
     */
    Activity getActivity() {
        return this;
    }
}
