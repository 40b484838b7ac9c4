/*
 * Builds, on a background thread, the grouped order list for the current table. It starts from
 * SelfOrderHelper.mOrder and adds the table's other existing orders from DishManager, while
 * refreshing the shared SelfOrderHelper.lExistingOrders. Details of orders that have a receipt
 * number are fetched from the order data source; details of orders without one are read from the
 * order itself, and each group is sorted by dish sequence. The groups are then flattened into
 * header rows and dish rows, with sub-dishes attached to their parent, and both results are posted
 * to the listener. Create the task on a thread with a Looper, set the listener, then call start().
 */
package com.peldetia.android.cafe.selfOrder.task;

import android.content.Context;
import android.os.Handler;

import com.peldetia.android.R;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.peldetia.android.cafe.selfOrder.SelfOrderHelper;
import com.peldetia.android.cafe.selfOrder.model.OrderListItemData;
import com.peldetia.android.cafe.selfOrder.model.OrderSubDishData;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDetailSort;

import java.util.ArrayList;
import java.util.List;

public class TaskGetOrderList extends Thread
{
    private Context            mContext;
    private Handler            mHandler;
    /**
     * Only one listener is kept; each add call replaces the previous one.
     */
    private TaskGetOrderListListener mListener;
    private DishManager mDishManager;

    public interface TaskGetOrderListListener
    {
        void onOrderListAlready(ArrayList<List<OrderDetail>> orderList, ArrayList<OrderListItemData> orderDataDishItems);
    }

    public void addTaskGetOrderListListener(TaskGetOrderListListener listener)
    {
        this.mListener = listener;
    }

    /**
     * The Handler below binds to the Looper of the thread running this constructor, so results are
     * delivered on that thread, and a thread without a Looper cannot create the task.
     */
    public TaskGetOrderList(final Context context)
    {
        this.mContext = context;
        mHandler = new Handler();
        mDishManager = DishManager.getInstance();
    }

