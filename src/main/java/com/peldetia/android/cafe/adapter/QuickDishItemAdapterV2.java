/*
 * Turns a list of dish categories into a flat sequence of grid cells for a quick-order screen: a
 * first row of shortcut buttons and category tabs, followed by the dishes of the open tab.
 * update() is the entry point. It stores the categories, attaches them to the enabled category
 * masters through updateCategoryMaster(), rebuilds the barcode index when the menu version
 * changes, and builds the first row with buildFirstRow(). getCount(), getDishes() and getView()
 * then map each grid position to a Container cell. The cell list for each master/second-category
 * pair is built by CategoryListGrouping on first use and cached. Sections are padded with
 * invisible filler cells to whole multiples of numColumn, so each section starts on a fresh row.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.adapter.mergeGroupPricesItems.GroupItemPriceMerge;
import com.peldetia.android.cafe.adapter.mergeGroupPricesItems.GroupPriceItems;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.peldetia.android.cafe.specialTag.SpecialTagUI;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.UsageDish;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class QuickDishItemAdapterV2 extends BaseAdapter {
	final static String TAG="QuickDishItemAdapterV2";
	Context context;
	DishManager manager=null;
	List<CategoryPriceDish> listCategoryPriceDish;
	/**
	 * Index into the open grouping's category list. buildFirstRow and setCategory reset it to 0,
	 * and buildView lists a category's dishes under collapsed tabs only when this is 0 or more.
	 */
	int selectedCategorySecond; // Selected second-level category
	List<CategoryPriceDish> listActiveCategoryPriceDish;
	List<String> listCategoryName;
	List<CategoryMaster> listCategoryMaster;
	/**
	 * Maps each upper-cased barcode, and that barcode without its first character, to the price
	 * dishes carrying it. update() rebuilds it only when the menu version changes, and it stays
	 * null until then.
	 */
	HashMap<String, List<PriceDish>> hBarcodePrice;
	
	/**
	 * Cell width in pixels applied to every drawn cell. -1 leaves the inflated layout's size. For
	 * any displayType other than 0, dish cells are also made square.
	 */
	int pictureGridWidth; 
	boolean showBarcode;
	boolean showPrice=false;
	/**
	 * Layout choice read from the self-order preference. 0 uses the text-only layout for every
	 * cell, and 1 to 3 pick a picture layout for dish cells in getView.
	 */
	int displayType=0;
	int numColumn;
	/**
	 * Index into listCategoryName, whose order is masters, then the all-categories entry, then
	 * plain categories. -1 means no tab is open.
	 */
	int selectedMasterCategory;
	 /**
	  * When set, keyword search returns only matches from category masters. The same preference
	  * also hides the all-categories entry and the plain category tabs.
	  */
	 boolean searchPromoOnly=false;
	// ----- mode
	public interface Mode{
		/**
		 * Non-negative codes mark content cells. Negative codes mark buttons, tabs and filler, and
		 * SELECTED, LEVEL_1_* and LEVEL_2 also serve as colour keys for getColorResource.
		 */
		public static final int CATEGORY=0;
		public static final int ITEM=1;
		public static final int ITEM_CATEGORY=2;// Category header within the item list
		public static final int TABLE_VIEW=200;
		public static final int FIRST_ROW_EMPTY=-500;
		public static final int CATEGORY_MASTER=-400;
		public static final int SECOND_ROW_CATEGORY=-550;
		public static final int ITEM_EMPTY=-600;
		public static final int PENDING_LIST=201;
		public static final int PAID_LIST=202;
		public static final int PAYMENT=203;
		public static final int FILTER=-100;
		public static final int BACK=-125;
		public static final int CHECKOUT_ORDER=-110;
		public static final int SAVE_ORDER=-120;
		public static final int TAKEAWAY=-130;
		public static final int MEMBERSHIP=-150;
		public static final int SELECTED=-1000;
		public static final int BARCODE=-200;
		public static final int DISCOUNT1=-160;
		public static final int DISCOUNT2=-170;
		public static final int SEARCH=-300;
		public static final int ITEM_PRICE_GROUPING=3;
		public static final int LEVEL_1_GROUP=-1112;
		public static final int LEVEL_1_CATEGORY=-1111;
		public static final int LEVEL_1_SHORTCUT=-1110;
		public static final int LEVEL_1=-1100;
		public static final int LEVEL_2=-1200;
	}
	/**
	 * Cache of built cell lists keyed by generateKey(master, second). Only update() clears it, so
	 * each pair is built once per update.
	 */
	Map<String, CategoryListGrouping> mapCategoryGrouping=null;
	/**
	 * Last menu version seen by update(). It starts at 0, so while the stored version stays 0 the
	 * barcode index is never built.
	 */
	int menuVer=0;
	/**
	 * Returns the master for the open tab, or null when the open tab is the all-categories entry,
	 * a plain category, or nothing.
	 */
	public CategoryMaster getSelectedCategoryMaster(){
		if(listCategoryMaster==null||listCategoryMaster.size()<=0)return null;
		else
		if(selectedMasterCategory<0||selectedMasterCategory>=listCategoryMaster.size())return null;
		else
		return listCategoryMaster.get(selectedMasterCategory);
	}
	
	/**
	 * Holds one tab's categories in list and the flattened cells built from them in lView.
	 * collapse decides whether several categories appear as a row of second-level tabs or are all
	 * expanded with headers.
	 */
	class CategoryListGrouping{
		List<CategoryPriceDish> list=null;
		List<Object> lView=null;
		boolean collapse=true;
		/**
		 * Returns null past the end, which getView then leaves undrawn.
		 */
		Object getView(int iIndex){
			if(lView==null||iIndex>=lView.size())return null;
			else
			return lView.get(iIndex);
		}
		int getTotalCount(){
			if(lView==null)return 0;
			else
			return lView.size();
		}
		
		/**
		 * Appends the cells of category iIndex to lView and returns how many cells they take,
		 * rounded up to a multiple of iNumColumn. It returns 0 without adding anything when the
		 * list is empty. The content2 of each cell is iIndex, which getView later uses as the
		 * colour index.
		 */
		int buildIndividualView(
			int iIndex,
			boolean iFlagAddHeader,
			int iNumColumn
		){
			if(list==null||list.size()<=0)return 0;
			else{
				CategoryPriceDish lCategoryPriceDish;
				lCategoryPriceDish=list.get(iIndex);
				int iItemCount=0;
				if(iFlagAddHeader){
					// The header shares the first row with the dishes and counts toward its
					// padding.
					lView.add(new Container(
						Mode.ITEM_CATEGORY, // Category header row
						context.getString(R.string.quick_category_name, lCategoryPriceDish.category.getDisplayName(false)),
						iIndex
					));
					++iItemCount;
				}
				// With price grouping on, a dish with several prices can become one
				// ITEM_PRICE_GROUPING cell, carrying the merge helper as content4, instead of one
				// cell per price.
				if(PrefManager.getGroupItemDifferentPrice(context)){
					GroupItemPriceMerge mGroupItemPriceMerge=
									new GroupItemPriceMerge(
										context,
										lCategoryPriceDish);
					List<PriceDish> lListPriceDish;
						   lListPriceDish=mGroupItemPriceMerge.getFilterPriceDishList();
					for(int iIndx=0;iIndx<lListPriceDish.size();iIndx++){
						PriceDish curPriceDish=lListPriceDish.get(iIndx);
						long dId=curPriceDish.getDish().getId();
						if(curPriceDish.getDish().getListPrices().size()>1){
							int totalCurPriceDishPriceListSize=0;
							// Under a master, the price count depends on the master's kind. The
							// checks run in order, and a later matching kind overwrites the
							// earlier count.
							if(getSelectedCategoryMaster()!=null){
								if(getSelectedCategoryMaster().getlPrice().size()>0){
									// Price-name masters count the dish's prices whose name id is
									// in the master's price list. For example, two of three prices
									// listed gives 2 and therefore a grouping cell.
									for(int i=0;i<curPriceDish.getPriceList().size();i++){
										if(getSelectedCategoryMaster().getlPrice().size()>0
											&&
											getSelectedCategoryMaster().getlPrice().contains(curPriceDish.getDish().getListPrices().get(i).getNameId()))
											totalCurPriceDishPriceListSize++;
									}
								}
								if(getSelectedCategoryMaster().getlItem().size()>0){
									totalCurPriceDishPriceListSize=
										mGroupItemPriceMerge.getTotalListItemPricesCount(
											curPriceDish.getCategoryMaster(), 
											dId
										);
								}
								if(getSelectedCategoryMaster().getlCategory().size()>0){
									totalCurPriceDishPriceListSize=curPriceDish.getPriceList().size();
								}
								// More than one counted price gives a grouping cell; 0 or 1 gives
								// a plain item cell.
								if(totalCurPriceDishPriceListSize>1){
									lView.add(new Container(
										QuickDishItemAdapterV2.Mode.ITEM_PRICE_GROUPING, 
										curPriceDish, 
										iIndex, 
										lCategoryPriceDish, 
										mGroupItemPriceMerge));
								}else{
									lView.add(new Container(
										QuickDishItemAdapterV2.Mode.ITEM, 
										curPriceDish, 
										iIndex, 
										lCategoryPriceDish)); 
								}
							}else{
								// Outside a master (the all-categories entry or a plain category),
								// the count is how many prices in this category belong to a dish
								// with the same name.
								int dishCount=0;
								for(int m=0; m<lCategoryPriceDish.getPrices().size(); m++){
									if(lCategoryPriceDish.getPrices().get(m).getDish().getName().compareTo(curPriceDish.getDish().getName())==0){
										dishCount++;
									}
								}
								if(dishCount>1){
									lView.add(new Container(
										QuickDishItemAdapterV2.Mode.ITEM_PRICE_GROUPING, 
										curPriceDish, 
										iIndex, 
										lCategoryPriceDish, 
										mGroupItemPriceMerge)); 
								}else{
									lView.add(new Container(
										QuickDishItemAdapterV2.Mode.ITEM, 
										curPriceDish, 
										iIndex, 
										lCategoryPriceDish)); 
								}
							}
						}
						else
							lView.add(new Container(
								QuickDishItemAdapterV2.Mode.ITEM, 
								curPriceDish, 
								iIndex, 
								lCategoryPriceDish));
					}
					// Counts one cell per filtered price dish, matching the one cell added on each
					// loop pass.
					iItemCount+=lListPriceDish.size();
				}else{
					for(int iINx=0;iINx<lCategoryPriceDish.getPrices().size();iINx++) {
						lView.add(new Container(
							QuickDishItemAdapterV2.Mode.ITEM, 
							lCategoryPriceDish.getPrices().get(iINx), 
							iIndex, 
							lCategoryPriceDish));
					}
					iItemCount+=lCategoryPriceDish.getPrices().size();
				}
				// -- Make this item totally aligned
				int iAligned=iNumColumn;
				while(iItemCount>iAligned)
					iAligned+=iNumColumn;
				while(iItemCount<iAligned){
					lView.add(new Container(Mode.ITEM_EMPTY,null));
					iItemCount+=1;
				};
				return iAligned;
			}
		}
		
		/**
		 * Rebuilds lView from scratch and returns its cell count. On any exception it reports the
		 * error and returns 0, leaving lView with whatever was added before the failure. The
		 * adapter sizes the grid from getTotalCount(), not from this return value.
		 */
		public int buildView(
			int iNumColumn,
			int iSelectedSecondCategory){
			lView=null;
			int iNumItem=0;
			try{
				lView=new ArrayList<Object>();
				// Only several categories need second-level tabs. A single category is listed
				// directly, without a header.
				if(list.size()>1){ // (1) Create Second Category
					if(collapse){ // (a) If We Have More Than One Second Category Make Them Collapsed
						for(int iIndx=0;iIndx<list.size();iIndx++){
							lView.add(new Container(
								QuickDishItemAdapterV2.Mode.SECOND_ROW_CATEGORY,
								context.getString(R.string.quick_category_name, list.get(iIndx).category.getDisplayName(false)),
								new Integer(iIndx)));
						}
						iNumItem+=list.size();
						// Pads the tab row with FIRST_ROW_EMPTY cells so dishes start on a new
						// row. For example, five tabs and four columns give eight cells.
						// iNumColumn must be positive, or these rounding loops never end.
						int iNumCat=iNumColumn; // == We add blank if it is not enough
						while(list.size()>iNumCat)
							iNumCat+=iNumColumn;
						while(iNumItem<iNumCat){ // fill the remaining cells of the row
							lView.add(new Container(Mode.FIRST_ROW_EMPTY,null));
							iNumItem++;
						}
						// -- (b) Only if any second category specified 
						if(iSelectedSecondCategory>=0)
							iNumItem+=buildIndividualView(iSelectedSecondCategory,false,iNumColumn);
					}else{ // (b) If We Have More Than One Second Category Make Them Expanded
						// Expanded mode gives each category a header cell and its own padded run
						// of dishes.
						for(int iIdx=0;iIdx<list.size();iIdx++)
							iNumItem+=buildIndividualView(iIdx,true,iNumColumn);
					}						
				}else // No need to create second category
					iNumItem+=buildIndividualView(0, false, iNumColumn);
			}catch(Exception e){
				DishManager.eventError(
					"QuickItemAdapterV2", 
					"buildView"+
					" has encountered "+e.getClass().getName()+ 
					":"+e.getMessage());
				return 0;
			}
			return iNumItem;
		}
	}
	
	/**
	 * Reads the search and image preferences, then runs update(). Its buildFirstRow() replaces the
	 * -1 set here with 0 whenever any tab exists.
	 */
	public QuickDishItemAdapterV2(Context context, List<CategoryPriceDish> list,int pictureGridWidth,int numColumn){
		this.context = context;
		manager = DishManager.getInstance();
		this.pictureGridWidth=pictureGridWidth;
		selectedMasterCategory=-1; // Close
		this.numColumn=numColumn;
		searchPromoOnly=PrefManager.getShowCategoryGroupingOnly(context,"_quick");
		displayType=PrefManagerSO.getQuickOrderShowImageType(context);
		update(list);
	}
	
	/**
	 * One grid cell, where mode picks how getView draws it. Depending on the mode, content1 is a
	 * label String or a PriceDish, content2 an Integer index, content3 the owning
	 * CategoryPriceDish, and content4 a GroupItemPriceMerge.
	 */
	public class Container{
		int mode;
		Object content2,content3,content4;
		Object content1;
		Container(int mode,Object content1){
			this.mode=mode;
			this.content1=content1;
			this.content2=null;
		}
		
		Container(int mode,Object content1,Object content2){
			this.mode=mode;
			this.content1=content1;
			this.content2=content2;
		}
		
		Container(int mode,Object content1,Object content2,Object content3){
			this.mode=mode;
			this.content1=content1;
			this.content2=content2;
			this.content3=content3;
		}

		Container(int mode,Object content1,Object content2,Object content3,Object content4){
			this.mode=mode;
			this.content1=content1;
			this.content2=content2;
			this.content3=content3;
			this.content4=content4;
		}
		public int getMode() {
			return mode;
		}
		public void setMode(int mode) {
			this.mode = mode;
		}
		public Object getContent1() {
			return content1;
		}
		public void setContent1(Object content) {
			this.content1 = content;
		}
		public Object getContent2() {
			return content2;
		}
		public void setContent2(Object content2) {
			this.content2 = content2;
		}

		public Object getContent3() {
			return content3;
		}

		public Object getContent4() {
			return content4;
		}
		
		public void setContent4(Object content4) {
			this.content4 = content4;
		}
		
		
		public void setContent3(Object content3) {
			this.content3 = content3;
		}	
	}
	
	/**
	 * Opening a tab always selects its first second-level category. The cache needs no reset
	 * because it is keyed by both indices.
	 */
	public void setCategory(int category){
		this.selectedMasterCategory=category;
		selectedCategorySecond=0; // Default to the first category under the master category
	}
	
	public int getCategory(){
		return selectedMasterCategory;
	}
	
	public void setCategorySecond(int categorySecond){
		this.selectedCategorySecond=categorySecond;
	}
	
	public int getCategorySecond(){
		return selectedCategorySecond;
	}
	
	
	/**
	 * Shortcut buttons followed by one CATEGORY_MASTER cell per tab name, rebuilt by
	 * buildFirstRow().
	 */
	List<Container> listFirsRow;
	/**
	 * Shown on the filter button label. A new value appears there only after buildFirstRow() runs
	 * again through update().
	 */
	String priceFilter="*";
	public void setPriceFilter(String filter){
		this.priceFilter=filter;
	}
	
	/**
	 * Must run before getCount or getView return anything useful. It drops the cell cache,
	 * re-links categories to masters, refreshes the barcode index if the menu version changed, and
	 * rebuilds the first row, which also resets the tab selection.
	 */
	public void update(List<CategoryPriceDish> listCategoryPriceDish){
		mapCategoryGrouping=null;
		this.listCategoryPriceDish=listCategoryPriceDish;
		updateCategoryMaster();
		int tmpMenuVer=PrefManager.getMenuVer(context);
		// The barcode index depends only on the menu, so it is rebuilt only when the stored
		// version differs from the last one seen.
		if(this.menuVer!=tmpMenuVer){
			this.menuVer=tmpMenuVer;
			hBarcodePrice=new HashMap<String, List<PriceDish>>();
			for(CategoryPriceDish cpd : listCategoryPriceDish){
				for(PriceDish pd : cpd.lPrice){
					try{
						if(pd.getDish()!=null){
							if(!TextUtils.isEmpty(pd.getDish().getBarcode())){
								List<PriceDish> lpdTmp=null;
								// A barcode field may list several codes separated by commas. For
								// "abc, 12", the upper-cased parts are "ABC" and " 12", and the
								// first trimmed part is the lookup key.
								String upperBarcode=pd.getDish().getBarcode().toUpperCase();
								String[] lookupKeys=upperBarcode.split(",");
								lpdTmp=hBarcodePrice.get(lookupKeys.length>1?lookupKeys[0].trim():upperBarcode);
								if(lpdTmp==null){
									lpdTmp = new ArrayList<PriceDish>();
									lpdTmp.add(pd);
									
									String[] barcodes = lookupKeys;
									if(barcodes!=null&&barcodes.length>1){
										
										for(String curBarcode : barcodes){
											curBarcode=curBarcode.trim();
											hBarcodePrice.put(curBarcode,lpdTmp);
											// Each code is also stored without its first
											// character, so "ABC" is found by both "ABC" and "BC".
											// All keys from one field share one list.
											if(curBarcode.length()>1)
												hBarcodePrice.put(curBarcode.substring(1),lpdTmp);
										}
										
									}else{
										String barcode = upperBarcode;
										hBarcodePrice.put(barcode,lpdTmp);
										if(barcode.length()>1)
											hBarcodePrice.put(barcode.substring(1),lpdTmp);
									}
								}else{
				
									// A later price dish under the same key is appended, unless
									// one with the same dish id and price position is already
									// there.
									boolean noAdd=false;
									for(PriceDish curPriceDishntity:lpdTmp){
										if(
											curPriceDishntity.getDish().getId()==pd.getDish().getId()
											&&
											curPriceDishntity.getPricePos()==pd.getPricePos()){
											noAdd=true;
											break;
										}
									}
									if(!noAdd){
										lpdTmp.add(pd);
									}
								}
							}
						}else
							DishManager.eventError(
								"QuickOrder",
								"Unexpected Dish is null");
					}catch(Exception e){
						DishManager.eventError(
							"QuickOrder",
							"Encountered "+e.getClass().toString()+":"+e.getMessage());
					}
					
				}
			}
			// Barcode features are offered only when at least one key was stored.
			if(hBarcodePrice!=null&&!hBarcodePrice.isEmpty())
				showBarcode=true;
			else
				showBarcode=false;
		}
		buildFirstRow();
	}
	
	/**
	 * Reports whether the set of enabled category masters differs, by name, from the one linked by
	 * the last updateCategoryMaster(). It returns false when both are empty, and true when the
	 * counts differ or either list is null.
	 */
	public boolean checkCategoryMasterHasExpired() {
		List<CategoryMaster> listCategoryMasterNow = manager.getCategoryMasterEnable(1);
		boolean flagExpired=false;
		if(
			!(
				(
					listCategoryMasterNow!=null
					&&
					!listCategoryMasterNow.isEmpty()
				)
				||
				(
					!listCategoryMaster.isEmpty() 
					&& 
					!listCategoryMaster.isEmpty()
				)
			)
		){
			return false;
		}
		if(
			!(
				listCategoryMasterNow!=null
				&&
				listCategoryMaster!=null
				&&
				listCategoryMasterNow.size()==listCategoryMaster.size()
			)
		){
			return true;
		}
		// Names in the current list start in setNowOnly and move to setBothOnly when the cached
		// list has them too. A cached name found in neither set means a master disappeared.
		HashSet<String> setNowOnly=new HashSet<String>();
		HashSet<String> setBothOnly=new HashSet<String>();
				
		for(CategoryMaster cm : listCategoryMasterNow){
			setNowOnly.add(cm.getName(false));
		}
		for(CategoryMaster cm : listCategoryMaster){
			String cmName=cm.getName(false);
			if(setNowOnly.contains(cmName)){
				setNowOnly.remove(cmName);
				setBothOnly.add(cmName);
			}else if(setBothOnly.contains(cmName)){
				// A cached name that was already moved means two cached masters share a name. This
				// is reported but not counted as a change.
				DishManager.eventWarning(
					"PROMO",
					"Duplicate promotion name has been detected - "+cmName);
			}
			else{
				flagExpired=true;
				break;
			}
		}
		// Names left only in the current list mean a master was added. For example, cached {A,B}
		// against current {A,C} already stops at B, while cached {A,A} against {A,B} reaches this
		// point with B left over.
		if(!flagExpired&&setNowOnly.size()>0)
			flagExpired=true;
		
		return flagExpired;
	}
	
	/**
	 * Attaches each category to the enabled masters that select it, stores the matches as each
	 * master's tag, and builds listCategoryName in tab order. Example: masters A (two categories)
	 * and B (one), plain categories X and Y, with grouping-only off, give +A, B, the
	 * all-categories entry with a + prefix, X, Y.
	 */
	public void updateCategoryMaster(){
		listCategoryName=new ArrayList<String>();
		listCategoryMaster=manager.getCategoryMasterEnable(1);
		if(listCategoryMaster!=null&&listCategoryMaster.size()>0){
			for(CategoryMaster cm : listCategoryMaster){
				// Gives each master a fresh list, so repeated updates do not pile up old matches.
				cm.setTag(new ArrayList<CategoryPriceDish>());
			}
		}
		// Plain category names are appended here; master names are inserted in front of them
		// afterwards.
		for(CategoryPriceDish cpd : listCategoryPriceDish){ 
			if(!PrefManager.getShowCategoryGroupingOnly(context,"_quick")){
				listCategoryName.add(
					context.getString(R.string.quick_category_name, cpd.category.getDisplayName(false)));
			}
			cpd.getDishCount();
			if(listCategoryMaster.size()>0){
				long categoryId=cpd.getCategory().getId();
				for(int i=0;i<listCategoryMaster.size();i++){
					CategoryMaster cm=listCategoryMaster.get(i);
					// Each master selects by exactly one kind, tried in order. Category ids add
					// the shared category, while price names or item lists add a filtered copy
					// only when it keeps at least one price.
					if(cm.getlCategory()!=null&&!cm.getlCategory().isEmpty()){
						for(Category def : cm.getlCategory()){
							if(categoryId==def.getId()){
								List<CategoryPriceDish> lcmp=(List<CategoryPriceDish>)listCategoryMaster.get(i).getTag();
								lcmp.add(cpd);
								break;
							}
						}
					}else if(cm.getlPrice()!=null&&!cm.getlPrice().isEmpty()){
						CategoryPriceDish cpdx=new CategoryPriceDish(manager,cpd.category,cpd.getPrices(),false,cm.getlPrice());
						if(cpdx.getPrices()!=null&&!cpdx.getPrices().isEmpty()){
							List<CategoryPriceDish> lcmp=(List<CategoryPriceDish>)listCategoryMaster.get(i).getTag();
							lcmp.add(cpdx);
						}
					}else if(cm.getlItem()!=null&&!cm.getlItem().isEmpty()){
						CategoryPriceDish cpdx=new CategoryPriceDish(manager,cpd,cm,cm.getlItem());
						if(cpdx.getPrices()!=null&&!cpdx.getPrices().isEmpty()){
							List<CategoryPriceDish> lcmp=(List<CategoryPriceDish>)listCategoryMaster.get(i).getTag();
							lcmp.add(cpdx);
						}
					}
				}
			}
		}
		// Inserting at idx keeps the masters first, in master order, ahead of the plain names. A
		// leading + marks a master with more than one category, which opens second-level tabs.
		int idx=0;
		for(CategoryMaster cm : listCategoryMaster){
			List<CategoryPriceDish> lcmp=(List<CategoryPriceDish>)cm.getTag();
			for(CategoryPriceDish cpdm:lcmp){
				cpdm.getPriceCount();
			}
			if(lcmp.size()>1)
				listCategoryName.add(idx,"+"+context.getString(R.string.quick_category_name, cm.getName(false)));
			else
				listCategoryName.add(idx,context.getString(R.string.quick_category_name, cm.getName(false)));
			idx++;
		}
		// The all-categories entry sits right after the masters, matching index 0 of the plain
		// section in getSelectedListActive.
		if(!PrefManager.getShowCategoryGroupingOnly(context,"_quick")){
			listCategoryName.add(idx,"+"+context.getString(R.string.quick_category_all));
		}
	}

	/**
	 * Each shortcut is added only when its preference is exactly "1", always in this fixed order,
	 * before the tab cells. The content2 of each tab cell is its index in listCategoryName.
	 */
	void buildFirstRow(){
		listFirsRow=new ArrayList<Container>();
		
		if(PrefManager.getQuickBack(context).compareTo("1")==0){
			listFirsRow.add(new Container(Mode.BACK, context.getString(R.string.quick_grid_back)));
		}
		if(PrefManager.getQuickSave(context).compareTo("1")==0){
			listFirsRow.add(new Container(Mode.SAVE_ORDER, context.getString(R.string.quick_grid_save_order)));
		}
		if(PrefManager.getQuickCheckout(context).compareTo("1")==0){
			listFirsRow.add(new Container(Mode.CHECKOUT_ORDER, context.getString(R.string.quick_grid_checkout_order)));
		}
		if(PrefManager.getQuickTakeAway(context).compareTo("1")==0){
			listFirsRow.add(new Container(Mode.TAKEAWAY, PrefManager.getTableDefault()));
		}
		if(PrefManager.getQuickMember(context).compareTo("1")==0){
			listFirsRow.add(new Container(Mode.MEMBERSHIP, context.getString(R.string.quick_membership)));
		}
		if(PrefManager.getQuickDiscountType1(context).compareTo("1")==0){
			listFirsRow.add(new Container(Mode.DISCOUNT1, PrefManager.getDiscountNameType1(context)));
		}
		if(PrefManager.getQuickDiscountType2(context).compareTo("1")==0){
			listFirsRow.add(new Container(Mode.DISCOUNT2, PrefManager.getDiscountNameType2(context)));
		}
		if(PrefManager.getQuickBarcode(context).compareTo("1")==0){
			listFirsRow.add(new Container(Mode.BARCODE, context.getString(R.string.quick_grid_barcode)));
		}
		if(PrefManager.getQuickSearch(context).compareTo("1")==0){
			listFirsRow.add(new Container(Mode.SEARCH, context.getString(R.string.button_search)));
		}
		if(PrefManager.getQuickFilter(context).compareTo("1")==0){
			listFirsRow.add(new Container(Mode.FILTER, context.getString(R.string.quick_grid_price,priceFilter)));
		}
		for(int indx=0;indx<listCategoryName.size();indx++){
			listFirsRow.add(new Container(Mode.CATEGORY_MASTER,listCategoryName.get(indx),new Integer(indx)));
		}
		// ----	set the first category master to open
		if(listCategoryName.size()>0)
			selectedMasterCategory=0; // Default open
		else
			selectedMasterCategory=-1;
		// Rebuilding the first row always reopens the first tab and its first second-level
		// category.
		selectedCategorySecond=0;
	}
	
	
	/**
	 * For example, master 2 and second 0 give "2|0".
	 */
	String generateKey(int iCategoryMaster,int iCategorySecond){
		return 	iCategoryMaster+"|"+iCategorySecond;
	}
	
	/**
	 * Returns the cached grouping for a tab and second-level index, building and caching it on
	 * first request. A negative master index is treated as 0. Masters expand when their display
	 * value is 1, the all-categories entry always expands, and a single plain category is listed
	 * without tabs.
	 */
	public CategoryListGrouping getSelectedListActive(
		int iCategoryMaster,
		int iCategorySecond){
		String key=generateKey(iCategoryMaster,iCategorySecond);
		if(mapCategoryGrouping==null)
			mapCategoryGrouping=new HashMap<String,CategoryListGrouping>();
		if(mapCategoryGrouping.containsKey(key))
			return mapCategoryGrouping.get(key);
		else{
			CategoryListGrouping cListGrp=new CategoryListGrouping();
			if(iCategoryMaster<0)iCategoryMaster=0;
			if(iCategoryMaster<listCategoryMaster.size()){
				cListGrp.list=(List<CategoryPriceDish>)listCategoryMaster.get(iCategoryMaster).getTag();
				if(listCategoryMaster.get(iCategoryMaster).getDisplay()==1)
					cListGrp.collapse=false;
				else
					cListGrp.collapse=true;
			}
			else{
				// ---	Plain categories after the master categories; index 0 is all categories
				iCategoryMaster-=listCategoryMaster.size();
				// After subtracting the master count, 0 is the all-categories entry and k is plain
				// category k-1. With two masters, tab 4 maps to listCategoryPriceDish.get(1).
				if(iCategoryMaster==0){
					cListGrp.list=listCategoryPriceDish;
					cListGrp.collapse=false;
				}else{
					cListGrp.list=new ArrayList<CategoryPriceDish>();
					cListGrp.list.add(listCategoryPriceDish.get(iCategoryMaster-1));
				}
			}
			// The second index matters only for collapsed groupings, yet it is part of the key, so
			// each choice builds its own list.
			cListGrp.buildView(numColumn, iCategorySecond);
			mapCategoryGrouping.put(key, cListGrp);
			return cListGrp;
		}
	}

	/**
	 * Returns a one-element list with the first price dish matching both the dish id and the price
	 * position, or null when none matches.
	 */
	public List<PriceDish> search(int dishId,int pricePos){
		List<PriceDish> lPriceDish=new ArrayList<PriceDish>();
		for(CategoryPriceDish cpd : listCategoryPriceDish){
			for(PriceDish p : cpd.lPrice){
				if(p.getDish().getId()==dishId&&pricePos==p.getPricePos()){
					// this is the exact match
					lPriceDish.add(p);
					return lPriceDish;
				}
			}
		}
		return null;
	}

        // Active Promotion Search Should Concat To Complete Search
	public List<PriceDish> searchKeyword(String keyword){
            // Lower-cases the keyword and gathers matches in two passes. First come clones from
            // each enabled master, tagged with that master and category so its pricing context
            // goes with them. Then, unless searchPromoOnly is set, come the plain price dishes
            // themselves with the master cleared. The same dish can therefore appear more than
            // once.
            List<PriceDish> lPriceDish=new ArrayList<PriceDish>();
            keyword=keyword.toLowerCase();
        	if(listCategoryMaster!=null){
        		for(CategoryMaster cm : listCategoryMaster) {
        			if(CategoryMaster.checkCategoryMasterEnable(cm,1) && cm.getTag()!=null && cm.getTag() instanceof List) {
                            for(CategoryPriceDish cpd:(List<CategoryPriceDish>)cm.getTag()){
                                for(PriceDish p: cpd.lPrice){
                                    if(p.getDish().matchName(keyword)){
                                        PriceDish phidden=p.clone(false);
                                        phidden.setCategoryMaster(cm, cpd.getCategory());
                                        lPriceDish.add(phidden);
                                    }
                                }
                            }
                    }
                }
        	}

            if(listCategoryPriceDish!=null&&listCategoryPriceDish.size()>0&&!searchPromoOnly){
                for(CategoryPriceDish cpd : listCategoryPriceDish){
                    for(PriceDish p : cpd.lPrice){
                        if(p.getDish().matchName(keyword)){
                            // This changes the shared price dish object itself, unlike the clones
                            // above, so its master link is cleared wherever that object is
                            // referenced.
                            p.setCategoryMaster(null, cpd.getCategory());
                            lPriceDish.add(p);
                        }
                    }
                }
            }
            return lPriceDish;
	}

	/**
	 * Exact key lookup. Keys were stored upper-cased and trimmed, so callers must pass the code in
	 * that form. Returns null when the code is unknown or the index is not built.
	 */
	public List<PriceDish> searchBarcode(String barcode){
		if(hBarcodePrice!=null){
			return hBarcodePrice.get(barcode);
		}
		return null;
	}
	
	/**
	 * Total cells: the first row rounded up to whole rows, counted only when it holds at least two
	 * entries, plus the open tab's cells. Example: seven first-row entries and four columns give
	 * 8, and an open tab of 12 cells brings the total to 20.
	 */
	@Override
	public int getCount() {
		if(listFirsRow==null)return 0;
		else{
			int lCount=0;
			int NoOfItem=listFirsRow.size();
			int NoOfList=0;
			if(NoOfItem>1){
				NoOfList=numColumn;
				while(NoOfItem>NoOfList)
					NoOfList+=numColumn;
				lCount+=NoOfList;
			}
			// --- Add the items of the selected category
			if(
				selectedMasterCategory>=0
				&&
				selectedMasterCategory<listCategoryName.size()
			){
				CategoryListGrouping mCategoryListGrouping;
				mCategoryListGrouping=getSelectedListActive(selectedMasterCategory,selectedCategorySecond);
				if(mCategoryListGrouping!=null)
					lCount+=mCategoryListGrouping.getTotalCount();
			}
			return lCount;
		}
	}

	/**
	 * Delegates to getDishes, so an item is a Container, or null past the end.
	 */
	@Override
	public Object getItem(int position) {
		return getDishes(position);
	}

	@Override
	public long getItemId(int position) {
		return (long)position;
	}
	
	/**
	 * Two layouts, matching VIEW_TYPE_TEXT and VIEW_TYPE_GRAPHIC, so recycled views are reused
	 * only within the same type.
	 */
	@Override
	public int getViewTypeCount(){
		return 2;
	}
	
	static int VIEW_TYPE_TEXT=0;
	static int VIEW_TYPE_GRAPHIC=1;
	
	/**
	 * With pictures on, positions in the first row and in a collapsed tab's second-level row use
	 * the text layout, and the rest use the picture layout. These row counts repeat the rounding
	 * in getCount and getDishes and must stay in step with them.
	 */
	@Override
	public int getItemViewType(int iPosition){
		if(displayType==0)return VIEW_TYPE_TEXT;
		else{
			int NoOfItem=listFirsRow.size();
			int NoOfList=0;
			if(NoOfItem>1){
				NoOfList=numColumn;
				while(NoOfItem>NoOfList)
					NoOfList+=numColumn;
			}
			CategoryListGrouping cListGrp;
			cListGrp=getSelectedListActive(selectedMasterCategory, selectedCategorySecond);
			// Matches buildView: only a collapsed grouping of several categories starts with a tab
			// row.
			if(cListGrp!=null&&cListGrp.list.size()>1&&cListGrp.collapse){ // -- Handle collapse
				NoOfItem=cListGrp.list.size();
				int NoOfCat=numColumn;
				while(NoOfItem>NoOfCat)
					NoOfCat+=numColumn;
				NoOfList+=NoOfCat;
			}
			if(iPosition<NoOfList)return VIEW_TYPE_TEXT; // First row and collapsed categories use the text layout
			else
			return VIEW_TYPE_GRAPHIC;
		}
	}
	
	/**
	 * Maps a grid position to its cell: first-row entries, then FIRST_ROW_EMPTY padding, then the
	 * open tab's cells offset by the padded first row. With seven entries and four columns,
	 * positions 0-6 are entries, 7 is filler, and 8 is the tab's cell 0. Errors are reported and
	 * give null.
	 */
	public Object getDishes(int position){
		try{
			int NoOfItem=listFirsRow.size();
			int NoOfList=0;
			if(NoOfItem>1){
				// A single first-row entry is skipped entirely, matching getCount.
				if(position<listFirsRow.size())return (Object) listFirsRow.get(position);
				NoOfList=numColumn;
				while(NoOfItem>NoOfList)
					NoOfList+=numColumn; // Make the first row be aligned
				if(position<NoOfList)return (Object)new Container(Mode.FIRST_ROW_EMPTY,null);
				position-=NoOfList;
			}
			CategoryListGrouping mCategoryListGrouping;
			mCategoryListGrouping=getSelectedListActive(selectedMasterCategory,selectedCategorySecond);
			if(mCategoryListGrouping!=null)
				return mCategoryListGrouping.getView(position);
		}catch(Exception e){
			DishManager.eventError(
				"QuickItemAdapterV2",
				"getDishes has encountered "+e.getClass().getName()+":"+e.getMessage());
		}
		return null;
	}
	
	/**
	 * Discount percent of the open master, or 0 when no master is open. getView reads negative
	 * values as a surcharge.
	 */
	public double getSelectedCategoryMasterDiscount(){
		if(listCategoryMaster==null||listCategoryMaster.size()<=0)return 0;
		else
		if(selectedMasterCategory<0||selectedMasterCategory>=listCategoryMaster.size())return 0;
		else
		return listCategoryMaster.get(selectedMasterCategory).getDiscount();
	}
	
	/**
	 * Inflates a layout by view type and displayType, clears the tag, then fills the cell
	 * according to its Container mode. The tag left on the view is the PriceDish for ITEM, a
	 * GroupPriceItems for price groups, the Container for buttons and tabs, and null for filler or
	 * errors.
	 */
	@Override
	public View getView(int position, View container, ViewGroup parent) {
		View rowView = null;
		RelativeLayout layoutCategory=null;
		RelativeLayout layoutDish=null;
		// Only a fresh view is inflated; a recycled view keeps the layout that its view type
		// selected.
		if( container == null){
			if (this.getItemViewType(position)!=VIEW_TYPE_GRAPHIC){
				rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_quick_dish_grid_small_no_graphic, null);
			}else 
			if(displayType==0){
				rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_quick_dish_grid_small_no_graphic, null);
			}else 
			if(displayType==1){
				rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_quick_dish_grid_small, null);
			}else 
			if(displayType==2){
				rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_quick_dish_grid_small2, null);
			}else 
			if(displayType==3){
				rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_quick_dish_grid_small3, null);
			}
		}else{
			// Record the grid row height once from a recycled view
			if(BrowseQuick.gridViewHeight==0&&container.getTag()!=null&&container.getTag() instanceof Container)
				BrowseQuick.gridViewHeight=container.getMeasuredHeight();
			rowView= container;
		}
		try{
			// Cleared first, so a recycled view never keeps an earlier cell's payload.
			rowView.setTag(null);
			Object c=getItem(position);
		
			layoutCategory=(RelativeLayout)
					rowView.findViewById(R.id.layoutCategory);
			layoutDish=(RelativeLayout)
					rowView.findViewById(R.id.layoutDish);
			
			if(c!=null&&c instanceof Container){
				rowView.setVisibility(View.VISIBLE);
				Object o1=((Container)c).getContent1();
				Object o3=((Container)c).getContent3();
				int mode = ((Container)c).getMode();
				// ITEM is one price of one dish, with content2 as the category index used for
				// colour.
				if(mode==Mode.ITEM&&o1 instanceof PriceDish){
					layoutCategory.setVisibility(View.GONE);
					layoutDish.setVisibility(View.VISIBLE);
					// Dish cells get the configured width and, when pictures are on, the same
					// height.
					if(pictureGridWidth!=-1){
						ViewGroup.LayoutParams lp=layoutDish.getLayoutParams();
						lp.width=pictureGridWidth;

						if(displayType!=0){
							lp.height=pictureGridWidth;
						}
						layoutDish.setLayoutParams(lp);
					}
					PriceDish mp=(PriceDish)o1;
					manager.getUI().displayDishBasic(mp.getDish(), rowView, false, 0,false);
					final ImageView ivStockLow=(ImageView)rowView.findViewById(R.id.imageViewStockLow);
					final TextView textViewPriceName=(TextView)rowView.findViewById(R.id.textShowPiceName);
					final TextView textViewPriceValue=(TextView)rowView.findViewById(R.id.textShowPiceValue);
					Price p=mp.getIndicatedPrice();
					textViewPriceName.setVisibility(View.VISIBLE);
					textViewPriceValue.setVisibility(View.VISIBLE);
					
					
					double tmpOriPrice = p.getValue();
					
					// Links the shared price dish to the open master and its category before the
					// price text is computed.
					if(((Container) c).getContent3()!=null&&((Container) c).getContent3() instanceof CategoryPriceDish){
						CategoryPriceDish tmpCategoryPriceDish=(CategoryPriceDish)((Container) c).getContent3();
						mp.setCategoryMaster(getSelectedCategoryMaster(), tmpCategoryPriceDish.getCategory());
					}
					
					String priceDishType=null;
					// If the price's first type-2 usage is a dish usage, its set type prefixes the
					// price name with ITEM or SET.
					List<Usage>usages=p.getUsages(2, false);	
					if(usages!=null&&!usages.isEmpty()&&usages.get(0)  instanceof UsageDish){
						if(((UsageDish)usages.get(0)).getSetType()==UsageDish.SET_TYPE_ITEM){
							priceDishType="ITEM";
						}else{
							priceDishType="SET";
						}
						
					}
					if(priceDishType!=null){
						textViewPriceName.setText(priceDishType+"|"+manager.pricesName.getPrintableName(p.getNameId()));
					}else{
						textViewPriceName.setText(manager.pricesName.getPrintableName(p.getNameId()));
					}
					double discount=getSelectedCategoryMasterDiscount();
					// A positive discount applies unless the dish name contains [ND]. A discount
					// of exactly 100 shows the complimentary label instead of a price.
					if(discount>0&&!mp.getDish().getName().contains("[ND]")){
						if(getSelectedCategoryMasterDiscount()==100){
							textViewPriceValue.setText(PrefManager.getComplimentaryName(context));
						}else{
							textViewPriceValue.setText(
								context.getString(R.string.name_discount,
									manager.formatPercent(discount),
									manager.formatPriceSpecial(tmpOriPrice,false)));
						}
					}else
					if(getSelectedCategoryMasterDiscount()<0){
						// A negative discount is a surcharge. With -10 and a price of 20, the cell
						// shows +22, since 20*110/100 = 22.
						double newPrice=tmpOriPrice*(100-getSelectedCategoryMasterDiscount())/100.;
						textViewPriceValue.setText("+"+manager.formatPriceSpecial(newPrice,false));
					}else
					textViewPriceValue.setText(manager.formatPriceSpecial(tmpOriPrice,false));				
					final TextView editTextNameOfDish=(TextView)rowView.findViewById(R.id.editTextNameOfDish);
				
					if(mp.getDish().isStockAlert()){
						ivStockLow.setVisibility(View.VISIBLE);
						
					}else{
						ivStockLow.setVisibility(View.GONE);
					}
					int selectedIndex=((Integer)(((Container)c).getContent2())).intValue();
					final View innerView=rowView.findViewById(R.id.layoutContent);
					// Layouts 2 and 3 keep their own colours. Layout 0 tints the whole content and
					// layout 1 only the name, using the dish's own colour when positive, otherwise
					// the category index palette.
					if(	displayType!=3 && displayType!=2 ){
					if(displayType==0){
						if(innerView!=null)							
							if(mp!=null&&mp.getDish()!=null&&mp.getDish().getItemColor()>0)
								innerView.setBackgroundResource(getItemColorResource(mp.getDish().getItemColor()));
							else
								innerView.setBackgroundResource(getColorResource(selectedIndex));
					}else{
						if(mp!=null&&mp.getDish()!=null&&mp.getDish().getItemColor()>0)
							editTextNameOfDish.setBackgroundResource(getItemColorResource(mp.getDish().getItemColor()));
						else
							editTextNameOfDish.setBackgroundResource(getColorResource(selectedIndex));
					}
					}
					SpecialTagUI.DrawTagUI(context, (TextView)rowView.findViewById(R.id.editTextNameOfDish), mp.getDish());
					rowView.setTag(mp);
					// Posted so the stock-low marker is sized to the content's height after layout
					// has measured it.
					if(innerView!=null)
					innerView.post(new Runnable(){
						public void run(){
							ViewGroup.LayoutParams lp=ivStockLow.getLayoutParams();
							lp.height=innerView.getHeight();
							ivStockLow.setLayoutParams(lp);
						}
					});
				}else
				if(mode==Mode.ITEM_PRICE_GROUPING&&((Container)c).getContent4() instanceof GroupItemPriceMerge){
						rowView.setVisibility(View.VISIBLE);
						layoutCategory.setVisibility(View.GONE);
						layoutDish.setVisibility(View.VISIBLE);
						if(pictureGridWidth!=-1){
							ViewGroup.LayoutParams lp=layoutDish.getLayoutParams();
							lp.width=pictureGridWidth;
							if(displayType!=0){
								lp.height=pictureGridWidth;
							}
							layoutDish.setLayoutParams(lp);
						}
						CategoryPriceDish tmpCategoryPriceDish=(CategoryPriceDish)o3;
						PriceDish pd=(PriceDish)o1;
						
						manager.getUI().displayDishBasic(pd.getDish(),rowView, false,0,false);
						final ImageView ivStockLow=(ImageView)rowView.findViewById(R.id.imageViewStockLow);
						TextView textViewPriceName=(TextView)rowView.findViewById(R.id.textShowPiceName);
						TextView textViewPriceValue=(TextView)rowView.findViewById(R.id.textShowPiceValue);
						textViewPriceName.setVisibility(View.VISIBLE);
						textViewPriceValue.setVisibility(View.INVISIBLE);					
						// Counts prices in the category whose dish has the same name; a dish
						// listed with three prices shows 3 Options.
						int countDish=0;
						for(int index=0;index<tmpCategoryPriceDish.getPrices().size();index++) {
							if(tmpCategoryPriceDish.getPrices().get(index).getDish().getName().compareTo(pd.getDish().getName())==0) {
								countDish++;
							}
						}
						textViewPriceName.setText(String.valueOf(countDish)+" Options");		

						final TextView editTextNameOfDish=(TextView)rowView.findViewById(R.id.editTextNameOfDish);
						
						if(pd.getDish().isStockAlert()){
							ivStockLow.setVisibility(View.VISIBLE);
						}else{
							ivStockLow.setVisibility(View.GONE);
						}
						int selectedIndex=((Integer)(((Container)c).getContent2())).intValue();
						final View innerView=rowView.findViewById(R.id.layoutContent);
						if(	displayType!=3 && displayType!=2 ){
							if(displayType==0){
								if(innerView!=null)
									if(pd!=null&&pd.getDish()!=null&&pd.getDish().getItemColor()>0)
										innerView.setBackgroundResource(getItemColorResource(pd.getDish().getItemColor()));
									else
										innerView.setBackgroundResource(getColorResource(selectedIndex));
							}else{
								if(pd!=null&&pd.getDish()!=null&&pd.getDish().getItemColor()>0)
									editTextNameOfDish.setBackgroundResource(getItemColorResource(pd.getDish().getItemColor()));
								else
									editTextNameOfDish.setBackgroundResource(getColorResource(selectedIndex));
							}
						}
						// The tag bundles the dish, the masters, the open master index, the
						// category index and the category.
						GroupPriceItems lgpitem = new GroupPriceItems(pd, listCategoryMaster, selectedMasterCategory, selectedIndex, tmpCategoryPriceDish);
						Log.d("==price dish name",lgpitem.getPriceDish().getDish().getName());
						SpecialTagUI.DrawTagUI(context, (TextView)rowView.findViewById(R.id.editTextNameOfDish), pd.getDish());
						rowView.setTag(lgpitem);

						if(innerView!=null)
						innerView.post(new Runnable(){
							public void run(){
								ViewGroup.LayoutParams lp=ivStockLow.getLayoutParams();
								lp.height=innerView.getHeight();
								ivStockLow.setLayoutParams(lp);
							}
						});
				} else // or it is a shortcut button
				if(
					(
					mode==Mode.PENDING_LIST
					||
					mode==Mode.PAID_LIST
					||
					mode==Mode.PAYMENT
					||
					mode==Mode.TABLE_VIEW
					||
					mode==Mode.CHECKOUT_ORDER
					||
					mode==Mode.SAVE_ORDER
					||
					mode==Mode.TAKEAWAY
					||
					mode==Mode.FILTER
					||
					mode==Mode.SEARCH
					||
					mode==Mode.BARCODE
					||
					mode==Mode.DISCOUNT1
					||
					mode==Mode.DISCOUNT2
					||
					mode==Mode.BACK
					||
					mode==Mode.MEMBERSHIP
					)
					&&
					o1 instanceof String
				){
					// Shortcut buttons use the category layout with the shortcut colour and a
					// black group code. The label must be a String, or the cell falls through to
					// the hidden filler branch.
					layoutDish.setVisibility(View.GONE);
					layoutCategory.setVisibility(View.VISIBLE);
					if(pictureGridWidth!=-1){
						ViewGroup.LayoutParams lp=layoutCategory.getLayoutParams();
						lp.width=pictureGridWidth;
						layoutCategory.setLayoutParams(lp);
					}
					final TextView textViewCategory=(TextView)rowView.findViewById(R.id.textViewCategory);
					final View innerView=rowView.findViewById(R.id.layoutCatContent);
					rowView.findViewById(R.id.layoutGroupCode).setBackgroundResource(getColorResource(Mode.SELECTED));
					innerView.setBackgroundResource(getColorResource(Mode.LEVEL_1_SHORTCUT));
					textViewCategory.setText((String)o1);
					rowView.setTag(c);
				}else if(
					(mode==Mode.CATEGORY_MASTER||mode==Mode.SECOND_ROW_CATEGORY)
					&&
					o1 instanceof String
				){
					layoutCategory.setVisibility(View.VISIBLE);
					layoutDish.setVisibility(View.GONE);
					// content2 is the tab's index: its position in listCategoryName for master
					// tabs, or in the grouping's list for second-level tabs.
					int selectedIndex=((Integer)(((Container)c).getContent2())).intValue();
					if(pictureGridWidth!=-1){
						ViewGroup.LayoutParams lp=layoutCategory.getLayoutParams();
						lp.width=pictureGridWidth;
						layoutCategory.setLayoutParams(lp);
					}
					final TextView textViewCategory=(TextView)rowView.findViewById(R.id.textViewCategory);
					final View innerCatView=rowView.findViewById(R.id.layoutCatContent);
					final View groupCodeView=rowView.findViewById(R.id.layoutGroupCode);
					// Second-level tabs swap colours: the open one shows a level-2 group code over
					// black, and the others show black over level-2.
					if(mode==Mode.SECOND_ROW_CATEGORY){
						if(
							selectedIndex!=getCategorySecond()
						){
							groupCodeView.setBackgroundResource(getColorResource(Mode.SELECTED));
							selectedIndex=Mode.LEVEL_2;
						}else{
							groupCodeView.setBackgroundResource(getColorResource(Mode.LEVEL_2));
							selectedIndex=Mode.SELECTED;
						}
					}else{
						// Master tabs take the master's own colour, or LEVEL_1_GROUP when it has
						// none, while plain-category tabs take LEVEL_1_CATEGORY. The open tab
						// swaps that colour with black.
						int masterIndex=selectedIndex;
						selectedIndex=Mode.LEVEL_1_CATEGORY;
						if(masterIndex<listCategoryMaster.size()){
							selectedIndex=listCategoryMaster.get(masterIndex).getItemColor();
							if(selectedIndex==0)
								selectedIndex=Mode.LEVEL_1_GROUP;
						}
						if(
							((Integer)((Container)c).getContent2()).intValue()
							!=
							selectedMasterCategory
						){
							groupCodeView.setBackgroundResource(getColorResource(Mode.SELECTED));
						}else{
							if(selectedIndex>0)
								groupCodeView.setBackgroundResource(getItemColorResource(selectedIndex));
							else
								groupCodeView.setBackgroundResource(getColorResource(selectedIndex));
							selectedIndex=Mode.SELECTED;
						}
					};
					// Positive values are item colours; negative ones are mode colour keys.
					if(selectedIndex>0)
						innerCatView.setBackgroundResource(getItemColorResource(selectedIndex));
					else
						innerCatView.setBackgroundResource(getColorResource(selectedIndex));
					textViewCategory.setText((String)o1);
					rowView.setTag(c);
				} else
				if(
					(mode==Mode.CATEGORY||mode==Mode.ITEM_CATEGORY)
					&&
					o1 instanceof String
				){
					layoutDish.setVisibility(View.GONE);
					layoutCategory.setVisibility(View.VISIBLE);
					// Headers and category cells are coloured by category index through the
					// four-colour cycle.
					int selectedIndex=((Integer)(((Container)c).getContent2())).intValue();
					if(pictureGridWidth!=-1){
						ViewGroup.LayoutParams lp=layoutCategory.getLayoutParams();
						lp.width=pictureGridWidth;
						if(displayType!=0){
							lp.height=pictureGridWidth;
						}
						layoutCategory.setLayoutParams(lp);
					}
					final TextView textViewCategory=(TextView)rowView.findViewById(R.id.textViewCategory);
					rowView.findViewById(R.id.layoutCatContent).setBackgroundResource(getColorResource(selectedIndex));
					textViewCategory.setText((String)o1);
					rowView.setTag(c);
				} else
				if(
					(mode==Mode.FIRST_ROW_EMPTY)
				){
	
					// First-row filler stays invisible and keeps only the width, so it does not
					// force a picture-sized height on the button row.
					rowView.setVisibility(View.INVISIBLE);
					layoutCategory.setVisibility(View.GONE);
					layoutDish.setVisibility(View.VISIBLE);
					if(pictureGridWidth!=-1){
						ViewGroup.LayoutParams lp=layoutDish.getLayoutParams();
						lp.width=pictureGridWidth;
						layoutDish.setLayoutParams(lp);
					}
					rowView.setTag(null);
				} else 
				{
					// Any other cell, such as ITEM_EMPTY or one with unexpected content, is hidden
					// but sized like a dish cell, so item rows keep their shape.
					rowView.setVisibility(View.INVISIBLE);
					layoutCategory.setVisibility(View.GONE);
					layoutDish.setVisibility(View.VISIBLE);
					if(pictureGridWidth!=-1){
						ViewGroup.LayoutParams lp=layoutDish.getLayoutParams();
						lp.width=pictureGridWidth;
						if(displayType!=0){
							lp.height=pictureGridWidth;
						}
						layoutDish.setLayoutParams(lp);
					}
					
					rowView.setTag(null);
				}
			}
		}catch(Exception e){
			Log.e("QuickDishItemAdapterV2", "Has encountered "+e.getClass().getSimpleName()+":"+e.getMessage());
		}
		return rowView;
	}	
	
	/**
	 * Negative values map the special mode keys, and any other negative value maps to grey.
	 * Non-negative values cycle through four colours by remainder; for example, 5 gives blue and 8
	 * gives green.
	 */
	public static int getColorResource(int color){
		if(color<0){
			if(color==Mode.LEVEL_1_GROUP){
				return R.color.category_level_1_group_v2;
			}else{
				if(color==Mode.LEVEL_1_CATEGORY){
					return R.color.category_level_1_category_v2;
				}else{
					if(color==Mode.LEVEL_1_SHORTCUT){
						return R.color.category_level_1_shortcut_v2;
					}else
					if(color==Mode.LEVEL_2){
						return R.color.category_level_2_v2;
					}else
					if(color==Mode.SELECTED){
						return R.color.black_v2;
					}
					return R.color.grey_v2;
				}
			}
		}if(color%4==1){
			return android.R.color.holo_blue_dark;
		}else if(color%4==2){
			return android.R.color.holo_orange_dark;
		}else if(color%4==3){
			return android.R.color.holo_red_dark;
		}else{
			return android.R.color.holo_green_dark;
		}
	}
	
	/**
	 * Values of 0 or less give black at BARCODE (-200) or below, and grey otherwise. Positive
	 * values cycle through seven colours by remainder; for example, 9 gives orange and 14 gives
	 * grey.
	 */
	public static int getItemColorResource(int color){
		if(color<=0){
			if(color<=Mode.BARCODE){
				return R.color.black_v2;
			}else{
				return R.color.grey_v2;
			}
		}if(color%7==1){
			return android.R.color.holo_red_dark;
		}else if(color%7==2){
			return android.R.color.holo_orange_dark;
		}else if(color%7==3){
			return android.R.color.holo_blue_dark;
		}else if(color%7==4){
			return android.R.color.holo_green_dark;
		}else if(color%7==5){
			return R.color.brown;
		}else if(color%7==6){
			return android.R.color.holo_purple;
		}else{
			return R.color.grey_v2;
		}
	}
	
}
