/*
 * Callback that takes a row position, an order and a status string.
 */
package com.selverex;

import com.selverex.model.Orders;

public interface NotifyListener {
    void onSuccess(int pos, Orders orders, String status);
}
