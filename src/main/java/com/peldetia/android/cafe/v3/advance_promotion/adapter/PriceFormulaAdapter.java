/*
 * Backs a list of discount groups, one row per PriceFormula held in a PromotionFormula, where each
 * group matches a price name (type 0) or a category (any other type) and carries a discount.
 * getView recycles rows through ViewHolder, and initializeView disables a row's widgets, copies
 * the formula's values into them, then enables them again. Every spinner and text listener ignores
 * a disabled widget, so user edits are written back to the formula but the adapter's own filling
 * is not. Adding, clearing and deleting groups go through notifyDataSetInvalidated, which also
 * asks the DiscountBundleActivity to refresh its discount formula; save only notifies observers.
 */
package com.peldetia.android.cafe.v3.advance_promotion.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.v3.DiscountBundleActivity;
import com.facebook.FacebookSdk;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.PriceFormula;
import com.welnetia.sdk.data.Promotion;
import com.welnetia.sdk.data.PromotionFormula;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.CategoryName;
import com.welnetia.sdk.storage.name.PricesName;

import java.util.ArrayList;
import java.util.List;

public class PriceFormulaAdapter extends BaseAdapter {

    private DiscountBundleActivity context;
    private PromotionFormula promotion;
    /**
     * Told after the delete button has removed a group; may be null.
     */
    PriceFormulaListener priceFormulaListener;
    private DishManager manager;
    /**
     * Holds the same object as pricesManager, both taken from manager.pricesName.
     */
    private PricesName namePriceManager;
    private PricesName pricesManager;
    private CategoryName nameCategoryManager;
    /**
     * 0 selects price names; any other value selects categories, except the row title, which
     * checks for 1 exactly.
     */
    int type;

    public PriceFormulaAdapter(DiscountBundleActivity context, Promotion pformula, PromotionFormula promotion, int type, PriceFormulaListener priceFormulaListener) throws Exception {

        this.context = context;
        this.promotion = promotion;

        manager = DishManager.getInstance();

        this.type = type;

        namePriceManager = manager.pricesName;
        nameCategoryManager = manager.categoryName;
        pricesManager = manager.pricesName;

        // With no formula given, a new one is built from the promotion and the type.
        if( this.promotion == null ) {
            this.promotion = new PromotionFormula(pformula,null,type);
        }

        this.priceFormulaListener = priceFormulaListener;

    }

    @Override
    public int getCount() {
        return promotion.size();
    }

