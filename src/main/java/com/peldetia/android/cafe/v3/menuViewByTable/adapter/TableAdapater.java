/*
 * Feeds a list view that draws dishes as a table. Row 0 is a header row, and every later row shows
 * one dish from dishList. getView inflates a row with thirteen column layouts, or reuses a
 * recycled one. initializeView then shows one column per MenuHeader and fills each dish cell
 * through parseDetailsBy, which turns a header tag into text using helpers that join category,
 * station, price, inventory, set meal and modifier names. Each sortBy method reverses dishList if
 * it is already in that column's order and sorts it otherwise, so repeated calls flip the
 * direction. The update methods swap in new lists and redraw.
 */
package com.peldetia.android.cafe.v3.menuViewByTable.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.v3.menuViewByTable.utils.MenuHeader;
import com.peldetia.android.cafe.v3.menuViewByTable.utils.TextViewAutoSizeWidth;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.UsageDish;
import com.welnetia.sdk.storage.name.CategoryName;
import com.welnetia.sdk.storage.name.DepartmentName;
import com.welnetia.sdk.storage.source.InventoryDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class TableAdapater extends BaseAdapter {
    /**
     * Used for resources and name lookups: color values in initializeView and the CategoryName
     * instance in setCategory.
     */
    private Activity context;
    private HorizontalScrollView horizontalScrollView;
    private ScrollView scrollView;
    private float x1, x2;
    private List<MenuHeader> menuHeaderList = new ArrayList<>();
    private List<Dish> dishList = new ArrayList<>();
    /**
     * A row whose dish is in this list, matched through contains, gets a gray background. It is
     * read on every bind, so a change shows after notifyDataSetChanged.
     */
    private List<Dish> selectedDishList = new ArrayList<>();
    /**
     * Gives the column width for each header tag, so a column has the same width in the header and
     * in every dish row.
     */
    private TextViewAutoSizeWidth textViewAutoSizeWidth;
    private DishManager dishManager;

    /**
     * Stores the given lists by reference. The sort methods reorder dishList in place, so the
     * caller's list object is reordered too, and it must be modifiable for Collections.sort and
     * reverse.
     */
    public TableAdapater(Activity context, DishManager dishManager, List<MenuHeader> menuHeaderList,
                         List<Dish> dishList, List<Dish> selectedDishList, TextViewAutoSizeWidth textViewAutoSizeWidth) {
        this.context = context;
        this.dishManager = dishManager;
        this.menuHeaderList = menuHeaderList;
        this.dishList = dishList;
        this.selectedDishList = selectedDishList;
        this.textViewAutoSizeWidth = textViewAutoSizeWidth;
    }

    @Override
    public int getCount() {
        // One extra row is added for the header. With 3 dishes the count is 4, and positions 1 to
        // 3 map to dishList indices 0 to 2.
        return dishList.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 is the header row
        if (position == 0) {
            // A null item is what makes initializeView draw the header styling instead of dish
            // text.
            return null;
        } else {
            return dishList.get(position - 1);
        }
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id follows the row, not the dish, once the
        // list is sorted or filtered.
        return position;
    }

    public void setScrollView(HorizontalScrollView horizontalScrollView, ScrollView scrollView) {
        this.horizontalScrollView = horizontalScrollView;
        this.scrollView = scrollView;
    }

    public Dish getCurrentDish(int position) {
        // Uses the same position-to-index offset as getItem but has no header check, so position 0
        // gives index -1 and throws.
        return dishList.get(position - 1);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates only when the list view has no recycled row. Otherwise the holder saved in the
        // tag is reused, so every bind must reset all column state itself, which initializeView
        // does.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            convertView = layoutInflater.inflate(R.layout.custom_menu_by_table_section, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.linearLayout = convertView.findViewById(R.id.mainSection);
            viewHolder.linearLayoutList.clear();
            // The order of layout1 to layout13 sets the column order. Header i fills the i-th
            // layout, so at most thirteen headers can be shown.
            viewHolder.linearLayoutList.add((LinearLayout) convertView.findViewById(R.id.layout1));
            viewHolder.linearLayoutList.add((LinearLayout) convertView.findViewById(R.id.layout2));
            viewHolder.linearLayoutList.add((LinearLayout) convertView.findViewById(R.id.layout3));
            viewHolder.linearLayoutList.add((LinearLayout) convertView.findViewById(R.id.layout4));
            viewHolder.linearLayoutList.add((LinearLayout) convertView.findViewById(R.id.layout5));
            viewHolder.linearLayoutList.add((LinearLayout) convertView.findViewById(R.id.layout6));
            viewHolder.linearLayoutList.add((LinearLayout) convertView.findViewById(R.id.layout7));
            viewHolder.linearLayoutList.add((LinearLayout) convertView.findViewById(R.id.layout8));
            viewHolder.linearLayoutList.add((LinearLayout) convertView.findViewById(R.id.layout9));
            viewHolder.linearLayoutList.add((LinearLayout) convertView.findViewById(R.id.layout10));
            viewHolder.linearLayoutList.add((LinearLayout) convertView.findViewById(R.id.layout11));
            viewHolder.linearLayoutList.add((LinearLayout) convertView.findViewById(R.id.layout12));
            viewHolder.linearLayoutList.add((LinearLayout) convertView.findViewById(R.id.layout13));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Null for position 0 and a Dish for every other position.
        Dish dish = (Dish) getItem(position);

        initializeView(dish, viewHolder, position);
        return convertView;
    }

    private void initializeView(Dish dish, ViewHolder viewHolder, int position) {

        // Hides all thirteen columns first, because a recycled row may still show columns from a
        // longer header list.
        for (int i = 0; i < viewHolder.linearLayoutList.size(); i++) {
            viewHolder.linearLayoutList.get(i).setVisibility(View.GONE);
        }

        for (int i = 0; i < menuHeaderList.size(); i++) {

            MenuHeader menuHeader = menuHeaderList.get(i);

            // Index i must stay below thirteen. A fourteenth header has no layout, and get throws
            // IndexOutOfBoundsException.
            LinearLayout linearLayout = viewHolder.linearLayoutList.get(i);
            linearLayout.setVisibility(View.VISIBLE);

            // Assumes the cell's TextView is the second child of each column layout in
            // custom_menu_by_table_section.
            TextView tv = (TextView) linearLayout.getChildAt(1);
            tv.setTag(menuHeader.getHeaderName());

            // Header and dish rows take their width from the same tag, so each cell lines up with
            // its header.
            int value = textViewAutoSizeWidth.setByTag(menuHeader.getTag());
            setTvHeigthWidth(tv, value, LinearLayout.LayoutParams.WRAP_CONTENT);


            // In the header row the text is the header tag, allowed to wrap, in bold white on the
            // header background.
            if (dish == null) {
                tv.setSingleLine(false);
                tv.setText(menuHeader.getTag());
                // The row background is set on the outer section once per column. Each write uses
                // the same color, so the repeats have no further effect.
                viewHolder.linearLayout.setBackgroundResource(R.color.inventory_detail_header_bg);
                tv.setTextColor(context.getResources().getColor(R.color.white));
                tv.setTypeface(null, Typeface.BOLD);
            } else {

                // Dish cells stay on one line. The selection lookup uses position - 1, which gives
                // the same dish as the dish argument.
                tv.setSingleLine(true);
                if (selectedDishList.contains(dishList.get(position - 1))) {
                    viewHolder.linearLayout.setBackgroundResource(R.color.gray);

                } else {
                    viewHolder.linearLayout.setBackgroundResource(R.color.white);
                }

                // Resets every style the header branch sets, so a recycled header row does not
                // carry bold or white text into a dish row.
                tv.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                tv.setTextColor(context.getResources().getColor(R.color.black));
                tv.setTypeface(null, Typeface.NORMAL);
                // menuHeaderList.get(i) is the same menuHeader read at the top of the loop.
                tv.setText(parseDetailsBy(menuHeaderList.get(i).getTag(), dish));
            }
        }
    }

    /**
     * Changes the existing LayoutParams, so the view must already have them from inflation.
     * requestLayout makes the new size take effect, and a view that is not a TextView is left
     * unchanged.
     */
    private void setTvHeigthWidth(View child, int width, int height) {
        if (child instanceof TextView) {
            TextView tv = (TextView) child;
            tv.getLayoutParams().height = height;
            tv.getLayoutParams().width = width;
            tv.requestLayout();
        }
    }

    /**
     * Holds the outer section layout and the thirteen column layouts of one row, and is kept in
     * the row's tag for reuse.
     */
    class ViewHolder {
        List<LinearLayout> linearLayoutList = new ArrayList<>();
        LinearLayout linearLayout;
    }

    /**
     * Maps a header tag to cell text. Tags must match these strings exactly, and an unknown tag or
     * a null helper result gives the empty string. Each helper is called a second time when its
     * first result is non-null.
     */
    private String parseDetailsBy(String tag, Dish dish) {
        String text = "";
        switch (tag) {
            case "Name":
                text = String.valueOf(dish.getName());
                break;
            case "ID":
                text = String.valueOf(dish.getId());
                break;
            case "Description":
                text = dish.getDescription() != null ? dish.getDescription() : text;
                break;
            case "Status":
                // Shows the raw boolean as "true" or "false".
                text = String.valueOf(dish.isEnable());
                break;
            case "Category":
                text = setCategory(dish) != null ? setCategory(dish) : text;
                break;
            case "Prepare Station":
                text = setPrepareStation(dish) != null ? setPrepareStation(dish) : text;
                break;
            case "Modifier":
                text = modifier(dish) != null ? modifier(dish) : text;
                break;
            case "Price Name":
                text = setPriceValue(dish, "PriceName") != null ? setPriceValue(dish, "PriceName") : text;
                break;
            case "Price Value":
                text = setPriceValue(dish, "PriceValue") != null ? setPriceValue(dish, "PriceValue") : text;
                break;
            case "Price Set No":
                text = setPriceValue(dish, "PriceSetNo") != null ? setPriceValue(dish, "PriceSetNo") : text;
                break;
            case "Inventory":
                // The numbers 1 and 2 in this case and in Set Meal go straight to Price.getUsages
                // as the usage type argument.
                text = setInventory(dish, 1) != null ? setInventory(dish, 1) : text;
                break;
            case "Set Meal":
                text = setMeal(dish, 2) != null ? setMeal(dish, 2) : text;
                break;
            case "Promotion":
                // Does not depend on the dish, so every row shows the same joined list of all
                // category master names.
                text = setPromotion();
                break;
        }
        return text;
    }

    /**
     * Sorting the same column twice in a row flips its order, because each sortBy method reverses
     * a list it finds already in that order. The tags match parseDetailsBy except Promotion, which
     * has no sort. An unknown tag only redraws.
     */
    private void sortByHeaderTag(String tag) {
        switch (tag) {
            case "ID":
                sortById();
                break;
            case "Name":
                sortByName();
                break;
            case "Description":
                sortByDescription();
                break;
            case "Status":
                sortByStatus();
                break;
            case "Category":
                sortByCategory();
                break;
            case "Prepare Station":
                sortByPrepareStation();
                break;
            case "Modifier":
                sortByModifier();
                break;
            case "Price Name":
                sortByPriceName();
                break;
            case "Price Set No":
                sortByPriceSetNo();
                break;
            case "Inventory":
                sortByInventory();
                break;
            case "Set Meal":
                sortByMeal();
                break;
            case "Price Value":
                sortByPriceValue();
                break;
        }
        // Redraws after any reorder, because getView reads dishList by index.
        notifyDataSetChanged();
    }

    private void sortById() {
        // isSorted uses the same comparator as the sort. After a sort, the next call finds the
        // list ordered and reverses it. After a reverse, the list is out of comparator order
        // unless all keys are equal, so the next call sorts again.
        if (isSorted(dishList, IdComarator)) {
            Collections.reverse(dishList);
        } else {
            Collections.sort(dishList, IdComarator);
        }
    }

    private void sortByName() {
        if (isSorted(dishList, NameComarator)) {
            Collections.reverse(dishList);
        } else {
            Collections.sort(dishList, NameComarator);
        }
    }

    private void sortByDescription() {
        if (isSorted(dishList, DescriptionComarator)) {
            Collections.reverse(dishList);
        } else {
            Collections.sort(dishList, DescriptionComarator);
        }
    }

    private void sortByStatus() {
        if (isSorted(dishList, StatusComarator)) {
            Collections.reverse(dishList);
        } else {
            Collections.sort(dishList, StatusComarator);
        }

    }

    private void sortByCategory() {
        // The comparator is written twice, once for the check and once for the sort. Both must
        // stay identical, or the check no longer matches the sort and the flip can fail. Dishes
        // with no categories compare as "" and come first in ascending order.
        if (isSorted(dishList, new Comparator<Dish>() {
            @Override
            public int compare(Dish dish, Dish dish1) {
                String curCategory = setCategory(dish) != null ? setCategory(dish) : "";
                String nextCategory = setCategory(dish1) != null ? setCategory(dish1) : "";
                return curCategory.compareTo(nextCategory);
            }
        })) {
            Collections.reverse(dishList);
        } else {
            Collections.sort(dishList, new Comparator<Dish>() {
                @Override
                public int compare(Dish dish, Dish dish1) {
                    String curCategory = setCategory(dish) != null ? setCategory(dish) : "";
                    String nextCategory = setCategory(dish1) != null ? setCategory(dish1) : "";
                    return curCategory.compareTo(nextCategory);
                }
            });
        }
    }

    private void sortByPrepareStation() {
        // Dishes with no prepare station compare as "", so they come first when the list is sorted
        // and last after the flip.
        if (isSorted(dishList, new Comparator<Dish>() {
            @Override
            public int compare(Dish dish, Dish dish1) {
                String curPrepareStation = setPrepareStation(dish) != null ? setPrepareStation(dish) : "";
                String nextPrepareStation = setPrepareStation(dish1) != null ? setPrepareStation(dish1) : "";
                return curPrepareStation.compareTo(nextPrepareStation);
            }
        })) {
            Collections.reverse(dishList);
        } else {
            Collections.sort(dishList, new Comparator<Dish>() {
                @Override
                public int compare(Dish dish, Dish dish1) {
                    String curPrepareStation = setPrepareStation(dish) != null ? setPrepareStation(dish) : "";
                    String nextPrepareStation = setPrepareStation(dish1) != null ? setPrepareStation(dish1) : "";
                    return curPrepareStation.compareTo(nextPrepareStation);
                }
            });
        }
    }

    private void sortByModifier() {
        if (isSorted(dishList, new Comparator<Dish>() {
            @Override
            public int compare(Dish dish, Dish dish1) {
                // Dishes without a modifier name compare as "" and come first in the comparator's
                // order.
                String curModifier = modifier(dish) != null ? modifier(dish) : "";
                String nextModifier = modifier(dish1) != null ? modifier(dish1) : "";
                return curModifier.compareTo(nextModifier);
            }
        })) {
            Collections.reverse(dishList);
        } else {
            Collections.sort(dishList, new Comparator<Dish>() {
                @Override
                public int compare(Dish dish, Dish dish1) {
                    String curModifier = modifier(dish) != null ? modifier(dish) : "";
                    String nextModifier = modifier(dish1) != null ? modifier(dish1) : "";
                    return curModifier.compareTo(nextModifier);
                }
            });
        }
    }

    private void sortByPriceName() {
        if (isSorted(dishList, new Comparator<Dish>() {
            @Override
            public int compare(Dish dish, Dish dish1) {
                // Compares the joined price names, so a dish with several prices is ordered by its
                // whole "a, b" string, led by its first price name.
                String curPriceName = setPriceValue(dish, "PriceName") != null ? setPriceValue(dish, "PriceName") : "";
                String nextPriceName = setPriceValue(dish1, "PriceName") != null ? setPriceValue(dish1, "PriceName") : "";
                return curPriceName.compareTo(nextPriceName);
            }
        })) {
            Collections.reverse(dishList);
        } else {
            Collections.sort(dishList, new Comparator<Dish>() {
                @Override
                public int compare(Dish dish, Dish dish1) {
                    String curPriceName = setPriceValue(dish, "PriceName") != null ? setPriceValue(dish, "PriceName") : "";
                    String nextPriceName = setPriceValue(dish1, "PriceName") != null ? setPriceValue(dish1, "PriceName") : "";
                    return curPriceName.compareTo(nextPriceName);
                }
            });
        }
    }

    private void sortByPriceSetNo() {
        if (isSorted(dishList, new Comparator<Dish>() {
            @Override
            public int compare(Dish dish, Dish dish1) {
                // Set numbers are compared as text. "1, 2" sorts after "1", because a longer
                // string with the same start is greater.
                String curPriceSetNo = setPriceValue(dish, "PriceSetNo") != null ? setPriceValue(dish, "PriceSetNo") : "";
                String nextPriceSetNo = setPriceValue(dish1, "PriceSetNo") != null ? setPriceValue(dish1, "PriceSetNo") : "";
                return curPriceSetNo.compareTo(nextPriceSetNo);
            }
        })) {
            Collections.reverse(dishList);
        } else {
            Collections.sort(dishList, new Comparator<Dish>() {
                @Override
                public int compare(Dish dish, Dish dish1) {
                    String curPriceSet = setPriceValue(dish, "PriceSetNo") != null ? setPriceValue(dish, "PriceSetNo") : "";
                    String nextPriceSet = setPriceValue(dish1, "PriceSetNo") != null ? setPriceValue(dish1, "PriceSetNo") : "";
                    return curPriceSet.compareTo(nextPriceSet);
                }
            });
        }
    }

    private void sortByInventory() {
        if (isSorted(dishList, new Comparator<Dish>() {
            @Override
            public int compare(Dish dish, Dish dish1) {
                // setInventory may return null, including after a caught NullPointerException, and
                // null compares as "".
                String curInventory = setInventory(dish, 1) != null ? setInventory(dish, 1) : "";
                String nextInventory = setInventory(dish1, 1) != null ? setInventory(dish1, 1) : "";
                return curInventory.compareTo(nextInventory);
            }
        })) {
            Collections.reverse(dishList);
        } else {
            Collections.sort(dishList, new Comparator<Dish>() {
                @Override
                public int compare(Dish dish, Dish dish1) {
                    String curInventory = setInventory(dish, 1) != null ? setInventory(dish, 1) : "";
                    String nextInventory = setInventory(dish1, 1) != null ? setInventory(dish1, 1) : "";
                    return curInventory.compareTo(nextInventory);
                }
            });
        }
    }

    private void sortByMeal() {
        if (isSorted(dishList, new Comparator<Dish>() {
            @Override
            public int compare(Dish dish, Dish dish1) {
                // An empty string from setMeal, meaning usages but no meal entries, compares equal
                // to null here because both become "".
                String curSetMeal = setMeal(dish, 2) != null ? setMeal(dish, 2) : "";
                String nextSetMeal = setMeal(dish1, 2) != null ? setMeal(dish1, 2) : "";
                return curSetMeal.compareTo(nextSetMeal);
            }
        })) {
            Collections.reverse(dishList);
        } else {
            Collections.sort(dishList, new Comparator<Dish>() {
                @Override
                public int compare(Dish dish, Dish dish1) {
                    String curSetMeal = setMeal(dish, 2) != null ? setMeal(dish, 2) : "";
                    String nextSetMeal = setMeal(dish1, 2) != null ? setMeal(dish1, 2) : "";
                    return curSetMeal.compareTo(nextSetMeal);
                }
            });
        }
    }

    private void sortByPriceValue() {
        if (isSorted(dishList, new Comparator<Dish>() {
            @Override
            public int compare(Dish dish, Dish dish1) {
                // Sorts in descending order by first price. With values 5 and 12, compare returns
                // 12 - 5 = 7, so the dish priced 12 goes first and the first sort puts the highest
                // price on top.
                int curPriceValue = getPriceValue(dish);
                int nextPriceValue = getPriceValue(dish1);
                return nextPriceValue - curPriceValue;
            }
        })) {
            Collections.reverse(dishList);
        } else {
            Collections.sort(dishList, new Comparator<Dish>() {
                @Override
                public int compare(Dish dish, Dish dish1) {
                    int curPriceValue = getPriceValue(dish);
                    int nextPriceValue = getPriceValue(dish1);
                    return nextPriceValue - curPriceValue;
                }
            });
        }
    }

    /**
     * Only the first price counts, converted with intValue. A null or empty price list counts as
     * 0.
     */
    private int getPriceValue(Dish dish) {
        int price = 0;
        List<Price> priceList = dish.getListPrices();
        if (priceList != null && priceList.size() > 0) {
            if (priceList != null && priceList.size() > 0) {
                price = priceList.get(0).getValue().intValue();
            }
        }
        return price;
    }

    /**
     * Parses the string form of the id as an int, so ids must be numeric and fit in an int, or
     * parseInt throws NumberFormatException. The order is descending: ids 3 and 7 give 7 - 3 = 4,
     * which puts 7 first.
     */
    private Comparator<Dish> IdComarator = new Comparator<Dish>() {
        @Override
        public int compare(Dish dish, Dish dish1) {
            int curId = Integer.parseInt(String.valueOf(dish.getId()));
            int nextId = Integer.parseInt(String.valueOf(dish1.getId()));
            return nextId - curId;
        }
    };

    /**
     * Names must be non-null. String.compareTo is case-sensitive, so "Zucchini" sorts before
     * "apple".
     */
    private Comparator<Dish> NameComarator = new Comparator<Dish>() {
        @Override
        public int compare(Dish dish, Dish dish1) {
            String curName = dish.getName();
            String nextName = dish1.getName();
            return curName.compareTo(nextName);
        }
    };
    /**
     * Null descriptions compare as "" and come first.
     */
    private Comparator<Dish> DescriptionComarator = new Comparator<Dish>() {
        @Override
        public int compare(Dish dish, Dish dish1) {
            String curDescription = dish.getDescription() != null ? dish.getDescription() : "";
            String nextDescription = dish1.getDescription() != null ? dish1.getDescription() : "";
            return curDescription.compareTo(nextDescription);
        }
    };

    /**
     * Compares "false" and "true" as strings, so disabled dishes come before enabled ones in
     * comparator order.
     */
    private Comparator<Dish> StatusComarator = new Comparator<Dish>() {
        @Override
        public int compare(Dish dish, Dish dish1) {
            String curStatus = String.valueOf(dish.isEnable());
            String nextStatus = String.valueOf(dish1.isEnable());
            return curStatus.compareTo(nextStatus);
        }
    };


    /**
     * Returns true for empty and one-item lists, and when no neighbouring pair compares above
     * zero. Equal neighbours count as ordered. It stops at the first pair out of order: keys 1, 1,
     * 3 pass, while 3, 1 fails on the first pair.
     */
    private boolean isSorted(List<Dish> score, Comparator<Dish> comparator) {
        boolean result = true;
        if (!score.isEmpty() && score.size() != 1) {
            Iterator<Dish> iterator = score.iterator();
            Dish last = iterator.next();
            while (iterator.hasNext()) {
                Dish curr = iterator.next();
                if (comparator.compare(last, curr) > 0) {
                    result = false;
                    break;
                }
                last = curr;
            }
        }
        return result;
    }

    /**
     * Returns null only when the dish has no category list, and an empty list gives "". Names come
     * from CategoryName by category id and are joined with ", " in list order.
     */
    private String setCategory(Dish dish) {
        List<Category> categories = dish.getListCategories();
        if (categories != null) {
            CategoryName categoryName = CategoryName.getInstance(context);
            List<CharSequence> categoryNamesList = new ArrayList<>();

            if (categories != null && categories.size() > 0) {
                for (Category cat : categories) {
                    categoryNamesList.add(categoryName.getPrintableName(cat.getId()));
                }
            }
            StringBuilder sb = new StringBuilder();
            for (CharSequence charSequence : categoryNamesList) {
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                sb.append(charSequence);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Builds one entry per price, joined by ", ": the printable price name, the formatted value,
     * or the set number counted from 1. For example, three prices with PriceSetNo give "1, 2, 3".
     * A null or empty price list gives null.
     */
    private String setPriceValue(Dish dish, String tag) {
        List<Price> priceList = dish.getListPrices();
        if (priceList != null && !priceList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < priceList.size(); i++) {
                Price price = priceList.get(i);
                if (i != 0) {
                    sb.append(", ");
                }
                if (tag.equals("PriceName"))
                    sb.append(dishManager.pricesName.getPrintableName(price.getNameId()));
                else if (tag.equals("PriceValue")) {
                    sb.append(dishManager.formatPriceSpecial(price.getValue(), false));
                } else if (tag.equals("PriceSetNo")) {
                    sb.append(i + 1);
                }
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Uses only the usages of the first price that has any, and later prices are skipped. Each
     * usage id is looked up in the inventory data source, and an id with no record shows as Not
     * Available(id).
     */
    private String setInventory(Dish dish, int type) {
        try {
            List<Price> priceList = dish.getListPrices();
            if (priceList != null && !priceList.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                InventoryDataSource inventoryDataSource = dishManager.getInventoryDataSource();
                int i;
                for (int z = 0; z < priceList.size(); z++) {
                    Price price = priceList.get(z);
                    List<Usage> usageDishList = price.getUsages(type, false);
                    if (usageDishList != null && usageDishList.size() > 0) {
                        for (i = 0; i < usageDishList.size(); i++) {
                            Usage usage = usageDishList.get(i);
                            if (i != 0) {
                                sb.append(", ");
                            }
                            Inventory inventory = inventoryDataSource.get(usage.getId());
                            if (inventory != null) sb.append(inventory.getName());
                            else {
                                sb.append("Not Available(" + usage.getId() + ")");
                            }

                        }
                        return sb.toString();
                    }
                }
            }
        } catch (NullPointerException npe) {
            DishManager.eventWarning("Table Adapter", "Null Pointer Exception : " + npe.getMessage());
        }
        return null;
    }

    /**
     * Joins the printable names of the dish's departments by id. It returns null both for no list
     * and for an empty list, while setCategory returns "" for an empty one.
     */
    private String setPrepareStation(Dish dish) {
        List<Department> prepareStationList = dish.getListDepartments();
        if (prepareStationList != null && !prepareStationList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            DepartmentName departmentNames = dishManager.departmentName;
            for (int i = 0; i < prepareStationList.size(); i++) {
                Department departmentPrice = prepareStationList.get(i);
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append(departmentNames.getPrintableName(departmentPrice.getId()));
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Looks up only a modifier index above zero. It uses the DishManager singleton, not the
     * dishManager field, and returns null when either is missing or no name is found.
     */
    private String modifier(Dish dish) {
        String name = null;
        if (dish.getModifierIndex() > 0 && DishManager.getInstance() != null &&
                DishManager.getInstance().modifierName != null) {
            Name n = DishManager.getInstance().modifierName.findName(dish.getModifierIndex());
            if (n != null) name = n.getName();
        }
        return name;
    }

    /**
     * Only usages that are UsageDish, with a nonzero type and set type 0, are named. As in
     * setInventory, only the first price with usages is used. A ", " is added only between names
     * that are shown.
     */
    private String setMeal(Dish dish, int type) {
        List<Price> priceList = dish.getListPrices();
        if (priceList != null && !priceList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            int i;
            for (int z = 0; z < priceList.size(); z++) {
                Price price = priceList.get(z);
                List<Usage> usageDishList = price.getUsages(type, false);
                // If the first price with usages has no meal entries, the result is "" rather than
                // null, and later prices are not checked.
                if (usageDishList != null && usageDishList.size() > 0) {
                    for (i = 0; i < usageDishList.size(); i++) {
                        Usage usage = usageDishList.get(i);
                        if (usage.getType() != Usage.TYPE_INVENTORY && (usage instanceof UsageDish)) {
                            UsageDish usageDish = (UsageDish) usage;
                            if (usageDish.getSetType() == UsageDish.SET_TYPE_MEAL) {
                                if (sb.length() != 0) sb.append(", ");
                                sb.append(usageDish.getDishName());
                            }
                        }
                    }
                    Log.d("====usage", sb.toString());
                    return sb.toString();
                }
            }
        }
        return null;
    }

    /**
     * Replaces the column list. Columns past the new size are hidden on the next bind.
     */
    public void updateMenuList(List<MenuHeader> menuHeaderList) {
        this.menuHeaderList = menuHeaderList;
        notifyDataSetChanged();
    }

    /**
     * The adapter now holds filterList itself, so later sorts reorder that list.
     */
    public void updateFilter(List<Dish> filterList) {
        this.dishList = filterList;
        notifyDataSetChanged();
    }

    /**
     * Replaces both lists together, so the selection check and the row indices refer to the same
     * data.
     */
    public void updateMultipleSelectedDish(List<Dish> dishList, List<Dish> selectedDishList) {
        this.selectedDishList = selectedDishList;
        this.dishList = dishList;
        notifyDataSetChanged();
    }

    /**
     * Ignores the dish and joins the names of all category masters from dishManager with ", ". An
     * empty list gives "".
     */
    private String setPromotion() {
        List<CategoryMaster> categoryMasters = dishManager.getCategoryMaster();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < categoryMasters.size(); i++) {
            CategoryMaster categoryMaster = categoryMasters.get(i);
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(categoryMaster.getName(false));
        }
        return sb.toString();
    }


}
