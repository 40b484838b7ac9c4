/*
 * Wraps the support library's FragmentCompat helpers for platform Fragments: the rationale check
 * reports true if any one of the given permissions needs explaining, and the request call is
 * passed straight through.
 */
package com.peldetia.android.cafe.permissions.v13;

import android.app.Fragment;

import androidx.legacy.app.FragmentCompat;

public final class V13Access {
    V13Access() {
    }

    public boolean shouldShowRequestPermissionRationale(Fragment thiz, String... permissions) {
        // Stops at the first permission that needs a rationale; an empty array yields false.
        for (String p : permissions) {
            if (FragmentCompat.shouldShowRequestPermissionRationale(thiz, p)) {
                return true;
            }
        }
        return false;
    }

    public void requestPermissions(Fragment thiz, String[] permissions, int requestCode) {
        FragmentCompat.requestPermissions(thiz, permissions, requestCode);
    }
}
