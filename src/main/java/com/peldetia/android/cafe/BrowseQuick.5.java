/*
 * Runs the quick-order screen's payment flow: it takes the current order from the order-detail
 * adapter, saves it through AsyncTaskCheckOut, and then chains follow-up steps through
 * OnCompleteListener callbacks. Those steps are confirming change or short payment, awarding or
 * refunding member points, printing the receipt and opening the cash drawer. The fields
 * lockPaidOrder and the DishManager last-click guard are shared by every step, and each exit path
 * of a flow clears them so the next tap is accepted. Static helpers check discount permission and
 * membership before opening the bill discount and tax dialogs.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.asyncTask.AsyncTaskCheckOut;
import com.peldetia.android.cafe.asyncTask.AsyncTaskMemberClosedBill;
import com.peldetia.android.cafe.asyncTask.AsyncTaskMemberRefundBill;
import com.peldetia.android.cafe.asyncTask.AsyncTaskOpenDrawer;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.v1.CheckOut;
import com.peldetia.android.cafe.v1.adapter.checkout.DiscountHolder;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.AbstractJSONMember;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentMessage;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.setting.PrefManager;
import java.util.List;

import nl.evlemex.keyboard.CustomKeyboard;

/**
 * Quick-order activity that handles list item clicks, touches and tutorial callbacks, and holds
 * the payment and checkout logic for the order shown by adpterOrderDetail.
 */
public class BrowseQuick extends AbstractUpdateNetwork implements AdapterView.OnItemClickListener, TutorialView.TutorialListener, View.OnTouchListener {

    /**
     * Screens passed to updateView; this class only switches to PAID, which it does when there is
     * no order with items left to pay.
     */
    public enum ViewType {
        INTRO, TABLE, ORDER, SAVED, PAID, BARCODE, HISTORY
    }

    DishManager manager = null;

    /**
     * Source of the current order: every handler starts from getExistOrder() and treats null or an
     * order with no details as nothing to act on.
     */
    public QuickOrderItemAdapter adpterOrderDetail;

    /**
     * Status handed to AsyncTaskCheckOut when the drawer button saves a dirty order; a value above
     * zero is also needed before that save may raise the paid confirmation.
     */
    int commitStatus;

    CustomKeyboard mCustomKeyboard;

    private LinearLayout lPayment = null;


    /**
     * Cleared on every way out of the paid flow (success, failure, cancel, missing permission,
     * empty order), so a later paid action is not left blocked.
     */
    boolean lockPaidOrder = false;

    /**
     * Refreshes the order's formatted totals and copies bill-level settings onto every line.
     * Orders with status above 6 are left untouched.
     */
    void updatePayment(Order o) {
        if (o.getStatus() > 6) return;
        List<OrderDetail> orderDetails = o.getAll(false);
        o.setPrintedSubTotal(manager.getPriceFormatted(o.getFormatterCurrency(), o.getSubTotalAmount()));
        o.setPrintedDiscount(manager.getPriceFormatted(o.getFormatterCurrency(), o.getDiscountAmount()));
        o.setPrintedTaxBefore(manager.getPriceFormatted(o.getFormatterCurrency(), o.getTaxBeforeDiscountAmount(false)));
        o.setPrintedTax1(manager.getPriceFormatted(o.getFormatterCurrency(), o.getTax1Amount()));
        o.setPrintedTax2(manager.getPriceFormatted(o.getFormatterCurrency(), o.getTax2Amount()));
        o.setPrintedTotal(manager.getPriceFormatted(o.getFormatterCurrency(), o.getTotalAmount()));
        // The paid rounding is read before the printed actual total is set and written back after
        // it, so the order keeps the rounding it had when this method was entered.
        double paidRounding = o.getPaidRounding();
        o.setPrintedActualTotal(manager.getPriceFormatted(o.getFormatterCurrency(), o.getPrintedActualTotal()));
        PaymentMode paidMode = o.getPaidMode();
        // When the tendered amount exceeds the actual total, the printed actual total shows the
        // tendered amount instead. For example, 20.00 tendered on a 17.50 bill prints 20.00.
        if (paidMode != null && paidMode.getPaidAmount(false) > o.getPrintedActualTotal()) {
            o.setPrintedActualTotal(manager.getPriceFormatted(o.getFormatterCurrency(), paidMode.getPaidAmount(false)));
        }
        o.setPaidRounding(paidRounding);
        // The order is marked dirty so that it is saved, while each detail is reset to not dirty
        // after it receives the copied values.
        o.setDirty(true);
        for (OrderDetail oD : orderDetails) {
            oD.setOthers("special_note", o.getSpecialNote());
            // The cancel note is copied only when the order has one, so an empty order note never
            // overwrites a line's own cancel note.
            if (!TextUtils.isEmpty(o.getCancelNote())) {
                oD.setCancelNote(o.getCancelNote());
            }
            oD.setOthers("discount_note", o.getDiscountNote());
            oD.setOthers("agent_code", o.getAgentCode());
            oD.setDiscount(o.getDiscount(), true, o);
            oD.setBillTaxBefore(o.getTaxBeforeName(), o.getTaxBefore(true));
            oD.setTax1(o.getTax1Name(), o.getTax1());
            oD.setTax2(o.getTax2Name(), o.getTax2(), o.getTax2BeforeTax());
            oD.setPaidTip(o.getPaidTip());
            oD.setPaidRounding(o.getPaidRounding());
            oD.setPaidMode(o.getPaidMode());
            oD.setDirty(false);
        }
    }

