/*
 * Keeps one list of per-category price dishes for the quick-order screen and derives views from
 * it: flat lists per category or per category master, dish and barcode searches, and the list of
 * category names to show. update stores the list and calls updateCategoryMaster, which reloads the
 * enabled category masters and stores in each master's tag the groups it matched. update then
 * rebuilds the barcode map only when the saved menu version has changed.
 * getListActiveCategoryMasterPriceDish and searchByItems read those tags, so they depend on
 * updateCategoryMaster having run, which the constructor makes sure of. categoryGroupList is
 * loaded once, after the first update.
 */
package com.peldetia.android.cafe.quickOrderCustomize.datasource;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV2;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.CategoryGroup;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * manipulates source of menu
 */
public class CustomizeDataSource {

    Activity activity;
    DishManager manager = null;
    boolean showPrice = false;
    int displayType = 0;
    List<CategoryPriceDish> listCategoryPriceDish;
    List<QuickDishItemAdapterV2.Container>listFirsRow;
    List<CategoryGroup> categoryGroupList;
    List<CategoryMaster>listCategoryMaster;
    List<CategoryPriceDish> listActiveCategoryPriceDish;
    int selectedMasterCategory;
    List<String> listCategoryName;
    /**
     * Maps each upper-cased barcode key, and the same key without its first character, to a list
     * of price dishes shared by all of those keys.
     */
    HashMap<String, List<PriceDish>> hBarcodePrice;
    /**
     * Set each time the barcode map is rebuilt: true only when at least one key was stored.
     */
    boolean showBarcode;
    int pictureGridWidth;
    boolean searchPromoOnly;
    int numColumn;
    String priceFilter;
    /**
     * Menu version the barcode map was built for; because it starts at 0, the first update builds
     * the map unless the saved version is also 0.
     */
    int menuVer;


    public CustomizeDataSource(Activity activity,List<CategoryPriceDish> listCategoryPriceDish) {
        searchPromoOnly = false;
        priceFilter = "*";
        menuVer = 0;
        manager = DishManager.getInstance();
        this.activity=activity;
        this.listCategoryPriceDish=listCategoryPriceDish;
        // update runs before categoryGroupList is set, so nothing it calls may read that list.
        update(listCategoryPriceDish);
        categoryGroupList=manager.listCategory();
    }

    /**
     * List of the category's display name followed by its price dishes.
     *
     * @param categoryId
     * @return the list, or null if the category is not found
     */
    public List<Object> getListActiveCategoryPriceDish(int categoryId){


        // Returns on the first group whose category id matches, as the display name followed by
        // that group's prices; a category with three prices gives four entries.
        List<Object>l = new ArrayList<>();
        for(CategoryPriceDish c:listCategoryPriceDish) {
            if(c.getCategory().getId()==categoryId) {
                l.add(c.getCategory().getDisplayName(false));
                for (PriceDish d:c.getPrices())
                {
                    l.add(d);
                }
                return l;
            }
        }
        return null;
    }

    public List<Object> getListActiveCategoryMasterPriceDish(String nameCategoryMaster){
        List<Object>listObject= new ArrayList<>();
        for(CategoryMaster categoryMaster:listCategoryMaster){
            // The name match is exact and case-sensitive; every matching master is appended, and
            // no match gives an empty list rather than null.
            if(categoryMaster.getName(false).compareTo(nameCategoryMaster)==0){
                // The tag holds the groups that updateCategoryMaster assigned to this master.
                List<CategoryPriceDish>l=(List<CategoryPriceDish>)categoryMaster.getTag();
                for(CategoryPriceDish c:l)
                {
                    listObject.add(c.getCategory().getDisplayName(false));

                    for (PriceDish d:c.getPrices())
                    {
                        listObject.add(d);
                    }
                }
            }
        }


        return listObject;
    }

    /**
     * list Dish by dish id
     */
    public List<PriceDish> searchByDishId(int dishId) {
        List<PriceDish> result = new ArrayList<>();

        // Scans every group, so a dish listed in two categories with two prices each gives four
        // entries; an unknown id gives an empty list.
        for (CategoryPriceDish catPrice : listCategoryPriceDish) {
            for (PriceDish pDish : catPrice.lPrice) {
                Log.d("===d",String.valueOf(pDish.getDish().getId()));
                if (pDish.getDish().getId() == dishId) {
                        result.add(pDish);
                }
            }
        }

        return result;
    }

