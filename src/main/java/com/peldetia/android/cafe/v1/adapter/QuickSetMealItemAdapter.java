/*
 * Builds the rows for choosing the dishes of one set meal, and lets the user raise or lower each
 * dish's quantity within per-category limits. The constructor reads the set meal's usages and
 * turns each one into one or more SetMealItem objects. These are kept in the static mapUsage under
 * a category/dish/price-name/price key. lObj and lCategoryGroup are laid out as two index-aligned
 * lists: fixed-quantity dishes come first with a null group, then, in the manager's name order,
 * each category's header string followed by its dishes. getView binds dish rows through the
 * UsageObject holder, whose plus and minus buttons move a SetMealItem's quantity together with its
 * group's running total, opening option dialogs when the dish description carries options. check()
 * reports groups below their minimum, and getInventoryUsage() returns every built item.
 */
package com.peldetia.android.cafe.v1.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.data.CategoryGroupView;
import com.peldetia.android.cafe.data.SetMealItem;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.v3.util.KeyboardUtils;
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
import java.util.HashSet;
import java.util.List;

public class QuickSetMealItemAdapter extends BaseAdapter {

	/**
	 * Tag passed to DishManager.eventError when a usage's dish or its categories cannot be
	 * resolved.
	 */
	static final String TAG = "QuickSetMealItemAdapter";
	
	/**
	 * Category id used in keys for dishes whose quantity is fixed at one or more; their rows have
	 * no category group.
	 */
	static final long INCLUSIVE_CAT_ID = 0;
	
	/**
	 * Rows in display order: each element is either a String category header or a SetMealItem dish
	 * row.
	 */
	List<Object> lObj ;
	/**
	 * Index-aligned with lObj: it holds the group of the row at the same position, the header's
	 * own group for header rows, and null for fixed-quantity dishes.
	 */
	List<GroupCategoryTotalQty> lCategoryGroup ;
	/**
	 * Static, so it is shared by every instance of the adapter and cleared by each constructor. It
	 * holds every SetMealItem built, including those of categories that never get a header row.
	 */
	static HashMap<String, SetMealItem> mapUsage = new HashMap<String, SetMealItem>();
	Context context ;
	DishManager manager ;
	/**
	 * The set meal being edited; its usages seed the rows, and it is handed on to the option
	 * dialogs.
	 */
	PriceDish pDish ;
	
	
	@Override
	public void notifyDataSetChanged() {	
		super.notifyDataSetChanged();
	}
	
