/*
 * Computes one order line's money breakdown: the subtotal, a pre-tax charge, the discount, two
 * taxes and the total. Each figure is rounded through dm.getPriceFormatted with df, which is null
 * when the shorter constructor is used. A negative tax percentage is treated as already included
 * in the price: its amount is extracted using p/(100+p) and it is not added to the total.
 */
package com.welnetia.sdk.data;

import com.welnetia.sdk.DishManager;

import java.text.DecimalFormat;

public class OrderDetailPayment {
    public double subTotal = 0;

    public double pTaxBefore = 0;

    public double taxBefore = 0;

    public double discount = 0;

    public double discountSubTotal = 0;

    public double pTax1 = 0;
    public double tax1 = 0;

    public double tax2 = 0;
    public double pTax2 = 0;

    public double afterDiscount = 0;
    public double total = 0;

    public OrderDetailPayment(DishManager dm, OrderDetail detail) {
        this(dm, null, detail);
    }

    public OrderDetailPayment(DishManager dm, DecimalFormat df, OrderDetail detail) {
        double subtotal = detail.getPriceValue() * detail.getQuantity();
        this.subTotal = dm.getPriceFormatted(df, subtotal);
        pTaxBefore = detail.getBillTaxBefore(true);
        // When the percentage is negative, the discount is taken from the subtotal alone. When it
        // is positive, the discount also covers taxBefore. In both cases taxBefore itself is still
        // added in afterDiscount.
        if (pTaxBefore < 0) {
            taxBefore = dm.getPriceFormatted(df, subTotal * -pTaxBefore / 100);
            discountSubTotal = discount = dm.getPriceFormatted(df, subTotal * detail.getDiscount() / 100);
        } else {
            taxBefore = dm.getPriceFormatted(df, subTotal * pTaxBefore / 100);
            discount = dm.getPriceFormatted(df, (taxBefore + subTotal) * detail.getDiscount() / 100);
            discountSubTotal = dm.getPriceFormatted(df, subTotal * detail.getDiscount() / 100);
        }

        pTax1 = detail.getTax1();
        // Inclusive example: a base of 110 at -10 gives 110 × 10 / 110 = 10. Exclusive example: a
        // base of 100 at 10 also gives 10.
        if (pTax1 < 0) {
            pTax1 = -pTax1;
            tax1 = dm.getPriceFormatted(df, (subTotal + taxBefore - discount) * pTax1 / (100 + pTax1));
        } else {
            tax1 = dm.getPriceFormatted(df, (subTotal + taxBefore - discount) * pTax1 / 100);
        }
        pTax2 = detail.getTax2();
        if (pTax2 < 0) {
            pTax2 = -pTax2;
            tax2 = dm.getPriceFormatted(df, (subTotal - discountSubTotal) * pTax2 / (100 + pTax2));
        } else {
            tax2 = dm.getPriceFormatted(df, (subTotal - discountSubTotal) * pTax2 / 100);
        }
        afterDiscount = dm.getPriceFormatted(df, (subTotal + taxBefore - discount));
        // The signs are read again from detail because pTax1 and pTax2 were made positive above.
        // Only exclusive taxes are added on top of afterDiscount.
        total = dm.getPriceFormatted(df, afterDiscount + (detail.getTax1() < 0 ? 0 : tax1) + (detail.getTax2() < 0 ? 0 : tax2));
    }

}
