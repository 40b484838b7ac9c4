package com.peldetia.android.cafe.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for a set of runtime permissions on behalf of an activity and handles the answer. A
 * permission refused before is explained first; one refused for good leads to the app's system
 * settings. The caller passes its onRequestPermissionsResult through here with the same set.
 */
public class PermissionsDispatcher {

    /**
     * An activity that asks for its permissions when it is created (see ActivityManager).
     */
    public interface IPermissionChecker {
        void askPermissions();
    }

    public static final int REQUEST_PERMISSIONS = 41;

    /**
     * Storage access needs a runtime grant only below Android 13, and writing only below 11.
     */
    public static final String[] PERMISSIONS_STORAGE = storagePermissions();

    /**
     * Taking or picking an image: the camera plus the storage set.
     */
    public static final String[] PERMISSIONS_CAMERA = withStorage(Manifest.permission.CAMERA);

    private final Activity activity;

    public PermissionsDispatcher(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing when everything is granted; otherwise asks, explaining first when the system
     * says so. The answer arrives in the activity's onRequestPermissionsResult.
     */
    public void showPermissionsCheck(final Activity target, final String[] permissions) {
        final String[] missing = missingPermissions(target, permissions);
        if (missing.length == 0) {
            return;
        }
        if (PermissionUtils.shouldShowRequestPermissionRationale(target, missing)) {
            showRationaleDialog(target, new PermissionRequest() {
                @Override
                public void proceed() {
                    proceed(missing);
                }

                @Override
                public void proceed(String... permissions) {
                    request(target, permissions);
                }

                @Override
                public void cancel() {
                }
            });
        } else {
            request(target, missing);
        }
    }

    /**
     * Returns true when the request of this dispatcher was granted in full. A refusal shows a
     * short notice, or the way to the system settings when the user chose not to be asked again.
     */
    public boolean onRequestPermissionsResult(Activity target, int requestCode, int[] grantResults, String[] permissions) {
        if (requestCode != REQUEST_PERMISSIONS) {
            return false;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
            return true;
        }
        // An empty result is an interrupted request, not a refusal.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        String[] missing = missingPermissions(target, permissions);
        if (missing.length > 0 && !PermissionUtils.shouldShowRequestPermissionRationale(target, missing)) {
            showSettingsDialog(target);
        } else {
            Toast.makeText(target, "Permission denied, this feature is not available.", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    private void request(Activity target, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            target.requestPermissions(permissions, REQUEST_PERMISSIONS);
        }
    }

    private static String[] missingPermissions(Activity target, String[] permissions) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (!PermissionUtils.hasSelfPermissions(target, permission)) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[missing.size()]);
    }

    private void showRationaleDialog(Activity target, final PermissionRequest request) {
        new AlertDialog.Builder(target)
                .setTitle("Permission required")
                .setMessage("This app needs the permission to use this feature.")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .show();
    }

    private void showSettingsDialog(final Activity target) {
        new AlertDialog.Builder(target)
                .setTitle("Permission required")
                .setMessage("This app needs the permission to use this feature. You can grant it in the app settings.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", target.getPackageName(), null));
                        target.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static String[] storagePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[0];
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    private static String[] withStorage(String permission) {
        List<String> list = new ArrayList<String>();
        list.add(permission);
        list.addAll(Arrays.asList(storagePermissions()));
        return list.toArray(new String[list.size()]);
    }
}
