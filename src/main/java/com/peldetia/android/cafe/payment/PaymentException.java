/*
 * Checked exception that carries only a caller-supplied message string.
 */
package com.peldetia.android.cafe.payment;

public class PaymentException extends Exception{
    public PaymentException(String message) {
        super(message);
    }
}
