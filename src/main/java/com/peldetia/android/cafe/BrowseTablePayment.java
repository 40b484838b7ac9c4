/*
 * Shows a grid of tables with their orders for payment, fed by a TablePaymentAdapter over the
 * shared DishManager. Loads run in UpdateAsyncTask, which fetches orders off the UI thread and
 * hands them to the adapter; both onResume (through refresh) and DishManager observer callbacks
 * (orderUpdate) request loads. Requests are coalesced through the updateCount counter: a task
 * starts only when the counter was zero, and when a task finishes it subtracts what it saw and
 * runs once more if requests arrived in the meantime. On resume the current order is also reset,
 * and its table reported empty, before reloading.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.TablePaymentAdapter;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderSortByTable;
import com.welnetia.sdk.data.TableStatus;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BrowseTablePayment extends Activity implements AdapterView.OnItemClickListener, DishManagerObserver {
    private static final String TAG = "BrowseTablePayment";
    DishManager manager = null;
    TablePaymentAdapter adapter;
    boolean showLoginDialog = false;
    boolean sortByPending = true;
    TextView tvPaymentSummary = null;
    GridView gridViewTable;
    /**
     * Number of load requests not yet covered by a finished task; zero means no task is running or
     * queued.
     */
    AtomicInteger updateCount = new AtomicInteger(0);
    /**
     * Delay handed to follow-up runs and later observer-triggered loads: set to 100 by an observer
     * update that finds both the counter and the delay at zero, and back to 0 only when a task
     * finishes with no requests left over.
     */
    private int delayForUpdate = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Initialize DishManager early */
        manager = DishManager.getInstance();
        if(manager != null){
            manager.resumeCustomerDisplay(this);
        }

        setContentView(R.layout.browse_table_payment);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The adapter and grid are built only when a manager exists; since manager is assigned
        // only here and onResume reaches refresh only with a non-null manager, the adapter exists
        // whenever refresh runs.
        if (manager != null) {
            showLoginDialog = false;

            adapter = new TablePaymentAdapter(getApplicationContext(), manager);
            gridViewTable = (GridView) findViewById(R.id.gridViewTable);

            gridViewTable.setAdapter(adapter);
            gridViewTable.setOnItemClickListener(this);


        }

    }

    public void onClickOrder(Order order) {

    }

    public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
        // Records the selected cell in the adapter; refresh clears the selection again through
        // resetSelected.
        adapter.setSelected(position);
        if (v.getTag() == null) {
            onClickOrder(null);
        }
    }

    protected void onStart() {
        super.onStart();
        DishManager.logEvent(TAG);
        AnalyticsManager.reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a usable manager nothing can be loaded, so a restart message is shown and the
        // activity finishes before refresh is reached.
        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG)
                    .show();
            finish();
        } else {
            DishManager.eventActivity(getLocalClassName());
            try {
                if (manager != null) {
                    // The table is reported empty only when the current order has a table with a
                    // non-empty number and a notifier exists; the current order is reset in either
                    // case.
                    if (manager.getCurOrder() != null
                            && manager.getCurOrder().getTable() != null
                            && !TextUtils.isEmpty(manager.getCurOrder().getTable().getTableNo())
                            && manager.getNoti() != null)
                        manager.getNoti().notifyTableUsage(manager.getCurOrder(), TableStatus.STATUS.EMPTY);

                    manager.resetCurOrder(false);

                    /* Restart the customer display */
                    manager.resumeCustomerDisplay(this);
                    manager.sendCustomerDisplay(null, null);
                }
            } catch (NullPointerException e) {
                DishManager.eventError(TAG, "onResume encountered NullPointerException");
            }
            refresh();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    private void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    private void refresh() {
        // Selection is cleared on every refresh, even when no new task starts because one is
        // already pending.
        adapter.resetSelected();
        // Only start a new update task if none is pending
        if(updateCount.getAndAdd(1) == 0) {
            TaskHelper.execute(getActivity(), new UpdateAsyncTask(true), 0);
        }
    }

    class UpdateAsyncTask extends AsyncTask<Integer, Integer, OrderSortByTable> {

        int count;
        boolean showBusy;
        Dialog dialog = null;
        public UpdateAsyncTask(boolean showBusy){
            this.showBusy = showBusy;
        }
        @Override
        protected void onPreExecute() {
            if(showBusy) {
                dialog = ProgressDialog.show(BrowseTablePayment.this, null, getString(R.string.msg_loading), false, false);
                dialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected OrderSortByTable doInBackground(Integer... params) {

            /* Retrieve orders */
            try {
                // params[0] is slept as milliseconds before fetching; 0 skips the sleep.
                if(params[0] != 0) {
                    try {
                        Thread.sleep(params[0]);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Snapshot of pending requests taken just before fetching and stored negated;
                // onPostExecute adds it back, so requests arriving after this point keep the
                // counter above zero. Example: refresh makes it 1 and starts a task, which stores
                // -1; two observer updates raise it to 3 without starting tasks; on finish 3-1=2
                // triggers one more run, which stores -2 and drains the counter to 0.
                count = -updateCount.get();
                List<Order> orderList = manager.getListOrder(sortByPending);
                OrderSortByTable allTable = new OrderSortByTable(orderList, true);

                // Paid orders are added to the table grouping only when the adapter is not showing
                // item progress.
                if (!adapter.getShowItemProgress()) {
                    List<Order> paidList = manager.getListOrder(false);
                    if (paidList != null) {
                        allTable.addPaidOrder(paidList, true);
                    }
                }
                return allTable;
            } catch (Exception e) {
                DishManager.eventError(TAG, "UpdateAsyncTask encountered "
                        + e.getClass().toString() + ":" + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(OrderSortByTable allTable) {
            adapter.updateData(allTable);

            if (adapter.getTableNoteCount() == 0) {
                findViewById(R.id.layoutHelp).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.layoutHelp).setVisibility(View.GONE);
            }

            // Run again if more updates arrived while this task was running
            if(updateCount.addAndGet(count) != 0) {
                // Follow-up runs show no busy dialog and wait delayForUpdate before fetching; once
                // the counter drains, the delay resets so the next observer update loads at once.
                TaskHelper.execute(getActivity(), new UpdateAsyncTask(false), delayForUpdate);
            }
            else {
                delayForUpdate = 0;
            }

            // Only tasks started by refresh have a dialog; dismiss can throw
            // IllegalArgumentException when the activity's window is already gone, and that is
            // ignored.
            if(dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                }
                catch(IllegalArgumentException e) {

                }
            }

            super.onPostExecute(allTable);
        }
    }

    @Override
    public void orderUpdate(DishManagerObserver.Update e,Object param) {
        // Same coalescing as refresh but without a busy dialog; while a task is pending the call
        // only bumps the counter. The first call after a quiet period runs at once and sets
        // delayForUpdate to 100 for the follow-up runs.
        if(updateCount.getAndAdd(1) == 0) {
            if(delayForUpdate == 0) {
                delayForUpdate = 100;
                TaskHelper.execute(getActivity(), new UpdateAsyncTask(false), 0);
            }
            else {
                TaskHelper.execute(getActivity(), new UpdateAsyncTask(false), delayForUpdate);
            }
        }
    }

    @Override
    public Context getContext() { return getApplicationContext(); }

    @Override
    public Activity getActivity() { return this; }
}
