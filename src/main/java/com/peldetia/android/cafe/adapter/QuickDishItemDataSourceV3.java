/*
 * Builds and serves the data behind a quick-order grid: a row of action buttons, a row of
 * category-master buttons, a row of sub-category buttons and the item cells for the chosen entry.
 * update rebuilds each master's matched category lists (kept in the master's tag), refreshes the
 * barcode lookup map when the stored menu version changes, then rebuilds both button rows. Callers
 * read any row through getTotalCount and getObject with a display code from 0 to 3. Codes 2 and 3
 * build a fresh CategoryListGrouping on every call from selectedMasterCategory and
 * selectedCategorySecond. Lookups by dish id and price position, by keyword and by barcode work on
 * the same cached lists.
 */
package com.peldetia.android.cafe.adapter;

import android.app.Activity;
import android.text.TextUtils;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.mergeGroupPricesItems.GroupItemPriceMerge;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The public selection fields decide what the sub-category row and the item grid show, because
 * getObject and getTotalCount read them on every call.
 */
public class QuickDishItemDataSourceV3 {
    /**
     * Full category list; entries of listCategoryName after the masters and the "All" entry map to
     * it in order.
     */
    private List<CategoryPriceDish> listCategoryPriceDish;
    /**
     * Column count used to pad each category's item cells out to whole rows.
     */
    private int numOfColumn = 0;
    public int pictureGridWidth = 64;
    private boolean showBarcode = false;
    private Activity context;
    private DishManager manager = DishManager.getInstance();
    public List<CategoryMaster> listCategoryMaster;
    /**
     * Maps an upper-cased barcode, and the same code without its first character, to the price
     * dishes that carry it. It stays null until the first update that sees a changed menu version.
     */
    HashMap<String, List<PriceDish>> hBarcodePrice = null;
    public List<Container> listActionButton = null;
    /**
     * Button labels in final order: one per category master, then "All", then one per category.
     * The last two groups are left out when the grouping-only preference is set.
     */
    public List<String> listCategoryName = null;
    public List<Container> listPromotionButton = null;
    /**
     * Index into listCategoryName, or -1 when nothing is selected; buildSecondRow resets it to 0
     * whenever labels exist.
     */
    public int selectedMasterCategory = 0;
    public int selectedCategorySecond = 0;
    public int displayType = 0;
    /**
     * Menu version the barcode map was last built for. A stored version of 0 matches this start
     * value, so no map is built.
     */
    private int menuVer = 0;

    public QuickDishItemDataSourceV3(Activity context, List<CategoryPriceDish> listCategoryPriceDish, int width, int numOfColumn) {
        this.context = context;
        this.listCategoryPriceDish = listCategoryPriceDish;
        this.numOfColumn = numOfColumn;
        this.pictureGridWidth = width;
        // Set before update runs; buildSecondRow inside update then replaces it with 0 or -1.
        selectedMasterCategory = -1;
        displayType = PrefManagerSO.getQuickOrderShowImageType(context);
        // Read once here for keyword search, while updateCategoryMaster reads the same preference
        // again on every update.
        searchPromoOnly = PrefManager.getShowCategoryGroupingOnly(context, "_quick");
        update(listCategoryPriceDish);
    }

    /**
     * Reports true when the enabled masters no longer match the cached list by name. Sizes must be
     * equal and every cached name must be found. Example: new names {A,B} and cached {A,A}: the
     * first A moves from sNew to sOld, the second A is logged as a duplicate, B is left in sNew,
     * so the result is true.
     */
    public boolean checkCategoryMasterHasExpired() {
        List<CategoryMaster> masters = manager.getCategoryMasterEnable(1);
        // Both lists empty counts as unchanged. An empty new list with a non-empty cache falls
        // through to the size check and returns true.
        if (masters == null || masters.isEmpty()) {
            if (listCategoryMaster.isEmpty()) {
                return false;
            }
        }
        if (masters != null && listCategoryMaster != null && masters.size() == listCategoryMaster.size()) {
            HashSet<String> sNew = new HashSet<>();
            HashSet<String> sOld = new HashSet<>();

            for (CategoryMaster cm : masters) {
                sNew.add(cm.getName(false));
            }

            for (CategoryMaster cml : listCategoryMaster) {
                String sName = cml.getName(false);

                if (sNew.contains(sName)) {
                    sNew.remove(sName);
                    sOld.add(sName);
                    continue;
                }

                // A repeated cached name is only logged and skipped, so it does not count as a
                // mismatch by itself.
                if (sOld.contains(sName)) {
                    DishManager.eventWarning("PROMO", "Duplicate promotion name has been detected - " + sName);
                    continue;
                }

                return true;
            }
            return sNew.size() > 0;
        }
        return true;
    }

