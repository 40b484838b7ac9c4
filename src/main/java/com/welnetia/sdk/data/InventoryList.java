/*
 * Sorts a caller's item list in place and groups it by category in first-seen order. The groups
 * are exposed as one flat sequence for a list view, where each named category contributes a header
 * row holding the category string, followed by its items. An optional group with an empty key
 * collects items whose id matches a Usage; it has no header row. While the last search has hits,
 * the size and position lookups read the search results instead of the groups.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InventoryList {

    /**
     * The empty key is why this group gets no header in getInventoryCategorySize and getItem.
     */
    final String CATEGORY_USAGE = "";
    final String CATEGORY_UNKNOWN = "No Category";

    List<Inventory> lInventory;
    LinkedHashMap<String, List<Inventory>> lCategory ;
    /**
     * Filled by search; getInventoryCategorySize and getItem read it instead of lCategory only
     * while it is non-empty.
     */
    List<Inventory> lSearch = new ArrayList<Inventory>();

    /**
     * The caller's list itself is reordered; with sort code 1, items without a summary arrive
     * ordered by category then name, so each category's items are listed alphabetically.
     */
    public InventoryList(List<Inventory> lInventory) {
        this.lInventory = lInventory;
        Collections.sort(lInventory, new InventoryComparator(1));
        this.lCategory = new LinkedHashMap<String, List<Inventory>>();

        List<Inventory> lInvInCat = null;
        for (Inventory it: this.lInventory) {
            String cat;
            if(!TextUtils.isEmpty(it.getCategory())) {
                cat = it.getCategory();
            }
            else {
                cat = CATEGORY_UNKNOWN;
            }
            lInvInCat = lCategory.get(cat);
            if(lInvInCat == null) {
                lInvInCat = new ArrayList<Inventory>();
                lCategory.put(cat, lInvInCat);
            }
            lInvInCat.add(it);
        }
    }

    /**
     * The usage group is inserted before any category, so it comes first in the flat view; it is
     * created only when lUsage is non-empty.
     */
    public InventoryList(List<Inventory> lInventory, List<Usage> lUsage) {
        this.lInventory = lInventory;
        Collections.sort(lInventory, new InventoryComparator(1));
        this.lCategory = new LinkedHashMap<String, List<Inventory>>();

        if((lUsage != null) && !lUsage.isEmpty()) {
            List<Inventory> lInvUsage = new ArrayList<Inventory>();
            lCategory.put(CATEGORY_USAGE, lInvUsage);
        }

        List<Inventory> lInvInCat = null;
        for (Inventory it: this.lInventory) {
            String cat;
            if(!TextUtils.isEmpty(it.getCategory())) {
                cat = it.getCategory();
            }
            else {
                cat = CATEGORY_UNKNOWN;
            }
            lInvInCat = lCategory.get(cat);
            if(lInvInCat == null) {
                lInvInCat = new ArrayList<Inventory>();
                lCategory.put(cat, lInvInCat);
            }
            lInvInCat.add(it);
            addUsageCategory(lUsage, it);
        }
    }

    /**
     * Case-insensitive substring match over name, category, supplier and description joined with
     * spaces; it returns the hit count, and an empty keyword or no hits empties lSearch, which
     * brings back the full grouped view.
     */
    public int search(String keyword) {
        lSearch.clear();
        if(!TextUtils.isEmpty(keyword)) {
            keyword = keyword.toLowerCase();
            for(Inventory it : lInventory) {
                String nm = it.getName() + " " + it.getCategory() + " "
                        + it.getSupplier() + " " + it.getDescription();
                nm = ("" + nm).toLowerCase();
                if(nm.contains(keyword)) {
                    lSearch.add(it);
                }
            }
        }
        return lSearch.size();
    }

    /**
     * A matching item stays in its own category as well, and its tag is overwritten with the first
     * Usage sharing its id.
     */
    void addUsageCategory(List<Usage> lUsage, Inventory it) {
        if(null == lUsage) {
            return ;
        }
        for(Usage usage : lUsage) {
            if(it.getId() == usage.getId()) {
                lCategory.get(CATEGORY_USAGE).add(it);
                it.setTag(usage);
                //Not expecting duplicate
                return ;
            }
        }
    }
    /**
     * A null category selects the usage group and an empty one maps to No Category, the same
     * mapping as listInventory.
     */
    public int getInventorySize(String category) {
        if(null == category) {
            return lCategory.get(CATEGORY_USAGE).size();
        }
        if(TextUtils.isEmpty(category)) {
            category = CATEGORY_UNKNOWN;
        }
        return lCategory.get(category).size();
    }
    public List<Inventory> listInventory() {
        return lInventory;
    }
    /**
     * An unknown category returns null from the map lookup.
     */
    public List<Inventory> listInventory(String category) {
        if(null == category) {
            return lCategory.get(CATEGORY_USAGE);
        }
        if(TextUtils.isEmpty(category)) {
            category = CATEGORY_UNKNOWN;
        }
        return lCategory.get(category);
    }
    /**
     * Counts one header per non-empty key plus every item; for example a usage group of 2, Dairy
     * with 3 and No Category with 1 gives 2 + 4 + 2 = 8.
     */
    public int getInventoryCategorySize() {
        if(!lSearch.isEmpty()) {
            return lSearch.size();
        }
        else {
            int count = 0;
            for (Map.Entry<String, List<Inventory>> entry : lCategory.entrySet()) {
                String key = entry.getKey();
                List<Inventory> value = entry.getValue();
                if(!TextUtils.isEmpty(key)) {
                    count++;
                }
                count += value.size();
            }
            return count;
        }
    }

    /**
     * Walks the groups in map order, subtracting one for each header and then the group's size;
     * with the groups above, positions 0 and 1 are usage items, 2 is "Dairy", 3 to 5 its items, 6
     * "No Category", 7 its item, and 8 returns null.
     */
    public Object getItem(int position) {
        if(!lSearch.isEmpty()) {
            return lSearch.get(position);
        }
        for(Map.Entry<String, List<Inventory>> entry : lCategory.entrySet()) {
            String key = entry.getKey();
            if(!TextUtils.isEmpty(key)) {
                if(position == 0) {
                    return key;
                }
                else {
                    position--;
                }
            }
            List<Inventory> value = entry.getValue();
            if(position < value.size()) {
                return value.get(position);
            }
            position -= value.size();
        }
        return null;
    }
}
