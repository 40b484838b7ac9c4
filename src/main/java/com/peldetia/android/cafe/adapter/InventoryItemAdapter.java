/*
 * Shows a filterable, sortable, multi-select list of inventories with their daily in, out and
 * balance figures. lMasterInventory holds the full list and lInventory the shown rows, which are
 * either that same list object or a filtered copy; lChecked holds one flag per shown position. A
 * keyword search, a category filter or a supplier filter rebuilds lInventory and sorts it. An
 * empty keyword falls back to whichever of category or supplier was set last. notifyDataSetChanged
 * reapplies these filters, and taps on a row's figures are passed to the BrowseInventory screen.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseInventory;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryComparator;
import com.welnetia.sdk.data.InventoryTransactionSummary;
import com.welnetia.sdk.setting.PrefManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InventoryItemAdapter extends BaseAdapter {

    /**
     * Only hasItemChecked is called here, from setCheckedAll.
     */
    public interface OnItemCheckedListener {
        void hasItemChecked(boolean hasChecked);
        void hasAllItemChecked(boolean hasAllChecked);
        void onItemChecked(int position, boolean isChecked);
    }

    Context context;

    /**
     * Shown rows in sorted order; with no filter active this is the very list in lMasterInventory,
     * so sorting it reorders the master list too.
     */
    List<Inventory> lInventory;
    /**
     * Flags are tied to positions in lInventory, not to inventories, and are rebuilt whenever the
     * shown list changes size.
     */
    List<Boolean> lChecked;
    List<Inventory> lMasterInventory;

    FirebaseCrashlytics crashlytics;

    /**
     * isAllChecked is the default used whenever the flags are rebuilt, so after
     * setCheckedAll(true) newly filtered rows start checked.
     */
    boolean isAllChecked, isItemChecked;
    OnItemCheckedListener onItemCheckedListener;

    /**
     * Active filters: the last keyword, plus a category or a supplier, never both; null means no
     * filter of that kind.
     */
    String keyword = null;
    String category = null;
    String supplier = null;
    BrowseInventory browseInventoryActivity = null;
    /**
     * Signed sort key passed to InventoryComparator; setSortType flips its sign when the same key
     * is chosen twice.
     */
    int sort = -1;
    boolean showPending = false;

    public InventoryItemAdapter(Context context, DishManager manager) {
        this.context = context;
        this.lMasterInventory = new ArrayList<>();
        this.lInventory = new ArrayList<>();
        lChecked = new ArrayList<>();

        crashlytics = FirebaseCrashlytics.getInstance();
    }

    /**
     * Reapplies the current keyword, category or supplier filter and sort, which end in
     * notifyDataSetInvalidated rather than the base refresh. The flags are reset only when the
     * shown count changed. For example, 10 rows with two checked, narrowed to 4, become 4
     * unchecked rows unless setCheckedAll(true) was the last call.
     */
    @Override
    public void notifyDataSetChanged() {
        search(keyword);
        if (lChecked == null || (lChecked != null && lInventory != null && lChecked.size() != lInventory.size())) {
            initCheckedList(lInventory, isAllChecked);
        }
    }

    public void setBrowseInventoryActivity(BrowseInventory browseInventoryActivity) {
        this.browseInventoryActivity = browseInventoryActivity;
    }

    /**
     * Replaces the master list and shows it unfiltered without refreshing; the next
     * notifyDataSetChanged applies the saved filters. Checks survive only if the new list has the
     * same length.
     */
    public void update(List<Inventory> list) {
        this.lMasterInventory = list;
        this.lInventory = lMasterInventory;

        if (lChecked == null || (lChecked != null && lChecked.size() != lInventory.size())) {
            initCheckedList(lInventory, isAllChecked);
        }
    }

    private void initCheckedList(List<Inventory> list, boolean defaultStatus) {
        lChecked = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                lChecked.add(defaultStatus);
            }
        }
    }

    /**
     * An empty flag list counts as all checked, since 0 equals 0.
     */
    public boolean hasAllItemChecked() {
        int count = 0;
        for (int i = 0; i < lChecked.size(); i++) {
            if (lChecked.get(i)) {
                count++;
            }
        }

        return (count == lChecked.size());
    }

    public boolean hasItemChecked() {
        if (lChecked != null) {
            for (int i = 0; i < lChecked.size(); i++) {
                if (lChecked.get(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isChecked(int position) {
        try {
            return lChecked.get(position);
        } catch (IndexOutOfBoundsException e) {

        }
        return false;
    }

    public List<Inventory> getList() {
        return lInventory;
    }

    /**
     * Pairs each shown row with the flag at the same position; rows without a flag are skipped.
     */
    public List<Inventory> getSelectedInventories() {
        List<Inventory> lResult = new ArrayList<>();
        for (int i = 0; i < lInventory.size(); i++) {
            try {
                if (lChecked.get(i)) {
                    lResult.add(lInventory.get(i));
                }
            } catch (IndexOutOfBoundsException aob) {

            }
        }

        return lResult;
    }

    /**
     * With an empty keyword it hands over to the category filter, or to the supplier filter when
     * no category is set. Otherwise the lowercased keyword must be a substring of the item's name,
     * category and description, joined by spaces and with line breaks in the description turned
     * into spaces. For example, "Milk" matches the name "Oat milk". A keyword search scans the
     * whole master list and ignores the category and supplier filters. Returns the match count.
     */
    public int search(String input) {
        this.keyword = input;
        if (TextUtils.isEmpty(keyword)) {
            if (category == null) return supplier(supplier);
            return category(category);
        } else {
            lInventory = new ArrayList<>();
            input = keyword.toLowerCase();
            if (lMasterInventory != null) {
                for (Inventory inventory : lMasterInventory) {
                    StringBuilder builder = new StringBuilder();
                    String name = inventory.getName();
                    if (!TextUtils.isEmpty(name)) {
                        builder.append(name.toLowerCase()).append(" ");
                    }

                    if (!TextUtils.isEmpty(inventory.getCategory())) {
                        builder.append(inventory.getCategory().toLowerCase()).append(" ");
                    }

                    String description = inventory.getDescription();
                    if (!TextUtils.isEmpty(description)) {
                        builder.append(description.toLowerCase().replace("\n", " "));
                    }

                    if (builder.toString().contains(input)) {
                        lInventory.add(inventory);
                    }
                }
            }

            Collections.sort(lInventory, new InventoryComparator(sort));

            notifyDataSetInvalidated();

            return lInventory.size();
        }
    }

    /**
     * Null clears the filter and shows the master list itself. An empty string keeps inventories
     * with an empty category, and any other value keeps those whose category matches it ignoring
     * case. Setting a category drops the supplier filter. Every inventory's category must be
     * non-null here. Returns the shown count.
     */
    public int category(String category) {
        this.category = category;
        this.supplier = null;
        if (category == null) {
            this.lInventory = lMasterInventory;
        } else if (lMasterInventory != null) {
            lInventory = new ArrayList<>();
            for (Inventory inventory : lMasterInventory) {
                if (category.isEmpty() && inventory.getCategory().isEmpty()) {
                    lInventory.add(inventory);
                    continue;
                }
                if (inventory.getCategory().equalsIgnoreCase(category)) {
                    lInventory.add(inventory);
                }
            }
        }

        if (lInventory == null) {
            return 0;
        }

        if (lInventory.size() > 1) {
            Collections.sort(lInventory, new InventoryComparator(sort));
        }

        notifyDataSetInvalidated();

        return lInventory.size();
    }

    /**
     * Mirrors category for suppliers and drops the category filter. Unlike category, a non-null
     * supplier with no master list still yields an empty shown list rather than keeping the
     * previous one.
     */
    public int supplier(String supplier) {
        this.category = null;
        this.supplier = supplier;
        if (supplier == null) {
            lInventory = lMasterInventory;
        } else {
            lInventory = new ArrayList<>();
            if (lMasterInventory != null) {
                for (Inventory inventory : lMasterInventory) {
                    if (supplier.isEmpty() && inventory.getSupplier().isEmpty()) {
                        lInventory.add(inventory);
                        continue;
                    }
                    if (inventory.getSupplier().equalsIgnoreCase(supplier)) {
                        lInventory.add(inventory);
                    }
                }
            }
        }

        if (lInventory == null) {
            return 0;
        }

        if (lInventory.size() > 1) {
            Collections.sort(lInventory, new InventoryComparator(sort));
        }

        notifyDataSetInvalidated();

        return lInventory.size();
    }

    /**
     * Toggles the flag at the position. A position past the flag list reads as unchecked, so set
     * throws; the exception goes to Crashlytics and the adapter still refreshes. The listener is
     * not told.
     */
    public void setChecked(int position) {
        try {
            if (isChecked(position)) {
                lChecked.set(position, false);
            } else {
                lChecked.set(position, true);
            }
        } catch (Exception e) {
            if (crashlytics != null) crashlytics.recordException(e);
        }

        notifyDataSetChanged();
    }

    /**
     * Sets every shown row's flag, keeps the choice as the default for later rebuilds, then tells
     * the listener whether anything is checked.
     */
    public void setCheckedAll(boolean isChecked) {
        isAllChecked = isChecked;
        isItemChecked = isChecked;
        initCheckedList(lInventory, isChecked);
        notifyDataSetChanged();

        if (onItemCheckedListener != null) {
            onItemCheckedListener.hasItemChecked(isItemChecked);
        }
    }

    public void setOnItemCheckedListener(OnItemCheckedListener listener) {
        this.onItemCheckedListener = listener;
    }

    @Override
    public int getCount() {
        if (lInventory == null) return 0;
        return lInventory.size();
    }

    /**
     * Positions past the shown list give null, which getView logs instead of binding.
     */
    @Override
    public Object getItem(int position) {
        if (lInventory == null) return null;
        if (position < lInventory.size()) {
            return lInventory.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Background of the most recently inflated row; setBackgroundColor replaces it on checked
     * rows, and unchecked rows get it back.
     */
    Drawable bgItemDrawable;

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        View view = null;
        // Listeners are attached only when a row is inflated. They read the inventory from the
        // tapped view's tag, which each binding resets, so a recycled row acts on its current
        // item. In and Out call onClickAddTransaction with a last argument of true and false, and
        // Total calls onClickStockTake.
        if (convertView == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_inventory_summary, null);
            bgItemDrawable = view.getBackground();

            ((TextView)view.findViewById(R.id.textViewIn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (browseInventoryActivity != null && view != null && view.getTag() instanceof Inventory) {
                        Inventory inventory = (Inventory) view.getTag();

                        browseInventoryActivity.onClickAddTransaction(inventory, true, true);
                    }
                }
            });

            ((TextView)view.findViewById(R.id.textViewOut)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (browseInventoryActivity != null && view != null && view.getTag() instanceof Inventory) {
                        Inventory inventory = (Inventory) view.getTag();

                        browseInventoryActivity.onClickAddTransaction(inventory, true, false);
                    }
                }
            });

            ((TextView)view.findViewById(R.id.textViewTotal)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (browseInventoryActivity != null && view != null && view.getTag() instanceof Inventory) {
                        Inventory inventory = (Inventory) view.getTag();

                        browseInventoryActivity.onClickStockTake(inventory, true);
                    }
                }
            });
        } else {
            view = convertView;
        }
        view.setTag(null);

        Object item = getItem(position);

        if (item != null) {

            if (item instanceof Inventory) {
                Inventory inventory = (Inventory) item;

                TextView textViewName = view.findViewById(R.id.textViewName);
                TextView textViewDate = view.findViewById(R.id.textViewDate);
                TextView textViewIn = view.findViewById(R.id.textViewIn);
                TextView textViewOut = view.findViewById(R.id.textViewOut);
                TextView textViewTotal = view.findViewById(R.id.textViewTotal);

                // Checked rows get the selection colour, and the others get the saved background
                // back through the setter their platform level supports.
                if (isChecked(position)) {
                    view.setBackgroundColor(context.getResources().getColor(R.color.blue_select_v2));
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        view.setBackgroundDrawable(bgItemDrawable);
                    } else {
                        view.setBackground(bgItemDrawable);
                    }
                }

                TextView textViewPendingPrepareTotal = view.findViewById(R.id.textViewPendingPrepareTotal);
                TextView textViewPendingOtherTotal = view.findViewById(R.id.textViewPendingOtherTotal);

                textViewName.setText(inventory.getName());
                // The modified time is shown relative to now with a resolution of 60 * 1000 ms,
                // one minute; zero or below leaves the date blank.
                if (inventory.getModify() > 0) {
                    String date = DateUtils.getRelativeTimeSpanString(inventory.getModify(), System.currentTimeMillis(), 60 * 1000, DateUtils.FORMAT_ABBREV_MONTH).toString();
                    textViewDate.setText(context.getString(R.string.modified_text, date));
                } else {
                    textViewDate.setText("");
                }



                InventoryTransactionSummary ins = null;
                if (inventory.getTag() != null && inventory.getTag() instanceof InventoryTransactionSummary) {
                    ins = (InventoryTransactionSummary) inventory.getTag();
                }

                if (ins != null) {
                    // Normal mode shows today's in, out and balance and hides both pending totals;
                    // pending mode does the reverse.
                    if (!showPending) {
                        textViewIn.setText(ins.getTodayIn(true));
                        textViewOut.setText(ins.getTodayOut(true));
                        textViewTotal.setText(ins.getBalance(true));

                        // highlight the balance when it drops below the alert quantity
                        if (inventory.getQtyBelow(false) >= 0 && ins.getBalance(false,true) < inventory.getQtyBelow(false)) {
                            // Reached only when the alert quantity is zero or more, so a negative
                            // one turns the warning off; alert 5 with balance 3 lands here,
                            // balance 5 does not.
                            textViewTotal.setBackgroundResource(R.color.inventory_balance_warning_bg);
                        } else {
                            textViewTotal.setBackgroundResource(R.color.inventory_balance_bg);
                        }

                        textViewPendingPrepareTotal.setVisibility(View.GONE);
                        textViewPendingOtherTotal.setVisibility(View.GONE);
                        textViewIn.setVisibility(View.VISIBLE);
                        textViewOut.setVisibility(View.VISIBLE);
                        textViewTotal.setVisibility(View.VISIBLE);
                    } else {
                        textViewPendingPrepareTotal.setText(ins.getPendingTotal(1101));
                        textViewPendingOtherTotal.setText(ins.getPendingTotal(1102));
                        textViewPendingPrepareTotal.setVisibility(View.VISIBLE);
                        textViewPendingOtherTotal.setVisibility(View.VISIBLE);
                        textViewIn.setVisibility(View.GONE);
                        textViewOut.setVisibility(View.GONE);
                        textViewTotal.setVisibility(View.GONE);
                    }
                }


                textViewIn.setTag(inventory);
                textViewOut.setTag(inventory);
                textViewTotal.setTag(inventory);

                view.setTag(inventory);

                if (PrefManager.getEnableDarkMode(context)) {
                    textViewIn.setTextColor(context.getResources().getColor(R.color.white));
                    textViewOut.setTextColor(context.getResources().getColor(R.color.white));
                    textViewTotal.setTextColor(context.getResources().getColor(R.color.white));
                    textViewPendingOtherTotal.setTextColor(context.getResources().getColor(R.color.white));
                    textViewPendingPrepareTotal.setTextColor(context.getResources().getColor(R.color.white));
                }
            } else {
                Log.d("InventoryManager", "Error");
            }

        } else {
            Log.d("InventoryManager", "Error");
        }



        return view;
    }

    public int getSortType() {
        return sort;
    }

    /**
     * A sort of 0 keeps the current key and only sets the pending mode. Choosing the active key
     * again flips its sign: from the default -1, 3 gives 3, 3 again gives -3 and 3 once more gives
     * 3. The refresh then re-sorts with the new key.
     */
    public void setSortType(int sort, boolean showPending) {
        this.showPending = showPending;

        if (sort != 0) {
            if (this.sort == sort) {
                this.sort = -sort;
            } else {
                this.sort = sort;
            }
        }
        notifyDataSetChanged();
    }
}
