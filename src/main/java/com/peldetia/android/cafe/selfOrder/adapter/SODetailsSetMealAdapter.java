/*
 * Builds the set-meal choice screen for one priced dish by turning its usages into SetMealData
 * entries, grouping the optional ones (quantity below 1) by category, and drawing one collapsible
 * header per category into a supplied LinearLayout. Each expanded header gets its own
 * SODetailsSetMealItemAdapter over that category's entries. The entries are the same objects held
 * in mSetMealDataList, so a count changed in a category row is already in the full list. That full
 * list goes to the listener after setData, setParentCount and every row change. setLayout must
 * come before setData, or nothing is drawn.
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

import com.peldetia.android.R;
import com.peldetia.android.cafe.data.CategoryGroupView;
import com.peldetia.android.cafe.data.SetMealItem;
import com.peldetia.android.cafe.selfOrder.model.SetMealData;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.CategorySetInfo;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.UsageDish;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SODetailsSetMealAdapter extends BaseAdapter
		implements SODetailsSetMealItemAdapter.SODetailsSetMealItemAdapterListener {
	
	private PriceDish mData;
	private ArrayList<UsageDish> mSetMealList;
	private ArrayList<SetMealData> mSetMealDataList;
	/**
	 * Category id to the entries shown under it; one entry can sit under several ids when its
	 * usage lists several categories.
	 */
	private HashMap<Long, ArrayList<SetMealData>> mCateMap;
	/**
	 * Category id to its limit holder; its key set decides which categories can appear in
	 * mCateList.
	 */
	private HashMap<Long, GroupCategoryTotalQty> mCateMapMax;
	private HashMap<Long, String> mCateNameMap;
	/**
	 * Displayed category ids, ordered by DishManager's category name list rather than by usage
	 * order.
	 */
	private ArrayList<Long> mCateList;
	/**
	 * One flag per entry of mCateList, true when collapsed; a new array starts all false, so every
	 * category opens expanded.
	 */
	private boolean[] mCollapseStatus;
	private LinearLayout mContainer;
	
	private Context mContext;
	private DishManager mDishManager;
	private SODetailsSetMealAdapterListener mListener;
	
	public SODetailsSetMealAdapter(Context context) {
		mContext = context;
		mDishManager = DishManager.getInstance();
	}
	
	public void addSODetailsSetMealAdapterListener(SODetailsSetMealAdapterListener listener) {
		mListener = listener;
	}
	
	public void setLayout(LinearLayout layout) {
		mContainer = layout;
	}
	
	/**
	 * Order matters: data is rebuilt first, then views are redrawn from it, then the listener gets
	 * the fresh list.
	 */
	public void setData(PriceDish data) {
		mData = data;
		initData();
		invalidateView();
		if (mListener != null) {
			mListener.onSetMealChanged(mSetMealDataList);
		}
	}
	
	/**
	 * Every collection is replaced, not cleared, so item adapters built earlier keep their old
	 * lists.
	 */
	private void initData() {
		mSetMealList = new ArrayList<>();
		mSetMealDataList = new ArrayList<>();
		
		mCateMap = new HashMap<>();
		mCateNameMap = new HashMap<>();
		mCateList = new ArrayList<>();
		mCateMapMax = new HashMap<>();
		
		if (mData != null) {
			// Reads the usages of the price selected by getPricePos.
			List<Usage> usageList = mData.getPrice(mData.getPricePos()).getUsages(2, true);
			if (usageList != null) {
				for (Usage usage : usageList) {
					if (usage == null) continue;
					
					UsageDish usageDish = (UsageDish) usage;
					if (usageDish != null) {
						SetMealData setMealData = new SetMealData();
						setMealData.setUsageDish(usageDish);
						
						
						// No Default
						if (usageDish.getQty() < 1) {
							setMealData.setCount(0);
							
							Dish dish = mDishManager.getDish(usageDish.getDishId());
							if (dish != null) {
								// Categories named on the usage carry their own min and max, while
								// the dish's own categories, used when the usage names none, get 0
								// and 0, which the item adapter reads as no limit.
								List<CategorySetInfo> listCategorySet = usageDish.listCategory();
								if (listCategorySet != null && !listCategorySet.isEmpty()) {
									for (CategorySetInfo info : listCategorySet) {
										long key = info.getId();
										
										ArrayList<SetMealData> sameID = mCateMap.get(key);
										if (sameID == null) {
											sameID = new ArrayList<>();
										}
										sameID.add(setMealData);
										
										mCateMap.put(key, sameID);
										
										GroupCategoryTotalQty groupCategoryTotalQty = mCateMapMax.get(key);
										// The first usage seen for a category sets its limits;
										// later usages with the same id do not change them.
										if (groupCategoryTotalQty == null) {
											groupCategoryTotalQty = new GroupCategoryTotalQty(key);
											groupCategoryTotalQty.setNoGroup(1);
											groupCategoryTotalQty.setMinMaxQtyPerGroup(info.getMin(),
																					   info.getMax());
											
											groupCategoryTotalQty.setCategoryName(info.getName());
											
											mCateMapMax.put(key, groupCategoryTotalQty);
										}
									}
								} else {
									List<Category> listCate = dish.getListCategories();
									if (listCate != null) {
										for (Category category : listCate) {
											if (category == null) continue;
											
											long key = category.getId();
											
											ArrayList<SetMealData> sameID = mCateMap.get(key);
											if (sameID == null) {
												sameID = new ArrayList<>();
											}
											sameID.add(setMealData);
											
											mCateMap.put(key, sameID);
											
											GroupCategoryTotalQty groupCategoryTotalQty = mCateMapMax.get(key);
											if (groupCategoryTotalQty == null) {
												groupCategoryTotalQty = new GroupCategoryTotalQty(key);
												groupCategoryTotalQty.setNoGroup(1);
												groupCategoryTotalQty.setMinMaxQtyPerGroup(0,
																						   0);
												
												mCateMapMax.put(key, groupCategoryTotalQty);
											}
										}
									}
								}
							}
						} else {
							setMealData.setCount((int) usageDish.getQty());
						}
						
						mSetMealList.add(usageDish);
						mSetMealDataList.add(setMealData);
					}
				}
			}
			
			// A category is kept only if it is in the global name list and some optional item uses
			// it; its name is replaced by the global one.
			List<Name> listName = mDishManager.categoryName.get();
			for (Name name : listName) {
				GroupCategoryTotalQty groupCategoryTotalQty = mCateMapMax.get(name.getId());
				if (groupCategoryTotalQty != null) {
					groupCategoryTotalQty.setCategoryName(name.getName());
					mCateNameMap.put(name.getId(), groupCategoryTotalQty.getCategoryName(OPEN_ALL_CATE));
					mCateList.add(name.getId());
				}
			}
		}
		
		// Built after mCateList is final so positions line up; with null data both are empty and
		// getCount is 0.
		mCollapseStatus = new boolean[mCateList.size()];
	}
	
	/**
	 * Only zero-priced items are scaled: count becomes usage quantity times parentCount, e.g.
	 * quantity 1 with 3 parents gives 3, while an optional item with quantity 0 resets to 0. The
	 * cast applies to getQty before the multiply.
	 */
	public void setParentCount(int parentCount) {
		if (mSetMealDataList != null && !mSetMealDataList.isEmpty()) {
			for (SetMealData setMealData : mSetMealDataList) {
				if (setMealData != null &&
						setMealData.getUsageDish() != null &&
						setMealData.getUsageDish().getPrice() == 0) {
					setMealData.setCount((int) setMealData.getUsageDish().getQty() * parentCount);
				}
			}
			
			if (mListener != null) {
				mListener.onSetMealChanged(mSetMealDataList);
			}
		}
	}
	
	/**
	 * Limit and name holder for one category.
	 */
	public class GroupCategoryTotalQty extends CategoryGroupView<SetMealItem> {
		public GroupCategoryTotalQty(long categoryId) {
			super(SODetailsSetMealAdapter.this.mContext, categoryId);
		}
		
		@Override
		public com.welnetia.sdk.data.Dish getDish(com.peldetia.android.cafe.data.SetMealItem item) {
			if (item != null) {
				return item.getDish();
			}
			return null;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			view = ((Activity) mContext).getLayoutInflater()
										.inflate(R.layout.self_order_new_details_set_meal_header, parent, false);
			viewHolder.layoutHeader = (LinearLayout) view.findViewById(R.id.header);
			viewHolder.imageButtonNavigator = (ImageButton) view.findViewById(R.id.image_button_navigate);
			viewHolder.textViewCateName = (TextView) view.findViewById(R.id.text_view_cate_name);
			viewHolder.setMealContainer = (LinearLayout) view.findViewById(R.id.set_meal_container);
			
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// A fresh item adapter is built on each expanded render; it counts the items' stored
		// counts, so a toggle does not reset the category total.
		final Long item = getItem(position);
		if (item != null) {
			// The lookup into mCateMapMax needs no null check, because initData adds an id to
			// mCateList only when it has a holder there.
			if (!mCollapseStatus[position]) {
				viewHolder.imageButtonNavigator.setActivated(true);
				viewHolder.setMealContainer.setVisibility(View.VISIBLE);
				
				SODetailsSetMealItemAdapter adapter = new SODetailsSetMealItemAdapter(mContext);
				adapter.addSODetailsSetMealItemAdapterListener(this);
				adapter.setLayout(viewHolder.setMealContainer);
				adapter.setData(mCateMap.get(item));
				adapter.setMaxItemCount(mCateMapMax.get(item).getMaxQty());
			} else {
				viewHolder.imageButtonNavigator.setActivated(false);
				viewHolder.setMealContainer.setVisibility(View.GONE);
			}
			viewHolder.textViewCateName.setText(mCateNameMap.get(item));
			
			viewHolder.imageButtonNavigator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The arrow forwards to the header, so both toggle the same way.
					viewHolder.layoutHeader.performClick();
				}
			});
			viewHolder.layoutHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips this category's state and redraws every header, which rebuilds each
					// expanded item adapter.
					mCollapseStatus[position] = !mCollapseStatus[position];
					invalidateView();
				}
			});
		}
		
		return view;
	}
	
	static class ViewHolder {
		LinearLayout layoutHeader;
		ImageButton imageButtonNavigator;
		TextView textViewCateName;
		LinearLayout setMealContainer;
	}
	
	@Override
	public Long getItem(int position) {
		return mCateList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getCount() {
		return mCateList == null ? 0 : mCateList.size();
	}
	
	/**
	 * Views are inflated fresh with no convertView and no parent, so there is no recycling and
	 * each redraw replaces all children.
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
	
	@Override
	public void onSetMealItemChanged() {
		if (mListener != null) {
			mListener.onSetMealChanged(mSetMealDataList);
		}
	}
	
	public interface SODetailsSetMealAdapterListener {
		void onSetMealChanged(ArrayList<SetMealData> setMealList);
	}
	
	private static final boolean OPEN_ALL_CATE = true;
}
