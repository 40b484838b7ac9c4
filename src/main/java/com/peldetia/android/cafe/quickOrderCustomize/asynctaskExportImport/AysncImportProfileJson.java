/*
 * Imports one profile from a JSON file chosen as a FileItem and saves it with
 * Profile.saveProfileToProf, on a background thread behind a progress dialog that cannot be
 * cancelled. doInBackground reads the whole file as UTF-8, parses it with JSONObject and builds a
 * Profile from it. It returns null on success or an error message. onPostExecute dismisses the
 * dialog, shows a toast and calls the listener's success or failure method according to that
 * string.
 */
package com.peldetia.android.cafe.quickOrderCustomize.asynctaskExportImport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.peldetia.android.cafe.adapter.FileItem;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AysncImportProfileJson extends AsyncTask<FileItem,String,String> {

    static final String TAG="AsyncImportDishes";
    Activity activity;
    DishManager manager;
    OnCompleteListener onCompleteListener;

    private ProgressDialog dialog;
    public AysncImportProfileJson(Activity activity, OnCompleteListener onCompleteListener){
        this.activity=activity;
        this.onCompleteListener=onCompleteListener;
        manager=DishManager.getInstance();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is created before doInBackground runs, and onProgressUpdate relies on it
        // already existing.
        dialog = new ProgressDialog(activity);
        dialog.setMessage("Import Profile");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected String doInBackground(FileItem... params) {

        // Only the first FileItem is imported; the item supplies a name for the progress text and
        // a path for the file that is read.
        FileItem fileItem=params[0];

        publishProgress("Import profile from "+fileItem.getName()+"...");

        File file=new File(fileItem.getPath());

        File directory=new File(file.getParent());
        // A missing file skips the import and returns an error message.
        if(file.exists()){

            FileInputStream f=null;
            try {
                f= new FileInputStream(file);


                BufferedReader reader = new BufferedReader(new InputStreamReader(f, "UTF-8"));

                StringBuilder sb = new StringBuilder();
                String line = null;
                // readLine strips the line terminators and the lines are appended with no
                // separator, so the parser receives the file's content as a single line.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                String result=sb.toString();

                // Malformed JSON throws JSONException here, before any Profile is built or saved,
                // so a bad file leaves the stored profiles unchanged.
                JSONObject profileJSON=new JSONObject(result);

                // Saving is the last step, so a profile is stored only after reading and parsing
                // have both succeeded.
                Profile profile=new Profile(profileJSON);
                profile.saveProfileToProf(activity);
            } catch (UnsupportedEncodingException e) {
                // The stream is closed in the finally block on every path.
                return "Importing profile has encountered " + e.getClass().toString() + ":" + e.getMessage();

            } catch (FileNotFoundException e) {
                return "Importing profile has encountered " + e.getClass().toString() + ":" + e.getMessage();

            } catch (IOException e) {
                return "Importing profile has encountered " + e.getClass().toString() + ":" + e.getMessage();

            } catch (JSONException e) {
                // Every caught type gives the same message format, naming the exception class and
                // its message.
                return "Importing profile has encountered " + e.getClass().toString() + ":" + e.getMessage();

            } finally {
                if(f!=null){
                    try {
                        // A failure to close is ignored so that it cannot replace the result
                        // already returned.
                        f.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }

        }else{
            return "Importing profile failed, file not found: " + file.getPath();
        }

        // Null is the success result that onPostExecute tests for.
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        dialog.setMessage(values[0]);
    }

    @Override
    protected void onPostExecute(String errorMsg) {


        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Empty or null means success. The failure paths are a missing file or a caught
        // exception in doInBackground.
        if(!TextUtils.isEmpty(errorMsg)){
            showToast(errorMsg);


            if(onCompleteListener!=null)
                onCompleteListener.notifyFailure();
        }else{
            showToast("Import Profile Successfully");

            if(onCompleteListener!=null)

                onCompleteListener.notifySuccess();           }

        super.onPostExecute(errorMsg);
    }

    private void showToast(String msg) {
        Toast.makeText(activity,msg,Toast.LENGTH_LONG).show();
    }
}
