/*
 * Shows paid orders in two linked views: a receipt list on the left and a horizontal detail view
 * that always holds the one selected order. The search buttons and the search dialog set the
 * filter text in query, and set webSearch to pick between the device database and the cloud.
 * refresh runs the permission dialog, which starts UpdateAsyncTask, and the task's result rebuilds
 * both views through initOrderReceiptDetailsListView. Updates from DishManager join the same path
 * through orderUpdate, and the shared updateCount counter lets a burst of refresh requests
 * collapse into as few background runs as possible. In portrait only one of the two views is
 * visible at a time, and selecting a receipt or pressing back switches between them.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.OrderItemAdapter;
import com.peldetia.android.cafe.adapter.QuickOrderAdapter;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.control.HorizontalListView;
import com.peldetia.android.cafe.kds_progress_station_order.OrderProgressStation;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.peldetia.android.cafe.v1.CheckOut;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Activity that also acts as the DishManager observer, the click handler for the receipt and
 * detail lists, and the receipt view's callback, so every event passes through this one instance.
 */
public class BrowseTableAll extends Activity implements AdapterView.OnItemClickListener, DishManagerObserver, View.OnClickListener, OrderItemAdapter.ReceiptViewClickListener {
    final private static String TAG = "TableManagerAll";
    DishManager manager = null;
    /**
     * Blocks further refresh calls while a permission dialog is pending; the dialog's success and
     * failure listeners clear it.
     */
    boolean showLoginDialog = false;
    HorizontalListView gridViewOrder;
    QuickOrderAdapter adpterOrder;
    TextView tvResult;
    LinearLayout btnSearch = null;
    TextView btnToday = null;
    TextView btnNotToday = null;
    /**
     * Set nowhere in this class; nothing here reads it.
     */
    boolean sortByPending = false;
    /**
     * Filter used by the next UpdateAsyncTask: a SQL-style condition for device searches, or the
     * plain typed order number when webSearch is true.
     */
    StringBuilder query = new StringBuilder();
    /**
     * When true, UpdateAsyncTask asks the cloud manager instead of the local paid-order list, and
     * onResume skips its automatic refresh.
     */
    boolean webSearch = false;
    /**
     * True when the activity was opened as a tab of BrowseTableMain; onBackPressed then switches
     * tab instead of closing.
     */
    boolean tab = false;
    /**
     * Portrait layout flag, fixed in onCreate; the portrait layout shows either the receipt list
     * or the detail view, never both.
     */
    boolean mobileView = false;
    ListView listviewOrderReceipts;

    /**
     * One-element list reused by updateReceiptView_Push so the detail adapter always receives
     * exactly the selected order.
     */
    List<Order> tempList = new ArrayList<>();
    /**
     * Counts refresh requests not yet served; only the request that finds it at zero starts a
     * task, and each finished task subtracts what it served.
     */
    AtomicInteger updateCount = new AtomicInteger(0);

