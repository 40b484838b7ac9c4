/*
 * Forwards runtime-permission calls for framework android.app.Fragment instances to
 * FragmentCompat.
 */
package com.welnetia.member.app.permissions.v13;

import android.app.Fragment;
import android.support.v13.app.FragmentCompat;

public final class V13Access {

    V13Access() {}


    /**
     * Returns true at the first permission that needs a rationale; an empty array returns false.
     */
    public boolean shouldShowRequestPermissionRationale(final Fragment fragment, final String... permissions) {
        for (String permission : permissions) {
            if (FragmentCompat.shouldShowRequestPermissionRationale(fragment, permission)) {
                return true;
            }
        }
        return false;
    }

    public void requestPermissions(final Fragment fragment, final String[] permissions, final int requestCode) {
        FragmentCompat.requestPermissions(fragment, permissions, requestCode);
    }

}
