/*
 * Shows the restaurant's tables as a grid and routes taps on a table to the ordering, billing,
 * printing and cancelling screens, using the shared DishManager for orders and for the password
 * prompts that guard them. The grid's data is rebuilt off the UI thread by UpdateAsyncTask.
 * Explicit refreshes and order notifications from orderUpdate both feed a shared updateCount, so a
 * burst of requests is folded into a few rebuilds instead of one rebuild per request. Admin users
 * can edit the table list (control station) or the excluded tables (client). Any user can print a
 * free-text message on chosen ordering printers. After each rebuild a tutorial overlay may be
 * placed over one grid tile.
 */
package com.peldetia.android.cafe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.v3.util.KeyboardUtils;
import com.peldetia.android.cafe.adapter.TableItemAdapter;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.DialogTableExcludeList;
import com.peldetia.android.cafe.helper.EventListView;
import com.peldetia.android.cafe.helper.PreferencesHelper;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.kds_progress_station_order.OrderProgressStation;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.orderListDisplayDialog.OrderDialogSelection;
import com.peldetia.android.cafe.orderListDisplayDialog.OrderSelectionListener;
import com.peldetia.android.cafe.sampleMenu.ConstantSampleMenu;
import com.peldetia.android.cafe.v1.CheckOut;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.GroupOrderDetail;
import com.welnetia.sdk.data.GroupTable;
import com.welnetia.sdk.data.NotifyOrderNo;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderSortByTable;
import com.welnetia.sdk.data.TableStatus;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Activity behind the table grid; the grid is the click source for both tap and long-press, and
 * TutorialView calls back into next and viewFail.
 */
public class BrowseTable extends AbstractUpdateNetwork implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, TutorialView.TutorialListener {

    /**
     * Tag passed to DishManager.eventError when onResume or the background rebuild catches an
     * exception.
     */
    private static final String TAG = "TableManager";
    /**
     * Shared manager from DishManager.getInstance(); when it is null the activity finishes in
     * onCreate, and onResume also finishes if it is null or destroyed.
     */
    DishManager manager = null;
    /**
     * Keeps onResume from opening a second login prompt while one is pending; set when
     * createPasswordDialog returns true and cleared by either of its callbacks.
     */
    boolean showLoginDialog = false;
    /**
     * Passed to manager.getListOrder when the background task loads the orders for the grid.
     */
    boolean sortByPending = true;

    TableItemAdapter adapter;
    GridView gridViewTable;

    TextView tvPaymentSummary = null;

    private EditText mEditTextTableExcludeList;
    EditText mTableList;
    /**
     * Table names parsed by checkTable from the edit field, in input order and without duplicates;
     * addTable appends to it, so checkTable must create or clear it first.
     */
    List<String> tables = null;
    //enable dialog selection
    OrderDialogSelection orderDialogSelection = null;
    /**
     * Handle of the order-selection dialog currently on screen, or null; cleared on pause, on
     * picking an order, and when one of its orders changes.
     */
    OrderDialogSelection.DialogSelection selection = null;
    /**
     * Pending rebuild requests; zero means no UpdateAsyncTask is running. The caller that moves it
     * from 0 starts a task, later callers only add to it, and the task subtracts what it saw at
     * start and runs again if anything is left.
     */
    AtomicInteger updateCount = new AtomicInteger(0);
    /**
     * Delay in ms before a follow-up rebuild; orderUpdate sets it to 100 when a burst starts, and
     * it returns to 0 once updateCount drains.
     */
    private int delayForUpdate = 0;
    /**
     * Cleared once CheckTask has placed the tutorial or failed, so the overlay is tried at most
     * until it succeeds once.
     */
    public boolean isViewInstruction = true;
    /**
     * Index of the grid child highlighted by the tutorial and selected by next(); CheckTask
     * changes it to 3 for one sample-menu case.
     */
    private int choose_item = 2;

    /**
     * Choice passed through the group-table handlers to onClick(Order, Action), which switches on
     * it.
     */
    enum Action {
        BILL, CANCEL, ORDER, PRINT
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Calls super.onCreate first, before the content view is set and the grid is wired to the
        // adapter.
        super.onCreate(savedInstanceState);

