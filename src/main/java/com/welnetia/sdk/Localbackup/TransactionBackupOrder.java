/*
 * Backs up today's orders as JSON. It fetches them from the order data source, flattens every
 * order into its order details, and saves those under a yyyyMMdd.json name through the UI layer's
 * saveToLocal, one JSON object per line. Nothing is written when the manager is null.
 */
package com.welnetia.sdk.Localbackup;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.setting.PrefManager;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

public class TransactionBackupOrder {
    private static final String TAG = "TransactionOrderBackup";
    private DishManager manager;
    Context context;

    public TransactionBackupOrder(Context context, DishManager manager) {
        this.manager = manager;
        this.context = context;
    }

    public void orderBackup() {

        Calendar fromCal = Calendar.getInstance();
        fromCal.set(
                fromCal.get(Calendar.YEAR),
                fromCal.get(Calendar.MONTH),
                fromCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        // A null manager skips the backup; the order count is only logged.
        if(manager != null) {
            List<Order> orders = manager.getOrderDataSource().getTodaysOrder(false);
            Log.d("====total Order", String.valueOf(orders.size()));
            createBackUpFile(orders);
        }
    }

    private String getOrderPath(String fileName) {
        Calendar fileDate = Calendar.getInstance();
        fileDate.setTimeInMillis(System.currentTimeMillis());

        String device = PrefManager.getDevice();
        String groupUid = device.substring(0, 8);
        String orderPath = groupUid + "/order";
        orderPath += "/" + fileDate.get(Calendar.YEAR) + "/" + String.format("%02d", (fileDate.get(Calendar.MONTH) + 1));
        orderPath += "/" + String.format("%02d", fileDate.get(Calendar.DAY_OF_MONTH));

        File extDirectory = Environment.getExternalStoragePublicDirectory("WelneTia/" + orderPath);
        if (TextUtils.isEmpty(extDirectory.getAbsolutePath())) {
            DishManager.eventError("TransactionOrderBackup", "Has failed to create folder: getExternalStoragePublicDirectory/WelneTia" + orderPath);
            return null;
        }
        extDirectory.mkdirs();

        File newFile = new File(extDirectory, fileName);
        if (TextUtils.isEmpty(newFile.getAbsolutePath())) {
            DishManager.eventError("TransactionOrderBackup", "Has failed to create file: getExternalStoragePublicDirectory/WelneTia/" + orderPath + "/" + fileName);
            return null;
        }

        return newFile.getAbsolutePath();
    }

    /**
     * Any JSONException from a detail abandons the run before saveToLocal, so no partial file is
     * written; the exception is only printed.
     */
    private void createBackUpFile(List<Order> orders) {
        try {
            Calendar fileDate = Calendar.getInstance();
            fileDate.setTimeInMillis(System.currentTimeMillis());
            int day = fileDate.get(Calendar.DAY_OF_MONTH);
            fileDate.get(Calendar.MILLISECOND);
            int month = fileDate.get(Calendar.MONTH) + 1;
            int year = fileDate.get(Calendar.YEAR);
            // The month is raised by 1 from Calendar's 0-based value, so 5 March 2024 gives
            // 20240305.json.
            String fileName = String.format("%d%02d%02d", year, month, day) + ".json";

            StringBuilder jsonCreatedDate = new StringBuilder();

            for (int index = 0; index < orders.size(); index++) {
                Order items = orders.get(index);

                // getAll(false) supplies the details written for each order; an order with no
                // details adds nothing to the file.
                List<OrderDetail> orderDetails = items.getAll(false);

                for (int count = 0; count < orderDetails.size(); count++) {
                    // Each detail is preceded by a newline, so a non-empty file starts with a line
                    // break and has none at the end.
                    jsonCreatedDate.append("\n");
                    jsonCreatedDate.append(orderDetails.get(count).toJSON());
                }

            }

            // Saves with the stored Context, not the manager's.
            manager.getUI().saveToLocal(context, 1, fileName, jsonCreatedDate.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
