/*
 * Sorts orders by status, then by paid type text with null treated as empty so it sorts first,
 * then by receipt number. E.g. two status-1 "cash" orders sort receipt 12 before 15.
 */
package com.welnetia.sdk.cloud;

import com.welnetia.sdk.data.Order;

import java.util.Comparator;

public class OrderComparatorByPaidType implements Comparator<Order>{
    @Override
    public int compare(Order o1, Order o2) {
        if (o1.getStatus() != o2.getStatus()) {
            return new Integer(o1.getStatus()).compareTo(o2.getStatus());
        }

        String mode1 = o1.getPaidMode().getPaidType(false);
        String mode2 = o2.getPaidMode().getPaidType(false);

        if (mode1 == null)
            mode1 = "";
        if (mode2 == null)
            mode2 = "";

        int c = mode1.compareTo(mode2);

        if(c == 0){
            c = new Long(o1.getReceiptNo()).compareTo(o2.getReceiptNo());
        }

        return c;


    }


}
