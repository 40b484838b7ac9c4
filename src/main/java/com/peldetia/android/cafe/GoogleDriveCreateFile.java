/*
 * Uploads a local file into the app folder of the user's Google Drive as a background task and
 * returns the new file's encoded DriveId, or null on failure. The constructor fetches the
 * notification manager from DishManager and posts an upload start. doInBackground then takes the
 * local path, title and MIME type, creates empty Drive contents, and copies the file into them
 * chunk by chunk while printProgress reports each step to the notification manager. Finally it
 * creates a starred file from those contents. Each error path shows a message, posts an upload
 * error notification and returns null, except a missing local file, which returns null silently.
 */
package com.peldetia.android.cafe;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.peldetia.android.cafe.backupRestoreApp.helper.MessageHelper;
import com.welnetia.sdk.AbstractNotiManager;
import com.welnetia.sdk.DishManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class GoogleDriveCreateFile extends AsyncTask<String, String, String> {
    Context mContext;
    GoogleApiClient mGoogleApiClient;
    String driveIdStr;
    AbstractNotiManager notiManager;
    String filedownloadedSize;
    String filetotalsize;

    /**
     * Binary size steps used by bytes2String, each 1024 times the previous one.
     */
    public static final double SPACE_KB = 1024;
    public static final double SPACE_MB = 1024 * SPACE_KB;
    public static final double SPACE_GB = 1024 * SPACE_MB;
    public static final double SPACE_TB = 1024 * SPACE_GB;

    public GoogleDriveCreateFile(Context mContext, GoogleApiClient mGoogleApiClient) {
        this.mContext = mContext;
        this.mGoogleApiClient = mGoogleApiClient;
        // A DishManager instance must exist at construction; a null notifier only disables the
        // upload notifications.
        notiManager = DishManager.getInstance().getNoti();
        if (notiManager != null)
            notiManager.uploadingNotificationStart("GoogleDrive");
    }

    @Override
    protected String doInBackground(String... params) {

        // Expects three parameters: local path, Drive title and MIME type; the title and MIME type
        // go into the metadata, while the description is set to the local file's name.
        String fileName = params[0];
        File file = new File(fileName);
        String fileTitle = params[1];
        String mimetype = params[2];
        if (file.exists()) {
            // await blocks until Drive answers, which this class does inside doInBackground rather
            // than on the UI thread.
            DriveApi.DriveContentsResult result = Drive.DriveApi.newDriveContents(mGoogleApiClient).await();
            if (!result.getStatus().isSuccess()) {
                MessageHelper.showMessage(mContext, "Error while trying to create new file contents");
                if (notiManager != null)
                    notiManager.uploadNotificationError("GoogleDrive", "Error while trying to create new file contents");
                return null;
            }
            final DriveContents driveContents = result.getDriveContents();

            // Perform I/O off the UI thread.
            OutputStream oos = driveContents.getOutputStream();

            try {
                InputStream inputStream = new FileInputStream(file);
                byte[] buffer = new byte[8192];
                int bytesRead;
                long totalRead = 0;
                long fileSize = file.length();
                // Copies in 8 KB chunks until read returns -1 at end of file; an empty file skips
                // the loop, so printProgress never divides by a zero size, and an empty Drive file
                // is still created.
                while ((bytesRead = inputStream.read(buffer)) > 0)
                {
                    oos.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;
                    printProgress(totalRead, fileSize);
                }

                inputStream.close();
                oos.flush();
                oos.close();
            } catch (IOException e) {
                if (notiManager != null)
                    notiManager.uploadNotificationError("GoogleDrive", "IOException: " + e.getMessage());
                MessageHelper.showMessage(mContext, "IOException: " + e.getMessage());
                return null;
            }

            // create a file in the app folder
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(fileTitle)
                    .setDescription(file.getName())
                    .setMimeType(mimetype)
                    .setStarred(true)
                    .build();
            // The contents filled above are committed as the new file's body in the app folder,
            // again blocking until the result arrives.
            DriveFolder.DriveFileResult fileResult = Drive.DriveApi.getAppFolder(mGoogleApiClient)
                    .createFile(mGoogleApiClient, changeSet, driveContents)
                    .await();
            if (!fileResult.getStatus().isSuccess()) {
                DishManager.eventError("GoogleDrive", "Error while trying to create the file:" + fileResult.getStatus().getStatusMessage());
                MessageHelper.showMessage(mContext, "Error while trying to create the file");
                if (notiManager != null)
                    notiManager.uploadNotificationError("GoogleDrive", "Error create file:" + fileResult.getStatus().getStatusMessage());
                return null;

            } else {
                // On success the progress notification is set to 100 of 100 and the encoded
                // DriveId string becomes the task result.
                driveIdStr = fileResult.getDriveFile().getDriveId().encodeToString();
                Log.d("=====drive background", "Created a file in App Folder: "
                        + fileResult.getDriveFile().getDriveId());
                if (notiManager != null)
                    notiManager.uploadNotificationProgress("GoogleDrive", 100, 100);
                return driveIdStr;
            }

        }
        return null;
    }

    private void printProgress(long totalRead, long fileSize)
    {
        long downloadedSize = totalRead;
        long totalSize = fileSize;

        // convert byte counts to readable KB, MB ...
        this.filedownloadedSize = bytes2String(downloadedSize);
        this.filetotalsize = bytes2String(totalSize);
        // The formatted sizes above are overwritten on every chunk. The percentage is computed in
        // long arithmetic before narrowing: 4096 bytes of 10000 gives 409600 / 10000 = 40.
        publishProgress("" + (int) (100L * downloadedSize / totalSize));
        System.out.printf("Uploaded %12d / %12d bytes (%5.2f%%)\n", totalRead, fileSize, ((double) totalRead / fileSize * 100.0));
        if (notiManager != null)
            notiManager.uploadNotificationProgress("GoogleDrive", totalRead, fileSize);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    private String bytes2String(long sizeInBytes) {

        NumberFormat nf = new DecimalFormat();
        nf.setMaximumFractionDigits(2);
        try {
            // Picks the largest unit the size reaches and keeps at most two decimals: 1536 bytes
            // is below SPACE_MB, so it prints 1536 / 1024 = 1.5 KB; anything of 1024 GB or more is
            // shown in TB.
            if( sizeInBytes < SPACE_KB ) {
                return nf.format( sizeInBytes ) + " Byte(s)";
            } else if( sizeInBytes < SPACE_MB ) {
                return nf.format( sizeInBytes/SPACE_KB ) + " KB";
            } else if( sizeInBytes < SPACE_GB ) {
                return nf.format( sizeInBytes/SPACE_MB ) + " MB";
            } else if( sizeInBytes < SPACE_TB ) {
                return nf.format( sizeInBytes/SPACE_GB ) + " GB";
            } else {
                return nf.format( sizeInBytes/SPACE_TB ) + " TB";
            }
        } catch( Exception e) {
            return sizeInBytes + " Byte(s)";
        }

    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

    }
}
