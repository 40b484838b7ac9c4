/*
 * Turns a list of categories of priced dishes into list rows: each row is either a category title
 * string or a list of up to numCol PriceDish entries shown side by side. getCount, getItem and
 * getItemViewType all go through getDishes(int), which walks the categories using
 * getTotalRowCount, so row numbering depends on categoryIndex, showAllPrices and numCol together.
 * getView then binds a title row directly, a single-column row through the shared DishManager UI,
 * and a multi-column row as a strip of grid cells built by createGridView. When isFrom is
 * "function", rows use action -1 instead of the default and report to a MenuFunctionListener.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.MenuFunctionListener;
import com.peldetia.android.cafe.specialTag.SpecialTagUI;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are computed on demand from listCategoryPriceDish and no flattened copy is kept, so a
 * change to the list or to categoryIndex shows on the next getCount and getView pass.
 */
public class DishItemAdapter extends BaseAdapter {
	
	/**
	 * Values returned by getItemViewType; they must stay within 0 to getViewTypeCount() - 1.
	 */
	final int VIEW_CATEGORY = 0;
	final int VIEW_DISH = 1;

	/**
	 * Action passed to displayDish for normal rows; function-mode rows pass -1 instead.
	 */
	static final int DEFAULT_ACTION = 1;

	DishManager manager = null;
	Context context;
	List<CategoryPriceDish> listCategoryPriceDish;
	int layoutId;
	/**
	 * showAllPrices picks getDishes() over getPrices() for each category and also drops the
	 * category title rows; groupPrices enables hiding the picture, name and badges for later
	 * prices of grouped dishes in single-column rows.
	 */
	boolean showAllPrices;
	boolean groupPrices;
	/**
	 * Dishes per row; it is the divisor in getTotalRowCount, so it must be at least 1.
	 */
	int numCol;
	int pictureWidth;
	/**
	 * Compared with "function" through compareTo in getView, so it must not be null.
	 */
	String isFrom;
	MenuFunctionListener menuFunctionListener;

	/**
	 * Replaces the source list without notifying observers; notifyDataSetChanged must follow for
	 * the view to re-read counts.
	 */
	public void update(List<CategoryPriceDish> list) {
	
		listCategoryPriceDish = list;
	} 

	/**
	 * An index of 0 or more limits rows to that category and removes title rows; -1 shows all
	 * categories.
	 */
	public void setCategory(int cat) {
		categoryIndex = cat;
	}
	
	//get price dishes
	private List<PriceDish> getPriceDish(int cat) {
		// An out-of-range category index yields an empty list, so getTotalRowCount returns 0 for
		// it instead of throwing.
		try {
			if (showAllPrices)
				return listCategoryPriceDish.get(cat).getDishes(); 
			return listCategoryPriceDish.get(cat).getPrices();
		}
		catch(IndexOutOfBoundsException e) {
			return new ArrayList<PriceDish>();
		}
	}
	
	
	public DishItemAdapter(Context context, List<CategoryPriceDish> list, 
			int  layoutId, 
			boolean showAllPrices, 
			int numCol, 
			boolean groupPrices, 
			int pictureWidth,
			String isFrom,
			MenuFunctionListener menuFunctionListener) {
		
		this.context = context;
		listCategoryPriceDish = list;
		this.layoutId = layoutId;
		
		this.showAllPrices = showAllPrices;
		this.groupPrices = groupPrices;
		this.numCol = numCol;
		this.pictureWidth = pictureWidth;
		this.isFrom = isFrom;
		this.menuFunctionListener = menuFunctionListener;
		
		manager = DishManager.getInstance();
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Do not allow to click at the separators
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Title rows can't be clicked; dish rows are clickable only in single-column mode, since a
		// multi-column row holds several dishes and has no single dish for a whole-row click.
		if (getItemViewType(position) == VIEW_CATEGORY)
			return false;
		
		return numCol <= 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Resolves the row through getItem, so each call costs a walk over the categories; a null
		// item, such as a row past the end, counts as a dish row.
		if (getItem(position) instanceof String)
			return VIEW_CATEGORY;
		
		return VIEW_DISH;
	}

