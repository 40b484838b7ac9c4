/*
 * Plain holder for data sent with an order-number update notification.
 */
package com.welnetia.sdk.data;

import java.util.List;

public class NotifyOrderNo {
    public boolean remote = false;
    public List<Long> updatedOrderNo = null;
    public OrderDetail orderDetail = null;
}