    @Override
    public Object getItem(int position) {
        return promotion.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns false for a position at or past the size. It does not notify observers itself.
     */
    public boolean remove(int position) {
        if( position < promotion.size() ) {
            promotion.delete(position);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View rowView= null;
        ViewHolder holder;
        // A new row is inflated only when there is no view to recycle; a recycled row reuses the
        // ViewHolder stored in its tag.
        if(null == v) {
            rowView= LayoutInflater.from(context).
                    inflate(R.layout.dialog_addvance_promo_selection_itemview,parent,false);

            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            rowView= v;
            holder= (ViewHolder) rowView.getTag();
        }

        PriceFormula formula = (PriceFormula) getItem(position);
        initializeView(formula, holder,position);

        return rowView;
    }

    private void initializeView(PriceFormula formula, ViewHolder holder, int position) {
        Log.d("PriceFormula", position+" Price Formula: " + formula.toString());
        // Disabled first so the listeners ignore the values set below and do not write them back
        // into the formula.
        holder.setEnable(false);
        // The first group has no delete button, so the list never loses its first row through the
        // UI.
        if(position == 0 ){
            holder.btnDelete.setVisibility(View.GONE);
        } else {
            holder.btnDelete.setVisibility(View.VISIBLE);
        }
        // The listeners read formula and position from the holder, so both must be rebound on
        // every call or a recycled row would edit or delete the wrong group.
        holder.formula = formula;
        holder.position = position;

        // The group title is 1-based: position 0 shows the title string followed by 1.
        holder.tvSelection.setText(context.getString(R.string.title_group) + (position + 1));

        setPrice(holder,formula);
        setDiscountSpinner(holder,formula);

        holder.etAmountPer.setTag(holder);
        // A leading minus is stripped for display, e.g. "-10" becomes "10"; with no discount type
        // the field is empty.
        String amount = formula.getDiscountType() != null? formula.getDiscountValue() : "";
        if( amount != null && amount.startsWith("-")) {
            amount = amount.replaceFirst("-","").trim();
        }
        holder.etAmountPer.setText(amount);
        holder.btnDelete.setTag(holder);

        holder.setEnable(true);

    }

    /**
     * Resolves the formula's stored price or category into a Name, selects it in the name spinner
     * and stores the resolved Name back on the formula.
     */
    private void setPrice(ViewHolder holder,PriceFormula formula) {
        Name rt = null;
        if( formula.getPrice(true) != null ) {
            try {
                String priceName = formula.getPrice(true);

                // The stored string may be "name#id". "Latte#12" gives id 12 and name "Latte";
                // "Latte" or "Latte#x" leaves id at -1 and keeps the whole string for lookup by
                // name.
                String item[] = priceName.split("#",2);

                long id = -1;
                if( item.length > 1) {
                    try {
                        id = Long.parseLong(item[1]);
                        priceName = item[0];
                    }catch (Exception ex){

                    }
                }

                // An id of 0 or more is looked up with findName, otherwise the name is looked up
                // with findId, in the price or category store chosen by type.
                if( id >= 0 ){
                    if (type == 0) {
                        rt = namePriceManager.findName(id);
                    } else {
                        rt = nameCategoryManager.findName(id);
                    }
                } else {
                    if (type == 0) {
                        rt = namePriceManager.findId(priceName);
                    } else {
                        rt = nameCategoryManager.findId(priceName);
                    }
                }
            } catch (Exception ex) {
            }
        }

        int sel = -1;

        if (rt != null) {
            List<Name> name = null;

            if (type == 0) {
                name = namePriceManager.get();
            } else {
                name = nameCategoryManager.get();
            }
            // The loop finds the spinner position whose entry has the same id as the resolved
            // Name.
            sel = name.size();
            for (int j = 0; j < name.size(); j++) {
                if (name.get(j).getId() == rt.getId()) {
                    sel = j;
                    break;
                }
            }
            if (sel >= 0) {
                formula.setPriceName(rt,type);
                holder.spinnerCategoryName.setSelection(sel);
            }
        }

        holder.spinnerCategoryName.setTag(holder);
    }

    /**
     * Passes the formula's own discount type index and value, so setDiscountType selects the
     * matching widgets for this row.
     */
    private void setDiscountSpinner(ViewHolder holder, PriceFormula formula) {
        holder.setDiscountType(formula.getDiscountTypeSpinner(), formula.discountValue);
    }

    /**
     * Adding, clearing or deleting changes the rows, so these invalidate the data, which also
     * refreshes the activity.
     */
    public void addNewSection() {
        promotion.add();

        notifyDataSetInvalidated();
    }

    public void reset() {
        promotion.clear();

        notifyDataSetInvalidated();
    }

    /**
     * Only notifies observers; unlike the other changes it does not call refreshDiscountFormula.
     */
    public void save(String id) {
        promotion.save(id);

        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();

        // Every invalidation, including the one from the delete button, makes the activity rebuild
        // its discount formula view.
        context.refreshDiscountFormula();
    }

    /**
     * Holds one row's widgets and the formula and position bound to it; the listeners set up in
     * the constructor read those two fields at event time, not at construction.
     */
    public class ViewHolder {

        private TextView tvSelection;
        private Spinner spinnerCategoryName;
        private Spinner spinnerDiscount;
        private Spinner spinnerDiscountPrice;
        private EditText etAmountPer;
        private Button btnDelete;
        PriceFormula formula;
        public int position;

        public void setEnable(boolean enable){
            spinnerCategoryName.setEnabled(enable);
            spinnerDiscount.setEnabled(enable);
            spinnerDiscountPrice.setEnabled(enable);
            etAmountPer.setEnabled(enable);
        }

        public ViewHolder(View view) {
            tvSelection = (TextView) view.findViewById(R.id.tv_selectionId);
            spinnerCategoryName = (Spinner) view.findViewById(R.id.spnr_price_name);
            spinnerDiscount = (Spinner) view.findViewById(R.id.spnr_discount_name);
            spinnerDiscountPrice = (Spinner) view.findViewById(R.id.spnr_price);
            etAmountPer = (EditText) view.findViewById(R.id.et_amt_per);
            btnDelete = (Button) view.findViewById(R.id.btnDelete);
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_price_title);

            // Only type 1 gets the category title; every other type gets the price-name title.
            if (type == 1) {
                tvTitle.setText(R.string.title_match_category);
            } else {
                tvTitle.setText(R.string.title_match_pricename);
            }

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( formula != null ) {
                        // Deletes by the holder's current position, then invalidates before the
                        // listener is told, so the activity has refreshed by the time
                        // onClickDeleteGroup runs.
                        promotion.delete(position);
                        notifyDataSetInvalidated();

                        if(priceFormulaListener != null){
                            priceFormulaListener.onClickDeleteGroup();
                        }
                    }
                }
            });

