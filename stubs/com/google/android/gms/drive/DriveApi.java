// Stand-in for the Google Drive Android API DriveApi (not served here): only the members this app
// calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DriveApi {

    PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient);

    DriveFolder getAppFolder(GoogleApiClient apiClient);

    DriveFolder getRootFolder(GoogleApiClient apiClient);

    interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }
}
