/*
 * Sorts order details by status progress, then newest create time first, then dishSort, then dish
 * menu order from DishManager. The progress rule applies only when arrangeByStatus is set and both
 * items have nonzero progress. With holdLast, progress values are remapped so that progress 1
 * sorts between 2 and 3, and two items at progress 2 are ordered by fire time. The time and dish
 * rules match the sortByStatus-free path of the other order-number comparator. An
 * IllegalArgumentException is logged and the pair is treated as equal.
 */
package com.welnetia.sdk.data;

import android.util.Log;

import com.welnetia.sdk.DishManager;

import java.util.Comparator;

public class OrderDetailComparatorByOrderNoAsc implements Comparator<OrderDetail> {
    boolean arrangeByStatus = true;
    /**
     * When true, progress is remapped and fire time breaks progress-2 ties; false by default.
     */
    boolean holdLast = false;

    /**
     * Leaves holdLast off, so progress values are compared as they are.
     */
    public OrderDetailComparatorByOrderNoAsc(boolean arrangeByStatus) {
        super();
        this.arrangeByStatus = arrangeByStatus;
        this.holdLast = false;
    }

    public OrderDetailComparatorByOrderNoAsc(boolean arrangeByStatus, boolean holdLast) {
        super();
        this.arrangeByStatus = arrangeByStatus;
        this.holdLast = holdLast;
    }

    @Override
    public int compare(OrderDetail lhs, OrderDetail rhs) {
        if (arrangeByStatus){
            int lStatus = lhs.getStatusProgress(),
                    rStatus = rhs.getStatusProgress();
            // If either progress is 0, the whole status rule is skipped and the time rules decide.
            if (lStatus != 0 && rStatus != 0) {
                // Progress 1 is moved between progress 2 and 3
                if (holdLast) {
                    // The mapping turns 1 into 25, 2 into 20 and 3 into 30, so the order becomes
                    // 2, 1, 3.
                    lStatus = (lStatus == 1 ? 25 : lStatus * 10);
                    rStatus = (rStatus == 1 ? 25 : rStatus * 10);
                }
                if (lStatus != rStatus) {
                    return new Integer(lStatus).compareTo(rStatus);
                } else if (lStatus == 20 && holdLast && lhs.getFireTime() > 0 && rhs.getFireTime() > 0) {
                    // Only progress 2 under holdLast reaches here, and only when both fire times
                    // are positive; the earlier fire time comes first. Otherwise equal progress
                    // falls through to the time rules.
                    return check(lhs.getFireTime(), rhs.getFireTime());
                }
            }

        }
        try {

            long lDishSort = lhs.getDishSort();
            long rDishSort = rhs.getDishSort();
            long lCreateTime = lhs.getCreateTime();
            long rCreateTime = rhs.getCreateTime();

            // Unequal create times are compared reversed, so the later item sorts first.
            if (lCreateTime == rCreateTime) {
                if (lDishSort == rDishSort) {
                    DishManager dm = DishManager.getInstance();
                    if (dm != null) {
                        Dish l = dm.getDish(lhs.getDishId());
                        Dish r = dm.getDish(rhs.getDishId());
                        // dishSort is equal at this point, so a missing dish makes the pair
                        // compare as 0.
                        if (l == null || r == null) {
                            return check(lDishSort, rDishSort);
                        }

                        long lOrder = 0;
                        long rOrder = 0;

                        Dish pl = null;
                        Dish pr = null;
                        if (lhs.getParentGlobalId() != 0) {
                            pl = dm.getDish(lhs.getParentGlobalId());
                            if (pl != null) {
                                // Parent order times 1000 plus child order, e.g. parent 2 and
                                // child 4 gives 2004, placed right after the parent's own key of
                                // 2000.
                                lOrder = pl.getOrder() * 1000L + l.getOrder();
                            }
                        }
                        // Covers a missing parent, no parent id, or a zero combined value.
                        if (lOrder == 0)
                            lOrder = l.getOrder() * 1000L;

                        if (rhs.getParentGlobalId() != 0) {
                            pr = dm.getDish(rhs.getParentGlobalId());
                            if (pr != null) {
                                rOrder = pr.getOrder() * 1000L + r.getOrder();
                            }
                        }
                        if (rOrder == 0)
                            rOrder = r.getOrder() * 1000L;

                        return check(lOrder, rOrder);
                    }
                }
                return check(lDishSort, rDishSort);

            } else
                return check(rCreateTime, lCreateTime);

        } catch (IllegalArgumentException ex) {
            // The exception is only logged; the method then returns 0.
            Log.d("SORT", "Encountered " + ex.getClass().getName() + ":" + ex.getMessage());
            Log.d("COMPARE", "1:" + lhs.toString() + "\n2:" + rhs.toString());
        }

        return 0;
    }

    private int check(long lOrder, long rOrder) {
        if (lOrder == rOrder) return 0;
        else if (lOrder < rOrder) return -1;
        else return 1;
    }
}
