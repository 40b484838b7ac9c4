/*
 * Backs a list of category-master promotion entries, showing each entry's on/off toggle, the
 * categories, prices and dishes it covers, and its discount or promotion text, and lets the user
 * toggle, reorder and save entries. The constructor fills a working list with copies of the
 * manager's entries. getView binds each row through a Model holder, which tags the entry with its
 * row index and writes it back into the shown list at that index. A search flow keeps a second,
 * full list: setOriginalCategoryList captures it, updateSearchCatMasterList swaps in a filtered
 * list, and updateListCategoryMaster puts the full list back. Saving renumbers sequences and hands
 * a list to the manager.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.storage.name.CategoryName;
import com.welnetia.sdk.storage.name.PricesName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CategoryMasterAdapter extends BaseAdapter {

    final static String TAG = "CategoryMasterAdapter";

    Context context;
    boolean readOnly;
    DishManager manager;
    /**
     * The list the adapter shows, read by getCount, getItem and getView; it is either the full
     * working list or a filtered list set by search.
     */
    List<CategoryMaster> lCategory;
    CategoryName categoryNameSource = null;
    PricesName priceNameSource = null;
    /**
     * Full list kept while a filtered list is shown; null until setOriginalCategoryList or
     * getOriginalCategoryList creates it. It holds the same entry objects as the shown list, so a
     * toggle made in a filtered row also changes the entry here.
     */
    List<CategoryMaster> lCategoryOriginal = null;
    private boolean isExpandAll;
    /**
     * When true, rows hide the toggle and discount text and show the move handle; Model.update
     * reads it through isArrange.
     */
    boolean arrange;


    /**
     * readOnly disables the toggle of every row bound while it is set.
     */
    public CategoryMasterAdapter(Context context, DishManager manager, boolean readOnly) {
        this.context = context;
        this.manager = manager;
        this.categoryNameSource = manager.categoryName;
        this.priceNameSource = manager.pricesName;
        this.readOnly = readOnly;
        isExpandAll = false;
        arrange = false;
        lCategory = new ArrayList<>();
        List<CategoryMaster> lList = manager.getCategoryMaster();
        for (CategoryMaster c : lList) {
            try {
                // Each entry is copied through its JSON form, so toggling or reordering here does
                // not change the manager's objects before a save. If a copy throws, the original
                // entry is kept in its place so the list stays complete.
                CategoryMaster copiedCategoryMaster = new CategoryMaster(c.toJSON());
                this.lCategory.add(copiedCategoryMaster);
            } catch (Exception ex) {
                DishManager.eventError(TAG,"Encountered Exception while loading CategoryMaster: " + ex.getMessage());
                this.lCategory.add(c);
            }
        }
    }

    /**
     * Takes effect only as rows are bound again, so visible rows keep their old state until the
     * list is refreshed.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    @Override
    public void notifyDataSetInvalidated(){
        super.notifyDataSetInvalidated();
    }

    /**
     * Returns the live shown list, not a copy, so changes to it change what the adapter displays.
     */
    public List<CategoryMaster> listCategoryMaster() {
        return lCategory;
    }

    @Override
    public int getCount() {
        return lCategory.size();
    }

    @Override
    public Object getItem(int position) {
        return lCategory.get(position);
    }

    /**
     * Ids are row positions, so an entry's id changes when it is moved or when rows above it are
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Does not notify the list, so the screen is unchanged until notifyDataSetChanged is called.
     */
    public void remove(int p) {
        lCategory.remove(p);
    }

    /**
     * p may run from 0 to the list size inclusive; ArrayList throws for any other index.
     */
    public void insert(CategoryMaster c, int p) {
        lCategory.add(p, c);
    }
    /**
     * Null entries are ignored, so getView never has to bind a null entry.
     */
    public void insert(CategoryMaster c) {
        if (c!=null)
            lCategory.add(c);
    }

    /**
     * Replaces the entry at p in the shown list; a null entry leaves the list as it is.
     */
    public void update(CategoryMaster c, int p) {
        if (c!=null){
            lCategory.remove(p);
            lCategory.add(p, c);
        }
    }

    /**
     * Reads the row index that getView stored in the entry's tag. A view without a Model tag gives
     * 0, the same value as the first row.
     */
    public int getCurrentPosition(View view) {
        if (view!=null && view.getTag()!=null && view.getTag() instanceof Model){
            Model model = (Model)view.getTag();
            return (int)(model.category.getTag());
        }
        return 0;
    }
    /**
     * Returns the entry bound to a row, or to its checkbox or info views, all of which carry the
     * Model tag; any other view gives null.
     */
    public CategoryMaster get(View view) {
        if (view!=null && view.getTag()!=null && view.getTag() instanceof Model){
            return ((Model)view.getTag()).category;
        }
        return null;
    }
    /**
     * Makes the captured full list the shown list again. It is the same object, not a copy, so
     * later edits to the shown list go straight into it.
     */
    public void updateListCategoryMaster() {
        this.lCategory = lCategoryOriginal;
        notifyDataSetChanged();
    }
    /**
     * Creates an empty full list on first use, so callers always get a non-null list; the adapter
     * keeps the returned object as its full list.
     */
    public List<CategoryMaster> getOriginalCategoryList(){
        if(lCategoryOriginal == null){
            lCategoryOriginal = new ArrayList<>();
        }
        return lCategoryOriginal;
    }
    /**
     * The list passed in becomes the shown list itself, so later edits through the adapter change
     * the caller's list.
     */
    public void updateSearchCatMasterList(List<CategoryMaster> lCategory){
        this.lCategory = lCategory;
        notifyDataSetChanged();
    }
    public boolean isArrange() {
        return arrange;
    }

    /**
     * Does not refresh the list; each row switches mode when it is next bound.
     */
    public void enableArrange(boolean arrange) {
        this.arrange = arrange;

    }

    /**
     * Copies whatever list is shown at the time. If a filter is active, the filtered entries
     * become the full list.
     */
    public void setOriginalCategoryList(){
        lCategoryOriginal = new ArrayList<>();
        this.lCategoryOriginal.addAll(this.lCategory);
    }
    /**
     * Finds the entry by equals and moves it to the index given by its new sequence. Example: full
     * list A, B, C, and C with sequence 0, gives C, A, B. Nothing happens when no full list exists
     * or no entry matches.
     */
    public void updateOriginalListSequence(CategoryMaster cm){
        if(lCategoryOriginal == null)
            return;
        for (int i = 0; i < lCategoryOriginal.size(); i++) {
            CategoryMaster cMaster = lCategoryOriginal.get(i);
            if(cm.equals(cMaster)){
                cMaster.setSequence(cm.getSequence());
                lCategoryOriginal.remove(cMaster);
                lCategoryOriginal.add(cm.getSequence(), cMaster);
                return;
            }
        }
    }
    /**
     * Sequence numbers follow the row order shown. For example, rows shown as C, A, B get
     * sequences 0, 1, 2. Each entry is then moved to that index in the full list. The full list is
     * passed to the manager when one was captured, otherwise the shown list.
     */
    public void saveArrangedData()throws JSONException {
        // Going top to bottom, each shown entry is placed at its new index in the full list.
        // Entries placed earlier can be shifted by later moves.
        for (int i = 0; i < lCategory.size(); i++) {
            CategoryMaster c = lCategory.get(i);
            c.setSequence(i);
            updateOriginalListSequence(c);
        }
        if (lCategoryOriginal != null) {
            save();
            return;
        }
        manager.saveCategoryMaster(lCategory);
    }

    /**
     * Numbers the full list by position, so sequences run 0 to n-1 with no gaps. Entries hidden by
     * a filter keep their place among the others. A JSONException from the manager is passed on to
     * the caller.
     */
    public void save()throws JSONException {
        if(lCategoryOriginal == null)
            setOriginalCategoryList();

        for (int i = 0; i < lCategoryOriginal.size(); i++) {
            CategoryMaster c = lCategoryOriginal.get(i);
            c.setSequence(i);
        }
        manager.saveCategoryMaster(lCategoryOriginal);
    }
    /**
     * Matches by the name from getName(true) rather than by equals, and removes only the first
     * match from the shown list; the captured full list still holds the entry.
     */
    public void delete(CategoryMaster c) {
        try{
            for (int i = 0; i < lCategory.size(); i++) {
                CategoryMaster item = lCategory.get(i);
                if(item.getName(true).compareTo(c.getName(true)) == 0){
                    lCategory.remove(i);
                    return;
                }
            }
        }catch (Exception ex){
        }

    }

    public void setExpandAll(boolean isExpand) {
        isExpandAll = isExpand;
    }

    /**
     * Only a flag equal to 1 counts as on, and names are joined with ", ". Example: quick order
     * and menu board on gives "Quick Order, Menu Board" plus a newline. The newline is added only
     * when at least one device is on.
     */
    public String getDevicesDisplay(CategoryMaster c){
        StringBuilder dDevices = new StringBuilder();
        if(c.getDeviceQuick()==1){
            if (dDevices.length() > 0) dDevices.append(", ");
            dDevices.append("Quick Order");
        }
        if (c.getDeviceOrder()==1){
            if (dDevices.length() > 0) dDevices.append(", ");
            dDevices.append("Order Station");
        }
        if (c.getDeviceOnline()==1){
            if (dDevices.length() > 0) dDevices.append(", ");
            dDevices.append("Online Order");
        }
        if (c.getDeviceBoard()==1){
            if (dDevices.length() > 0) dDevices.append(", ");
            dDevices.append("Menu Board");
        }
        if (c.getDeviceGPay()==1){
            if (dDevices.length() > 0) dDevices.append(", ");
            dDevices.append("Google Pay");
        }
        if (c.getDeviceKiosk()==1){
            if (dDevices.length() > 0) dDevices.append(", ");
            dDevices.append("Kisok");
        }
        if (c.getDeviceGrabFood()==1){
            if (dDevices.length() > 0) dDevices.append(", ");
            dDevices.append("GrabFood");
        }
        if (c.getDeviceFoodPanda()==1){
            if (dDevices.length() > 0) dDevices.append(", ");
            dDevices.append("FoodPanada");
        }
        if (dDevices.length() == 0){
            return "Not available on any device";
        }
        return dDevices.toString() + "\n";
    }

    /**
     * Works like getDevicesDisplay but adds no trailing newline. Example: only Monday and Friday
     * set to 1 gives "Mon, Fri".
     */
    public String getDayDisplay(CategoryMaster c){
        StringBuilder dDevices = new StringBuilder();
        if(c.getDayMon()==1){
            if (dDevices.length() > 0) dDevices.append(", ");
            dDevices.append("Mon");
        }
        if (c.getDayTue()==1){
            if (dDevices.length() > 0) dDevices.append(", ");
            dDevices.append("Tue");
        }
        if (c.getDayWed()==1){
            if (dDevices.length() > 0) dDevices.append(", ");
            dDevices.append("Wed");
        }
        if (c.getDayThu()==1){
            if (dDevices.length() > 0) dDevices.append(", ");
            dDevices.append("Thu");
        }
        if (c.getDayFri()==1){
            if (dDevices.length() > 0) dDevices.append(", ");
            dDevices.append("Fri");
        }
        if (c.getDaySat()==1){
            if (dDevices.length() > 0) dDevices.append(", ");
            dDevices.append("Sat");
        }
        if (c.getDaySun()==1){
            if (dDevices.length() > 0) dDevices.append(", ");
            dDevices.append("Sun");
        }
        if (dDevices.length() == 0){
            return "Not available on any day";
        }
        return dDevices.toString();
    }

    /**
     * Per-row view holder. It is stored as the tag of the row, its checkbox and two info views, so
     * any of those views leads back to the bound entry.
     */
    public class Model {

        CategoryMaster category = null;
        /**
         * True only while update sets the checkbox from the entry's mode.
         */
        boolean binding;
        CheckBox cbEnable;
        TextView tvError;
        TextView tvTitle;
        TextView tvDiscount;
        TextView tvMode;
        TextView tvCategory;
        TextView tvPrice;
        TextView tvItem;
        LinearLayout layoutMode;
        LinearLayout layoutCategory;
        LinearLayout layoutPrice;
        LinearLayout layoutItem;

        View layout_expand;
        View vLayoutOnCollapse;
        View layout_collapse;
        View layout_moveView;
        RelativeLayout layout_bottom_expanded_view;
        TextView tvQuickOrderColor;

        /**
         * Runs once for each inflated row, before the first update, so views are looked up only
         * once per row.
         */
        void initView(View v) {
            layout_expand = v.findViewById(R.id.layoutExpand);
            vLayoutOnCollapse = v.findViewById(R.id.layoutOnCollapse);
            layout_collapse = v.findViewById(R.id.layoutCollapse);
            layout_moveView = v.findViewById(R.id.layoutViewMove);

            layout_bottom_expanded_view = (RelativeLayout) v.findViewById(R.id.bottom_expanded_view);
            tvTitle = (TextView) v.findViewById(R.id.textViewTitle);
            tvError = (TextView) v.findViewById(R.id.textViewError);
            layoutMode = (LinearLayout) v.findViewById(R.id.layoutMode);
            tvMode = (TextView) v.findViewById(R.id.textViewMode);
            tvDiscount = (TextView) v.findViewById(R.id.textViewDiscount);
            tvQuickOrderColor = (TextView) v.findViewById(R.id.textViewQuickOrder);
            tvCategory = (TextView) v.findViewById(R.id.textViewCategory);
            layoutCategory = (LinearLayout) v.findViewById(R.id.layoutCategory);
            tvPrice = (TextView) v.findViewById(R.id.textViewPrice);
            layoutPrice = (LinearLayout) v.findViewById(R.id.layoutPrice);
            tvItem = (TextView) v.findViewById(R.id.textViewItem);
            layoutItem = (LinearLayout) v.findViewById(R.id.layoutItem);
            cbEnable = (CheckBox) v.findViewById(R.id.checkBox);
            cbEnable.setTag(this);

            View viewDelete = v.findViewById(R.id.layoutInfo);
            viewDelete.setTag(this);

            View viewEdit = v.findViewById(R.id.layoutcatInfo);
            viewEdit.setTag(this);

            // This listener also fires when update() calls setChecked() while the row is being
            // bound. In that case it does nothing, so the bound entry's mode is left as it is.
            cbEnable.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (category != null && !binding) {
                        // mode: 0 = off, 1 = always on, 2 = on by time/date
                        if (!isChecked) {
                            category.setMode(0);
                        } else {
                            // Equal start and end times with no start date mean no schedule.
                            // Example: start and end both 0 and date 0 gives mode 1, while start 9
                            // and end 17 gives mode 2.
                            if ((category.getStartTime() == category.getEndTime()) && (category.getStartDate() == 0)) {
                                category.setMode(1);
                            } else {
                                category.setMode(2);
                            }
                        }
                        // Rebinds the row so its text matches the new mode and writes the entry
                        // back into the shown list.
                        update(category);
                    }

                }
            });

        }

        /**
         * Gives an empty string when the entry has no dishes. Otherwise the dish list is copied
         * into a new ArrayList before it is formatted.
         */
        String getItemFilter(CategoryMaster category) {
            if ((category.getlItem() != null) && (category.getlItem().size() > 0)) {
                return Usage.getUsageText(null, new ArrayList<Usage>(category.getlItem()), false);
            } else {
                return "";
            }
        }

        /**
         * Joins the category names for the entry's ids with ", ", and puts "not found" for an id
         * that has no name. The counter n only marks the first element, so no separator comes
         * before it.
         */
        String getCategory(CategoryMaster category) {
            StringBuilder sbValues = new StringBuilder();
            if ((category.getlCategory() != null) && (category.getlCategory().size() > 0)) {
                int n = 0;
                for (Category c : category.getlCategory()) {
                    if (n != 0) {
                        sbValues.append(", ");
                    }
                    Name n1 = categoryNameSource.findName(c.getId());
                    if (n1 != null) {
                        sbValues.append(n1.getName());
                    } else {
                        sbValues.append("not found");
                    }
                    n = n + 1;
                }
            }
            return sbValues.toString();

        }

        /**
         * Same joining as getCategory, with names looked up by price id.
         */
        String getPrice(CategoryMaster category) {
            StringBuilder sbValues = new StringBuilder();
            if ((category.getlPrice() != null) && (category.getlPrice().size() > 0)) {
                int n = 0;
                for (Long l : category.getlPrice()) {
                    if (n != 0) {
                        sbValues.append(", ");
                    }
                    Name n1 = priceNameSource.findName(l);
                    if (n1 != null) {
                        sbValues.append(n1.getName());
                    } else {
                        sbValues.append("not found");
                    }
                    n = n + 1;
                }
            }
            return sbValues.toString();
        }

        /**
         * Binds every view from the entry, then stores the entry back at the index getView put in
         * its tag, so the tag must be set before this runs.
         */
        void update(CategoryMaster category) {
            this.category = category;
            String sTitle = category.getName(false);
            String sPromo = category.getPromotionString();

            tvTitle.setText(sTitle);

            String sc = null, sp = null, s1 = null;
            // field types: 0 = category, 1 = prices, 2 = dish
            if ((category.getlCategory() != null) && (category.getlCategory().size() > 0)) {
                layoutCategory.setVisibility(View.VISIBLE);
                sc = Usage.getPromotionText(manager, 0, null, category.getlCategory(), null, false);
                tvCategory.setText(sc);
            } else {
                layoutCategory.setVisibility(View.GONE);
            }

            if ((category.getlPrice() != null) && (category.getlPrice().size() > 0)) {
                layoutPrice.setVisibility(View.VISIBLE);
                sp = Usage.getPromotionText(manager, 1, category.getlPrice(), null, null, false);
                tvPrice.setText(sp);
            } else {
                layoutPrice.setVisibility(View.GONE);
            }

            if ((category.getlItem() != null) && (category.getlItem().size() > 0)) {
                layoutItem.setVisibility(View.VISIBLE);
                s1 = Usage.getPromotionText(manager, 2, null, null, category.getlItem(), false);
                tvItem.setText(s1);
            } else {
                layoutItem.setVisibility(View.GONE);
            }

            // The error line shows when none of the three lists gives text, including when all
            // three are empty.
            if ((TextUtils.isEmpty(sc) && TextUtils.isEmpty(sp) && TextUtils.isEmpty(s1))) {
                tvError.setVisibility(View.VISIBLE);
            } else {
                tvError.setVisibility(View.GONE);
            }

            // With no promotion string, the sign of the discount picks the text: 0 is normal,
            // positive is a discount, and negative is a markup shown as a positive percent.
            // Example: -10 shows as a 10 percent markup.
            if (TextUtils.isEmpty(sPromo)) {
                if (category.getDiscount() == 0) {
                    tvDiscount.setText(context.getString(R.string.name_item_normal_long));
                } else if (category.getDiscount() > 0) {
                    tvDiscount.setText(context.getString(R.string.name_item_discount_long, manager.formatPercent(category.getDiscount())));
                } else if (category.getDiscount() < 0) {
                    tvDiscount.setText(context.getString(R.string.name_item_markup_long, manager.formatPercent(-category.getDiscount())));
                }
            } else {
                try {
                    // Counts promotion markers by replacing each one with the separator and
                    // splitting. Example: two "[PROMO:" markers give a leading empty piece plus
                    // two pieces, so 3 - 1 = 2. Only the marker kind the string starts with is
                    // counted.
                    String separator = "BUNDLESPILT";
                    String requiestamount;
                    if(sPromo.trim().startsWith("[PROMOV2:")){
                        requiestamount = sPromo.trim().replace("[PROMOV2:", separator);
                    }else{
                        requiestamount = sPromo.trim().replace("[PROMO:", separator);
                    }
                    String [] l = requiestamount.split(separator);
                    int suggestedAmount = l.length - 1;
                    tvDiscount.setText(context.getString(R.string.name_item_discount_formuale, suggestedAmount, sPromo));
                } catch (Exception ex) {
                    tvDiscount.setText(sPromo);
                }
            }

            if (readOnly) {
                cbEnable.setEnabled(false);
            } else {
                cbEnable.setEnabled(true);
            }

            binding = true;
            if (category.getMode() == 0) {
                cbEnable.setChecked(false);
            } else {
                cbEnable.setChecked(true);
            }
            binding = false;
            cbEnable.setTag(this);

            // Reorder mode swaps the toggle and discount for the move handle.
            if(isArrange()){
                cbEnable.setVisibility(View.GONE);
                tvDiscount.setVisibility(View.GONE);
                layout_moveView.setVisibility(View.VISIBLE);
            }else{
                cbEnable.setVisibility(View.VISIBLE);
                tvDiscount.setVisibility(View.VISIBLE);
                layout_moveView.setVisibility(View.GONE);
            }

            int position = (int)category.getTag();
            // The bottom expanded panel is collapsed each time a row is bound, including recycled
            // rows.
            layout_bottom_expanded_view.setVisibility(View.GONE);
            CategoryMasterAdapter.this.update(category, position);

        }

        private void showExpandedView() {
            layout_expand.setVisibility(View.GONE);
            vLayoutOnCollapse.setVisibility(View.VISIBLE);
            layout_collapse.setVisibility(View.VISIBLE);
            layout_moveView.setVisibility(View.VISIBLE);
        }

        private void hideExpandedView() {
            layout_expand.setVisibility(View.VISIBLE);
            layout_collapse.setVisibility(View.GONE);
            vLayoutOnCollapse.setVisibility(View.GONE);
            layout_moveView.setVisibility(View.GONE);
        }
    }

    /**
     * Recycles convertView and reuses the Model stored in its tag. New rows are inflated without a
     * parent and given a new holder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Model model;
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            v = inflater.inflate(R.layout.item_category_master, null);
            model = new Model();
            model.initView(v);
        } else {
            model = (Model) v.getTag();
        }

        CategoryMaster c = (CategoryMaster) getItem(position);
        // The row index must be stored before update, because update reads it to write the entry
        // back.
        c.setTag(position);
        model.update(c);
        v.setTag(model);
        return v;
    }

}
