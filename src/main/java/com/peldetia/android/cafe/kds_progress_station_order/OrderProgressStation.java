/*
 * Turns taps on order rows and grouped rows into order status changes, shows the status menu and
 * item-list dialogs, and saves changes on a background task that also prints new tickets and
 * raises pickup notices. The shared instance from getInstance is set up by setUpData with the
 * hosting Activity, adapter type, main adapter and hold-fire setting, and the handlers read those
 * fields. Status changes go through setStatus to the DishManager UI helper, then through
 * updateProgress, which runs UpdateProgressAsyncTask to store them and refresh the host. The timed
 * checks checkSendToCook and checkDeliveredtoBill reuse that path for batches. The remaining
 * methods open printer choice, receipt printing, link sharing and email flows.
 */
package com.peldetia.android.cafe.kds_progress_station_order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ALBENEX.KDSDepartment;
import com.ALBENEX.adapter.KDSProgressItemAdapter;
import com.ALBENEX.adapter.KDSProgressItemNewPendingListdataAdapter;
import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseDepartment;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.BrowseTableAdvance;
import com.peldetia.android.cafe.adapter.ProgressItemAdapter;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.asyncTask.AsyncTaskSpiltDish;
import com.peldetia.android.cafe.data.HoldFireDialog;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.manager.SMSManager;
import com.peldetia.android.cafe.v1.setup.SetupMultiplePaymentReceiptDialog;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.GroupOrderDetail;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.storage.name.DepartmentName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OrderProgressStation {

    /**
     * Passed to DishManager.eventError only when printer selection fails; the other log calls in
     * this class use the literal "TAG" instead.
     */
    private final String TAG = "ProgressManager";

    /**
     * Grouping of the current lists. It picks the dialog title (table, order number or dish name),
     * and TABLE and ORDER also enable pickup notices in UpdateProgressAsyncTask.
     */
    public enum Mode {
        TABLE, DISH, ORDER;
    }

    /**
     * Selects which adapter family is built and redrawn: ProgressItemAdapter for PROGRESS_STATION,
     * KDSProgressItemAdapter for KDS. A null value, as before setUpData, matches neither branch.
     */
    public enum ADAPTER_TYPE {
        KDS, PROGRESS_STATION;
    }

    private DishManager manager;
    private Activity activity;
    /**
     * Hold-fire setting, handed only to ProgressItemAdapter instances; the KDS adapters are built
     * without it.
     */
    HoldFireDialog setting;
    /**
     * Item-list dialog opened by showItemDialog, kept so the OK button and later taps can dismiss
     * it through closeSecondaryDialog.
     */
    Dialog secondarydialog = null;
    /**
     * The main adapter comes from setUpData; the secondary one is rebuilt each time
     * onClickItemMoreHeader or showItemDialog opens an item list.
     */
    ProgressItemAdapter mainProgressAdapter = null;
    ProgressItemAdapter secondaryProgressAdapter = null;

    /**
     * KDS counterparts of the adapters above, with the same split between the main list and the
     * per-dialog list.
     */
    KDSProgressItemAdapter mainKdsProgressAdapter = null;
    KDSProgressItemAdapter secondaryKdsProgressAdapter = null;

    ADAPTER_TYPE adapter_type;

    /**
     * Progress of shareIndividualPrintLink: the number of links requested so far and, in
     * stringBuilder, the links gathered. Both are reset when a run finishes or fails, and the next
     * run depends on that reset to start from zero.
     */
    int shareCount = 0;
    StringBuilder stringBuilder = new StringBuilder();

    /**
     * Stores only the manager; activity, adapters and adapter_type stay null until setUpData runs.
     */
    public OrderProgressStation(DishManager manager) {
        this.manager = manager;
    }
    private static OrderProgressStation orderProgressStation;
    /**
     * Creates the shared instance on the first call with DishManager.getInstance(), and later
     * calls return the same object. onClickItemMoreHeader reads the static field directly, so
     * getInstance must have run before it.
     */
    public static OrderProgressStation getInstance() {
        if (orderProgressStation == null) {
            DishManager dishManager = DishManager.getInstance();
            orderProgressStation = new OrderProgressStation(dishManager);
        }

        return orderProgressStation;
    }

    /**
     * Must run before the click handlers, which read activity, adapter_type and the main adapters
     * set here. Only the main adapter matching the passed adapter's class is replaced; the other
     * keeps its earlier value, and an adapter of neither class sets none. The secondary-progress
     * flag is reloaded from preferences on each call.
     */
    public void setUpData(Activity activity, DishManager manager, ADAPTER_TYPE adapter_type, Adapter adapter, HoldFireDialog holdFireDialog) {
        this.activity = activity;
        this.manager = manager;
        this.adapter_type = adapter_type;

        if (adapter instanceof KDSProgressItemAdapter)
            this.mainKdsProgressAdapter = (KDSProgressItemAdapter) adapter;
        else if (adapter instanceof ProgressItemAdapter)
            this.mainProgressAdapter = (ProgressItemAdapter) adapter;

        this.setting = holdFireDialog;

        isStatusProgress = PrefManager.getSecondaryProgress(activity);
    }


    /**
     * When true, status changes also drive the separate status-progress value through
     * setOrderStatusProgress, and batch lists are read by status progress. updateStatusProgress
     * changes it without reading preferences.
     */
    private boolean isStatusProgress;

    private void setSecondDialog(Dialog dialog) {
        secondarydialog = dialog;
    }

    /**
     * Dismisses the dialog only while it is still showing, and clears the field only in that case.
     * Exceptions from dismiss are ignored, so callers can invoke this with no dialog open.
     */
    private void closeSecondaryDialog() {
        try {
            if (secondarydialog != null && secondarydialog.isShowing()) {
                secondarydialog.dismiss();
                secondarydialog = null;
            }
        } catch (Exception e) {
        }
    }

    public void updateStatusProgress(boolean value) {
        isStatusProgress = value;
    }

    /**
     * Shows a grouped row's items inline in the given ListView instead of a dialog. The group's
     * items are regrouped by getData for the selected department and, when the result is
     * non-empty, applied with the selected progress. Only GroupOrderDetail tags are handled, and
     * mainProgressAdapter must be set, which fits the PROGRESS_STATION setup.
     */
    public void onClickItemMoreHeader(View callerView, ListView secondaryListView, Mode mode) {
        updateMode(mode);
        if (callerView.getTag() != null && callerView.getTag() instanceof GroupOrderDetail) {
            GroupOrderDetail groupOrderDetail = (GroupOrderDetail) callerView.getTag();

            StringBuilder dialogTitle = new StringBuilder();
            if (this.mode == Mode.TABLE) {
                TableInfo tableInfo = groupOrderDetail.tableInfo;
                if ("t".compareTo(tableInfo.getSource()) == 0) {
                    dialogTitle.append("Table (" + TableInfo.removeKeywords(tableInfo.getContent()) + ")");
                } else {
                    dialogTitle.append("Online (" + tableInfo.getContent() + ")");
                }
            } else if (this.mode == Mode.ORDER) {
                dialogTitle.append(DishManager.formatOrderNo(groupOrderDetail.orderNo));
            } else {
                dialogTitle.append(groupOrderDetail.dishName);
                if (TextUtils.isEmpty(dialogTitle)) {
                    dialogTitle.append(this.activity.getString(R.string.msg_not_found));
                }
            }

            // The only difference between the two branches is the secondary/primary progress argument, chosen by the
            // secondary-progress setting.
            if (isStatusProgress)
                secondaryProgressAdapter = new ProgressItemAdapter(this.activity, groupOrderDetail.lOrderDetail, mode, 1, ProgressItemAdapter.SECONDARY_PROGRESS, null, this.setting);
            else
                secondaryProgressAdapter = new ProgressItemAdapter(this.activity, groupOrderDetail.lOrderDetail, mode, 1, ProgressItemAdapter.PRIMARY_PROGRESS, null, this.setting);
            secondaryProgressAdapter.setHorizontal(false);
            secondaryProgressAdapter.isShowItemsOnClick(false);

            List<GroupOrderDetail> lGroupOrderDetail;
            if (isStatusProgress)
                lGroupOrderDetail = secondaryProgressAdapter.getData(groupOrderDetail.lOrderDetail, mode, orderProgressStation.getSelectedDepartment(), true);
            else
                lGroupOrderDetail = secondaryProgressAdapter.getData(groupOrderDetail.lOrderDetail, mode, orderProgressStation.getSelectedDepartment(), true);

            if (lGroupOrderDetail != null && lGroupOrderDetail.size() > 0) {
                if (isStatusProgress)
                    secondaryProgressAdapter.update(lGroupOrderDetail, mode, orderProgressStation.getSelectedProgress());
                else
                    secondaryProgressAdapter.update(lGroupOrderDetail, mode, orderProgressStation.getSelectedProgress());
            }

            // Records the group's key on the main adapter and redraws the main list so it reflects
            // the group just opened.
            mainProgressAdapter.lastSelectedKey(groupOrderDetail.getKey());
            mainProgressAdapter.notifyDataSetChanged();

            secondaryListView.setAdapter(this.secondaryProgressAdapter);
        }
    }

    /**
     * Grouped rows open a dialog of their items, titled by table, order number or dish name
     * depending on mode. Any other tag goes straight to the status menu of onClickItem with no
     * progress bar.
     */
    public void onClickItemMore(final View v, final Mode mode) {
        updateMode(mode);

        if (v.getTag() != null && v.getTag() instanceof GroupOrderDetail) {
            GroupOrderDetail groupOrderDetail = (GroupOrderDetail) v.getTag();

            StringBuilder dialogTitle = new StringBuilder();
            if (this.mode == Mode.TABLE) {
                TableInfo tableInfo = groupOrderDetail.tableInfo;
                // Source "t" gives a table title with keywords stripped from the content; any
                // other source is titled as online with the raw content.
                if ("t".compareTo(tableInfo.getSource()) == 0) {
                    dialogTitle.append("Table (" + TableInfo.removeKeywords(tableInfo.getContent()) + ")");
                } else {
                    dialogTitle.append("Online (" + tableInfo.getContent() + ")");
                }
            } else if (this.mode == Mode.ORDER) {
                dialogTitle.append(DishManager.formatOrderNo(groupOrderDetail.orderNo));
            } else {
                dialogTitle.append(groupOrderDetail.dishName);
                if (TextUtils.isEmpty(dialogTitle)) {
                    dialogTitle.append(this.activity.getString(R.string.msg_not_found));
                }
            }

            showItemDialog(dialogTitle.toString(),  groupOrderDetail.lOrderDetail, mode);
        } else {
            onClickItem(v, mode,null);
        }
    }

    /**
     * Builds a secondary adapter of the current type, regroups the items for the selected
     * department and shows them in a dialog. If grouping gives null or an empty list, or
     * adapter_type is unset, no dialog opens. The dialog is stored so closeSecondaryDialog can
     * dismiss it later.
     */
    public void showItemDialog(String dialogTitle, List<OrderDetail> orderDetailList, final Mode mode) {

        updateMode(mode);

        List<GroupOrderDetail> lGroupOrderDetail = null;

        if (adapter_type == ADAPTER_TYPE.PROGRESS_STATION) {

            if (isStatusProgress)
                secondaryProgressAdapter = new ProgressItemAdapter(this.activity, orderDetailList, mode, 1, ProgressItemAdapter.SECONDARY_PROGRESS, null, this.setting);
            else
                secondaryProgressAdapter = new ProgressItemAdapter(this.activity, orderDetailList, mode, 1, ProgressItemAdapter.PRIMARY_PROGRESS, null, this.setting);

            secondaryProgressAdapter.setHorizontal(false);
            secondaryProgressAdapter.isShowItemsOnClick(false);

            if (isStatusProgress)
                lGroupOrderDetail = secondaryProgressAdapter.getData(orderDetailList, mode, getSelectedDepartment(), true);
            else
                lGroupOrderDetail = secondaryProgressAdapter.getData(orderDetailList, mode, getSelectedDepartment(), true);

        } else if (adapter_type == ADAPTER_TYPE.KDS) {

            if (isStatusProgress)
                secondaryKdsProgressAdapter = new KDSProgressItemAdapter(this.activity, orderDetailList, mode, 1, KDSProgressItemAdapter.SECONDARY_PROGRESS, null);
            else
                secondaryKdsProgressAdapter = new KDSProgressItemAdapter(this.activity, orderDetailList, mode, 1, KDSProgressItemAdapter.PRIMARY_PROGRESS, null);

            secondaryKdsProgressAdapter.setNewPending(false);

            if (isStatusProgress)
                lGroupOrderDetail = secondaryKdsProgressAdapter.getData(orderDetailList, mode, getSelectedDepartment(), true);
            else
                lGroupOrderDetail = secondaryKdsProgressAdapter.getData(orderDetailList, mode, getSelectedDepartment(), true);
        }

        // The dialog and the update of the secondary adapter happen only when grouping produced at
        // least one group.
        if (lGroupOrderDetail != null && lGroupOrderDetail.size() > 0) {

            if (adapter_type == ADAPTER_TYPE.PROGRESS_STATION) {
                if (isStatusProgress)
                    secondaryProgressAdapter.update(lGroupOrderDetail, mode, getSelectedProgress());
                else
                    secondaryProgressAdapter.update(lGroupOrderDetail, mode, getSelectedProgress());
            } else if (adapter_type == ADAPTER_TYPE.KDS){
                if (isStatusProgress)
                    secondaryKdsProgressAdapter.update(lGroupOrderDetail, mode, getSelectedProgress());
                else
                    secondaryKdsProgressAdapter.update(lGroupOrderDetail, mode, getSelectedProgress());
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(dialogTitle);

            View view = this.activity.getLayoutInflater().inflate(R.layout.dialog_item_list, null);
            builder.setView(view);

            ListView secondaryListView = view.findViewById(R.id.list_items);

            if (adapter_type == ADAPTER_TYPE.PROGRESS_STATION)
                secondaryListView.setAdapter(this.secondaryProgressAdapter);
            else if (adapter_type == ADAPTER_TYPE.KDS)
                secondaryListView.setAdapter(this.secondaryKdsProgressAdapter);

            // OK clears the stored dialog, then update(true) asks a BrowseDepartment or
            // KDSDepartment host to reload from the database. Cancelling only clears the dialog
            // and reloads nothing.
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeSecondaryDialog();
                    update(true);
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    closeSecondaryDialog();
                }
            });
            Dialog dialog = builder.create();
            setSecondDialog(dialog);
            dialog.show();
        }
    }

    /**
     * Mode of the most recent handler call. The background task and the timed checks read it when
     * they run, so they see the last tap's mode rather than the mode in force when a task was
     * queued.
     */
    Mode mode;

    private void updateMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Opens the status menu for one item (OrderDetail tag) or a whole group (GroupOrderDetail
     * tag). For a group or an unknown tag, any open item-list dialog is closed first. An unknown
     * tag ends the call there.
     */
    public void onClickItem(View callerView, final Mode mode, final ProgressBar brokenImg) {

        updateMode(mode);

        // A selected progress filter above 6, for example 7, stops here with the paid-not-allowed
        // message and also closes the item-list dialog.
        if (getSelectedProgress() > 6) {
            showMessage(activity.getString(R.string.msg_checkout_edit_progress_not_allowed_after_paid));
            closeSecondaryDialog();
            return;
        }

        final StringBuilder dialogTitle = new StringBuilder();
        final Object tag = callerView.getTag();

        OrderDetail spiltOrder = null;
        final ImageView nextButton;

        if (callerView.getTag() instanceof OrderDetail) {
            final OrderDetail orderDetail = (OrderDetail) callerView.getTag();
            spiltOrder = (OrderDetail) callerView.getTag();

            // The title starts with a line break and the formatted global id, followed by the user
            // or, when no user is set, the dish name, or msg_not_found if that is empty too.
            dialogTitle.append("\nOrder ID "+DishManager.formatGlobalId(orderDetail.getGlobalId()));
            if (!TextUtils.isEmpty(orderDetail.getUser())) {
                dialogTitle.append("By " + orderDetail.getUser());
            } else {
                String dishName = orderDetail.getDishName();
                dialogTitle.append(TextUtils.isEmpty(dishName) ? this.activity.getString(R.string.msg_not_found) : dishName);
            }
            // Item rows use buttonNext and group rows use buttonMainNext; the found button is
            // shown busy once a status is picked.
            nextButton = (ImageView) callerView.findViewById(R.id.buttonNext);
        } else if (callerView.getTag() instanceof GroupOrderDetail) {
            final GroupOrderDetail groupOrderDetail = (GroupOrderDetail) callerView.getTag();

            closeSecondaryDialog();

            if (mode == Mode.TABLE) {
                TableInfo tableInfo = groupOrderDetail.tableInfo;
                if ("t".compareTo(tableInfo.getSource()) == 0) {
                    dialogTitle.append("Table (" + TableInfo.removeKeywords(tableInfo.getContent()) + ")");
                } else {
                    dialogTitle.append("Online (" + tableInfo.getContent() + ")");
                }
            } else if (mode == Mode.ORDER) {
                dialogTitle.append(DishManager.formatOrderNo(groupOrderDetail.orderNo));
            } else {
                // A null dish name becomes an empty string here, so the msg_not_found fallback
                // below applies to it as well.
                dialogTitle.append(groupOrderDetail.dishName != null ? groupOrderDetail.dishName : "");
                if (TextUtils.isEmpty(dialogTitle)) {
                    dialogTitle.append(this.activity.getString(R.string.msg_not_found));
                }
            }
            nextButton = (ImageView) callerView.findViewById(R.id.buttonMainNext);
        } else {
            closeSecondaryDialog();
            return;
        }

        final View view = callerView;
        final OrderDetail spiltOrder1 = spiltOrder;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        final String dialog_title = dialogTitle.toString();
        builder.setTitle(dialog_title);

        int selectedProgress = getSelectedProgress();

        String[] progressName = null;
        // The full status list needs a non-negative selected progress plus admin or
        // progress-setting permission. Otherwise the reduced list is used, and the click handler
        // must repeat the same test to map its indexes back.
        if (selectedProgress >= 0 && hasAdminPermission(true)) {
            progressName = activity.getResources().getStringArray(R.array.order_progress_set);
        } else {
            progressName = activity.getResources().getStringArray(R.array.order_progress_min_cancel_set);
        }

        // Picking an entry closes the menu, turns the next button busy, maps the index to a status
        // code, then applies and saves it.
        builder.setItems(progressName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pCode) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                if (nextButton != null) {
                    nextButton.setBackgroundResource(R.drawable.button_next_busy);
                }

                int code = pCode;
                int selectedProgress = getSelectedProgress();
                // the reduced list has no first entry, so its indexes are shifted by one
                if (selectedProgress < 0 || !hasAdminPermission(true)) {
                    code--;
                    // Shifting the first reduced entry gives -1, which wraps to 8 and takes the
                    // cancel path below. Any later reduced index drops by one; reduced index 3
                    // becomes code 2.
                    if (code < 0) {
                        code = 8;
                    }
                }
                int progress = code;
                // Code 7 is never applied from this menu; it only shows a message and closes the
                // item-list dialog.
                if (progress == 7) {
                    showMessage(activity.getString(R.string.msg_department_change_paid_not_allowed));
                    closeSecondaryDialog();
                    return;
                } else if (progress == 8) {
                    closeSecondaryDialog();
                    if (isStatusProgress) {
                        showMessage(activity.getString(R.string.msg_department_change_cancel_not_allowed));
                        return;
                    }
                    // Only isUserAdmin counts here, unlike the menu choice above, so a user with
                    // just the progress-setting right is refused.
                    if (!manager.isUserAdmin()) {
                        showMessage(activity.getString(R.string.msg_department_change_cancel_not_allowed_no_permission));
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.dialog_title_cancel_order);
                    builder.setMessage(activity.getString(R.string.msg_cancel_order,
                            dialog_title));
                    builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateProgress(tag, 8);
                        }
                    });
                    builder.setNeutralButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create().show();
                    return;
                }

                // Applies the new status and redraws the row. updateProgress then saves the
                // OrderDetail as it is.
                if (tag instanceof OrderDetail) {
                    try {
                        final OrderDetail orderDetail = (OrderDetail) tag;
                        setStatus(orderDetail, progress);
                        // The row is redrawn through the adapter that owns it. Department screens
                        // use the main KDS or main adapter, BrowseTableAdvance uses the secondary
                        // adapter of the current type, and BrowseQuick gets a full refresh.
                        // Exceptions are swallowed so the save below still runs.
                        if (activity instanceof KDSDepartment)
                            mainKdsProgressAdapter.updateOrderView(view, orderDetail);
                        else if (activity instanceof BrowseDepartment)
                            mainProgressAdapter.updateOrderView(view, orderDetail);
                        else if (activity instanceof BrowseTableAdvance) {
                            if (adapter_type == ADAPTER_TYPE.PROGRESS_STATION)
                                secondaryProgressAdapter.updateOrderView(view, orderDetail);
                            else
                                secondaryKdsProgressAdapter.updateOrderView(view, orderDetail);
                        }
                        else if (activity instanceof BrowseQuick)
                            ((BrowseQuick) activity).update();
                    } catch (Exception e) {
                    }

                }
                // Group tags reach this point with no status change applied;
                // UpdateProgressAsyncTask applies the code to each of their items.
                updateProgress(tag, progress);
            }
        });

        // Cancel only closes the menu; the next button keeps its normal look because no entry was
        // picked.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // The button_spilt button appears only for single items with a quantity above zero, and
        // opens AsyncTaskSpiltDish for that item.
        if (spiltOrder1 != null && spiltOrder1.getQuantity() > 0) {
            builder.setNeutralButton(R.string.button_spilt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new AsyncTaskSpiltDish(activity, null, spiltOrder1).show();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Asks a BrowseDepartment or KDSDepartment host to refresh, from the database when fromDb is
     * true; other hosts are left alone. UpdateProgressAsyncTask calls this from its background
     * method.
     */
    public void update(boolean fromDb) {
        if (this.activity instanceof BrowseDepartment) {
            ((BrowseDepartment) this.activity).update(fromDb);
        } else if (activity instanceof KDSDepartment) {
            ((KDSDepartment) this.activity).update(fromDb);
        }
    }

    /**
     * Handles the next button by passing -1 as the status code. If lastClick returns true the tap
     * is dropped. Item rows get the change and a redraw at once. Group rows only get a busy,
     * disabled button and a shrink animation here; their items change later on the background
     * task. Either way the tag is then queued through updateProgress.
     */
    public void onClickNext(View v) {
        if (DishManager.lastClick(this.activity)) {
            return;
        }

        if (adapter_type == ADAPTER_TYPE.PROGRESS_STATION) {

            if (v.getTag() instanceof OrderDetail) {
                // Without a row view stored under VIEW_ID, the item is not changed here, but
                // updateProgress at the end still saves it as it is.
                if (v.getTag(ProgressItemAdapter.VIEW_ID) != null) {
                    View view = (View) v.getTag(ProgressItemAdapter.VIEW_ID);
                    OrderDetail orderDetail = (OrderDetail) v.getTag();
                    // As in the KDS branch, the new status is kept on the object here.
                    setStatus(orderDetail, -1);
                    if (mainProgressAdapter != null)
                        mainProgressAdapter.updateOrderView(view, orderDetail);

                    // On BrowseTableAdvance the same row view is also redrawn through the
                    // secondary adapter.
                    if (activity instanceof BrowseTableAdvance)
                        secondaryProgressAdapter.updateOrderView(view, orderDetail);
                }
            } else {

                // Marks the group's button busy and disables it before the save is queued.
                if (v instanceof ImageView) {
                    ImageView nextButton = (ImageView) v;
                    nextButton.setBackgroundResource(R.drawable.button_next_busy);
                    nextButton.setEnabled(false);
                }

                closeSecondaryDialog();
                if (v.getTag() instanceof GroupOrderDetail) {
                    final GroupOrderDetail groupOrderDetail = (GroupOrderDetail) v.getTag();

                    if (groupOrderDetail.getTag() instanceof View) {
                        View status = (View) groupOrderDetail.getTag();

                        // Scales the group's status view from full size to zero about its centre
                        // over 1000 ms. Because fill-after is false, the view returns to full size
                        // when the animation ends.
                        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setDuration(1000);
                        scaleAnimation.setFillAfter(false);
                        status.startAnimation(scaleAnimation);
                    }
                }
            }

        } else if (adapter_type == ADAPTER_TYPE.KDS) {

            if (v.getTag() instanceof OrderDetail) {
                if (v.getTag(KDSProgressItemAdapter.VIEW_ID) != null) {
                    View view = (View) v.getTag(KDSProgressItemAdapter.VIEW_ID);
                    OrderDetail orderDetail = (OrderDetail) v.getTag();
                    // Applies the next status and redraws the row; the save task stores it.
                    setStatus(orderDetail, -1);
                    if (mainKdsProgressAdapter != null) {
                        mainKdsProgressAdapter.updateOrderView(view, orderDetail);
                    }

                    if (activity instanceof BrowseTableAdvance)
                        secondaryKdsProgressAdapter.updateOrderView(view, orderDetail);
                }
            } else if (v.getTag() instanceof OrderDetail) {
                if (v.getTag(KDSProgressItemNewPendingListdataAdapter.ITEM_ID) != null) {
                    View view = (View) v.getTag(KDSProgressItemNewPendingListdataAdapter.ITEM_ID);
                    OrderDetail orderDetail = (OrderDetail) v.getTag();
                    int status = orderDetail.getStatus();
                    setStatus(orderDetail, -1);
                    orderDetail.setStatus(status);
                }
            } else {

                if (v instanceof ImageView) {
                    ImageView nextButton = (ImageView) v;
                    nextButton.setBackgroundResource(R.drawable.button_next_busy);
                    nextButton.setEnabled(false);
                }

                closeSecondaryDialog();
                if (v.getTag() instanceof GroupOrderDetail) {
                    final GroupOrderDetail groupOrderDetail = (GroupOrderDetail) v.getTag();

                    if (groupOrderDetail.getTag() instanceof View) {
                        View status = (View) groupOrderDetail.getTag();

                        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        // Same shrink as the progress-station branch at half the duration, 500 ms.
                        // It also resets KDSDepartment.positionByOverlay to 0.
                        scaleAnimation.setDuration(500);
                        scaleAnimation.setFillAfter(false);
                        status.startAnimation(scaleAnimation);
                        KDSDepartment.positionByOverlay = 0;
                    }
                }
            }

            // Each KDS tap that gets past lastClick passes false to isRefreshKDS on a
            // KDSDepartment host before the save is queued.
            if (activity instanceof KDSDepartment)
                ((KDSDepartment) activity).isRefreshKDS(false);
        }

        // Runs for every tag type, including tags no branch above handled. UpdateProgressAsyncTask
        // returns early for anything that is neither an OrderDetail nor a group.
        updateProgress(v.getTag(), -1);
    }

    /**
     * Short toast on the host activity. Callers need setUpData to have set activity first.
     */
    void showMessage(String message) {
        Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Selected progress filter of a BrowseDepartment or KDSDepartment host, or 0 for any other
     * host. Values above 6 block the status menu. checkSendToCook needs 2, and
     * checkDeliveredtoBill needs 5 or a negative value.
     */
    public int getSelectedProgress() {
        if (this.activity instanceof BrowseDepartment) {
            return ((BrowseDepartment) this.activity).getSelectedProgress();
        } else if (this.activity instanceof KDSDepartment) {
            return ((KDSDepartment) this.activity).getSelectedProgress();
        }
        return 0;
    }

    /**
     * Department id of a KDSDepartment or BrowseDepartment host, or 0 for any other host; it is
     * passed to grouping and to the batch list queries.
     */
    public long getSelectedDepartment() {
        if (this.activity instanceof KDSDepartment) {
            return ((KDSDepartment) this.activity).getSelectedDepartment();
        } else if (this.activity instanceof BrowseDepartment) {
            return ((BrowseDepartment) this.activity).getSelectedDepartment();
        }
        return 0;
    }

    /**
     * Queues UpdateProgressAsyncTask through TaskHelper with the object (an OrderDetail, a
     * GroupOrderDetail or a list of GroupOrderDetail) and the status code. For groups the code is
     * applied on the task.
     */
    public void updateProgress(Object obj, int id) {
        TaskHelper.execute(activity, new UpdateProgressAsyncTask(obj, id), 0);

    }

    /**
     * Changes the item's status through the manager's UI helper. When the status progress is 1 in
     * secondary mode, or the status is WAITING_COOKING in primary mode, the fire time is stamped
     * first, rounded down to a whole 2000 ms; for example 1234567 ms gives 1234000.
     */
    public void setStatus(OrderDetail orderDetail, int id) {
        long servertime = System.currentTimeMillis();
        if (isStatusProgress) {
            if (orderDetail.getStatusProgress() == 1) {
                orderDetail.setFireTime(servertime - (servertime % 2000));
            }

            // In secondary mode the main status moves only while it is below DELIVERED. The
            // status-progress change runs when a specific code is given, or when the status is
            // DELIVERED or later. That test reads the status after setOrderStatus may have moved
            // it, so a status that just reached DELIVERED also triggers the status-progress change
            // in the same call.
            if (orderDetail.getStatus() < OrderDetail.STATUS.DELIVERED)
                manager.getUI().setOrderStatus(orderDetail, id);

            if (id != -1 || orderDetail.getStatus() >= OrderDetail.STATUS.DELIVERED) {
                manager.getUI().setOrderStatusProgress(orderDetail, id);
            }

        } else {
            if (orderDetail.getStatus() == OrderDetail.STATUS.WAITING_COOKING) {
                orderDetail.setFireTime(servertime - (servertime % 2000));
            }
            manager.getUI().setOrderStatus(orderDetail, id);
        }
    }


    /**
     * Saves status changes off the UI thread, logs them, prints tickets for groups with newly
     * advanced items and raises pickup notices. obj and id are fixed at construction. The outer
     * mode and isStatusProgress are read when the task runs.
     */
    class UpdateProgressAsyncTask extends AsyncTask<Integer, Integer, Integer> {
        Object obj;
        int id;

        public UpdateProgressAsyncTask(Object obj, int id) {
            this.obj = obj;
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... unused) {

            // Collects, comma-separated, the dish names of items left at status progress 3
            // (secondary) or WAITING_DELIVERY (primary) by a -1 change in this run.
            final StringBuffer tableNo = new StringBuffer();

            // Event log text: "By" with the user name, then one line per item with its global id,
            // dish name and status name.
            final StringBuilder b = new StringBuilder();

            // Actor info from preferences, attached to an item's action log only when the code is
            // PAID or CANCEL.
            JSONObject action = PrefManager.getActorInfo(activity);
            b.append("By " + DishManager.getUsername());

            String tableName = "";
            int orderId = 0;
            int count = 0;

            // No setStatus call here: onClickItem and onClickNext change the item before queuing,
            // so the task only logs and saves the item in whatever state it has. The dirty flag is
            // cleared before updateOrder.
            if (obj instanceof OrderDetail) {
                OrderDetail orderDetail = (OrderDetail) obj;
                String status = OrderDetail.convertStatusToString(orderDetail.getStatus());

                if (id == OrderDetail.STATUS.PAID || id == OrderDetail.STATUS.CANCEL) {
                    orderDetail.logAction(status, action);
                }
                orderDetail.setDirty(false);
                manager.updateOrder(orderDetail, false, true, false);


                b.append("\n" + orderDetail.getGlobalId() + "- " + orderDetail.getDishName() + ": " + status);


                // In TABLE or ORDER mode, a single item that a -1 change left at status progress 3
                // or WAITING_DELIVERY becomes a one-item pickup notice. The notice carries its
                // receipt number and upper-cased table number.
                if (mode == Mode.TABLE || mode == Mode.ORDER) {
                    if (id == -1 && ((orderDetail.getStatusProgress() == 3 && isStatusProgress) || (orderDetail.getStatus() == OrderDetail.STATUS.WAITING_DELIVERY && !isStatusProgress))) {
                        tableNo.append(orderDetail.getDishName());
                        orderId = (int) orderDetail.getReceiptNo();
                        tableName = orderDetail.getTableNo().toUpperCase();
                        count = 1;
                    }
                }
            } else if (obj instanceof GroupOrderDetail || obj instanceof List && ((List) obj).get(0) instanceof GroupOrderDetail) {

                List<GroupOrderDetail> lGroupOrderDetail = new ArrayList<>();
                if (obj instanceof GroupOrderDetail) {
                    lGroupOrderDetail = new ArrayList<>();
                    lGroupOrderDetail.add((GroupOrderDetail) obj);
                } else
                    lGroupOrderDetail = (List<GroupOrderDetail>) obj;

                PrefManager.getHoldFire(activity);

                int hasNew = 0;
                int size = lGroupOrderDetail.size();

                // Each item gets setStatus with the task's code, so group changes happen here on
                // the background thread. Only the last item of each group passes true as the third
                // argument of updateOrder.
                for (int i = 0; i < size; i++) {
                    GroupOrderDetail groupOrderDetail = lGroupOrderDetail.get(i);
                    int len = groupOrderDetail.lOrderDetail.size();
                    hasNew = 0;
                    for (int j = 0; j < len; j++) {
                        OrderDetail orderDetail = groupOrderDetail.lOrderDetail.get(j);

                        setStatus(orderDetail, id);
                        String status = OrderDetail.convertStatusToString(orderDetail.getStatus());

                        if (id == OrderDetail.STATUS.PAID || id == OrderDetail.STATUS.CANCEL) {
                            orderDetail.logAction(status, action);
                        }

                        orderDetail.setDirty(false);
                        if (j == len - 1) {
                            manager.updateOrder(orderDetail, false, true, false);
                        } else
                            manager.updateOrder(orderDetail, false, false, false);


                        b.append("\n" + orderDetail.getGlobalId() + "- " + orderDetail.getDishName() + ": " + status);

                        // hasNew is reset for each group. It is set when a -1 change leaves any
                        // item at status progress 2 (secondary) or COOKING (primary).
                        if (id == -1 && ((orderDetail.getStatusProgress() == 2 && isStatusProgress) || (orderDetail.getStatus() == OrderDetail.STATUS.COOKING && !isStatusProgress)))
                            hasNew = 1;

                        if (mode == Mode.TABLE || mode == Mode.ORDER) {


                            // Pickup items are pooled across all groups. The first one sets the
                            // receipt number and table name, and later ones only add ", " and
                            // their dish name; Soup then Tea gives "Soup, Tea" with count 2.
                            if (id == -1 && ((orderDetail.getStatusProgress() == 3 && isStatusProgress) || (orderDetail.getStatus() == OrderDetail.STATUS.WAITING_DELIVERY && !isStatusProgress))) {
                                if (count == 0) {
                                    orderId = (int) orderDetail.getReceiptNo();
                                    tableName = orderDetail.getTableNo().toUpperCase();
                                    tableNo.append(orderDetail.getDishName());
                                } else {
                                    tableNo.append(", " + orderDetail.getDishName());
                                }
                                count++;
                            }
                        }

                    }

                    // A group with hasNew set is printed at once, but only when a network printer
                    // is attached. A non-empty printNow result is logged as a failure and does not
                    // stop the loop.
                    if (hasNew == 1) {
                        AsyncTaskPrinter2 asyncTaskPrinter2 = new AsyncTaskPrinter2(activity, activity, null, true, groupOrderDetail.lOrderDetail, -1, manager.getCurOrder());
                        if (asyncTaskPrinter2.hasNetworkPrinterAttached()) {
                            String result = asyncTaskPrinter2.printNow();

                            if (!TextUtils.isEmpty(result)) {
                                DishManager.eventError("TAG", "Printing has failed:" + result);
                            }
                        }
                    }
                }
            } else {
                return 0;
            }


            // The event log entry and the host refresh run for both the single-item and group
            // branches; update(true) is called from this background thread.
            DishManager.eventInfo("TAG", b.toString());

            update(true);
            // Builds the notice label from the table name and item count: table T5 with 2 items
            // gives "T5, 2 items", and with 1 item "T5, 1 item". That label is passed as the
            // tableNo argument of onCallWaiter and the joined dish names as its orderDetail
            // argument.
            if (!TextUtils.isEmpty(tableNo)) {
                String itemNo = "";
                if (count > 1) {
                    itemNo = tableName + ", " + Integer.toString(count) + " items";
                } else {
                    itemNo = tableName + ", " + Integer.toString(count) + " item";
                }
                onCallWaiter(orderId, itemNo, tableNo.toString());
            }

            return 0;
        }

        /**
         * BrowseQuick is refreshed here on the UI thread, since update(true) in the background
         * covers only department hosts.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if (activity instanceof BrowseQuick)
                ((BrowseQuick) activity).update();
            super.onPostExecute(result);
        }
    }

    /**
     * The notification id is 812733 plus the receipt number, so repeated notices for the same
     * receipt reuse one id. Device names containing "welnetia" also get a request notification,
     * whose text depends on table or order mode.
     */
    public void onCallWaiter(int receiptno, String tableNo, String orderDetail) {

        if (PrefManager.getDeviceName(this.activity).contains("welnetia")) {
            // TABLE mode titles the request notice with the table label and dish names. Any other
            // mode uses the receipt number as "Order No".
            if (mode == Mode.TABLE) {
                manager.getNoti().showNotificationRemoteRequest(
                        812733 + receiptno, "Pick Up for table " + tableNo + ", " + orderDetail, "Pickup for " + tableNo, orderDetail);
                manager.getNoti().autoShowRemoteNotification(812733 + receiptno, "Pick Up for table " + tableNo + ", " + orderDetail, "Pickup for " + tableNo, orderDetail);
            } else {
                manager.getNoti().showNotificationRemoteRequest(
                        812733 + receiptno, "Order No " + receiptno,
                        "Pickup for " + tableNo, orderDetail);
                manager.getNoti().autoShowRemoteNotification(812733 + receiptno, "Order No " + receiptno, "Pickup for " + tableNo, orderDetail);
            }
        } else {
            // Other devices get only the auto-shown notice, titled "Pickup".
            manager.getNoti().autoShowRemoteNotification(812733 + receiptno, "Pickup", "Pickup for " + tableNo, orderDetail);
        }
    }

    /**
     * Returns true for an admin when allowProgressSecurity is true, or for any user with the
     * progress-setting right whatever the flag; otherwise false. The manager is fetched from
     * DishManager.getInstance if it is null.
     */
    public boolean hasAdminPermission(boolean allowProgressSecurity) {
        if (manager == null) {
            manager = DishManager.getInstance();
        }

        if (allowProgressSecurity
                && manager.isUserAdmin()) {
            return true;
        }

        if (manager.isUserProgressSetting()) {
            return true;
        }

        return false;
    }

    /**
     * Advances, with code -1, items whose pickup time is near, as one batch. It works only while
     * the selected progress filter is 2. It returns -1 for other filters or on any exception, 0
     * when timeSecond is zero or negative or nothing qualifies, and otherwise the number of items
     * queued.
     */
    public int checkSendToCook(long timeSecond) {
        int result = 0;
        if (timeSecond <= 0) {
            return result;
        }
        try {
            if (getSelectedProgress() == 2) {
                long currentTime = System.currentTimeMillis();
                List<OrderDetail> lOrder = null;
                if (isStatusProgress)
                    lOrder = manager.getListOrderByStatusProgress(getSelectedDepartment(), 0, getSorting());
                else
                    lOrder = manager.getListOrderByDepartment(getSelectedDepartment(), 0, getSorting());

                if (lOrder != null && lOrder.size() > 0) {
                    List<OrderDetail> lFire = new ArrayList<>();
                    for (OrderDetail orderDetail : lOrder) {
                        // An item qualifies when it has a pickup time less than timeSecond ahead.
                        // With timeSecond 300, a pickup 240000 ms away qualifies and one 360000 ms
                        // away does not. A pickup already past gives a negative gap and also
                        // qualifies.
                        if (orderDetail.getPickup() > 0
                                && (orderDetail.getPickup() - currentTime) < timeSecond * 1000) {
                            lFire.add(orderDetail);
                        }
                    }
                    if (lFire.size() > 0) {


                        List<GroupOrderDetail> lGroupOrderDetail = null;
                        // Grouping uses the main adapter on BrowseDepartment and the main KDS
                        // adapter on KDSDepartment. With no grouping nothing is updated and the
                        // result stays 0.
                        if (activity instanceof BrowseDepartment)
                            lGroupOrderDetail = mainProgressAdapter.getData(lFire, mode, getSelectedDepartment(), false);
                        else if (activity instanceof KDSDepartment)
                            lGroupOrderDetail = mainKdsProgressAdapter.getData(lFire, mode, getSelectedDepartment(), false);

                        if (lGroupOrderDetail != null) {
                            // The groups go through the same task as a group tap, so each item
                            // gets setStatus(-1) off the UI thread. The returned count is of
                            // items, not groups.
                            updateProgress(lGroupOrderDetail, -1);
                            result = lFire.size();
                        }
                    }
                }
            } else {
                result = -1;
            }
        } catch (Exception ex) {
            Log.d("TAG", "checkSendToCook has encountered " + ex.getClass().toString() + ":" + ex.getMessage());
            result = -1;
        }
        return result;
    }

    /**
     * Returns the sorting of the hosting Activity, or null for any other Activity.
     */
    private String getSorting() {
        String sorting = null;
        if (activity instanceof BrowseDepartment) {
            sorting = ((BrowseDepartment) activity).getSorting();
        } else if (activity instanceof KDSDepartment) {
            sorting = ((KDSDepartment) activity).getSorting();
        }
        return sorting;
    }

    /**
     * Advances, with code -1, items left unchanged too long. It runs when the selected progress is
     * 5 or negative, reading the list for value 5. It returns -1 for other filters or on
     * exception, 0 for a non-positive timeSecond or no match, and otherwise the number of items
     * queued.
     */
    public int checkDeliveredtoBill(long timeSecond) {
        int result = 0;
        if (timeSecond <= 0) {
            return result;
        }

        try {
            if (getSelectedProgress() == 5 || getSelectedProgress() < 0) {
                long currentTime = System.currentTimeMillis();
                List<OrderDetail> lOrder = null;
                if (isStatusProgress)
                    lOrder = manager.getListOrderByStatusProgress(getSelectedDepartment(), 5, getSorting());
                else
                    lOrder = manager.getListOrderByDepartment(getSelectedDepartment(), 5, getSorting());
                if (lOrder != null && lOrder.size() > 0) {
                    List<OrderDetail> lFire = new ArrayList<>();
                    for (OrderDetail orderDetail : lOrder) {
                        long modified = orderDetail.getModifiedTime();
                        // An item qualifies when it was modified more than timeSecond ago. With
                        // timeSecond 600, an item modified 660000 ms ago qualifies and one
                        // modified 540000 ms ago does not. A zero modified time is skipped.
                        if (modified > 0 && (currentTime - modified) > timeSecond * 1000) {
                            lFire.add(orderDetail);
                        }
                    }
                    if (lFire.size() > 0) {

                        List<GroupOrderDetail> lGroupOrderDetail = null;
                        if (activity instanceof BrowseDepartment)
                            lGroupOrderDetail = mainProgressAdapter.getData(lFire, mode, getSelectedDepartment(), false);
                        else if (activity instanceof KDSDepartment)
                            lGroupOrderDetail = mainKdsProgressAdapter.getData(lFire, mode, getSelectedDepartment(), false);

                        if (lGroupOrderDetail != null) {
                            updateProgress(lGroupOrderDetail, -1);
                            result = lFire.size();
                        }
                    }
                }

            } else {
                result = -1;
            }
        } catch (Exception ex) {
            Log.d("TAG", "checkDeliveredtoBill has encountered " + ex.getClass().toString() + ":" + ex.getMessage());
            result = -1;
        }
        return result;
    }

    /**
     * Prints the given items for selectedOrder with the caller's listener, passing the
     * order-printer-not-set-up message text to autoPrint.
     */
    public void printOrder(Activity activity, List<OrderDetail> listOrder, OnCompleteListener onCompleteListener, Order selectedOrder) {
        AsyncTaskPrinter2 printer = new AsyncTaskPrinter2(activity, activity, onCompleteListener, false, listOrder, 1, selectedOrder);
        printer.autoPrint(activity.getString(R.string.msg_printer_order_not_setup));
    }


    /**
     * Lists order printers from preference slots 1 up to the printer count, keeping those with an
     * address or a positive first location, and lets the user pick "Auto" or one printer. The
     * dialog is not cancelable, so only Cancel or a choice closes it.
     */
    public void selectPrinterOpenDialog(final Activity activity, final List<OrderDetail> orderDetails) {
        final List<PrinterSetting> lPrinter = new ArrayList<PrinterSetting>();
        PrinterSetting printerSetting;

        int lenPrinter = PrefManager.getOrderPrinterCount(activity);
        for (int i = 0; i < lenPrinter; i++) {
            printerSetting = PrefManager.getOrderPrinter(activity, i + 1);
            if (!TextUtils.isEmpty(printerSetting.getAddess())
                    || printerSetting.getLocation(0) > 0) {
                lPrinter.add(printerSetting);
            }
        }

        // Label 0 is "Auto", so printer i-1 sits at label i; two kept printers give three labels.
        String[] printers = new String[lPrinter.size() + 1];

        for (int i = 0, len = printers.length; i < len; i++) {
            if (i == 0) {
                printers[i] = "Auto";
            } else {

                StringBuilder builder = new StringBuilder();
                Map<Long, Long> printerLocation = lPrinter.get(i - 1).getLocation();

                int count = 0;
                // Each label joins location names with commas, with none after the last, then adds
                // the address in parentheses; locations -1 and -3 give "Common,Common (ONLY
                // NPT)(address)". Other values are named by getPrinterLocation.
                for (Map.Entry<Long, Long> entry : printerLocation.entrySet()) {
                    String name = "";
                    long value = entry.getValue();
                    if (value == -1) {
                        name = "Common";
                    } else if (value == -2) {
                        name = "Common (NON NPT)";
                    } else if (value == -3) {
                        name = "Common (ONLY NPT)";
                    } else {
                        name = getPrinterLocation(value);
                    }
                    count = count + 1;
                    if (count == printerLocation.entrySet().size()) {
                        builder.append(name);
                    } else {
                        builder.append(name + ",");
                    }
                }

                printers[i] = builder.toString() + "(" + lPrinter.get(i - 1).getAddess() + ")";
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.title_select_printer))
                .setItems(printers, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        try {
                            // Auto prints for the manager's current order. A chosen printer gets
                            // the items as its tag and prints through the printer-specific
                            // constructor. Exceptions are logged under TAG and shown as a toast.
                            if (which == 0) {
                                AsyncTaskPrinter2 printer = new AsyncTaskPrinter2(activity, activity, null, false, orderDetails, 1, manager.getCurOrder());
                                printer.autoPrint(activity.getString(R.string.msg_printer_for_has_not_been_setup));
                            } else {
                                lPrinter.get(which - 1).setTag(orderDetails);
                                AsyncTaskPrinter2 printer = new AsyncTaskPrinter2(activity, activity, null, false, false, orderDetails, lPrinter.get(which - 1));
                                printer.autoPrint(activity.getString(R.string.msg_printer_for_has_not_been_setup, printers[which]));
                            }
                        } catch (Exception ex) {
                            DishManager.eventError(TAG, "selectPrinterOpenDialog has Encountered "
                                    + ex.getClass().getSimpleName() + ": " + ex.getMessage());

                            AlertUtils.showToast(activity, "Encountered "
                                    + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                        }
                    }
                });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setCancelable(false);
        builder.create()
                .show();
    }

    /**
     * Negative values other than the three named by the caller also read "Common". Zero and
     * positive values are looked up as department printable names.
     */
    private String getPrinterLocation(long value) {
        if (value < 0) {
            return "Common";
        }
        return manager.departmentName.getPrintableName(value);
    }

    /**
     * Returns department names in the order of the custom department view from preferences when
     * one is set, and otherwise every department name from the manager. Each custom key is looked
     * up twice.
     */
    public static List<String> listDepartment(Context context,DishManager manager) {
        DepartmentName departmentName = manager.departmentName;
        List<Name> lDepartments = new ArrayList<Name>();
        List<String> listDepartment = new ArrayList<String>();
        List<Long> customDepartmentView = PrefManager.getCustomDepartmentView(context);
        if (customDepartmentView != null) {
            for (Long key : customDepartmentView) {
                lDepartments.add(departmentName.findName(key));
                listDepartment.add(departmentName.findName(key).getName());
            }
        } else {
            for(Name name: manager.departmentName.get()){
                lDepartments.add(name);
                listDepartment.add(name.getName());
            }
        }
        return listDepartment;
    }

    /**
     * Offers four receipt actions by option index: 0 prints on the receipt printer, 1 on the paid
     * printer, 2 shares a receipt link and 3 emails the receipt. The receipt argument is used only
     * by the email option when no type dialog is shown.
     */
    public void printReceiptOpenDialog(Activity activity, String receipt, Order curOrder) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String[] itemArray = activity.getResources().getStringArray(R.array.print_receipt_option_array);
        String title = activity.getString(R.string.title_select_option);
        builder.setTitle(title)
                .setCancelable(false)
                .setItems(itemArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                PrinterSetting receiptPrinter = PrefManager.getReceiptPrinter(activity);
                                // The receipt-type dialog appears only when the show-print-type
                                // preference is on and the order has more than one payment.
                                // Otherwise the printer prints directly with whatever print type
                                // is stored.
                                if (PrefManager.getReceiptShowPrintType(activity) && curOrder.getPaidMode().getList().size() > 1) {
                                    openReceiptTypeDialog(curOrder, activity, itemArray[which], receiptPrinter);
                                } else {
                                    printReceiptReportByPrinter(curOrder, activity, itemArray[which], receiptPrinter);
                                }
                                break;
                            case 1:
                                PrinterSetting paidPrinter = PrefManager.getPaidPrinter(activity);
                                if (PrefManager.getReceiptShowPrintType(activity) && curOrder.getPaidMode().getList().size() > 1) {
                                    openReceiptTypeDialog(curOrder, activity, itemArray[which], paidPrinter);
                                } else {
                                    printReceiptReportByPrinter(curOrder, activity, itemArray[which], paidPrinter);
                                }
                                break;
                            case 2:
                                if (PrefManager.getReceiptShowPrintType(activity) && curOrder.getPaidMode().getList().size() > 1) {
                                    final List<PaymentDetail> paymentDetailList = curOrder.getPaidMode().getList();
                                    SetupMultiplePaymentReceiptDialog receiptDialog = new SetupMultiplePaymentReceiptDialog(activity, curOrder,
                                            manager, paymentDetailList, new SetupMultiplePaymentReceiptDialog.MultiplePaymentListener() {
                                        @Override
                                        public void onClickSelectReceiptType(int index, String type) {
                                            // Choice 0 sets print type -1, choice 1 shares one
                                            // link per payment, and any other choice n selects
                                            // payment n-2 before a single link is made; choice 3
                                            // sets print type 1.
                                            switch (index) {
                                                case 0:
                                                    PrefManager.setReceiptPrintType(activity, -1);
                                                    break;
                                                case 1:
                                                    shareIndividualPrintLink(activity, curOrder, paymentDetailList);
                                                    return;
                                                default:
                                                    PrefManager.setReceiptPrintType(activity, index - 2);
                                                    break;
                                            }
                                            generateLinkAndShare(activity, curOrder);
                                        }
                                    });
                                    receiptDialog.openReceiptTypeDialog();
                                } else {
                                    generateLinkAndShare(activity, curOrder);
                                }
                                break;
                            case 3:
                                if (PrefManager.getReceiptShowPrintType(activity) && curOrder.getPaidMode().getList().size() > 1) {
                                    final List<PaymentDetail> paymentList = curOrder.getPaidMode().getList();
                                    SetupMultiplePaymentReceiptDialog receiptDialog = new SetupMultiplePaymentReceiptDialog(activity, curOrder,
                                            manager, paymentList, new SetupMultiplePaymentReceiptDialog.MultiplePaymentListener() {
                                        @Override
                                        public void onClickSelectReceiptType(int index, String type) {
                                            String receiptText;
                                            switch (index) {
                                                case 0:
                                                    PrefManager.setReceiptPrintType(activity, -1);
                                                    receiptText = SMSManager.getReceipt(activity, manager, curOrder, 1, 48, false).toString();
                                                    break;
                                                case 1:
                                                    // Choice 1 joins one receipt per payment, each with
                                                    // a bold payment-type header, setting the print type
                                                    // to that payment's index before building it; three
                                                    // payments use types 0, 1 and 2 in order.
                                                    StringBuilder builder = new StringBuilder();

                                                    int payTypeCount = 0;
                                                    for (int i = 0; i < paymentList.size(); i++) {
                                                        builder.append("\n" + "<b>Payment Type :  " + paymentList.get(i).getType().get() + "</b>" + "\n");
                                                        PrefManager.setReceiptPrintType(activity, payTypeCount);
                                                        payTypeCount++;
                                                        builder.append(SMSManager.getReceipt(activity, manager, curOrder, 1, 48, false).toString());
                                                    }

                                                    receiptText = builder.toString();
                                                    break;
                                                default:
                                                    PrefManager.setReceiptPrintType(activity, index - 2);
                                                    receiptText = SMSManager.getReceipt(activity, manager, curOrder, 1, 48, false).toString();
                                                    break;
                                            }

                                            // The print type is put back to -1 before the email
                                            // screen opens.
                                            if (receiptText != null) {
                                                PrefManager.setReceiptPrintType(activity, -1);
                                            }
                                            receiptEmail(activity, curOrder, receiptText);
                                        }
                                    });
                                    receiptDialog.openReceiptTypeDialog();
                                } else {
                                    receiptEmail(activity, curOrder, receipt);
                                }
                                break;
                        }
                    }
                });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Passes the receipt text, special note and receipt number to EmailReceiptActivity in a
     * Bundle, after making curOrder the manager's current order.
     */
    private void receiptEmail(Activity activity, Order curOrder, String receipt) {
        Bundle bundle = new Bundle();
        bundle.putString("receipt_content", receipt);
        bundle.putString("payment_note", curOrder.getSpecialNote());
        bundle.putLong("order_no", curOrder.getReceiptNo());
        manager.setCurOrder(curOrder);

        Intent intent = new Intent(activity, EmailReceiptActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Runs GenerateReceiptLinkAsyncTask and, on success, opens the share chooser with the returned
     * text as plain text; a failure does nothing.
     */
    private void generateLinkAndShare(Activity activity, Order curOrder) {
        TaskHelper.execute(activity, new GenerateReceiptLinkAsyncTask(activity, manager, curOrder,
                new GenerateReceiptLinkAsyncTask.onCompleteListener() {
                    @Override
                    public void notifySucess(String id) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, id);
                        sendIntent.setType("text/plain");
                        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share_to)));
                    }

                    @Override
                    public void notifyFailure() {
                    }
                }), 0);
    }

    /**
     * Creates one link per payment, one after another. Each success appends the link and calls
     * this method again until shareCount reaches the number of payments, then shares all the links
     * together. A failure resets the counter and the print type, and clears the links gathered
     * so far.
     */
    private void shareIndividualPrintLink(Activity activity, Order curOrder, List<PaymentDetail> paymentDetailList) {
        PrefManager.setReceiptPrintType(activity, shareCount);
        shareCount++;
        TaskHelper.execute(activity, new GenerateReceiptLinkAsyncTask(activity, manager, curOrder,
                new GenerateReceiptLinkAsyncTask.onCompleteListener() {
                    @Override
                    public void notifySucess(String id) {
                        stringBuilder.append(id + "\n\n");
                        Log.d("===bu", stringBuilder.toString());
                        // With three payments, the calls set print types 0, 1 and 2. The third
                        // success finds shareCount at 3 and shares all three links, separated by
                        // blank lines.
                        if (paymentDetailList.size() == shareCount) {
                            shareCount = 0;
                            PrefManager.setReceiptPrintType(activity, -1);
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
                            sendIntent.setType("text/plain");
                            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share_to)));
                            stringBuilder.delete(0, stringBuilder.length());
                        } else {
                            shareIndividualPrintLink(activity, curOrder, paymentDetailList);
                        }
                    }

                    @Override
                    public void notifyFailure() {
                        shareCount = 0;
                        stringBuilder.delete(0, stringBuilder.length());
                        PrefManager.setReceiptPrintType(activity, -1);
                    }
                }), 0);
    }

    /**
     * Asks the receipt type for a multi-payment order, then prints on the given printer. Choice 0
     * prints with type -1, choice 1 prints one receipt per payment, and choice n prints once for
     * payment n-2.
     */
    private void openReceiptTypeDialog(final Order curOrder, final Activity activity, final String option, final PrinterSetting printerSetting) {
        final List<PaymentDetail> paymentDetailList = curOrder.getPaidMode().getList();
        SetupMultiplePaymentReceiptDialog receiptDialog = new SetupMultiplePaymentReceiptDialog(activity, curOrder,
                manager, paymentDetailList, new SetupMultiplePaymentReceiptDialog.MultiplePaymentListener() {
            @Override
            public void onClickSelectReceiptType(int index, String type) {
                switch (index) {
                    case 0:
                        PrefManager.setReceiptPrintType(activity, -1);
                        break;
                    case 1:
                        autoPrintIndividualReceipt(curOrder, activity, option, paymentDetailList, printerSetting);
                        return;
                    default:
                        PrefManager.setReceiptPrintType(activity, index - 2);
                        break;
                }

                printReceiptReportByPrinter(curOrder, activity, option, printerSetting);
            }
        });
        receiptDialog.openReceiptTypeDialog();
    }

    /**
     * Index of the next payment for autoPrintIndividualReceipt. It is kept on the instance across
     * calls and reset to 0 when a run finishes or fails.
     */
    int count = 0;

    /**
     * Prints one receipt per payment in turn: it sets the print type to count, increments count
     * and prints. Each success starts the next until count equals the number of payments, then
     * resets count and the print type to -1. With two payments, types 0 and 1 print and the second
     * success ends the run. A failure stops the run and resets both.
     */
    private void autoPrintIndividualReceipt(final Order curOrder, final Activity activity, final String option, final List<PaymentDetail> paymentDetailList, final PrinterSetting printerSetting) {
        PrefManager.setReceiptPrintType(activity, count);
        count++;
        AsyncTaskPrinter2 asyncTaskPrinter2 = new AsyncTaskPrinter2(activity, activity, new OnCompleteListener() {
            @Override
            public void notifySuccess() {
                if (count != paymentDetailList.size())
                    autoPrintIndividualReceipt(curOrder, activity, option, paymentDetailList, printerSetting);
                else {
                    count = 0;
                    PrefManager.setReceiptPrintType(activity, -1);
                }
            }

            @Override
            public void notifyFailure() {
                count = 0;
                PrefManager.setReceiptPrintType(activity, -1);
            }
        }, false, curOrder, false, printerSetting);
        asyncTaskPrinter2.autoPrint(activity.getString(R.string.msg_printer_for_has_not_been_setup, option));
    }

    /**
     * Prints the order once on the given printer and resets the print type to -1 on success or
     * failure, so a type chosen in the dialog applies to this print only.
     */
    private void printReceiptReportByPrinter(Order curOrder, Activity activity, final String option, PrinterSetting printerSetting) {
        AsyncTaskPrinter2 asyncTaskPrinter2 = new AsyncTaskPrinter2(activity, activity, new OnCompleteListener() {
            @Override
            public void notifySuccess() {
                PrefManager.setReceiptPrintType(activity, -1);
            }

            @Override
            public void notifyFailure() {
                PrefManager.setReceiptPrintType(activity, -1);
            }
        }, false, curOrder, false, printerSetting);
        asyncTaskPrinter2.autoPrint(activity.getString(R.string.msg_printer_for_has_not_been_setup, option));
    }
}
