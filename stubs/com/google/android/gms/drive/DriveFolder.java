// Stand-in for the Google Drive Android API DriveFolder (not served here): only the members this
// app calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.query.Query;

public interface DriveFolder extends DriveResource {

    PendingResult<DriveFileResult> createFile(GoogleApiClient apiClient, MetadataChangeSet changeSet,
            DriveContents driveContents);

    PendingResult<DriveFolderResult> createFolder(GoogleApiClient apiClient, MetadataChangeSet changeSet);

    PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient apiClient, Query query);

    interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }

    interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }
}
