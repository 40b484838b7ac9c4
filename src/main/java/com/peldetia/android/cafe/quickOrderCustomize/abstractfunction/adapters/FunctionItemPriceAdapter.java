/*
 * Offers a single choice among priced dish entries, where one dish can appear once for each of its
 * prices. Each row shows the price name, the formatted price, the dish fields and a check box used
 * as a single-choice mark. The chosen entry is keyed in currentOption as dish id plus price
 * position, and selected holds the chosen row's check box with the PriceDish as its tag.
 * searchByItemName narrows the rows from allPriceDishList, while updateData replaces both lists.
 * getSelectedItemPrice reads the choice from the tag.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.facebook.FacebookSdk;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.PriceDish;

import java.util.ArrayList;
import java.util.List;

public class FunctionItemPriceAdapter extends BaseAdapter {
    Activity activity;
    DishManager dishManager;
    List<PriceDish> priceDishList;
    List<PriceDish> allPriceDishList;
    /**
     * Check box of the chosen row. Its tag carries the chosen PriceDish until another row is
     * clicked.
     */
    CheckBox selected;
    /**
     * Selection key compared during binding and rewritten on each click.
     */
    String currentOption;

    public FunctionItemPriceAdapter(Activity activity, DishManager dishManager, String currentOption, List<PriceDish> priceDishList) {
        this.activity = activity;
        this.dishManager = dishManager;
        this.currentOption = currentOption;
        // allPriceDishList keeps the full list. After a search, priceDishList holds only the filtered
        // entries, and later searches filter the full list again.
        this.priceDishList = priceDishList;
        this.allPriceDishList = priceDishList;
    }

    @Override
    public int getCount() {
        return priceDishList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return priceDishList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater
                .from(FacebookSdk.getApplicationContext());

        // Uses a row layout different from the plain dish rows, and inflates it anew on each call.
        convertView = inflater.inflate(R.layout.custom_quick_dish_basic_info_view_item_price,
                parent, false);
        initViews(convertView, (PriceDish) getItem(position));
        return convertView;
    }

    /**
     * Filters the full list by dish name, ignoring case and keeping order. A dish with two prices
     * matches twice, once per entry.
     */
    public void searchByItemName(String name) {
        List<PriceDish> filteredList = new ArrayList<>();
        for (PriceDish item : allPriceDishList) {
            if (item.getDish().getName().toLowerCase().contains(name.toLowerCase())) {
                filteredList.add(item);
            }
        }
        // Shows the number of matches as a short toast. For example, two matches show "2", and no
        // match shows "0" with an empty list.
        Toast.makeText(activity, String.valueOf(filteredList.size()), Toast.LENGTH_SHORT).show();
        // Only the shown list changes here. allPriceDishList keeps the base for the next search.
        this.priceDishList = filteredList;
        notifyDataSetChanged();

    }

    /**
     * Both lists point to the new data, so later searches filter this data instead of the old
     * list.
     */
    public void updateData(List<PriceDish> priceDishList) {
        this.priceDishList = priceDishList;
        this.allPriceDishList = priceDishList;
        notifyDataSetChanged();
    }


    private void initViews(View convertView, final PriceDish priceDish) {
        TextView tv_cat = convertView.findViewById(R.id.textShowPiceName);
        TextView tv_price = convertView.findViewById(R.id.textShowPiceValue);
        final CheckBox checkBox = convertView.findViewById(R.id.cb_check_item);

        LinearLayout layout_price = convertView.findViewById(R.id.layout_price);
        layout_price.setVisibility(View.VISIBLE);
        checkBox.setVisibility(View.VISIBLE);

        // getPricePos picks which of the dish's prices this entry is. The same position gives both
        // the price name id and the value.
        long priceNameId = priceDish.getPrice(priceDish.getPricePos()).getNameId();

        String priceDes = dishManager.pricesName.getPrintableName(priceNameId);
        String price = dishManager.formatPrice(priceDish.getPrice(priceDish.getPricePos()).getValue(), false);

        tv_cat.setText(priceDes);
        tv_price.setText(price);

        dishManager.getUI().displayDishBasic(priceDish.getDish(), convertView, false, -1, false);


        // currentOption has the form "<dishId>+<pricePos>"
        if (!TextUtils.isEmpty(currentOption)) {
            // "42+1" gives id "42" and position 1. A value without "+" has no data[1] and throws,
            // and text after "+" that is not an integer makes parseInt throw.
            String[] data = currentOption.split("\\+");
            String id = data[0];
            int pos = Integer.parseInt(data[1]);

            //select if needed
            if (id.compareTo(String.valueOf(priceDish.getDish().getId())) == 0) {
                // The dish id and the price position must both match, because one dish can appear
                // in several rows with different prices.
                if (pos == priceDish.getPricePos()) {
                    selected = checkBox;
                    selected.setTag(priceDish);
                    selected.setChecked(true);
                }
            }
        }


        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecks and untags the previous box so its tag no longer counts as the choice.
                if (selected != null) {
                    selected.setChecked(false);
                    selected.setTag(null);
                }
                checkBox.setChecked(true);
                selected = checkBox;
                selected.setTag(priceDish);
                // Builds the same key that binding parses. Dish 42 at price position 1 gives
                // "42+1", so the row is checked again when rebound.
                currentOption = String.valueOf(priceDish.getDish().getId()) + "+"+String.valueOf(priceDish.getPricePos());
            }
        });

    }

    /**
     * Returns null if no row is chosen or if the chosen box's tag is not a PriceDish.
     */
    public PriceDish getSelectedItemPrice() {
        if(selected == null){
            return null;
        }

        if(selected.getTag() instanceof PriceDish){
            return (PriceDish) selected.getTag();
        }

        return null;
    }
}
