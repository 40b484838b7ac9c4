/*
 * Saves or deletes a list of inventory transactions off the UI thread, depending on the save flag
 * given to the constructor. On a client device the list is sent through the connection handler and
 * replaced by its reply. Otherwise each item is saved locally and a two-way sync follows.
 * doInBackground returns the resulting list, or null with a reason stored in message.
 * onPostExecute closes the dialog and passes one or the other to the listener.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.data.InventoryTransaction;
import com.welnetia.sdk.network.Client;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.source.InventoryTransactionHelper;

import java.util.List;

public class AsyncTaskSaveInventoryTransaction extends AsyncTask<List<InventoryTransaction>, String, List<InventoryTransaction>> {
    static final String TAG = "Inventory Manager";
    Activity activity;
    DishManager manager;
    OnCompleteListenerWithValue listener;
    /**
     * Failure text written in doInBackground and read in onPostExecute. It stays null when the
     * work succeeds.
     */
    String message;
    private ProgressDialog dialog;

    boolean save = true;

    public AsyncTaskSaveInventoryTransaction(boolean save, final Activity activity, DishManager manager, OnCompleteListenerWithValue onCompleteListener){
        this.activity = activity;
        this.manager = manager;
        this.listener = onCompleteListener;

        this.save = save;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(activity);
        if (save) {
            dialog.setMessage(activity.getString(R.string.progress_saving));
        }else{
            dialog.setMessage(activity.getString(R.string.progress_deleting));
        }
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Any string published as progress replaces the dialog text.
        dialog.setMessage(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected List<InventoryTransaction> doInBackground(List<InventoryTransaction>... params) {
        List<InventoryTransaction> objects = null;
        try {
            if (params.length > 0) {
                InventoryTransactionHelper dataSource = manager.getInventoryDataSource().getTransactionDataSource();
                objects = params[0];
                // Deletion is a soft delete: every item gets the same timestamp and status -1000,
                // then goes through the same send or save path as an edit.
                if (!save) { // delete
                    final long now = System.currentTimeMillis();
                    for (InventoryTransaction data: objects){
                        data.setDelete(now);
                        data.setStatus(-1000);
                        if (manager!=null){
                            manager.inventoryClearCache(data.getInventoryId());
                        }
                    }
                }

                if (PrefManager.isClient()){
                    Client client = (Client) manager.getConnectionManager().getHandler();
                    if (client!= null){
                        objects = client.updateInventoryTransaction(dataSource, objects);
                        // A null or empty reply counts as failure, so an empty list sent from a
                        // client always fails.
                        if (objects == null ||  objects.isEmpty()){
                            if (save) {
                                message = "Error! Save Inventory Transaction has failed.";
                            }else{
                                message = "Error! Delete Inventory Transaction has failed.";
                            }
                            DishManager.eventWarning(TAG, message);
                            objects = null;
                        }
                    }else{
                        message = "Error! Is not connected to Control Station.";
                        objects = null;
                    }
                }else {
                    for (InventoryTransaction data: objects) {

                        if (manager!=null){
                            manager.inventoryClearCache(data.getInventoryId());
                        }

                        // A failed local save does not fail the task. The item is marked with
                        // modify -1 and is still returned to the success listener.
                        boolean ok = dataSource.save(data, false);
                        if (!ok){
                            data.setModify(-1L);
                        }
                    }
                    if (manager!=null){
                        manager.TwoWaySync();
                    }
                }
            } else {
                // With an empty params array, objects stays null, so the listener receives
                // notifyFailure with this text.
                message = "Error! Invalid Input.";
            }
        }catch (Exception e){
            if (save) {
                message ="Save Inventory Transaction has failed:"+e.getMessage();

            }else{
                message ="Delete Inventory Transaction has failed:"+e.getMessage();
            }
            DishManager.eventWarning(TAG, message);
            objects = null;
        }
        return objects;
    }

    @Override
    protected void onPostExecute(final List<InventoryTransaction> inventories) {
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        if (listener !=null){
            // A null list means failure and sends the stored message. With no listener, the result
            // is dropped.
            if(inventories!= null) {
                listener.notifySuccess(inventories);
            }else{
                listener.notifyFailure(message);
            }
        }
    }
}
