// Stand-in for the old support-v13 FragmentCompat (com.android.support:support-v13, not served
// here): only the members this app calls. Runtime permissions go to the framework Fragment from
// API 23; before that permissions are granted at install time, so the current grant state is
// reported back through onRequestPermissionsResult.
package android.support.v13.app;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class FragmentCompat {

    private FragmentCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            return fragment.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }

    public static void requestPermissions(final Fragment fragment, final String[] permissions, final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            fragment.requestPermissions(permissions, requestCode);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context context = fragment.getActivity();
                int[] results = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    results[i] = context != null
                            && context.getPackageManager().checkPermission(permissions[i], context.getPackageName())
                                == PackageManager.PERMISSION_GRANTED
                            ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                fragment.onRequestPermissionsResult(requestCode, permissions, results);
            }
        });
    }
}