	public QuickSetMealItemAdapter(Context context, DishManager manager, PriceDish pDish) {
		super();
		
        this.context = context ;
        this.manager = manager;
        this.pDish = pDish;
        
		List<UsageDish> lUsageObj = new ArrayList<UsageDish>();
		for ( Usage u : pDish.getIndicatedPrice().getUsages(2, true) ) {
			// Each usage returned is cast to UsageDish; a usage of another type would throw
			// ClassCastException here.
			lUsageObj.add( (UsageDish)u );
		}
		
		lCategoryGroup = new ArrayList<QuickSetMealItemAdapter.GroupCategoryTotalQty>();
		lObj = new ArrayList<Object>();
		// Clearing here drops items left by an earlier adapter, since the map is static.
		mapUsage.clear();
		
		//Set meal dishes with quantity >= 1 are listed first, without a category group.
		for ( UsageDish usage : lUsageObj ) {
			// A quantity of one or more marks a fixed portion. Example: qty 2.0 becomes an item
			// with quantity 2, keyed as "0,dishId,priceNameId,price".
			if ( usage.getQty()>= 1 ) {
				SetMealItem newObj = new SetMealItem(manager, usage, (int)usage.getQty() ) ;
				mapUsage.put(getKey(INCLUSIVE_CAT_ID, usage.getDishId(), usage.getOriginalPrice(), usage.getPriceNameId()), newObj);
				lObj.add(newObj);
				lCategoryGroup.add(null);
			} else {
				
				// Optional dishes get one SetMealItem per category they belong to, each starting
				// at quantity 0, so the same dish is counted separately in each category.
				// Categories come from the usage's own set info when present, else from the dish.
				List<CategorySetInfo> lcsi = usage.listCategory();
				
				if ( lcsi!=null && !lcsi.isEmpty()) {
					for ( CategorySetInfo csi  : lcsi ) {
						long catId = csi.getId(); 
						
						SetMealItem newObj = new SetMealItem(manager, usage, 0 ) ;
						// A later usage with the same category, dish, price name and price
						// replaces the earlier item under this key.
						mapUsage.put(getKey(catId, usage.getDishId(), usage.getOriginalPrice(), usage.getPriceNameId()), newObj);
					}
					
				} else  {
					
					Dish dish = manager.getDish(usage.getDishId()) ;
					
					if ( dish != null ) {
						final List<Category> lCat = dish.getListCategories();
						
						if ( lCat!=null ) {
							for ( Category cat : lCat) {
								long catId = cat.getId(); 
								SetMealItem newObj = new SetMealItem(manager, usage, 0 ) ;
								mapUsage.put(getKey(catId, usage.getDishId(), usage.getOriginalPrice(), usage.getPriceNameId()), newObj);
							}
						}else{
							DishManager.eventError(TAG, "#1 Dish has no category:" + usage.getDishId());
						}
					} else{
						DishManager.eventError(TAG, "#2 Dish id not found:" + usage.getDishId());
					}
				}
				
			}

		}

		// A second pass groups the optional items built above, one group per category id however
		// many dishes the category holds.
		HashMap<Long,GroupCategoryTotalQty> mapCat = new HashMap<Long,GroupCategoryTotalQty>();
		
		for ( UsageDish usage : lUsageObj ) {
			if ( usage.getQty()<1 ) {
				
				Dish dish = manager.getDish(usage.getDishId()) ;
				
				if (dish!=null) {

					List<CategorySetInfo> lcsi = usage.listCategory();
					
					// Limits and names come from the set info. Categories taken from the dish
					// instead get min and max 0, which check() and the plus button treat as no
					// minimum and no cap.
					if ( lcsi!=null && !lcsi.isEmpty()) {
						for ( CategorySetInfo lcs  : lcsi ) {
							long catId = lcs.getId(); 
							GroupCategoryTotalQty gtq = mapCat.get(catId);
							
							if ( gtq==null ) {
								gtq = new GroupCategoryTotalQty(catId);
								gtq.setNoGroup(1);
								gtq.setMinMaxQtyPerGroup(lcs.getMin(), lcs.getMax());
								gtq.setCategoryName(lcs.getName());
								mapCat.put(catId,  gtq);
							}
							
							// Looks up the item built in the first pass under the same key, so the
							// group and mapUsage share one object and quantity changes show in
							// both.
							gtq.addDish( mapUsage.get(getKey(lcs.getId(), usage.getDishId(), usage.getOriginalPrice(), usage.getPriceNameId())) );
						}
					} else 	{
						final List<Category> lCat = dish.getListCategories();
						
						if ( lCat!=null ) {
							for ( Category cat : lCat) {
								long catId = cat.getId(); 
								
								GroupCategoryTotalQty gtq = mapCat.get(catId);
								
								if ( gtq==null ) {
									gtq = new GroupCategoryTotalQty(catId);
									gtq.setNoGroup(1);
									gtq.setMinMaxQtyPerGroup(0, 0);
									mapCat.put(catId,  gtq);
								}
								
								gtq.addDish( mapUsage.get(getKey(catId, usage.getDishId(), usage.getOriginalPrice(), usage.getPriceNameId())) );
							}
						} else {
							DishManager.eventError(TAG, "#3 Dish has no category:" + dish.getId());
						}
					}

				}else {
					DishManager.eventError(TAG, "#4 Dish id not found:" + usage.getDishId());
				}
				
			}
		}

		// The manager's category name list fixes the order of sections; a group whose id is absent
		// from it gets no header and no rows.
		List<Name> lName = manager.categoryName.get();
		
		// no starts at 1 and is incremented before use, so the first listed dish gets sort number
		// 2 and numbering runs on across categories.
		int no=1;
		for (Name item : lName){
			GroupCategoryTotalQty catg = mapCat.get(item.getId());
			if ( catg!=null ) {
				catg.setCategoryName(item.getName());
				// The header row's group is stored too, keeping lCategoryGroup aligned with lObj.
				lObj.add( catg.getCategoryName(true) );
				lCategoryGroup.add(catg);
				catg.sortDish();
				for ( SetMealItem itm : catg.listDish() ) {
					// A null entry comes from a key lookup in the second pass that found nothing;
					// skipping it keeps empty rows out of the list.
					if ( itm!=null  ) {
						no++;
						itm.setSortNo(no);
						lObj.add(itm);
						lCategoryGroup.add(catg);
					}
				}
				
			}
		}

	}

