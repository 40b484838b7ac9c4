/*
 * Sorts order details: optionally by status first, then newest create time first, then ascending
 * dishSort, and finally by each dish's menu order looked up through DishManager. When sortByStatus
 * is set, unsynced entries with a low status get status -1, so a status tie is the only case that
 * reaches the time and dish rules. A child dish's key combines its parent's order with its own
 * order. An IllegalArgumentException raised while comparing is logged, sent to Crashlytics in
 * debug builds, and the pair is then treated as equal.
 */
package com.welnetia.sdk.data;

import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Comparator;

public class OrderDetailComparatorByOrderNo implements Comparator<OrderDetail> {

    /**
     * Set only by the constructor; when true, status becomes the primary sort key.
     */
    boolean sortByStatus = false;

    public OrderDetailComparatorByOrderNo(boolean sortByStatus) {
        super();
        this.sortByStatus = sortByStatus;
    }

    @Override
    public int compare(OrderDetail lhs, OrderDetail rhs) {

        try {

            if (sortByStatus) {
                int lStatus = lhs.getStatus(), rStatus = rhs.getStatus();
                // Items without a global id and with status below 7 come first
                if (lhs.getGlobalId() <= 0 && lStatus < 7)
                    lStatus = -1;
                if (rhs.getGlobalId() <= 0 && rStatus < 7)
                    rStatus = -1;
                // Equal statuses fall through to the create-time and dish rules instead of
                // returning 0.
                if (lStatus != rStatus) {
                    return check(lStatus, rStatus);
                }
            }
            long lDishSort = lhs.getDishSort();
            long rDishSort = rhs.getDishSort();
            long lCreateTime = lhs.getCreateTime();
            long rCreateTime = rhs.getCreateTime();


            // Create times are passed reversed to check, so later items come first: lhs 200 and
            // rhs 100 gives check(100, 200) = -1, and lhs sorts first.
            if (lCreateTime == rCreateTime) {
                if (lDishSort == rDishSort) {
                    DishManager dm = DishManager.getInstance();
                    if (dm != null) {
                        Dish l = dm.getDish(lhs.getDishId());
                        Dish r = dm.getDish(rhs.getDishId());
                        // dishSort is already equal here, so an unknown dish on either side makes
                        // the pair compare as 0.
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
                                // The parent's order is scaled by 1000 and the child's order
                                // added, e.g. parent 3 and child 5 gives 3005, which sorts just
                                // after the parent's own key of 3000; this grouping holds while
                                // child orders stay below 1000.
                                lOrder = pl.getOrder() * 1000L + l.getOrder();
                            }
                        }
                        // Also taken when the parent lookup fails or the combined value is 0; the
                        // dish is then keyed by its own order times 1000.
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
                // Reached when dishSort values differ or DishManager has no instance.
                return check(lDishSort, rDishSort);

            } else
                return check(rCreateTime, lCreateTime);

        } catch (IllegalArgumentException ex) {
            // Only IllegalArgumentException is caught; after logging, control falls to the final
            // return 0.
            Log.d("SORT", "Encountered " + ex.getClass().getName() + ":" + ex.getMessage());
            Log.d("COMPARE", "1:" + lhs.toString() + "\n2:" + rhs.toString());

            // Crashlytics logging runs only when PrefManager reports a debug build.
            if (PrefManager.isDebug()) {
                FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                if (instance != null) {
                    instance.log("SORT has Encountered " + ex.getClass().getName() + ":" + ex.getMessage());
                    instance.log("COMPARE - 1:" + lhs.toString() + "\n2:" + rhs.toString());
                    instance.log(ex.getStackTrace()[0].toString());
                    instance.log(ex.getStackTrace()[1].toString());
                }
            }
        }

        return 0;
    }

    /**
     * Three-way comparison using plain relational tests, giving -1, 0 or 1 without subtraction
     * overflow.
     */
    private int check(int lOrder, int rOrder) {
        if (lOrder == rOrder) return 0;
        else if (lOrder < rOrder) return -1;
        else return 1;
    }

    private int check(long lOrder, long rOrder) {
        if (lOrder == rOrder) return 0;
        else if (lOrder < rOrder) return -1;
        else return 1;
    }
}
