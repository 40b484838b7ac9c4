/*
 * Draws the rows of one set-meal category into a LinearLayout, each with a dish label, a count and
 * plus and minus buttons. The SetMealData entries are shared with the caller, so a click writes
 * the new count straight into them, refreshes that row's count and minus button, and then notifies
 * the listener. Plus is refused once the category's summed count reaches mMaxItemCount, unless
 * that maximum is 0 or less, which means no limit. The maximum is only read at click time, so it
 * may be set after setData.
 */
package com.peldetia.android.cafe.selfOrder.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.selfOrder.SelfOrderHelper;
import com.peldetia.android.cafe.selfOrder.model.SetMealData;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;

import java.util.ArrayList;

public class SODetailsSetMealItemAdapter extends BaseAdapter {
	private ArrayList<SetMealData> mDataList;
	private LinearLayout mContainer;
	
	/**
	 * Sum of the counts held by the items in this category, recomputed before each plus press.
	 */
	private int mCurrentItemCount;
	/**
	 * 0 or less turns the category limit off.
	 */
	private int mMaxItemCount;
	
	private Context mContext;
	private DishManager mDishManager;
	private SODetailsSetMealItemAdapterListener mListener;
	
	public SODetailsSetMealItemAdapter(Context context) {
		mContext = context;
		mDishManager = DishManager.getInstance();
	}
	
	public void addSODetailsSetMealItemAdapterListener(SODetailsSetMealItemAdapterListener listener) {
		mListener = listener;
	}
	
	public void setLayout(LinearLayout layout) {
		mContainer = layout;
	}
	
	public void setData(ArrayList<SetMealData> data) {
		mDataList = data;
		invalidateView();
	}
	
	public void setMaxItemCount(int maxItemCount) {
		mMaxItemCount = maxItemCount;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			view = ((Activity) mContext).getLayoutInflater()
										.inflate(R.layout.self_order_new_details_set_meal_item, parent, false);
			viewHolder.textViewDishNamePrice = (TextView) view.findViewById(R.id.text_view_dish_name_price);
			viewHolder.imageButtonCartMinus = (ImageButton) view.findViewById(R.id.image_button_cart_minus);
			viewHolder.imageButtonCartPlus = (ImageButton) view.findViewById(R.id.image_button_cart_add);
			viewHolder.textViewOrderCount = (TextView) view.findViewById(R.id.text_view_order_count);
			viewHolder.separator = view.findViewById(R.id.separator);
			
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// The last row hides its separator, so the list has no trailing divider.
		if (position == getCount() - 1) {
			viewHolder.separator.setVisibility(View.GONE);
		} else {
			viewHolder.separator.setVisibility(View.VISIBLE);
		}
		
		final SetMealData item = getItem(position);
		if (item != null && item.getUsageDish() != null) {
			com.welnetia.sdk.data.Dish dish = mDishManager.getDish(item.getUsageDish().getDishId());
			if (dish != null) {
				String dishName = dish.getName();
				// A name of three lines shows the third, e.g. "A\nB\nC" shows "C"; any other line
				// count shows the first, so "A\nB" shows "A".
				String[] tokens = dishName.split("\n");
				if (tokens != null) {
					if (tokens.length == 3) {
						dishName = tokens[2];
					} else if (tokens.length > 0) {
						dishName = tokens[0];
					}
				}
				
				// Label is the chosen name with the usage price, formatted by SelfOrderHelper, in
				// brackets.
				viewHolder.textViewDishNamePrice.setText(dishName +
																 "(" + SelfOrderHelper.getPrice(mContext,
																								Double.valueOf(item.getUsageDish()
																														.getPrice())) +
																 ")");
				refreshQuantityUI(viewHolder.textViewOrderCount,
								  viewHolder.imageButtonCartMinus,
								  item.getCount());
				
				viewHolder.imageButtonCartMinus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onCartAddMinusClick(viewHolder.textViewOrderCount,
											viewHolder.imageButtonCartMinus,
											item,
											false);
					}
				});
				
				viewHolder.imageButtonCartPlus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onCartAddMinusClick(viewHolder.textViewOrderCount,
											viewHolder.imageButtonCartMinus,
											item,
											true);
					}
				});
			}
		}
		
		return view;
	}
	
	static class ViewHolder {
		TextView textViewDishNamePrice;
		ImageButton imageButtonCartMinus;
		ImageButton imageButtonCartPlus;
		TextView textViewOrderCount;
		View separator;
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
	
	private void onCartAddMinusClick(TextView orderCountTV, ImageButton imageButtonCartMinus, SetMealData setMealData,
									 boolean isIncrease) {
		// The limit test uses the sum over all rows of this category, e.g. max 2 with counts 1 and
		// 1 blocks a third pick with a toast and leaves counts unchanged.
		if (isIncrease) {
			mCurrentItemCount = 0;
			for (int i = 0; i < getCount(); i++) {
				SetMealData data = getItem(i);
				if (data != null) {
					mCurrentItemCount += data.getCount();
				}
			}
			if (mMaxItemCount > 0 && mCurrentItemCount >= mMaxItemCount) {
				Toast.makeText(mContext.getApplicationContext(),
							   R.string.msg_add_not_allowed_category_limit,
							   Toast.LENGTH_SHORT)
					 .show();
				return;
			}
			
			mCurrentItemCount++;
		} else {
			mCurrentItemCount--;
		}
		
		// The new count is taken from the item's stored count plus or minus one.
		int count = setMealData.getCount() +
				(isIncrease ? 1 : -1);
		setMealData.setCount(count);
		
		refreshQuantityUI(orderCountTV,
						  imageButtonCartMinus,
						  setMealData.getCount());
		
		if (mListener != null) {
			mListener.onSetMealItemChanged();
		}
	}
	
	/**
	 * Shows the count and disables minus at 0 or below, which keeps counts from going under zero
	 * through the buttons.
	 */
	private void refreshQuantityUI(TextView countTV, ImageButton minusIB, int count) {
		countTV.setText(count + "");
		if (count <= 0) {
			minusIB.setEnabled(false);
		} else {
			minusIB.setEnabled(true);
		}
	}
	
	public interface SODetailsSetMealItemAdapterListener {
		void onSetMealItemChanged();
	}
}
