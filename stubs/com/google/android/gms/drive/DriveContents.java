// Stand-in for the Google Drive Android API DriveContents (not served here): only the members
// this app calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.InputStream;
import java.io.OutputStream;

public interface DriveContents {

    OutputStream getOutputStream();

    InputStream getInputStream();

    void discard(GoogleApiClient apiClient);
}