        manager = DishManager.getInstance();
        setContentView(R.layout.browse_table);
        // Keeps the display on while the table grid is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showLoginDialog = false;
        // Without a manager, the adapter cannot be built, so the activity finishes instead of
        // showing an empty grid.
        if (manager != null) {

            adapter = new TableItemAdapter(getApplicationContext(), manager);
            gridViewTable = (GridView) findViewById(R.id.gridViewTable);
            gridViewTable.setAdapter(adapter);

            gridViewTable.setOnItemClickListener(this);
            gridViewTable.setOnItemLongClickListener(this);
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // Only real table tiles open the status dialog; starred, SMS, edit-table and edit-menu
        // tiles return false, so the long press is not consumed.
        String curClick = adapter.getTableNo(position);
        if (!TextUtils.isEmpty(curClick) && curClick.compareTo(OrderSortByTable.TABLE_STARRED) != 0
                && curClick.compareTo(OrderSortByTable.TABLE_SMS) != 0 && curClick.compareTo(getString(R.string.edit_table_)) != 0
                && curClick.compareTo(getString(R.string.edit_menu_)) != 0) {
            // A fresh order holding only the table number becomes the current order, so the status
            // dialog works on that table.
            Order order = new Order();
            order.getTable().setTable(curClick);
            manager.setCurOrder(order);
            Dialog dlg = manager.getUI().createTableStatusDialog(order);
            if (dlg != null) {
                // Redraws the grid when the status dialog closes, so a changed table status shows
                // at once.
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        adapter.notifyDataSetChanged();
                    }
                });
                dlg.show();
            }
            return true;
        } else
            return false;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
                            final int position, final long id) {
        // Selects first so getSelected returns the table number of the tapped tile.
        adapter.setSelected(position);
        String curClick = adapter.getSelected();

        // With table locking turned off (preference 0) or no table number, the tap goes straight
        // on without checking who is serving the table.
        if (PrefManager.getLockTableStatus(this) == 0 || TextUtils.isEmpty(curClick)) {
            onItemClick2(parent, view, position, id);
            return;
        }

        // A table with no status or no serving user is open to anyone.
        final TableStatus table = manager.getHashTableStatus(curClick);
        if (table == null || TextUtils.isEmpty(table.getAttendedBy())) {
            onItemClick2(parent, view, position, id);
            return;
        }

        // Another waiter's table is blocked for non-cashiers; the owner and cashiers fall through
        // to a yes/no confirmation before the tap continues.
        if (DishManager.getUsername().compareTo(table.getAttendedBy()) != 0 && !manager.isUserCashier()) {
            AlertUtils.showDialogMsg(this, getString(R.string.title_table_has_served, table.getAttendedBy()), getString(R.string.msg_table_has_served, curClick, table.getAttendedBy()));
            return;
        }

        // handle request...
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.title_table_has_served, table.getAttendedBy()));
        alertDialogBuilder
                .setMessage(getString(R.string.msg_table_has_served_option, curClick, table.getAttendedBy()))
                .setCancelable(true)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onItemClick2(parent, view, position, id);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
        AlertDialog prompt = alertDialogBuilder.create();
        prompt.show();
    }

    /**
     * Turns the tapped tile into an action: a tile tagged with a GroupTable opens the order
     * chooser for billing, and any other tile starts a new order for the selected table.
     */
    private void onItemClick2(AdapterView<?> parent, final View view, int position, long id) {
        Object tag;
        tag = view.getTag();
        if (tag instanceof GroupTable) {
            dialogSelectionV2((GroupTable) view.getTag(), Action.BILL);
        } else if (tag instanceof GroupOrderDetail) {
            GroupOrderDetail data = (GroupOrderDetail) tag;
        } else {
            onClickOrder((Order) null);
        }
    }

    /**
     * Makes the order current and opens CheckOut behind a NORMAL-level password prompt; an order
     * with 0 pending dishes also gets the payment extra, so checkout opens in payment.
     */
    public void onClickBill(final Order order) {
        manager.setCurOrder(order);
        Intent intent = new Intent(this, CheckOut.class);
        if (order.getPendingDishCount() == 0)
            intent.putExtra("payment", true);
        manager.getUI().createPasswordDialog(this, intent, true,
                UserLogin.Level.NORMAL);
    }

    /**
     * A non-null order is opened directly; null means "start from the selected tile", which may
     * instead lead to the menu editor, the table editor or a table status dialog.
     */
    public void onClickOrder(final Order order) {
        Order curOrder = order;
        if (curOrder == null) {
            String tableNum = adapter.getSelected();
            // Starred and SMS tiles are collections, not tables, so a new order cannot be placed
            // on them.
            if (tableNum.compareTo(OrderSortByTable.TABLE_SMS) == 0
                    || tableNum
                    .compareTo(OrderSortByTable.TABLE_STARRED) == 0) {
                String msg = getString(R.string.msg_table_no_invalid);
                showMessage(msg);
                return;
            } else if (tableNum.compareTo(getString(R.string.edit_menu_)) == 0) {
                if (manager.isUserAdmin()) {
                    // Client devices refresh their menu via AlertUtils.updateMenu; other devices
                    // open BrowseEditDish behind an EDIT_MENU password prompt.
                    if (PrefManager.isClient()) {
                        AlertUtils.updateMenu(manager, getActivity(), false);
                    } else {
                        Intent intent = new Intent(getActivity(), BrowseEditDish.class);
                        manager.getUI().createPasswordDialog(getActivity(), intent, true, UserLogin.Level.EDIT_MENU);
                    }
                } else {
                    Toast.makeText(manager, getString(R.string.err_only_admin_is_allowed_to_edit_emenu), Toast.LENGTH_SHORT).show();
                }
                return;
            } else if (tableNum.compareTo(getString(R.string.edit_table_)) == 0) {
                if (manager.isUserAdmin()) {
                    // Control stations edit the full table list; clients can only change which
                    // tables they exclude.
                    if (!PrefManager.isClient()) {
                        openEditTableDialogControlStation();
                    } else {
                        openEditTableDialogClient();
                    }
                } else {
                    Toast.makeText(manager, getString(R.string.err_only_admin_is_allowed_to_edit_table), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // Both table and fromTable are set to the tile so the new order starts at, and belongs
            // to, the tapped table.
            curOrder = new Order();
            curOrder.getTable().setTable(tableNum);
            curOrder.getFromTable().setTable(tableNum);
            TableStatus tb = manager.getHashTableStatus(tableNum);
            // For table statuses 2, 3 or 5 the status dialog is shown instead of the menu; if the
            // UI returns no dialog, ordering goes ahead.
            if (tb != null
                    && (tb.getStatus() == TableStatus.STATUS.RESERVED
                    || tb.getStatus() == TableStatus.STATUS.CLOSED
                    || tb.getStatus() == TableStatus.STATUS.MERGE)) {
                Dialog dlg = manager.getUI().createTableStatusDialog(curOrder);
                if (dlg != null) {
                    showMessage(getString(R.string.msg_table_status_not_empty));
                    dlg.show();
                    return;
                }
            }
        }
        // The order becomes current before the password prompt, and BrowseDish is opened with
        // step_key 0 once the prompt passes.
        manager.setCurOrder(curOrder);
        Intent intent = new Intent(this, BrowseDish.class);
        intent.putExtra("step_key", 0);
        manager.getUI().createPasswordDialog(this, intent, true,
                UserLogin.Level.NORMAL);
    }

    /**
     * dialog for allowing client user see/edit excluded tables only, not change the all table list in Preferences
     */
    private void openEditTableDialogClient() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.title_configure_table_layout));

        LayoutInflater li = LayoutInflater.from(getApplicationContext());
        View promptsView = li.inflate(R.layout.custom_exclude_edit_table_client, null, false);
        alertDialogBuilder.setView(promptsView);

        mEditTextTableExcludeList = (EditText) promptsView.findViewById(R.id.edit_text_table_exclude_list);
        // TYPE_NULL stops typing into the field, so the exclude list can be changed only through
        // DialogTableExcludeList.
        mEditTextTableExcludeList.setInputType(InputType.TYPE_NULL);
        mEditTextTableExcludeList.setText(PrefManager.getTableExcludeList(this));
        mEditTextTableExcludeList.setOnKeyListener(null);
        // Focusing the field acts as a click, so reaching it by focus also opens the picker.
        mEditTextTableExcludeList.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mEditTextTableExcludeList.performClick();
                }
            }
        });
        mEditTextTableExcludeList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogTableExcludeList tableExcludeList = new DialogTableExcludeList(BrowseTable.this);
                tableExcludeList.addTableExcludeListDialogListener(new DialogTableExcludeList.TableExcludeListDialogListener() {

                    @Override
                    public void onTableExcludeListAlready(ArrayList<String> excludeList) {
                        // Joins the picked tables with commas, e.g. ["3","7"] becomes "3,7"; a
                        // null result leaves the field unchanged.
                        if (excludeList != null) {
                            StringBuilder excludeStr = new StringBuilder();
                            for (int i = 0; i < excludeList.size(); i++) {
                                excludeStr.append(excludeList.get(i));
                                if (i < excludeList.size() - 1) {
                                    excludeStr.append(",");
                                }
                            }
                            mEditTextTableExcludeList.setText(excludeStr.toString());
                        }
                    }
                });
                // Passes the current field text to the picker so it opens with the current choices
                // checked.
                tableExcludeList.setExcludedTables(mEditTextTableExcludeList.getText().toString());
                tableExcludeList.show();
            }
        });

        // Empty listeners only create the buttons; the real save handler is attached to the
        // positive button after show().
        alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialogBuilder.setPositiveButton(getString(R.string.button_save), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog dialog = alertDialogBuilder.create();
        // Keeps the soft keyboard hidden, since the field is edited through the picker.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.show();

        // getButton only returns the button after show(), so this must follow it; saving stores
        // the text, rebuilds the grid and closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PrefManager.setTableExcludeList(getActivity(), mEditTextTableExcludeList.getText().toString());
                refresh();
                dialog.dismiss();
            }
        });
    }

    /**
     * Dialog for admins on a control station to edit the full comma-separated table list; the list
     * is stored only after checkTable accepts it.
     */
    private void openEditTableDialogControlStation() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.title_configure_table_layout));

        LayoutInflater li = LayoutInflater.from(getApplicationContext());
        View promptsView = li.inflate(R.layout.custom_edit_table_dialog, null, false);
        alertDialogBuilder.setView(promptsView);

        mTableList = (EditText) promptsView.findViewById(R.id.editTextTable);
        // Pre-fills the field with the saved list so edits start from the current layout.
        mTableList.setText(PrefManager.getTableList(this));

        alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialogBuilder.setPositiveButton(getString(R.string.button_save), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();

        // Replacing the listener after show() stops the dialog from closing by itself, so it stays
        // open when validation fails.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // check table list input is valid.
                StringBuilder error = new StringBuilder();
                // checkTable fills tables and returns error text; any text means nothing is saved
                // and a toast shows why.
                error = checkTable(error);
                if (error.length() > 0) {
                    showToast(error.toString());
                } else {
                    // Rejoins the expanded names with commas, e.g. input "1-3, A" is saved as
                    // "1,2,3,A".
                    if (tables != null && !tables.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (String table : tables) {
                            if (sb.length() == 0) {
                                sb.append(table);
                            } else {
                                sb.append("," + table);
                            }
                        }
                        PrefManager.setTableList(getActivity(), sb.toString());
                    } else {
                        // Input made only of separators, e.g. " , ", passes the empty check but
                        // yields no tables and is saved as "".
                        PrefManager.setTableList(getActivity(), "");
                    }
                    refresh();
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Appends the table only if no exact, case-sensitive match exists yet; returns false on a
     * duplicate. Each call scans the whole list.
     */
    boolean addTable(String table) {
        for (String curTable : tables) {
            if (curTable.compareTo(table) == 0) {
                return false;
            }
        }
        tables.add(table);
        return true;
    }

    /**
     * Parses the edit field into tables and appends an error message on failure, returning the
     * same builder. Empty input and the first duplicate both stop parsing, mark the field with an
     * error, and leave tables holding what was added so far.
     */
    StringBuilder checkTable(StringBuilder error) {
        if (tables == null) {
            tables = new ArrayList<String>();
        } else {
            tables.clear();
        }
        String tableStr = mTableList.getText().toString();
        if (TextUtils.isEmpty(tableStr)) {
            mTableList.setError(getString(R.string.msg_not_empty_table));
            String err = getString(R.string.err_not_empty_table);
            error.append(err);
            return error;
        }

        // Each comma piece is either a range "low-high" or a literal name.
        String[] array = tableStr.split(",");
        for (int i = 0; i < array.length; i++) {
            boolean isOk = false;
            String[] list = array[i].split("-");
            // A piece with exactly one dash and two integers with high > low expands inclusively,
            // e.g. "1-3" adds "1","2","3", and "01-03" adds the same three because numbers are
            // rewritten by Integer.toString.
            if (list.length == 2) {
                try {
                    int low = Integer.parseInt(list[0].trim());
                    int high = Integer.parseInt(list[1].trim());
                    if (high > low) {
                        for (; low <= high; low++) {
                            if (addTable(Integer.toString(low)) == false) {
                                mTableList.setError(getString(
                                        R.string.msg_duplicate_table, low));
                                String err = getString(R.string.err_duplicate_table);
                                error.append(err);
                                return error;
                            }
                        }
                        isOk = true;
                    }
                } catch (Exception e) {
                }

            }
            // Pieces that are not valid ranges, e.g. "A", "3-1", "5-5" or "1-2-3", are added as
            // trimmed literal names; blank pieces are skipped.
            if (isOk == false) {
                String s = array[i].trim();
                if (!TextUtils.isEmpty(s)) {
                    if (addTable(s) == false) {
                        mTableList.setError(getString(
                                R.string.msg_duplicate_table, s));
                        String err = getString(R.string.err_duplicate_table);
                        error.append(err);
                        return error;
                    }
                }
            }

        }
        return error;
    }

    /**
     * Cancels every item from getAll(false): each gets status 8 through the UI, a CANCEL log entry
     * when actor info exists, and is marked dirty. The order is then marked dirty, saved, and the
     * grid is rebuilt.
     */
    public void onClickCancel(final Order order) {

        List<OrderDetail> lDetail = order.getAll(false);
        JSONObject actor = PrefManager.getActorInfo(this);
        for (OrderDetail it : lDetail) {
            manager.getUI().setOrderStatus(it, OrderDetail.STATUS.CANCEL);
            if (actor != null)
                it.logAction("CANCEL", actor);
            it.setDirty(true);
        }
        order.setDirty(true);
        manager.saveOrder(order, false);
        refresh();
    }


    /**
     * Sends all items from getAll(true) to the order-progress station's printer path.
     */
    public void onClickPrint(final Order order) {
        //print order.
        OrderProgressStation store = OrderProgressStation.getInstance();
        store.printOrder(this, order.getAll(true), null, order);
    }

    /**
     * Shared entry point after an order is chosen; a null order does nothing.
     */
    public void onClick(final Order order, final Action act) {
        if (order != null) {
            //reset fromTable to the current table.
            order.getFromTable().set(order.getTable());
            // Refreshes the order's create time through the manager before the chosen action runs.
            manager.updateOrderCreateTime(order, true);
            switch (act) {
                case PRINT:
                    onClickPrint(order);
                    break;
                case ORDER:
                    onClickOrder(order);
                    break;
                case BILL:
                    onClickBill(order);
                    break;
                case CANCEL:
                    onClickCancel(order);
                    break;
            }
        }
    }

    // send message to ordering printers.
    public void onClickSendMessageOrderPrinter(View v) {
        // Opens the dialog for entering a message and choosing printers.
        sendMessageToPrinter();
    }

    /**
     * switch view between order progress and payment.
     */
    public void onClickSwitchView(View v) {
        // The summary view is looked up on first use and kept.
        if (tvPaymentSummary == null) {
            tvPaymentSummary = (TextView) findViewById(R.id.textViewSummary);
        }
        // Only cashiers may switch views; the adapter flag decides whether the background task
        // adds paid orders, so refresh rebuilds the data for the new mode.
        if (manager.isUserCashier()) {
            adapter.setShowItemProgress(!adapter.getShowItemProgress());
            if (adapter.getShowItemProgress()) {
                ((ImageView) v).setImageResource(R.drawable.button_view_progress);
                tvPaymentSummary.setText("");
            } else {
                ((ImageView) v).setImageResource(R.drawable.button_view_payment);
                tvPaymentSummary.setText("");
            }
            refresh();
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            v.startAnimation(shake);
        } else {
            // Non-cashiers get a toast, and the summary line shows the same refusal text.
            String msg = getString(R.string.msg_no_permission_view_payment);
            showToast(msg);
            tvPaymentSummary.setText(msg);
        }
    }


    /**
     * Long toast on the application context.
     */
    private void showMessage(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the orders of one table group in OrderDialogSelection and applies act to the picked
     * order; if dialogSelection returns null, no listener is attached.
     */
    public void dialogSelectionV2(GroupTable gTable, final Action act) {

        final List<Order> lOrder = gTable.getListOrder();
        orderDialogSelection = OrderDialogSelection.getInstance();
        selection = orderDialogSelection.dialogSelection(manager, this, gTable, PrefManager.getEnableOrderDisplayWeb(this), "TableManager", true);
        if (selection == null)
            return;
        orderDialogSelection.setUpListenr(new OrderSelectionListener() {

            @Override
            public void onPositiveClick() {
                // The dialog's positive button starts a new order for the selected table instead
                // of using a listed one.
                BrowseTable.this.onClickNewOrder();
            }

            // posListView indexes lOrder, so the dialog must list the orders in the same order as
            // gTable.getListOrder().
            @Override
            public void onItemClick(int posListView) {
                if (selection != null) {
                    selection.d.dismiss();
                    selection = null;
                }
                final Order order = lOrder.get(posListView);
                BrowseTable.this.onClick(order, act);
            }
        });
    }

    /**
     * A group with exactly one order skips the chooser for every action except ORDER, which always
     * shows it so its positive button can still start a new order.
     */
    public void onClick(GroupTable gTable, Action act) {
        List<Order> lOrder = gTable.getListOrder();
        if (lOrder.size() == 1 && act != Action.ORDER) {
            onClick(lOrder.get(0), act);
            return;
        }
        dialogSelectionV2(gTable, act);
    }


    /**
     * The button's tag carries the table group; views without a GroupTable tag are ignored.
     */
    public void onClickBill(View v) {
        if (v.getTag() instanceof GroupTable) {
            onClick((GroupTable) v.getTag(), Action.BILL);
        }
    }

    public void onClickPrint(View v) {
        if (v.getTag() instanceof GroupTable) {
            onClick((GroupTable) v.getTag(), Action.PRINT);
        }
    }

    public void onClickNewOrder() {
        onClickOrder((Order) null);
    }


    /**
     * A null view or a view without a GroupTable tag starts a new order for the selected table.
     */
    public void onClickOrder(View v) {
        if (v != null && v.getTag() instanceof GroupTable) {
            onClick((GroupTable) v.getTag(), Action.ORDER);
        } else onClickOrder((Order) null);
    }

    public void onClickCancel(View v) {
        if (v.getTag() instanceof GroupTable) {
            onClick((GroupTable) v.getTag(), Action.CANCEL);
        }
    }

    public void onClickEvent(View v) {
        // Opens EventListView.
        Intent intent = new Intent(this, EventListView.class);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logs the screen visit and reports the start to analytics.
        DishManager.logEvent("BrowseTable");
        AnalyticsManager.reportActivityStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any open order chooser so it does not outlive the paused activity.
        if (selection != null) {
            selection.d.dismiss();
            selection = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing or destroyed manager means the session is gone; the user is told to restart
        // and the activity finishes.
        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        DishManager.eventActivity(getLocalClassName());
        try {
            if (manager != null) {
                // An order still current from a previous screen has its table usage reported with
                // 0 before the current order is reset.
                if (manager.getCurOrder() != null && manager.getCurOrder().getTable() != null
                        && !TextUtils.isEmpty(manager.getCurOrder().getTable().getTableNo())) {
                    if (manager.getNoti() != null)
                        manager.getNoti().notifyTableUsage(manager.getCurOrder(), TableStatus.STATUS.EMPTY);
                }
                manager.resetCurOrder(false);
                manager.resumeCustomerDisplay(this);
                manager.sendCustomerDisplay(null, null);
                AbstractUpdateNetwork.checkNetwork(this);
            }
        } catch (NullPointerException e) {
            DishManager.eventError(TAG, "onResume encountered NullPointerException");
        }
        // Rebuilds the grid on every resume.
        refresh();
        if (manager != null && manager.getUI() != null) {
            // When createPasswordDialog returns true, showLoginDialog is set so later resumes do
            // not stack prompts; success clears table notifications and refreshes the login,
            // failure closes the screen.
            if (!showLoginDialog
                    && manager.getUI().createPasswordDialog(this,
                    true, UserLogin.Level.NORMAL,
                    new OnCompleteListener() {

                        @Override
                        public void notifySuccess() {
                            showLoginDialog = false;
                            manager.getNoti().clearTableNotification();
                            refreshLogin();
                        }

                        @Override
                        public void notifyFailure() {
                            showLoginDialog = false;
                            BrowseTable.this.finish();
                        }
                    })) {
                showLoginDialog = true;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    /**
     * Loads orders off the UI thread, groups them by table, hands them to the adapter and re-runs
     * itself while rebuild requests keep arriving.
     */
    class UpdateAsyncTask extends
            AsyncTask<Integer, Integer, OrderSortByTable> {
        /**
         * Busy dialog, created only when showBusy is true.
         */
        Dialog dialog = null;
        boolean showBusy;
        /**
         * Negative snapshot of updateCount taken at start; onPostExecute adds it back to consume
         * the requests this run covers.
         */
        int count;

        public UpdateAsyncTask(boolean showBusy) {
            this.showBusy = showBusy;
        }

        @Override
        protected void onPreExecute() {
            // Only explicit refreshes show the busy dialog; notification-driven runs stay silent.
            if (showBusy) {
                dialog = ProgressDialog.show(BrowseTable.this, null, getString(R.string.msg_loading), false, false);
                dialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected OrderSortByTable doInBackground(Integer... params) {
            try {
                // params[0] is a delay in ms, used to batch notification bursts before reading
                // orders.
                if (params[0] != 0) {
                    try {
                        Thread.sleep(params[0]);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The snapshot is taken before orders are read, so requests arriving during the
                // read stay counted and cause another run. E.g. 3 requested at start, 2 more
                // during the run: 5 - 3 = 2 left, so one more run follows.
                count = -updateCount.get();
                List<Order> lOrder = manager.getListOrder(sortByPending);

                OrderSortByTable sortByTable = new OrderSortByTable(lOrder, false);
                // The payment view also needs paid orders so the grid and the totals include them.
                if (!adapter.getShowItemProgress()) {
                    List<Order> lPaid = manager.getListOrder(false);
                    if (lPaid != null)
                        sortByTable.addPaidOrder(lPaid, false);
                }

                return sortByTable;
            } catch (Exception e) {
                DishManager.eventError(TAG, "UpdateAsyncTask encountered " + e.getClass().toString() + ":" + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(OrderSortByTable result) {
            // Calls updateNetwork first, then hands the result to the adapter.
            updateNetwork();
            adapter.updateData(result);
            if (result != null && tvPaymentSummary != null) {
                // Totals appear only in the payment view; report users see pending, paid and their
                // sum (e.g. 30 + 70 = 100), others see pending with "--" for the rest.
                if (!adapter.getShowItemProgress()) {
                    if (manager.isUserReport()) {
                        tvPaymentSummary.setText(getString(
                                R.string.payment_summary,
                                manager.formatPrice(
                                        result.getPaymentPending(), true),
                                manager.formatPrice(result.getPaymentPaid(),
                                        true),
                                manager.formatPrice(result.getPaymentPending()
                                        + result.getPaymentPaid(), true)));
                    } else {
                        tvPaymentSummary.setText(getString(
                                R.string.payment_summary,
                                manager.formatPrice(
                                        result.getPaymentPending(), true),
                                "--", "--"));
                    }
                }
            }
            // run again if more updates were requested while this one was running
            count = updateCount.addAndGet(count);
            // Requests left over start a silent follow-up after delayForUpdate ms; with none left
            // the delay goes back to 0 so the next burst starts at once.
            if (count != 0)
                TaskHelper.execute(getActivity(), new UpdateAsyncTask(false), delayForUpdate);
            else
                delayForUpdate = 0;

            // Dismissing can throw IllegalArgumentException if the dialog's window is already
            // gone; that is ignored.
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }
            // Each finished rebuild tries to place the tutorial, as the grid children may only now
            // exist.
            addTutorial();
            super.onPostExecute(result);
        }
    }

    /**
     * Negative locations name the common department; others go through
     * departmentName.getPrintableName.
     */
    private String getPrinterLocation(long location) {
        if (location < 0) {
            return "Common"; // mean common department.
        }
        return manager.departmentName.getPrintableName(location);
    }

    //---------------------------start: print message to printer-----------------------
    public void sendMessageToPrinter() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.title_print_ordering_printer);

        final EditText input = new EditText(this);
        input.setHint(getString(R.string.hint_enter_message));
        input.setMinLines(2);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 20, 10, 20);
        layout.addView(input, layoutParams);
        alert.setView(layout);

        alert.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        KeyboardUtils.hideSoftKeyboard(BrowseTable.this, input);
                        // The footer shows time and date as "HH:mm / dd-MMM" followed by the
                        // device name.
                        DateFormat df = new SimpleDateFormat("HH:mm / dd-MMM");
                        Date date = new Date();
                        date.setTime(System.currentTimeMillis());
                        String username = null;
                        // Empty usernames and "guest" are not shown; "Somebody says" is used
                        // instead.
                        if (!TextUtils.isEmpty(DishManager.getUsername()) && (!"guest".equals(DishManager.getUsername()))) {
                            username = DishManager.getUsername();
                        }
                        username = (!TextUtils.isEmpty(username)) ? username : "Somebody says";
                        username += " : ";
                        String content;
                        content = username + "\n===========================\n"
                                + input.getText().toString()
                                + "\n\n\n___________________________\n"
                                + df.format(date) + " / " + PrefManager.getDeviceName(BrowseTable.this) + "\n";
                        if (!TextUtils.isEmpty(input.getText())) {
                            selectPrintersMultipleOptions(content);
                        }
                    }
                });

        alert.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        KeyboardUtils.hideSoftKeyboard(BrowseTable.this, input);
                    }
                });

        alert.setCancelable(true);
        input.requestFocus();
        alert.show();
    }

    /**
     * Lets the user tick ordering printers and prints content on the ticked ones through
     * AsyncTaskPrinter2.
     */
    public void selectPrintersMultipleOptions(String content) {
        // select target printer.
        List<PrinterSetting> printers = new ArrayList<PrinterSetting>();
        int count = PrefManager.getOrderPrinterCount(this);
        // Printer settings are numbered from 1, so slot i is read as i + 1.
        for (int i = 0; i < count; i++) {
            PrinterSetting setting = PrefManager
                    .getOrderPrinter(this, i + 1);
            // A printer is skipped only if it has no address and its location(0) is 0 or less.
            if (TextUtils.isEmpty(setting.getAddess()) && setting.getLocation(0) <= 0) {
                continue;
            }
            printers.add(setting);
        }
        count = printers.size();
        // Without any usable printer the user gets a message and no chooser is shown.
        if (count < 1) {
            AlertUtils.showDialogMsg(BrowseTable.this, R.string.title_print_ordering_printer, getString(R.string.msg_no_ordering_printer_has_been_found));
            return;
        }
        // select appropriate printer for printing.
        final boolean[] selected = new boolean[count];

        String[] printerNames = new String[count];

        // All start unchecked; each label is the location name plus the address, and location 0
        // goes through departmentName.
        for (int i = 0; i < count; i++) {
            selected[i] = false;
            printerNames[i] = getPrinterLocation(printers.get(i).getLocation(0))
                    + "(" + printers.get(i).getAddess() + ")";

        }

        final List<PrinterSetting> finalPrinters = printers;
        final String finalContent = content;
        final AlertDialog.Builder dialog = new AlertDialog.Builder(BrowseTable.this);

        dialog.setTitle(getString(R.string.title_select_printer));
        dialog.setMultiChoiceItems(printerNames, selected, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which,
                                boolean isChecked) {
                // The listener keeps selected in step with the checkboxes, and the OK handler
                // reads it.
                selected[which] = isChecked;
            }
        });

        dialog.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        List<PrinterSetting> choices = new ArrayList<PrinterSetting>();
                        for (int i = 0; i < selected.length; i++) {
                            if (selected[i])
                                choices.add(finalPrinters.get(i));
                        }
                        // OK with nothing ticked only shows a toast.
                        if (choices.isEmpty()) {
                            showToast(getString(R.string.msg_no_printer_has_been_selected));
                        } else {
                            // Success echoes the sent text in a toast; failure does nothing here.
                            OnCompleteListener listener = new OnCompleteListener() {

                                @Override
                                public void notifySuccess() {
                                    String msg = getString(R.string.msg_message_has_been_sent, finalContent);
                                    showToast(msg);
                                }

                                @Override
                                public void notifyFailure() {
                                }
                            };
                            AsyncTaskPrinter2 printer = new AsyncTaskPrinter2(BrowseTable.this, BrowseTable.this, listener, finalContent, choices);
                            // autoPrint receives the text to show when a printer has not been set
                            // up.
                            printer.autoPrint(getString(R.string.msg_printer_has_not_been_setup));
                        }
                    }
                });
        dialog.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // Not cancelable, so the chooser closes only through its buttons.
        dialog.setCancelable(false);
        dialog.create().show();
    }

    //-----------------------end: print message to printer-----------------------

    private void refresh() {
        // Clears the tile selection, then starts a busy rebuild only if none is pending; otherwise
        // the running task sees the higher count and runs again.
        adapter.resetSelected();
        if (updateCount.getAndAdd(1) == 0)
            TaskHelper.execute(getActivity(), new UpdateAsyncTask(true), 0);
    }

    @Override
    public void orderUpdate(DishManagerObserver.Update upt, Object obj) {
        // close the order selection dialog if one of its orders has been updated
        if (selection != null) {
            // Only notifications that list updated receipt numbers can affect the open chooser.
            if (obj instanceof NotifyOrderNo) {
                NotifyOrderNo nNo = (NotifyOrderNo) obj;
                if (nNo.updatedOrderNo != null) {
                    for (Order order : selection.gTable.getListOrder()) {
                        if (selection != null) {
                            for (Long no : nNo.updatedOrderNo) {
                                if (no == order.getReceiptNo()) {
                                    // Takes a local copy because the field can be cleared while
                                    // this loop runs; the runnable checks the field again on the
                                    // UI thread.
                                    OrderDialogSelection.DialogSelection selection = this.selection;
                                    if (selection != null && selection.d.isShowing()) {
                                        // The chooser's order list is stale, so it is closed on
                                        // the UI thread and the user is asked to pick the table
                                        // again.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (BrowseTable.this.selection != null) {
                                                    BrowseTable.this.selection.d.dismiss();
                                                    BrowseTable.this.selection = null;
                                                    AlertUtils.showToast(BrowseTable.this, R.string.msg_browse_table_reselect);
                                                }
                                            }
                                        });
                                        // Leaves the receipt loop; the outer loop goes on, and the
                                        // next order sees the selection as null only once the
                                        // runnable has cleared it.
                                        break;
                                    }
                                }
                            }
                        } else
                            break;
                    }
                }
            }
        }
        // A burst of notifications: the first one rebuilds at once and sets a 100 ms delay, so the
        // requests that arrive meanwhile are folded into one delayed follow-up run.
        if (updateCount.getAndAdd(1) == 0) {
            if (delayForUpdate == 0) {
                delayForUpdate = 100;
                TaskHelper.execute(getActivity(), new UpdateAsyncTask(false), 0);
            } else {
                // While a delay is already set, the new task waits that long before reading
                // orders.
                TaskHelper.execute(getActivity(), new UpdateAsyncTask(false), delayForUpdate);
            }
        }
    }

    @Override
    public DishManager getManager() {
        // The shared manager taken in onCreate.
        return manager;
    }


    @Override
    public void next() {
        // Tutorial step: selects the highlighted tile, marks CheckOut as pending, starts a new
        // order for that tile and leaves this screen.
        adapter.setSelected(choose_item);
        CheckOut.tutorialStep = CheckOut.Mode.PENDING;
        onClickNewOrder();
        finish();
    }

    @Override
    public void viewFail() {
        // Placement failed, so placement is tried again.
        addTutorial();
    }

    private void addTutorial() {
        // Needs both the global tutorial flag and this screen's flag; the 100 ms post gives the
        // grid time to lay out its children.
        if (TutorialView.isViewInstruction && isViewInstruction) {
            new Handler().postDelayed(new CheckTask(), 100);
        }
    }

    /**
     * Places the tutorial highlight over grid child choose_item, picking the layout and text by
     * the referrer tutorial id.
     */
    class CheckTask implements Runnable {
        @Override
        public void run() {
            try {
                // Without children there is nothing to point at; the flag stays set so a later
                // rebuild can try again.
                if (gridViewTable.getChildCount() > 0) {
                    if (PreferencesHelper.getReferrerTutorialId(BrowseTable.this)
                            == ConstantSampleMenu.TutorialId.CAFE_1.getValue()) {
                        // With sample-menu action 1, the CAFE_1 tutorial highlights child 3
                        // instead of the default.
                        if (PreferencesHelper.getReferrerSampleMenuAction(BrowseTable.this) == 1) {
                            choose_item = 3;
                        }
                        Rect rect = new Rect();
                        // getChildAt counts visible children only; if there are too few it returns
                        // null and the exception below turns the tutorial off.
                        gridViewTable.getChildAt(choose_item).getGlobalVisibleRect(rect);
                        TutorialView.getInstance().setListener(BrowseTable.this);
                        TutorialView.getInstance().setLocation(rect, R.layout.tutorial_item_table, R.string.tutorial_cafe_1_table);
                    } else {
                        if (PreferencesHelper.getReferrerTutorialId(BrowseTable.this)
                                == ConstantSampleMenu.TutorialId.BAR.getValue()) {
                            Rect rect = new Rect();
                            gridViewTable.getChildAt(choose_item).getGlobalVisibleRect(rect);
                            TutorialView.getInstance().setListener(BrowseTable.this);
                            TutorialView.getInstance().setLocation(rect, R.layout.tutorial_item_table_bar, R.string.tutorial_table);
                        } else {
                            Rect rect = new Rect();
                            gridViewTable.getChildAt(choose_item).getGlobalVisibleRect(rect);
                            TutorialView.getInstance().setListener(BrowseTable.this);
                            TutorialView.getInstance().setLocation(rect, R.layout.tutorial_item_table, R.string.tutorial_table);
                        }
                    }
                    // Placed once; later rebuilds skip the tutorial.
                    isViewInstruction = false;
                }
            } catch (Exception e) {
                // Any failure also stops further attempts on this screen.
                isViewInstruction = false;
            }
        }
    }
}
