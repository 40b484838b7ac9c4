/*
 * Numbers the unsent details of an order in the background, stamps them with receipt, order and
 * global identifiers plus order-level pricing and kitchen status, saves the order, and hands the
 * lines to print to a printer task. The AsyncTask lifecycle drives it: onPreExecute opens a
 * progress dialog, doInBackground does all numbering while holding the DishManager lock and
 * reports progress per detail, and onPostExecute closes the dialog and then prints, notifies the
 * listener, or offers a retry. A null result from doInBackground signals that a receipt or order
 * number could not be obtained.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.network.Utils;
import com.welnetia.sdk.printer.PrintJob;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * The Integer params are not read; progress is reported as (details visited, total details) and
 * the result is the list of details to print, or null when numbering fails.
 */
public class AsyncTaskCheckOut extends AsyncTask<Integer, Integer, List<OrderDetail>>
{
    private static final String TAG = AsyncTaskCheckOut.class.getSimpleName();

    Activity activity;
    private DishManager manager;
    Order order;
    /**
     * Can be switched on during doInBackground when waiting orders are to be printed, and its
     * current value is passed on to a retry task.
     */
    boolean printOrder;
    OnCompleteListener onCompleteListener;
    /**
     * Stays null when the activity was already finishing in onPreExecute, which is why every later
     * use checks it for null.
     */
    private ProgressDialog dialog;
    /**
     * Kitchen status applied to new details; -1 means none was given, in which case a positive
     * progress status of the detail's dish is used instead.
     */
    int status;

    public AsyncTaskCheckOut(Activity activity, DishManager manager, Order order, boolean printOrder, boolean isTakeAway, OnCompleteListener onCompleteListener)
    {
        this.order = order;
        this.activity = activity;
        this.manager = manager;
        this.printOrder = printOrder;
        this.onCompleteListener = onCompleteListener;

        // Without an explicit status the task starts at -1, leaving the kitchen status to be taken
        // from each dish.
        this.status = -1;
    }

    public AsyncTaskCheckOut(Activity activity, DishManager manager, Order order, boolean printOrder, OnCompleteListener onCompleteListener)
    {
        this.order = order;
        this.activity = activity;
        this.manager = manager;
        this.printOrder = printOrder;
        this.onCompleteListener = onCompleteListener;

        this.status = -1;
    }

    public AsyncTaskCheckOut(Activity activity, DishManager manager, Order order, boolean printOrder, int status, OnCompleteListener onCompleteListener)
    {
        this.order = order;
        this.activity = activity;
        this.manager = manager;
        this.printOrder = printOrder;
        this.onCompleteListener = onCompleteListener;

        this.status = status;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if (!activity.isFinishing())
        {
            // Indeterminate and not cancelable; the message starts at 0 of 0 and is updated by
            // onProgressUpdate.
            dialog = ProgressDialog.show(activity, null, activity.getString(R.string.dialog_checkout_progress, 0, 0), true, false);
        }
    }


