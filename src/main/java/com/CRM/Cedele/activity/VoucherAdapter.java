/*
 * Binds AscentisVoucher items to list rows built from the crm_ascentis_voucher_item layout.
 * getView inflates a row only when no recycled row is offered, and keeps the row's three child
 * views in a ViewHolder stored as its tag so that reused rows skip the view lookups. Each bind
 * builds a label and background colour from the voucher's type prefix, shows the serial number and
 * expiry date, and picks a status icon from isRedeemable. For item vouchers it searches
 * DishManager's dishes by master item code and caches a match on the voucher's tag, so later binds
 * of that voucher reuse it.
 */
package com.CRM.Cedele.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.CRM.Cedele.AscentisVoucher;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.printer.PrintJob;

import java.util.ArrayList;

public class VoucherAdapter extends ArrayAdapter<AscentisVoucher> {
    private ArrayList<AscentisVoucher> dataSet;
    Context mContext;


    /**
     * Caches one row's child views; one instance is created per inflated row and kept as that
     * row's tag.
     */
    private static class ViewHolder {
        TextView type;
        TextView desc;
        ImageView status;
    }

    public VoucherAdapter(ArrayList<AscentisVoucher>data, Context context) {
        // getItem in getView reads its vouchers from this list through ArrayAdapter.
        super(context, R.layout.crm_ascentis_voucher_item, data);
        this.dataSet = data;
        this.mContext=context;

    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        AscentisVoucher dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.crm_ascentis_voucher_item, parent, false);
            viewHolder.type = (TextView) convertView.findViewById(R.id.textVoucherType);
            viewHolder.desc = (TextView) convertView.findViewById(R.id.textVoucherDescription);
            viewHolder.status = (ImageView) convertView.findViewById(R.id.imageViewStatus);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Grey stays as the background only when the type matches none of the prefixes tested
        // below.
        int color=mContext.getResources().getColor(R.color.light_grey_v2);

        String type="";
        // type
        {

            DishManager dishManager = DishManager.getInstance();

            // Prefix tests are case-sensitive and run in this order, so the first match decides
            // label and colour; e.g. a "Discount" type with value "10" shows "Dis [10%]" on blue.
            if(dataModel.getType().startsWith("Discount")){
                type="Dis ["+dataModel.getTypeValue()+"%]";
                color=mContext.getResources().getColor(R.color.blue_v2);
            }
            else if(dataModel.getType().startsWith("Cash")){
                type="Cash [";
                // TypeValue must parse as a double here; the amount text then comes from
                // DishManager.formatPrice.
                type+=dishManager.formatPrice(Double.parseDouble(dataModel.getTypeValue()), true);
                type+="]";
                color=mContext.getResources().getColor(R.color.green_v2);
            }
            else if(dataModel.getType().startsWith("Item")) {

                Dish dish = null;
                color = mContext.getResources().getColor(R.color.red_v2);

                // A Dish cached on the voucher by an earlier bind is reused; otherwise the whole
                // dish list is scanned.
                if(dataModel.getTag() != null && dataModel.getTag() instanceof Dish)
                    dish = (Dish) dataModel.getTag();
                else{
                    String masterItemCode = dataModel.getTypeValue();
                    for (Dish _dish : dishManager.listDish()) {
                        String code = _dish.getMasterItemCode();
                        // Dishes without a master item code are skipped, and the first dish whose
                        // code equals TypeValue exactly wins and is cached; a miss caches nothing,
                        // so the scan runs again on the next bind.
                        if (TextUtils.isEmpty(code))
                            continue;
                        if (code.compareTo(masterItemCode) == 0) {
                            dish = _dish;
                            dataModel.setTag(_dish);
                            break;
                        }
                    }
                }

                // A found dish shows "Free [" plus its receipt name; with no match, a value of
                // "A1" shows "Item [A1]".
                type = (dish != null) ? "Free [" + PrintJob.getReceiptDishName(dish.getName()) + "]" : "Item [" + dataModel.getTypeValue() + "]";

            }else
                type=dataModel.getType()+"[ "+dataModel.getTypeValue()+" ]";
        }

        viewHolder.type.setText(type);
        viewHolder.type.setBackgroundColor(color);

        // Serial number and expiry date are shown as received, without formatting.
        viewHolder.desc.setText("S/N: " + dataModel.getCode() + "\n" + "ExpiryDate:" + dataModel.getExpiryDate());
        // Redeemable vouchers get the synced icon and all others the error icon.
        if (dataModel.isRedeemable())
            viewHolder.status.setImageResource(R.drawable.synced);
        else
            viewHolder.status.setImageResource(R.drawable.syncing_error);

        return convertView;
    }
}
