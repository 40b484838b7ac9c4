/*
 * Checked exception that carries only a message string.
 */
package com.peldetia.android.cafe.printer.Sunmi;

public class SunmiException extends Exception {

    public SunmiException(String s) {
        super(s);
    }

}
