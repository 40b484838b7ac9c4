// Stand-in for the Google Drive Android API (com.google.android.gms.drive, not served here):
// only the members this app calls. There is no Drive service here: a GoogleApiClient built with
// Drive.API fails to connect with API_UNAVAILABLE, and calls that need the service answer with a
// failed Status (see DriveUnavailable).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Api<Api.ApiOptions.NoOptions> API = DriveUnavailable.api();

    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    public static final DriveApi DriveApi = new DriveUnavailable.ServiceApi();

    private Drive() {
    }
}