	@Override
	public int getViewTypeCount() {
		// One recycled view pool for title rows and one for dish rows.
		return 2;
	}

	int categoryIndex = -1; // index of selected category, -1 for all categories

	@Override
	public int getCount() {
		// count number of rows
		int count = 0;
		
		if (listCategoryPriceDish == null)
			return 0;
		
		// Example with showAllPrices false and two categories of 4 and 1 dishes at numCol 3: (2
		// rows + 1 title) + (1 row + 1 title) = 5.
		if (categoryIndex < 0) {
			for (int i = 0; i < listCategoryPriceDish.size(); i++) {
				int n = getTotalRowCount(i);
				count += n;
				if (!showAllPrices)
					count++; // Category title
			}
		}
		else
			count = getTotalRowCount(categoryIndex);
		
		return count; 
	}

	@Override
	public Object getItem(int position) {
		return getDishes(position);
	}

	@Override
	public long getItemId(int position) { // row pos
		return position;
	}

	//get row count from category.
	public int getTotalRowCount(int curCatId) {
		// Ceiling division, e.g. 7 dishes at numCol 3 give (7 + 2) / 3 = 3 rows, and 0 dishes give
		// 0 rows.
		int n = getPriceDish(curCatId).size(); 
		//number of dishes divided by num col, rounded up
		return (n + numCol - 1) / numCol;
	}
	
	 
	//get dishes from category position and row position
	public List<PriceDish> getDishes(int curCatId, int row) {
		List<PriceDish> mRet = new ArrayList<PriceDish>();
		
		int n = getPriceDish(curCatId).size(); 
		
		 //row pos 
		int r = 0;
		// Steps i to the first dish of each row; e.g. n = 7, numCol = 3, row = 2 reaches i = 6 and
		// returns only dish 6, since ++i reaches n and ends the inner loop. The method returns
		// before the outer loop resumes, and returns null when row is past the last row.
		for (int i = 0; i < n; i += numCol, r++) {
			if (r == row) {
				for (int j = 0; j < numCol; j++) {
					mRet.add(getPriceDish(curCatId).get(i)); 
					if (++i >= n)
						break;
				}
				return mRet;
			}
		} 
		return null;
	}
	
	//get category name or dishes of a row
	public Object getDishes(int row) {
		try {
			// Each category consumes one title row (unless showAllPrices) and then n dish rows;
			// e.g. categories of 2 and 1 rows give title A = 0, A rows 1-2, title B = 3, B row 4,
			// so row 3 reaches i = 1 with row 0 and returns B's name.
			if (categoryIndex < 0) {
				for (int i = 0; i < listCategoryPriceDish.size(); i++) {
					int n = getTotalRowCount(i);
					if (!showAllPrices) {
						if (row == 0)
							return listCategoryPriceDish.get(i).category.getDisplayName(false);
						row--;
						if(row < n)
							return getDishes(i, row);
					} else {
						if (row < n)
							return getDishes(i, row);
					}
					
					row -= n;
				}
			} else
				return getDishes(categoryIndex, row);
		} catch (Exception e) {
		}
		// Any exception during the walk, such as a null list, ends here with null, as does a row
		// beyond the last category.
		return null;
	}

