/*
 * Holds one payment's applied amount, tendered amount and type; a negative tender, -1 by default,
 * means no tender was entered. setSinglePayment limits the amount by the tender, with separate
 * rules for types that give change.
 */
package com.welnetia.sdk.data;

public class PaymentDetail {
    double amount = 0;
    double amountTender = -1;
    Object tag;
    PaymentType type = new PaymentType();
    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void set(double amount, double tender, String type) {
        this.amount = amount;
        this.amountTender = tender;
        this.type.set(type);
    }
    
    public void setAmount(double amount) {
        this.amount = amount;
    }
    public void setAmount(double amount, double amountTender) {
        this.amount = amount;
        this.amountTender = amountTender;
    }
    public void setAmountTender(double amountTender) {
        this.amountTender = amountTender;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * With unset true, a negative tender falls back to amount, so amount 12 with tender -1 gives
     * 12. With unset false the raw value is returned.
     */
    public double getAmountTender(boolean unset) {
        if(unset && amountTender<0)
            return amount;
        else
            return amountTender;
    }

    public PaymentType getType() {
        return type;
    }
    public static final String TYPE_MULTIPLE ="Spilt";
    public static final String TYPE_EMPTY ="";

    /**
     * For types without change, a payment of 50 against a tender of 30 applies 30; with no tender,
     * amount becomes the payment and tender becomes 0. For change types, a payment up to the
     * tender is applied in full.
     */
    public void setSinglePayment(double payment) {
        if(!getType().isChange()) {
            if (payment > this.getAmountTender(false)) {
                if (this.getAmountTender(false) <= 0) {
                    this.setAmount(payment);
                    this.setAmountTender(0);
                } else {
                    this.setAmount(this.getAmountTender(false));
                }
            } else {
                this.setAmount(this.getAmountTender(true));
            }
        } else {
            if (this.getAmountTender(false) < 0) {
                this.setAmountTender(0);
                this.setAmount(payment);
            } else if (payment > this.getAmountTender(false)) {
                this.setAmount(this.getAmountTender(false));
            } else {
                this.setAmount(payment);
            }
        }
    }
}
