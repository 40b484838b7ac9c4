/*
 * Wraps one dish usage chosen inside a set meal, adding its own quantity, comment and sort
 * position. The constructor resolves the dish through the supplied DishManager once and keeps it.
 * The unique ID hashes dish id, price and price-name id, so two items with the same dish at the
 * same price and price name share an ID whatever their quantity or comment.
 */
package com.peldetia.android.cafe.data;

import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.UsageDish;
import com.welnetia.sdk.storage.name.PricesName;

public class SetMealItem {

    int sortNo = 0;

    UsageDish usageDish;

    DishManager manager;

    int qty;

    String comment;

    Dish dish;

    public SetMealItem(DishManager manager, UsageDish usageDish, int qty) {
        this.manager = manager;
        this.qty = qty;
        this.usageDish = usageDish;
        // Resolved once here; later changes in the manager are not reflected by getDish.
        dish = manager.getDish(usageDish.getId());
    }

    /**
     * @return hash of dish id + price + price name id
     */
    public long getUniqueID() {
        // For dish 12, price 3.5 and price-name 0 the hashed text is "12:3.5:0".
        return longHash(Long.toString(usageDish.getDishId()) + ":" + Double.toString(usageDish.getPrice()) + ":" + Long.toString(usageDish.getPriceNameId()));
    }

    /**
     * Polynomial hash seeded with a large constant, multiplying by 31 per character with silent
     * long overflow; for "a" the result is 98764321261 * 31 + 97 = 3061693959188.
     */
    public static long longHash(String string) {
        long h = 98764321261L;
        int l = string.length();
        char[] chars = string.toCharArray();

        for (int i = 0; i < l; i++) {
            h = 31 * h + chars[i];
        }
        return h;
    }


    public Double getPrice() {
        return usageDish.getPrice();
    }

    public long getPriceNameId() {
        return usageDish.getPriceNameId();
    }

    public String getPriceName(PricesName pricesName) {
        String res = "";
        // Returns an empty string, never null, when there is no lookup table, the price-name id is
        // 0 or less, or the printable name is empty.
        if (pricesName != null && usageDish.getPriceNameId() > 0) {
            res = pricesName.getPrintableName(usageDish.getPriceNameId());
            if (TextUtils.isEmpty(res)) {
                res = "";
            }

        }
        return res;
    }


    public String getPriceNameWithPrice(DishManager dm) {
        String res = "";
        if (dm != null && usageDish.getPriceNameId() > 0) {
            res = dm.pricesName.getPrintableName(usageDish.getPriceNameId());

        }
        // res can only be non-empty when dm was non-null, so dm is dereferenced here only in that
        // case; output looks like "Large (price)".
        if (!TextUtils.isEmpty(res)) {
            res = String.format("%s (%s)", res, dm.formatPrice(getPrice(), false));
        } else if (dm != null) {
            res = String.format("%s", res, dm.formatPrice(getPrice(), false));
        }
        return res;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }


    public Dish getDish() {
        return dish;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public UsageDish getUsageDish() {
        return usageDish;
    }

    public boolean isEnable() {
        // True when the usage quantity is below 1, including zero and negative values.
        return !(usageDish.getQty() >= 1);
    }

    public void setSortNo(int sortNo) {
        // Only the first non-zero value sticks; later calls are ignored, while a call with 0
        // leaves the slot open.
        if (this.sortNo == 0)
            this.sortNo = sortNo;
    }

    public int getSortNo() {
        return sortNo;
    }
}