    @Override
    protected List<OrderDetail> doInBackground(Integer... params)
    {
        try
        {
            // The manager lock covers numbering and saving, and the finally block releases it on
            // every exit, including the early null returns.
            manager.acquire();

            final List<OrderDetail> list = new ArrayList<>();

            // receiptNo and orderNo stay -1 until allocated; globalId holds order number times
            // GlobalIDMultipler plus subOrderNo, the position inside the current block.
            long receiptNo = -1;
            long orderNo = -1;
            long globalId = 0;
            int subOrderNo = 0;
            int holdFire = PrefManager.getHoldFire(activity);
            // This local status is the hold-fire value given to held details: 0 when hold fire is
            // on and its default status is 0, otherwise 2; it shadows the field, which is read as
            // this.status below.
            int status = holdFire == 1 && PrefManager.getDefaultHoldFireStatus(activity) == 0 ? 0 : 2;

            order.removeEmptyOrder();
            List<OrderDetail> details = order.getAll(true);

            // One timestamp for the whole pass, used as create time and fire time so all details
            // of this checkout share it.
            long createTime = System.currentTimeMillis();

            // Counts every detail, skipped ones included, so progress ends at total of total.
            int totalDetail = details.size();
            int progress = 0;

            // reuse the receipt number of an already sent detail unless a temporary receipt number is pending
            if (order != null && order.getReceiptNo() == 0 && order.getTempReceiptNo() > 0)
            {
                // Forcing -1 makes the first new detail below consume the pending temporary
                // receipt number.
                receiptNo = -1;
            }
            else
            {
                for (OrderDetail detail : details)
                {
                    // Only already numbered details (non-negative status) with a positive receipt
                    // number count; the first match wins.
                    if (detail.getStatus() >= 0 && detail.getReceiptNo() > 0)
                    {
                        receiptNo = detail.getReceiptNo();
                        break;
                    }
                }
            }

            for (OrderDetail origDetail : details)
            {
                // Published before the detail is handled, so the message shows how many details
                // have been visited.
                publishProgress(progress++, totalDetail);
                // Details above status 0 or with no quantity are left untouched and not returned;
                // status 0 details skip numbering but still go through the status and hold-fire
                // handling.
                if (origDetail.getStatus() > 0 || origDetail.getQuantity() <= 0) continue;

                List<OrderDetail> subDetails = new ArrayList<OrderDetail>();
                subDetails.add(origDetail);

                long firstGlobalID = 0;
                // Restarted from the field for every detail, so a dish's progress status affects
                // only its own detail.
                int currStatus = this.status;
                for (OrderDetail detail : subDetails)
                {
                    // A negative status marks a detail never sent; only these receive numbers and
                    // order-level data.
                    if (detail.getStatus() < 0)
                    {
                        if (receiptNo <= 0)
                        {
                            // A pending temporary receipt number is used once and cleared on the
                            // order.
                            if (order.getTempReceiptNo() > 0)
                            {
                                receiptNo = order.getTempReceiptNo();
                                order.setTempReceiptNo(0);
                            }
                            else
                            {
                                receiptNo = manager.getNextReceiptNo();
                            }

                            // With separate sequences a second number is fetched for the order;
                            // otherwise the order number equals the receipt number.
                            if (manager.separateReceiptNo())
                            {
                                orderNo = manager.getNextOrderNo();
                            }
                            else
                            {
                                orderNo = receiptNo;
                            }

                            // A non-positive number means allocation failed; returning null aborts
                            // the checkout and leads to the retry dialog.
                            if (receiptNo <= 0 || orderNo <= 0)
                            {
                                return null;
                            }

                            order.setReceiptNo(receiptNo);
                            // Example: order number 57 gives globalId 57*M with M =
                            // GlobalIDMultipler, and the following new details get 57*M+1, 57*M+2
                            // and so on.
                            globalId = orderNo * DishManager.GlobalIDMultipler;
                            subOrderNo = 0;
                        }
                        else
                        {
                            // Reached once a receipt number exists. A new block is fetched when
                            // subOrderNo has used all M slots or no block exists yet, e.g. on the
                            // first new detail of an order whose receipt number was reused above,
                            // where globalId is still 0.
                            if (subOrderNo >= DishManager.GlobalIDMultipler || globalId == 0)
                            {
                                long nextOrderNo = manager.getNextOrderNo();
                                if (nextOrderNo <= 0)
                                {
                                    return null;
                                }
                                globalId = nextOrderNo * DishManager.GlobalIDMultipler;
                                subOrderNo = 0;
                            }
                        }

                        detail.setDevice(PrefManager.getDevice());
                        detail.setUser(PrefManager.getUser(activity));
                        detail.setReceiptNo(receiptNo);

                        detail.setTableNo(order.getTable().toString());
                        detail.setPax(order.getNoPax());

                        detail.setGlobalId(globalId);
                        detail.setVerCode(0);

                        detail.setLabel(order.getLabel());

                        detail.setDirty(false);
                        // Integer division recovers the block's order number while subOrderNo is
                        // below M. With a reused receipt orderNo stays -1, so a block of 57 gives
                        // 57 != -1 and 57 is recorded as the original order number; details in the
                        // receipt's own first block skip this.
                        if (orderNo != (globalId / DishManager.GlobalIDMultipler))
                        {
                            detail.setOrgOrderNo(globalId / DishManager.GlobalIDMultipler);
                        }

                        // Dish data only fills empty department, name and category, taking the
                        // dish's first department when several exist.
                        Dish dish = manager.getDish(detail.getDishId());
                        if (dish != null)
                        {
                            if (detail.getDepartmentId() <= 0)
                            {
                                List<Department> listDepartements = dish.getListDepartments();
                                if (listDepartements != null && !listDepartements.isEmpty())
                                {
                                    detail.setDepartmentId(listDepartements.get(0).getId());
                                }
                            }

                            if (TextUtils.isEmpty(detail.getDishName()))
                            {
                                detail.setDishName(dish.getName());
                            }
                            if (TextUtils.isEmpty(detail.getCategory(false)))
                            {
                                detail.setCategory(dish.getListCategories());
                            }

                            // Item and member category codes from the dish replace the detail's
                            // when the dish has them; the reward net is reset to 0.
                            if (!TextUtils.isEmpty(dish.getMasterItemCode()))
                            {
                                detail.setItemCode(dish.getMasterItemCode());
                            }

                            if (!TextUtils.isEmpty(dish.getMemberCategoryCode()))
                            {
                                detail.setMemberCat(dish.getMemberCategoryCode());
                            }
                            detail.setMemberRewardPer(dish.getMemberRewardPointPercentage());
                            detail.setMemberRewardNet(0.0d);

                            // Applies only while no explicit status was given.
                            if (dish.getProgressStatus() > 0 && currStatus < 0)
                            {
                                currStatus = dish.getProgressStatus();
                            }
                        }
                        else
                        {
                            if (TextUtils.isEmpty(detail.getDishName()))
                            {
                                detail.setDishName("not found");
                            }
                        }

                        if (firstGlobalID == 0)
                        {
                            firstGlobalID = globalId;
                        }
                        else
                        {
                            detail.setParentGlobalId(firstGlobalID);
                            detail.setPriceValue(0.0);
                            detail.setPriceName(origDetail.getPriceName());
                            if (!TextUtils.isEmpty(origDetail.getComment(true, false)))
                            {
                                detail.setComment(origDetail.getDishName() + "\n" + origDetail.getComment(true, false));
                            }
                            else
                            {
                                detail.setComment(origDetail.getDishName());
                            }
                            detail.setQuantity(detail.getQuantity() * origDetail.getQuantity());
                            order.addDetail(detail, true, false);
                        }

                        // Advancing after each new detail gives the next one the following
                        // identifier, and subOrderNo counts toward the block limit checked above.
                        globalId++;
                        subOrderNo++;
                        // Order-level discount, taxes, label and payment fields are copied onto
                        // each new detail.
                        detail.setDiscount(order.getDiscount(), true);
                        detail.setBillTaxBefore(order.getTaxBeforeName(), order.getTaxBefore(true));
                        detail.setTax1(order.getTax1Name(), order.getTax1());
                        detail.setTax2(order.getTax2Name(), order.getTax2(), order.getTax2BeforeTax());
                        detail.setLabel(order.getLabel());

                        detail.setPaidMode(order.getPaidMode());
                        detail.setPaidTip(order.getPaidTip());

                        // An earlier create time is kept, so only details without one get this
                        // checkout's time.
                        if (detail.getCreateTime() <= 0)
                        {
                            detail.setCreateTime(createTime);
                        }
                    }

                    // Decided from the status before the changes below: true only when waiting
                    // orders are not printed, the detail is WAITING_CONFIRMATION and currStatus is
                    // positive or -1.
                    boolean underline = !PrefManager.getPrintWaitingOrder(activity) && detail.getStatus() == OrderDetail.STATUS.WAITING_CONFIRMATION && (currStatus > 0 || currStatus == -1);
                    if (holdFire == 1)
                    {
                        // A hold-fire value of 4 is reset to 1 with no fire time and the detail
                        // goes back to WAITING_CONFIRMATION.
                        if (detail.getHoldFire() == 4)
                        {
                            detail.setHoldFire(1);
                            detail.setFireTime(0);
                            manager.getUI().setOrderStatus(detail, OrderDetail.STATUS.WAITING_CONFIRMATION);
                        }
                        else
                        {
                            // Details below WAITING_COOKING with hold-fire 1 take the checkout
                            // default of 0 or 2, getting a fire time only for 2; a 3 becomes 2
                            // with a fire time.
                            if (detail.getStatus() < OrderDetail.STATUS.WAITING_COOKING && detail.getHoldFire() == 1)
                            {
                                detail.setHoldFire(status);
                                if (status == 2) detail.setFireTime(createTime);
                            }
                            else if (detail.getHoldFire() == 3)
                            {
                                detail.setHoldFire(2);
                                detail.setFireTime(createTime);
                            }

                            // With hold-fire 0 the detail is raised to WAITING_COOKING if below
                            // it; otherwise it takes currStatus, and a 2 then raises it to at
                            // least COOKING.
                            if (detail.getHoldFire() == 0)
                            {
                                if (detail.getStatus() < OrderDetail.STATUS.WAITING_COOKING)
                                    manager.getUI().setOrderStatus(detail, OrderDetail.STATUS.WAITING_COOKING);
                            }
                            else
                            {
                                manager.getUI().setOrderStatus(detail, currStatus);
                                if (detail.getHoldFire() == 2 && detail.getStatus() < OrderDetail.STATUS.COOKING)
                                    manager.getUI().setOrderStatus(detail, OrderDetail.STATUS.COOKING);
                            }
                        }
                    }
                    else
                    {
                        manager.getUI().setOrderStatus(detail, currStatus);
                    }

                    detail.setDirty(false);
                    // Details with a non-negative status after the updates above, or marked by
                    // underline, are returned for printing.
                    if (underline || detail.getStatus() >= 0)
                    {
                        list.add(detail);
                    }
                    else if (PrefManager.getPrintWaitingOrder(activity))
                    {
                        list.add(detail);
                        printOrder = true;
                    }

                }
            }

            DishManager.eventInfo("PaymentManager", "CheckOut " + PrintJob.getOrderString(manager, details));

            // Saving happens only after every detail was numbered; an early null return skips it.
            manager.saveOrder(order, false);

            order.resetExistingOrder(false);

            // progress equals totalDetail here, so the dialog ends at total of total.
            publishProgress(progress++, totalDetail);
            return list;
        }
        finally
        {
            manager.release();
        }
    }