    public void update(List<CategoryPriceDish> listCategoryPriceDish) {
        // Cleared on each update so no grouping built for the previous list survives.
        mapCategoryGrouping = null;
        this.listCategoryPriceDish = listCategoryPriceDish;
        // Must run before buildSecondRow, which turns listCategoryName into the second button row.
        updateCategoryMaster();
        //1. update barcode mapping
        int currentVer = PrefManager.getMenuVer(context);
        // The map is rebuilt only on a version change, so a new list passed under the same version
        // keeps the old barcode entries.
        if (menuVer != currentVer) {
            menuVer = currentVer;
            hBarcodePrice = new HashMap<>();
            for (CategoryPriceDish cpd : listCategoryPriceDish) {
                for (PriceDish pd : cpd.lPrice) {
                    try {
                        if (pd.getDish() != null) {
                            if (!TextUtils.isEmpty(pd.getDish().getBarcode())) {
                                String upperBarcode = pd.getDish().getBarcode().toUpperCase();
                                String[] lookupKeys = upperBarcode.split(",");
                                // A comma list is looked up by its first trimmed code, and a
                                // single code by the whole upper-cased string. Example: "ab1, cd2"
                                // becomes "AB1, CD2" and is looked up as "AB1".
                                List<PriceDish> list = hBarcodePrice.get(lookupKeys.length > 1 ? lookupKeys[0].trim() : upperBarcode);
                                if (list == null) {
                                    list = new ArrayList<>();
                                    // When no list exists yet, one new list is stored under every
                                    // code and every code minus its first character. In the
                                    // example that is "AB1", "B1", "CD2" and "D2". Because the
                                    // list is shared, later additions show under all of these
                                    // keys.
                                    list.add(pd);
                                    //check for multiple barcode
                                    String[] barcodes = lookupKeys;
                                    if (barcodes == null || barcodes.length <= 1) {
                                        //Also map the barcode without its first character
                                        String barcode = upperBarcode;
                                        // put replaces any list already stored under the same key,
                                        // so a later dish wins on a shared key such as a shortened
                                        // code.
                                        hBarcodePrice.put(barcode, list);
                                        if (barcode.length() > 1) {
                                            hBarcodePrice.put(barcode.substring(1), list);
                                        }
                                    } else {
                                        for (String sBarcode : barcodes) {
                                            sBarcode = sBarcode.trim();
                                            hBarcodePrice.put(sBarcode, list);
                                            if (sBarcode.length() > 1) {
                                                hBarcodePrice.put(sBarcode.substring(1), list);
                                            }
                                        }
                                    }
                                } else if (list != null) {
                                    // A price with the same dish id and price position as one
                                    // already listed is dropped, so duplicates across categories
                                    // appear once.
                                    for (PriceDish pdinlist : list) {
                                        if (pdinlist.getDish().getId() == pd.getDish().getId() && pdinlist.getPricePos() == pd.getPricePos()) {
                                            pd = null;
                                            break;
                                        }

                                    }
                                    if (pd != null) list.add(pd);
                                }
                            }
                        } else {
                            DishManager.eventError("QuickOrder", "Unexpected Dish is null");
                        }
                    } catch (Exception ex) {
                        // A failure on one price is logged and the loop moves on to the next
                        // price.
                        DishManager.eventError("QuickOrder", "Encountered " + ex.getClass().toString() + ":" + ex.getMessage());
                    }
                }
            }
            // showBarcode is recomputed only when the map is rebuilt.
            showBarcode = hBarcodePrice != null && !hBarcodePrice.isEmpty();
        }
        buildFirstRow();
        buildSecondRow();
    }