    public List<PriceDish> searchByDishIdPriceIndexId(int dishId,int priceIndexId) {
        List<PriceDish> result = new ArrayList<>();

        for (CategoryPriceDish catPrice : listCategoryPriceDish) {
            for (PriceDish pDish : catPrice.lPrice) {
                if (pDish.getDish().getId() == dishId) {
                    // Stops at the first dish whose id and price position both match and returns
                    // it in a one-element list; with no match the result is null, not an empty
                    // list.
                    if(priceIndexId==pDish.getPricePos()){
                        result.add(pDish);
                        return result;
                    }
                }
            }
        }

        return null;
    }

    public List<PriceDish> searchBarcode(String sBarCode) {
        if(hBarcodePrice!=null) {
            // Keys are stored upper-cased, so a lower-case code finds nothing; null also means the
            // map has not been built.
            return hBarcodePrice.get(sBarCode);
        }
        return null;
    }

    public List<PriceDish> search(int dishId,int priceId) {
        List<PriceDish> result = new ArrayList<>();

        for (CategoryPriceDish catPrice : listCategoryPriceDish) {
            for (PriceDish pDish : catPrice.lPrice) {
                if (pDish.getDish().getId() == dishId) {
                    // Same matching rule as searchByDishIdPriceIndexId: the first hit in a
                    // one-element list, otherwise null.
                    if(priceId==pDish.getPricePos()){
                        result.add(pDish);
                        return result;
                    }
                }
            }
        }

        return null;
    }


    public List<PriceDish> getAllPriceDish(){
        List<PriceDish> result = new ArrayList<>();

        // Flattens in group order and keeps duplicates when a dish appears in several groups.
        for (CategoryPriceDish catPrice : listCategoryPriceDish) {
            for (PriceDish pDish : catPrice.lPrice) {
                result.add(pDish);
            }
        }

        return result;
    }

    public boolean checkIfPromotionExists(String sCategorymasterName) {
        // check promotion exists first
        for (CategoryMaster categoryMaster : this.listCategoryMaster) {
            // Compares names case-insensitively, unlike getListActiveCategoryMasterPriceDish.
            if (categoryMaster.getName(false).toLowerCase().compareTo(sCategorymasterName.toLowerCase()) == 0) {
                return true;
            }
        }

        return false;
    }

    public boolean checkIfExistsCategory(int categoryId){
        // Checks against the category list loaded in the constructor, not against the groups
        // passed to update.
        for(int i=0;i<categoryGroupList.size();i++){
            if(categoryGroupList.get(i).getCategory().getId()==categoryId){
                return true;
            }
        }
        return false;
    }

