/*
 * Edits the promotion formulas of one CategoryMaster, loading them from the master when
 * constructed and keeping every change in memory. Only save, which writes all formula strings
 * joined together, and clear, which writes an empty string, send anything back to the master.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;

import java.util.LinkedList;

/**
 * This class is for Edit Promotion for CategoryMaster.
 * 1) Create
 * 2) Use before saving
 */
public class Promotion {
    CategoryMaster categoryMaster;
    LinkedList<PromotionFormula> promotion = null;

    public Promotion(CategoryMaster categoryMaster) {
        this.categoryMaster = categoryMaster;
        if (categoryMaster != null) {
            // Passing this lets each loaded formula point back to the promotion it belongs to; a
            // null result falls back to an empty list.
            promotion = categoryMaster.getPromotionFormula(this);
        }
        if (promotion == null) {
            promotion = new LinkedList<PromotionFormula>();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Formula strings are joined with no separator, and empty ones, which a formula returns
        // when it lacks a name or price lines, are left out.
        for (PromotionFormula pm : promotion) {
            String promo = pm.toString();
            if (!TextUtils.isEmpty(promo)) {
                sb.append(promo);
            }
        }
        return sb.toString();
    }

    /**
     * persist to CategoryMaster
     * @return TRUE if success
     */
    public boolean save() {
        // Needs a non-null categoryMaster, and it returns true in every case that gets this far.
        categoryMaster.savePromotion(toString());
        return true;
    }

    /**
     * Clear and persist to CategoryMaster
     * @return TRUE if success
     */
    public boolean clear() {
        promotion.clear();
        categoryMaster.savePromotion("");
        return true;
    }

    public boolean delete(int index) {
        // Only the upper bound is checked: an index at or beyond the size returns false.
        if (index < promotion.size()) {
            promotion.remove(index);
            return true;
        }
        return false;
    }

    public boolean insert(int index, PromotionFormula pm) {
        // Any index outside the list appends at the end rather than failing.
        if (index >= promotion.size() || index < 0) {
            promotion.add(pm);
        } else {
            promotion.add(index, pm);
        }
        return true;
    }

    public PromotionFormula get(int index) {
        if (index >= promotion.size()) {
            return null;
        }
        return promotion.get(index);
    }

    public int size() {
        return promotion.size();
    }
}
