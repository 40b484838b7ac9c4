/*
 * Orders order details for printing. The first deciding rule wins, in this order: status progress,
 * then dishSort when setMealOrder is set, then dish menu order from DishManager with create time
 * breaking ties, and finally dish id. The progress and dishSort rules each return as soon as
 * either side is nonzero, even when the two values are equal.
 */
package com.welnetia.sdk.printer;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.OrderDetail;

import java.util.Comparator;

public class OrderDetailComparatorByDishIDSequence implements Comparator<OrderDetail> {
	boolean setMealOrder = true;
    boolean arrangeByStatus = true;
	
	public OrderDetailComparatorByDishIDSequence(boolean setMealOrder, boolean arrangeByStatus) {
		super();
		this.setMealOrder = setMealOrder;
        this.arrangeByStatus = arrangeByStatus;
	}

	@Override
	public int compare(OrderDetail lhs, OrderDetail rhs) {
        if (arrangeByStatus) {
            int lStatus = lhs.getStatusProgress(), rStatus = rhs.getStatusProgress();
            // Progress ordering applies when either side is nonzero; when both are zero the dish
            // rules below decide.
            if (lStatus != 0 || rStatus != 0) {
                // Returns here even on a tie, e.g. both at progress 2 gives 0 without consulting
                // the dish rules.
                return new Integer(lStatus).compareTo(rStatus);
            }
        }

        if (setMealOrder) {
            long lDishSort = lhs.getDishSort();
            long rDishSort = rhs.getDishSort();
            // dishSort decides when either value is nonzero.
            if (lDishSort != 0 || rDishSort != 0) {
                // An equal nonzero dishSort on both sides returns 0 here, so dish order is never
                // checked.
                return new Long(lDishSort).compareTo(rDishSort);
            }
        }
        DishManager dm = DishManager.getInstance();
        if (dm != null) {
            Dish l = dm.getDish(lhs.getDishId());
            Dish r = dm.getDish(rhs.getDishId());
            if (l != null && r != null) {
                long lOrder = 0;
                long rOrder = 0;
                Dish pl = null;
                Dish pr = null;
                // Parent grouping applies only when setMealOrder is on; otherwise each dish uses
                // its own order times 1000.
                if (setMealOrder && lhs.getParentGlobalId() != 0) {
                    pl = dm.getDish(lhs.getParentGlobalId());
                    if (pl != null)
                        lOrder = pl.getOrder() * 1000L + l.getOrder();
                }
                if (lOrder == 0)
                    lOrder = l.getOrder() * 1000L;

                if (setMealOrder && rhs.getParentGlobalId() != 0) {
                    pr = dm.getDish(rhs.getParentGlobalId());
                    if (pr != null)
                        rOrder = pr.getOrder() * 1000L + r.getOrder();
                }
                if (rOrder == 0)
                    rOrder = r.getOrder() * 1000L;

                // Equal menu keys are ordered by create time ascending, so the older item comes
                // first.
                if (lOrder == rOrder)
                    return new Long(lhs.getCreateTime()).compareTo(rhs.getCreateTime());
                else
                    return new Long(lOrder).compareTo(rOrder);
            }
        }

        // Fallback when DishManager has no instance or either dish is unknown.
        long lDishId = lhs.getDishId();
        long rDishId = rhs.getDishId();
        // A dish id of 0 or below is replaced by dishSort, e.g. id 0 with dishSort 7 is compared
        // as 7.
        if (lDishId <= 0)
            lDishId = lhs.getDishSort();
        if (rDishId <= 0)
            rDishId = rhs.getDishSort();
        return new Long(lDishId).compareTo(rDishId);
	}

}
