/*
 * Callback for taps on an order row's delivery status or order status cell.
 */
package com.selverex;

import com.selverex.model.Orders;

public interface ItemClickListner {
    void onClickDeliveryStatus(Orders orders,int pos);
    void onClickOrderStatus(Orders orders,int pos);
}
