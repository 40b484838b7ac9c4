/*
 * Supplies the payment names from PaymentSetting.listName(true, true) as list items. Each row
 * pairs an image with the name. Every getView call inflates a new row. It looks up the
 * PaymentSetting for that name to resolve its image through ActivityHelper and applies white text
 * in dark mode. Any failure while filling a row is reported to DishManager.eventError, and the row
 * is still returned, possibly incomplete.
 */
package com.peldetia.android.cafe.v1.adapter.checkout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.ActivityHelper;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;

public class PaymentNameAdapter extends BaseAdapter {
    private String[] paymentNameList;
    private Context context;

    public PaymentNameAdapter(Context context) {
        this.context = context;
        // The name array is read once, here; payment settings added later do not appear until a
        // new adapter is built.
        paymentNameList = PaymentSetting.listName(true,true);
    }

    @Override
    public int getCount() {
        return paymentNameList.length;
    }

    @Override
    public Object getItem(int i) {
        return paymentNameList[i];
    }

    @Override
    public long getItemId(int i) {
        // The item id is the position itself.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_payment_name_item, parent, false);

        ImageView tvPaymentImg = row.findViewById(R.id.tvpaymentimg);
        TextView tvPaymentName = row.findViewById(R.id.tvpaymentname);

        try {
            PaymentSetting payment = PaymentSetting.get(paymentNameList[position]);
            // The same padding of 20 pixels is applied on all four sides of the image.
            int paddingFactor = 20;
            tvPaymentImg.setPadding(paddingFactor, paddingFactor, paddingFactor, paddingFactor);
            tvPaymentImg.setImageResource(ActivityHelper.getPaymentImageResourceId(context, payment.getPaymentImage()));

            tvPaymentName.setText(String.valueOf(paymentNameList[position]));
            if(PrefManager.getEnableDarkMode(context)){
                tvPaymentName.setTextColor(context.getResources().getColor(R.color.white));
            }
        } catch (Exception e) {
            DishManager.eventError("PaymentManager", "Position " + position + " (" + paymentNameList[position] + ") Encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        return row;
    }
}
