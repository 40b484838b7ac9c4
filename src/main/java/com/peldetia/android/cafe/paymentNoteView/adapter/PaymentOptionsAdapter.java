/*
 * Supplies checkbox rows, one per PaymentKeyManger, for choosing which payment-note keys to use.
 * It inflates the same row layout as PaymentInfoAdapter but shows the checkbox section instead of
 * the key/value section. Tapping anywhere on a row passes the inverse of the item's checked state
 * to setEnable, then mirrors the item's new state in the checkbox.
 */
package com.peldetia.android.cafe.paymentNoteView.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.paymentNoteView.PaymentKeyManger;

import java.util.List;

public class PaymentOptionsAdapter extends BaseAdapter {

    /**
     * Held by reference, so state changes made to items here are visible to whoever owns the list.
     */
    private List<PaymentKeyManger> paymentKeyMangerList;
    private Activity activity;

    public PaymentOptionsAdapter(Activity activity, List<PaymentKeyManger> paymentKeyMangerList) {
        this.activity = activity;
        this.paymentKeyMangerList = paymentKeyMangerList;
    }

    @Override
    public int getCount() {
        return paymentKeyMangerList.size();
    }

    @Override
    public Object getItem(int position) {
        return paymentKeyMangerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        LayoutInflater mLayoutInflater = null;
        mLayoutInflater = LayoutInflater.from(activity);
        rowView = mLayoutInflater.inflate(R.layout.custom_payment_info_key_view, parent, false);
        initView(position, rowView, (PaymentKeyManger) getItem(position));
        return rowView;
    }

    private void initView(int position, View rowView, final PaymentKeyManger paymentKeyManger) {
        final RelativeLayout layout_textview = (RelativeLayout) rowView.findViewById(R.id.layout_textview);
        TextView tv_key_name = (TextView) rowView.findViewById(R.id.tv_key_name);
        LinearLayout layout_name = (LinearLayout) rowView.findViewById(R.id.layout_name);
        final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.ch_key_option);
        layout_name.setVisibility(View.GONE);
        layout_textview.setVisibility(View.VISIBLE);
        tv_key_name.setText(paymentKeyManger.getKey());
        // The item is stored as the row's tag so code holding only the row view can recover it.
        rowView.setTag(paymentKeyManger);

        checkBox.setChecked(paymentKeyManger.isChecked());

        // The row takes the tap instead of the checkbox. The box is set from isChecked() after
        // setEnable runs, so the box and the item stay in step.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentKeyManger.setEnable(!paymentKeyManger.isChecked());
                checkBox.setChecked(paymentKeyManger.isChecked());
            }
        });
        // Hide the divider below the last row
        if (position == paymentKeyMangerList.size() - 1) {
            rowView.findViewById(R.id.view_line).setVisibility(View.GONE);
        }

    }


}
