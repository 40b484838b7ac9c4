/*
 * Carries a payment result message with the change and over-payment amounts; the message starts as
 * null and both amounts start at zero.
 */
package com.welnetia.sdk.data;

public class PaymentMessage {
    String message = null;
    double change = 0;
    double overPay;

    public String getMessage() {
        return message;
    }

    public double getChange() {
        return change;
    }

    public void setChange(double change) {
        this.change = change;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public double getOverPay() {
        return overPay;
    }

    public void setOverPay(double overPay) {
        this.overPay = overPay;
    }
}
