/*
 * Lists dishes matching a quick-customize search, one row per priced dish, with an optional
 * bracketed category before the cashier dish name and the formatted price on a second line. The
 * adapter reads from a list it holds; updateData refills that same list and tells attached views
 * to redraw.
 */
package com.peldetia.android.cafe.v1.browsequick;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.manager.UIManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.PriceDish;

import java.util.List;

/**
 * Backed by the caller's list, which updateData changes in place.
 */
public class QuickCustomizeSearchAdapter extends BaseAdapter {

	private Context context;
	private DishManager manager;
	private List<PriceDish> priceDishList;

	public QuickCustomizeSearchAdapter(Context c, DishManager manager, List<PriceDish> priceDishList) {
		this.context = c;
		this.manager = manager;
		this.priceDishList = priceDishList;
	}

	@Override
	public int getCount() {
		// A null list shows as zero rows.
		return priceDishList != null ? priceDishList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return priceDishList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row, so convertView is never reused.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_browse_quick_search_keyword, parent, false);
		PriceDish priceDish = priceDishList.get(position);
		String category = "";
		if (priceDish.getCategoryMaster() != null) {
			category = priceDish.getCategoryMaster().getName(false);
			// Empty category names get no brackets, so " Drinks " gives "[Drinks] " but a blank
			// name adds nothing.
			if (!TextUtils.isEmpty(category)) {
				category = "[" + category.trim() + "] ";
			}
		}

		String price = manager.formatPriceSpecial(priceDish.getIndicatedPrice().getValue(), true);
		String priceName = "";
		// If the price name can't be found, the exception is ignored and the row keeps the plain
		// formatted price.
		try {
			priceName = manager.pricesName.getPrintableName(priceDish.getIndicatedPrice().getNameId());
			if (!TextUtils.isEmpty(priceName)) {
				price = priceName + " (" + price + ")";
			}
		} catch (Exception e) {
		}

		CharSequence itemString = category + UIManager.getCashierDishName(priceDish.getDish().getName()) + "\n" + price;
		TextView tv = (TextView) v.findViewById(R.id.text2);
		tv.setText(itemString);
		return v;
	}

	/**
	 * Replaces the contents of the held list instead of the reference, so the list passed to the
	 * constructor also changes. A null argument empties the list.
	 */
	public void updateData(List<PriceDish> priceDishList) {
		if (priceDishList != null) {
			this.priceDishList.clear();
			this.priceDishList.addAll(priceDishList);
			notifyDataSetChanged();
		} else {
			if (this.priceDishList != null) {
				this.priceDishList.clear();
				notifyDataSetChanged();
			}
		}
	}
}
