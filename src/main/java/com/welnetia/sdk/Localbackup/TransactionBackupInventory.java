/*
 * Serialises the inventory transactions returned by the transaction data source to JSON and saves
 * them under today's date as yyyyMMdd.json through the UI layer's saveToLocal.
 */
package com.welnetia.sdk.Localbackup;

import android.content.Context;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.InventoryTransaction;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

public class TransactionBackupInventory {
    private static final String TAG = "TransactionInventoryBackup";
    private DishManager manager;
    Context context;

    public TransactionBackupInventory(Context context, DishManager manager) {
       this.manager = manager;
       this.context = context;
    }

    public void inventoryBackup(){
        List<InventoryTransaction> invTransList = manager.getInventoryDataSource().getTransactionDataSource().getInventoryTransactionByDate();

        StringBuilder data = new StringBuilder();

        try {
            // Objects are joined with no separator. If toJSON throws, the loop stops, and the
            // objects already appended are still saved.
            for (InventoryTransaction items : invTransList) {
                data.append(items.toJSON());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        createBackUpFile(data.toString());
    }

    /**
     * The month is raised by 1 from Calendar's 0-based value, so 5 March 2024 gives 20240305.json.
     */
    private void createBackUpFile(String data) {
        Calendar fileDate = Calendar.getInstance();
        fileDate.setTimeInMillis(System.currentTimeMillis());
        int day = fileDate.get(Calendar.DAY_OF_MONTH);
        int month = fileDate.get(Calendar.MONTH) + 1;
        int year = fileDate.get(Calendar.YEAR);
        String fileName = String.format("%d%02d%02d", year, month, day) + ".json";

        manager.getUI().saveToLocal(manager.getContext(), 5, fileName, data.toString());
    }

}
