/*
 * Pairs an OrderDetail with an int count and defines the order in which such pairs sort.
 */
package com.peldetia.android.cafe.selfOrder.model;

import com.welnetia.sdk.data.OrderDetail;

public class OrderSubDishData implements Comparable<OrderSubDishData> {

    private OrderDetail orderDetail;
    private int originalCount;

    public OrderSubDishData(OrderDetail orderDetail, int originalCount) {
        this.orderDetail = orderDetail;
        this.originalCount = originalCount;
    }

    public OrderDetail getOrderDetail() {
        return orderDetail;
    }

    public void setOrderDetail(OrderDetail orderDetail) {
        this.orderDetail = orderDetail;
    }

    public int getOriginalCount() {
        return originalCount;
    }

    public void setOriginalCount(int originalCount) {
        this.originalCount = originalCount;
    }

    /**
     * A detail priced 0 sorts before one priced above 0, for example 0 against 5 gives -1. Other
     * price pairs, such as two prices above 0 or two zeros, fall to the dish-name comparison, so
     * Bread sorts before Soup. A null detail on either side gives 0, meaning equal.
     */
    @Override
    public int compareTo(OrderSubDishData oFocus) {
        if(orderDetail != null && oFocus.getOrderDetail() != null) {
            if(orderDetail.getPriceValue() == 0 && oFocus.getOrderDetail().getPriceValue() > 0 )
                return  (-1);
            if(orderDetail.getPriceValue() > 0 && oFocus.getOrderDetail().getPriceValue() == 0)
                return 1;
            return orderDetail.getDishName().compareTo(oFocus.getOrderDetail().getDishName());
        }
        return 0;
    }

}
