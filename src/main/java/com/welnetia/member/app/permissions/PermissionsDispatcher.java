package com.welnetia.member.app.permissions;

import android.app.Activity;

/**
 * The member app asks for permissions the same way as the cafe app, so it reuses the cafe
 * dispatcher, including its IPermissionChecker and PERMISSIONS_STORAGE set.
 */
public class PermissionsDispatcher extends com.peldetia.android.cafe.permissions.PermissionsDispatcher {

    public PermissionsDispatcher(Activity activity) {
        super(activity);
    }
}