    /**
     * Hides the custom keyboard only when both the payment layout and the keyboard exist.
     */
    private void closeKeyboard() {

        if (lPayment != null && mCustomKeyboard != null) {
            mCustomKeyboard.hideCustomKeyboard();
        }
    }

    /**
     * Drawer button handler. A dirty order is saved first and the drawer opens only after the save
     * succeeds; a clean order goes straight to the drawer. Every return path resets the last-click
     * guard so the button works again.
     */
    public void onClickOpen(View view) {
        // lastClick returns true for a repeated tap, which is dropped without any further action.
        if (DishManager.lastClick(this)) {
            return;
        }

        // When a user is logged in, they need both cashier and cash-drawer rights. With no login
        // the check is skipped.
        if (manager.getLogin() != null && (!manager.getLogin().canAccessCashier() || !manager.getLogin().canAccessCashDrawer())) {
            showMessage(getString(R.string.msg_error_dont_have_permission_authorize_payment_and_open_drawer));
            DishManager.resetLastClick();
            return;
        }
        final Order o = adpterOrderDetail.getExistOrder();
        if (o != null && o.getDirty()) {

            TaskHelper.execute(getActivity(), new AsyncTaskCheckOut(this, manager, o, true, commitStatus, new OnCompleteListener() {
                @Override
                public void notifySuccess() {
                    DishManager.logEvent("onClickOpen");
                    // The paid confirmation is shown for an unpaid order (status below 7) when a
                    // non-zero tendered amount differs from the paid rounding, or when the
                    // quick-order preference always asks for it.
                    if (commitStatus > 0 && o.getStatus() < 7
                            && ((o.getPaidMode() != null && o.getPaidMode().getPaidAmount(false) != 0 && o.getPaidRounding() != o.getPaidMode().getPaidAmount(false))
                            || PrefManager.getQuickOrderShowConfirmationPaid(BrowseQuick.this))) {
                        showPaidConfirmDialog();
                    }
                    if (manager.isUserCashDrawer()) {
                        new AsyncTaskOpenDrawer(BrowseQuick.this, 2).autoOpen(false);

                        DishManager.resetLastClick();
                    } else {
                        AlertUtils.showToast(BrowseQuick.this, R.string.msg_no_access_cashdrawer);

                        DishManager.resetLastClick();
                    }
                }

                @Override
                public void notifyFailure() {
                    // When the save fails, the list is invalidated so it redraws from the order's
                    // current data.
                    adpterOrderDetail.notifyDataSetInvalidated();

                    DishManager.resetLastClick();
                }
            }), 0);
        } else {
            Boolean[] setEnableStatus = manager.getUI().getSetEnableStatus();
            // Without a save, the confirmation is gated on the first entry of the UI enable-status
            // array being false, in addition to the same paid-amount or preference test.
            if (!((setEnableStatus != null) && (setEnableStatus.length >= 0) && (setEnableStatus[0])) && o != null && o.getStatus() < 7 &&
                    (o != null && o.getPaidMode() != null && o.getPaidMode().getPaidAmount(false) != 0 && o.getPaidRounding() != o.getPaidMode().getPaidAmount(false) || PrefManager.getQuickOrderShowConfirmationPaid(BrowseQuick.this))) {
                showPaidConfirmDialog();
            }
            if (manager.isUserCashDrawer()) {
                new AsyncTaskOpenDrawer(BrowseQuick.this, 2).autoOpen(false);
                if (o != null && o.getPaidMode() != null && o.getPaidMode().getPaidAmount(false) != 0 && o.getPaidRounding() != o.getPaidMode().getPaidAmount(false) || PrefManager.getQuickOrderShowConfirmationPaid(BrowseQuick.this)) {
                    showPaidConfirmDialog();
                }
            } else {
                AlertUtils.showToast(BrowseQuick.this, R.string.msg_no_access_cashdrawer);
            }
            DishManager.resetLastClick();
        }
    }

