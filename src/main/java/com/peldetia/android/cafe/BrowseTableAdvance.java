/*
 * Shows a filtered, searchable list of orders next to a one-receipt preview, and sends taps to the
 * billing, ordering, printing and progress screens, mostly behind a password prompt. Every reload
 * comes from refresh or from an observer callback and runs UpdateAsyncTask, which loads orders,
 * passes them through FlowLayoutObject and hands the result to updateOrderListView on the UI
 * thread. FlowLayoutObject first groups orders by label, then narrows them with a delivery-date
 * Filter and then a method Filter, whose keys come from GroupUniqueOrder and CountOrder. The
 * shared counter updateCount merges overlapping reload requests so that only one task runs at a
 * time. In portrait the filter chips sit either in a slide-out drawer or in a docked panel, chosen
 * by a saved preference.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ALBENEX.twoWayGridView.TwoWayGridView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.OrderItemAdapter;
import com.peldetia.android.cafe.adapter.QuickOrderAdapter;
import com.peldetia.android.cafe.control.HorizontalListView;
import com.peldetia.android.cafe.data.HoldFireDialog;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.kds_progress_station_order.OrderProgressStation;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.peldetia.android.cafe.v1.CheckOut;
import com.peldetia.android.cafe.v3.OnlinePayment;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnRefresh;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.UniqueOrder;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PrefManager;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The activity registers as its own DishManagerObserver, so order changes reported through
 * orderUpdate trigger a delayed reload, and it handles clicks on the pending-order list and the
 * receipt close callback itself.
 */
public class BrowseTableAdvance extends AbstractUpdateNetwork implements AdapterView.OnItemClickListener, DishManagerObserver, OrderItemAdapter.ReceiptViewClickListener {
    private static final String TAG = "TableManagerAll";

    /**
     * The Action value picks the branch in onClick; CANCEL has no case there, so passing it does
     * nothing.
     */
    enum Action {
        BILL, CANCEL, ORDER, PRINT
    }

    DishManager manager = null;
    OrderProgressStation orderProgressStation = null;
    /**
     * True while a password dialog opened by refresh is on screen; refresh checks it so a second
     * dialog is not stacked on top, and both dialog callbacks clear it.
     */
    boolean showLoginDialog = false;

    TwoWayGridView gridViewOrder;
    HorizontalListView horizontal_receipt_view;
    ListView listViewPendingOrder;
    /**
     * Set once in initIDs from the configuration orientation; it decides whether a drawer exists
     * and whether the list and receipt share the screen (landscape) or take turns (portrait).
     */
    boolean isPortraitView;

    /**
     * Number of receipt columns, chosen in onCreate from the screen width and a stored preference
     * and used by updateGridItemWidth to split the grid width.
     */
    int numCols = 1;
    OrderItemAdapter orderAdpater;
    ImageView ivLeftArrow, ivRightArrow;

    FlowLayout flowLayoutFilter1_, flowLayoutFilter2_;
    EditText etSearch;
    RelativeLayout layoutSearchBar;
    ImageView imgClear;

    boolean sortByPending = false;
    StringBuilder query = new StringBuilder();
    QuickOrderAdapter pendingOrderListAdapter = null;
    /**
     * True when the activity was started with the tab intent type; onBackPressed then switches
     * tabs instead of closing the screen.
     */
    boolean tab = false;

    FlowLayoutObject flowLayoutFilter = null;

    private ActionBarDrawerToggle mDrawerToggle = null;
    private DrawerLayout mDrawerLayout = null;
    private View tempDrawerView = null;
    private View layout_filer_main;
    private CheckBox checkBoxMain;
    private CheckBox cb_navigation_bar;

    /**
     * A reused one-element list handed to the receipt adapter, so the receipt view always shows
     * exactly the selected order.
     */
    List<Order> tempOrder = new ArrayList<>();
    /**
     * Counts reload requests not yet served. A request starts a task only when it raises the
     * counter from zero; later requests just increment it, and UpdateAsyncTask subtracts what it
     * has seen and runs again if anything is left.
     */
    AtomicInteger updateCount = new AtomicInteger(0);
    /**
     * Delay in milliseconds before a task started by orderUpdate begins loading, so a burst of
     * change notifications collapses into one reload.
     */
    private final int delayForUpdate = 500;

    /**
     * Appends the order to the list under key and creates that list on first use, so orders
     * sharing a key stay grouped in the order they arrived.
     */
    public void updateTree(TreeMap<String, List<Order>> m, String key, Order o) {
        List<Order> lO = m.get(key);
        if (lO == null) {
            lO = new ArrayList<>();
            m.put(key, lO);
        }
        lO.add(o);
    }

    /**
     * Flattens the map into one list in ascending key order; with keys "1" and "2 3", every order
     * under "1" comes before those under "2 3". Null lists are skipped.
     */
    public List<Order> getTree(TreeMap<String, List<Order>> mOrder) {
        List<Order> lO = new ArrayList<>();
        for (Map.Entry<String, List<Order>> m : mOrder.entrySet()) {
            List<Order> l = m.getValue();
            if (l != null) {
                lO.addAll(l);
            }
        }
        return lO;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView inflates the layout, or the dark theme
        // would not reach these views.
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        }
        manager = DishManager.getInstance();
        orderProgressStation = OrderProgressStation.getInstance();
        if (manager != null) {
            manager.resumeCustomerDisplay(this);
        }
        setContentView(R.layout.browse_table_online);

        DishManager.lockScreenOrientation(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        showLoginDialog = false;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // initIDs has to run first: it finds the views and sets isPortraitView, which setupDrawer
        // and setupNavigationSideView both read.
        initIDs();

        //setup drawer layout
        setupDrawer();

        //load navigation bar view here
        setupNavigationSideView();

        initSearchBar();
        // Screens under 480 px wide always get one column. Wider screens use the saved column
        // count, which defaults to 4 in landscape and 2 in portrait; a 1280 by 800 display with no
        // saved value gets numCols 4.
        if (displayMetrics.widthPixels < 480) {
            numCols = 1;
        } else {
            if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                numCols = PrefManagerSO.getReceiptNoOfColumn(this, 4);
            } else {
                numCols = PrefManagerSO.getReceiptNoOfColumn(this, 2);
            }
        }

        int mCellWidth = displayMetrics.widthPixels / numCols;

        // The receipt adapter starts with no order; initReceiptView gives it one once the first
        // list arrives.
        orderAdpater = new OrderItemAdapter(this, null, true, isPortraitView, this);
        horizontal_receipt_view.setAdapter(orderAdpater);
        horizontal_receipt_view.setWidth(mCellWidth);

        pendingOrderListAdapter = new QuickOrderAdapter(this, new ArrayList<Order>());
        listViewPendingOrder.setAdapter(pendingOrderListAdapter);
        listViewPendingOrder.setOnItemClickListener(this);

        // Its callback pushes the filtered list into the pending list with initial selection, so
        // every chip change selects the first order again.
        flowLayoutFilter = new FlowLayoutObject(
                this,
                (FlowLayout) findViewById(R.id.flowLayoutFilter),
                flowLayoutFilter1_,
                flowLayoutFilter2_,
                new OnRefresh() {
                    @Override
                    public void notifyUpdate() {
                        updateOrderListView(flowLayoutFilter.lEnableOrder, true);
                    }
                });

        // First load: clears the chips and counts, then asks for the password before
        // UpdateAsyncTask runs.
        onClickLabel(null);
        checkTab(getIntent());