	/**
	 * Returns one localized line per category group whose current quantity is below its minimum,
	 * joined with newlines, or an empty string when every group is satisfied. Rows of the same
	 * group repeat in lCategoryGroup, so setCheck makes each category report only once. Example: a
	 * group with min 2 and current 1 adds a line, while min 0 never does.
	 */
	public String check() {
		HashSet<Long> setCheck = new HashSet<Long>();
		StringBuilder sb = new StringBuilder();

		if ( lCategoryGroup!=null ) {
			for ( int i=0; i<lCategoryGroup.size() ; i++ ) {
				GroupCategoryTotalQty gtq = lCategoryGroup.get(i);

				if ( gtq!=null ) {
					Long catId = new Long( gtq.getCatId() ) ;

					if ( !setCheck.contains(catId)) {
						setCheck.add(catId);

						if ( gtq!=null ) {
							if ( !gtq.checkMinQty() ) {
								if ( sb.length()>0 )
									sb.append("\n");
								sb.append( context.getString( R.string.msg_required_min_not_met, gtq.getCategoryName(false), gtq.getMinQty() ));
							}
						}
					}
				}
			}
		}

		return sb.toString();
	}
	
	/**
	 * Returns every item in mapUsage, whether or not its quantity is above zero or it was shown,
	 * as a new list sorted by QuickSetMealItemGridAdapter.sortSetMealItem.
	 */
	public List<SetMealItem> getInventoryUsage() {

		ArrayList<SetMealItem> lUsage = new ArrayList<SetMealItem>(mapUsage.values());

		QuickSetMealItemGridAdapter.sortSetMealItem(lUsage);
		
		return lUsage;
	}
	
	@Override
	public int getItemViewType(int position) {
		Object obj = getItem(position);
		if ( obj instanceof String)
			return 0;
		else
			return 1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}	
	
	@Override
	public int getCount() {
		if ( lObj==null )
			return 0;
		return lObj.size();
	}

	@Override
	public Object getItem(int position) {
		return lObj.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View view = convertView;
		
		if ( view==null ) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = inflater.inflate(R.layout.item_quick_set_meal_dish, null);
		}

		final Object obj = getItem(position);

		if ( obj!=null) {

			View layoutDish = view.findViewById(R.id.layoutDish);
			View layoutTitle = view.findViewById(R.id.layoutCategory);

			if ( obj instanceof SetMealItem) {
				layoutDish.setVisibility(View.VISIBLE);
				layoutTitle.setVisibility(View.GONE);
				
				UsageObject usageObj = null ;
				
				// A view with no tag has never held a dish row, so the UsageObject constructor
				// tags it and binds the item. A tagged view is a reused holder that is rebound to
				// the new item.
				if ( view.getTag()==null) {
					usageObj = new UsageObject(view, (SetMealItem)obj);
					// The group is set after construction because the constructor receives none,
					// and the button listeners read it.
					usageObj.updateCategoryGroup(lCategoryGroup.get(position));
				} else {
					usageObj = (UsageObject)view.getTag();
					usageObj.updateSetMeal((SetMealItem)obj);
					usageObj.updateCategoryGroup(lCategoryGroup.get(position));
				}
				view.setTag(usageObj);

			} else if ( obj instanceof String) {
				
				layoutDish.setVisibility(View.GONE);
				layoutTitle.setVisibility(View.VISIBLE);
				
				TextView tvTitle = (TextView)view.findViewById(R.id.textViewCategory);
				tvTitle.setText((String)obj);
			}

		}
		
