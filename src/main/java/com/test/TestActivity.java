/*
 * Screen of maintenance and test actions wired to layout buttons: copying or zipping the app data
 * folder under the public Downloads directory, decrypting a backup whose path the user types,
 * deleting all event logs, enabling a temporary debug flag, resetting cloud ids for orders or
 * inventory transactions, and generating sample orders. Long-running file work goes to the
 * AsyncTask classes, while database resets and deletes run only after a Yes in a confirmation
 * dialog. manager is the shared DishManager fetched in onCreate, and later handlers rely on it.
 */
package com.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.asyncTask.AsyncTaskCheckOut;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.CategoryGroup;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.helper.BackupRestoreEncryption;
import com.welnetia.sdk.helper.FileHelper;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.source.EventDataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TestActivity extends Activity {
    private static final String TAG = TestActivity.class.getName();

    DishManager manager;
    BackupRestoreEncryption backupRestoreEncryption;
    /**
     * Fetched from manager on the first delete-log click and kept for later clicks.
     */
    private EventDataSource dbSource = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        manager = DishManager.getInstance();
        backupRestoreEncryption = new BackupRestoreEncryption ( this );
    }


    /**
     * Formats the millis as day, month and four-digit year separated by underscores;
     * DateFormat.format accepts the boxed long as a Number.
     */
    private String getDate(long timeMili) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy");

        return sdf.format(timeMili);
    }


    public void onClickCopyData(View view) {
        // Per-day folder under Downloads; a second click on the same day reuses it.
        String testCopyPath = Environment.
                getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+
                "/Welnetia Test/Copy/Welnetia_" + getDate(System.currentTimeMillis());
        File directory = new File(testCopyPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        // A per-click subfolder named by the current millis keeps separate runs apart, and
        // AsyncTaskCopyFiles then adds one more level named after the app data folder.
        File testCopyDBMsDetails = new File(directory+"/welnetia_"+System.currentTimeMillis());
        if (!testCopyDBMsDetails.exists()) {
            testCopyDBMsDetails.mkdirs();
        }
        String destination = testCopyDBMsDetails.getAbsolutePath();

        File file = FileHelper.getAppPath(getApplication());
        String path = file.getAbsolutePath();
        new AsyncTaskCopyFiles(this,path, destination ).execute();
    }


    public void onClickDecryptZip(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter File Path");
        View layout = getLayoutInflater().inflate(R.layout.dialog_edit, null);

        builder.setView(layout);
        // The text entered here is used as the path of the file to decrypt.
        EditText etPassword = (EditText) layout.findViewById(R.id.editTextName);
        etPassword.setText("storage/emulated/0/welnetia_backup_31_2004271603.zip.crypt1");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String pass = etPassword.getText().toString();
                // Only checks that the text contains ".crypt", so ".crypt1" passes.
                if (pass.contains(".crypt")) {
                    dialog.dismiss();
                    // The dialog closes before the task starts, and the task shows its own
                    // progress dialog.
                    new AsyncTaskDecryptZip(TestActivity.this, pass).execute();
                } else
                    Toast.makeText(TestActivity.this, "support .crypt file ", Toast.LENGTH_SHORT).show();

            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();


    }

    public void onClickCreateZip(View view) {
        String testCopyPath = Environment.
                getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Welnetia Test/Zip";
        File zipDirectory = new File(testCopyPath);
        if (!zipDirectory.exists()) {
            zipDirectory.mkdirs();
        }
        new AsyncTaskCreateZip(this, zipDirectory.getAbsolutePath()).execute();
    }

    public void onClickDeleteLog(View view) {
        if (dbSource == null) {
            dbSource = manager.getEventDataSource();
        }
        // dbSource is set above before the dialog is shown, so the Yes handler can call it
        // directly.
        openConfirmDialogToDeleteLog();
    }

    private void openConfirmDialogToDeleteLog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete All Log");
        builder.setMessage("Are you sure you want to delete all the logs ?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes all entries through the cached data source, then reports success.
                dbSource.deleteAll();
                Toast.makeText(TestActivity.this, "Successfully deleted all the logs !", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Overload without a View so code can enable debug mode directly; the View overload serves the
     * layout click and adds the toast.
     */
    public void onClickDebug() {
        PrefManager.setDebugTemp(true);
    }


    public void onClickDebug(View view) {
        onClickDebug();
        Toast.makeText(this, "Debug has been enabled.", Toast.LENGTH_SHORT).show();
    }


    public void onClickResetCloudOrder(View view) {
        openConfirmDialogResetOrderBackup();
    }

    public void onClickResetCloudinventory(View view) {
        openConfirmDialogResetInventoryBackup();
    }

    private void openConfirmDialogResetOrderBackup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Reset Order Cloud Backup");
        builder.setMessage("Are you sure you want to reset cloud id for all order transaction?\nThis might cause duplication if the same data already uploaded to the cloud belonging to the same user.");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DishManager dishManager = DishManager.getInstance();
                // Sync time is reset to -1 only when a cloud manager exists; the cloud id reset
                // below runs either way.
                if (dishManager.getCloudManager() != null) {
                    dishManager.getCloudManager().updateLastSyncTime(-1L);
                }
                // resetCloudId returns a count that the toast reports as the number of order
                // transactions.
                int countOfOrderTransaction = dishManager.getOrderDataSource().resetCloudId();

                Toast.makeText(TestActivity.this, "Successfully reset all (" + countOfOrderTransaction + ") all Order Transaction !", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void openConfirmDialogResetInventoryBackup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Reset Inventory Transaction Cloud Backup");
        builder.setMessage("Are you sure you want to reset cloud id for all inventory related transaction data?\nThis might cause duplication if the same data already uploaded to the cloud belonging to the same user.");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This path catches any exception and shows its class and message in a long toast.
                try {
                    DishManager dishManager = DishManager.getInstance();
                    int countOfOrderTransaction = dishManager.inventoryDataSource.getTransactionDataSource().resetCloudId();

                    Toast.makeText(TestActivity.this, "Successfully reset all (" + countOfOrderTransaction + ") the Inventory Transaction!", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(TestActivity.this, "Encounter " + e.getClass().getSimpleName() + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds orders on table "1" from randomly picked dishes and checks each out. The dishes come
     * from every price entry of every category, as listed by CategoryPriceDish.
     */
    public void onClickGenerateAutoOrders(View view) {
        List<CategoryGroup> listOfCategory = manager.listCategory();
        List<PriceDish> priceDishes = new ArrayList<>();

        for (CategoryGroup categoryGroup : listOfCategory) {
            CategoryPriceDish categoryPriceDish = new CategoryPriceDish(manager, categoryGroup, null, false, null);
            for (int i = 0; i < categoryPriceDish.getPrices().size(); i++) {
                priceDishes.add(categoryPriceDish.getPrices().get(i));
            }
        }

        long[] priceDishIds = new long[priceDishes.size()];
        for (int i = 0; i < priceDishes.size(); i++) {
            // Stores each entry's dish id, which later looks up the dish and its price.
            priceDishIds[i] = priceDishes.get(i).getDish().getId();
        }

        // Five orders of twenty lines each, so one click sends 100 detail lines to checkout.
        int numberOfOrder = 5, numberOfPriceDish = 20;
        for (int i = 0; i < numberOfOrder; i++) {
            Order order = new Order();
            order.setDirty(true);

            TableInfo tableInfo = new TableInfo();
            tableInfo.setTable("1");

            order.getTable().set(tableInfo);
            order.setLabel(OrderDetail.LABEL.NONE);

            for (int j = 0; j < numberOfPriceDish; j++) {
                // Picks with replacement, so one order can list the same dish several times as
                // separate lines; with no dishes at all, nextInt(0) throws
                // IllegalArgumentException.
                int indexOfPriceDish = new Random().nextInt(priceDishIds.length);
                long priceDishId = priceDishIds[indexOfPriceDish];

                // Always uses the dish's first price; its printable name and value are copied onto
                // the detail line.
                Price price = manager.getDish(priceDishId).getListPrices().get(0);
                String priceName = manager.pricesName.getPrintableName(price.getNameId());

                OrderDetail orderDetail = new OrderDetail();
                orderDetail.setDishId(priceDishId);
                orderDetail.setStatus(OrderDetail.STATUS.IGNORE);
                orderDetail.setDepartmentId(0L);
                orderDetail.setQuantity(1);
                orderDetail.setDirty(true);
                orderDetail.setPriceName(priceName);
                orderDetail.setPriceValue(price.getValue());

                boolean isPrint = false;
                boolean isAddToLastDetail = false;
                // Both flags are passed as false, and each pick is added with quantity 1.
                order.addDetail(orderDetail, isPrint, isAddToLastDetail);
            }


            // Each order is handed to its own AsyncTaskCheckOut through TaskHelper; the listener
            // ignores both outcomes, so failures are not reported here.
            TaskHelper.execute(TestActivity.this, new AsyncTaskCheckOut(this, manager, order, false, 0, new OnCompleteListener() {
                @Override
                public void notifySuccess() {
                }

                @Override
                public void notifyFailure() {

                }
            }), new Integer[]{0});
        }

        // Shown once all five orders have been handed to TaskHelper.
        Toast.makeText(TestActivity.this, "Done", Toast.LENGTH_SHORT).show();
    }


    public void onClickDeleteMenu(View view) {
    }


    public void onClickDeletePrice(View view) {
    }


    public void onClickDeleteCategory(View view) {
    }

    public void onClickDeleteInventory(View view) {
    }

    public void onClickDeletePrepareStation(View view) {
    }
}
