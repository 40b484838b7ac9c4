/*
 * Adapts QuickDishItemDataSourceV3 entries into tiles for a quick-order grid, fixed to one
 * actionType given at construction. getCount and getItem pass that actionType to the data source,
 * and getView inflates a layout chosen by the data source's displayType. getView then branches on
 * each entry's mode to draw a dish tile, a grouped-price tile, an action or category tile, or a
 * blank placeholder, and stores the shown object as the row's tag. The static colour helpers turn
 * level or item-colour numbers into colour resources. The adapter reads and writes shared state:
 * the data source's public selection and sizing fields and the static BrowseQuick.gridViewHeight.
 */
package com.peldetia.android.cafe.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.adapter.mergeGroupPricesItems.GroupItemPriceMerge;
import com.peldetia.android.cafe.adapter.mergeGroupPricesItems.GroupPriceItems;
import com.peldetia.android.cafe.control.HorizontalListView;
import com.peldetia.android.cafe.specialTag.SpecialTagUI;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.UsageDish;
import com.welnetia.sdk.setting.PrefManager;

import java.util.List;

/**
 * Each call goes through quickOrderDataSource. The adapter keeps no copy of the entries, so what
 * it shows always follows the data source's current state.
 */
public class QuickDishItemAdapterV3 extends BaseAdapter
{
	/**
	 * Log tag used only by the catch block in getView.
	 */
	private static final String TAG = "QuickDishItemAdapterV5";

	/**
	 * The constants serve two roles. They are the mode stored in each data-source entry and
	 * compared in getView, and ITEM_PRICE_GROUPING is also compared against actionType. The
	 * negative LEVEL_* and SELECTED values are also keys for getColorResource.
	 */
	public static interface Mode
	{				
		/**
		 * Base key for the first-row colour levels. The other LEVEL_* keys are offsets from it, so
		 * changing it shifts all of them together.
		 */
		public static final int LEVEL_1 = -1100;
		/**
		 * The derived values are CATEGORY -1111, GROUP -1112 and SHORTCUT -1110.
		 */
		public static final int LEVEL_1_CATEGORY = LEVEL_1 - 11;
		public static final int LEVEL_1_GROUP = LEVEL_1 - 12;
		public static final int LEVEL_1_SHORTCUT = LEVEL_1 - 10;
		
		/**
		 * LEVEL_2 works out to -1200, used for second-row category colours in getView.
		 */
		public static final int LEVEL_2 = LEVEL_1 - 100;		
		/**
		 * Negative marker modes for special grid entries. getView draws only some of them
		 * explicitly, and any other unmatched mode falls through to the invisible placeholder
		 * branch.
		 */
		public static final int ITEM_EMPTY = -600;
		public static final int FIRST_ROW_EMPTY = -500;
		public static final int CATEGORY_MASTER = -400;
		public static final int SECOND_ROW_CATEGORY = -550;
		public static final int BARCODE = -200;
		public static final int SEARCH = -300;
		public static final int FILTER = -100;
		public static final int DISCOUNT1 = -160;
		public static final int DISCOUNT2 = -170;
		
		public static final int MEMBERSHIP = -150;
		public static final int TAKEAWAY = -130;
		public static final int SAVE_ORDER = -120;
		public static final int CHECKOUT_ORDER = -110;
		public static final int BACK = -125;
		public static final int SELECTED = -1000;
		
		/**
		 * Positive action modes that getView draws as shortcut tiles alongside the negative action
		 * modes. They are kept apart from the 0..3 range used by the CATEGORY..ITEM_PRICE_GROUPING
		 * modes.
		 */
		public static final int TABLE_VIEW = 200;
		public static final int PENDING_LIST = 201;
		public static final int PAID_LIST = 202;
		public static final int PAYMENT = 203;

		/**
		 * Small non-negative modes. ITEM and ITEM_PRICE_GROUPING pick the dish branches of
		 * getView, and CATEGORY and ITEM_CATEGORY pick the plain category tile.
		 */
		public static final int CATEGORY = 0;		
		public static final int ITEM = 1;
		public static final int ITEM_CATEGORY = 2;
		public static final int ITEM_PRICE_GROUPING = 3;
	
		
		/**
		 * An action mode handled in getView's shortcut branch together with the negative action
		 * modes.
		 */
		public static final int GRID_ICON_ACTION = 501;
		
	}
	
	/**
	 * BaseAdapter requires view types to lie in 0..getViewTypeCount()-1, so these two must stay 0
	 * and 1 while getViewTypeCount returns 2.
	 */
	private static int VIEW_TYPE_TEXT = 0;
	private static int VIEW_TYPE_GRAPHIC = 1;
	
	/**
	 * Shared DishManager instance, set in the constructor. It is used to draw dish details,
	 * resolve price names and format prices.
	 */
	private DishManager manager = null;
	
