/*
 * Builds a checkable list of the dishes and prices that can go into a set meal, grouped under
 * category header rows, and records the picks in a static map of UsageDish entries keyed by
 * category, dish, price name and price. The constructor seeds that map from the caller's existing
 * picks, then walks the manager's category groups to fill two index-aligned lists: the row objects
 * and, for each row, the CategoryDish it sits under. searchCategory filters both lists in step,
 * and getView binds header rows through CategoryDish and dish rows through a new UsageObject. Each
 * UsageObject's checkbox creates, changes or removes map entries, and getDishUsage returns the
 * map's current contents.
 */
package com.peldetia.android.cafe.v1.adapter.checkout;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.CategoryGroup;
import com.welnetia.sdk.data.CategorySetInfo;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.UsageDish;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PromotionItemAdapter extends BaseAdapter {
	
	
	
	Context context;
	DishManager manager;
	
	/**
	 * lObj holds every row in display order, each CategoryDish header followed by its
	 * DishPriceUsage rows; lCat holds, at the same index, the header that row belongs to, with a
	 * header's own entry pointing to itself.
	 */
	List<Object> lObj;
	List<CategoryDish> lCat;
	/**
	 * Filtered copies of lCat and lObj, rebuilt by searchCategory and kept index-aligned; getView
	 * and the checkbox handler read them by position.
	 */
	List<CategoryDish> lSearchCat;
	List<Object> lSearchObj;
	int setType;
	boolean categorySelection = true;
	static final long INCLUSIVE_CAT_ID = 0;
	

	public PromotionItemAdapter(Context context, DishManager manager, List<UsageDish> listChkDish, long setDishId, int setType){
		this.context = context;
		this.manager = manager;
		
		this.setType = setType;
		
		lObj  = new ArrayList<Object>();
		lCat  = new ArrayList<CategoryDish>();
		
		// mapUsage is static, so clearing it here drops the picks recorded by any earlier adapter
		// instance.
		mapUsage.clear();
		if(listChkDish != null){
			// A pick linked to several categories is stored once per category under different
			// keys, all pointing to the same UsageDish; a pick without categories is stored under
			// category id 0. Picks whose dish the manager cannot resolve are only logged.
			for(UsageDish usage : listChkDish){
				if(manager.getDish(usage.getDishId()) != null){
					List<CategorySetInfo> listCat = usage.listCategory();
					if(listCat != null && !listCat.isEmpty()){
						for(int iCat = 0; iCat < listCat.size(); iCat++){
							CategorySetInfo cat = listCat.get(iCat);
							long catId = 0;
							// A null category entry falls back to id 0.
							if(cat != null)
								catId = cat.getId();
						    String key = getKey(catId, usage.getDishId(), usage.getOriginalPrice(), usage.getPriceNameId());
							mapUsage.put(key, usage);
						}
					}else{
						String key = getKey(0, usage.getDishId(), usage.getOriginalPrice(), usage.getPriceNameId());
						mapUsage.put(key, usage);
					}
				}else{
					DishManager.eventWarning("SetMealManager", "The item "+ usage.getDishId()+" is NOT Found in set item "+ setDishId);
				}        
			} 
		}
		
		
		if(lObj.size() > 0){
			lObj.add(0, null);
			lCat.add(0, null);
		}
		
		// A header is created lazily on the first accepted price, so a group whose prices are all
		// filtered out gets no header row.
		List<CategoryGroup> lCats = manager.listCategory();
		for(int iCat = 0; iCat < lCats.size(); iCat++){
			CategoryGroup catItem = lCats.get(iCat);
			if(catItem.getCount() > 0){
				CategoryDish cat = null;
				for(long dishId : catItem.getDishes()){
					Dish dish = manager.getDish(dishId);
					if(dish != null){
						// The set dish is never offered as one of its own items, and dish ids the
						// manager cannot resolve are skipped.
						if(dish.getId() == setDishId){
							continue;
						}
					}else{
						continue;
					}
					for(Price price : dish.getListPrices()){
						if(price != null){
							if(catItem.getCategory().isValidPriceId(price)){
								List<Usage> usages = price.getUsages(2,false);
								// skip prices whose first usage is of type 1
								if(usages != null && !usages.isEmpty() && usages.get(0).getType() == Usage.TYPE_DISH){
									continue;
								}
								
								// The row's map key is built from catItem.getId(), so it finds a
								// seeded pick only when that id equals the CategorySetInfo id the
								// pick was stored under.
								DishPriceUsage item = new DishPriceUsage(dish,price,catItem.getId());
								if(cat == null){
									cat = new CategoryDish(catItem.getCategory());
									lObj.add(cat);
									lCat.add(cat);
								}
								// Each dish row is paired in lCat with its header, so filtering
								// out a header also filters out its dishes.
								lObj.add(item);
								lCat.add(cat);
								cat.lDish.add(item);
							}
						}
					}
				}
			}
		}
		
		// Fills the filtered lists with every row before the first getView.
		searchCategory(null);
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	static HashMap<String,UsageDish> mapUsage = new HashMap<String,UsageDish>();
	/**
	 * The same UsageDish can appear more than once in the result when it is stored under several
	 * category keys.
	 */
	public List<UsageDish> getDishUsage(){
		return new ArrayList<UsageDish>(mapUsage.values());
	}
	
	/**
	 * Rebuilds the filtered lists in place; the caller must call notifyDataSetChanged to show the
	 * result. A row is kept when its header's name contains the trimmed, lower-cased key, and a
	 * null or empty key keeps every row. For example, the key " Drinks " becomes "drinks" and
	 * keeps a header named "Hot Drinks" together with all its dish rows.
	 */
	public void searchCategory(String key){
		if(lSearchObj == null){
			lSearchCat = new ArrayList<CategoryDish>();
			lSearchObj = new ArrayList<Object>();
		}else{
			lSearchCat.clear();
			lSearchObj.clear();
		}
		
		if(!TextUtils.isEmpty(key)){
			key = key.trim().toLowerCase();
		}
		
		for(int i = 0; i < lCat.size(); i++){
			CategoryDish cat = lCat.get(i);
			if(cat != null){
				if(cat.search(key)){
					lSearchCat.add(cat);
					lSearchObj.add(lObj.get(i));
				}
			}else{
				lSearchCat.add(cat);
				lSearchObj.add(lObj.get(i));
			}
		}
		
	}
	
	public void setCategorySelection(boolean selection){
		this.categorySelection = selection;
	}
	
	@Override
	public int getCount() {
		if(lSearchObj == null) return 0;
		return lSearchObj.size();
	}

	@Override
	public Object getItem(int position) {
		return lSearchObj.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promotion_dish, null);
		}
		// The tag is cleared because a recycled view may still carry the UsageObject or
		// CategoryDish of its previous row; the bind below sets a new one.
		convertView.setTag(null);
		
		Object obj = getItem(position);
		if(convertView != null){
			View dishView = convertView.findViewById(R.id.layoutDish);
			View catView  = convertView.findViewById(R.id.layoutCategory);
			
			if(obj != null){
				if(obj instanceof DishPriceUsage){
					dishView.setVisibility(View.VISIBLE);
					catView.setVisibility(View.GONE);
					// A fresh UsageObject is made on every bind, so its checkbox listener always
					// uses the current position.
					new UsageObject(convertView,(DishPriceUsage)obj,position);
				}else if(obj instanceof CategoryDish){
					dishView.setVisibility(View.GONE);
					catView.setVisibility(View.VISIBLE);
					CategoryDish cat = (CategoryDish) obj;
					cat.initialView(convertView);
				}
				
			}else{
				dishView.setVisibility(View.GONE);
				catView.setVisibility(View.GONE);
			}
			
		}
		return convertView;
	}
	
	/**
	 * Header row for one category that also holds its item limits. The display treats maxItems -1
	 * as disabled, 0 as unlimited and a positive value as a maximum, while -2 is the value before
	 * any update; minItems 0 means no minimum is shown.
	 */
	class CategoryDish{
		Category category;
		int maxItems = -2;
		int minItems = 0;
		String name  = null;
		String nameLower  = null;
		int sort;
		List<DishPriceUsage> lDish;
		TextView tvQty,tvTips,tvMinQty, tvMinTips;
		ImageView ivMinus, ivAdd, ivMinMinus, ivMinAdd;
		
		CategoryDish(Category category){
			this.category = category;
			lDish = new ArrayList<DishPriceUsage>();
		}
		
		/**
		 * Case-insensitive substring match on the category name, resolved from
		 * manager.categoryName on first use and cached; an unresolved name falls back to a fixed
		 * placeholder so the lookup is not repeated. The key must already be trimmed and
		 * lower-cased, as searchCategory does.
		 */
		boolean search(String key){
			if(TextUtils.isEmpty(key)) return true;
			
			if(TextUtils.isEmpty(nameLower)){
				if(TextUtils.isEmpty(name)){
					if(manager.categoryName.findName(this.category.getId()) != null){
						name = manager.categoryName.findName(this.category.getId()).getName();
					}	
					
					if(TextUtils.isEmpty(name)){
						name = "not found";
					}
				}
				
				nameLower = name.toLowerCase();
			}
			
			if(TextUtils.isEmpty(nameLower)) return true;
			
			return nameLower.contains(key);
		}
		
		void update(){
			// Refreshes the display without changing limits; with op and qty both 0 it never calls
			// notifyDataSetChanged.
			updateQty(0,0);
		}
		
		/**
		 * op moves minItems (1 up, -1 down, 0 unchanged) and qty moves maxItems.
		 */
		void updateQty(int op, int qty){
			boolean bUpdate = false;
			boolean findCat = false;
			long catId = category.getId();
			for(DishPriceUsage usage : lDish){
				UsageDish chkPay = usage.getUsage();
				if(chkPay != null){
					if(chkPay.getCategory(catId) != null){
						findCat = true;
						break;
					}
				}
			}
			
			if(op == 0){

			}else if(op == 1){
				if(maxItems != -1){
					if((minItems < maxItems) || maxItems <= 0){
						minItems += 1;
					}
				}
			}else if(op == -1){
				if(minItems > 0){
					minItems -= 1;
				}
			}
			
			// findCat is true when any dish here already has a pick linked to this category id, so
			// qty adjusts an existing limit; otherwise qty turns the category on or off.
			if(findCat){
				// A category at -1 or -2 is reset to unlimited instead of shifted. For example,
				// maxItems 2 with qty -1 becomes 1 and every linked pick gets the new limits,
				// while maxItems 0 with qty -1 becomes -1, skips that update and reaches the block
				// below.
				if(this.maxItems < 0){
					this.maxItems = 0;
				}else{
					maxItems += qty;
				}
				
				if(this.maxItems >= 0){
					for(DishPriceUsage usage : lDish){
						UsageDish chkPay = usage.getUsage();
						if(chkPay != null){
							updateUsage(chkPay, false);
						}
					}
					bUpdate = true;
				}
				
				// Stepping below 0 disables the category: it is pinned at -1 and the map entries
				// of all its dishes are removed.
				if(this.maxItems < 0 && qty == -1){
					this.maxItems = -1;
					
					for(DishPriceUsage usage : lDish){
						UsageDish chkPay = usage.getUsage();
						if(chkPay != null){
							usage.removeUsage();
						}
					}
					bUpdate = true;
				}
				
				
				
			}else{
				// With no linked picks, qty 1 enables the category as unlimited and gives each
				// dish without a pick a new 0.5-quantity entry linked to this category; any other
				// qty leaves it at -1.
				if(qty == 1){
					this.maxItems = 0;
					for(DishPriceUsage usage : lDish){
						UsageDish chkPay = usage.getUsage();
						if(chkPay == null){
							usage.createUsage(0.5);
							updateUsage(usage.getUsage(), true);
						}
					}
					
					bUpdate = true;
				}else{
					this.maxItems = -1;
				}
			}
			
			// Keeps the minimum within a positive maximum, e.g. min 4 against max 3 becomes 3; an
			// unlimited maximum of 0 does not clamp it.
			if(maxItems > 0){
				if(minItems > maxItems){
					minItems = maxItems;
				}
			}
			
			if(minItems > 0 && maxItems >= 0){
				tvMinQty.setBackgroundColor(context.getResources().getColor(R.color.orange_v2));
				tvMinTips.setText(R.string.set_meal_category_hint_min);
				tvMinQty.setText(Integer.toString(minItems));
				tvMinQty.setEnabled(true);
				ivMinMinus.setEnabled(true);
			}else{
				tvMinQty.setBackgroundColor(context.getResources().getColor(R.color.black_v2));
				tvMinTips.setText(R.string.set_meal_category_min_hint_disable);
				tvMinQty.setText("--");
				ivMinMinus.setEnabled(false);
				ivMinAdd.setEnabled(false);
			}
			
			// The minimum cannot be raised once it reaches a positive maximum or while the
			// category is disabled.
			if((minItems >= maxItems && maxItems > 0) || maxItems == -1){
				ivMinAdd.setEnabled(false);
			}else{
				ivMinAdd.setEnabled(true);
			}
			
			
			if(maxItems == 0){
				tvQty.setBackgroundColor(context.getResources().getColor(R.color.orange_v2));
				tvTips.setText(R.string.set_meal_category_hint_unlimited);
				tvQty.setText("--");
				tvQty.setEnabled(true);
				ivMinus.setEnabled(true);
				ivAdd.setEnabled(true);
			}else if(maxItems == -1){
				tvQty.setBackgroundColor(context.getResources().getColor(R.color.black_v2));
				tvTips.setText(R.string.set_meal_category_hint_disable);
				tvQty.setText("..");
				tvQty.setEnabled(false);
				ivMinus.setEnabled(false);
			}else{
				tvQty.setBackgroundColor(context.getResources().getColor(R.color.orange_v2));
				tvTips.setText(R.string.set_meal_category_hint_max);
				tvQty.setText(Integer.toString(maxItems));
				tvQty.setEnabled(true);
				ivMinus.setEnabled(true);
				ivAdd.setEnabled(true);
			}
			
			// The maximum cannot be lowered below an equal minimum.
			if(maxItems > 0 && maxItems == minItems){
				ivMinus.setEnabled(false);
			}
			
			
			
			// Redraws only when limits changed through a non-zero op or qty.
			if(bUpdate){
				if(qty != 0 || op != 0){
					notifyDataSetChanged();
				}
			}
		}
		
		/**
		 * Resolves name and sort from manager.categoryName only when no name is cached yet,
		 * falling back to a fixed label, and tags the view with this header.
		 */
		void initialView(View view){
			TextView tvCat = (TextView) view.findViewById(R.id.textViewCategory);
			
			if(TextUtils.isEmpty(name)){
				Name catNameObj = manager.categoryName.findName(this.category.getId());
				if(catNameObj != null) {
					name = catNameObj.getName();
					sort = catNameObj.getOrder();
				}
				
				if(TextUtils.isEmpty(name)){
					name = "category";
				}
				
			}
			
			tvCat.setText(name);
			
			view.setTag(this);
		}
		
		/**
		 * Links the pick to this category with the current name, sort and limits only while the
		 * category is enabled and the pick's quantity lies strictly between 0 and 1; any other
		 * pick, such as one of quantity 1 or more, is unlinked. An existing link is updated, or
		 * added when updateCategory reports none.
		 */
		void updateUsage(UsageDish chkPay, boolean bNew){
			if(chkPay != null){
				if(this.maxItems >= 0 && chkPay.getQty() > 0 && chkPay.getQty() < 1){
					if(bNew){
						chkPay.addCategory(category.getId(), name, sort, minItems, maxItems);
					}else{
						if(!chkPay.updateCategory(category.getId(), name, sort, minItems, maxItems)){
							chkPay.addCategory(category.getId(), name, sort, minItems, maxItems);
						}
					}	
				}else{
					chkPay.removeCategory(category.getId());
				}
			}
		}
	}
	
	/**
	 * Map key shared by every lookup, with the price written last: getKey(3, 15, 2.5, 7) gives
	 * "3,15,7,2.5". Because the price is written with Double.toString, two keys match only when
	 * both doubles print identically.
	 */
	static String getKey(long catId, long dishId, double price, long priceId){
		return Long.toString(catId) + "," + Long.toString(dishId) + "," + Long.toString(priceId) + "," + Double.toString(price);
	}
	
	/**
	 * One selectable dish at one price inside one category group; its map key comes from catId,
	 * the dish id, the price value and nameId.
	 */
	class DishPriceUsage{
		Dish dish;
		Price price;
		long catId;
		String name = null;
		long nameId = 0;

		DishPriceUsage(Dish dish, Price price, long catId){
			this.dish = dish;
			this.price = price;
			// nameId stays 0 unless the price has a positive name id, and a missing printable name
			// becomes an empty string so the row hides its subtitle.
			if(price != null && price.getNameId() > 0){
				this.nameId = price.getNameId();
				this.name = manager.pricesName.getPrintableName(price.getNameId());
			}
			if(TextUtils.isEmpty(this.name)){
				this.name = "";
			}
			this.catId = catId;
		}
		
		
		
		UsageDish getUsage(){
			return mapUsage.get(getKey(this.catId, dish.getId(), price.getValue(), nameId));
		}
		
		void removeUsage(){
			mapUsage.remove(getKey(this.catId, dish.getId(), price.getValue(), nameId));
		}
		
		String getPriceName(){
			return this.name;
		}

		/**
		 * Stores a new UsageDish for this row, replacing any entry under the same key; the price
		 * value, name id and usage list are set on it with the adapter's setType.
		 */
		UsageDish createUsage(double qty){
			UsageDish chkDish = new UsageDish(dish.getId(),qty,null);
			chkDish.setPrice(setType, price.getValue(), price.getNameId() ,price.getUsages(2,false));
			mapUsage.put(getKey(this.catId, dish.getId(), price.getValue(), nameId), chkDish);
			return chkDish;
		}
	}
	
	/**
	 * Binds one recycled dish row to a DishPriceUsage: fills title, price-name subtitle, thumbnail
	 * and formatted price, then keeps the checkbox in step with the row's map entry.
	 */
	class UsageObject{
		View lDish;
		CheckBox checkBox;
		TextView tvTitle;
		TextView tvSub;
		TextView tvPriceName;
		ImageView ivDish;
		int position ;
		
		DishPriceUsage obj;
		
		UsageObject(View v, DishPriceUsage obj, int position){
			v.setTag(this);
			this.position = position;
			lDish = v.findViewById(R.id.layoutDish);
			checkBox = (CheckBox) v.findViewById(R.id.buttonChecked);
			tvTitle =  (TextView) v.findViewById(R.id.textViewTitle);
			tvSub   =  (TextView) v.findViewById(R.id.textViewSub);
			tvPriceName = (TextView) v.findViewById(R.id.textViewPriceName);
			ivDish =  (ImageView) v.findViewById(R.id.imageViewDish);
			
			this.obj = obj;		
			
			initial();
			update();
		}
		
		void initial(){
			tvTitle.setText(obj.dish.getName());
			if(TextUtils.isEmpty(obj.getPriceName())) {
				tvSub.setVisibility(View.GONE);
			}else{
				tvSub.setText(obj.getPriceName());
				tvSub.setVisibility(View.VISIBLE);
			}
			
			
			// A missing thumbnail, or any exception while loading it, shows the empty-dish image.
			if(ivDish != null){
				try{
					Bitmap bitmap = manager.getImageThumb(obj.dish.getPicture(0),true);
					if(bitmap != null){
						ivDish.setImageBitmap(bitmap);
					}else{
						ivDish.setImageResource(R.drawable.empty_dish);
					}		
				}catch(Exception e){
					ivDish.setImageResource(R.drawable.empty_dish);
				}
			}
			
			if(tvPriceName != null){
				try
				{
					tvPriceName.setText(" ("+manager.formatPrice(obj.price.getValue(),false)+")");
					tvPriceName.setVisibility(View.VISIBLE);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Runs after the click has toggled the box, so isChecked is the new state.
					// searchCat is this row's header in the filtered list, or null. The code
					// treats a quantity below 1 as a category choice and 1 or more as a fixed
					// count.
					if(checkBox.isChecked()){
						UsageDish chkPay = obj.getUsage();
						CategoryDish searchCat = lSearchCat.get(position);
						// A first pick is either a fixed quantity of 1 on a row without a header,
						// or 0.5 linked to the header with its current limits.
						if(chkPay == null){
							if(searchCat == null){
								chkPay = obj.createUsage(1);
							}else{
								chkPay = obj.createUsage(0.5);
								chkPay.addCategory(searchCat.category.getId(), searchCat.name, searchCat.sort, searchCat.minItems, searchCat.maxItems);
							}
						}else{
							
							// A fractional pick not yet linked to this header joins it; one
							// already linked becomes a fixed quantity of 1.
							if(chkPay.getQty() < 1 && searchCat != null){
								if(chkPay.getCategory(searchCat.category.getId()) == null){
									chkPay.addCategory(searchCat.category.getId(), searchCat.name, searchCat.sort, searchCat.minItems, searchCat.maxItems);
								}else{
									if(searchCat != null){
										chkPay.removeCategory(searchCat.category.getId());
									}
									if(chkPay.getQty() < 1){
										chkPay.setValue(1);
									}else{
										chkPay.setValue(chkPay.getQty() + 1);
									}
								}
							}else{
								// A fixed pick, or one on a row without a header, is unlinked from
								// this header and gains one, e.g. 2 becomes 3; a fractional pick
								// becomes 1.
								if(searchCat != null){
									chkPay.removeCategory(searchCat.category.getId());
								}
								if(chkPay.getQty() < 1){
									chkPay.setValue(1);
								}else{
									chkPay.setValue(chkPay.getQty() + 1);
								}
							}
							
						}
						
						// The redraw runs update() on the rebuilt row, which sets the checkbox to
						// match the map.
						notifyDataSetChanged();
					}else{
						UsageDish chkPay = obj.getUsage();
						if(chkPay != null){
							CategoryDish searchCat = lSearchCat.get(position);
							// A fractional pick is removed entirely. A pick of 1 is removed on a
							// row without a header, otherwise it drops back to 0.5 linked to the
							// header. A larger pick loses one and shows checked again after the
							// redraw, e.g. 3 becomes 2.
							if(chkPay.getQty() < 1){
								if(searchCat != null){
									chkPay.removeCategory(searchCat.category.getId());
								}
								obj.removeUsage();
							}else if(chkPay.getQty() == 1){
								if(searchCat == null){
									obj.removeUsage();
								}else{
									chkPay.setValue(0.5);
									chkPay.addCategory(searchCat.category.getId(), searchCat.name, searchCat.sort, searchCat.minItems, searchCat.maxItems);
								}
							}else{
								if(searchCat != null){
									chkPay.removeCategory(searchCat.category.getId());
								}
								chkPay.setValue(chkPay.getQty() - 1);
							}
						}
						notifyDataSetChanged();
					}
					
				}
			});
		}
		
		/**
		 * Checked whenever the row has a pick, except a fractional pick on a row with a header,
		 * which shows checked only when linked to that header.
		 */
		private void update(){
			UsageDish usage = obj.getUsage();
			CategoryDish searchCat = lSearchCat.get(position);
			if(usage == null){
				checkBox.setChecked(false);
			}else if(usage.getQty() < 1 && searchCat != null){
				if(usage.getCategory(searchCat.category.getId()) != null){
					checkBox.setChecked(true);
				}else{
					checkBox.setChecked(false);
				}	
			}else{
				checkBox.setChecked(true);
			}
		}
	}

}
