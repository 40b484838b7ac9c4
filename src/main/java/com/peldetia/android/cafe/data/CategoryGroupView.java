package com.peldetia.android.cafe.data;

import android.content.Context;
import android.text.TextUtils;

import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.DishComparatorByOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One set-meal category as a picker group: its name, the entries listed under it and the
 * quantity rules. Min and max are kept per set and scaled by the number of sets (noGroup), so
 * a category of max 2 in a set ordered 3 times allows 6. A max of 0 means no limit. Subclasses
 * say how an entry maps to its dish.
 */
public abstract class CategoryGroupView<T> {

    private Context context;
    private long categoryId;
    private String categoryName;

    private final List<T> lDish = new ArrayList<T>();

    private int minQtyPerGroup = 0;
    private int maxQtyPerGroup = 0;
    private int noGroup = 1;
    private int curQty = 0;

    public CategoryGroupView(Context context, long categoryId) {
        this.context = context;
        this.categoryId = categoryId;
    }

    /**
     * The dish of an entry, or null when the entry has none; null entries must give null.
     */
    public abstract Dish getDish(T obj);

    public void setCategoryName(String name) {
        this.categoryName = name;
    }

    /**
     * With withLimit the minimum and maximum of the current number of sets are added, for example
     * "Drinks (min 1, max 2)"; a zero limit is left out.
     */
    public String getCategoryName(boolean withLimit) {
        String name = (categoryName == null) ? "" : categoryName;
        if (!withLimit) {
            return name;
        }
        StringBuilder limit = new StringBuilder();
        if (getMinQty() > 0) {
            limit.append("min ").append(getMinQty());
        }
        if (getMaxQty() > 0) {
            if (limit.length() > 0) {
                limit.append(", ");
            }
            limit.append("max ").append(getMaxQty());
        }
        if (limit.length() == 0) {
            return name;
        }
        return TextUtils.isEmpty(name) ? limit.toString() : name + " (" + limit + ")";
    }

    public void setMinMaxQtyPerGroup(int min, int max) {
        this.minQtyPerGroup = min;
        this.maxQtyPerGroup = max;
    }

    /**
     * Number of sets the limits apply to; values below 1 count as one set.
     */
    public void setNoGroup(int noGroup) {
        this.noGroup = noGroup < 1 ? 1 : noGroup;
    }

    public int getMinQty() {
        return minQtyPerGroup * noGroup;
    }

    public int getMaxQty() {
        return maxQtyPerGroup * noGroup;
    }

    public int getCurQty() {
        return curQty;
    }

    public void setCurQty(int curQty) {
        this.curQty = curQty;
    }

    /**
     * Entries are kept as given, null included, so callers skip nulls when listing.
     */
    public void addDish(T obj) {
        lDish.add(obj);
    }

    public List<T> listDish() {
        return lDish;
    }

    /**
     * Orders the entries by their dish's menu order; entries without a dish go last.
     */
    public void sortDish() {
        final DishComparatorByOrder byOrder = new DishComparatorByOrder();
        Collections.sort(lDish, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                Dish d1 = getDish(o1);
                Dish d2 = getDish(o2);
                if (d1 == null || d2 == null) {
                    return (d1 == null ? 1 : 0) - (d2 == null ? 1 : 0);
                }
                return byOrder.compare(d1, d2);
            }
        });
    }
}