	/**
	 * Public and read directly for displayType, pictureGridWidth and the category selections.
	 * Writes made through setCategory and setCategorySecond land here.
	 */
	public QuickDishItemDataSourceV3 quickOrderDataSource;
	private Activity context;
	/**
	 * Passed on every count and lookup call, so one adapter instance always shows a single
	 * action's list.
	 */
	private int actionType;
	/**
	 * May be null. getHeight resizes it only when it is present.
	 */
	private HorizontalListView horizontalListview;
	/**
	 * Stores the collaborators without reading any data. Nothing is fetched until getCount or
	 * getView runs.
	 */
	public QuickDishItemAdapterV3(Activity context, QuickDishItemDataSourceV3 quickOrderDataSource, HorizontalListView horizontalListview, int actionType)
	{
		super();
		manager = DishManager.getInstance();
		this.context = context;
		this.quickOrderDataSource = quickOrderDataSource;
		this.horizontalListview = horizontalListview;
		this.actionType = actionType;
	}
	
	/**
	 * Negative inputs are matched against the LEVEL_* and SELECTED keys. Zero and positive inputs
	 * cycle through four holo colours by remainder: for example 6 % 4 = 2 gives orange and 8 % 4 =
	 * 0 gives green.
	 */
	public static int getColorResource(int level)
	{
		// Zero is not negative, so it takes the modulo branch and comes out green rather than
		// grey.
		if(level < 0)
		{
			if(level == Mode.LEVEL_1_GROUP)
				return R.color.category_level_1_group_v2;
			else if(level == Mode.LEVEL_1_CATEGORY)
				return R.color.category_level_1_category_v2;
			else if(level == Mode.LEVEL_1_SHORTCUT)
				return R.color.category_level_1_shortcut_v2;			
			
				
			else if(level == Mode.LEVEL_2)
				return R.color.category_level_2_v2;
			else if(level == Mode.SELECTED)
				return R.color.black_v2;
			
			
			// Any negative value that is not one of the listed keys, such as the action mode -130,
			// falls back to grey.
			return R.color.grey_v2;
		}
		
		// The remainder of a positive level is 1..3 or 0. A remainder of 0 (levels 4, 8, ...)
		// lands in the else branch.
		int kq = level % 4;
		if(kq == 1)
		{
			return android.R.color.holo_blue_dark;
		}
		else if(kq == 2)
		{
			return android.R.color.holo_orange_dark;
		}
		else if(kq == 3)
		{
			return android.R.color.holo_red_dark;
		}
		else
		{
			return android.R.color.holo_green_dark;
		}
		
	}
	
	
	// =========================================================================================================
    // Maps an item color number to a color: 1 red, 2 orange, 3 blue, 4 green,
    // 5 brown, 6 purple; non-positive numbers give grey or black
    // =========================================================================================================

    public static int getItemColorResource(int level)
    {
	
		// Values of -200 and below give black, and -199 through 0 give grey.
		if (level <= 0)
		{
		  if (level <= -200)
		    return R.color.black_v2;
		  else
		    return R.color.grey_v2;
		}
		// Numbers above 6 wrap around: 8 % 7 = 1 gives red, and any multiple of 7 gives remainder
		// 0 and falls to the grey default.
		int kq = level % 7;
		
		switch (kq)
		{
		  case 1:
			  return android.R.color.holo_red_dark;
	      
		  case 2:
			  return android.R.color.holo_orange_dark;
	      
		  case 3:
			  return android.R.color.holo_blue_dark;
	      
		  case 4:
			  return android.R.color.holo_green_dark;
	     
		  case 5:
			  return R.color.brown;
	      
		  case 6:
			  return android.R.color.holo_purple;
	      
		  // Reached only for a remainder of 0, since a positive level leaves remainders 0..6 and
		  // cases 1..6 are all listed.
		  default:
		    return R.color.grey_v2;
		}
    }

	/**
	 * The count comes straight from the data source for this adapter's actionType.
	 */
	public int getCount()
	{
		return quickOrderDataSource.getTotalCount(actionType);
	}

	/**
	 * May return an object of any type. getView only draws entries that are
	 * QuickDishItemDataSourceV3.Container instances.
	 */
	public Object getItem(int position)
	{
		return quickOrderDataSource.getObject(actionType, position);
	}

	/**
	 * Uses the position as the id, so ids are not stable across data changes.
	 */
	public long getItemId(int position)
	{		
		return position;
	}
	
