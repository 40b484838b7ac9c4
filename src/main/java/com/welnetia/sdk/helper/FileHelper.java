/*
 * Moves the app's private data in and out of the device and writes sales files for outside
 * reporting. It wipes the data folder and restores it from zip archives, and zips it back out for
 * backups that are then encrypted and sent to Dropbox, Google or FTP. Nearly every sales export
 * follows the same path: pick a base folder (the app cache directory on Android R and later,
 * external storage before that), create a per-device subfolder, write the file with a
 * BufferedWriter, and on R and later copy it into the document tree that PrefManager holds. Import
 * and export wrap their zip work in DishManager database close/reopen calls. The daily backup
 * leaves its result in the static mBackupFileName, backupFilename_ and path fields, which stay set
 * after the call returns.
 */
package com.welnetia.sdk.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.data.Employee;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDishCount;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.ftp.task.UploadFTPTask;
import com.welnetia.sdk.setting.PrefManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Has only static members; its only mutable state is the public static fields mBackupFileName,
 * path and backupFilename_, which every backup run overwrites, so two backups running at once
 * share and overwrite the same values.
 */
public class FileHelper {
    static final String TAG = "FileHelper";
    /**
     * Singleton captured once when the class loads; getTempFolder, backupFTP and the export
     * methods call getContext on it to find the cache directory, so DishManager must already hold
     * a context before those methods run.
     */
    static DishManager manager = DishManager.getInstance();

