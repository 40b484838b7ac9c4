// Stand-in for the Google Drive Android API (com.google.android.gms.drive, not served here):
// only the members this app calls. There is no Drive service here: a GoogleApiClient built with
// Drive.API connects at once, and the app folder is a local folder (see DriveLocal).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Api<Api.ApiOptions.NoOptions> API = DriveLocal.api();

    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    public static final DriveApi DriveApi = new DriveLocal.ServiceApi();

    private Drive() {
    }
}
