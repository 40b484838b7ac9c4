/*
 * Sort actions for an order list in which each repeated call toggles the direction. Each sortBy
 * method asks isSorted whether the list is already in its comparator's order. If it is, the method
 * reverses the list in place and returns a "_dec" key; if not, it sorts the list with that
 * comparator and returns an "_asc" or "_ace" key. The caller can use the returned key to record
 * which ordering is shown. The comparators read order fields and meta data through Orders getters
 * and StaticUtils.
 */
package com.selverex.model;

import com.selverex.utils.StaticUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SortComparator {

    /**
     * Puts higher ids first. For ids 5 and 9, compare(5, 9) returns 9 - 5 = 4 > 0, so 9 is placed
     * before 5.
     */
    private static Comparator<Orders> IdComarator = new Comparator<Orders>() {
        @Override
        public int compare(Orders order1, Orders order2) {
            int o1 = Integer.parseInt(String.valueOf(order1.getId()));
            int o2 = Integer.parseInt(String.valueOf(order2.getId()));
            return o2 - o1;
        }
    };
    /**
     * Uses each order's "delivery_type" meta value. The loop does not break, so the last matching
     * entry wins, and an order without one uses "", which sorts before any non-empty value.
     */
    private static Comparator<Orders> DeliveryStatusComparator = new Comparator<Orders>() {
        @Override
        public int compare(Orders order1, Orders order2) {
            String del1 = "", del2 = "";
            List<Orders.MetaDataBean> list1 = order1.getMeta_data();
            for (Orders.MetaDataBean metaData : list1)
                if (metaData.getKey().compareTo("delivery_type") == 0) {
                    del1 = metaData.getValue();
                }

            List<Orders.MetaDataBean> list2 = order2.getMeta_data();
            for (Orders.MetaDataBean metaData : list2)
                if (metaData.getKey().compareTo("delivery_type") == 0) {
                    del2 = metaData.getValue();
                }

            return del1.compareTo(del2);
        }
    };
    /**
     * A case-sensitive lexicographic comparison of the status strings.
     */
    private static Comparator<Orders> OrderStatus = new Comparator<Orders>() {
        @Override
        public int compare(Orders order1, Orders order2) {
            return order1.getStatus().compareTo(order2.getStatus());
        }
    };
    private static Comparator<Orders> OrderDate = new Comparator<Orders>() {
        @Override
        public int compare(Orders order1, Orders order2) {
            // Compares the formatted strings lexicographically, so the result is chronological
            // only as far as the text from getOrderDateTime12 sorts that way.
            String o1 = StaticUtils.getOrderDateTime12(order1.getDate_created());
            String o2 = StaticUtils.getOrderDateTime12(order2.getDate_created());
            return o1.compareTo(o2);
        }
    };
    /**
     * Same pattern as the delivery type comparator, but using the "delivery_date" meta value as
     * text.
     */
    private static Comparator<Orders> DeliveryDetails = new Comparator<Orders>() {
        @Override
        public int compare(Orders order1, Orders order2) {
            String del1 = "", del2 = "";
            List<Orders.MetaDataBean> list1 = order1.getMeta_data();
            for (Orders.MetaDataBean metaData : list1)
                if (metaData.getKey().compareTo("delivery_date") == 0) {
                    del1 = metaData.getValue();
                }

            List<Orders.MetaDataBean> list2 = order2.getMeta_data();
            for (Orders.MetaDataBean metaData : list2)
                if (metaData.getKey().compareTo("delivery_date") == 0) {
                    del2 = metaData.getValue();
                }

            return del1.compareTo(del2);
        }
    };

    private static Comparator<Orders> TotalComparator = new Comparator<Orders>() {
        @Override
        public int compare(Orders order1, Orders order2) {
            // Totals are compared with their fractional part, so "10.9" sorts ahead of "10.1".
            // Sorted from highest to lowest.
            float price1 = Float.parseFloat(order1.getTotal());
            float price2 = Float.parseFloat(order2.getTotal());
            return Float.compare(price2, price1);
        }
    };

    public static String sortByOrderDate(List<Orders> orderList) {

        // Toggle trace: on an unsorted list the first call sorts and returns "order_date_asc". The
        // second call finds the list sorted, reverses it and returns "order_date_dec". The third
        // call finds the reversed list unsorted, unless all dates are equal, and sorts it again.
        if (isSorted(orderList, OrderDate)) {
            // Reversing instead of re-sorting also flips the relative order of equal elements.
            Collections.reverse(orderList);
            return "order_date_dec";
        } else {
            Collections.sort(orderList, OrderDate);
            return "order_date_asc";
        }
    }

    public static String sortByDeliveryDetails(List<Orders> orderList) {

        if (isSorted(orderList, DeliveryDetails)) {
            Collections.reverse(orderList);
            return "delivery_details_dec";
        } else {
            Collections.sort(orderList, DeliveryDetails);
            return "delivery_details_ace";
        }
    }

    public static String sortByOrderStatus(List<Orders> orderList) {

        if (isSorted(orderList, OrderStatus)) {
            Collections.reverse(orderList);
            return "order_status_dec";
        } else {
            Collections.sort(orderList, OrderStatus);
            return "order_status_ace";
        }
    }

    public static String sortByDeliveryStatus(List<Orders> orderList) {

        if (isSorted(orderList, DeliveryStatusComparator)) {
            Collections.reverse(orderList);
            return "delivery_status_dec";
        } else {
            Collections.sort(orderList, DeliveryStatusComparator);
            return "delivery_status_ace";
        }
    }

    public static String sortByOrderNo(List<Orders> orderList) {

        // IdComarator already puts the highest ids first, so "order_no_asc" shows ids descending
        // and the reversal gives ascending ids.
        if (isSorted(orderList, IdComarator)) {
            Collections.reverse(orderList);
            return "order_no_dec";
        } else {
            Collections.sort(orderList, IdComarator);
            return "order_no_asc";
        }
    }

    public static String sortByTotal(List<Orders> orderList) {

        // As with ids, the comparator's own order is highest total first, so the reversal gives
        // lowest first.
        if (isSorted(orderList, TotalComparator)) {
            Collections.reverse(orderList);
            return "total_dec";
        } else {
            Collections.sort(orderList, TotalComparator);
            return "total_ace";
        }
    }

    /**
     * True when every neighbouring pair compares less than or equal to zero. An empty or
     * one-element list, or a list whose items all compare equal, counts as sorted, so those lists
     * only get the "_dec" branch.
     */
    private static boolean isSorted(List<Orders> orderList, Comparator<Orders> comparator) {
        if (orderList.isEmpty() || orderList.size() == 1) {
            return true;
        }

        Iterator<Orders> iter = orderList.iterator();
        // The first element is taken before the loop so that each later element is compared with
        // the one before it.
        Orders current, previous = iter.next();
        while (iter.hasNext()) {
            current = iter.next();
            if (comparator.compare(previous, current) > 0) {
                return false;
            }
            previous = current;
        }
        return true;
    }
}
