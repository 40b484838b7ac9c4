/*
 * Shows a list of Dish entries with a check box per row, used as a single choice. It also filters
 * by dish name and reports the picked dish. dishList keeps the full list, tempDishList holds the
 * rows shown, and searchByItemName always filters dishList and then calls updateData. The choice
 * lives in currentOption, which holds the dish id as text, and in selected, the check box of the
 * chosen row, whose tag holds the Dish. Binding checks the row matching currentOption, a click
 * moves the choice, and getSelectedItem returns it.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.peldetia.android.R;
import com.facebook.FacebookSdk;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;

import java.util.ArrayList;
import java.util.List;

public class FunctionItemAdapter extends BaseAdapter {
    Activity activity;
    DishManager dishManager;
    List<Dish> dishList;
    /**
     * Rows on screen. It starts as the same object as dishList and is swapped for search results.
     */
    List<Dish> tempDishList = new ArrayList<>();
    /**
     * Check box of the chosen row, or null before any choice. Its tag holds the chosen Dish.
     */
    CheckBox selected;
    /**
     * Dish id as decimal text. Null or empty selects nothing at bind time.
     */
    String currentOption;

    public FunctionItemAdapter(Activity activity, DishManager dishManager, List<Dish> dishList, String currentOption) {
        this.activity = activity;
        this.dishManager = dishManager;
        this.dishList = dishList;
        this.tempDishList = dishList;
        this.currentOption = currentOption;
    }

    @Override
    public int getCount() {
        return tempDishList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return tempDishList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater
                .from(FacebookSdk.getApplicationContext());

        // Every call inflates a new row, so the check state comes only from currentOption and
        // clicks.
        convertView = inflater.inflate(R.layout.custom_quick_dish_basic_info_view,
                parent, false);
        initViews(convertView, (Dish) getItem(position));
        return convertView;
    }

    /**
     * Case-insensitive substring match on Dish.getName over the full list, in its order. An empty
     * name keeps every dish.
     */
    public void searchByItemName(String name) {
        List<Dish> filteredList = new ArrayList<>();
        for (Dish item : dishList) {
            if (item.getName().toLowerCase().contains(name.toLowerCase())) {
                filteredList.add(item);
            }
        }
        updateData(filteredList);

    }

    /**
     * Changes only the shown rows. Later searches still read the full dishList.
     */
    public void updateData(List<Dish> dishList) {
        this.tempDishList = dishList;
        notifyDataSetChanged();
    }


    private void initViews(View convertView, final Dish dish) {

        // Basic dish fields are drawn first. Afterwards the check box is made visible for picking.
        dishManager.getUI().displayDishBasic(dish, convertView, false, -1, false);
        final CheckBox checkBox = convertView.findViewById(R.id.cb_check_item);
        checkBox.setVisibility(View.VISIBLE);

        // String comparison of ids, so currentOption "7" matches a dish whose getId() is 7.
        if (!TextUtils.isEmpty(currentOption)) {
            //select if needed
            if (currentOption.compareTo(String.valueOf(dish.getId())) == 0) {
                // If several rows match during binding, selected ends on the last one bound.
                selected = checkBox;
                selected.setTag(dish);
                selected.setChecked(true);
            }
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the earlier check and tag so that only the clicked row's tag is read as
                // the choice.
                if (selected != null) {
                    selected.setChecked(false);
                    selected.setTag(null);
                }
                checkBox.setChecked(true);
                selected = checkBox;
                selected.setTag(dish);
                // Remembering the id re-checks this dish when its row is rebound after scrolling
                // or a search.
                currentOption = String.valueOf(dish.getId());
            }
        });

        convertView.setTag(dish);

    }

    /**
     * Returns null when nothing has been chosen or when the tag of the chosen box is not a Dish.
     */
    public Dish getSelectedItem() {
        if(selected == null){
            return null;
        }

        if(selected.getTag() instanceof Dish){
            return (Dish) selected.getTag();
        }

        return null;
    }
}
