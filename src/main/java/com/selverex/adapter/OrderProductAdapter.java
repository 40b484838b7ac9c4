/*
 * Supplies the product table of one order: a header row at position 0 followed by one row per line
 * item, showing id, name, quantity, price and total. Positions are offset by one against the line
 * item list, and every call to getView inflates a fresh row.
 */
package com.selverex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetia.android.R;
import com.selverex.model.Orders;

import java.util.List;

public class OrderProductAdapter extends BaseAdapter {

    private Activity activity;
    private List<Orders.LineItemsBean> lineItemsBeansList;

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_DATA = 1;

    public OrderProductAdapter(Activity activity, List<Orders.LineItemsBean> lineItemsBeansList){
        this.activity=activity;
        // The list is kept by reference, so updateData clears and refills this same list object.
        this.lineItemsBeansList=lineItemsBeansList;
    }

    @Override
    public int getCount() {
        return lineItemsBeansList.size() + 1; // header view at position 0;
    }

    @Override
    public Object getItem(int i) {
        // Position 0 is the header and has no item; with two line items, position 2 returns the
        // item at index 1.
        if (i == 0)
            return null;
        return lineItemsBeansList.get(i - 1);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_DATA;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The header row gets no data; data rows are filled from the item at position minus one.
        int viewType = getItemViewType(i);
        switch (viewType){
            case VIEW_TYPE_HEADER:
                 view=LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_order_product_header_view, viewGroup, false);
                return view;
            case VIEW_TYPE_DATA:
                view=LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_order_product_data_view, viewGroup, false);
                initialiseData(view,i);
                return view;
        }
        return null;
    }

    private void initialiseData(View view, int i) {
        Orders.LineItemsBean lineItemsBean = (Orders.LineItemsBean) getItem(i);
        TextView tvSnNo = view.findViewById(R.id.tv_sn_no);
        TextView tvItemName = view.findViewById(R.id.tv_itemname);
        TextView tvQty = view.findViewById(R.id.tv_qty);
        TextView tvCost = view.findViewById(R.id.tv_cost);
        TextView tvPTotal = view.findViewById(R.id.tv_p_total);
        // The first column shows the line item's id, not its row position.
        tvSnNo.setText(String.valueOf(lineItemsBean.getId()));
        tvItemName.setText(String.valueOf(lineItemsBean.getName()));
        tvQty.setText(String.valueOf(lineItemsBean.getQuantity()));
        tvCost.setText(String.valueOf(lineItemsBean.getPrice()));
        tvPTotal.setText(String.valueOf(lineItemsBean.getTotal()));
    }

    /**
     * Replaces the contents of the held list with the given items and redraws.
     */
    public void updateData(List<Orders.LineItemsBean> list){
        lineItemsBeansList.clear();
        lineItemsBeansList.addAll(list);
        notifyDataSetChanged();
    }
}
