/*
 * Checked exception that carries only a message, thrown for Adyen setup and terminal print
 * failures.
 */
package com.peldetia.android.cafe.printer.Adyen;

public class AdyenException extends Exception {
    public AdyenException(String message) { super(message);}
}
