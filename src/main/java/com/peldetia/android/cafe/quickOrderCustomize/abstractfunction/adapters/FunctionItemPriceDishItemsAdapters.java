/*
 * Displays a caller-supplied list of PriceDish entries, for viewing only. Each row shows the price
 * name, the formatted price and the basic dish fields, with the check box hidden. The list passed
 * to the constructor is used as given, and no method here replaces it.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.facebook.FacebookSdk;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.PriceDish;

import java.util.List;

public class FunctionItemPriceDishItemsAdapters extends BaseAdapter {
    Activity activity;
    DishManager dishManager;
    /**
     * Kept as the caller's list object. getCount and getItem read it directly.
     */
    List<PriceDish> objectList;

    public FunctionItemPriceDishItemsAdapters(Activity activity, List<PriceDish> dishObjectList, DishManager dishManager) {
        this.activity = activity;
        this.dishManager = dishManager;
        this.objectList = dishObjectList;
    }

    @Override
    public int getCount() {
        return objectList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return objectList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list is typed PriceDish, so only a null element fails this check. In that case the
        // passed convertView is returned unchanged.
        if (getItem(position) instanceof PriceDish) {
            LayoutInflater inflater = LayoutInflater
                    .from(FacebookSdk.getApplicationContext());

            convertView = inflater.inflate(R.layout.custom_quick_dish_basic_info_view,
                    parent, false);

            initViewsItems(convertView, (PriceDish) getItem(position));
        }
        return convertView;
    }


    /**
     * Binds one priced dish row and tags it with its PriceDish.
     */
    private void initViewsItems(View convertView, final PriceDish priceDish) {
        final CheckBox checkBox = convertView.findViewById(R.id.cb_check_item);
        TextView tv_cat = convertView.findViewById(R.id.textShowPiceName);
        TextView tv_price = convertView.findViewById(R.id.textShowPiceValue);
        LinearLayout layout_price = convertView.findViewById(R.id.layout_price);
        layout_price.setVisibility(View.VISIBLE);

        // Hidden because this list has no selection.
        checkBox.setVisibility(View.GONE);

        // getPricePos chooses the price within the dish, and the same position is used for both
        // the name and the value.
        long priceNameId = priceDish.getPrice(priceDish.getPricePos()).getNameId();

        // Maps the price name id to display text through dishManager.pricesName.
        String priceDes = dishManager.pricesName.getPrintableName(priceNameId);
        String price = dishManager.formatPrice(priceDish.getPrice(priceDish.getPricePos()).getValue(), false);

        tv_cat.setText(priceDes);
        tv_price.setText(price);

        // The dish fields are filled through the UI helper after the price texts are set.
        dishManager.getUI().displayDishBasic(priceDish.getDish(), convertView, false, -1, false);


        convertView.setTag(priceDish);
    }
}
