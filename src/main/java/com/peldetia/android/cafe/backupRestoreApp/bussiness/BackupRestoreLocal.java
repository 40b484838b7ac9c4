/*
 * Runs local backup and restore of app data on background threads, then reports each result to one
 * listener through a Handler. A backup exports a zip into a chosen folder, encrypts it, and marks
 * the menu as backed up. A restore decrypts a stored backup, imports it as a full or menu-only
 * restore, and removes the decrypted copy. A menu-only restore also updates the stored menu
 * version and the last sync time from the backup file name. Each call starts its own thread, and
 * every callback is posted to the thread that built the instance.
 */
package com.peldetia.android.cafe.backupRestoreApp.bussiness;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.helper.BackupRestoreEncryption;
import com.welnetia.sdk.helper.Constant;
import com.welnetia.sdk.helper.FileHelper;
import com.welnetia.sdk.setting.PrefManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupRestoreLocal {

    /**
     * Used by restore, both to decrypt and to delete the decrypted copy; backup builds its own
     * instance from the application context instead.
     */
    private BackupRestoreEncryption mBackupEncryption;
    /**
     * Created in the constructor, so it is bound to that thread's Looper, and every listener
     * callback runs there. The constructor must run on a thread that has a Looper, such as the
     * main thread, or new Handler() throws.
     */
    private Handler mHandler;
    private Context mContext;
    /**
     * A single listener, replaced by each add call; each callback checks it for null, so results
     * with no listener are dropped.
     */
    private BackupRestoreLocalListener mListener;
    public static final String TAG = BackupRestoreLocal.class.getSimpleName();

    public interface BackupRestoreLocalListener {
        public void onBackupFullFail();
        public void onBackupFullSuccess(String storageFullPath, String backupFileName);

        public void onRestoreFullFail();
        public void onRestoreFullSuccess();
        public void onRestoreMenuFail();
        public void onRestoreMenuSuccess();
    }

    public BackupRestoreLocal(Context context) {
        mContext = context;
        mBackupEncryption = new BackupRestoreEncryption(mContext);
        mHandler = new Handler();
    }

    public void addBackupRestoreLocalListener(BackupRestoreLocalListener listener) {
        mListener = listener;
    }

    /**
     * synchronized only guards starting the thread; two backups can still run at once, each
     * keeping its own file name.
     */
    public synchronized void doBackupFromLocal(final String storageFullPath) {

        Thread bgThread = new Thread(){
            @Override
            public void run(){
                // The timestamp has minute resolution and is taken when the thread runs, not when
                // the method is called.
                String backupDate = new SimpleDateFormat("yyMMddHHmm").format(new Date(System.currentTimeMillis()));
                // Gives welnetia_backup_<menuVer>_<yyMMddHHmm>.zip, e.g.
                // welnetia_backup_12_2403051430.zip; the menu-only restore later parses this
                // four-part shape.
                final String backupFileName = "welnetia_backup_" + PrefManager.getMenuVer(mContext.getApplicationContext()) + "_" + backupDate + ".zip";
                // Writes the plain zip into storageFullPath; a false result skips encryption and
                // the preference update and sends only onBackupFullFail.
                boolean isbackupOK = FileHelper.exportAppData(mContext, storageFullPath, backupFileName, true);
                if(isbackupOK) {
                    BackupRestoreEncryption backupEncryption = new BackupRestoreEncryption(mContext.getApplicationContext());
                    // The name returned by the encryption step, not the zip name, is what is
                    // logged and handed to onBackupFullSuccess.
                    final String encryptedFileName = backupEncryption.doBackupEncryption(storageFullPath + "/" + backupFileName, "SEED_1", Constant.SEED_1);
                    // Runs only after export succeeded and encryption returned.
                    PrefManager.setMenuBackup(mContext.getApplicationContext());
                    DishManager.eventInfo(TAG, "Setting and Menu have been saved to local storage:" + encryptedFileName);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onBackupFullSuccess(storageFullPath, encryptedFileName);
                            }
                        }
                    });
                } else {
                    DishManager.eventError(TAG, "Setting and Menu have FAILED to save to local storage:" + backupFileName);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onBackupFullFail();
                            }
                        }
                    });
                }
            };
        };
        bgThread.start();
    }

    /**
     * deleteSource removes the encrypted file only after a successful import; on failure the
     * source is left in place and any decrypted copy is removed.
     */
    public synchronized void doRestoreFromLocal(final String storageFullPath, final String backupToRestore, final boolean deleteSource, final boolean isMenuOnly, final boolean isRecoverFromDamaged) {

        Thread bgThread = new Thread(){
            @Override
            public void run(){
                // Captured when the thread starts, before decryption and import; it becomes the
                // client last sync time only when a menu-only restore raises the menu version.
                long fileLastSyncTimeStamp = System.currentTimeMillis();
                final String backup = storageFullPath + "/" + backupToRestore;
                Log.d("backupfile restore",backup);
                // The decrypted path can be null, which the failure branch checks before cleanup;
                // it is passed to the import as is.
                String backup_decrypted = mBackupEncryption.doRestoreDecryption(backup);
                System.out.print("backup decryptedFile"+backup_decrypted);
                // isMenuOnly picks both the import mode and which success or failure callback
                // fires; isRecoverFromDamaged is only passed through.
                boolean isRestoreOK = FileHelper.importAppData(mContext, backup_decrypted, isMenuOnly, true, isRecoverFromDamaged);
                if(isRestoreOK) {
                    // The decrypted copy is removed once the import has finished.
                    mBackupEncryption.deleteDecryptedFile(backup, backup_decrypted);
                    if (deleteSource) {
                        com.peldetia.android.cafe.backupRestoreApp.helper.FileHelper.deleteFile(backup);
                    }
                    if (!isMenuOnly) {
                        DishManager.eventInfo(TAG, "Setting and Menu have been restored from backup.");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    mListener.onRestoreFullSuccess();
                                }
                            }
                        });
                    } else {
                        DishManager.eventInfo(TAG, "Menu has been restored from backup.");
                        // The shared DishManager instance is reset after the menu import and
                        // before the version bookkeeping.
                        DishManager.getInstance().reset(false, true, false);
                        String[] backupToRestoreInfo = backupToRestore.split("_");
                        long lastSyncTime = -1;
                        int existingVersion = PrefManager.getMenuVer(mContext);
                        // Only a name shaped like welnetia_backup_<ver>_<date>.zip splits into
                        // exactly 4 parts; any other name just bumps the current menu version by
                        // one.
                        if (backupToRestore.startsWith("welnetia_backup_") && backupToRestoreInfo.length == 4) {
                            try {
                                // Example: "x_backup_12_2403051430.zip" gives part 2 as "12". With
                                // a stored version of 10, the version becomes 12 and the last sync
                                // time is set to the restore start; with a stored 15, the version
                                // stays 15 and the sync time is left alone. A non-numeric part
                                // throws, is swallowed, and leaves both unchanged.
                                int backupVersion = Integer.parseInt(backupToRestoreInfo[2]);
                                if (backupVersion > existingVersion) {
                                    existingVersion = backupVersion;
                                } else {
                                    fileLastSyncTimeStamp = -1;
                                }
                                lastSyncTime = fileLastSyncTimeStamp;
                            } catch (Exception e) {
                            }
                        }else{
                            // Example: a stored version of 7 becomes 8; the last sync time is not
                            // written.
                            existingVersion++;
                        }
                        PrefManager.setMenuVer(mContext, existingVersion);
                        // Only a positive value is stored, so the -1 from an older or equal
                        // backup, a parse failure or an unrecognised name keeps the previous sync
                        // time.
                        if (lastSyncTime > 0) {
                            PrefManager.setClientLastSyncTime(mContext, lastSyncTime);
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    mListener.onRestoreMenuSuccess();
                                }
                            }
                        });
                    }
                } else {
                    // Decryption may have failed and returned null, leaving nothing to delete; the
                    // encrypted source is kept whatever deleteSource says.
                    if (backup_decrypted != null) {
                        mBackupEncryption.deleteDecryptedFile(backup, backup_decrypted);
                    }
                    DishManager.eventError(TAG, "Has failed to restore from:" + storageFullPath + "/" + backupToRestore);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // isMenuOnly was captured when the thread was created, so the failure
                            // callback matches the restore kind that was requested.
                            if (isMenuOnly) {
                                if (mListener != null) {
                                    mListener.onRestoreMenuFail();
                                }
                            } else {
                                if (mListener != null) {
                                    mListener.onRestoreFullFail();
                                }
                            }
                        }
                    });
                }
            };
        };
        bgThread.start();
    }
}
