/*
 * Bundles an OrderDetail with a section title and a list of OrderSubDishData entries. The list is
 * stored as passed, not copied. getSetMealList sorts it in place when its flag is true, so the
 * caller's list and any later call with false see that order.
 */
package com.peldetia.android.cafe.selfOrder.model;

import com.welnetia.sdk.data.OrderDetail;

import java.util.ArrayList;
import java.util.Collections;

public class OrderListItemData {
    private OrderDetail mOrderDetail;
    private String mSectionTitle;
    private ArrayList<OrderSubDishData> mSetMealList;

    public OrderListItemData(OrderDetail orderDetail, ArrayList<OrderSubDishData> orderSetMealList, String sectionTitle ) {
        this.mOrderDetail = orderDetail;
        this.mSectionTitle = sectionTitle;
        this.mSetMealList = orderSetMealList;
    }

    public OrderDetail getOrderDetail() {
        return mOrderDetail;
    }

    public void setOrderDetail(OrderDetail orderDetail) {
        this.mOrderDetail = orderDetail;
    }

    public String getSectionTitle() {
        return mSectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        this.mSectionTitle = sectionTitle;
    }

    /**
     * Sorting follows OrderSubDishData.compareTo: zero-priced entries come before priced ones,
     * then entries are ordered by dish name. A null list throws NullPointerException only when the
     * flag is true.
     */
    public ArrayList<OrderSubDishData> getSetMealList(boolean isHisOrderView) {
        if(isHisOrderView) {
            Collections.sort(mSetMealList);
        }
        return this.mSetMealList;
    }

    public void setSetMealList(ArrayList<OrderSubDishData> setMealList) {
        this.mSetMealList = setMealList;
    }
}
