/*
 * Sorts dish counts into status groups (refund, paid, cancel, pending) and, for paid dishes, into
 * consumption, discount, promotion, category and preparation-station groups. The entry point is
 * add: it routes each OrderDishCount by its status code, loads its detail rows from the
 * OrderDataSource and files it under every group that matches. Category and station groups are
 * created on demand, keyed by names parsed from JSON. listPromotion then regroups the promotion
 * group's detail rows by master category. The inner GroupOrderDishes sorts its list lazily and
 * uses the outer formatter to compare prices.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.storage.source.OrderDataSource;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;

public class OrderDishes {
    /**
     * Cache for listPromotion, where null means not built yet. It is never rebuilt, so dishes
     * added to gPromotion later do not show in later calls.
     */
    HashMap<String, GroupOrderDishes> lPromotion = null;
    GroupOrderDishes gPromotion = new GroupOrderDishes("promotion");

    GroupOrderDishes gConsumption = new GroupOrderDishes("consumption");
    GroupOrderDishes gDiscount = new GroupOrderDishes("discount");
    GroupOrderDishes gCancel = new GroupOrderDishes("cancel");
    GroupOrderDishes gPending = new GroupOrderDishes("pending");

    GroupOrderDishes gRefund = new GroupOrderDishes("refund");
    GroupOrderDishes gPaid = new GroupOrderDishes("paid");

    HashMap<String, GroupOrderDishes> lPrepareStation = new HashMap<>();
    HashMap<String, GroupOrderDishes> lCategory = new HashMap<>();
    /**
     * Null when the no-argument constructor is used; it is passed to DishManager for price
     * comparison and formatting.
     */
    DecimalFormat formatter;
    public OrderDishes(){
        this(null);
    }
    public OrderDishes(DecimalFormat formatter){
        lPromotion = null;
        this.formatter = formatter;
    }
    public GroupOrderDishes getDiscount(){
        return gDiscount;
    }
    public GroupOrderDishes getConsumption(){
        return gConsumption;
    }
    public GroupOrderDishes getPromotion(){
        return gPromotion;
    }
    /**
     * Builds the map on the first call only. It merges every detail row of each promotion dish
     * into the group for its master category and drops rows with an empty one. With sort true the
     * groups come back in key order, otherwise in hash order.
     */
    public List<GroupOrderDishes> listPromotion(boolean sort){

        if(lPromotion == null) {
            lPromotion = new HashMap<>();
            if(gPromotion != null) {
                List<OrderDishCount> lDishCount = gPromotion.listOrderDishCount();
                for(OrderDishCount dish : lDishCount) {
                    // add stores null rather than an empty detail list, so such dishes add nothing
                    // here.
                    if(dish.lOrderDetail != null) {
                        for(OrderDetail detail : dish.lOrderDetail) {
                            String key = detail.getCategoryMaster();
                            if(!TextUtils.isEmpty(key)) {
                                GroupOrderDishes od = lPromotion.get(key);
                                if (od == null) {
                                    od = new GroupOrderDishes(key);
                                    lPromotion.put(key, od);
                                }
                                od.addOrderDetails(dish, detail);
                            }
                        }
                    }
                }
            }
        }
        if(sort)
            return sort(lPromotion);
        else
            return new ArrayList<>(lPromotion.values());
    }
    public GroupOrderDishes getCancel(){
        return gCancel;
    }
    public GroupOrderDishes getPending(){
        return gPending;
    }

    public GroupOrderDishes getRefund(){
        return gRefund;
    }

    public GroupOrderDishes getPaid(){
        return gPaid;
    }
    /**
     * Returns the named group, creating and storing an empty one on first use; getPrepare does the
     * same on the station map.
     */
    public GroupOrderDishes getCategory(String category){
        GroupOrderDishes od =lCategory.get(category);
        if(od==null) {
            od = new GroupOrderDishes(category);
            lCategory.put(category, od);
        }
        return od;
    }

    public GroupOrderDishes getPrepare(String prepare){
        GroupOrderDishes od =lPrepareStation.get(prepare);
        if(od==null) {
            od = new GroupOrderDishes(prepare);
            lPrepareStation.put(prepare, od);
        }
        return od;
    }
    public List<GroupOrderDishes> listCategory(boolean sort){
        if(sort)
            return sort(lCategory);
        else
            return new ArrayList<>(lCategory.values());
    }

    public List<GroupOrderDishes> listPrepareStation(boolean sort){
        if(sort)
            return sort(lPrepareStation);
        else
            return new ArrayList<>(lPrepareStation.values());
    }

    /**
     * Copying into a TreeMap orders the groups by ascending String key, so "Drinks" comes before
     * "Mains"; the source map is left unchanged.
     */
    List<GroupOrderDishes> sort(HashMap<String, GroupOrderDishes> lGroup) {
        List<GroupOrderDishes> list  = null;
        Map<String, GroupOrderDishes> sorted = new TreeMap<String, GroupOrderDishes>(
                lGroup);
        list = new ArrayList<GroupOrderDishes>(sorted.values());

        return list;
    }

    /**
     * Returns the name of the last entry in the JSON array. An empty array or any exception caught
     * below yields null, which add replaces with a fallback label.
     */
    public static String getName(String json) {
        String name = null;
        try {
            JSONArray jArray = new JSONArray(json);
            for(int i=0;i<jArray.length();i++)
            {
                Name o = new Name(jArray.getJSONObject(i));
                // always true: the last entry's name is taken
                if (o.getOrder() < -1 || true) {
                    name = o.getName();
                }
            }
        }
        catch (Exception e) {

        }
        return name;
    }
    public class GroupOrderDishes {
        String name;
        /**
         * True while the list is known to be in order; add clears it so that the next
         * listOrderDishCount sorts again.
         */
        boolean sort = false;
        List<OrderDishCount> lOrderDishCount;
        public GroupOrderDishes(String name) {
            this.name = name;
            lOrderDishCount = new ArrayList<OrderDishCount>();
        }
        public String getName() {
            return name;
        }
        /**
         * Sorts in place by each entry's sort value, ascending, only when the flag is cleared, and
         * returns the live list. A null entry compares as equal.
         */
        public List<OrderDishCount> listOrderDishCount() {
            if(!sort) {
                Collections.sort(lOrderDishCount, new Comparator<OrderDishCount>() {
                    public int compare(OrderDishCount o1, OrderDishCount o2) {
                        if (o1 == null || o2 == null)
                            return 0;

                        Long sortNo1 = new Long(o1.sort);
                        Long sortNo2 = new Long(o2.sort);
                        return sortNo1.compareTo(sortNo2);
                    }
                });
                sort = true;
            }
            return lOrderDishCount;
        }
        public void add(OrderDishCount dish) {
            lOrderDishCount.add(dish);
            sort = false;
        }

        /**
         * A row is merged into an existing entry only when dish id, formatted price, formatted
         * original price and discount all match; the row's quantity is added to count and the
         * method returns true. Otherwise it adds a copy of the dish holding only this row, with
         * count, prices and total taken from the row, and returns false.
         */
        public boolean addOrderDetails(OrderDishCount dish, OrderDetail o) {
            //check this.lOrderDishCount is contains the dish and add to that count group
            // if not exist add a new order dish count to it
            List<OrderDishCount> l = this.listOrderDishCount();
            for(OrderDishCount groupDish : l) {
                if(groupDish.dishId==o.getDishId() &&
                        DishManager.getInstance().comparePriceFormatted(formatter, groupDish.priceVal, o.getPriceValue())== 0 &&
                        DishManager.getInstance().comparePriceFormatted(formatter, groupDish.priceValOrg, o.getOriginalPriceVal(null))== 0 &&
                        (groupDish.discount.doubleValue() == o.getDiscount())) {
                    groupDish.lOrderDetail.add(o);
                    groupDish.count += o.getQuantity();
                    groupDish.total += (o.getQuantity() * dish.priceVal);
                    return true;
                }
            }

            OrderDishCount groupDish = dish.duplicate();
            groupDish.lOrderDetail.add(o);
            groupDish.count = o.getQuantity();
            groupDish.priceVal = o.getPriceValue();
            groupDish.priceValOrg = o.getOriginalPriceVal(null);
            groupDish.total =  o.getTotalPrice(DishManager.getInstance(),formatter);
            // The discount is o.discount percent of the row total, formatted: a total of 20.00
            // with discount 10 gives 2.00.
            groupDish.discount =  DishManager.getInstance().getPriceFormatted(formatter, groupDish.total * o.discount/100);
            add(groupDish);

            return false;
        }
    }
    /**
     * Status 9 goes to refund, 7 to paid plus the groups below, 8 to cancel, and any other status
     * to pending. Except for status 9, the detail rows are fetched by order, timestamp, dish,
     * status, price string and label. An empty result is stored as null.
     */
    public void add(OrderDishCount dc, OrderDataSource dataSource, long orderNo, long timeStamp, int label) {
        switch (dc.status) {
            case 9:
                getRefund().add(dc);
                break;
            case 7:
                getPaid().add(dc);
                // A dish counts as discounted when its original price is positive and above the
                // charged price (10.00 down to 8.00), when it has a discount, or when its price is
                // negative. Such dishes also join the discount group.
                if((dc.priceVal!=null && dc.priceValOrg!=null && dc.priceValOrg > 0 && dc.priceValOrg > dc.priceVal)
                        || dc.discount.doubleValue()!=0.0 || dc.priceVal<0) {
                    dc.lOrderDetail = dataSource.getOrderDetail(orderNo, timeStamp, dc.dishId, 7, dc.sPriceVal, label);
                    if (dc.lOrderDetail == null || dc.lOrderDetail.isEmpty()) {
                        dc.lOrderDetail = null;
                    }
                    getDiscount().add(dc);
                    getConsumption().add(dc);
                    getPromotion().add(dc);
                } else {
                    dc.lOrderDetail = dataSource.getOrderDetail(orderNo, timeStamp, dc.dishId, 7, dc.sPriceVal, label);
                    if (dc.lOrderDetail == null || dc.lOrderDetail.isEmpty()) {
                        dc.lOrderDetail = null;
                    }
                    getConsumption().add(dc);
                    getPromotion().add(dc);
                    if (dc.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) {
                        //put bonus into discount
                        getDiscount().add(dc);
                    }
                }
                // A name missing from the JSON becomes "Dollar Discount" for the virtual
                // value-discount dish and "Item not found" otherwise, so group keys are never
                // empty.
                String category = getName(dc.category);
                if (TextUtils.isEmpty(category) && dc.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) {
                    category = "Dollar Discount";
                }
                if (TextUtils.isEmpty(category)) {
                    category = "Item not found";
                }
                getCategory(category).add(dc);

                String prepare = getName(dc.prepareStation);
                if (TextUtils.isEmpty(prepare) && dc.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) {
                    prepare = "Dollar Discount";
                }
                if (TextUtils.isEmpty(prepare)) {
                    prepare = "Item not found";
                }

                getPrepare(prepare).add(dc);
                break;
            case 8:
                dc.lOrderDetail = dataSource.getOrderDetail(orderNo, timeStamp, dc.dishId, 8, dc.sPriceVal, label);
                if (dc.lOrderDetail == null || dc.lOrderDetail.isEmpty()) {
                    dc.lOrderDetail = null;
                }
                getCancel().add(dc);
                break;
            default:
                // The pending group holds the same object, so it sees the details that are
                // attached afterwards.
                getPending().add(dc);
                dc.lOrderDetail = dataSource.getOrderDetail(orderNo, timeStamp, dc.dishId, dc.status, dc.sPriceVal, label);
                if (dc.lOrderDetail == null || dc.lOrderDetail.isEmpty()) {
                    dc.lOrderDetail = null;
                }
                break;

        }
    }

}