    public void updateCategoryMaster() {
        // Each call starts with a new name list and a new master list from the manager, and gives
        // every master an empty tag list before matching.
        listCategoryName = new ArrayList<>();
        listCategoryMaster = manager.getCategoryMasterEnable(1);
        if (listCategoryMaster != null && listCategoryMaster.size() > 0) {
            for (CategoryMaster categoryMaster : this.listCategoryMaster) {
                categoryMaster.setTag(new ArrayList<CategoryPriceDish>());
            }
        }

        // assign every category's dishes to the matching category masters
        Iterator<CategoryPriceDish> iter = this.listCategoryPriceDish.iterator();
        while (iter.hasNext()) {
            CategoryPriceDish catprice = iter.next();
            // Per-category names are added only when the grouping-only preference is off; the
            // preference is read again for every group.
            if (!PrefManager.getShowCategoryGroupingOnly(activity, "_quick")) {
                listCategoryName.add(activity.getString(R.string.quick_category_name, catprice.category.getDisplayName(false)));
            }

            catprice.getDishCount();
            if (listCategoryMaster.size() > 0) {
                long categoryId = catprice.getCategory().getId();
                for (int i = 0; i < listCategoryMaster.size(); i++) {
                    // Each master is matched by the first non-empty rule among its categories, its
                    // price list and its items; the last two rules build a new filtered group and
                    // keep it only when it has prices.
                    CategoryMaster categoryMaster = listCategoryMaster.get(i);

                    //dish available by category
                    if (categoryMaster.getlCategory() != null && !categoryMaster.getlCategory().isEmpty()) {
                        for (Category category : categoryMaster.getlCategory()) {
                            if (categoryId == category.getId()) {
                                ((List<CategoryPriceDish>) listCategoryMaster.get(i).getTag()).add(catprice);
                                // A group is added at most once to a master, even if the master
                                // lists its category more than once.
                                break;
                            }
                        }
                    } else if (categoryMaster.getlPrice() != null && !categoryMaster.getlPrice().isEmpty()) {//master built from a price list

                        CategoryPriceDish categoryPriceDish = new CategoryPriceDish(manager, catprice.category, catprice.getPrices(), false, categoryMaster.getlPrice());

                        if (categoryPriceDish.getPrices() != null && !categoryPriceDish.getPrices().isEmpty()) {
                            ((List<CategoryPriceDish>) listCategoryMaster.get(i).getTag()).add(categoryPriceDish);
                        }
                    } else if (categoryMaster.getlItem() != null && !categoryMaster.getlItem().isEmpty()) {
                        CategoryPriceDish categoryPriceDish = new CategoryPriceDish(manager, catprice, categoryMaster, categoryMaster.getlItem());

                        if (categoryPriceDish.getPrices() != null && !categoryPriceDish.getPrices().isEmpty()) {
                            ((List<CategoryPriceDish>) listCategoryMaster.get(i).getTag()).add(categoryPriceDish);
                        }
                    }
                }
            }
        }

        // Insertion index for master names, so they go in front of the per-category names, in
        // master order. For example, with masters A and B, categories c1 and c2 and grouping off,
        // the list becomes A, B, the all entry, c1, c2.
        int k = 0;
        // category master names go first, prefixed with "+" when holding more than one category
        for (CategoryMaster categoryMaster : listCategoryMaster) {
            List<CategoryPriceDish> lCategoryPriceDish = (List<CategoryPriceDish>) categoryMaster.getTag();
            for (CategoryPriceDish categoryPriceDish : lCategoryPriceDish) {
                categoryPriceDish.getPriceCount();
            }

            if (lCategoryPriceDish.size() > 1) {
                listCategoryName.add(k, "+" + activity.getString(R.string.quick_category_name, categoryMaster.getName(false)));
                k++;
            } else {
                listCategoryName.add(k, activity.getString(R.string.quick_category_name, categoryMaster.getName(false)));
                k++;
            }
        }

        if (!PrefManager.getShowCategoryGroupingOnly(activity, "_quick")) {
            listCategoryName.add(k, "+" + activity.getString(R.string.quick_category_all));
        }


    }

