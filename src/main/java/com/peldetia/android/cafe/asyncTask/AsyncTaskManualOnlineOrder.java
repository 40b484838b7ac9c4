/*
 * Sends a manual accept or reject decision for an online order to the cloud report manager on a
 * background thread, then applies the matching change to the local order on the UI thread. On
 * success, an accept stars the order and hands it to AsyncTaskCheckOut, auto-firing first under
 * some settings. A reject cancels every item not yet cancelled, saves the order and prints a
 * cancellation slip when there are items to print. A failure comes back as a message string shown
 * in a dialog, and the local order is then left unchanged.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import java.util.List;

import org.json.JSONObject;

public class AsyncTaskManualOnlineOrder extends AsyncTask<Integer, Integer, String> {

    static final String TAG = "GrabFoodUpdate";
    Order order;
    boolean accept;
    String message;
    private Activity context;
    private Dialog progress;

    /**
     * The stored manager is used by acceptOrder and cancelOrder; message is sent with the cloud
     * update and reused as each item's cancel note.
     */
    public AsyncTaskManualOnlineOrder(Activity context, final DishManager manager, Order order, boolean accept, String message) {
        this.context = context;
        this.order = order;
        this.accept = accept;
        this.message = message;
        this.manager = manager;
    }

    @Override
    protected void onPreExecute() {
        progress = ProgressDialog.show(context, null, context.getString(R.string.checking_welnetia_update), true, false);
        progress.show();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Integer... params) {
        // Uses the singleton, not the manager passed to the constructor; a null singleton returns
        // an error text without calling the cloud.
        final DishManager manager = DishManager.getInstance();
        if (manager != null) {
            try {
                manager.getCloudManager().getReportManager().updateOrder(order, accept, message);
            } catch (Exception ex) {
                // The error is returned rather than thrown so onPostExecute can show it, with the
                // exception class name included.
                return "Encountered error (" + ex.getClass().getSimpleName() + ") when updating.\n\n" + ex.getMessage();
            }
        } else {
            return "WelneTia is not ready!";
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        dissmissProgress();
        // Local changes happen only when the cloud update returned null.
        if (result == null) {
            if (accept) {
                acceptOrder();
            } else {
                cancelOrder(message);
            }
            result = null;
        }
        if (!TextUtils.isEmpty(result)) {
            AlertUtils.showDialogMsg(context, R.string.title_welnetia_update, result);
        }
    }

    private void dissmissProgress() {
        try {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        } catch (Exception e) {
        }
    }

    private DishManager manager;

    public void acceptOrder() {
        // Auto-fire happens only when the hold-fire setting is positive and the order status is
        // below PAID.
        if (PrefManager.getHoldFire(context) > 0 && order.getStatus() < OrderDetail.STATUS.PAID) {
            order.autoSaveFire(manager);
        }
        order.setLabel(OrderDetail.LABEL.STARRED);
        order.setDirty(true);

        // The checkout outcome is ignored; both callbacks are empty.
        TaskHelper.execute(context, new AsyncTaskCheckOut(context, manager, order, true, new OnCompleteListener() {
            @Override
            public void notifySuccess() {

            }

            @Override
            public void notifyFailure() {

            }
        }), 0);
    }

    void cancelOrder(String message) {
        JSONObject actor = PrefManager.getActorInfo(context);
        order.setLabel(OrderDetail.LABEL.NONE);
        List<OrderDetail> orderDetailList = order.getAll(false);
        // Items already cancelled are skipped, so their action log and note are not touched again.
        for (OrderDetail orderDetail : orderDetailList) {
            // status 8 = cancelled
            if (orderDetail.getStatus() != OrderDetail.STATUS.CANCEL) {
                if (actor != null) {
                    orderDetail.logAction("CANCEL", actor);
                }
                orderDetail.setStatus(OrderDetail.STATUS.CANCEL);
                orderDetail.setCancelNote(message);
                orderDetail.setDirty(true);
                orderDetail.setLabel(OrderDetail.LABEL.NONE);
                order.setDirty(true);
            }
        }
        // Collected after the items are marked and before the save.
        List<OrderDetail> trackOrderItem = BrowseQuick.getAutoPrintCancelOrder(context, order);
        boolean isSuc = manager.saveOrder(order, true);

        // A failed save shows an error dialog and skips printing.
        if (!isSuc) {
            AlertUtils.showDialogMsg(context, context.getResources().getString(R.string.title_update_order_failed), context.getResources().getString(R.string.msg_update_order_failed));
        } else if (trackOrderItem != null && !trackOrderItem.isEmpty()) {

            int location = PrefManager.getPrintCancelOrderLocation(context);
            PrinterSetting printerSetting = null;
            // Only location 1 selects order printer 1 tagged with the items; any other value
            // passes a null printer setting to AsyncTaskPrinter2.
            if (location == 1) {
                printerSetting = PrefManager.getOrderPrinter(context, 1);
                printerSetting.setTag(trackOrderItem);
            }

            new AsyncTaskPrinter2(context, context, new OnCompleteListener() {

                @Override
                public void notifySuccess() {

                }

                @Override
                public void notifyFailure() {

                }
            }, false, false, trackOrderItem, printerSetting).autoPrint(context.getString(R.string.msg_printer_order_not_setup));
        }
    }
}
