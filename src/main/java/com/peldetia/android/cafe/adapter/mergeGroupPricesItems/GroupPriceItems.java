/*
 * Holds the values behind one grouped price row: a PriceDish, the category master list, the
 * selected master index, the current category index and a CategoryPriceDish. It filters that
 * CategoryPriceDish's prices down to one dish, either by id or by exact dish name. Both filters
 * clear and refill the same priceDishList field and return it, so a list obtained earlier changes
 * on the next call. The remaining fields are only stored and exposed through accessors.
 */
package com.peldetia.android.cafe.adapter.mergeGroupPricesItems;

import android.util.Log;

import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.PriceDish;

import java.util.ArrayList;
import java.util.List;

public class GroupPriceItems {
    PriceDish priceDish;
    List<CategoryMaster> categoryMasterList;
    int selectedMasterCategory, currentCatIndex;
    CategoryPriceDish categoryPriceDish = null;
    /**
     * Shared result buffer for both lookup methods; callers that need to keep a result across
     * calls must copy it.
     */
    List<PriceDish> priceDishList = new ArrayList<>();

    public GroupPriceItems(PriceDish priceDish, List<CategoryMaster> categoryMasterList, int selectedMasterCategory,
                           int currentCatIndex, CategoryPriceDish categoryPriceDish) {

        this.priceDish = priceDish;
        this.categoryMasterList = categoryMasterList;
        this.selectedMasterCategory = selectedMasterCategory;
        this.currentCatIndex = currentCatIndex;
        this.categoryPriceDish = categoryPriceDish;

    }

    /**
     * Keeps every price entry whose dish id equals dishId, in source order; the list is empty when
     * nothing matches. categoryPriceDish must be non-null, since its prices are read directly.
     */
    public List<PriceDish> getPriceDishListByDishId(long dishId) {
        priceDishList.clear();
        //--> Get items price by dish id<--//
        for (PriceDish pds : categoryPriceDish.getPrices()) {
            if (pds.getDish().getId() == dishId) {
                priceDishList.add(pds);
            }
        }
        return priceDishList;
    }

    /**
     * Matches on the dish name with exact, case-sensitive equality rather than on the id. The
     * printable price name looked up through the DishManager singleton is only logged and does not
     * affect which entries are kept.
     */
    public List<PriceDish> getPriceDishListByDishIdV1(String dishName) {
        priceDishList.clear();
        //--> Get items price by dish name<--//
        for (int i = 0; i < categoryPriceDish.getPrices().size(); i++) {
            PriceDish pds = categoryPriceDish.getPrices().get(i);
            String price_name = DishManager.getInstance().pricesName.getPrintableName(pds.getIndicatedPrice().getNameId());
            Log.d("===price name ", price_name);
            if (pds.getDish().getName().compareTo(dishName) == 0) {
                Log.d("===price name CVV$$", price_name);
                priceDishList.add(pds);
            }
        }
        return priceDishList;
    }

    public CategoryPriceDish getCategoryPriceDish() {
        return categoryPriceDish;
    }

    /**
     * Replacing the source affects only later lookups; a list already returned keeps its contents
     * until the next lookup clears it.
     */
    public void setCategoryPriceDish(CategoryPriceDish categoryPriceDish) {
        this.categoryPriceDish = categoryPriceDish;
    }

    public List<CategoryMaster> getCategoryMasterList() {
        return categoryMasterList;
    }

    public void setCategoryMasterList(List<CategoryMaster> categoryMasterList) {
        this.categoryMasterList = categoryMasterList;
    }

    public int getSelectedMasterCategory() {
        return selectedMasterCategory;
    }

    public void setSelectedMasterCategory(int selectedMasterCategory) {
        this.selectedMasterCategory = selectedMasterCategory;
    }

    public int getCurrentCatIndex() {
        return currentCatIndex;
    }

    public void setCurrentCatIndex(int currentCatIndex) {
        this.currentCatIndex = currentCatIndex;
    }

    public PriceDish getPriceDish() {
        return priceDish;
    }

    public void setPriceDish(PriceDish priceDish) {
        this.priceDish = priceDish;
    }
}