    /**
     * Rebuilds the master list and fills each master's tag with the category lists that match it.
     * It then builds listCategoryName with the masters first, then "All", then the per-category
     * labels.
     */
    public void updateCategoryMaster() {
        listCategoryName = new ArrayList<>();
        listCategoryMaster = manager.getCategoryMasterEnable(1);
        if (listCategoryMaster != null && listCategoryMaster.size() > 0) {
            //Init
            for (CategoryMaster cm : listCategoryMaster) {
                // Fresh tag lists each time, so entries from an earlier update do not pile up.
                cm.setTag(new ArrayList<CategoryPriceDish>());
            }
        }

        for (CategoryPriceDish cpd : listCategoryPriceDish) {
            // Category labels are appended here and only when grouping-only is off; master labels
            // are inserted in front of them later.
            if (!PrefManager.getShowCategoryGroupingOnly(context, "_quick")) {
                listCategoryName.add(context.getString(R.string.quick_category_name, cpd.category.getDisplayName(false)));
            }
            cpd.getDishCount();
            if (listCategoryMaster.size() > 0) {
                long catId = cpd.getCategory().getId();
                for (int i = 0; i < listCategoryMaster.size(); i++) {
                    CategoryMaster cm = listCategoryMaster.get(i);
                    // A master matches in only one way, chosen in this order: by category id, else
                    // by its price-name list, else by its item list.
                    if (cm.getlCategory() != null && !cm.getlCategory().isEmpty()) {
                        for (Category category : cm.getlCategory()) {
                            if (catId == category.getId()) {
                                ((List<CategoryPriceDish>) listCategoryMaster.get(i).getTag()).add(cpd);
                                break;
                            }
                        }
                    } else if (cm.getlPrice() != null && !cm.getlPrice().isEmpty()) {
                        // Price-name matching builds a filtered copy of the category, and it is
                        // kept only if any price survives the filter.
                        CategoryPriceDish cpdish = new CategoryPriceDish(manager, cpd.category, cpd.getPrices(), false, cm.getlPrice());
                        if (cpdish.getPrices() != null && !cpdish.getPrices().isEmpty()) {
                            ((List<CategoryPriceDish>) listCategoryMaster.get(i).getTag()).add(cpdish);
                        }
                    } else if (cm.getlItem() != null && !cm.getlItem().isEmpty()) {
                        CategoryPriceDish cpdish = new CategoryPriceDish(manager, cpd, cm, cm.getlItem());
                        if (cpdish.getPrices() != null && !cpdish.getPrices().isEmpty()) {
                            ((List<CategoryPriceDish>) listCategoryMaster.get(i).getTag()).add(cpdish);
                        }
                    }
                }
            }
        }

        // Each master is inserted at a growing offset, so masters keep their order and land ahead
        // of the category labels appended earlier.
        int cntListOffset = 0;
        for (CategoryMaster cm : listCategoryMaster) {

            List<CategoryPriceDish> tmpList = (List<CategoryPriceDish>) cm.getTag();
            for (CategoryPriceDish tmpCpd : tmpList) {
                tmpCpd.getPriceCount();
            }
            // A "+" prefix marks a master that gathered more than one category list; "All" always
            // gets it.
            if (tmpList.size() > 1) {
                listCategoryName.add(cntListOffset, "+" + context.getString(R.string.quick_category_name, cm.getName(false)));
                cntListOffset++;
            } else {
                listCategoryName.add(cntListOffset, context.getString(R.string.quick_category_name, cm.getName(false)));
                cntListOffset++;
            }
        }
        if (!PrefManager.getShowCategoryGroupingOnly(context, "_quick")) {
            listCategoryName.add(cntListOffset, "+" + context.getString(R.string.quick_category_all));
        }
    }

    private String priceFilter = "*";