        // In dark mode the pending list gets a white background; otherwise the search bar does.
        if (PrefManager.getEnableDarkMode(this)) {
            listViewPendingOrder.setBackgroundColor(Color.WHITE);
        } else {
            findViewById(R.id.layout_searchbar).setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Puts a new filtered list into the pending-order adapter and picks which order the receipt
     * view shows. A null list, as returned by a failed UpdateAsyncTask, leaves the screen as it
     * was.
     */
    private void updateOrderListView(List<Order> uniqueOrders, boolean initial) {
        if (uniqueOrders == null) {
            return;
        }
        try {
            // When the list length changed while a row is selected, note whether it grew or shrank
            // so the selected index can move by one row after the update. Equal lengths, or no
            // selection (-1), leave both flags false.
            boolean addOneRow = false, removeOneRow = false;
            if (pendingOrderListAdapter.getCount() != uniqueOrders.size() && pendingOrderListAdapter.getOffsetSelectedPosView() != -1) {
                if (pendingOrderListAdapter.getCount() >= uniqueOrders.size()) {
                    removeOneRow = true;
                } else {
                    addOneRow = true;
                }
            }

            // A result of 1 from update triggers notifyDataSetInvalidated so the rows are rebuilt;
            // any other value only asks the current rows to redraw.
            int updateValue = pendingOrderListAdapter.update(uniqueOrders, 0);
            if (updateValue == 1) {
                pendingOrderListAdapter.notifyDataSetInvalidated();
            } else {
                pendingOrderListAdapter.notifyDataSetChanged();
            }

            // An initial load always selects the first order; portrait shows only the list,
            // landscape shows the list and receipt together, and an empty result hides both.
            if (initial) {
                if (uniqueOrders.size() > 0) {
                    pendingOrderListAdapter.setSelectedReciptPos(0);
                    initReceiptView(uniqueOrders.get(0));
                    if (isPortraitView) {
                        horizontal_receipt_view.setVisibility(View.GONE);
                        listViewPendingOrder.setVisibility(View.VISIBLE);
                    } else {
                        listViewPendingOrder.setVisibility(View.VISIBLE);
                        horizontal_receipt_view.setVisibility(View.VISIBLE);
                    }
                } else {
                    listViewPendingOrder.setVisibility(View.GONE);
                    horizontal_receipt_view.setVisibility(View.GONE);
                }
            } else {
                if (uniqueOrders.size() > 0) {
                    // Keeps the previous selection, moved by one when a row was added or removed
                    // and the selection is not the top row. Example: row 3 selected and the list
                    // growing from 5 to 6 orders gives pos 4; with row 0 selected the index stays
                    // 0.
                    int pos = 0;
                    if (pendingOrderListAdapter.getOffsetSelectedPosView() != -1) {
                        pos = pendingOrderListAdapter.getOffsetSelectedPosView();
                    }
                    if (addOneRow && pos > 0) {
                        pos = pos + 1;
                    } else if (removeOneRow && pos > 0) {
                        pos = pos - 1;
                    }
                    if (pos >= uniqueOrders.size()) {
                        pos = uniqueOrders.size() - 1;
                    }
                    pendingOrderListAdapter.setSelectedReciptPos(pos);
                    initReceiptView(uniqueOrders.get(pos));
                    if (isPortraitView) {
                        // In portrait only a hidden list is shown again; the receipt view keeps
                        // whatever state the user left it in.
                        if (listViewPendingOrder.getVisibility() == View.GONE) {
                            listViewPendingOrder.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listViewPendingOrder.setVisibility(View.VISIBLE);
                        horizontal_receipt_view.setVisibility(View.VISIBLE);
                    }
                } else {
                    listViewPendingOrder.setVisibility(View.GONE);
                    horizontal_receipt_view.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            // Any failure during the update is printed and reported through
            // DishManager.eventError, and the screen stays as it was.
            ex.printStackTrace();
            DishManager.eventError("BrowseTableAdvance", " has an encountered a error: " + ex.getMessage());
        }
    }

    /**
     * Unlike updateOrderListView, this version has no row-shift logic. It first keeps the
     * adapter's current selection; for initial loads it then selects row 0 again and, in portrait,
     * closes the drawer and swaps the receipt back to the list.
     */
    private void updateOrderListViewV2(List<Order> list, boolean initial) {
        int updateValue = pendingOrderListAdapter.update(list, 0);
        if (updateValue == 1) {
            pendingOrderListAdapter.notifyDataSetInvalidated();
        } else {
            pendingOrderListAdapter.notifyDataSetChanged();
        }

        if (!isPortraitView) {
            if (listViewPendingOrder.getVisibility() == View.GONE
                    && horizontal_receipt_view.getVisibility() == View.GONE) {
                listViewPendingOrder.setVisibility(View.VISIBLE);
                horizontal_receipt_view.setVisibility(View.VISIBLE);
            }
        } else if (listViewPendingOrder.getVisibility() == View.GONE) {
            listViewPendingOrder.setVisibility(View.VISIBLE);
        }

        if (list.size() > 0) {
            int pos = 0;
            if (pendingOrderListAdapter.getOffsetSelectedPosView() != -1) {
                pos = pendingOrderListAdapter.getOffsetSelectedPosView();
            }
            pendingOrderListAdapter.setSelectedReciptPos(pos);
            initReceiptView(list.get(pos));
        } else {
            if (!isPortraitView) {
                listViewPendingOrder.setVisibility(View.GONE);
                horizontal_receipt_view.setVisibility(View.GONE);
            } else {
                listViewPendingOrder.setVisibility(View.GONE);
                horizontal_receipt_view.setVisibility(View.GONE);
            }
        }

        if (initial) {
            if (list.size() > 0) {
                pendingOrderListAdapter.setSelectedReciptPos(0);
                initReceiptView(list.get(0));
                if (isPortraitView) {
                    if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                    }
                    if (horizontal_receipt_view.getVisibility() == View.VISIBLE) {
                        horizontal_receipt_view.setVisibility(View.GONE);
                        listViewPendingOrder.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                listViewPendingOrder.setVisibility(View.GONE);
                horizontal_receipt_view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears and refills tempOrder, so the receipt adapter receives exactly one order.
     */
    private void initReceiptView(Order order) {
        tempOrder.clear();
        tempOrder.add(order);
        orderAdpater.update(tempOrder);
    }

    /**
     * Acts only in portrait, where the list and receipt take turns on screen: true shows the list
     * and false shows the receipt. In landscape both keep their current state.
     */
    private void setVisibility(boolean isQuickOrder) {

        if (!isPortraitView) {
            return;
        }

        if (isQuickOrder) {
            horizontal_receipt_view.setVisibility(View.GONE);
            listViewPendingOrder.setVisibility(View.VISIBLE);
        } else {
            horizontal_receipt_view.setVisibility(View.VISIBLE);
            listViewPendingOrder.setVisibility(View.GONE);
        }
    }

    /**
     * Layout click handler that opens the drawer; openDrawer does nothing when there is no drawer,
     * as in landscape.
     */
    public void onClickFilter(View emptyView) {
        openDrawer();
    }

    /**
     * Sets every label chip and both sort chips back to enabled and ascending, saves the same
     * defaults in preferences, reloads with the first order selected, and closes the search bar
     * after clearing it.
     */
    public void onClickDefaultFilter(View view) {
        flowLayoutFilter.resetUI();
        //Reset all option
        flowLayoutFilter.labelAction.reset();
        flowLayoutFilter.labelNone.reset();
        flowLayoutFilter.labelNoti.reset();
        flowLayoutFilter.labelStarred.reset();

        flowLayoutFilter.curFilterDate.sort.reset();
        flowLayoutFilter.curFilterDate.sortAsc = true;

        flowLayoutFilter.curFilterMethod.sort.reset();
        flowLayoutFilter.curFilterMethod.sortAsc = true;

        // The saved sort flags are true to match sortAsc = true, because Filter takes its
        // direction from the stored enable flag.
        PrefManager.setBookmarkAlertEnable(this, true);
        PrefManager.setBookmarkNoneEnable(this, true);
        PrefManager.setBookmarkNoticeEnable(this, true);
        PrefManager.setBookmarkTagEnable(this, true);
        PrefManager.setBookmarkSortByMethodEnable(this, true);
        PrefManager.setBookmarkSortByDateEnable(this, true);

        flowLayoutFilter.refresh();
        refresh(true);
        this.onClickClearSearch();
        layoutSearchBar.setVisibility(View.GONE);
    }

    /**
     * Any touch while a view has focus hides the soft keyboard before the event is dispatched as
     * usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View focusView = getCurrentFocus();
        if (focusView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Toggles the search bar. Closing clears the text, which fires the text watcher and reloads
     * with no keyword; opening focuses the field. Both adapters are invalidated so their rows
     * redraw.
     */
    public void onClickSearch(View searchView) {
        if (layoutSearchBar.getVisibility() == View.VISIBLE) {
            onClickClearSearch();
            layoutSearchBar.setVisibility(View.GONE);
        } else {
            layoutSearchBar.setVisibility(View.VISIBLE);
            etSearch.setFocusable(true);
            etSearch.requestFocus();
            etSearch.setEnabled(true);
            etSearch.performClick();
        }

        pendingOrderListAdapter.notifyDataSetInvalidated();
        orderAdpater.notifyDataSetInvalidated();
    }


    /**
     * Receipt close callback from OrderItemAdapter; in portrait it returns to the list.
     */
    @Override
    public void onClickClose() {
        setVisibility(true);
    }

    /**
     * A null intent keeps the previous tab value; otherwise tab is true only when the intent type
     * equals BrowseTableMain.INTENT_TAB.
     */
    void checkTab(Intent intent) {
        if (intent != null) {
            String type = intent.getType();
            if (!TextUtils.isEmpty(type) && (type.compareTo(BrowseTableMain.INTENT_TAB) == 0)) {
                tab = true;
            } else {
                tab = false;
            }
        }
    }

    /**
     * Each new intent checks tab mode again and returns portrait to the list.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkTab(intent);
        setVisibility(true);
    }

    /**
     * Clears chip counts and the shown list, then asks for a fresh load with the first order
     * selected.
     */
    public void onClickLabel(View labelView) {
        flowLayoutFilter.resetUI();
        refresh(true);
    }

    /**
     * Hides the keyboard only when the focused view is attached to a window.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null && view.getWindowToken() != null) {
            ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Passes configuration changes to the drawer toggle so its indicator stays in step.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * A row tagged with an Order and with an Integer under view_main selects that position and
     * shows its receipt. A row with only the Order tag goes straight to billing, and rows without
     * an Order tag are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Order order = null;
        if (view.getTag() instanceof Order) {
            order = (Order) view.getTag();
            if (view.getTag(R.id.view_main) instanceof Integer) {
                pendingOrderListAdapter.setSelectedReciptPos((Integer) view.getTag(R.id.view_main));
                initReceiptView(order);
                setVisibility(false);
            } else {
                onClickBill(order);
            }
        }
    }

    /**
     * Makes the order current in DishManager, then gives a CheckOut intent to the password dialog;
     * the payment extra is added only when the order has no pending dishes.
     */
    public void onClickBill(Order order) {
        manager.setCurOrder(order);

        Intent intent = new Intent(this, CheckOut.class);
        if (order.getPendingDishCount() == 0) {
            intent.putExtra("payment", true);
        }
        manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.NORMAL);
    }

    /**
     * Makes the order current and gives a BrowseDish intent to the password dialog at NORMAL
     * level.
     */
    public void onClickOrder(Order order) {

        manager.setCurOrder(order);
        Intent intent = new Intent(this, BrowseDish.class);
        manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.NORMAL);

    }

    /**
     * Sends the order's full detail list from getAll(true) to the progress station for printing.
     */
    public void onClickPrint(Order order) {
        OrderProgressStation.getInstance().printOrder(this, order.getAll(true), null, order);
    }

    /**
     * Null orders are ignored; BILL, ORDER and PRINT go to their own handlers.
     */
    public void onClick(Order order, Action actionType) {
        if (order != null) {
            switch (actionType) {
                case BILL:
                    onClickBill(order);
                    break;
                case ORDER:
                    onClickOrder(order);
                    break;
                case PRINT:
                    onClickPrint(order);
                default:
                    break;
            }

        }

    }

    private void showMessage(String aMessage) {
        Toast.makeText(getApplicationContext(), aMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Layout handler that reads the Order from the view tag; views tagged with anything else do
     * nothing.
     */
    public void onClickBill(View view) {
        if (view.getTag() instanceof Order) {
            onClick((Order) view.getTag(), Action.BILL);
        }
    }

    public void onClickPrint(View view) {
        if (view.getTag() instanceof Order) {
            onClick((Order) view.getTag(), Action.PRINT);
        }
    }

    /**
     * Logs the screen event and reports the start to analytics; onStop reports the matching stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        DishManager.logEvent("BrowseTablePAID");
        //Enable Google Analytics
        AnalyticsManager.reportActivityStart(this);
    }

    /**
     * Back first closes an open drawer, then in portrait returns from the receipt to the list,
     * then in tab mode switches to the configured order-station tab. The activity closes only
     * outside tab mode or when that tab switch throws.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else if (isPortraitView && (horizontal_receipt_view.getVisibility() == View.VISIBLE)) {
            onClickClose();
        } else {
            if (tab && BrowseTableMain.tabHost != null) {
                try {
                    BrowseTableMain.tabHost.setCurrentTab(PrefManager.getOrderStationView(this));
                } catch (Exception ex) {
                    super.onBackPressed();
                }
                return;
            }
            super.onBackPressed();
        }
    }

    @Override
    public DishManager getManager() {
        return manager;
    }

    /**
     * Without a usable DishManager the screen cannot work, so it shows a restart message and
     * finishes. Otherwise it reloads without forcing the first row, which keeps the user's
     * selection, and resumes the customer display.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
        } else {
            DishManager.eventActivity(getLocalClassName());
            if (pendingOrderListAdapter != null) {
                refresh(false);
            }

            manager.resumeCustomerDisplay(this);

            //Check Internet Connectivity is there
            checkNetwork(this);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        //Enable Google Analytics
        AnalyticsManager.reportActivityStop(this);
    }

    /**
     * Every reload goes through a password check at NORMAL_CASHIER level. On success it starts
     * UpdateAsyncTask with a busy dialog, but only when no task is pending; on failure it shows a
     * no-permission message. Nothing happens without a manager or while another login dialog is
     * open.
     */
    private void refresh(final boolean isInitalSelection) {
        if (manager != null && !showLoginDialog) {
            boolean isPasswordShown = manager.getUI().createPasswordDialog(this, true, UserLogin.Level.NORMAL_CASHIER, new OnCompleteListener() {
                @Override
                public void notifySuccess() {
                    showLoginDialog = false;
                    refreshLogin();
                    if (updateCount.getAndAdd(1) == 0) {
                        TaskHelper.execute(getActivity(), new UpdateAsyncTask(true, isInitalSelection), 0);
                    }
                }

                @Override
                public void notifyFailure() {
                    showLoginDialog = false;
                    showMessage(getString(R.string.msg_no_permission_view_paid_orders));
                }
            });
            // While the dialog is on screen, further refresh calls are dropped until one of the
            // callbacks resets the flag.
            if (isPasswordShown) {
                showLoginDialog = true;
            }
        }
    }

    /**
     * Clearing the text fires the text watcher, which hides the keyboard and schedules a search
     * reload, so this method needs no explicit reload.
     */
    public void onClickClearSearch() {
        if (etSearch != null) {
            etSearch.clearFocus();
            etSearch.setFocusable(false);
            etSearch.setFocusableInTouchMode(true);
            etSearch.getText().clear();

        }
    }

    /**
     * Read by UpdateAsyncTask on its background thread; returns null without a search field, which
     * TextUtils.isEmpty treats the same as no keyword.
     */
    String getKeyword() {
        if (etSearch == null) {
            return null;
        }
        return etSearch.getText().toString();
    }

    /**
     * Merged reload with no busy dialog; it passes true for initial selection, so results start at
     * the first match.
     */
    void refreshSearch() {
        if (updateCount.getAndAdd(1) == 0) {
            TaskHelper.execute(getActivity(), new UpdateAsyncTask(false, true), 0);
        }
    }

    /**
     * Receipt taps need no action on this screen.
     */
    @Override
    public void onClickReceipt(Order aOrder) {

    }

    /**
     * Observer callback for any order change from DishManager. It merges with other pending
     * requests, shows no busy dialog, keeps the selection, and starts after delayForUpdate so
     * closely spaced updates share one reload.
     */
    @Override
    public void orderUpdate(Update update, Object obj) {
        if (updateCount.getAndAdd(1) == 0) {
            TaskHelper.execute(getActivity(), new UpdateAsyncTask(false, false), this.delayForUpdate);
        }
    }

    /**
     * Returns the application context rather than the activity.
     */
    @Override
    public Context getContext() {
        return this.getApplicationContext();
    }


    /**
     * Finds the views, starts with the search bar hidden, and records the orientation.
     */
    private void initIDs() {
        gridViewOrder = (TwoWayGridView) this.findViewById(R.id.gridViewOrder);
        horizontal_receipt_view = (HorizontalListView) findViewById(R.id.horizontal_list_receipt);
        listViewPendingOrder = (ListView) findViewById(R.id.listview_pending_list);
        ivLeftArrow = (ImageView) this.findViewById(R.id.iv_left_arrow);
        ivRightArrow = (ImageView) this.findViewById(R.id.iv_right_arrow);

        flowLayoutFilter1_ = findViewById(R.id.flowLayoutFilter1);
        flowLayoutFilter2_ = findViewById(R.id.flowLayoutFilter2);
        etSearch = findViewById(R.id.et_search);
        imgClear = findViewById(R.id.image_button_clear);

        layoutSearchBar = findViewById(R.id.layout_searchbar);
        if (layoutSearchBar != null) {
            layoutSearchBar.setVisibility(View.GONE);
        }

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortraitView = true;
        } else {
            isPortraitView = false;
        }
    }

    /**
     * Each text change updates the clear button and calls refreshSearch, so typing reloads through
     * the shared counter instead of starting a task for every keystroke.
     */
    private void initSearchBar() {

        if (etSearch == null) {
            return;
        }

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    imgClear.setVisibility(View.VISIBLE);
                } else {
                    hideKeyboard();
                    imgClear.setVisibility(View.GONE);
                }
                refreshSearch();
            }
        });

        imgClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickClearSearch();
            }
        });
    }

