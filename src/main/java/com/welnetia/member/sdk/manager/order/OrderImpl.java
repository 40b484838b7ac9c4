/*
 * Keeps a member's order history in a local greenDAO table, one OrderManagement row per order
 * detail, with each row tied to its order by receipt number plus the order's first creation time.
 * The save methods bring those rows in line with an Order's current details by updating, inserting
 * or deleting rows. The delete method marks or removes an order's rows, and getSyncData picks out
 * rows changed since their last sync. Read methods query by membership and status, fold the rows
 * of one order into a single entry, can keep only today's entries, and sum prices by paid type.
 * The Async variants run the same work on the executor from ExecutorManager and report through
 * OrderCallback.
 */
package com.welnetia.member.sdk.manager.order;

import android.text.TextUtils;
import android.util.Log;

import com.welnetia.member.sdk.dao.DaoManager;
import com.welnetia.member.sdk.dao.DaoMaster;
import com.welnetia.member.sdk.dao.DaoSession;
import com.welnetia.member.sdk.dao.MembershipDao;
import com.welnetia.member.sdk.dao.MembershipManagementDao;
import com.welnetia.member.sdk.dao.OrderManagementDao;
import com.welnetia.member.sdk.dao.entity.Membership;
import com.welnetia.member.sdk.dao.entity.OrderManagement;
import com.welnetia.member.sdk.thread.ExecutorManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDetailPayment;
import com.welnetia.sdk.data.PaymentDetail;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderImpl implements OrderManager {

    private static final String TAG = OrderImpl.class.getSimpleName();

    private DaoMaster daoMaster;
    /**
     * Opened once per instance on the DaoMaster from DaoManager. The three DAOs below come from
     * this session, so every query and write made by this object goes through it.
     */
    private DaoSession daoSession;

    private MembershipDao membershipDao;
    private OrderManagementDao orderManagementDao;
    private MembershipManagementDao membershipManagementDao;

    /**
     * Supplies the executor that each Async method hands its work to.
     */
    private ExecutorManager executorManager;

    /**
     * DaoManager.getDaoMaster() must return a master by the time an OrderImpl is built, because
     * newSession is called on it at once. The session and DAOs are then fixed for the object's
     * life.
     */
    public OrderImpl() {
        daoMaster = DaoManager.getDaoMaster();
        daoSession = daoMaster.newSession();

        membershipDao = daoSession.getMembershipDao();
        orderManagementDao = daoSession.getOrderManagementDao();
        membershipManagementDao = daoSession.getMembershipManagementDao();

        executorManager = ExecutorManager.getInstance();
    }

    /**
     * Sums priceTotalTax over the merged status 7 and 9 entries from getTransactions. Merging only
     * adds row totals together, so the sum equals the sum over the raw rows. A member with no such
     * rows gets 0.
     */
    @Override
    public double getTotalSpentTransactions(Long membershipId) {
        double totalCost = 0;

        List<OrderManagement> list = getTransactions(membershipId);
        if (list.size() > 0) {
            for (OrderManagement order : list) {
                totalCost += order.getPriceTotalTax();
            }
        }

        return totalCost;
    }

    /**
     * Same sum, limited to entries whose updatedDate falls on the current calendar day. A merged
     * entry keeps the updated date of its newest row, so the whole order, with all its rows'
     * prices, counts as today's when that newest row is from today.
     */
    @Override
    public double getTodayTotalSpentTransactions(Long membershipId) {
        double totalCost = 0;

        List<OrderManagement> list = getTodayTransactions(membershipId);
        if (list.size() > 0) {
            for (OrderManagement order : list) {
                totalCost += order.getPriceTotalTax();
            }
        }

        return totalCost;
    }

    /**
     * Unlike getTotalSpentTransactions, this counts status 7 rows only and sums the raw rows
     * without merging. For example, rows of 10.0 and 4.5 on one receipt give 14.5 either way, but
     * a status 9 row is left out here.
     */
    @Override
    public double getTotalSpent(Long membershipId) {
        double totalCost = 0;

        QueryBuilder<OrderManagement> queryBuilder = orderManagementDao.queryBuilder();
        queryBuilder.where(
                OrderManagementDao.Properties.MembershipId.eq(membershipId),
                OrderManagementDao.Properties.Status.eq(7)
        );

        List<OrderManagement> list = queryBuilder.list();

        if (list.size() > 0) {
            for (OrderManagement order : list) {
                totalCost += order.getPriceTotalTax();
            }
        }

        return totalCost;
    }

    /**
     * Credit part of the member's status 7 and 9 orders. An entry with paid type "Credit" adds its
     * whole priceTotalTax. For "Spilt", only the payment parts of type "Credit" are added, read
     * back from the stored order JSON. Any other paid type adds nothing.
     */
    @Override
    public double getSpentCreditTransactions(Long membershipId) {
        double creditTotal = 0;

        List<OrderManagement> list = getTransactions(membershipId);
        if (list.size() > 0) {
            for (OrderManagement order : list) {

                if ("Credit".equals(order.getPaidType())) {
                    creditTotal += order.getPriceTotalTax();
                } else if ("Spilt".equals(order.getPaidType())) {

                    try {
                        // The order column holds the detail's string form written by save, so it
                        // is parsed back into an OrderDetail to reach the payment list. For a
                        // merged entry, this is the JSON of the newest row, the one the entry was
                        // built from.
                        OrderDetail orderDetail = new OrderDetail(new JSONObject(order.getOrder()));
                        for (PaymentDetail paymentDetail : orderDetail.getPaidMode().getList()) {
                            if ("Credit".equals(paymentDetail.getType().get())) {
                                creditTotal += paymentDetail.getAmount();
                            }
                        }
                    } catch (JSONException e) {
                        // An entry whose JSON fails to parse adds no credit, and the loop goes on
                        // with the next entry.
                        Log.e(TAG, "getTotalValues: got JSONException", e);
                    }
                }
            }
        }

        return creditTotal;
    }

    /**
     * Today's credit part. Unlike getSpentCreditTransactions, this takes status 7 entries only,
     * through the private getTransactions overload, and tests the day inside the loop rather than
     * through getTodayTransactions.
     */
    @Override
    public double getTodaySpentCreditTransactions(Long membershipId) {
        double creditTotal = 0;

        List<OrderManagement> list = getTransactions(membershipId, 7);
        // Taken once so that every entry is compared with the same instant, even if the loop runs
        // past midnight.
        Date toDay = new Date();

        if (list.size() > 0) {
            for (OrderManagement order : list) {
                if (isSameDay(toDay, order.getUpdatedDate())) {

                    if ("Credit".equals(order.getPaidType())) {
                        creditTotal += order.getPriceTotalTax();
                    } else if ("Spilt".equals(order.getPaidType())) {
                        try {
                            OrderDetail orderDetail = new OrderDetail(new JSONObject(order.getOrder()));
                            for (PaymentDetail paymentDetail : orderDetail.getPaidMode().getList()) {
                                if ("Credit".equals(paymentDetail.getType().get())) {
                                    creditTotal += paymentDetail.getAmount();
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "getTotalValues: got JSONException", e);
                        }
                    }
                }
            }
        }

        return creditTotal;
    }

    /**
     * Returns four sums over merged status 7 entries, in this order: total, "Cash", "Credit Card"
     * and credit. A "Spilt" entry adds its full priceTotalTax to the total but only its credit
     * parts to the credit slot, and nothing to cash or card. For example, a 30.0 split of 10.0
     * credit and 20.0 cash gives {30, 0, 0, 10}.
     */
    @Override
    public double[] getTotalValueTransactions(Long membershipId) {
        double totalCost = 0;
        double cashTotal = 0;
        double creditCardTotal = 0;
        double creditTotal = 0;

        // Merged status 7 entries, so each receipt's split JSON is read once, from its newest row.
        List<OrderManagement> list = getTransactions(membershipId, 7);

        if (list.size() > 0) {
            for (OrderManagement order : list) {
                // Added before the paid type is checked, so slot 0 counts every entry. This
                // includes unknown paid types and entries whose JSON later fails to parse.
                totalCost += order.getPriceTotalTax();

                if ("Cash".equals(order.getPaidType())) {
                    cashTotal += order.getPriceTotalTax();
                } else if ("Credit Card".equals(order.getPaidType())) {
                    creditCardTotal += order.getPriceTotalTax();
                } else if ("Credit".equals(order.getPaidType())) {
                    creditTotal += order.getPriceTotalTax();
                } else if ("Spilt".equals(order.getPaidType())) {

                    try {
                        OrderDetail orderDetail = new OrderDetail(new JSONObject(order.getOrder()));
                        for (PaymentDetail paymentDetail : orderDetail.getPaidMode().getList()) {
                            if ("Credit".equals(paymentDetail.getType().get())) {
                                creditTotal += paymentDetail.getAmount();
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "getTotalValues: got JSONException", e);
                    }
                }
            }
        }

        return new double[]{totalCost, cashTotal, creditCardTotal, creditTotal};
    }

    /**
     * Same four sums as getTotalValueTransactions, limited to merged status 7 entries whose newest
     * row was updated today.
     */
    @Override
    public double[] getTodayTotalValueTransactions(Long membershipId) {
        double totalCost = 0;
        double cashTotal = 0;
        double creditCardTotal = 0;
        double creditTotal = 0;

        List<OrderManagement> list = getTodayTransactions(membershipId, 7);

        if (list.size() > 0) {
            for (OrderManagement order : list) {
                totalCost += order.getPriceTotalTax();

                if ("Cash".equals(order.getPaidType())) {
                    cashTotal += order.getPriceTotalTax();
                } else if ("Credit Card".equals(order.getPaidType())) {
                    creditCardTotal += order.getPriceTotalTax();
                } else if ("Credit".equals(order.getPaidType())) {
                    creditTotal += order.getPriceTotalTax();
                } else if ("Spilt".equals(order.getPaidType())) {

                    try {
                        OrderDetail orderDetail = new OrderDetail(new JSONObject(order.getOrder()));
                        for (PaymentDetail paymentDetail : orderDetail.getPaidMode().getList()) {
                            if ("Credit".equals(paymentDetail.getType().get())) {
                                creditTotal += paymentDetail.getAmount();
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "getTotalValues: got JSONException", e);
                    }
                }
            }
        }

        return new double[]{totalCost, cashTotal, creditCardTotal, creditTotal};
    }

    /**
     * Same four sums over status 7 rows, queried directly and not merged. Each row is classified
     * by its own paid type and its own JSON, not by those of its order's newest row.
     */
    @Override
    public double[] getTotalValues(Long membershipId) {
        double totalCost = 0;
        double cashTotal = 0;
        double creditCardTotal = 0;
        double creditTotal = 0;

        QueryBuilder<OrderManagement> queryBuilder = orderManagementDao.queryBuilder();
        queryBuilder.where(
                OrderManagementDao.Properties.MembershipId.eq(membershipId),
                OrderManagementDao.Properties.Status.eq(7)
        );

        // Unmerged: a receipt stored as two rows contributes two list items here.
        List<OrderManagement> list = queryBuilder.list();

        if (list.size() > 0) {
            for (OrderManagement order : list) {
                totalCost += order.getPriceTotalTax();

                if ("Cash".equals(order.getPaidType())) {
                    cashTotal += order.getPriceTotalTax();
                } else if ("Credit Card".equals(order.getPaidType())) {
                    creditCardTotal += order.getPriceTotalTax();
                } else if ("Credit".equals(order.getPaidType())) {
                    creditTotal += order.getPriceTotalTax();
                } else if ("Spilt".equals(order.getPaidType())) {

                    try {
                        OrderDetail orderDetail = new OrderDetail(new JSONObject(order.getOrder()));
                        for (PaymentDetail paymentDetail : orderDetail.getPaidMode().getList()) {
                            if ("Credit".equals(paymentDetail.getType().get())) {
                                creditTotal += paymentDetail.getAmount();
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "getTotalValues: got JSONException", e);
                    }
                }
            }
        }

        return new double[]{totalCost, cashTotal, creditCardTotal, creditTotal};
    }

    /**
     * Today's version of getTotalValues, over raw status 7 rows. Rows are tested one at a time, so
     * only the rows of an order that were themselves updated today are counted, not the order as a
     * whole.
     */
    @Override
    public double[] getTodayTotalValues(Long membershipId) {
        double totalCost = 0;
        double cashTotal = 0;
        double creditCardTotal = 0;
        double creditTotal = 0;

        QueryBuilder<OrderManagement> queryBuilder = orderManagementDao.queryBuilder();
        queryBuilder.where(
                OrderManagementDao.Properties.MembershipId.eq(membershipId),
                OrderManagementDao.Properties.Status.eq(7)
        );

        List<OrderManagement> list = queryBuilder.list();

        // One instant for the whole loop, as in getTodaySpentCreditTransactions.
        Date toDay = new Date();

        if (list.size() > 0) {
            for (OrderManagement order : list) {
                if (isSameDay(toDay, order.getUpdatedDate())) {
                    totalCost += order.getPriceTotalTax();

                    if ("Cash".equals(order.getPaidType())) {
                        cashTotal += order.getPriceTotalTax();
                    } else if ("Credit Card".equals(order.getPaidType())) {
                        creditCardTotal += order.getPriceTotalTax();
                    } else if ("Credit".equals(order.getPaidType())) {
                        creditTotal += order.getPriceTotalTax();
                    } else if ("Spilt".equals(order.getPaidType())) {

                        try {
                            OrderDetail orderDetail = new OrderDetail(new JSONObject(order.getOrder()));
                            for (PaymentDetail paymentDetail : orderDetail.getPaidMode().getList()) {
                                if ("Credit".equals(paymentDetail.getType().get())) {
                                    creditTotal += paymentDetail.getAmount();
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "getTotalValues: got JSONException", e);
                        }
                    }
                }
            }
        }

        return new double[]{totalCost, cashTotal, creditCardTotal, creditTotal};
    }

    /**
     * Runs searchTransactions in a task on the executor from getSerialExecutor and returns at
     * once. Inside that task, the callback gets onSuccess with the list, then onFinish(true). With
     * a null callback the search still runs, but its result is dropped.
     */
    @Override
    public void searchTransactionsAsync(final Long membershipId, final String query,
                                        final OrderCallback<List<OrderManagement>> callback) {
        executorManager.getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<OrderManagement> list = searchTransactions(membershipId, query);

                if (callback != null) {
                    callback.onSuccess(list);
                    callback.onFinish(true);
                }
            }
        });
    }

    /**
     * Filters the merged status 7 and 9 entries by case-sensitive substring match on the receipt
     * number, the paid type, or the updated date as printed by the default date-time format and
     * locale. An empty or null query returns the full list, unfiltered.
     */
    @Override
    public List<OrderManagement> searchTransactions(Long membershipId, String query) {
        if (TextUtils.isEmpty(query)) {
            return getTransactions(membershipId);
        }

        List<OrderManagement> transactions = getTransactions(membershipId);
        List<OrderManagement> list = new ArrayList<>();

        // A new instance on every call, so no DateFormat object is shared between calls;
        // DateFormat is not synchronized.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();

        for (OrderManagement order : transactions) {
            String date = dateFormat.format(order.getUpdatedDate());
            // Any one of the three fields matching is enough. For example, query "12" keeps
            // receipt 3120, and also any entry whose printed date text contains "12".
            if (String.valueOf(order.getOrderNo()).contains(query)
                    || (order.getPaidType() != null && order.getPaidType().contains(query))
                    || date.contains(query)) {
                list.add(order);
            }
        }

        return list;
    }

    /**
     * Async form of getTransactions(Long), with the same executor and the same callback order as
     * searchTransactionsAsync.
     */
    @Override
    public void getTransactionsAsync(final Long membershipId,
                                     final OrderCallback<List<OrderManagement>> callback) {
        executorManager.getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<OrderManagement> list = getTransactions(membershipId);

                if (callback != null) {
                    callback.onSuccess(list);
                    callback.onFinish(true);
                }
            }
        });
    }

    /**
     * Returns the member's rows with exactly the given status, newest updatedDate first. Rows that
     * share receipt number and created date are folded into one entry. The public overload does
     * the same for statuses 7 and 9 together.
     */
    private List<OrderManagement> getTransactions(Long membershipId, int status) {
        List<OrderManagement> list = new ArrayList<>();

        QueryBuilder<OrderManagement> queryBuilder = orderManagementDao.queryBuilder();
        queryBuilder.where(OrderManagementDao.Properties.MembershipId.eq(membershipId),
                OrderManagementDao.Properties.Status.eq(status)
        );
        // The order matters: the first row seen for an order becomes its entry. The entry
        // therefore keeps the newest row's updated date, paid type and order JSON, while its
        // amounts grow.
        queryBuilder.orderDesc(OrderManagementDao.Properties.UpdatedDate);

        List<OrderManagement> temp = queryBuilder.list();
        if (temp.size() > 0) {
            for (int i = 0; i < temp.size(); i++) {

                OrderManagement order = temp.get(i);

                // Merging adds into this constructed object, not into the entity the query
                // returned.
                OrderManagement copy = new OrderManagement(order);
                boolean isCheck = true;

                // Merge rows belonging to the same order into a single entry
                for (int inx = 0; inx < list.size(); inx++) {
                    OrderManagement item = list.get(inx);
                    // Save gives every row of an order the order's first creation time as its
                    // created date, so this key pairs up the rows of one order. At most one list
                    // item can match, since an item is only added when none matched.
                    if (item.getOrderNo().equals(copy.getOrderNo())
                            && item.getCreatedDate().equals(copy.getCreatedDate())) {
                        // Example: rows of quantity 1 at 10.0 and quantity 2 at 4.5 (tax included)
                        // become one entry of quantity 3 and 14.5. Tax1, tax2, discount and status
                        // stay those of the first row.
                        item.setQuantity(copy.getQuantity() + item.getQuantity());
                        item.setPriceValue(copy.getPriceValue() + item.getPriceValue());
                        item.setPriceTotal(copy.getPriceTotal() + item.getPriceTotal());
                        item.setPriceTotalTax(copy.getPriceTotalTax() + item.getPriceTotalTax());
                        isCheck = false;
                    }
                }

                // Only an order seen for the first time adds an entry, so the list follows the
                // order in which each receipt's newest row appears.
                if (isCheck) {
                    list.add(copy);
                }
            }
        }

        return list;
    }

    /**
     * Returns all status 7 or 9 rows of the member, newest first, merged by the same rule as the
     * private overload.
     */
    @Override
    public List<OrderManagement> getTransactions(Long membershipId) {
        List<OrderManagement> list = new ArrayList<>();

        QueryBuilder<OrderManagement> queryBuilder = orderManagementDao.queryBuilder();
        queryBuilder.where(OrderManagementDao.Properties.MembershipId.eq(membershipId));
        queryBuilder.orderDesc(OrderManagementDao.Properties.UpdatedDate);

        // whereOr adds one condition group that greenDAO ANDs with the membership condition,
        // giving membership AND (status 7 OR status 9). Calling it after orderDesc does not change
        // the query.
        queryBuilder.whereOr(
                OrderManagementDao.Properties.Status.eq(7),
                OrderManagementDao.Properties.Status.eq(9)
        );

        List<OrderManagement> temp = queryBuilder.list();

        if (temp.size() > 0) {
            for (int i = 0; i < temp.size(); i++) {

                OrderManagement order = temp.get(i);

                // Same merge as the private overload. A change to the key or to the summed fields
                // has to be made in both places for the read methods to agree.
                OrderManagement copy = new OrderManagement(order);
                boolean isCheck = true;

                // Merge rows belonging to the same order into a single entry
                for (int inx = 0; inx < list.size(); inx++) {
                    OrderManagement item = list.get(inx);
                    if (item.getOrderNo().equals(copy.getOrderNo())
                            && item.getCreatedDate().equals(copy.getCreatedDate())) {
                        item.setQuantity(copy.getQuantity() + item.getQuantity());
                        item.setPriceValue(copy.getPriceValue() + item.getPriceValue());
                        item.setPriceTotal(copy.getPriceTotal() + item.getPriceTotal());
                        item.setPriceTotalTax(copy.getPriceTotalTax() + item.getPriceTotalTax());
                        isCheck = false;
                    }
                }

                if (isCheck) {
                    list.add(copy);
                }
            }
        }

        return list;
    }

    /**
     * Async form of getTodayTransactions(Long), with the same executor and the same callback order
     * as the other Async reads.
     */
    @Override
    public void getTodayTransactionsAsync(final Long membershipId,
                                          final OrderCallback<List<OrderManagement>> callback) {
        executorManager.getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<OrderManagement> list = getTodayTransactions(membershipId);

                if (callback != null) {
                    callback.onSuccess(list);
                    callback.onFinish(true);
                }
            }
        });
    }

    /**
     * Returns the merged entries of the given status whose newest updatedDate is on today's
     * calendar day. The newest-first order is kept.
     */
    private List<OrderManagement> getTodayTransactions(Long membershipId, int status) {
        List<OrderManagement> list = getTransactions(membershipId, status);

        List<OrderManagement> temp = new ArrayList<>();
        Date toDay = new Date();

        for (OrderManagement order : list) {
            if (isSameDay(toDay, order.getUpdatedDate())) {
                temp.add(order);
            }
        }

        return temp;
    }

    /**
     * Same day filter, over the status 7 and 9 entries from getTransactions(Long).
     */
    @Override
    public List<OrderManagement> getTodayTransactions(Long membershipId) {
        List<OrderManagement> list = getTransactions(membershipId);

        List<OrderManagement> temp = new ArrayList<>();
        Date toDay = new Date();

        for (OrderManagement order : list) {
            if (isSameDay(toDay, order.getUpdatedDate())) {
                temp.add(order);
            }
        }

        return temp;
    }

    // True when both dates fall on the same calendar day
    private static boolean isSameDay(Date first, Date second) {
        // Uses Date's year, month and day-of-month getters, which read those fields in the default
        // time zone. For example, 23:59 and 00:01 on the next day count as different days. Both
        // arguments must be non-null, or the getter call throws.
        return first.getYear() == second.getYear()
                && first.getMonth() == second.getMonth()
                && first.getDate() == second.getDate();
    }

    /**
     * Looks up a row by objectId and returns null when nothing matches. If several rows match, it
     * returns whichever one the query yields first, since no order is set.
     */
    @Override
    public OrderManagement getOrder(String id) {
        QueryBuilder<OrderManagement> queryBuilder = orderManagementDao.queryBuilder();
        queryBuilder.where(OrderManagementDao.Properties.ObjectId.eq(id));

        List<OrderManagement> list = queryBuilder.list();

        if (list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    /**
     * Returns the member's raw rows of every status, including status 8 rows left by delete,
     * unmerged and in no set order.
     */
    @Override
    public List<OrderManagement> getOrders(Long membershipId) {
        QueryBuilder<OrderManagement> queryBuilder = orderManagementDao.queryBuilder();
        queryBuilder.where(OrderManagementDao.Properties.MembershipId.eq(membershipId));

        return queryBuilder.list();
    }

    /**
     * Returns all rows of one order, one per detail, for any member. It uses the same receipt
     * number and created date key as the merge and delete.
     */
    @Override
    public List<OrderManagement> getOrdersByOrderNo(Long orderNo, Date createdDate) {
        QueryBuilder<OrderManagement> queryBuilder = orderManagementDao.queryBuilder();
        queryBuilder.where(OrderManagementDao.Properties.OrderNo.eq(orderNo),
                OrderManagementDao.Properties.CreatedDate.eq(createdDate));

        return queryBuilder.list();
    }

    /**
     * Removes an order from local storage for any member. Rows with an objectId stay in the table
     * with a new status, while rows without one are deleted outright. The callback gets onSuccess
     * for each row handled, onError 2 or 3 for each failed update or delete, and never onFinish.
     */
    @Override
    public void delete(final Order order, final OrderCallback<OrderManagement> callback) {
        QueryBuilder<OrderManagement> queryBuilder = orderManagementDao.queryBuilder();
        // The lookup is by receipt number and the order's first creation time.
        queryBuilder.where(OrderManagementDao.Properties.OrderNo.eq(order.getReceiptNo()),
                OrderManagementDao.Properties.CreatedDate.eq(new Date(order.getFirstCreateTime())));

        List<OrderManagement> list = queryBuilder.list();

        if (list.size() > 0) {
            // Rows are handled from last to first, so callbacks come in reverse query order. A
            // failure does not stop the loop; each row is handled and reported on its own.
            for (int i = list.size() - 1; i >= 0; i--) {
                OrderManagement temp = list.get(i);
                // Status = 8 is Delete
                if (temp.getObjectId() != null) {
                    temp.setStatus(8);
                    // The new updated date is later than any earlier synchronizedDate, so
                    // getSyncData lists the marked row again.
                    temp.setUpdatedDate(new Date());
                    try {
                        orderManagementDao.update(temp);
                        if (callback != null) {
                            callback.onSuccess(temp);
                        }
                    } catch (DaoException e) {
                        if (callback != null) {
                            callback.onError(2,
                                    "Has error while update OrderManagement");
                        }
                    }
                } else {
                    try {
                        orderManagementDao.delete(temp);
                        if (callback != null) {
                            callback.onSuccess(temp);
                        }
                    } catch (DaoException e) {
                        if (callback != null) {
                            callback.onError(3,
                                    "Has error while delete OrderManagement");
                        }
                    }
                }
            }
        } else {
            // Error code 4 is reported when no row matches this order.
            if (callback != null) {
                callback.onError(4, "Object not found");
            }
        }
    }

    /**
     * Runs delete in a task on the executor from getSerialExecutor. All callback calls for this
     * delete come from within that task.
     */
    @Override
    public void deleteAsync(final Order order, final OrderCallback<OrderManagement> callback) {
        executorManager.getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                delete(order, callback);
            }
        });
    }

    /**
     * Stores a prepared row as given. The callback hears nothing on success, only onError 1 when
     * greenDAO throws a DaoException.
     */
    @Override
    public void insert(OrderManagement order, OrderCallback<OrderManagement> callback) {
        try {
            // One Date serves both fields, so a row with neither date set gets equal created and
            // updated dates.
            Date date = new Date();
            if (order.getCreatedDate() == null) {
                order.setCreatedDate(date);
            }
            if (order.getUpdatedDate() == null) {
                order.setUpdatedDate(date);
            }

            orderManagementDao.insert(order);
        } catch (DaoException e) {
            Log.e(TAG, "insert: got DaoException", e);
            if (callback != null) {
                callback.onError(1,
                        "Has error while insert OrderManagement");
            }
        }
    }

    /**
     * Brings the stored rows of one order in line with order.getAll(false), one row per detail,
     * matched by receipt number and detail id. It branches on counts: more rows than details
     * updates or deletes rows, fewer updates or inserts rows, equal deletes unmatched rows and
     * runs the save again, and no rows inserts every detail. Prices come from OrderDetailPayment
     * built with the given dishManager. Unlike the five-argument save, this one never calls
     * onFinish.
     */
    @Override
    public void save(String ownerId, String controllerId,
                     final Membership membership, final Order order,
                     OrderCallback<OrderManagement> callback, DishManager dishManager) {
        QueryBuilder<OrderManagement> queryBuilder = orderManagementDao.queryBuilder();
        // The three keys pick out the rows this member's order got on earlier saves. Every row is
        // created with the order's first creation time as its created date.
        queryBuilder.where(
                OrderManagementDao.Properties.MembershipId.eq(membership.getId()),
                OrderManagementDao.Properties.OrderNo.eq(order.getReceiptNo()),
                OrderManagementDao.Properties.CreatedDate.eq(new Date(order.getFirstCreateTime()))
        );

        List<OrderManagement> list = queryBuilder.list();

        if (list.size() > 0) {

            // Example: stored rows for details 1, 2 and 3, with the order now holding 1 and 3. Row
            // 2 matches nothing and is deleted, while rows 1 and 3 are refreshed from their
            // details.
            if (list.size() > order.getAll(false).size()) {
                // Walked from the end. The list itself is not changed, so the direction only sets
                // the order of the callbacks.
                for (int i = list.size() - 1; i >= 0; i--) {
                    OrderManagement temp = list.get(i);
                    boolean delete = true;

                    for (OrderDetail item : order.getAll(false)) {
                        if (temp.getOrderNo() == item.getReceiptNo()
                                && temp.getOrderDetailId() == item.getId()) {

                            OrderDetailPayment orderDetailPayment
                                    = new OrderDetailPayment(dishManager, item);

                            temp.setPriceName(item.getPriceName());
                            temp.setPriceValue(item.getPriceValue());
                            temp.setQuantity(item.getQuantity());
                            // subTotal goes to priceTotal and total goes to priceTotalTax; the
                            // read methods sum priceTotalTax.
                            temp.setPriceTotal(orderDetailPayment.subTotal);
                            temp.setPriceTotalTax(orderDetailPayment.total);
                            temp.setTax1(item.getTax1());
                            temp.setTax2(item.getTax2());
                            temp.setDiscount(item.getBillDiscount());
                            temp.setStatus(item.getStatus());
                            // The detail's string form goes into the order column. The credit sums
                            // later parse it as JSON to find the parts of a split payment.
                            temp.setOrder(item.toString());
                            temp.setUpdatedDate(new Date());
                            setPaidType(temp, item);


                            try {
                                orderManagementDao.update(temp);
                                if (callback != null) {
                                    callback.onSuccess(temp);
                                }
                                // The first successful update ends the detail loop, and delete =
                                // false keeps the row.
                                delete = false;
                                break;
                            } catch (DaoException e) {
                                if (callback != null) {
                                    callback.onError(2,
                                            "Has error while update OrderManagement");
                                }
                                // A failed update still keeps the row from being deleted. The loop
                                // then goes on comparing it with the later details.
                                delete = false;
                            }

                        }
                    }

                    if (delete) {
                        try {
                            orderManagementDao.delete(temp);
                            if (callback != null) {
                                callback.onSuccess(temp);
                            }
                        } catch (DaoException e) {
                            if (callback != null) {
                                callback.onError(3,
                                        "Has error while delete OrderManagement");
                            }
                        }
                    }
                }
            } else if (list.size() < order.getAll(false).size()) {

                // Fewer rows than details: each detail is looked up on its own by receipt number
                // and detail id, without the member or created date keys. A found row is updated
                // and a missing one is inserted. Example: with a stored row for detail 1 and
                // details 1 and 2, row 1 is updated and a row for detail 2 is inserted.
                for (OrderDetail item : order.getAll(false)) {
                    QueryBuilder<OrderManagement> builder = orderManagementDao.queryBuilder();
                    builder.where(
                            OrderManagementDao.Properties.OrderNo.eq(item.getReceiptNo()),
                            OrderManagementDao.Properties.OrderDetailId.eq(item.getId())
                    );

                    List<OrderManagement> temp = builder.list();
                    if (temp.size() > 0) {
                        OrderDetailPayment orderDetailPayment
                                = new OrderDetailPayment(dishManager, item);

                        // When several rows share the key, only the first one is updated.
                        OrderManagement order1 = temp.get(0);
                        order1.setPriceName(item.getPriceName());
                        order1.setPriceValue(item.getPriceValue());
                        order1.setQuantity(item.getQuantity());
                        order1.setPriceTotal(orderDetailPayment.subTotal);
                        order1.setPriceTotalTax(orderDetailPayment.total);
                        order1.setTax1(item.getTax1());
                        order1.setTax2(item.getTax2());
                        order1.setDiscount(item.getBillDiscount());
                        order1.setStatus(item.getStatus());
                        order1.setOrder(item.toString());
                        order1.setUpdatedDate(new Date());
                        setPaidType(order1, item);

                        try {
                            orderManagementDao.update(order1);
                            if (callback != null) {
                                callback.onSuccess(order1);
                            }
                        } catch (DaoException e) {
                            if (callback != null) {
                                callback.onError(2,
                                        "Has error while update OrderManagement");
                            }
                        }
                    } else {

                        OrderDetailPayment orderDetailPayment
                                = new OrderDetailPayment(dishManager, item);

                        // The new row takes the membership, the owner and controller ids, and the
                        // detail's prices, taxes, discount and status.
                        OrderManagement insert = new OrderManagement();
                        insert.setMembership(membership);
                        insert.setOrderNo(item.getReceiptNo());
                        insert.setOrderDetailId(item.getId());
                        insert.setOwnerId(ownerId);
                        insert.setControllerId(controllerId);

                        insert.setPriceName(item.getPriceName());
                        insert.setPriceValue(item.getPriceValue());
                        insert.setPriceTotal(orderDetailPayment.subTotal);
                        insert.setPriceTotalTax(orderDetailPayment.total);
                        insert.setQuantity(item.getQuantity());
                        insert.setTax1(item.getTax1());
                        insert.setTax2(item.getTax2());
                        insert.setDiscount(item.getBillDiscount());
                        insert.setStatus(item.getStatus());
                        insert.setOrder(item.toString());

                        // A new row takes its created date from the order's first creation time
                        // and its updated date from the detail's own creation time, not from the
                        // time it was saved.
                        insert.setCreatedDate(new Date(order.getFirstCreateTime()));
                        insert.setUpdatedDate(new Date(item.getCreateTime()));

                        setPaidType(insert, item);

                        long result = orderManagementDao.insert(insert);
                        // greenDAO's insert returns the new row id. A result of 0 or less is
                        // reported as onError 1.
                        if (result > 0) {
                            if (callback != null) {
                                callback.onSuccess(insert);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(1,
                                        "Has error while insert OrderManagement");
                            }
                        }
                    }
                }

            } else if (list.size() == order.getAll(false).size()) {

                // When the counts are equal, a row with no matching detail is deleted and the save
                // runs again, so the detail with no matching row is inserted. Otherwise rows are
                // updated in place.
                if (deleteUnmatchedRows(list, order, callback)) {
                    // The repeated save finds at least one row fewer with the same details. It
                    // therefore takes the fewer-rows branch, or the no-rows branch if every row
                    // was deleted, and cannot return here, which bounds the recursion. Example:
                    // rows for details 1 and 2 against details 1 and 3: row 2 is deleted, then the
                    // repeat updates 1 and inserts 3.
                    save(ownerId, controllerId, membership, order, callback, dishManager);
                    // Returning here stops the stale list, which still holds the deleted row, from
                    // being walked below.
                    return;
                }

                // Reached when no row was deleted. Each row whose detail is found is refreshed
                // from it, and the inner loop stops at the first successful update.
                for (OrderManagement temp : list) {
                    for (OrderDetail item : order.getAll(false)) {
                        if (item.getId() == temp.getOrderDetailId()
                                && item.getReceiptNo() == temp.getOrderNo()) {

                            OrderDetailPayment orderDetailPayment
                                    = new OrderDetailPayment(dishManager, item);

                            temp.setPriceName(item.getPriceName());
                            temp.setPriceValue(item.getPriceValue());
                            temp.setQuantity(item.getQuantity());
                            temp.setPriceTotal(orderDetailPayment.subTotal);
                            temp.setPriceTotalTax(orderDetailPayment.total);
                            temp.setTax1(item.getTax1());
                            temp.setTax2(item.getTax2());
                            temp.setDiscount(item.getBillDiscount());
                            temp.setStatus(item.getStatus());
                            temp.setOrder(item.toString());
                            temp.setUpdatedDate(new Date());
                            setPaidType(temp, item);

                            try {
                                orderManagementDao.update(temp);
                                if (callback != null) {
                                    callback.onSuccess(temp);
                                }
                                break;
                            } catch (DaoException e) {
                                if (callback != null) {
                                    callback.onError(2,
                                            "Has error while update OrderManagement");
                                }
                            }
                        }
                    }
                }

            }

        } else {

            // No stored rows for this member's order: a row is inserted for every detail, the same
            // way the fewer-rows branch inserts a missing one.
            for (OrderDetail item : order.getAll(false)) {
                OrderDetailPayment orderDetailPayment
                        = new OrderDetailPayment(dishManager, item);

                OrderManagement insert = new OrderManagement();
                insert.setMembership(membership);
                insert.setOrderNo(item.getReceiptNo());
                insert.setOrderDetailId(item.getId());
                insert.setOwnerId(ownerId);
                insert.setControllerId(controllerId);

                insert.setPriceName(item.getPriceName());
                insert.setPriceValue(item.getPriceValue());
                insert.setPriceTotal(orderDetailPayment.subTotal);
                insert.setPriceTotalTax(orderDetailPayment.total);
                insert.setQuantity(item.getQuantity());
                insert.setTax1(item.getTax1());
                insert.setTax2(item.getTax2());
                insert.setDiscount(item.getBillDiscount());
                insert.setStatus(item.getStatus());
                insert.setOrder(item.toString());

                insert.setCreatedDate(new Date(order.getFirstCreateTime()));
                insert.setUpdatedDate(new Date(item.getCreateTime()));

                setPaidType(insert, item);

                long result = orderManagementDao.insert(insert);
                if (result > 0) {
                    if (callback != null) {
                        callback.onSuccess(insert);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(1,
                                "Has error while insert OrderManagement");
                    }
                }
            }

        }
    }

    /**
     * Same steps as the six-argument save, with DishManager.getInstance() for prices. It also
     * tracks whether any row changed, and each branch ends with onFinish(changeData). changeData
     * becomes true only after a successful update, delete or insert, so a save that met only
     * errors finishes with false.
     */
    @Override
    public void save(String ownerId, String controllerId, final Membership membership,
                     final Order order, OrderCallback<OrderManagement> callback) {

        boolean changeData = false;

        QueryBuilder<OrderManagement> queryBuilder = orderManagementDao.queryBuilder();
        queryBuilder.where(
                OrderManagementDao.Properties.MembershipId.eq(membership.getId()),
                OrderManagementDao.Properties.OrderNo.eq(order.getReceiptNo()),
                OrderManagementDao.Properties.CreatedDate.eq(new Date(order.getFirstCreateTime()))
        );

        List<OrderManagement> list = queryBuilder.list();
        // Fetched here, so callers of this overload do not pass one; saveAsync reaches only this
        // overload.
        DishManager dishManager = DishManager.getInstance();

        if (list.size() > 0) {
            if (list.size() > order.getAll(false).size()) {
                for (int i = list.size() - 1; i >= 0; i--) {

                    OrderManagement temp = list.get(i);
                    boolean delete = true;

                    for (OrderDetail item : order.getAll(false)) {
                        if (temp.getOrderNo() == item.getReceiptNo()
                                && temp.getOrderDetailId() == item.getId()) {

                            OrderDetailPayment orderDetailPayment
                                    = new OrderDetailPayment(dishManager, item);

                            temp.setPriceName(item.getPriceName());
                            temp.setPriceValue(item.getPriceValue());
                            temp.setQuantity(item.getQuantity());
                            temp.setPriceTotal(orderDetailPayment.subTotal);
                            temp.setPriceTotalTax(orderDetailPayment.total);
                            temp.setTax1(item.getTax1());
                            temp.setTax2(item.getTax2());
                            temp.setDiscount(item.getBillDiscount());
                            temp.setStatus(item.getStatus());
                            temp.setOrder(item.toString());
                            temp.setUpdatedDate(new Date());
                            setPaidType(temp, item);

                            try {
                                orderManagementDao.update(temp);
                                if (callback != null) {
                                    callback.onSuccess(temp);
                                }
                                changeData = true;
                                delete = false;
                                break;
                            } catch (DaoException e) {
                                if (callback != null) {
                                    callback.onError(2,
                                            "Has error while update OrderManagement");
                                }
                                delete = false;
                            }

                        }
                    }

                    if (delete) {
                        try {
                            orderManagementDao.delete(temp);
                            if (callback != null) {
                                callback.onSuccess(temp);
                            }
                            // A successful delete counts as a change, just as an update does.
                            changeData = true;
                        } catch (DaoException e) {
                            if (callback != null) {
                                callback.onError(3,
                                        "Has error while delete OrderManagement");
                            }
                        }
                    }
                }

                // Sent once after every row is handled, with true if at least one update or delete
                // succeeded.
                if (callback != null) {
                    callback.onFinish(changeData);
                }
            } else if (list.size() < order.getAll(false).size()) {

                for (OrderDetail item : order.getAll(false)) {
                    QueryBuilder<OrderManagement> builder = orderManagementDao.queryBuilder();
                    builder.where(
                            OrderManagementDao.Properties.OrderNo.eq(item.getReceiptNo()),
                            OrderManagementDao.Properties.OrderDetailId.eq(item.getId())
                    );

                    List<OrderManagement> temp = builder.list();
                    if (temp.size() > 0) {
                        OrderDetailPayment orderDetailPayment
                                = new OrderDetailPayment(dishManager, item);

                        OrderManagement order1 = temp.get(0);
                        order1.setPriceName(item.getPriceName());
                        order1.setPriceValue(item.getPriceValue());
                        order1.setQuantity(item.getQuantity());
                        order1.setPriceTotal(orderDetailPayment.subTotal);
                        order1.setPriceTotalTax(orderDetailPayment.total);
                        order1.setTax1(item.getTax1());
                        order1.setTax2(item.getTax2());
                        order1.setDiscount(item.getBillDiscount());
                        order1.setStatus(item.getStatus());
                        order1.setOrder(item.toString());
                        order1.setUpdatedDate(new Date());
                        setPaidType(order1, item);

                        try {
                            orderManagementDao.update(order1);
                            if (callback != null) {
                                callback.onSuccess(order1);
                            }
                            changeData = true;
                        } catch (DaoException e) {
                            if (callback != null) {
                                callback.onError(2,
                                        "Has error while update OrderManagement");
                            }
                        }
                    } else {

                        OrderDetailPayment orderDetailPayment
                                = new OrderDetailPayment(dishManager, item);

                        OrderManagement insert = new OrderManagement();
                        insert.setMembership(membership);
                        insert.setOrderNo(item.getReceiptNo());
                        insert.setOrderDetailId(item.getId());
                        insert.setOwnerId(ownerId);
                        insert.setControllerId(controllerId);

                        insert.setPriceName(item.getPriceName());
                        insert.setPriceValue(item.getPriceValue());
                        insert.setPriceTotal(orderDetailPayment.subTotal);
                        insert.setPriceTotalTax(orderDetailPayment.total);
                        insert.setQuantity(item.getQuantity());
                        insert.setTax1(item.getTax1());
                        insert.setTax2(item.getTax2());
                        insert.setDiscount(item.getBillDiscount());
                        insert.setStatus(item.getStatus());
                        insert.setOrder(item.toString());

                        insert.setCreatedDate(new Date(order.getFirstCreateTime()));
                        insert.setUpdatedDate(new Date(item.getCreateTime()));

                        setPaidType(insert, item);

                        long result = orderManagementDao.insert(insert);
                        if (result > 0) {
                            if (callback != null) {
                                callback.onSuccess(insert);
                            }
                            // Only an insert that returned a positive id counts as a change.
                            changeData = true;
                        } else {
                            if (callback != null) {
                                callback.onError(1,
                                        "Has error while insert OrderManagement");
                            }
                        }
                    }
                }

                if (callback != null) {
                    callback.onFinish(changeData);
                }
            } else if (list.size() == order.getAll(false).size()) {

                // When rows are deleted here, the repeated call sends its own onFinish and the
                // return skips the one below, so the callback still gets onFinish once. Rows
                // deleted in this call do not set changeData; the repeat's own inserts and updates
                // decide the flag it reports.
                if (deleteUnmatchedRows(list, order, callback)) {
                    save(ownerId, controllerId, membership, order, callback);
                    return;
                }

                for (OrderManagement temp : list) {
                    for (OrderDetail item : order.getAll(false)) {
                        if (item.getId() == temp.getOrderDetailId()
                                && item.getReceiptNo() == temp.getOrderNo()) {

                            OrderDetailPayment orderDetailPayment
                                    = new OrderDetailPayment(dishManager, item);

                            temp.setPriceName(item.getPriceName());
                            temp.setPriceValue(item.getPriceValue());
                            temp.setQuantity(item.getQuantity());
                            temp.setPriceTotal(orderDetailPayment.subTotal);
                            temp.setPriceTotalTax(orderDetailPayment.total);
                            temp.setTax1(item.getTax1());
                            temp.setTax2(item.getTax2());
                            temp.setDiscount(item.getBillDiscount());
                            temp.setStatus(item.getStatus());
                            temp.setOrder(item.toString());
                            temp.setUpdatedDate(new Date());
                            setPaidType(temp, item);

                            try {
                                orderManagementDao.update(temp);
                                if (callback != null) {
                                    callback.onSuccess(temp);
                                }
                                changeData = true;
                                break;
                            } catch (DaoException e) {
                                if (callback != null) {
                                    callback.onError(2,
                                            "Has error while update OrderManagement");
                                }
                            }
                        }
                    }
                }

                // True when at least one row was updated in this branch.
                if (callback != null) {
                    callback.onFinish(changeData);
                }
            }

        } else {

            for (OrderDetail item : order.getAll(false)) {
                OrderDetailPayment orderDetailPayment
                        = new OrderDetailPayment(dishManager, item);

                OrderManagement insert = new OrderManagement();
                insert.setMembership(membership);
                insert.setOrderNo(item.getReceiptNo());
                insert.setOrderDetailId(item.getId());
                insert.setOwnerId(ownerId);
                insert.setControllerId(controllerId);

                insert.setPriceName(item.getPriceName());
                insert.setPriceValue(item.getPriceValue());
                insert.setPriceTotal(orderDetailPayment.subTotal);
                insert.setPriceTotalTax(orderDetailPayment.total);
                insert.setQuantity(item.getQuantity());
                insert.setTax1(item.getTax1());
                insert.setTax2(item.getTax2());
                insert.setDiscount(item.getBillDiscount());
                insert.setStatus(item.getStatus());
                insert.setOrder(item.toString());

                insert.setCreatedDate(new Date(order.getFirstCreateTime()));
                insert.setUpdatedDate(new Date(item.getCreateTime()));

                setPaidType(insert, item);

                long result = orderManagementDao.insert(insert);
                if (result > 0) {
                    if (callback != null) {
                        callback.onSuccess(insert);
                    }
                    changeData = true;
                } else {
                    if (callback != null) {
                        callback.onError(1,
                                "Has error while insert OrderManagement");
                    }
                }
            }

            // Sent after every detail is tried, with true if any insert returned a positive id.
            if (callback != null) {
                callback.onFinish(changeData);
            }
        }
    }

    /**
     * Runs the five-argument save in a task on the executor from getSerialExecutor. Every callback
     * call, onFinish included, comes from within that task.
     */
    @Override
    public void saveAsync(final String ownerId, final String controllerId,
                          final Membership membership, final Order order,
                          final OrderCallback<OrderManagement> callback) {
        executorManager.getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                save(ownerId, controllerId, membership, order, callback);
            }
        });
    }

    /**
     * Returns the rows of every member and status that need syncing: those never synchronized, and
     * those whose updatedDate is after their synchronizedDate. Example: synchronized at 10:00 and
     * updated at 10:05 is included, while updated at 09:59 or exactly at 10:00 is not. Rows are
     * returned as queried, unmerged.
     */
    @Override
    public List<OrderManagement> getSyncData() {
        List<OrderManagement> list = new ArrayList<>();

        QueryBuilder<OrderManagement> queryBuilder = orderManagementDao.queryBuilder();

        List<OrderManagement> temp = queryBuilder.list();

        for (int i = 0; i < temp.size(); i++) {
            OrderManagement order = temp.get(i);

            if (order.getSynchronizedDate() == null) {
                list.add(order);
            } else if (order.getUpdatedDate().after(order.getSynchronizedDate())) {
                list.add(order);
            }
        }

        return list;
    }

    /**
     * Deletes each stored row that matches no detail of the order by detail id and receipt number,
     * and tells whether any row was deleted.
     */
    private boolean deleteUnmatchedRows(List<OrderManagement> list, Order order,
                                        OrderCallback<OrderManagement> callback) {
        // Stays false if every unmatched row's delete throws. The caller then goes straight to
        // updating rows and does not run the save again.
        boolean deleted = false;
        for (OrderManagement temp : list) {
            boolean found = false;
            // Same match rule as the save branches: detail id and receipt number must both be
            // equal.
            for (OrderDetail item : order.getAll(false)) {
                if (item.getId() == temp.getOrderDetailId()
                        && item.getReceiptNo() == temp.getOrderNo()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                try {
                    orderManagementDao.delete(temp);
                    if (callback != null) {
                        // Each deleted row is reported through onSuccess, the same way as a delete
                        // in the save branches.
                        callback.onSuccess(temp);
                    }
                    deleted = true;
                } catch (DaoException e) {
                    if (callback != null) {
                        callback.onError(3,
                                "Has error while delete OrderManagement");
                    }
                }
            }
        }
        return deleted;
    }

    /**
     * Copies "paid_type" from the detail's others JSON into the row. The read methods compare this
     * value with "Cash", "Credit Card", "Credit" and "Spilt". If the key is absent, getString
     * throws, the error is logged, and the row's paid type stays as it was.
     */
    private void setPaidType(OrderManagement orderManagement, OrderDetail orderDetail) {
        try {
            JSONObject jsonObject = orderDetail.getOthers();
            orderManagement.setPaidType(jsonObject.getString("paid_type"));
        } catch (JSONException e) {
            Log.e(TAG, "setPaidType: got JSONException", e);
        }
    }
}
