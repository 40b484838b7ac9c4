/*
 * Lists every price name from the manager as a checkbox row and shows which of them the current
 * category accepts. setControl must run before any row is drawn, because initializeView reads both
 * the category and the "all" switch that it stores. While that switch is on, every row is shown
 * checked and disabled. toggle and the tag methods change the category's price filter and then
 * call notifyDataSetChanged, so visible rows are redrawn from the category and not from leftover
 * checkbox state.
 */
package com.peldetia.android.cafe.v3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Name;

import java.util.List;

public class AddCategoryPriceListAdapter extends BaseAdapter {
	private DishManager manager;
    private          Category   curCat;
	private List<Name>          priceList;
	private Context context;
	private Switch              aSwitchAll;

	public AddCategoryPriceListAdapter(Context context, DishManager manager) {
		this.manager = manager;
		this.context = context;
		// getCount and getItem index straight into this list, so row positions follow its order.
		this.priceList = manager.pricesName.get();

	}

	@Override
	public int getCount() {
		return priceList.size();
	}

	@Override
	public Object getItem(int position) {
		return priceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setControl(Category cat , Switch switchAll){
		this.curCat = cat;
		this.aSwitchAll = switchAll;
        // Resets the category's price filter from the switch's current state and redraws, so the
        // rows match the switch from the first draw.
        clearAllTag(this.aSwitchAll.isChecked());
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder      holder   = null;
		LayoutInflater  inflater = LayoutInflater.from(context);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_name_category_checkbox,
					parent, false);
			holder = new ViewHolder();
			holder.tvPriceName = (TextView) convertView
					.findViewById(R.id.textViewName);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Name name = (Name)getItem(position);
		initializeView(name, holder);
		return convertView;
	}

	private void initializeView(Name name, ViewHolder holder) {
		holder.tvPriceName.setText(name.getName());
		// The row's Name is kept as the checkbox tag, so code holding the checkbox can get back
		// the price name it stands for.
		holder.checkBox.setTag(name);

        // The checked state is set in every branch because rows are recycled; otherwise a reused
        // row would keep the tick from its earlier position.
        if (aSwitchAll.isChecked()) {
            holder.tvPriceName.setEnabled(false);
            holder.checkBox.setEnabled(false);
            holder.checkBox.setChecked(true);
        }else{
            holder.tvPriceName.setEnabled(true);
            holder.checkBox.setEnabled(true);
            if (curCat.isValidName(name)) {
                holder.checkBox.setChecked(true);
            }else{
                holder.checkBox.setChecked(false);
            }
        }

	}

	public void toggle(String name) {
		for(Name n : priceList){
			// Both sides are trimmed and lower-cased before comparing, so " Large" matches
			// "large". The loop does not stop at the first hit, so each matching entry is toggled.
			if (n.getName().trim().toLowerCase().compareTo(name.trim().toLowerCase()) == 0) {
				this.curCat.toggleFilter(n);
			}
		}
		notifyDataSetChanged();
	}


	public void clearAllTag(boolean isAll) {
        // With no category set yet, the filter reset is skipped but the list is still redrawn.
        if (this.curCat != null)
            this.curCat.clearPriceFilter(isAll);
		notifyDataSetChanged();
	}

	public void createAllTag() {
        this.curCat.initializePriceFilter();
		notifyDataSetChanged();
	}

	class ViewHolder{
        private CheckBox   checkBox;
        private TextView   tvPriceName;
	}

}