	public String getCategoryName(int row) {
		// Called only when showAllPrices is set, so there are no title rows to skip. It returns
		// the category name for the first row of each category and null for its other rows, giving
		// displayDish a heading only on the first dish; with a selected category it always returns
		// null.
		if (categoryIndex < 0) {
			for (int i = 0; i < listCategoryPriceDish.size(); i++) {
				if (row == 0) {
					return listCategoryPriceDish.get(i).category.getDisplayName(false);
				}
				
				int n = getTotalRowCount(i);
				if (row < n)
					return null;
				row -= n;
			}
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		// Both view types inflate the same layoutId, so a title row and a dish row differ only in
		// which sub-layouts are made visible.
		if (null == convertView) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			row = inflater.inflate(layoutId, null);
		}
		else
			row = convertView;
		
		Object o = getItem(position);
		try {
			// Title rows hide the dish content and show the category text.
			if(o instanceof String) { //String category name
				
				row.findViewById(R.id.layoutContent).setVisibility(View.GONE); //hide menu layout
				
				row.findViewById(R.id.layoutCategory).setVisibility(View.VISIBLE); // show category layout
				
				TextView textViewCategory = (TextView) row.findViewById(R.id.textViewCategory);
				textViewCategory.setText((String) o);
			}
			else { // if not 
				if(o != null) { //else is show menu
					String category = null;
					if (showAllPrices)
						category = getCategoryName(position);
					
					View categoryLayout = row.findViewById(R.id.layoutCategory);
					if (categoryLayout != null)
						categoryLayout.setVisibility(View.GONE);
					
					// Dish rows are lists from getDishes(int, int) with 1 to numCol entries; only
					// the first is used when numCol is 1.
					List<PriceDish> lDish = (List<PriceDish>) o;
					if (numCol == 1) {
						if (showAllPrices) {
							
							//dark mode for background
							RelativeLayout layoutContent = (RelativeLayout) row.findViewById(R.id.layoutContent);							
							// layoutContent is cast to RelativeLayout here but to LinearLayout in
							// the grid branch, so layoutId must match the numCol in use.
							TextView editTextNameOfDish = (TextView) row.findViewById(R.id.editTextNameOfDish);
							if(PrefManager.getEnableDarkMode(context)) {
								layoutContent.setBackground(context.getResources().getDrawable(R.drawable.border_gray_rectangle));
								editTextNameOfDish.setTextColor(row.getContext().getResources().getColor(R.color.white));
							}
							
							//add menu
							row = manager.getUI().displayDish(lDish.get(0), category, row, parent, false, -1);
							if(isFrom.compareTo("function") == 0) {
								if(menuFunctionListener != null) {
									menuFunctionListener.hideViewForMenuFunction(row);
								}
								Object dishObj = getItem(position);
								PriceDish dish;
								// The row's tag is set to its first PriceDish, so function-mode
								// handlers can read the dish from the view.
								if( dishObj instanceof ArrayList<?>) {
									dish = (PriceDish)((List<?>)getItem(position)).get(0);
									row.setTag(dish);
								}
							}
						} else {
							//dark mode for background
							RelativeLayout layoutContent = (RelativeLayout) row.findViewById(R.id.layoutContent);							
							TextView editTextNameOfDish = (TextView) row.findViewById(R.id.editTextNameOfDish);
							if(PrefManager.getEnableDarkMode(context)) {
								layoutContent.setBackground(context.getResources().getDrawable(R.drawable.border_gray_rectangle));
								editTextNameOfDish.setTextColor(row.getContext().getResources().getColor(R.color.white));
							}
							
							//add menu
							row = manager.getUI().displayDish(lDish.get(0), category, row, parent, false, DEFAULT_ACTION);
							
							// For a grouped dish at a price position other than 0, this hides the
							// picture, name and badges so the row shows only the price part. Every
							// branch sets visibility explicitly because recycled rows keep the
							// previous dish's state.
							if (groupPrices) { // check for group prices
								ImageView imageViewCapture = (ImageView) row.findViewById(R.id.imageViewCapture);
								TextView editTextNameOfDishInside = (TextView) row.findViewById(R.id.editTextNameOfDish);
								ImageView imageViewChef = (ImageView) row.findViewById(R.id.imageViewChef);
								ImageView imageViewVIP = (ImageView) row.findViewById(R.id.imageViewVIP);
								if(lDish.get(0).getPricePos() != 0 && lDish.get(0).getGroupPrice()) {		
									if(imageViewCapture != null) {imageViewCapture.setVisibility(View.INVISIBLE);}
									if(editTextNameOfDishInside != null) {editTextNameOfDishInside.setVisibility(View.INVISIBLE);}
									if(imageViewChef != null) {imageViewChef.setVisibility(View.INVISIBLE);}
									if(imageViewVIP != null) {imageViewVIP.setVisibility(View.INVISIBLE);}
								}
								else {
									if(imageViewCapture != null) {imageViewCapture.setVisibility(View.VISIBLE);}
									if(editTextNameOfDishInside != null) {editTextNameOfDishInside.setVisibility(View.VISIBLE);}
									if(imageViewChef != null) {
										try {
											// Any failure reading the dish, such as a missing
											// Dish, hides the icon rather than aborting the row.
											if(lDish.get(0).getDish().isChefRecommeded()) {
												imageViewChef.setVisibility(View.VISIBLE);
											}
											else {
												imageViewChef.setVisibility(View.GONE);
											}
										} catch(Exception e) {
											imageViewChef.setVisibility(View.GONE);
										}
									}
									if(imageViewVIP != null) {
										try {
											if(lDish.get(0).getDish().getMemberRedeempValue() != 0) {
												imageViewVIP.setVisibility(View.VISIBLE);
											}
											else {
												imageViewVIP.setVisibility(View.GONE);
											}
										} catch(Exception e) {
											imageViewVIP.setVisibility(View.GONE);
										}
									}
								}
							}
							if(isFrom.compareTo("function") == 0) {
								if(menuFunctionListener != null) {
									menuFunctionListener.hideViewForMenuFunction(row);
								}
								Object dishObj = getItem(position);
								PriceDish dish;
								if( dishObj instanceof ArrayList<?>) {
									dish = (PriceDish)((List<?>)getItem(position)).get(0);
									row.setTag(dish);
								}
							}
							SpecialTagUI.DrawTagUI(this.context, editTextNameOfDish,lDish.get(0).getDish());
						}
						
					} else {
						// Cells stay as children of layoutContent across recycling; only missing
						// ones are created, so a row grows to numCol cells and no further.
						LinearLayout content = (LinearLayout) row.findViewById(R.id.layoutContent);

						for (int i = 0; i < numCol; i++) {
							View grid = content.getChildAt(i);
							if (grid == null) {
								grid = createGridView();
								content.addView(grid);
							}
							// Unused cells go INVISIBLE rather than GONE so they keep their
							// weighted width and a short last row lines up; e.g. 7 dishes at
							// numCol 3 leave the last row with 1 visible and 2 invisible cells.
							if (i >= lDish.size()) {
								grid.setVisibility(View.INVISIBLE);
							} else {
								grid.setVisibility(View.VISIBLE);
								if(isFrom.compareTo("function") == 0) {
									manager.getUI().displayDish(lDish.get(i), category, grid, parent, false, -1);
									// Captures the column and list so each cell's listener reports
									// its own dish after the loop has moved on.
									final int finalCurCol = i;
									final List<PriceDish> finalLDish = lDish;
									grid.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											if(menuFunctionListener != null) {
												menuFunctionListener.onSelectItem(finalLDish.get(finalCurCol));
											}
										}
									});
									if(menuFunctionListener != null) {
										menuFunctionListener.hideViewForMenuFunction(grid);
									}
								} else {
									manager.getUI().displayDish(lDish.get(i), category, grid, parent, false, DEFAULT_ACTION);
									TextView editTextNameOfDish = (TextView) grid.findViewById(R.id.editTextNameOfDish);
									SpecialTagUI.DrawTagUI(this.context, editTextNameOfDish, lDish.get(i).getDish());
								}
								
							}
						}
					}
				}
			}
		}catch(Exception e) {
			// A binding failure is logged and the partly bound row is still returned, so one bad
			// dish doesn't break the list.
			Log.e("DishItemAdapter", "Failed to bind row at position " + position, e);
		}

		return row;
	}

	private View createGridView() {
		LinearLayout view = new LinearLayout(context);
		// Width 0 with weight 1 makes the numCol cells share the row width equally.
		LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);

		view.setLayoutParams(params);
		view.setGravity(Gravity.CENTER_HORIZONTAL);

		RelativeLayout row = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.show_dish_grid_small, null);
		// A positive pictureWidth fixes the width of the cell's main layout; zero or less keeps
		// the inflated size.
		if (pictureWidth > 0) {
			RelativeLayout layoutMain = (RelativeLayout) row.findViewById(R.id.layoutMain);
	
			if (layoutMain != null) {
				// Set image layout size
				ViewGroup.LayoutParams params2 = layoutMain.getLayoutParams();
				params2.width = pictureWidth;
				layoutMain.setLayoutParams(params2);
			}
		}

		view.addView(row);

		return view;
	}
}
