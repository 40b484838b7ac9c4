/*
 * Drives a list for choosing which dishes a set meal contains. The constructor loads the set's
 * stored UsageDish entries into the static mapUsage, keyed by category, dish, price name and
 * price. It also builds two index-aligned lists: lObj holds the rows (a null title row, inclusive
 * dish rows, then a header and dish rows per category) and lCat holds each row's CategoryDish.
 * searchCategory filters both into lSearchObj and lSearchCat, which getView renders. Row and
 * header buttons edit mapUsage directly, and getDishUsage or getInventoryUsage read the result
 * back.
 */
package com.peldetia.android.cafe.v1.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import java.util.IdentityHashMap;
import java.util.List;

public class SetMealItemAdapter extends BaseAdapter {	
	Context context;
	DishManager manager;
	/**
	 * lCat.get(i) is the section owning lObj.get(i), or null for the title and inclusive rows; the
	 * search lists keep the same pairing.
	 */
	List<Object> lObj, lSearchObj;
	List<CategoryDish> lCat, lSearchCat;
	boolean categorySelection = true;
	int setType;
	static final long INCLUSIVE_CAT_ID = 0;
	
	/**
	 * Static, so every adapter instance shares it, and each constructor clears it. One UsageDish
	 * can sit under several keys, one per category listed on it.
	 */
	static HashMap<String,UsageDish> mapUsage = new HashMap<String, UsageDish>();

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	/**
	 * The copy compiles as List<Usage> because UsageDish is a Usage.
	 */
	public List<Usage> getInventoryUsage(){
		return new ArrayList<Usage>(distinctUsages());
	}
	public List<UsageDish> getDishUsage(){
		return new ArrayList<UsageDish>(distinctUsages());
	}
	/**
	 * A usage stored under several category keys appears once per key in values(); the identity
	 * map keeps only its first occurrence, in the map's iteration order.
	 */
	private List<UsageDish> distinctUsages(){
		List<UsageDish> list = new ArrayList<UsageDish>();
		IdentityHashMap<UsageDish, Boolean> seen = new IdentityHashMap<UsageDish, Boolean>();
		for(UsageDish u : mapUsage.values()){
			if(seen.put(u, Boolean.TRUE) == null)
				list.add(u);
		}
		return list;
	}
	