    /**
     * The action row always starts with the icon container. Each further button is added only when
     * its preference is exactly "1", in a fixed order.
     */
    void buildFirstRow() {
        listActionButton = new ArrayList<>();
        listActionButton.add(new Container(QuickDishItemAdapterV3.Mode.GRID_ICON_ACTION, "Action Icon"));
        if (PrefManager.getQuickBack(context).compareTo("1") == 0)
            listActionButton.add(new Container(QuickDishItemAdapterV3.Mode.BACK, context.getString(R.string.quick_grid_back)));
        if (PrefManager.getQuickSave(context).compareTo("1") == 0)
            listActionButton.add(new Container(QuickDishItemAdapterV3.Mode.SAVE_ORDER, context.getString(R.string.quick_grid_save_order)));
        if (PrefManager.getQuickCheckout(context).compareTo("1") == 0)
            listActionButton.add(new Container(QuickDishItemAdapterV3.Mode.CHECKOUT_ORDER, context.getString(R.string.quick_grid_checkout_order)));
        if (PrefManager.getQuickTakeAway(context).compareTo("1") == 0)
            listActionButton.add(new Container(QuickDishItemAdapterV3.Mode.TAKEAWAY, PrefManager.getTableDefault()));
        if (PrefManager.getQuickMember(context).compareTo("1") == 0)
            listActionButton.add(new Container(QuickDishItemAdapterV3.Mode.MEMBERSHIP, context.getString(R.string.quick_membership)));
        if (PrefManager.getQuickDiscountType1(context).compareTo("1") == 0)
            listActionButton.add(new Container(QuickDishItemAdapterV3.Mode.DISCOUNT1, PrefManager.getDiscountNameType1(context)));
        if (PrefManager.getQuickDiscountType2(context).compareTo("1") == 0)
            listActionButton.add(new Container(QuickDishItemAdapterV3.Mode.DISCOUNT2, PrefManager.getDiscountNameType2(context)));
        if (PrefManager.getQuickBarcode(context).compareTo("1") == 0)
            listActionButton.add(new Container(QuickDishItemAdapterV3.Mode.BARCODE, context.getString(R.string.quick_grid_barcode)));
        if (PrefManager.getQuickSearch(context).compareTo("1") == 0)
            listActionButton.add(new Container(QuickDishItemAdapterV3.Mode.SEARCH, context.getString(R.string.button_search)));
        // The filter label shows the current priceFilter, "*" by default.
        if (PrefManager.getQuickFilter(context).compareTo("1") == 0)
            listActionButton.add(new Container(QuickDishItemAdapterV3.Mode.FILTER, context.getString(R.string.quick_grid_price, priceFilter)));
    }

    /**
     * Builds the master row from listCategoryName and resets both selections to the first entry,
     * or -1 when there are no labels.
     */
    void buildSecondRow() {
        listPromotionButton = new ArrayList<>();
        if (listCategoryName.size() > 0) {
            selectedMasterCategory = 0;
        } else {
            selectedMasterCategory = -1;
        }
        selectedCategorySecond = 0;
        for (int i = 0; i < listCategoryName.size(); i++) {
            // content2 holds the index into listCategoryName.
            listPromotionButton.add(new Container(QuickDishItemAdapterV3.Mode.CATEGORY_MASTER, listCategoryName.get(i), new Integer(i)));
        }
        // The icon header goes in at position 0, so button positions are one higher than the label
        // indices stored in content2.
        listPromotionButton.add(0, new Container(QuickDishItemAdapterV3.Mode.CATEGORY_MASTER, "Promo Icon", Integer.valueOf(1001)));
    }

    /**
     * One grid cell: a Mode value plus up to four payloads whose meaning depends on the mode. An
     * ITEM cell, for example, holds the PriceDish, the list index and the CategoryPriceDish. The
     * shorter constructors leave content4 null.
     */
    public class Container {
        int mode = 0;
        Object content1 = null;
        Object content2 = null;
        Object content3 = null;
        Object content4 = null;

        Container(int mode, Object content1) {
            this.mode = mode;
            this.content1 = content1;
            this.content2 = null;
            this.content3 = null;
        }

