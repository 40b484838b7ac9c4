/*
 * Runs backup and restore of the app's data from several sources: Google Drive, a file chosen in
 * Dropbox, a document from the system picker, a URL typed by the user, or the local import/export
 * screen. Dialogs let the user pick a source. Each choice then starts a picker whose result
 * returns through onActivityResult, or downloads a file in the background. The download and picker
 * paths end by passing a local directory and file name to BackupRestoreLocal.doRestoreFromLocal.
 * Google Drive work is queued by storing mAction and mRequestData before connecting; onConnected
 * then runs the matching branch on a new thread and posts the outcome to the main looper. The
 * class also implements the listener interfaces itself, showing progress dialogs and toasts and
 * resetting the app after a full restore succeeds.
 */
package com.peldetia.android.cafe.backupRestoreApp.bussiness;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.peldetia.android.R;
import com.peldetia.android.cafe.ImportExportActivity;
import com.peldetia.android.cafe.backupRestoreApp.helper.FileHelper;
import com.peldetia.android.cafe.helper.ActivityHelper;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.NetworkUtils;
import com.peldetia.android.cafe.helper.NoNetworkBuilder;
import com.peldetia.android.cafe.v3.setup.OperationModeV3;
import com.peldetia.android.cafe.v3.setup.SetupConfigMenuLoginV3;
import com.peldetia.android.cafe.v3.util.KeyboardUtils;
import com.dropbox.chooser.android.DbxChooser;
import com.dropbox.core.v2.DbxClientV2;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.helper.Constant;
import com.welnetia.sdk.setting.PrefManager;
import com.google.android.gms.drive.Metadata;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Take a role for backup restore activity interact with Google Drive.
 * <p>
 * Include of steps:
 * <ul>
 *     <li>Backup: Submit data to Google Drive server</li>
 *     <li>Restore: Get data from Google Drive then restore data to local space.</li>
 * </ul>
 * <p>
 * At most {@link #BACKUP_COPIES} backup files are kept on Google Drive.
 */
public class BackupRestoreCloud implements GoogleDrive.GoogleDriveListener, BackupRestoreLocal.BackupRestoreLocalListener, IBackupRestoreCloudListener {

    /**
     * Maximum number of backups per title that are kept on Drive.
     */
    static final int BACKUP_COPIES = 7;

    /**
     * Request codes matched in onActivityResult; a code that is not listed there is forwarded to
     * mGoogleDrive.onActivityResult instead.
     */
    public static final int DBX_CHOOSER_REQUEST = 0;
    public static final int SAF_CHOOSER_REQUEST = 1;
    public static final int SAF_CHOOSER_DIRECTORY_REQUEST = 2;
    public static final int SAF_FULL_CHOOSER_REQUEST = 3;

    /**
     * MIME type given to createAppFile for each backup uploaded to Google Drive.
     */
    public static final String GOOGLE_DRIVE_BACKUP_MINE_TYPE = "application/vnd.welnetia.com";
    // actions handled once Google Drive is connected
    public interface Action {
        /**
         * Values stored in mAction. onConnected switches on them, and they are passed back
         * unchanged as the action argument of the listener callbacks.
         */
        int BACKUP = 1;
        int RESTORE = 2;
        int DETECT_BACKUP = 3;
    }
    DbxClientV2 mDbxClient;


    /**
     * Set by the last call to doBackupNow, doDetectBackup or doRestoreNow. The worker threads and
     * the callbacks they post read it later, so it has to stay unchanged until the pending task
     * has reported back.
     */
    private int mAction;
    /**
     * Request data of the current action: the backup file path, the backup title
     * or the metadata of the Google Drive file to restore
     */
    private Object mRequestData;
    private Context mContext;
    private GoogleDrive mGoogleDrive;
    private ProgressDialog mProgressDialog;
    private BackupRestoreLocal mBackupRestoreLocal;
    /**
     * Single listener for cloud task results and for the restore source choice;
     * addBackupToCloudListener replaces it. Every place that calls it checks for null first, so
     * with no listener set, results are dropped silently.
     */
    private IBackupRestoreCloudListener mListener;
    /**
     * Set by showRestoreChooserDialog and read by the restore steps that follow: it selects the
     * picker request code, travels as the isrecover extra, and is the last argument of
     * doRestoreFromLocal after Drive, Dropbox and link downloads.
     */
    private boolean isRecoverdFromDamaged = false;



    /**
     * Registers this object with both the Google Drive module and BackupRestoreLocal, so their
     * results arrive in the callbacks below. The activity is kept as mContext and later cast back
     * to Activity to show dialogs and start pickers.
     */
    public BackupRestoreCloud(Activity mActivity) {
        mContext = mActivity;

        // init google drive module
        mGoogleDrive = new GoogleDrive(mContext);
        mGoogleDrive.addGoogleDriveListener(this);

        mBackupRestoreLocal = new BackupRestoreLocal(mContext);
        mBackupRestoreLocal.addBackupRestoreLocalListener(this);
    }

    /**
     * Returns the title of the backup files on Google Drive: the device,
     * or "welnetia_backup" if it cannot be read.
     *
     * @return
     */
    public String getBackupTitle() {
        // This default is kept when PrefManager.getDevice throws. The backup branch of onConnected
        // passes the returned title to both searchApp and createAppFile.
        String backupFileTitle = "welnetia_backup";
        try {
            backupFileTitle = PrefManager.getDevice();

        } catch (Exception e) {
        }
        return backupFileTitle;
    }


    /**
     * Offers two backup targets. The chosen space type is used only on the pre-R branch, where it
     * goes to ImportExportActivity as the backup_space_type extra. On R and later, a document tree
     * picker is started instead, with request code 4 and read, write, persistable and prefix
     * grants.
     */
    public static void showBackupChooserDialog(final Activity context) {
        String[] lateOrderOptions = {
                context.getString(R.string.text_local), context.getString(R.string.text_local) + " + DropBox",

        };

        ArrayAdapter<String> _adapterLateOrders = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, lateOrderOptions);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.title_select_space_backup));

        builder.setAdapter(_adapterLateOrders, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // Positions other than 0 and 1 leave the type null.
                Constant.BACKUP_SPACE_TYPE mBackupSpaceType = null;
                switch (position) {
                    case 0:
                        mBackupSpaceType = Constant.BACKUP_SPACE_TYPE.LOCAL;
                        break;
                    case 1:
                        mBackupSpaceType = Constant.BACKUP_SPACE_TYPE.DROPBOX;
                        break;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    context.startActivityForResult(intent, 4);
                } else {
                    Intent importIntent = new Intent(context, ImportExportActivity.class);
                    importIntent.putExtra("type", "export");
                    importIntent.putExtra("backup_space_type", mBackupSpaceType);
                    context.startActivity(importIntent);
                }
            }
        });
        builder.setCancelable(true);

        // Skips showing when the activity is finishing, because a dialog window cannot be attached
        // to an activity that is going away.
        if (context != null && !context.isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * Returns -1 when the path is missing or names a directory, and otherwise the length in bytes.
     * DownloadFile uses the value only for logging.
     */
    public static long getFileSize(String filename) {
        File file = new File(filename);
        if (!file.exists() || !file.isFile()) {
            System.out.println("File doesn't exist");
            return -1;
        }
        return file.length();
    }


    /**
     * Fills a popup the size of the screen with the Drive backups found by the detect step.
     * Tapping an entry switches the progress dialog to the restore message and calls doRestoreNow
     * with that file's metadata. Nothing is shown when mContext is not an Activity.
     */
    private void showpopup(ArrayList<Metadata> metadatas) {
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            LayoutInflater layoutInflater
                    = (LayoutInflater) mContext
                    .getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.google_drive_backup_select_file, null);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // Screen pixel size from the default display, so the popup covers the whole screen.
            int width = displaymetrics.widthPixels;
            int height = displaymetrics.heightPixels;
            final PopupWindow popupWindow = new PopupWindow(
                    popupView,
                    width,
                    height,
                    true);

            ListView lvFileList = (ListView) popupView.findViewById(R.id.google_drive_listview);
            GoogleDriveListRestoreAdapter adapter = new GoogleDriveListRestoreAdapter(mContext, metadatas, new GoogleDriveListRestoreAdapter.onClickListener() {
                @Override
                public void onClickFilename(Metadata metadata) {
                    showProgressDialog(R.string.google_drive_progress_restore);
                    doRestoreNow(metadata);
                }
            });
            lvFileList.setAdapter(adapter);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);


        }
    }
    public void addBackupToCloudListener(IBackupRestoreCloudListener listener) {
        mListener = listener;
    }
    /**
     * Stores the flag for the later restore steps, then lists three sources: positions 0, 1 and 2
     * map to LOCAL, LINK and DROPBOX. The choice goes to mListener.onRestoreTypeSelected, so a tap
     * does nothing unless a listener was registered before.
     */
    public void showRestoreChooserDialog(boolean isrecoverdDDB) {
        isRecoverdFromDamaged = isrecoverdDDB;
        if (mContext instanceof Activity) {
            Activity _activity = (Activity) mContext;

            String[] dataSourceOptions = {
                    mContext.getString(R.string.text_local),
                    "Link",
                    "DropBox"
            };

            ArrayAdapter<String> _adapterLateOrders = new ArrayAdapter<String>(_activity, android.R.layout.select_dialog_item, dataSourceOptions);

            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
            builder.setTitle(mContext.getString(R.string.title_select_space_restore));

            builder.setAdapter(_adapterLateOrders, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {

                    Constant.RESTORE_SPACE_TYPE restoreSpaceOption = null;
                    switch (position) {
                        case 0:
                            restoreSpaceOption = Constant.RESTORE_SPACE_TYPE.LOCAL;
                            break;
                        case 1:
                            restoreSpaceOption = Constant.RESTORE_SPACE_TYPE.LINK;
                            break;
                        case 2:
                            restoreSpaceOption = Constant.RESTORE_SPACE_TYPE.DROPBOX;
                            break;

                    }
                    // When this object was registered as its own listener, this leads to
                    // onRestoreTypeSelected below.
                    if (mListener != null)
                        mListener.onRestoreTypeSelected(restoreSpaceOption);
                }
            });
            builder.setCancelable(true);

            if (_activity != null && !_activity.isFinishing()) {
                builder.create().show();
            }
        }
    }

    /**
     * Request backup now
     */
    public void doBackupNow(String filePath) {
        // The action and file path are stored before connecting because onConnected reads both.
        // When connect() returns true, the work starts at once with a null hint, which onConnected
        // ignores. Otherwise nothing starts here, and the work depends on a later onConnected
        // callback.
        mAction = Action.BACKUP;
        //save file path as request data
        mRequestData = filePath;
        // connect to Google Drive
        if (mGoogleDrive.connect()) {
            onConnected(null);
        }
    }

    /**
     * Request detect backup now
     */
    public void doDetectBackup() {
        // Same store-then-connect sequence as doBackupNow, for the DETECT_BACKUP branch.
        mAction = Action.DETECT_BACKUP;
        //save device name as request data
        mRequestData = getBackupTitle();
        // connect to Google Drive
        if (mGoogleDrive.connect()) {
            onConnected(null);
        }
    }

    /**
     * Request restore now
     */
    public void doRestoreNow(Metadata metadata) {
        // Called from the backup list popup. The metadata is kept for the RESTORE branch, which
        // downloads that file's contents by its Drive id.
        mAction = Action.RESTORE;
        mRequestData = metadata;

        if (mGoogleDrive.connect()) {
            onConnected(null);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Each branch does its network work on a new thread and posts the outcome to the main
        // looper, so listener callbacks, dialogs and toasts run on the UI thread. An mAction
        // outside the three values does nothing.
        switch (mAction) {

            case Action.BACKUP:
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // count backup files and delete old files if over max copies
                        ArrayList<Metadata> files = mGoogleDrive.searchApp(getBackupTitle());

                        // A null search result skips pruning and upload, and a backup failure is
                        // posted instead.
                        if (files != null ) {

                            //If files are 7 or more then remove old file
                            if (!files.isEmpty() &&files.size() >= BACKUP_COPIES) {

                                Collections.sort(files, new Comparator<Metadata>() {
                                    @Override
                                    public int compare(Metadata lhs, Metadata rhs) {

                                        // Sort newest first by creation date, so indexes 0 to 5
                                        // hold the six most recent backups and everything from
                                        // index BACKUP_COPIES - 1 on is older.
                                        return rhs.getCreatedDate().compareTo(lhs.getCreatedDate());
                                    }
                                });

                                //starting at 6 to leave room for the new backup (0-indexed, 0-5 kept)
                                for (int i = BACKUP_COPIES - 1; i < files.size(); i++) {
                                    // Example: with 9 existing backups, i runs from 6 to 8 and the
                                    // three oldest are deleted. That leaves 6, and the upload
                                    // below brings the count back to 7.
                                    Metadata file = files.get(i);
                                    if (file != null) {

                                        // Each deletion is logged through DishManager with its
                                        // title, description and creation time before the Drive
                                        // delete is issued.
                                        DishManager.eventInfo("PaymentManager", "Delete GFile - Title" + file.getTitle() + ", Desc:" + file.getDescription() + ", Date:" + file.getCreatedDate().getTime());
                                        mGoogleDrive.deleteFile(file.getDriveId().encodeToString());
                                    }

                                }


                            }

                            // create the backup file on Google Drive
                            final String driveIdStr = mGoogleDrive.createAppFile((String) mRequestData, getBackupTitle(),GOOGLE_DRIVE_BACKUP_MINE_TYPE );

                            // The value returned by createAppFile is posted as the success result,
                            // and an empty or null value is reported as a backup failure. With no
                            // listener registered, the outcome is not reported at all.
                            if (mListener != null) {

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (TextUtils.isEmpty(driveIdStr)) {
                                            Log.d("On connected","failed --===="+"");
                                            mListener.onDoCloudTaskFailed(mAction, mContext.getString(R.string.google_drive_backup_fail));
                                        } else {
                                            Log.d("on drive success"+"",driveIdStr);
                                            mListener.onDoCloudTaskSuccess(mAction, driveIdStr);
                                        }
                                    }
                                });
                            }

                        }
                        else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the success path above, the listener is checked
                                    // inside the posted task here, on the main thread.
                                    if (mListener != null) {
                                        mListener.onDoCloudTaskFailed(mAction, mContext.getString(R.string.google_drive_backup_fail));
                                    }
                                }
                            });
                        }

                    }


                }).start();



                break;
            case Action.DETECT_BACKUP:

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The search is called with null here. A null result becomes a detect
                        // failure; an empty list still counts as success and is handled in
                        // onDoCloudTaskSuccess.
                        final ArrayList<Metadata> file = mGoogleDrive.searchApp(null);

                        if (mListener != null) {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (file == null) {
                                        mListener.onDoCloudTaskFailed(mAction, mContext.getString(R.string.google_drive_detect_fail));
                                    } else {
                                        mListener.onDoCloudTaskSuccess(mAction, file);
                                    }
                                }
                            });
                        }
                    }
                }).start();

                break;
            case Action.RESTORE:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // mRequestData is cast to Metadata, so this branch relies on doRestoreNow
                        // having stored one. The download and the copy finish on this thread
                        // before anything is posted.
                        Metadata metadata = (Metadata) mRequestData;
                        // download file from Google Drive server
                        final byte[] data = mGoogleDrive.getFile(metadata.getDriveId().encodeToString());

                        // copy file to sure storage path for processing
                        String fileName = fileNameOf(metadata.getDescription());
                        // The file is named after the last path segment of the Drive file's
                        // description, so "dir/backup.zip" gives "backup.zip". filePath is then
                        // rebuilt as getFilesDir() plus that name and handed on as the success
                        // result.
                        final boolean written = FileHelper.writeInternalFile(mContext, fileName, data);
                        final String filePath = mContext.getFilesDir() + "/" + fileName;

                        if (mListener != null) {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // A null download or a failed copy is reported as a failure;
                                    // otherwise the listener receives the local path built above.
                                    if (data == null || !written) {
                                        mListener.onDoCloudTaskFailed(mAction, mContext.getString(R.string.google_drive_get_file_fail));
                                    } else {
                                        mListener.onDoCloudTaskSuccess(mAction, filePath);
                                    }
                                }
                            });
                        }
                    }
                }).start();

                break;
        }
    }

    @Override
    public void onConnectFailed() {
        if (mListener != null) {

            // Reports the connect failure together with whichever action was pending.
            mListener.onDoCloudTaskFailed(mAction, mContext.getString(R.string.google_drive_connect_fail));
        }
    }

    @Override
    public void onNewLoginChooser() {


        if (mListener != null) {

            // When this object is its own listener, onBackupToCloudNewLoginChooser below just
            // closes the progress dialog.
            mListener.onBackupToCloudNewLoginChooser();
        }
    }

    /**
     * Keeps only the last path segment, so "a/b/c.zip" gives "c.zip" and a copy lands directly in
     * the target directory. A null name stays null.
     */
    private static String fileNameOf(String name) {
        return name == null ? null : new File(name).getName();
    }

    /**
     * Copies the content behind a Uri to outputFile in 1 KB chunks. Try-with-resources closes the
     * descriptor and both streams even when a read or write throws. The IOException goes to the
     * caller, which in onActivityResult reports it as a restore failure.
     */
    public static void copyFile(Context context, Uri uri, File outputFile) throws IOException {
        try (ParcelFileDescriptor parcelFileDescriptor =
                context.getContentResolver().openFileDescriptor(uri, "r");
             InputStream in = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
             OutputStream out = new FileOutputStream(outputFile)) {

        byte[] buf = new byte[1024];
        int len;
        in.available();
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
        }
        Log.d("TAG", "copyFile: Copy Done...");
    }

    /**
     * Routes picker results by request code. Dropbox and document picker results are turned into a
     * local file and restored through BackupRestoreLocal, and any other code goes to the Google
     * Drive module. A cancelled picker does nothing, and so does a null intent for the document
     * pickers.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case DBX_CHOOSER_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    DbxChooser.Result result = new DbxChooser.Result(data);
                    Log.d("main", "Link to selected file: " + result.getLink());
                    Log.d("name", " selected name: " + result.getName());

                    // Download the bytes of the selected file.
                    String url = String.valueOf(result.getLink()).replace("?dl=0","?dl=1");
                    // Dropbox preview links end in ?dl=0, which serves a web page; switching to
                    // ?dl=1 asks for the file itself. DownloadFile saves it and then starts the
                    // restore.
                    new DownloadFile().execute(url);
                }

                break;

            case SAF_CHOOSER_REQUEST:

                if (resultCode == Activity.RESULT_OK && data != null) {

                    Uri uri = data.getData();

                    DocumentFile documentFile = DocumentFile.fromSingleUri(mContext, uri);
                    // The picked document is copied into the cache directory under its display
                    // name, because doRestoreFromLocal takes a directory and a file name rather
                    // than a Uri.
                    File outputFile = new File(mContext.getCacheDir(), fileNameOf(documentFile.getName()));

                    try {
                        copyFile(mContext, uri, outputFile);
                    } catch (IOException e) {
                        onRestoreFullFail();
                        break;
                    }

                    // The last argument is false for this plain picker. SAF_FULL_CHOOSER_REQUEST
                    // below passes true.
                    mBackupRestoreLocal.doRestoreFromLocal(outputFile.getParent(), outputFile.getName(),false,false, false);

                }
                break;

            case SAF_FULL_CHOOSER_REQUEST:

                if (resultCode == Activity.RESULT_OK && data != null) {

                    Uri uri = data.getData();

                    DocumentFile documentFile = DocumentFile.fromSingleUri(mContext, uri);
                    File outputFile = new File(mContext.getCacheDir(), fileNameOf(documentFile.getName()));

                    try {
                        copyFile(mContext, uri, outputFile);
                    } catch (IOException e) {
                        onRestoreFullFail();
                        break;
                    }

                    // Same copy as above, but the last argument is true. onRestoreTypeSelected
                    // starts this request code only when isRecoverdFromDamaged is set.
                    mBackupRestoreLocal.doRestoreFromLocal(outputFile.getParent(), outputFile.getName(),false,false, true);

                }
                break;
            default:
                mGoogleDrive.onActivityResult(requestCode, resultCode, data);


        }


    }



    /**
     * Reuses a dialog that is already showing by changing its message. This way the Drive download
     * and the local restore that follows update one dialog instead of stacking a second one.
     */
    public void showProgressDialog(int resourceId) {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(mContext.getString(resourceId));
        } else {
            // ProgressDialog.show attaches a window, so mContext must be the activity passed to
            // the constructor.
            mProgressDialog = ProgressDialog.show(mContext, null, mContext.getString(resourceId));
        }
    }

    /**
     * Dismisses only a dialog that is showing, through ActivityHelper. The field keeps the old
     * instance until showProgressDialog replaces it.
     */
    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            ActivityHelper.dismissDialog(mProgressDialog);
        }
    }
    public void showMessage(String message) {
        Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDoCloudTaskFailed(int action, String message) {

        // Handles every cloud failure when this object is its own listener: it closes the progress
        // dialog and shows the message built by the failing branch.
        dismissProgressDialog();
        showMessage(message);
    }

    @Override
    public void onDoCloudTaskSuccess(int action, Object results) {
        // RESTORE receives the local path of the downloaded file; DETECT_BACKUP receives the list
        // of Drive backups. Other actions are ignored here.
        switch (action) {
            case Action.RESTORE:
                String filePath = (String) results;
                if (!TextUtils.isEmpty(filePath)) {
                    File file = new File(filePath);
                    // progress dialog "Restoring data"
                    showProgressDialog(R.string.progress_restoring_data);
                    // This is the only call that passes true as the third argument.
                    // onRestoreFullSuccess and onRestoreFullFail below both dismiss this dialog.
                    mBackupRestoreLocal.doRestoreFromLocal(file.getParent(), file.getName(),true,false, isRecoverdFromDamaged);
                }

                break;

            case Action.DETECT_BACKUP:
                ArrayList<Metadata> files = (ArrayList<Metadata>) results;

                // A non-empty list replaces the detect progress dialog with the file choice popup.
                // An empty list ends with a not-found toast.
                if (!files.isEmpty()) {
                    Metadata metadata = files.get(0);

                    dismissProgressDialog();
                    showpopup(files);

                } else {
                    dismissProgressDialog();
                    showMessage(mContext.getString(R.string.google_drive_file_not_existing));
                }
                break;

        }
    }


    @Override
    public void onBackupTypeSelected(Constant.BACKUP_SPACE_TYPE backupSpaceType) {

    }

    /**
     * Starts the flow for the chosen source. GOOGLE checks the network first. DROPBOX opens the
     * Dropbox chooser for a preview link, and LINK asks for a URL. Any other value, including
     * LOCAL and null, uses the system document picker on R and later, or hands off to
     * ImportExportActivity before R.
     */
    @Override
    public void onRestoreTypeSelected(Constant.RESTORE_SPACE_TYPE restoreSpaceType) {


        if (mContext instanceof Activity) {
            Activity _activity = (Activity) mContext;


                if (restoreSpaceType == Constant.RESTORE_SPACE_TYPE.GOOGLE) {
                    if (!NetworkUtils.isOnline(_activity)) {
                        AlertUtils.showNoNetworkDialog(_activity, new NoNetworkBuilder.AbsClickListener() {
                            @Override
                            public void onRetryClick(DialogInterface dialog, int which) {
                                // Re-enters with the same type, so the online check runs again
                                // before detection starts.
                                onRestoreTypeSelected(restoreSpaceType);
                            }

                            @Override
                            public void onCancelClick(DialogInterface dialog, int which) {
                            }
                        });
                    } else {
                        showProgressDialog(R.string.google_drive_progress_detect);
                        doDetectBackup();
                    }
                } else if (restoreSpaceType ==  Constant.RESTORE_SPACE_TYPE.DROPBOX){
                    DbxChooser dbxChooser = new DbxChooser("YOUR_DROPBOX_APP_KEY");
                    // The chooser's result comes back with DBX_CHOOSER_REQUEST and is handled in
                    // onActivityResult.
                    dbxChooser.forResultType(DbxChooser.ResultType.PREVIEW_LINK)
                            .launch(_activity, DBX_CHOOSER_REQUEST);


                } else if (restoreSpaceType ==  Constant.RESTORE_SPACE_TYPE.LINK){
                    openLinkDialog();


                }else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Intent intent
                                = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        // The request code carries the recovery flag into onActivityResult, since
                        // the picker result itself does not include it.
                        if (isRecoverdFromDamaged) {
                            _activity.startActivityForResult(intent, SAF_FULL_CHOOSER_REQUEST);
                        } else {
                            _activity.startActivityForResult(intent, SAF_CHOOSER_REQUEST);
                        }

                    }else {

                        // Before R, the restore is handed to ImportExportActivity with the space
                        // type, the flag and the calling screen's name, and the current activity
                        // is finished. intentFromKey is added only for the two known activity
                        // types.
                        Intent exportIntent = new Intent(_activity, ImportExportActivity.class);
                        exportIntent.putExtra("type", "restore");
                        exportIntent.putExtra("restore_space_type", restoreSpaceType);
                        exportIntent.putExtra("isrecover", isRecoverdFromDamaged);
                        if (_activity instanceof OperationModeV3){
                            exportIntent.putExtra("intentFromKey", "OperationModeV3");
                        }else if (_activity instanceof SetupConfigMenuLoginV3){
                            exportIntent.putExtra("intentFromKey", "SetupConfigMenuLoginV3");
                        }
                        _activity.startActivity(exportIntent);
                        _activity.finish();
                    }
                }
        }
    }

    /**
     * Downloads a Dropbox file into a WelneTia folder and restores from it. doInBackground returns
     * the saved path, or null on any exception; onPostExecute runs on the UI thread.
     */
    class DownloadFile extends AsyncTask<String, String, String> {
        private String fileName;
        private String folderpath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(String... url) {
            int count;
            try {
                Log.d( "url", url[0]);

                URL url1 = new URL(url[0]);
                URLConnection urlConnection = url1.openConnection();
                urlConnection.connect();
                urlConnection.getContentLength();
                try (InputStream input = new BufferedInputStream(
                        url1.openStream())) {

                // The name is everything after the last '/', so ".../s/abc/backup.zip" gives
                // "backup.zip".
                fileName = url[0].substring(url[0].lastIndexOf('/') + 1, url[0].length());

                    // On R and later, the app cache is used; earlier versions write to external
                    // storage. mkdir creates only the last folder, so its parent has to exist
                    // already.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        folderpath = mContext.getCacheDir().getAbsolutePath() + File.separator + "WelneTia/";
                    }else {

                        folderpath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WelneTia/";
                    }
                    File folder = new File(folderpath);
                    if (!folder.exists()) {
                        folder.mkdir();
                    }

                    try (OutputStream output = new FileOutputStream(folder + "/" + fileName)) {


                    // 1 KB buffer. Each pass writes only the count actually read, so a short final
                    // read is not padded.
                    byte data[] = new byte[1024];

                    while ((count = input.read(data, 0, 1024)) != -1) {
                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.close();
                    }

                    // closing streams
                    input.close();

                    // folderpath already ends in '/', so this path contains a doubled separator,
                    // which java.io.File collapses into one.
                    long fileSizeInBytes = getFileSize(folderpath + "/" + fileName);

                    System.out.println("Filesize in bytes: " + fileSizeInBytes);

                    Log.v("PaymentManager", "downloading finished");
                }

            } catch (Exception e) {
                Log.v("PaymentManager", "exception in downloadData");
                e.printStackTrace();
                return null;
            }

            // A failed download returns null instead, so onPostExecute attempts no restore then.
            return folderpath + fileName;
        }

        protected void onProgressUpdate(String... progress) {

            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String fileName) {
            super.onPostExecute(fileName);

            // A null result means the download threw, so a toast is shown instead of a restore.
            if (fileName == null) {
                Toast.makeText(mContext, "Download Failed", Toast.LENGTH_SHORT).show();
                return;
            }
            File file = new File(fileName);
            Log.d("path", String.valueOf(fileName));
            Log.d("file parent", String.valueOf(file.getParent()));
            Log.d("file name", String.valueOf(file.getName()));
            // The last argument comes from isRecoverdFromDamaged as set by the restore chooser.
            mBackupRestoreLocal.doRestoreFromLocal(file.getParent(), file.getName(),false,false, isRecoverdFromDamaged);


        }
    }

    /**
     * Downloads a backup from a URL typed by the user, under a progress dialog that cannot be
     * cancelled. It keeps the file only when its name matches the backup pattern, then restores
     * from it.
     */
    class DownloadRestoreFromLink extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        String fileName;
        String folderpath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog= new ProgressDialog(mContext);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }


        @Override
        protected String doInBackground(String... url) {
            int count;
            try {
                URL url1 = new URL(url[0]);
                HttpURLConnection connection = (HttpURLConnection) url1.openConnection();
                // Redirects are not followed on this connection, so a redirect's Location header
                // can supply the real file name. Without a redirect, the connection's own URL is
                // used.
                connection.setInstanceFollowRedirects(false);
                connection.connect();
                String redirectedURL = connection.getHeaderField("Location");
                if (redirectedURL == null){
                    redirectedURL = connection.getURL().toString();
                }

                // The bytes are read through url1.openStream(), a separate connection that the
                // setInstanceFollowRedirects call above does not affect.
                InputStream input = new BufferedInputStream(
                        url1.openStream());

                // The file name is the text after the last slash. For example,
                // ".../welnetia_backup_abc.zip.crypt1" gives "welnetia_backup_abc.zip.crypt1".
                fileName = redirectedURL.substring(redirectedURL.lastIndexOf('/') + 1);



                // A name without the welnetia_backup_ prefix or without .zip.crypt1 saves nothing
                // and falls through to return null, which shows Download Failed.
                if (fileName.startsWith("welnetia_backup_")
                        && fileName.contains(".zip.crypt1")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        folderpath = mContext.getCacheDir().getAbsolutePath() + File.separator + "WelneTia/";
                    }else {

                        folderpath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WelneTia/";
                    }
                    String device = PrefManager.getDeviceName(mContext);
                    String version = String.valueOf(21012);
                    // The file goes into a subfolder inside the WelneTia folder, named from the
                    // device name, the letter V and a fixed number.
                    String folderName = device+"V"+version;

                    File folder = new File(folderpath, folderName);
                    if (!folder.exists()) {
                        folder.mkdir();
                    }

                    OutputStream output = new FileOutputStream(folder + "/" + fileName);


                    byte data[] = new byte[1024];

                    while ((count = input.read(data, 0, 1024)) != -1) {
                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.close();

                    // closing streams
                    input.close();

                    // onPostExecute splits this path back into folder and file name for
                    // doRestoreFromLocal.
                    return folder + "/" + fileName;

                }
                input.close();
                connection.disconnect();

            } catch (IOException | ClassCastException e) {
                e.printStackTrace();
            }
            // Reached after a rejected name or a caught exception; both end in the failure toast.
            return null;
        }

        @Override
        protected void onPostExecute(final String fileName) {
            super.onPostExecute(fileName);


            // The dialog is closed first, whatever the outcome.
            if (progressDialog != null){
                progressDialog.dismiss();
            }
            if (fileName != null) {
                File file = new File(fileName);
                Log.d("path", String.valueOf(fileName));
                Log.d("file parent", String.valueOf(file.getParent()));
                Log.d("file name", String.valueOf(file.getName()));
                mBackupRestoreLocal.doRestoreFromLocal(file.getParent(), file.getName(), false,false, isRecoverdFromDamaged);
            }else {
                Toast.makeText(mContext, "Download Failed", Toast.LENGTH_SHORT).show();
            }



        }
    }
    /**
     * Asks for a URL and starts DownloadRestoreFromLink with it. An empty field on OK does
     * nothing, and Cancel just closes the dialog. Nothing is shown when mContext is not an
     * Activity.
     */
    private void openLinkDialog() {
        if (mContext instanceof Activity) {
            Activity _activity = (Activity) mContext;
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(_activity);
        alertDialog.setTitle("Restore from URL");
        LayoutInflater inflater = _activity.getLayoutInflater();
        @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.dialog_restore_link, null, false);
        final EditText etUrl = (EditText) view.findViewById(R.id.et_url);

        alertDialog.setView(view);

        alertDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The keyboard is hidden before the download's own progress dialog appears.
                KeyboardUtils.hideSoftKeyboard(_activity, view);
                if (!TextUtils.isEmpty(etUrl.getText().toString())) {
                    new DownloadRestoreFromLink().execute(etUrl.getText().toString());
                }



            }
        });
        alertDialog.setCancelable(true);

        if (_activity != null && !_activity.isFinishing())
            alertDialog.create().show();
    }
    }

    @Override
    public void onBackupToCloudNewLoginChooser() {
        // Only closes the progress dialog.
        dismissProgressDialog();


    }

    @Override
    public void onBackupFullFail() {

    }

    @Override
    public void onBackupFullSuccess(String backupLevelFileName, String backupFullFileName) {

    }

    /**
     * Closes the progress dialog and shows the restore failure toast. onActivityResult also calls
     * it directly when copying a picked document fails.
     */
    @Override
    public void onRestoreFullFail() {

        dismissProgressDialog();

        showMessage(mContext.getString(R.string.google_drive_restore_fail));
    }





    /**
     * Runs only when mContext is an Activity. The setup step is set by screen: complete from
     * SetupConfigMenuLoginV3, a fixed step from OperationModeV3, and unchanged otherwise. The
     * restore-from-backup flag is stored before DishManager resets the app.
     */
    @Override
    public void onRestoreFullSuccess() {

        if (mContext instanceof Activity) {
            Activity _activity = (Activity) mContext;
            dismissProgressDialog();

            showMessage(mContext.getString(R.string.google_drive_restore_success));
            if(mContext instanceof SetupConfigMenuLoginV3) {
                PrefManager.setSetupSteps(_activity, PrefManager.SETUP_ID_COMPLETE);
            }else if(mContext instanceof OperationModeV3){
                PrefManager.setSetupSteps(_activity, 39);
            }
            PrefManager.setIsRestoreFromBackup(_activity, true);
            DishManager.getInstance().resetApp(_activity);
        }
    }

    @Override
    public void onRestoreMenuFail() {

    }

    @Override
    public void onRestoreMenuSuccess() {

    }
}