	/**
	 * Runs in order: load stored usages, prepend the title row, append category sections, then
	 * call searchCategory(null) to fill the visible lists.
	 */
	public SetMealItemAdapter(Context _context, DishManager _manager, List<UsageDish> lUsage, long dishId, int type){
		context = _context;
		manager = _manager;
		setType = type;
		
		lObj = new ArrayList<Object>();
		lCat = new ArrayList<CategoryDish>();
		
		mapUsage.clear();
		// reload usages
		if(lUsage != null){
			for(UsageDish item : lUsage){
				Dish dish = manager.getDish(item.getDishId());
				if(dish != null){
					List<CategorySetInfo> lCatInfo = item.listCategory();
					if(lCatInfo != null && !lCatInfo.isEmpty()){
						for(int i = 0; i < lCatInfo.size(); i++){
							CategorySetInfo cat = lCatInfo.get(i);
							// A null category entry falls back to the inclusive id, so that usage
							// is keyed like an uncategorised one.
							long catId = INCLUSIVE_CAT_ID;
							if(cat != null)
								catId = cat.getId();
							mapUsage.put(getKey(catId, item.getDishId(), item.getOriginalPrice(), item.getPriceNameId()), item);
							// Every stored item gets a row in the top "inclusive" section; a
							// fractional (category-pick) usage shows there as "--" with its
							// category names, and also under its category rows below.
							if(item.getQty() > 0){
								Price p = new Price(item.getPriceNameId(), item.getOriginalPrice());
								p.setUsagesDish(item.getUsage());
								DishPriceUsage dpu = new DishPriceUsage(dish, p, catId);						
								lObj.add(dpu);
								lCat.add(null);
							}
						}
					}else{
						// Stored under the original price, as in the category branch above;
						// DishPriceUsage later looks keys up by the Price built from
						// getOriginalPrice.
						mapUsage.put(getKey(INCLUSIVE_CAT_ID, item.getDishId(), item.getOriginalPrice(), item.getPriceNameId()), item);
						if(item.getQty() > 0){
							Price p = new Price(item.getPriceNameId(), item.getOriginalPrice());
							p.setUsagesDish(item.getUsage());
							DishPriceUsage dpu = new DishPriceUsage(dish, p, INCLUSIVE_CAT_ID);						
							lObj.add(dpu);
							lCat.add(null);
						}
					}
				}else
					DishManager.eventWarning("SetMealManager", "The item "+item.getDishId()+" is NOT Found in set item "+dishId);
			}
		}
		// The null title row goes first only when at least one inclusive row exists; lCat gets a
		// matching null so both lists stay aligned.
		if(lObj.size() > 0){
			lObj.add(0,null);
			lCat.add(0,null);
		}
		
		// type 2 asks the manager for listCategory and any other type for listCategoryAllDishes;
		// setType also decides later whether category picks stay editable.
		List<CategoryGroup> lgroup = null;
		if(type == 2)
			lgroup = manager.listCategory();
		else
			lgroup = manager.listCategoryAllDishes();
		CategoryDish cat;

		for(CategoryGroup group : lgroup){
			if(group.getCount() > 0){
				// The header is created lazily on the first qualifying price, so a category with
				// no usable dish gets no header row.
				cat = null;
				List<Long> ldish = group.getDishes();
				for(long id : ldish){
					Dish dish = manager.getDish(id);
					// Skipping dishId keeps the set being edited out of its own item list.
					if(dish != null && dish.getId() != dishId){
						List<Price> lprice = dish.getListPrices();
						for(Price priceInfo : lprice){
							if(priceInfo != null){
								if(group.getCategory().isValidPriceId(priceInfo)){
									// check madatory usage, we CANNOT add them to any set
									List<Usage> lUsage2 = priceInfo.getUsages(2, false);
									// Only the first mandatory usage's type is checked.
									if(lUsage2!= null && !lUsage2.isEmpty()){
										if(lUsage2.get(0).getType() == Usage.TYPE_DISH)
											continue;
									}
									// Section rows use the group's id as catId, so a dish listed
									// in two categories gets a separate mapUsage key in each
									// section.
									DishPriceUsage dpu = new DishPriceUsage(dish, priceInfo, group.getId());						
									if(cat == null){
										cat = new CategoryDish(group.getCategory());
										
										lObj.add(cat);
										lCat.add(cat);
									}
									lObj.add(dpu);
									lCat.add(cat);
									cat.lDish.add(dpu);
								}
							}
						}
					}
				}
			}
		}
		searchCategory(null);
	}
	
	/**
	 * Empty or null keywords keep every row; otherwise they are trimmed and lowercased before
	 * matching. Rows with a null CategoryDish always stay, and since a header and its dish rows
	 * share one CategoryDish, a matching category keeps its whole section. Example: "Dr " becomes
	 * "dr" and keeps a section named Drinks.
	 */
	public void searchCategory(String keywords){
		boolean all = true;
		if(!TextUtils.isEmpty(keywords)){
			all = false;
			keywords = keywords.trim().toLowerCase();
		}
		
		// The filtered lists are created once and afterwards cleared in place.
		if(lSearchObj == null){
			lSearchCat = new ArrayList<CategoryDish>();
			lSearchObj = new ArrayList<Object>();
		}else{
			lSearchCat.clear();
			lSearchObj.clear();
		}
		
		for(int i = 0; i < lCat.size(); i++){
			CategoryDish cobj = lCat.get(i);
			if(cobj != null){
				if(all || cobj.search(keywords)){
					lSearchCat.add(cobj);
					lSearchObj.add(lObj.get(i));
				}
			}else{
				lSearchCat.add(cobj);
				lSearchObj.add(lObj.get(i));
			}
		}
	}