		return view;
	}
	
	/**
	 * Joins the ids and the price into one string, with priceNameId placed before price despite
	 * the parameter order. Example: getKey(5, 12, 3.5, 2) gives "5,12,2,3.5". Every put and get
	 * must pass arguments in the same order for lookups to match.
	 */
	static String getKey(long catId, long dishId, double price, long priceNameId) {
		return  Long.toString(catId) + "," +             
                Long.toString(dishId) + "," + 
				Long.toString(priceNameId)+ "," + 
                Double.toString(price);
	}
	
	/**
	 * View holder for a dish row, stored as the row's tag. It keeps the row's widgets, the bound
	 * SetMealItem, and the group whose running total the buttons update.
	 */
	class UsageObject {

		View lDish ;
		ImageView ivPlus;
		ImageView ivMinus;
		TextView tvQty;
		TextView tvTitle;
		TextView tvSub;
		TextView tvSub1;
		ImageView ivDish;

		SetMealItem obj ;
		GroupCategoryTotalQty cat ;

		UsageObject(View view, SetMealItem obj  ) {
			view.setTag( this );

			lDish = view.findViewById(R.id.layoutDish);
			ivPlus = (ImageView)view.findViewById(R.id.buttonPlus);
			ivMinus = (ImageView)view.findViewById(R.id.buttonMinus);
			tvQty = (TextView)view.findViewById(R.id.buttonOrderQty);
			tvTitle = (TextView)view.findViewById(R.id.textViewTitle);
			tvSub = (TextView)view.findViewById(R.id.textViewSub);
			tvSub1 = (TextView)view.findViewById(R.id.textViewPriceName);
			ivDish = (ImageView)view.findViewById(R.id.imageViewDish);
			
			this.obj = obj;
			this.cat = cat;

			// initial() sets up the button listeners once per holder; update() fills the widgets
			// from the bound item.
			initial();
			update(this);
		}

		void updateSetMeal( SetMealItem obj ) {
			this.obj = obj ;
			update(this);
		}

		void updateCategoryGroup( GroupCategoryTotalQty cat ) {
			// A null group (a fixed-quantity row) gets a fresh inclusive group with max 0, which
			// turns off the cap check in the plus listener.
			if ( cat==null ) {
				GroupCategoryTotalQty inclusive = new GroupCategoryTotalQty(INCLUSIVE_CAT_ID);
				inclusive.setMinMaxQtyPerGroup(0, 0);
				this.cat = inclusive;
			} else  {
				this.cat = cat;
			}
		}

		
		/**
		 * Run once, when the view holder is created.
		 */
		void initial() {

			Dish dish = obj.getDish() ;
			
			if(tvTitle!=null) {
				tvTitle.setText(dish!=null?dish.getName(): "");
			}

			if(ivDish !=null){
				// A null dish or a failing thumbnail load falls back to the empty_dish image
				// instead of throwing.
				try{
					Bitmap bm = manager.getImageThumb(dish.getPicture(0), true);
					if ( bm!=null ) {
						ivDish.setImageBitmap(bm);
					} else 
						ivDish.setImageResource(R.drawable.empty_dish);
				}catch(Exception e){
					ivDish.setImageResource(R.drawable.empty_dish);
				}
			}
			
			if(tvSub !=null){
					try{
						String s = context.getString(R.string.msg_set_meal_optional, manager.formatPrice(obj.getPrice(), false));
						tvSub.setText(s);
					}catch(ArrayIndexOutOfBoundsException e){
					}
					
					tvSub.setVisibility(View.VISIBLE);
			}

			// Both buttons carry the holder as their tag, so listeners set up once here act on
			// whatever item and group the holder is bound to at the time of the click.
			ivPlus.setTag(this) ;
			ivMinus.setTag(this) ;


			ivPlus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UsageObject usageObject = (UsageObject)v.getTag() ;
					SetMealItem obj = usageObject.obj;

					// A max of 0 means no cap. Example: max 3 with a running total of 3 shows the
					// toast and adds nothing.
					if ( (usageObject.cat.getMaxQty()>0) && (usageObject.cat.getCurQty()>=usageObject.cat.getMaxQty()) ) {
						AlertUtils.showToast(context, R.string.msg_add_not_allowed_category_limit);
					} else {
						// Options are listed in the dish description after '#', separated by ';'.
						// A trailing ';' allows multiple selections.
						if(!TextUtils.isEmpty(obj.getDish().getDescription())) {
							
							// Example: "Latte#Hot;Iced" yields the options Hot and Iced with a
							// single-choice dialog. "Latte#Sugar;Milk;" yields Sugar and Milk with
							// a multi-choice dialog, since split drops the trailing empty string.
							// Only the text between the first '#' and any second '#' is read.
							String[] info = obj.getDish().getDescription().split("\\#");
							
							if(info!=null && info.length>1){
		
								String[] options = info[1].split("\\;");
								
								if(options!=null && options.length>=1) {
		
									if (info[1].endsWith(";") && info[1].length()>=1) {
										selectDishMultipleOptions(pDish, options, (UsageObject)v.getTag());
										
									} else {
										selectDishOptions(pDish, options, (UsageObject)v.getTag());
									}
									
									// When a dialog opens, the quantity is left alone here; the
									// dialog's buttons add the unit.
									return;
								}
		
							}
							
						}
						
						obj.setQty(obj.getQty() + 1);
						
						usageObject.cat.setCurQty( usageObject.cat.getCurQty() +1 );
						
						update(usageObject);
					}

				}           	


			});

			ivMinus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UsageObject usageObject = (UsageObject)v.getTag() ;
					SetMealItem obj = usageObject.obj;

					// The dish quantity and the group total are lowered together, and only while
					// the quantity is above zero.
					if (obj.getQty() > 0) {
						obj.setQty(obj.getQty() - 1);

						usageObject.cat.setCurQty( usageObject.cat.getCurQty()-1 );
					}
					update(usageObject);
				}          
			});

		}

		/**
		 * Run each item is (re)done.
		 */
		private void update(UsageObject usageObject) {
			// Runs on every bind and after each quantity change, reading the item given rather
			// than any captured one.
			SetMealItem obj = usageObject.obj;

			Dish dish = obj.getDish();

			tvTitle.setText(dish.getName());

			if(ivDish !=null){
				Bitmap bm = manager.getImageThumb(dish.getPicture(0), true);
				if ( bm!=null ) {
					ivDish.setImageBitmap(bm);
				} else 
					ivDish.setImageResource(R.drawable.empty_dish);
			}

			if(tvSub1 !=null){
				tvSub1.setText(this.obj.getPriceName(manager.pricesName));
				tvSub1.setVisibility(View.VISIBLE);
			}
			
			if(tvSub!=null){

				// This optional-price text is replaced below, by the plain price for enabled items
				// or by "Inclusive" otherwise.
				tvSub.setText(context.getString(R.string.msg_set_meal_optional, manager.formatPrice(this.obj.getPrice(), false)));
				tvSub.setVisibility(View.VISIBLE);
			}

			// Dishes flagged with a stock alert get a grey quantity background; all others get
			// orange.
			if ( dish.isStockAlert() ) 
				tvQty.setBackgroundColor(context.getResources().getColor(R.color.light_grey_v2));
			else 
				tvQty.setBackgroundColor(context.getResources().getColor(R.color.orange_v2));

			if ( obj.isEnable() ) {
				ivPlus.setEnabled(true);
				tvQty.setText( Integer.toString(obj.getQty()) );
				
				tvSub.setText( manager.formatPrice( obj.getPrice(), false ) );
				
				// Minus is enabled only while there is something to remove.
				if (obj.getQty() > 0 ) {
					ivMinus.setEnabled(true);
				} else  {
					ivMinus.setEnabled(false);
				}
			}
			else {
				ivPlus.setEnabled(false); 
				ivMinus.setEnabled(false); 
				
				tvQty.setText( Integer.toString(obj.getQty()) );
				
				tvSub.setText( "Inclusive"  );
			}

			// Asks the list to redraw so the new quantity and button states appear.
			notifyDataSetChanged();

		}

		
		private void selectDishMultipleOptions(final PriceDish pDish, final String options[], final UsageObject object) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
	        // Holds the checked state of each option, updated tap by tap, since the listener
	        // reports only changes.
	        final boolean[] selection = new boolean[options.length];
			builder.setTitle(object.obj.getDish().getName());

			builder.setMultiChoiceItems(options, selection, new DialogInterface.OnMultiChoiceClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					selection[which] = isChecked;
				}
			});

			// Opens the free-text dialog instead; its OK adds the unit with the typed comment.
			builder.setNeutralButton(R.string.button_edit_option, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					inputOptionDialog(pDish, object,"");
				}
			});
			
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					StringBuilder sb = new StringBuilder();

				    // Example: with options Sugar, Milk and Ice and the first and third checked,
				    // the comment becomes "Sugar, Ice". With none checked, the comment is empty
				    // but one unit is still added.
				    for( int i=0; i<selection.length; i++) {
				        if ( selection[i] ) {
				        	if (sb.length()>0) {
				        		sb.append(", " + options[i]);
				        	} else {
				        		sb.append(options[i]);
				        	}
				        }

				    }

					object.obj.setComment( sb.toString() );
					object.cat.setCurQty( object.cat.getCurQty()+1 );
					object.obj.setQty( object.obj.getQty()+1 );

					update(object);
				}});
			
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}});
			
			
			// Not cancelable, so the dialog closes only through one of its three buttons.
			builder.setCancelable(false);

			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
		private void selectDishOptions(final PriceDish pDish, final String options[], final UsageObject object) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setTitle(object.obj.getDish().getName())
					.setItems(options, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Tapping an option closes the list dialog and adds one unit, with
							// that option as the comment.
							object.obj.setComment(options[which]);
							object.obj.setQty( object.obj.getQty()+1 );
							object.cat.setCurQty( object.cat.getCurQty()+1 );

							update(object);
						}
					});
			
			
			builder.setNeutralButton(R.string.button_edit_option, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					inputOptionDialog(pDish, object,"");
				}
			});
			
			
			// OK adds one unit without changing the item's comment.
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					object.obj.setQty( object.obj.getQty()+1 );
					object.cat.setCurQty( object.cat.getCurQty()+1 );

					update(object);
				}});
			
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}});
			
			
			builder.setCancelable(true);

			AlertDialog dialog = builder.create();
			dialog.show();
	        
		}

		public void inputOptionDialog(final PriceDish dish, final UsageObject object,  String msg) {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(object.obj.getDish().getName());

			final EditText input = new EditText(context);
			// The field starts empty unless a non-empty msg is passed; the callers shown pass "".
			if ( !TextUtils.isEmpty( msg ) )
				input.setText(msg);
			input.setHint(R.string.dialog_order_comment);
			input.setMinLines(2);

			LinearLayout v = new LinearLayout(context);
			v.setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are given in pixels.
			params.setMargins(10, 20, 10, 20);
			v.addView(input, params);
			
			builder.setView(v);

			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String otherOptionMsg = input.getText().toString();
					Context mContext = getOuter().context;
					// The soft keyboard is hidden on every exit: OK, the cancel button, and a back
					// or outside cancel.
					KeyboardUtils.hideSoftKeyboard(mContext, input);

					// The typed text, which may be empty, replaces the comment.
					object.obj.setComment(otherOptionMsg);
					object.obj.setQty( object.obj.getQty()+1 );
					object.cat.setCurQty( object.cat.getCurQty()+1 );

					update(object);
				}});

			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
					Context mContext = getOuter().context;
					KeyboardUtils.hideSoftKeyboard(mContext, input);
				}});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					Context mContext = getOuter().context;
					KeyboardUtils.hideSoftKeyboard(mContext, input);
				}
			});


			builder.setCancelable(true);
			AlertDialog alertDialog = builder.create();

			input.requestFocus();

			alertDialog.show();
		}

		/**
		 * Gives the anonymous listeners inside UsageObject a way to reach the adapter, since
		 * inside them "this" is the listener.
		 */
		final QuickSetMealItemAdapter getOuter() {
            return QuickSetMealItemAdapter.this;
		}
		
	}

	/**
	 * Category group for set-meal items. It keeps its own copy of the category id so that check()
	 * can tell groups apart.
	 */
	public class GroupCategoryTotalQty extends CategoryGroupView<SetMealItem> {

		long catId = 0;


		public GroupCategoryTotalQty(long catId) {
			super(context, catId);
			
			this.catId = catId;

		}

		@Override
		public Dish getDish(SetMealItem obj) {
			if ( obj!=null ) {
				return obj.getDish();
			}
			return null;
		}

		public long getCatId() {
			return catId;

		}

		/**
		 * Example: with min 2, a current total of 2 passes and a current total of 1 fails.
		 */
		private boolean checkMinQty() {
			return (getMinQty()<=getCurQty());
		}
	}

	
}
