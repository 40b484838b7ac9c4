/*
 * Runs the menu step of a setup flow. The screen offers restoring a backup from Google Drive or
 * Dropbox, building a menu by hand, importing one, or syncing it on a client device, and then
 * stores a setup-step value in PrefManager and finishes. onCreate wires a BackupRestoreCloud
 * helper. onResume then closes the screen, resets setup, or moves straight on when DishManager
 * already lists dishes. Import and sync tasks report back through notifySuccess, which records the
 * step the same way onClickNext does. Storage and camera permissions (from API 30 the camera
 * alone) are checked with Dexter, and any restore, import or menu-editing action runs once they
 * are granted.
 */
package com.peldetia.android.cafe.v3.setup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseEditDish;
import com.peldetia.android.cafe.asyncTask.AsyncTaskImport;
import com.peldetia.android.cafe.asyncTask.AsyncTaskSyncMenu;
import com.peldetia.android.cafe.backupRestoreApp.bussiness.BackupRestoreCloud;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.AlreadyLoginDialogBuilder;
import com.peldetia.android.cafe.helper.PreferencesHelper;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.permissions.PermissionsDispatcher;
import com.peldetia.android.cafe.v1.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.helper.Constant;
import com.welnetia.sdk.setting.PrefManager;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.parse.ParseUser;

import java.util.List;

/**
 * Implements OnCompleteListener so the import and sync tasks started here can call back into
 * notifySuccess or notifyFailure.
 */
public class SetupConfigMenuLoginV3 extends Activity implements OnCompleteListener,PermissionsDispatcher.IPermissionChecker {

    public static final String TAG = SetupConfigMenuLoginV3.class
            .getSimpleName();
    /**
     * Stays null when DishManager has no instance; onResume then finishes the screen before any
     * handler can use it.
     */
    DishManager manager;
    /**
     * Both referrer values are only read in menuUpdated, which copies whatever they hold into
     * PreferencesHelper.
     */
    public int mTutorialId;
    public int mSampleMenuAction;
    private TextView mTextViewReset;
    /**
     * Created in init only when manager is non-null.
     */
    private BackupRestoreCloud mBackupToCloud;
    private PermissionsDispatcher permissionsDispatcher;
    public static final int IMPORT_MENU = 20;

