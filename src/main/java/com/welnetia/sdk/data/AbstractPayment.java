package com.welnetia.sdk.data;

/**
 * Read-only view of an order's payment figures; every getter returns a boxed Double, so callers
 * unboxing it must handle null.
 */
public abstract class AbstractPayment {


    /**
     * Get sub total value of the order
     * @return double
     */
    public abstract Double getSubTotalValue();

    public abstract Double getActualTotal();

    public abstract Double getDiscountValue();

    public abstract Double getDiscount();

    public abstract Double getTaxBeforeValue();

    public abstract Double getTax1Value();

    public abstract Double getTax2Value();

    public abstract Double getTotalValue();


    /**
     * Get discount name
     * @return String
     */
    public abstract String getDiscountName();

    /**
     * Get change value
     * @return double
     */
    public abstract Double getChangeValue();

    /**
     * Return the type and value of the payment
     * @return PaymentMode
     */
    public abstract PaymentMode getPaidMode();

    public abstract Double getTax1();
    public abstract Double getTax2();
    /**
     * includeSurcharge selects whether the surcharge is counted in the tax-before figure.
     */
    public abstract Double getTaxBefore(boolean includeSurcharge);

    public abstract Double getPaidTip();

    /**
     * Get agent code
     * @return String
     */
    public abstract String getAgentCode();

    /**
     * Get special note
     * @return String
     */
    public abstract String getSpecialNote();

}
