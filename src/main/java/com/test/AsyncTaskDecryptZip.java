/*
 * Runs BackupRestoreEncryption.doRestoreDecryption on a user-supplied file path in the background,
 * wrapped by a non-cancelable progress dialog shown in onPreExecute and dismissed in
 * onPostExecute.
 */
package com.test;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.welnetia.sdk.helper.BackupRestoreEncryption;

/**
 * Decrypts the given backup file in the background; a null result from doRestoreDecryption counts
 * as failure, and so does the path coming back unchanged, which means nothing was decrypted.
 */
public class AsyncTaskDecryptZip extends AsyncTask<Void, String, String> {
    private static final String TAG = AsyncTaskDecryptZip.class.getName();

    ProgressDialog progressDialog = null;
    Activity activity;
    BackupRestoreEncryption backupRestoreEncryption;
    String path;
    public AsyncTaskDecryptZip(Activity activity, String path) {
        this.activity = activity;
        this.path = path;
        // Built in the constructor with the activity as its context, so doInBackground only calls
        // into an existing helper.
        backupRestoreEncryption = new BackupRestoreEncryption(activity);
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
        String strPath = backupRestoreEncryption.doRestoreDecryption(path);
        // String.valueOf keeps the log line printable when the result is null.
        Log.e("===zip ", String.valueOf(strPath));
        if (strPath != null && !strPath.equals(path)) {
            return null;
        } else return "Failed";
    }

    @Override
    protected void onPostExecute(String status) {
        super.onPostExecute(status);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Only success is announced; a failed decryption closes the dialog with no message.
        if (status == null) {
            Toast.makeText(activity, "Successfully decrypted from encrypted zip file ", Toast.LENGTH_SHORT).show();
        }
    }
}