    /**
     * Runs action once the listener sees all the permissions granted: at once when they already
     * are, or after the user grants them in the system prompt.
     */
    public static void requestStoragePermission(final Activity context, final Runnable action) {
        String [] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        // From API 30 these actions need no storage permission, and from API 33 it is never
        // granted, so only the camera is asked there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissions = new String[]{Manifest.permission.CAMERA};
        }
        Dexter.withActivity(context)
                .withPermissions(permissions)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            action.run(); // success
                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // show alert dialog navigating to Settings
                            showSettingsDialog(context);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Skips showing a rationale and goes straight on with the system
                        // permission prompt.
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
    }

    /**
     * Showing Alert Dialog with Settings option
     * Navigates user to app settings
     */
    public static void showSettingsDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Need Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is cancelled before the settings screen opens, so it is gone when the
                // user comes back.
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
        // A package URI built from this app's own name makes the settings intent open this app's
        // details page.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // Request code 101 returns through onActivityResult, which passes every result to
        // mBackupToCloud.
        activity.startActivityForResult(intent, 101);
    }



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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DishManager.lockScreenOrientation(this);
        setContentView(R.layout.setup_menu);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        init();
    }

    private void init() {
        manager = DishManager.getInstance();
        if (manager != null) {
            mTextViewReset = (TextView) findViewById(R.id.text_view_reset);
            mTextViewReset.setVisibility(View.GONE);
            mBackupToCloud = new BackupRestoreCloud(this);
            // Registers the helper as its own backup listener, so the helper handles its own
            // completion events.
            mBackupToCloud.addBackupToCloudListener(mBackupToCloud);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns false when there is no CloudManager or no authenticated Parse user. Otherwise it
     * shows a logout prompt and returns true at once, without waiting for the user's answer.
     */
    private boolean checkIsUserLogin() {

        final CloudManager cloudManager = manager.getCloudManager();

        if (cloudManager != null) {
            final ParseUser mCurrentParseUser;
            mCurrentParseUser = cloudManager.getCurrentUser();

            if (mCurrentParseUser != null && mCurrentParseUser.isAuthenticated()) {

                AlreadyLoginDialogBuilder builder = new AlreadyLoginDialogBuilder(this);
                builder.setMessageMessage2(getString(R.string.new_dialog_already_login_message_2, mCurrentParseUser.getEmail()))
                        .setPositiveText(getString(R.string.button_yes))
                        .setNegativeText(getString(R.string.button_no))
                        .setNeutralText(null).addMessageDialogListener(builder.new MessageDialogListener() {

                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        //Log out menu

                        cloudManager.logout();
                        // Logging out clears the stored UUID so the next login starts fresh.
                        PrefManager.resetUUID(SetupConfigMenuLoginV3.this.getApplication(), null);
                        // Lowers the step only when it is below 50, for example 45 becomes 40
                        // while 55 stays 55, so a later setup state is never rolled back.
                        if (PrefManager.getSetupStep(SetupConfigMenuLoginV3.this) < Setup.ID_COMPLETE) {
                            PrefManager.setSetupSteps(SetupConfigMenuLoginV3.this, Setup.ID_REGISTER);
                        }
                        SetupConfigMenuLoginV3.this.finish();

                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
                return true;
            } else
                return false;
        } else
            return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isDestory covers a manager that exists but has been torn down; either case asks for a
        // restart and closes the screen.
        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Client devices cannot create a menu here, so that section is hidden; server devices
        // cannot sync, so the sync section is hidden instead.
        if (PrefManager.isClient()) {
            findViewById(R.id.layout_create_menu).setVisibility(View.GONE);

            // A client with no connection manager or handler cannot sync, so setup is reset and
            // restarted through onClickReset.
            if (manager.getConnectionManager() == null || manager.getConnectionManager().getHandler() == null) {
                AlertUtils.showToast(this, R.string.error_previous_setup_required_restart);
                onClickReset(null);
                return;
            }
        } else {
            findViewById(R.id.layout_sync).setVisibility(View.GONE);
        }
        // A menu that already has dishes skips this screen, because onClickNext records the step
        // and finishes.
        if (manager != null && manager.listDish() != null && !manager.listDish().isEmpty()) {
            onClickNext(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflating the menu only for non-client devices means the restore action exists only
        // there.
        if (!PrefManager.isClient()) {
            getMenuInflater().inflate(R.menu.action_setup_menu_v3, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_restore: {
                onClickRestore(null);
                return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Creates the dispatcher on first use and reuses it afterwards, so permission requests and
     * their results share one instance.
     */
    private PermissionsDispatcher createPermissionDispatcher() {
        if (permissionsDispatcher == null) {
            permissionsDispatcher = new PermissionsDispatcher(this);
        }
        return permissionsDispatcher;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are always judged against the camera permission set, whatever request code
        // arrives.
        createPermissionDispatcher().onRequestPermissionsResult(this,requestCode, grantResults, PermissionsDispatcher.PERMISSIONS_CAMERA);
    }

    @Override
    public void askPermissions() {
        createPermissionDispatcher().showPermissionsCheck(this, PermissionsDispatcher.PERMISSIONS_CAMERA);

    }

    public void onClickRestoreGoogleDrive(View view) {
        requestStoragePermission(this, () -> {
            mBackupToCloud.onRestoreTypeSelected(Constant.RESTORE_SPACE_TYPE.GOOGLE);
        });
    }

    public void onClickRestoreDropBox(View view) {
        requestStoragePermission(this, () -> {
            mBackupToCloud.onRestoreTypeSelected(Constant.RESTORE_SPACE_TYPE.DROPBOX);
        });
    }

    public void onClickCreateMenu(View view) {
        requestStoragePermission(this, () -> {
            startActivity(new Intent(this, BrowseEditDish.class));
        });
    }

    public void onClickDownload(View view) {
        requestStoragePermission(this, () -> {
            // The activity is passed twice, once as context and once as completion listener, so a
            // successful import lands in notifySuccess.
            TaskHelper.execute(getActivity(), new AsyncTaskImport(this,this), 0);
        });
    }

    public void onClickPrev(View v) {
        // Step 20 is stored before Setup starts, so the earlier step is shown again.
        PrefManager.setSetupSteps(this, Setup.ID_CONFIG_MODE);
        startActivity(new Intent(this, Setup.class));
        finish();
    }

    public void onClickNext(View v) {

        // An empty dish list blocks progress with a dialog and leaves the step unchanged.
        if(manager.listDish().isEmpty())
        {
            AlertUtils.showDialogMsg(this,R.string.title_no_menu,R.string.msg_no_menu);
            return;

        }
        // Clients go to step 50 and servers to step 41; menuUpdated uses the same split.
        if (PrefManager.isClient()) {
            PrefManager.setSetupSteps(this, Setup.ID_COMPLETE);
        } else {
            PrefManager.setSetupSteps(this, Setup.ID_COMPLETE_SETUP);
        }
        finish();
    }

    public void onClickReset(View v) {
        // A client's device value is saved before resetPrefManager and written back afterwards, so
        // a reset keeps it. An empty or null value is not restored.
        String device = null;
        if (PrefManager.isClient()) {
            device = PrefManager.getDevice();
        }
        manager.resetPrefManager();
        if (!TextUtils.isEmpty(device)) {
            PrefManager.setDevice(this, device);
        }
        startActivity(new Intent(this, Setup.class));
        finish();
    }

    public void onClickSync(View view) {
        // Syncs with this activity as both context and listener; notifySuccess then records the
        // step.
        TaskHelper.execute(getActivity(), new AsyncTaskSyncMenu(this, manager, this, true), "");
    }

    public void onClickRestore(View view) {
            requestStoragePermission(this, () -> {
                // Opens the chooser with false; restore results come back through
                // onActivityResult.
                mBackupToCloud.showRestoreChooserDialog(false);
            });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Both branches forward the same arguments; nothing is forwarded if init never created the
        // helper.
        if (mBackupToCloud != null) {
            if (requestCode == 0) {
                mBackupToCloud.onActivityResult(requestCode, resultCode, data);
            } else {
                mBackupToCloud.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    Activity getActivity() {
        return this;
    }

    @Override
    public void notifySuccess() {
        menuUpdated();
    }
    /**
     * Called after a successful import or sync: it stores the referrer values, sets step 50 for
     * clients or 41 for servers, then lets AlertUtils reset state after the menu change.
     */
    void menuUpdated(){
        PreferencesHelper.setReferrerTutorialId(this, mTutorialId);
        PreferencesHelper.setReferrerSampleMenuAction(this, mSampleMenuAction);
        if (PrefManager.isClient()) {
            PrefManager.setSetupSteps(this, Setup.ID_COMPLETE);
        } else {
            PrefManager.setSetupSteps(this, Setup.ID_COMPLETE_SETUP);
        }
        AlertUtils.resetAfterMenuUpdate(this);

    }
    /**
     * A failed import or sync leaves the setup step and preferences as they were.
     */
    @Override
    public void notifyFailure() {

    }
}