    /**
     * Deletes top-level entries of the data root by name: with imgOnly only app_pict is removed,
     * otherwise app_pict, databases and shared_prefs are removed whole, and every other entry is
     * left in place. importAppData closes the database and unregisters preference listeners before
     * calling this, because the live database files are among those removed.
     */
    public static void clearApplicationData(Context context, boolean imgOnly) {
        File cacheDirectory = getAppPath(context);
        if (cacheDirectory.exists()) {
            String[] fileNames = cacheDirectory.list();
            for (String fileName : fileNames) {
                if (imgOnly) {
                    if (!(fileName.equals("app_pict"))) continue;
                } else {
                    if (!(fileName.equals("app_pict") || fileName.equals("databases") || fileName.equals("shared_prefs")))
                        continue;
                }

                // deleteDir recurses, so a whole folder such as databases goes in one call; if one
                // file cannot be deleted, the walk stops and the remaining files stay on disk.
                deleteDir(new File(cacheDirectory, fileName));

                Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + fileName + " DELETED *******************");
            }
        }
    }

    /**
     * Logs the absolute path and byte size of each plain file directly inside the databases
     * folder, skipping subfolders; nothing on disk is changed.
     */
    public static void printDatabseSize(Context context) {
        File cacheDirectory = getAppPath(context);
        if (cacheDirectory.exists()) {

            String[] fileNames = cacheDirectory.list();
            File dbPath = new File(cacheDirectory, "databases");
            File[] filesOfFolder = dbPath.listFiles();
            for (File file : filesOfFolder) {
                if (file.isFile()) {
                    Log.d(TAG, file.getAbsolutePath() + " size:" + file.length());
                }

            }

        }
    }

    /**
     * Selective wipe that can keep device identity. cafe.db and its journal are always deleted,
     * while device.db, its journal and the whole shared_prefs folder are deleted only when
     * clearDevice is false. Every other top-level entry, images included, is kept. For example,
     * with clearDevice true only the two cafe files go; with false the four database files and
     * shared_prefs go.
     */
    public static void clearApplicationDataV2(Context context, boolean clearDevice) {
        File cacheDirectory = getAppPath(context);
        if (cacheDirectory.exists()) {

            String[] fileNames = cacheDirectory.list();


            for (String fileName : fileNames) {
                if (fileName.equals("databases")) {
                } else {
                    if (clearDevice) continue;
                    if (!fileName.equals("shared_prefs")) continue;

                }


                if (fileName.equals("databases")) {
                    File dbPath = new File(cacheDirectory, fileName);

                    // Files are deleted one by one instead of through deleteDir, so the databases
                    // folder itself and any other database files in it survive.
                    File BackupBaseCafe = new File(dbPath, "cafe.db");
                    if (BackupBaseCafe.exists() && BackupBaseCafe.isFile()) {
                        BackupBaseCafe.delete();
                    }

                    File BackupBaseCafeJournal = new File(dbPath, "cafe.db-journal");
                    if (BackupBaseCafeJournal.exists() && BackupBaseCafeJournal.isFile()) {
                        BackupBaseCafeJournal.delete();
                    }

                    // When clearDevice is true, device.db and its journal are left untouched.
                    if (!clearDevice) {
                        File backUpDevice = new File(dbPath, "device.db");
                        if (backUpDevice.exists() && backUpDevice.isFile()) {
                            backUpDevice.delete();
                        }

                        File backUpDeviceJournal = new File(dbPath, "device.db-journal");
                        if (backUpDeviceJournal.exists() && backUpDeviceJournal.isFile()) {
                            backUpDeviceJournal.delete();
                        }
                    }
                } else {
                    // Only shared_prefs reaches this branch, and only when clearDevice is false.
                    deleteDir(new File(cacheDirectory, fileName));
                }

                Log.i("TAG", "***** File /data/data/APP_PACKAGE/" + fileName + " DELETED *****");

            }
        }
    }

    /**
     * Removes the whole cache directory, the folder itself included. On Android R and later the
     * staged export files under the app folder also live there, so any not yet copied out are
     * lost.
     */
    public static void clearCacheDir(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir != null && cacheDir.isDirectory()) {
            deleteDir(cacheDir);
        }
    }

    /**
     * Best-effort single-file delete: the boolean from File.delete is ignored, so a missing or
     * locked file passes silently, and only a thrown exception is logged.
     */
    public static void deleteFile(String path) {
        try {
            Log.d(TAG, "Delete file: " + path);
            File f = new File(path);
            f.delete();
        } catch (Exception e) {
            Log.i(TAG, "delete file error");

        }
    }

    /**
     * Depth-first delete: children go before their parent because File.delete fails on a non-empty
     * folder. The first child that cannot be deleted stops the walk and returns false, leaving
     * that folder and its later siblings in place. A plain file skips the loop and is deleted
     * directly.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Returns the app's private data root. On Android N and later Context.getDataDir supplies it
     * directly; earlier versions build it from Environment.getDataDirectory plus data/<package
     * name>, which is the usual /data/data/<package> path.
     */
    public static File getAppPath(Context context) {
        File cacheDirectory;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(TAG, context.getDataDir().getAbsolutePath());
            return context.getDataDir();
        } else {
            cacheDirectory = Environment.getDataDirectory();
            String path = "data" + "/" + context.getApplicationInfo().packageName;
            return new File(cacheDirectory, path);
        }
    }

    /**
     * Restores app data from the zip at sourcePath, and the order of steps matters. The device key
     * is read before the wipe, since shared_prefs may be deleted. The database is closed and
     * preference listeners unregistered before any files are removed. The archive is then unzipped
     * over the data root, and the finally block reopens the database and re-registers listeners
     * whether or not the restore succeeded. With pictureOnly, only images are cleared and the UI,
     * UUID and cloud steps are skipped; any exception makes it return false.
     */
    public static boolean importAppData(Context context, String sourcePath, boolean pictureOnly, boolean clearDevice, boolean shouldUseOldUUID) {
        String deviceKey = null;

        // With clearDevice the key stays null, so resetUUID below receives null instead of this
        // device's previous key.
        if (!clearDevice)
            deviceKey = PrefManager.getDevice();

        DishManager mHome = DishManager.getInstance();

        try {
            File fsrc = new File(sourcePath);
            if (mHome != null) {
                mHome.closeDatabase();
                mHome.getPrefManager().unRegister();
            }


            clearApplicationData(context, pictureOnly);


            ZipLib.unzip(new File(sourcePath), getAppPath(context), pictureOnly);

            if (!pictureOnly) {
                if (mHome.getUI() != null) {
                    mHome.getUI().reset();
                }
                // Unless shouldUseOldUUID is set, the UUID is reset using the deviceKey saved
                // before the wipe.
                if (!shouldUseOldUUID) {
                    Log.d(TAG, "UUID HAS BEEN RESET");
                    PrefManager.resetUUID(context, deviceKey);
                } else {
                    Log.d(TAG, "UUID IS NOT RESET");
                }

                // Each link is null-checked because the cloud manager, the signed-in user and the
                // plan manager may each be absent; the plan refresh runs only when all three
                // exist.
                if (mHome.getCloudManager() != null) {
                    if (mHome.getCloudManager().getCurrentUser() != null) {
                        if (mHome.getCloudManager().getPlanManager() != null) {
                            mHome.getCloudManager().getPlanManager().refreshWithCloud();
                        }
                    }
                }
            }


            Log.d(TAG, "importAppData successfully:" + fsrc.getCanonicalPath());

            return true;
        } catch (Exception e) {
            // The failure log has its own try, so nothing raised while logging can skip the false
            // return.
            try {
                Log.e(TAG, "importAppData has failed:" + sourcePath);
            } catch (Exception e1) {
                Log.e(TAG, "importAppData:" + e1.getMessage());
            }
            Log.e(TAG, "importAppData:" + e.getMessage());
            return false;
        } finally {
            if (mHome != null) {
                mHome.openDatabase();
                mHome.getPrefManager().register();
            }
        }
    }

    /**
     * Restore variant that wipes through clearApplicationDataV2, so device.db and shared_prefs
     * survive when clearDevice is true, and passes clearDevice as ZipLib.unzip's third argument.
     * It skips the UI reset, UUID reset and cloud refresh of importAppData but wraps the work in
     * the same database close and reopen.
     */
    public static boolean importAppDataV2(Activity activity, String sourcePath, boolean clearDevice) {

        DishManager mHome = DishManager.getInstance();
        // Created outside the try so the catch block can log its canonical path.
        File fsrc = new File(sourcePath);
        try {

            if (mHome != null) {
                mHome.closeDatabase();
                mHome.getPrefManager().unRegister();
            }



            clearApplicationDataV2(activity, clearDevice);


            ZipLib.unzip(new File(sourcePath), getAppPath(activity), clearDevice);



            Log.d(TAG, "importAppData successfully:" + fsrc.getCanonicalPath());

            return true;
        } catch (Exception e) {
            try {
                Log.e(TAG, "importAppData has failed:" + fsrc.getCanonicalPath());
            } catch (Exception e1) {
                Log.e(TAG, "importAppData:" + e1.getMessage());
            }
            Log.e(TAG, "importAppData:" + e.getMessage());
            return false;
        } finally {
            if (mHome != null) {
                mHome.openDatabase();
                mHome.getPrefManager().register();
            }
        }
    }

    /**
     * Zips the data root into targetPath/fileName and returns true on success, false after logging
     * any exception. The database is reopened through DishManager first. targetPath is created
     * with mkdir, which makes only the last path element and not missing parents.
     */
    public static boolean exportAppData(Context context, String targetPath, String fileName, boolean pictureOnly) {
        try {

            DishManager mHome = DishManager.getInstance();

            if (mHome != null) {
                mHome.reopenDatabase(context);
            }

            File sdCardPath = new File(targetPath);

            if (!sdCardPath.exists()) {
                sdCardPath.mkdir();
            }

            File folder = new File(sdCardPath + "/" + fileName);


            ZipLib.zipDirectory(getAppPath(context), folder, pictureOnly);


            Log.d(TAG, "exportAppData successfully:" + targetPath + "/" + fileName);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "exportAppData has failed:" + targetPath + "/" + fileName);
            Log.e(TAG, "exportAppData:" + e.getMessage(), e);
        }

        return false;
    }

    /**
     * Storage-access-framework variant. targetPath is used both as a file path for the mkdir check
     * and as a tree Uri string. A new document named fileName is created in that tree, and ZipLib
     * writes the archive through it. Returns the new document's Uri, or null on any failure, which
     * is also reported through DishManager.eventError.
     */
    public static Uri exportAppUriData(Context context, String targetPath, String fileName, boolean pictureOnly) {
        Uri uri = null;
        try {
            DishManager mHome = DishManager.getInstance();
            if (mHome != null) {
                mHome.reopenDatabase(context);
            }

            File sdCardPath = new File(targetPath);

            if (!sdCardPath.exists()) {
                sdCardPath.mkdir();
            }

            // DocumentFile.fromTreeUri and createFile can return null when the tree is not
            // reachable; the NullPointerException that follows lands in the catch and yields a
            // null result.
            DocumentFile pdf1 = DocumentFile.fromTreeUri(context, Uri.parse(targetPath)).createFile("*/*", fileName);
            uri = pdf1.getUri();

            ZipLib.zipUriDirectory(context, getAppPath(context), pdf1, pictureOnly);


            Log.d(TAG, "exportAppData successfully:" + targetPath + "/" + fileName);
            return uri;
        } catch (Exception e) {
            Log.d(TAG, "exportAppData has failed:" + targetPath + "/" + fileName);
            Log.e(TAG, "exportAppData:" + e.getMessage(), e);
            DishManager.eventError("FileHelper", "exportAppDataByDay error:" + e.getMessage());
        }

        return null;
    }

    /**
     * Zips only what filesSet selects, as ZipLib.zipDirectoryV2 reads it, into
     * targetPath/fileName. Unlike exportAppData it does not create targetPath first, and it
     * returns false after logging any exception.
     */
    public static boolean exportAppDataV2(Context context, String targetPath, String fileName, boolean pictureOnly, HashSet<String> filesSet) {
        try {
            DishManager mHome = DishManager.getInstance();
            if (mHome != null) {
                mHome.reopenDatabase(context);
            }
            File folder = new File(targetPath + "/" + fileName);
            ZipLib.zipDirectoryV2(getAppPath(context), folder, pictureOnly, filesSet);
            Log.d(TAG, "exportAppData successfully:" + targetPath + "/" + fileName);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "exportAppData has failed:" + targetPath + "/" + fileName);
            Log.e(TAG, "exportAppData:" + e.getMessage());
        }
        return false;
    }

    /**
     * Holds the result of the last daily backup: first the plain zip name, then the path returned
     * by the encryption step. It is static, so overlapping backups overwrite each other's value.
     */
    public static String mBackupFileName;

    /**
     * Daily rolling backup. The zip is named after the day of the week, so seven names cycle and
     * each is overwritten a week later. After a successful zip the file is encrypted, optionally
     * uploaded to the storage chosen in PrefManager, and the backup time recorded. Returns false
     * if zipping fails or anything throws; the Dropbox upload runs in a background task, so its
     * outcome does not change the result.
     */
    public static boolean exportAppDataByDay(Context context, String sdFileName, Boolean isAutoSync)
    {
        try {

            DishManager mHome = DishManager.getInstance();

            if (mHome != null) {
                mHome.reopenDatabase(context);
            }

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); on a Wednesday the value is 4 and
            // the name becomes BACKUP_FILENAME_START + "4.zip".
            mBackupFileName = BACKUP_FILENAME_START + Integer.toString(cal.get(Calendar.DAY_OF_WEEK)) + "." + BACKUP_FILENAME_EXT;
            File backupFile = new File(mBackupFileName);
            if (!backupFile.exists()) {
                backupFile.mkdir();
            }

            // The true argument is exportAppData's pictureOnly flag, which is passed on unchanged
            // to ZipLib.
            if (exportAppData(context, sdFileName, mBackupFileName, true)) {

                BackupRestoreEncryption bre = new BackupRestoreEncryption(context);
                // The returned path replaces mBackupFileName, so the uploads below and the logged
                // name refer to the encrypted file rather than the zip.
                mBackupFileName = bre.doBackupEncryption(sdFileName + "/" + mBackupFileName, "SEED_1", Constant.SEED_1);


                // backupFilename_ keeps only the part after the last separator of the encrypted
                // file's path.
                backupFilename_=(new File(mBackupFileName).getName());

                if (isAutoSync) {

                    // Storage position 1 selects Dropbox and 2 the UI's Google backup. Any other
                    // value uploads nothing, but the backup time is still recorded below.
                    if(PrefManager.getBackupStoragePosition(context)==1)
                    {
                        autoBackUpToDropBox(context, mBackupFileName);

                    }
                    else if(PrefManager.getBackupStoragePosition(context)==2){
                        mHome.getUI().autoBackupGoogle(context,mBackupFileName);
                    }
                }


                PrefManager.setMenuBackup(context);
                PrefManager.setDataLastBackupTime(context, System.currentTimeMillis());
                DishManager.eventInfo(TAG, "exportAppDataByDay ok:" + mBackupFileName);

                return true;
            } else {
                DishManager.eventError(TAG, "exportAppDataByDay error:" + mBackupFileName);
                return false;
            }
        } catch (Exception e) {
            DishManager.eventError(TAG, "exportAppDataByDay encountered " + e.getClass().toString() + ":" + e.getMessage());
            return false;
        }
    }

    /**
     * Same day-of-week backup as exportAppDataByDay, but the zip is written into a document tree
     * through exportAppUriData and encrypted from its content Uri by BackupRestoreUriEncryption. A
     * null Uri from the export is the only failure signal before encryption.
     */
    public static boolean exportAppDataUriByDay(Context context, String sdFileName, Boolean isAutoSync)
    {
        try {

            DishManager mHome = DishManager.getInstance();

            if (mHome != null) {
                mHome.reopenDatabase(context);
            }

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            mBackupFileName = FileHelper.BACKUP_FILENAME_START + Integer.toString(cal.get(Calendar.DAY_OF_WEEK)) + "." + FileHelper.BACKUP_FILENAME_EXT;
            File backupFile = new File(mBackupFileName);
            if (!backupFile.exists()) {
                backupFile.mkdir();
            }

            Uri zipUri = exportAppUriData(context, sdFileName, mBackupFileName, true);

            if (zipUri!= null) {

                BackupRestoreUriEncryption bre = new BackupRestoreUriEncryption(context);
                // The encryption step receives the tree location and the zip's Uri string; its
                // return value becomes mBackupFileName, and getName below keeps whatever follows
                // its last slash.
                mBackupFileName = bre.doBackupEncryption(context,sdFileName , zipUri.toString(), "SEED_1", Constant.SEED_1);


                backupFilename_=(new File(mBackupFileName).getName());

                if (isAutoSync) {

                    if(PrefManager.getBackupStoragePosition(context)==1)
                    {
                        autoBackUpToDropBox(context, mBackupFileName);

                    }
                    else if(PrefManager.getBackupStoragePosition(context)==2){
                        mHome.getUI().autoBackupGoogle(context,mBackupFileName);
                    }
                }


                PrefManager.setMenuBackup(context);
                PrefManager.setDataLastBackupTime(context, System.currentTimeMillis());
                DishManager.eventInfo(TAG, "exportAppDataByDay ok:" + mBackupFileName);

                return true;
            } else {
                DishManager.eventError(TAG, "exportAppDataByDay error:" + mBackupFileName);
                return false;
            }
        } catch (Exception e) {
            DishManager.eventError(TAG, "exportAppDataByDay encountered " + e.getClass().toString() + ":" + e.getMessage());
            return false;
        }
    }



    /**
     * Dropbox folder of the latest auto backup; autoBackUpToDropBox sets it even when no upload
     * starts.
     */
    public static String path ;
    /**
     * Bare file name, without folders, of the latest encrypted daily backup.
     */
    public static String backupFilename_ ;



    /**
     * Uploads a backup with a Dropbox token stored under access-token in the dropbox-sample
     * preferences. The remote folder sits under a fixed root and uses at most the first eight
     * characters of the device key, e.g. ABCDEFGHIJ gives .../ABCDEFGH/backup. Without a token it
     * schedules the Dropbox OAuth2 sign-in one second later and uploads nothing in this call;
     * nothing here retries the upload afterwards.
     */
    private static void autoBackUpToDropBox(Context context, String backupFileName) {

        SharedPreferences prefs = context.getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);


        String dpfolder=PrefManager.getDevice();
        // Device keys of eight characters or fewer are used whole.
        dpfolder=dpfolder.length()>8?dpfolder.substring(0,8):dpfolder;

        path = "/WelneTia/" + dpfolder+"/backup";


        if (accessToken != null) {

            // A fresh client is built on every call from the stored token; the builder string is
            // the client identifier sent with requests.
            DbxRequestConfig config = DbxRequestConfig.newBuilder("dropbox/java-tutorial").build();
            DbxClientV2 dbxClient = new DbxClientV2(config, accessToken);
            uploadFile(context, dbxClient, backupFileName, path);
        } else {

            // Posting to the main Looper runs the sign-in on the UI thread, whatever thread called
            // this method.
            final Handler loginHandler = new Handler(Looper.getMainLooper());

            loginHandler.postDelayed(new java.lang.Runnable() {
                public void run() {


                    Auth.startOAuth2Authentication(context, DROPBOX_APP_KEY);

                }
            }, 1000);

        }
    }

    /**
     * App key passed to the Dropbox OAuth2 start call.
     */
    public final static String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";


    /**
     * Prefix and extension shared by the daily and timestamped backups; each name is prefix +
     * suffix + "." + extension.
     */
    public final static String BACKUP_FILENAME_START = "welnetia_backup_";
    public final static String BACKUP_FILENAME_JSON_START = "welnetia_menu_";
    public final static String BACKUP_FILENAME_EXT = "zip";



    /**
     * Starts a Dropbox upload of backupName into mUploadPath through the upload manager singleton,
     * which holds at most one current task. A new task is created and run only when none exists
     * yet or the previous one has FINISHED; while one is pending or running, this call starts
     * nothing. The listener is installed first, so the next completion or error callback reports
     * this call's backupName.
     */
    public static void uploadFile(Context context,DbxClientV2 dbxClient,final String backupName, final String mUploadPath) {

        setUploadListner(context, backupName);

        if (UploadManagerFoodZapSDK.getInstance().currentTask == null) // First time
        {
            UploadManagerFoodZapSDK.getInstance().currentTask = new UploadManagerFoodZapSDK.Upload();
            UploadManagerFoodZapSDK.getInstance().setUpClient(context,dbxClient);
            UploadManagerFoodZapSDK.getInstance().currentTask.execute(backupName, mUploadPath);
        } else {

            // An AsyncTask instance can be executed only once, which is why a FINISHED task is
            // replaced by a new Upload instead of being run again.
            if (!UploadManagerFoodZapSDK.getInstance().currentTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                // Previous upload is still running
            } else {

                UploadManagerFoodZapSDK.getInstance().currentTask = new UploadManagerFoodZapSDK.Upload();

                UploadManagerFoodZapSDK.getInstance().setUpClient(context,dbxClient);
                UploadManagerFoodZapSDK.getInstance().currentTask.execute(backupName, mUploadPath);
            }


        }

    }






    /**
     * Installs upload callbacks that capture context and backupFileName. On success they record
     * the backup time, the storage name and the file name in PrefManager and show a toast. On
     * error they show a toast, log, and send an error mail through DropBoxEmail. Each callback
     * catches its own exceptions, so a failing preference write, toast or mail does not escape
     * into the upload task.
     */
    private static void setUploadListner(Context context, String backupFileName) {

        UploadManagerFoodZapSDK.getInstance().setListener(new UploadManagerFoodZapSDK.Callback() {
            @Override
            public void onUploadComplete(FileMetadata result) {
                try {
                    PrefManager.setDataLastBackupTime(context, System.currentTimeMillis());
                    PrefManager.setbackupname(context, "DropBox");
                    PrefManager.setbackupFilename(context, backupFileName);
                    Toast.makeText(context, "Backup to Dropbox successfully ", Toast.LENGTH_SHORT).show();



                } catch (Exception e) {
                    Log.e(TAG, "onUploadComplete has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }

            @Override
            public void onError(Exception e) {
                try {
                    Toast.makeText(context, "Backup to DropBox Failed ", Toast.LENGTH_SHORT).show();
                    Log.e("on Error", "Failed to upload file.", e);

                    // The mail uses the class-level manager's context, not the captured context.
                    DropBoxEmail.sendEmailDropBoxAutoBackupError(manager.getContext(), manager, e.getMessage());

                } catch (Exception e2) {
                    Log.e(TAG, "onError has encountered " + e2.getClass().getSimpleName() + ": " + e2.getMessage());
                }
            }

            @Override
            public void onPreExe() {

            }

            @Override
            public void onprogressupdate(String fileData, String txtRead, String... payload) {

            }
        });

    }

    /**
     * One-off FTP backup: zips into the temp folder under a name holding the current epoch
     * milliseconds, encrypts the zip, and uploads it with UploadFTPTask.syncFile into a per-device
     * subfolder. Returns the encrypted file's path on success and null on any failure, reporting
     * failures through DishManager.eventError.
     */
    public static String fptAppDataTimestamp(final Context context, final String ftpHost, final String ftpUserName, final String ftpPassword) {
        try {


            long now = System.currentTimeMillis();
            // getTempFolder returns null when a folder cannot be created; getAbsolutePath then
            // throws, and the catch returns null.
            String targetPath = FileHelper.getTempFolder().getAbsolutePath();
            String backupFileName = BACKUP_FILENAME_START + Long.toString(now) + "." + FileHelper.BACKUP_FILENAME_EXT;
            if (exportAppData(context, targetPath, backupFileName, true)) {
                String extractedFileName = targetPath + "/" + backupFileName;



                BackupRestoreEncryption bre = new BackupRestoreEncryption(context);
                extractedFileName = bre.doBackupEncryption(extractedFileName, "SEED_1", Constant.SEED_1);


                if (!TextUtils.isEmpty(extractedFileName)) {

                    // substring(0, 16) throws when the device key is shorter than 16 characters;
                    // the catch turns that into a null return.
                    String subfolder = PrefManager.getDevice().substring(0, 16);

                    String result = UploadFTPTask.syncFile(ftpHost, ftpUserName, ftpPassword, new File(extractedFileName), subfolder);
                    // syncFile signals success with an empty result; any other text is its error
                    // message and is logged.
                    if (TextUtils.isEmpty(result)) {
                        return extractedFileName;
                    } else {

                        DishManager.eventError(TAG, "exportAppDataTimestamp has failed to FTP:" + result);

                        return null;
                    }

                } else {
                    DishManager.eventError(TAG, "exportAppDataTimestamp has failed to create the backup file:" + extractedFileName);
                }
            } else {
                DishManager.eventError(TAG, "exportAppDataTimestamp error:" + backupFileName);
            }

        } catch (Exception e) {
            DishManager.eventError(TAG, "exportAppDataTimestamp encountered " + e.getClass().toString() + ":" + e.getMessage());

        }
        return null;
    }

    /**
     * Returns the temp subfolder under the app folder of the storage root, creating both levels
     * when needed, or null when either cannot be created. On Android R and later the root is the
     * app cache directory; before R it is shared external storage.
     */
    public static File getTempFolder() {


        File sdfolder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            sdfolder = manager.getContext().getCacheDir();
        else
            sdfolder = Environment.getExternalStorageDirectory();

        File rootPath = new File(sdfolder + File.separator + "WelneTia");
        File tmpPath = new File(rootPath + File.separator + "temp");

        // The single & evaluates both createFolder calls even when the first fails, unlike &&.
        if (createFolder(rootPath) & createFolder(tmpPath)) {
            return tmpPath;
        } else {
            return null;
        }

    }

    /**
     * True when the path already exists or mkdirs created it along with any missing parents. Only
     * exists is checked, so a plain file with that name also returns true.
     */
    public static boolean createFolder(File f) {
        if (!f.exists()) {
            return f.mkdirs();
        }
        return true;
    }

    public static boolean saveCrashLog(Context context, String sdFileName) {
        try {

            SimpleDateFormat dtFileFormatter = new SimpleDateFormat("yyyyMMddHH");

            File sdfolder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                sdfolder = manager.getContext().getCacheDir();
            else
                sdfolder = Environment.getExternalStorageDirectory();

            File rootPath = new File(sdfolder + File.separator + "WelneTia");

            File sdFile = new File(rootPath + File.separator + sdFileName);
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Writes one pipe-separated line per order to <device>_yyyyMMddHH.txt, with the hour taken
     * from from; an existing file is overwritten. Each line holds: device, receipt number, amount,
     * filler fields, tax1, discount, the first-create date, hour, minute and second, pax, and
     * membership. On R and later the finished file is also copied into the backup document tree.
     */
    public static boolean exportHourlySales(Context context, String device, List<Order> orders, Calendar from, Calendar to) {
        BufferedWriter bw = null;
        try {

            SimpleDateFormat dtFileFormatter = new SimpleDateFormat("yyyyMMddHH");
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat hourFormatter = new SimpleDateFormat("HH");
            SimpleDateFormat minutFormatter = new SimpleDateFormat("mm");
            SimpleDateFormat secondFormatter = new SimpleDateFormat("ss");

            File sdfolder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                sdfolder = manager.getContext().getCacheDir();
            else
                sdfolder = Environment.getExternalStorageDirectory();

            File rootPath = new File(sdfolder + File.separator + "WelneTia");
            File datePath = new File(rootPath + File.separator + device);

            if (createFolder(rootPath) & createFolder(datePath)) {

                String fileName = device + "_" + dtFileFormatter.format(new Date(from.getTimeInMillis())) + ".txt";
                File sdFile = new File(datePath + File.separator + fileName);
                bw = new BufferedWriter(new FileWriter(sdFile, false));
                StringBuilder sb = new StringBuilder();

                // #0.00 always prints two decimals and at least one integer digit: 3.5 becomes
                // 3.50, and 0.125 rounds half-even to 0.12.
                NumberFormat f = new DecimalFormat("#0.00");

                // Writes the same 16 fields as an order line, with receipt 0, zero amounts, and
                // the date and hour of from, so the file is never empty.
                if (orders == null || orders.size() <= 0) {
                    // a single placeholder line when there are no orders
                    sb.append(device + "|");
                    sb.append(DishManager.formatOrderNo(0L) + "|");
                    sb.append(f.format(0) + "|");
                    sb.append("1|");
                    sb.append(f.format(0) + "|");
                    sb.append("0|");
                    sb.append(f.format(0) + "|");
                    sb.append("0|");
                    sb.append(f.format(0) + "|");
                    sb.append(f.format(0) + "|");
                    sb.append(dateFormatter.format(from.getTime()) + "|");
                    sb.append(hourFormatter.format(from.getTime()) + "|");
                    sb.append(minutFormatter.format(0) + "|");
                    sb.append(secondFormatter.format(0) + "|");
                    sb.append("0|0\n");


                    bw.write(sb.toString());
                } else {
                    for (Order order : orders) {
                        Date receiveTime = new Date(order.getFirstCreateTime());

                        sb = new StringBuilder();

                        // A non-zero collected amount takes the place of the printed actual total:
                        // printed 20.00 with collected 25.00 writes 25.00, while collected 0
                        // writes 20.00.
                        double amount = order.getPrintedActualTotal();
                        if (order.getCollectedAmount() != 0)
                            amount = order.getCollectedAmount();

                        double gst = order.getPrintedTax1();
                        double discount = order.getPrintedDiscount();

                        // Orders with status 9 have amount, tax and discount negated, so a 20.00
                        // order is written as -20.00.
                        if (order.getStatus() == OrderDetail.STATUS.REFUND) {
                            amount = -amount;
                            gst = -gst;
                            discount = -discount;

                        }

                        sb.append(device + "|");
                        sb.append(DishManager.formatOrderNo(order.getReceiptNo()) + "|");  // receiptNo
                        sb.append(f.format(amount) + "|");
                        sb.append(1 + "|");
                        sb.append(f.format(0) + "|");
                        sb.append(0 + "|");
                        sb.append(f.format(0) + "|");
                        sb.append(0 + "|");
                        sb.append(f.format(gst) + "|");
                        sb.append(f.format(discount) + "|");
                        sb.append(dateFormatter.format(receiveTime) + "|");
                        sb.append(hourFormatter.format(receiveTime) + "|");
                        sb.append(minutFormatter.format(receiveTime) + "|");
                        sb.append(secondFormatter.format(receiveTime) + "|");
                        sb.append(order.getNoPax() + "|");
                        if (!TextUtils.isEmpty(order.getMembership())) {
                            sb.append(order.getMembership());
                        } else {
                            sb.append("0");
                        }
                        sb.append("\n");

                        bw.write(sb.toString());
                    }
                }
                bw.close();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    copyCacheDirToUriFile(context,sdFile, PrefManager.getDataBackupFolder(context));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exportHourlySales:" + e.getMessage(), e);
        } finally {
            closeWriter(bw);
        }

        return false;
    }

    /**
     * Writes one "S|" line per order, with up to four payment columns.
     */
    public static boolean exportSales(Context context, String device, List<Order> orders, Calendar from, Calendar to) {
        // Writes S_<device>_yyyyMMdd.txt, overwriting it on each run and copying it into the
        // backup tree on R and later. Each line holds, in order: S, device, receipt number,
        // transaction type, total, tax1, tax2, discount, date, hour, minute, second, pax,
        // membership, agent code, actual total and remark, followed by payment amount and type
        // pairs.
        BufferedWriter bw = null;
        try {
            SimpleDateFormat dtFileFormatter = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat hourFormatter = new SimpleDateFormat("HH");
            SimpleDateFormat minutFormatter = new SimpleDateFormat("mm");
            SimpleDateFormat secondFormatter = new SimpleDateFormat("ss");

            File sdfolder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                sdfolder = manager.getContext().getCacheDir();
            else
                sdfolder = Environment.getExternalStorageDirectory();


            File rootPath = new File(sdfolder + File.separator + "WelneTia");
            File datePath = new File(rootPath + File.separator + device);

            if (createFolder(rootPath) & createFolder(datePath)) {

                String fileName = "S_" + device + "_" + dtFileFormatter.format(new Date(from.getTimeInMillis())) + ".txt";
                File sdFile = new File(datePath + File.separator + fileName);
                bw = new BufferedWriter(new FileWriter(sdFile, false));
                StringBuilder sb = new StringBuilder();

                NumberFormat f = new DecimalFormat("#0.00");


                if (orders != null && orders.size() > 0) {

                    for (Order order : orders) {

                        sb = new StringBuilder();

                        Date receiveTime = new Date(order.getFirstCreateTime());

                        double actualTotal = order.getPrintedActualTotal();
                        double adjustTotal = order.getPrintedTotal();
                        double gst = order.getPrintedTax1();
                        double vat = order.getPrintedTax2();
                        double discount = order.getPrintedDiscount();
                        String member = order.getAgentCode();
                        String remark = order.getSpecialNote();
                        // Pipes and newlines in free text become spaces, so a note cannot add
                        // fields or lines; an empty note is written as 0.
                        remark = TextUtils.isEmpty(remark) ? "0" : remark.replace("|", " ").replace("\n", " ");
                        // Status 9 negates every money field, including each payment amount
                        // further down.
                        if (order.getStatus() == OrderDetail.STATUS.REFUND) {


                            actualTotal = -actualTotal;
                            gst = -gst;
                            vat = -vat;
                            discount = -discount;
                            adjustTotal = -adjustTotal;

                        }

                        sb.append("S|");
                        sb.append(device + "|"); // POSID

                        sb.append(DishManager.formatOrderNo(order.getReceiptNo()) + "|");  // OrderNo

                        // Type 1 is written only when the paid category is 0 and the default
                        // payment setting has sales type 1; every other order is type 2.
                        if (order.getPaidCategory() == 0 && order.getPaidMode().getDefaultPaymentSetting().getSalesType() == 1) {
                            sb.append("1|");                                   // Transaction Type
                        } else {
                            sb.append("2|");
                        }


                        sb.append(f.format(adjustTotal) + "|");            // Total
                        sb.append(f.format(gst) + "|");   // Tax
                        sb.append(f.format(vat) + "|");                   // Tax
                        sb.append(f.format(discount) + "|");               // Discount


                        sb.append(dateFormatter.format(receiveTime) + "|");        // Date
                        sb.append(hourFormatter.format(receiveTime) + "|");       // Time
                        sb.append(minutFormatter.format(receiveTime) + "|");
                        sb.append(secondFormatter.format(receiveTime) + "|");

                        sb.append(order.getNoPax() + "|");                  // Pax
                        if (!TextUtils.isEmpty(order.getMembership())) {
                            sb.append(order.getMembership().replace("|", " ").replace("\n", " "));
                        } else {
                            sb.append("0");
                        }

                        sb.append("|");
                        if (!TextUtils.isEmpty(member)) {
                            sb.append(order.getAgentCode().replace("|", " ").replace("\n", " "));//replace | with space
                        } else {
                            sb.append("0");
                        }
                        sb.append("|"+f.format(actualTotal));
                        sb.append("|"+remark); // Remarks


                        // payment types
                        PaymentMode payMode = order.getPaidMode();
                        int pymtCount=0;

                        if (payMode != null && !payMode.getList().isEmpty()) {


                            for (PaymentDetail pay : payMode.getList()) {

                                String type = pay.getType().toString();
                                double paidAmount = pay.getAmount();


                                if (order.getStatus() == OrderDetail.STATUS.REFUND)
                                    paidAmount = -paidAmount;

                                type = TextUtils.isEmpty(type) ? "0" : type.replace("|", " ").replace("\n", " ");  //replace | with space

                                sb.append("|"+f.format(paidAmount) + "|");
                                sb.append((type.replace("|","")));//payment type can't contain |
                                pymtCount++;

                            }
                        }



                        // Pads the line to at least four payment pairs: one payment adds three
                        // |0|0 groups, while five payments add none and produce a longer line.
                        for (int i = pymtCount; i < 4; i++) {
                            sb.append("|0|0");
                        }

                        sb.append("\n");


                        bw.write(sb.toString());
                    }
                } else {
                    // With no orders, the file holds a single short line with receipt 0 and none
                    // of the money fields.
                    sb = new StringBuilder();
                    sb.append("S|");
                    sb.append(device + "|");
                    sb.append(DishManager.formatOrderNo(0) + "|");  // OrderNo
                    sb.append("\n");
                    bw.write(sb.toString());
                }


                bw.close();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    copyCacheDirToUriFile(context,sdFile,PrefManager.getDataBackupFolder(context));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exportSales:" + e.getMessage(), e);
        } finally {
            closeWriter(bw);
        }

        return false;
    }

    /**
     * Extended sales export that writes S2_ files and lines, or S3_ when isNewVersion is set.
     * Compared with exportSales it adds a net total column and a tax-before column. S3 also adds
     * the table number and two dish counts after pax.
     */
    public static boolean exportSales2(Context context,String device, List<Order> orders, Calendar from, Calendar to, boolean isNewVersion) {
        BufferedWriter bw = null;
        try {
            SimpleDateFormat dtFileFormatter = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat hourFormatter = new SimpleDateFormat("HH");
            SimpleDateFormat minutFormatter = new SimpleDateFormat("mm");
            SimpleDateFormat secondFormatter = new SimpleDateFormat("ss");

            File sdfolder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                sdfolder = manager.getContext().getCacheDir();
            else
                sdfolder = Environment.getExternalStorageDirectory();


            File rootPath = new File(sdfolder + File.separator + "WelneTia");
            File datePath = new File(rootPath + File.separator + device);

            if (createFolder(rootPath) & createFolder(datePath)) {

                String fileName = (isNewVersion ? "S3_" : "S2_") + device + "_" + dtFileFormatter.format(new Date(from.getTimeInMillis())) + ".txt";
                File sdFile = new File(datePath + File.separator + fileName);
                bw = new BufferedWriter(new FileWriter(sdFile, false));
                StringBuilder sb = new StringBuilder();

                NumberFormat f = new DecimalFormat("#0.00");


                if (orders != null && orders.size() > 0) {

                    for (Order order : orders) {

                        sb = new StringBuilder();

                        Date receiveTime = new Date(order.getFirstCreateTime());

                        double actualTotal = order.getPrintedActualTotal();
                        double adjustTotal = order.getPrintedTotal();
                        order.getPrintedSubTotal();
                        double taxBefore = order.getTaxBeforeDiscountNet();
                        double gst = order.getPrintedTax1();
                        double vat = order.getPrintedTax2();
                        double discount = order.getPrintedDiscount();
                        // Net total removes both taxes and the tax-before amount from the adjusted
                        // total; e.g. 10.70 with tax1 0.70, tax2 0 and tax-before 0 gives 10.00.
                        double netTotal = (adjustTotal - gst - vat - taxBefore);
                        String member = order.getAgentCode();
                        String remark = order.getSpecialNote();
                        remark = TextUtils.isEmpty(remark) ? "0" : remark.replace("|", " ").replace("\n", " ");
                        if (order.getStatus() == OrderDetail.STATUS.REFUND) {
                            actualTotal = -actualTotal;
                            gst = -gst;
                            vat = -vat;
                            discount = -discount;
                            adjustTotal = -adjustTotal;
                            taxBefore = -taxBefore;
                            netTotal = -netTotal;
                        }
                        if (isNewVersion) sb.append("S3|");
                        else sb.append("S2|");
                        sb.append(device + "|"); // POSID

                        sb.append(DishManager.formatOrderNo(order.getReceiptNo()) + "|");  // OrderNo

                        if (order.getPaidCategory() == 0 && order.getPaidMode().getDefaultPaymentSetting().getSalesType() == 1) {
                            sb.append("1|");                                   // Transaction Type
                        } else {
                            sb.append("2|");
                        }
                        sb.append(f.format(adjustTotal) + "|");            // Total
                        sb.append(f.format(gst) + "|");   // Tax
                        sb.append(f.format(vat) + "|");                   // Tax
                        sb.append(f.format(netTotal) + "|");
                        sb.append(f.format(discount) + "|");               // Discount
                        sb.append(f.format(taxBefore) + "|");


                        sb.append(dateFormatter.format(receiveTime) + "|");        // Date
                        sb.append(hourFormatter.format(receiveTime) + "|");       // Time
                        sb.append(minutFormatter.format(receiveTime) + "|");
                        sb.append(secondFormatter.format(receiveTime) + "|");

                        sb.append(order.getNoPax() + "|");                  // Pax

                        // These three columns appear only in S3, between pax and membership; S2
                        // lines keep the exportSales order after pax.
                        if (isNewVersion) {
                            String tableNo = order.getTable().getTableNo();
                            if (!TextUtils.isEmpty(tableNo)) {            // Table code
                                sb.append(tableNo.replace("|", " ").replace("\n", " "));
                            } else {
                                sb.append("0");
                            }
                            sb.append("|");
                            sb.append(order.getTotalDishCount(true) + "|");
                            sb.append(order.getTotalDishCount(false) + "|");
                        }

                        if (!TextUtils.isEmpty(order.getMembership())) {
                            sb.append(order.getMembership().replace("|", " ").replace("\n", " "));
                        } else {
                            sb.append("0");
                        }

                        sb.append("|");
                        if (!TextUtils.isEmpty(member)) {
                            sb.append(order.getAgentCode().replace("|", " ").replace("\n", " "));//replace | with space
                        } else {
                            sb.append("0");
                        }
                        sb.append("|" + f.format(actualTotal));
                        sb.append("|" + remark); // Remarks

                        // payment types
                        PaymentMode payMode = order.getPaidMode();
                        int pymtCount=0;
                        if (payMode != null && !payMode.getList().isEmpty()) {
                            for (PaymentDetail pay : payMode.getList()) {
                                String paymentType = pay.getType().toString();
                                double amount = pay.getAmount();
                                if (order.getStatus() == OrderDetail.STATUS.REFUND)
                                    amount = -amount;
                                paymentType = TextUtils.isEmpty(paymentType) ? "0" : paymentType.replace("|", " ").replace("\n", " ");  //replace | with space

                                sb.append("|" + f.format(amount) + "|");
                                sb.append((paymentType.replace("|", "")));//payment type can't contain |
                                pymtCount++;
                            }
                        }

                        for (int i = pymtCount; i < 4; i++) {
                            sb.append("|0|0");
                        }

                        sb.append("\n");


                        bw.write(sb.toString());
                    }
                } else {
                    // The line written for an empty list uses the plain S prefix, not S2 or S3.
                    sb = new StringBuilder();
                    sb.append("S|");
                    sb.append(device + "|");
                    sb.append(DishManager.formatOrderNo(0) + "|");  // OrderNo
                    sb.append("\n");
                    bw.write(sb.toString());
                }


                bw.close();
                // Copy file to external storage directory
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                     copyCacheDirToUriFile(context,sdFile,PrefManager.getDataBackupFolder(context));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exportSales2:" + e.getMessage(), e);
        } finally {
            closeWriter(bw);
        }

        return false;
    }

    /**
     * Counts whole days from d1 to d2; TimeUnit.convert truncates toward zero, so 36 hours gives
     * 1, -36 hours gives -1, and a 23-hour span across a daylight-saving change gives 0.
     */
    public static long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        return diffDays;
    }

    /**
     * Shortcut for the first underscore-separated part of the device name.
     */
    public static String getMachineID(Context context){
        return getMachineID(context,0);
    }

    // Returns the idx-th "_"-separated part of the device name, or the first part if there are fewer
    public static String getMachineID(Context context,int idx) {

        // Worked example: device name POS1_MALL2 gives MALL2 with idx 1 and POS1 with idx 3. A
        // name with no underscore is returned whole, and an empty or null name is returned
        // unchanged.
        String id = PrefManager.getDeviceName(context);
        if (!TextUtils.isEmpty(id)) {
            String[] subRequest = id.split("_");
            if (subRequest.length > idx)
                id = subRequest[idx];
            else
                id = subRequest[0];
        }
        return id;
    }

    /**
     * Returns the second underscore-separated part of the device name, e.g. POS1_MALL2_X gives
     * MALL2; a name without an underscore, or an empty one, is returned as is.
     */
    static String getMallID(Context context){
        String id ="";

        id = PrefManager.getDeviceName(context);
        if(!TextUtils.isEmpty(id)) {
            String[] subRequest = id.split("_");
            if (subRequest.length >= 2)
                id = subRequest[1];
        }
        return id;
    }

    /**
     * Writes <device>_yyyyMMdd.csv with one comma-separated line per order from
     * exportSalesDetailTPC, each ended by CRLF. Orders whose getCollectedAmount(true) is zero are
     * skipped, as are orders for which the line builder returns null.
     */
    public static boolean exportDailySalesDetail(Context context, String device, List<Order> orders, Calendar from) {

        BufferedWriter bw = null;
        try {

            String mallID=getMallID(context);

            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat timestampFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            File sdfolder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                sdfolder = manager.getContext().getCacheDir();
            else
                sdfolder = Environment.getExternalStorageDirectory();



            File rootPath = new File(sdfolder + File.separator + "WelneTia");
            File datePath = new File(rootPath + File.separator + device);
            if (createFolder(rootPath) & createFolder(datePath)) {

                String fileName = device + "_" + dateFormatter.format(new Date(from.getTimeInMillis())) + ".csv";


                File sdFile = new File(datePath + File.separator + fileName);
                bw = new BufferedWriter(new FileWriter(sdFile, false));
                StringBuilder sb = new StringBuilder();

                for(Order o:orders) {
                    if (o.getCollectedAmount(true) != 0) {
                        // The mall id fills exportSalesDetailTPC's posId slot and device fills its
                        // merID slot.
                        String detailText = exportSalesDetailTPC(o,mallID, device, timestampFormatter);
                        if (!TextUtils.isEmpty(detailText)) {
                            sb.append(detailText);
                            sb.append("\r\n");
                        }
                    }
                }


                bw.write(sb.toString());

                bw.close();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    copyCacheDirToUriFile(context,sdFile,PrefManager.getDataBackupFolder(context));
                }
            }
        }
        catch (Exception ex){

            Log.e(TAG,ex.getMessage());
        }
        finally {
            closeWriter(bw);
        }
        return false;
    }


    /**
     * Writes a single total record from gto to CDL02<device>_yyyyMMdd_<fileName>.txt. The record
     * receives the day count from a fixed reference date to from, as a decimal string, and from's
     * date as ddMMyyyy; this reference date differs from the ones used by the other total exports.
     */
    public static boolean exportDailyTotalSalesCDL(Context context, String device, CloudManager.GTOFileFile gto, Calendar from, String fileName) {
        BufferedWriter bw = null;
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat ddMMyyyyFormatter = new SimpleDateFormat("ddMMyyyy");

            File sdfolder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                sdfolder = manager.getContext().getCacheDir();
            else
                sdfolder = Environment.getExternalStorageDirectory();


            File rootPath = new File(sdfolder + File.separator + "WelneTia");
            File datePath = new File(rootPath + File.separator + device);
            if (createFolder(rootPath) & createFolder(datePath)) {
                String file_name = "CDL02" + device + "_" + dateFormatter.format(new Date(from.getTimeInMillis())) + "_" + fileName + ".txt";
                File sdFile = new File(datePath + File.separator + file_name);
                bw = new BufferedWriter(new FileWriter(sdFile, false));

                // The reference date is parsed in the device's default time zone, the same zone as
                // from, so the count follows calendar days in that zone.
                long days = getDifferenceDays(new SimpleDateFormat("MM/dd/yyyy").parse("04/01/2017"), from.getTime());

                String ddmmyyyy = ddMMyyyyFormatter.format(from.getTime());

                // The "" + prefix means a null record is written as the text null rather than
                // throwing.
                bw.write("" + gto.exportTotal(device, Long.toString(days), ddmmyyyy));


                bw.close();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    copyCacheDirToUriFile(context,sdFile,PrefManager.getDataBackupFolder(context));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exportDailyTotalSalesCDL:" + e.getMessage(), e);
        } finally {
            closeWriter(bw);
        }

        return false;
    }


    /**
     * Writes every employee clock-history entry as one space-separated line: yyyy-MM-dd HH:mm,
     * mall code, an action code and the user id. With seq 0 the action is always 00; otherwise
     * each entry's last action is used. Lines are joined by \n with no trailing newline, and null
     * history entries are skipped.
     */
    public static boolean exportDailyTimeLog(Context context, String device, List<Employee> employees, int seq, Calendar from, String fileName) {
        BufferedWriter bw = null;
        try {


            String machineID=getMachineID(context);
            // Index 1 of the device name; getMachineID falls back to the first part when there is
            // no second one, so the machine and mall ids can be equal.
            String mallID=getMachineID(context,1);


            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat dtlFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            File sdfolder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                sdfolder = manager.getContext().getCacheDir();
            else
                sdfolder = Environment.getExternalStorageDirectory();


            File rootPath = new File(sdfolder + File.separator + "WelneTia");
            File datePath = new File(rootPath + File.separator + device);

            if (createFolder(rootPath) & createFolder(datePath)) {



                // No separator sits between the date and fileName: machine M1, mall A and fileName
                // _x give M1-A-yyyyMMdd_x.txt.
                String file_name = machineID+"-"+mallID+"-" + dateFormatter.format(new Date(from.getTimeInMillis())) + fileName+ ".txt";
                File sdFile = new File(datePath + File.separator + file_name);
                bw = new BufferedWriter(new FileWriter(sdFile, false));
                StringBuilder sb = new StringBuilder();

                dtlFormatter.format(from.getTime());

                for (Employee employee : employees) {
                    for (Employee.Info info : employee.getHistory()) {
                        if (info != null) {


                            if (sb.length() > 0)
                                sb.append("\n");
                            sb.append(dtlFormatter.format(new Date(info.getTimeStamp())));

                            sb.append(" " + mallID);//mall code

                            if (seq == 0) {
                                sb.append(" " + "00");
                                sb.append(" " + employee.getUserId());
                            } else {
                                sb.append(" " + info.getLastAction());
                                sb.append(" " + employee.getUserId());
                            }
                        }
                    }
                }


                bw.write(sb.toString());


                bw.close();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    copyCacheDirToUriFile(context,sdFile,PrefManager.getDataBackupFolder(context));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exportDailyTimeLog:" + e.getMessage(), e);
        } finally {
            closeWriter(bw);
        }

        return false;
    }


    /**
     * Same single-record total export as the CDL variant, but written to
     * <device>_yyyyMMdd_<fileName>.txt and counting days from a different fixed reference date.
     */
    public static boolean exportDailyTotalSales(Context context, String device, CloudManager.GTOFileFile gto, Calendar from, String fileName) {
        BufferedWriter bw = null;
        try {


            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat ddMMyyyyFormatter = new SimpleDateFormat("ddMMyyyy");

            File sdfolder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                sdfolder = manager.getContext().getCacheDir();
            else
                sdfolder = Environment.getExternalStorageDirectory();


            File rootPath = new File(sdfolder + File.separator + "WelneTia");
            File datePath = new File(rootPath + File.separator + device);
            if (createFolder(rootPath) & createFolder(datePath)) {


                String file_name = device + "_" + dateFormatter.format(new Date(from.getTimeInMillis())) + "_" + fileName + ".txt";
                File sdFile = new File(datePath + File.separator + file_name);
                bw = new BufferedWriter(new FileWriter(sdFile, false));

                long days = getDifferenceDays(new SimpleDateFormat("MM/dd/yyyy").parse("11/30/2016"), from.getTime());

                String ddmmyyyy = ddMMyyyyFormatter.format(from.getTime());

                bw.write("" + gto.exportTotal(device, Long.toString(days), ddmmyyyy));


                bw.close();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    copyCacheDirToUriFile(context,sdFile,PrefManager.getDataBackupFolder(context));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exportDailyTotalSales:" + e.getMessage(), e);
        } finally {
            closeWriter(bw);
        }

        return false;
    }


    /**
     * Writes exportTotal2 output for from's yyyyMMdd date into a file whose name has no .txt
     * ending; the extension is derived from a day count instead.
     */
    public static boolean exportDailyTotalSales2(Context context, String device, CloudManager.GTOFileFile gto, Calendar from) {
        BufferedWriter bw = null;
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");

            File sdfolder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                sdfolder = manager.getContext().getCacheDir();
            else
                sdfolder = Environment.getExternalStorageDirectory();


            File rootPath = new File(sdfolder + File.separator + "WelneTia");
            File datePath = new File(rootPath + File.separator + device);
            if (createFolder(rootPath) & createFolder(datePath)) {

                // Example: 1234 days gives a file named D<device>.234 and 5 days gives
                // D<device>.005, so names repeat every 1000 days. A from before the reference date
                // gives a negative count and an extension such as -05.
                long days = getDifferenceDays(new SimpleDateFormat("MM/dd/yyyy").parse("12/01/2017"), from.getTime());

                // extension is the day count modulo 1000, zero padded to three digits
                String file_name = "D" + device + "." + String.format("%03d", days % 1000L);
                File sdFile = new File(datePath + File.separator + file_name);
                bw = new BufferedWriter(new FileWriter(sdFile, false));

                bw.write("" + gto.exportTotal2(device, dateFormatter.format(from.getTime())));


                bw.close();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    copyCacheDirToUriFile(context,sdFile,PrefManager.getDataBackupFolder(context));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exportDailyTotalSales2:" + e.getMessage(), e);
        } finally {
            closeWriter(bw);
        }

        return false;
    }


    /**
     * Writes exportTotalAsiaMalls output to <device>yyyyMMdd.txt, with no separator between device
     * and date, and passes from's date as dd-MM-yyyy.
     */
    public static boolean exportDailyTotalSalesAsiaMalls(Context context, String device, CloudManager.GTOFileFile gto, Calendar from) {
        BufferedWriter bw = null;
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat ddMMyyyyFormatter = new SimpleDateFormat("dd-MM-yyyy");

            File sdfolder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                sdfolder = manager.getContext().getCacheDir();
            else
                sdfolder = Environment.getExternalStorageDirectory();


            File rootPath = new File(sdfolder + File.separator + "WelneTia");
            File datePath = new File(rootPath + File.separator + device);
            if (createFolder(rootPath) & createFolder(datePath)) {

                String file_name = device + dateFormatter.format(from.getTime()) + ".txt";
                File sdFile = new File(datePath + File.separator + file_name);
                bw = new BufferedWriter(new FileWriter(sdFile, false));

                bw.write("" + gto.exportTotalAsiaMalls(device, ddMMyyyyFormatter.format(from.getTime())));


                bw.close();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    copyCacheDirToUriFile(context,sdFile,PrefManager.getDataBackupFolder(context));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exportDailyTotalSalesAsiaMalls:" + e.getMessage(), e);
        } finally {
            closeWriter(bw);
        }

        return false;
    }


    /**
     * Writes one exportSuntec record per gtoList entry to <device>_yyyyMMdd_235959.txt, each
     * followed by CRLF, so the file ends with a line break. Each record receives the day count
     * from a fixed reference date and from's date as ddMMyyyy.
     */
    public static boolean exportDailySalesSuntec(Context context, String device, List<CloudManager.GTOFileFile> gtoList, Calendar from) {
        BufferedWriter bw = null;
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat ddMMyyyyFormatter = new SimpleDateFormat("ddMMyyyy");

            File sdfolder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                sdfolder = manager.getContext().getCacheDir();
            else
                sdfolder = Environment.getExternalStorageDirectory();



            File rootPath = new File(sdfolder + File.separator + "WelneTia");
            File datePath = new File(rootPath + File.separator + device);
            if (createFolder(rootPath) & createFolder(datePath)) {

                String fileName = device + "_" + dateFormatter.format(new Date(from.getTimeInMillis())) + "_235959.txt";

                File sdFile = new File(datePath + File.separator + fileName);
                bw = new BufferedWriter(new FileWriter(sdFile, false));

                long days = getDifferenceDays(new SimpleDateFormat("MM/dd/yyyy").parse("12/01/2017"), from.getTime());

                String ddmmyyyy = ddMMyyyyFormatter.format(from.getTime());
                for (CloudManager.GTOFileFile gto : gtoList) {
                    bw.write("" + gto.exportSuntec(device, Long.toString(days), ddmmyyyy));
                    bw.write("\r\n");
                }
                bw.close();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    copyCacheDirToUriFile(context,sdFile,PrefManager.getDataBackupFolder(context));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exportDailySalesSuntec:" + e.getMessage(), e);
        } finally {
            closeWriter(bw);
        }

        return false;
    }



    /**
     * Writes one export2 record per gtoList entry to TH_yyyyMMdd.txt, each ended by CRLF. The file
     * name carries no device id, though the folder it sits in does.
     */
    public static boolean exportDailyUnitedSquareSales(Context context, String device, List<CloudManager.GTOFileFile> gtoList, Calendar from) {
        BufferedWriter bw = null;
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
            // Despite its name this formatter uses yyyyMMdd, so the records receive the date in
            // that form.
            SimpleDateFormat ddMMyyyyFormatter = new SimpleDateFormat("yyyyMMdd");

            File sdfolder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                sdfolder = manager.getContext().getCacheDir();
            else
                sdfolder = Environment.getExternalStorageDirectory();



            File rootPath = new File(sdfolder + File.separator + "WelneTia");
            File datePath = new File(rootPath + File.separator + device);
            if (createFolder(rootPath) & createFolder(datePath)) {

                String fileName = "TH_" + dateFormatter.format(new Date(from.getTimeInMillis())) + ".txt";


                File sdFile = new File(datePath + File.separator + fileName);
                bw = new BufferedWriter(new FileWriter(sdFile, false));

                long days = getDifferenceDays(new SimpleDateFormat("MM/dd/yyyy").parse("01/09/2017"), from.getTime());

                StringBuilder sb = new StringBuilder();

                String ddmmyyyy = ddMMyyyyFormatter.format(from.getTime());

                for (CloudManager.GTOFileFile gto : gtoList) {
                    sb.append(gto.export2(device, Long.toString(days), ddmmyyyy));
                    sb.append("\r\n");
                }
                bw.write(sb.toString());

                bw.close();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    copyCacheDirToUriFile(context,sdFile,PrefManager.getDataBackupFolder(context));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exportDailyUnitedSquareSales:" + e.getMessage(), e);
        } finally {
            closeWriter(bw);
        }


        return false;
    }

    /**
     * Writes one export3 record per gtoList entry to yyyyMMdd.csv in the device folder, passing
     * the date as yyyy-MM-dd and no day count.
     */
    public static boolean exportDailyMBS(Context context, String device, List<CloudManager.GTOFileFile> gtoList, Calendar from) {
        BufferedWriter bw = null;
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat ddMMyyyyFormatter = new SimpleDateFormat("yyyy-MM-dd");

            File sdfolder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                sdfolder = manager.getContext().getCacheDir();
            else
                sdfolder = Environment.getExternalStorageDirectory();


            File rootPath = new File(sdfolder + File.separator + "WelneTia");
            File datePath = new File(rootPath + File.separator + device);
            if (createFolder(rootPath) & createFolder(datePath)) {

                String fileName = dateFormatter.format(new Date(from.getTimeInMillis())) + ".csv";


                File sdFile = new File(datePath + File.separator + fileName);
                bw = new BufferedWriter(new FileWriter(sdFile, false));


                StringBuilder sb = new StringBuilder();

                String ddmmyyyy = ddMMyyyyFormatter.format(from.getTime());

                for (CloudManager.GTOFileFile gto : gtoList) {
                    sb.append(gto.export3(device, ddmmyyyy));
                    sb.append("\r\n");
                }
                bw.write(sb.toString());

                bw.close();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    copyCacheDirToUriFile(context,sdFile,PrefManager.getDataBackupFolder(context));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exportDailyMBS:" + e.getMessage(), e);
        } finally {
            closeWriter(bw);
        }


        return false;
    }

    /**
     * Writes one export record per gtoList entry, each followed by CRLF, to
     * H<device>_yyyyMMdd.txt. Each record receives the days since the same reference date that
     * exportDailyTotalSales uses, plus from's date as ddMMyyyy.
     */
    public static boolean exportDailySales(Context context, String device, List<CloudManager.GTOFileFile> gtoList, Calendar from) {
        BufferedWriter bw = null;
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat ddMMyyyyFormatter = new SimpleDateFormat("ddMMyyyy");

            File sdfolder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                sdfolder = manager.getContext().getCacheDir();
            else
                sdfolder = Environment.getExternalStorageDirectory();


            File rootPath = new File(sdfolder + File.separator + "WelneTia");
            File datePath = new File(rootPath + File.separator + device);
            if (createFolder(rootPath) & createFolder(datePath)) {

                String fileName = "H" + device + "_" + dateFormatter.format(new Date(from.getTimeInMillis())) + ".txt";


                File sdFile = new File(datePath + File.separator + fileName);
                bw = new BufferedWriter(new FileWriter(sdFile, false));

                long days = getDifferenceDays(new SimpleDateFormat("MM/dd/yyyy").parse("11/30/2016"), from.getTime());

                StringBuilder sb = new StringBuilder();

                String ddmmyyyy = ddMMyyyyFormatter.format(from.getTime());

                for (CloudManager.GTOFileFile gto : gtoList) {
                    sb.append(gto.export(device, Long.toString(days), ddmmyyyy));
                    sb.append("\r\n");
                }
                bw.write(sb.toString());

                bw.close();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    copyCacheDirToUriFile(context,sdFile,PrefManager.getDataBackupFolder(context));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exportDailySales:" + e.getMessage(), e);
        } finally {
            closeWriter(bw);
        }


        return false;
    }

    /**
     * Writes one line per dish count, built by OrderDishCount.exportFile from the device and
     * from's ddMMyyyy date, to device/fileName, and returns that file. Unlike the other exports it
     * lets I/O errors reach the caller, and it returns null only when a folder cannot be created.
     * A null items list produces an empty file.
     */
    public static File exportDailyItems(Context context, List<OrderDishCount> items, Calendar from, String device, String fileName)
            throws Exception {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("ddMMyyyy");

        File sdfolder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            sdfolder = manager.getContext().getCacheDir();
        else
            sdfolder = Environment.getExternalStorageDirectory();

        File rootPath = new File(sdfolder + File.separator + "WelneTia");
        File datePath = new File(rootPath + File.separator + device);
        // The single | runs both createFolder calls even when the first one fails.
        if (!createFolder(rootPath) | !createFolder(datePath)) {
            return null;
        }
        File sdFile = new File(datePath + File.separator + fileName);
        BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile, false));
        try {
            StringBuilder sb = new StringBuilder();

            String filterDate = dateFormatter.format(from.getTime());
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    OrderDishCount item = items.get(i);

                    sb.append(item.exportFile(device, filterDate));
                    sb.append("\n");
                }
            }

            bw.write(sb.toString());
        } finally {
            bw.close();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            copyCacheDirToUriFile(context,sdFile,PrefManager.getDataBackupFolder(context));
        }

        return sdFile;
    }

    // Splits the amount into cash, NETS, card, voucher, cheque and other buckets
    private static double[] spiltByPayment(Order order) {
        // Result slots are 0 cash, 1 NETS, 2 card, 3 voucher, 4 cheque and 5 anything else; with
        // no payment details, the whole collected amount goes into slot 0.
        double payedByfoodzaps = order.getCollectedAmount(true);

        double[] result = new double[6];

        PaymentMode salesMode = order.getPaidMode();
        if (salesMode == null || salesMode.getList() == null || salesMode.getList().size() <= 0) {
            result[0] += payedByfoodzaps; // no payment details, counted as cash
            return result;
        }

        double paidAmt = salesMode.getPaidAmount(true);

        for (PaymentDetail pd : salesMode.getList()) {
            // Type names are lower-cased and stripped of spaces before matching, so Master Card
            // and MASTERCARD both land in the card slot.
            String paymode = pd.getType().toString().toLowerCase();
            paymode= paymode.replaceAll(" ","");

            // Each detail counts its own amount unless that amount is zero or larger than the
            // total paid, in which case the total paid is used: with 50.00 paid, a 30.00 detail
            // counts 30.00, while a 0 or 60.00 detail counts 50.00.
            double pdAmt = (pd.getAmount() != 0d && !(pd.getAmount() > paidAmt)) ? pd.getAmount() : paidAmt;

            if(paymode.compareToIgnoreCase("cash")==0) {
                result[0] += pdAmt;
            }
            else if(paymode.compareToIgnoreCase("nets")==0)  {
                result[1] += pdAmt;
            }
            else if(paymode.compareToIgnoreCase("visa")==0||paymode.compareToIgnoreCase("mastercard")==0||paymode.compareToIgnoreCase("amex")==0||paymode.compareToIgnoreCase("creditcard")==0||paymode.compareToIgnoreCase("diners")==0) {
                result[2] += pdAmt;
            }
            else if (paymode.compareToIgnoreCase("voucher")==0) {
                result[3] += pdAmt;
            }
            else if(paymode.compareToIgnoreCase("cheque")==0) {
                result[4] += pdAmt;
            }
            else {
                result[5] += pdAmt;
            }
        }

        return result;
    }

    /**
     * Builds one comma-separated sales detail line, or returns null for orders whose status is
     * neither 7 nor 9. Fields in order: posId, merID, 1, first-create timestamp, gross (total plus
     * discount), tax1, 0.00, tax-before, total minus tax1, receipt number, 1, discount, the six
     * payment buckets from spiltByPayment, 0, 0.00, and the collected amount.
     */
    public static String exportSalesDetailTPC(Order order,String posId, String merID, SimpleDateFormat timestampFormatter) {
        NumberFormat f = new DecimalFormat("#0.00");


        long receiptNo = order.getReceiptNo();

        if (order.getStatus() == OrderDetail.STATUS.REFUND) {
            // For status 9 the pattern -#0.00 prints a minus before every formatted value, so
            // 12.50 appears as -12.50 while the stored numbers stay unchanged; fields that are
            // zero are written as a literal 0.00 by the checks below and stay unsigned.
            f = new DecimalFormat("-#0.00");

            // The receipt number is replaced by the original order number of the first detail line
            // with status 9, when that number is positive.
            for (OrderDetail d : order.getAll(false)) {
                if (d.getStatus() == OrderDetail.STATUS.REFUND) {
                    if (d.getLastOrgOrderNo() > 0)
                        receiptNo = d.getLastOrgOrderNo();

                    break;
                }
            }
        } else if (order.getStatus() != OrderDetail.STATUS.PAID) {
            return null;
        }

        StringBuilder strResult = new StringBuilder();
        strResult.append(posId + ",");
        strResult.append(merID + ",");
        strResult.append("1,");

        Date receiveTime = new Date(order.getFirstCreateTime());
        strResult.append(timestampFormatter.format(receiveTime) + ",");                 // SalesDate
        // Gross is the printed total plus the discount, e.g. a 90.00 total and a 10.00 discount
        // give 100.00; a zero total writes 0.00 even when there is a discount.
        if (order.getPrintedTotal() == 0) {
            strResult.append("0.00,");
        } else
            strResult.append(f.format(order.getPrintedTotal() + order.getPrintedDiscount()) + ",");

        if (order.getPrintedTax1() == 0) {
            strResult.append("0.00,");
        } else
            strResult.append(f.format(order.getPrintedTax1()) + ",");


        strResult.append(f.format(0) + ",");
        if (order.getPrintedTaxBefore() == 0) {
            strResult.append("0.00,");
        } else
            strResult.append(f.format(order.getPrintedTaxBefore()) + ",");   // Tax Before

        strResult.append(f.format(order.getPrintedTotal()-order.getPrintedTax1()) + ",");
        strResult.append(DishManager.formatOrderNo(receiptNo) + ",");  //  ReceiptNo
        strResult.append("1,");

        if (order.getPrintedDiscount() == 0) {

            strResult.append("0.00,");
        } else
            strResult.append(f.format(order.getPrintedDiscount()) + ",");   // Discount

        double[] amts = spiltByPayment(order);
        for (double perAmt : amts) {
            if (perAmt == 0) {
                strResult.append("0.00,");
            } else
                strResult.append(f.format(perAmt) + ",");   // payment amt
        }


        strResult.append("0,");
        strResult.append(f.format(0) + ",");

        double collectAmt = order.getCollectedAmount();
        if (collectAmt == 0) {
            strResult.append("0.00,");
        } else strResult.append(f.format(collectAmt));

        return strResult.toString();
    }

    /**
     * Uploads one local file to path_dir on the FTP host through the JDK's ftp URL handler.
     * Credentials go into the URL only when both are non-null. The ;type=i suffix asks for binary
     * transfer, so bytes are not rewritten as text. Connection setup is limited to 5 seconds,
     * bytes are copied one at a time through buffered streams, and both streams are closed in
     * finally.
     */
    public static void ftpUpload(String ftp, String username, String password, String path_dir, File fileToUpload)
            throws MalformedURLException, IOException {
        // A missing host, path or file fails at once with an IOException instead of building an
        // incomplete URL.
        if (ftp == null || path_dir == null || fileToUpload == null) {
            throw new IOException("Missing Input parameters.");
        }
        StringBuffer urlString = new StringBuffer("ftp://");
        if (username != null && password != null) {
            urlString.append(username).append(':').append(password).append('@');
        }
        urlString.append(ftp).append('/').append(path_dir);
        String ftpUrl;
        ftpUrl = urlString.append(";type=i").toString();
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            URL url = new URL(ftpUrl);
            URLConnection ftpCon = url.openConnection();
            ftpCon.setDoInput(false);
            ftpCon.setDoOutput(true);
            ftpCon.setConnectTimeout(5000);
            bis = null;
            bos = new BufferedOutputStream(ftpCon.getOutputStream());
            bis = new BufferedInputStream(new FileInputStream(fileToUpload));
            int i;
            while ((i = bis.read()) != -1) {
                bos.write(i);
            }
        } finally {
            if (bis != null)
                try {
                    bis.close();
                } catch (IOException ioe) {
                }
            if (bos != null)
                try {
                    bos.close();

                } catch (IOException ioe) {
                }
        }
    }

    /**
     * Uploads the local app-folder subfolder named fileName using settings split on #. Index 1
     * must be FTP, indexes 2 to 4 are host, user and password, and an optional index 5 replaces
     * fileName as the remote name. For example x#FTP#h#u#p uploads to host h under the remote name
     * fileName. Returns true only when UploadFTPTask.sync returns an empty result.
     */
    public static boolean backupFTP(String settings, String fileName) {
        String ftp[] = settings.split("#");

        File sdfolder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            sdfolder = manager.getContext().getCacheDir();
        else
            sdfolder = Environment.getExternalStorageDirectory();



        File rootPath = new File(sdfolder + File.separator + "WelneTia");
        File datePath = new File(rootPath + File.separator + fileName);
        String backPath = datePath.getAbsolutePath();
        // Both folders are created before the settings are checked, so even a bad settings string
        // leaves the folder on disk.
        if (createFolder(rootPath) & createFolder(datePath)) {
            try {
                if (ftp != null && ftp.length > 2 && ftp[1].compareTo("FTP") == 0 && ftp.length > 4) {
                    String result = UploadFTPTask.sync(ftp[2], ftp[3], ftp[4], backPath, ftp.length > 5 ? ftp[5] : fileName);
                    if (TextUtils.isEmpty(result)) {
                        return true;
                    }
                    else{
                        DishManager.eventError(TAG,"backupFTP error: "+result);
                    }
                } else {
                    // Missing parameters are reported only in debug mode; otherwise the method
                    // simply returns false.
                    if(PrefManager.isDebug()) {
                        DishManager.eventError(TAG, "backupFTP missing parameters: "+settings);
                    }
                }
            } catch (Exception e) {

                DishManager.eventError(TAG,"backupFTP has encountered "+ e.getClass().toString() + ": "+ e.getMessage());
            }
        } else {

            DishManager.eventError(TAG,"Failed to create folder: "+ backPath);
        }
        return false;
    }

    /**
     * Closes a writer the exports opened; null (never opened) is skipped and a failing close is
     * ignored, since the export has already succeeded or failed by then.
     */
    private static void closeWriter(BufferedWriter bw) {
        if (bw != null) {
            try {
                bw.close();
            } catch (IOException ioe) {
            }
        }
    }

    public static void copyCacheDirToUriFile(Context context, File sourceDir, String destFile) throws IOException {

        DocumentFile pdf = DocumentFile.fromTreeUri(context, Uri.parse(destFile));

        // Create the target file in the destination tree and copy the source content into it
        DocumentFile newFile = pdf.createFile("*/*", sourceDir.getName());
        try (ParcelFileDescriptor pdf_new = context.getContentResolver().openFileDescriptor(newFile.getUri(), "w");
             InputStream inputStream = new FileInputStream(sourceDir);
             OutputStream out = new FileOutputStream(pdf_new.getFileDescriptor())) {
            byte[] buf = new byte[1024];
            int len;
            len = inputStream.available();
            // read returns -1 at end of stream, which the > 0 test also treats as the end of the loop.
            while ((len = inputStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }

        Log.d(TAG, "copyCacheDirToUriFile: Copy Done...");

    }

}
