/*
 * Backs an editable list of dishes with three display modes. Arrange mode shows move handles and
 * hides details. Select mode shows checkboxes backed by a per-row selection list. Normal mode
 * shows expandable detail rows with enable icons. Dishes come from DishManager through update() or
 * from the caller, are reordered in memory with remove()/insert(), and are written back by save(),
 * which renumbers their sort order; delete() removes the checked dishes from the store. getView()
 * binds each row and stores the Dish as the row tag so click listeners can find it, while
 * showStatus() links the dish back to its row for updateDishViewImage().
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.specialTag.SpecialTagUI;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.CategoryName;
import com.welnetia.sdk.storage.name.DepartmentName;
import com.welnetia.sdk.storage.name.PricesName;

import java.util.ArrayList;
import java.util.List;

public class EditDishItemAdapter extends BaseAdapter {
    Context context;

    /**
     * Dishes in display order; an index here is the row position used by getView(), showStatus(),
     * toggletSelect() and delete().
     */
    List<Dish> lDishes = null;
    /**
     * One flag per entry of lDishes at the same index; only setSelect(true) creates it, so it
     * stays null until select mode has been turned on once.
     */
    List<Boolean> lSelected = null;

    /**
     * arrange and select hide the expandable detail panels in getView(); expandAll forces every
     * row's details open.
     */
    boolean arrange, expandAll, select;

    DishManager manager = null;

    public EditDishItemAdapter(Context context) {
        manager = DishManager.getInstance();
        this.context = context;

        lDishes = new ArrayList<Dish>();
        arrange = false;
        expandAll = false;
        select = false;
    }

    public List<Dish> getList() {
        return lDishes;
    }

    public boolean isArrange() {
        return arrange;
    }

    /**
     * Only stores the flag; rows already on screen change mode only when getView() binds them
     * again.
     */
    public void enableArrange(boolean value) {
        arrange = value;
    }

    /**
     * Turning select mode on rebuilds lSelected sized to the current lDishes with every entry
     * false, so earlier checks are lost; turning it off leaves the old list untouched.
     */
    public void setSelect(boolean value) {
        select = value;

        // Clear the selection
        if (select == true) {
            lSelected = new ArrayList<Boolean>();
            for (int i = 0; i < lDishes.size(); i++) {
                lSelected.add(new Boolean(false));
            }
        }
    }

    public boolean getSelect() {
        return select;
    }

    /**
     * Flips the flag at position and returns the new value; lSelected must already exist with an
     * entry for position, which setSelect(true) provides.
     */
    public boolean toggletSelect(int position) {
        Boolean value = lSelected.get(position);
        if (value) {
            value = false;
        } else {
            value = true;
        }
        lSelected.set(position, value);
        return value;
    }

    /**
     * Size of the whole menu as given by updateTotal(); save() compares the list size against it
     * to tell a full list from a shorter subset, and it stays 0 until updateTotal() is called.
     */
    int totalCount = 0;

    public void updateTotal(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Reloads every dish from the manager, then reapplies the current select mode, which resets
     * lSelected to the new size with nothing checked. If listDish() throws, the stack trace is
     * printed and the previous list stays.
     */
    public void update() {
        try {
            if (manager != null) {
                lDishes = manager.listDish();
                setSelect(select);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adopts the caller's list reference, so later remove()/insert() calls change that same list;
     * the selection is reset as in update().
     */
    public void update(List<Dish> lDishes) {
        this.lDishes = lDishes;
        setSelect(select);
    }

    /**
     * remove() and the insert() overloads change only the in-memory list; nothing reaches the
     * store until save().
     */
    public void remove(int position) {
        lDishes.remove(position);
    }

    public void insert(Dish dish, int position) {
        lDishes.add(position, dish);
    }

    public void insert(Dish dish) {
        lDishes.add(dish);
    }

    /**
     * Renumbers each dish by its position and saves it. A list at least as long as totalCount gets
     * orders 100, 200, 300 and so on. A shorter list starts from its lowest existing order and
     * steps by 1, so orders 7, 4, 9 become 4, 5, 6. Lists with fewer than two dishes are not saved
     * at all.
     */
    public void save() {
        long base = 100;
        long delta = 100;
        if (lDishes.size() < totalCount) {
            base = 0;
            delta = 1;
        }

        if (lDishes != null && lDishes.size() > 1) {
            if (base == 0) {
                // Partial list: start from the lowest existing order
                base = (int) lDishes.get(0).getOrder();
                for (int i = 1; i < lDishes.size(); i++) {
                    if (base > lDishes.get(i).getOrder()) {
                        base = (int) lDishes.get(i).getOrder();
                    }
                }
            }

            for (int i = 0; i < lDishes.size(); i++) {
                Dish dish = lDishes.get(i);
                // Full list example: index 2 gets 100 + 2 * 100 = 300.
                dish.setOrder(base + i * delta);
                manager.saveDish(dish, true, false, false);
            }
            // Sends one change notification and sets one menu-update date for the whole batch,
            // after every dish has been saved.
            manager.notifyClientDishChange();
            PrefManager.setMenuUpdateDate(context);
        }
    }

    /**
     * Deletes each checked dish from the store and then notifies once; outside select mode nothing
     * happens. The deleted dishes remain in lDishes until the list is reloaded.
     */
    public void delete() {
        if (select == true) {
            for (int i = 0; i < lDishes.size(); i++) {
                if (lSelected.get(i)) {
                    Dish dish = lDishes.get(i);
                    manager.deleteDish(dish);
                }
            }
            manager.notifyClientDishChange();
            PrefManager.setMenuUpdateDate(context);
        }
    }

    public void setExpandAll(boolean value) {
        expandAll = value;
    }

    public boolean getExpandAll() {
        return expandAll;
    }

    @Override
    public int getCount() {
        return lDishes.size();
    }

    @Override
    public Object getItem(int position) {
        return lDishes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the slot rather than the dish and changes whenever
        // the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A reused convertView still shows the previous dish until the code below rebinds its
        // panels, texts and tags.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.show_edit_dish_list, null);
        }

        Object o = getItem(position);
        if (o instanceof Dish) {

            View layoutExpand = v.findViewById(R.id.layoutExpand);
            View layoutCollapse = v.findViewById(R.id.layoutCollapse);

            Dish dish = (Dish) o;

            // Fills the basic dish fields through the manager's UI helper before the mode-specific
            // panels below are set.
            manager.getUI().displayDishBasic(dish, v, false, -1, true);

            // In arrange or select mode both detail panels are hidden and no expand or collapse
            // listeners are attached.
            if (isArrange() == true || getSelect() == true) {
                layoutCollapse.setVisibility(View.GONE);
                layoutExpand.setVisibility(View.GONE);
            } else {
                View layoutExpandAction = v.findViewById(R.id.layoutOnExpand);
                View layoutCollapseAction = v.findViewById(R.id.layoutOnCollapse);

                // The listener takes its row from its own tag and the dish from that row's tag
                // instead of capturing this call's locals, so it stays correct after the row is
                // recycled for another dish.
                layoutExpandAction.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (v != null && v.getTag() != null && v.getTag() instanceof View) {
                            View rootView = (View) v.getTag();
                            if (rootView.getTag() instanceof Dish) {
                                Dish dish = (Dish) rootView.getTag();
                                // Tag 1 marks this dish as expanded so the state survives
                                // scrolling and rebinding; the collapse listener clears it to
                                // null.
                                dish.setTag(1);

                                View layoutExpand = rootView.findViewById(R.id.layoutExpand);
                                View layoutCollapse = rootView.findViewById(R.id.layoutCollapse);

                                layoutCollapse.setVisibility(View.VISIBLE);
                                layoutExpand.setVisibility(View.GONE);
                            }
                        }
                    }
                });

                layoutCollapseAction.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (v != null && v.getTag() != null && v.getTag() instanceof View) {
                            View rootView = (View) v.getTag();
                            if (rootView.getTag() instanceof Dish) {
                                Dish dish = (Dish) rootView.getTag();
                                dish.setTag(null);

                                View layoutExpand = rootView.findViewById(R.id.layoutExpand);
                                View layoutCollapse = rootView.findViewById(R.id.layoutCollapse);

                                layoutCollapse.setVisibility(View.GONE);
                                layoutExpand.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                // Each action view carries its row so the listeners above can reach the row's
                // panels and its Dish tag.
                layoutExpandAction.setTag(v);
                layoutCollapseAction.setTag(v);

                // A row opens when expandAll is set or the user expanded this dish (integer tag
                // above 0). Under expandAll the collapse control is hidden, because every row is
                // held open.
                if (expandAll == true || ((dish.getTag() != null || (dish.getTag() instanceof Integer)) && (Integer) dish.getTag() > 0)) {
                    layoutCollapse.setVisibility(View.VISIBLE);
                    layoutExpand.setVisibility(View.GONE);
                    if (expandAll == true) {
                        layoutCollapseAction.setVisibility(View.GONE);
                    } else {
                        layoutCollapseAction.setVisibility(View.VISIBLE);
                    }
                } else {
                    layoutCollapse.setVisibility(View.GONE);
                    layoutExpand.setVisibility(View.VISIBLE);
                }

                TextView textViewPrices = (TextView) v.findViewById(R.id.textViewPrices);
                TextView textViewDepartment = (TextView) v.findViewById(R.id.textViewDepartment);
                TextView textViewCategory = (TextView) v.findViewById(R.id.textViewCategory);

                // Categories, departments and prices are each joined with " | ". Empty category or
                // department lists hide their view, while an empty price list just sets empty
                // text.
                StringBuilder data = new StringBuilder();

                List<Category> listCategories = dish.getListCategories();
                if (listCategories != null && listCategories.isEmpty() == false) {
                    data = new StringBuilder();

                    CategoryName categoryName = manager.categoryName;

                    for (int i = 0; i < listCategories.size(); i++) {
                        Category category = listCategories.get(i);

                        if (i != 0) {
                            data.append(" | ");
                        }
                        data.append(categoryName.getPrintableName(category.getId()));
                    }
                    textViewCategory.setText(data.toString());
                    textViewCategory.setVisibility(View.VISIBLE);
                } else {
                    textViewCategory.setVisibility(View.GONE);
                }

                List<Department> listDepartments = dish.getListDepartments();
                if (listDepartments != null && listDepartments.isEmpty() == false) {
                    data = new StringBuilder();

                    DepartmentName departmentName = manager.departmentName;

                    for (int i = 0; i < listDepartments.size(); i++) {
                        Department department = listDepartments.get(i);
                        if (i != 0) {
                            data.append(" | ");
                        }
                        data.append(departmentName.getPrintableName(department.getId()));
                    }
                    textViewDepartment.setText(data.toString());
                    textViewDepartment.setVisibility(View.VISIBLE);
                } else {
                    textViewDepartment.setVisibility(View.GONE);
                }

                data = new StringBuilder();
                List<Price> listPrices = dish.getListPrices();
                if (listPrices != null && listPrices.isEmpty() == false) {

                    PricesName pricesName = manager.pricesName;

                    for (int i = 0; i < listPrices.size(); i++) {
                        Price price = listPrices.get(i);
                        if (i != 0) {
                            data.append(" | ");
                        }
                        data.append(pricesName.getPrintableName(price.getNameId()));
                        // Each price reads as its name followed by the formatted value in
                        // parentheses, for example "Large(4.50)".
                        data.append("(" + manager.formatPrice(price.getValue(), false) + ")");
                    }
                }
                textViewPrices.setText(data.toString());

                ImageView imageViewOnline = (ImageView) v.findViewById(R.id.imageViewOnline);

                // A negative item prefix hides the online icon; zero or more shows it.
                if (dish.getSmsDishIdPref() < 0) {
                    imageViewOnline.setVisibility(View.GONE);
                } else {
                    imageViewOnline.setVisibility(View.VISIBLE);
                }
                ImageView imageViewStockLow = (ImageView) v.findViewById(R.id.imageViewStockLow);
                if (!dish.isStockAlert()) {
                    imageViewStockLow.setVisibility(View.GONE);
                } else {
                    imageViewStockLow.setVisibility(View.VISIBLE);
                }
                ImageView imageViewBarcode = (ImageView) v.findViewById(R.id.imageViewBarcode);
                LinearLayout layout_barcode = (LinearLayout) v.findViewById(R.id.layout_barcode);
                if (TextUtils.isEmpty(dish.getBarcode())) {
                    imageViewBarcode.setVisibility(View.GONE);
                    layout_barcode.setVisibility(View.GONE);
                } else {
                    imageViewBarcode.setVisibility(View.VISIBLE);
                    layout_barcode.setVisibility(View.VISIBLE);
                    TextView textViewBarcode = (TextView) v.findViewById(R.id.textViewBarcode);
                    textViewBarcode.setText(dish.getBarcode());
                }

                ImageView imageViewRedeem = (ImageView) v.findViewById(R.id.imageViewRedeem);
                LinearLayout layout_redeem = (LinearLayout) v.findViewById(R.id.layout_redeem);

                double memberRedeempValue = dish.getMemberRedeempValue();
                // Only an exact zero hides the redeem row; any other value, negative included, is
                // shown formatted.
                if (memberRedeempValue == 0) {
                    imageViewRedeem.setVisibility(View.GONE);
                    layout_redeem.setVisibility(View.GONE);
                } else {
                    imageViewRedeem.setVisibility(View.VISIBLE);
                    layout_redeem.setVisibility(View.VISIBLE);
                    TextView textViewRedeem = (TextView) v.findViewById(R.id.textViewRedeem);
                    textViewRedeem.setText(context.getString(R.string.text_membership_redeem, manager.formatPrice(memberRedeempValue, false)));
                }

                // Builds one summary line from the sort order, the item kind (open item, add-on or
                // item prefix), then the optional master code, stock alert and tax label, joined
                // by " | ". Example: "Sort(300) | ItemPrefix(12) | Stock Low Alert".
                StringBuilder sLine = new StringBuilder();
                sLine.append("Sort(" + dish.getOrder() + ")");
                sLine.append(" | ");
                if (dish.isOpen()) {
                    sLine.append("Open Item");
                } else if (dish.isAddOn()) {
                    sLine.append("Add On");
                } else
                    sLine.append("ItemPrefix(" + dish.getSmsDishIdPref() + ")");

                if (!TextUtils.isEmpty(dish.getMasterItemCode())) {
                    sLine.append(" | ");
                    sLine.append("MasterID(" + dish.getMasterItemCode() + ")");
                }
                if (dish.isStockAlert()) {
                    if (sLine.length() > 0)
                        sLine.append(" | ");
                    sLine.append("Stock Low Alert");
                }

                // Tax type 0 adds nothing; 1 to 4 map to the labels below, and any other value
                // shows "Tax Not Defined".
                if (dish.getTaxType() != 0) {
                    if (sLine.length() > 0)
                        sLine.append(" | ");
                    switch (dish.getTaxType()) {
                        case 1:
                            sLine.append("No Tax");
                            break;
                        case 2:
                            sLine.append("Tax 1");
                            break;
                        case 3:
                            sLine.append("Tax 2");
                            break;
                        case 4:
                            sLine.append("Tax 1 & Tax 2");
                            break;
                        default:
                            sLine.append("Tax Not Defined");
                            break;
                    }
                }

                ImageView imageViewOther = (ImageView) v.findViewById(R.id.imageViewOther);
                LinearLayout layout_other = (LinearLayout) v.findViewById(R.id.layout_other);
                if (sLine.length() == 0) {
                    imageViewOther.setVisibility(View.GONE);
                    layout_other.setVisibility(View.GONE);
                } else {
                    imageViewOther.setVisibility(View.VISIBLE);
                    layout_other.setVisibility(View.VISIBLE);
                    TextView textViewOther = (TextView) v.findViewById(R.id.textViewOther);
                    textViewOther.setText(sLine.toString());
                }
                // The other, barcode and redeem text views are looked up again here because the
                // earlier lookups live inside their own branches.
                if (PrefManager.getEnableDarkMode(context)) {
                    TextView textViewOther = (TextView) v.findViewById(R.id.textViewOther);
                    TextView textViewBarcode = (TextView) v.findViewById(R.id.textViewBarcode);
                    TextView textViewRedeem = (TextView) v.findViewById(R.id.textViewRedeem);

                    textViewPrices.setTextColor(context.getResources().getColor(R.color.white));
                    textViewDepartment.setTextColor(context.getResources().getColor(R.color.white));
                    textViewCategory.setTextColor(context.getResources().getColor(R.color.white));
                    textViewOther.setTextColor(context.getResources().getColor(R.color.white));
                    textViewRedeem.setTextColor(context.getResources().getColor(R.color.white));
                    textViewBarcode.setTextColor(context.getResources().getColor(R.color.white));


                }
            }

            // Runs in every mode, because it switches between the move handle and the checkbox
            // image.
            showStatus(v, dish, position);

            // Row, left area and collapse content all carry the Dish; the expand and collapse
            // listeners reach it through the row tag.
            v.setTag(o);
            v.findViewById(R.id.layoutLeft).setTag(o);

            if (v.findViewById(R.id.layoutCollapseContent) != null) {
                v.findViewById(R.id.layoutCollapseContent).setTag(o);
            }
            if (PrefManager.getEnableDarkMode(context)) {

                LinearLayout llParent= (LinearLayout) v.findViewById(R.id.llMain);
                llParent.setBackgroundColor(context.getResources().getColor(R.color.black));

            }
            // Applies the dish's special-tag styling to the name view last, after all other
            // binding.
            SpecialTagUI.DrawTagUI(context, (TextView) v.findViewById(R.id.editTextNameOfDish), dish);

        }

        return v;
    }

    /**
     * Writes the modified time, then picks the row icon by mode. Select mode shows the checkbox
     * for lSelected at position and tags it with the position. Arrange mode shows only the move
     * handle. Normal mode shows the dish's enabled state, tags the icon with the dish and stores
     * the row on the dish for updateDishViewImage().
     */
    void showStatus(View view, Dish dish, int position) {
        TextView tvModifiedTime = (TextView) view.findViewById(R.id.textViewModifiedOn);
        long time = System.currentTimeMillis();
        // Gives the span from the dish's modified time to now in abbreviated form, rounded to
        // whole minutes.
        String strModifiedTime = (String) DateUtils.getRelativeTimeSpanString(dish.getModifiedTime(), time, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
        tvModifiedTime.setText(context.getString(R.string.modified_text, strModifiedTime));

        ImageView imageViewEnable = (ImageView) view.findViewById(R.id.imageViewEnable);
        ImageView imageViewMove = (ImageView) view.findViewById(R.id.imageViewMove);


        if (getSelect()) {
            imageViewMove.setVisibility(View.GONE);
            imageViewEnable.setVisibility(View.VISIBLE);
            // Requires lSelected to match the current list, which setSelect(true) and update() in
            // select mode ensure.
            if (lSelected.get(position)) {
                imageViewEnable.setImageResource(R.drawable.check_enable);
            } else {
                imageViewEnable.setImageResource(R.drawable.check_enable_uncheck);
            }
            imageViewEnable.setTag(new Integer(position));
        } else if (isArrange()) {
            imageViewEnable.setVisibility(View.GONE);
            imageViewMove.setVisibility(View.VISIBLE);
        } else {
            imageViewEnable.setVisibility(View.VISIBLE);
            imageViewMove.setVisibility(View.GONE);
            if (dish.isEnable()) {
                imageViewEnable.setImageResource(R.drawable.check_enable);
            } else {
                imageViewEnable.setImageResource(R.drawable.check_enable_uncheck);
            }
            imageViewEnable.setTag(dish);
            dish.setTag1(view);

            if(PrefManager.getEnableDarkMode(context)){
                ((TextView) view.findViewById(R.id.editTextNameOfDish)).
                        setTextColor(context.getResources().getColor(R.color.white));
                tvModifiedTime .setTextColor(context.getResources().getColor(R.color.white));
            }
        }

    }

    /**
     * Refreshes a dish after its enabled state changes. The modified time is rewritten in the row
     * last bound to this dish through setTag1() in showStatus(). The enable icon is looked up
     * inside the view passed in. If no row is stored on the dish, only the icon changes.
     */
    public void updateDishViewImage(View view, Dish dish) {

        if (dish.getTag1() instanceof View) {
            TextView tvModifiedTime = (TextView) ((View) dish.getTag1()).findViewById(R.id.textViewModifiedOn);

            long time = System.currentTimeMillis();
            String strModifiedTime = (String) DateUtils.getRelativeTimeSpanString(dish.getModifiedTime(), time, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
            tvModifiedTime.setText(context.getString(R.string.modified_text, strModifiedTime));

            if (PrefManager.getEnableDarkMode(context)) {
                tvModifiedTime.setTextColor(context.getResources().getColor(R.color.white));
            }

        }
        ImageView imageViewEnable = (ImageView) view.findViewById(R.id.imageViewEnable);

        if (dish.isEnable()) {
            imageViewEnable.setImageResource(R.drawable.check_enable);
        } else {
            imageViewEnable.setImageResource(R.drawable.check_enable_uncheck);
        }
    }
}
