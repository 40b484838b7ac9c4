package com.peldetia.android.cafe.data;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.setting.PrefManager;

/**
 * The quantity inputs of a stock dialog: the quantity in the item's unit and, when the item has a
 * display unit, the same quantity in that unit. Typing in either field rewrites the other through
 * the item's display ratio; the base quantity is what getTotal returns.
 */
public class EditStockQuantity {

    private final Activity activity;
    private final DishManager manager;
    private final Inventory inventory;

    private final EditText quantity;
    private final EditText displayQuantity;

    private TextWatcher quantityWatcher = null;
    private TextWatcher displayQuantityWatcher = null;

    public EditStockQuantity(Activity activity, DishManager manager, View view, boolean editable,
                             Inventory inventory) {
        this.activity = activity;
        this.manager = manager;
        this.inventory = inventory;

        quantity = (EditText) view.findViewById(R.id.editTextQuantity);
        displayQuantity = (EditText) view.findViewById(R.id.editTextDisplayQuantity);
        TextView unit = (TextView) view.findViewById(R.id.textViewQuantity);
        TextView displayUnit = (TextView) view.findViewById(R.id.textViewDisplayQuantity);
        View layoutDisplay = view.findViewById(R.id.layoutDisplayQuantity);

        if (TextUtils.isEmpty(inventory.getUnit())) {
            unit.setVisibility(View.GONE);
        } else {
            unit.setText(inventory.getUnit());
            unit.setVisibility(View.VISIBLE);
        }
        if (hasDisplayUnit()) {
            displayUnit.setText(inventory.getDisplayUnit());
            layoutDisplay.setVisibility(View.VISIBLE);
        } else {
            layoutDisplay.setVisibility(View.GONE);
        }

        quantity.setEnabled(editable);
        displayQuantity.setEnabled(editable);

        quantityWatcher = new MirrorWatcher(quantity, true);
        displayQuantityWatcher = new MirrorWatcher(displayQuantity, false);

        quantity.addTextChangedListener(quantityWatcher);
        displayQuantity.addTextChangedListener(displayQuantityWatcher);
    }

    /**
     * The quantity in the item's own unit; an empty or unreadable field gives 0.
     */
    public double getTotal() {
        String text = quantity.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            return manager.parseDouble(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Shows total in both fields, the display field converted by the item's ratio.
     */
    public void setTotal(double total) {
        setQuantityText(format(total));
        setDisplayText(format(inventory.covertDefault2Display(total)));
    }

    private boolean hasDisplayUnit() {
        return !TextUtils.isEmpty(inventory.getDisplayUnit());
    }

    private String format(double qty) {
        return DishManager.formatQty(qty, PrefManager.getInventoryDecimalPlaces());
    }

    // Each field is written with its own watcher detached, so the two watchers do not rewrite
    // each other in a loop.
    private void setQuantityText(String text) {
        setText(quantity, quantityWatcher, text);
    }

    private void setDisplayText(String text) {
        setText(displayQuantity, displayQuantityWatcher, text);
    }

    private static void setText(EditText field, TextWatcher watcher, String text) {
        field.removeTextChangedListener(watcher);
        field.setText(text);
        field.setError(null);
        field.addTextChangedListener(watcher);
    }

    /**
     * Copies what is typed in one field into the other, converted from the item's unit to the
     * display unit (toDisplay) or back.
     */
    private class MirrorWatcher implements TextWatcher {
        private final EditText source;
        private final boolean toDisplay;

        MirrorWatcher(EditText source, boolean toDisplay) {
            this.source = source;
            this.toDisplay = toDisplay;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            String mirrored = "";
            if (!TextUtils.isEmpty(text)) {
                try {
                    double qty = manager.parseDouble(text);
                    mirrored = format(toDisplay ? inventory.covertDefault2Display(qty) : inventory.covertDisplay2Default(qty));
                } catch (Exception e) {
                    source.setError(activity.getString(R.string.err_invalid_number_format) + "!");
                    return;
                }
            }
            if (toDisplay) {
                setDisplayText(mirrored);
            } else {
                setQuantityText(mirrored);
            }
        }
    }
}
