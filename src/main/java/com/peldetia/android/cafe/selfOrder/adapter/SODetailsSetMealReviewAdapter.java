/*
 * Draws a read-only list of chosen set-meal entries into a LinearLayout, each row showing the
 * count with an "x" suffix, the formatted usage price and the dish name. setData stores the list,
 * fetches the DishManager and redraws at once, so it must run before rows are built; setLayout
 * must come first or nothing is drawn.
 */
package com.peldetia.android.cafe.selfOrder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.selfOrder.SelfOrderHelper;
import com.peldetia.android.cafe.selfOrder.model.SetMealData;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;

import java.util.ArrayList;

public class SODetailsSetMealReviewAdapter extends BaseAdapter {
	private ArrayList<SetMealData> mDataList;
	private LinearLayout mContainer;
	
	private Context mContext;
	/**
	 * Set in setData, not in the constructor, so getView needs setData to have run first.
	 */
	private DishManager mDishManager;
	
	public SODetailsSetMealReviewAdapter(Context context) {
		mContext = context;
	}
	
	public void setLayout(LinearLayout layout) {
		mContainer = layout;
	}
	
	public void setData(ArrayList<SetMealData> data) {
		mDataList = data;
		mDishManager = DishManager.getInstance();
		invalidateView();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext)
								 .inflate(R.layout.self_order_new_details_set_meal_review_item, parent, false);
			viewHolder.textViewCount = (TextView) view.findViewById(R.id.text_view_order_count);
			viewHolder.textViewDishName = (TextView) view.findViewById(R.id.text_view_dish_name);
			viewHolder.textViewPrice = (TextView) view.findViewById(R.id.text_view_price);
			
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		
		final SetMealData item = getItem(position);
		if (item != null) {
			// Shows the stored count as is, e.g. 2 becomes "2x", including entries with a count of
			// 0.
			viewHolder.textViewCount.setText(item.getCount() + "x");
			viewHolder.textViewPrice.setText(SelfOrderHelper.getPrice(mContext,
																	  Double.valueOf(item.getUsageDish()
																						 .getPrice())));
			
			final com.welnetia.sdk.data.Dish dish = mDishManager.getDish(item.getUsageDish()
																			 .getDishId());
			if (dish != null) {
				String dishName = dish.getName();
				// Same line choice as the item rows: three lines show the third, otherwise the
				// first.
				String[] tokens = dishName.split("\n");
				if (tokens != null) {
					if (tokens.length == 3) {
						dishName = tokens[2];
					} else if (tokens.length > 0) {
						dishName = tokens[0];
					}
				}
				
				viewHolder.textViewDishName.setText(dishName);
			}
		}
		
		return view;
	}
	
	static class ViewHolder {
		TextView textViewCount;
		TextView textViewDishName;
		TextView textViewPrice;
	}
	
	@Override
	public SetMealData getItem(int position) {
		return mDataList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getCount() {
		return mDataList == null ? 0 : mDataList.size();
	}
	
	/**
	 * Rows are rebuilt from scratch each time with no recycling.
	 */
	public void invalidateView() {
		if (mContainer != null) {
			mContainer.removeAllViews();
			for (int i = 0; i < getCount(); i++) {
				mContainer.addView(getView(i,
										   null,
										   null));
			}
		}
	}
}
