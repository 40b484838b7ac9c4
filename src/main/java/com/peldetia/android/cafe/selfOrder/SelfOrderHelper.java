/*
 * Static helpers and process-wide static state for the self-order screens. The methods turn SDK
 * dishes and prices into order details, test whether a chosen price is a set meal or whether a
 * dish has options, and flatten category lists into the parallel lists an adapter needs. Set-meal
 * tests and price lookups go through the DishManager singleton. Lookup failures are caught,
 * printed and turned into false or null rather than thrown. getAllExistingOrdersBill reads the
 * shared lExistingOrders field, and prepareDatasView returns four lists whose order callers rely
 * on.
 */
package com.peldetia.android.cafe.selfOrder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.selfOrder.model.CateViewData;
import com.peldetia.android.cafe.selfOrder.util.DisplayTools;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.CategoryGroup;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.Usage;

import java.util.ArrayList;
import java.util.List;

public class SelfOrderHelper {

    public static final boolean         AUTO_HIDE_SIDE_BAR = true;

    /**
     * These fields are static and mutable, so every caller in the process sees the same objects;
     * none of the methods here assigns them.
     */
    public static      List<CategoryGroup> mListCategoryGroup;
    public static      List<CategoryPriceDish> mListCategoryPriceDish;

    public static      String[]        mCateNameList;
    public static      ArrayList       mDatasViewGrid;
    public static      ArrayList       mDatasViewList;

    public static      Typeface        mTypeFaceCategory;
    public static      Typeface        mTypeFaceDish;

    public static ArrayList<Integer> mCateListMap;
    public static ArrayList<Integer> mCateGridMap;
    public static ArrayList<CateViewData> mListCateMap;
    public static ArrayList<CateViewData> mGridCateMap;

    public static PriceDish mCurrentItemDetails;
    public static Order mOrder;
    /**
     * Read by getAllExistingOrdersBill; null or empty gives an empty bill.
     */
    public static List<Order> lExistingOrders;


    /**
     * The dp width is cast to int, which truncates, so 1024.9 dp becomes 1024 and still collapses;
     * only widths of 1025 dp or more keep the side bar open.
     */
    public static boolean isCollapseSideBar(Context context) {
        int dpWidth = (int)DisplayTools.dpFromPx(context, DisplayTools.getScreenWidth(context));
        return dpWidth <= 1024;
    }

    /**
     * Names with one or two lines come back unchanged; "A\nB\nC" gives "A\nB". Because split drops
     * trailing empty strings, "A\nB\n\n" splits to two parts and is returned as is, trailing
     * newlines included.
     */
    public static String getDishName(String dishName, DishManager dishManager) {
        if (dishName == null) {
            return dishManager.getString(R.string.text_unknown_small);
        }

        //keep only the first two rows of the name
        String[] ssStringArr = dishName.split("\n");
        if(ssStringArr==null || ssStringArr.length<3) {
            return dishName;
        }

        return ssStringArr[0]+"\n"+ssStringArr[1];
    }

