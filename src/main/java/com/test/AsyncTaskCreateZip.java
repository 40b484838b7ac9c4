/*
 * Packs the app's data directory into a new zip file inside the directory passed as srcPath,
 * behind a non-cancelable progress dialog. doInBackground names the file, exportAppDataToZip does
 * the zipping and turns any exception into false, and onPostExecute dismisses the dialog and shows
 * a toast only on success.
 */
package com.test;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.welnetia.sdk.helper.FileHelper;
import com.welnetia.sdk.helper.ZipLib;

import java.io.File;

 public class AsyncTaskCreateZip extends AsyncTask<Void, String, String> {
    private static final String TAG = AsyncTaskCreateZip.class.getName();

    ProgressDialog progressDialog = null;
    Activity activity;
    /**
     * Destination folder for the zip, not the data being zipped; the source is always
     * FileHelper.getAppPath.
     */
    String srcPath;
    public AsyncTaskCreateZip(Activity activity, String srcPath) {
        this.activity = activity;
        this.srcPath = srcPath;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        // The millisecond timestamp gives each run a distinct file name, so repeated runs do not
        // reuse a name.
        final  String backupFilename = "welnetia_backup_zip_" + System.currentTimeMillis() + ".zip";
        boolean success = exportAppDataToZip(activity, srcPath, backupFilename, true);
        if (success) {
            return null;
        } else return "Faild";
    }

    private boolean exportAppDataToZip(Context context, String downloadDir,
                                       String filename, boolean replace) {
        try {
            ZipLib.zipDirectory(FileHelper.getAppPath(context),
                    new File(downloadDir + "/" + filename),
                    replace);
            Log.d(TAG, "exportAppDataToZip successfully:" + downloadDir + "/"+filename);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "exportAppDataToZip has failed:" + downloadDir + "/"+filename);
            Log.e(TAG, "exportAppDataToZip:" + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(String status) {
        super.onPostExecute(status);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // A failed zip shows no toast; the failure is visible only in the log.
        if (status == null) {
            Toast.makeText(activity, "Successfully ziped all data ", Toast.LENGTH_SHORT).show();
        }
    }
}
