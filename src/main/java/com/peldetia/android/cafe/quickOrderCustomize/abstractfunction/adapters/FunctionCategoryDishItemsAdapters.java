/*
 * Lists the active priced dishes for one category id, for display only. The data comes once from
 * CustomizeDataSource.getListActiveCategoryPriceDish. The list mixes String elements, drawn as
 * section headers, with PriceDish elements, drawn as dish rows showing a price name and a
 * formatted price. getView picks the layout from each element's runtime type. The row check box is
 * hidden, so this adapter tracks no selection.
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
import com.peldetia.android.cafe.quickOrderCustomize.datasource.CustomizeDataSource;
import com.facebook.FacebookSdk;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.PriceDish;

import java.util.List;

public class FunctionCategoryDishItemsAdapters extends BaseAdapter {
    Activity activity;
    CustomizeDataSource customizeDataSource;
    DishManager dishManager;
    /**
     * Mixed list of header strings and PriceDish entries. It is filled in the constructor, and no
     * method here replaces it.
     */
    List<Object> objectList;

    public FunctionCategoryDishItemsAdapters(Activity activity, CustomizeDataSource customizeDataSource, int catId, DishManager dishManager) {
        this.activity = activity;
        this.customizeDataSource = customizeDataSource;
        this.dishManager = dishManager;
        // Data is fetched once here. Later changes in the data source are not picked up by this
        // adapter.
        objectList = customizeDataSource.getListActiveCategoryPriceDish(catId);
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


        // Strings are tested first. An element that is neither a String nor a PriceDish leaves the
        // passed convertView untouched and returns it, and that view may be null.
        if (getItem(position) instanceof String) {
            String name = (String) getItem(position);
            LayoutInflater inflater = LayoutInflater
                    .from(FacebookSdk.getApplicationContext());

            convertView = inflater.inflate(R.layout.custom_quick_cat_header,
                    parent, false);

            TextView textView = convertView.findViewById(R.id.textViewCategory);
            textView.setText(name);
        } else if (getItem(position) instanceof PriceDish) {

            LayoutInflater inflater = LayoutInflater
                    .from(FacebookSdk.getApplicationContext());

            convertView = inflater.inflate(R.layout.custom_quick_dish_basic_info_view,
                    parent, false);

            initViewsItems(convertView, (PriceDish) getItem(position));
        }
        return convertView;
    }


    /**
     * Fills a dish row with the price name, the price value and the basic dish fields, then tags
     * it with its PriceDish.
     */
    private void initViewsItems(View convertView, final PriceDish priceDish) {
        final CheckBox checkBox = convertView.findViewById(R.id.cb_check_item);
        // Hidden because this list offers no picking.
        checkBox.setVisibility(View.GONE);

        TextView tv_cat = convertView.findViewById(R.id.textShowPiceName);
        TextView tv_price = convertView.findViewById(R.id.textShowPiceValue);
        LinearLayout layout_price = convertView.findViewById(R.id.layout_price);
        layout_price.setVisibility(View.VISIBLE);

        // getPricePos selects which of the dish's prices this entry stands for. The same position
        // supplies both the name id here and the value below.
        long priceNameId = priceDish.getPrice(priceDish.getPricePos()).getNameId();

        // Turns the price name id into display text through dishManager.pricesName.
        String priceDes = dishManager.pricesName.getPrintableName(priceNameId);
        String price = dishManager.formatPrice(priceDish.getPrice(priceDish.getPricePos()).getValue(), false);

        tv_cat.setText(priceDes);
        tv_price.setText(price);

        // Fills the remaining dish fields through the UI helper after the price texts are set,
        // using the same arguments as the other dish rows in these adapters.
        dishManager.getUI().displayDishBasic(priceDish.getDish(), convertView, false, -1, false);

        // Tags the row with its PriceDish.
        convertView.setTag(priceDish);
    }
}