    /**
     * In client mode no menu is inflated, but true is still returned.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (PrefManager.isClient()) {
            return true;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_boomark, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The drawer toggle gets the item first, so the home button opens the drawer; action_new goes
     * to onClickAdd.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_new:
                onClickAdd();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * When the navigate-screen preference is 1, a new order goes through the quick-order screen,
     * which the device-lock dialog or a plan without quick-order allowance can block; either way
     * the attempt is tracked. Any other preference opens BrowseDish directly, without a password.
     */
    public void onClickAdd() {
        if (PrefManager.getBookmarkNavigateScreen(getActivity()) == 1) {
            //Check Device Locking
            if (AlertUtils.showDeviceLockDialog(this, false))
                return;

            //Check Plan is there?
            if (MyPlan.getPlanQuickOrder(this) >= 1) {
                Intent intent = new Intent(this, BrowseQuick.class);
                manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.NORMAL);
                AnalyticsManager.trackEvent("Paid Features", "View", "Quick Order - Active");
            } else {
                AlertUtils.showPlanFeatureNotAvailableDialog(this, getString(R.string.text_plan_quick_order));
                AnalyticsManager.trackEvent("Paid Features", "View", "Quick Order - Expired");
            }
            trackingEvent("Quick Order");
        } else {
            startActivity(new Intent(this, BrowseDish.class));
        }
    }

    /**
     * The event category is "Plan_" plus the plan code while the plan is active and "PlanE_" plus
     * the code once it has expired; the action is fixed.
     */
    private void trackingEvent(String strLabel) {
        if (!MyPlan.isPlanExpired(getActivity(), 0)) {
            AnalyticsManager.trackEvent("Plan_" + MyPlan.getPlanCode(getActivity()), "2View", strLabel);
        } else {
            AnalyticsManager.trackEvent("PlanE_" + MyPlan.getPlanCode(getActivity()), "2View", strLabel);
        }
    }

    /**
     * A String tag is treated as a web address and opened in OnlinePayment behind the password
     * dialog; any other tag only shows a toast.
     */
    public void onClickPartner(View view) {
        Object url = view.getTag();
        if (url != null && (url instanceof String)) {
            Intent intent = new Intent(this, OnlinePayment.class);
            intent.putExtra("intent_web_title", "PandaGo");
            intent.putExtra("intent_web_url", (String) url);
            manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.NORMAL);
        } else {
            AlertUtils.showToast(this, "No Action has been registered!");
        }
    }

    /**
     * Does for an existing order what onClickAdd does for a new one. In quick-order mode it opens
     * BrowseQuick with CURRENT_ORDER after the lock and plan checks; otherwise it opens CheckOut
     * directly, with no password prompt.
     */
    public void onClickOrderStatus(View view) {
        if (view.getTag() != null && view.getTag() instanceof Order) {
            Order order = (Order) view.getTag();
            if (PrefManager.getBookmarkNavigateScreen(this) == 1) {
                //Check Device Locking
                if (AlertUtils.showDeviceLockDialog(this, false))
                    return;

                if (MyPlan.getPlanQuickOrder(this) >= 1) {
                    manager.setCurOrder(order);
                    Intent intent = new Intent(this, BrowseQuick.class);
                    intent.putExtra("CURRENT_ORDER", true);
                    manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.NORMAL);
                    AnalyticsManager.trackEvent("Paid Features", "View", "Quick Order - Active");
                } else {
                    AlertUtils.showPlanFeatureNotAvailableDialog(this, getString(R.string.text_plan_quick_order));
                    AnalyticsManager.trackEvent("Paid Features", "View", "Quick Order - Expired");
                }
            } else {
                manager.setCurOrder(order);
                startActivity(new Intent(this, CheckOut.class));
            }

        }
    }

    /**
     * Does nothing unless hold-fire is greater than zero or the SMS number contains one of two
     * marker substrings. When allowed, it sets up the progress station with a new HoldFireDialog
     * and opens the item dialog for the tagged order in ORDER mode.
     */
    public void onClickProgress(View view) {
        // The station is fetched again here if onCreate got none.
        if (orderProgressStation == null) {
            orderProgressStation = OrderProgressStation.getInstance();
        }

        String sms = PrefManager.getSMSMobileNumber(this.getContext());
        if (!(PrefManager.getHoldFire(this) > 0) && (TextUtils.isEmpty(sms) || !(sms.contains("botty") || sms.contains("welnetia")))) {
        } else {
            HoldFireDialog holdFireDialog = new HoldFireDialog(this.getActivity(), this.getApplicationContext(), orderProgressStation.hasAdminPermission(false));
            orderProgressStation.setUpData(this, manager, OrderProgressStation.ADAPTER_TYPE.PROGRESS_STATION, null, holdFireDialog);


            if (view.getTag() != null && view.getTag() instanceof Order) {
                Order order = (Order) view.getTag();
                orderProgressStation.showItemDialog(DishManager.formatOrderNo(order.getReceiptNo()), order.getAll(true), OrderProgressStation.Mode.ORDER);
            }
        }
    }

    /**
     * These handlers pass straight to the progress station and rely on orderProgressStation having
     * been set.
     */
    public void onClickItem(View view) {
        orderProgressStation.onClickItem(view, OrderProgressStation.Mode.ORDER, null);
    }

    public void onClickNext(View view) {
        orderProgressStation.onClickNext(view);
    }


    /**
     * In landscape the pin checkbox is hidden and the search row shown, with no drawer logic. In
     * portrait the saved preference picks the mode: true leaves the drawer unlocked with the
     * docked panel hidden, and false locks the drawer closed and docks the panel with its search
     * row visible.
     */
    private void setupNavigationSideView() {

        layout_filer_main = findViewById(R.id.layout_main_filter);
        checkBoxMain = (CheckBox) findViewById(R.id.ch_pin);
        if (isPortraitView == false) {
            findViewById(R.id.layout_ch_pin).setVisibility(View.GONE);
            findViewById(R.id.layout_search).setVisibility(View.VISIBLE);
            return;
        } else {
            findViewById(R.id.layout_ch_pin).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_search).setVisibility(View.GONE);
        }

        if (PrefManager.getBookmarkNavigationSideView(this.getActivity())) {
            lockDrawer(false);
            checkBoxMain.setChecked(true);
            layout_filer_main.setVisibility(View.GONE);

        } else {
            lockDrawer(true);
            checkBoxMain.setChecked(true);

            layout_filer_main.setVisibility(View.VISIBLE);
            findViewById(R.id.layout_search).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_buttons).setVisibility(View.GONE);
        }

        // The isPressed check ignores programmatic setChecked calls, such as those in
        // UpdateNavigationBarAsyncTask, so only a real tap starts a switch, which then waits 500
        // ms.
        checkBoxMain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                TaskHelper.execute(BrowseTableAdvance.this, new UpdateNavigationBarAsyncTask(true, isChecked), 500);

            }
        });
    }

    /**
     * Removes chip views from the three layouts FlowLayoutObject currently uses. The chip
     * TextViews are cached, and an Android view can have only one parent, so they must be detached
     * before they are added anywhere else.
     */
    private void clearAllViews() {
        flowLayoutFilter.flowLayoutFilter.removeAllViews();
        flowLayoutFilter.flowLayoutFilter1.removeAllViews();
        flowLayoutFilter.flowLayoutFilter2.removeAllViews();
    }

    /**
     * Locking keeps the drawer closed; this needs mDrawerLayout, which exists only in portrait.
     */
    private void lockDrawer(boolean lock) {
        mDrawerLayout.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    private void openDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * Only portrait gets a drawer. In landscape mDrawerLayout and mDrawerToggle stay null, and
     * every use of them checks for that.
     */
    private void setupDrawer() {
        if (!isPortraitView) {
            return;
        }
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout != null) {
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                    // the pin checkbox inside the drawer is looked up once, on first slide
                    if (cb_navigation_bar == null) {
                        cb_navigation_bar = (CheckBox) drawerView.findViewById(R.id.ch_pin);
                        cb_navigation_bar.setText(BrowseTableAdvance.this.getResources().getString(R.string.title_dock_filter));
                        drawerView.findViewById(R.id.layout_search).setVisibility(View.GONE);
                    }
                    // The listener is set again on every slide event and behaves like the main pin
                    // checkbox: only a real tap starts a switch.
                    cb_navigation_bar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (!buttonView.isPressed()) {
                                return;
                            }
                            TaskHelper.execute(BrowseTableAdvance.this, new UpdateNavigationBarAsyncTask(true, isChecked), 500);
                        }
                    });
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // move the filter labels into the drawer the first time it is opened
                    if (tempDrawerView == null) {
                        tempDrawerView = drawerView;
                        // Chips are detached from the docked layouts before FlowLayoutObject is
                        // pointed at the drawer's layouts. tempDrawerView keeps this from
                        // happening again until UpdateNavigationBarAsyncTask resets it.
                        BrowseTableAdvance.this.clearAllViews();
                        flowLayoutFilter.updateFlowLayoutObject(
                                BrowseTableAdvance.this,
                                (FlowLayout) drawerView.findViewById(R.id.flowLayoutFilter),
                                (FlowLayout) drawerView.findViewById(R.id.flowLayoutFilter1),
                                (FlowLayout) drawerView.findViewById(R.id.flowLayoutFilter2));
                        if (pendingOrderListAdapter != null) {
                            // updateUI redraws the chips inside the drawer; update then recounts
                            // and refilters the last loaded orders without redrawing.
                            flowLayoutFilter.updateUI();
                            flowLayoutFilter.update();
                        }
                    }
                }
            };
            // The toggle is the drawer listener, so the slide and open overrides above receive the
            // drawer events.
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }
    }

    /**
     * Syncs the toggle after state restore so the drawer indicator matches whether the drawer is
     * open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * Returns the activity itself for helpers that need an Activity.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Decides which GroupUniqueOrder map a Filter reads and which sort preference it saves.
     */
    enum FILTER_TYPE {
        METHOD, DELIVER_DATE
    }

    /**
     * Loads orders off the UI thread and filters them, then updates the chips and the list on the
     * UI thread. Example of merging: three requests arrive, the first starts the task and the
     * counter reaches 3; the task reads -3; a fourth arrives (4); onPostExecute adds -3, leaving
     * 1, so a follow-up runs after 500 ms, reads -1 and ends at 0.
     */
    class UpdateAsyncTask extends AsyncTask<Integer, Integer, List<Order>> {
        boolean showBusy = true;
        Dialog dialog;
        /**
         * Holds the negated snapshot of updateCount taken when loading starts, and after
         * onPostExecute the number of requests still waiting.
         */
        int count;
        boolean isInitialSelection;

        public UpdateAsyncTask(boolean showBusy, boolean initial) {
            super();
            this.showBusy = showBusy;
            this.isInitialSelection = initial;
        }

        /**
         * The busy dialog cannot be cancelled, so the user waits for the load to finish.
         */
        @Override
        protected void onPreExecute() {
            if (showBusy) {
                dialog = ProgressDialog.show(BrowseTableAdvance.this, null, getString(R.string.msg_loading), false, false);
            }
            super.onPreExecute();
        }

        @Override
        protected List<Order> doInBackground(Integer... params) {
            try {
                // A non-zero first parameter is a delay in milliseconds before loading.
                if (params[0] != 0) {
                    Thread.sleep(params[0]);
                }
                // The snapshot is taken after the delay, so requests that arrive during the sleep
                // count as served by this run.
                count = -updateCount.get();
                String searchValue = getKeyword();
                // With a keyword, unique orders matching it are mapped back to full orders by
                // order number, skipping numbers with no stored order. Without one, the list from
                // manager.getOrderByLabel(0) is used.
                if (!TextUtils.isEmpty(searchValue)) {
                    List<Order> lOrders = new ArrayList<Order>();
                    List<UniqueOrder> lO = manager.getListUniqueOrder(searchValue);
                    for (UniqueOrder o : lO) {
                        if (count > 0) {
                            break;
                        }
                        Order order = manager.getOrderDataSource().getOrder(o.getOrderNo());
                        if (order != null) {
                            lOrders.add(order);
                        }
                    }
                    // Filtering runs here on the background thread and stores both the raw and the
                    // filtered list in the panel; only counts change now, and the chips are drawn
                    // later in onPostExecute.
                    return flowLayoutFilter.update(lOrders);
                } else {
                    List<Order> lOrder = manager.getOrderByLabel(0);
                    return flowLayoutFilter.update(lOrder);
                }
            } catch (Exception ex) {
                // The failure is logged and null is returned, which updateOrderListView ignores,
                // leaving the list as it was.
                DishManager.eventError(TAG, "UpdateAsyncTask has encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(final List<Order> orders) {
            // Chips are redrawn with the new counts before the list changes.
            flowLayoutFilter.updateUI();
            updateOrderListView(orders, isInitialSelection);

            // Adding the negative snapshot leaves the number of requests that arrived after
            // loading began. If any are left, one follow-up with the same busy and selection
            // settings starts after 500 ms, without raising the counter again.
            count = updateCount.addAndGet(count);
            if (count != 0) {
                TaskHelper.execute(BrowseTableAdvance.this.getActivity(), new UpdateAsyncTask(showBusy, isInitialSelection), 500);
            }

            // The dialog is dismissed even when a follow-up is scheduled; the follow-up opens its
            // own.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            super.onPostExecute(orders);

        }
    }

    /**
     * Switches portrait between the docked filter panel and the drawer after a delay, showing a
     * busy dialog. The result equals the tapped checkbox state: true docks the panel and false
     * goes back to the drawer.
     */
    class UpdateNavigationBarAsyncTask extends AsyncTask<Integer, Integer, Boolean> {
        boolean showBusy = true;
        boolean isChecked = false;
        Dialog dialog;

        public UpdateNavigationBarAsyncTask(boolean showBusy, boolean enable) {
            super();
            this.showBusy = showBusy;
            this.isChecked = enable;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The drawer is closed first, so the chips are not moved while they are shown inside
            // it.
            if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }

            if (showBusy) {
                dialog = ProgressDialog.show(BrowseTableAdvance.this, null, getString(R.string.msg_loading), false, false);
            }

        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                // An interrupted delay returns null instead of the checkbox state.
                if (params[0] != 0) {
                    Thread.sleep(params[0]);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }

            return isChecked;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Chips come off their current layouts before being rebound, since each cached view
            // can have only one parent.
            flowLayoutFilter.clearAllViews();
            lockDrawer(result);

            // The checkboxes are reset in code; their listeners ignore this because the button is
            // not pressed.
            checkBoxMain.setChecked(true);
            if (cb_navigation_bar != null) {
                cb_navigation_bar.setChecked(false);
            }

            // Docking stores false for the side-view preference and moves the chips back into the
            // activity's own layouts. tempDrawerView is cleared so that, after a later switch back
            // to drawer mode, the first opening moves the chips into the drawer again.
            if (result) {
                PrefManager.setBookmarkNavigationSideView(BrowseTableAdvance.this, false);
                layout_filer_main.setVisibility(View.VISIBLE);
                findViewById(R.id.layout_search).setVisibility(View.VISIBLE);

                tempDrawerView = null;
                flowLayoutFilter.updateFlowLayoutObject(
                        BrowseTableAdvance.this,
                        (FlowLayout) findViewById(R.id.flowLayoutFilter),
                        (FlowLayout) findViewById(R.id.flowLayoutFilter1),
                        (FlowLayout) findViewById(R.id.flowLayoutFilter2));
                if (pendingOrderListAdapter != null) {
                    flowLayoutFilter.updateUI();
                }

                findViewById(R.id.layout_buttons).setVisibility(View.GONE);
            } else if (!result) {
                PrefManager.setBookmarkNavigationSideView(BrowseTableAdvance.this, true);
                layout_filer_main.setVisibility(View.GONE);
                findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);
            }
            // The receipt redraws because the space around it has changed.
            if (horizontal_receipt_view.getVisibility() == View.VISIBLE) {
                orderAdpater.notifyDataSetInvalidated();
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Waits for the next layout pass and removes its listener so it runs once, then lays the
         * grid out as one row of numCols columns. Example: a grid 1200 px wide with numCols 4 gets
         * 300 px columns, and the adapter is told 300 by the grid height.
         */
        private void updateGridItemWidth() {
            final ViewTreeObserver observer = gridViewOrder.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        gridViewOrder.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        gridViewOrder.setNumRows(1);
                        gridViewOrder.setRowHeight(gridViewOrder.getHeight());
                        gridViewOrder.setNumColumns(numCols);
                        gridViewOrder.setColumnWidth(gridViewOrder.getWidth() / numCols);
                        orderAdpater.setWidthHeight(gridViewOrder.getWidth() / numCols, gridViewOrder.getHeight());
                        orderAdpater.notifyDataSetInvalidated();
                    }
                });
            }
        }
    }

    /**
     * Owns the chip views and the filter state. lOrder is the last loaded list, lEnableOrder is
     * the filtered result, and the four counters hold per-label totals from the last update.
     * updateFlowLayoutObject can move the three layouts between the docked panel and the drawer.
     */
    class FlowLayoutObject {
        List<Order> lOrder;
        FlowLayout flowLayoutFilter;
        FlowLayout flowLayoutFilter1;
        FlowLayout flowLayoutFilter2;
        Context context;
        int importance = 0;
        int notification = 0;
        int starred = 0;
        int none = 0;
        int padding;
        int margin;
        OnRefresh callBack;

        LabelFilter labelAction;
        LabelFilter labelNoti;
        LabelFilter labelStarred;
        LabelFilter labelNone;

        List<Order> lEnableOrder;

        Filter curFilterDate;
        Filter curFilterMethod;

        public FlowLayoutObject(final Context aContext, FlowLayout aLayout, FlowLayout flowLayout1, FlowLayout flowLayout2, OnRefresh callBack) {
            this.flowLayoutFilter = aLayout;
            this.flowLayoutFilter1 = flowLayout1;
            this.flowLayoutFilter2 = flowLayout2;

            padding = aContext.getResources().getDimensionPixelOffset(R.dimen.default_padding);
            margin = aContext.getResources().getDimensionPixelOffset(R.dimen.default_padding_small);
            context = aContext;
            this.callBack = callBack;

            curFilterDate = new Filter(aContext, FILTER_TYPE.DELIVER_DATE, padding);
            curFilterMethod = new Filter(aContext, FILTER_TYPE.METHOD, padding);

            // A click has already toggled enable; the callback saves it and calls this object's
            // refresh, which refilters lOrder without loading from the manager.
            labelAction = new LabelFilter(
                    aContext,
                    aContext.getString(R.string.filter_action),
                    R.color.red_v2,
                    R.color.white_v2,
                    padding,
                    PrefManager.getBookmarkAlertEnable(aContext),
                    new OnRefresh() {
                        @Override
                        public void notifyUpdate() {
                            PrefManager.setBookmarkAlertEnable(context, labelAction.enable);
                            refresh();
                        }
                    });

            labelNoti = new LabelFilter(
                    aContext,
                    aContext.getString(R.string.filter_notification),
                    R.color.blue_v2,
                    R.color.white_v2,
                    padding,
                    PrefManager.getBookmarkNoticeEnable(aContext),
                    new OnRefresh() {
                        @Override
                        public void notifyUpdate() {
                            PrefManager.setBookmarkNoticeEnable(context, labelNoti.enable);
                            refresh();
                        }
                    });
            labelStarred = new LabelFilter(
                    aContext,
                    aContext.getString(R.string.filter_saved),
                    R.color.green_v2,
                    R.color.white_v2,
                    padding,
                    PrefManager.getBookmarkTagEnable(aContext),
                    new OnRefresh() {
                        @Override
                        public void notifyUpdate() {
                            PrefManager.setBookmarkTagEnable(context, labelStarred.enable);
                            refresh();
                        }
                    });
            labelNone = new LabelFilter(
                    aContext,
                    aContext.getString(R.string.filter_none),
                    R.color.v1_green,
                    R.color.white_v2,
                    padding,
                    PrefManager.getBookmarkNoneEnable(aContext),
                    new OnRefresh() {
                        @Override
                        public void notifyUpdate() {
                            PrefManager.setBookmarkNoneEnable(context, labelNone.enable);
                            refresh();
                        }
                    });


        }

        /**
         * Only swaps the layout references; the caller must detach chips from the old layouts
         * first and redraw them afterwards.
         */
        public void updateFlowLayoutObject(Context aContext, FlowLayout aLayout, FlowLayout flowLayout1, FlowLayout flowLayout2) {
            this.flowLayoutFilter = aLayout;
            this.flowLayoutFilter1 = flowLayout1;
            this.flowLayoutFilter2 = flowLayout2;
        }

        public void clearAllViews() {
            this.flowLayoutFilter.removeAllViews();
            this.flowLayoutFilter1.removeAllViews();
            this.flowLayoutFilter2.removeAllViews();
        }

        void setTag(Object object) {
            flowLayoutFilter.setTag(object);
        }

        Object getTag() {
            return flowLayoutFilter.getTag();
        }

        /**
         * Refilters the stored orders, redraws the chips, then gives lEnableOrder to the activity
         * callback, which selects the first order.
         */
        void refresh() {
            update();
            updateUI();
            callBack.notifyUpdate();
        }

        /**
         * Rebuilds all three rows from the current counts: the four label chips in a fixed order,
         * then the date chips, then the method chips. It does not recount.
         */
        synchronized void updateUI() {
            flowLayoutFilter.removeAllViews();
            labelAction.set(importance);
            flowLayoutFilter.addView(labelAction.getView());

            labelNoti.set(notification);
            flowLayoutFilter.addView(labelNoti.getView());

            labelStarred.set(starred);
            flowLayoutFilter.addView(labelStarred.getView());

            labelNone.set(none);
            flowLayoutFilter.addView(labelNone.getView());


            flowLayoutFilter1.removeAllViews();
            addView(flowLayoutFilter1, curFilterDate);

            flowLayoutFilter2.removeAllViews();
            addView(flowLayoutFilter2, curFilterMethod);
        }

        /**
         * Zeroes the counters and drops the orders, so chips show [0] and the list empties through
         * the callback. Date and method chips are discarded, so the next filter pass creates them
         * again, enabled.
         */
        synchronized void resetUI() {
            importance = 0;
            notification = 0;
            starred = 0;
            none = 0;
            lOrder = null;
            lEnableOrder = new ArrayList<Order>();
            flowLayoutFilter.removeAllViews();
            flowLayoutFilter.addView(labelAction.getView());
            flowLayoutFilter.addView(labelNoti.getView());
            flowLayoutFilter.addView(labelStarred.getView());
            flowLayoutFilter.addView(labelNone.getView());

            flowLayoutFilter1.removeAllViews();
            curFilterDate.clear();

            flowLayoutFilter2.removeAllViews();
            curFilterMethod.clear();

            callBack.notifyUpdate();
        }

        /**
         * Stores the new list as lOrder and filters it.
         */
        synchronized List<Order> update(List<Order> lOrder) {
            this.lOrder = lOrder;
            return update();
        }

        /**
         * Groups each order by label under keys "1" (label 20), "2" (label 10), "3" (label 1) and
         * "4" (any other label), and the TreeMap keeps that order. Every order is counted, but
         * only enabled labels add orders to a group. The groups then pass through the date filter
         * and then the method filter, and the flattened result becomes lEnableOrder. Example:
         * labels 20, 5, 20 with the action chip disabled give importance 2 and none 1, and only
         * the label-5 order reaches the filters.
         */
        synchronized List<Order> update() {
            importance = 0;
            notification = 0;
            starred = 0;
            none = 0;
            TreeMap<String, List<Order>> mOrder = new TreeMap<String, List<Order>>();

            if (lOrder != null) {
                for (Order o : lOrder) {
                    switch (o.getLabel()) {
                        case OrderDetail.LABEL.ACTION_REQUIRED:
                            importance++;
                            if (labelAction.enable) {
                                updateTree(mOrder, "1", o);
                            }
                            break;
                        case OrderDetail.LABEL.ACTION_NOTIFICATION:
                            notification++;
                            if (labelNoti.enable) {
                                updateTree(mOrder, "2", o);
                            }
                            break;
                        case OrderDetail.LABEL.STARRED:
                            starred++;
                            if (labelStarred.enable) {
                                updateTree(mOrder, "3", o);
                            }
                            break;
                        default:
                            none++;
                            if (labelNone.enable) {
                                updateTree(mOrder, "4", o);
                            }
                            break;
                    }
                }
            }
            TreeMap<String, List<Order>> mOrderDate = curFilterDate.filter(mOrder);
            TreeMap<String, List<Order>> mOrderMethod = curFilterMethod.filter(mOrderDate);
            lEnableOrder = getTree(mOrderMethod);
            return lEnableOrder;
        }


        /**
         * Re-enables each filter chip, zeroes its count and adds its view to the layout.
         */
        void resetView(FlowLayout flowLayout, TreeMap<String, LabelFilter> mFilter) {
            for (Map.Entry<String, LabelFilter> filter : mFilter.entrySet()) {
                filter.getValue().reset();
                flowLayout.addView(filter.getValue().getView());
            }
        }

        /**
         * Adds the sort chip first, then the filter chips in ascending or descending key order.
         * Chips with a zero count, meaning their key was absent from the last pass, are left out.
         */
        void addView(FlowLayout flowLayout, Filter filter) {
            if (filter.sort != null) {
                flowLayout.addView(filter.sort.getView());
            }
            Iterator<Map.Entry<String, LabelFilter>> itr;
            if (filter.sortAsc) {
                itr = filter.curFilter.entrySet().iterator();
            } else {
                itr = filter.curFilter.descendingMap().entrySet().iterator();
            }
            while (itr.hasNext()) {
                Map.Entry<String, LabelFilter> entry = itr.next();
                if (entry.getValue().count > 0) {
                    flowLayout.addView(entry.getValue().getView());
                }
            }
        }
    }

    /**
     * One chip with its text, on/off state and count. A tap flips enable and calls back to the
     * owner, which saves the state and refreshes.
     */
    class LabelFilter {
        String text;
        boolean enable;
        OnRefresh callBack;
        int count;
        int backgroundColor;
        int padding;
        int textColor;
        TextView view;
        Context context;

        LabelFilter(Context context, String text, int backgroundColor, int textColor, int padding, boolean enable, OnRefresh onrefresh) {
            this.context = context;
            this.text = text;
            this.backgroundColor = backgroundColor;
            this.count = 0;
            this.enable = enable;
            this.callBack = onrefresh;
            this.padding = padding;
            this.textColor = textColor;

        }

        /**
         * Turns the chip on and zeroes its count; the view reflects this on the next getView call.
         */
        void reset() {
            this.enable = true;
            this.count = 0;
        }

        void set(int aCount) {
            count = aCount;
        }

        /**
         * Creates the TextView once and reuses it, so the same view object moves between layouts;
         * each call refreshes its text and colour. A count of 3 shows " [3] " before the text; a
         * negative count, used by sort chips, shows "[text] " instead. Disabled chips turn light
         * gray.
         */
        TextView getView() {
            if (view == null) {
                view = new TextView(context);
                view.setPadding(padding, padding, padding, padding);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(lp);

                // getColor with a Theme argument exists from API 23 only; older devices use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    view.setTextColor(context.getResources().getColor(textColor, null));
                } else {
                    view.setTextColor(context.getResources().getColor(textColor));
                }
                view.setBackgroundResource(backgroundColor);

                view.setText(text);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enable = !enable;
                        callBack.notifyUpdate();
                    }
                });

            }
            if (count >= 0) {
                view.setText(" [" + count + "] " + text);
            } else {
                view.setText("[" + text + "] ");
            }
            if (!enable) {
                view.setBackgroundResource(R.color.light_gray);
            } else {
                view.setBackgroundResource(backgroundColor);
            }
            return view;
        }
    }

    /**
     * One filter row keyed by delivery date or method. curFilter keeps one chip per key seen, and
     * each chip keeps its on/off state across reloads; sort is the direction chip, created on the
     * first filter call.
     */
    class Filter {
        LabelFilter sort;
        int padding;
        FILTER_TYPE type;
        boolean sortAsc = true;
        boolean isEnable;
        int filterColor;
        TreeMap<String, LabelFilter> curFilter = new TreeMap<>();
        Context context;

        Filter(Context context, FILTER_TYPE type, int padding) {
            this.context = context;
            this.type = type;
            this.padding = padding;
            // sortAsc starts from the stored enable flag, so the sort chip's state and the
            // direction begin equal and flip together.
            switch (type) {
                case METHOD:
                    filterColor = R.color.grey_v2;
                    isEnable = PrefManager.getBookmarkSortByMethodEnable(context);
                    sortAsc = isEnable; // remember the sort button value
                    break;
                case DELIVER_DATE:
                    this.filterColor = R.color.purple_v2;
                    this.isEnable = PrefManager.getBookmarkSortByDateEnable(context);
                    sortAsc = isEnable; // remember the sort button value
                    break;
            }
        }


        /**
         * Drops all key chips, so they come back enabled on the next pass; the sort chip and the
         * direction stay.
         */
        void clear() {
            curFilter.clear();

        }

        /**
         * For each group, finds this filter's keys among its orders, walks them in the current
         * sort order numbered from 2, and moves the orders of enabled keys into groups such as "1
         * 0000000002" and "1 0000000003". Each order goes to the first enabled key that holds it, because matched
         * orders leave the source list; orders matching no enabled key are not in the result. The
         * input lists are emptied as orders move.
         */
        TreeMap<String, List<Order>> filter(TreeMap<String, List<Order>> mOrder) {
            TreeMap<String, List<Order>> mOrderNew = new TreeMap<>();
            // Counts are zeroed so chips for keys missing from this load end at 0, and addView
            // then hides them.
            resetCount(curFilter);
            if (sort == null) {
                // The sort chip callback saves the toggled enable as the sort preference, flips
                // the direction and runs the activity's refresh(true), which asks for the password
                // again.
                sort = new LabelFilter(context, "SORT", this.filterColor, R.color.white_v2, padding, isEnable, new OnRefresh() {
                    @Override
                    public void notifyUpdate() {
                        if (type == FILTER_TYPE.METHOD) {
                            PrefManager.setBookmarkSortByMethodEnable(context, sort.enable);
                        } else if (type == FILTER_TYPE.DELIVER_DATE) {
                            PrefManager.setBookmarkSortByDateEnable(context, sort.enable);
                        }

                        sortAsc = !sortAsc;
                        refresh(true);
                    }
                });
            }
            // A negative count makes getView show the bracketed text without a number.
            if (sortAsc) {
                sort.set(-1);
            } else {
                sort.set(-2);
            }

            for (Map.Entry<String, List<Order>> m : mOrder.entrySet()) {
                List<Order> lO = m.getValue();
                String sorting = m.getKey();
                GroupUniqueOrder gUniqueOrder = new GroupUniqueOrder(lO);
                int subSorting = 1;
                TreeMap<String, CountOrder> tree;
                if (sortAsc) {
                    tree = new TreeMap<>();
                } else {
                    // A reverse comparator makes the keys iterate in descending order.
                    tree = new TreeMap<>(Collections.<String>reverseOrder());
                }
                switch (type) {
                    case METHOD:
                        tree.putAll(gUniqueOrder.mMethod);
                        break;
                    case DELIVER_DATE:
                        tree.putAll(gUniqueOrder.mDeliveryDate);
                        break;
                }
                for (Map.Entry<String, CountOrder> mTree : tree.entrySet()) {
                    LabelFilter filter = curFilter.get(mTree.getKey());
                    if (filter == null) {
                        // Chips for new keys start enabled; tapping one runs a full reload.
                        filter = new LabelFilter(context, mTree.getKey(), this.filterColor, R.color.white_v2, padding, true, new OnRefresh() {
                            @Override
                            public void notifyUpdate() {
                                refresh(true);
                            }
                        });
                    }
                    CountOrder c = mTree.getValue();
                    // Counts add up across groups: two orders in group "1" and one in group "4"
                    // with the same key give a count of 3.
                    filter.count += c.size();
                    subSorting++;
                    if (filter.enable && filter.count > 0 && lO.size() > 0) {
                        // Walking backwards lets remove(i) run without skipping entries; it also
                        // means orders land in the new group in reverse of their list order.
                        for (int i = lO.size() - 1; i >= 0; i--) {
                            Order o = lO.get(i);
                            if (c.contain(o.getReceiptNo())) {
                                // Example: in group "3", the third key in sort order gives "3 0000000004".
                                // The number is zero-padded so the TreeMap's string order matches numeric order.
                                updateTree(mOrderNew, String.format(Locale.US, "%s %010d", sorting, subSorting), o);
                                lO.remove(i);
                            }
                        }
                    }
                    // The chip is stored again under its key, keeping any existing on/off state.
                    curFilter.put(mTree.getKey(), filter);
                }
            }
            return mOrderNew;
        }

        /**
         * Sets every chip's count to zero without removing any chip.
         */
        void resetCount(TreeMap<String, LabelFilter> filter) {
            Iterator<Map.Entry<String, LabelFilter>> itr = filter.entrySet().iterator();
            while (itr.hasNext()) {
                LabelFilter filterLabel = itr.next().getValue();
                filterLabel.count = 0;
            }
        }
    }

    /**
     * For one group of orders, builds maps from an attribute value to the set of order numbers
     * that have it. Each order adds one UniqueOrder built from a single representative detail;
     * Filter reads only mMethod and mDeliveryDate.
     */
    class GroupUniqueOrder {
        List<UniqueOrder> lUnique = null;
        HashMap<String, CountOrder> mOrderNo = new HashMap<>();
        HashMap<String, CountOrder> mLabel = new HashMap<>();
        HashMap<String, CountOrder> mStatus = new HashMap<>();
        HashMap<String, CountOrder> mProgress = new HashMap<>();
        HashMap<String, CountOrder> mPartnerStatus = new HashMap<>();
        HashMap<String, CountOrder> mPaymentType = new HashMap<>();
        HashMap<String, CountOrder> mMethod = new HashMap<>();
        HashMap<String, CountOrder> mDeliveryDate = new HashMap<>();
        HashMap<String, CountOrder> mDeliveryTime = new HashMap<>();
        HashMap<String, CountOrder> mCustomerContact = new HashMap<>();
        HashMap<String, CountOrder> mCustomerAddress = new HashMap<>();
        HashMap<String, CountOrder> mPaymentInfo = new HashMap<>();
        HashMap<String, CountOrder> mOthers = new HashMap<>();

        public GroupUniqueOrder(List<Order> lOrder) {
            for (Order order : lOrder) {
                try {
                    List<OrderDetail> lOD = order.getAll(false);
                    // Choosing the representative detail: status 8 loses to any other status, and
                    // otherwise the higher status wins. Statuses 8, 3, 5 give 5; statuses 2, 8
                    // give 2.
                    OrderDetail minStatus = null;
                    for (OrderDetail od : lOD) {
                        add(null, Integer.toString(od.getStatusProgress()));
                        add(null, Integer.toString(od.getStatusPartner()));
                        if (minStatus == null) {
                            minStatus = od;
                        } else if (od.getStatus() != minStatus.getStatus() && ((minStatus.getStatus() == OrderDetail.STATUS.CANCEL && od.getStatus() != OrderDetail.STATUS.CANCEL)
                                || (od.getStatus() != OrderDetail.STATUS.CANCEL && od.getStatus() > minStatus.getStatus()))) {
                            minStatus = od;
                        }
                    }
                    // If one order throws, the error is logged and that order is left out of the
                    // maps.
                    update(new UniqueOrder(minStatus.getReceiptNo(), minStatus.getTableNo(), minStatus.getStatus(), minStatus.getLabel(), null, null, minStatus.getOthers()));
                } catch (Exception ex) {
                    DishManager.eventError(TAG, "GroupUniqueOrder has encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                }

            }
        }

        /**
         * A null or empty key is ignored. The first order for a key creates its CountOrder and
         * later ones are added to it, and a repeated order number adds nothing.
         */
        void update(HashMap<String, CountOrder> m, String key, long orderNo) {
            if (!TextUtils.isEmpty(key)) {
                CountOrder c = m.get(key);
                if (c == null) {
                    m.put(key, new CountOrder(orderNo));
                } else {
                    c.add(orderNo);
                }
            }
        }

        /**
         * Applies the single-key update to each string in the list; a null list is ignored.
         */
        void update(HashMap<String, CountOrder> m, List<String> lKey, long orderNo) {
            if (lKey != null) {
                for (String key : lKey) {
                    update(m, key, orderNo);
                }
            }

        }

        /**
         * Integer keys are turned into strings before indexing; a null list is ignored.
         */
        void updateInteger(HashMap<String, CountOrder> m, List<Integer> lKey, long orderNo) {
            if (lKey != null) {
                for (Integer key : lKey) {
                    update(m, Integer.toString(key), orderNo);
                }
            }

        }

        /**
         * Indexes the order under every attribute. The payment type is indexed twice, which adds
         * nothing new because CountOrder holds a set.
         */
        void update(UniqueOrder o) {
            update(mOrderNo, Long.toString(o.orderNo), o.getOrderNo());
            update(mLabel, Integer.toString(o.label), o.getOrderNo());
            update(mStatus, Integer.toString(o.status), o.getOrderNo());
            updateInteger(mProgress, o.listProgress, o.getOrderNo());
            updateInteger(mPartnerStatus, o.listPartnerStatus, o.getOrderNo());
            update(mPaymentType, o.listPaymentType, o.getOrderNo());
            update(mMethod, o.method, o.getOrderNo());
            update(mDeliveryDate, o.deliveryDate, o.getOrderNo());
            update(mDeliveryTime, o.deliveryTime, o.getOrderNo());
            update(mCustomerContact, o.listCustomerContact, o.getOrderNo());
            update(mCustomerAddress, o.listCustomerAddress, o.getOrderNo());
            update(mPaymentInfo, o.listPaymentInfo, o.getOrderNo());
            update(mPaymentType, o.listPaymentType, o.getOrderNo());
            update(mOthers, o.listOthers, o.getOrderNo());

        }

        /**
         * Counting helper: creates the map when it is null, adds one to the count for id and
         * returns the map; an empty map becomes {id: 1}.
         */
        HashMap<String, Integer> add(HashMap<String, Integer> m, String id) {
            if (m == null) {
                m = new HashMap<>();
            }
            int count = m.containsKey(id) ? m.get(id) : new Integer(0);
            m.put(id, ++count);
            return m;
        }
    }

    /**
     * Holds a set of order numbers, so size counts distinct orders: adding 7 twice and 9 once
     * gives size 2.
     */
    class CountOrder {
        HashSet<Long> lOrderNo = new HashSet<>();

        public CountOrder(long orderNo) {
            add(orderNo);
        }

        void add(long orderNo) {
            lOrderNo.add(orderNo);
        }

        int size() {
            return lOrderNo.size();
        }

        boolean contain(long orderNo) {
            return lOrderNo.contains(orderNo);
        }
    }

}