        Container(int mode, Object content1, Object content2) {
            this.mode = mode;
            this.content1 = content1;
            this.content2 = content2;
            this.content3 = null;
        }

        Container(int mode, Object content1, Object content2, Object content3) {
            this.mode = mode;
            this.content1 = content1;
            this.content2 = content2;
            this.content3 = content3;
        }

        Container(int mode, Object content1, Object content2, Object content3, Object content4) {
            this.mode = mode;
            this.content1 = content1;
            this.content2 = content2;
            this.content3 = content3;
            this.content4 = content4;
        }

        public Object getContent4() {
            return content4;
        }

        public void setContent4(Object content4) {
            this.content4 = content4;
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public Object getContent1() {
            return content1;
        }

        public void setContent1(Object content1) {
            this.content1 = content1;
        }

        public Object getContent2() {
            return content2;
        }

        public void setContent2(Object content2) {
            this.content2 = content2;
        }

        public Object getContent3() {
            return content3;
        }

        public void setContent3(Object content3) {
            this.content3 = content3;
        }

    }

    Map<String, CategoryListGrouping> mapCategoryGrouping = null;

    /**
     * The cells for one selected entry, built per query by getSelectedListActive. When collapse is
     * true and there are several lists, only the list picked by the sub-category index is shown.
     * lView holds item cells for display 3 and lViewForCategory holds sub-category buttons for
     * display 2.
     */
    public class CategoryListGrouping {
        List<CategoryPriceDish> list = null;
        List<Container> lViewForCategory = null;
        boolean collapse = true;

        CategoryListGrouping() {}

        /**
         * Returns null before buildView has filled lView or when the index is past its end.
         */
        Object getView(int index) {
            if (lView == null) return null;
            if (index < lView.size()) {
                return lView.get(index);
            }
            return null;
        }

        int getTotalCount() {
            if (lView == null) return 0;
            return lView.size();
        }