    /**
     * Delay in milliseconds before a queued refresh queries, so a burst of order updates is
     * collected into one run.
     */
    private final int delayForUpdate = 500;
    ActionMode actionMode;
    /**
     * Set by the action-mode Cancel item so that onDestroyActionMode skips printing; reset at
     * teardown.
     */
    boolean cancel;
    /**
     * True only while the print action mode is active; onItemClick toggles detail selection only
     * then.
     */
    boolean isMultipleSelect;
    OrderItemAdapter orderAdpater;
    ListView listViewOrderDetails;
    QuickOrderItemAdapter quickOrderItemAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dark theme must be set before setContentView so the inflated views take its style.
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        }
        manager = DishManager.getInstance();
        if (manager != null)
            manager.resumeCustomerDisplay(this);

        // Portrait picks the single-pane layout. The orientation is locked just after, so this
        // choice stays valid for the life of the activity.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mobileView = true;
        } else {
            mobileView = false;
        }
        if(mobileView) {
            setContentView(R.layout.browse_table_paid);
        } else {
            setContentView(R.layout.browse_table_paid_landscape);
        }
        DishManager.lockScreenOrientation(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        showLoginDialog = false;
        initIds();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int itemWidth = 0;
        int noOfCol = 0;
        int numberCols = 0;
        // Screens narrower than 480 px get a single full-width column; wider screens read the
        // column count from settings, with a default of 4 in landscape and 2 in portrait. For
        // example, 1280 px with 4 columns gives 320 px per item.
        if (displaymetrics.widthPixels < 480) {
            noOfCol = 1;
            itemWidth = displaymetrics.widthPixels;
        } else {
            final int width = displaymetrics.widthPixels;
            final int height = displaymetrics.heightPixels;
            if (width > height)
                noOfCol = PrefManagerSO.getReceiptNoOfColumn(this, 4);
            else
                noOfCol = PrefManagerSO.getReceiptNoOfColumn(this, 2);
            itemWidth = width / noOfCol;
            numberCols = noOfCol;
        }

        // The detail adapter starts with no orders; updateReceiptView_Push later fills it with the
        // selected order.
        orderAdpater = new OrderItemAdapter(this, null, false, mobileView, this);
        gridViewOrder.setAdapter(orderAdpater);
        gridViewOrder.setWidth(itemWidth);
        gridViewOrder.setOnItemClickListener(this);
        // A null adapter tells initOrderReceiptDetailsListView to build the receipt adapter on the
        // first result.
        adpterOrder = null;

        // Every opening starts with today's paid orders; checkTab then records whether the
        // activity runs as a tab.
        onClickSearchToday(null);
        checkTab(getIntent());
    }

    private void initIds() {
        gridViewOrder = (HorizontalListView) findViewById(R.id.gridViewOrder);
        tvResult = (TextView) findViewById(R.id.textFilterResult);
        listviewOrderReceipts = (ListView) findViewById(R.id.listview_paid_list);
        listViewOrderDetails = (ListView) findViewById(R.id.listview_order);
        // This activity handles item clicks for both the receipt list and the order detail list;
        // onItemClick tells them apart by view tag type.
        listViewOrderDetails.setOnItemClickListener(this);
        // The filter buttons exist only in the landscape layout, so in portrait these fields stay
        // null.
        if (!mobileView) {
            btnSearch = (LinearLayout) findViewById(R.id.layout_search);
            btnToday = (TextView) findViewById(R.id.tv_today);
            btnNotToday = (TextView) findViewById(R.id.tv_not_today);
            btnSearch.setOnClickListener(this);
            btnToday.setOnClickListener(this);
            btnNotToday.setOnClickListener(this);
        }
    }
    /**
     * Treats a device whose telephony phone type is NONE as a tablet.
     */
    private boolean isTablet(Context context) {
        TelephonyManager manager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        return (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Rebuilds the receipt list from a query result. A null result hides both views; the first
     * result creates the adapter and selects row 0; later results update the adapter in place.
     */
    private void initOrderReceiptDetailsListView(List<Order> listReceipts, boolean isInitialSelection){
        if (listReceipts == null) {
            gridViewOrder.setVisibility(View.GONE);
            listviewOrderReceipts.setVisibility(View.GONE);
            return;
        }

        if (adpterOrder == null) {
            adpterOrder = new QuickOrderAdapter(this, listReceipts);
            // In landscape, a previous null result may have hidden both views, so they are shown
            // again once an adapter exists.
            if (!mobileView && listviewOrderReceipts.getVisibility() == View.GONE && gridViewOrder.getVisibility() == View.GONE) {
                listviewOrderReceipts.setVisibility(View.VISIBLE);
                gridViewOrder.setVisibility(View.VISIBLE);
            }
            if (adpterOrder.getCount() > 0) {
                adpterOrder.setSelectedReciptPos(0);
                updateReceiptView_Push((Order) adpterOrder.getItem(0));
                visibleListLayout(true);
            }
            listviewOrderReceipts.setAdapter(adpterOrder);
        }
        else {
            // An update result of 1 calls notifyDataSetInvalidated, so the list rebinds fully; any
            // other result uses the lighter notifyDataSetChanged.
            final int result = adpterOrder.update(listReceipts, 0);
            if (result == 1)
                adpterOrder.notifyDataSetInvalidated();
            else
                adpterOrder.notifyDataSetChanged();

            // Keeps the detail view in step with the selected receipt after the list changed, and
            // in portrait returns to the list view.
            if (adpterOrder.getOffsetSelectedPosView() >= 0) {
                updateReceiptView_Push((Order) adpterOrder.getItem(adpterOrder.getOffsetSelectedPosView()));
                visibleListLayout(false);
            }

            if (!mobileView) {
                if (adpterOrder.getCount() == 0) {
                    gridViewOrder.setVisibility(View.GONE);
                    listviewOrderReceipts.setVisibility(View.GONE);
                    return;
                } else {
                    gridViewOrder.setVisibility(View.VISIBLE);
                    listviewOrderReceipts.setVisibility(View.VISIBLE);
                }
            }
        }
        // Registered again on every rebuild; the result is always this same listener.
        listviewOrderReceipts.setOnItemClickListener(this);

        // Only refreshes started by the user pass true, so background order updates keep the
        // current selection.
        setInitialSelection(isInitialSelection);
    }
    
    
    /**
     * Reads tab mode from the intent MIME type. A null intent leaves the flag unchanged, and any
     * other type clears it.
     */
    void checkTab(Intent intent) {
    	if (intent != null) {
	    	String type = intent.getType();
	    	if (!TextUtils.isEmpty(type) && (type.compareTo(BrowseTableMain.INTENT_TAB) == 0)) {
	    		this.tab = true;
	    	}
	    	else
	    		tab = false;
    	}
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	checkTab(intent);
        // A new intent always resets the filter to today's paid orders, even when the activity was
        // already showing a search.
        onClickSearchToday(null);
    }
    
    /**
     * Orders by receipt number, highest first, because it compares rhs with lhs.
     */
    class OrderComparatorByOrderNo implements Comparator<Order> {
		@Override
		public int compare(Order lhs, Order rhs) {
			return  (new Long(rhs.getReceiptNo())).compareTo(new Long(lhs.getReceiptNo())); 
		}
	}
    
    /**
     * In portrait, true shows the order detail pane and false shows the receipt list; in landscape
     * both stay as they are.
     */
    private void visibleListLayout(boolean status) {
		if (!mobileView) return;
        if (!status) {
            listviewOrderReceipts.setVisibility(View.VISIBLE);
            gridViewOrder.setVisibility(View.GONE);
        }
        else {
            listviewOrderReceipts.setVisibility(View.GONE);
            gridViewOrder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Today's filter: created after the opening time of the day and with one of the three listed
     * status codes. It falls back to this activity's context when the manager has no context.
     */
    public void onClickSearchToday(View v) {
        query = new StringBuilder();
        query.append("( create_date>" +PrefManager.getOpeningTimeOfTheDay(manager != null && manager.getContext() != null ? manager.getContext() : this, true) +") AND (");
        query.append("status==7");
        query.append(" OR ");
        query.append("status==9");
        query.append(" OR ");
        query.append("status==8");
        query.append(" )");

        webSearch = false;
        final String msg = getString(R.string.msg_today_paid_orders_only);
        tvResult.setText(msg);
        tvResult.setTag(msg);
        refresh(true);
    }

    /**
     * The not-today filter keeps orders created at or before the opening time with two of the
     * three status codes; unlike the today filter, it uses manager without a null check.
     */
    public void onClickSearchAll(View v) {
        query = new StringBuilder();
        query.append("( create_date<=" +PrefManager.getOpeningTimeOfTheDay(manager.getContext(), true) +") AND (");
        query.append("status==9");
        query.append(" OR ");
        query.append("status==7");
        query.append(" )");
        final String msg = getString(R.string.msg_all_paid_orders_available_except_today);
        tvResult.setText(msg);
        tvResult.setTag(msg);
        webSearch = false;
        refresh(true);
    }

    /**
     * Selects the first receipt and shows it. Because visibleListLayout does nothing in landscape,
     * only portrait changes visibility here, where it shows the receipt list.
     */
    public void setInitialSelection(boolean status) {
        if (!status) return;

        if (adpterOrder != null && adpterOrder.getCount() > 0) {
            adpterOrder.setSelectedReciptPos(0);
            updateReceiptView_Push((Order) adpterOrder.getItem(0));

            if (!mobileView) {
                visibleListLayout(true);
            }
            else
                visibleListLayout(false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Hides the soft keyboard on any touch while a view has focus, then passes the event on as
        // usual.
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        return super.dispatchTouchEvent(ev);
    }

    private void hideKeyboard() {
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
    private void hideKeyboardV2() {
        View view = getCurrentFocus();

        Log.d("===focus", String.valueOf(view.isFocused()));
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * Asks for an order number and offers two searches. The positive button searches the device
     * with a LIKE filter, and the neutral button passes the raw text to the cloud search.
     */
    public void onClickSearch(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.button_search));
        alert.setMessage(getString(R.string.msg_enter_order_no));

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input);

        alert.setPositiveButton(R.string.button_search_device, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(!TextUtils.isEmpty(input.getText().toString())) {
                    query = new StringBuilder();
                    // Percent signs on both sides match any order number that contains the typed
                    // digits; for example 12 matches 112 and 1203.
                    query.append("order_no LIKE '%");
                    // quotes are doubled so the text stays inside the SQL literal
                    query.append(input.getText().toString().replace("'", "''"));
                    query.append("%'");
                    final String msg = getString(R.string.msg_device_search_for_order_no) + input.getText().toString();
                    tvResult.setText(msg);
                    tvResult.setTag(msg);
                    webSearch = false;
                    // The refresh waits 300 ms, which lets the search dialog close before the
                    // permission dialog and busy dialog appear.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refresh(true);
                        }
                    }, 300);

                } else {
                    // Empty input changes only the text, not the tag, so the next result message
                    // is still built on the previous filter's label.
                    tvResult.setText(getString(R.string.msg_search_for_nothing));
                }

                if (input.isFocused()) {
                    hideKeyboard();
                }
            }
        });
        alert.setNeutralButton(R.string.button_search_cloud, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(!TextUtils.isEmpty(input.getText().toString())) {
                    query = new StringBuilder();
                    // The cloud search gets the typed text unchanged, and doInBackground sends it
                    // to searchByOrderNo.
                    query.append(input.getText().toString());
                    final String msg = getString(R.string.msg_cloud_search_for_order_no) + input.getText().toString();
                    tvResult.setText(msg);
                    tvResult.setTag(msg);
                    webSearch = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refresh(true);
                        }
                    }, 300);
                } else {
                    tvResult.setText(getString(R.string.msg_search_for_nothing));
                }

                if (input.isFocused()) {
                    hideKeyboard();
                }
            }

        });

        alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (input.isFocused()) {
                    hideKeyboard();
                }
            }
        });
        android.app.AlertDialog dialog = alert.create();
        if (dialog != null) {
            // Asks for the keyboard to open with the dialog so the number can be typed at once.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Receipt rows carry an Order tag and may carry their position under view_main; detail
        // rows carry an OrderDetail tag and are only toggled while the print action mode is
        // active.
        if (view.getTag() instanceof Order) {
            final Order order = (Order) view.getTag();
            if (view.getTag(R.id.view_main) instanceof Integer) {
                final int viewPos = ((Integer) view.getTag(R.id.view_main)).intValue();
                // The adapter marks this position as selected, so later refreshes can show the
                // same receipt again through getOffsetSelectedPosView.
                adpterOrder.setSelectedReciptPos(viewPos);
            }
            updateReceiptView_Push(order);
            visibleListLayout(true);
        } else if (view.getTag() instanceof OrderDetail) {
            final OrderDetail history = (OrderDetail) view.getTag();
            if (isMultipleSelect)
                quickOrderItemAdapter.toggleSelection(position, history);
        }
    }

    /**
     * Replaces the detail pane's contents with just this order, reusing tempList.
     */
    private void updateReceiptView_Push(Order order){
        tempList.clear();
        tempList.add(order);
        orderAdpater.update(tempList);
    }


    /**
     * Makes the order current, then opens checkout only after a NORMAL-level password check.
     * Orders with no pending dishes open with the payment extra set.
     */
    public void onClickBill(Order order) {
        manager.setCurOrder(order);
        Intent intent = new Intent(this, CheckOut.class);
        if (order.getPendingDishCount() == 0)
            intent.putExtra("payment", true);
        manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.NORMAL);
    }


    /**
     * Opens dish browsing for this order after the same NORMAL-level password check.
     */
    public void onClickOrder(final Order os) {
        manager.setCurOrder(os);
        final Intent intent = new Intent(this, BrowseDish.class);
        manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.NORMAL);
	}

    public void onClickPrint(final Order os) {
        // Sends every detail of the order, as returned by getAll(true), to the order station
        // printer.
        OrderProgressStation.getInstance().printOrder(this, os.getAll(true), null, os);
    }

    @Override
    public void onClick(View v) {
        // Compares by identity with the landscape buttons; in portrait these fields are null, so
        // no view matches.
        if (v == btnSearch)
            onClickSearch(v);
        if (v == btnToday) {
            onClickSearchToday(v);
        }
        if (v == btnNotToday) {
            onClickSearchAll(v);
        }
    }

    /**
     * Closing the receipt view returns portrait mode to the receipt list.
     */
    @Override
    public void onClickClose() {
        visibleListLayout(false);
    }

    @Override
    public void onClickReceipt(Order order) {
        onClickBill(order);
    }

    public enum Action {
    	BILL,
    	CANCEL,
    	ORDER,
        PRINT;
    };
    
    /**
     * A null order is ignored, and CANCEL falls to the default case, so it does nothing.
     */
    public void onClick(Order order, Action action) {
    	if (order != null) {

			switch (action) {
				case BILL:
					onClickBill(order);
					break;
				case ORDER:
					onClickOrder(order);
					break;
				case PRINT:
					onClickPrint(order);
					break;
				default:
					break;
			}


    	}
    }
    
    private void showMessage(String msg) {
    	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
   
    /**
     * Takes the order from the clicked view's tag; views without an Order tag are ignored.
     */
    public void onClickBill(View view) {
    	Object obj = view.getTag();
    	if (obj instanceof Order) {
    		onClick((Order)obj, Action.BILL);
    	}
    }
    public void onClickPrint(View view) {
        Object obj = view.getTag();
        if (obj instanceof Order) {
            onClick((Order)obj, Action.PRINT);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        DishManager.logEvent("BrowseTablePAID");
        AnalyticsManager.reportActivityStart(this);
    }

    @Override
    public void onBackPressed() {
        // In portrait, back first leaves the detail pane for the receipt list and consumes the
        // event.
        if (mobileView) {
            if (gridViewOrder.getVisibility() == View.VISIBLE) {
                Log.d("==visible receipt", "true");
                listviewOrderReceipts.setVisibility(View.VISIBLE);
                gridViewOrder.setVisibility(View.GONE);
                return;
            }
        }
    	// In tab mode, back switches to the saved order station tab instead of closing. If setting
    	// the tab throws, the normal back behaviour runs.
    	if (tab && BrowseTableMain.tabHost != null) {
    		try {
                final int index = PrefManager.getOrderStationView(this);
                BrowseTableMain.tabHost.setCurrentTab(index);

    		} catch (Exception e){
                super.onBackPressed();
            }
    	}
    	else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing the action mode runs onDestroyActionMode, which prints any selected items
        // unless Cancel was pressed.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a live DishManager the screen cannot load data, so it tells the user to restart
        // and closes.
        if(manager == null || manager.isDestory()){
            Toast.makeText(
                  getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        DishManager.eventActivity(this.getLocalClassName());
    
        // Reloads on return without choosing a receipt. This is skipped for cloud searches so they
        // are not sent again on every resume.
        if (orderAdpater != null && !webSearch)
        	refresh(false);
        if (manager != null) {
            manager.resumeCustomerDisplay(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    /**
     * All loads go through a NORMAL_CASHIER permission dialog. On success a task starts at once
     * with a busy dialog, but only if no task is already pending; a running task picks up the
     * request through updateCount.
     */
    private void refresh(final boolean initSelection) {
        if(manager != null && !showLoginDialog) {
            boolean hasPerm = manager.getUI().createPasswordDialog(this, true, UserLogin.Level.NORMAL_CASHIER, new OnCompleteListener() {
                @Override
                public void notifySuccess() {
                    showLoginDialog = false;
                    if (updateCount.getAndAdd(1) == 0) {
                        TaskHelper.execute(getActivity(), new UpdateAsyncTask(true, initSelection), 0);
                    }

                }

                @Override
                public void notifyFailure() {
                    showLoginDialog = false;
                    showMessage(getString(R.string.msg_no_permission_view_paid_orders));
                }
            });
            // The flag is set only when the dialog call returns true, and it stays set until a
            // listener clears it.
            if (hasPerm)
                showLoginDialog = true;
        }
    }

    @Override
    public void orderUpdate(Update action, Object obj) {
        // Order changes from DishManager queue a quiet refresh after delayForUpdate that keeps the
        // current selection. For example, three updates in a row raise the counter to 3 but start
        // only one task.
        if (updateCount.getAndAdd(1) == 0) {
            TaskHelper.execute(getActivity(), new UpdateAsyncTask(false, false), delayForUpdate);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Loads the paid orders for the current query off the UI thread. When it finishes, it starts
     * one more run if requests came in while it worked.
     */
    class UpdateAsyncTask extends AsyncTask<Integer, Integer, List<Order>> {
        /**
         * show a busy dialog
         */
        boolean showBusy = false;
        int count;
        Dialog dialog;
        boolean isInitialSelection;
        public UpdateAsyncTask(boolean showBusy, boolean isInitialSelection) {
            this.showBusy = showBusy;
            this.isInitialSelection = isInitialSelection;
        }

        @Override
        protected void onPreExecute() {
            if (showBusy && !isFinishing()) {
                // The busy dialog is created through a main-thread post, so dialog may still be
                // null when onPostExecute checks it.
                new Handler(getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        if(webSearch) {
                            dialog = ProgressDialog.show(BrowseTableAll.this, null, getString(R.string.msg_web_loading), false, false);
                        } else {
                            dialog = ProgressDialog.show(BrowseTableAll.this, null, getString(R.string.msg_loading), false, false);
                        }
                    }
                });
            }
            super.onPreExecute();
        }
        
        @Override
        protected List<Order> doInBackground(Integer... params) {
            try {
                // The first parameter is a delay in milliseconds; 0 skips the sleep.
                if (params[0] != 0) Thread.sleep(params[0]);
                // Records how many requests this run serves, as a negative number to add back when
                // it finishes.
                count = -updateCount.get();

                if(webSearch) {
                    try {
                        if(!TextUtils.isEmpty(query.toString()) && manager.getCloudManager() != null) {
                            final List<OrderDetail> historyList = manager.getCloudManager().searchByOrderNo(query.toString());
                            if (historyList != null && !historyList.isEmpty()) {
                                Order order = null;
                                final List<Order> listReceipts = new ArrayList<Order>();
                                // Builds orders from details by grouping runs of the same receipt
                                // number, so only adjacent details join one order. For example,
                                // receipts 5, 5, 6, 5 give three orders: 5 with two details, then
                                // 6, then 5. Table and pax come from the first detail of each
                                // group.
                                for (final OrderDetail history : historyList) {
                                    if ((order == null) || (order.getReceiptNo() != history.getReceiptNo())) {
                                        if (order != null)
                                            listReceipts.add(order);
                                        order = new Order();
                                        order.setReceiptNo(history.getReceiptNo());
                                        order.getTable().set(history.getTableNo());
                                        order.setNoPax(history.getPax());
                                    }
                                    order.addDetail(history, true, false);
                                }
                                if (order != null)
                                    listReceipts.add(order);
                                return listReceipts;
                            }
                        }
                    } catch (Exception ex) {
                        showMessage(getString(R.string.msg_error_cloud_search));
                    }
                    // A cloud search that finds nothing, or has no cloud manager or query, returns
                    // null, which hides both views.
                    return null;
                }
                else
                    return manager.getListPaidOrder(query.toString());
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(List<Order> result) {
            // The base label is read from the tag, not the text, so the found line replaces the
            // old one instead of piling up on each refresh.
            final StringBuilder msg = new StringBuilder();
            
            if (tvResult.getTag() != null && tvResult.getTag() instanceof String) {
                msg.append((String)tvResult.getTag());
            }
            if ((result == null) || result.isEmpty()) {
                msg.append("\n " +getString(R.string.msg_nothing_found));
            }
            else {
                msg.append("\n" +getString(R.string.msg_found_order, result.size()));
            }
            initOrderReceiptDetailsListView(result, isInitialSelection);

            tvResult.setText(msg.toString());

            // Subtracts the requests this run served. For example, a counter at 3 when this run
            // had seen 1 leaves 2, so one more run starts and serves both; at 0 the chain stops.
            count = updateCount.addAndGet(count);
            if (count != 0) {
                TaskHelper.execute(getActivity(), new UpdateAsyncTask(showBusy, isInitialSelection), delayForUpdate);
            }
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            super.onPostExecute(result);
        }
        
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * Offers print choices for receipt text. Picking the first option prints it on the configured
     * receipt printer, and autoPrint gets the message to show when that printer is not set up,
     * formatted with the option name.
     */
    public void printReceiptOpenDialog(String receiptText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Option");
        builder.setCancelable(false);

        final String[] options = {"Receipt Printer", "Report Printer", "Share"};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    PrinterSetting ps = PrefManager.getReceiptPrinter(BrowseTableAll.this);
                    AsyncTaskPrinter2 printer = new AsyncTaskPrinter2(BrowseTableAll.this, getApplicationContext(), null, false, receiptText, ps);
                    printer.autoPrint(getString(R.string.msg_printer_for_has_not_been_setup, options[which]));
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * Opens a multi-select action mode over the order's details. The detail list covers the main
     * layout until the mode ends, and ending without Cancel prints the selected details.
     */
    public void printOrderStartActionMode(Order orderToPrint) {
        actionMode = startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.setTitle("Print Order");
                mode.getMenuInflater().inflate(R.menu.action_checkout_multiselect, menu);

                // The main layout becomes INVISIBLE, not GONE, so it keeps its space while the
                // detail list is shown.
                listViewOrderDetails.setVisibility(View.VISIBLE);
                findViewById(R.id.layout_main).setVisibility(View.INVISIBLE);

                quickOrderItemAdapter = new QuickOrderItemAdapter(BrowseTableAll.this, orderToPrint, 0);
                quickOrderItemAdapter.isSelectMultiple(true);

                isMultipleSelect = true;
                quickOrderItemAdapter.setMutipleSelect(1);
                listViewOrderDetails.setAdapter(quickOrderItemAdapter);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false means the menu is never refreshed after creation.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Log.d("====action item click", "yes");
                switch (item.getItemId()) {
                    // Select all sets mode 2 and unselect all sets mode 1, the same mode the
                    // action mode starts in; teardown sets 0.
                    case R.id.action_select_all:
                        quickOrderItemAdapter.setMutipleSelect(2);
                        return true;
                    case R.id.action_unselect_all:
                        quickOrderItemAdapter.setMutipleSelect(1);
                        return true;
                    case R.id.action_cancel:
                        cancel = true;
                        mode.finish();
                        return true;
                        default:
                            return false;
                }

            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

                // Printing happens here, so finishing the mode in any way (done button, onPause)
                // prints unless Cancel set the flag or nothing is selected.
                if (quickOrderItemAdapter != null) {
                    if (!cancel && quickOrderItemAdapter.getSelectedCount() > 0) {
                        printOrder();
                    }
                }
                findViewById(R.id.listview_order).setVisibility(View.GONE);
                findViewById(R.id.layout_main).setVisibility(View.VISIBLE);
                cancel = false;
                quickOrderItemAdapter.isSelectMultiple(false);
                quickOrderItemAdapter.setMutipleSelect(0);
                isMultipleSelect = false;
                // Clearing the adapter means a later onItemClick cannot toggle the old selection.
                quickOrderItemAdapter = null;
            }
        });
    }

    /**
     * Prints only the selected details, together with the order they came from, through the order
     * station printer.
     */
    private void printOrder() {
        OrderProgressStation.getInstance().printOrder(
                this, quickOrderItemAdapter.getSelectedOrder(), null, quickOrderItemAdapter.getExistOrder());
    }
}