	public void setCategorySelection(boolean bset){
		categorySelection = bset;
	}
	@Override
	public int getCount() {
		if(lSearchObj == null)
			return 0;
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
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_set_meal_dish, null);
		}
		// The tag is cleared so a recycled view never keeps a stale UsageObject or CategoryDish;
		// each binder below sets its own.
		convertView.setTag(null);
		
		Object obj = getItem(position);
		if(convertView != null){
			View objDish = convertView.findViewById(R.id.layoutDish);
			View objCat = convertView.findViewById(R.id.layoutCategory);
			View objTitle = convertView.findViewById(R.id.layoutTitleText);
			if(obj != null){
				objTitle.setVisibility(View.GONE);
				if(obj instanceof DishPriceUsage){
					objDish.setVisibility(View.VISIBLE);
					objCat.setVisibility(View.GONE);
					// A fresh UsageObject binds this row, wires its buttons and reads mapUsage to
					// draw the current quantity.
					new UsageObject(convertView, (DishPriceUsage)obj, position);
				}else if(obj instanceof CategoryDish){
					objDish.setVisibility(View.GONE);
					objCat.setVisibility(View.VISIBLE);
					CategoryDish cobj = (CategoryDish)obj;
					cobj.initialView(convertView);
					if(categorySelection){
						convertView.findViewById(R.id.layoutCatQty).setVisibility(View.VISIBLE);
						convertView.findViewById(R.id.layoutCatMinQty).setVisibility(View.VISIBLE);
					}else{
						// INVISIBLE rather than GONE keeps the header's layout space while the
						// limit controls are hidden.
						convertView.findViewById(R.id.layoutCatQty).setVisibility(View.INVISIBLE);
						convertView.findViewById(R.id.layoutCatMinQty).setVisibility(View.INVISIBLE);
					}
				}
			}else{
				objTitle.setVisibility(View.VISIBLE);
				objDish.setVisibility(View.GONE);
				objCat.setVisibility(View.GONE);
			}
		}
        return convertView;
	}

	/**
	 * Fields are joined as catId, dishId, priceNameId, price, unlike the parameter order:
	 * getKey(5, 12, 3.5, 2) gives "5,12,2,3.5". The price goes through Double.toString, so keys
	 * match only for exactly equal doubles.
	 */
	static String getKey(long catId, long dishId, double price, long priceNameId){
		return Long.toString(catId)+"," + Long.toString(dishId) +"," +Long.toString(priceNameId)+ ","+Double.toString(price);
	}
	
	/**
	 * One selectable dish-price row. Every mapUsage lookup goes through its catId, dish id, price
	 * value and nameId, which must equal the values used when the usage was stored.
	 */
	class DishPriceUsage {
		Dish dish;
		Price price;
		long catId = INCLUSIVE_CAT_ID;
		long nameId = 0;
		String name = null;
		
		DishPriceUsage(Dish _dish, Price _price, long _catId){
			dish = _dish;
			price = _price;
			// nameId stays 0 when the price has no positive name id; name becomes empty when no
			// printable name exists, which hides the price-name label.
			if(price != null && price.getNameId() > 0){
				nameId = price.getNameId();
				name = manager.pricesName.getPrintableName(price.getNameId());
			}
			if(TextUtils.isEmpty(name))
				name = "";
			catId = _catId;
		}
		UsageDish getUsage(){
			return mapUsage.get(getKey(catId, dish.getId(), price.getValue(), nameId));
		}
		void removeUsage(){
			mapUsage.remove(getKey(catId, dish.getId(), price.getValue(), nameId));
		}
		String getPriceName(){
			return name;
		}
		/**
		 * Builds a usage with the given quantity, copies this price's value, name id and mandatory
		 * usages under setType, and stores it under this row's key, replacing any usage already
		 * there.
		 */
		UsageDish createUsage(double qty){
			UsageDish dishuse = new UsageDish(dish.getId(), qty, null);
			dishuse.setPrice(setType, price.getValue(), price.getNameId(), price.getUsages(2, false));
			mapUsage.put(getKey(catId, dish.getId(), price.getValue(), nameId), dishuse);
			return dishuse;
		}
	}
	/**
	 * Binds one dish row to its DishPriceUsage and is rebuilt on every getView. position indexes
	 * lSearchCat to find the row's section, null in the inclusive section. A quantity of 1 or more
	 * is an inclusive count; a quantity below 1 (0.5 here) marks an optional pick from the
	 * categories listed on the usage.
	 */
	class UsageObject {
		DishPriceUsage obj;
		View lDish;
		ImageView ivPlus, ivMinus, ivDish;
		TextView tvQty, tvTitle, tvSub, tvCat, tvCatDummy, tvPriceName;
		int position;
		UsageObject(View view, DishPriceUsage _obj, int _position){
			view.setTag(this);
			position = _position;
			lDish = view.findViewById(R.id.layoutDish);
			ivPlus = (ImageView)(view.findViewById(R.id.buttonPlus));
			ivMinus = (ImageView)(view.findViewById(R.id.buttonMinus));
			tvQty = (TextView)(view.findViewById(R.id.buttonOrderQty));
			tvTitle = (TextView)(view.findViewById(R.id.textViewTitle));
			tvSub = (TextView)(view.findViewById(R.id.textViewSub));
			tvCat = (TextView)(view.findViewById(R.id.textViewCat));
			tvCatDummy = (TextView)(view.findViewById(R.id.textViewCat2));
			tvPriceName = (TextView)(view.findViewById(R.id.textViewPriceName));
			ivDish = (ImageView)(view.findViewById(R.id.imageViewDish));
			obj = _obj;
			initial();
			update();
		}
		void initial(){
			tvTitle.setText(obj.dish.getName());
			if(TextUtils.isEmpty(obj.getPriceName())){
				tvPriceName.setVisibility(View.GONE);
			}else{
				tvPriceName.setText(obj.getPriceName());
				tvPriceName.setVisibility(View.VISIBLE);
			}
			if(ivDish != null){
				try{
					// Any failure loading the thumbnail falls back to empty_dish, the same as a
					// null bitmap.
					Bitmap b = manager.getImageThumb(obj.dish.getPicture(0), true);
					if(b != null){
						ivDish.setImageBitmap(b);
					}else{
						ivDish.setImageResource(R.drawable.empty_dish);
					}
				}catch(Exception e){
					ivDish.setImageResource(R.drawable.empty_dish);
				}
			}
			tvCat.setVisibility(View.GONE);
			tvCatDummy.setVisibility(View.VISIBLE);
			if(tvSub != null){
				try{
					// Provisional text; update() rewrites tvSub for every state.
					tvSub.setText(context.getString(R.string.msg_set_meal_optional, manager.formatPrice(obj.price.getValue(), false)));
					tvSub.setVisibility(View.VISIBLE);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			// With no usage, an inclusive row starts at qty 1 and a category row starts a 0.5 pick
			// in that category. A fractional usage not yet in this category joins it. Otherwise
			// the category is dropped and the count becomes 1 or rises by one. Trace in a category
			// row: none, then 0.5 in the category, then 1 inclusive, then 2.
			ivPlus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UsageDish base = obj.getUsage();
					CategoryDish categoryObj = lSearchCat.get(position);
					if(base == null){
						if(categoryObj == null)
							obj.createUsage(1);
						else
							obj.createUsage(0.5).addCategory(categoryObj.category.getId(), categoryObj.name, categoryObj.sort, categoryObj.minItems, categoryObj.maxItems);
					}
					else if(base.getQty() < 1 && categoryObj != null && 
							base.getCategory(categoryObj.category.getId()) == null){
						base.addCategory(categoryObj.category.getId(), categoryObj.name, categoryObj.sort, categoryObj.minItems, categoryObj.maxItems);
					}else{
						if(categoryObj != null){
							base.removeCategory(categoryObj.category.getId());
						}
						if(base.getQty() < 1)
							base.setValue(1);
						else
							base.setValue(base.getQty() + 1);
					}
					// The redraw rebinds every row, so update() reflects the new mapUsage state.
					notifyDataSetChanged();
				}
			});
			// A fractional usage loses this category and its key is removed. At qty 1 a category
			// row falls back to a 0.5 pick in this category, while an inclusive row removes the
			// usage. Above 1 the count drops by one. removeUsage deletes only this row's key, so
			// the same usage can remain under other category keys.
			ivMinus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UsageDish base = obj.getUsage();
					if(base != null){
						CategoryDish categoryObj = lSearchCat.get(position);
						if(base.getQty() < 1){
							if(categoryObj != null){
								base.removeCategory(categoryObj.category.getId());
							}
							obj.removeUsage();
						}else if(base.getQty() == 1){
							if(categoryObj != null){
								base.setValue(0.5);
								base.addCategory(categoryObj.category.getId(), categoryObj.name, categoryObj.sort, categoryObj.minItems, categoryObj.maxItems);
							}else
								obj.removeUsage();
						}
						else{
							if(categoryObj != null){
								base.removeCategory(categoryObj.category.getId());
							}
							base.setValue(base.getQty() - 1);
						}
					}
					notifyDataSetChanged();
				}
			});
		}
		/**
		 * Picks the row's look from its usage: none shows 0 with only plus enabled; a fractional
		 * usage in the inclusive section shows "--" and its category names; a fractional usage in
		 * this row's category shows "--", with both buttons locked when setType is 2; a fractional
		 * usage from another category looks unused; qty 1 or more shows the count.
		 */
		private void update() {
			UsageDish base = obj.getUsage();
			CategoryDish categoryObj = lSearchCat.get(position);
			
			if(base == null){
				tvQty.setText(Integer.toString(0));
				tvQty.setBackgroundColor(context.getResources().getColor(R.color.light_grey_v2));
				tvSub.setText(context.getString(R.string.msg_set_meal_disable, manager.formatPrice(obj.price.getValue(),true)));
				ivPlus.setEnabled(true);
				ivMinus.setEnabled(false);
			}else{
				tvCat.setVisibility(View.GONE);
				tvCatDummy.setVisibility(View.VISIBLE);

				if(base.getQty() < 1){
					if(categoryObj == null){
						tvQty.setBackgroundColor(context.getResources().getColor(R.color.orange_v2));
						ivPlus.setEnabled(true);
						tvQty.setText("--");
						ivMinus.setEnabled(true);
						// This local list of category infos shadows the lCat field.
						List<CategorySetInfo> lCat = obj.getUsage().listCategory();
						StringBuilder lCatName = new StringBuilder();
						if(lCat != null && !lCat.isEmpty()){
							for(CategorySetInfo cat : lCat){
								if(lCatName.length() != 0)
									lCatName.append(", ");
								lCatName.append(cat.getName());
							}
						}
						if(lCatName.length() > 0){
							tvCat.setText(lCatName);
							tvCat.setVisibility(View.VISIBLE);
							tvCatDummy.setVisibility(View.GONE);
						}
						tvSub.setText(context.getString(R.string.msg_set_meal_optional, manager.formatPrice(obj.price.getValue(),false)));
					}else if(base.getCategory(categoryObj.category.getId()) != null){
						tvQty.setBackgroundColor(context.getResources().getColor(R.color.orange_v2));
						if(setType == 2)
						{
							ivPlus.setEnabled(false);
							ivMinus.setEnabled(false);
						}else{
							ivPlus.setEnabled(true);
							ivMinus.setEnabled(true);
						}
						tvQty.setText("--");
						tvSub.setText(context.getString(R.string.msg_set_meal_optional, manager.formatPrice(obj.price.getValue(),false)));
					}else{
						tvQty.setText(Integer.toString(0));
						tvQty.setBackgroundColor(context.getResources().getColor(R.color.light_grey_v2));
						tvSub.setText(context.getString(R.string.msg_set_meal_disable, manager.formatPrice(obj.price.getValue(),true)));
						ivPlus.setEnabled(true);
						ivMinus.setEnabled(false);
					}
				}else{
					tvQty.setBackgroundColor(context.getResources().getColor(R.color.orange_v2));
					ivPlus.setEnabled(true);
					// The quantity is truncated to an int for display.
					tvQty.setText(Integer.toString((int)base.getQty()));
					ivMinus.setEnabled(true);
					tvSub.setText(context.getString(R.string.msg_set_meal_inclusive));
				}
			}
		}
	}

	/**
	 * Header state for one category section. maxItems is -2 before being read from stored usages,
	 * -1 when the category is disabled, 0 for unlimited and above 0 for a maximum count; minItems
	 * never goes below 0. The widget fields point into whichever row view initialView last bound.
	 */
	class CategoryDish {
		int sort;
		String name = null, nameLower = null;
		int maxItems = -2, minItems = 0;
		TextView tvTips, tvQty, tvMinTips, tvMinQty;
		ImageView ivAdd, ivMinus, ivMinAdd, ivMinMinus;
		Category category;
		
		List<DishPriceUsage> lDish;
		CategoryDish(Category c){
			category = c;			
			lDish = new ArrayList<DishPriceUsage>();
		}
		/**
		 * Resolves and caches the name lazily from manager.categoryName, falling back to "not
		 * found". keywords must already be lowercased, as searchCategory does.
		 */
		boolean search(String keywords){
			if(TextUtils.isEmpty(keywords))
				return true;
			if(TextUtils.isEmpty(nameLower)){
				if(TextUtils.isEmpty(name)){
					if(manager.categoryName.findName(category.getId()) != null)
						name = manager.categoryName.findName(category.getId()).getName();
					if(TextUtils.isEmpty(name))
						name = "not found";
				}
				nameLower = name.toLowerCase();
			}
			if(TextUtils.isEmpty(nameLower))
				return true;
			return nameLower.contains(keywords);
		}
		
		/**
		 * A refresh with no change, called from initialView during getView.
		 */
		void update(){
			updateQty(0,0);
		}
		/**
		 * catPlus moves the minimum and dishPlus the maximum, each by +1 or -1 from the header
		 * buttons. bUsed records whether any dish in the section already carries this category on
		 * its usage.
		 */
		void updateQty(int catPlus, int dishPlus){
			long catId = category.getId();
			boolean bUsed = false;
			for(DishPriceUsage dish : lDish){
				UsageDish usage = dish.getUsage();
				if(usage != null){
					CategorySetInfo cinfo = usage.getCategory(catId);
					if(cinfo != null){
						bUsed = true;
						break;
					}
				}
			}
			// The minimum rises only while the category is enabled and the minimum is below a
			// positive maximum, or the maximum is unlimited or unset; with min 2 and max 2 it
			// stays 2.
			if(catPlus != 0){
				if(catPlus == 1){
					if(maxItems != -1 && (minItems < maxItems || maxItems <= 0))
						minItems++;
				}else if(catPlus == -1){
					if(minItems > 0)
						minItems--;
				}
			}
			boolean update = false;
			// For a used category a negative maximum becomes unlimited (0), otherwise dishPlus
			// shifts it. Trace: 0 plus one gives 1; from 1, minus twice gives 0 and then -1, which
			// disables the category and removes every usage in the section.
			if(bUsed){
				if(maxItems < 0)
					maxItems = 0;
				else
					maxItems += dishPlus;
				if(maxItems >= 0){
					for(DishPriceUsage dishPrice :  lDish){
						if(dishPrice.getUsage()!= null)
							updateUsage(dishPrice.getUsage(), false);
					}
					update = true;
				}
				if(maxItems < 0 && dishPlus == -1){
					maxItems = -1;
					for(DishPriceUsage dishPrice :  lDish){
						if(dishPrice.getUsage()!= null)
							dishPrice.removeUsage();
					}
					update = true;
				}
			}else{
				// An unused category turns on only through the maximum plus button. It becomes
				// unlimited and each dish without a usage gets a 0.5 pick tagged with this
				// category, while dishes with a usage keep theirs. Any other call leaves it
				// disabled at -1.
				if(dishPlus == 1){
					maxItems = 0;
					for(DishPriceUsage dishPrice :  lDish){
						if(dishPrice.getUsage() == null){
							dishPrice.createUsage(0.5);
							updateUsage(dishPrice.getUsage(), true);
						}
					}
					update = true;
				}else
					maxItems = -1;
			}

			
			// Keeps the minimum within a positive maximum.
			if(maxItems > 0 && minItems > maxItems){
				minItems = maxItems;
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
			// Runs after the block above, so it settles the minimum plus button's final state even
			// where that block disabled it.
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
			// Stops the maximum from being lowered below the minimum.
			if(maxItems > 0 && maxItems == minItems){
				ivMinus.setEnabled(false);
			}
			// Only button presses request a redraw; the (0,0) refresh made during binding does
			// not.
			if(update)
				if((dishPlus != 0 || catPlus != 0))
					SetMealItemAdapter.this.notifyDataSetChanged();
		}
		/**
		 * Binds this header to a row view and wires its four buttons. On the first bind (maxItems
		 * -2) the limits are copied from the first dish usage carrying this category, or default
		 * to 0 and 0, which update() then turns into disabled when no usage has the category.
		 */
		void initialView(View v){
			if(maxItems == -2){
				// copy user existed value
				maxItems = 0;
				minItems = 0;
				long catId = category.getId();
				for(DishPriceUsage dishPrice :  lDish){
					if(dishPrice.getUsage()!= null){
						CategorySetInfo cinfo = dishPrice.getUsage().getCategory(catId);
						if(cinfo != null){
							maxItems = cinfo.getMax();
							minItems = cinfo.getMin();
							break;
						}
					}
				}
			}
			TextView tv = (TextView)(v.findViewById(R.id.textViewCategory));
			// The name falls back to "category" here but to "not found" in search, and sort is
			// read only when this method resolves the name.
			if(TextUtils.isEmpty(name)){
				Name n = manager.categoryName.findName(category.getId());
				if(n != null){
					name = n.getName();
					sort = n.getOrder();
				}
					
				if(TextUtils.isEmpty(name))
					name = "category";
			}
			tv.setText(name);
			
			tvMinTips = (TextView)(v.findViewById(R.id.textViewCategoryMinTips));
			tvMinQty = (TextView)(v.findViewById(R.id.buttonCatMinOrderQty));
			ivMinAdd = (ImageView)(v.findViewById(R.id.buttonCatMinPlus));
			ivMinMinus = (ImageView)(v.findViewById(R.id.buttonCatMinMinus));
			
			// Each listener reads its CategoryDish from the button's tag, which is set right after
			// to this header.
			ivMinAdd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CategoryDish categoryObj = (CategoryDish)v.getTag();
					categoryObj.updateQty(1,0);
				}
			});
			ivMinAdd.setTag(this);
			ivMinMinus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CategoryDish categoryObj = (CategoryDish)v.getTag();
					categoryObj.updateQty(-1,0);
				}
			});
			ivMinMinus.setTag(this);

			tvTips = (TextView)(v.findViewById(R.id.textViewCategoryTips));
			tvQty = (TextView)(v.findViewById(R.id.buttonCatOrderQty));
			ivAdd = (ImageView)(v.findViewById(R.id.buttonCatPlus));
			ivMinus = (ImageView)(v.findViewById(R.id.buttonCatMinus));
			ivAdd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CategoryDish categoryObj = (CategoryDish)v.getTag();
					categoryObj.updateQty(0,1);
				}
			});
			ivAdd.setTag(this);
			ivMinus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CategoryDish categoryObj = (CategoryDish)v.getTag();
					categoryObj.updateQty(0,-1);
				}
			});
			ivMinus.setTag(this);
			
			
			v.setTag(this);
			update();
		}
		void updateUsage(UsageDish u, boolean bNew){
			// only partial (category) usages keep this category's limits
			if(u != null){
				// Example: with maxItems 3, a 0.5 usage keeps the category with the current
				// limits, while a usage at qty 2 loses it.
				if(maxItems < 0 || u.getQty() <= 0 || u.getQty() >= 1)
					u.removeCategory(category.getId());
				else{
					if(bNew)
						u.addCategory(category.getId(), name, sort, minItems, maxItems);
					else{
						// A false return from updateCategory is taken to mean the entry is absent,
						// so it is added instead.
						if(!u.updateCategory(category.getId(), name, sort, minItems, maxItems))
							 u.addCategory(category.getId(), name, sort, minItems, maxItems);
					}
				}
			}
		}
	}
}
