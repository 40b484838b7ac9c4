/*
 * Binds a list of inventory rows and category headings to quantity editors, recording how much of
 * each inventory is used. Each Inventory's tag holds a Usage that is created the first time the
 * row is shown, so amounts survive scrolling and view recycling. The quantity field shows the
 * stored amount as its hint and starts empty. Typed text is stored only when the field loses
 * focus, while the plus and minus buttons write straight to the Usage and rebind the list.
 * getInventoryUsage clears focus first so a pending entry is stored, then collects every Usage
 * above zero.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryList;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;

public class IngredientItemAdapter extends BaseAdapter {

    /**
     * The quantity field that has focus now, set and cleared by the focus listener in getView;
     * clearFocus uses it to force its pending text to be stored.
     */
    View focusView = null;

    Context context;
    InventoryList lInventory;
    DishManager manager;

    /**
     * Keeps the DishManager singleton for number parsing; the handlers fall back to
     * Double.parseDouble when it is null.
     */
    public IngredientItemAdapter(Context context, InventoryList lInventory, List<Usage> lUsage) {
        this.context = context;
        this.lInventory = lInventory;
        manager = DishManager.getInstance();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Rebinds the visible rows, so a changed Usage value reappears as the field's hint with the
     * text cleared.
     */
    void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Clearing focus first fires the focused field's listener, which parses its text into the
     * Usage; without it a value still being typed would be missed. Inventories never shown have no
     * tag and are skipped, as are usages at zero, so one item set to 2 and one reset to 0 yield a
     * single entry.
     */
    public List<Usage> getInventoryUsage() {
        clearFocus();

        List<Usage> lUsage = new ArrayList<>();
        List<Inventory> inventories = lInventory.listInventory();
        for (Inventory inventory : inventories) {
            if (inventory.getTag() != null) {
                Usage usage = (Usage) inventory.getTag();
                if (usage.getValue() > 0) lUsage.add(usage);
            }
        }
        return lUsage;
    }

    public void clearFocus() {
        if (focusView != null) {
            focusView.clearFocus();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Only heading rows (a String item) or null rows report enabled; inventory rows report
     * disabled.
     */
    @Override
    public boolean isEnabled(int position) {
        Object object = getItem(position);
        return object == null || object instanceof String;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    static final int TYPE_CATEGORY = 0;
    static final int TYPE_ITEM = 1;

    /**
     * Must agree with getViewTypeCount and the branch in getView: a String or null item is a
     * heading and anything else an inventory row, so recycled views are reused only for the same
     * kind.
     */
    @Override
    public int getItemViewType(int position) {
        Object object = getItem(position);
        return (object == null || object instanceof String)? TYPE_CATEGORY : TYPE_ITEM;

    }

    /**
     * The count comes from getInventoryCategorySize, and getItem asks the same list for each
     * position below it, so headings and inventories share one index range.
     */
    @Override
    public int getCount() {
        if (lInventory == null) return 0;
        return lInventory.getInventoryCategorySize();
    }

    @Override
    public Object getItem(int position) {
        return lInventory.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        // Recycled views are reused as they are; the children of the matching layout are rebound
        // below, and the row's own tag is cleared.
        View view = null;
        if (convertView == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_ingredient, null);
        } else {
            view = convertView;
        }

        view.setTag(null);

        final Object item = getItem(position);
        View category = view.findViewById(R.id.layoutCategory);
        View subItem = view.findViewById(R.id.layoutItem);

        if (item != null) {

            if (item instanceof Inventory) {
                subItem.setVisibility(View.VISIBLE);
                category.setVisibility(View.GONE);

                Inventory inventory = (Inventory) item;

                TextView textViewItem = view.findViewById(R.id.textViewName);
                TextView textViewBrand = view.findViewById(R.id.textViewSub);
                final EditText editText = view.findViewById(R.id.editTextQty);
                ImageView buttonMinus = view.findViewById(R.id.buttonMinus);
                ImageView buttonPlus = view.findViewById(R.id.buttonPlus);

                Usage usage;
                // The Usage is created once with value 0 and stored on the inventory, so later
                // bindings of the same item, even in another recycled view, reuse it.
                if (inventory.getTag() != null) {
                    usage = (Usage) inventory.getTag();
                    editText.setHint(DishManager.formatQty(usage.getValue(), PrefManager.getInventoryDecimalPlaces()));
                    editText.setText("");
                } else {
                    usage = new Usage(inventory.getId(), 0, 0, null);
                    inventory.setTag(usage);
                    editText.setHint(DishManager.formatQty(usage.getValue(), PrefManager.getInventoryDecimalPlaces()));
                    editText.setText("");
                }
                // The field carries its Usage so the focus listener and the button handlers, which
                // only receive a view, can find what to update.
                editText.setTag(usage);
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // On focus loss, empty text leaves the Usage unchanged; otherwise the text
                        // is parsed and rounded to the configured decimal places. Text that fails
                        // to parse shows an error and keeps the earlier value. Either way the
                        // field goes back to an empty text with the stored amount as hint.
                        if (hasFocus) {
                            focusView = v;
                        } else {
                            focusView = null;

                            Usage usage = (Usage) v.getTag();
                            EditText editText = (EditText) v;
                            String result = editText.getText().toString();
                            try {
                                if (!TextUtils.isEmpty(result)) {
                                    usage.setValue((manager != null) ? DishManager.roundQty(manager.parseDouble(result), PrefManager.getInventoryDecimalPlaces()) : DishManager.roundQty(Double.parseDouble(result), PrefManager.getInventoryDecimalPlaces()));
                                }
                            } catch (Exception ex) {
                                editText.setError(context.getString(R.string.msg_error_invalid_decimal_number));
                            }

                            editText.setHint(DishManager.formatQty(usage.getValue(), PrefManager.getInventoryDecimalPlaces()));
                            editText.setText("");
                        }
                    }
                });

                textViewItem.setText(inventory.getNameWithUnit(false));
                textViewBrand.setText(inventory.getDescription());

                // Each button carries the quantity field, since its listener only receives the
                // clicked view.
                buttonMinus.setTag(editText);
                // A long press sets the amount to zero at once and rebinds, which clears the text
                // again.
                buttonMinus.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        EditText editText = (EditText) view.getTag();
                        editText.setText(DishManager.formatQty(0, PrefManager.getInventoryDecimalPlaces()));
                        ((Usage)editText.getTag()).setValue(0.0);
                        refresh();
                        return true;
                    }
                });
                // Minus reads the typed text, or the hint when nothing is typed, and does nothing
                // at zero or on text that fails to parse. Otherwise it takes one off and stops at
                // zero, so 0.5 becomes 0 and 3.25 becomes 2.25. The result is stored unrounded.
                buttonMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText editText = (EditText) view.getTag();
                        String qty = editText.getText().toString();
                        if (TextUtils.isEmpty(qty)) {
                            qty = editText.getHint().toString();
                        }

                        double result = 0;
                        try {
                            if (!TextUtils.isEmpty(qty))
                                result = (manager != null) ? manager.parseDouble(qty) : Double.parseDouble(qty);
                        } catch (Exception e) {

                        }

                        if (result == 0) return;

                        result -= 1;
                        if (result < 0) {
                            result = 0;
                        }

                        editText.setText(DishManager.formatQty(result, PrefManager.getInventoryDecimalPlaces()));
                        ((Usage)editText.getTag()).setValue(result);
                        refresh();
                    }
                });

                buttonPlus.setTag(editText);
                // Plus reads the same source as minus, but unparseable text counts as 0 and so
                // becomes 1; 2.5 becomes 3.5.
                buttonPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText editText = (EditText) view.getTag();
                        String qty = editText.getText().toString();
                        if (TextUtils.isEmpty(qty)) {
                            qty = editText.getHint().toString();
                        }
                        double result = 0;
                        try {
                            if (!TextUtils.isEmpty(qty))
                                result = (manager != null) ? manager.parseDouble(qty) : Double.parseDouble(qty);
                        } catch (Exception e) {

                        }
                        result += 1;

                        editText.setText(DishManager.formatQty(result, PrefManager.getInventoryDecimalPlaces()));
                        ((Usage)editText.getTag()).setValue(result);
                        refresh();

                    }
                });
            } else if (item instanceof String) {
                subItem.setVisibility(View.GONE);
                category.setVisibility(View.VISIBLE);

                TextView textView = view.findViewById(R.id.textViewCategory);
                textView.setText((String) item);

            }

        }

        return view;
    }
}
