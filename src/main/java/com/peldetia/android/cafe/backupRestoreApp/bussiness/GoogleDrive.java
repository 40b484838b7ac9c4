/*
 * Wraps a GoogleApiClient for Drive with app-folder scope and exposes blocking file and folder
 * operations on it. connect() starts an asynchronous connection whose outcome reaches onConnected
 * or onConnectionFailed and is forwarded to a single listener. When the failure can be resolved, a
 * resolution activity is launched with RESOLVE_CONNECTION_REQUEST_CODE, and its result must be
 * handed back through onActivityResult, which reconnects. Create methods return the new item's
 * DriveId encoded as a string, which getFile, deleteFile and createChildFolder decode; most
 * failures yield null rather than an exception. Searches return frozen metadata copies from the
 * app folder.
 */
package com.peldetia.android.cafe.backupRestoreApp.bussiness;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.peldetia.android.cafe.GoogleDriveCreateFile;
import com.peldetia.android.cafe.backupRestoreApp.helper.MessageHelper;
import com.peldetia.android.cafe.updateApp.tracking.Logging;
import com.welnetia.sdk.DishManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class GoogleDrive implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private Context mContext;
    Drive drive;
    /**
     * Built once in init() and shared by every operation; the await-based calls need it connected
     * first.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Passed to startResolutionForResult; the hosting Activity must forward results with this code
     * to onActivityResult, or the connection never resumes.
     */
    public static final int RESOLVE_CONNECTION_REQUEST_CODE = 111;
    public static final String TAG = GoogleDrive.class.getSimpleName();
    /**
     * One listener, replaced by each add call and null-checked before every callback.
     */
    private GoogleDriveListener mListener;

    public interface GoogleDriveListener {
        public void onConnected(Bundle connectionHint);
        public void onNewLoginChooser();
        public void onConnectFailed();
    }

    public GoogleDrive(Context context) {
        mContext = context;
        // The client is built immediately, but no connection starts until connect() is called.
        init();
    }

    public void addGoogleDriveListener(GoogleDriveListener listener) {
        mListener = listener;
    }

    /**
     * Registers this object for both connection callbacks and failures. If building throws, only
     * an error event is logged and the client stays null.
     */
    private void init() {
        try {
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }catch(Exception e) {
            DishManager.eventError(TAG, "Encountered " + e.getClass().toString() + ":" + e.getMessage());
        }
    }

    /**
     * Returns true only when the client is already connected. Otherwise it starts connecting and
     * returns false, and the outcome arrives later through onConnected or onConnectionFailed.
     */
    public boolean connect() {
        if (!mGoogleApiClient.isConnected()) {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.connect();
            }
            return false;
        }
        return true;
    }

    public void disConnect() {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
            }
    }


    /**
     * Creates Text file in existing Google Drive Folder.
     * @param title - Name of file including extension ( sample.txt)
     * @param mimeType - MIME Type of File ( text/plain, text/html, image/jpeg )
     * @param filecontent - Text Content for file (String)
     * @return Resource id of the created file, or null on failure
     */

    public String createAppFile(String title, String mimeType, String filecontent){

        String resourceId=null;

        try {
            // get() blocks the caller until GoogleDriveCreateFile finishes; interruption or an
            // exception inside the task leaves the result null.
            resourceId=new GoogleDriveCreateFile(mContext,mGoogleApiClient).execute(title, mimeType, filecontent).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return resourceId;
    }



    /**
     * Uploads the bytes as a new starred file in the app folder and returns its encoded DriveId.
     * Null bytes return null without any Drive call.
     */
    public String createAppFile(byte[] bytes, String title){


            if (bytes != null) {

                // create new contents resource
                DriveApi.DriveContentsResult driveContentsResult = Drive.DriveApi
                        .newDriveContents(mGoogleApiClient).await();

                // The preceding await() blocks the calling thread until Drive replies, as does
                // every await() in this class.
                if (!driveContentsResult.getStatus().isSuccess()) {
                    MessageHelper.showMessage(mContext, "Error while trying to create new file contents");
                    return null;
                }
                DriveContents driveContents = driveContentsResult.getDriveContents();

                // The whole array is written and the stream closed before createFile commits the
                // contents.
                OutputStream outputStream = driveContents.getOutputStream();
                try {
                    // A write failure is logged and no file is created.
                    outputStream.write(bytes);
                    outputStream.close();
                } catch (IOException e1) {

                    Logging.writeErrorLog(TAG, e1.getMessage());
                    // Releases the unused contents so no file is created from them.
                    driveContents.discard(mGoogleApiClient);
                    return null;
                }

                // The title is what searchApp matches on later.
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle(title)
                        .setStarred(true).build();

                // create a file in the app folder
                DriveFolder.DriveFileResult driveFileResult = Drive.DriveApi.getAppFolder(mGoogleApiClient)
                        .createFile(mGoogleApiClient, changeSet, driveContents)
                        .await();
                if (!driveFileResult.getStatus().isSuccess()) {
                    MessageHelper.showMessage(mContext, "Error while trying to create the file");
                    return null;
                }

                // This encoded string is the handle that getFile and deleteFile decode.
                String mDriveId = driveFileResult.getDriveFile().getDriveId().encodeToString();
                Logging.writeLog(TAG,
                        "Created a file in App Folder: " + driveFileResult.getDriveFile().getDriveId());
                return mDriveId;

            }
            return null;

    }


    /**
     * Creates the folder inside the hidden app folder; a null or empty name returns null without
     * calling Drive.
     */
    public String createAppFolder(String folderName){

        if (!TextUtils.isEmpty(folderName)) {

            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(folderName).build();

            // create a folder on AppFolder
            DriveFolder.DriveFolderResult driveFolderResult = Drive.DriveApi.getAppFolder(mGoogleApiClient)
                    .createFolder(mGoogleApiClient, changeSet).await();
            if (!driveFolderResult.getStatus().isSuccess()) {
                MessageHelper.showMessage(mContext, "Error while trying to create the folder");
                return null;
            }

            String mDriveId=driveFolderResult.getDriveFolder().getDriveId().encodeToString();
            Logging.writeLog(TAG,
                    "Created a folder: " + driveFolderResult.getDriveFolder().getDriveId());

            return mDriveId;
        }
        return null;
    }
    /**
     * Unlike createAppFolder, this creates the folder in the root of the user's Drive; a null or
     * empty name returns null.
     */
    public String createFolder(String folderName) {

        if (!TextUtils.isEmpty(folderName)) {

            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(folderName).build();

            // create a folder on Root
            DriveFolder.DriveFolderResult driveFolderResult = Drive.DriveApi.getRootFolder(mGoogleApiClient)
                    .createFolder(mGoogleApiClient, changeSet).await();
            if (!driveFolderResult.getStatus().isSuccess()) {
                MessageHelper.showMessage(mContext, "Error while trying to create the folder");
                return null;
            }

            String mDriveId=driveFolderResult.getDriveFolder().getDriveId().encodeToString();
            Logging.writeLog(TAG,
                    "Created a folder: " + driveFolderResult.getDriveFolder().getDriveId());

            return mDriveId;
        }
            return null;
    }

    /**
     * Create a folder in an existing folder on Google Drive
     *
     * @param folderName       - Folder name
     * @param existingFolderId - Parent folder resource id
     * @return - Resource id of created folder
     */
    public String createChildFolder(String folderName, String existingFolderId) {

        // Both strings must be non-empty. The parent id must be a string from encodeToString, such
        // as the one returned by createFolder.
        if (!TextUtils.isEmpty(existingFolderId) && !TextUtils.isEmpty(folderName)) {

            DriveFolder parentDriveFolder = DriveId.decodeFromString(existingFolderId).asDriveFolder();

            // create new folder
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(folderName).build();

            // create a folder in the parent folder
            DriveFolder.DriveFolderResult driveFolderResult = parentDriveFolder
                    .createFolder(mGoogleApiClient, changeSet).await();
            if (!driveFolderResult.getStatus().isSuccess()) {
                MessageHelper.showMessage(mContext, "Error while trying to create the folder");
                return null;
            }

            String mDriveId=driveFolderResult.getDriveFolder().getDriveId().encodeToString();
            Logging.writeLog(TAG,"Created a folder: " + driveFolderResult.getDriveFolder().getDriveId());

            return mDriveId;
        }
            return null;
    }


    /**
     * Best effort with no result for the caller: a null id does nothing, a failed status is
     * logged, and any exception, such as one from a malformed id, is printed and swallowed.
     */
    public void deleteFile(String driveID){

        if(driveID != null){

            try {
                DriveResource resource = DriveId.decodeFromString(driveID).asDriveResource();
                Status status = resource.delete(mGoogleApiClient).await();
                if (!status.isSuccess()) {
                    Logging.writeErrorLog(TAG, "Unable to delete app data.");
                }else{
                    Logging.writeLog(TAG, "File deleted.");
                    Log.d("delete","File deleted.");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole file into memory. It returns null for a null id, a failed open, a read error
     * or any other exception.
     */
    public byte[] getFile(String driveID){

        byte[] fileBytes = null;
        if(driveID != null){

            try {
                DriveFile file = DriveId.decodeFromString(driveID).asDriveFile();
                DriveApi.DriveContentsResult driveContentsResult = file.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null).await();

                if (!driveContentsResult.getStatus().isSuccess()) {
                    return null;
                }

                DriveContents driveContents = driveContentsResult.getDriveContents();
                InputStream is = driveContents.getInputStream();
                // Example: a 2500-byte file is read as chunks of 1024, 1024 and 452 bytes, and the
                // next read returns -1, which ends the loop.
                final byte[] buffer = new byte[1024];
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int bytesRead;

                try {
                    while ((bytesRead = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, bytesRead);
                    }

                    fileBytes = (baos.toByteArray());
                    // The contents were opened read-only, so they are discarded rather than
                    // committed.
                    driveContents.discard(mGoogleApiClient);


                } catch (IOException ioe) {
                    driveContents.discard(mGoogleApiClient);
                    ioe.printStackTrace();
                    return null;
                }
            }catch (Exception e){
                fileBytes = null;
                e.printStackTrace();
            }
        }

        return fileBytes;
    }

    /**
     * Lists direct children of the app folder. It returns null on a failed status or exception,
     * and an empty list when nothing matches.
     */
    public ArrayList<Metadata> searchApp(String fileName) {

        ArrayList<Metadata> metadatas=null;
        try {

            Query query;

            // A null or empty name builds a query with no filter, so every child of the app folder
            // is returned; otherwise the title must match exactly.
            if (!TextUtils.isEmpty(fileName)) {
                query = new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.TITLE, fileName))
                        .build();
            } else {
                query = new Query.Builder()
                        .build();
            }

            DriveApi.MetadataBufferResult metadataBufferResult = Drive.DriveApi.getAppFolder(mGoogleApiClient)
                    .queryChildren(mGoogleApiClient, query).await();
            if (!metadataBufferResult.getStatus().isSuccess()) {
                Logging.writeErrorLog(TAG, "Problem while retrieving files");
                metadatas=null;
            }else {

                if (metadataBufferResult.getMetadataBuffer() != null) {

                    metadatas = new ArrayList<>();
                    // Each Metadata is frozen so it stays readable for the caller after the
                    // metadata buffer is released.
                    for (int v = 0; v < metadataBufferResult.getMetadataBuffer().getCount(); v++) {
                        if (metadataBufferResult.getMetadataBuffer().get(v) != null){
                            metadatas.add(metadataBufferResult.getMetadataBuffer().get(v).freeze());
                        }
                    }
                    // Released only after every entry has been frozen into the list.
                    metadataBufferResult.getMetadataBuffer().release();
                }
            }
        }catch(Exception e){
            metadatas=null;
            e.printStackTrace();
        }

        return metadatas;
    }

    /**
     * Same listing and return rules as searchApp, filtered on an exact MIME type instead of the
     * title.
     */
    public ArrayList<Metadata> searchAppByMineType(String mimeType){

        ArrayList<Metadata> metadatas=null;
        try {
            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.MIME_TYPE, mimeType))
                    .build();

            DriveApi.MetadataBufferResult metadataBufferResult = Drive.DriveApi.getAppFolder(mGoogleApiClient)
                    .queryChildren(mGoogleApiClient, query).await();

            if (!metadataBufferResult.getStatus().isSuccess()) {
                Logging.writeErrorLog(TAG, "Problem while retrieving files");
                metadatas=null;
            }else {

                if (metadataBufferResult.getMetadataBuffer() != null) {

                    metadatas = new ArrayList<>();
                    for (int v = 0; v < metadataBufferResult.getMetadataBuffer().getCount(); v++) {
                        if(metadataBufferResult.getMetadataBuffer().get(v) != null){
                            metadatas.add(metadataBufferResult.getMetadataBuffer().get(v).freeze());
                        }
                    }
                    metadataBufferResult.getMetadataBuffer().release();
                }
            }
        }catch(Exception e){
            metadatas=null;
            e.printStackTrace();
        }
        return metadatas;
    }


    /**
     * Forwards the connection hint unchanged to the listener.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Logging.writeLog(TAG, "Successfully connect to Google Drive");
        Log.d("Drive Connection","Successfully connect to Google Drive");

        if (mListener != null) {
            mListener.onConnected(bundle);
        }
    }

    /**
     * Suspension is only logged; the listener is not told.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Logging.writeLog(TAG, "Connection to Google Drive has been suspended");
    }


    /**
     * Both branches end in either a resolution attempt or onConnectFailed. onNewLoginChooser fires
     * first whenever a resolution exists, even if it cannot be launched.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // Called whenever the API client fails to connect.
        if (connectionResult.hasResolution()) {
            try {
                if (mListener != null) {
                    mListener.onNewLoginChooser();
                }
                // A resolution can be launched only from an Activity context; any other context
                // reports onConnectFailed instead.
                if (mContext instanceof Activity) {
                    connectionResult.startResolutionForResult((Activity) mContext, RESOLVE_CONNECTION_REQUEST_CODE);
                } else if (mListener != null) {
                    mListener.onConnectFailed();
                }

            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onConnectFailed();
                }
            }

        }else {
            // show the localized error dialog.
            try {
                // The error dialog needs an Activity, but the listener gets onConnectFailed in
                // either case.
                if (mContext instanceof Activity) {
                    GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), (Activity) mContext, 0).show();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            if (mListener != null) {
                mListener.onConnectFailed();
            }
        }
    }


    /**
     * Ignores other request codes. RESULT_OK reconnects, so the outcome arrives again through
     * onConnected or onConnectionFailed; any other result reports onConnectFailed.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == RESOLVE_CONNECTION_REQUEST_CODE) {
            Log.d("result code drive", String.valueOf(resultCode));
            if (resultCode == Activity.RESULT_OK) {
                mGoogleApiClient.connect();
            } else {
                if (mListener != null) {
                    mListener.onConnectFailed();
                }
            }
        }


    }
}
