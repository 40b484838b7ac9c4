/*
 * Opens a cash drawer off the UI thread, either through a USB cash box stored in preferences or
 * through a printer that can drive a drawer. The constructor picks the route once. autoOpen checks
 * permission and configuration, then either executes the task or hands it to the printer's USB
 * connection step. doInBackground returns null on success or an error text, and onPostExecute
 * turns either one into a long toast. The type value is passed unchanged to whichever open call
 * runs.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.printer.NetworkPrinter;
import com.peldetia.android.cafe.printer.PrinterUsbCashBox;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

public class AsyncTaskOpenDrawer extends AsyncTask<Object, Integer, String> {
    static final String TAG = "CashDrawer";
    Activity activity;
    PrinterSetting printer;
    int type = 0;
    String usbCashBox=null;

    public AsyncTaskOpenDrawer(Activity activity, final int type) {
        this.activity = activity;
        usbCashBox =  PrefManager.getCashBoxUsb(activity);
        this.type = type;

        // A printer is looked up only when no USB cash box is set, so printer stays null on the
        // cash-box route. The paid printer replaces the receipt printer when the receipt printer
        // is missing or not available.
        if (TextUtils.isEmpty(usbCashBox)){
            // get the printer for receipt
            printer = PrefManager.getReceiptPrinter(activity);
            if (printer == null || !printer.isAvailable()) {
                printer = PrefManager.getPaidPrinter(activity);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Object... params) {
        NetworkPrinter nPrinter = null;
        try {
            // The cash box takes precedence, and its return value becomes the task result, so a
            // non-empty string from openUSB is shown as the toast.
            if (!TextUtils.isEmpty(usbCashBox)){
                return PrinterUsbCashBox.openUSB(activity, usbCashBox, type);
            }else {
                // This branch needs a non-null printer, which autoOpen checks before executing. A
                // USB printer that is not attached fails at once with a localized message.
                if (printer.isUSB() && !printer.isConnectedUSB(activity)) {
                    return activity.getString(R.string.error_usb_printer_not_found);
                }
                nPrinter = new NetworkPrinter(printer);
                if (printer.isAdyenBuildIn()) {
                    nPrinter.setActivity(activity);
                }

                if (!nPrinter.openDrawer(type)) {
                    DishManager.eventError(TAG, "Open Drawer has failed");
                    return "Open Drawer has failed!";
                }
            }
        } catch (Exception ex) {
            DishManager.eventError(TAG, "Encountered "+ex.getClass().toString() + ": "+ex.getMessage());
            return "Open Drawer has failed! "+ex.getMessage();
        } finally {
            if (nPrinter != null) {
                nPrinter.destroy();
            }

            if (printer != null){
                printer.closeUSB();
            }
        }
        return null;
    }

    /**
     *
     * @return true if opening the drawer has been started, false otherwise
     */

    public boolean autoOpen(boolean silent) {
        //check cashierOpen setting
        if (!PrefManager.getCashierOpen(activity)){
            if (!silent) {
                AlertUtils.showToast(activity, R.string.msg_drawer_not_allowed_open);
            }
            return false;
        }
        DishManager.eventInfo(TAG, "Open Drawer by "+DishManager.getUsername());

        if (!TextUtils.isEmpty(usbCashBox)){
            this.execute();
            return true;
        }

        // Without a cash box, the drawer opens only through an available printer that supports a
        // cash drawer.
        if (printer == null || !printer.isAvailable() || !printer.supportCashierDrawer()) {
            if (!silent) {
                AlertUtils.showToast(activity, R.string.msg_drawer_not_configured);
            }
            return false;
        }

        try {
            // For USB printers the task is passed to connectUSB instead of being executed here. A
            // return of 0 is reported as not started, and any other value as started.
            if (printer.isUSB()){
                if (printer.connectUSB(activity,this)==0){
                    return false;
                } else {
                    return true;
                }
            }
            this.execute();
            return true;
        } catch (Exception e) {
            Log.e(TAG,"Open Drawer encountered Exception:"+e.getMessage(), e);
            DishManager.eventError(TAG, "Open Drawer:"+printer.getAddess()+"\nEncounter " + e.getClass().getName() + "\nMessageResponse:" + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(final String messageResponse) {
        // A null or empty result means success and shows the drawer-open message.
        if (!TextUtils.isEmpty(messageResponse)) {
            showToast(messageResponse);
        } else {
            showToast(activity.getString(R.string.msg_drawer_open));
        }
    }

    void showToast(String message){
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        toast.show();
    }
}
