/*
 * Supplies one row per PriceDish for a grouped-prices list, showing the price name, the price to
 * display and an optional bracketed info line. The displayed price is adjusted by the percentage
 * discount of the selected CategoryMaster: a positive value lowers it and a negative value raises
 * it. getView inflates a row, and initData fills it, also stamping the PriceDish with the selected
 * master and category. initData then tags the row with that PriceDish so it can be read back
 * through getTag.
 */
package com.peldetia.android.cafe.adapter.mergeGroupPricesItems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.UsageDish;
import com.welnetia.sdk.setting.PrefManager;

import java.util.List;

public class QuickDishItemGroupingPricesAdapter extends BaseAdapter {
    Context context;
    List<PriceDish> priceDishList;
    DishManager manager;
    List<CategoryMaster> listCategoryMaster;
   /**
    * Index into listCategoryMaster; a value outside the list yields no master, which means no
    * discount or increase.
    */
   int selectedMasterCategory;
    CategoryPriceDish categoryPriceDish;
    int currentCatIndex;

    public QuickDishItemGroupingPricesAdapter(Context context, List<PriceDish> priceDishList,
                                              DishManager manager, List<CategoryMaster> listCategoryMaster, int selectedMasterCategory,
                                              CategoryPriceDish categoryPriceDish, int currentCatIndex) {

        this.context = context;
        this.priceDishList = priceDishList;
        this.manager = manager;
        this.listCategoryMaster = listCategoryMaster;
        this.selectedMasterCategory = selectedMasterCategory;
        this.categoryPriceDish = categoryPriceDish;
        this.currentCatIndex = currentCatIndex;
    }

    @Override
    public int getCount() {
        return priceDishList.size();
    }

    @Override
    public Object getItem(int i) {
        return priceDishList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // The passed-in recycled view is not reused; each call inflates and fills a fresh row.
        View rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_quick_item_grouping, null);
        initData(i, rowView);
        return rowView;
    }

    private void initData(int i, View view) {
        Object o = getItem(i);
        RelativeLayout layoutDish = (RelativeLayout) view.findViewById(R.id.layoutDish);
        layoutDish.setVisibility(View.VISIBLE);
        //--> initalize categoryPriceItems<--//
        PriceDish pd = (PriceDish) o;
        //--> Find some id value<--//
        TextView tvShowPiceName = (TextView) view.findViewById(R.id.textShowPiceName);
        TextView tvShowPiceValue = (TextView) view.findViewById(R.id.textShowPiceValue);
        TextView tvShowInfo = (TextView) view.findViewById(R.id.textShowInfo);

        //--> View Manipulation<--//
        Price price = pd.getIndicatedPrice();
        tvShowPiceName.setVisibility(View.VISIBLE);
        tvShowPiceValue.setVisibility(View.VISIBLE);

        double regularPrice = price.getValue();

        //--> define CategoryMaster
        pd.setCategoryMaster(getSelectedCategoryMaster(), categoryPriceDish.getCategory());

        //--> Stringbuilder usage<--//
        StringBuilder sbMainInfo = new StringBuilder();
        // Only the first returned usage is checked: a UsageDish adds the set-meal tag, and one
        // whose set type is SET_TYPE_ITEM adds the set-item tag as well.
        List<Usage> usages = price.getUsages(2, false);
        if (usages != null && !usages.isEmpty() && usages.get(0) instanceof UsageDish) {
            UsageDish ud = (UsageDish) usages.get(0);
            sbMainInfo.append("[ Set Meal ]");
            if (ud.getSetType() == UsageDish.SET_TYPE_ITEM) {
                sbMainInfo.append("[ Set Item ]");
            }
        }

        //--> Get price name <--//
        String price_name = manager.pricesName.getPrintableName(price.getNameId());

        tvShowPiceName.setText(price_name);
        //--> Show discounted or increased price<--//
        String regularPriceText = null;
        CategoryMaster cm = getSelectedCategoryMaster();
        double discount = 0;
        // Discount is a percentage; a negative value is shown as an increase of its magnitude,
        // e.g. -10 prints as an increase of 10 percent.
        if (cm != null) {
            discount = cm.getDiscount();
            if (discount > 0) {
                sbMainInfo.append("[ Discount " + manager.formatPercent(discount) + " ]");
            } else if (discount < 0) {
                sbMainInfo.append("[ Increase " + manager.formatPercent(-discount) + " ]");
            }
        }
        // A positive discount is shown only when neither the dish name nor the price name contains
        // "[ND]". Such items fall through to the final branch and show the regular price, although
        // the discount tag was already added. Example: price 20 with discount 25 shows 20 * 75 /
        // 100 = 15.
        if (discount > 0 && !pd.getDish().getName().contains("[ND]") && !price_name.contains("[ND]")) {
            regularPriceText = manager.formatPriceSpecial(regularPrice, true);

            sbMainInfo.append("[ " + regularPriceText + " ]");

            // A discount of exactly 100 shows the configured complimentary label instead of a zero
            // price.
            if (discount == 100.) {
                tvShowPiceValue.setText(PrefManager.getComplimentaryName(context));
            } else {
                String offeredPriceText = manager
                        .formatPriceSpecial(regularPrice * (100. - discount) / 100., true);
                tvShowPiceValue.setText(offeredPriceText);
            }
        } else if (discount < 0) {
            regularPriceText = manager.formatPriceSpecial(regularPrice, true);

            sbMainInfo.append("[ " + regularPriceText + " ]");

            String offeredPriceText = manager
                    .formatPriceSpecial(regularPrice * (100. - discount) / 100., true);
            tvShowPiceValue.setText(offeredPriceText);
        } else {
            regularPriceText = manager.formatPriceSpecial(regularPrice, true);
            tvShowPiceValue.setText(regularPriceText);
        }

        //--> show prints<--//
        if (sbMainInfo.length() > 0) {
            tvShowInfo.setVisibility(View.VISIBLE);
            tvShowInfo.setText(sbMainInfo);
        } else {
            tvShowInfo.setVisibility(View.GONE);
        }
        //--> row tagging...<--//
        view.setTag(pd);

    }


    /**
     * Returns the master at selectedMasterCategory, or null when the list is null or empty or the
     * index is out of range; callers treat null as no price adjustment.
     */
    public CategoryMaster getSelectedCategoryMaster() {
        if (listCategoryMaster != null && listCategoryMaster.size() > 0) {
            if (selectedMasterCategory >= 0 && selectedMasterCategory < listCategoryMaster.size()) {
                return listCategoryMaster.get(selectedMasterCategory);
            }
        }
        return null;
    }
}
