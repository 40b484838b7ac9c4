/*
 * Shows CategoryMaster entries as single-choice rows with a radio button, filters them by name,
 * and returns the picked entry. categoryMasterList keeps the full list, tempCategeryMasterList
 * holds the rows shown, and searchByPromoName always filters the full list and then calls
 * updateData. Unlike the category adapter, the choice is keyed by getName(true) rather than an id.
 * currentOption holds that name, and selected holds the chosen radio button, whose tag carries the
 * CategoryMaster. getSelectedPromotion reads the tag back.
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
import com.welnetia.sdk.data.CategoryMaster;

import java.util.ArrayList;
import java.util.List;

public class FunctionPromotionAdapter extends BaseAdapter {


    Activity activity;
    DishManager dishManager;
    /**
     * Full list. It is set once in the constructor and read by every search.
     */
    List<CategoryMaster> categoryMasterList;
    /**
     * Name of the chosen entry as returned by getName(true). Null or empty preselects nothing.
     */
    private String currentOption;
    /**
     * Rows on screen. It begins as the same object as the full list and is replaced by updateData.
     */
    List<CategoryMaster> tempCategeryMasterList = new ArrayList<>();
    /**
     * Radio button of the chosen row, or null before any choice.
     */
    private RadioButton selected = null;

    public FunctionPromotionAdapter(Activity activity, DishManager dishManager, List<CategoryMaster> dataList,String currentOption) {
        this.activity = activity;
        this.dishManager = dishManager;
        this.categoryMasterList = dataList;
        this.currentOption = currentOption;
        this.tempCategeryMasterList = categoryMasterList;
    }

    @Override
    public int getCount() {
        return tempCategeryMasterList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return tempCategeryMasterList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater
                .from(FacebookSdk.getApplicationContext());
        convertView = inflater.inflate(R.layout.custom_quick_function_text,
                parent, false);
        initViews(convertView, (CategoryMaster) getItem(position));
        return convertView;
    }


    /**
     * Case-insensitive substring match on getName(true), keeping order. An empty name keeps every
     * entry.
     */
    public void searchByPromoName(String name) {
        List<CategoryMaster> filteredList = new ArrayList<>();
        for (CategoryMaster catmast : categoryMasterList) {
            if (catmast.getName(true).toLowerCase().contains(name.toLowerCase())) {
                filteredList.add(catmast);
            }
        }
        updateData(filteredList);

    }

    /**
     * Swaps only the shown rows. Searches still start from categoryMasterList.
     */
    public void updateData(List<CategoryMaster> categoryMasters) {
        this.tempCategeryMasterList = categoryMasters;
        notifyDataSetChanged();
    }


    /**
     * Sets the name, checks the row whose name equals currentOption, and installs the click
     * handler that moves the choice.
     */
    private void initViews(View convertView, final CategoryMaster categoryGroup) {

        TextView tv_cat = convertView.findViewById(R.id.textViewName);
        tv_cat.setText(categoryGroup.getName(true));
        final RadioButton radioButton = convertView
                .findViewById(R.id.rb_select);
        radioButton.setVisibility(View.VISIBLE);

        // Matching is by exact name, so entries that share a name all match and selected ends on
        // the last one bound.
        if (!TextUtils.isEmpty(currentOption)) {
            //select if needed
            if (currentOption.compareTo(String.valueOf(categoryGroup.getName(true))) == 0) {
                selected = radioButton;
                selected.setTag(categoryGroup);
                selected.setChecked(true);
            }
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecks and untags the earlier button so only the clicked row's tag is read as
                // the choice.
                if (selected != null) {
                    selected.setChecked(false);
                    selected.setTag(null);
                }
                radioButton.setChecked(true);
                selected = radioButton;
                selected.setTag(categoryGroup);
                // Stores the name rather than an id, which is the same key the binding check
                // compares.
                currentOption = categoryGroup.getName(true);
            }
        });
        // Tags the row with its CategoryMaster.
        convertView.setTag(categoryGroup);

    }
    /**
     * Returns null when nothing has been chosen or when the chosen button's tag is not a
     * CategoryMaster.
     */
    public CategoryMaster getSelectedPromotion() {
        if(selected == null){
            return null;
        }

        if(selected.getTag() instanceof CategoryMaster){
            return (CategoryMaster) selected.getTag();
        }

        return null;
    }
}
