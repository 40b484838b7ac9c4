/*
 * Feeds a quick-search list with one text row per priced dish. Each row shows an optional
 * bracketed category, the cashier form of the dish name, a line break, and the formatted price,
 * which is prefixed with the price's printable name when one exists. The adapter keeps the list
 * reference the caller passes in, so updateData clears and refills that same list object rather
 * than replacing it.
 */
package com.peldetia.android.cafe.v1.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.manager.UIManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.PriceDish;

import java.util.ArrayList;
import java.util.List;

public class BrowseQuickSearchKeyWordAdapter extends BaseAdapter {
    private Context context;
    private DishManager manager;

    private List<PriceDish> priceDishList;

    public BrowseQuickSearchKeyWordAdapter(Context context, DishManager manager, List<PriceDish> priceDishList){
        this.context = context;
        this.manager = manager;
        this.priceDishList = priceDishList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView are not reached for it.
        return priceDishList != null ? priceDishList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return priceDishList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_browse_quick_search_keyword, parent, false);

        PriceDish priceDish = priceDishList.get(position);
        String namePrefix = "";
        // For example, a category named "Drinks " becomes the prefix "[Drinks] ", with the name
        // trimmed inside the brackets.
        if (priceDish.getCategoryMaster() != null) {
            namePrefix = priceDish.getCategoryMaster().getName(false);
            if (!TextUtils.isEmpty(namePrefix)) {
                namePrefix = "[" + namePrefix.trim() + "] ";
            }
        }

        String nameSuffix3 = "";
        // The price is formatted before the name lookup so it is still shown if that lookup
        // throws.
        String price = manager.formatPriceSpecial(priceDish.getIndicatedPrice().getValue(), true);
        try{
            nameSuffix3 = manager.pricesName.getPrintableName(priceDish.getIndicatedPrice().getNameId());
            if (!TextUtils.isEmpty(nameSuffix3)) {
                // For example, a printable name "Large" yields "Large (" + price + ")".
                price = nameSuffix3 + " (" + price + ")";
            }
        }catch (Exception e) {
            //price name is optional, show the price alone
        }
        String desc = namePrefix + UIManager.getCashierDishName(priceDish.getDish().getName()) + "\n" + price;

        TextView name = view.findViewById(R.id.text2);
        name.setText(desc);

        return view;
    }

    /**
     * A non-null argument replaces the contents and notifies the view. A null argument empties an
     * existing list and notifies, or does nothing when there is no list.
     */
    public void updateData( List<PriceDish> _priceDishList ) {
        if( _priceDishList != null ) {
            // The list is created here if the adapter was built with a null list.
            if (priceDishList == null) {
                priceDishList = new ArrayList<>();
            }
            priceDishList.clear();
            priceDishList.addAll(_priceDishList);
            notifyDataSetChanged();
        } else {
            if(priceDishList != null ) {
                priceDishList.clear();
                notifyDataSetChanged();
            }
        }
    }
}
