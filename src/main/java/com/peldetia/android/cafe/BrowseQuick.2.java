/*
 * Runs a quick-order screen that has two jobs: browsing dishes and saving the current order. The
 * browse area has action, promotion and category rows plus an item grid, and all four adapters
 * read one shared QuickDishItemDataSourceV3. Taps on the rows, the grid and the pop-up dialogs all
 * go to the activity's own onItemClick. The order comes from adpterOrderDetail: orders with new
 * dishes are committed through AsyncTaskCheckOut, others through the two-argument saveOrder, and
 * cancelled or transferred items may then be auto-printed. initBrowseAdvanceView must run before
 * the category updates or openGridDialog, since they use the adapters and data source it creates.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV3;
import com.peldetia.android.cafe.adapter.QuickDishItemDataSourceV3;
import com.peldetia.android.cafe.adapter.QuickDishItemDialogAdapterV3;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.asyncTask.AsyncTaskCheckOut;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.control.HorizontalListView;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.TutorialView;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnAlertDialogClickListener;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import java.util.ArrayList;
import java.util.List;

public class BrowseQuick extends AbstractUpdateNetwork implements AdapterView.OnItemClickListener, TutorialView.TutorialListener, View.OnTouchListener {

    public enum ViewType {
        INTRO, TABLE, ORDER, SAVED, PAID, BARCODE, HISTORY
    }

    /**
     * Current screen mode; askSaveOrder compares it with getDefaultViewType() before starting a
     * new order.
     */
    ViewType vType;

    DishManager manager = null;
    LinearLayout llMainAdvanceQuick, llMainCustomizedQuickTabView;
    GridView gridViewBrowse = null;

    public QuickOrderItemAdapter adpterOrderDetail;
    /**
     * commitStatus is passed to the checkout in saveOrder(boolean), and a negative value first
     * marks every item with status -1; pictureGridWidth and numColumn size the shared data source,
     * and numColumn also sets the item grid's column count.
     */
    int commitStatus,pictureGridWidth;
    int numColumn = 0;
    /**
     * Tutorial progress, static and so shared by every instance; askSaveOrder moves it from 4 back
     * to 1 before re-adding the tutorial.
     */
    public static int step = 0;

    private HorizontalListView hvActions = null;
    private HorizontalListView hvPromotion = null;
    private HorizontalListView hvCategories = null;
    private GridView gridViewItems = null;

    /**
     * Built once by the first initBrowseAdvanceView call; null until then, and that null check is
     * how the method tells first build from refresh.
     */
    private QuickDishItemDataSourceV3 quickDishItemDataSourceV3;
    private QuickDishItemAdapterV3 adapterV3Actions;
    private QuickDishItemAdapterV3 adapterV3Promotions;
    private QuickDishItemAdapterV3 adapterV3Categories;
    private QuickDishItemAdapterV3 adapterV3Items;


    /**
     * The first call builds the data source and four adapters, with kinds 0 to 3 for actions,
     * promotions, categories and items, all sharing that one source. Later calls only refresh it.
     * mprice is applied only on the refresh path, so the first build shows listPvo without a price
     * filter.
     */
    void initBrowseAdvanceView(List<CategoryPriceDish> listPvo,String mprice) {

        llMainCustomizedQuickTabView.setVisibility(View.GONE);
        if (quickDishItemDataSourceV3 == null) {
            llMainAdvanceQuick.setVisibility(View.VISIBLE);
            gridViewBrowse.setVisibility(View.GONE);
            quickDishItemDataSourceV3 = new QuickDishItemDataSourceV3(this, listPvo, pictureGridWidth, numColumn);

            // Each row gets a shared touch listener so that touching it closes the keyboard and
            // updates isTouch, while the row still scrolls and clicks.
            adapterV3Actions = new QuickDishItemAdapterV3(this, quickDishItemDataSourceV3, hvActions, 0);
            hvActions.setAdapter(adapterV3Actions);
            hvActions.setOnItemClickListener(this);
            hvActions.setOnTouchListener(getTouchListener());

            adapterV3Promotions = new QuickDishItemAdapterV3(this, quickDishItemDataSourceV3, hvPromotion, 1);
            hvPromotion.setAdapter(adapterV3Promotions);
            hvPromotion.setOnItemClickListener(this);
            hvPromotion.setOnTouchListener(getTouchListener());

            adapterV3Categories = new QuickDishItemAdapterV3(this, quickDishItemDataSourceV3, hvCategories, 2);
            hvCategories.setAdapter(adapterV3Categories);
            hvCategories.setOnItemClickListener(this);
            hvCategories.setOnTouchListener(getTouchListener());

            // The items adapter gets no horizontal list, because the GridView below displays it.
            adapterV3Items = new QuickDishItemAdapterV3(this, quickDishItemDataSourceV3, null, 3);
            gridViewItems.setNumColumns(numColumn);
            gridViewItems.setAdapter(adapterV3Items);
            gridViewItems.setOnItemClickListener(this);
            // Returning false lets the grid still scroll and deliver item clicks after the
            // keyboard closes.
            gridViewItems.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    closeKeyboard();
                    return false;
                }
            });

            // Deferred with a posted Runnable so the counts are read after the adapters are
            // attached, on a later pass of the main loop. A row is hidden when actions hold
            // exactly 1 entry, promotions exactly 2, or categories none.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (adapterV3Actions.getCount() == 1) {
                        hvActions.setVisibility(View.GONE);
                    }
                    if (adapterV3Promotions.getCount() == 2) {
                        hvPromotion.setVisibility(View.GONE);
                    }

                    if (adapterV3Categories.getCount() == 0) {
                        hvCategories.setVisibility(View.GONE);

                    }
                }
            });
        } else {
            // The filter is set before update so the new list is loaded under the new price; every
            // adapter reads the same source, so all four must be notified.
            quickDishItemDataSourceV3.setPriceFilter(mprice);
            quickDishItemDataSourceV3.update(listPvo);
            adapterV3Actions.notifyDataSetChanged();
            adapterV3Promotions.notifyDataSetChanged();
            adapterV3Categories.notifyDataSetChanged();
            adapterV3Items.notifyDataSetChanged();

            // This path only brings the promotion row back, when it holds more than 2 entries, and
            // never hides it; a count of 2 after a refresh leaves the row as it was.
            if (adapterV3Promotions.getCount() > 2) {
                hvPromotion.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP by any listener from getTouchListener, so it
     * reports whether a finger is down on one of the rows.
     */
    private boolean isTouch = false;

    /**
     * Returns a new listener on every call, but all of them write the same isTouch field. It
     * returns false so the touched view keeps its own scrolling and click handling.
     */
    public View.OnTouchListener getTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                closeKeyboard();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isTouch = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        isTouch = false;
                        break;
                    default:
                        break;
                }
                return false;
            }
        };
    }


    /**
     * Closes any open item view, points the item grid at the chosen category, refreshes the
     * promotion and category rows that depend on it, and then lets updateAdvanceViewForList decide
     * whether the category row is shown.
     */
    void updateCategoryMasterV5(int category) {
        onClickCloseItemView(null);
        adapterV3Items.setCategory(category);
        adapterV3Items.notifyDataSetChanged();
        adapterV3Promotions.notifyDataSetChanged();
        adapterV3Categories.notifyDataSetChanged();
        updateAdvanceViewForList();
    }

    /**
     * Hides the category row when it has no entries and shows it again when entries return, so an
     * empty row never takes up space.
     */
    void updateAdvanceViewForList() {
        if (adapterV3Categories.getCount() == 0) {
            hvCategories.setVisibility(View.GONE);
        } else if (hvCategories.getVisibility() == View.GONE) {
            hvCategories.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Same sequence as updateCategoryMasterV5, but it sets the second-level category on the item
     * grid.
     */
    void updateCategorySecondV5(int category) {

        onClickCloseItemView(null);
        adapterV3Items.setCategorySecond(category);
        adapterV3Items.notifyDataSetChanged();
        adapterV3Promotions.notifyDataSetChanged();
        adapterV3Categories.notifyDataSetChanged();
       updateAdvanceViewForList();
    }

    /**
     * type 0, 1 or 2 opens a two-column picker for actions, promotions or categories. Any other
     * value leaves the adapter null and the title unset, so the dialog shows only its cancel
     * button.
     */
    public void openGridDialog(final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialoglyout = inflater.inflate(R.layout.custom_browse_quick_dialog, null, false);
        builder.setView(dialoglyout);
        // Not cancelable, so the dialog closes only through the button or by picking an item.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        GridView gridDialog = (GridView) dialoglyout.findViewById(R.id.bq_gridview);
        QuickDishItemDialogAdapterV3 myAdapter = null;
        gridDialog.setNumColumns(2);
        if (type == 0) {
            myAdapter = new QuickDishItemDialogAdapterV3(quickDishItemDataSourceV3, 0);
            builder.setTitle(getString(R.string.title_select_action));
        }
        if (type == 1) {
            myAdapter = new QuickDishItemDialogAdapterV3(quickDishItemDataSourceV3, 1);
            builder.setTitle(getString(R.string.title_select_promotion));
        }
        if (type == 2) {
            builder.setTitle(getString(R.string.title_select_category));
            myAdapter = new QuickDishItemDialogAdapterV3(quickDishItemDataSourceV3, 2);
        }

        gridDialog.setAdapter(myAdapter);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // A pick closes the dialog and is forwarded to the activity's onItemClick, so choosing
        // from the dialog has the same effect as tapping the row.
        gridDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                alertDialog.dismiss();
                BrowseQuick.this.onItemClick(parent, view, position, id);
            }
        });
    }

    /**
     * Yes saves the order and leaves the screen. No starts a new order only when the screen is not
     * in its default view. Cancel does nothing.
     */
    private void askSaveOrder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_save_existing_order_pending));
        builder.setMessage(getString(R.string.msg_save_existing_order_pending));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                saveOrderOnly(new OnCompleteListener() {

                    @Override
                    public void notifySuccess() {
                        // Both outcomes update the total, make the existing order current and
                        // clear the current detail before going back; only a successful save also
                        // resets the adapter's last order.
                        BrowseQuick.this.updateTotal(adpterOrderDetail.getExistOrder(), true);
                        BrowseQuick.this.manager.setCurOrder(adpterOrderDetail.getExistOrder());
                        BrowseQuick.this.manager.setCurOrderDetail(null);
                        adpterOrderDetail.resetLastOrder();
                        onBackPressed();

                    }

                    @Override
                    public void notifyFailure() {
                        BrowseQuick.this.updateTotal(adpterOrderDetail.getExistOrder(), true);
                        BrowseQuick.this.manager.setCurOrder(adpterOrderDetail.getExistOrder());
                        BrowseQuick.this.manager.setCurOrderDetail(null);
                        onBackPressed();
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                // In the default view No does nothing. Otherwise it starts a new order and rewinds
                // the tutorial from step 4 to 1, so the tutorial starts again on the new order.
                if (vType != getDefaultViewType()) {
                    onClickNewOrder(null);
                    if (step == 4)
                        step = 1;
                    addTutorial();
                }
            }
        });
        builder.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        builder.create().show();
    }

    /**
     * Starts a save only when the order has items and is dirty or print-dirty, and then returns
     * true while the save runs asynchronously. Otherwise it calls listener.notifySuccess at once
     * and returns false, so callers can treat false as nothing to save.
     */
    public boolean saveOrderOnly(final OnCompleteListener listener) {

        final Order order = adpterOrderDetail.getExistOrder();

        if (order != null && order.getAll(false).size() > 0 && (order.getDirty() || order.getPrintDirty())) {
            // Orders with new dishes go through checkout with false and 0, the same arguments used
            // for every new-dish save here; the rest use the two-argument saveOrder.
            if (order.hasNewDish()) {
                TaskHelper.execute(this.getActivity(),
                        new AsyncTaskCheckOut(this, manager, order,
                                false, 0, new OnCompleteListener() {

                            @Override
                            public void notifySuccess() {
                                // Both callbacks check the listener for null first, so a caller
                                // may pass null when it needs no result.
                                if (listener != null)
                                    listener.notifySuccess();
                                adpterOrderDetail.notifyDataSetChanged();
                            }

                            @Override
                            public void notifyFailure() {
                                if (listener != null)
                                    listener.notifyFailure();
                                adpterOrderDetail.notifyDataSetChanged();
                            }
                        }), 0);
            } else {
                saveOrder(order, new OnCompleteListener() {

                    @Override
                    public void notifySuccess() {
                        if (listener != null)
                            listener.notifySuccess();
                        adpterOrderDetail.notifyDataSetChanged();
                    }

                    public void notifyFailure() {
                        if (listener != null)
                            listener.notifyFailure();
                        adpterOrderDetail.notifyDataSetChanged();
                    }


                });
            }
            return true;
        } else {
            if (listener != null)
                listener.notifySuccess();
            adpterOrderDetail.notifyDataSetChanged();
            return false;
        }


    }

    /**
     * Saves the current order and, when back is true, leaves the screen afterwards. It returns
     * true when a save started and false when there was nothing to save.
     */
    public boolean saveOrder(final boolean back) {


        final Order order = adpterOrderDetail.getExistOrder();

        // Online orders are refreshed from the cloud report manager first. A failure is only
        // reported through eventError, and the save goes on with the order as it stands. The local
        // manager shadows the field only inside this block.
        if (order != null && order.getOnlineObject() != null) {
            // Refresh the online order before saving it.
            DishManager manager = DishManager.getInstance();
            if (manager != null) {
                try {
                    manager.getCloudManager().getReportManager().updateOrder(order, true, null);
                    order.refreshStatus();
                } catch (Exception e) {
                    DishManager.eventError("QuickOrder",
                            "Encountered error (" + e.getClass().getSimpleName() + ") when updating.\n\n"
                                    + e.getMessage());
                }
            }
        }
        // Unlike saveOrderOnly, new dishes alone count as a change here, so an order with new
        // dishes and no dirty flags is still committed.
        if (order != null && order.getAllByCreationDate(false).size() > 0
                && (order.getDirty() || order.hasNewDish() || order.getPrintDirty())) {
            if (order.hasNewDish()) {
                // A negative commitStatus sets every item's status to -1 before checkout,
                // refreshing the list after each item.
                if (commitStatus < 0) {
                    for (OrderDetail detail : order.getAllByCreationDate(false)) {
                        manager.getUI().setOrderStatus(detail, -1);
                        adpterOrderDetail.notifyDataSetChanged();
                    }

                }

                // Collects what may be auto-printed after checkout: cancelled items, then
                // transferred copies. No removal list is passed, so merge is true only when both
                // cancellations and transfers are present.
                List<OrderDetail> lOrder = new ArrayList<>();
                List<OrderDetail> lOrderCancel = getAutoPrintCancelOrder(this, order);
                List<OrderDetail> lOrderTransfer = getAutoPrintTransferOrder(this, order);
                boolean merge = mergeOrders(lOrder, lOrderCancel, lOrderTransfer, null);

                // The checkout passes true and commitStatus. Printing starts only after a
                // successful commit, so nothing is printed for an order that failed to save.
                TaskHelper.execute(this.getActivity(),
                        new AsyncTaskCheckOut(this, manager, order,
                                true, commitStatus, new OnCompleteListener() {

                            @Override
                            public void notifySuccess() {

                                if (lOrder != null && !lOrder.isEmpty()) {

                                    PrinterSetting printerSetting = null;
                                    // A printer setting is passed only when the cancel-print
                                    // location is 1, and it is tagged with the print list; with
                                    // any other location null is passed and AsyncTaskPrinter2
                                    // chooses on its own.
                                    if (PrefManager.getPrintCancelOrderLocation(BrowseQuick.this) == 1) {
                                        printerSetting = PrefManager.getOrderPrinter(BrowseQuick.this, 1);
                                        printerSetting.setTag(lOrder);
                                    }

                                    new AsyncTaskPrinter2(BrowseQuick.this, BrowseQuick.this,
                                            new OnCompleteListener() {

                                                @Override
                                                public void notifyFailure() {
                                                }

                                                @Override
                                                public void notifySuccess() {
                                                }
                                            }, false, merge, lOrder, printerSetting).autoPrint(
                                            BrowseQuick.this.getString(R.string.msg_printer_order_not_setup));
                                }

                                adpterOrderDetail.notifyDataSetChanged();
                                if (back)
                                    onBackPressed();
                            }

                            // On failure the list is refreshed but the screen stays open even when
                            // back is true, so the unsaved order stays in view.
                            @Override
                            public void notifyFailure() {
                                adpterOrderDetail.notifyDataSetChanged();
                            }
                        }), 0);
            } else {
                // Without new dishes the screen is left on both outcomes when back is true.
                saveOrder(order, new OnCompleteListener() {

                    @Override
                    public void notifySuccess() {
                        adpterOrderDetail.notifyDataSetChanged();
                        if (back)
                            onBackPressed();
                    }

                    @Override
                    public void notifyFailure() {
                        adpterOrderDetail.notifyDataSetChanged();
                        if (back)
                            onBackPressed();
                    }
                });
            }
            return true;
        } else {
            // With nothing to save, the list is still refreshed and the back request still
            // honoured.
            adpterOrderDetail.notifyDataSetChanged();
            if (back)
                onBackPressed();
            return false;
        }


    }

    /**
     * Opens the quick-action dialog for the current order; it does nothing when the adapter or its
     * order is absent.
     */
    public void onClickQuickPrintReceipt(View v) {
        if (adpterOrderDetail != null) {
            Order order = adpterOrderDetail.getExistOrder();
            if (order != null) {
                AlertUtils.quick_action(BrowseQuick.this, manager, adpterOrderDetail.getExistOrder(), new OnAlertDialogClickListener() {

                    @Override
                    public void onClickPositiveButton(Object obj) {
                        // A false result means nothing was saved and the screen did not close, so
                        // the table view is shown instead.
                        if (!saveOrder(true))
                            updateView(ViewType.TABLE);
                    }

                    @Override
                    public void onClickNegativeButton(Object obj) {
                        BrowseQuick.this.swipe(null);
                    }

                    @Override
                    public void onClickNeutralButton(Object obj) {

                        // With nothing to save, saveOrderOnly calls notifySuccess right away and
                        // returns false, so onClickNewOrder runs first and then the table view is
                        // shown.
                        if (!saveOrderOnly(new OnCompleteListener() {
                            @Override
                            public void notifySuccess() {
                                onClickNewOrder(null);
                            }

                            @Override
                            public void notifyFailure() {

                            }
                        }))
                            updateView(ViewType.TABLE);
                    }
                });
            }
        }
    }

    /**
     * Sets the new progress when the item's status is below 6, when the new progress is below 6,
     * or for the step from 5 to 6. For example, with status 7 and current progress 5, a new
     * progress of 6 is applied but 7 is not.
     */
    private void setStatusProgress(OrderDetail detail, int statusProgress) {
        if (detail.getStatus() < 6
                || statusProgress < 6
                || (statusProgress == 6 && detail.getStatusProgress() == 5))
            detail.setStatusProgress(statusProgress);
    }

    /**
     * Commits the order through checkout with false and 2, then prints lOrderDetail, using merge
     * to control whether the print is merged.
     */
    public void onClickSave(final List<OrderDetail> lOrderDetail, final boolean merge, final Order order, final OnCompleteListener listener) {

        TaskHelper.execute(this.getActivity(),
                new AsyncTaskCheckOut(this, manager, order, false,
                        2, new OnCompleteListener() {

                    @Override
                    public void notifySuccess() {

                        showToast(getString(R.string.msg_save_order_ok));

                        // With nothing to print, table usage is reported with 0 and the listener
                        // succeeds right away.
                        if (lOrderDetail == null || lOrderDetail.isEmpty()) {
                            BrowseQuick.this.manager.getNoti().notifyTableUsage(order, 0);
                            if (listener != null)
                                listener.notifySuccess();
                            return;
                        }

                        PrinterSetting printerSetting = null;
                        if (PrefManager.getPrintCancelOrderLocation(BrowseQuick.this) == 1) {
                            printerSetting = PrefManager.getOrderPrinter(BrowseQuick.this, 1);
                            printerSetting.setTag(lOrderDetail);
                        }

                        // Both print outcomes report table usage before calling the listener. A
                        // print failure reaches the listener as notifyFailure even though the
                        // order was saved.
                        new AsyncTaskPrinter2(BrowseQuick.this, BrowseQuick.this, new OnCompleteListener() {

                            @Override
                            public void notifyFailure() {
                                BrowseQuick.this.manager.getNoti().notifyTableUsage(order, 0);
                                if (listener != null)
                                    listener.notifyFailure();
                            }

                            @Override
                            public void notifySuccess() {
                                BrowseQuick.this.manager.getNoti().notifyTableUsage(order, 0);
                                if (listener != null)
                                    listener.notifySuccess();
                            }
                        }, false, merge, lOrderDetail, printerSetting)
                                .autoPrint(getString(R.string.msg_printer_order_not_setup));
                    }

                    @Override
                    public void notifyFailure() {
                        // A failed save reports no table usage, so only a committed order updates
                        // table usage.
                        showToast(getString(R.string.msg_save_order_nok));
                        if (listener != null)
                            listener.notifyFailure();
                    }
                }), 0);
    }

    /***
     * Merges cancelled, transferred and removed items into a target list.
     *
     * @param lOrder    The target list.
     * @param lCancel   The source list of cancelled items.
     * @param lTransfer The source list of items transferred from another table.
     * @param lRemove   The source list of removed items.
     * @return true if cancelled items were merged together with transferred or removed items.
     */
    private static boolean mergeOrders(List<OrderDetail> lOrder, List<OrderDetail> lCancel, List<OrderDetail> lTransfer, List<OrderDetail> lRemove) {
        // hasNew starts true and keeps that value only when removals exist; otherwise it becomes
        // hasTransfer. For example, 2 cancels and no transfers or removals give false, while 2
        // cancels and 1 transfer give true. A null lOrder is replaced by a local list, so the
        // caller then gets only the flag.
        boolean hasCancel = false;
        boolean hasTransfer = false;
        boolean hasNew = true;
        if (lOrder == null) lOrder = new ArrayList<>();
        if (lCancel != null && !lCancel.isEmpty()) {
            lOrder.addAll(lCancel);
            hasCancel = true;
        }
        if (lTransfer != null && !lTransfer.isEmpty()) {
            lOrder.addAll(lTransfer);
            hasTransfer = true;
        }
        if (lRemove != null && !lRemove.isEmpty()) {
            lOrder.addAll(lRemove);
        } else {
            hasNew = hasTransfer;
        }
        return hasCancel & hasNew;
    }

    /**
     * Retrieves a list of OrderDetail that contains cancelled items.
     * <p/>
     * The returned OrderDetail object in the list are linked to original object, not a physical copy.
     * Any modification to the returned list will therefore affect the item in original order.
     *
     * @param order The source order.
     * @return Returns a list of OrderDetail contains all cancellation item. Returns null if auto printing of
     * cancelled items is off, or if the whole order is cancelled.
     */
    public static List<OrderDetail> getAutoPrintCancelOrder(Activity activity, Order order) {
        List<OrderDetail> lOrder = null;
        final boolean auto_print_cancel_item = PrefManager.getPrintCancelOrder(activity);

        if (auto_print_cancel_item) {
            lOrder = new ArrayList<>();

            // An item counts as cancelled when its previous status was at least 2, it is dirty,
            // its global id is not negative, and its status is now 8 or its quantity 0.
            for (OrderDetail od : order.getAll(false)) {
                if (od.getPrevStatus() >= 2
                        && od.isDirty() && od.getGlobalId() >= 0
                        && (od.getStatus() == 8 || od.getQuantity() == 0)) {
                    lOrder.add(od);
                }
            }
            // The list is dropped when every collected item makes up the whole order and the
            // order's status is -1 or lower, so a fully cancelled order prints no separate
            // cancellation list.
            if (order.isAllItemCancelled(lOrder) && order.getStatus() <= -1) {
                lOrder = null;
            }
        }
        return lOrder;
    }

    /**
     * Retrieves a list of copies of the items of an order transferred from another table.
     * <p/>
     * Each copy carries the source and target table numbers, the pax and the receipt number of the order.
     *
     * @param order The source order.
     * @return Returns the list of transferred items. Returns null if auto printing of transfers is off or the
     * order has no source table.
     */
    private static List<OrderDetail> getAutoPrintTransferOrder(Activity activity, Order order) {
        // Returns null when transfer printing is off or the order has no source table. It returns
        // an empty list, not null, when either table number is empty or both numbers are equal.
        List<OrderDetail> list = null;
        final boolean auto_print_transfer = PrefManager.getPrintTransferOrder(activity);

        if (auto_print_transfer && order.getFromTable() != null && order.getFromTable() != null) {
            String prev_table_no = order.getTable().getTableNo();
            String from_table_no = order.getFromTable().getTableNo();
            list = new ArrayList<>();

            if (!TextUtils.isEmpty(prev_table_no)
                    && !TextUtils.isEmpty(from_table_no)
                    && !prev_table_no.equals(from_table_no)) {

                for (OrderDetail od : order.getAll(false)) {
                    // Skips dirty items with status 8 or quantity 0, and items whose global id is
                    // 0 or less, so only live, already-synced items are printed as transferred.
                    if ((od.isDirty() && (od.getStatus() == 8 || od.getQuantity() == 0))
                            || od.getGlobalId() <= 0) {
                        continue;
                    }

                    // Each clone keeps the original's id but gets the from-table, the current
                    // table, the pax and the receipt number, so the printout describes the
                    // transfer while the order's own items stay unchanged.
                    OrderDetail newOd = od.clone();
                    newOd.setId(od.getId());
                    newOd.setFromTableNo(order.getFromTable().getTableNo());
                    newOd.setTableNo(order.getTable().getTableNo());
                    newOd.setPax(order.getNoPax());
                    newOd.setReceiptNo(order.getReceiptNo());

                    list.add(newOd);
                }
            }
        }
        return list;
    }

}
