/*
 * Copies a file or a whole directory tree on a background thread while a non-cancelable progress
 * dialog shows a percentage. doInBackground counts the top-level entries of the source, then
 * copyFileOrDirectory walks the tree recursively and hands each regular file to copyFile. Errors
 * never stop the walk; they only set the shared copyFailed flag, which becomes the task's result
 * and picks the toast in onPostExecute. onPreExecute must run before onPostExecute, because
 * onPostExecute dereferences the dialog that onPreExecute creates.
 */
package com.test;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class AsyncTaskCopyFiles extends AsyncTask<Void, String, String> {

    ProgressDialog progressDialog = null;
    Activity activity;
    String srcPath;
    String destinationPath;
    /**
     * currentFile is post-incremented once in doInBackground, so the top-level call always starts
     * with progress 0.
     */
    int minProgress = 1, currentFile = 0;
    /**
     * Number of entries directly inside the source directory, and the divisor for every published
     * percentage.
     */
    int countOfFiles;
    /**
     * Set by any caught failure in either copy method and never cleared, so one failed file marks
     * the whole run as failed.
     */
    boolean copyFailed = false;

    public AsyncTaskCopyFiles(Activity activity, String srcPath, String destinationPath) {
        this.activity = activity;
        this.srcPath = srcPath;
        this.destinationPath = destinationPath;
    }

    public void copyFileOrDirectory(String srcPath, String destinationPath, int progress) {
        try {
            File src = new File(srcPath);
            // The source's own name is appended, so copying directory A into B produces B/A rather
            // than merging A's contents into B.
            File dest = new File(destinationPath, src.getName());

            if (src.isDirectory()) {
                // Scaled by 100 before the integer division, so with 4 top-level entries and
                // progress 2 this publishes "50 ".
                int percentDone = progress * 100 / countOfFiles;
                publishProgress((percentDone + " "));
                // Throws a NullPointerException if the directory cannot be listed; the catch below
                // records the failure and skips this subtree.
                String files[] = src.list();

                // Each child gets the parent's progress value plus its index, so at the top level
                // the third entry publishes 2 * 100 / countOfFiles. No directory is created here;
                // folders appear only as parents of copied files, so empty directories produce
                // nothing.
                for (String file : files) {
                    String srcfile = new File(src, file).getPath();
                    copyFileOrDirectory(srcfile, dest.getPath(), progress);
                    progress++;
                }
            } else {
                copyFile(src, dest);
            }
        } catch (Exception e) {
            copyFailed = true;
            e.printStackTrace();
        }
    }

    public void copyFile(File src, File dst) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            // Creating missing parent folders is how the recursive walk rebuilds the directory
            // structure under the destination.
            if (!dst.getParentFile().exists()) {
                dst.getParentFile().mkdirs();
            }
            if (!dst.exists()) {
                dst.createNewFile();
            }
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } catch (FileNotFoundException e) {
            copyFailed = true;
            e.printStackTrace();
        } catch (IOException e) {
            copyFailed = true;
            e.printStackTrace();
        } finally {
            // Each channel is closed in its own try, so a failing close on the input still lets
            // the output be closed; close errors do not set copyFailed.
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        // For an empty source directory this is 0, and the division in copyFileOrDirectory then
        // throws and is caught, so the run reports failure.
        countOfFiles = new File(srcPath).listFiles().length;
        copyFileOrDirectory(srcPath, destinationPath, currentFile++);
        return copyFailed ? "failed" : null;
    }

    @Override
    protected void onPostExecute(String status) {
        super.onPostExecute(status);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // doInBackground returns null only when every copy succeeded.
        if (status == null) {
            Toast.makeText(activity, "Success Copied all files to "+destinationPath, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Some files could not be copied to "+destinationPath, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (progressDialog != null) {
            progressDialog.setMessage("Copying " + values[0] + " % Done");
        }
    }
}
