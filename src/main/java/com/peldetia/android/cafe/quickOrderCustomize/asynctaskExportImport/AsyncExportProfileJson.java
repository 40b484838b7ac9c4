/*
 * Exports one saved profile, picked by its position in the stored profile list, as a JSON file on
 * a background thread. onPreExecute shows a progress dialog that cannot be cancelled.
 * doInBackground reads the profile list, turns the chosen entry into JSON and writes it with
 * write. onPostExecute dismisses the dialog, shows a toast and tells the listener whether the
 * export worked. The background step returns null on success or an error message, and that string
 * alone decides which listener callback runs; an existing file at the target path is never
 * overwritten.
 */
package com.peldetia.android.cafe.quickOrderCustomize.asynctaskExportImport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.welnetia.sdk.asyncTask.OnCompleteListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.json.JSONObject;

public class AsyncExportProfileJson extends AsyncTask<File,String,String> {
    Activity activity;
    OnCompleteListener onCompleteListener;
    /**
     * Index into the list returned by Profile.getProfileListFromPreference; an index outside that
     * list makes List.get throw, and the catch-all in doInBackground turns that into an error
     * message.
     */
    private int currentClickedPosition;
    public AsyncExportProfileJson(Activity activity,int currentClickedPosition,OnCompleteListener onCompleteListener){
        this.activity=activity;
        this.currentClickedPosition=currentClickedPosition;
        this.onCompleteListener=onCompleteListener;
    }
    static final String TAG="AsyncExportProfileJson";
    private ProgressDialog dialog;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is created here, before doInBackground starts, because onProgressUpdate and
        // onPostExecute both use it.
        dialog = new ProgressDialog(activity);
        dialog.setMessage("Exporting Profile...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();



    }

    /**
     * Returns null when the body was written, otherwise a message naming the IOException. The
     * writer is closed even when write throws.
     */
    public String write(File outputFile,String body){
        Writer output=null;
        try{
            output= new BufferedWriter(new FileWriter(outputFile));
            output.write(body);
            output.close();
        }catch (IOException ex){
            // doInBackground passes a non-null return straight back as its result, so any write
            // failure reaches onPostExecute as a toast and a notifyFailure call.
            return "Writing to file has encountered " + ex.getClass().toString() + ":" + ex.getMessage();
        }finally{
            if(output!=null){
                try{
                    // This also runs after the close above on the normal path; any exception here
                    // is swallowed so that the result already chosen stands.
                    output.close();
                }catch (IOException ignored){
                }
            }
        }
        return null;


    }

    @Override
    protected String doInBackground(File... params) {


        //Only 1 profile on every export



        File file=params[0];

        // Only the first file argument is used, and any further ones are ignored; this text
        // replaces the dialog message through onProgressUpdate.
        publishProgress("Exporting profile to "+file.getAbsolutePath());

        try {

            File outputFile=new File(file.getPath());
            if(!outputFile.exists()){

                //1.Get Profile from preference
                List<Profile> profileList=Profile.getProfileListFromPreference(activity);
                // An empty stored list ends the task here, before get is called with the position.
                if(profileList.size()==0){
                    return "Export profile has failed";
                }



                //2.Choose position which is profile clicked
                Profile profile= profileList.get(currentClickedPosition);

                // This is reached only if the list holds a null entry at that position.
                if(profile==null){
                    return "No profile to export!";
                }


                //3.Parse into JSON
                JSONObject profile_JSON=profile.toJSON();


                //4.Write to file
                String writeError=write(outputFile,profile_JSON.toString());
                if(writeError!=null){
                    return writeError;
                }



            }else{
                return "Export profile has failed as file already exist "+file.getAbsolutePath();
            }
        }catch (Exception ex){
            // Catches every other exception, including one from reading preferences, from toJSON
            // or from an out-of-range position, and returns its class and message.
            return "Exporting menu has encountered " + ex.getClass().toString() + ":" + ex.getMessage();
        }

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

        // TextUtils.isEmpty treats both null and an empty string as success.
        if(!TextUtils.isEmpty(errorMsg)){
            showToast(errorMsg);


            if(onCompleteListener!=null)
                onCompleteListener.notifyFailure();
        }else{
            showToast("exporting profile successfully");

            if(onCompleteListener!=null)

                onCompleteListener.notifySuccess();
        }
        super.onPostExecute(errorMsg);
    }

    private void showToast(String msg) {
        Toast.makeText(activity,msg,Toast.LENGTH_LONG).show();
    }


}
