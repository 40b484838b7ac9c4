/*
 * Builds, once in the constructor, a list that keeps only the first PriceDish for each distinct
 * dish id among the CategoryPriceDish's prices, in their original order. For example, entries with
 * dish ids 5, 7, 5 reduce to the first two. getFilterPriceDishList returns that same list object,
 * not a copy. isSameDishId serves as the duplicate test during filtering.
 * getTotalListItemPricesCount separately counts a category master's UsageDish items for one dish
 * id.
 */
package com.peldetia.android.cafe.adapter.mergeGroupPricesItems;

import android.content.Context;

import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.UsageDish;

import java.util.ArrayList;
import java.util.List;

public class GroupItemPriceMerge {

    List<PriceDish> tempPriceDishForGrouping = new ArrayList<>();
    Context context;
    CategoryPriceDish categoryPriceDish;

    public GroupItemPriceMerge(Context context, CategoryPriceDish categoryPriceDish) {
        this.context = context;
        this.categoryPriceDish = categoryPriceDish;
        configure();
    }

    private void configure() {
        tempPriceDishForGrouping.clear();
        //--> Filter Merge PriceDish items<--//
        for (int i = 0; i != categoryPriceDish.getPrices().size(); i++) {
            PriceDish pd = categoryPriceDish.getPrices().get(i);
            // The size check only skips the lookup for the first entry; on an empty list
            // isSameDishId would return null anyway, so both branches add.
            if (tempPriceDishForGrouping.size() >= 1) {
                if (isSameDishId(tempPriceDishForGrouping, pd.getDish().getId()) == null) {
                    tempPriceDishForGrouping.add(pd);
                }
            } else {
                tempPriceDishForGrouping.add(pd);
            }
        }
    }

    public List<PriceDish> getFilterPriceDishList() {
        return tempPriceDishForGrouping;
    }

    /**
     * Linear count of the master's UsageDish items whose dish id equals dishId; returns 0 when
     * none match and does not use the filtered list.
     */
    public int getTotalListItemPricesCount( CategoryMaster currentCategoryMast, long dishId) {
        int count = 0;
        for (int i = 0; i < currentCategoryMast.getlItem().size(); i++) {
            UsageDish ud = currentCategoryMast.getlItem().get(i);
            if (dishId == ud.getDishId()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first entry whose dish id equals dishIdCompare, or null if there is none;
     * configure relies on the null result to mean the id is new.
     */
    public PriceDish isSameDishId(List<PriceDish> pd, long dishIdCompare) {
        for (PriceDish list : pd) {
            if (list.getDish().getId() == dishIdCompare) {
                return list;
            }
        }
        return null;
    }

}
