/*
 * Shows one member's order transactions in a list, with three figures above it: total spent,
 * amount spent by credit and remaining credit balance. onCreate reads the member and the query
 * mode (all, search or today) from the arguments, and onCreateView binds the views and fetches the
 * manager singletons. onViewCreated then starts an asynchronous load, whose success callback moves
 * onto the UI thread to compute the totals and install an OrderAdapter over the results. A search
 * box in the options menu refills that adapter from search results and hides or shows the host
 * activity's tab bar. Tapping a row merges every stored record for that order into one Order and
 * passes it to a password dialog along with a checkout intent.
 */
package com.welnetia.member.app.order;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnetia.member.R;
import com.welnetia.member.sdk.dao.entity.OrderManagement;
import com.welnetia.member.sdk.manager.credit.CreditManager;
import com.welnetia.member.sdk.manager.credit.CreditManagerFactory;
import com.welnetia.member.sdk.manager.order.OrderManager;
import com.welnetia.member.sdk.manager.order.OrderManagerFactory;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.UserLogin;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles list row taps itself; it is registered as the list's click listener in onCreateView.
 */
public class FragmentMembershipOrder extends Fragment
        implements AdapterView.OnItemClickListener {
    private static final String TAG = "FragmentMembershipOrder";
    /**
     * Argument keys read in onCreate; the value under IDENTIFY is compared against ALL, SEARCH and
     * TODAY to pick which transactions are loaded.
     */
    public static final String MEMBERSHIP_ID = "com.welnetia.member.sdk.manager.order.FragmentMembershipOrder.MEMBERSHIP_ID";
    public static final String MEMBERSHIP_NAME = "com.welnetia.member.sdk.manager.order.FragmentMembershipOrder.MEMBERSHIP_NAME";
    public static final String IDENTIFY = "com.welnetia.member.sdk.manager.order.FragmentMembershipOrder.IDENTIFY";
    public static final String ALL = "All";
    public static final String SEARCH = "SearchMember";
    public static final String TODAY = "Today";
    private Long membershipId;
    private String membershipName;
    private TextView txtSpent;
    private TextView txtSpentCredit;
    private TextView txtCreditBalance;
    private ProgressBar progress;
    private String identify;
    /**
     * Holds the list from the last successful load; the adapter wraps this same list object.
     */
    private List<OrderManagement> transactions;
    private DishManager dishManager;
    private CreditManager creditManager;
    private OrderManager orderManager;
    private ListView list;
    private OrderAdapter adapter;
    /**
     * Running sums that updateTransactionInfo only adds to, so initTransactions zeroes them before
     * each load.
     */
    private double totalSpent;
    private double creditSpent;
    private double creditBalance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getLong returns 0 when the key is absent, so a missing member id becomes 0,
            // not null.
            membershipId = args.getLong(MEMBERSHIP_ID);
            membershipName = args.getString(MEMBERSHIP_NAME);
            identify = args.getString(IDENTIFY);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private DecimalFormat df = new DecimalFormat("###,###.##");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_member_orders_content, container, false);
        txtSpent = (TextView) view.findViewById(R.id.txtSpent);
        txtSpentCredit = (TextView) view.findViewById(R.id.txtSpentCredit);
        txtCreditBalance = (TextView) view.findViewById(R.id.txtCreditBalance);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        list = (ListView) view.findViewById(R.id.list);
        // The managers must be set here, before onViewCreated starts loading, because the load
        // callbacks, the adapter and the click handler all use them.
        dishManager = DishManager.getInstance();
        creditManager = CreditManagerFactory.getInstance();
        orderManager = OrderManagerFactory.getInstance();
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only after the views exist, because initTransactions writes to the
        // progress bar and text views at once.
        initTransactions();
    }

    /**
     * Update transaction info
     *
     * @param transactions
     */

    private void updateTransactionInfo(List<OrderManagement> transactions) {
        //Calculate total spent and total  spent by credit
        for (OrderManagement transaction : transactions) {
            // Each transaction adds its full tax-inclusive total; only the credit share depends on
            // how it was paid.
            totalSpent += transaction.getPriceTotalTax();
            // An order paid entirely by credit counts its whole total as credit spending.
            if ("Credit".equals(transaction.getPaidType())) {
                creditSpent += transaction.getPriceTotalTax();
            } else if ("Spilt".equals(transaction.getPaidType())) {
                // For a "Spilt" payment the stored order JSON is parsed and only its Credit
                // entries are summed; for example, a split order of 100 paid as Cash 60 and Credit
                // 40 adds 100 to totalSpent and 40 to creditSpent.
                try {
                    OrderDetail detail = new OrderDetail(new JSONObject(transaction.getOrder()));
                    List<PaymentDetail> list = detail.getPaidMode().getList();
                    for (PaymentDetail paymentDetail : list) {
                        double amount = paymentDetail.getAmount();
                        String type = paymentDetail.getType().get();
                        if ("Credit".equals(type)) {
                            creditSpent += amount;
                        }
                    }
                } catch (JSONException ex) {
                    // A malformed order JSON only loses that order's credit share; its total was
                    // already added above.
                    Log.e(TAG, "getTotalValues: got JSONException", ex);
                }
            }
        }

        //Calculate credit balance
        creditBalance = creditManager.getCreditBalance(membershipId);
        // The balance comes from the credit manager for this member, not from the loaded
        // transactions; all three figures are formatted with a currency flag.
        txtSpent.setText(dishManager.formatPrice(totalSpent, true));
        txtSpentCredit.setText(dishManager.formatPrice(creditSpent, true));
        txtCreditBalance.setText(dishManager.formatPrice(creditBalance, true));

    }

    /**
     * Init transaction info
     */

    private void initTransactions() {

        // Only the success callbacks hide the progress bar again; an identify value that matches
        // none of the three modes loads nothing.
        progress.setVisibility(View.VISIBLE);

         /*Get All the transactions message of member
         *Calculate total spend, total spend by credit and balance credit of member.
        */

        if (identify.equals(ALL) || identify.equals(SEARCH)) {
            //Init info
            totalSpent = 0;
            // Zeroing and showing the totals before the request means a reload starts from 0
            // instead of adding onto the previous sums.
            creditSpent = 0;
            creditBalance = 0;
            txtSpent.setText(dishManager.formatPrice(totalSpent, true));
            txtSpentCredit.setText(dishManager.formatPrice(creditSpent, true));
            txtCreditBalance.setText(dishManager.formatPrice(creditBalance, true));

            //Get Transaction
            orderManager.getTransactionsAsync(membershipId, new OrderManager.OrderCallback<List<OrderManagement>>() {
                @Override
                public void onSuccess(final List<OrderManagement> transactions) {
                    // The order callback may arrive off the main thread, and views may only be
                    // touched on the UI thread. getActivity() returns null once the fragment is
                    // detached, and the result is then dropped.
                    Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //Update info
                            updateTransactionInfo(transactions);
                            // The fetched list is kept and handed to the new adapter uncopied, so
                            // the adapter's later reset and add change this same list.
                            FragmentMembershipOrder.this.transactions = transactions;
                            adapter = new OrderAdapter(getActivity(), FragmentMembershipOrder.this.transactions);
                            // A fresh adapter replaces any earlier one on each load, so rows from
                            // a previous load are not kept.
                            list.setAdapter(adapter);
                            progress.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onError(int code, String errorMessage) {

                }

                @Override
                public void onFinish(boolean success) {

                }
            });

        } else if (identify.equals(TODAY)) {
            // Same reset as the ALL and SEARCH branch; only the data source differs, using today's
            // transactions for this member.
            totalSpent = 0;
            creditSpent = 0;
            creditBalance = 0;
            txtSpent.setText(dishManager.formatPrice(totalSpent, true));
            txtSpentCredit.setText(dishManager.formatPrice(creditSpent, true));
            txtCreditBalance.setText(dishManager.formatPrice(creditBalance, true));

            //Get Transaction
            orderManager.getTodayTransactionsAsync(membershipId, new OrderManager.OrderCallback<List<OrderManagement>>() {
                @Override
                public void onSuccess(final List<OrderManagement> transactions) {
                    // Same detach check as in the other branch: a result that arrives after the
                    // fragment has left its activity is dropped.
                    Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //Update info
                            updateTransactionInfo(transactions);
                            // As in the other branch, the adapter shares this list with the field.
                            FragmentMembershipOrder.this.transactions = transactions;
                            adapter = new OrderAdapter(getActivity(), FragmentMembershipOrder.this.transactions);
                            list.setAdapter(adapter);
                            progress.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onError(int code, String errorMessage) {

                }

                @Override
                public void onFinish(boolean success) {

                }
            });

        }
    }

    /**
     * Adapter for displaying transactions
     *
     *
     */

    private class OrderAdapter extends BaseAdapter {

        /**
         * The fragment's transaction list itself, so changes made through this adapter show up in
         * the field too.
         */
        List<OrderManagement> transactions;
        Context context;

        /**
         * Order adapter
         *
         * @param context
         * @param transactions
         */

        public OrderAdapter(Context context, List<OrderManagement> transactions) {
            this.context = context;
            this.transactions = transactions;
        }

        /**
         * Check to transaction contains in the adapter
         *
         * @param item
         * @return
         */

        public boolean contains(OrderManagement item) {
            // Membership is decided by OrderManagement.equals; the search path uses it to skip
            // entries already added.
            return transactions.contains(item);
        }

        /**
         * Add new transaction to the adapter
         *
         * @param item
         */

        public void add(OrderManagement item) {
            // Does not notify the list; callers add a batch and then call notifyDataSetChanged
            // once.
            transactions.add(item);
        }

        /**
         * Reset all the transactions from the adapter
         */

        public void reset() {
            // Empties the shared list and refreshes the view at once, so the list shows no rows
            // until new items are added and notified.
            transactions.clear();
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return transactions.size();
        }

        @Override
        public OrderManagement getItem(int position) {
            return transactions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever the list is reset or reordered.
            return position;
        }

        DecimalFormat df = new DecimalFormat("###,###.##");
        /**
         * View holder stored as the row view's tag, so the lookups by id run only once per
         * inflated row and are reused when the row is recycled.
         */
        public class OrderItem {
            public TextView orderNo;
            public TextView datetime;
            public TextView total;
            public TextView addcredit;
            public TextView spentcredit;
            public TextView paidType;
        }

        /**
         * Pattern gives abbreviated month, day, year and 12-hour time with an AM/PM marker, in the
         * default locale.
         */
        DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm aa");

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            OrderItem item;
            // A row is inflated only when the ListView supplies no recycled view; otherwise its
            // holder is read back from the tag.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.order_transaction_item, parent, false);
                item = new OrderItem();
                item.orderNo = (TextView) view.findViewById(R.id.orderNo);
                item.datetime = (TextView) view.findViewById(R.id.dateTime);
                item.total = (TextView) view.findViewById(R.id.totalSpent);
                item.addcredit = (TextView) view.findViewById(R.id.addCredit);
                item.spentcredit = (TextView) view.findViewById(R.id.spentCredit);
                item.paidType =(TextView) view.findViewById(R.id.paidType);
                view.setTag(item);
            } else {
                item = (OrderItem) view.getTag();
            }
            OrderManagement orderManagement = getItem(position);
            Order orderObject=orderManagement.getOrderObject();
            // The order label puts the short status in brackets on the first line and the
            // formatted order number on the second.
            String shortStatus = OrderDetail.convertStatusToShortString(orderManagement.getStatus());
            item.orderNo.setText("[" + shortStatus + "]\n" +
                    DishManager.formatOrderNo(orderManagement.getOrderNo().longValue()));

            item.datetime.setText(dateFormat.format(orderManagement.getUpdatedDate()));
            item.total.setText(dishManager.formatPrice(orderManagement.getPriceTotalTax(), true));

            //Calculate spent credit
            double spentCredit=0;
           // The added-credit column is always set to zero here; no later line in this method
           // changes it.
           item.addcredit.setText(dishManager.formatPrice(0.0,true));
            // Credit spent per row comes from the parsed order object's payment list; for example,
            // Credit entries of 30 and 20 show 50, and a row with no order object shows zero.
            if(orderObject != null) {
                List<PaymentDetail> list = orderObject.getPaidMode().getList();
                for (PaymentDetail paymentDetail : list) {
                    String type = paymentDetail.getType().get();
                    double amount = paymentDetail.getAmount();
                    if ("Credit".equals(type)) {
                        spentCredit+=amount;
                    }
                }
                item.spentcredit.setText(dishManager.formatPrice(spentCredit,true));
            }else {
                item.spentcredit.setText(dishManager.formatPrice(0.0, true));
            }
            // Shows the stored paid-type text as is.
            item.paidType.setText(orderManagement.getPaidType());
            return view;
        }
    }

    /**
     * Search bar
     */

    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * Every text change starts a new SearchAsync, so typing fires one search per keystroke;
     * returning false from both methods leaves SearchView's default handling in place.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            new SearchAsync().execute(newText);
            return false;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(queryListener);
        // Opening search hides the tab bar, but only when the host is MembershipOrders; collapsing
        // or closing the search box shows it again.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity instanceof MembershipOrders) {
                    ((MembershipOrders) activity).tabLayout.setVisibility(View.GONE);
                }
            }
        });
        // On API 14 and later the tab bar is restored when the action view collapses; below that
        // the SearchView close listener does it, and both expand handlers return true so the
        // expand or collapse goes ahead.
        if (Build.VERSION.SDK_INT >= 14) {
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    Activity activity = getActivity();
                    if (activity instanceof MembershipOrders) {
                        ((MembershipOrders) activity).tabLayout.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            });
        } else {
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    Activity activity = getActivity();
                    if (activity instanceof MembershipOrders) {
                        ((MembershipOrders) activity).tabLayout.setVisibility(View.VISIBLE);
                    }
                    // Returning false lets SearchView carry out its default close behavior.
                    return false;
                }
            });
        }
    }

    /**
     * onPreExecute shows the progress bar on the UI thread, while doInBackground only starts
     * searchTransactionsAsync and returns; onPostExecute therefore runs before the results arrive,
     * and the search callback hides the progress bar.
     */
    private class SearchAsync extends AsyncTask<String, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Each SearchAsync runs with exactly one query string, the text from
            // onQueryTextChange.
            String query = params[0];
            orderManager.searchTransactionsAsync(
                    membershipId,query, new OrderManager.OrderCallback<List<OrderManagement>>() {
                        @Override
                        public void onSuccess(final List<OrderManagement> orderManagements) {
                            final Activity activity = getActivity();
                            // A result that arrives after the fragment is detached is dropped.
                            if (activity == null) return;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Clears the shared list, then adds search results
                                            // while skipping any already present, so an entry
                                            // repeated in the results appears once.
                                            adapter.reset();
                                            for (OrderManagement item : orderManagements) {
                                                synchronized (adapter) {
                                                    if (!adapter.contains(item)) {
                                                        adapter.add(item);
                                                    }
                                                }
                                            }
                                            progress.setVisibility(View.GONE);
                                            // One refresh after the whole batch, because add does
                                            // not notify by itself.
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onError(int code, String errorMessage) {

                        }

                        @Override
                        public void onFinish(boolean success) {

                        }
                    }
            );
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Listening list item click event
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Reads the tapped row through the adapter, then fetches every stored record with the
            // same order number and creation date; each record holds an order JSON.
            OrderManagement orderManagement=(OrderManagement)parent.getItemAtPosition(position);
            List<OrderManagement> orderList=orderManager.getOrdersByOrderNo(
                    orderManagement.getOrderNo(),
                    orderManagement.getCreatedDate());
            Order order = new Order();

            // All records merge into one Order: receipt number, table and pax are overwritten on
            // each pass, so the last record's values remain, while each record's detail is added.
            for (OrderManagement param : orderList) {
                String orderStr = param.getOrder();
                OrderDetail detail = new OrderDetail(new JSONObject(orderStr));
                order.setReceiptNo(detail.getReceiptNo());
                order.getTable().set(detail.getTableNo());
                order.setNoPax(detail.getPax());
                order.addDetail(detail, true, false);
            }
            onClickBill(order);

        } catch (Exception e) {
            // Any exception, JSON errors included, is logged and the tap does nothing more.
            Log.e(TAG, "onItemClick: got JSONException", e);
        }
    }

    /**
     * Onclick bill
     *
     * @param order
     */

    private void onClickBill(Order order) {
        // The merged order becomes DishManager's current order before the checkout intent is
        // built.
        dishManager.setCurOrder(order);
        Intent intent = new Intent();
        // Explicit intent naming an activity in another package by its component name.
        intent.setComponent(new ComponentName("com.peldetia.android",
                "com.peldetia.android.cafe.v1.CheckOut"));
        // The payment extra is added only when the order has no pending dishes.
        if (order.getPendingDishCount() == 0) {
            intent.putExtra("payment", true);
        }
        // The intent is not started here; it is passed to the password dialog from DishManager's
        // UI, at NORMAL user level.
        dishManager.getUI().createPasswordDialog(getActivity(),
                intent, true, UserLogin.Level.NORMAL);

    }
}