        /**
         * Appends the cells for list entry index (optional title, items, then empty padding) and
         * returns the padded cell count. Example with 3 columns: title plus 4 items is 5 cells,
         * padded to 6, returns 6. A category with no prices and no title still yields one full row
         * of empty cells.
         */
        int buildIndividualView(int index, boolean addTitle, int numOfColumn) {
            if (list == null || list.size() <= 0) return 0;

            int total = 0;
            CategoryPriceDish cpd = list.get(index);
            if (addTitle) {
                lView.add(new Container(QuickDishItemAdapterV3.Mode.ITEM_CATEGORY, context.getString(R.string.quick_category_name, cpd.category.getDisplayName(false)), new Integer(index)));
                total++;
            }

            // Grouped-price mode works on GroupItemPriceMerge's filtered list and decides for each
            // dish with several prices whether it becomes a grouping cell or a plain item.
            if (PrefManager.getGroupItemDifferentPrice(context)) {
                GroupItemPriceMerge mGroupCategoryMerge = new GroupItemPriceMerge(context, cpd);
                List<PriceDish> mDishes = mGroupCategoryMerge.getFilterPriceDishList();
                for (int k = 0; k < mDishes.size(); k++) {
                    PriceDish pd = mDishes.get(k);
                    long dishId = pd.getDish().getId();
                    int sizeOfSamePrice = 0;
                    if (pd.getDish().getListPrices().size() > 1) {
                        // With a master selected, the count comes from the master's rule. Later
                        // checks overwrite earlier ones: item rules replace the price-name count,
                        // and category rules replace both with the dish's price-list size.
                        if (getSelectedCategoryMaster() != null) {
                            if (getSelectedCategoryMaster().getlPrice().size() > 0) {
                                for (int m = 0; m < pd.getPriceList().size(); m++) {
                                    if (getSelectedCategoryMaster().getlPrice().size() > 0) {
                                        if (getSelectedCategoryMaster().getlPrice().contains(pd.getDish().getListPrices().get(m).getNameId()))
                                            sizeOfSamePrice++;
                                    }
                                }
                            }

                            if (getSelectedCategoryMaster().getlItem().size() > 0) {
                                sizeOfSamePrice = mGroupCategoryMerge.getTotalListItemPricesCount(pd.getCategoryMaster(), dishId);
                            }

                            if (getSelectedCategoryMaster().getlCategory().size() > 0) {
                                sizeOfSamePrice = pd.getPriceList().size();
                            }

                            if (sizeOfSamePrice > 1) {
                                // A grouping cell also carries the merge object as content4 for
                                // later use.
                                lView.add(new Container(QuickDishItemAdapterV3.Mode.ITEM_PRICE_GROUPING, pd, new Integer(index), cpd, mGroupCategoryMerge));
                                total++;
                            } else {
                                lView.add(new Container(QuickDishItemAdapterV3.Mode.ITEM, pd, new Integer(index), cpd));
                                total++;
                            }
                        } else {
                            // With no master selected (All or a single category), prices in this
                            // category that share the dish name are counted. Example: "Tea" at two
                            // price positions gives 2 and a grouping cell.
                            sizeOfSamePrice = 0;
                            for (int m = 0; m < cpd.getPrices().size(); m++) {
                                if (cpd.getPrices().get(m).getDish().getName().compareTo(pd.getDish().getName()) == 0)
                                    sizeOfSamePrice++;
                            }
                            if (sizeOfSamePrice > 1) {
                                lView.add(new Container(QuickDishItemAdapterV3.Mode.ITEM_PRICE_GROUPING, pd, new Integer(index), cpd, mGroupCategoryMerge));
                                total++;
                            } else {
                                lView.add(new Container(QuickDishItemAdapterV3.Mode.ITEM, pd, new Integer(index), cpd));
                                total++;
                            }
                        }
                    } else {
                        lView.add(new Container(QuickDishItemAdapterV3.Mode.ITEM, pd, new Integer(index), cpd));
                        total++;
                    }
                }
            } else {
                // Without grouping, every price becomes its own ITEM cell.
                for (int k = 0; k < cpd.getPrices().size(); k++) {
                    lView.add(new Container(QuickDishItemAdapterV3.Mode.ITEM, cpd.getPrices().get(k), new Integer(index), cpd));
                    total++;
                }
            }
            //Pad with empty cells up to the next full row
            int rowEnd = numOfColumn;
            // rowEnd steps up by whole rows until it reaches total. Example with 4 columns: 9
            // cells steps 4, 8, 12, so 3 empty cells are added.
            while (total > rowEnd) {
                rowEnd += numOfColumn;
            }
            while (total < rowEnd) {
                lView.add(new Container(QuickDishItemAdapterV3.Mode.ITEM_EMPTY, null));
                total++;
            }
            return rowEnd;
        }

        List<Object> lView = null;

        /**
         * Only display codes 2 and 3 build anything. Other codes return 0 and leave both cell
         * lists null.
         */
        public int buildView(int numOfColumn, int catSecond, int display) {
            try {
                if (display == 2) {
                    lViewForCategory = new ArrayList<>();
                    // Sub-category buttons exist only for a collapsed selection with several
                    // lists. A header with 1001 and 0 goes first and is not counted. Example: 3
                    // lists give 4 buttons and return 3.
                    if (list.size() > 1 && collapse) {
                        lViewForCategory.add(0, new Container(QuickDishItemAdapterV3.Mode.SECOND_ROW_CATEGORY, "Cat Icon", Integer.valueOf(1001), Integer.valueOf(0)));
                        int total = 0;
                        for (int i = 0; i < list.size(); i++) {
                            total++;
                            lViewForCategory.add(new Container(QuickDishItemAdapterV3.Mode.SECOND_ROW_CATEGORY, context.getString(R.string.quick_category_name, list.get(i).category.getDisplayName(false)), new Integer(i)));
                        }
                        return total;
                    } else {
                        return 0;
                    }
                }
                if (display != 3) {
                    return 0;
                }

                int total = 0;
                lView = new ArrayList<>();
                if (list.size() > 1) {
                    // Expanded: every list, each with a title row, and the result is the sum of
                    // their padded counts.
                    if (!collapse) {
                        for (int i = 0; i < list.size(); i++) {
                            total += buildIndividualView(i, true, numOfColumn);
                        }
                        return total;
                    }
                    //Collapse View
                    if (catSecond < 0) {
                        return total;
                    } else {
                        total = buildIndividualView(catSecond, false, numOfColumn);
                    }
                } else {
                    // A single list is always shown directly, without a title, whatever catSecond
                    // is.
                    total = buildIndividualView(0, false, numOfColumn);
                }
                return total;
            } catch (Exception ex) {
                // An index past the list end or a null list ends here, logged, with a result of 0.
                DishManager.eventError("QuickItemAdapterV2", "buildView has encountered " + ex.getClass().getName() + ":" + ex.getMessage());
                return 0;
            }
        }

    }