            // Stays null until initializeView binds a formula, so listeners firing before that do
            // nothing.
            formula = null;
            //Amount per Person
            etAmountPer.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Skips text set by the adapter while the row is disabled, and also text set
                    // by setDiscountType while the row is still disabled.
                    if (!etAmountPer.isEnabled()) {
                        return;
                    }
                    if (s != null && formula != null) {
                        formula.setDiscountValue(s.toString());
                    }
                }
            });

            List<String> mNameList;
            if (type == 0) {
                mNameList = namePriceManager.listNameByString();
            } else {
                // Category entries are shown by display name, but the raw strings are still needed
                // to look the category up.
                mNameList = nameCategoryManager.listNameByString();
                // The spinner shows display names, in the same order as the raw category strings.
                List<String> displayNames = new ArrayList<String>();
                for (String str : mNameList) {
                    displayNames.add(Category.getDisplayNameOnly(str));
                }
                mNameList = displayNames;
            }

            int spinnerType = R.layout.spinner_layout;

            // Dark mode picks dark variants of both the closed spinner layout and its drop-down
            // layout.
            if(PrefManager.getEnableDarkMode(FacebookSdk.getApplicationContext())){
                spinnerType = R.layout.spinner_layout_darkmode;
            }

            ArrayAdapter<String> spinnerNameCategory = new ArrayAdapter<String>(context, spinnerType,
                    mNameList);

            int spinnerDropDownType = R.layout.spinner_dropdown_layout;

            if(PrefManager.getEnableDarkMode(FacebookSdk.getApplicationContext())){
                spinnerDropDownType = R.layout.spinner_dropdown_layout_darkmode;
            }

            spinnerNameCategory.setDropDownViewResource(spinnerDropDownType);

            spinnerCategoryName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if( formula != null && spinnerCategoryName.isEnabled() ) {
                        List<String> mNameList;
                        if (type == 0) {
                            // The list is fetched again in raw form because the spinner may show
                            // category display names; the raw string at the same position is what
                            // findId can resolve.
                            mNameList = namePriceManager.listNameByString();
                        } else {
                            mNameList = nameCategoryManager.listNameByString();
                        }

                        Name item = null;
                        if( type == 0 ){
                            item = namePriceManager.findId(mNameList.get(position));
                        } else {
                            item = nameCategoryManager.findId(mNameList.get(position));
                        }
                        formula.setPriceName(item,type);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spinnerCategoryName.setAdapter(spinnerNameCategory);
            spinnerCategoryName.setEnabled(false);


            // The discount price spinner always lists price names, whatever the adapter type.
            mNameList = namePriceManager.listNameByString();
            ArrayAdapter<String> spinnerNames = new ArrayAdapter<String>(context, spinnerType,
                    mNameList);
            spinnerNames.setDropDownViewResource(spinnerDropDownType);
            spinnerDiscountPrice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if( formula != null && spinnerDiscountPrice.isEnabled() ) {
                        // Only discount type index 3 takes a price name as its value, stored as
                        // "name#id", e.g. "Latte#12".
                        if( formula.getDiscountTypeSpinner() == 3) {
                            List<String> mNameList = null;
                            mNameList = namePriceManager.listNameByString();
                            Name item = namePriceManager.findId(mNameList.get(position));
                            formula.setDiscountValue(item.getName()+"#"+item.getId());
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spinnerDiscountPrice.setAdapter(spinnerNames);
            spinnerDiscountPrice.setEnabled(false);

            String[] values = context.getResources().getStringArray(
                    R.array.selection_advance_promotion_price_discount);

            if(PrefManager.getEnableDarkMode(FacebookSdk.getApplicationContext())){
                spinnerType = R.layout.spinner_layout_darkmode;
            }

            ArrayAdapter<String> spinnerDiscountAdapter = new ArrayAdapter<String>(context, spinnerType,
                    values);

            spinnerDropDownType = R.layout.spinner_dropdown_layout;

            if(PrefManager.getEnableDarkMode(FacebookSdk.getApplicationContext())){
                spinnerDropDownType = R.layout.spinner_dropdown_layout_darkmode;
            }

            spinnerDiscountAdapter.setDropDownViewResource(spinnerDropDownType);

            spinnerDiscount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long
                        id) {
                    // Ignored while the row is disabled, so selection made by setDiscountType
                    // during binding does not call it again.
                    if( !spinnerDiscount.isEnabled() ) return;
                    String value = "";
                    // Index 3 takes its value from the price spinner's current entry, encoded as
                    // "name#id" when the name resolves; otherwise the raw entry is used.
                    if( position == 3) {
                        value = (String) spinnerDiscountPrice.getSelectedItem();
                        Name pName = pricesManager.findId(value);
                        value = pName == null? value : pName.getName()+"#"+pName.getId();
                    } else {
                        // Leaving index 3 resets the value to "0", since the old "name#id" value
                        // is not an amount; any other switch keeps the amount typed in the field.
                        if( formula.getDiscountTypeSpinner() == 3) {
                            value = "0";
                        } else {
                            value = etAmountPer.getText().toString();
                        }
                    }
                    setDiscountType(position,value);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spinnerDiscount.setAdapter(spinnerDiscountAdapter);
            spinnerDiscount.setEnabled(false);
        }

        /**
         * The parameter type is the discount type index and shadows the adapter's type field,
         * which this method does not use.
         */
        public void setDiscountType(int type,String value) {
            if( formula != null ) {
                formula.setDiscountTypeSpinner(type,value);
                // Selecting the spinner here keeps it matching the formula when called from
                // binding rather than from a user choice.
                spinnerDiscount.setSelection(type);

                // Index 3 swaps the amount field for the price spinner; every other index shows
                // the amount field and hides the spinner.
                if( type == 3) {
                    etAmountPer.setVisibility(View.GONE);
                    spinnerDiscountPrice.setVisibility(View.VISIBLE);

                    List<String> mNameList = pricesManager.listNameByString();
                    if( mNameList != null ){
                        String priceName = formula.getDiscountValue();
                        int idx = mNameList.size();

                        // Split without a limit, so only the second segment is parsed as the id,
                        // e.g. "Latte#12" gives 12.
                        String item[] = priceName.split("#");

                        long id = -1;
                        try {

                            if( item.length > 1) {
                                id = Long.parseLong(item[1]);
                            }
                        }catch (Exception ex){

                        }

                        // An id of 0 or none that parses falls back to looking up the whole stored
                        // string as a name.
                        Name pName = id > 0 ? pricesManager.findName(id) :
                                pricesManager.findId(priceName);

                        // If no Name is found, the stored string itself is matched against the
                        // spinner entries.
                        priceName = pName == null? priceName : pName.getName();

                        for (int j = 0; j < mNameList.size(); j++) {
                            if (mNameList.get(j).compareTo(priceName) == 0) {
                                idx = j;
                                break;
                            }
                        }
                        if( idx < mNameList.size() ) {
                            int curSelected = spinnerDiscountPrice.getSelectedItemPosition();
                            // The selection is changed only when it differs, so the spinner does
                            // not raise a selection event for an unchanged choice.
                            if( curSelected != idx ) {
                                spinnerDiscountPrice.setSelection(idx);
                            }
                        }
                    }
                } else {
                    etAmountPer.setVisibility(View.VISIBLE);
                    if( value != null ) {
                        // A leading minus is removed before display, as in initializeView, e.g.
                        // "-5" shows as "5".
                        if( value.startsWith("-")) {
                            value = value.replaceFirst("-","").trim();
                        }
                        // The text is set only when it differs from the trimmed current text, so
                        // an equal amount does not re-trigger the TextWatcher.
                        if( value != null &&
                                etAmountPer.getText().toString().trim().compareTo(value) != 0 ) {
                            etAmountPer.setText(value);
                        }
                    }
                    spinnerDiscountPrice.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Implemented by the owner of the adapter to react after the delete button has removed a
     * group.
     */
    public interface PriceFormulaListener{
        void onClickDeleteGroup();
    }
}
