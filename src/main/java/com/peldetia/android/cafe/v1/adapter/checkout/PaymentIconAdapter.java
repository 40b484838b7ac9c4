/*
 * Supplies an AdapterView with one icon view per entry of the payment_options typed array, which
 * the constructor reads once.
 */
package com.peldetia.android.cafe.v1.adapter.checkout;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.android.R;

/**
 * Adapter class to load the payment option icons. The name text of each item
 * is hidden.
 */

public class PaymentIconAdapter extends BaseAdapter {
    TypedArray paymentIconList;
    private Context context;

    public PaymentIconAdapter(Context c) {
        this.context = c;
        paymentIconList = context.getResources().obtainTypedArray(R.array.payment_options);
    }

    @Override
    public int getCount() {
        return paymentIconList.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns TypedArray.getIndex for the position, an int, not the resource id that getView
        // shows.
        return paymentIconList.getIndex(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call; convertView is not reused.
        View customview = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.custom_payment_name_item, parent, false);
        ImageView ivImgpayment = (ImageView) customview.findViewById(R.id.tvpaymentimg);
        // Padding is 20 raw pixels per side, not dp, so it looks smaller on denser screens.
        ivImgpayment.setPadding(20, 20, 20, 20);
        // An entry without a resource id gives 0, and the icon stays blank.
        ivImgpayment.setImageResource(paymentIconList.getResourceId(position, 0));

        TextView ivNamepayment = (TextView) customview.findViewById(R.id.tvpaymentname);
        ivNamepayment.setVisibility(View.GONE);
        return customview;
    }
}