    /**
     * Returns the cell at idx for display 0 (actions), 1 (masters), 2 (sub-categories) or 3
     * (items). Codes 2 and 3 rebuild the whole grouping on every call. An index out of range gives
     * null, either checked or through the logged exception.
     */
    public Object getObject(int display, int idx) {
        Container c = null;
        try {
            switch (display) {
                case 0:
                    c = listActionButton.get(idx);
                    break;
                case 1:
                    c = listPromotionButton.get(idx);
                    break;
                case 3:
                    CategoryListGrouping clsLayout = getSelectedListActive(selectedMasterCategory, selectedCategorySecond, 3);
                    if (clsLayout != null) {
                        return clsLayout.getView(idx);
                    }
                    break;
                case 2:
                    clsLayout = getSelectedListActive(selectedMasterCategory, selectedCategorySecond, 2);
                    if (clsLayout != null && clsLayout.lViewForCategory != null && idx < clsLayout.lViewForCategory.size()) {
                        if (clsLayout.lViewForCategory.size() > 0) {
                            return clsLayout.lViewForCategory.get(idx);
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
            DishManager.eventError("QuickItemAdapterV2", "getDishes has encountered " + ex.getClass().getName() + ":" + ex.getMessage());
            c = null;
        }
        return c;
    }

    /**
     * Cell count per display code; any other code gives 0.
     */
    public int getTotalCount(int display) {
        int resultTotal = 0;
        switch (display) {
            case 0:
                resultTotal = listActionButton.size();
                break;
            case 1:
                resultTotal = listPromotionButton.size();
                break;
            case 3:
                // Item and sub-category counts are given only while the selection lies inside
                // listCategoryName. The item count includes titles and padding.
                if (selectedMasterCategory >= 0 && selectedMasterCategory < listCategoryName.size()) {
                    CategoryListGrouping clsLayout = getSelectedListActive(selectedMasterCategory, selectedCategorySecond, 3);
                    return clsLayout.getTotalCount();
                }
                break;
            case 2:
                if (selectedMasterCategory >= 0 && selectedMasterCategory < listCategoryName.size()) {
                    CategoryListGrouping clsLayout = getSelectedListActive(selectedMasterCategory, selectedCategorySecond, 2);
                    if (clsLayout.lViewForCategory != null && clsLayout.lViewForCategory.size() > 0) {
                        resultTotal = clsLayout.lViewForCategory.size();
                    }
                }
                break;
        }
        return resultTotal;
    }

    /**
     * Maps a label index to a list of categories. Indices below the master count use that master's
     * tag, and the list is collapsed unless the master's display is 1. The next index is "All",
     * always expanded. Later indices are single categories. Example with 2 masters: index 3 gives
     * cat 1 and so listCategoryPriceDish entry 0.
     */
    public CategoryListGrouping getSelectedListActive(int cat, int subCat, int display) {
        CategoryListGrouping categoryWrapper = new CategoryListGrouping();
        // A negative index is treated as the first entry.
        if (cat < 0) cat = 0;
        if (cat < listCategoryMaster.size()) {
            categoryWrapper.list = (List<CategoryPriceDish>) listCategoryMaster.get(cat).getTag();
            categoryWrapper.collapse = listCategoryMaster.get(cat).getDisplay() != 1;
        } else {
            cat = cat - listCategoryMaster.size();
            if (cat == 0) {
                //All
                categoryWrapper.list = listCategoryPriceDish;
                categoryWrapper.collapse = false;
            } else {
                categoryWrapper.list = new ArrayList<>();
                categoryWrapper.list.add(listCategoryPriceDish.get(cat - 1));
            }
        }
        categoryWrapper.buildView(numOfColumn, subCat, display);
        return categoryWrapper;
    }

    public int getCategory() {
        return selectedMasterCategory;
    }

    public int getCategorySecond() {
        return selectedCategorySecond;
    }

    /**
     * Returns a one-element list with the first price matching both dish id and price position, or
     * null (not an empty list) when none matches.
     */
    public List<PriceDish> search(int dishId, int price) {
        List<PriceDish> lOut = new ArrayList<>();
        for (CategoryPriceDish cpd : listCategoryPriceDish) {
            for (PriceDish pd : cpd.lPrice) {
                if (pd.getDish().getId() == dishId && price == pd.getPricePos()) {
                    lOut.add(pd);
                    return lOut;
                }
            }
        }
        return null;
    }

    /**
     * When true, keyword search skips the plain category lists and returns only master matches.
     */
    private boolean searchPromoOnly = false;

    /**
     * Keys are lower-cased before matchName. A dish can appear more than once, once per matching
     * master and once from the plain lists.
     */
    public List<PriceDish> searchKeyword(String keys) {
        List<PriceDish> lResult = new ArrayList<>();
        keys = keys.toLowerCase();
        if (listCategoryMaster != null) {
            for (CategoryMaster cm : listCategoryMaster) {
                // Master enablement is checked again at search time, not only when the list was
                // built.
                if (CategoryMaster.checkCategoryMasterEnable(cm, 1)) {
                    if (cm.getTag() != null && cm.getTag() instanceof List) {
                        for (CategoryPriceDish cpd : (List<CategoryPriceDish>) cm.getTag()) {
                            for (PriceDish pd : cpd.lPrice) {
                                if (pd.getDish().matchName(keys)) {
                                    PriceDish pdUse = pd.clone(false); //Clone before attaching the category master
                                    pdUse.setCategoryMaster(cm, cpd.getCategory());
                                    lResult.add(pdUse);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (listCategoryPriceDish != null && listCategoryPriceDish.size() > 0 && !searchPromoOnly) {
            for (CategoryPriceDish cpd : listCategoryPriceDish) {
                for (PriceDish pd : cpd.lPrice) {
                    if (pd.getDish().matchName(keys)) {
                        // Plain-list matches are added as the original objects, with no master
                        // attached.
                        lResult.add(pd);
                    }
                }
            }
        }
        return lResult;
    }

    /**
     * Exact key lookup, so the caller must pass the code upper-cased and trimmed as stored.
     * Returns the stored list itself, or null when there is no map or no match.
     */
    public List<PriceDish> searchBarcode(String barcode) {
        if (hBarcodePrice != null) {
            return hBarcodePrice.get(barcode);
        }
        return null;
    }

    /**
     * Gives 0 when the selection is "All", a single category or out of range, or when there are no
     * masters.
     */
    public double getSelectedCategoryMasterDiscount() {
        if (listCategoryMaster != null && listCategoryMaster.size() > 0) {
            if (selectedMasterCategory < 0 || selectedMasterCategory >= listCategoryMaster.size()) {
                return 0;
            } else {
                return listCategoryMaster.get(selectedMasterCategory).getDiscount();
            }
        }
        return 0;
    }

    /**
     * Gives null unless the selection points at a master; buildIndividualView uses this to tell
     * master selections from the rest.
     */
    public CategoryMaster getSelectedCategoryMaster() {
        if (listCategoryMaster != null && listCategoryMaster.size() > 0) {
            if (selectedMasterCategory < 0 || selectedMasterCategory >= listCategoryMaster.size()) {
                return null;
            } else {
                return listCategoryMaster.get(selectedMasterCategory);
            }
        }
        return null;
    }

    /**
     * Only stores the value. The filter button label changes the next time buildFirstRow runs.
     */
    public void setPriceFilter(String priceFilter) {
        this.priceFilter = priceFilter;
    }
}