	/**
	 * Two types let the text-only layout and the picture layouts recycle separately, so a
	 * convertView always matches the layout family getView expects.
	 */
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}//end def 
	
	/**
	 * The type depends only on actionType, not on the position. Every row of one adapter therefore
	 * shares a single type, and only the ITEM_PRICE_GROUPING action uses the picture layouts.
	 */
	@Override
	public int getItemViewType(int position)
	{
		if (actionType != QuickDishItemAdapterV3.Mode.ITEM_PRICE_GROUPING){
			return VIEW_TYPE_TEXT;
		}
		else{
			return VIEW_TYPE_GRAPHIC;
		}
	}//end def

	/**
	 * Builds or reuses the row view and clears its tag. It then fetches the entry and branches on
	 * the container mode, filling the dish, grouping, shortcut, category or placeholder views and
	 * setting the row tag to the object shown. Any exception thrown while binding is logged, and
	 * the row is still returned.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = null;
		
		
		// A new view is inflated only when the list has none to recycle. A recycled view keeps
		// whatever layout it was first inflated with.
		if (convertView == null){
			
			// Text type: the small layout with no graphic is used whatever the displayType is.
			if (getItemViewType(position) != VIEW_TYPE_GRAPHIC){
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());

				row = inflater.inflate(R.layout.show_quick_dish_grid_small_no_graphic, null);				

			}
			else{
				
				// For picture rows, displayType 0 through 3 each picks its own layout. Any other
				// value inflates nothing.
				if (quickOrderDataSource.displayType == 0){
					LayoutInflater inflater = LayoutInflater.from(parent.getContext());
					
					row = inflater.inflate(R.layout.show_quick_dish_grid_small_no_graphic, null);				

				}
				else if (quickOrderDataSource.displayType == 1 ){
					LayoutInflater inflater = LayoutInflater.from(parent.getContext());
					
					row = inflater.inflate(R.layout.show_quick_dish_grid_small, null);					

				}
				else if (quickOrderDataSource.displayType == 2){
					LayoutInflater inflater = LayoutInflater.from(parent.getContext());
					
					row = inflater.inflate(R.layout.show_quick_dish_grid_small2, null);					
				}				
				else if (quickOrderDataSource.displayType == 3){
					LayoutInflater inflater = LayoutInflater.from(parent.getContext());
					
					row = inflater.inflate(R.layout.show_quick_dish_grid_small3, null);										
				}
			}//end if
		}
		else{
			// The height is captured once, while it is still 0, and only from a recycled row whose
			// tag is a Container. Category, action and shortcut tiles carry such a tag, and by the
			// time a view is recycled it has been measured.
			if (BrowseQuick.gridViewHeight == 0){
				if (convertView.getTag() != null && convertView.getTag() instanceof QuickDishItemDataSourceV3.Container){
					BrowseQuick.gridViewHeight = convertView.getMeasuredHeight();
				}
			}
			
			// A reused view keeps all visibility, size and background changes from its last
			// binding, so every branch below resets what it relies on.
			row = convertView;	
		}
		

		try
		{
			// Clears the tag left by a recycled row, so a row that ends up in no branch carries no
			// stale object.
			row.setTag(null);
			Object dish = getItem(position);
					
			RelativeLayout layoutCategory = (RelativeLayout) row.findViewById(R.id.layoutCategory);
			RelativeLayout layoutDish = (RelativeLayout) row.findViewById(R.id.layoutDish);	
			
			// Entries that are not Containers leave the row as it was inflated or recycled, with a
			// null tag.
			if (dish != null && dish instanceof QuickDishItemDataSourceV3.Container)
			{
				row.setVisibility(View.VISIBLE);
			
				Object content1 = ((QuickDishItemDataSourceV3.Container) dish).getContent1();
				Object content3 = ((QuickDishItemDataSourceV3.Container) dish).getContent3();
				
				
				int mode = ((QuickDishItemDataSourceV3.Container) dish).getMode();
				// A plain dish tile needs both the ITEM mode and a PriceDish in content1. If
				// either is missing, the entry falls through to the later mode checks.
				if (mode == QuickDishItemAdapterV3.Mode.ITEM && content1 instanceof PriceDish)
				{
					layoutCategory.setVisibility(View.GONE);
					layoutDish.setVisibility(View.VISIBLE);
					
					// A pictureGridWidth of -1 leaves the layout params as inflated. Any other
					// value fixes the width, and for displayType other than 0 the height too,
					// giving a square tile.
					if (quickOrderDataSource.pictureGridWidth != -1){					    
												
						LayoutParams param = layoutDish.getLayoutParams();
						
						param.width = quickOrderDataSource.pictureGridWidth;
						
						if (quickOrderDataSource.displayType != 0){							
							param.height = quickOrderDataSource.pictureGridWidth;						
						}
						
						layoutDish.setLayoutParams(param);					
					}
					
					PriceDish priceDish = (PriceDish) content1;
					
					// DishManager's UI draws the basic dish fields into this row first. The price
					// labels, stock icon and colours set below are layered on top.
					manager.getUI().displayDishBasic(priceDish.getDish(), row, false, 0, false);					
					
					
					
					
					final ImageView imageViewStockLow = (ImageView) row.findViewById(R.id.imageViewStockLow);
					
					TextView textShowPiceName = (TextView) row.findViewById(R.id.textShowPiceName);
					TextView textShowPiceValue = (TextView) row.findViewById(R.id.textShowPiceValue);
					final View layoutContent= row.findViewById(R.id.layoutContent);
					
					
					//Hiện dạng chữ
					Price p = priceDish.getIndicatedPrice();
					textShowPiceName.setVisibility(View.VISIBLE);
					textShowPiceValue.setVisibility(View.VISIBLE);
					
					double cost = p.getValue();
					
					// When content3 is a CategoryPriceDish, the price dish is linked to the
					// selected master category and that category before its labels are built.
					if (((QuickDishItemDataSourceV3.Container) dish).getContent3() != null){												
						if (((QuickDishItemDataSourceV3.Container) dish).getContent3() instanceof CategoryPriceDish){												
							CategoryPriceDish cpd = (CategoryPriceDish) ((QuickDishItemDataSourceV3.Container) dish).getContent3();
							priceDish.setCategoryMaster(quickOrderDataSource.getSelectedCategoryMaster(), cpd.getCategory());						
						}
					}
					
					//Cut short text
		        	String cut = null;
		        	// Only the first returned usage is checked. A UsageDish of SET_TYPE_ITEM gives
		        	// the prefix "ITEM", and any other set type gives "SET". An empty or null list
		        	// leaves no prefix.
		        	List<Usage> usagesCatPrice =  p.getUsages(2, false); 
		          	         	
		          	if (usagesCatPrice != null && !usagesCatPrice.isEmpty()){         		
		          		Usage usageItem =  usagesCatPrice.get(0);
		          		if (usageItem instanceof UsageDish){
		          			if (((UsageDish) usageItem).getSetType() == UsageDish.SET_TYPE_ITEM){
		          				cut = "ITEM";
		          			}
		          			else{
		          				cut = "SET";
		          			}						
		          		}
		          	}
				          
		          	//Mark text discount of dish
		          	  
		          	if (cut != null){
		          		// With a prefix the label reads, for example, "SET|<price name>". The name
		          		// is resolved through manager.pricesName.
		          		textShowPiceName.setText(cut + "|" + manager.pricesName.getPrintableName(p.getNameId()));
		          	}
		          	else{
		          		textShowPiceName.setText(manager.pricesName.getPrintableName(p.getNameId()));				          		
		          	}
		          	
		          	// The discount belongs to the selected master category, not to the dish. Its
		          	// sign decides the discount, surcharge or plain price display below.
		          	double discountCategory = quickOrderDataSource.getSelectedCategoryMasterDiscount();
		          	
		          	// Dishes whose name contains "[ND]" skip the positive-discount display and
		          	// show the plain price instead.
		          	if (discountCategory > 0 && !priceDish.getDish().getName().contains("[ND]") ){
		          		
		         		// A 100 percent discount shows the complimentary name from PrefManager
		         		// instead of a price.
		         		if (quickOrderDataSource.getSelectedCategoryMasterDiscount() == 100)			         		
		         		{
		         			textShowPiceValue.setText(PrefManager.getComplimentaryName(context));
		         		}//end if
		         		else
		         		{
		         			// The shown cost stays unreduced; the percent and the original price
		         			// are passed to the name_discount string. For example, a 10 percent
		         			// discount on a cost of 5 formats both 10 and 5.
		         			textShowPiceValue.setText(context.getString(R.string.name_discount, manager.formatPercent(discountCategory), manager.formatPriceSpecial(cost, false)));
		         		}//end else
		         	}
		          	else{
		          		if (quickOrderDataSource.getSelectedCategoryMasterDiscount() < 0){
		          			// A negative discount is applied as a surcharge. For example, a cost
		          			// of 10 with a discount of -20 gives 10 * 120 / 100 = 12, shown as "+12"
		          			// in the price format.
		          			cost = (cost * (100 - discountCategory))/100;
		          			
		          			
	          				textShowPiceValue.setText("+" + manager.formatPriceSpecial(cost, false));
		         			
		          		}
		          		else{
		          			// Reached with a zero discount, or with a positive discount on an
		          			// "[ND]" dish. The indicated price is shown unchanged.
		          			textShowPiceValue.setText(manager.formatPriceSpecial(cost, false));
		          		}
		          	}	          	
					
		          			          	
		          	
					final TextView textDes = (TextView) row.findViewById(R.id.editTextNameOfDish);
					
					if (priceDish.getDish().isStockAlert()){
						imageViewStockLow.setVisibility(View.VISIBLE);
					}
					else{
						imageViewStockLow.setVisibility(View.GONE);
					}
				
					// content2 is unboxed as an Integer, so an entry without an integer colour
					// there throws and ends in the catch block.
					int colorId = (Integer) ((QuickDishItemDataSourceV3.Container) dish).getContent2();
					
					// Display types 2 and 3 get no background tint here. Type 1 tints the name
					// text view, and type 0 tints the content layout when it exists.
					if (quickOrderDataSource.displayType != 3 && quickOrderDataSource.displayType != 2){
						if (quickOrderDataSource.displayType != 0){
							
							// A dish's own item colour above 0 takes priority through
							// getItemColorResource. Otherwise the entry's colour level goes
							// through getColorResource.
							if (priceDish != null && priceDish.getDish() != null && priceDish.getDish().getItemColor() > 0)
								textDes.setBackgroundResource(getItemColorResource(priceDish.getDish().getItemColor()));
							else
								textDes.setBackgroundResource(getColorResource(colorId));											
						}
						else{
							if (layoutContent != null){
								if (priceDish != null && priceDish.getDish() != null && priceDish.getDish().getItemColor() > 0)
									layoutContent.setBackgroundResource(getItemColorResource(priceDish.getDish().getItemColor()));
								else
									layoutContent.setBackgroundResource(getColorResource(colorId));																			
							}
						}
					}					
					
					
					//Set dish name display with different color
					TextView tvNameDish = (TextView) row.findViewById(R.id.editTextNameOfDish);
					// Applies the dish's special-tag styling to the name text view. This happens
					// after the tint, so it works on the final view state.
					SpecialTagUI.DrawTagUI(context, tvNameDish, priceDish.getDish());
					
					
					// The tile carries its PriceDish as the tag; the grouping branch stores a
					// GroupPriceItems instead.
					row.setTag(priceDish);
					
					// Posting defers the height read to a later turn of the UI thread, after the
					// row has normally been laid out. The stock icon then matches the content
					// height, which is still 0 on a freshly inflated row.
					if (layoutContent != null){
						layoutContent.post(new Runnable() {						
							@Override
							public void run() {									
								LayoutParams param = imageViewStockLow.getLayoutParams();
								param.height = layoutContent.getHeight();
								imageViewStockLow.setLayoutParams(param);
							}
						});
					}
					
				}//end if
				else if ((mode == QuickDishItemAdapterV3.Mode.ITEM_PRICE_GROUPING) && ((QuickDishItemDataSourceV3.Container) dish).getContent4() instanceof GroupItemPriceMerge){
					
					((QuickDishItemDataSourceV3.Container) dish).getContent4();
					// A grouping tile needs a GroupItemPriceMerge in content4. It also casts
					// content3 to CategoryPriceDish and content1 to PriceDish, so entries of other
					// types there end in the catch block.
					row.setVisibility(View.VISIBLE);
					layoutCategory.setVisibility(View.GONE);
					layoutDish.setVisibility(View.VISIBLE);
					
					
					// Sized the same way as the plain dish tile. Width -1 keeps the inflated
					// params, and non-zero display types get a square tile.
					if (quickOrderDataSource.pictureGridWidth != -1){					    
						
						LayoutParams param = layoutDish.getLayoutParams();
						param.width = quickOrderDataSource.pictureGridWidth;
						
						if (quickOrderDataSource.displayType != 0){							
							param.height = quickOrderDataSource.pictureGridWidth;	
						}						
						
						layoutDish.setLayoutParams(param);					
					}
					
					
					CategoryPriceDish categoryPriceDish =  (CategoryPriceDish) content3;
					PriceDish priceDish = (PriceDish) content1;
					
					manager.getUI().displayDishBasic(priceDish.getDish(), row, false, 0, false);	
					
					//can view stock lower
					final ImageView imageViewStockLow = (ImageView) row.findViewById(R.id.imageViewStockLow);
									
					TextView textShowPiceName = (TextView) row.findViewById(R.id.textShowPiceName);
					TextView textShowPiceValue = (TextView) row.findViewById(R.id.textShowPiceValue);
					
					textShowPiceName.setVisibility(View.VISIBLE);
					// INVISIBLE rather than GONE keeps the value label's space, so grouped tiles
					// line up with priced tiles.
					textShowPiceValue.setVisibility(View.INVISIBLE);
					
					
					
					// Counts the category's prices whose dish name equals this dish's name. For
					// example, a category with three prices, two of them for this dish, gives "2
					// Options".
					int countCatFilter = 0;
					
					for (int j = 0; j < categoryPriceDish.getPrices().size(); j++)
					{
						PriceDish pdd = categoryPriceDish.getPrices().get(j);
						
						//Get ra ten cua Other Price nay:
						
						DishManager.getInstance().pricesName.getPrintableName(pdd.getIndicatedPrice().getNameId());
						
						// compareTo returning 0 means an exact, case-sensitive name match.
						if (pdd.getDish().getName().compareTo(priceDish.getDish().getName()) == 0)
							countCatFilter++;
						
					}//end for
					
					textShowPiceName.setText(String.valueOf(countCatFilter) + " Options");
					
					final TextView textDes = (TextView) row.findViewById(R.id.editTextNameOfDish);
					
					if (priceDish.getDish().isStockAlert()){
						imageViewStockLow.setVisibility(View.VISIBLE);
					}
					else{
						imageViewStockLow.setVisibility(View.GONE);
					}
				
					int colorId = (Integer) ((QuickDishItemDataSourceV3.Container) dish).getContent2();
					
					final View layoutContent= row.findViewById(R.id.layoutContent);
					
					// Same tint rules as the plain dish tile: none for types 2 and 3, text view
					// for type 1, content layout for type 0.
					if (quickOrderDataSource.displayType != 3 && quickOrderDataSource.displayType != 2){	
						if (quickOrderDataSource.displayType != 0){
							if (priceDish != null && priceDish.getDish() != null && priceDish.getDish().getItemColor() > 0)
								textDes.setBackgroundResource(getItemColorResource(priceDish.getDish().getItemColor()));
							else
								textDes.setBackgroundResource(getColorResource(colorId));					
						}
						else{
							if (layoutContent != null){
								if (priceDish != null && priceDish.getDish() != null && priceDish.getDish().getItemColor() > 0)
									layoutContent.setBackgroundResource(getItemColorResource(priceDish.getDish().getItemColor()));
								else
									layoutContent.setBackgroundResource(getColorResource(colorId));											
							}
						}
					}					
					
					// Bundles the price dish with the master category list, the selected master
					// index, the colour level and the category.
					GroupPriceItems item = new  GroupPriceItems(priceDish, quickOrderDataSource.listCategoryMaster, quickOrderDataSource.selectedMasterCategory, colorId, categoryPriceDish);
					
					Log.d("==price dish name", item.getPriceDish().getDish().getName());
					
					
					//Set dish name display with different color
					TextView tvNameDish = (TextView) row.findViewById(R.id.editTextNameOfDish);
					SpecialTagUI.DrawTagUI(context, tvNameDish, priceDish.getDish());
					
					// Grouping tiles carry the GroupPriceItems bundle as the tag instead of the
					// bare PriceDish.
					row.setTag(item);
					
					if (layoutContent != null){
						layoutContent.post(new Runnable() {						
							@Override
							public void run() {
								LayoutParams param = imageViewStockLow.getLayoutParams();
								param.height = layoutContent.getHeight();
								imageViewStockLow.setLayoutParams(param);
							}
						});
					}					
					
				}//end if
				else
				{			
					// Action shortcut tiles need one of the listed modes and a String label in
					// content1.
					if ((mode == QuickDishItemAdapterV3.Mode.CHECKOUT_ORDER || mode == QuickDishItemAdapterV3.Mode.BACK
							|| mode == QuickDishItemAdapterV3.Mode.SAVE_ORDER || mode == QuickDishItemAdapterV3.Mode.TAKEAWAY
							|| mode == QuickDishItemAdapterV3.Mode.FILTER || mode == QuickDishItemAdapterV3.Mode.SEARCH
							|| mode == QuickDishItemAdapterV3.Mode.BARCODE
							|| mode == QuickDishItemAdapterV3.Mode.DISCOUNT1
							|| mode == QuickDishItemAdapterV3.Mode.DISCOUNT2
							|| mode == QuickDishItemAdapterV3.Mode.TABLE_VIEW
							|| mode == QuickDishItemAdapterV3.Mode.PENDING_LIST
							|| mode == QuickDishItemAdapterV3.Mode.PAYMENT
							|| mode == QuickDishItemAdapterV3.Mode.PAID_LIST
							|| mode == QuickDishItemAdapterV3.Mode.GRID_ICON_ACTION
							|| mode == QuickDishItemAdapterV3.Mode.MEMBERSHIP							
							)
							&& content1 instanceof String)
					{
											
						// The icon layout and ll_icon are looked up only in this branch and the
						// category-master branch, and each is assumed present in the inflated
						// layout.
						RelativeLayout layoutIcon = (RelativeLayout) row.findViewById(R.id.layoutgridIcon);
						LinearLayout llIcon = (LinearLayout) row.findViewById(R.id.ll_icon);
										
						// Position 0 shows only the icon tile in the shortcut colour. Later
						// positions show the label as a category-style tile.
						if (position == 0){
							layoutIcon.setVisibility(View.VISIBLE);
							
							llIcon.setBackgroundResource(getColorResource(Mode.LEVEL_1_SHORTCUT));
							
							layoutDish.setVisibility(View.GONE);
							layoutCategory.setVisibility(View.GONE);	
							
							row.setTag(dish);
						}
						else{
							// The selected group strip is forced to the SELECTED colour (black)
							// and the content to the shortcut colour. Shortcuts have no selection
							// state of their own.
							layoutIcon.setVisibility(View.GONE);
							layoutDish.setVisibility(View.GONE);
							layoutCategory.setVisibility(View.VISIBLE);
							
							// Only the width is set here. Shortcut and category tiles keep their
							// inflated height whatever the displayType.
							if (quickOrderDataSource.pictureGridWidth != -1){									
								LayoutParams param = layoutCategory.getLayoutParams();
								param.width = quickOrderDataSource.pictureGridWidth;
									
								layoutCategory.setLayoutParams(param);					
							}
							
							TextView textCategory = (TextView) row.findViewById(R.id.textViewCategory);
							View layoutContent = row.findViewById(R.id.layoutCatContent);
							View layoutGroup = row.findViewById(R.id.layoutGroupCode);
							layoutGroup.setBackgroundResource(getColorResource(Mode.SELECTED));
							textCategory.setText((String)content1);
							
							
							layoutContent.setBackgroundResource(getColorResource(Mode.LEVEL_1_SHORTCUT));
									
							row.setTag(dish);
							
							// The first text tile at position 1 sets the horizontal list's height
							// to its own measured height, through getHeight.
							if (position == 1){
								getHeight(layoutCategory);
							}
						}
					}//end if
					else if ((mode == QuickDishItemAdapterV3.Mode.CATEGORY_MASTER 
							|| mode == QuickDishItemAdapterV3.Mode.SECOND_ROW_CATEGORY)
						&& content1 instanceof String)
					{
						
						
						
						// Starts as SELECTED, so a selected tile keeps a black content area. Only
						// unselected tiles replace it with their own colour below.
						int colorId = Mode.SELECTED;
						
						// The measurement is requested before the tile's visibility is set further
						// down. getHeight reads it later in a posted runnable, so the measurement
						// reflects this binding.
						if (position == 1){
							getHeight(layoutCategory);
						}
						
						RelativeLayout layoutIcon = (RelativeLayout) row.findViewById(R.id.layoutgridIcon);
						LinearLayout llIcon = (LinearLayout) row.findViewById(R.id.ll_icon);
						
						
						// Position 0 is the icon tile. Its colour tells the master row
						// (LEVEL_1_CATEGORY) from the second row (LEVEL_2).
						if (position == 0){
							layoutIcon.setVisibility(View.VISIBLE);
							
							if (mode == Mode.CATEGORY_MASTER){
								llIcon.setBackgroundResource(getColorResource(Mode.LEVEL_1_CATEGORY));
							}
							else{
								llIcon.setBackgroundResource(getColorResource(Mode.LEVEL_2));
							}
							
							layoutDish.setVisibility(View.GONE);
							layoutCategory.setVisibility(View.GONE);	
							
							row.setTag(dish);
						}
						else{
							layoutIcon.setVisibility(View.GONE);
							layoutDish.setVisibility(View.GONE);
							layoutCategory.setVisibility(View.VISIBLE);
							
							// content2 holds the category's index here, not a colour. It is
							// compared with the data source's current selections.
							int categoryIndex = (Integer) ((QuickDishItemDataSourceV3.Container) dish).getContent2();
							
							if (quickOrderDataSource.pictureGridWidth != -1){									
								LayoutParams param = layoutCategory.getLayoutParams();
								param.width = quickOrderDataSource.pictureGridWidth;
									
								layoutCategory.setLayoutParams(param);					
							}
							
							TextView textCategory = (TextView) row.findViewById(R.id.textViewCategory);
							View layoutContent = row.findViewById(R.id.layoutCatContent);
							View layoutGroup = row.findViewById(R.id.layoutGroupCode);
							
							// In the second row, a selected tile gets a LEVEL_2 strip over a black
							// content area. An unselected tile is the reverse: a black strip with
							// LEVEL_2 content.
							if (mode == QuickDishItemAdapterV3.Mode.SECOND_ROW_CATEGORY){												
								if (categoryIndex == quickOrderDataSource.getCategorySecond()){
									layoutGroup.setBackgroundResource(getColorResource(Mode.LEVEL_2));
								}
								else{
									layoutGroup.setBackgroundResource(getColorResource(Mode.SELECTED));
									colorId = Mode.LEVEL_2;
								}
							}
							else{
								// Master categories default to LEVEL_1_CATEGORY when the index
								// lies past the list. An in-range category with item colour 0 uses
								// LEVEL_1_GROUP instead.
								int groupColor = Mode.LEVEL_1_CATEGORY;
								if (categoryIndex < quickOrderDataSource.listCategoryMaster.size()){									
									groupColor = quickOrderDataSource.listCategoryMaster.get(categoryIndex).getItemColor();
									if (groupColor == 0){
										groupColor = Mode.LEVEL_1_GROUP;
									}
								}
								
								// For example, a selected category with item colour 3 gets a blue
								// strip through getItemColorResource and a black content area.
								// Unselected, it gets a black strip and blue content.
								if (categoryIndex == quickOrderDataSource.selectedMasterCategory){
									if (groupColor > 0){
										layoutGroup.setBackgroundResource(getItemColorResource(groupColor));
									}
									else{
										layoutGroup.setBackgroundResource(getColorResource(groupColor));
									}										
								}
								else{
									layoutGroup.setBackgroundResource(getColorResource(Mode.SELECTED));
									colorId = groupColor;
								}
							}
							
							// Positive colours are item-colour numbers and negative ones are level
							// keys, so each goes to its matching helper.
							if (colorId > 0){
								layoutContent.setBackgroundResource(getItemColorResource(colorId));
							}
							else{
								layoutContent.setBackgroundResource(getColorResource(colorId));
							}
							
							textCategory.setText((String)content1);
							
							row.setTag(dish);
						}
					}//end if		
					else if ((mode == QuickDishItemAdapterV3.Mode.CATEGORY
							|| mode == QuickDishItemAdapterV3.Mode.ITEM_CATEGORY)
						&& content1 instanceof String)
					{
						// Plain category tiles take their colour level from content2 and are sized
						// like dish tiles: square when displayType is not 0.
						layoutDish.setVisibility(View.GONE);
						layoutCategory.setVisibility(View.VISIBLE);
						
						int colorId = (Integer) ((QuickDishItemDataSourceV3.Container) dish).getContent2();
						
						if (quickOrderDataSource.pictureGridWidth != -1){									
							LayoutParams param = layoutCategory.getLayoutParams();
							param.width = quickOrderDataSource.pictureGridWidth;
							
							if (quickOrderDataSource.displayType != 0){
								param.height = quickOrderDataSource.pictureGridWidth;						
							}
							
							layoutCategory.setLayoutParams(param);					
						}
						
						TextView textCategory = (TextView) row.findViewById(R.id.textViewCategory);
						// The colour always goes through getColorResource, so content2 here is
						// read as a level, not as an item-colour number.
						row.findViewById(R.id.layoutCatContent).setBackgroundResource(getColorResource(colorId));
						textCategory.setText((String)content1);
						
						row.setTag(dish);
					}//end if
					else if (mode == QuickDishItemAdapterV3.Mode.FIRST_ROW_EMPTY)
					{
						// The first-row filler keeps the dish layout's width but is INVISIBLE. It
						// holds its grid slot without showing anything.
						row.setVisibility(View.INVISIBLE);
						layoutCategory.setVisibility(View.GONE);
						layoutDish.setVisibility(View.VISIBLE);
						if (quickOrderDataSource.pictureGridWidth != -1){									
							LayoutParams param = layoutDish.getLayoutParams();
							param.width = quickOrderDataSource.pictureGridWidth;
							layoutDish.setLayoutParams(param);					
						}
						
						row.setTag(null);
					}
					else
					{
						
						// Any other mode, or a mode whose content types did not match, becomes an
						// invisible placeholder sized like a dish tile.
						row.setVisibility(View.INVISIBLE);
						layoutCategory.setVisibility(View.GONE);
						layoutDish.setVisibility(View.VISIBLE);
						
						if (quickOrderDataSource.pictureGridWidth != -1){									
							LayoutParams param = layoutDish.getLayoutParams();
							param.width = quickOrderDataSource.pictureGridWidth;
								
							if (quickOrderDataSource.displayType != 0){
								param.height = quickOrderDataSource.pictureGridWidth;						
							}						
							
							layoutDish.setLayoutParams(param);					
						}
						
						// A null tag marks the placeholder as carrying no object.
						row.setTag(null);
					}
				}//end if
			}//end if
		}//end try
		catch (Exception e)
		{
			// Only the exception's class and message are logged. The partly bound row is still
			// returned below.
			Log.e(TAG, "Has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
		}//end catch

		// Returns the inflated or recycled view, whether or not an entry was bound to it.
		return row;
	}
	
	

	
	/**
	 * Despite its name this returns nothing. It posts a task that copies the tile's measured
	 * height onto horizontalListview's layout params once the tile has been measured.
	 */
	public void getHeight(final RelativeLayout dish)
	{
		
		dish.post(new Runnable()
		{
			@Override
			public void run()
			{
			
				// Read inside the posted runnable because the tile has normally been measured by
				// then. Read during getView, a fresh view reports 0.
				int height = dish.getMeasuredHeight();
				
				// With no horizontal list view, the measured height is read and dropped.
				if (horizontalListview != null)
				{
					LayoutParams param = horizontalListview.getLayoutParams();
					param.height = height;
					horizontalListview.setLayoutParams(param);
				}
				
				
			}
		});
	}

	/**
	 * Each search helper passes straight through to the data source and returns its list
	 * unchanged.
	 */
	public List<PriceDish> search(int parentId, int categoryId)
	{
		return quickOrderDataSource.search(parentId, categoryId);
	}//end def
	
	public List<PriceDish> searchKeyword(String keyWord)
	{
		return quickOrderDataSource.searchKeyword(keyWord);
	}//end def
	
	public List<PriceDish> searchBarcode(String barcode)
	{
		return quickOrderDataSource.searchBarcode(barcode);
	}//end def
	
	public void setCategory(int category)
	{		
		// Changing the master category also resets the second-row selection to index 0, so the old
		// second-level choice is not carried over to the new master category.
		quickOrderDataSource.selectedMasterCategory = category;
		
		//Reset lai second
		quickOrderDataSource.selectedCategorySecond = 0;
	}//end def

	/**
	 * Sets only the second-row index. The master selection is left as it is.
	 */
	public void setCategorySecond(int categorySecond){
		quickOrderDataSource.selectedCategorySecond = categorySecond;		
	}
	
}//end class def
