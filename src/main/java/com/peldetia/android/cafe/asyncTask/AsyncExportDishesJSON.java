/*
 * Exports the whole menu on a background thread as one JSON file. Before the work starts, a
 * non-cancelable progress dialog is shown, and progress messages replace its text. doInBackground
 * refuses to overwrite an existing file, builds the JSON from the dish list, then adds the
 * inventory and name arrays and writes the text. It returns an empty string on success or an error
 * message. onPostExecute dismisses the dialog, shows a toast and calls the listener's success or
 * failure method depending on whether that result is empty.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.storage.name.Remote;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncExportDishesJSON extends AsyncTask<File, String, String> {
    final static String TAG = "AsyncExportDishesJSON";
    Activity activity;
    OnCompleteListener onCompleteListener;
    private ProgressDialog dialog;
    DishManager manager;


    /**
     * The DishManager singleton is captured at construction and used for the dish list.
     */
    public AsyncExportDishesJSON(Activity activity, OnCompleteListener onCompleteListener) {

        this.activity = activity;
        this.onCompleteListener = onCompleteListener;
        this.manager = DishManager.getInstance();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        this.dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.msg_exporting_menu));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Returns null on success or an error message; the writer is closed even if write throws.
     */
    public String write(File file, String data) {
        String str = null;
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            bw.write(data);
        } catch (IOException e) {
            str = "Writing to file has encountered " + e.getClass().toString() + ":" + e.getMessage();
        }
        return str;
    }

    @Override
    protected String doInBackground(File... params) {
        // Only the first File argument is used, so at least one must be passed to execute.
        File file = params[0];
        // Stays empty on success; onPostExecute treats an empty result as success and any text as
        // a failure message.
        String result = "";
        publishProgress("Exporting menu to " +
                file.getAbsolutePath().toString());
        try {
            File to = new File(file.getPath());
            // An existing file is reported as an error and left untouched.
            if (!to.exists()) {
                List<Dish> dishes = manager.listDish();
                // Only a null list is reported; an empty list still goes on to export.
                if (dishes == null) {
                    result = "No Dish to export!";
                } else {
                        JSONObject data = Dish.exportDish(activity, dishes, file.getParentFile());
                        
                        // Export Inventory
                        DishManager dishMgr = DishManager.getInstance();
                        // If data is null, the extras are skipped and data.toString() below
                        // throws; the outer catch turns that into the error message.
                        if ( dishMgr != null && data != null ) {
                            JSONArray list_inventory = dishMgr.getInventoryDataSource().remoteExport();
                            // Each extra array is added under its own key only when the export
                            // produced one.
                            if ( list_inventory != null )
                                data.putOpt("list_inventory", list_inventory);
                            
                            // Add name
                            JSONArray list_name = new Remote( dishMgr.getContext() ).remoteExport();
                            if ( list_name != null )
                                data.putOpt( "list_name", list_name );
                        }
                        
                        // A non-empty message from write becomes the result; a null return leaves
                        // the result empty, which means success.
                        String msg = write(to, data.toString());
                        if (!TextUtils.isEmpty(msg)) {
                            result = msg;
                        }
                }
            } else {
                result = "Export Menu has failed as file already exist " +
                        file.getAbsolutePath().toString();
            }
        } catch (Exception e) {
            // Any failure during the export, including JSON errors, ends up here as a readable
            // message.
            result = "Exporting menu has encountered " + e.getClass().toString() + ":" + e.getMessage();
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        dialog.setMessage(values[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        // dismiss the progress dialog
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Null or empty both count as success.
        if (!TextUtils.isEmpty(result)) {
            showToast(result);
            if (onCompleteListener != null) {
                onCompleteListener.notifyFailure();
            }
        } else {
            showToast(activity.getString(R.string.msg_export_menu_successfully));
            if (onCompleteListener != null) {
                onCompleteListener.notifySuccess();
            }
        }
        super.onPostExecute(result);
    }

    private void showToast(String data) {
        Toast.makeText(activity, data, Toast.LENGTH_LONG).show();
    }
}
