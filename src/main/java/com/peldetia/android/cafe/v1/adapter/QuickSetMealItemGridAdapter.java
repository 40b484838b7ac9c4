/*
 * Drives a grid where staff pick the parts of a set meal or combo dish, and turns those picks into
 * one order line. The constructor expands the master price dish's usages into three parallel
 * lists: the cell item, its category group and its color index. Items with a preset quantity come
 * first, then optional dishes grouped by menu category, and each run is padded with null cells to
 * a full row. Each bound cell gets a UsageObject holder whose taps change item and group counts;
 * in autoAdd mode the result goes to BrowseQuick at once. getSetMeal or getOrderDetail, chosen by
 * setItem, rebuilds the summary text and caches its result in cacheOrder, which clearOrder and
 * notifyDataSetInvalidated drop. setBrowseQuick must be called before any cell is tapped, since
 * the tap handlers call activityQuick directly.
 */
package com.peldetia.android.cafe.v1.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV2;
import com.peldetia.android.cafe.data.CategoryGroupView;
import com.peldetia.android.cafe.data.SetMealItem;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.v3.util.KeyboardUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.CategorySetInfo;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.UsageDish;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class QuickSetMealItemGridAdapter extends BaseAdapter {
    
    /**
     * When true, addOrder hands the adapter to BrowseQuick.addtoOrderList as soon as a pick
     * completes; only setAutoAdd turns it on, and nothing here turns it off again.
     */
    boolean autoAdd = false;
    /**
     * True when the master's first dish usage has set type 1 (see isUsageDishType). It selects
     * getOrderDetail over getSetMeal for the summary, and in this mode a full single-choice group
     * swaps its pick instead of refusing the tap.
     */
    boolean setItem = false;
    DishManager manager = null;
    /**
     * Working copy of pDishMaster. The tap handlers stamp new create times on it, and
     * getOrderDetail rebuilds it from the master and then rewrites its dish id and name.
     */
    public PriceDish pDish = null;
    public PriceDish pDishMaster = null;
    /**
     * lCategoryGroup, lObj and lCategoryIndex are parallel lists indexed by grid position and must
     * always grow together. lObj holds a SetMealItem, or null for padding. lCategoryGroup holds
     * the item's group, or null for preset items and padding. lCategoryIndex holds the color index
     * passed to getColorResource.
     */
    List<GroupCategoryTotalQty> lCategoryGroup = null;
    List<Object> lObj = null;
    List<Integer> lCategoryIndex = null;
    TextView tvSummary = null;
    Context context = null;
    BrowseQuick activityQuick = null;
    /**
     * Width forced onto every cell's main layout; -1 leaves the layout's own width. defaultHeight
     * stays -1 until getView measures a cell.
     */
    int viewWidth = -1;
    int defaultHeight = -1;
    
    static final long INCLUSIVE_CAT_ID = 0L;
    static final long OPTIONAL_NO_CAT_ID = -1;
    
    /**
     * Last result built for the current selection: a List<SetMealItem> from getSetMeal or an
     * OrderDetail from getOrderDetail, depending on setItem. Null means it must be rebuilt.
     */
    Object cacheOrder = null;
    
    /**
     * View holder for one grid cell. It is stored as the tag of the cell view and of its content,
     * quantity and +/- views, so click handlers can recover it. obj is the item shown and cat is
     * its category group, which getView assigns after construction.
     */
    class UsageObject {
        SetMealItem obj;
        GroupCategoryTotalQty cat;
        View lMain;
        View lContent;
        TextView tvTitle;
        TextView tvQty;
        ImageView ivAdd;
        ImageView ivSub;
        TextView tvPrice;
        View vStockLow;
        
        UsageObject(View view, SetMealItem u) {
            // Tagging the root view lets getView reuse this holder when the view is recycled.
            view.setTag(this);
            lMain = view.findViewById(R.id.layoutMain);
            lContent = view.findViewById(R.id.layoutContent);
            tvTitle = (TextView)view.findViewById(R.id.textViewTitle);
            tvQty = (TextView)view.findViewById(R.id.textViewQty);
            vStockLow = view.findViewById(R.id.imageViewStockLow);
            ivAdd = (ImageView)view.findViewById(R.id.imageViewAdd);
            ivSub = (ImageView)view.findViewById(R.id.imageViewSub);
            tvPrice = (TextView)view.findViewById(R.id.textViewPrice);
            
            // All count and stock widgets start hidden; update then shows the ones the item's
            // state needs.
            vStockLow.setVisibility(View.GONE);
            tvQty.setVisibility(View.GONE);
            ivAdd.setVisibility(View.GONE);
            ivSub.setVisibility(View.GONE);
            
            this.obj = u;
            initial();
            // cat is still null at this point, so in set-item mode this first update leaves the
            // +/- icons hidden.
            update(this);
            
        }
        
        /**
         * Rebinds a recycled holder to another item. Until getView calls updateCategoryGroup, cat
         * still refers to the previous position's group.
         */
        void updateSetMeal(SetMealItem u) {
            this.obj = u;
            update(this);
        }
        
        /**
         * Preset items and padding have no group, so they get a placeholder with maximum 0, which
         * addOrder treats as no limit.
         */
        void updateCategoryGroup(GroupCategoryTotalQty cat) {
            if (cat == null) {
                cat = new GroupCategoryTotalQty(0L);
                cat.setMinMaxQtyPerGroup(0,0);
                this.cat = cat;
            } else {
                this.cat = cat;
            }
        }
        
        /**
         * Shows only the first line of a multi-line dish name and turns each '#' into a line
         * break; for example "Latte#Hot\nSecond" shows "Latte" above "Hot". A null name shows
         * "unknown".
         */
        private String getDishName(String dishName) {
            if (dishName == null) {
                return "unknown";
            }
            String[] dishNameLine = dishName.split("\n");
            if(dishNameLine.length > 1){
                return dishNameLine[0].replace("#", "\n");
            }
            return dishName.replace("#", "\n");
        }
          
        /**
         * Sets the title and wires the clicks: tapping the cell body adds one, and tapping the
         * minus icon removes the whole quantity. The plus icon is tagged but gets no listener
         * here.
         */
        void initial() {
            Dish dish = obj.getDish();
            if (tvTitle != null) {
                String dishName = "";
                if (dish != null) dishName = dish.getName();
                tvTitle.setText(getDishName(dishName));
            }
            
            lContent.setTag(this);
            tvQty.setTag(this);
            ivAdd.setTag(this);
            ivSub.setTag(this);
            
            lContent.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                	addOrder(v);
                }

            });
            ivSub.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                	subOrder(v);
                }

            });
        }
        
        /**
         * Adds one of the tapped item while keeping its group's running count within the group
         * maximum. The holder comes from the view tag rather than from this. A full group with a
         * maximum above 1 refuses the tap with a toast, and so does any full group outside
         * set-item mode. A full single-choice group in set-item mode instead clears the whole
         * selection and takes the new item.
         */
        void addOrder(View v) {
        	// When BrowseQuick reports that the previous order must be reset, the old picks are
        	// dropped before this tap counts.
        	if(activityQuick.resetPastOrder()){
        		clearOrder(false);
        	}

            // Outside set-item mode, each change gives the working copy a new create time.
            if (!isSetItem()) {
                pDish.setCreateTime(System.currentTimeMillis());
            }
            UsageObject obj = (UsageObject) v.getTag();
            SetMealItem dish = obj.obj;

            // With autoAdd on, tapping in a single-choice group while any single-choice group
            // already holds its one pick clears the whole selection first, so picks from the last
            // set do not carry over.
            if (obj.cat.getMaxQty() == 1 && autoAdd) {
                boolean clearCache = false;
                for (GroupCategoryTotalQty grp : lCategoryGroup) {
                    if (grp == null) {
                        continue;
                    }

                    if (grp.getMaxQty() == 1 && grp.getCurQty() == 1) {
                        clearCache = true;
                        break;
                    }
                }
                if (clearCache) {
                    clearOrder(false);
                }
            }

            if (obj.cat.getMaxQty() > 0
                    && obj.cat.getCurQty() >= obj.cat.getMaxQty()) {
                // For example, maximum 2 with 2 picked is refused. Maximum 1 with 1 picked is also
                // refused, except in set-item mode, where it falls through to the swap below.
                if (obj.cat.getMaxQty() > 1
                        || (!isSetItem() && obj.cat.getMaxQty() >= 1)) {
                	
                    AlertUtils.showToast(context, R.string.msg_add_not_allowed_category_limit);
                    return;
                }

                // The group's current pick, found as the first item in its list with a positive
                // quantity.
                SetMealItem sumObj = getFirstItemWithSameCategory(obj.cat);

                // In autoAdd mode, tapping the item that is already picked re-sends the current
                // set to BrowseQuick and changes nothing. Every other case clears all groups and
                // then picks the tapped item.
                if (sumObj.getUniqueID() == dish.getUniqueID()) {
                    if (obj.cat.getMaxQty() == 1 && autoAdd) {
                        if (activityQuick != null) {
                            activityQuick.addtoOrderList(QuickSetMealItemGridAdapter.this, 1);
                            return;
                        }
                    }
                    clearOrder(false);
                } else {
                    clearOrder(false);
                }
            }
            // The item's count and its group's running count move together; subOrder and
            // clearOrder undo both.
            dish.setQty(dish.getQty() + 1);
            obj.cat.setCurQty(obj.cat.getCurQty() + 1);
            update(obj);
            // In a single-choice group with autoAdd, the set is handed over with flag 1 after each
            // pick. Otherwise, with autoAdd, once any single-choice group has a pick, the cache is
            // dropped and the order is rebuilt. If that order has at least one item, it is handed
            // over with flag 0.
            if (obj.cat.getMaxQty() == 1 && autoAdd) {
                if (activityQuick != null) {
                    activityQuick.addtoOrderList(QuickSetMealItemGridAdapter.this, 1);
                }
            } else if (autoAdd) {
                if (activityQuick != null) {
                    for (GroupCategoryTotalQty grp : lCategoryGroup) {
                        if (grp == null) {
                            continue;
                        }

                        if (grp.getCurQty() > 0 && grp.getMaxQty() == 1) {
                            cacheOrder = null;
                            if (getOrderDetail(false) != null) {
                                activityQuick.addtoOrderList(QuickSetMealItemGridAdapter.this, 0);
                            }
                            break;
                        }
                    }
                }
            }
            // Refreshes the grid and, through the override below, the summary text.
            notifyDataSetChanged();
        }
        
        /**
         * Minus removes the item's whole quantity, not one unit. For example, an item at 3 in a
         * group counting 4 leaves the group at 1 and the item at 0. An item with no quantity
         * returns before the refresh.
         */
        void subOrder(View v) {
        	if(activityQuick.resetPastOrder()){
        		clearOrder(false);
        	}
        	
            if (!isSetItem()) {
                pDish.setCreateTime(System.currentTimeMillis());
            }
            UsageObject obj = (UsageObject) v.getTag();
            if (obj.obj.getQty() > 0) {
                obj.cat.setCurQty(obj.cat.getCurQty() - obj.obj.getQty());
                obj.obj.setQty(0);
            } else {
                return;
            }
            update(obj);
            notifyDataSetChanged();
        }
        
        /**
         * Redraws the cell from its item: title, price label, stock marker, count and background.
         * When it sets a background, it overrides the category color that getView applied just
         * before binding.
         */
        private void update(UsageObject holder) {
            SetMealItem obj = holder.obj;
            Dish dish = obj.getDish();

            if (dish != null) {
                tvTitle.setText(getDishName(dish.getName()));
            } else {
            	tvTitle.setText("Item not found!");
            }
            
            tvPrice.setText(obj.getPriceNameWithPrice(manager));
            // A missing dish is flagged the same way as a stock alert.
            if (dish == null || dish.isStockAlert()) {
                vStockLow.setVisibility(View.VISIBLE);
            } else {
                vStockLow.setVisibility(View.GONE);
            }

            // The count is padded with spaces, so 2 shows as " 2 ". A picked, enabled item gets
            // color resource -200 and a picked, disabled one gets -100. In set-item mode the +/-
            // icons appear only when the group allows more than one.
            if (obj.getQty() > 0) {
                tvQty.setText(" " + Integer.toString(obj.getQty()) + " ");
                tvQty.setVisibility(View.VISIBLE);
                if (obj.isEnable()) {
                    if (setItem) {
                        if (holder != null && holder.cat != null && holder.cat.getMaxQty() > 1) {
                            ivSub.setVisibility(View.VISIBLE);
                            ivAdd.setVisibility(View.VISIBLE);
                        }
                    } else {
                        ivSub.setVisibility(View.VISIBLE);
                        ivAdd.setVisibility(View.VISIBLE);
                    }
                    tvQty.setEnabled(true);
                    lMain.setBackgroundResource(QuickDishItemAdapterV2.getColorResource(-200));
                } else {
                    ivSub.setVisibility(View.GONE);
                    ivAdd.setVisibility(View.GONE);
                    tvQty.setEnabled(false);
                    lMain.setBackgroundResource(QuickDishItemAdapterV2.getColorResource(-100));
                }
            } else {
                tvQty.setVisibility(View.GONE);
                ivSub.setVisibility(View.GONE);
                ivAdd.setVisibility(View.GONE);
                // An unpicked item keeps the category color from getView unless its dish has its
                // own positive item color.
                if (dish != null && dish.getItemColor() > 0) {
                    lMain.setBackgroundResource(QuickDishItemAdapterV2.getItemColorResource(dish.getItemColor()));
                }
            }
            // The cell accepts taps only when its dish exists and the item is enabled.
            if (dish == null || !obj.isEnable()) {
                lContent.setEnabled(false);
            } else {
                lContent.setEnabled(true);
            }
            
        }
        
        /**
         * Lets several options be ticked. OK joins the ticked ones in option order with ", ", so
         * ticking the first and third of {Ice, Sugar, Milk} gives "Ice, Milk". That text becomes
         * the comment and the item gains one. The neutral button opens the free-text dialog
         * instead. These dialog paths raise only the item's count, not its group's.
         */
        private void selectDishMultipleOptions(final PriceDish pDish, final String []options, final UsageObject obj) {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(context);

            final boolean checks[] = new boolean[options.length];
            dialog.setTitle(obj.obj.getDish().getName());
            
            dialog.setMultiChoiceItems(options, checks, new DialogInterface.OnMultiChoiceClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    checks[which] = isChecked;
                }});
            
            dialog.setNeutralButton(R.string.button_edit_option, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){
                    inputOptionDialog(pDish, obj, "");
                }
            });
            
            dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which){
                    StringBuilder comment = new StringBuilder();
                    for (int i = 0; i < checks.length; i++) {
                        if (checks[i]) {
                            if (comment.length() > 0) {
                                comment.append(", " + options[i]);
                            } else {
                                comment.append(options[i]);
                            }
                        }
                    }
                    obj.obj.setComment(comment.toString());
                    obj.obj.setQty(obj.obj.getQty() + 1);
                    update(obj);
                }
            });
            dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // Not cancelable, so it closes only through one of its three buttons.
            dialog.setCancelable(false);
            dialog.create().show();
        }
        
        /**
         * Single-choice variant: tapping an option stores it as the comment and adds one, while OK
         * adds one and keeps the current comment. It can be dismissed without any change.
         */
        private void selectDishOptions(final PriceDish pDish, final String []options, final UsageObject obj) {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(obj.obj.getDish().getName()).setItems(options,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            obj.obj.setComment(options[which]);
                            obj.obj.setQty(obj.obj.getQty() + 1);
                            update(obj);
                        }

                    });
            
            dialog.setNeutralButton(R.string.button_edit_option, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){
                    inputOptionDialog(pDish, obj, "");
                }
            });
            
            dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which){
                    obj.obj.setQty(obj.obj.getQty() + 1);
                    update(obj);
                }
            });
            dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.setCancelable(true);
            dialog.create().show();
        }
        
        
        /**
         * Free-text comment dialog, prefilled when comment is non-empty. OK stores the typed text
         * as the comment and adds one to the item. The soft keyboard is hidden on OK, Cancel and
         * dismissal alike, so it does not stay up after the dialog closes.
         */
        public void inputOptionDialog(final PriceDish pDish, final UsageObject obj, String comment) {
            android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(context);

            alert.setTitle(obj.obj.getDish().getName());
         
            // Set an EditText view to get user input 
            final EditText input = new EditText(context);
            if (!TextUtils.isEmpty(comment)) {
                input.setText(comment);
            }
            
            input.setHint(R.string.dialog_order_comment);
            input.setMinLines(2);
            
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 20, 10, 20);
            layout.addView(input,params);
            
            alert.setView(layout);
         
            alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              String value = input.getText().toString();
              KeyboardUtils.hideSoftKeyboard(context, input);
              
              obj.obj.setComment(value);
              obj.obj.setQty(obj.obj.getQty() + 1);
              update(obj);
            }
            });
         
            alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              KeyboardUtils.hideSoftKeyboard(context, input);
            }
            });
         
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                public void onCancel(DialogInterface dialog) {
                    KeyboardUtils.hideSoftKeyboard(context, input);
                }
            });
            alert.setCancelable(true);
            input.requestFocus();
            alert.show();
        }
        
    }
    
    /**
     * The optional No Group will have minimum qty = 0 and maximum qty = 0.
     * 
     * @param context
     * @param manager
     * @param pDishMaster
     * @param viewWidth
     * @param numCol
     */
    public QuickSetMealItemGridAdapter(Context context, DishManager manager, PriceDish pDishMaster, int viewWidth, int numCol) {

        // Builds the grid in two passes over the usages. The first pass creates, in mapUsage, one
        // SetMealItem per preset usage and one per pair of category and optional usage. The second
        // pass groups the optional items by category, and the groups are then laid out in
        // menu-category order.
        this.context = context;
        this.manager = manager;
        this.pDishMaster = pDishMaster;
        // Picks are recorded against a clone of the master; getOrderDetail later rebuilds pDish
        // from pDishMaster.
        this.pDish = pDishMaster.clone(false);
        this.numCol = numCol;
        this.viewWidth = viewWidth;
        int color = 1;
        if (isUsageDishType(pDishMaster, 1)) {
            setItem = true;
        }
        
        List<UsageDish> lUse = new ArrayList<UsageDish>();
        for(Usage u : pDishMaster.getIndicatedPrice().getUsages(2, true))
            lUse.add((UsageDish)u);
        
        lCategoryGroup = new ArrayList<GroupCategoryTotalQty>();
        lObj = new ArrayList<Object>();
        lCategoryIndex = new ArrayList<Integer>();
        // mapUsage is static, so clearing it here also empties the items of any other instance of
        // this adapter.
        mapUsage.clear();
        Integer curCatIndex = new Integer(0);
        
        for(UsageDish usage : lUse) {
            // A usage with quantity 1 or more is a preset part of the set. It is keyed under
            // category 0 and starts at that quantity. It appears before all optional items, has no
            // group and takes color index 0.
            if (usage.getQty() >= 1) {
                SetMealItem u = new SetMealItem(manager, usage, (int)usage.getQty());
                
                mapUsage.put(
                        getKey(0, usage.getDishId(), usage.getOriginalPrice(), usage.getPriceNameId()), 
                        u);
                
                lObj.add(u);
                lCategoryGroup.add(null);
                lCategoryIndex.add(curCatIndex);
                
                continue;
            }

            // An optional usage gets one SetMealItem per category, taken from the usage's own
            // category list or else from its dish's categories. A dish listed in two categories
            // therefore has two independent counts.
            List<CategorySetInfo> lCategorySet = usage.listCategory();
            
            if (lCategorySet != null && !lCategorySet.isEmpty()) {
                for(CategorySetInfo category : lCategorySet) {
                    long catId = category.getId();
                    SetMealItem u = new SetMealItem(manager, usage, 0);
                    mapUsage.put(
                            getKey(catId, usage.getDishId(), usage.getOriginalPrice(), usage.getPriceNameId()),
                            u);
                }
            } else {
                // Usages whose dish the manager does not know are skipped on this branch.
                Dish dish = manager.getDish(usage.getDishId());
                if (dish == null) continue;
                for(Category category : dish.getListCategories()) {
                    long catId = category.getId();
                    SetMealItem u = new SetMealItem(manager, usage, 0);
                    mapUsage.put(
                            getKey(catId, usage.getDishId(), usage.getOriginalPrice(), usage.getPriceNameId()),
                            u);
                }
           
            }
            
        }
        
        
        curCatIndex= curCatIndex+1;
        // Pads the preset items to a full row, so the first category starts on a new row.
        fillColumn();
        // Group the optional dishes by category
        HashMap<Long, GroupCategoryTotalQty> catGrps = new HashMap<Long, QuickSetMealItemGridAdapter.GroupCategoryTotalQty>();
        // Second pass. Groups built from the usage's own categories take their min and max from
        // the category set info; groups built from dish categories get 0 and 0, which addOrder
        // treats as unlimited. Each item is fetched back from mapUsage with the same key as in the
        // first pass.
        for(UsageDish usage : lUse) {
            
            if (usage.getQty() >= 1)
                continue;
            
            Dish dish = manager.getDish(usage.getDishId());
            if (dish != null) {
                
                List<CategorySetInfo> lCategorySet = usage.listCategory();
                
                if (lCategorySet != null && !lCategorySet.isEmpty()) {
                    for(CategorySetInfo category : lCategorySet) {
                        long catId = category.getId();
                        GroupCategoryTotalQty group = catGrps.get(catId);
                        if (group == null) {
                            group = new GroupCategoryTotalQty(catId);
                            group.setNoGroup(1);
                            group.setMinMaxQtyPerGroup(category.getMin(), category.getMax());
                            group.setCategoryName(category.getName());
                            catGrps.put(catId, group);
                        }
                        
                        SetMealItem item = mapUsage.get(
                                getKey(catId, usage.getDishId(), usage.getOriginalPrice(), usage.getPriceNameId()));
                        group.addDish(item);
                    }
                } else {
                    for(Category category : dish.getListCategories()) {
                        long catId = category.getId();
                        GroupCategoryTotalQty group = catGrps.get(catId);
                        if (group == null) {
                            group = new GroupCategoryTotalQty(catId);
                            group.setNoGroup(1);
                            group.setMinMaxQtyPerGroup(0, 0);
                            
                            catGrps.put(catId, group);
                        }
                        
                        SetMealItem item = mapUsage.get(
                                getKey(catId, usage.getDishId(), usage.getOriginalPrice(), usage.getPriceNameId()));
                        group.addDish(item);
                    }
                }
            }
        }
        
        // put by menu category
        int subColor = 1;
        int sortNo = 1;
        // Only groups whose id appears in the manager's category name list are placed in the grid,
        // in that list's order, and that list's name replaces any name from the set info.
        for(Name categoryName : manager.categoryName.get()) {
            GroupCategoryTotalQty group = catGrps.get(categoryName.getId());
            if (group == null) {
                continue;
            }
            group.setCategoryName(categoryName.getName());
            group.sortDish();
            // Per group, the first item with a known dish takes its own item color, or the running
            // color if it has none. A later dish with a different positive item color starts a new
            // padded row in that color.
            subColor = -1;

            for(SetMealItem obj : group.listDish()) {
                Dish dish = obj.getDish();
                if (dish != null) {
                    if (subColor == -1) {
                        if (dish.getItemColor() <= 0) {
                            subColor = color;
                        } else {
                            subColor = dish.getItemColor();
                        }
                    } else {
                        if (dish.getItemColor() > 0 && subColor != dish.getItemColor()) {
                            if (subColor != -1) {
                                fillColumn();
                                subColor = dish.getItemColor();
                            }
                        }
                    }
                }
                
                lObj.add(obj);
                // sortNo is raised before it is stored, so the first optional item gets 2 and
                // optional items sort in grid order.
                sortNo++;
                obj.setSortNo(sortNo);
                lCategoryGroup.add(group);
                lCategoryIndex.add(subColor);
            }

            // Each group ends on a full row. The next base color is one past the last color used:
            // a group that stayed on color 1 leaves color at 2, and one that switched to item
            // color 5 leaves it at 6.
            fillColumn();
            if (subColor > 0) {
                subColor++;
            } else {
                subColor = color + 1;
            }
            color = subColor;
        }

        // tvSummary is still null here, so this builds the result without showing it.
        updateOrderText();
    }
    
    /**
     * Category group whose current quantity addOrder compares with its maximum; its dish lookup
     * returns null for a null item.
     */
    public class GroupCategoryTotalQty extends CategoryGroupView<SetMealItem> {

        public GroupCategoryTotalQty(long categoryId) {
            super(QuickSetMealItemGridAdapter.this.context, categoryId);
        }

        @Override
        public Dish getDish(SetMealItem item) {
            if (item != null)
                return item.getDish();
            return null;
        }

    }
    
    /**
     * Attaches the summary view, makes it scrollable and fills it at once; a failure to set the
     * movement method is ignored.
     */
    public void setSummary(TextView textView) {
        this.tvSummary = textView;
        try {
            tvSummary.setMovementMethod(new ScrollingMovementMethod());    
        } catch (Exception e) {
            // can't find the view;
        }
        
        updateOrderText();
    }
    
    public void setBrowseQuick(BrowseQuick activity) {
        this.activityQuick = activity;
    }
    
    public void setAutoAdd() {
        autoAdd = true;
    }
    
    
    /**
     * Cells per grid row. This default holds only until the constructor assigns its numCol
     * argument, because field initializers run before the constructor body.
     */
    int numCol = 3;
    
    /**
     * Pads all three parallel lists with nulls until lObj fills a whole row. For example, 7 cells
     * with 3 columns leave remainder 1, so 2 nulls are added and the next group starts at position
     * 9. An empty list or a full row adds nothing.
     */
    void fillColumn() {
        if (lObj == null || lObj.isEmpty()) {
            return;
        }
        
        int size = lObj.size();
        
        int left = size % numCol;
        
        if (left == 0) {
            return;
        }
        
        left = numCol - left;
        for(int i = 0; i < left; i++) {
            lObj.add(null);
            lCategoryGroup.add(null);
            lCategoryIndex.add(null);
        }
    }
    
    /**
     * Every refresh also rebuilds the summary text when a summary view is attached.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if (tvSummary != null) {
            updateOrderText();
        }
    }
    
    /**
     * Invalidation follows a reset of the selection, so the cached result is dropped and the
     * working copy gets a new create time before the summary is rebuilt.
     */
    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        cacheOrder = null;
        pDish.setCreateTime(System.currentTimeMillis());
        if (tvSummary != null) {
            updateOrderText();
        }
    }
    
    /**
     * Items keyed by getKey and shared by all instances because the map is static. clearOrder,
     * getSetMeal and getOrderDetail read every value here, including items whose category is never
     * placed in the grid.
     */
    static HashMap<String, SetMealItem> mapUsage 
            = new HashMap<String, SetMealItem>();
    
    /**
     * Sorts by sortNo, and by the dish's menu order when sortNo is equal. If either dish is
     * missing, the pair counts as equal.
     */
    public static void sortSetMealItem(List<SetMealItem> lUsage) {
        Collections.sort(lUsage,
            new Comparator<SetMealItem>() {

                public int compare(SetMealItem dish0,
                        SetMealItem dish1) {
                    int s0 = dish0.getSortNo();
                    int s1 = dish1.getSortNo();
                    if (s0 == s1) {
                        try {
                            Dish orgDish0 = dish0.getDish();
                            Dish orgDish1 = dish1.getDish();
                            long order0 = orgDish0.getOrder();
                            long order1 = orgDish1.getOrder();
                            return new Long(order0)
                                    .compareTo(order1);
                        } catch (Exception e) {
                            // ignore;
                        }
                        return 0;
                    } else {
                        return new Integer(s0).compareTo(s1);
                    }
                }
            });
    }
    
    /**
     * The key joins category, dish, price name and price in that order, so getKey(5, 12, 3.5, 2)
     * gives "5,12,2,3.5". Usages with the same four values share one key, and the later item
     * replaces the earlier one.
     */
    static String getKey(long categoryId, long dishId, double price, long priceNameId) {
        return Long.toString(categoryId) + "," + Long.toString(dishId) + "," + Long.toString(priceNameId) + "," + Double.toString(price); 
    }

    public boolean isSetItem() {
        return this.setItem;
    }

    /**
     * Checks only the first usage from getUsages(2, false) and returns true when it is a dish
     * usage with the given set type. An empty list or any exception gives false.
     */
    public boolean isUsageDishType(PriceDish pDish, int type) {
        try {
            List<Usage> lUsage = pDish.getIndicatedPrice().getUsages(
                    2, false);

            if (lUsage == null || lUsage.isEmpty()) {
                return false;
            }
            if (lUsage.get(0).getType() == Usage.TYPE_DISH
                    && ((UsageDish) lUsage.get(0)).getSetType() == type) {
                return true;
            }
        } catch (Exception e) {
            // ignore any exception;
        }
        return false;
    }

    /**
     * Runs the builder for the current mode with updateOnly true, so the cache is neither read nor
     * written. The builders write the text themselves; this method shows "Empty" only when they
     * return null.
     */
    private void updateOrderText() {

        if (!isSetItem()) {
            List<SetMealItem> listMeal = getSetMeal(true);

            if (listMeal == null) {
                if (tvSummary != null) {
                    tvSummary.setText("Empty");
                }
            }

        } else {
            OrderDetail order = getOrderDetail(true);

            if (order == null) {
                if (tvSummary != null) {
                    tvSummary.setText("Empty");
                }
            }
        }
    }
    
    /**
     * Returns the first item in the group's list with a positive quantity, or null when the group
     * is empty or nothing in it is picked.
     */
    private SetMealItem getFirstItemWithSameCategory(GroupCategoryTotalQty group) {
        List<SetMealItem> lDish = group.listDish();
        if (lDish == null || lDish.isEmpty()) {
            return null;
        }
        
        for(SetMealItem item : lDish) {
            if (item.getQty() > 0) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns -1 until getView has measured a cell.
     */
    public int getItemHeight() {
    	return defaultHeight;
    }
    
    /**
     * Public reset: clears the picks and invalidates the grid, so all cells and the summary
     * redraw.
     */
    public void clearOrder() {
        clearOrder(true);
    }

    /**
     * Zeroes every optional pick in mapUsage, but preset items, whose usage quantity is 1 or more,
     * keep their count; then each group's count is zeroed. Passing false skips the invalidation
     * and leaves the refresh to the caller.
     */
    private void clearOrder(boolean update) {
        this.cacheOrder = null;
        List<SetMealItem> listMeal = new ArrayList<SetMealItem>(mapUsage.values());
        if (!listMeal.isEmpty()) {
            for (SetMealItem u : listMeal) {
            	if(u.getQty() > 0 && u.getUsageDish().getQty() < 1)
                    u.setQty(0);
            }
        }
        for (GroupCategoryTotalQty grp : lCategoryGroup) {
            if (grp == null) {
                continue;
            }
            grp.setCurQty(0);
        }
        
        pDish.setCreateTime(System.currentTimeMillis());
        this.cacheOrder = null;
        if (update) {
            notifyDataSetInvalidated();    
        }
        
    }
    
    /**
     * Summary builder for non-set mode; with updateOnly false it returns the cached list as is.
     * Otherwise it writes the first line of the set's name (skipped when it is "-") and its price
     * in brackets when not zero. Then comes one line per picked item, such as "2x Tea(price)" with
     * the price text from formatPrice. It returns every item, picked or not.
     */
    public List<SetMealItem> getSetMeal(boolean updateOnly) {
        if (!updateOnly && cacheOrder != null) {
            return (List<SetMealItem>) cacheOrder;
        }
        
        // In set-item mode this builder logs an event and returns null.
        if (isSetItem()) {
            DishManager.eventError("DEBUG", "Invalid type - it is expecting Set Item");
            return null;
        }
        List<SetMealItem> listMeal = new ArrayList<SetMealItem>(mapUsage.values());
        StringBuilder build = new StringBuilder();
        String name = pDish.getDish().getName();
        if (!TextUtils.isEmpty(name)) {
            String[] nameList = name.split("\n");
            if (nameList != null && !nameList[0].equals("-")){
                build.append(nameList[0]);
            }
        }
        
      Double pValue = pDish.getIndicatedPrice().getValue();
      if (pValue != 0.00) {
          build.append(
                  "(" + manager.formatPrice(pValue, true) + ")");
      }
        
      // Sorting first makes the item lines follow grid order.
      sortSetMealItem(listMeal);
        for (SetMealItem u : listMeal) {
            if (u.getQty() > 0) {
                build.append("\n");
                build.append(u.getQty());
                build.append("x ");

                name = u.getDish().getName();
                if (!TextUtils.isEmpty(name)) {
                    String[] nameList = name.split("\n");
                    if (nameList != null
                            && nameList.length > 0
                            && !nameList[0].equals("-")) {
                        build.append(nameList[0]);
                    }
                }

                build.append("("
                        + manager.formatPrice(Double.valueOf(u.getUsageDish().getPrice()), true)
                        + ")");
            }
        }
        
        if (tvSummary != null) {
            tvSummary.setText(build.toString());
        }
        
        // Only a non-update call stores the list as the cache.
        if (!updateOnly) {
            cacheOrder = listMeal;
        }
        
        return listMeal;
    }

    /**
     * Builds the order line for the current picks, or returns the cached one when updateOnly is
     * false. Returns null when mapUsage is empty or no picked item has a known dish.
     */
    public OrderDetail getOrderDetail(boolean updateOnly) {
        if (!updateOnly && cacheOrder != null) {
            return (OrderDetail) cacheOrder;
        }
        
        List<SetMealItem> listMeal = new ArrayList<SetMealItem>(
                mapUsage.values());
        List<Usage> lUsageForOrder = new ArrayList<Usage>();
        if (!listMeal.isEmpty()) {
            sortSetMealItem(listMeal);
            StringBuilder build = new StringBuilder();
            StringBuilder build1 = new StringBuilder();
            StringBuilder build2 = new StringBuilder();
            StringBuilder buildComment = new StringBuilder();
            
            // pDish is rebuilt from pDishMaster before its id and name are rewritten below.
            pDish = pDishMaster.clone(pDish);
            
            // The total starts at the set's own price. When that price is positive, the set dish's
            // name lines (up to three, with '-' meaning blank) start the three name builders, and
            // that dish becomes the order's dish.
            double totalValue = pDish.getIndicatedPrice().getValue();
            
            
            Dish dish = null;
            if (totalValue > 0) {
                dish = pDish.getDish();
                String []nameList = dish.getName().split("\n");
                
                if(nameList[0].compareTo("-") != 0)
                    build.append(nameList[0]);
                
                if(nameList.length > 1){
                    if(nameList[1].compareTo("-") != 0)
                        build1.append(nameList[1]);
                    
                    if(nameList.length > 2)
                        if(nameList[2].compareTo("-") != 0)
                            build2.append(nameList[2]);
                }
            }
                   
            int dishNum = 0;
            for (SetMealItem u : listMeal) {
                if (u.getQty() <= 0 || u.getDish() == null) {
                    continue;
                }
                if (dish == null) {                     
                    dish = u.getDish();
                }
                
                // Each name line is appended once per unit with no separator, so an item named
                // "Tea\nT" with quantity 2 adds "TeaTea" to the first line and "TT" to the second.
                String []nameList = u.getDish().getName().split("\n");
                if(nameList[0].compareTo("-") != 0)
                    for(int i = 0; i < u.getQty(); i++)
                        build.append(nameList[0]);
                
                if(nameList.length > 1){
                    if(nameList[1].compareTo("-") != 0){
                        if(u.getQty() == 1)
                            build1.append(nameList[1]);
                        else
                            for(int i = 0; i < u.getQty(); i++)
                                build1.append(nameList[1]);
                    }

                    if(nameList.length > 2){
                        if(nameList[2].compareTo("-") != 0)
                            for(int i = 0; i < u.getQty(); i++)
                                build2.append(nameList[2]);
                    }
                }

                String comment = u.getComment();
                if (!TextUtils.isEmpty(comment)) {
                    if (buildComment.length() != 0) {
                        buildComment.append(", ");
                    }
                    buildComment.append(comment);
                }

                // For example, a set price of 0 with Tea at 2.0 x1 and Cake at 3.0 x2 gives a
                // total of 8.0.
                totalValue += u.getPrice() * u.getQty();

                // Inventory usages are copied through a JSON round trip and scaled by the
                // quantity, so 0.2 per unit at quantity 3 gives 0.6. A copy that fails to parse is
                // skipped.
                List<Usage> lUsage = u.getUsageDish().getUsage();
                if (lUsage != null && lUsage.size() > 0) {
                    for (Usage use : lUsage) {
                        if (use.getType() == Usage.TYPE_INVENTORY) {
                            try {
                                Usage clone = new Usage(use.toJSON());
                                double value = clone.getValue() * u.getQty();
                                clone.setValue(value);
                                lUsageForOrder.add(clone);
                            } catch (JSONException je) {
                                // ignore!
                            }
                        }
                    }
                }
                dishNum += u.getQty();
            }
            
            // No picked item with a known dish means there is no order line to return.
            if (dishNum == 0) {
                return null;
            }
            
            // Joins the lines with line breaks. When the second line is empty but a third exists,
            // a '-' line holds the second line's place.
            if (build1.length() > 0) {
                build.append("\n" + build1.toString());
                if(build2.length() > 0)
                    build.append("\n" + build2.toString());
            } else {
                if(build2.length() > 0)
                    build.append("\n-\n" + build2.toString());
            }
                
            OrderDetail order = new OrderDetail();
            // With no positive set price, the first picked item's dish is used, and the set dish
            // is the last fallback.
            if (dish == null) {
                dish = pDish.getDish();
            }
            // When the chosen dish differs from the set dish, its first department replaces the
            // set dish's first department.
            if (dish.getListDepartments() != null 
                    && pDish.getDish().getId() != dish.getId()) {
                pDish.getDish().getListDepartments().set(0, dish.getListDepartments().get(0));
            }
            // The working copy's dish takes the chosen id and the combined name, so later reads of
            // pDish see this order's identity.
            pDish.getDish().setId(dish.getId());
            pDish.getDish().setName(build.toString());
            order.setUsages(lUsageForOrder);
            order.setDishId(dish.getId());
            order.setDishSort(pDish.getDish().getOrder());
            order.setComment(buildComment.toString());
            order.setPriceValue(totalValue);
            if (!TextUtils.isEmpty(pDish.getCategoryMasterName())) {
                order.setCategoryMaster(pDish.getCategoryMasterName());    
            }
            order.setPriceName(pDish.getIndicatedPriceName(manager));
            
            order.setDishName(build.toString());
            // The summary shows the formatted total, a dash and the combined name.
            if (tvSummary != null) {
                tvSummary.setText(manager.formatPrice(
                                Double.valueOf(totalValue), true)
                        + " - " + order.getDishName());
            }
            
            if (!updateOnly) {
                cacheOrder = order;
            }
            return order;
        }
        return null;
    }

    /**
     * Padding cells use view type 0 and items type 1, so a recycled padding view is only reused
     * for padding and an item view only for items.
     */
    @Override
    public int getItemViewType(int position) {
        Object obj = getItem(position);
        if (obj == null) {
            return 0;
        } else {
            return 1;
        }
    }
    
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    public int getCount() {
        if (lObj == null) {
            return 0;
        }
        return lObj.size();
    }

    public Object getItem(int position) {

        return lObj.get(position);
    }

    public long getItemId(int position) {

        return position;
    }

    /**
     * Inflates the layout with or without a price, depending on the quick-show-price setting ("0"
     * hides it), and forces the cell width. Padding cells are hidden but keep their space. Item
     * cells are painted in the group color and get a new or rebound holder.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            String price = PrefManager.getQuickShowPrice(manager.getContext());
            if (price.compareTo("0") == 0) 
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.show_quick_dish_set_meal_grid_small, null);
            else
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.show_quick_dish_set_meal_grid_small_with_price, null);
        }

        Object obj = getItem(position);
        View lAll = view.findViewById(R.id.layoutAll);
        View lMain = view.findViewById(R.id.layoutMain);
        if (viewWidth != -1) {
            android.view.ViewGroup.LayoutParams params = lMain.getLayoutParams();
            params.width = viewWidth;
            lMain.setLayoutParams(params);
        }

        if (obj == null) {
            lAll.setVisibility(View.INVISIBLE);
        } else {
            lAll.setVisibility(View.VISIBLE);
            
            lMain.setBackgroundResource(QuickDishItemAdapterV2.getColorResource(lCategoryIndex.get(position)));
            if (obj instanceof SetMealItem) {
                UsageObject holder = null;
                // A fresh view has no tag and gets a new holder; a recycled one reuses its holder.
                if (view.getTag() == null) {
                    holder = new UsageObject(view, (SetMealItem)obj);
                } else {
                    holder = (UsageObject)view.getTag();
                    holder.updateSetMeal((SetMealItem)obj);
                }
                // The group is assigned after binding, so addOrder and subOrder see this
                // position's group.
                holder.updateCategoryGroup(lCategoryGroup.get(position));
                
                view.setTag(holder);
            }
            // Keeps the first positive measured height and reports it to BrowseQuick once. Before
            // a cell has been laid out the measured height is 0, so later binds try again.
            if (defaultHeight <= 0) {
            	if (lAll != null) {
                	defaultHeight = lAll.getMeasuredHeight();
                	if (defaultHeight > 0) {
                		if (activityQuick != null) {
                    		activityQuick.updateViewBuffer(this);
                    	}
                	}
                }
            }
            
        }
        
        return view;
    }
    
}
