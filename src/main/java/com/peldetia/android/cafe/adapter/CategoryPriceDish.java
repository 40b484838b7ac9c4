/*
 * Groups the dish prices shown for one category: lPrice holds one entry per accepted
 * dish-and-price pair, and lDish holds per-dish entries that only some constructors fill. Each
 * constructor builds the two lists from a different source: a copy of another instance, a plain
 * list, a category group of dish ids, usage promotions, or a top-five dish list. Most paths drop
 * prices that the category rejects through isValidPrice, which reads the category field, so that
 * field is set before any filtering. Some paths also attach a CategoryMaster to each kept entry.
 * The getters read the lists afterwards, and getDishCount falls back to the price count when lDish
 * is empty.
 */
package com.peldetia.android.cafe.adapter;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.CategoryGroup;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.UsageDish;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CategoryPriceDish {

    /**
     * Filters prices in isValidPrice; the top-five constructor leaves it null, so every price
     * passes there.
     */
    public Category category;
    public List<PriceDish> lPrice;
    /**
     * Per-dish entries; when this is empty, getDishCount reports the lPrice size instead.
     */
    public List<PriceDish> lDish;

    /**
     * Each source entry is rebuilt from its dish and price position rather than reused, so the
     * master can be set on the new entry. Entries whose indicated price the category rejects are
     * dropped; null or empty source lists leave the new list empty.
     */
    public CategoryPriceDish(CategoryPriceDish categoryPrices, CategoryMaster master) {
        category = categoryPrices.getCategory();
        lDish = new ArrayList<PriceDish>();
        lPrice = new ArrayList<PriceDish>();

        if (categoryPrices.lDish != null && !categoryPrices.lDish.isEmpty()) {
            for (PriceDish item : categoryPrices.lDish) {
                PriceDish p = new PriceDish(item.getDish(), item.getPricePos());
                if (isValidPrice(p.getIndicatedPrice())) {
                    p.setCategoryMaster(master, category);
                    lDish.add(p);
                }
            }
        }

        if (categoryPrices.lPrice != null && !categoryPrices.lPrice.isEmpty()) {
            for (PriceDish item : categoryPrices.lPrice) {
                PriceDish p = new PriceDish(item.getDish(), item.getPricePos());
                if (isValidPrice(p.getIndicatedPrice())) {
                    p.setCategoryMaster(master, category);
                    lPrice.add(p);
                }
            }
        }
    }

    /**
     * Keeps every non-null entry as given, with no price filter and no master; lDish stays empty.
     */
    public CategoryPriceDish(DishManager manager, Category category,
                             List<PriceDish> listDish) {
        this.category = category;
        lDish = new ArrayList<PriceDish>();
        lPrice = new ArrayList<PriceDish>();

        for (PriceDish PriceDish : listDish) {
            if (PriceDish == null)
                continue;
            lPrice.add(PriceDish);
        }
    }

    /**
     * Builds lPrice from a dish list, skipping null entries and entries without a Dish. With
     * isSmsDish set, only dishes whose getSmsDishIdPref() is at least -1 are kept. A non-null
     * listId limits multi-price dishes to price names it contains.
     */
    public CategoryPriceDish(DishManager manager, Category category, List<PriceDish> listDish,
                             boolean isSmsDish, HashSet<Long> listId) {
        this.category = category;
        lDish = new ArrayList<PriceDish>();
        lPrice = new ArrayList<PriceDish>();
        int count = 0;
        for (PriceDish dish : listDish) {
            if (dish == null)
                continue;
            Dish d = dish.getDish();
            if (d == null)
                continue;
            PriceDish priceDish = new PriceDish(d, -1);

            // In Gion mode, a first dish whose first price value is 0 is not listed; only its
            // first picture is copied onto the category.
            if (manager.isGion() && count == 0
                    && priceDish.getPrice(0).getValue().doubleValue() == 0) {
                // a free first dish only supplies the category picture
                category.setPicture(d.getPicture(0));
            } else if (!isSmsDish || d.getSmsDishIdPref() >= -1) {
                if (priceDish.getPriceList() == null) { // if a dish has 1 and only price
                    PriceDish p = new PriceDish(d, 0);
                    if (isValidPrice(p.getIndicatedPrice()))
                        lPrice.add(p);
                } else if ((listId == null || listId.contains(dish.getIndicatedPrice().getNameId()))
                        && isValidPrice(dish.getIndicatedPrice())) {
                    // The incoming entry itself is added here, not a copy, so it keeps whatever
                    // price position and master it already had.
                    lPrice.add(dish);
                }
            }
            // Advances for every dish that reaches this point, including one that only supplied
            // the picture or was dropped by the SMS rule, so only the first usable dish can hit
            // the Gion case.
            count++;
        }
    }

    /**
     * Returns the first price of item whose name id equals the usage's price name id and which the
     * given category accepts; that price is appended to lPrice as a non-group price. Returns null
     * for a null dish, a dish id other than the usage's, or no accepted match.
     */
    private PriceDish addItem(Dish item, Category category, CategoryMaster master, UsageDish up) {
        if (item != null && item.getId() == up.getDishId()) {
            List<Price> listPrice = item.getListPrices();
            long pricePromotionId = up.getPriceNameId();
            for (int i = 0; i < listPrice.size(); i++) {
                if (listPrice.get(i).getNameId() != pricePromotionId)
                    continue;
                PriceDish pd = new PriceDish(item, i);
                if (!category.isValidPriceId(pd.getIndicatedPrice()))
                    continue;
                pd.setGroupPrice(false);
                pd.setCategoryMaster(master, category);
                lPrice.add(pd);
                return pd;
            }
        }
        return null;
    }

    /**
     * Keeps only the source prices that a promotion usage names for this category. A null category
     * skips every usage, so the lists stay empty.
     */
    public CategoryPriceDish(DishManager manager, CategoryPriceDish categoryPrices, CategoryMaster master, List<UsageDish> ups) {
        category = categoryPrices.getCategory();
        List<PriceDish> photoPrices = categoryPrices.getPrices();

        lDish = new ArrayList<PriceDish>();
        lPrice = new ArrayList<PriceDish>();

        for (UsageDish up : ups) {
            if (category == null || !up.isPromotionCategory(category.getId()))
                continue;
            for (int i = 0; i < photoPrices.size(); i++) {
                Dish dish = photoPrices.get(i).getDish();
                Price price = photoPrices.get(i).getIndicatedPrice();
                if (price == null)
                    continue;
                // An entry must match the usage on both dish id and price name id before it is
                // added.
                if (dish.getId() != up.getDishId())
                    continue;
                if (price.getNameId() != up.getPriceNameId())
                    continue;
                if (!isValidPrice(price))
                    continue;
                // addItem searches the dish's whole price list again by name id, so the added
                // entry's position comes from the dish, not from the source entry.
                addItem(dish, categoryPrices.getCategory(), master, up);
            }
        }
    }

    public CategoryPriceDish(DishManager manager, CategoryGroup categoryGroup, CategoryMaster master, List<UsageDish> ups) {
        category = categoryGroup.getCategory();
        List<Long> dishes = categoryGroup.getDishes();

        lDish = new ArrayList<PriceDish>();
        lPrice = new ArrayList<PriceDish>();

        for (UsageDish up : ups) {

            // Usages that return no category for this group's category id are skipped.
            Category c = up.getCategory(category.getId());
            if (c == null) {
                continue;
            }

            for (int i = 0; i < dishes.size(); i++) {
                Dish dish = manager.getDish(dishes.get(i));
                // Every dish of the group is offered, but addItem adds nothing for null dishes or
                // ids other than the usage's dish id.
                addItem(dish, categoryGroup.getCategory(), master, up);
            }
        }
    }

    /**
     * With no category, every price counts as valid.
     */
    boolean isValidPrice(Price price) {
        if (category != null) {
            return category.isValidPriceId(price);
        }
        return true;
    }

    /**
     * Builds the lists from a group's dish ids looked up through the manager; ids with no dish are
     * skipped. Each surviving price becomes its own entry carrying the master.
     */
    public CategoryPriceDish(DishManager manager, CategoryGroup categoryGroup, CategoryMaster master, boolean isSmsDish, HashSet<Long> listId) {
        category = categoryGroup.getCategory();
        List<Long> dishes = categoryGroup.getDishes();
        lDish = new ArrayList<PriceDish>();
        lPrice = new ArrayList<PriceDish>();
        int count = 0;
        for (Long i : dishes) {
            Dish d = manager.getDish(i);
            if (d == null)
                continue;

            PriceDish priceDish = new PriceDish(d, -1);

            if (manager.isGion() && count == 0
                    && priceDish.getPrice(0).getValue().doubleValue() == 0) {
                // a free first dish only supplies the category picture
                category.setPicture(d.getPicture(0));
            } else if (!isSmsDish || d.getSmsDishIdPref() >= -1) {
                // For SMS lists, the dish is recorded before price filtering, so it appears in
                // lDish even if none of its prices survive.
                if (isSmsDish)
                    lDish.add(priceDish);

                List<Price> pList = priceDish.getPriceList();
                if (pList == null) {
                    PriceDish p = new PriceDish(d, 0);
                    if (isValidPrice(p.getIndicatedPrice())) {
                        p.setCategoryMaster(master, categoryGroup.getCategory());
                        lPrice.add(p);
                    }
                } else {
                    int size = pList.size();
                    // One entry per price index: a dish with three prices and a listId holding
                    // only the name id of price 1 yields just PriceDish(d, 1).
                    for (int j = 0; j < size; j++) {
                        PriceDish dish = new PriceDish(d, j);
                        if (listId != null && !listId.contains(dish.getIndicatedPrice().getNameId())) {
                            continue;
                        }
                        if (!isValidPrice(dish.getIndicatedPrice())) {
                            continue;
                        }
                        // Prices picked through listId are marked as non-group prices.
                        if (listId != null) {
                            dish.setGroupPrice(false);
                        }

                        dish.setCategoryMaster(master, categoryGroup.getCategory());
                        lPrice.add(dish);
                    }
                }
            }
            count++;
        }
    }


    /**
     * With category null, isValidPrice accepts everything, so every price of each non-null dish is
     * listed.
     */
    public CategoryPriceDish(DishManager manager, List<Dish> topFive) {
        category = null;
        lDish = new ArrayList<PriceDish>();
        lPrice = new ArrayList<PriceDish>();
        for (Dish d : topFive) {
            if (d == null)
                continue;

            PriceDish priceDish = new PriceDish(d, -1);

            int count = 0;
            List<Price> pList = priceDish.getPriceList();
            if (pList == null) {
                PriceDish p = new PriceDish(d, 0);
                if (isValidPrice(p.getIndicatedPrice())) {
                    lPrice.add(p);
                    count++;
                }
            } else {
                int size = pList.size();
                for (int i = 0; i < size; i++) {
                    PriceDish dish = new PriceDish(d, i);
                    if (!isValidPrice(dish.getIndicatedPrice())) {
                        continue;
                    }
                    lPrice.add(dish);
                    count++;
                }
            }
            // A dish enters lDish only when at least one of its prices was added; an empty price
            // list adds neither.
            if (count > 0) {
                lDish.add(priceDish);
            }
        }
    }

    public Category getCategory() {
        return category;
    }

    public int getPriceCount() {
        if (lPrice == null)
            return 0;
        return lPrice.size();
    }

    public List<PriceDish> getPrices() {
        return lPrice;
    }

    /**
     * With lDish empty and 4 prices, this returns 4.
     */
    public int getDishCount() {
        if (lDish == null || lDish.isEmpty())
            return getPriceCount();
        return lDish.size();
    }

    public List<PriceDish> getDishes() {
        return lDish;
    }

}
