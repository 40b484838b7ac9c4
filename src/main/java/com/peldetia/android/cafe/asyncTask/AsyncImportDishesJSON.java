/*
 * Imports a menu from a JSON file on a background thread while a non-cancelable progress dialog
 * shows status text. onPreExecute opens the dialog. doInBackground reads the whole file and
 * applies its optional sections in a fixed order: transaction updates, the remote name list,
 * inventory, then dishes. It returns null on success or an error message otherwise.
 * onProgressUpdate copies each published string into the dialog, and onPostExecute closes it and
 * reports either failure or success to the user and to the listener. The cleanUp flag read from
 * the JSON is shared by the name, inventory and dish steps.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.FileItem;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnProgressListener;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.storage.name.Remote;
import com.welnetia.sdk.storage.source.OrderDataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncImportDishesJSON extends AsyncTask<FileItem, String, String> {

    final static String TAG = "AsyncImportDishesJSON";
    Activity activity;
    /**
     * Captured once in the constructor; doInBackground uses this field for listing, deleting and
     * notifying, but calls DishManager.getInstance() again for the other steps.
     */
    DishManager manager;
    OnCompleteListener onCompleteListener;
    /**
     * Created in onPreExecute, which AsyncTask runs before any progress update, so
     * onProgressUpdate can rely on it being set.
     */
    private ProgressDialog dialog;
    int countDish = 0;

    public AsyncImportDishesJSON(Activity activity, OnCompleteListener onCompleteListener) {
        this.activity = activity;
        this.onCompleteListener = onCompleteListener;
        manager = DishManager.getInstance();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.msg_importing_menu));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

    }

    @Override
    protected String doInBackground(FileItem... params) {
        FileInputStream fis = null;
        BufferedReader reader = null;
        // Only the first FileItem is used; any further items passed to execute are ignored.
        FileItem fileItem = params[0];
        publishProgress("Import dishes from " + fileItem.getName() + "...");
        File file = new File(fileItem.getPath());
        // The folder holding the chosen file is passed to every Dish.importDish call.
        File dataDir = new File(file.getParent());
        try {

            // A path that does not exist returns an error message for onPostExecute to show.
            if (!file.exists()) {
                return "File not found: " + file.getPath();
            }
            if (file.exists()) {
                StringBuilder buf = new StringBuilder();
                fis = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                String str;
                // readLine drops line terminators, so the lines are joined with no separator. This
                // is harmless for JSON, where newlines between tokens are only whitespace.
                while ((str = reader.readLine()) != null) {
                    buf.append(str);
                }
                JSONObject json;
                try {
                    json = new JSONObject(buf.toString());
                } catch (Exception e) {
                    // the file may hold only a plain array of dishes
                    json = new JSONObject();
                    // A top-level array such as [{...},{...}] is wrapped as {"list_dish":[...]} so
                    // the dish step below handles it. If the text is neither an object nor an
                    // array, this constructor throws and the outer catch returns the error text.
                    json.put("list_dish", new JSONArray(buf.toString()));
                }
                // If no DishManager instance exists, every import step is skipped and the method
                // falls through to return null, which onPostExecute reports as success.
                if (DishManager.getInstance() != null) {
                    boolean cleanUp = true;
                    if (json.has("cleanUp")) {
                        try {
                            // optBoolean also accepts the strings "true" and "false" in any case,
                            // and falls back to true for any other value. So only an explicit
                            // false turns cleanup off.
                            cleanUp = json.optBoolean("cleanUp", true);
                        } catch (Exception e) {
                            DishManager.eventError(TAG, "Encountered error when reading cleanUp");
                            cleanUp = true;
                        }
                    }

                    /*
                     * Import Transaction if any.
                     */
                    if (json.has("list_transaction")) {
                        JSONArray list_transaction = json.getJSONArray("list_transaction");
                        final OrderDataSource orderDataSource = DishManager.getInstance()
                                .getOrderDataSource();
                        // Each entry has its own try block, so one bad transaction is logged and
                        // the loop moves on to the next index.
                        for (int i = 0, l = list_transaction.length(); i < l; i++) {
                            try {
                                JSONObject transaction = list_transaction.getJSONObject(i);
                                if (transaction.has("global_id")) {
                                    // The single-pass do/while lets the break below leave this
                                    // entry early when no stored order matches its global_id.
                                    do {
                                        long id = transaction.getLong("global_id");
                                        OrderDetail cachedOrderDetail = orderDataSource
                                                .getOrderDetailByGlobalId(id);
                                        if (cachedOrderDetail == null) {
                                            DishManager.eventError("IMPORTTran",
                                                    "Not Found Global ID:" + id);
                                            break;
                                        }
                                        boolean shouldUpdateOrder = false;
                                        if (transaction.has("status")) {
                                            cachedOrderDetail.setStatus(transaction.getInt("status"));
                                            shouldUpdateOrder = true;
                                        }

                                        if (transaction.has("order")) {
                                            cachedOrderDetail
                                                    .setReceiptNo(transaction.getLong("order"));
                                            shouldUpdateOrder = true;
                                        }
                                        if (transaction.has("table")) {
                                            cachedOrderDetail
                                                    .setTableNo(transaction.getString("table"));
                                            shouldUpdateOrder = true;
                                        }
                                        // The order is written back only when at least one of
                                        // status, order or table was present. An entry with just a
                                        // global_id is looked up but not saved.
                                        if (shouldUpdateOrder) {
                                            boolean updateResult = orderDataSource
                                                    .updateDetail(cachedOrderDetail, false, false, false);
                                            if (updateResult) {
                                                DishManager.eventInfo("IMPORTTran",
                                                        "SAVE Transaction with Global ID:" + id);
                                            } else {
                                                DishManager.eventError("IMPORTTran",
                                                        "Failed to SAVE Transaction" +
                                                                " with Global ID:" + id);
                                            }
                                        }
                                    } while (false);
                                }
                            } catch (Exception error) {
                                // a broken transaction entry is skipped
                                DishManager.eventError("IMPORTTran", "Encountered error("
                                        + error.getClass().toString() + ":" + error.getMessage()
                                        + ") when importing transaction " + i);
                            }
                        }
                    }
                    if (json.has("list_name")) {
                        JSONArray list_dish = json
                                .getJSONArray("list_name");
                        Remote remote = new Remote(DishManager.getInstance().getContext());
                        // The "list_name" array is handed to Remote.remoteImport along with
                        // cleanUp. Its text progress goes to the dialog, and its count callbacks
                        // are ignored. Its outcome is not checked, so the import carries on
                        // regardless.
                        remote.remoteImport(list_dish, cleanUp,
                                new OnProgressListener() {
                                    @Override
                                    public void notifyProgress(String progress) {
                                        publishProgress(progress);
                                    }

                                    @Override
                                    public void notifyProgress(int total, int count) {

                                    }
                                });
                    }

                    if (json.has("list_inventory")) {
                        JSONArray list_inventory = json
                                .getJSONArray("list_inventory");
                        final String message = "Importing inventory ";
                        publishProgress(message);
                        // A false result from the inventory import ends the task with this
                        // message. The dish step and the client notification then do not run.
                        if (!DishManager.getInstance().getInventoryDataSource()
                                .remoteImport(list_inventory,
                                        cleanUp,
                                        new OnProgressListener() {
                                            @Override
                                            public void notifyProgress(String progress) {
                                                publishProgress(progress);
                                            }

                                            @Override
                                            public void notifyProgress(int total, int count) {

                                            }

                                        }
                                )) {
                            return "Import inventory has failed! Please refer to log.";
                        }
                    }

                    if (json.has("list_dish")) {
                        JSONArray list_dish = json.getJSONArray("list_dish");
                        final int totalCount = list_dish.length();
                        HashSet<Long> existingDishId = new HashSet<Long>();
                        for (int i = 0; i < totalCount; i++) {
                            // With three dishes the dialog shows "Importing dish 1 out of 3", then
                            // 2, then 3.
                            final String message = "Importing dish " + Integer.toString(i + 1)
                                    + " out of " + Integer.toString(totalCount);
                            publishProgress(message);
                            Dish d = Dish.importDish(DishManager.getInstance(),
                                    list_dish.getJSONObject(i), dataDir);
                            // A null dish aborts the loop at that index. Dishes already saved
                            // earlier in the loop stay saved, and the cleanup and the client
                            // notification are skipped.
                            if (d == null)
                                return "Import Dish has failed for unknown reason";
                            DishManager.getInstance().saveDish(d, false, true, true);
                            if (d != null) {
                                // The id is read after saveDish, and these ids form the keep-list
                                // used by the cleanup below.
                                existingDishId.add(new Long(d.getId()));
                            }
                        }

                        // Cleanup deletes every listed dish whose id was not imported this run.
                        // For example, if stored ids are 1, 2 and 5 and the file yielded 2 and 5,
                        // only dish 1 is deleted.
                        if (cleanUp) {
                            try {
                                List<Dish> existingDishes = manager.listDish();
                                if (existingDishes != null) {
                                    for (int i = existingDishes.size() - 1; i >= 0; i--) {
                                        Dish currentDish = existingDishes.get(i);
                                        if (currentDish != null && !existingDishId
                                                .contains(currentDish.getId())) {
                                            DishManager.eventWarning(TAG,
                                                    "Delete the dish by id - " + currentDish
                                                            .getName() + " (" +
                                                            currentDish.getId() + ")");
                                            manager.deleteDish(currentDish);
                                        }
                                    }
                                }
                            } catch (Exception error) {
                                // A failure during cleanup is only logged as a warning. The import
                                // still counts as successful and clients are still notified.
                                DishManager.eventWarning(TAG, "Encountered error(" + error.getClass()
                                        .toString() + ":" + error.getMessage() + ") when " +
                                        "cleaning item");
                            }
                        }
                    } else {
                        // Without a list_dish section the task reports success here and returns
                        // before notifyClientDishChange. This holds even if transactions, names or
                        // inventory were imported.
                        return null;
                    }

                    // Reached only after the dish step has fully run, including any cleanup.
                    manager.notifyClientDishChange();

                }

            }
        } catch (Exception e) {
            // Any exception not caught above, including parse and I/O errors, becomes an error
            // string holding the exception class and message, which onPostExecute shows in a
            // dialog.
            Log.d(TAG, e.getClass().toString() + ":" + e.getMessage(), e);
            return "Encountered " + e.getClass().toString() + ":" + e.getMessage();
        } finally {
            if (reader != null) {
                try {
                    // Closing the BufferedReader also closes the InputStreamReader and the
                    // FileInputStream under it. The second close of fis below is therefore a
                    // repeat, and errors from either close are ignored.
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {

                }
            }
        }
        // Reached after a complete import, or when DishManager.getInstance() returned null.
        return null;
    }


    @Override
    protected void onProgressUpdate(String... values) {
        // Every publishProgress call in this class passes exactly one string, so only values[0] is
        // shown. Each message replaces the previous one.
        dialog.setMessage(values[0]);
    }

    @Override
    protected void onPostExecute(String errorMsg) {
        // The dialog is dismissed before either result dialog or toast appears, so the two do not
        // overlap.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // TextUtils.isEmpty treats both null and "" as no error, so either return value leads to
        // the success branch.
        if (!TextUtils.isEmpty(errorMsg)) {
            // failure
            AlertUtils.showDialogMsg(activity, "Error", errorMsg);
            if (onCompleteListener != null) {
                onCompleteListener.notifyFailure();
            }
        } else {
            //success
            showToast(activity.getString(R.string.msg_import_dishes_successfully));
            if (onCompleteListener != null) {
                onCompleteListener.notifySuccess();
            }

        }
        super.onPostExecute(errorMsg);
    }

    /**
     * Used only for the success message, shown with a long duration.
     */
    private void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }
}
