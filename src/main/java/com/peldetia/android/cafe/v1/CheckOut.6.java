/*
 * Runs the checkout screen for one order: taking payment and printing the paid receipt, saving the
 * order with automatic printing of changed items, opening the cash drawer and checking out. Paying
 * starts at onClickPrintPaidBill, which passes a double-click guard, an outdated-order check, an
 * optional payment-note prompt and a cashier password. It then either hands the payment to
 * PaymentActivity for a terminal, shows a confirmation dialog, or checks out new dishes before
 * onPrintPayed. Both save paths gather cancelled, transferred and fired items with the
 * getAutoPrint helpers, combine them with mergeOrders, run AsyncTaskCheckOut, then print with
 * AsyncTaskPrinter2 before refreshing or finishing. The instance methods share the manager and
 * order fields and expect checkCanSave to pass before any save or checkout.
 */
package com.peldetia.android.cafe.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskCheckOut;
import com.peldetia.android.cafe.asyncTask.AsyncTaskOpenDrawer;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.data.InterfaceBookmarkDialog;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.peldetia.android.cafe.v1.adapter.checkout.Payment;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.AbstractPayment;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import java.util.ArrayList;
import java.util.List;

/**
 * Static methods here take the activity, manager and order as parameters and read no instance
 * state. Instance methods work on the manager and order fields and finish or refresh this activity
 * when their async work completes.
 */