    public void update(List<CategoryPriceDish> listCategoryPriceDish) {
        // The list is always replaced and the masters always rebuilt, but the barcode map only
        // when the menu version has changed, so a new list under the same version keeps the old
        // barcode entries.
        this.listCategoryPriceDish = listCategoryPriceDish;
        updateCategoryMaster();
        int ver = PrefManager.getMenuVer(activity);
        if (this.menuVer != ver) {
            this.menuVer = ver;
            this.hBarcodePrice = new HashMap<>();

            for (CategoryPriceDish catPrice : this.listCategoryPriceDish) {
                for (PriceDish pDish : catPrice.lPrice) {

                    try {
                        if (pDish.getDish() == null) {
                            DishManager.eventError("QuickOrder", "Unexpected Dish is null");
                        } else if (!TextUtils.isEmpty(pDish.getDish().getBarcode())) {
                            // A barcode may hold several comma-separated codes; for example "ab1,
                            // cd2" is stored under AB1, B1, CD2 and D2, and all four keys share
                            // one list.
                            String upperBarcode = pDish.getDish().getBarcode().toUpperCase();
                            String[] lookupKeys = upperBarcode.split(",");
                            // The lookup uses the first trimmed code when there are several, or
                            // the whole upper-cased string, untrimmed, when there is only one.
                            List<PriceDish> lp = this.hBarcodePrice.get(lookupKeys.length > 1 ? lookupKeys[0].trim() : upperBarcode);
                            if (lp == null) {
                                lp = new ArrayList<>();
                                lp.add(pDish);
                                if (lookupKeys != null && lookupKeys.length > 1) {
                                    for (String sValue : lookupKeys) {
                                        sValue = sValue.trim();
                                        // put replaces any list already stored under the same key,
                                        // including a shortened key that came from another
                                        // barcode.
                                        this.hBarcodePrice.put(sValue, lp);
                                        if (sValue.length() > 1) {
                                            this.hBarcodePrice.put(sValue.substring(1), lp);
                                        }
                                    }
                                    // Moves on to the next dish: the new list holds only this
                                    // entry, so no duplicate check is needed.
                                    continue;
                                }

                                this.hBarcodePrice.put(upperBarcode, lp);
                                if (upperBarcode.length() > 1) {
                                    this.hBarcodePrice.put(upperBarcode.substring(1), lp);
                                }
                                continue;
                            }

                            // add only if the same dish and price is not yet listed
                            boolean bExists = false;
                            // A later dish with a known barcode joins the same shared list unless
                            // that dish id and price position are already in it. The lookup above
                            // uses the first key stored for the barcode, upper-cased and split the
                            // same way.
                            for (PriceDish pDish1 : lp) {
                                if (pDish1.getDish().getId() == pDish.getDish().getId() && pDish1.getPricePos() == pDish.getPricePos()) {
                                    bExists = true;
                                    break;
                                }
                            }
                            if (!bExists) {
                                lp.add(pDish);
                            }
                        }
                    } catch (Exception e) {
                        // An exception for one dish is reported, and the loop moves on to the next
                        // dish.
                        DishManager.eventError("QuickOrder", "Encountered " + e.getClass().toString() + ":" + e.getMessage());
                    }
                }
            }

            if (this.hBarcodePrice != null && !this.hBarcodePrice.isEmpty()) {
                this.showBarcode = true;
            } else {
                this.showBarcode = false;
            }
        }

    }


    public List<PriceDish> searchByItems(String sFilterName) {
        // The filter is lower-cased once here; the matching itself is done by Dish.matchName.
        sFilterName = sFilterName.toLowerCase();
        List<PriceDish> result = new ArrayList<>();

        //See if promotion
        if (this.listCategoryMaster != null) {
            for (CategoryMaster categoryMaster : this.listCategoryMaster) {
                if (CategoryMaster.checkCategoryMasterEnable(categoryMaster, 1)) {
                    if (categoryMaster.getTag() != null && categoryMaster.getTag() instanceof List) {
                        List<CategoryPriceDish> lCategoryPriceDish = (List<CategoryPriceDish>) categoryMaster.getTag();
                        for (CategoryPriceDish categoryPriceDish : lCategoryPriceDish) {
                            for (PriceDish pDishCategory : categoryPriceDish.lPrice) {

                                if (pDishCategory.getDish().matchName(sFilterName)) {

                                    // Master results are cloned before setCategoryMaster is
                                    // called, whereas the category results below change the listed
                                    // PriceDish itself.
                                    PriceDish pDish = pDishCategory.clone(false);
                                    pDish.setCategoryMaster(categoryMaster, categoryPriceDish.getCategory());

                                    result.add(pDish);
                                }
                            }
                        }
                    }
                }
            }
        }


        // Plain category matches come after master matches and are skipped when searchPromoOnly is
        // true, so the same dish can appear once for each master and once for each category.
        if (this.listCategoryPriceDish != null && this.listCategoryPriceDish.size() > 0 && !searchPromoOnly) {
            for (CategoryPriceDish categoryPriceDish : this.listCategoryPriceDish) {
                for (PriceDish pDish : categoryPriceDish.lPrice) {
                    if (pDish.getDish().matchName(sFilterName)) {


                        // This sets the master to null on the shared PriceDish held in the group
                        // list, not on a copy.
                        pDish.setCategoryMaster(null, categoryPriceDish.getCategory());
                        result.add(pDish);
                    }
                }
            }
        }

        return result;

    }
}
