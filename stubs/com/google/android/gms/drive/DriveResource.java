// Stand-in for the Google Drive Android API DriveResource (not served here): only the members
// this app calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface DriveResource {

    DriveId getDriveId();

    PendingResult<Status> delete(GoogleApiClient apiClient);
}