    @Override
    public void run()
    {
        // With no current order nothing is built or posted, so the listener is never called.
        if(SelfOrderHelper.mOrder != null)
        {
            // All orders, starting with the current one.
            List<Order> allOrders = new ArrayList<>();
            allOrders.add(SelfOrderHelper.mOrder);

            // Prepare the list of existing orders
            SelfOrderHelper.lExistingOrders.clear();
            // lExistingOrders is shared static state: each run clears it and refills it with the
            // current order first, even when the orders shown are filtered below.
            SelfOrderHelper.lExistingOrders.add(SelfOrderHelper.mOrder);


            // The table's other orders are looked up by the table's string form.
            List<Order> lCompleteOrders = mDishManager.getExistingOrder(SelfOrderHelper.mOrder.getTable().toString());


            if(lCompleteOrders != null && !lCompleteOrders.isEmpty())
            {
                // When the reset preference is set, the older orders still go into lExistingOrders
                // but their details are left out of the displayed list.
                if(!PrefManagerSO.getResetOrderList(mContext)) {
                    allOrders.addAll(lCompleteOrders);
                }

                // Append to the list of existing orders for the sake of displaying on orders display dialog, add button section.
                SelfOrderHelper.lExistingOrders.addAll(lCompleteOrders);
            }



            // Split the details into those with a receipt and those of orders without one.
            ArrayList<List<OrderDetail>> orderList = new ArrayList<>();
            ArrayList<OrderListItemData> orderDataDishItems = new ArrayList<>();

            ArrayList<OrderDetail> receipts = new ArrayList<>();
            ArrayList<OrderDetail> leftOverOrders = new ArrayList<>();

            for(int i = 0; i < allOrders.size(); i++)
            {
                // A receipt number of 0 means no receipt. Such orders supply their own details
                // through getAll(true); the others are loaded from the data source by receipt
                // number.
                if(allOrders.get(i).getReceiptNo() != 0)
                {
                    receipts.addAll(mDishManager.getOrderDataSource().getOrderList(allOrders.get(i).getReceiptNo()));
                }
                else{
                    leftOverOrders.addAll(allOrders.get(i).getAll(true));
                }
            }

            // orderList holds at most two lists, receipted details first, and empty groups are
            // skipped, so an index does not identify a group. For example, with only receiptless
            // orders, orderList has a single entry holding those details.
            if(!receipts.isEmpty())
            {
                new OrderDetailSort(OrderDetailSort.SORT.DISH_SEQUENCE, true, false).sortForOrder(receipts);
                orderList.add(receipts);
            }

            if(!leftOverOrders.isEmpty())
            {
                new OrderDetailSort(OrderDetailSort.SORT.DISH_SEQUENCE, true, false).sortForOrder(leftOverOrders);
                orderList.add(leftOverOrders);
            }

            /**
             * Orders without a receipt are listed before the ones with a receipt.
             */
            if(leftOverOrders.size() > 0)
            {
                // Add a new item to list for the text "waiting"
                orderDataDishItems.add(new OrderListItemData(null, null, mContext.getString(R.string.self_order_order_list_item_header_waiting)));

                // Rows for receiptless orders come under the "waiting" header, ahead of every
                // receipted row.
                for(OrderDetail od: leftOverOrders)
                {
                    if(od != null)
                    {
                        //Make sure it is Dish.
                        if(od.getParentGlobalId() == 0)
                        {
                            ArrayList<OrderSubDishData> oSubDishes = new ArrayList<>();

                            // The whole group is rescanned for each dish to collect its sub-items,
                            // so the work grows with the square of the detail count.
                            for(OrderDetail oSubDish: leftOverOrders)
                            {
                                if(oSubDish != null && oSubDish.getParentGlobalId() == od.getCreateTime())
                                {
                                    // The stored quantity is per unit of the parent. For example,
                                    // a sub-item with quantity 4 under a dish with quantity 2
                                    // gives 2.
                                    oSubDishes.add(new OrderSubDishData(oSubDish, (oSubDish.getQuantity() / od.getQuantity())));
                                }
                            }

                            //Ready to add to the list
                            orderDataDishItems.add(new OrderListItemData(od, oSubDishes, null));
                        }
                    }
                }
            }

            if(receipts.size() > 0)
            {
                // Receipted dishes are split by status, so each kind can get its own header.
                ArrayList<OrderListItemData> newOrders = new ArrayList<>();
                ArrayList<OrderListItemData> confirmedOrders = new ArrayList<>();

                for(OrderDetail od: receipts)
                {
                    if(od != null)
                    {
                        //Make sure it is Dish.
                        if(od.getParentGlobalId() == 0)
                        {
                            ArrayList<OrderSubDishData> oSubDishes = new ArrayList<>();

                            for(OrderDetail oSubDish: receipts)
                            {
                                if(oSubDish != null && oSubDish.getParentGlobalId() == od.getCreateTime())
                                {
                                    oSubDishes.add(new OrderSubDishData(oSubDish, (oSubDish.getQuantity() / od.getQuantity())));
                                }
                            }

                            //Ready to add to new orders
                            if(od.getStatus() > 0)
                            {
                                confirmedOrders.add(new OrderListItemData(od, oSubDishes, null));
                            }
                            else
                            {
                                newOrders.add(new OrderListItemData(od, oSubDishes, null));
                            }

                        }
                    }
                }

                // A header is added only when its group has rows. The final order is: waiting,
                // waiting for waiter, then confirmed.
                if(!newOrders.isEmpty())
                {
                    orderDataDishItems.add(new OrderListItemData(null, null, mContext.getString(R.string.self_order_order_list_item_header_waiting_waiter)));
                    orderDataDishItems.addAll(newOrders);
                }

                if(!confirmedOrders.isEmpty())
                {
                    orderDataDishItems.add(new OrderListItemData(null, null, mContext.getString(R.string.self_order_order_list_item_header_confirmed)));
                    orderDataDishItems.addAll(confirmedOrders);
                }
            }

            // The listener is called on the Handler's thread, not on this worker thread.
            if(mListener != null && mHandler != null)
            {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mListener.onOrderListAlready(orderList, orderDataDishItems);
                    }
                });
            }
        }


    }
}
