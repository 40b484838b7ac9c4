/*
 * Feeds a quick-order grid with cells built from a list of categories and their priced dishes, and
 * keeps a barcode index of those dishes. update stores the list, rebuilds the barcode map when
 * asked, and resets the display mode. getCount and getDishes must agree on the cell layout, which
 * depends on typeDisplay, numColumn and showBarcode. getDishes turns a grid position into a
 * Container holding a label or a PriceDish, or null for padding. getView then binds that result to
 * an inflated layout and tags the view with the PriceDish or an Integer code.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.UsageDish;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuickDishItemAdapter extends BaseAdapter {
    DishManager manager = null;
    Context context;
    /**
     * Picks the cell layout in getView: 0 inflates the no_graphic layout and sizes cells by width
     * only, while 1 to 3 inflate the other small layouts and make cells square. It is read from
     * preferences in the constructor, so every recycled view shares one layout.
     */
    int displayType = 1;
    /**
     * Shown only through the price header cell's format string; nothing in this class filters
     * dishes by it.
     */
    String priceFilter = "*";
    List<CategoryPriceDish> listCategoryPriceDish;
    int pictureGridWidth;
    /**
     * -1 shows the category list, 0 or more shows that category's dishes, and any other negative
     * value lays out every category with its dishes one after another.
     */
    int typeDisplay;
    int menuVer = 0;
    /**
     * Maps upper-cased barcode keys, and each key without its first character, to a shared list of
     * the PriceDish entries that carry it; rebuilt only when update is called with true.
     */
    HashMap<String, List<PriceDish>> hBarcodePrice;
    boolean showBarcode;
    /**
     * Grid column count; header cells and per-category padding are rounded to whole rows of this
     * many cells.
     */
    int numColumn;

    public QuickDishItemAdapter(Context context, List<CategoryPriceDish> listCategoryPriceDish, int pictureGridWidth, int numColumn) {
        this.context = context;
        // update reads context and runs before manager is set, so context must be assigned first.
        // The typeDisplay that update picks is overwritten with -1 below, so a new adapter starts
        // on the category list even when there is only one category.
        update(listCategoryPriceDish, true);
        manager = DishManager.getInstance();
        this.pictureGridWidth = pictureGridWidth;
        typeDisplay = -1;
        this.numColumn = numColumn;
        displayType = PrefManagerSO.getQuickOrderShowImageType(context);
    }

    public void setCategory(int category) {
        this.typeDisplay = category;
    }

    public int getCategory() {
        return this.typeDisplay;
    }

    public void setPriceFilter(String priceFilter) {
        this.priceFilter = priceFilter;
    }

    /**
     * Replaces the list. With update true it also rebuilds hBarcodePrice from scratch; otherwise
     * the old map stays, even if its dishes are gone. A list of exactly one category selects that
     * category (typeDisplay 0), and anything else goes back to the category list.
     */
    public void update(List<CategoryPriceDish> listCategoryPriceDish, boolean update) {
        this.listCategoryPriceDish = listCategoryPriceDish;
        if (update) {
            menuVer = PrefManager.getMenuVer(context);
            hBarcodePrice = new HashMap<>();
            for (CategoryPriceDish category : listCategoryPriceDish) {
                for (PriceDish priceDish : category.lPrice) {
                    if (!TextUtils.isEmpty(priceDish.getDish().getBarcode())) {
                        // The lookup uses the first key that the code below stores for this
                        // field, upper-cased and split the same way, so a later dish with the
                        // same field finds the shared list.
                        String upperBarcode = priceDish.getDish().getBarcode().toUpperCase();
                        String[] lookupKeys = upperBarcode.split(",");
                        List<PriceDish> oldPriceDish = hBarcodePrice.get(lookupKeys.length > 1 ? lookupKeys[0].trim() : upperBarcode);
                        if (oldPriceDish == null) {
                            oldPriceDish = new ArrayList<>();
                            oldPriceDish.add(priceDish);
                            // For a field "ab1, cd2", the keys stored are AB1, B1, CD2 and D2, all
                            // pointing at one list. A single code "ab1" stores AB1 and B1, and it
                            // is not trimmed.
                            if (lookupKeys != null && lookupKeys.length > 1) {
                                for (String b : lookupKeys) {
                                    b = b.trim();
                                    hBarcodePrice.put(b, oldPriceDish);
                                    // The short key lets a lookup of the code minus its first
                                    // character find the same list; codes of one character get no
                                    // short key.
                                    if (b.length() > 1) {
                                        hBarcodePrice.put(b.substring(1), oldPriceDish);
                                    }
                                }
                            } else {
                                hBarcodePrice.put(upperBarcode, oldPriceDish);
                                if (upperBarcode.length() > 1) {
                                    hBarcodePrice.put(upperBarcode.substring(1), oldPriceDish);
                                }
                            }
                        } else {
                            // A dish sharing a key is added once per dish id and price position,
                            // so the same price listed under two categories is not duplicated.
                            boolean add = true;
                            for (PriceDish old : oldPriceDish) {
                                if (old.getDish().getId() == priceDish.getDish().getId() && old.getPricePos() == priceDish.getPricePos()) {
                                    add = false;
                                    break;
                                }
                            }
                            if (add) {
                                oldPriceDish.add(priceDish);
                            }
                        }
                    }
                }
            }
            if (hBarcodePrice != null && !hBarcodePrice.isEmpty()) {
                showBarcode = false;
            } else {
                showBarcode = false;
            }
        }
        if (listCategoryPriceDish != null && listCategoryPriceDish.size() == 1) {
            typeDisplay = 0;
        } else {
            typeDisplay = -1;
        }
    }

    /**
     * Scans the categories in order and returns a one-element list with the first price that
     * matches both dish id and price position. It returns null, not an empty list, when nothing
     * matches.
     */
    public List<PriceDish> search(int dishId, int price) {
        List<PriceDish> result = new ArrayList<>();
        for (CategoryPriceDish category : listCategoryPriceDish) {
            for (PriceDish p : category.lPrice) {
                if (p.getDish().getId() == dishId && price == p.getPricePos()) {
                    result.add(p);
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Exact map lookup. Keys are stored upper-cased, so a lower-case code finds nothing; the
     * result is null when no map was built or no key matches.
     */
    public List<PriceDish> searchBarcode(String barcode) {
        if (hBarcodePrice != null) {
            return hBarcodePrice.get(barcode);
        }
        return null;
    }

    @Override
    public int getCount() {
        if (listCategoryPriceDish == null) {
            return 0;
        }

        // Header cells before the category list. With numColumn 2: 2 * 2 = 4 cells, and with
        // numColumn 3 or more: numColumn. This count must agree with the header offset
        // that getDishes subtracts, or the grid will show blanks or drop cells at the end.
        int header = numColumn >= 3 ? numColumn : 2 * numColumn;

        if (typeDisplay == -1) {
            return listCategoryPriceDish.size() + header;
        }
        // Selected category: the price-filter cell, the category title, then one cell per price.
        if (typeDisplay >= 0) {
            return listCategoryPriceDish.get(typeDisplay).getPriceCount() + 2;
        }

        // Any other negative typeDisplay: each category takes a title plus its prices, rounded up
        // to whole rows, with the header added to the first block. With numColumn 3, a first
        // category of 4 prices gives 4+1+3=8, rounded to 9. A second category of 2 prices gives 3,
        // so the total is 12 cells.
        int count = 0;

        for (int c = 0; c < listCategoryPriceDish.size(); c++) {
            CategoryPriceDish cat = listCategoryPriceDish.get(c);
            int dishCount = cat.getPriceCount() + 1;
            if (c == 0) {
                dishCount += header;
            }
            int div = numColumn;
            // Rounds dishCount up to the next multiple of numColumn; a count already on a multiple
            // stays the same.
            while (dishCount > div) {
                div += numColumn;
            }
            count += div;
        }

        return count;
    }

    @Override
    public Object getItem(int i) {
        return getDishes(i);
    }

    private List<PriceDish> getPriceDish(int category) {
        return listCategoryPriceDish.get(category).getPrices();
    }

    /**
     * Maps a grid position to a Container or null, with header cells first and then cells for the
     * current mode. Any exception, such as a position past the end of the list, is swallowed and
     * yields null, which getView shows as an invisible cell.
     */
    public Object getDishes(int i) {
        try {
            int pos = i;
            int h = 0;
            if (showBarcode) {
                if (i == 0) {
                    // Negative category indexes mark header cells: -200 barcode, -100 price
                    // filter, -1 category list and -50 all. getColorResource paints -200 black and
                    // the rest grey, and getView tags the view with the code.
                    return new Container(-200, context.getString(R.string.quick_grid_barcode));
                }
                if (i == 1) {
                    return new Container(-100, context.getString(R.string.quick_grid_price, priceFilter));
                }
                if (typeDisplay >= 0) {
                    pos -= 2;
                } else {
                    if (i == 2) {
                        return new Container(-1, context.getString(R.string.quick_grid_category));
                    }
                    h = 2;
                    if (numColumn >= 3) {
                        h = 1;
                    }
                    // Positions after the labelled cells but still inside the header rows are
                    // blank padding.
                    if (i < h * numColumn) {
                        return null;
                    }
                    pos -= (h * numColumn);
                }
            } else {
                // Without the barcode cell the header is price filter, category and all. With
                // numColumn 2 the header spans 4 cells, so position 3 is blank and position 4
                // becomes pos 0, the first category.
                if (i == 0) {
                    return new Container(-100, context.getString(R.string.quick_grid_price, priceFilter));
                }
                if (typeDisplay >= 0) {
                    // In single-category mode only the price cell comes first, so position 1
                    // becomes pos 0, the category title.
                    pos--;
                } else {
                    if (i == 1) {
                        return new Container(-1, context.getString(R.string.quick_grid_category));
                    }
                    if (i == 2) {
                        return new Container(-50, context.getString(R.string.quick_grid_all));
                    }
                    h = 2;
                    if (numColumn >= 3) {
                        h = 1;
                    }
                    if (i < h * numColumn) {
                        return null;
                    }
                    pos -= (h * numColumn);
                }
            }

            /*
             * No category selected
             * Display Category List Mode ------------------------(-1)
             */
            if (typeDisplay == -1) {
                // Category-list mode: one cell per category, carrying its index so getView colours
                // it and tags the view with that index.
                return new Container(pos, manager.categoryName.getPrintableName(listCategoryPriceDish.get(pos).category.getId()));
            }

            /*
             * One category selected
             * Display One Category mode -------------------------(0, 1...n)
             */
            if (typeDisplay >= 0) {
                if (pos == 0) {
                    return new Container(typeDisplay, listCategoryPriceDish.get(typeDisplay).category.getDisplayName(false));
                }
                // Price cells start at pos 1 because pos 0 is the title.
                return new Container(typeDisplay, getPriceDish(typeDisplay).get(pos - 1));
            }

            /*
             * All categories selected
             * Display All Category Mode -------------------------(...)
             */
            for (int j = 0; j < listCategoryPriceDish.size(); j++) {
                List<PriceDish> dishList = getPriceDish(j);

                //display title
                if (pos == 0) {
                    return new Container(j, manager.categoryName.getPrintableName(listCategoryPriceDish.get(j).category.getId()));
                }
                pos--;
                if (pos < dishList.size()) {
                    return new Container(j, getPriceDish(j).get(pos));
                }

                // cells left in this category's block after the title, padded to full rows
                int modNumColumn = numColumn;
                int mod = dishList.size() + 1;
                while (mod > modNumColumn) {
                    modNumColumn += numColumn;
                }
                // mod counts the cells after the title, including the dish cells that pos has
                // already passed.
                mod = modNumColumn - 1;

                if (pos < mod) {
                    return null;
                }
                pos -= mod;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Pairs a cell's content, either a String label or a PriceDish, with its category index or
     * negative header code; that number picks the colour and the view tag.
     */
    class Container {
        int categoryIndex;
        Object content;

        Container(int categoryIndex, Object content) {
            this.categoryIndex = categoryIndex;
            this.content = content;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A layout is inflated only for a fresh view, chosen by displayType. A recycled view is
     * rebound as is, which relies on displayType not changing after construction. Any exception
     * while binding is swallowed, and the view is returned as far as it was set up.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup arg2) {

        if (convertView == null) {
            if (displayType == 0) {
                convertView = LayoutInflater
                        .from(arg2.getContext())
                        .inflate(
                                R.layout.show_quick_dish_grid_small_no_graphic,
                                null);
            } else if (displayType == 1) {
                convertView = LayoutInflater
                        .from(arg2.getContext())
                        .inflate(
                                R.layout.show_quick_dish_grid_small,
                                null);
            } else if (displayType == 2) {
                convertView = LayoutInflater
                        .from(arg2.getContext())
                        .inflate(
                                R.layout.show_quick_dish_grid_small2,
                                null);
            } else if (displayType == 3) {
                convertView = LayoutInflater
                        .from(arg2.getContext())
                        .inflate(
                                R.layout.show_quick_dish_grid_small3,
                                null);
            }
        }

        try {

            // The tag is cleared first so a recycled view does not keep the PriceDish or code of
            // the cell it showed before; padding cells end up with no tag.
            convertView.setTag(null);
	/*
	 * interested in PriceDish object only
	 */


            Object dishObj = getItem(position);

            RelativeLayout layoutCategory = (RelativeLayout) convertView.findViewById(R.id.layoutCategory);
            RelativeLayout layoutDish = (RelativeLayout) convertView.findViewById(R.id.layoutDish);

            if (dishObj != null && dishObj instanceof Container) {
                convertView.setVisibility(View.VISIBLE);

                Container container = (Container) dishObj;
                Object dishObjContent = container.content;

                if (dishObjContent instanceof PriceDish) {
                    layoutCategory.setVisibility(View.GONE);
                    layoutDish.setVisibility(View.VISIBLE);
                    //dish view
                    if (pictureGridWidth != -1) {
                        // When a width is given, the dish cell takes it and also uses it as the
                        // height, except for displayType 0, which makes square cells.
                        android.view.ViewGroup.LayoutParams params = layoutDish.getLayoutParams();
                        params.width = pictureGridWidth;
                        if (displayType != 0) {
                            params.height = pictureGridWidth;
                        }
                        layoutDish.setLayoutParams(params);
                    }

                    PriceDish priceDish = (PriceDish) dishObjContent;

                    manager.getUI().displayDishBasic(priceDish.getDish(), convertView, false, 0, false);

                    ImageView imageStockLow = (ImageView) convertView.findViewById(R.id.imageViewStockLow);
                    TextView textShowPiceName = (TextView) convertView.findViewById(R.id.textShowPiceName);
                    TextView textShowPiceValue = (TextView) convertView.findViewById(R.id.textShowPiceValue);

                    Price indicatePrice = priceDish.getIndicatedPrice();

                    textShowPiceName.setText(manager.pricesName.getPrintableName(indicatePrice.getNameId()));

                    // When the first usage from getUsages(2, false) is a UsageDish, the price
                    // shows as SET or ITEM, with the value in parentheses if it is not zero. An
                    // ITEM of value 0 shows just ITEM.
                    List<Usage> lUsage = indicatePrice.getUsages(2, false);

                    if (lUsage == null || lUsage.isEmpty() || !(lUsage.get(0) instanceof UsageDish)) {
                        textShowPiceValue.setText(manager.formatPriceSpecial(indicatePrice.getValue(), false));
                    } else {
                        String setType = "SET";
                        switch (((UsageDish) lUsage.get(0)).getSetType()) {
                            case UsageDish.SET_TYPE_ITEM:
                                setType = "ITEM";
                                break;
                        }
                        if (indicatePrice.getValue().doubleValue() != 0) {
                            textShowPiceValue.setText(setType + "(" + manager.formatPriceSpecial(indicatePrice.getValue(), false) + ")");
                        } else {
                            textShowPiceValue.setText(setType);
                        }

                    }

                    TextView textDishName = (TextView) convertView.findViewById(R.id.editTextNameOfDish);
                    if (priceDish.getDish().isStockAlert()) {
                        imageStockLow.setVisibility(View.VISIBLE);
                    } else {
                        imageStockLow.setVisibility(View.GONE);
                    }

                    // displayType 1 tints the name by category. displayType 0 tints the whole cell
                    // by the dish's own item colour when that is positive, and by category
                    // otherwise. Types 2 and 3 set no colour here.
                    if (displayType == 1) {
                        textDishName.setBackgroundResource(getColorResource(container.categoryIndex));
                    } else if (displayType == 0) {
                        View lContent = convertView.findViewById(R.id.layoutContent);
                        if (lContent != null) {
                            if (priceDish == null || priceDish.getDish() == null || priceDish.getDish().getItemColor() <= 0) {
                                lContent.setBackgroundResource(getColorResource(container.categoryIndex));
                            } else {
                                lContent.setBackgroundResource(QuickDishItemAdapterV2.getItemColorResource(priceDish.getDish().getItemColor()));
                            }
                        }
                    }


                    convertView.setTag(priceDish);
                } else if (dishObjContent instanceof String) {
                    layoutDish.setVisibility(View.GONE);
                    layoutCategory.setVisibility(View.VISIBLE);
                    if (pictureGridWidth != -1) {
                        android.view.ViewGroup.LayoutParams params = layoutCategory.getLayoutParams();
                        params.width = pictureGridWidth;
                        if (displayType != 0) {
                            params.height = pictureGridWidth;
                        }
                        layoutCategory.setLayoutParams(params);
                    }

                    TextView textViewCat = (TextView) convertView.findViewById(R.id.textViewCategory);
                    View lContent = convertView.findViewById(R.id.layoutCatContent);
                    lContent.setBackgroundResource(getColorResource(container.categoryIndex));

                    textViewCat.setText((String) dishObjContent);
                    // A category title cell inside a selected category gets tag -1, the same as
                    // the category-list header cell. Other label cells are tagged with their
                    // category index or header code.
                    if (container.categoryIndex >= 0 && typeDisplay >= 0) {
                        convertView.setTag(new Integer(-1));
                    } else {
                        convertView.setTag(new Integer(container.categoryIndex));
                    }
                }
            } else {
                // Padding cells are INVISIBLE rather than GONE and are sized like a dish cell, so
                // they still take up a grid cell's space.
                convertView.setVisibility(View.INVISIBLE);
                layoutCategory.setVisibility(View.GONE);
                layoutDish.setVisibility(View.VISIBLE);
                if (pictureGridWidth != -1) {
                    android.view.ViewGroup.LayoutParams params = layoutDish.getLayoutParams();
                    params.width = pictureGridWidth;
                    if (displayType != 0) {
                        params.height = pictureGridWidth;
                    }
                    layoutDish.setLayoutParams(params);
                }
            }

        } catch (Exception e) {
        }
        return convertView;
    }

    /**
     * Codes of -200 and below are black, and other negatives are grey. Category indexes cycle
     * through four colours by index % 4: 0 green, 1 blue, 2 orange and 3 red, so index 6 is
     * orange.
     */
    public static int getColorResource(int index) {
        if (index < 0) {
            if (index <= -200) {
                return R.color.black_v2;
            } else {
                return R.color.grey_v2;
            }
        }
        switch (index % 4) {
            case 1:
                return android.R.color.holo_blue_dark;
            case 2:
                return android.R.color.holo_orange_dark;
            case 3:
                return android.R.color.holo_red_dark;
            default:
                return android.R.color.holo_green_dark;
        }
    }
}