    /**
     * Picks one line of a multi-line name, so "Tea\nLarge" with index 1 gives "Large". A negative
     * or too-large index throws, is caught, and falls through to "unknown".
     */
    public static String getDishName(String dishName, int iIndex) {
        if (dishName == null) {
            return "unknown";
        }

        try {
            String[] ssStringArr = dishName.split("\n");
            return ssStringArr[iIndex];
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "unknown";
    }



    /**
     * A non-positive orderunique is replaced by the current time in milliseconds, so two details
     * made in the same millisecond can share a value.
     */
    public static OrderDetail newOrderDetail(Dish dish, String sPriceName,
                                             Double sPriceValue, long orderunique,
                                             List<Usage> lstUsages) {
        final long dishId = dish.getId();
        long unique = orderunique <= 0 ? System.currentTimeMillis() : orderunique;

        OrderDetail mOrderDetail = new OrderDetail(dishId, sPriceName, sPriceValue,
                unique);

        // Without a master item code, the code becomes the preferred id times ten as a decimal
        // string, so an id of 42 gives "420".
        if (TextUtils.isEmpty(dish.getMasterItemCode())) {
            mOrderDetail.setItemCode(Long.toString(dish.getSmsDishIdPref() * 10L));
        } else {
            mOrderDetail.setItemCode(dish.getMasterItemCode());
        }

        mOrderDetail.setTaxType(dish.getTaxType());

        // The order is shifted by one before scaling, so dish order 0 sorts at 1000000000 and
        // order 2 at 3000000000. Long arithmetic keeps these values from overflowing int.
        mOrderDetail.setDishSort((dish.getOrder() + 1L) * 1000000000L);
        mOrderDetail.setDishName(dish.getName());


        // A null list leaves whatever usages the constructor set.
        if (lstUsages != null)
            mOrderDetail.setUsages(lstUsages);
        return mOrderDetail;
    }

    /**
     * Finds the dish price whose printable name equals the detail's price name and checks it for
     * usages. The method returns at the first name match, so later prices with the same name are
     * never checked. No match, a missing dish, or any exception (for example a null printable
     * name) gives false.
     */
    public static boolean isSetMeal(OrderDetail detail) {
        try {
            if (detail != null) {
                Dish dish = DishManager.getInstance().getDish(detail.getDishId());
                if (dish != null) {
                    List<Price> priceList = dish.getListPrices();
                    if (priceList != null) {
                        for (Price dishPrice : priceList) {
                            if (dishPrice != null) {
                                String priceName = DishManager.getInstance().pricesName.getPrintableName(dishPrice.getNameId());
                                if (priceName.equals(detail.getPriceName())) {
                                    List<Usage> usages = dishPrice.getUsages(2, false);
                                    return usages != null && usages.size() > 0;
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Uses the PriceDish's own selected position rather than a name lookup; a null price at that
     * position throws inside the try and yields false.
     */
    public static boolean isSetMeal(PriceDish priceDish) {
        try {
            if (priceDish != null) {
                Price price = priceDish.getPrice(priceDish.getPricePos());
                List<Usage> usages = price.getUsages(2, false);
                if (usages != null && usages.size() > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only when the dish has an options object whose array is non-empty.
     */
    public static boolean hasOptions(PriceDish priceDish) {
        try {
            if (priceDish != null) {
                Dish dish = priceDish.getDish();
                if (dish != null) {
                    return dish.getOptions() != null && dish.getOptions()
                            .getOptions().length > 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only receivers registered with LocalBroadcastManager in this process receive this action.
     */
    public static void refreshOrderCount(Context context) {
        Intent intent = new Intent("com.peldetia.android.action.REFRESH_ORDER_COUNT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The application context keeps the toast from holding the caller's activity.
     */
    public static void showToast(Context context, String message) {
        Toast toast = Toast.makeText(context.getApplicationContext(), message,
                Toast.LENGTH_LONG);
        toast.show();
    }

    public static String getPrice(Context context, Double price) {
        return DishManager.getInstance().formatPrice(price,
                PrefManagerSO.getShowCurrency(context));
    }

    /**
     * Builds a fresh Order, so the stored orders are not modified by the merge; null orders, null
     * detail lists and null details are skipped.
     */
    public static Order getAllExistingOrdersBill() {
        Order mBill = new Order();

        if (lExistingOrders != null && !lExistingOrders.isEmpty()) {
            for (Order o : lExistingOrders) {
                if (o != null && o.getAll(false) != null) {
                    for (OrderDetail od : o.getAll(false)) {
                        if (od != null) {
                            mBill.addDetail(od, false, false);
                        }
                    }
                }

            }
        }

        return mBill;
    }

    /**
     * Returns exactly four lists in fixed order: display rows, the category for each row,
     * per-category row positions, and the flat list of matched dishes. Empty input or any
     * exception gives four nulls. Trace with headers, dishes grouped and no key: category A with 3
     * dishes and B with none gives rows ["A", A's list], map [A, A] and positions [1], because B's
     * header is added and then removed.
     */
    public static ArrayList<ArrayList> prepareDatasView(List<CategoryPriceDish> listCategoryPriceDish,
                                                        boolean bIncludeDish,boolean bIncludeCateHead,
                                                        String sKey) {
        ArrayList datas = null;
        ArrayList<CateViewData> listMap = null;
        ArrayList<Integer> gridCateMap = null;
        ArrayList<PriceDish> datasPriceDish = null;
        ArrayList<ArrayList> arrayListDatas = new ArrayList<ArrayList>();
        try {
            if(listCategoryPriceDish == null || listCategoryPriceDish.size() <= 0) {
                // always return four entries, all empty here
                arrayListDatas.add(null);
                arrayListDatas.add(null);
                arrayListDatas.add(null);
                arrayListDatas.add(null);
                return arrayListDatas;
            }

            datas = new ArrayList();
            listMap = new ArrayList<CateViewData>();
            gridCateMap = new ArrayList<Integer>();
            datasPriceDish = new ArrayList<PriceDish>();

            // Null categories are skipped, but i still counts them, so the index stored in
            // CateViewData is the position in the input list.
            for(int i = 0; i < listCategoryPriceDish.size(); i++) {
                CategoryPriceDish categoryPriceDish = listCategoryPriceDish.get(i);
                if(categoryPriceDish == null)
                    continue;

                if(bIncludeCateHead) {
                    datas.add(categoryPriceDish.getCategory().
                            getDisplayName(false));
                }
                // The same CateViewData object is reused for every row this category adds.
                CateViewData cateViewData = new CateViewData(categoryPriceDish.getCategory().
                        getDisplayName(false), i);
                listMap.add(cateViewData);

                if(bIncludeCateHead) {
                    // With headers, the stored value is the header's position plus one; without
                    // headers, it is the position of the entry just added.
                    gridCateMap.add(listMap.size());
                }
                else {
                    gridCateMap.add(listMap.size()-1);
                }


                int iDishNumber = 0;
                if(bIncludeDish) {  //include the dish
                    // With no key there is no filter, and the category's whole price list becomes
                    // a single row.
                    if(TextUtils.isEmpty(sKey)) {
                        iDishNumber = categoryPriceDish.getPriceCount();
                        if(iDishNumber > 0) {
                            datas.add(categoryPriceDish.getPrices());
                            datasPriceDish.addAll(categoryPriceDish.getPrices());

                            listMap.add(cateViewData);
                        }
                    }
                    else {
                        // A PriceDish whose getDish() is null throws in the name test, and the
                        // catch below then nulls the whole result.
                        if(categoryPriceDish.getPrices()!=null && categoryPriceDish.getPrices().size()>0) {
                            ArrayList<PriceDish> listPriceDish = new ArrayList<PriceDish>();
                            for (PriceDish priceDish : categoryPriceDish.getPrices()) {
                                if (priceDish == null)
                                    continue;

                                // The match is a case-insensitive substring test on the dish name.
                                // A dish with a null name never matches.
                                if (priceDish.getDish().getName() != null && priceDish.getDish().getName().toLowerCase().contains(sKey.toLowerCase())) {
                                    listPriceDish.add(priceDish);
                                    datasPriceDish.add(priceDish);
                                    iDishNumber++;
                                }
                            }

                            if (iDishNumber > 0) {
                                datas.add(listPriceDish);
                                listMap.add(cateViewData);
                            }
                        }
                    }
                }
                else {
                    // Without grouping, each dish becomes its own row, with one map entry per row.
                    if(categoryPriceDish.getPrices()!=null && categoryPriceDish.getPrices().size()>0) {
                        for (PriceDish priceDish : categoryPriceDish.getPrices()) {
                            if (priceDish == null)
                                continue;


                            if(!TextUtils.isEmpty(sKey)) {
                                if (priceDish.getDish().getName() != null && priceDish.getDish().getName().toLowerCase().contains(sKey.toLowerCase())) {
                                    datas.add(priceDish);
                                    datasPriceDish.add(priceDish);

                                    listMap.add(cateViewData);
                                    iDishNumber++;
                                }
                            }else {
                                datas.add(priceDish);
                                datasPriceDish.add(priceDish);

                                listMap.add(cateViewData);
                                iDishNumber++;
                            }
                        }
                    }
                }

                // Undoes the header's three entries when nothing matched, so empty categories
                // never show a bare header.
                if(iDishNumber<=0 && bIncludeCateHead) {
                    datas.remove(datas.size()-1);
                    listMap.remove(listMap.size()-1);
                    gridCateMap.remove(gridCateMap.size()-1);
                }
            }
        } catch (Exception e) {
            // Partial results are discarded, so callers never see half-built lists.
            e.printStackTrace();
            datas = null;
            listMap = null;
            gridCateMap = null;
            datasPriceDish = null;
        }

        // Callers read these by position 0 to 3, so this order must not change.
        arrayListDatas.add(datas);
        arrayListDatas.add(listMap);
        arrayListDatas.add(gridCateMap);
        arrayListDatas.add(datasPriceDish);
        return arrayListDatas;
    }

    /**
     * A missing dish, an empty price list or a null entry gives null. A pricePos outside the list
     * throws, is caught, and also gives null.
     */
    public static PriceDish getPriceDish(long dishId, int pricePos) {
        PriceDish priceDish = null;
        try {
            Dish dish = DishManager.getInstance().getDish(dishId);
            if (dish != null) {
                List<Price> priceList = dish.getListPrices();
                if (priceList != null && !priceList.isEmpty()) {
                    Price price = priceList.get(pricePos);
                    if (price != null) {
                        priceDish = new PriceDish(dish,pricePos);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return priceDish;
    }

}