public class CheckOut extends Activity implements AdapterView.OnItemClickListener,
        DishManagerObserver,
        ActionMode.Callback,
        TutorialView.TutorialListener,
        InterfaceBookmarkDialog {



    /**
     * Dish manager used by the instance save, refresh and checkout paths. Those paths call it
     * without a null check, so it must be assigned before they run.
     */
    DishManager manager = null;
    /**
     * Order being checked out. checkCanSave and the save handlers dereference it directly, so it
     * must be set before any button handler runs.
     */
    Order order = null;


    boolean notifyTableUsage = false;


    /**
     * Asks how many receipt copies to print. The buttons btnZero to btnSeven pick a count
     * directly, or a count can be typed and confirmed with OK. A count of zero or less marks the
     * order paid through onPayed without printing, and a positive count goes to printReceipt. A
     * non-empty errorMsg is shown on the input field when the dialog is reopened after empty
     * input.
     */
    static void showManuallyPrintingDialog(final Activity activity, final DishManager manager,
                                           final boolean exitOnPaid, final Order order, final AbstractPayment paymentDetail,
                                           final String errorMsg) {


        // The layout is inflated with no parent because the dialog builder attaches it as the
        // dialog's custom view.
        final View content = LayoutInflater.from(activity).inflate(R.layout.dialog_receipt_copies, null);
        final EditText editCopies = (EditText) content.findViewById(R.id.editCopies);
        Button btnClear = (Button) content.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editCopies.setText("");
            }
        });

        if (!TextUtils.isEmpty(errorMsg)) {
            editCopies.setError(errorMsg);
        }

        // The dialog reference is kept because the quick-count buttons sit inside the custom view
        // and must dismiss it themselves. The OK and Cancel buttons are dismissed by AlertDialog
        // on its own.
        final Dialog dialog = new AlertDialog.Builder(activity)
                .setView(content)
                .setTitle(R.string.title_no_receipt_copies)
                .setMessage(R.string.msg_select_receipt_to_print)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        // Typed text "3" prints three copies, while "0" or "-2" goes straight to
                        // onPayed. Non-numeric text makes parseInt throw into the empty catch, so
                        // neither path runs.
                        String strCopies = editCopies.getText().toString();
                        if (!TextUtils.isEmpty(strCopies)) {
                            try {
                                int copies = Integer.parseInt(strCopies);
                                if (copies > 0) {
                                    printReceipt(activity, manager, exitOnPaid, order, paymentDetail, copies);
                                } else {
                                    CheckOut.onPayed(activity, manager, order, paymentDetail, exitOnPaid);
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            // Empty input reopens a fresh copy of this dialog carrying the error
                            // text, because the positive button has already closed the current
                            // one.
                            showManuallyPrintingDialog(activity, manager, exitOnPaid, order, paymentDetail,
                                    activity.getString(R.string.msg_error_select_receipt_copies));
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();

        // One listener serves all eight quick buttons. The id of the clicked view decides the copy
        // count: btnZero pays without printing, and btnOne to btnSeven print one to seven copies.
        View.OnClickListener onButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (v.getId() == R.id.btnZero) {
                    CheckOut.onPayed(activity, manager, order, paymentDetail, exitOnPaid);
                } else if (v.getId() == R.id.btnOne) {
                    printReceipt(activity, manager, exitOnPaid, order, paymentDetail, 1);
                } else if (v.getId() == R.id.btnTwo) {
                    printReceipt(activity, manager, exitOnPaid, order, paymentDetail, 2);
                } else if (v.getId() == R.id.btnThree) {
                    printReceipt(activity, manager, exitOnPaid, order, paymentDetail, 3);
                } else if (v.getId() == R.id.btnFour) {
                    printReceipt(activity, manager, exitOnPaid, order, paymentDetail, 4);
                } else if (v.getId() == R.id.btnFive) {
                    printReceipt(activity, manager, exitOnPaid, order, paymentDetail, 5);
                } else if (v.getId() == R.id.btnSix) {
                    printReceipt(activity, manager, exitOnPaid, order, paymentDetail, 6);
                } else if (v.getId() == R.id.btnSeven) {
                    printReceipt(activity, manager, exitOnPaid, order, paymentDetail, 7);
                }

                // Dismissal runs after the print or payment call has started. It is checked with
                // isShowing and wrapped in try so that nothing thrown while dismissing escapes the
                // click handler.
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {

                }
            }
        };


        // Each quick button gets the same listener; the count is decided by the view id inside it,
        // not here.
        Button button = (Button) content.findViewById(R.id.btnZero);
        button.setOnClickListener(onButtonClickListener);

        button = (Button) content.findViewById(R.id.btnOne);
        button.setOnClickListener(onButtonClickListener);

        button = (Button) content.findViewById(R.id.btnTwo);
        button.setOnClickListener(onButtonClickListener);

        button = (Button) content.findViewById(R.id.btnThree);
        button.setOnClickListener(onButtonClickListener);

        button = (Button) content.findViewById(R.id.btnFour);
        button.setOnClickListener(onButtonClickListener);

        button = (Button) content.findViewById(R.id.btnFive);
        button.setOnClickListener(onButtonClickListener);

        button = (Button) content.findViewById(R.id.btnSix);
        button.setOnClickListener(onButtonClickListener);

        button = (Button) content.findViewById(R.id.btnSeven);
        button.setOnClickListener(onButtonClickListener);


    }

    /**
     * Entry point for paying an order and printing its paid bill. Each gate below either returns
     * early or continues asynchronously through a dialog callback, so nothing after a dialog call
     * runs in the same pass. exitOnPaid is carried through every step to decide whether the screen
     * closes once the order is paid.
     */
    public static void onClickPrintPaidBill (
    final Activity activity, final boolean exitOnPaid, final Order order, final Payment paymentRecord
    ) {


        // lastClick returns true for a repeated click and aborts. The outdated branch below calls
        // resetLastClick so that the guard does not also swallow the next attempt.
        if (DishManager.lastClick(activity)) return;


        // checkOrder sets the outdated flag when a detail's version code differs from the stored
        // copy; paying on stale data is refused here.
        if (order.isOutdated()) {
            AlertUtils.showDialogMsg(activity, R.string.error_title_order_has_changed,
                    R.string.error_order_has_changed);
            DishManager.resetLastClick();
            return;
        }

        DishManager.logEvent("onClickPrintPayed");

        final DishManager manager = DishManager.getInstance();

        // An order that already has a special note skips the payment-note prompt entirely.
        if (!TextUtils.isEmpty(order.getSpecialNote())) {
            // no need to input
        } else {
            PaymentSetting paymentSetting  = order.getPaidMode().getDefaultPaymentSetting();
            if (order.getPaidMode().mustPaymentNote()) {
                // The note prompt is asynchronous, so this pass returns right after showing it. On
                // a String result the note is stored on the order and on the payment record, and
                // the method calls itself again. That second pass finds a non-empty note and skips
                // this branch.
                AlertUtils.showPaymenNote(activity, order, paymentSetting, new OnCompleteListenerWithValue() {
                    @Override
                    public void notifySuccess(Object value) {
                        // Any non-String result only shows a toast, so the order is not checked
                        // out.
                        if (value instanceof String) {
                            order.setSpecialNote((String) value, false);
                            if (paymentRecord != null) {
                                paymentRecord.setSpecialNote((String) value);
                                paymentRecord.refresh(true, true);
                            }

                            // and continue
                            onClickPrintPaidBill (activity, exitOnPaid, order, paymentRecord);
                        } else {
                            showToast (activity,
                                    activity.getString(R.string.error_payment_note_is_required));

                            // no check out
                        }
                    }

                    @Override
                    public void notifyFailure(Object value) {
                    }
                });
                return;
            }
        }


        // Everything after this runs only after a password check at the NORMAL_CASHIER level
        // succeeds. A null manager makes the whole method do nothing past this point.
        if (manager != null) {
            manager.getUI().createPasswordDialog(activity, true, UserLogin.Level.NORMAL_CASHIER,
                    new OnCompleteListener() {
                        @Override
                        public void notifySuccess() {

                            // fullFillPayment yields the payment to settle. When its payment type
                            // has a terminal configured, the amount is worked out and the payment
                            // is handed to PaymentActivity instead of being recorded here.
                            PaymentDetail paymentDetail = order.fullFillPayment();
                            if (paymentDetail != null) {
                                String paymentTerminal = paymentDetail.getType().getPaymentSetting().getPaymentTerminal();
                                if (!TextUtils.isEmpty(paymentTerminal)) {
                                    String paymentType = paymentDetail.getType().toString();
                                    double amount = paymentDetail.getAmount();
                                    // Amount 0 means charge the collected amount. A negative
                                    // amount means charge the remaining balance: with a printed
                                    // total of 50 and 20 collected, 30 is charged. With 50
                                    // collected the balance is 0, so a toast is shown and the
                                    // method stops.
                                    if (amount == 0) {
                                        amount = order.getCollectedAmount(true);
                                    } else if (amount < 0) {
                                        amount = order.getPrintedActualTotal() - order.getCollectedAmount(true);
                                        if (amount <= 0){
                                            showToast(activity, "Invalid payable amount (" +
                                                    manager.formatPrice(amount, true) + ") for Payment Type " + paymentType);
                                            return;
                                        }
                                    }

                                    // PAYMENT_RETURN_CODE_4 is used when the screen should close
                                    // once paid, and PAYMENT_RETURN_CODE_3 otherwise.
                                    int returnCode = PaymentActivity.PAYMENT_RETURN_CODE_3;
                                    if (exitOnPaid) {
                                        returnCode = PaymentActivity.PAYMENT_RETURN_CODE_4;
                                    }

                                    // When makePayment returns true the terminal flow takes over.
                                    // When it returns false, control falls through to the ordinary
                                    // paid handling below.
                                    if (PaymentActivity.makePayment(activity, returnCode,
                                            paymentTerminal, order, paymentType, amount)) {
                                        return;
                                    }
                                }
                            }

                            // Because && binds tighter than ||, the confirmation dialog appears
                            // when the preference is on, or when a payment record exists with a
                            // non-null, negative change value.
                            if (PrefManager.getOrderStationShowConfirmationPaid(activity) ||
                                    paymentRecord != null && paymentRecord.getChangeValue() != null && paymentRecord.getChangeValue() < 0) {


                                showPaidConfirmDialog(activity, exitOnPaid, manager, order, paymentRecord, true);

                            } else {
                                // Orders with new dishes are checked out first, and onPrintPayed
                                // runs only from the success callback. A failed checkout shows a
                                // toast and prints nothing.
                                if (order.hasNewDish()) {
                                    checkOutAndNext(activity, manager, order, new OnCompleteListener() {
                                        @Override
                                        public void notifySuccess() {
                                            CheckOut.onPrintPayed(activity, manager, exitOnPaid,order, paymentRecord);
                                        }

                                        @Override
                                        public void notifyFailure() {
                                            showToast(activity, activity.getString(R.string.msg_checkout_has_failed));
                                        }
                                    });
                                    return;
                                } else {
                                    CheckOut.onPrintPayed(activity, manager, exitOnPaid,order, paymentRecord);
                                }
                            }
                        }

                        @Override
                        public void notifyFailure() {
                            showToast (activity, activity.getString(R.string.msg_no_permission_payment));
                        }


                    });
        }
    }



    //=====================================================================
    // Handling other functions
    //=====================================================================


    public static void onClickOpenDrawer (final Activity activity) {
        // The same double-click guard as payment. When the user has no cash-drawer access, it is
        // reset so the next tap is not ignored.
        if (DishManager.lastClick(activity)) return;

        final DishManager manager = DishManager.getInstance();
        if (manager != null && manager.isUserCashDrawer()) {
            new AsyncTaskOpenDrawer(activity, 2).autoOpen(false);
        } else {
            AlertUtils.showToast(activity, R.string.msg_no_access_cashdrawer);
            DishManager.resetLastClick();
        }
    }

    /**
     * Static toast for callers that have only an Activity, such as the static payment handlers; it
     * uses the long duration.
     */
    public static void showToast(Activity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Instance variant of showToast, used inside this activity's callbacks.
     */
    void showToast (String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }




    //=====================================================================
    // Methods for Handling Saving
    //=====================================================================


    private void checkOrder () {
        // Only orders with a positive receipt number are checked. Each detail with a global id is
        // compared with the stored detail of the same global id. The first difference in version
        // code marks the order outdated and stops the loop; a missing stored detail is not counted
        // as a change.
        if (order != null && order.getReceiptNo() > 0) {
            // to check the order data if needed to refresh
            for (OrderDetail orderDetail : order.getAll(false)) {
                if (orderDetail.getGlobalId() > 0) {
                    OrderDetail localDetail = manager.getOrderDataSource().getOrderDetailByGlobalId(
                            orderDetail.getGlobalId()
                    );

                    if (localDetail != null &&
                            orderDetail.getVerCode() != localDetail.getVerCode()) {
                        // then it has changed
                        order.setOutdated(true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Saves the bill and resets hold-fire status, then builds the auto-print lists. It passes them
     * to onClickSave, which prints them and finishes the activity.
     */
    private void saveOrder (final Order curOrder) {

        onClickSaveBill(false);

        curOrder.resetHoldFireStatus(manager);

        List<OrderDetail> lOrderDetail = new ArrayList<>();
        // Lists are collected in the order cancel, transfer, fire, which is also the order
        // mergeOrders appends them.
        List<OrderDetail> lCancelOrder = getAutoPrintCancelOrder(this, curOrder);
        List<OrderDetail> lTransferOrder = getAutoPrintTransferOrder(this, curOrder);
        List<OrderDetail> lFireOrders = getAutoPrintFireOrder(this, curOrder);

        boolean mergedFlag = mergeOrders(lOrderDetail, lCancelOrder, lTransferOrder, lFireOrders);

        onClickSave(lOrderDetail, mergedFlag);

    }

    /**
     * Returns false at once when the order is outdated, and the dialog then decides between
     * refresh and exit. The dialog is not shown while the activity is finishing, but false is
     * still returned so callers stop.
     */
    public boolean checkCanSave() {
        if (order.isOutdated()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_order_modified);
            builder.setMessage(R.string.msg_order_modified);
            builder.setPositiveButton(R.string.button_refresh, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    refresh(CheckOut.this, manager, order);
                }
            });


            builder.setNegativeButton(R.string.button_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            AlertDialog alertDialog = builder.create();
            if (!isFinishing()) {
                alertDialog.show();
            }
            return false;
        }

        return true;
    }

    /**
     * Saves without leaving the screen: it saves, prints any cancelled, transferred or fired
     * items, and refreshes the order instead of finishing.
     */
    public void onClickSaveRefresh() {
        if (!checkCanSave()) return;

        // When onClickSaveBill fails, the only choice offered is to exit the screen.
        if (!onClickSaveBill(false)) {
            //error,
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_refresh_order_nok);
            builder.setMessage(R.string.msg_refresh_order_nok);

            builder.setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return;
        }

        // auto save

        // collect cancelled, transferred and newly fired items to print
        final List<OrderDetail> lOrder = new ArrayList<>();

        List<OrderDetail> lCancelOrder = getAutoPrintCancelOrder(this, order);
        List<OrderDetail> lTransferOrder = getAutoPrintTransferOrder(this, order);

        List<OrderDetail> lFireOrders = getAutoPrintFireOrder(this, order);

        // The merged flag is true only when cancelled items are printed together with transferred
        // or fired ones; it is passed to the printer task.
        final boolean mergedFlag = mergeOrders(lOrder, lCancelOrder, lTransferOrder, lFireOrders);
        // The save runs asynchronously with a single parameter of 0. Printing and refresh happen
        // only in its success callback, and failure just shows a toast.
        TaskHelper.execute(this,
                new AsyncTaskCheckOut(CheckOut.this, manager, order, false, 0,
                        new OnCompleteListener() {
                            @Override
                            public void notifySuccess() {
                                showToast(getString(R.string.msg_save_order_ok));

                                if (lOrder != null && !lOrder.isEmpty()) {

                                    PrinterSetting printerSetting = null;

                                    // The first item decides which preference selects the printer.
                                    // Cancelled items are appended first, so when any exist their
                                    // from-table field decides rather than a transfer item's.
                                    if (!TextUtils.isEmpty(lOrder.get(0).getFromTableNo())) {


                                        // check if require auto printing to transfer order bill
                                        if (PrefManager.getPrintTransferOrderLocation(CheckOut.this) == 1) {
                                            // A location setting of 1 picks order printer 1 and
                                            // attaches the item list as its tag; otherwise a null
                                            // setting goes to the printer task.
                                            printerSetting = PrefManager.getOrderPrinter(CheckOut.this, 1);
                                            printerSetting.setTag(lOrder);
                                        }
                                    }  else {
                                        if (PrefManager.getPrintCancelOrderLocation(CheckOut.this) == 1) {
                                            printerSetting = PrefManager.getOrderPrinter(CheckOut.this, 1);
                                            printerSetting.setTag(lOrder);
                                        }

                                    }


                                    // start printing...
                                    new AsyncTaskPrinter2(CheckOut.this, CheckOut.this,
                                            new OnCompleteListener() {
                                                @Override
                                                public void notifySuccess() {
                                                    refresh(CheckOut.this, manager, order);
                                                }

                                                @Override
                                                public void notifyFailure() {
                                                    refresh(CheckOut.this, manager, order);
                                                }
                                            }, false,
                                            mergedFlag, lOrder, printerSetting).autoPrint(
                                                    getString(R.string.msg_printer_order_not_setup)
                                    );
                                } else {
                                    refresh(CheckOut.this, manager, order);
                                }
                            }

                            @Override
                            public void notifyFailure() {
                                showToast(getString(R.string.msg_save_order_nok));
                            }
                        }), new Integer[]{0});
    }

    /**
     * Saves the order, then prints the given items if any exist. Every successful branch reports
     * table usage with 0 and finishes the activity, whether or not printing succeeds.
     */
    public void onClickSave(final List<OrderDetail> lOrderDetail,
                            final boolean mergedFlag) {

        TaskHelper.execute(this,
                new AsyncTaskCheckOut(this, manager, order, false, 0,
                        new OnCompleteListener() {
                            @Override
                            public void notifySuccess() {
                                showToast(getString(R.string.msg_save_order_ok));



                                if (lOrderDetail != null && !lOrderDetail.isEmpty()) {

                                    PrinterSetting printerSetting = null;

                                    // Only the cancel-order print location is consulted here, even
                                    // when the list holds transferred or fired items.
                                    if (PrefManager.getPrintCancelOrderLocation(CheckOut.this) == 1) {
                                        printerSetting = PrefManager.getOrderPrinter(CheckOut.this, 1);
                                        printerSetting.setTag(lOrderDetail);
                                    }

                                    if (order.getDiscount() >= 0) {
                                        double newDiscount = order.getDiscount();
                                        order.setDiscount(newDiscount);
                                        order.setDiscountNote(order.getDiscountNote());
                                    }


                                    // start printing...
                                    new AsyncTaskPrinter2(CheckOut.this, CheckOut.this,
                                            new OnCompleteListener() {
                                                @Override
                                                public void notifySuccess() {
                                                    // Table usage is reported before finish in both
                                                    // printer outcomes, so the table state is updated
                                                    // even when printing fails.
                                                    manager.getNoti().notifyTableUsage(order, 0);
                                                    finish();
                                                }

                                                @Override
                                                public void notifyFailure() {
                                                    manager.getNoti().notifyTableUsage(order, 0);
                                                    finish();
                                                }
                                            }, false,
                                            mergedFlag, lOrderDetail, printerSetting).autoPrint(
                                                    getString(R.string.msg_printer_order_not_setup)
                                    );
                                } else {
                                    manager.getNoti().notifyTableUsage(order, 0);
                                    finish();
                                }
                            }

                            @Override
                            public void notifyFailure() {
                                // A failed save keeps the activity open and shows only a toast.
                                showToast(getString(R.string.msg_save_order_nok));
                            }
                        }), new Integer[]{0});
    }





    /**
     * Appends cancel, transfer and fire items to lAllOrders in that order and reports whether
     * cancelled items are mixed with others. Two cancels plus one fired item give three entries
     * and true, while three transfers alone give false. Callers pass a non-null list and read it
     * afterwards.
     */
    private static boolean mergeOrders(List<OrderDetail> lAllOrders,
                                       List<OrderDetail> lCancelOrder,
                                       List<OrderDetail> lTransferOrder,
                                       List<OrderDetail> lFireOrder) {

        // merged only when cancelled items come together with transferred or fired items
        boolean hasCancel = false;
        boolean hasOther = false;

        if (lAllOrders == null) {
            lAllOrders = new ArrayList<>();
        }

        if (lCancelOrder != null && !lCancelOrder.isEmpty()) {
            lAllOrders.addAll(lCancelOrder);
            hasCancel = true;
        }

        if (lTransferOrder != null && !lTransferOrder.isEmpty()) {
            lAllOrders.addAll(lTransferOrder);
            hasOther = true;
        }

        if (lFireOrder != null && !lFireOrder.isEmpty()) {
            lAllOrders.addAll(lFireOrder);
            hasOther = true;
        }

        return hasCancel && hasOther;

    }


    /**
     * Returns null when cancel printing is off. Otherwise it collects stored, dirty items whose
     * previous status is at least 2 and whose status is now 8 or whose quantity is 0. When every
     * item is cancelled and the order status is -1 or below, null is returned instead.
     */
    private static List<OrderDetail> getAutoPrintCancelOrder(Activity activity, Order curOrder) {

        // before checkout, check cancel status
        List<OrderDetail> lCancelOrder = null;

        if (PrefManager.getPrintCancelOrder(activity)) {
            lCancelOrder = new ArrayList<>();
            for (OrderDetail orderDetail : curOrder.getAll(false)) {


                // check only with cancel from dirty item
                if (orderDetail.getPrevStatus() >= 2
                        && orderDetail.isDirty()
                        && orderDetail.getGlobalId() > 0) {
                    // this is updated item
                    if (orderDetail.getStatus() == 8 ||
                            orderDetail.getQuantity() == 0) {
                        lCancelOrder.add(orderDetail);
                    }
                }
            }
            // check if all canceled
            if (curOrder.isAllItemCancelled(lCancelOrder) && curOrder.getStatus() <= -1) {
                return null;
            }
        }

        return lCancelOrder;
    }


    /**
     * Returns null when the hold-fire preference is 0 or when no item qualifies; the list is
     * created only when the first match is found. Items qualify when they have a global id, a
     * positive status, a hold-fire value above 1 and are dirty.
     */
    private static List<OrderDetail> getAutoPrintFireOrder(Activity activity, Order curOrder) {

        int holdFire = PrefManager.getHoldFire(activity);
        // check if print ONCE for those newly fired item
        List<OrderDetail> lFireOrders = null;

        if (holdFire != 0) {
            for (OrderDetail orderDetail : curOrder.getAll(false)) {
                if (orderDetail.getGlobalId() > 0 && orderDetail.getStatus() > 0) {
                    if (orderDetail.getHoldFire() > 1 && orderDetail.isDirty()) {


                        if (lFireOrders == null) {
                            lFireOrders = new ArrayList<>();
                        }


                        // The copy gets id, hold-fire, pax and receipt number set explicitly from
                        // the source item and the order, so the printed entry carries them
                        // whatever clone provides.
                        OrderDetail firedDetail = orderDetail.clone();
                        firedDetail.setHoldFire(orderDetail.getHoldFire());
                        firedDetail.setId(orderDetail.getId());
                        firedDetail.setPax(curOrder.getNoPax());
                        firedDetail.setReceiptNo(curOrder.getReceiptNo());// add back receiptno
                        lFireOrders.add(firedDetail);
                    }
                }
            }
        }

        return lFireOrders;
    }



    /**
     * Returns null unless transfer printing is on and both tables exist. When both exist but the
     * table numbers are empty or equal, an empty list is returned, and mergeOrders treats that the
     * same as no transfer.
     */
    private static List<OrderDetail> getAutoPrintTransferOrder(Activity activity, Order curOrder) {


        List<OrderDetail> lTransferOrder = null;
        if (PrefManager.getPrintTransferOrder(activity)
                && curOrder.getTable() != null && curOrder.getFromTable() != null) {
            String curTableNo = curOrder.getTable().getTableNo();
            String prevTableNo = curOrder.getFromTable().getTableNo();
            lTransferOrder = new ArrayList<>();
            if (!TextUtils.isEmpty(curTableNo) && !TextUtils.isEmpty(prevTableNo)
                    && !curTableNo.equals(prevTableNo)) {
                for (OrderDetail orderDetail : curOrder.getAll(false)) {


                    // skip items cancelled in this edit
                    if (orderDetail.isDirty()) {
                        // Dirty items now at status 8 or quantity 0 are left out, so they are
                        // printed only as cancellations.
                        if (orderDetail.getStatus() == 8 ||
                                orderDetail.getQuantity() == 0) {
                            continue;
                        }
                    }

                    // Items without a global id are skipped, matching the rule in the cancel and
                    // fire collectors.
                    if (orderDetail.getGlobalId() <= 0) continue;

                    OrderDetail transferOrder = orderDetail.clone();
                    transferOrder.setId(orderDetail.getId());
                    transferOrder.setFromTableNo(curOrder.getFromTable().getTableNo());
                    transferOrder.setTableNo(curOrder.getTable().getTableNo());
                    transferOrder.setPax(curOrder.getNoPax());
                    transferOrder.setReceiptNo(curOrder.getReceiptNo());// add back receiptno
                    lTransferOrder.add(transferOrder);

                }
            }
        }

        return lTransferOrder;
    }

    //=====================================================================
    // Methods for Handling Checkout
    //=====================================================================

    public void onClickCheckOut(View v) {

        // The outdated check runs before the double-click guard, so a refused checkout does not
        // consume the guard.
        if (!checkCanSave()) return;

        if (DishManager.lastClick(this)) return;

        // A view click finishes the screen after checkout, while a null view refreshes the order
        // and stays.
        boolean exit = (v != null);


        // update order to backoffice
        if (order.getStatus() == 0) {

            DishManager dishManager = DishManager.getInstance();
            if (dishManager != null) {
                try {
                    dishManager.getCloudManager().getReportManager().updateOrder(order, true, null);
                } catch (Exception e) {
                    DishManager.eventError("PaymentManager",
                            "Encountered error (" + e.getClass().getSimpleName()
                                    + ") when updating.\n\n" + e.getMessage());
                    return;
                }
            }
        }

        // auto-save held fire items while the order is not yet paid
        if (PrefManager.getHoldFire(this) > 0
                && order.getStatus() < 7) {
            order.autoSaveFire(manager);
        }



        // On success the screen either closes or reloads depending on exit. Failure does nothing
        // here, so the screen is left as it was.
        checkOutAndNext(new OnCompleteListener() {
            @Override
            public void notifySuccess() {
                if (exit) {
                    finish();
                } else {
                    refresh(CheckOut.this, manager, order);
                }
            }

            @Override
            public void notifyFailure() {
            }
        });

    }



}