    @Override
    protected void onProgressUpdate(Integer ... values)
    {
        // Ignored once the dialog is gone or was never shown; values holds (visited, total).
        if (dialog != null && dialog.isShowing())
        {
            dialog.setMessage(activity.getString(R.string.dialog_checkout_progress, values[0], values[1]));
        }
    }

    @Override
    protected void onPostExecute(List<OrderDetail> details)
    {
        try
        {
            if (dialog != null && dialog.isShowing())
            {
                try
                {
                    // An IllegalArgumentException from dismiss is swallowed so the result is still
                    // handled.
                    dialog.dismiss();
                }
                catch (IllegalArgumentException ex)
                {
                    //nothing to do
                }
            }

            // A null result means numbering failed. When the activity is finishing no dialog is
            // shown and the failure is reported to the listener.
            if (details == null && !activity.isFinishing())
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setMessage(activity.getString(R.string.dialog_checkout_error_network) + "\n\n" + Utils.getNetworkDebugInfo(activity));
                alertDialog.setTitle(R.string.dialog_checkout_error);
                alertDialog.setPositiveButton(R.string.button_connect_again, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // The retry reuses the same order, listener and field status, and the
                        // printOrder value, which doInBackground may have switched on.
                        TaskHelper.execute(activity, new AsyncTaskCheckOut(activity, manager, order, printOrder, status, onCompleteListener), 0);
                    }
                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        if (onCompleteListener != null) onCompleteListener.notifyFailure();
                    }
                });

                alertDialog.create().show();
            }
            else if (details == null)
            {
                if (onCompleteListener != null) onCompleteListener.notifyFailure();
            }
            else
            {
                // Printing needs at least one returned detail and printOrder set; otherwise
                // success is reported directly.
                if (details.size() != 0 && printOrder)
                {
                    AsyncTaskPrinter2 task = null;

                    // Only the first detail's status picks the printer path.
                    if (details.get(0).getStatus() == OrderDetail.STATUS.WAITING_CONFIRMATION)
                    {
                        PrinterSetting printerSetting = null;
                        // With location 1 the preference's order printer 1 is used and tagged with
                        // the details; otherwise printerSetting stays null.
                        if (PrefManager.getPrintWaitingOrderLocation(activity) == 1)
                        {
                            printerSetting = PrefManager.getOrderPrinter(activity, 1);
                            printerSetting.setTag(details);
                        }
                        task = new AsyncTaskPrinter2(activity, activity.getApplicationContext(), onCompleteListener, false, details, printerSetting, order);
                    }
                    else
                    {
                        // -1 is passed in place of a printer setting.
                        task = new AsyncTaskPrinter2(activity, activity.getApplicationContext(), onCompleteListener, false, details, -1, order);
                    }

                    // When autoPrint returns false success is reported here; when it returns true
                    // the listener has been handed to the printer task and is not called here.
                    if (!task.autoPrint(null) && onCompleteListener != null)
                    {
                        onCompleteListener.notifySuccess();
                    }
                }
                else
                {
                    if (onCompleteListener != null) onCompleteListener.notifySuccess();
                }
            }
        }
        catch (Throwable ex)
        {
            // Any failure here is logged and reported to the listener.
            DishManager.eventError(TAG, "AsyncTaskCheckOut has encountered " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
            if (onCompleteListener != null) onCompleteListener.notifyFailure();
        }
    }
}
