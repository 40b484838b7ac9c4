/*
 * Supplies the rows of a list of Name filter options, each with the option's name and a checkbox.
 * The checkbox's state is read from the shared DishFilter for the filter group named by
 * uniqueName. The Name is attached to the checkbox under a tag key chosen by that group, so this
 * one adapter serves the price, category and prepare-station groups.
 */
package com.peldetia.android.cafe.v3.menuViewByTable.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.v3.menuViewByTable.utils.DishFilter;
import com.welnetia.sdk.data.Name;

import java.util.ArrayList;
import java.util.List;

public class DishFilterAdapter extends BaseAdapter {

    private DishFilter dishFilter;
    private String uniqueName;
    private Context context;
    /**
     * The constructor replaces this with the caller's list, so the adapter reads that list
     * directly and its size is the row count.
     */
    private List<Name> dishFilterItemByList = new ArrayList<Name>();


    public DishFilterAdapter(List<Name> dishFilterItemByList, Context context, String uniqueName, DishFilter dishFilter){
        this.dishFilterItemByList = dishFilterItemByList;
        this.context = context;
        this.uniqueName = uniqueName;
        this.dishFilter = dishFilter;
    }

    @Override
    public int getCount() {
        return dishFilterItemByList.size();
    }

    @Override
    public Object getItem(int position) {
        return dishFilterItemByList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions, so they only stay stable while the list order does not
        // change.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // A new row is inflated on every call, and the recycled view argument is ignored.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_filter_item_name_checkbox, parent,false);
        Name dishFilterItemBy = (Name)getItem(position);

        initializeView(dishFilterItemBy, rowView);

        return rowView;
    }

    private void initializeView(Name dishFilterItemBy, View rowView) {

        RelativeLayout layoutViewMove = rowView.findViewById(R.id.layoutViewMove);
        // The move handle in the shared row layout is hidden for filter rows.
        layoutViewMove.setVisibility(View.GONE);

        TextView textViewName = rowView.findViewById(R.id.textViewName);
        CheckBox checkBox = rowView.findViewById(R.id.checkBox);

        textViewName.setText(String.valueOf(dishFilterItemBy.getName()));
        // uniqueName picks the tag key. Any other value leaves the checkbox with no tag and no
        // state from the filter, and a null uniqueName throws NullPointerException at equals.
        if(uniqueName.equals("price")){
            checkBox.setTag(R.id.price,dishFilterItemBy);
            checkBox.setChecked(dishFilter.isCheckBy(uniqueName, dishFilterItemBy));
        }else if(uniqueName.equals("category")){
            checkBox.setTag(R.id.category,dishFilterItemBy);
            checkBox.setChecked(dishFilter.isCheckBy(uniqueName, dishFilterItemBy));
        }else if(uniqueName.equals("prepare")){
            checkBox.setTag(R.id.prepareStation,dishFilterItemBy);
            checkBox.setChecked(dishFilter.isCheckBy(uniqueName, dishFilterItemBy));
        }

    }
}
