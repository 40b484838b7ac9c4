/*
 * Shows a list of CategoryGroup entries as single-choice rows with a radio button, lets the list
 * be narrowed by display name, and reports which entry the user picked. The full list stays in
 * categoryMasterList, and tempCategoryMasterList holds the rows on screen. searchByCatName always
 * filters the full list and passes the result to updateData. The choice is kept two ways:
 * currentOption holds the category id as text, and selected holds the radio button of the chosen
 * row, whose tag carries its CategoryGroup. getView checks the row matching currentOption, a click
 * moves the check, and getSelectedCategory reads the choice back from the tag.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.peldetia.android.R;
import com.facebook.FacebookSdk;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.CategoryGroup;

import java.util.ArrayList;
import java.util.List;

public class FunctionCategoryAdapter extends BaseAdapter {

    Activity activity;
    DishManager dishManager;
    /**
     * Full, unfiltered list. Nothing here replaces it after construction, so every search starts
     * from all entries.
     */
    List<CategoryGroup> categoryMasterList;
    /**
     * Id of the chosen category as decimal text. Null or empty means no row is preselected.
     */
    private String currentOption;
    /**
     * Rows currently shown. It starts as the same list object as categoryMasterList and is
     * replaced by search results through updateData.
     */
    List<CategoryGroup> tempCategoryMasterList = new ArrayList<>();
    /**
     * Radio button of the chosen row. Its tag holds the chosen CategoryGroup and is cleared when
     * another row is clicked.
     */
    private RadioButton selected = null;

    public FunctionCategoryAdapter(Activity activity, DishManager dishManager, List<CategoryGroup> dataList,String currentOption) {
        this.activity = activity;
        this.dishManager = dishManager;
        this.categoryMasterList = dataList;
        this.currentOption = currentOption;
        this.tempCategoryMasterList = categoryMasterList;
    }

    @Override
    public int getCount() {
        return tempCategoryMasterList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return tempCategoryMasterList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater
                .from(FacebookSdk.getApplicationContext());
        // A fresh row is inflated on every call instead of reusing convertView, so each call binds
        // the row state from scratch.
        convertView = inflater.inflate(R.layout.custom_quick_function_text,
                parent, false);
        initViews(convertView, (CategoryGroup) getItem(position));
        return convertView;
    }


    /**
     * Case-insensitive substring match on the display name, keeping the original order. An empty
     * name matches every entry, and "sal" would keep an entry shown as "Salads".
     */
    public void searchByCatName(String name) {
        List<CategoryGroup> filteredList = new ArrayList<>();
        for (CategoryGroup catmast : categoryMasterList) {
            if (catmast.getCategory().getDisplayName(false).toLowerCase().contains(name.toLowerCase())) {
                filteredList.add(catmast);
            }
        }
        updateData(filteredList);

    }

    /**
     * Replaces only the shown rows. The full list that searches read stays as it was.
     */
    public void updateData(List<CategoryGroup> categoryMasterList) {
        this.tempCategoryMasterList = categoryMasterList;
        notifyDataSetChanged();
    }


    private void initViews(View convertView, final CategoryGroup categoryGroup) {

        TextView tv_cat = convertView.findViewById(R.id.textViewName);
        tv_cat.setText(categoryGroup.getCategory().getDisplayName(false));
        final RadioButton radioButton = convertView
                .findViewById(R.id.rb_select);
        radioButton.setVisibility(View.VISIBLE);

        // The ids are compared as strings, so a currentOption of "12" matches a category whose
        // getId() is 12.
        if (!TextUtils.isEmpty(currentOption)) {
            //select if needed
            if (currentOption.compareTo(String.valueOf(categoryGroup.getCategory().getId())) == 0) {
                // Rows are rebuilt on each getView, so selected ends up on the most recently bound
                // matching row.
                selected = radioButton;
                selected.setTag(categoryGroup);
                selected.setChecked(true);
            }
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous button is unchecked and untagged first, so it no longer reports as
                // the choice.
                if (selected != null) {
                    selected.setChecked(false);
                    selected.setTag(null);
                }

                radioButton.setChecked(true);
                selected = radioButton;
                selected.setTag(categoryGroup);
                // Storing the id lets the choice be found again when rows are rebound, for example
                // after a search.
                currentOption = String.valueOf(categoryGroup.getCategory().getId());
            }
        });
        // Tags the row with its CategoryGroup.
        convertView.setTag(categoryGroup);

    }

    /**
     * Returns null when nothing has been chosen or when the chosen button's tag does not hold a
     * CategoryGroup.
     */
    public CategoryGroup getSelectedCategory() {
        if(selected == null){
            return null;
        }

        if(selected.getTag() instanceof CategoryGroup){
            return (CategoryGroup) selected.getTag();
        }

        return null;
    }
}
