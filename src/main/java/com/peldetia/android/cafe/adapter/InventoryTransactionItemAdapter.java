/*
 * Builds editable list rows where the user enters quantity, reference, comment and price for each
 * inventory entry, and writes every edit straight back into an InventoryItem held by the adapter.
 * update wraps each Inventory in a fresh InventoryItem, and getView binds a new or recycled row to
 * the item at its position. Each ViewHolder's TextWatchers copy field text into whichever item the
 * holder was last given. The two quantity fields mirror each other: item.qty holds the base
 * quantity, and the display field shows it divided by the inventory's display ratio when a display
 * unit exists. Callers read the entered values back through getItems.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;

public class InventoryTransactionItemAdapter extends BaseAdapter {
    Context context;

    /**
     * Holds the user's entries for one Inventory as text. The watchers store qty in the base unit,
     * and an empty string marks a quantity that was empty or could not be parsed; fields stay null
     * until first edited.
     */
    public class InventoryItem{
        public Inventory inventory;
        public String qty;
        public String ref;
        public String comment;
        public String price;


    }

    /**
     * Applied to the enabled state of the fields in getView; price follows it only when the price
     * row is shown.
     */
    boolean editable = true;

    /**
     * Caches the views of one row plus the watchers that write into item; the holder lives as long
     * as its row view, while item is switched per position through setItem.
     */
    public class ViewHolder{
        public TextView title;
        public EditText qty;
        public LinearLayout layoutDisplayQty;
        public EditText displayQty;
        public TextView qtyUnit;
        public TextView qtyDisplayUnit;
        public LinearLayout layoutPrice;
        public EditText ref;
        public EditText comment;
        public EditText price;
        /**
         * Target of every watcher below, so it must be set before any field text changes after
         * construction.
         */
        private InventoryItem item;

        private TextWatcher qtyTextWatcher = null;
        private TextWatcher qtyDisplayTextWatcher = null;
        private TextWatcher refTextWatcher = null;
        private TextWatcher cTextWatcher = null;
        private TextWatcher priceTextWatcher = null;

        public ViewHolder(View view){
            title = (TextView) view.findViewById(R.id.title);
            qty = (EditText) view.findViewById(R.id.editTextQuantity);
            layoutDisplayQty = (LinearLayout) view.findViewById(R.id.layoutDisplayQuantity);
            displayQty = (EditText) view.findViewById(R.id.editTextDisplayQuantity);
            qtyUnit = (TextView) view.findViewById(R.id.textViewQuantity);
            qtyDisplayUnit = (TextView) view.findViewById(R.id.textViewDisplayQuantity);
            layoutPrice = (LinearLayout) view.findViewById(R.id.layoutPrice);
            ref = (EditText) view.findViewById(R.id.editTextRef);
            comment = (EditText) view.findViewById(R.id.editTextComment);
            price = (EditText) view.findViewById(R.id.editTextPrice);


            // Base-quantity field: parses through the manager, stores the formatted value in
            // item.qty and mirrors it into displayQty. For example, with a display unit, display
            // ratio 12 and input 24, item.qty becomes 24 formatted and the display field shows 2
            // formatted.
            qtyTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String str = s.toString();
                    if(!TextUtils.isEmpty(str)){
                        try{
                            double n =  manager.parseDouble(str);
                            // Zero is handled apart so no division by the ratio happens; unlike
                            // the display field, no error is shown here.
                            if(n == 0){
                                item.qty = DishManager.formatQty(0, PrefManager.getInventoryDecimalPlaces());
                                // The display watcher is detached around setText so it does not
                                // convert the text back, overwrite item.qty and set this field's
                                // text again in a loop.
                                displayQty.removeTextChangedListener(qtyDisplayTextWatcher);
                                displayQty.setText(item.qty);
                                displayQty.addTextChangedListener(qtyDisplayTextWatcher);
                            }else{
                                // Same Inventory as item.inventory, taken from the tag set in
                                // getView.
                                Inventory inv = (Inventory)qty.getTag();
                                item.qty = DishManager.formatQty(n, PrefManager.getInventoryDecimalPlaces());
                                String displayText = "";
                                if(!TextUtils.isEmpty(inv.getDisplayUnit())){
                                    displayText = DishManager.formatQty(n/inv.getDisplayRatio(), PrefManager.getInventoryDecimalPlaces());
                                }else{
                                    displayText = DishManager.formatQty(n, PrefManager.getInventoryDecimalPlaces());
                                }
                                displayQty.removeTextChangedListener(qtyDisplayTextWatcher);
                                displayQty.setText(displayText);
                                displayQty.addTextChangedListener(qtyDisplayTextWatcher);
                            }
                        }catch (Exception e){
                            // On a parse failure item.qty is cleared but the display field keeps
                            // its previous text.
                            qty.setError(context.getString(R.string.err_invalid_number_format) + "!");
                            item.qty = "";
                        }
                    }else{
                        // Empty input clears item.qty and the display field together, so the two
                        // fields stay consistent.
                        qty.setError(context.getString(R.string.err_not_empty) + "!");
                        displayQty.removeTextChangedListener(qtyDisplayTextWatcher);
                        displayQty.setText("");
                        displayQty.addTextChangedListener(qtyDisplayTextWatcher);
                        item.qty = "";
                    }
                }
            };


            // Reverse direction: converts a display-unit amount to the base unit by multiplying by
            // the ratio, e.g. display 2 with ratio 12 gives item.qty 24 formatted. A zero still
            // stores formatted zero but flags the field with the must-not-be-0 error.
            qtyDisplayTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String str = s.toString();
                    if(!TextUtils.isEmpty(str)){
                        try{
                            double n =  manager.parseDouble(str);
                            if(n == 0){
                                item.qty = DishManager.formatQty(0, PrefManager.getInventoryDecimalPlaces());
                                displayQty.setError(context.getString(R.string.err_must_not_be_0));
                                qty.removeTextChangedListener(qtyTextWatcher);
                                qty.setText(item.qty);
                                qty.addTextChangedListener(qtyTextWatcher);
                            }else{
                                Inventory inv = item.inventory;
                                if(!TextUtils.isEmpty(inv.getDisplayUnit())){
                                    item.qty = DishManager.formatQty(n*inv.getDisplayRatio(), PrefManager.getInventoryDecimalPlaces());
                                }else{
                                    item.qty = DishManager.formatQty(n, PrefManager.getInventoryDecimalPlaces());
                                }
                                qty.removeTextChangedListener(qtyTextWatcher);
                                qty.setText(item.qty);
                                qty.addTextChangedListener(qtyTextWatcher);
                            }
                        }catch (Exception e){
                            displayQty.setError(context.getString(R.string.err_invalid_number_format) + "!");
                            item.qty = "";
                        }
                    }else{
                        displayQty.setError(context.getString(R.string.err_not_empty) + "!");
                        qty.removeTextChangedListener(qtyTextWatcher);
                        qty.setText("");
                        qty.addTextChangedListener(qtyTextWatcher);
                        item.qty = "";
                    }
                }
            };

            // Reference, comment and price are stored as raw text with no parsing or validation.
            refTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    item.ref = s.toString();
                }
            };

            cTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    item.comment = s.toString();
                }
            };

            priceTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    item.price = s.toString();
                }
            };

            // Attached once per holder; bindTexts detaches and reattaches them each time the row
            // is rebound.
            qty.addTextChangedListener(qtyTextWatcher);
            displayQty.addTextChangedListener(qtyDisplayTextWatcher);
            ref.addTextChangedListener(refTextWatcher);
            comment.addTextChangedListener(cTextWatcher);
            price.addTextChangedListener(priceTextWatcher);

        }

        /**
         * Must be followed by bindTexts so the fields show this item before the user edits them.
         */
        public void setItem(InventoryItem item){
            this.item = item;
        }

        /**
         * All watchers are detached while texts are set; otherwise showing stored values would
         * re-run the quantity parsing, e.g. a null qty would show an error and be rewritten to "".
         */
        private void bindTexts(){
            qty.removeTextChangedListener(qtyTextWatcher);
            displayQty.removeTextChangedListener(qtyDisplayTextWatcher);
            ref.removeTextChangedListener(refTextWatcher);
            comment.removeTextChangedListener(cTextWatcher);
            price.removeTextChangedListener(priceTextWatcher);
            qty.setText(item.qty);
            String d = item.qty;
            // The display text is derived from item.qty rather than stored: divided by the ratio
            // only when a display unit exists, copied unchanged otherwise, and emptied if qty
            // cannot be parsed.
            if(!TextUtils.isEmpty(d) && !TextUtils.isEmpty(item.inventory.getDisplayUnit())){
                try{
                    d = DishManager.formatQty(manager.parseDouble(d)/item.inventory.getDisplayRatio(), PrefManager.getInventoryDecimalPlaces());
                }catch (Exception e){
                    d = "";
                }
            }
            displayQty.setText(d);
            ref.setText(item.ref);
            comment.setText(item.comment);
            price.setText(item.price);
            qty.addTextChangedListener(qtyTextWatcher);
            displayQty.addTextChangedListener(qtyDisplayTextWatcher);
            ref.addTextChangedListener(refTextWatcher);
            comment.addTextChangedListener(cTextWatcher);
            price.addTextChangedListener(priceTextWatcher);
        }

    }

    /**
     * Source list from update; lItems holds one wrapper per entry, in the same order.
     */
    List<Inventory> lInventory;
    List<InventoryItem> lItems;
    DishManager manager;

    /**
     * lItems starts null, so getCount reports 0 until update receives a list.
     */
    public InventoryTransactionItemAdapter(Context context, DishManager manager){
        this.context = context;
        this.lInventory =  null;
        this.manager = manager;
    }

    /**
     * Each non-null list gets brand-new items, so entries typed for an earlier list are not
     * carried over.
     */
    public void update(List<Inventory> list){
        lInventory = list;
        if(lInventory != null){
            lItems = new ArrayList<InventoryItem>();
            for(Inventory inv : lInventory){
                InventoryItem i = new InventoryItem();
                i.inventory = inv;
                lItems.add(i);
            }
        }

    }

    public void setEditable(boolean b){
        editable = b;
    }

    public List<Inventory> getInventories(){
        return lInventory;
    }

    public List<InventoryItem> getItems(){
        return lItems;
    }

    @Override
    public void notifyDataSetChanged() {

    }

    /**
     * Null lItems means no rows rather than an error.
     */
    @Override
    public int getCount() {
        if(lItems == null)
            return 0;
        return lItems.size();
    }

    @Override
    public InventoryItem getItem(int position) {
        return lItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Row views are inflated once and reused through the ViewHolder stored as the view's tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder = null;
        if(v == null){
            v = LayoutInflater.from(context).inflate(R.layout.dialog_edit_inventory_transaction_item, null);
            holder = new ViewHolder(v);
            v.setTag(holder);
        }else{
            holder = (ViewHolder)v.getTag();
        }

        // Field texts are set from item here, so a recycled view shows the values of this row.
        InventoryItem item = getItem(position);
        holder.setItem(item);
        holder.bindTexts();

        // The base-quantity watcher reads this tag to find the ratio.
        holder.qty.setTag(item.inventory);
        holder.displayQty.setTag(item.inventory);

        // Price is enabled separately below, only when its row is visible.
        holder.qty.setEnabled(editable);
        holder.displayQty.setEnabled(editable);
        holder.ref.setEnabled(editable);
        holder.comment.setEnabled(editable);

        holder.title.setText(item.inventory.getName());

        // The base unit label is hidden when the inventory has no unit.
        if(!TextUtils.isEmpty(item.inventory.getUnit())){
            holder.qtyUnit.setText(item.inventory.getUnit());
            holder.qtyUnit.setVisibility(View.VISIBLE);
        }else
            holder.qtyUnit.setVisibility(View.GONE);

        // The display row appears under the same condition the watchers and bindTexts use to apply
        // the ratio.
        if(!TextUtils.isEmpty(item.inventory.getDisplayUnit())){
            holder.layoutDisplayQty.setVisibility(View.VISIBLE);
            holder.qtyDisplayUnit.setText(item.inventory.getDisplayUnit());
        }else
            holder.layoutDisplayQty.setVisibility(View.GONE);

        if(item.inventory.getShowPrice()) {
            holder.layoutPrice.setVisibility(View.VISIBLE);
            holder.price.setEnabled(editable);
            // The hint shows the currency symbol from preferences, with "$" passed as the
            // fallback.
            holder.price.setHint(PrefManager.getCurrencySymbol(context, "$"));
        } else
            holder.layoutPrice.setVisibility(View.GONE);

        return v;
    }

    public void save(){

    }
}