    /**
     * Opens the tax-holder dialog with selector 1. The caller must have a positive allowed
     * discount, and orders with a member attached are refused with a message naming the
     * membership. dialogTax1 and dialogTax2 repeat these checks with selectors 2 and 3.
     */
    public static void dialogTaxBeforeDiscount(Activity activity, Order order) {
        if (DishManager.getInstance().userAllowableDiscount() <= 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.msg_dont_have_permission_for_discount), Toast.LENGTH_SHORT).show();
        } else {
            if (order.getMember() != null) {
                com.peldetia.android.cafe.helper.AlertUtils.showDialogMsg(activity, R.string.dialog_title_discount_not_allowed, activity.getString(R.string.msg_discount_is_not_allowed, order.getMembership()));
            } else {
                DiscountHolder.showTaxHolderDialog(activity, order, 1);
            }
        }
    }

    public static void dialogTax1(Activity activity, Order order) {
        if (DishManager.getInstance().userAllowableDiscount() <= 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.msg_dont_have_permission_for_discount), Toast.LENGTH_SHORT).show();
        } else {
            if (order.getMember() != null) {
                com.peldetia.android.cafe.helper.AlertUtils.showDialogMsg(activity, R.string.dialog_title_discount_not_allowed, activity.getString(R.string.msg_discount_is_not_allowed, order.getMembership()));
            } else {
                DiscountHolder.showTaxHolderDialog(activity, order, 2);
            }
        }
    }

    public static void dialogTax2(Activity activity, Order order) {
        if (DishManager.getInstance().userAllowableDiscount() <= 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.msg_dont_have_permission_for_discount), Toast.LENGTH_SHORT).show();
        } else {
            if (order.getMember() != null) {
                com.peldetia.android.cafe.helper.AlertUtils.showDialogMsg(activity, R.string.dialog_title_discount_not_allowed, activity.getString(R.string.msg_discount_is_not_allowed, order.getMembership()));
            } else {
                DiscountHolder.showTaxHolderDialog(activity, order, 3);
            }
        }
    }

    /**
     * Opens the percentage-style bill discount dialog under the same permission and member checks
     * as the tax dialogs.
     */
    public static void dialogBillDiscount(Activity activity, Order order) {
        if (DishManager.getInstance().userAllowableDiscount() <= 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.msg_dont_have_permission_for_discount), Toast.LENGTH_SHORT).show();
        } else {
            if (order.getMember() != null) {
                com.peldetia.android.cafe.helper.AlertUtils.showDialogMsg(activity, R.string.dialog_title_discount_not_allowed, activity.getString(R.string.msg_discount_is_not_allowed, order.getMembership()));
            } else {
                DiscountHolder.showDialog(activity, order);
            }
        }
    }

    /**
     * Same checks as dialogBillDiscount, but it uses an early return and opens DiscountHolder's
     * discount-by-value dialog.
     */
    public static void dialogBillDiscountForValue(Activity activity, Order order) {
        if (DishManager.getInstance().userAllowableDiscount() <= 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.msg_dont_have_permission_for_discount), Toast.LENGTH_SHORT).show();
            return;
        }
        if (order.getMember() != null) {
            com.peldetia.android.cafe.helper.AlertUtils.showDialogMsg(activity, R.string.dialog_title_discount_not_allowed, activity.getString(R.string.msg_discount_is_not_allowed, order.getMembership()));
        } else {
            DiscountHolder.showDialogWithDiscountByValue(activity, order);
        }
    }

    /**
     * Tapping the total offers reopen or new order, but only for a reopenable order that has at
     * least one detail.
     */
    public void onClickTotal(View view) {
        Order o = adpterOrderDetail.getExistOrder();
        if (o != null && o.getAll(false).size() > 0 && o.canReopen()) {
            dialogAskForReopenOrNewOrder(o, 0);
        }
    }

    /**
     * Shows the change, short or over-pay dialog built from the order total, paid rounding and
     * paid mode. An empty order unlocks the paid flow and switches to the PAID view. When CheckOut
     * returns an empty message, no dialog appears.
     */
    public void showPaidConfirmDialog() {

        Order o = adpterOrderDetail.getExistOrder();
        if (o == null || o.getAll(false).size() <= 0) {
            lockPaidOrder = false;
            updateView(ViewType.PAID);
            return;
        }
        PaymentMessage message = CheckOut.getMessage(manager, o.getTotalAmount(), o.getPaidRounding(), o.getPaidMode());

        if (!TextUtils.isEmpty(message.getMessage())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Over-payment is tested before the change sign, so an over-paid bill gets the
            // over-pay title even if its change is positive.
            if (message.getOverPay() > 0)
                builder.setTitle(R.string.dialog_title_payment_over);
            else if (message.getChange() < 0)
                builder.setTitle(R.string.dialog_title_payment_short);
            else
                builder.setTitle(R.string.dialog_title_payment_change);
            builder.setMessage(Html.fromHtml(message.getMessage()));

            // Short payment offers only Exact, which splits the payment before marking the order
            // paid.
            if (message.getChange() < 0) {
                builder.setPositiveButton(R.string.keyboard_exact, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        splitPayment();
                        onPaidOrder();
                    }

                });
            } else if (message.getOverPay() > 0) {
                // Over-payment offers Exact, which splits the payment, or Over pay, which keeps
                // the tendered amount as it is and marks the order paid.
                builder.setPositiveButton(R.string.keyboard_exact, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        splitPayment();
                        onPaidOrder();
                    }

                });
                builder.setNeutralButton(R.string.button_over_pay, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        onPaidOrder();
                    }

                });
            } else {
                builder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        onPaidOrder();
                    }
                });
            }
            // Cancel leaves the order unpaid and releases both the click guard and lockPaidOrder.
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    DishManager.resetLastClick();
                    lockPaidOrder = false;
                }
            });

            builder.create().show();
        }
    }

    /**
     * Marks the order paid, then prints the bill if a paid printer is available and quick-paid
     * printing is enabled. updatePaidOrder runs whether printing succeeds or fails, so a printer
     * error never stops the paid update.
     */
    void confirmOrder(final Order o) {
        paidOrder(o);
        if (PrefManager.getPaidPrinter(this).isAvailable() && PrefManager.getPaidPrinterQuickPaid(this)) {
            int printingCopy = PrefManager.getPrintingCopy(this);
            // A copy count of zero or less is raised to one, so one copy is always printed when
            // printing happens.
            if (printingCopy <= 0) printingCopy = 1;
            new AsyncTaskPrinter2(this, this, new OnCompleteListener() {
                @Override
                public void notifySuccess() {
                    updatePaidOrder(o);
                }

                @Override
                public void notifyFailure() {
                    updatePaidOrder(o);
                }
            }, false, o, false, true, printingCopy).autoPrint(getString(R.string.msg_printer_billing_not_setup));
        } else {
            updatePaidOrder(o);
        }
    }

    /**
     * Asks whether to award the member points on this bill. For an EberMember the amount shown is
     * the paid amount taken with argument true; for other members it is the order's member
     * issue-points amount.
     */
    void dialogAskMemberIssuePoints(final AbstractJSONMember m, final Order o) {
        String s = (o.getMember() instanceof EberMember) ? manager.formatPrice(o.getPaidMode().getPaidAmount(true), false) : manager.formatPrice(o.getMemberIssuePointsAmount(), false);

        AlertUtils.showConfirmationDialog(BrowseQuick.this, getString(R.string.title_member_rewards_confirmation),
                getString(R.string.msg_member_rewards_confirmation, m.getMemberInfo(), s), new OnCompleteListener() {
                    @Override
                    public void notifySuccess() {
                        // On confirmation, the bill is closed with the member service first, and
                        // the order is confirmed only if that call succeeds. If it fails, an error
                        // is shown and the order is not confirmed here.
                        TaskHelper.execute(getActivity(), new AsyncTaskMemberClosedBill(BrowseQuick.this, m, manager, o, new OnCompleteListener() {
                            @Override
                            public void notifySuccess() {
                                confirmOrder(o);
                            }

                            @Override
                            public void notifyFailure() {
                                AlertUtils.showDialogMsg(BrowseQuick.this, R.string.title_error_update_member, R.string.msg_error_update_member);
                            }
                        }, false), "");
                    }

                    @Override
                    public void notifyFailure() {
                        // Declining the reward still confirms the order, just without issuing
                        // points.
                        confirmOrder(o);
                    }
                });
    }

    /**
     * Refunds the member's bill and, only on success, goes on to ask for the reopen reason. On
     * failure an error is shown and the reopen does not continue.
     */
    void dialogAskMemberRefundIssuePoints(final AbstractJSONMember m, final Order o) {
        TaskHelper.execute(BrowseQuick.this, new AsyncTaskMemberRefundBill(BrowseQuick.this, m, manager, o, new OnCompleteListener() {
            @Override
            public void notifySuccess() {
                getReopenReason(false, o);
            }

            @Override
            public void notifyFailure() {
                AlertUtils.showDialogMsg(BrowseQuick.this, R.string.title_error_update_member, R.string.msg_error_update_member);
            }
        }, false), "");
    }

    /**
     * Pay action. It checks cashier rights, may open the drawer, saves the order with status 2,
     * and then goes either to the member points step or straight to confirmOrder.
     */
    public void onPaidOrder() {
        final Order o = adpterOrderDetail.getExistOrder();
        if (o != null && o.getAll(false).size() > 0) {
            // Only cashier rights are needed here, unlike onClickOpen, which also needs drawer
            // rights. A refusal clears both the click guard and the paid lock.
            if (manager.getLogin() != null && !manager.getLogin().canAccessCashier()) {
                showMessage(getString(R.string.msg_error_dont_have_permission_authorize_payment));
                DishManager.resetLastClick();
                lockPaidOrder = false;
                return;
            }
            // For paid types set to open the drawer, the drawer is opened before the checkout save
            // starts, not after it.
            if (isOpenDrawerPaidType()) {
                new AsyncTaskOpenDrawer(this, 1).autoOpen(false);
            }

            TaskHelper.execute(getActivity(), new AsyncTaskCheckOut(this, manager, o, true, 2, new OnCompleteListener() {
                @Override
                public void notifySuccess() {
                    lockPaidOrder = false;

                    // A member whose bill still needs closing is sent to the points dialog, which
                    // calls confirmOrder itself, so this path returns early to avoid confirming
                    // the order twice.
                    if (o.getMember() != null && o.getMember() instanceof AbstractJSONMember) {
                        final AbstractJSONMember m = (AbstractJSONMember) o.getMember();
                        if (m.needClosedBill(manager, o)) {
                            dialogAskMemberIssuePoints(m, o);
                            return;
                        }
                    }
                    confirmOrder(o);
                }

                @Override
                public void notifyFailure() {
                    adpterOrderDetail.notifyDataSetInvalidated();

                    DishManager.resetLastClick();
                    lockPaidOrder = false;
                }
            }), 0);

        } else {
            // With no order or no details there is nothing to pay, so the screen switches to the
            // PAID view.
            updateView(ViewType.PAID);
        }
    }
}
