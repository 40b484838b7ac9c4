package com.welnetia.sdk.data;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

/**
 * Holds the Order list of one Price together with its views.
 * the price position and quantity help to give quick total qty
 */
public class PriceViewHolder {
    public Button btPrice; //Price Name [price1]
    public TextView tvPrice; //Price Name [price1]
    public View btMinus; //Minus [-] button. View (image or text)
    public View btPlus; //Plus [+] button. View (image or text)
    public List<OrderDetail> lOrder; //The Order that will be used on [-/+]
    int indexPrice; //Group position
    PriceDish priceDish; //Containing original price and category
    public PriceViewHolder(List<OrderDetail> ln, PriceDish priceDish, int priceIndex, Button btPrice, TextView tvPrice, View btPlus, View btMinus) {
        lOrder = ln;
        this.btPlus = btPlus;
        this.btMinus = btMinus;
        this.btPrice = btPrice;
        this.tvPrice = tvPrice;
        indexPrice = priceIndex;
        this.priceDish = priceDish;
    }
    public OrderDetail getDefaultOrder() {
        if (lOrder == null || lOrder.isEmpty()) {
            return null;
        }
        return lOrder.get(0);
    }
    public String getCategoryMasterName() {
        String categoryMasterName = null;
        if (priceDish != null && priceDish.getCategoryMaster() != null) {
            categoryMasterName = priceDish.getCategoryMaster().getName(false);
        }
        return categoryMasterName;
    }
    public int getPriceIndex() {
        return indexPrice;
    }
    //Number of OrderDetail that name is the same
    public int getGroupCount() {
        // Counts order lines, while getTotalCount sums their quantities.
        return lOrder == null ? 0 : lOrder.size();
    }
    //Total quantity
    public int getTotalCount() {
        int total = 0;
        if (lOrder != null) {
            for (OrderDetail od : lOrder) {
                total += od.getQuantity();
            }
        }
        return total;
    }
}
